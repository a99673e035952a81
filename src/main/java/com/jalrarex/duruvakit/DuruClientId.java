/*
 * Provides a per-install client identifier kept in its own SharedPreferences file. get returns the
 * stored value when it matches the pattern "dvm_" followed by 32 lowercase hex digits. Otherwise
 * it makes a new value from 16 SecureRandom bytes and stores it, so a missing or corrupted value
 * is replaced on the next call. A null context yields "".
 */
package com.jalrarex.duruvakit;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class DuruClientId {

    private static final String PREFS = "duruvakit_client";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String PREFIX = "dvm_";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DuruClientId() {}

    public static String get(Context c) {
        if (c == null) return "";
        SharedPreferences p = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String v = p.getString(KEY_CLIENT_ID, "");
        if (isValid(v)) return v;
        v = PREFIX + randomHex(16);
        // The new id is returned at once while apply() writes it in the background.
        p.edit().putString(KEY_CLIENT_ID, v).apply();
        return v;
    }

    public static boolean isValid(String v) {
        return v != null && v.matches("^dvm_[a-f0-9]{32}$");
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        // x & 255 turns the signed byte into 0 to 255, so %02x always gives two digits: byte -1
        // becomes "ff". Sixteen bytes give the 32 characters that isValid expects.
        for (byte x : b) sb.append(String.format("%02x", x & 255));
        return sb.toString();
    }
}
