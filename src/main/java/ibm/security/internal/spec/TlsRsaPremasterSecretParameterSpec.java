package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters for the generation of an RSA premaster secret: the protocol
 * version that goes into its first two bytes.
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;

    /**
     * Creates the parameters.
     *
     * @param majorVersion the major protocol version, 0 to 255
     * @param minorVersion the minor protocol version, 0 to 255
     * @exception IllegalArgumentException if a version is out of range
     */
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
        // This uses the master-secret spec's checker, so both specs accept exactly the versions 0
        // to 255 that fit in one byte each.
        this.majorVersion = TlsMasterSecretParameterSpec.checkVersion(majorVersion);
        this.minorVersion = TlsMasterSecretParameterSpec.checkVersion(minorVersion);
    }

    /** Returns the major protocol version. */
    public int getMajorVersion() {
        return majorVersion;
    }

    /** Returns the minor protocol version. */
    public int getMinorVersion() {
        return minorVersion;
    }
}
