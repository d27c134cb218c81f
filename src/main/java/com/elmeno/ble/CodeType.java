package com.elmeno.ble;

/**
 * Names the symbology of a scan by its code type byte (an AIM code letter), for the log.
 */
public class CodeType {
    /**
     * Case matters: 'd' (100) is Data Matrix, while 'D' falls through to "Unknown(68)".
     */
    public static String getCodeTypeString(int codeType) {
        switch (codeType) {
            case 'A':
                return "Code 39";
            case 'C':
                return "Code 128";
            case 'E':
                return "EAN/UPC";
            case 'F':
                return "Codabar";
            case 'G':
                return "Code 93";
            case 'I':
                return "Interleaved 2 of 5";
            case 'L':
                return "PDF417";
            case 'Q':
                return "QR Code";
            case 'd':
                return "Data Matrix";
            default:
                return "Unknown(" + codeType + ")";
        }
    }
}
