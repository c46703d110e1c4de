/*
 * Converts longs to and from eight big-endian bytes, and renders byte arrays as hexadecimal text
 * in lower or upper case using two 256-character lookup tables.
 */
package com.prirotia.holyrics.util;

public class ByteUtils {

    /**
     * Fills from the last index backwards, taking the low byte each time, so the most significant
     * byte ends up first; 258 becomes 0,0,0,0,0,0,1,2.
     */
    public static byte[] longToBytes(long n) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (n & 0xFF);
            n >>= 8;
        }
        return bytes;
    }

    /**
     * Reads exactly the first eight bytes, most significant first, and fewer than eight throws
     * ArrayIndexOutOfBoundsException. Masking keeps each byte in 0..255, so negative bytes do not
     * spread sign bits into the result.
     */
    public static long bytesToLong(byte[] bytes) {
        long n = 0L;
        for (int i = 0; i < 8; i++) {
            n <<= 8;
            n |= (int) bytes[i] & 0xFF;
        }
        return n;
    }

    /**
     * Lower Case
     */
    public static String toHexaLC(byte[] bytes) {
        // Null or empty input gives "". Both tables are indexed by the unsigned byte value: n0
        // supplies the first character of each pair and n1 the second, so the output is always
        // twice the input length.
        if (bytes == null || bytes.length == 0) return "";
        final String n0 = "0000000000000000111111111111111122222222222222223333333333333333"
                + "4444444444444444555555555555555566666666666666667777777777777777"
                + "88888888888888889999999999999999aaaaaaaaaaaaaaaabbbbbbbbbbbbbbbb"
                + "ccccccccccccccccddddddddddddddddeeeeeeeeeeeeeeeeffffffffffffffff";
        final String n1 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
                + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
                + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
                + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        char[] out = new char[bytes.length * 2];
        int j = 0;
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[j] = n0.charAt(v);
            out[j + 1] = n1.charAt(v);
            j += 2;
        }
        return new String(out);
    }

    /**
     * Upper Case
     */
    public static String toHexaUC(byte[] bytes) {
        // Same table lookup as toHexaLC, with uppercase letters.
        if (bytes == null || bytes.length == 0) return "";
        final String n0 = "0000000000000000111111111111111122222222222222223333333333333333"
                + "4444444444444444555555555555555566666666666666667777777777777777"
                + "88888888888888889999999999999999AAAAAAAAAAAAAAAABBBBBBBBBBBBBBBB"
                + "CCCCCCCCCCCCCCCCDDDDDDDDDDDDDDDDEEEEEEEEEEEEEEEEFFFFFFFFFFFFFFFF";
        final String n1 = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF"
                + "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF"
                + "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF"
                + "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
        char[] out = new char[bytes.length * 2];
        int j = 0;
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[j] = n0.charAt(v);
            out[j + 1] = n1.charAt(v);
            j += 2;
        }
        return new String(out);
    }
}
