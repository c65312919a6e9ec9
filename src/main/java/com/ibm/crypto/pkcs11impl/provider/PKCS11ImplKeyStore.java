/*
 * Maps KeyStore operations onto searches for persistent token objects. Each lookup builds a
 * template of class, CKA_TOKEN true and an optional label, and runs findObjects in a borrowed
 * operation session that is released in a finally block. An alias exists while any private key or
 * certificate object carries that label; a label with a private key object is a key entry, one
 * with only certificates is a certificate entry. Setting an entry records the objects already
 * labelled, writes the new ones, and destroys the old ones only after every write succeeds.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The keystore of the token: its private keys (EC, Diffie-Hellman, RSA) and
 * X.509 certificates, named by their labels. A key entry is a private key
 * object and certificate objects with the same label, its own certificate in
 * category "token user" and the rest of its chain in category "authority"; a
 * certificate entry is certificate objects with no key of their label.
 * Entries go to the token when set, so storing writes nothing; loading logs
 * in with the PIN. Key passwords are not used: the PIN guards the token.
 * EC and Diffie-Hellman keys come back as keys held by the token; an RSA key
 * comes back only if the token reveals it.
 */
public final class PKCS11ImplKeyStore extends KeyStoreSpi {

    /**
     * Written to CKA_CERTIFICATE_TYPE for every certificate stored.
     */
    private static final int CKC_X_509 = 0;
    /**
     * The entry's own certificate is stored with TOKEN_USER; other chain certificates and
     * certificate entries get AUTHORITY. Reads only test for TOKEN_USER.
     */
    private static final int TOKEN_USER = 1;
    private static final int AUTHORITY = 2;

    /**
     * The order matches both the RSAPrivateCrtKeySpec constructor and the parts array in
     * engineSetKeyEntry, index by index, so all three must change together.
     */
    private static final int[] RSA_PARTS = {
        PKCS11Object.MODULUS, PKCS11Object.PUBLIC_EXPONENT, PKCS11Object.PRIVATE_EXPONENT,
        PKCS11Object.PRIME_1, PKCS11Object.PRIME_2, PKCS11Object.EXPONENT_1,
        PKCS11Object.EXPONENT_2, PKCS11Object.COEFFICIENT,
    };

    private final IBMPKCS11Impl provider;
    private final SessionManager sessionManager;

    /**
     * The type argument is not used.
     */
    public PKCS11ImplKeyStore(Provider provider, String type) {
        this.provider = (IBMPKCS11Impl) provider;
        this.sessionManager = this.provider.getSessionManager();
    }

    /**
     * Logs in to the token with the PIN (null if logged in already).
     *
     * @exception IOException if a stream is given, the PIN is wrong ("Pin is
     *            incorrect") or the token cannot be used
     */
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream != null) {
            throw new IOException("A token keystore is loaded from its token, not a stream");
        }
        provider.login(password);
    }

    /**
     * Checks that the token is in use; its entries were written when set.
     *
     * @exception IOException if a stream is given or the user is not logged in
     */
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        if (stream != null) {
            throw new IOException("A token keystore is kept on its token, not in a stream");
        }
        // Nothing is written here; this only fails if the token is missing or not logged in.
        if (sessionManager.getToken() == null || !sessionManager.getToken().isLoggedIn()) {
            throw new IOException("Not logged in to the token");
        }
    }

    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // If several private key objects share the label, the first one findObjects returns is
        // used.
        PKCS11Object[] keys = find(PKCS11Object.PRIVATE_KEY, alias);
        if (keys.length == 0) {
            return null;
        }
        PKCS11Object key = keys[0];
        // Compared through Integer.valueOf, so a missing or non-Integer type matches no branch and
        // ends in "not supported".
        Object keyType = sessionManager.readAttribute(key, PKCS11Object.KEY_TYPE);
        try {
            if (Integer.valueOf(PKCS11Object.EC).equals(keyType)) {
                // The curve is decoded from the stored CKA_EC_PARAMS; the key itself stays on the
                // token.
                return new PKCS11ECPrivateKey(sessionManager, key, PKCS11ECKeyFactory.decodeParams(
                    (byte[]) sessionManager.readAttribute(key, PKCS11Object.EC_PARAMS)));
            }
            if (Integer.valueOf(PKCS11Object.DH).equals(keyType)) {
                // A missing CKA_VALUE_BITS becomes 0 in DHParameterSpec, which leaves the private
                // value length unspecified.
                Object bits = sessionManager.readAttribute(key, PKCS11Object.VALUE_BITS);
                return new DHPKCS11PrivateKey(sessionManager, key, new DHParameterSpec(
                    number(key, PKCS11Object.PRIME), number(key, PKCS11Object.BASE),
                    bits == null ? 0 : (Integer) bits));
            }
            if (Integer.valueOf(PKCS11Object.RSA).equals(keyType)) {
                // An RSA key is rebuilt in software from its eight parts; if the token withholds
                // any one, number returns null and the key cannot be recovered.
                BigInteger[] parts = new BigInteger[RSA_PARTS.length];
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = number(key, RSA_PARTS[i]);
                    if (parts[i] == null) {
                        throw new UnrecoverableKeyException(
                            "The token does not reveal the RSA key " + alias);
                    }
                }
                return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                    parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7]));
            }
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            // These two types already match the declared exceptions and pass through unchanged.
            throw e;
        } catch (GeneralSecurityException | ProviderException e) {
            // UnrecoverableKeyException has no cause constructor, so the cause is attached with
            // initCause; decodeParams, KeyFactory and token errors end up here.
            UnrecoverableKeyException failure = new UnrecoverableKeyException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
        throw new UnrecoverableKeyException("Key type " + keyType + " not supported");
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        // Only key entries have chains; a certificate entry gives null.
        if (find(PKCS11Object.PRIVATE_KEY, alias).length == 0) {
            return null;
        }
        List<X509Certificate> certificates = certificates(alias);
        if (certificates.isEmpty()) {
            return null;
        }
        List<X509Certificate> chain = new ArrayList<>();
        // The chain starts with the entry's own certificate, which certificates() puts first. It
        // grows by the certificate whose subject is the last one's issuer, and stops at a
        // self-signed certificate or when no issuer is found. Leaf by CA1, CA1 by Root, Root
        // self-signed gives [leaf, CA1, Root]; other certificates with the label are left out.
        chain.add(certificates.remove(0));
        for (boolean more = true; more; ) {
            X509Certificate last = chain.get(chain.size() - 1);
            more = false;
            if (last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
                break;
            }
            for (X509Certificate c : certificates) {
                if (c.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                    chain.add(c);
                    // Removing the match and breaking at once avoids modifying the list while
                    // iterating. Each pass uses up one certificate, so the loop ends even if
                    // issuers form a cycle.
                    certificates.remove(c);
                    more = true;
                    break;
                }
            }
        }
        return chain.toArray(new Certificate[0]);
    }

    public Certificate engineGetCertificate(String alias) {
        List<X509Certificate> certificates = certificates(alias);
        // For a key entry this is its TOKEN_USER certificate, when one exists; otherwise it is the
        // first certificate found.
        return certificates.isEmpty() ? null : certificates.get(0);
    }

    public Date engineGetCreationDate(String alias) {
        // The private key's date is preferred; a certificate's date is used only for certificate
        // entries.
        PKCS11Object[] objects = find(PKCS11Object.PRIVATE_KEY, alias);
        if (objects.length == 0) {
            objects = find(PKCS11Object.CERTIFICATE, alias);
        }
        Object date = objects.length == 0 ? null
            : sessionManager.readAttribute(objects[0], PKCS11Object.START_DATE);
        // A missing date, or one that is not a String, gives null rather than an error.
        if (!(date instanceof String)) {
            return null;
        }
        // The string is read as eight digits (year, month, day) and taken as midnight UTC.
        return Date.from(LocalDate.parse((String) date, DateTimeFormatter.BASIC_ISO_DATE)
            .atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    /**
     * Puts a private key and its certificate chain on the token under the
     * alias, replacing the entry there.
     *
     * @exception KeyStoreException if the key is not an EC, Diffie-Hellman or
     *            RSA CRT private key whose value can be read, there is no
     *            chain, or the token refuses
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
        // Checked before any token call, so a missing chain changes nothing.
        if (chain == null || chain.length == 0) {
            throw new KeyStoreException("A private key needs its certificate chain");
        }
        try {
            Map<Integer, Object> attributes;
            int keyType;
            // The key's interface picks the attribute map; EC and DH maps come from their key
            // factories, and RSA is built here.
            if (key instanceof ECPrivateKey) {
                attributes = PKCS11ECKeyFactory.privateAttributes((ECPrivateKey) key);
                keyType = PKCS11Object.EC;
            } else if (key instanceof DHPrivateKey) {
                attributes = DHPKCS11KeyFactory.privateAttributes((DHPrivateKey) key);
                keyType = PKCS11Object.DH;
            } else if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
                BigInteger[] parts = {
                    rsa.getModulus(), rsa.getPublicExponent(), rsa.getPrivateExponent(),
                    rsa.getPrimeP(), rsa.getPrimeQ(), rsa.getPrimeExponentP(),
                    rsa.getPrimeExponentQ(), rsa.getCrtCoefficient(),
                };
                attributes = new LinkedHashMap<>();
                attributes.put(PKCS11Object.CLASS, PKCS11Object.PRIVATE_KEY);
                attributes.put(PKCS11Object.KEY_TYPE, PKCS11Object.RSA);
                for (int i = 0; i < parts.length; i++) {
                    // Each part is stored as unsigned bytes under the attribute at the same index
                    // of RSA_PARTS.
                    attributes.put(RSA_PARTS[i], Session.unsigned(parts[i]));
                }
                keyType = PKCS11Object.RSA;
            } else {
                // KeyStoreException is not in the catch list below, so it leaves unchanged.
                throw new KeyStoreException("Only EC, DH and RSA CRT private keys are kept");
            }
            // Snapshot of the entry being replaced. It is destroyed only after the new key and
            // every certificate are written, so a failure leaves the old entry intact.
            List<PKCS11Object> old = labelled(alias);
            try {
                provider.importPrivateKey(attributes, keyType, alias);
                for (int i = 0; i < chain.length; i++) {
                    // Index 0 is the entry's own certificate; every later one is stored as an
                    // authority.
                    storeCertificate(alias, chain[i], i == 0 ? TOKEN_USER : AUTHORITY);
                }
            } catch (CertificateEncodingException | ProviderException e) {
                // Objects labelled now, minus the snapshot, are the ones this call created; they
                // are destroyed before the exception is rethrown.
                List<PKCS11Object> added = labelled(alias);
                added.removeAll(old);
                destroyObjects(added);
                throw e;
            }
            destroyObjects(old);
        } catch (InvalidKeyException | CertificateEncodingException | ProviderException e) {
            // Also wraps InvalidKeyException from the attribute builders, for example for a curve
            // that cannot be encoded.
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    /**
     * Refuses a key in a protected encoding: keys go to the token only as
     * key objects.
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
        throw new KeyStoreException("The token takes keys as Key objects, not encoded");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
        // A key entry cannot be overwritten by a certificate; an existing certificate entry is
        // replaced by a single AUTHORITY certificate.
        if (engineIsKeyEntry(alias)) {
            throw new KeyStoreException(alias + " is a key entry");
        }
        try {
            List<PKCS11Object> old = labelled(alias);
            // The old objects are listed before the write and destroyed after it, so a failed
            // write leaves the old certificate in place.
            storeCertificate(alias, cert, AUTHORITY);
            destroyObjects(old);
        } catch (CertificateEncodingException | ProviderException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // One session serves every destroy. A failure stops the loop, and objects destroyed before
        // it stay destroyed.
        Session session = sessionManager.getOpSession();
        try {
            for (PKCS11Object object : find(PKCS11Object.PRIVATE_KEY, alias)) {
                session.destroyObject(object);
            }
            for (PKCS11Object object : find(PKCS11Object.CERTIFICATE, alias)) {
                session.destroyObject(object);
            }
        } catch (ProviderException e) {
            throw new KeyStoreException(e.getMessage(), e);
        } finally {
            sessionManager.releaseSession(session);
        }
    }

    public Enumeration<String> engineAliases() {
        // Aliases are recomputed from the token on every call; nothing is cached.
        return Collections.enumeration(aliases());
    }

    public boolean engineContainsAlias(String alias) {
        return aliases().contains(alias);
    }

    public int engineSize() {
        return aliases().size();
    }

    public boolean engineIsKeyEntry(String alias) {
        return find(PKCS11Object.PRIVATE_KEY, alias).length > 0;
    }

    public boolean engineIsCertificateEntry(String alias) {
        // A label carried by both a key and certificates counts only as a key entry.
        return !engineIsKeyEntry(alias) && find(PKCS11Object.CERTIFICATE, alias).length > 0;
    }

    /** Returns the alias of the entry whose own certificate this is, or null. */
    public String engineGetCertificateAlias(Certificate cert) {
        // No label in the template: the search matches certificates by their encoded value under
        // any label.
        Map<Integer, Object> template = template(PKCS11Object.CERTIFICATE, null);
        try {
            template.put(PKCS11Object.VALUE, cert.getEncoded());
        } catch (CertificateEncodingException e) {
            return null;
        }
        for (PKCS11Object object : find(template)) {
            String label = (String) sessionManager.readAttribute(object, PKCS11Object.LABEL);
            // Accepts a certificate entry, or a key entry whose own (TOKEN_USER) certificate this
            // is. A CA certificate held only in some key's chain is skipped.
            if (label != null && (!engineIsKeyEntry(label) || Integer.valueOf(TOKEN_USER).equals(
                    sessionManager.readAttribute(object, PKCS11Object.CERTIFICATE_CATEGORY)))) {
                return label;
            }
        }
        return null;
    }

    /**
     * Lists private keys first, then certificates.
     */
    private List<PKCS11Object> labelled(String alias) {
        List<PKCS11Object> objects = new ArrayList<>();
        Collections.addAll(objects, find(PKCS11Object.PRIVATE_KEY, alias));
        Collections.addAll(objects, find(PKCS11Object.CERTIFICATE, alias));
        return objects;
    }

    private void destroyObjects(List<PKCS11Object> objects) {
        Session session = sessionManager.getOpSession();
        try {
            for (PKCS11Object object : objects) {
                session.destroyObject(object);
            }
        } finally {
            // The session is released even if a destroy fails; the failure propagates to the
            // caller.
            sessionManager.releaseSession(session);
        }
    }

    private void storeCertificate(String alias, Certificate cert, int category)
        throws CertificateEncodingException {
        Map<Integer, Object> attributes = template(PKCS11Object.CERTIFICATE, alias);
        // CKA_PRIVATE false lets the certificate be read without logging in.
        attributes.put(PKCS11Object.PRIVATE, Boolean.FALSE);
        attributes.put(PKCS11Object.CERTIFICATE_TYPE, CKC_X_509);
        attributes.put(PKCS11Object.CERTIFICATE_CATEGORY, category);
        // This date is what engineGetCreationDate reads back for certificate entries.
        attributes.put(PKCS11Object.START_DATE, IBMPKCS11Impl.today());
        // An encoding failure throws here, before a session is taken.
        attributes.put(PKCS11Object.VALUE, cert.getEncoded());
        Session session = sessionManager.getOpSession();
        try {
            session.createObject(attributes);
        } finally {
            sessionManager.releaseSession(session);
        }
    }

    /** The certificates labelled alias, the entry's own first. */
    private List<X509Certificate> certificates(String alias) {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            // Each CKA_VALUE is parsed; TOKEN_USER certificates go to the front and the rest are
            // appended in find order.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (PKCS11Object object : find(PKCS11Object.CERTIFICATE, alias)) {
                X509Certificate c = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(
                        (byte[]) sessionManager.readAttribute(object, PKCS11Object.VALUE)));
                if (Integer.valueOf(TOKEN_USER).equals(
                        sessionManager.readAttribute(object, PKCS11Object.CERTIFICATE_CATEGORY))) {
                    certificates.add(0, c);
                } else {
                    certificates.add(c);
                }
            }
        } catch (CertificateException e) {
            // Turns a bad stored certificate into an unchecked ProviderException, since the
            // KeyStoreSpi getters declare no checked exceptions.
            throw new ProviderException("Bad certificate on the token", e);
        }
        return certificates;
    }

    /** The labels of the token's private keys and certificates. */
    private Set<String> aliases() {
        // The set drops duplicates, because a key and its certificates share one label, and keeps
        // private key labels first; labels that are not Strings are skipped.
        Set<String> aliases = new LinkedHashSet<>();
        for (int objectClass : new int[] {PKCS11Object.PRIVATE_KEY, PKCS11Object.CERTIFICATE}) {
            for (PKCS11Object object : find(objectClass, null)) {
                Object label = sessionManager.readAttribute(object, PKCS11Object.LABEL);
                if (label instanceof String) {
                    aliases.add((String) label);
                }
            }
        }
        return aliases;
    }

    private PKCS11Object[] find(int objectClass, String label) {
        return find(template(objectClass, label));
    }

    private PKCS11Object[] find(Map<Integer, Object> template) {
        Session session = sessionManager.getOpSession();
        try {
            return session.findObjects(template);
        } finally {
            // Released in finally, so a failing search does not keep the session.
            sessionManager.releaseSession(session);
        }
    }

    /** Token objects of a class, with the label if it is not null. */
    private static Map<Integer, Object> template(int objectClass, String label) {
        Map<Integer, Object> template = new LinkedHashMap<>();
        template.put(PKCS11Object.CLASS, objectClass);
        // CKA_TOKEN true limits every search to persistent objects, so session objects are never
        // listed as entries.
        template.put(PKCS11Object.TOKEN, Boolean.TRUE);
        if (label != null) {
            template.put(PKCS11Object.LABEL, label);
        }
        return template;
    }

    private BigInteger number(PKCS11Object object, int type) {
        byte[] value = (byte[]) sessionManager.readAttribute(object, type);
        // Signum 1 reads the bytes as an unsigned big-endian number: {0xFF} gives 255, not -1. A
        // missing attribute gives null.
        return value == null ? null : new BigInteger(1, value);
    }
}
