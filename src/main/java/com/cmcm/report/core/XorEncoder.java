/*
 * Masks strings by XOR-ing each UTF-8 byte with the fixed value 0x88. encode returns null for null
 * or empty input and on any failure, so callers must check for null.
 */
package com.cmcm.report.core;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public final class XorEncoder {

    public static ByteArrayOutputStream primaryBuffer;
    public static ByteArrayOutputStream secondaryBuffer;

    /**
     * XORs the UTF-8 bytes of a string with 0x88.
     * @param s String to encode
     * @return Result
     */
    static final byte[] encode(final String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            return xorBytes(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] xorBytes(final String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            final byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // XOR with the same constant undoes itself, so running the same loop again
                // restores the original bytes.
                bytes[i] = (byte)(bytes[i] ^ 0x88);
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }
}
