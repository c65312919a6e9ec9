package ibm.security.internal.spec;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The keys cut from a TLS key block: the MAC keys, cipher keys and IVs of
 * client and server. Any of them is null when the cipher suite has none.
 * It is handed out by a key generator, hence a SecretKey; it has no
 * encoding of its own.
 */
public class TlsKeyMaterialSpec implements KeySpec, SecretKey {

    /**
     * SecretKey is Serializable, so this value fixes the stream identity of the class; changing it
     * makes instances written earlier unreadable.
     */
    static final long serialVersionUID = 812912859129525028L;

    /**
     * The six keys are stored as passed, not copied: this object and the caller share the same key
     * and IV objects. None of them is checked for null.
     */
    private final SecretKey clientMacKey;
    private final SecretKey serverMacKey;
    private final SecretKey clientCipherKey;
    private final IvParameterSpec clientIv;
    private final SecretKey serverCipherKey;
    private final IvParameterSpec serverIv;

    /**
     * Creates the key material of a suite that has MAC keys only.
     *
     * @param clientMacKey the client's MAC key
     * @param serverMacKey the server's MAC key
     */
    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey) {
        // A MAC-only suite leaves both cipher keys and both IVs null, so users must test each
        // getter before building a cipher from it.
        this(clientMacKey, serverMacKey, null, null, null, null);
    }

    /**
     * Creates the key material.
     *
     * @param clientMacKey the client's MAC key, or null
     * @param serverMacKey the server's MAC key, or null
     * @param clientCipherKey the client's cipher key, or null
     * @param clientIv the client's IV, or null
     * @param serverCipherKey the server's cipher key, or null
     * @param serverIv the server's IV, or null
     */
    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey,
            SecretKey clientCipherKey, IvParameterSpec clientIv,
            SecretKey serverCipherKey, IvParameterSpec serverIv) {
        this.clientMacKey = clientMacKey;
        this.serverMacKey = serverMacKey;
        this.clientCipherKey = clientCipherKey;
        this.clientIv = clientIv;
        this.serverCipherKey = serverCipherKey;
        this.serverIv = serverIv;
    }

    /** Returns "TlsKeyMaterial". */
    public String getAlgorithm() {
        return "TlsKeyMaterial";
    }

    /** Returns null: the key material has no encoded form. */
    public String getFormat() {
        // Format and encoding are both null, which the Key contract reads as "no encoding". Code
        // that serializes keys by their encoded form cannot handle this object.
        return null;
    }

    /** Returns null: the key material has no encoded form. */
    public byte[] getEncoded() {
        return null;
    }

    /** Returns the client's MAC key, or null. */
    public SecretKey getClientMacKey() {
        return clientMacKey;
    }

    /** Returns the server's MAC key, or null. */
    public SecretKey getServerMacKey() {
        return serverMacKey;
    }

    /** Returns the client's cipher key, or null. */
    public SecretKey getClientCipherKey() {
        return clientCipherKey;
    }

    /** Returns the client's IV, or null. */
    public IvParameterSpec getClientIv() {
        return clientIv;
    }

    /** Returns the server's cipher key, or null. */
    public SecretKey getServerCipherKey() {
        return serverCipherKey;
    }

    /** Returns the server's IV, or null. */
    public IvParameterSpec getServerIv() {
        return serverIv;
    }
}
