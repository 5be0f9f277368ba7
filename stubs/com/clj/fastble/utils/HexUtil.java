package com.clj.fastble.utils;

/** Stand-in for FastBle's HexUtil (not served by any registry). */
public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** The bytes as lower-case hex digits. */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return out;
    }
}
