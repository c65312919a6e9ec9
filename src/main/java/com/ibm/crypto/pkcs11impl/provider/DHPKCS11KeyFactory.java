/*
 * Converts Diffie-Hellman keys and key specs for the token provider. Private keys, whether from a
 * spec or from another provider, are parsed by the platform's "DH" KeyFactory where needed, turned
 * into token attributes by privateAttributes, imported through the provider as session objects and
 * wrapped as DHPKCS11PrivateKey. Public keys stay with the platform factory. engineGetKeySpec
 * reads values back out of either kind of key, and token failures (ProviderException) become the
 * JCA's checked exceptions.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The Diffie-Hellman key factory of the token provider. Private keys are
 * brought onto the token as session objects; public keys stay in software.
 */
final class DHPKCS11KeyFactory extends KeyFactorySpi {

    private final IBMPKCS11Impl provider;

    DHPKCS11KeyFactory(Provider provider) {
        // The cast means the factory must be built with an IBMPKCS11Impl; any other Provider fails
        // here with a ClassCastException.
        this.provider = (IBMPKCS11Impl) provider;
    }

    /** The token attributes of a Diffie-Hellman private key. */
    static Map<Integer, Object> privateAttributes(DHPrivateKey key) {
        DHParameterSpec params = key.getParams();
        Map<Integer, Object> attributes = new LinkedHashMap<>();
        attributes.put(PKCS11Object.CLASS, PKCS11Object.PRIVATE_KEY);
        attributes.put(PKCS11Object.KEY_TYPE, PKCS11Object.DH);
        attributes.put(PKCS11Object.PRIME, Session.unsigned(params.getP()));
        attributes.put(PKCS11Object.BASE, Session.unsigned(params.getG()));
        attributes.put(PKCS11Object.VALUE, Session.unsigned(key.getX()));
        // DHParameterSpec reports 0 when no private value length was given, so VALUE_BITS is set
        // only for a positive length in bits.
        if (params.getL() > 0) {
            attributes.put(PKCS11Object.VALUE_BITS, params.getL());
        }
        // importPrivateKey adds the configured "IMPORT" attributes after these with putAll, so a
        // configuration block can override any of them, this one included.
        attributes.put(PKCS11Object.DERIVE, Boolean.TRUE);
        return attributes;
    }

    /** Translates a Diffie-Hellman key: a private key to one on this token. */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // A key this provider's session manager already holds is reused as it is, with no second
        // import.
        if (key instanceof DHPKCS11PrivateKey
            && ((DHPKCS11PrivateKey) key).isOn(provider.getSessionManager())) {
            return key;
        }
        if (key instanceof DHPrivateKey) {
            try {
                DHPrivateKey dhKey = (DHPrivateKey) key;
                // The null label makes importPrivateKey create a session object in the object
                // session rather than a labelled token object.
                PKCS11Object object = provider.importPrivateKey(privateAttributes(dhKey),
                    PKCS11Object.DH, null);
                return new DHPKCS11PrivateKey(provider.getSessionManager(), object,
                    dhKey.getParams());
            } catch (ProviderException e) {
                throw new InvalidKeyException("Cannot bring the key onto the token", e);
            }
        }
        // Public keys are returned as given, without any check of their values.
        if (key instanceof DHPublicKey) {
            return key;
        }
        throw new InvalidKeyException("Diffie-Hellman key expected");
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            return KeyFactory.getInstance("DH").generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            // The parsed key goes through engineTranslateKey so that it ends up on the token; the
            // InvalidKeyException it may throw is a GeneralSecurityException and is caught below.
            return (PrivateKey) engineTranslateKey(
                KeyFactory.getInstance("DH").generatePrivate(keySpec));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
        throws InvalidKeySpecException {
        try {
            if (key instanceof DHPrivateKey) {
                DHPrivateKey dhKey = (DHPrivateKey) key;
                // The test runs from the spec type down, so asking for KeySpec.class also matches
                // and yields a DHPrivateKeySpec. getX on a token key can throw ProviderException
                // if the token keeps the value to itself; the catch turns that into
                // InvalidKeySpecException.
                if (keySpec.isAssignableFrom(DHPrivateKeySpec.class)) {
                    DHParameterSpec params = dhKey.getParams();
                    return keySpec.cast(new DHPrivateKeySpec(dhKey.getX(), params.getP(),
                        params.getG()));
                }
                // A key whose getEncoded gives null skips this branch and falls through to the
                // final exception.
                if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key.getEncoded() != null) {
                    return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
                }
            } else if (key instanceof DHPublicKey) {
                DHPublicKey dhKey = (DHPublicKey) key;
                if (keySpec.isAssignableFrom(DHPublicKeySpec.class)) {
                    DHParameterSpec params = dhKey.getParams();
                    return keySpec.cast(new DHPublicKeySpec(dhKey.getY(), params.getP(),
                        params.getG()));
                }
                if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                    return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
                }
            }
        } catch (ProviderException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        // This is reached when the requested spec type matches none of the cases above, or when
        // the key is neither a DH private key nor a DH public key.
        throw new InvalidKeySpecException("Cannot give " + keySpec.getName() + " for this key");
    }
}
