package com.ibm.crypto.pkcs11impl.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A provider configuration, read from lines of the form <code>key = value</code>:
 * <code>library</code> (the token library's path), <code>name</code> (the
 * provider's name suffix) and <code>tokenlabel</code> (the token to use),
 * and blocks of attributes that objects made on the token get:
 * <pre>
 * attributes(operation, object class, key type) = {
 *     CKA_NAME = value
 * }
 * </pre>
 * where each of the three may be "*", the class is a CKO_ name and the key
 * type a CKK_ name, and a value is true, false or a number. Lines starting
 * with '#' are comments.
 */
final class Config {

    /**
     * Groups: 1 operation, 2 object class, 3 key type, 4 the body between the braces. A body
     * cannot hold '}', so blocks do not nest, and the three names cannot hold commas, blanks or
     * ')'.
     */
    private static final Pattern BLOCK = Pattern.compile(
        "attributes\\s*\\(\\s*([^,\\s)]+)\\s*,\\s*([^,\\s)]+)\\s*,\\s*([^,\\s)]+)\\s*\\)"
        + "\\s*=\\s*\\{([^}]*)\\}");

    /**
     * Names and values cannot hold blanks or '=', so "CKA_LABEL = my key" matches only "CKA_LABEL
     * = my" and the leftover "key" is rejected.
     */
    private static final Pattern SETTING = Pattern.compile("([^=\\s]+)\\s*=\\s*([^=\\s]+)");

    private static final Map<String, Integer> NAMES = new HashMap<>();

    static {
        // Name and code pairs in a flat list; the loop below needs an even length.
        Object[] names = {
            "CKO_DATA", 0x0, "CKO_CERTIFICATE", 0x1, "CKO_PUBLIC_KEY", 0x2,
            "CKO_PRIVATE_KEY", 0x3, "CKO_SECRET_KEY", 0x4,
            "CKK_RSA", 0x0, "CKK_DSA", 0x1, "CKK_DH", 0x2, "CKK_EC", 0x3,
            "CKK_GENERIC_SECRET", 0x10, "CKK_RC4", 0x12, "CKK_DES", 0x13, "CKK_DES3", 0x15,
            "CKK_AES", 0x1F, "CKK_BLOWFISH", 0x20,
            "CKA_CLASS", 0x0, "CKA_TOKEN", 0x1, "CKA_PRIVATE", 0x2, "CKA_LABEL", 0x3,
            "CKA_KEY_TYPE", 0x100, "CKA_SENSITIVE", 0x103, "CKA_ENCRYPT", 0x104,
            "CKA_DECRYPT", 0x105, "CKA_WRAP", 0x106, "CKA_UNWRAP", 0x107, "CKA_SIGN", 0x108,
            "CKA_VERIFY", 0x10A, "CKA_DERIVE", 0x10C, "CKA_VALUE_LEN", 0x161,
            "CKA_EXTRACTABLE", 0x162, "CKA_MODIFIABLE", 0x170,
        };
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put((String) names[i], (Integer) names[i + 1]);
        }
    }

    /** One attributes block: where it applies and what it sets. */
    private static final class Block {
        final String operation;
        final int objectClass;
        final int keyType;
        final Map<Integer, Object> attributes = new LinkedHashMap<>();

        Block(String operation, int objectClass, int keyType) {
            this.operation = operation;
            this.objectClass = objectClass;
            this.keyType = keyType;
        }
    }

    private final Map<String, String> settings = new HashMap<>();
    private final List<Block> blocks = new ArrayList<>();

    /**
     * Reads a configuration.
     *
     * @exception IOException if it cannot be read, has an unknown entry or
     *            lacks the library or the name
     */
    Config(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            // Whole comment lines are dropped, also inside a block; a '#' later in a line stays as
            // text.
            if (!line.trim().startsWith("#")) {
                text.append(line).append('\n');
            }
        }
        // Blocks may span lines, so they are matched in the joined text rather than line by line.
        Matcher block = BLOCK.matcher(text);
        StringBuffer rest = new StringBuffer();
        while (block.find()) {
            Block b = new Block(block.group(1), code(block.group(2), "CKO_"),
                code(block.group(3), "CKK_"));
            Matcher setting = SETTING.matcher(block.group(4));
            int end = 0;
            while (setting.find()) {
                // Text between two settings must be blank, so a stray word in a block is an error
                // rather than skipped.
                checkBlank(block.group(4).substring(end, setting.start()));
                // A repeated attribute in one block keeps its last value.
                b.attributes.put(code(setting.group(1), "CKA_"), value(setting.group(2)));
                end = setting.end();
            }
            checkBlank(block.group(4).substring(end));
            blocks.add(b);
            // Each block is replaced by a newline so that what remains splits into the plain
            // setting lines.
            block.appendReplacement(rest, "\n");
        }
        block.appendTail(rest);
        for (String line : rest.toString().split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            int equals = line.indexOf('=');
            String key = equals < 0 ? line.trim() : line.substring(0, equals).trim();
            // A line without '=' or with any other key is an error, so an attributes block the
            // pattern did not match also fails here.
            if (equals < 0 || !(key.equals("library") || key.equals("name")
                                || key.equals("tokenlabel"))) {
                throw new IOException("Unknown configuration entry: " + line.trim());
            }
            // Everything after the first '=' is the value; a repeated key keeps the last line's
            // value.
            settings.put(key, line.substring(equals + 1).trim());
        }
        // Checked only after all lines, so the order of entries does not matter.
        if (getLibrary() == null || getName() == null) {
            throw new IOException("The configuration needs a library and a name");
        }
    }

    /** Returns the token library's path. */
    String getLibrary() {
        return settings.get("library");
    }

    /** Returns the name that follows the provider's base name. */
    String getName() {
        return settings.get("name");
    }

    /** Returns the label of the token to use, or null for any. */
    String getTokenLabel() {
        return settings.get("tokenlabel");
    }

    /**
     * Returns the attributes configured for objects of a class and key type
     * made by an operation ("GENERATE", "IMPORT"); later blocks win.
     */
    Map<Integer, Object> getAttributes(String operation, int objectClass, int keyType) {
        Map<Integer, Object> attributes = new LinkedHashMap<>();
        for (Block b : blocks) {
            // The operation matches case-insensitively or by "*"; a class or key type of -1
            // matches any.
            if ((b.operation.equals("*") || b.operation.equalsIgnoreCase(operation))
                && (b.objectClass < 0 || b.objectClass == objectClass)
                && (b.keyType < 0 || b.keyType == keyType)) {
                // Blocks are applied in file order, so a later match overrides an earlier one
                // attribute by attribute.
                attributes.putAll(b.attributes);
            }
        }
        return attributes;
    }

    /** The number of a name with the prefix, a number, or -1 for "*". */
    private static int code(String name, String prefix) throws IOException {
        // "*" is allowed for class and key type only; as an attribute name it fails below.
        if (name.equals("*") && !prefix.equals("CKA_")) {
            return -1;
        }
        // A name is looked up only under its own prefix, so CKK_RSA in the class place is
        // rejected. Other text goes to Integer.decode: "0x104", "#104" and "260" all give 260;
        // "-1" also gives -1 and then matches any, like "*".
        Integer code = name.startsWith(prefix) ? NAMES.get(name) : null;
        if (code == null) {
            try {
                return Integer.decode(name);
            } catch (NumberFormatException e) {
                throw new IOException("Unknown " + prefix + " name: " + name);
            }
        }
        return code;
    }

    private static Object value(String text) throws IOException {
        // true and false in any case become Booleans; anything else must be an int that
        // Integer.decode accepts, so text values such as labels cannot be given.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Integer.decode(text);
        } catch (NumberFormatException e) {
            throw new IOException("Bad attribute value: " + text);
        }
    }

    private static void checkBlank(String text) throws IOException {
        if (!text.isBlank()) {
            throw new IOException("Bad attributes entry: " + text.trim());
        }
    }
}
