/*
 * Stands in for the PKCS#11 token library: the error a software Token call
 * reports, carrying the PKCS#11 return value (CKR_*) and its name.
 */
package com.ibm.pkcs11;

/**
 * A token call that failed, with its PKCS#11 return value.
 */
public class PKCS11Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final int ARGUMENTS_BAD = 0x7;
    public static final int ATTRIBUTE_SENSITIVE = 0x11;
    public static final int KEY_SIZE_RANGE = 0x62;
    public static final int KEY_TYPE_INCONSISTENT = 0x63;
    public static final int KEY_FUNCTION_NOT_PERMITTED = 0x68;
    public static final int MECHANISM_INVALID = 0x70;
    public static final int MECHANISM_PARAM_INVALID = 0x71;
    public static final int OBJECT_HANDLE_INVALID = 0x82;
    public static final int PIN_INCORRECT = 0xA0;
    public static final int SESSION_HANDLE_INVALID = 0xB3;
    public static final int SLOT_ID_INVALID = 0x3;
    public static final int TEMPLATE_INCOMPLETE = 0xD0;
    public static final int ATTRIBUTE_VALUE_INVALID = 0x13;
    public static final int CURVE_NOT_SUPPORTED = 0x140;
    public static final int TOKEN_NOT_RECOGNIZED = 0xE1;
    public static final int USER_NOT_LOGGED_IN = 0x101;
    public static final int DEVICE_ERROR = 0x30;

    private final int errorCode;

    public PKCS11Exception(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** Returns the PKCS#11 return value (CKR_*). */
    public int getErrorCode() {
        return errorCode;
    }
}
