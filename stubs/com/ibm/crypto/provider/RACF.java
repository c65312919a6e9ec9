/*
 * Stands in for the security server's keyring interface. On the mainframe
 * this class reaches the security server's keyring service through native
 * code. The stand-in keeps each keyring in a file of its own instead:
 *
 *     <dir>/<OWNER>/<ring name>.ring
 *
 * where <dir> is the system property keyring.store.dir, or
 * ${user.home}/.keyrings when that is not set. In the owner and the ring
 * name, letters, digits, '-' and '_' stay as they are and every other byte
 * of their UTF-8 form is written %XX. An empty or missing owner is the
 * current user (user.name in upper case).
 *
 * A ring file holds, in DataOutputStream form: the number of records, then
 * for each record its label (UTF), owner (UTF), usage (int), certificate
 * (int length, DER bytes) and private key (int length, PKCS #8 bytes; length
 * 0 without a key). Reading a ring that has no file fails; writing to a ring
 * makes its file. A file is replaced whole on each write.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the records of a keyring and writes records to it.
 */
public class RACF {

    /** The system property naming the directory of the ring files. */
    static final String DIRECTORY_PROPERTY = "keyring.store.dir";

    /** The code page of the owner and ring names handed to putRecords. */
    private static final String CODE_PAGE = "Cp1047";

    /** The function code reported for a write. */
    private static final int FUNCTION_DATA_PUT = 8;

    /** The record types of a write: remove, certificate, certificate with key. */
    private static final int RECORD_REMOVE = 0;
    private static final int RECORD_CERT = RACFObject.USAGE_CERTAUTH;
    private static final int RECORD_CERT_WITH_KEY = RACFObject.USAGE_PERSONAL;

    /** The owner of the certificates that are trusted as authorities. */
    private static final String CERTAUTH = "CERTAUTH";

    /** The longest label of a record. */
    private static final int MAX_LABEL_LENGTH = 32;

    /** Serializes the read-modify-write of ring files in this process. */
    private static final Object LOCK = new Object();

    private boolean debug = false;

    /** The records of the last read, by label. */
    private Hashtable<String, RACFObject> records = new Hashtable<>();

    public RACF() {
    }

    /** Turns tracing of the ring file operations to System.err on or off. */
    public void setDebug(boolean on) {
        debug = on;
    }

    /**
     * Reads the records of a keyring; getRACFHashtable then returns them.
     * A label of null, "" or "*" selects all records, any other label the
     * record of that label only.
     *
     * @return 0 if records were found, 4 if the ring holds none that match
     * @exception IOException if the ring does not exist or cannot be read
     */
    public int getRecords(String owner, String label, String ringName) throws IOException {
        Path file = ringFile(owner, ringName);
        Map<String, RACFObject> all;
        synchronized (LOCK) {
            if (!Files.exists(file)) {
                throw new IOException("keyring " + ownerOf(owner) + "/" + ringName
                    + " does not exist (no file " + file + ")");
            }
            all = readRing(file);
        }
        boolean everything = label == null || label.isEmpty() || label.equals("*");
        Hashtable<String, RACFObject> found = new Hashtable<>();
        for (Map.Entry<String, RACFObject> e : all.entrySet()) {
            if (everything || e.getKey().equals(label)) {
                found.put(e.getKey(), e.getValue());
            }
        }
        records = found;
        trace("read " + found.size() + " of " + all.size() + " records from " + file);
        return found.isEmpty() ? 4 : 0;
    }

    /** The records of the last getRecords, by label. */
    public Hashtable<String, RACFObject> getRACFHashtable() {
        return records;
    }

    /**
     * Writes records to a keyring, making it if it does not exist. The
     * records are laid out as RACFOutputStream writes them: for each, the
     * ints type, owner length, label length, certificate length and key
     * length, then the owner and label in code page 1047, the DER
     * certificate and the PKCS #8 key. The first removeCount records (type
     * 0) remove the record of their label; the addCount after them (type 2,
     * a trusted certificate, or type 8, a certificate with its private key)
     * replace or add the record of their label. A type 2 record without a
     * label adds its certificate unless the ring already holds it, under a
     * label made from its SHA-256 fingerprint. On success the function code
     * and zero return codes are put in the results, as the native service
     * does.
     *
     * @exception IOException if a record is malformed, a removal names a
     *            record of another owner, or the ring file cannot be written
     */
    public void putRecords(RACFResults results, byte[] owner, byte[] ringName,
                           int removeCount, int addCount, byte[] recordBytes) throws IOException {
        String ringOwner = ownerOf(new String(owner, CODE_PAGE));
        String ring = new String(ringName, CODE_PAGE);
        if (removeCount < 0 || addCount < 0) {
            throw new IOException("negative record count");
        }
        Path file = ringFile(ringOwner, ring);
        synchronized (LOCK) {
            Map<String, RACFObject> ringRecords =
                Files.exists(file) ? readRing(file) : new LinkedHashMap<>();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordBytes));
            for (int i = 0; i < removeCount + addCount; i++) {
                int type = in.readInt();
                int ownerLength = in.readInt();
                int labelLength = in.readInt();
                int certLength = in.readInt();
                int keyLength = in.readInt();
                String certOwner = new String(readBytes(in, ownerLength), CODE_PAGE);
                String label = new String(readBytes(in, labelLength), CODE_PAGE);
                byte[] cert = readBytes(in, certLength);
                byte[] key = readBytes(in, keyLength);
                if ((i < removeCount) != (type == RECORD_REMOVE)) {
                    throw new IOException("record " + i + " has type " + type + " where "
                        + removeCount + " removals and " + addCount + " additions were announced");
                }
                if (label.length() > MAX_LABEL_LENGTH) {
                    throw new IOException("label longer than " + MAX_LABEL_LENGTH + ": " + label);
                }
                switch (type) {
                    case RECORD_REMOVE:
                        remove(ringRecords, label, certOwner);
                        break;
                    case RECORD_CERT:
                        checkCertificate(cert);
                        if (label.isEmpty()) {
                            addAuthority(ringRecords, cert);
                        } else {
                            ringRecords.put(label, new RACFObject(CERTAUTH,
                                RACFObject.USAGE_CERTAUTH, cert, null));
                            trace("put certificate " + label);
                        }
                        break;
                    case RECORD_CERT_WITH_KEY:
                        checkCertificate(cert);
                        if (label.isEmpty() || key.length == 0) {
                            throw new IOException("a certificate with a key needs a label and a key");
                        }
                        ringRecords.put(label, new RACFObject(ringOwner,
                            RACFObject.USAGE_PERSONAL, cert, key));
                        trace("put certificate and key " + label);
                        break;
                    default:
                        throw new IOException("unknown record type " + type);
                }
            }
            if (in.available() != 0) {
                throw new IOException(in.available() + " bytes left after the records");
            }
            writeRing(file, ringRecords);
        }
        trace("wrote " + file);
        report(results, FUNCTION_DATA_PUT, owner, ringName);
    }

    /** Removes the record of a label, if the ring has one and the owner matches. */
    private void remove(Map<String, RACFObject> ringRecords, String label, String certOwner)
            throws IOException {
        RACFObject record = ringRecords.get(label);
        if (record == null) {
            trace("no record " + label + " to remove");
            return;
        }
        if (!certOwner.isEmpty() && !certOwner.equalsIgnoreCase(record.getCertOwner())) {
            throw new IOException("record " + label + " is owned by " + record.getCertOwner()
                + ", not " + certOwner);
        }
        ringRecords.remove(label);
        trace("removed " + label);
    }

    /** Adds an authority certificate without a label unless the ring holds it. */
    private void addAuthority(Map<String, RACFObject> ringRecords, byte[] cert) throws IOException {
        for (RACFObject record : ringRecords.values()) {
            if (Arrays.equals(record.getCert(), cert)) {
                return;
            }
        }
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(cert);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        }
        StringBuilder label = new StringBuilder("CERT-");
        for (int i = 0; i < 8; i++) {
            label.append(String.format("%02X", hash[i] & 0xff));
        }
        ringRecords.put(label.toString(), new RACFObject(CERTAUTH,
            RACFObject.USAGE_CERTAUTH, cert, null));
        trace("added authority certificate " + label);
    }

    /** Fails unless the bytes are an X.509 certificate. */
    private static void checkCertificate(byte[] cert) throws IOException {
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException e) {
            throw new IOException("not an X.509 certificate: " + e.getMessage(), e);
        }
    }

    /** Puts the function and zero return codes, owner and ring in the results. */
    private static void report(RACFResults results, int function, byte[] owner, byte[] ring)
            throws IOException {
        if (results == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(function);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        try {
            setField(results, "resultsBytes", bytes.toByteArray());
            setField(results, "useridBytes", owner.clone());
            setField(results, "aliasBytes", ring.clone());
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot report the results: " + e, e);
        }
    }

    private static void setField(Object target, String name, Object value)
            throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Reads {@code length} bytes, checking the length against what is left. */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0 || length > in.available()) {
            throw new IOException("bad record length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static Map<String, RACFObject> readRing(Path file) throws IOException {
        Map<String, RACFObject> ringRecords = new LinkedHashMap<>();
        try (InputStream stream = Files.newInputStream(file)) {
            DataInputStream in = new DataInputStream(stream);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String label = in.readUTF();
                String certOwner = in.readUTF();
                int usage = in.readInt();
                byte[] cert = new byte[in.readInt()];
                in.readFully(cert);
                byte[] key = new byte[in.readInt()];
                in.readFully(key);
                ringRecords.put(label, new RACFObject(certOwner, usage, cert, key));
            }
        }
        return ringRecords;
    }

    private static void writeRing(Path file, Map<String, RACFObject> ringRecords) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), "ring", ".tmp");
        try {
            try (OutputStream stream = Files.newOutputStream(temp)) {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeInt(ringRecords.size());
                for (Map.Entry<String, RACFObject> e : ringRecords.entrySet()) {
                    RACFObject record = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(record.getCertOwner());
                    out.writeInt(record.getUsage());
                    byte[] cert = record.getCert();
                    out.writeInt(cert.length);
                    out.write(cert);
                    byte[] key = record.getKey();
                    out.writeInt(key == null ? 0 : key.length);
                    if (key != null) {
                        out.write(key);
                    }
                }
                out.flush();
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** The owner in upper case, or the current user for null or "". */
    private static String ownerOf(String owner) {
        if (owner == null || owner.isEmpty()) {
            owner = System.getProperty("user.name", "");
        }
        return owner.toUpperCase(Locale.ROOT);
    }

    /** The file of a ring. */
    static Path ringFile(String owner, String ringName) throws IOException {
        if (ringName == null || ringName.isEmpty()) {
            throw new IOException("no keyring name");
        }
        String dir = System.getProperty(DIRECTORY_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            dir = Paths.get(System.getProperty("user.home"), ".keyrings").toString();
        }
        return Paths.get(dir, escape(ownerOf(owner)), escape(ringName) + ".ring");
    }

    /** Keeps letters, digits, '-' and '_' and writes other UTF-8 bytes as %XX. */
    private static String escape(String name) {
        StringBuilder b = new StringBuilder();
        for (byte x : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_') {
                b.append(c);
            } else {
                b.append(String.format("%%%02X", x & 0xff));
            }
        }
        return b.toString();
    }

    private void trace(String message) {
        if (debug) {
            System.err.println("keyring store: " + message);
        }
    }
}
