/*
 * Serves as the JCE key generator by forwarding every engine call to one KeyGeneratorCore built in
 * the constructor; initialization with a parameter spec is always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {

    /**
     * Created once in the constructor; each init and generate method below forwards to this same
     * instance.
     */
    private KeyGeneratorCore keyGen;

    private static final String[] strings;

    static {
        // Each entry is stored xor-masked with a repeating five-value key.
        String[] masked = { "", "", "" };
        int[] mask = {2, 126, 68, 43, 19};
        strings = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public ARCFOURKeyGenerator() {
        // The verification check runs before keyGen is assigned, so a failed check throws
        // SecurityException and no generator is built.
        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(strings[1]);
        keyGen = new KeyGeneratorCore(strings[2]);
    }

    @Override
    protected void engineInit(SecureRandom random) {
        keyGen.init(random);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // Any parameter spec is rejected, null included; callers must use the SecureRandom or
        // key-size overloads instead.
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // No range check is done here; keySize goes to the core as given.
        keyGen.init(keySize, random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        return keyGen.generateKey();
    }

}
