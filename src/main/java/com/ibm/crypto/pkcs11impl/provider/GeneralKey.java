package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.ProviderException;

import javax.security.auth.DestroyFailedException;

/**
 * A secret key object on the token, made by a key agreement: its algorithm,
 * its object, the session it lives in, and its value as the token hands it
 * over when made (none if the token keeps it to itself).
 */
final class GeneralKey extends PKCS11SecretKey {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized: a deserialized copy has no object or session.
     */
    private final transient PKCS11Object object;
    private transient Session session;
    private boolean destroyed;

    /** Makes the key of an object just made in the session. */
    GeneralKey(Session session, PKCS11Object object, String algorithm) {
        // The value is read once, at construction; a token keeping it sensitive leaves the
        // superclass a null value.
        super(algorithm, value(session, object));
        this.session = session;
        this.object = object;
    }

    private static byte[] value(Session session, PKCS11Object object) {
        try {
            return (byte[]) session.getAttrValue(object, PKCS11Object.VALUE);
        } catch (ProviderException e) {
            // Only the sensitive case is tolerated; any other failure stops construction.
            if (Session.isSensitive(e)) {
                return null;
            }
            throw e;
        }
    }

    PKCS11Object getObject() {
        return object;
    }

    /** Sets the session the object lives in, which destroy uses. */
    void setSession(Session session) {
        // destroy uses whichever session was set last.
        this.session = session;
    }

    /** Destroys the key's object on the token. */
    public void destroy() throws DestroyFailedException {
        // A second destroy does nothing. destroyed is set only after the token succeeds, so a
        // failed destroy can be tried again.
        if (destroyed) {
            return;
        }
        try {
            session.destroyObject(object);
            destroyed = true;
        } catch (ProviderException e) {
            DestroyFailedException failure = new DestroyFailedException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
