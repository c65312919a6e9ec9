package com.ibm.rmi.iiop;

/**
 * Maps the code set ids carried in GIOP code set components and service contexts (ids of the
 * character and code set registry that CORBA names) to Java encoding names.
 */
public final class CodeSetMapping {

    /**
     * Returns the Java encoding of a code set id, or null when there is none.
     */
    public static String mapToJavaEncoding(int osfId) {
        // Names are Java charset names or aliases; one the JVM lacks makes CharToTcsConverter
        // raise DATA_CONVERSION.
        switch (osfId) {
        case 0x00010001: return "ISO8859_1";
        case 0x00010002: return "ISO8859_2";
        case 0x00010003: return "ISO8859_3";
        case 0x00010004: return "ISO8859_4";
        case 0x00010005: return "ISO8859_5";
        case 0x00010006: return "ISO8859_6";
        case 0x00010007: return "ISO8859_7";
        case 0x00010008: return "ISO8859_8";
        case 0x00010009: return "ISO8859_9";
        case 0x0001000F: return "ISO8859_15";
        case 0x00010020: return "ASCII";           // ISO 646
        case 0x00010100:                           // UCS-2, levels 1 to 3
        case 0x00010101:
        // Big-endian without a byte order mark.
        case 0x00010102: return "UnicodeBigUnmarked";
        case 0x00010104:                           // UCS-4, levels 1 to 3
        case 0x00010105:
        case 0x00010106: return "UTF_32BE";
        case 0x00010109: return "UTF-16";
        case 0x00030010: return "EUC_JP";
        case 0x0004000A: return "EUC_KR";
        case 0x0005000A:
        case 0x00050010: return "EUC_TW";
        case 0x05000011: return "SJIS";
        case 0x05010001: return "UTF8";
        default:
            // 0x1002xxxx: the code page whose number is the low 16 bits
            if ((osfId & 0xFFFF0000) == 0x10020000)
                return "Cp" + (osfId & 0xFFFF);
            // Null leaves a code set out of the client's negotiation.
            return null;
        }
    }
}
