package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * A PKCS #12 PFX (RFC 7292) in password privacy and password integrity
 * mode: private keys, certificates and their friendly names and local key
 * identifiers, kept under one password.
 * <p>
 * A new PFX collects keys and certificates, then <code>protect</code>
 * shrouds the keys and encrypts the certificates with a password-based
 * cipher and seals the whole with an HMAC; <code>encode</code> writes it.
 * A PFX read from its encoding gives its contents with the password; the
 * password-based ciphers come from the installed providers.
 */
public class PFX {

    /** The bytes of a fresh salt. */
    private static final int SALT_LENGTH = 20;

    /** The iteration count of the key derivations this class writes. */
    private static final int ITERATIONS = 10000;

    /** The digest of the HMAC this class writes. */
    private static final ASN1ObjectIdentifier MAC_DIGEST = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");

    /**
     * One generator supplies the salts and the randomness for cipher initialization.
     */
    private final SecureRandom random = new SecureRandom();

    /** The PFX as read or as protected last, or null before either. */
    private Pfx pfx;

    /** The bags added since the PFX was made, read or protected. */
    private final List<SafeBag> added = new ArrayList<>();

    /** Creates an empty PFX. */
    public PFX() {
    }

    /**
     * Reads a PFX from its encoding (DER or BER).
     *
     * @exception IOException if <code>encoding</code> is not a version 3 PFX
     *            whose authenticated safe is data (password integrity mode)
     */
    public PFX(byte[] encoding) throws IOException {
        try {
            // The library reports a malformed structure with runtime exceptions. These are turned
            // into IOException.
            pfx = Pfx.getInstance(ASN1Primitive.fromByteArray(encoding));
            // The authenticated safe is parsed now, so a PFX in public-key integrity mode, or one
            // with a malformed safe, fails here and not at its first read.
            authenticatedSafe();
        } catch (RuntimeException e) {
            throw new IOException("not a valid PFX: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a private key as a key bag, with its friendly name and local
     * key identifier where they are not null. <code>protect</code> shrouds
     * it.
     *
     * @exception InvalidKeyException if the key has no PKCS #8 encoding
     */
    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId)
            throws InvalidKeyException {
        byte[] encoding = key.getEncoded();
        // Only a key whose format is PKCS#8 is accepted. Its encoding is parsed below to check
        // that it really is a PrivateKeyInfo.
        if (encoding == null || !"PKCS#8".equalsIgnoreCase(key.getFormat())) {
            throw new InvalidKeyException("key has no PKCS #8 encoding");
        }
        try {
            // The key is held as a plain key bag until protect shrouds it.
            added.add(bag(PKCSObjectIdentifiers.keyBag,
                org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoding)),
                attributes(friendlyName, localKeyId)));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException("not a valid PKCS #8 key: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an X.509 certificate as a certificate bag, with its friendly
     * name and local key identifier where they are not null.
     *
     * @exception CertificateEncodingException if it is not an X.509
     *            certificate or cannot be encoded
     */
    public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId)
            throws CertificateEncodingException {
        if (!(cert instanceof X509Certificate)) {
            throw new CertificateEncodingException("only X.509 certificates are stored");
        }
        CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate,
            new DEROctetString(cert.getEncoded()));
        added.add(bag(PKCSObjectIdentifiers.certBag, certBag, attributes(friendlyName, localKeyId)));
    }

    /**
     * Protects the PFX with <code>password</code>: each private key is
     * shrouded (a PKCS #8 EncryptedPrivateKeyInfo) with the password-based
     * cipher <code>algorithm</code> (a standard name, e.g.
     * "PBEWithSHA1AndDESede" or "PBEWithHmacSHA256AndAES_256"), the other
     * bags are encrypted together with it, and an HMAC-SHA-256 keyed from
     * the password seals the result. What a PFX read before holds is
     * protected again with what was added since.
     *
     * @exception GeneralSecurityException if no provider has the cipher, or
     *            a PFX read before does not open with the password
     */
    public void protect(String algorithm, char[] password)
            throws IOException, GeneralSecurityException {
        ASN1EncodableVector keys = new ASN1EncodableVector();
        ASN1EncodableVector others = new ASN1EncodableVector();
        // The contents read or protected before are opened with the same password. If that fails,
        // pfx and added are left unchanged, since both change only at the end.
        for (Bag bag : bags(password)) {
            ASN1ObjectIdentifier id = bag.safeBag.getBagId();
            if (id.equals(PKCSObjectIdentifiers.keyBag)) {
                // A new cipher, and so a fresh salt, is made for each key.
                Cipher cipher = encryptor(algorithm, password);
                byte[] shrouded = cipher.doFinal(bag.value);
                keys.add(bag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
                    new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(
                        algorithmOf(algorithm, cipher), shrouded),
                    bag.safeBag.getBagAttributes()));
            } else if (id.equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                // Keys that are already shrouded are kept as they are, under the cipher and
                // password they had.
                keys.add(bag.safeBag);
            } else {
                others.add(bag.safeBag);
            }
        }
        ASN1EncodableVector safes = new ASN1EncodableVector();
        // Empty groups are left out. With no bags at all, the authenticated safe is an empty
        // SEQUENCE.
        if (keys.size() != 0) {
            // Keys go in a plain data content, because each key is shrouded already.
            safes.add(new ContentInfo(PKCSObjectIdentifiers.data,
                new DEROctetString(der(new DERSequence(keys)))));
        }
        if (others.size() != 0) {
            // The certificates and other bags are encrypted together as one EncryptedData, with
            // their own salt.
            Cipher cipher = encryptor(algorithm, password);
            byte[] encrypted = cipher.doFinal(der(new DERSequence(others)));
            safes.add(new ContentInfo(PKCSObjectIdentifiers.encryptedData,
                new EncryptedData(PKCSObjectIdentifiers.data, algorithmOf(algorithm, cipher),
                    new DEROctetString(encrypted))));
        }
        byte[] authSafe = der(new DERSequence(safes));
        // The MAC gets its own salt, separate from the salts of the ciphers.
        byte[] salt = salt();
        DigestInfo mac = new DigestInfo(new AlgorithmIdentifier(MAC_DIGEST, DERNull.INSTANCE),
            mac(MAC_DIGEST, password, salt, ITERATIONS, authSafe));
        pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe)),
            new MacData(mac, salt, ITERATIONS));
        // The added bags are now part of pfx. Clearing the list stops bags() from returning them
        // twice.
        added.clear();
    }

    /**
     * Writes the DER encoding of the PFX as last protected or read.
     *
     * @exception IOException if the PFX was neither protected nor read
     */
    public void encode(OutputStream out) throws IOException {
        if (pfx == null) {
            throw new IOException("the PFX is not protected yet");
        }
        // The PFX is written as DER from the parsed structure. A PFX read from BER therefore comes
        // out re-encoded.
        out.write(der(pfx));
        out.flush();
    }

    /**
     * Tells whether the HMAC of the PFX matches <code>password</code>;
     * false too if the PFX has no MAC.
     *
     * @exception IOException if the PFX was neither protected nor read, or
     *            its MAC data is not valid
     * @exception NoSuchAlgorithmException if the MAC's digest is not known
     */
    public boolean verifyMac(char[] password) throws IOException, NoSuchAlgorithmException {
        if (pfx == null) {
            throw new IOException("the PFX is not protected yet");
        }
        MacData macData = pfx.getMacData();
        if (macData == null) {
            return false;
        }
        try {
            // intValueExact throws ArithmeticException for a count beyond int; that exception is
            // caught below.
            int iterations = macData.getIterationCount().intValueExact();
            if (iterations < 1) {
                throw new IOException("MAC iteration count " + iterations + " is not positive");
            }
            DigestInfo mac = macData.getMac();
            // The digest is taken from the MAC data rather than fixed to MAC_DIGEST, so MACs made
            // with the other digests in the table can be checked.
            byte[] expected = mac(mac.getAlgorithmId().getAlgorithm(), password,
                macData.getSalt(), iterations, authSafeOctets());
            // MessageDigest.isEqual compares in time independent of where the bytes differ.
            return MessageDigest.isEqual(expected, mac.getDigest());
        } catch (ArithmeticException | IllegalArgumentException e) {
            throw new IOException("not valid MAC data: " + e.getMessage(), e);
        }
    }

    /** Returns the distinct friendly names of the bags, in the order found. */
    public String[] getFriendlyNames(char[] password) throws IOException, GeneralSecurityException {
        // A LinkedHashSet keeps the first-seen order and drops repeated names.
        Set<String> names = new LinkedHashSet<>();
        for (Bag bag : bags(password)) {
            if (bag.friendlyName != null) {
                names.add(bag.friendlyName);
            }
        }
        return names.toArray(new String[0]);
    }

    /** Returns the X.509 certificates. */
    public Certificate[] getCertificates(char[] password) throws IOException, GeneralSecurityException {
        return getCertificatesByFriendlyName(password, null);
    }

    /** Returns the private keys of the key bags (not the shrouded ones). */
    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException, GeneralSecurityException {
        return getPrivateKeysByFriendlyName(password, null);
    }

    /** Returns the shrouded keys, still encrypted. */
    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password)
            throws IOException, GeneralSecurityException {
        return getShroudedKeysByFriendlyName(password, null);
    }

    /**
     * Returns the X.509 certificates whose friendly name is
     * <code>friendlyName</code>, or all of them if it is null.
     */
    public Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName)
            throws IOException, GeneralSecurityException {
        List<Certificate> certs = new ArrayList<>();
        for (Bag bag : select(password, PKCSObjectIdentifiers.certBag, friendlyName)) {
            // Certificate bags that do not hold X.509 certificates have a null value and are
            // skipped.
            if (bag.value != null) {
                certs.add(new X509CertImpl(bag.value, null));
            }
        }
        return certs.toArray(new Certificate[0]);
    }

    /**
     * Returns the private keys of the key bags whose friendly name is
     * <code>friendlyName</code>, or of all of them if it is null.
     */
    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName)
            throws IOException, GeneralSecurityException {
        List<PrivateKeyInfo> keys = new ArrayList<>();
        for (Bag bag : select(password, PKCSObjectIdentifiers.keyBag, friendlyName)) {
            keys.add(new PrivateKeyInfo(bag.value));
        }
        return keys.toArray(new PrivateKeyInfo[0]);
    }

    /**
     * Returns the shrouded keys whose friendly name is
     * <code>friendlyName</code>, or all of them if it is null.
     */
    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password,
            String friendlyName) throws IOException, GeneralSecurityException {
        List<EncryptedPrivateKeyInfo> keys = new ArrayList<>();
        for (Bag bag : select(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, friendlyName)) {
            keys.add(new EncryptedPrivateKeyInfo(bag.value));
        }
        return keys.toArray(new EncryptedPrivateKeyInfo[0]);
    }

    /**
     * Returns the local key identifier of the key bag or shrouded key that
     * holds <code>key</code> (the same algorithm and private key octets),
     * or null if none does or it has no identifier.
     */
    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password)
            throws IOException, GeneralSecurityException {
        // Keys are matched on algorithm identifier and private key octets only. A key with
        // different attributes or parameters still matches.
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo wanted = pkcs8(key.getEncoded());
        for (Bag bag : bags(password)) {
            byte[] encoding;
            if (bag.safeBag.getBagId().equals(PKCSObjectIdentifiers.keyBag)) {
                encoding = bag.value;
            } else if (bag.safeBag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo shrouded =
                    org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(bag.value);
                // A shrouded key is decrypted with the same password, so a wrong password throws
                // here.
                encoding = decrypt(shrouded.getEncryptionAlgorithm(), shrouded.getEncryptedData(),
                    password);
            } else {
                continue;
            }
            org.bouncycastle.asn1.pkcs.PrivateKeyInfo held = pkcs8(encoding);
            if (held.getPrivateKeyAlgorithm().getAlgorithm()
                    .equals(wanted.getPrivateKeyAlgorithm().getAlgorithm())
                    && Arrays.equals(held.getPrivateKey().getOctets(), wanted.getPrivateKey().getOctets())) {
                // A copy is returned, so the caller cannot change the bag's identifier.
                return bag.localKeyId == null ? null : bag.localKeyId.clone();
            }
        }
        return null;
    }

    /** Returns the bags of type <code>bagId</code> with the friendly name, or all if it is null. */
    private List<Bag> select(char[] password, ASN1ObjectIdentifier bagId, String friendlyName)
            throws IOException, GeneralSecurityException {
        List<Bag> selected = new ArrayList<>();
        for (Bag bag : bags(password)) {
            if (bag.safeBag.getBagId().equals(bagId)
                    && (friendlyName == null || friendlyName.equals(bag.friendlyName))) {
                selected.add(bag);
            }
        }
        return selected;
    }

    /**
     * Returns every bag: those of the PFX read or protected, opened with
     * <code>password</code>, then those added since; nested safe contents
     * are opened.
     */
    private List<Bag> bags(char[] password) throws IOException, GeneralSecurityException {
        List<Bag> bags = new ArrayList<>();
        try {
            // With no PFX read or protected yet, only the added bags are returned.
            if (pfx != null) {
                for (ContentInfo info : authenticatedSafe()) {
                    ASN1ObjectIdentifier type = info.getContentType();
                    byte[] safeContents;
                    if (type.equals(PKCSObjectIdentifiers.data)) {
                        safeContents = ASN1OctetString.getInstance(info.getContent()).getOctets();
                    } else if (type.equals(PKCSObjectIdentifiers.encryptedData)) {
                        EncryptedData encrypted = EncryptedData.getInstance(info.getContent());
                        if (encrypted.getContent() == null) {
                            throw new IOException("encrypted data has no content");
                        }
                        // A wrong password or an unavailable cipher throws a
                        // GeneralSecurityException here, which passes through unwrapped.
                        safeContents = decrypt(encrypted.getEncryptionAlgorithm(),
                            encrypted.getContent().getOctets(), password);
                    } else {
                        throw new IOException("authenticated safe content type " + type
                            + " is not supported");
                    }
                    // Each safe contents is a SEQUENCE of SafeBag values.
                    addBags(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(safeContents)), bags);
                }
            }
            // Added bags come after the stored ones, in the order they were added.
            for (SafeBag bag : added) {
                bags.add(new Bag(bag));
            }
        } catch (RuntimeException e) {
            throw new IOException("not a valid PFX: " + e.getMessage(), e);
        }
        return bags;
    }

    private static void addBags(ASN1Sequence safeContents, List<Bag> bags) throws IOException {
        for (ASN1Encodable element : safeContents) {
            SafeBag bag = SafeBag.getInstance(element);
            if (bag.getBagId().equals(PKCSObjectIdentifiers.safeContentsBag)) {
                // Nested safe contents are flattened recursively. The container bag itself is not
                // returned.
                addBags(ASN1Sequence.getInstance(bag.getBagValue()), bags);
            } else {
                bags.add(new Bag(bag));
            }
        }
    }

    /** Returns the content octets of the authenticated safe, which the MAC covers. */
    private byte[] authSafeOctets() throws IOException {
        ContentInfo authSafe = pfx.getAuthSafe();
        // Only password integrity mode is read. In that mode the authenticated safe is data, and
        // the MAC is over its octets.
        if (!authSafe.getContentType().equals(PKCSObjectIdentifiers.data)) {
            throw new IOException("PFX authenticated safe is not data: public-key integrity mode is not supported");
        }
        return ASN1OctetString.getInstance(authSafe.getContent()).getOctets();
    }

    private ContentInfo[] authenticatedSafe() throws IOException {
        return AuthenticatedSafe.getInstance(ASN1Primitive.fromByteArray(authSafeOctets()))
            .getContentInfo();
    }

    private static SafeBag bag(ASN1ObjectIdentifier id, ASN1Encodable value, ASN1Set attributes) {
        // With no attributes, the bag is made without the optional attribute field.
        return attributes == null ? new SafeBag(id, value) : new SafeBag(id, value, attributes);
    }

    private static ASN1Set attributes(String friendlyName, byte[] localKeyId) {
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        if (friendlyName != null) {
            // The friendly name is written as a BMPString.
            attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
                new DERSet(new DERBMPString(friendlyName))));
        }
        if (localKeyId != null) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                new DERSet(new DEROctetString(localKeyId))));
        }
        // Returns null when there are no attributes, so the field is left out rather than written
        // as an empty SET.
        return attributes.size() == 0 ? null : new DERSet(attributes);
    }

    /** Returns the first value of a bag's attribute, or null. */
    private static ASN1Encodable attribute(SafeBag bag, ASN1ObjectIdentifier type) {
        ASN1Set attributes = bag.getBagAttributes();
        if (attributes != null) {
            for (ASN1Encodable element : attributes) {
                Attribute attribute = Attribute.getInstance(element);
                // An attribute with an empty value set is skipped. Only the first value is
                // returned.
                if (attribute.getAttrType().equals(type) && attribute.getAttrValues().size() != 0) {
                    return attribute.getAttrValues().getObjectAt(0);
                }
            }
        }
        return null;
    }

    private static org.bouncycastle.asn1.pkcs.PrivateKeyInfo pkcs8(byte[] encoding) throws IOException {
        if (encoding == null) {
            throw new IOException("key has no encoding");
        }
        try {
            return org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoding));
        } catch (RuntimeException e) {
            throw new IOException("not a valid PrivateKeyInfo: " + e.getMessage(), e);
        }
    }

    private static byte[] der(ASN1Encodable value) throws IOException {
        return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    private byte[] salt() {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    /** Returns the cipher <code>algorithm</code> keyed from the password, with a fresh salt. */
    private Cipher encryptor(String algorithm, char[] password) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password);
        try {
            SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
            Cipher cipher = Cipher.getInstance(algorithm);
            // Every call takes a fresh salt with the fixed ITERATIONS count.
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt(), ITERATIONS), random);
            return cipher;
        } finally {
            // Clears the copy of the password held by the spec. The caller's array is not touched.
            spec.clearPassword();
        }
    }

    /**
     * Returns the AlgorithmIdentifier of an initialized password-based
     * cipher: the identifier of its name, or PBES2 for the PKCS #5 v2
     * schemes, with the parameters it uses.
     */
    private static AlgorithmIdentifier algorithmOf(String algorithm, Cipher cipher)
            throws IOException, NoSuchAlgorithmException {
        ObjectIdentifier oid;
        try {
            oid = AlgorithmId.get(algorithm).getOID();
        } catch (NoSuchAlgorithmException e) {
            // Names such as "PBEWithHmacSHA256AndAES_256" have no identifier of their own. They
            // are written as PBES2, with the parameters the cipher reports. 11 is the length of
            // "PBEWithHmac".
            if (!algorithm.regionMatches(true, 0, "PBEWithHmac", 0, 11)) {
                throw e;
            }
            oid = AlgorithmId.PBES2_OID;
        }
        // The cipher's own parameters carry the salt, the iteration count and any IV it actually
        // used.
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid.toString()),
            ASN1Primitive.fromByteArray(cipher.getParameters().getEncoded()));
    }

    /** Decrypts with the password-based cipher that <code>algorithm</code> names. */
    private static byte[] decrypt(AlgorithmIdentifier algorithm, byte[] data, char[] password)
            throws IOException, GeneralSecurityException {
        // The identifier is converted to AlgorithmId to get the JCA name and parameters the cipher
        // needs.
        AlgorithmId algid = AlgorithmId.parse(new DerValue(der(algorithm)));
        String name = algid.getName();
        PBEKeySpec spec = new PBEKeySpec(password);
        try {
            SecretKey key = SecretKeyFactory.getInstance(name).generateSecret(spec);
            Cipher cipher = Cipher.getInstance(name);
            // The salt and iteration count come from the stored identifier, not from this class's
            // constants.
            cipher.init(Cipher.DECRYPT_MODE, key, algid.getAlgParameters());
            return cipher.doFinal(data);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Returns the HMAC of <code>data</code> keyed as PKCS #12 derives a MAC
     * key from the password (RFC 7292, appendix B).
     */
    private static byte[] mac(ASN1ObjectIdentifier digestOid, char[] password, byte[] salt,
            int iterations, byte[] data) throws NoSuchAlgorithmException {
        Digest digest = digest(digestOid);
        PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(digest);
        // The password is turned into BMP bytes with a two-byte zero terminator, as PKCS #12 key
        // derivation requires.
        generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), salt, iterations);
        KeyParameter key =
            (KeyParameter) generator.generateDerivedMacParameters(digest.getDigestSize() * 8);
        // A second digest instance is used because the first one belongs to the generator.
        HMac hmac = new HMac(digest(digestOid));
        hmac.init(key);
        hmac.update(data, 0, data.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }

    private static Digest digest(ASN1ObjectIdentifier oid) throws NoSuchAlgorithmException {
        // Only the digests listed here are accepted for the MAC. Any other throws
        // NoSuchAlgorithmException, which verifyMac passes on.
        switch (oid.getId()) {
            case "1.3.14.3.2.26":
                return DigestFactory.createSHA1();
            case "2.16.840.1.101.3.4.2.4":
                return DigestFactory.createSHA224();
            case "2.16.840.1.101.3.4.2.1":
                return DigestFactory.createSHA256();
            case "2.16.840.1.101.3.4.2.2":
                return DigestFactory.createSHA384();
            case "2.16.840.1.101.3.4.2.3":
                return DigestFactory.createSHA512();
            case "2.16.840.1.101.3.4.2.5":
                return DigestFactory.createSHA512_224();
            case "2.16.840.1.101.3.4.2.6":
                return DigestFactory.createSHA512_256();
            default:
                throw new NoSuchAlgorithmException("MAC digest " + oid + " is not supported");
        }
    }

    /**
     * A safe bag with its value and attributes read, so that a malformed
     * bag is found when the bags are read.
     */
    private static final class Bag {

        final SafeBag safeBag;

        /** The friendly name, or null. */
        final String friendlyName;

        /** The local key identifier, or null. */
        final byte[] localKeyId;

        /**
         * The DER of a key bag's PrivateKeyInfo, of a shrouded key's
         * EncryptedPrivateKeyInfo or of a certificate bag's X.509
         * certificate; null for other bags.
         */
        final byte[] value;

        /**
         * Reads a bag.
         *
         * @exception IOException or IllegalArgumentException if the bag is
         *            malformed
         */
        Bag(SafeBag safeBag) throws IOException {
            this.safeBag = safeBag;
            ASN1Encodable name = attribute(safeBag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
            // A friendly name must be an ASN.1 string type. Anything else marks the bag as
            // malformed.
            if (name != null && !(name instanceof ASN1String)) {
                throw new IOException("friendly name is not a string");
            }
            friendlyName = name == null ? null : ((ASN1String) name).getString();
            ASN1Encodable id = attribute(safeBag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
            // getInstance throws IllegalArgumentException if the identifier is not an OCTET
            // STRING. bags() turns that into an IOException.
            localKeyId = id == null ? null : ASN1OctetString.getInstance(id).getOctets();
            ASN1ObjectIdentifier type = safeBag.getBagId();
            if (type.equals(PKCSObjectIdentifiers.keyBag)) {
                // The value is re-encoded as DER, so later parsing sees one encoding whatever the
                // file held.
                value = der(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(safeBag.getBagValue()));
            } else if (type.equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                value = der(org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(
                    safeBag.getBagValue()));
            } else if (type.equals(PKCSObjectIdentifiers.certBag)) {
                CertBag certBag = CertBag.getInstance(safeBag.getBagValue());
                // Only X.509 certificate bags get a value. Other certificate types keep null.
                value = certBag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate)
                    ? ASN1OctetString.getInstance(certBag.getCertValue()).getOctets() : null;
            } else {
                value = null;
            }
        }
    }
}
