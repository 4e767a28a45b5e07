package com.jalrovel.iptv;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derives a guide URL from the playlist alone, without network work. Provider panels put the
 * account in their stream URLs (http://host:port/live/USER/PASS/ID.ts, also without live/ or with
 * movie/ or series/) and serve their XMLTV guide at xmltv.php on the same host.
 */
public final class EpgAutoResolver {
    private EpgAutoResolver() {}

    private static final Pattern PANEL_STREAM = Pattern.compile("^(https?://[^/\\s]+)/(?:(?:live|movie|series)/)?([^/\\s]+)/([^/\\s]+)/\\d+(?:\\.\\w+)?$");

    /**
     * Returns the guide URL of the first panel-style stream URL in the playlist, or "" when no
     * stream URL has that form.
     */
    public static String resolve(Context context, String playlistText) {
        if (playlistText == null) return "";
        for (String raw : playlistText.split("\\n")) {
            Matcher m = PANEL_STREAM.matcher(raw.trim());
            if (m.matches()) return m.group(1) + "/xmltv.php?username=" + m.group(2) + "&password=" + m.group(3);
        }
        return "";
    }
}
