/*
 * Parses text to a Double. Null, empty text or a lone "." gives null, and other malformed text
 * still throws NumberFormatException.
 */
package com.beardedhen.common.utils;

import android.text.TextUtils;

public class ParseUtils {

    public static Double parseDouble(String string) {
        if(!TextUtils.isEmpty(string) && !string.equals(".")) {
            return Double.parseDouble(string);
        } else {
            return null;
        }
    }
}
