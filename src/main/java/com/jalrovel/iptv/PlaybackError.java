/*
 * Pairs an error category with its raw text, storing null text as an empty string so that raw is
 * never null.
 */
package com.jalrovel.iptv;

public final class PlaybackError {
    public enum Type {
        DECODER,
        FORMAT,
        NETWORK,
        TIMEOUT,
        SOURCE,
        UNKNOWN
    }

    public final Type type;
    public final String raw;

    public PlaybackError(Type type, String raw) {
        this.type = type;
        this.raw = raw == null ? "" : raw;
    }
}
