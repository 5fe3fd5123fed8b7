/*
 * Base64 helpers over android.util.Base64; encode emits one line without breaks, and decode uses
 * the default flags.
 */
package com.zalrevio.plugin.security;

import android.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
