/*
 * Keeps one random client identifier per install in private SharedPreferences, creating it on
 * first use or whenever the stored value does not match "dvm_" followed by 32 lowercase hex
 * digits.
 */
package com.example.namazwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class DuruClientId {
    private static final String PREFS = "duruvakit_client";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String PREFIX = "dvm_";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DuruClientId() {
    }

    public static String get(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString(KEY_CLIENT_ID, "");
        if (isValid(existing)) return existing;

        String generated = PREFIX + randomHex(16);
        // apply writes asynchronously; the new value is returned right away without waiting for
        // the write.
        prefs.edit().putString(KEY_CLIENT_ID, generated).apply();
        return generated;
    }

    public static boolean isValid(String value) {
        if (value == null) return false;
        return value.matches("^dvm_[a-f0-9]{32}$");
    }

    private static String randomHex(int byteCount) {
        byte[] b = new byte[byteCount];
        RANDOM.nextBytes(b);
        StringBuilder out = new StringBuilder(byteCount * 2);
        for (byte item : b) {
            // Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1 prints as
            // "ff"; 16 bytes give exactly the 32 digits isValid requires.
            out.append(String.format("%02x", item & 0xff));
        }
        return out.toString();
    }
}
