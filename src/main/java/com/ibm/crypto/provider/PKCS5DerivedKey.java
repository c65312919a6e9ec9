package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PKCS5DerivedKey object, is designed to be a representation of an
 * encryption key, whose contents are derived from the password specified.
 * 
 */

class PKCS5DerivedKey implements SecretKey {

    static final long serialVersionUID = 463050993315590179L;

    private byte[] key;

    private byte[] pwd;

    private byte[] salt;

    private int iCount;

    private int keyLen;

    private String encrFunction;

    private String algorithm;

    private String IBM_PROVIDER = strings[1];

    private Mac prf;

    private static final String[] strings;

    /*
     * The strings are stored XOR-masked and unmasked when the class is loaded.
     */
    static {
        String[] encoded = { "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Creates an Encryption key based on the properties of the
     * PKCS5DerivedKeySpec passed.
     * 
     * @param keySpec
     *            Specification for generating the key.
     */
    public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec)
            throws InvalidKeySpecException {
        char[] password = keySpec.getPassword();

        this.pwd = new byte[password.length];

        byte temp;

        for (int i = 0; i < password.length; i++) {
            temp = (byte) password[i];
            temp = (byte) (temp & 0x7F);
            this.pwd[i] = temp;
        }

        Arrays.fill(password, ' ');

        this.salt = keySpec.getSalt();
        this.iCount = keySpec.getIterationCount();
        this.keyLen = keySpec.getKeyLength();
        this.encrFunction = keySpec.getEncryptionFunction();

        this.algorithm = keySpec.getEncryptionFunction();



        /*
         * In PBKDF1 a message digest is applied directly, while in PBKDF2 the
         * encryption function is used as a MAC serving as the PRF. Three
         * encryption functions select PBKDF1, all others PBKDF2.
         */

        if (encrFunction.equals(strings[5])
                || encrFunction.equals(strings[4])
                || encrFunction.equals(strings[3]))
            this.key = deriveKeyPbkdf1();
        else
            this.key = deriveKeyPbkdf2();

        if (this.key == null)
            throw new InvalidKeySpecException(strings[2]);
    }

    /*
     * Derives a key according to PBKDF1 as defined in RFC2898.
     */
    private byte[] deriveKeyPbkdf1() {
        byte[] salted_pwd = new byte[pwd.length + salt.length];
        System.arraycopy(pwd, 0, salted_pwd, 0, pwd.length);
        System.arraycopy(salt, 0, salted_pwd, pwd.length, salt.length);

        MessageDigest encrypter = null;

        byte[] t = null;

        try {
            encrypter = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
        } catch (Exception e) {
            try {
                encrypter = MessageDigest.getInstance(encrFunction);
            } catch (Exception e2) {
                return null;
            }
        }

        encrypter.update(salted_pwd);
        t = encrypter.digest();
        for (int i = 1; i < iCount; i++) {
            encrypter.update(t);
            t = encrypter.digest();
        }

        Arrays.fill(salted_pwd, (byte) 0x00);

        byte[] dkey = new byte[keyLen]; 
        System.arraycopy(t, 0, dkey, 0, keyLen);
        return dkey;
    }

    /*
     *  Derives a key according to PBKDF2 RFC2898
     */
    private byte[] deriveKeyPbkdf2() throws InvalidKeySpecException {
        try {
            this.prf = Mac.getInstance(encrFunction);
        } catch (NoSuchAlgorithmException e) {
            InvalidKeySpecException ikse = new InvalidKeySpecException();
            ikse.initCause(e);
            throw ikse;
        }
        /*
         *  The derivation function inner variables. For more information read
         *  section 5.2 of RFC2898
         */
        byte D_KEY[] = new byte[keyLen];
        int dkLen = keyLen;
        byte[] U_temp;
        byte[] U;
        int hLen;
        int l;
        int r;
        try {
            hLen = prf.getMacLength();
            l = (dkLen + hLen - 1) / hLen;
            r = dkLen - (l - 1) * hLen;
            U_temp = new byte[hLen];
            U = new byte[hLen];
            SecretKeySpec pwdKey = new SecretKeySpec(pwd, prf.getAlgorithm());
            prf.init(pwdKey);
            byte[] INT_i = new byte[4];
            for (int i = 1; i <= l; i++) {
                prf.update(salt);   // PBKDF2 uses the password as a key and the
                // salt as a data input to the PRF function
                
                INT_i[3] = (byte) i;
                INT_i[2] = (byte) ((i >> 8) & 0xFF);
                INT_i[1] = (byte) ((i >> 16) & 0xFF);
                INT_i[0] = (byte) ((i >> 24) & 0xFF);
                prf.update(INT_i);
                prf.doFinal(U_temp, 0);

                System.arraycopy(U_temp, 0, U, 0, U_temp.length);
                for (int j = 2; j <= iCount; j++) {
                    prf.update(U_temp);
                    prf.doFinal(U_temp, 0);
                    for (int k = 0; k < U_temp.length; k++) {
                        U[k] ^= U_temp[k];
                    }
                }
                if (i == l) {
                    System.arraycopy(U, 0, D_KEY, (i-1)*hLen, r);
                } else {
                    System.arraycopy(U, 0, D_KEY, (i-1)*hLen, hLen);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[0]);
        }

        return D_KEY;

    }

    @Override
    protected void finalize() {
        if (this.key != null) {
            Arrays.fill(this.key, (byte)0);
            this.key = null;
        }
        if (this.pwd != null) {
            Arrays.fill(this.pwd, (byte)0);
            this.pwd = null;
        }
    }

    /**
     * Returns the encoded key.
     * 
     * @return A byte array holding the values that constitute the key.
     */
    public synchronized byte[] getEncodedKey() {
        DerOutputStream out = new DerOutputStream();
        try {
            out.putOctetString(this.key);
            out.putOctetString(this.pwd);
            out.putOctetString(this.salt);
            out.putInteger(BigInteger.valueOf((long) iCount));
            out.putInteger(BigInteger.valueOf((long) keyLen));
            out.putPrintableString(encrFunction);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();

    }

    /**
     * Returns null; no algorithm name is kept for this key.
     * 
     * @return null
     */
    public String getAlgorithm() {
        return null;
    }

    /**
     * Returns the encryption function under which this key is used.
     * 
     * @return The encryption function according to which the key was derived
     */

    public String getEncryptionFunction() {
        return new String(encrFunction);
    }

    /**
     * Returns this key in its primary encoding format.
     * 
     * @return A byte array holding the derived key
     */
    public byte[] getEncoded() {
        return key.clone();
    }

    /**
     * Returns the name of the primary encoding format of this key.
     * 
     * @return The name of the encoding format
     */
    public String getFormat() {
        return strings[6];
    }

    /**
     * Computes the hash code of this object based on its internal values.
     * 
     * @return an int holding the value of the hash code.
     */
    public int hashCode() {
        int sum = 0;
        for (int i = 1; i < this.key.length; i++) {
            sum += (this.key[i] * i);
        }
        for (int j = 1; j < this.salt.length; j++) {
            sum += (this.salt[j] * j);
        }
        sum = sum ^ this.iCount ^ this.keyLen
                ^ this.getEncryptionFunction().toLowerCase().hashCode();
        return sum;
    }

    /**
     * Checks the equality of the calling PKCS5DerivedKey object to the Object
     * passed according to their encoded keys.
     * 
     * @param obj
     *            The Object that the check is made against.
     * @return false, if they are not equal or true, if they are
     */
    public boolean equals(Object obj) {

        if (obj == this)
            return true;
        else if (!(obj instanceof SecretKey))
            return false;
        byte[] obj_enc_key = ((SecretKey) obj).getEncoded();

        boolean answer = Arrays.equals(this.getEncoded(), obj_enc_key);
        Arrays.fill(obj_enc_key, (byte) 0x00);
        return answer;

    }

}
