package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.Token;

import java.security.ProviderException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the sessions of a provider's token once the user is logged in:
 * operation sessions, taken for one operation and given back, and one object
 * session that stays open, so that the session objects made in it (imported
 * and derived keys) last until logout.
 */
final class SessionManager {

    private Token token;
    private Session objSession;
    private final Deque<Session> idle = new ArrayDeque<>();
    private final Set<Session> open = new HashSet<>();

    /** Sets the token, closing the sessions with the one before. */
    synchronized void setToken(Token token) {
        try {
            // The old sessions belong to the old token. The new token is set even when closing
            // them fails, and that failure is still thrown.
            closeAll();
        } finally {
            this.token = token;
        }
    }

    /** Returns the token, or null if the provider has none yet. */
    synchronized Token getToken() {
        return token;
    }

    /** Returns a session for one operation; give it back with releaseSession. */
    synchronized Session getOpSession() {
        checkLoggedIn();
        // Idle sessions are reused last in, first out. A new session is opened only when none is
        // idle, and it is recorded so that closeAll closes it.
        Session session = idle.poll();
        if (session == null) {
            session = new Session(token);
            open.add(session);
        }
        return session;
    }

    /** Returns the object session. */
    synchronized Session getObjSession() {
        checkLoggedIn();
        if (objSession == null) {
            objSession = new Session(token);
            open.add(objSession);
        }
        return objSession;
    }

    /** Gives back a session; null and the object session are let be. */
    synchronized void releaseSession(Session session) {
        // Only sessions opened here and not already idle go back; pushing one twice would hand the
        // same session to two operations.
        if (session != null && session != objSession && open.contains(session)
            && !idle.contains(session)) {
            idle.push(session);
        }
    }

    /** Closes every session, destroying the session objects. */
    synchronized void closeAll() {
        RuntimeException failure = null;
        for (Session session : open) {
            try {
                session.close();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        // Cleared even after a failed close, so every session of the token is dropped; only the
        // first failure is thrown.
        open.clear();
        idle.clear();
        objSession = null;
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Reads an attribute of an object in an operation session; returns null
     * if the object lacks it or the token does not reveal it.
     */
    Object readAttribute(PKCS11Object object, int type) {
        // The session is given back in finally, whether the read returns a value, returns null or
        // throws.
        Session session = getOpSession();
        try {
            return session.getAttrValue(object, type);
        } catch (ProviderException e) {
            // A sensitive attribute is reported as absent rather than as an error; any other token
            // error still propagates.
            if (Session.isSensitive(e)) {
                return null;
            }
            throw e;
        } finally {
            releaseSession(session);
        }
    }

    private void checkLoggedIn() {
        if (token == null) {
            throw new ProviderException("The provider has no token: call Init or configure it");
        }
        if (!token.isLoggedIn()) {
            throw new ProviderException("Not logged in to the token: load the keystore with its PIN");
        }
    }
}
