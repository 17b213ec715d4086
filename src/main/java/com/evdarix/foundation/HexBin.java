/*
 * Converts between byte arrays and upper-case hex text, two characters per byte, high nibble
 * first; decode also accepts lower-case digits.
 */
package com.evdarix.foundation;

public class HexBin {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes the sign extension of the shift: for byte 0xAB (-85), -85 >> 4 is
            // -6, and -6 & 15 is 10, giving 'A'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 15];
            out[2 * i + 1] = DIGITS[data[i] & 15];
        }
        return new String(out);
    }

    /** Returns null for null, an odd length or a non-hex character. */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // The cast keeps the low eight bits, so "FF" gives 255, stored as -1.
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
