package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * This is the JCE implementation of the SecretKey interface for ARCFOUR.
 * This class encapsulates the key material for ARCFOUR encryption.
 */
final class ARCFOURSecretKey implements SecretKey {

    /**
     * serialVersionUID
     */
    static final long serialVersionUID = -5823718662294584643L;

    private byte[] key;

    private static final String strings[];

    static {
        // Each entry is stored xor-masked with a repeating five-value key.
        String[] masked = { "", "", "", "", "" };
        int[] mask = {80, 122, 50, 109, 126};
        strings = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Creates a key from the bytes of <code>keySrc</code> starting at
     * <code>OFFC</code>; between 1 and 256 bytes are accepted.
     *
     * @param      keySrc  the key octet as source.
     */
    public ARCFOURSecretKey(byte[] keySrc, int OFFC) throws InvalidKeyException {
        if (keySrc == null || keySrc.length - OFFC < 1)
            throw new InvalidKeyException(strings[3]);
        if (keySrc.length - OFFC > 256)
            throw new InvalidKeyException(strings[4]);
        int LNGTH = keySrc.length - OFFC;
        key = new byte[LNGTH];
        System.arraycopy(keySrc, OFFC, key, 0, LNGTH);
    }

    /**
     * Uses the given key array as the key material without copying it.
     */
    public ARCFOURSecretKey(byte[] newKey) throws InvalidKeyException {
        if (newKey == null) {
            throw new InvalidKeyException(strings[1]);
        }
        key = newKey;
    }

    /**
     * Returns the algorithm name.
     *
     * @return the algorithm name of this key.
     */
    @Override
    public String getAlgorithm() {
        return(new String(strings[2]));
    }

    /**
     * Returns the standard format name.
     *
     * @return the format name of this key.
     */
    @Override
    public String getFormat() {
        return(new String(strings[0]));
    }

    /**
     * Returns a clone of the key material.
     *
     * @return  the key material.
     */
    @Override
    public byte[] getEncoded() {
        return(key.clone());
    }
}
