/*
 * Converts EC keys and key specs into this provider's forms. Public keys become in-memory
 * PKCS11ECPublicKey objects holding a point and a curve. Private keys are copied onto the token
 * through provider.importPrivateKey as attribute maps built by privateAttributes. Specs other than
 * ECPublicKeySpec are first parsed by the platform's "EC" KeyFactory and then translated, so both
 * generate paths end in engineTranslateKey or implTranslatePrivateKey. The static helpers move
 * curves between ECParameterSpec and DER, and build point encodings; the keystore and the public
 * key class use them too.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The EC key factory of the token provider. Private keys are brought onto
 * the token as session objects; public keys are this provider's software
 * keys. Curves are named curves, known to the token by their object
 * identifier (CKA_EC_PARAMS).
 */
final class PKCS11ECKeyFactory extends KeyFactorySpi {

    private final IBMPKCS11Impl provider;

    PKCS11ECKeyFactory(Provider provider) {
        // The cast throws ClassCastException for any other Provider; the provider supplies the
        // session manager and the import used below.
        this.provider = (IBMPKCS11Impl) provider;
    }

    /** Returns the uncompressed encoding of the key's point: 04, x, y. */
    static byte[] getEncodedPublicValue(ECPublicKey key) {
        // Bytes per coordinate, rounded up from the field size in bits: a 256-bit field gives 32,
        // so the result is 65 bytes; a 521-bit field gives (521+7)/8 = 66, so the result is 133
        // bytes.
        int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] encoded = new byte[1 + 2 * size];
        // The leading 4 marks the point as uncompressed, with both coordinates following.
        encoded[0] = 4;
        // Each coordinate fills a fixed slot of size bytes, so x always starts at index 1 and y at
        // 1 + size.
        put(key.getW().getAffineX(), encoded, 1, size);
        put(key.getW().getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    private static void put(BigInteger value, byte[] out, int offset, int size) {
        byte[] bytes = Session.unsigned(value);
        // A value longer than its slot is refused rather than cut down, which would silently
        // change the point.
        if (bytes.length > size) {
            throw new ProviderException("Coordinate larger than the field");
        }
        // Copies to the right end of the slot, and the fresh array's zeros pad the left: a 31-byte
        // x in a 32-byte slot starts at offset + 1.
        System.arraycopy(bytes, 0, out, offset + size - bytes.length, bytes.length);
    }

    /** The DER object identifier of a named curve (CKA_EC_PARAMS). */
    static byte[] encodeParams(ECParameterSpec params) throws InvalidKeyException {
        try {
            // The platform's EC AlgorithmParameters do the encoding, so only curves it can encode
            // reach the token.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(params);
            return parameters.getEncoded();
        } catch (GeneralSecurityException | java.io.IOException e) {
            // Unknown algorithms, parameter specs it cannot take and encoding errors all become
            // InvalidKeyException, before anything is sent to the token.
            throw new InvalidKeyException("Not a named curve", e);
        }
    }

    /** The curve of a DER object identifier (CKA_EC_PARAMS). */
    static ECParameterSpec decodeParams(byte[] encoded) throws GeneralSecurityException {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(encoded);
            // An InvalidParameterSpecException passes out as it is, since it is already a
            // GeneralSecurityException; only IOException needs wrapping.
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException("Unknown curve", e);
        }
    }

    /** The token attributes of an EC private key. */
    static Map<Integer, Object> privateAttributes(ECPrivateKey key) throws InvalidKeyException {
        // LinkedHashMap keeps the attributes in the order they are put.
        Map<Integer, Object> attributes = new LinkedHashMap<>();
        attributes.put(PKCS11Object.CLASS, PKCS11Object.PRIVATE_KEY);
        attributes.put(PKCS11Object.KEY_TYPE, PKCS11Object.EC);
        // encodeParams throws InvalidKeyException here for a curve it cannot encode, so no token
        // call is made for such a key.
        attributes.put(PKCS11Object.EC_PARAMS, encodeParams(key.getParams()));
        attributes.put(PKCS11Object.VALUE, Session.unsigned(key.getS()));
        // CKA_DERIVE true lets the token use the key for key derivation.
        attributes.put(PKCS11Object.DERIVE, Boolean.TRUE);
        return attributes;
    }

    /** Translates a private key to an EC private key on this token. */
    PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException {
        // A key already held by this provider's session manager is returned unchanged; a
        // PKCS11ECPrivateKey on another session manager is copied like any other EC key.
        if (key instanceof PKCS11ECPrivateKey
            && ((PKCS11ECPrivateKey) key).isOn(provider.getSessionManager())) {
            return key;
        }
        if (!(key instanceof ECPrivateKey)) {
            throw new InvalidKeyException("EC private key expected");
        }
        try {
            ECPrivateKey ecKey = (ECPrivateKey) key;
            // The null label contrasts with the keystore, which passes the alias here.
            PKCS11Object object = provider.importPrivateKey(privateAttributes(ecKey),
                PKCS11Object.EC, null);
            // The curve is taken from the source key, so the new key's getParams needs no token
            // read.
            return new PKCS11ECPrivateKey(provider.getSessionManager(), object, ecKey.getParams());
        } catch (ProviderException e) {
            // Token failures arrive as ProviderException and are rethrown as the checked
            // InvalidKeyException the KeyFactorySpi methods declare.
            throw new InvalidKeyException("Cannot bring the key onto the token", e);
        }
    }

    /**
     * Checked in order: a key of this provider is kept, another EC public key is copied by point
     * and curve, and any private key goes to implTranslatePrivateKey, which rejects private keys
     * that are not EC.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key instanceof PKCS11ECPublicKey) {
            return key;
        }
        if (key instanceof ECPublicKey) {
            return new PKCS11ECPublicKey(((ECPublicKey) key).getW(), ((ECPublicKey) key).getParams());
        }
        if (key instanceof PrivateKey) {
            return implTranslatePrivateKey((PrivateKey) key);
        }
        throw new InvalidKeyException("EC key expected");
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof ECPublicKeySpec) {
                ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
                return new PKCS11ECPublicKey(spec.getW(), spec.getParams());
            }
            // Other specs, such as X509EncodedKeySpec, are parsed by the platform's EC KeyFactory;
            // its key is then translated by the rules above.
            return (PublicKey) engineTranslateKey(
                KeyFactory.getInstance("EC").generatePublic(keySpec));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            // Every private spec is first turned into a software key by the platform's EC
            // KeyFactory, then imported onto the token.
            return implTranslatePrivateKey(KeyFactory.getInstance("EC").generatePrivate(keySpec));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
        throws InvalidKeySpecException {
        try {
            // isAssignableFrom also lets a caller ask for a supertype: asking for KeySpec.class
            // matches the first test and yields an ECPrivateKeySpec.
            if (key instanceof ECPrivateKey) {
                ECPrivateKey ecKey = (ECPrivateKey) key;
                if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
                    // getS on a token key throws ProviderException if the token does not reveal
                    // the value; it is caught below.
                    return keySpec.cast(new ECPrivateKeySpec(ecKey.getS(), ecKey.getParams()));
                }
                // PKCS8EncodedKeySpec is given only when the key has an encoding.
                if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key.getEncoded() != null) {
                    return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
                }
            } else if (key instanceof ECPublicKey) {
                ECPublicKey ecKey = (ECPublicKey) key;
                if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                    return keySpec.cast(new ECPublicKeySpec(ecKey.getW(), ecKey.getParams()));
                }
                if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                    return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
                }
            }
        } catch (ProviderException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        // Reached for keys that are neither EC private nor EC public keys, and for spec classes
        // none of the tests accept.
        throw new InvalidKeySpecException("Cannot give " + keySpec.getName() + " for this key");
    }
}
