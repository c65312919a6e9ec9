package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.KeyAgreementSpi;

/**
 * The provider over a PKCS#11 token: Diffie-Hellman and ECDH key agreement
 * with private keys held by the token, and a keystore of the token's keys and
 * certificates. It is made either from a configuration (then named after the
 * configured name) and logged in by loading its keystore with the PIN, or
 * bare and then given its token and PIN by <code>Init</code>.
 */
public final class IBMPKCS11Impl extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "IBMPKCS11Impl";

    private static final String INFO = "PKCS#11 token provider";

    private static final String PACKAGE = "com.ibm.crypto.pkcs11impl.provider.";

    /**
     * One per provider; keys check against it through isOn, so a key from another provider
     * instance is imported again.
     */
    private final transient SessionManager sessionManager = new SessionManager();

    /**
     * Null for a bare provider; then no configured attributes or token label apply.
     */
    private final transient Config config;

    /** Creates a provider without a token; <code>Init</code> gives it one. */
    public IBMPKCS11Impl() {
        super(NAME, "1.0", INFO);
        this.config = null;
        register();
    }

    /**
     * Creates a provider from a configuration text; its name is this
     * provider's base name, a dash and the configured name.
     *
     * @exception IOException if the configuration cannot be read or is wrong
     * @exception NoSuchProviderException if the library's token has another
     *            label than the configured one
     */
    public IBMPKCS11Impl(BufferedReader config) throws IOException, NoSuchProviderException {
        // The configuration is read and checked first, so a bad one fails before any library is
        // opened.
        this(new Config(config));
        Token token;
        try {
            // A configured provider always uses slot 0.
            token = Token.open(this.config.getLibrary(), 0);
        } catch (PKCS11Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        String label = this.config.getTokenLabel();
        // The labels are compared only when both are known; a token that reports no label is
        // accepted.
        if (label != null && token.getLabel() != null && !label.equals(token.getLabel())) {
            throw new NoSuchProviderException("No token labelled " + label + " in "
                + this.config.getLibrary());
        }
        // Not logged in here; loading the keystore with the PIN does that.
        sessionManager.setToken(token);
    }

    private IBMPKCS11Impl(Config config) {
        // E.g. "name = test" gives the provider name "IBMPKCS11Impl-test".
        super(NAME + "-" + config.getName(), "1.0", INFO);
        this.config = config;
        register();
    }

    private void register() {
        putService(new TokenService(this, "KeyAgreement", "DH", "DHPKCS11KeyAgreement"));
        putService(new TokenService(this, "KeyAgreement", "ECDH", "ECDHPKCS11KeyAgreement"));
        putService(new TokenService(this, "KeyStore", "PKCS11IMPLKS", "PKCS11ImplKeyStore"));
    }

    /**
     * Opens the token of a library and slot and logs in with the PIN.
     *
     * @param librarySlot the library path and the slot number, joined by a
     *        colon, e.g. "/path/token.db:0"
     * @param pin the user PIN
     * @exception IOException if the slot number is invalid ("Invalid slot
     *            number"), the PIN is wrong ("Pin is incorrect") or the
     *            token cannot be used
     */
    public void Init(String librarySlot, char[] pin) throws IOException {
        // lastIndexOf, so a path with colons of its own splits before the slot:
        // "C:\lib\token.dll:2" gives slot 2. The slot is trimmed, so "lib: 3" is valid.
        int colon = librarySlot == null ? -1 : librarySlot.lastIndexOf(':');
        if (colon < 0) {
            throw new IOException("Expected library:slot, got " + librarySlot);
        }
        String slot = librarySlot.substring(colon + 1).trim();
        Token token;
        try {
            token = Token.open(librarySlot.substring(0, colon), Integer.parseInt(slot));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid slot number " + slot, e);
        } catch (PKCS11Exception e) {
            // A slot number that parses but names no slot gets the same message as one that does
            // not parse.
            if (e.getErrorCode() == PKCS11Exception.SLOT_ID_INVALID) {
                throw new IOException("Invalid slot number " + slot, e);
            }
            throw new IOException(e.getMessage(), e);
        }
        // Set before login, so after a wrong PIN the new token stays and login can be tried again.
        sessionManager.setToken(token);
        login(pin);
    }

    /**
     * Logs in to the token with the PIN; a null PIN is accepted if the user
     * is logged in already. A token without its file yet is created with
     * this PIN.
     */
    void login(char[] pin) throws IOException {
        Token token = sessionManager.getToken();
        if (token == null) {
            throw new IOException("The provider has no token: call Init or configure it");
        }
        // A null PIN only confirms an existing login.
        if (pin == null) {
            if (!token.isLoggedIn()) {
                throw new IOException("A PIN is needed to log in to the token");
            }
            return;
        }
        try {
            // Only a configured provider passes a token label; a bare one passes null.
            token.login(pin, config == null ? null : config.getTokenLabel());
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == PKCS11Exception.PIN_INCORRECT) {
                throw new IOException("Pin is incorrect", e);
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Closes the sessions, destroying session objects, and logs out. */
    public void logout() {
        Token token = sessionManager.getToken();
        try {
            // Logout runs even when closing the sessions fails.
            sessionManager.closeAll();
        } finally {
            if (token != null) {
                token.logout();
            }
        }
    }

    SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Returns the configuration, or null for a provider made by Init. */
    Config getConfig() {
        return config;
    }

    /**
     * Makes a private key object from its attributes and the configured
     * "IMPORT" attributes: a token object with the label, or with a null
     * label a session object in the object session.
     */
    PKCS11Object importPrivateKey(Map<Integer, Object> attributes, int keyType, String label) {
        // Copied so that the caller's map is left unchanged.
        Map<Integer, Object> all = new LinkedHashMap<>(attributes);
        if (config != null) {
            // Configured attributes are added after the key's own, so they override any with the
            // same code.
            all.putAll(config.getAttributes("IMPORT", PKCS11Object.PRIVATE_KEY, keyType));
        }
        // TOKEN and LABEL go in last, so neither the caller nor the configuration decides whether
        // the object persists.
        all.put(PKCS11Object.TOKEN, label != null);
        if (label != null) {
            all.put(PKCS11Object.LABEL, label);
            all.put(PKCS11Object.START_DATE, today());
        }
        Session session = label == null ? sessionManager.getObjSession()
            : sessionManager.getOpSession();
        // The session is released in finally, also when createObject fails.
        try {
            return session.createObject(all);
        } finally {
            sessionManager.releaseSession(session);
        }
    }

    /** Today as a PKCS#11 date, "YYYYMMDD". */
    static String today() {
        // UTC, so the date does not depend on the host's time zone.
        return LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Checks that the JCE framework in use is the platform's own and that
     * the calling class belongs to this provider, i.e. was loaded from the
     * provider's own code source.
     *
     * @exception SecurityException if either is not so
     */
    public static void verifyJceJar() {
        // getCallerClass needs RETAIN_CLASS_REFERENCE and throws UnsupportedOperationException
        // without it.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .getCallerClass();
        // A null loader is the bootstrap loader, which only the platform's own JCE classes have.
        if (KeyAgreementSpi.class.getClassLoader() != null) {
            throw new SecurityException("The JCE framework is not the platform's own");
        }
        // Compared by code source location; two classes without a code source both give null and
        // pass.
        if (!Objects.equals(location(caller), location(IBMPKCS11Impl.class))) {
            throw new SecurityException(caller.getName() + " does not belong to the provider");
        }
    }

    private static URL location(Class<?> c) {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        return source == null ? null : source.getLocation();
    }

    /** A service made with the constructor (Provider, String algorithm). */
    private static final class TokenService extends Provider.Service {

        TokenService(Provider provider, String type, String algorithm, String className) {
            // No aliases or attributes; the class name is resolved within this package.
            super(provider, type, algorithm, PACKAGE + className, null, null);
        }

        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                // Built with the (Provider, String) constructor so that each service object gets
                // this provider and its algorithm name. A missing class or constructor becomes
                // NoSuchAlgorithmException.
                return Class.forName(getClassName())
                    .getConstructor(Provider.class, String.class)
                    .newInstance(getProvider(), getAlgorithm());
            } catch (ReflectiveOperationException e) {
                throw new NoSuchAlgorithmException("Cannot make " + getType() + " "
                    + getAlgorithm(), e);
            }
        }
    }
}
