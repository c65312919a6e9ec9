/*
 * Parses keyring-style URL specs and opens connections for them. parseURL splits the spec into a
 * domain and a path, then stores them with a protocol name that the static initializer computes
 * once. openConnection hands the resulting URL to a KeyringConnection.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    private static final String protocol;

    @Override
    public void parseURL(URL url, String str, int start, int limit) {
        int idxProtocol = str.indexOf('/', str.indexOf('/') + 1);
        int idxDomain = str.indexOf('/', idxProtocol + 1);
        String domain = str.substring(idxProtocol + 1, idxDomain);
        String file = str.substring(idxDomain);
        String refStr = "";
        String host = null;
        if (domain != null && domain.length() != 0) {
            host = domain + refStr + "0";
        }
        // In this setURL form, domain is passed as the host and the suffixed string as the
        // authority, with port 0 and null user info, query and ref.
        setURL(url, protocol, domain, 0, host, (String) null, file, (String) null, (String) null);
    }

    @Override
    public URLConnection openConnection(URL u) {
        return new KeyringConnection(u);
    }

    static {
        char[] charArray = "".toCharArray();
        // decode the protocol name with a repeating five-value XOR key
        for (int i = 0; charArray.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 106;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        // This runs once at class load, so every parsed URL shares this interned protocol string.
        protocol = new String(charArray).intern();
    }
}
