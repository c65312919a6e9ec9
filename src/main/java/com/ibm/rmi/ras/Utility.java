package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The broker's messages, looked up by key in the ORBMessages resource bundle.
 */
public final class Utility {
    /**
     * Loaded once, at class initialization. A missing bundle makes the class fail to initialize.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("com.ibm.rmi.ras.ORBMessages");

    private Utility() {
    }

    /**
     * Returns the message for the key, or the key itself if there is none.
     */
    public static String getMessage(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            // An absent key is not an error; the caller gets the key back as the text.
            return key;
        }
    }
}
