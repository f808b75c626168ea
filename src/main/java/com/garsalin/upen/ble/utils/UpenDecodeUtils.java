package com.garsalin.upen.ble.utils;

import java.nio.charset.Charset;

/**
 * Conversions between the pen's bytes, their hex text and bit strings.
 */
public class UpenDecodeUtils {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Hex text, two digits a byte in either case, to bytes.
     */
    public static byte[] hexString2Bytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Bytes to upper-case hex text, two digits a byte.
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0F)).append(HEX_DIGITS.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Hex text to a bit string, four bits a digit, most significant first.
     */
    public static String hexString2BinaryString(String hexString) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hexString.length(); i++) {
            String bits = Integer.toBinaryString(Character.digit(hexString.charAt(i), 16));
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    /**
     * Bit string, most significant first, to its number.
     */
    public static int binaryStringToInt(String binaryString) {
        return Integer.parseInt(binaryString, 2);
    }

    /**
     * Hex text of bytes to the text they encode.
     */
    public static String decodeHexStr(String hexString) {
        return new String(hexString2Bytes(hexString), Charset.forName("UTF-8"));
    }

    /**
     * Number to lower-case hex digits, without padding.
     */
    public static String decimalToHex(int decimal) {
        return Integer.toHexString(decimal);
    }

    /**
     * Hex digits, either case, to their number.
     */
    public static int hex2Ten(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
