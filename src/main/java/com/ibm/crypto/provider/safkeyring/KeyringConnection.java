package com.ibm.crypto.provider.safkeyring;

import com.ibm.crypto.provider.RACFInputStream;
import com.ibm.crypto.provider.RACFOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a keyring named by a URL of the form
 * <code>safkeyring://OWNER/RING</code>; without an owner
 * (<code>safkeyring:///RING</code>) the ring is the current user's. The
 * input stream gives the ring's certificates and keys in the form the
 * keyring keystore loads; the output stream takes what that keystore stores
 * and writes it to the ring when flushed. Both protect the keys with the
 * streams' default password, so the keystore is loaded and stored with it.
 */
class KeyringConnection extends URLConnection {

    KeyringConnection(URL url) {
        super(url);
    }

    /** Checks that the URL names a ring. */
    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }
        // This is called only for its check. A URL without a ring name throws
        // MalformedURLException and connected stays false, so each later call checks again.
        ringName();
        connected = true;
    }

    /** A stream of the ring's contents, read when it is opened. */
    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return new RACFInputStream(ringOwner(), ringName(), null);
    }

    /** A stream that writes a stored keystore to the ring on flush. */
    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        return new RACFOutputStream(ringOwner(), ringName(), null);
    }

    /** The owner of the ring, or null for the current user. */
    private String ringOwner() {
        String owner = url.getHost();
        return (owner == null || owner.isEmpty()) ? null : owner;
    }

    /** The name of the ring: the URL path without its leading '/'. */
    private String ringName() throws MalformedURLException {
        String path = url.getPath();
        // Only one leading '/' is removed: "/RING" gives "RING", and "/A/B" gives "A/B".
        String name = (path != null && path.startsWith("/")) ? path.substring(1) : path;
        if (name == null || name.isEmpty()) {
            throw new MalformedURLException("no keyring name in the URL path '" + path + "'");
        }
        return name;
    }
}
