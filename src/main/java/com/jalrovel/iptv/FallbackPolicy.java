/*
 * Maps a Media3 error code string to a PlaybackError type by keyword, then decides per type
 * whether to retry Media3 or switch to the secondary engine. For the types classify returns, the
 * two decisions never overlap: DECODER and FORMAT switch engines, and the other four retry.
 */
package com.jalrovel.iptv;

public final class FallbackPolicy {
    private FallbackPolicy() {
    }

    public static PlaybackError classify(String media3ErrorCode) {
        // A null code becomes empty, matches no keyword and yields UNKNOWN; the original string,
        // null included, is kept in the result.
        String code = media3ErrorCode == null ? "" : media3ErrorCode.toUpperCase();
        if (code.contains("DECODER") || code.contains("DECODING")) return new PlaybackError(PlaybackError.Type.DECODER, media3ErrorCode);
        if (code.contains("PARSING") || code.contains("FORMAT") || code.contains("UNSUPPORTED")) return new PlaybackError(PlaybackError.Type.FORMAT, media3ErrorCode);
        // The checks run in order and the first hit wins, so
        // ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT is classed as TIMEOUT, not NETWORK.
        if (code.contains("TIMEOUT") || code.contains("TIMED_OUT")) return new PlaybackError(PlaybackError.Type.TIMEOUT, media3ErrorCode);
        if (code.contains("NETWORK") || code.contains("HTTP") || code.contains("IO")) return new PlaybackError(PlaybackError.Type.NETWORK, media3ErrorCode);
        if (code.contains("SOURCE")) return new PlaybackError(PlaybackError.Type.SOURCE, media3ErrorCode);
        return new PlaybackError(PlaybackError.Type.UNKNOWN, media3ErrorCode);
    }

    /** Media3 remains preferred. Secondary engine is only a decoder/format fallback. */
    public static boolean shouldUseSecondaryEngine(PlaybackError error) {
        if (error == null) return false;
        switch (error.type) {
            case DECODER:
            case FORMAT:
                return true;
            default:
                return false;
        }
    }

    public static boolean shouldRetryMedia3(PlaybackError error) {
        if (error == null) return false;
        switch (error.type) {
            case NETWORK:
            case TIMEOUT:
            case SOURCE:
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }
}
