package com.lorlezo.iSnap2.utils;

import android.util.Base64;

/**
 * Standard Base64 (with padding, no line breaks) for the values stored as text in the database.
 */
public final class Base64Coder {

    private Base64Coder() { }

    /**
     * Line breaks in the input are ignored. Invalid input throws IllegalArgumentException.
     */
    public static byte[] decode(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    public static char[] encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP).toCharArray();
    }
}
