package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Parameters for the derivation of the key block from a TLS master secret:
 * the protocol version, both hello randoms, the negotiated cipher suite,
 * the lengths of the MAC keys, cipher keys and IVs and, for TLS 1.2, the
 * hash of the PRF.
 */
public class TlsKeyMaterialParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey masterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String cipherAlgorithm;
    private final int cipherKeyLength;
    private final int expandedCipherKeyLength;
    private final int ivLength;
    private final int macKeyLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    /**
     * Creates the parameters.
     *
     * @param masterSecret the master secret
     * @param majorVersion the major protocol version, 0 to 255
     * @param minorVersion the minor protocol version, 0 to 255
     * @param clientRandom the client's hello random
     * @param serverRandom the server's hello random
     * @param cipherName the name of the negotiated cipher suite
     * @param cipherAlgorithm the algorithm of the cipher keys
     * @param cipherKeyLength the length in bytes of each cipher key taken
     *        from the key block
     * @param expandedCipherKeyLength the length in bytes of an expanded
     *        export key, 0 for a suite that is not exportable
     * @param ivLength the length in bytes of each IV, 0 for none
     * @param macKeyLength the length in bytes of each MAC key, 0 for none
     * @param prfHashAlg the hash of the TLS 1.2 PRF, or null before TLS 1.2
     * @param prfHashLength the output length in bytes of that hash
     * @param prfBlockSize the block length in bytes of that hash
     * @exception NullPointerException if the secret, a random, the cipher
     *            name or the cipher algorithm is null
     * @exception IllegalArgumentException if a version is out of range or
     *            a length is negative
     */
    public TlsKeyMaterialParameterSpec(SecretKey masterSecret,
            int majorVersion, int minorVersion, byte[] clientRandom,
            byte[] serverRandom, String cipherName, String cipherAlgorithm,
            int cipherKeyLength, int expandedCipherKeyLength, int ivLength,
            int macKeyLength, String prfHashAlg, int prfHashLength,
            int prfBlockSize) {
        // All null checks run before any field is set. prfHashAlg is not checked, because null
        // marks a version before TLS 1.2.
        if (masterSecret == null) {
            throw new NullPointerException("masterSecret must not be null");
        }
        if (clientRandom == null || serverRandom == null) {
            throw new NullPointerException("randoms must not be null");
        }
        if (cipherName == null || cipherAlgorithm == null) {
            throw new NullPointerException("cipher name and algorithm must not be null");
        }
        this.masterSecret = masterSecret;
        // The version and length checks are shared with TlsMasterSecretParameterSpec, and their
        // results are what get stored; per the contract above, a version outside 0 to 255 or a
        // negative length throws IllegalArgumentException.
        this.majorVersion = TlsMasterSecretParameterSpec.checkVersion(majorVersion);
        this.minorVersion = TlsMasterSecretParameterSpec.checkVersion(minorVersion);
        // The randoms are copied here and again in their getters, so callers can neither change
        // them nor see their storage. The master secret and the strings are kept as the given
        // objects.
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherName = cipherName;
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherKeyLength = TlsMasterSecretParameterSpec.checkLength(cipherKeyLength);
        // 0 marks a suite that is not exportable, so 0 must pass the length check.
        this.expandedCipherKeyLength = TlsMasterSecretParameterSpec.checkLength(expandedCipherKeyLength);
        this.ivLength = TlsMasterSecretParameterSpec.checkLength(ivLength);
        this.macKeyLength = TlsMasterSecretParameterSpec.checkLength(macKeyLength);
        this.prfHashAlg = prfHashAlg;
        // The PRF hash lengths are checked even when prfHashAlg is null, so a caller before TLS
        // 1.2 passes 0 for both.
        this.prfHashLength = TlsMasterSecretParameterSpec.checkLength(prfHashLength);
        this.prfBlockSize = TlsMasterSecretParameterSpec.checkLength(prfBlockSize);
    }

    /** Returns the master secret. */
    public SecretKey getMasterSecret() {
        return masterSecret;
    }

    /** Returns the major protocol version. */
    public int getMajorVersion() {
        return majorVersion;
    }

    /** Returns the minor protocol version. */
    public int getMinorVersion() {
        return minorVersion;
    }

    /** Returns a copy of the client's hello random. */
    public byte[] getClientRandom() {
        return clientRandom.clone();
    }

    /** Returns a copy of the server's hello random. */
    public byte[] getServerRandom() {
        return serverRandom.clone();
    }

    /** Returns the name of the negotiated cipher suite. */
    public String getCipherName() {
        return cipherName;
    }

    /** Returns the algorithm of the cipher keys. */
    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    /** Returns the length in bytes of each cipher key from the key block. */
    public int getCipherKeyLength() {
        return cipherKeyLength;
    }

    /** Returns the length in bytes of an expanded export key, or 0. */
    public int getExpandedCipherKeyLength() {
        return expandedCipherKeyLength;
    }

    /** Returns the length in bytes of each IV, or 0. */
    public int getIvLength() {
        return ivLength;
    }

    /** Returns the length in bytes of each MAC key, or 0. */
    public int getMacKeyLength() {
        return macKeyLength;
    }

    /** Returns the hash of the TLS 1.2 PRF, or null. */
    public String getPRFHashAlg() {
        return prfHashAlg;
    }

    /** Returns the output length in bytes of the PRF hash. */
    public int getPRFHashLength() {
        return prfHashLength;
    }

    /** Returns the block length in bytes of the PRF hash. */
    public int getPRFBlockSize() {
        return prfBlockSize;
    }
}
