/*
 * Argument checks that return the checked value.
 */
package com.hikvision.hatomplayer.util;

import android.text.TextUtils;

public final class Util {
    private Util() {
    }

    /**
     * Returning the checked value lets the check sit inside an assignment or an argument list.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one throws NullPointerException
     * with the message.
     */
    public static String checkStringNotNull(String text, String message) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException(message);
        }
        return text;
    }
}
