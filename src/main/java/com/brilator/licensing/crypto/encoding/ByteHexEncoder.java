/*
 * Turns bytes into lowercase hex, two digits per byte, high nibble first; masking with 0x0f undoes
 * sign extension, so byte -1 gives ff.
 */
package com.brilator.licensing.crypto.encoding;

public class ByteHexEncoder {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }
}
