/*
 * Implements a KeyStoreSpi that keeps its contents in one Hashtable mapping aliases to either
 * private-key entries (protected key bytes plus a certificate chain) or trusted-certificate
 * entries, and its lookups fall back to a case-insensitive alias match through getEntry. The set
 * methods check the alias first. When the alias already exists they run validateKeyEntry against
 * the stored entry before replacing it, and they accept only RSA private keys, which KeyProtector
 * protects with the supplied or a default password. Replaced or deleted entries that carry a
 * certificate owner move into a second table, which engineStore writes ahead of the live entries.
 * engineStore and engineLoad both seed a MessageDigest from the password through
 * createIntegrityDigest, and engineLoad rebuilds the live table from a record stream of format
 * version one or two; mutators, store and load all synchronize on the entries table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

public final class JceRACFKeyStore extends KeyStoreSpi {

    /**
     * Live entries keyed by alias, in the case the alias was last set or loaded with; values are
     * PrivateKeyEntryRACF or TrustedCertEntryRACF objects. The table itself is the lock taken by
     * the mutators, engineStore and engineLoad, while plain lookups read it without that lock.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Entries that were replaced or deleted while holding a non-null certOwner, keyed by the alias
     * passed to that call. Entries created here get certOwner null and loaded ones get a string
     * read from the stream, so only loaded entries end up here. engineStore writes these before
     * the live ones; engineLoad neither clears nor fills this table.
     */
    private Hashtable previousEntries = new Hashtable();

    /**
     * Written as the first object by engineStore; set once in the static initializer.
     */
    private static final String storeType;
    /**
     * Tracer set in the static initializer; every trace call below is guarded by a null test, so a
     * null value turns tracing off everywhere.
     */
    private static Debug debug;
    /**
     * Message, parameter and trace texts used by index throughout, e.g. strings[3] for every
     * null-alias error and strings[24] as the default password when none is given.
     */
    private static final String[] strings;
    private static String debugClassName;

    /**
     * Header value that engineStore writes after the store type and that engineLoad requires as
     * the first int it reads; any other value makes engineLoad fail with an IOException.
     */
    private static final int MAGIC_NUMBER = -825308465;
    /**
     * Format versions accepted by engineLoad: version one reads every certificate with one
     * factory, version two reads a factory type name before each certificate. engineStore writes
     * version one.
     */
    private static final int VERSION_ONE = 1;
    private static final int VERSION_TWO = 2;

    /**
     * Starts with both tables empty; contents come from engineLoad or the set methods.
     */
    public JceRACFKeyStore() {
    }

    /**
     * Finds the entry through getEntry, so the alias match is case-insensitive when no exact key
     * exists. A missing entry or a trusted-certificate entry yields null without error, and that
     * early return skips the trace exit. For a private-key entry the stored bytes are parsed as an
     * EncryptedPrivateKeyInfo; a parse failure becomes UnrecoverableKeyException, and KeyProtector
     * decrypts with the given password.
     */
    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {

        if (debug != null) {
            Object[] arguments = {alias, password};
            debug.entry(16384L, debugClassName, strings[22], arguments);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[22], e);
                debug.exit(16384L, debugClassName, strings[22]);
            }
            throw e;
        }

        Key returnValue = null;
        if (password == null) {
            // A null password is replaced by the same default engineSetKeyEntry uses, so a key
            // stored without a password can be read back without one.
            password = strings[24].toCharArray();
        }

        Object entry = getEntry(alias);
        if(entry == null || entry instanceof TrustedCertEntryRACF) {
            return null;
        }

        KeyProtector keyProtector = new KeyProtector(password);
        if(entry instanceof PrivateKeyEntryRACF) {
            byte[] pKey = ((PrivateKeyEntryRACF)entry).protectedKey;
            EncryptedPrivateKeyInfo encrPrivateKey;
            try {
                encrPrivateKey = new EncryptedPrivateKeyInfo(pKey);
            } catch (IOException ioe) {
                throw new UnrecoverableKeyException(strings[23]);
            }
            // The key is decrypted afresh on each call; nothing recovered is cached on the entry.
            returnValue = keyProtector.recover(encrPrivateKey);
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[22], returnValue);
        }

        return returnValue;
    }


    /**
     * Only private-key entries have chains; trusted-certificate entries and unknown aliases give
     * null. The array is cloned so a caller reordering or overwriting elements does not alter the
     * stored chain, though the Certificate objects themselves are shared.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[2], alias);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[2], e);
                debug.exit(16384L, debugClassName, strings[2]);
            }
            throw e;
        }

        Certificate[] returnValue = null;
        Object entry = getEntry(alias);
        if(entry != null) {
            if(entry instanceof PrivateKeyEntryRACF) {
                if(((PrivateKeyEntryRACF)entry).chain != null) {
                    returnValue = ((PrivateKeyEntryRACF)entry).chain.clone();
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[2], returnValue);
        }
        return returnValue;
    }


    /**
     * A trusted-certificate entry returns its certificate and a private-key entry returns element
     * 0 of its chain, the same certificate validateKeyEntry and engineGetCertificateAlias treat as
     * the entry's own. Nothing is copied.
     */
    @Override
    public Certificate engineGetCertificate(String alias) {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[41], alias);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[41], e);
                debug.exit(16384L, debugClassName, strings[41]);
            }
            throw e;
        }

        Certificate returnValue = null;
        Object entry = getEntry(alias);
        if(entry != null) {
            if(entry instanceof TrustedCertEntryRACF) {
                returnValue = ((TrustedCertEntryRACF)entry).cert;
            }
            else if(entry instanceof PrivateKeyEntryRACF) {
                if(((PrivateKeyEntryRACF)entry).chain != null) {
                    returnValue = ((PrivateKeyEntryRACF)entry).chain[0];
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[41], returnValue);
        }
        return returnValue;
    }


    /**
     * Both entry kinds return a new Date built from the stored time, so changing the returned
     * object leaves the entry's creation date intact; an unknown alias gives null.
     */
    @Override
    public Date engineGetCreationDate(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[26], alias);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[26], e);
                debug.exit(16384L, debugClassName, strings[26]);
            }
            throw e;
        }

        Date returnValue = null;
        Object entry = getEntry(alias);
        if(entry != null) {
            if(entry instanceof TrustedCertEntryRACF) {
                returnValue = new Date(((TrustedCertEntryRACF)entry).date.getTime());
            }
            else if(entry instanceof PrivateKeyEntryRACF) {
                returnValue = new Date(((PrivateKeyEntryRACF)entry).date.getTime());
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[26], returnValue);
        }
        return returnValue;
    }

    /**
     * validateAlias rejects a null, empty or over-long alias before anything else. For an existing
     * alias the key and certificate are pulled out of the new entry and checked by
     * validateKeyEntry; any other entry kind passes null for both, which validateKeyEntry always
     * rejects. The inherited KeyStoreSpi code then routes the entry to engineSetKeyEntry or
     * engineSetCertificateEntry, which repeat the same checks.
     */
    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {

        if(debug != null) {
            Object[] data = {alias, entry, protParam};
            debug.entry(16384L, debugClassName, strings[1], data);
        }
        /* If the alias already exists, validate the new key and certificate
         * against the existing entry.
         */
        validateAlias(alias);
        if(engineContainsAlias(alias)) {
            PrivateKey key = null;

            Certificate cert = null;
            // Only these two entry kinds supply a certificate; the key stays null for a trusted
            // certificate, which is how validateKeyEntry tells the kinds apart.
            if (entry instanceof KeyStore.TrustedCertificateEntry)
                cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
            else if(entry instanceof KeyStore.PrivateKeyEntry) {
                key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
            }
            validateKeyEntry(alias, key, cert, strings[0]);
        }

        super.engineSetEntry(alias, entry, protParam);
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[1]);
        }
    } // end of EngineSetEntry method


    /**
     * Checks run in a fixed order: a SecretKey is refused before the alias is even validated, then
     * the chain must be non-null and non-empty, then the key non-null. Only after these does an
     * existing alias get compared against chain[0] by validateKeyEntry. Inside the lock only RSA
     * private keys build an entry; a DSA key and every other key type raise a KeyStoreException,
     * each with its own message.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)

            throws KeyStoreException {

        if(debug != null) {
            Object[] arguments = {alias, key, password, chain};
            debug.entry(16384L, debugClassName, strings[27], arguments);
        }

        if (key instanceof SecretKey) {
            IllegalArgumentException e = new IllegalArgumentException(strings[33]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[27], e);
                debug.exit(16384L, debugClassName, strings[27]);
            }
            throw e;
        }

        validateAlias(alias);
        if(chain == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[31]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[27], e);
                debug.exit(16384L, debugClassName, strings[27]);
            }
            throw e;
        }
        else if(chain.length == 0) {
            IllegalArgumentException e = new IllegalArgumentException(strings[29]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[27], e);
                debug.exit(16384L, debugClassName, strings[27]);
            }
            throw e;
        }
        if(key == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[28]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[27], e);
                debug.exit(16384L, debugClassName, strings[27]);
            }
            throw e;
        }
        if(password == null) {
            // Default password shared with engineGetKey, so protection and recovery agree when the
            // caller passes none.
            password = strings[24].toCharArray();
        }

        /* If the alias already exists, validate the new key and certificate
         * against the existing entry.
         */
        if(engineContainsAlias(alias)) {
            // chain[0] stands for the new entry's certificate, the same element
            // engineGetCertificate later returns for it.
            validateKeyEntry(alias, (PrivateKey)key, chain[0], strings[34]);
        }

        Object entry = null;
        // The lock spans building the entry and swapping it in, so other calls that lock on
        // entries see either the old entry or the new one, never a half-replaced state.
        synchronized(entries) {
            if(key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) {
                entry = createPrivateKeyEntry(alias, key, password, chain);
            }
            else if(key instanceof DSAPrivateKey) {
                KeyStoreException e = new KeyStoreException(strings[32]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, strings[27], e);
                    debug.exit(16384L, debugClassName, strings[27]);
                }
                throw e;
            }
            else {
                KeyStoreException e = new KeyStoreException(strings[30]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, strings[27], e);
                    debug.exit(16384L, debugClassName, strings[27]);
                }
                throw e;
            }

            if(entry != null) {
                // getEntry matches case-insensitively, so previous may be stored under a
                // differently cased key than alias.
                Object previous = getEntry(alias);
                if (previous != null) {
                    String certOwner = null;

                    if (previous instanceof TrustedCertEntryRACF) {
                        certOwner = ((TrustedCertEntryRACF)previous).certOwner;
                    }
                    else if (previous instanceof PrivateKeyEntryRACF) {
                        certOwner = ((PrivateKeyEntryRACF)previous).certOwner;
                    }

                    // An entry with an owner is kept in previousEntries under this call's alias,
                    // replacing any earlier entry kept there for the same alias.
                    if (certOwner != null) {
                        previousEntries.put(alias, previous);
                    }
                    // the entry replaced may sit under the alias in another case
                    entries.values().remove(previous);
                }
                // Removing by value and then putting under alias means the key takes the caller's
                // casing: replacing an entry stored as "Server" with alias "server" leaves the
                // single key "server" rather than two entries.
                entries.put(alias, entry);
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[27]);
        }
        return;
    }

    // Create a new PrivateKeyEntryRACF
    private PrivateKeyEntryRACF createPrivateKeyEntry(String alias,
                    Key key,
                    char[] password,
                    Certificate[] chain) throws KeyStoreException {

        if (debug != null) {
            Object[] arguments = {alias, key, password, chain};

            debug.entry(16384L, debugClassName, strings[54], arguments);
        }

        // Protection happens here, with the caller's or the default password; the entry never
        // holds the plain key.
        KeyProtector keyProtector = new KeyProtector(password);
        PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
        entry.alias = new String(alias);
        // A new entry has no owner, so replacing or deleting it later does not copy it into
        // previousEntries.
        entry.certOwner = null;
        entry.date = new Date();
        try {
            // Any failure while protecting, including a key KeyProtector cannot handle, surfaces
            // as a KeyStoreException that carries the cause.
            entry.protectedKey = keyProtector.protect((PrivateKey)key);
        } catch(Exception e) {
            KeyStoreException exception = new KeyStoreException(strings[55],e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[54], e);
                debug.exception(16384L, debugClassName, strings[54], exception);
                debug.exit(16384L, debugClassName, strings[54]);
            }
            throw exception;
        }
        // The chain array is copied so later writes to the caller's array do not change the stored
        // chain.
        entry.chain = chain.clone();

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[54], entry);
        }
        return entry;
    }

    // Validate that the alias can be handled by the keystore
    private void validateAlias(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[61], alias);
        }
        // An alias must hold between 1 and 32 characters: "" fails the empty check and a
        // 33-character alias fails the length check, each with its own message, while null gets
        // the message shared by all null-alias checks.
        if (alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[61], e);
                debug.exit(16384L, debugClassName, strings[61]);
            }
            throw e;
        }
        else if (alias.length() < 1) {
            IllegalArgumentException e = new IllegalArgumentException(strings[60]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[61], e);
                debug.exit(16384L, debugClassName, strings[61]);
            }
            throw e;
        }
        else if (alias.length() > 32) {
            IllegalArgumentException e = new IllegalArgumentException(strings[59]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[61], e);
                debug.exit(16384L, debugClassName, strings[61]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[61]);
        }
    }


    /**
     * Keys given as already-encoded bytes are always refused, because entries here are only ever
     * made by protecting a PrivateKey object with KeyProtector.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)

               throws KeyStoreException {

        if (debug != null) {
            Object[] arguments = {alias, key, chain};
            debug.entry(16384L, debugClassName, strings[27], arguments);
        }

        KeyStoreException e = new KeyStoreException(strings[35]);
        if (debug != null) {
            debug.exception(16384L, debugClassName, strings[27], e);
            debug.exit(16384L, debugClassName, strings[27]);
        }
        throw e;
    }

    /**
     * Everything runs under the entries lock, including alias validation and the comparison with
     * an existing entry. Because validateKeyEntry runs before the null check below, a null
     * certificate for an existing alias is refused there with its message, and for a new alias by
     * the check below.
     */
    @Override
    public void engineSetCertificateEntry(String alias,
            Certificate pcert) throws KeyStoreException {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[50], alias, pcert);
        }
        synchronized(entries) {
            validateAlias(alias);
            if(engineContainsAlias(alias))
                validateKeyEntry(alias, (PrivateKey)null, pcert, strings[49]);

            if(pcert == null) {
                IllegalArgumentException e = new IllegalArgumentException(strings[48]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, strings[47], e);
                    debug.exit(16384L, debugClassName, strings[47]);
                }
                throw e;
            }

            Object newEntry = null;
            Object entry = getEntry(alias);

            // Only a trusted-certificate entry may be overwritten by a certificate; for an
            // existing private-key entry validateKeyEntry has already thrown, since no key is
            // passed.
            if(entry != null && !(entry instanceof TrustedCertEntryRACF)) {
                KeyStoreException newException = new KeyStoreException(strings[51]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, strings[47], newException);
                    debug.exit(16384L, debugClassName, strings[47]);
                }
                throw newException;
            }
            TrustedCertEntryRACF entryTrustCert = new TrustedCertEntryRACF();
            entryTrustCert.alias = new String(alias);
            entryTrustCert.certOwner = null;
            // The certificate object itself is stored, not a copy, and the creation date is the
            // time of this call.
            entryTrustCert.date = new Date();
            entryTrustCert.cert = pcert;
            newEntry = entryTrustCert;

            if(newEntry != null) {
                // The cast holds because the check above leaves only null or a trusted-certificate
                // entry.
                if (entry != null && ((TrustedCertEntryRACF)entry).certOwner != null) {
                    previousEntries.put(alias, entry);
                }
                // the entry replaced may sit under the alias in another case
                entries.values().remove(entry);
                // When entry was null the removal finds no match, since a Hashtable holds no null
                // values, and the put simply adds the alias.
                entries.put(alias, newEntry);
            }
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[47]);
        }
        return;
    }

    /**
     * Called only for an alias that already exists, to decide whether the stored entry may be
     * replaced. A key entry needs a new private key, a certificate entry cannot take one, the new
     * certificate must be a non-null X509Certificate within its validity period, and the
     * certificate stored under the alias must also still be valid. An expired certificate yields a
     * KeyStoreException; any other validity failure, such as a not-yet-valid date, is wrapped in a
     * RuntimeException.
     */
    private void validateKeyEntry(java.lang.String alias, java.security.PrivateKey entry,
                                  java.security.cert.Certificate cert, java.lang.String methodName) throws java.security.KeyStoreException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[15], methodName);
            new HexDumpEncoder();
        }

        // A key entry may not be replaced without a private key, nor a certificate entry by one with a key
        if (true == engineIsKeyEntry(alias) && null == entry) {
            // The message is assembled from fixed pieces with methodName in the middle, so each
            // caller names itself in the error.
            KeyStoreException keyex = new KeyStoreException(strings[14] + methodName + strings[13] + strings[12]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[15], keyex);
                debug.exit(16384L, debugClassName, strings[15], strings[11]);
            }
            throw keyex;
        }
        else if (true == engineIsCertificateEntry(alias) && null != entry) {
            KeyStoreException keyex = new KeyStoreException(strings[14] + methodName + strings[13] + strings[10]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[15], keyex);
                debug.exit(16384L, debugClassName, strings[15], strings[11]);
            }
            throw keyex;
        }

        // Check that the new cert is an X.509 cert within its validity dates
        if (null == cert) {
            KeyStoreException keyex = new KeyStoreException(strings[14] + methodName + strings[13] + strings[9]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[15], keyex);
                debug.exit(16384L, debugClassName, strings[15], strings[11]);
            }
            throw keyex;
        }
        else if (!(cert instanceof java.security.cert.X509Certificate)) {
            KeyStoreException keyex = new KeyStoreException(strings[8] + methodName + strings[13] + strings[7]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[15], keyex);
                debug.exit(16384L, debugClassName, strings[15], strings[11]);
            }
            throw keyex;
        }
        // checkValidity compares against the current time, so a certificate accepted on one day
        // can be refused on a later one once its notAfter date has passed.
        try {
            ((java.security.cert.X509Certificate) cert).checkValidity();
        } catch (java.lang.Exception e) {
            if (e instanceof java.security.cert.CertificateExpiredException) {
                KeyStoreException keyex = new KeyStoreException(strings[14] + methodName + strings[13] + strings[6]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, strings[15], keyex);
                    debug.exit(16384L, debugClassName, strings[15], strings[11]);
                }
                throw keyex;
            }
            java.lang.RuntimeException rte = new java.lang.RuntimeException(strings[5] +
                        methodName + "", e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[15], rte);
                debug.exit(16384L, debugClassName, strings[15], strings[19]);
            }
            throw rte;
        }

        // Verify that the cert we are replacing is valid
        try {
            ((java.security.cert.X509Certificate) engineGetCertificate(alias)).checkValidity();
        } catch (java.lang.Exception e) {
            // Because the stored certificate is checked too, no set method can replace an alias
            // whose certificate has expired; engineDeleteEntry performs no such check and still
            // removes it.
            if (e instanceof java.security.cert.CertificateExpiredException) {
                KeyStoreException keyex = new KeyStoreException(strings[14] + methodName + strings[13] + strings[18]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, strings[15], keyex);
                    debug.exit(16384L, debugClassName, strings[15], strings[11]);
                }
                throw keyex;
            }
            java.lang.RuntimeException rte = new java.lang.RuntimeException(strings[17] +
                        methodName + "", e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[15], rte);
                debug.exit(16384L, debugClassName, strings[15], strings[11]);
            }
            throw rte;
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[15], strings[16]);
        }
        return; // If we come to here then everything is OK :-)
    }



    /**
     * Only null is rejected here; the length rule of validateAlias is not applied, and an alias
     * with no entry is silently ignored. The lookup is case-insensitive, so deleting "server"
     * removes an entry stored as "SERVER".
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[56], alias);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[56], e);
                debug.exit(16384L, debugClassName, strings[56]);
            }
            throw e;
        }

        // The lock covers lookup and removal together, so a concurrent set cannot slip a new entry
        // in between them.
        synchronized(entries) {
            Object entry = getEntry(alias);
            if(entry != null) {
                String certOwner = null;

                if (entry instanceof TrustedCertEntryRACF) {
                    certOwner = ((TrustedCertEntryRACF)entry).certOwner;
                }
                else if (entry instanceof PrivateKeyEntryRACF) {
                    certOwner = ((PrivateKeyEntryRACF)entry).certOwner;
                }

                // An owned entry is remembered in previousEntries under the alias as given, so a
                // later engineStore still writes it.
                if (certOwner != null) {
                    previousEntries.put(alias, entry);
                }
                // the entry found may sit under the alias in another case
                entries.values().remove(entry);
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[56]);
        }
        return;
    }

    /**
     * Returns the Hashtable's key enumeration directly, with keys in the case they were stored
     * under and in the table's own order.
     */
    @Override
    public Enumeration engineAliases() {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[4]);
            debug.exit(16384L, debugClassName, strings[4],entries.keys());
        }
        return entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[21], alias);
        }

        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[21], e);
                debug.exit(16384L, debugClassName, strings[21]);
            }
            throw e;
        }

        // Uses getEntry, so the answer is true for any case variant of a stored alias.
        Object entry = getEntry(alias);

        boolean returnValue = (entry == null) ? false : true;

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[21], new Boolean(returnValue));
        }

        return returnValue;
    }

    /**
     * Counts live entries only; previousEntries is not included.
     */
    @Override
    public int engineSize() {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[53]);
            debug.exit(16384L, debugClassName, strings[53], entries.size());
        }
        return entries.size();
    }

    /**
     * True only for a PrivateKeyEntryRACF found by the case-insensitive lookup.
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[25], alias);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[25], e);
                debug.exit(16384L, debugClassName, strings[25]);
            }
            throw e;
        }

        boolean returnValue = false;
        Object entry = getEntry(alias);
        if(entry != null) {
            if(entry instanceof PrivateKeyEntryRACF) {
                returnValue = true;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[25], returnValue);
        }

        return returnValue;
    }

    /**
     * True only for a TrustedCertEntryRACF found by the case-insensitive lookup.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[52], alias);
        }
        if(alias == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[52], e);
                debug.exit(16384L, debugClassName, strings[52]);
            }
            throw e;
        }

        boolean returnValue = false;
        Object entry = getEntry(alias);
        if(entry != null) {
            if(entry instanceof TrustedCertEntryRACF) {
                returnValue = true;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[52], returnValue);
        }

        return returnValue;
    }

    /**
     * Scans every live entry and compares cert with equals against a trusted entry's certificate
     * or element 0 of a key entry's chain, returning the stored key of the first match. When
     * several aliases hold equal certificates, Hashtable enumeration order decides which one is
     * returned. A null cert matches nothing and yields null, and the scan does not take the
     * entries lock.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[20], cert);
        }

        Enumeration aliases = entries.keys();
        while(aliases.hasMoreElements()) {
            String tempAlias = (String)aliases.nextElement();
            Object entry = entries.get(tempAlias);
            Certificate tempCert = null;
            if(entry instanceof TrustedCertEntryRACF) {
                tempCert = ((TrustedCertEntryRACF)entry).cert;
            }
            else if(entry instanceof PrivateKeyEntryRACF) {
                if(((PrivateKeyEntryRACF)entry).chain != null) {
                    tempCert = ((PrivateKeyEntryRACF)entry).chain[0];
                }
                else {
                    continue;
                }
            }
            else {
                continue;
            }
            if(tempCert.equals(cert)) {
                if (debug != null) {
                    debug.exit(16384L, debugClassName, strings[20], tempAlias);
                }
                return tempAlias;
            }
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[20], null);
        }
        return null;
    }

    /**
     * The output stream must be non-null and is neither closed nor otherwise owned here. Under the
     * entries lock the method writes the store type, magic number, version one, the count of
     * previous entries then of live entries, each previous entry object, each live entry object,
     * and finally the digest bytes.
     */
    @Override
    public void engineStore(OutputStream stream, char[] storePassword)

            throws IOException, NoSuchAlgorithmException, CertificateException {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[58], stream, storePassword);
        }
        if(stream == null) {
            IllegalArgumentException e = new IllegalArgumentException(strings[57]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, strings[58], e);
                debug.exit(16384L, debugClassName, strings[58]);
            }
            throw e;
        }
        synchronized(entries) {
            char[] password;
            if(storePassword == null) {
                // A null password falls back to the default text, so storing always produces a
                // digest.
                password = strings[24].toCharArray();
            }
            else {
                // The caller's array is cloned, and createIntegrityDigest reads only the copy.
                password = storePassword.clone();
            }

            // The digest starts out seeded with the password, so the final bytes depend on both
            // content and password; engineLoad seeds its digest the same way to check them.
            MessageDigest messageDigest = createIntegrityDigest(password);

            // Wrapping the DigestOutputStream inside the ObjectOutputStream means bytes are hashed
            // as the object stream passes them on, including the object stream's own header.
            ObjectOutputStream objectStream = new ObjectOutputStream(new DigestOutputStream(stream,messageDigest));

            objectStream.writeObject(storeType);
            objectStream.writeInt(MAGIC_NUMBER);
            objectStream.writeInt(VERSION_ONE);

            // Both counts precede any entry so a reader knows how many objects of each group
            // follow.
            objectStream.writeInt(previousEntries.size());
            objectStream.writeInt(entries.size());

            Enumeration previousAliases = previousEntries.keys();
            while(previousAliases.hasMoreElements()) {
                objectStream.writeObject(previousEntries.get(previousAliases.nextElement()));
            }

            Enumeration aliases = entries.keys();
            while(aliases.hasMoreElements()) {
                objectStream.writeObject(entries.get(aliases.nextElement()));
            }

            // Finishing the digest before writing it keeps the digest bytes out of their own hash.
            byte[] digestBytes = messageDigest.digest();
            objectStream.write(digestBytes);
            objectStream.flush();
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[58]);
        }
        return;
    }

    /**
     * A null stream returns at once and leaves the current entries as they are. With a password
     * every byte read passes through a DigestInputStream seeded by createIntegrityDigest, and
     * after all entries a run of bytes as long as the digest is read and compared; with a null
     * password both the integrity check and those trailing bytes are skipped.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[67], stream, password);
        }

        synchronized(entries) {

            MessageDigest messageDigest = null;
            DataInputStream dataStream  = null;
            CertificateFactory certFactory = null;
            Hashtable certFactHash = null;

            if(stream == null) {
                return;
            }

            if(password != null) {
                messageDigest = createIntegrityDigest(password);
                dataStream = new DataInputStream(new DigestInputStream(stream, messageDigest));
            }
            else {
                dataStream = new DataInputStream(stream);
            }

            // The header is checked before entries.clear(), so a wrong magic number or unsupported
            // version leaves the loaded entries untouched, while a failure inside the entry loop
            // leaves the table partly rebuilt.
            int magicNumber = dataStream.readInt();
            int filever = dataStream.readInt();

            if(magicNumber != MAGIC_NUMBER || (filever != VERSION_ONE && filever != VERSION_TWO)) {
                throw new IOException(strings[65]);
            }

            // Version one uses one factory for every certificate, preferring the provider named by
            // strings[40] and falling back to any provider offering the type; version two instead
            // caches one factory per type name read from the stream.
            if(filever == VERSION_ONE) {
                try {
                    certFactory = CertificateFactory.getInstance(strings[63], strings[40]);
                }
                catch(NoSuchProviderException exception) {
                    certFactory = CertificateFactory.getInstance(strings[63]);
                }
            }
            else {
                certFactHash = new Hashtable(3);
            }

            int numEntries = 0;
            int i          = 0;
            entries.clear();


            // Only one count is read here. Each record starts with an int tag, 1 for a private-key
            // entry and 2 for a trusted certificate, and any other tag aborts the load with an
            // IOException.
            numEntries = dataStream.readInt();
            for(i = 0; i < numEntries; i++) {
                int entryId = dataStream.readInt();
                switch(entryId) {
                    case 1: { // PrivateKeyEntry
                        PrivateKeyEntryRACF privateKeyEntry = new PrivateKeyEntryRACF();
                        // Record layout after the tag: alias and certOwner as modified UTF-8
                        // strings, the creation time as a long of milliseconds, then the protected
                        // key length and bytes, then the chain length and its certificates.
                        String chainAlias = dataStream.readUTF();
                        privateKeyEntry.alias = new String(chainAlias);
                        chainAlias = dataStream.readUTF();
                        privateKeyEntry.certOwner = new String(chainAlias);
                        privateKeyEntry.date = new Date(dataStream.readLong());

                        try {
                            // The length comes from the stream; a value too large to allocate
                            // turns the OutOfMemoryError into an IOException instead of letting
                            // the error escape.
                            privateKeyEntry.protectedKey = new byte[dataStream.readInt()];
                        }
                        catch(OutOfMemoryError exception) {
                            throw new IOException(strings[68]);
                        }
                        // readFully throws EOFException if the stream ends before the array is
                        // filled, so a truncated record fails the load.
                        dataStream.readFully(privateKeyEntry.protectedKey);
                        try {
                            privateKeyEntry.chain = new Certificate[dataStream.readInt()];
                        }
                        catch(OutOfMemoryError exception) {
                            throw new IOException(strings[66]);
                        }

                        //Gen certs
                        for(int k = 0; k < privateKeyEntry.chain.length; k++) {
                            // In version two each certificate is preceded by its type name, and
                            // the factory for that name is reused from certFactHash once created;
                            // a three-certificate chain of one type creates one factory and hits
                            // the cache twice.
                            if(filever == VERSION_TWO) {
                                chainAlias = dataStream.readUTF();
                                if(certFactHash.containsKey(chainAlias)) {
                                    certFactory = (CertificateFactory)certFactHash.get(chainAlias);
                                }
                                else {
                                    try {
                                        certFactory = CertificateFactory.getInstance(chainAlias, strings[40]);
                                    }
                                    catch(NoSuchProviderException exception) {
                                        certFactory = CertificateFactory.getInstance(chainAlias);
                                    }
                                    certFactHash.put(chainAlias, certFactory);
                                }
                            }
                            byte[] certs;
                            try {
                                certs = new byte[dataStream.readInt()];
                            }
                            catch(OutOfMemoryError exception) {
                                throw new IOException(strings[64]);
                            }
                            dataStream.readFully(certs);

                            ByteArrayInputStream byteStream = new ByteArrayInputStream(certs);
                            // Each certificate is decoded from its own length-prefixed byte array,
                            // so a bad encoding makes generateCertificate throw a
                            // CertificateException and stops the load.
                            privateKeyEntry.chain[k] = certFactory.generateCertificate(byteStream);
                            byteStream.close();
                        }

                        // Entries are keyed by the alias read from the record, so a later record
                        // with the same alias overwrites an earlier one.
                        entries.put(privateKeyEntry.alias, privateKeyEntry);
                        break;
                    }
                    case 2: { // trustedcert
                        TrustedCertEntryRACF trustCertEntry = new TrustedCertEntryRACF();
                        String chainAlias = dataStream.readUTF();
                        trustCertEntry.alias = new String(chainAlias);
                        chainAlias = dataStream.readUTF();
                        trustCertEntry.certOwner = new String(chainAlias);
                        trustCertEntry.date = new Date(dataStream.readLong());
                        // A trusted-certificate record holds a single certificate: a type name in
                        // version two only, then a length and the encoded bytes.
                        if(filever == VERSION_TWO) {
                            chainAlias = dataStream.readUTF();
                            if(certFactHash.containsKey(chainAlias)) {
                                certFactory = (CertificateFactory)certFactHash.get(chainAlias);
                            }
                            else {
                                try {
                                    certFactory = CertificateFactory.getInstance(chainAlias, strings[40]);
                                }
                                catch(NoSuchProviderException exception) {
                                    certFactory = CertificateFactory.getInstance(chainAlias);
                                }
                                certFactHash.put(chainAlias, certFactory);
                            }
                        }

                        byte[] certs;
                        try {
                            certs = new byte[dataStream.readInt()];
                        }
                        catch(OutOfMemoryError exception) {
                            throw new IOException(strings[64]);
                        }
                        dataStream.readFully(certs);
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(certs);
                        trustCertEntry.cert = certFactory.generateCertificate(byteStream);
                        byteStream.close();
                        entries.put(trustCertEntry.alias, trustCertEntry);
                        break;
                    }
                    default: {
                        throw new IOException(strings[62]);
                    }
                }
            }

            // Verify the stored digest
            if(password != null) {
                // The digest is finished before the stored bytes are read, so those bytes never
                // enter the hash they are compared against. The comparison stops at the first
                // differing byte with an IOException, and entries already placed in the table stay
                // there when this check fails.
                byte[] computedDigest = messageDigest.digest();
                byte[] streamDigest = new byte[computedDigest.length];
                dataStream.readFully(streamDigest);
                for(int i2 = 0; i2 < computedDigest.length; i2++) {
                    if(computedDigest[i2] != streamDigest[i2]) { // the digest doesnt match
                        throw new IOException(strings[69]);
                    }
                }
            }
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[67]);
        }
        return;
    }

    // Create integrity MessageDigest for store/load of this keystore
    private MessageDigest createIntegrityDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[38], password);
        }

        MessageDigest messageDigest;

        // The algorithm named by strings[37] is taken from the provider named by strings[40] when
        // that provider is present, otherwise from any installed provider.
        try {
            messageDigest = MessageDigest.getInstance(strings[37], strings[40]);
        }
        catch(NoSuchProviderException exception) {
            messageDigest = MessageDigest.getInstance(strings[37]);
        }

        // Each char becomes two bytes, high byte first: the char with code 0x0041 gives 0x00 then
        // 0x41, so a five-char password feeds ten bytes.
        byte[] bytePassword = new byte[password.length * 2];
        int n            = 0; // get the byte array
        for(int k = 0; k < password.length; k++) {
            bytePassword[n++] = (byte)(password[k] >> 8);
            bytePassword[n++] = (byte)password[k];
        }

        messageDigest.update(bytePassword);
        // The temporary byte copy of the password is zeroed once it has been hashed.
        for(int l = 0; l < bytePassword.length; l++) {
            bytePassword[l] = 0;
        }
        // A fixed text, encoded with the charset named by strings[39], follows the password, so
        // the seed differs from a digest of the password bytes alone. Store and load must both
        // call this with the same password for the stored digest to match.
        messageDigest.update(strings[36].getBytes(strings[39]));
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[38], messageDigest);
        }
        return messageDigest;
    }

    // Look up an entry, falling back to a case-insensitive alias match
    private Object getEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[44], alias);
        }

        // An exact key lookup comes first. The alias must be non-null because Hashtable.get throws
        // on null, which is why each public caller rejects null beforehand.
        Object entry = entries.get(alias);
        if(entry == null) {
            Enumeration aliases = entries.keys();
            while(aliases.hasMoreElements()) {
                String tempKey = (String)aliases.nextElement();
                if (debug != null) {
                    debug.text(16384L, debugClassName, strings[43], tempKey);
                }
                // Otherwise the keys are scanned and the first one equal ignoring case is used,
                // e.g. "server" finds "SERVER"; if two stored keys differ only in case,
                // enumeration order decides. A miss costs one full pass over the keys.
                if(alias.compareToIgnoreCase(tempKey) == 0) {
                    entry = entries.get(tempKey);
                    if (debug != null) {
                        debug.exit(16384L, debugClassName, strings[42], entry);
                    }

                    return entry;
                }
            }
            if (debug != null) {
                debug.exit(16384L, debugClassName, strings[45], null);
            }

            return null;
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[46], entry);
        }

        return entry;
    }

    // Turns an encoded literal into characters; a single character is flipped first
    private static char[] prepareChars(String encoded) {
        // Input of two or more characters comes back unchanged as an array; a single character has
        // its lowest bit flipped, so code 97 becomes 96 before decodeString runs.
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 1;
        }
        return chars;
    }

    // XORs the characters with a repeating five-value key and interns the result
    private static String decodeString(char[] chars) {
        // The array is changed in place: position i is XORed with the mask chosen by i % 5, so
        // positions 0, 5 and 10 share one mask and position 7 takes the case 2 mask.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 96;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    static {
        // The store type, the 70-entry text table, the tracer and the class name used in trace
        // calls are all computed here once at class initialization. The strings field is assigned
        // only after every element is filled, so no instance method sees a partly built table.
        storeType = decodeString(prepareChars(""));
        String[] decoded = new String[70];
        decoded[0] = decodeString(prepareChars(""));
        decoded[1] = decodeString(prepareChars(""));
        decoded[2] = decodeString(prepareChars(""));
        decoded[3] = decodeString(prepareChars(""));
        decoded[4] = decodeString(prepareChars(""));
        decoded[5] = decodeString(prepareChars(""));
        decoded[6] = decodeString(prepareChars(""));
        decoded[7] = decodeString(prepareChars(""));
        decoded[8] = decodeString(prepareChars(""));
        decoded[9] = decodeString(prepareChars(""));
        decoded[10] = decodeString(prepareChars(""));
        decoded[11] = decodeString(prepareChars(""));
        decoded[12] = decodeString(prepareChars(""));
        decoded[13] = decodeString(prepareChars(""));
        decoded[14] = decodeString(prepareChars(""));
        decoded[15] = decodeString(prepareChars(""));
        decoded[16] = decodeString(prepareChars(""));
        decoded[17] = decodeString(prepareChars(""));
        decoded[18] = decodeString(prepareChars(""));
        decoded[19] = decodeString(prepareChars(""));
        decoded[20] = decodeString(prepareChars(""));
        decoded[21] = decodeString(prepareChars(""));
        decoded[22] = decodeString(prepareChars(""));
        decoded[23] = decodeString(prepareChars(""));
        decoded[24] = decodeString(prepareChars(""));
        decoded[25] = decodeString(prepareChars(""));
        decoded[26] = decodeString(prepareChars(""));
        decoded[27] = decodeString(prepareChars(""));
        decoded[28] = decodeString(prepareChars(""));
        decoded[29] = decodeString(prepareChars(""));
        decoded[30] = decodeString(prepareChars(""));
        decoded[31] = decodeString(prepareChars(""));
        decoded[32] = decodeString(prepareChars(""));
        decoded[33] = decodeString(prepareChars(""));
        decoded[34] = decodeString(prepareChars(""));
        decoded[35] = decodeString(prepareChars(""));
        decoded[36] = decodeString(prepareChars(""));
        decoded[37] = decodeString(prepareChars(""));
        decoded[38] = decodeString(prepareChars(""));
        decoded[39] = decodeString(prepareChars(""));
        decoded[40] = decodeString(prepareChars(""));
        decoded[41] = decodeString(prepareChars(""));
        decoded[42] = decodeString(prepareChars(""));
        decoded[43] = decodeString(prepareChars(""));
        decoded[44] = decodeString(prepareChars(""));
        decoded[45] = decodeString(prepareChars(""));
        decoded[46] = decodeString(prepareChars(""));
        decoded[47] = decodeString(prepareChars(""));
        decoded[48] = decodeString(prepareChars(""));
        decoded[49] = decodeString(prepareChars(""));
        decoded[50] = decodeString(prepareChars(""));
        decoded[51] = decodeString(prepareChars(""));
        decoded[52] = decodeString(prepareChars(""));
        decoded[53] = decodeString(prepareChars(""));
        decoded[54] = decodeString(prepareChars(""));
        decoded[55] = decodeString(prepareChars(""));
        decoded[56] = decodeString(prepareChars(""));
        decoded[57] = decodeString(prepareChars(""));
        decoded[58] = decodeString(prepareChars(""));
        decoded[59] = decodeString(prepareChars(""));
        decoded[60] = decodeString(prepareChars(""));
        decoded[61] = decodeString(prepareChars(""));
        decoded[62] = decodeString(prepareChars(""));
        decoded[63] = decodeString(prepareChars(""));
        decoded[64] = decodeString(prepareChars(""));
        decoded[65] = decodeString(prepareChars(""));
        decoded[66] = decodeString(prepareChars(""));
        decoded[67] = decodeString(prepareChars(""));
        decoded[68] = decodeString(prepareChars(""));
        decoded[69] = decodeString(prepareChars(""));
        strings = decoded;
        // The tracer comes from Debug.getInstance with a computed name; the null guards elsewhere
        // cover the case where it yields null.
        debug = Debug.getInstance(decodeString(prepareChars("")));
        debugClassName = decodeString(prepareChars(""));
    }
}
