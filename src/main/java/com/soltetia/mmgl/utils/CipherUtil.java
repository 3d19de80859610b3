package com.soltetia.mmgl.utils;

import android.util.Base64;

/**
 * Encode helper plus a decode that hands back its input as is.
 */
public class CipherUtil {

    /**
     * Base64 without line breaks.
     */
    public static byte[] encode(byte[] data) {
        // NO_WRAP also drops the trailing newline, so the result fits on one line.
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        // The decoding of the hidden value passed here is not part of this project's source, so
        // the input is returned unchanged.
        return data;
    }
}
