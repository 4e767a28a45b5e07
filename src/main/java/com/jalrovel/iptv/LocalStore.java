/*
 * Wraps one private SharedPreferences file holding the playlist text, guide URL, expiry time,
 * status, pairing URL, device mode and favourite set. Every save goes through apply, which updates
 * memory at once and writes to disk in the background. Getters return defaults when a key was
 * never set: an empty string, 0, or "trial" for status.
 */
package com.jalrovel.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class LocalStore {
    private static final String PREFS = "iptv_local";
    private final SharedPreferences p;

    public LocalStore(Context c) {
        p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void savePlaylist(String text) {
        p.edit().putString("playlist", text).apply();
    }

    public String playlist() {
        return p.getString("playlist", "");
    }

    public void saveEpgUrl(String url) {
        p.edit().putString("epg_url", url == null ? "" : url).apply();
    }

    public String epgUrl() {
        return p.getString("epg_url", "");
    }

    public void saveExpiresAt(long millis) {
        p.edit().putLong("expires_at", millis).apply();
    }

    public long expiresAt() {
        return p.getLong("expires_at", 0L);
    }

    public void saveStatus(String status) {
        p.edit().putString("status", status).apply();
    }

    public String status() {
        return p.getString("status", "trial");
    }

    public void savePairingUrl(String url) {
        p.edit().putString("pairing_url", url).apply();
    }

    public String pairingUrl() {
        return p.getString("pairing_url", "");
    }

    public void saveDeviceMode(String mode) {
        p.edit().putString("device_mode", mode == null ? "" : mode).apply();
    }

    public String deviceMode() {
        return p.getString("device_mode", "");
    }

    public Set<String> favorites() {
        // The set returned by getStringSet must not be modified, so callers get a copy they may
        // change freely.
        return new HashSet<>(p.getStringSet("favorites", new HashSet<>()));
    }

    public void setFavorites(Set<String> values) {
        p.edit().putStringSet("favorites", new HashSet<>(values)).apply();
    }

    public void clearPlaylist() {
        // Only the playlist and guide URL are removed; status, expiry, pairing URL, device mode
        // and favourites stay.
        p.edit().remove("playlist").remove("epg_url").apply();
    }
}
