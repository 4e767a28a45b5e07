/*
 * Static one-entry cache that keeps the last parsed playlist together with the hashCode of its
 * source text. get returns it only when the given text has the same hash, otherwise null, and
 * clear empties the cache.
 */
package com.jalrovel.iptv;

public final class PlaylistCache {
    private PlaylistCache() {}

    private static volatile int contentHash;
    private static volatile M3UParser.Result current;

    public static void put(String content, M3UParser.Result result) {
        contentHash = content == null ? 0 : content.hashCode();
        current = result;
    }

    public static M3UParser.Result get(String content) {
        int h = content == null ? 0 : content.hashCode();
        M3UParser.Result r = current;
        if (r == null || contentHash != h) return null;
        return r;
    }

    public static void clear() {
        current = null;
        contentHash = 0;
    }
}
