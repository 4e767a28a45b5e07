package com.jalrovel.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

/**
 * The id that names this device to the server and on screen, written like a MAC address
 * ("A1:B2:C3:D4:E5:F6").
 */
public final class DeviceIdentity {
    private DeviceIdentity() {}

    /**
     * Built from the first 12 hex digits of Android's ANDROID_ID, so it stays the same while
     * Android keeps that id. Without one, a random id is made once and kept in private
     * preferences, so it still survives restarts.
     */
    public static String stableId(Context c) {
        String hex = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        hex = hex == null ? "" : hex.replaceAll("[^0-9a-fA-F]", "");
        if (hex.length() < 12) {
            SharedPreferences p = c.getSharedPreferences("device_identity", Context.MODE_PRIVATE);
            hex = p.getString("fallback_id", "");
            if (hex.isEmpty()) {
                hex = UUID.randomUUID().toString().replace("-", "");
                p.edit().putString("fallback_id", hex).apply();
            }
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (out.length() > 0) out.append(':');
            out.append(hex, i, i + 2);
        }
        return out.toString().toUpperCase(Locale.ROOT);
    }
}
