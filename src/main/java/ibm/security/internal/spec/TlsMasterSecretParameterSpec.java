package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Parameters for the derivation of a TLS master secret from a premaster
 * secret: the protocol version, both hello randoms, the name of the
 * negotiated cipher suite and, for TLS 1.2, the hash of the PRF.
 */
public class TlsMasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey premasterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    /**
     * Creates the parameters.
     *
     * @param premasterSecret the premaster secret
     * @param majorVersion the major protocol version, 0 to 255
     * @param minorVersion the minor protocol version, 0 to 255
     * @param clientRandom the client's hello random
     * @param serverRandom the server's hello random
     * @param cipherName the name of the negotiated cipher suite
     * @param prfHashAlg the hash of the TLS 1.2 PRF, or null before TLS 1.2
     * @param prfHashLength the output length in bytes of that hash
     * @param prfBlockSize the block length in bytes of that hash
     * @exception NullPointerException if the secret, a random or the
     *            cipher name is null
     * @exception IllegalArgumentException if a version is out of range or
     *            a length is negative
     */
    public TlsMasterSecretParameterSpec(SecretKey premasterSecret,
            int majorVersion, int minorVersion, byte[] clientRandom,
            byte[] serverRandom, String cipherName, String prfHashAlg,
            int prfHashLength, int prfBlockSize) {
        // The null checks run before any field is set. A null argument together with a bad version
        // therefore gives NullPointerException, not IllegalArgumentException.
        if (premasterSecret == null) {
            throw new NullPointerException("premasterSecret must not be null");
        }
        if (clientRandom == null || serverRandom == null) {
            throw new NullPointerException("randoms must not be null");
        }
        if (cipherName == null) {
            throw new NullPointerException("cipherName must not be null");
        }
        this.premasterSecret = premasterSecret;
        // checkVersion returns its argument so it can be used inline. TLS 1.2, for example, passes
        // 3 and 3.
        this.majorVersion = checkVersion(majorVersion);
        this.minorVersion = checkVersion(minorVersion);
        // The randoms are copied here and in the getters, so the caller cannot change them after
        // construction. No length is enforced; even empty arrays pass.
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherName = cipherName;
        // prfHashAlg is not checked and may be null. The two lengths may be zero, which fits the
        // null case before TLS 1.2.
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = checkLength(prfHashLength);
        this.prfBlockSize = checkLength(prfBlockSize);
    }

    /** Checks that a protocol version number fits in one byte. */
    static int checkVersion(int version) {
        if (version < 0 || version > 255) {
            throw new IllegalArgumentException("version must be between 0 and 255");
        }
        return version;
    }

    /** Checks that a length is not negative. */
    static int checkLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length must not be negative");
        }
        return length;
    }

    /** Returns the premaster secret. */
    public SecretKey getPremasterSecret() {
        // This returns the key object itself, not a copy.
        return premasterSecret;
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
