/*
 * Stands in for the PKCS#11 token library: a software token in one slot,
 * slot 0. The library path names the token's data file. The file is created
 * at the first login, with the PIN given then and the label asked for (or the
 * file's name); later logins check the PIN against it. Token objects (keys and
 * certificates with CKA_TOKEN true, with their attributes) are written to the
 * file on every change, so they last from one run to the next; session
 * objects stay in memory until their session closes. Objects with CKA_PRIVATE
 * true are seen only while logged in. Key values are kept in the clear in the
 * file: this token is for tests only. It derives Diffie-Hellman secrets
 * (CKM_DH_PKCS_DERIVE) and ECDH secrets (CKM_ECDH1_DERIVE with CKD_NULL) in
 * software. One Token serves each file within a JVM.
 */
package com.ibm.pkcs11;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A software token: its objects, its login, its sessions and the derive
 * mechanisms.
 */
public final class Token {

    /** Mechanisms (CKM_*). */
    public static final int DH_PKCS_DERIVE = 0x21;
    public static final int ECDH1_DERIVE = 0x1050;

    /** The null key derivation function (CKD_NULL). */
    public static final int CKD_NULL = 0x1;

    private static final String MAGIC = "software token 1";

    private static final Map<String, Token> TOKENS = new HashMap<>();

    private final File file;
    private String label;
    private byte[] salt;
    private byte[] pinHash;
    private long nextHandle = 1;
    private long nextSession = 1;
    private boolean loggedIn;
    private final Map<Long, Map<Integer, Object>> objects = new LinkedHashMap<>();
    /** The session that owns each session object. */
    private final Map<Long, Long> owners = new HashMap<>();
    private final Set<Long> sessions = new HashSet<>();

    private Token(File file) {
        this.file = file;
        if (file.exists()) {
            read();
        }
    }

    /**
     * Opens the token of a library path and slot.
     *
     * @exception PKCS11Exception SLOT_ID_INVALID if the slot is not 0
     */
    public static synchronized Token open(String library, int slot) {
        if (slot != 0) {
            throw new PKCS11Exception(PKCS11Exception.SLOT_ID_INVALID,
                "Invalid slot number " + slot);
        }
        File file = new File(library).getAbsoluteFile().toPath().normalize().toFile();
        return TOKENS.computeIfAbsent(file.getPath(), k -> new Token(file));
    }

    /** Returns the token's label, or null if the token has no file yet. */
    public synchronized String getLabel() {
        return label;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Logs the user in; creates the token file with this PIN and label (null:
     * the file's name) if there is none yet.
     *
     * @exception PKCS11Exception PIN_INCORRECT if the PIN does not match
     */
    public synchronized void login(char[] pin, String newLabel) {
        if (pin == null) {
            throw new PKCS11Exception(PKCS11Exception.ARGUMENTS_BAD, "No PIN");
        }
        // Unlike a PKCS#11 token, whose user PIN must be set (C_InitToken, then C_InitPIN) before
        // C_Login succeeds, the first login here creates the token and takes this PIN as the user
        // PIN.
        if (!file.exists()) {
            label = newLabel != null ? newLabel : file.getName();
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            pinHash = hash(salt, pin);
            write();
        } else if (!loggedIn) {
            read();
        }
        // A login while already logged in checks the PIN again and succeeds here, where C_Login
        // gives CKR_USER_ALREADY_LOGGED_IN.
        if (!MessageDigest.isEqual(pinHash, hash(salt, pin))) {
            throw new PKCS11Exception(PKCS11Exception.PIN_INCORRECT, "Pin is incorrect");
        }
        loggedIn = true;
    }

    /** Logs the user out; sessions stay open. */
    public synchronized void logout() {
        // Private session objects survive here and are seen again at the next login, where
        // C_Logout destroys them. Logging out while logged out is no error here, unlike C_Logout's
        // CKR_USER_NOT_LOGGED_IN.
        loggedIn = false;
    }

    /** Opens a session and returns its handle. */
    public synchronized long openSession() {
        long session = nextSession++;
        sessions.add(session);
        return session;
    }

    /** Closes a session, destroying its session objects. */
    public synchronized void closeSession(long session) {
        checkSession(session);
        sessions.remove(session);
        owners.entrySet().removeIf(e -> {
            if (e.getValue() == session) {
                objects.remove(e.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Creates an object from its attributes; a token object is written to
     * the file at once.
     */
    public synchronized PKCS11Object createObject(long session, int[] types, Object[] values) {
        checkSession(session);
        Map<Integer, Object> attributes = template(types, values);
        Object objectClass = attributes.get(PKCS11Object.CLASS);
        if (!(objectClass instanceof Integer)) {
            throw new PKCS11Exception(PKCS11Exception.TEMPLATE_INCOMPLETE, "No CKA_CLASS");
        }
        boolean key = objectClass.equals(PKCS11Object.PRIVATE_KEY)
            || objectClass.equals(PKCS11Object.SECRET_KEY);
        attributes.putIfAbsent(PKCS11Object.TOKEN, Boolean.FALSE);
        attributes.putIfAbsent(PKCS11Object.PRIVATE, key);
        if (key) {
            attributes.putIfAbsent(PKCS11Object.SENSITIVE, Boolean.FALSE);
            attributes.putIfAbsent(PKCS11Object.EXTRACTABLE, Boolean.TRUE);
            attributes.putIfAbsent(PKCS11Object.DERIVE, Boolean.FALSE);
        }
        boolean onToken = Boolean.TRUE.equals(attributes.get(PKCS11Object.TOKEN));
        // This is stricter than PKCS#11, where a read/write session may create public token
        // objects without a login. Here every token object needs one.
        if ((onToken || Boolean.TRUE.equals(attributes.get(PKCS11Object.PRIVATE))) && !loggedIn) {
            throw new PKCS11Exception(PKCS11Exception.USER_NOT_LOGGED_IN, "Not logged in");
        }
        long handle = nextHandle++;
        objects.put(handle, attributes);
        if (onToken) {
            write();
        } else {
            owners.put(handle, session);
        }
        return new PKCS11Object(handle);
    }

    /** Returns the objects that have all the given attribute values. */
    public synchronized PKCS11Object[] findObjects(long session, int[] types, Object[] values) {
        checkSession(session);
        Map<Integer, Object> wanted = template(types, values);
        List<PKCS11Object> found = new ArrayList<>();
        for (Map.Entry<Long, Map<Integer, Object>> e : objects.entrySet()) {
            Map<Integer, Object> attributes = e.getValue();
            if (!visible(attributes)) {
                continue;
            }
            boolean match = true;
            for (Map.Entry<Integer, Object> w : wanted.entrySet()) {
                match &= same(attributes.get(w.getKey()), w.getValue());
            }
            if (match) {
                found.add(new PKCS11Object(e.getKey()));
            }
        }
        return found.toArray(new PKCS11Object[0]);
    }

    /**
     * Returns an attribute of an object (Boolean, Integer, String or byte[]),
     * or null if the object has no such attribute.
     *
     * @exception PKCS11Exception ATTRIBUTE_SENSITIVE for a secret part of a
     *            key that is sensitive or not extractable
     */
    public synchronized Object getAttributeValue(long session, PKCS11Object object, int type) {
        checkSession(session);
        Map<Integer, Object> attributes = get(object);
        boolean secretPart = type == PKCS11Object.VALUE
            || (type >= PKCS11Object.PRIVATE_EXPONENT && type <= PKCS11Object.COEFFICIENT);
        Object objectClass = attributes.get(PKCS11Object.CLASS);
        if (secretPart && (objectClass.equals(PKCS11Object.PRIVATE_KEY)
                || objectClass.equals(PKCS11Object.SECRET_KEY))
            && (Boolean.TRUE.equals(attributes.get(PKCS11Object.SENSITIVE))
                || Boolean.FALSE.equals(attributes.get(PKCS11Object.EXTRACTABLE)))) {
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_SENSITIVE,
                "Attribute 0x" + Integer.toHexString(type) + " is sensitive");
        }
        // An attribute the object lacks gives null here, where C_GetAttributeValue reports
        // CKR_ATTRIBUTE_TYPE_INVALID for it.
        Object value = attributes.get(type);
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    /** Destroys an object. */
    public synchronized void destroyObject(long session, PKCS11Object object) {
        checkSession(session);
        get(object);
        objects.remove(object.handle);
        if (owners.remove(object.handle) == null) {
            write();
        }
    }

    /**
     * Derives a secret key from a private key: CKM_DH_PKCS_DERIVE takes the
     * other party's public value as a byte array, CKM_ECDH1_DERIVE a
     * CK_ECDH1_DERIVE_PARAMS. The secret key's length comes from its key type
     * (DES, DES3) or from CKA_VALUE_LEN, else it is the whole shared value.
     * A Diffie-Hellman secret is truncated at its leading end, as PKCS#11
     * says; an ECDH secret keeps its leading bytes.
     */
    public synchronized PKCS11Object deriveKey(long session, int mechanism, Object parameter,
                                               PKCS11Object baseKey, int[] types, Object[] values) {
        checkSession(session);
        if (mechanism != DH_PKCS_DERIVE && mechanism != ECDH1_DERIVE) {
            throw new PKCS11Exception(PKCS11Exception.MECHANISM_INVALID,
                "Mechanism 0x" + Integer.toHexString(mechanism));
        }
        Map<Integer, Object> key = get(baseKey);
        if (!Boolean.TRUE.equals(key.get(PKCS11Object.DERIVE))) {
            throw new PKCS11Exception(PKCS11Exception.KEY_FUNCTION_NOT_PERMITTED,
                "Key may not derive");
        }
        int keyType = mechanism == DH_PKCS_DERIVE ? PKCS11Object.DH : PKCS11Object.EC;
        if (!Integer.valueOf(PKCS11Object.PRIVATE_KEY).equals(key.get(PKCS11Object.CLASS))
            || !Integer.valueOf(keyType).equals(key.get(PKCS11Object.KEY_TYPE))) {
            throw new PKCS11Exception(PKCS11Exception.KEY_TYPE_INCONSISTENT,
                "Base key does not suit the mechanism");
        }
        byte[] shared;
        boolean keepLeading;
        if (mechanism == DH_PKCS_DERIVE) {
            if (!(parameter instanceof byte[])) {
                throw new PKCS11Exception(PKCS11Exception.MECHANISM_PARAM_INVALID,
                    "Public value expected");
            }
            BigInteger p = new BigInteger(1, (byte[]) key.get(PKCS11Object.PRIME));
            BigInteger x = new BigInteger(1, (byte[]) key.get(PKCS11Object.VALUE));
            BigInteger y = new BigInteger(1, (byte[]) parameter);
            if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
                throw new PKCS11Exception(PKCS11Exception.MECHANISM_PARAM_INVALID,
                    "Public value out of range");
            }
            shared = fixed(y.modPow(x, p), (p.bitLength() + 7) / 8);
            keepLeading = false;
        } else {
            shared = ecdh(key, parameter);
            keepLeading = true;
        }

        Map<Integer, Object> secret = template(types, values);
        secret.putIfAbsent(PKCS11Object.CLASS, PKCS11Object.SECRET_KEY);
        secret.putIfAbsent(PKCS11Object.KEY_TYPE, PKCS11Object.GENERIC_SECRET);
        Object secretType = secret.get(PKCS11Object.KEY_TYPE);
        Object valueLen = secret.get(PKCS11Object.VALUE_LEN);
        int length;
        if (secretType.equals(PKCS11Object.DES)) {
            length = 8;
        } else if (secretType.equals(PKCS11Object.DES3)) {
            length = 24;
        } else {
            length = valueLen instanceof Integer ? (Integer) valueLen : shared.length;
        }
        if (length <= 0 || length > shared.length
            || (secretType.equals(PKCS11Object.AES) && length != 16 && length != 24 && length != 32)) {
            throw new PKCS11Exception(PKCS11Exception.KEY_SIZE_RANGE,
                "Key length " + length + " out of range");
        }
        byte[] value = keepLeading ? Arrays.copyOf(shared, length)
            : Arrays.copyOfRange(shared, shared.length - length, shared.length);
        if (secretType.equals(PKCS11Object.DES) || secretType.equals(PKCS11Object.DES3)) {
            // DES keys get odd parity in the low bit of each byte.
            for (int i = 0; i < value.length; i++) {
                value[i] = (byte) ((value[i] & 0xFE) | ((Integer.bitCount(value[i] & 0xFE) + 1) & 1));
            }
        } else {
            secret.put(PKCS11Object.VALUE_LEN, length);
        }
        secret.put(PKCS11Object.VALUE, value);
        int[] outTypes = new int[secret.size()];
        Object[] outValues = new Object[secret.size()];
        int i = 0;
        for (Map.Entry<Integer, Object> e : secret.entrySet()) {
            outTypes[i] = e.getKey();
            outValues[i++] = e.getValue();
        }
        return createObject(session, outTypes, outValues);
    }

    /** The x coordinate of s * Q, as many bytes as the field needs. */
    private static byte[] ecdh(Map<Integer, Object> key, Object parameter) {
        if (!(parameter instanceof CK_ECDH1_DERIVE_PARAMS)) {
            throw new PKCS11Exception(PKCS11Exception.MECHANISM_PARAM_INVALID,
                "CK_ECDH1_DERIVE_PARAMS expected");
        }
        CK_ECDH1_DERIVE_PARAMS params = (CK_ECDH1_DERIVE_PARAMS) parameter;
        // PKCS#11 defines several key derivation functions for CKM_ECDH1_DERIVE, CKD_SHA1_KDF
        // among them. Only CKD_NULL is taken here, and shared data is refused.
        if (params.kdf != CKD_NULL
            || (params.pSharedData != null && params.pSharedData.length != 0)
            || params.pPublicData == null || params.pPublicData.length == 0) {
            throw new PKCS11Exception(PKCS11Exception.MECHANISM_PARAM_INVALID,
                "Only CKD_NULL without shared data is supported");
        }
        X9ECParameters curve;
        try {
            curve = ECNamedCurveTable.getByOID(
                ASN1ObjectIdentifier.getInstance(key.get(PKCS11Object.EC_PARAMS)));
        } catch (RuntimeException e) {
            curve = null;
        }
        if (curve == null) {
            throw new PKCS11Exception(PKCS11Exception.CURVE_NOT_SUPPORTED,
                "Curve not supported");
        }
        int fieldBytes = (curve.getCurve().getFieldSize() + 7) / 8;
        byte[] data = params.pPublicData;
        try {
            // An uncompressed point is 2 * fieldBytes + 1 long; anything else
            // starting with tag 4 is a point wrapped in a DER OCTET STRING.
            if (data[0] == 4 && data.length != 2 * fieldBytes + 1) {
                data = ASN1OctetString.getInstance(data).getOctets();
            }
            ECPoint q = curve.getCurve().decodePoint(data);
            BigInteger s = new BigInteger(1, (byte[]) key.get(PKCS11Object.VALUE));
            ECPoint shared = q.multiply(s).normalize();
            if (shared.isInfinity()) {
                throw new IllegalArgumentException("Shared point at infinity");
            }
            return fixed(shared.getAffineXCoord().toBigInteger(), fieldBytes);
        } catch (RuntimeException e) {
            throw new PKCS11Exception(PKCS11Exception.MECHANISM_PARAM_INVALID,
                "Bad public point: " + e.getMessage());
        }
    }

    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    private static Map<Integer, Object> template(int[] types, Object[] values) {
        if (types == null || values == null || types.length != values.length) {
            throw new PKCS11Exception(PKCS11Exception.ARGUMENTS_BAD, "Bad template");
        }
        Map<Integer, Object> attributes = new LinkedHashMap<>();
        for (int i = 0; i < types.length; i++) {
            Object v = values[i];
            if (!(v instanceof Boolean || v instanceof Integer || v instanceof String
                  || v instanceof byte[])) {
                throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_VALUE_INVALID,
                    "Attribute 0x" + Integer.toHexString(types[i]) + ": " + v);
            }
            attributes.put(types[i], v instanceof byte[] ? ((byte[]) v).clone() : v);
        }
        return attributes;
    }

    private static boolean same(Object a, Object b) {
        return a instanceof byte[] && b instanceof byte[]
            ? Arrays.equals((byte[]) a, (byte[]) b) : b.equals(a);
    }

    private boolean visible(Map<Integer, Object> attributes) {
        return loggedIn || !Boolean.TRUE.equals(attributes.get(PKCS11Object.PRIVATE));
    }

    private Map<Integer, Object> get(PKCS11Object object) {
        Map<Integer, Object> attributes = object == null ? null : objects.get(object.handle);
        if (attributes == null) {
            throw new PKCS11Exception(PKCS11Exception.OBJECT_HANDLE_INVALID, "No such object");
        }
        if (!visible(attributes)) {
            throw new PKCS11Exception(PKCS11Exception.USER_NOT_LOGGED_IN, "Not logged in");
        }
        return attributes;
    }

    private void checkSession(long session) {
        if (!sessions.contains(session)) {
            throw new PKCS11Exception(PKCS11Exception.SESSION_HANDLE_INVALID, "No such session");
        }
    }

    private static byte[] hash(byte[] salt, char[] pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(new String(pin).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new PKCS11Exception(PKCS11Exception.DEVICE_ERROR, e.toString());
        }
    }

    /** Reads the label, the PIN check and the token objects from the file. */
    private void read() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("Not a token file");
            }
            label = in.readUTF();
            salt = in.readNBytes(in.readInt());
            pinHash = in.readNBytes(in.readInt());
            nextHandle = Math.max(nextHandle, in.readLong());
            objects.keySet().removeIf(h -> !owners.containsKey(h));
            for (int n = in.readInt(); n > 0; n--) {
                long handle = in.readLong();
                Map<Integer, Object> attributes = new LinkedHashMap<>();
                for (int m = in.readInt(); m > 0; m--) {
                    int type = in.readInt();
                    char tag = in.readChar();
                    attributes.put(type, tag == 'B' ? (Object) in.readBoolean()
                        : tag == 'I' ? (Object) in.readInt()
                        : tag == 'S' ? in.readUTF()
                        : in.readNBytes(in.readInt()));
                }
                objects.put(handle, attributes);
            }
        } catch (IOException e) {
            throw new PKCS11Exception(PKCS11Exception.TOKEN_NOT_RECOGNIZED,
                file + " is not a readable token file: " + e);
        }
    }

    /** Writes the token objects to the file, replacing it whole. */
    private void write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(MAGIC);
            out.writeUTF(label);
            out.writeInt(salt.length);
            out.write(salt);
            out.writeInt(pinHash.length);
            out.write(pinHash);
            out.writeLong(nextHandle);
            List<Long> handles = new ArrayList<>(objects.keySet());
            handles.removeAll(owners.keySet());
            out.writeInt(handles.size());
            for (long handle : handles) {
                out.writeLong(handle);
                Map<Integer, Object> attributes = objects.get(handle);
                out.writeInt(attributes.size());
                for (Map.Entry<Integer, Object> e : attributes.entrySet()) {
                    out.writeInt(e.getKey());
                    Object v = e.getValue();
                    if (v instanceof Boolean) {
                        out.writeChar('B');
                        out.writeBoolean((Boolean) v);
                    } else if (v instanceof Integer) {
                        out.writeChar('I');
                        out.writeInt((Integer) v);
                    } else if (v instanceof String) {
                        out.writeChar('S');
                        out.writeUTF((String) v);
                    } else {
                        out.writeChar('A');
                        out.writeInt(((byte[]) v).length);
                        out.write((byte[]) v);
                    }
                }
            }
            out.flush();
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(bytes.toByteArray());
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new PKCS11Exception(PKCS11Exception.DEVICE_ERROR, file + ": " + e.getMessage());
        }
    }
}
