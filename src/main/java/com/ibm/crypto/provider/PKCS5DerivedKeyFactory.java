package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * This class inherits from the SecretKeyFactorySpi class and implements the
 * derivation of a SecretKey.
 * 
 */
public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

    /**
     * Generates a SecretKey object from the given KeySpec.
     * 
     * @param keySpec
     *            The PKCS5DerivedKeySpec to the PBE key.
     * @exception InvalidKeySpecException
     *                If the keySpec is not an instance of
     *                PKCS5DerivedKeySpec.
     * @return Secret key specfied by the keySpec.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        if ((keySpec != null) && (keySpec instanceof PKCS5DerivedKeySpec)) {
            SecretKey tempPwdPbe = new PKCS5DerivedKey(
                (PKCS5DerivedKeySpec) keySpec);
            return tempPwdPbe;
        } else
            throw new InvalidKeySpecException(strings[0]);
    }

    /**
     * Returns a specification of this PBE Key.
     * 
     * @param key
     *            The SecretKey.
     * @param keySpec
     *            KeySpec to return the SecretKey in.
     * @exception InvalidKeySpecException
     *                If the key cannot be converted to keySpec, the specified
     *                class is null, or the type of keySpec is not a
     *                PKCS5DerivedKeySpec.
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
            throws InvalidKeySpecException {

        try {
            if ((key == null) || !(key instanceof SecretKey)
                    || !key.getFormat().equalsIgnoreCase(strings[3])) {
                throw new InvalidKeySpecException(strings[2]);
            }
            Class pbeKeySpec = Class.forName(strings[6]);

            if (keySpec == null || !pbeKeySpec.isAssignableFrom(keySpec))
                throw new InvalidKeySpecException(strings[0]);

            byte[] encoded = key.getEncoded();
            DerInputStream derIn;

            try {
                derIn = new DerInputStream(encoded);
                // skip the derived key itself
                derIn.getOctetString();
            } catch (IOException ioe) {
                throw new InvalidKeySpecException(strings[5]);
            }


            byte [] pwd = null;
            try {
                pwd = derIn.getOctetString();
            } catch (IOException ioe) {
                throw new InvalidKeySpecException(strings[5]);
            }

            char[] t_pwd = new char[pwd.length];
            byte temp;
            for (int i = 0; i < t_pwd.length; i++) {
                temp = pwd[i];
                temp = (byte) (temp & 0x7F);
                t_pwd[i] = (char) temp;
            }

            byte[] ps;

            try {
                ps = derIn.getOctetString();
            } catch (IOException ioe) {
                throw new InvalidKeySpecException(strings[5]);
            }

            int ic;

            try {
                ic = derIn.getInteger().intValue();
            } catch (IOException ioe) {
                throw new InvalidKeySpecException(strings[5]);
            }

            int kl;

            try {
                kl = derIn.getInteger().intValue();
            } catch (IOException ioe) {
                throw new InvalidKeySpecException(strings[5]);
            }

            String ef;
            try {
                ef = derIn.getDerValue().getPrintableString();
            } catch (IOException ioe) {
                throw new InvalidKeySpecException(strings[5]);
            }

            PKCS5DerivedKeySpec keySpecRet = new PKCS5DerivedKeySpec(t_pwd,
                    ps, ic, kl, ef);

            Arrays.fill(t_pwd, ' ');
            Arrays.fill(pwd, (byte) 0x00);

            return keySpecRet;
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[4] + e.getMessage());
        }

    }

    /**
     * Translates a SecretKey object of some algorithm (vendor) to
     * PKCS5DerivedKey form.
     * 
     * @param key
     *            SecretKey to be translated
     * @exception InvalidKeyException
     *                If the key cannot be translated to PKCS5DerivedKey
     *                form.
     * @return Secret key in PKCS5DerivedKey form if key already in this form or
     *         translated to this form if it is not.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {
        try {
            if (key == null) {
                throw new InvalidKeyException(strings[2]);
            }
            if (key instanceof PKCS5DerivedKey)
                return (PKCS5DerivedKey) key;

            KeySpec tempSpec = engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
            return engineGenerateSecret(tempSpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(strings[1] + e.getMessage());
        }
    }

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
                        mask = 33;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }


}
