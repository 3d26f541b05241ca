package com.fenneren.iglootest.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class ApplicationUtils {

    /**
     * Converts density independent pixels to pixels.
     */
    public static int dpToPx(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Reads the bytes as one unsigned number: bigEndian puts bytes[0] highest,
     * otherwise bytes[0] is the lowest byte.
     */
    public static int convertBytesToInteger(byte[] bytes, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[bigEndian ? i : bytes.length - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
