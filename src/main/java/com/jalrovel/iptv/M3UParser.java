/*
 * Reads M3U playlist text line by line into channels plus a list of guide URLs. An #EXTINF line
 * stores a pending name and attributes. The next line that is neither a directive nor a comment is
 * taken as that entry's stream URL and turns them into a Channel. Guide URLs from the #EXTM3U
 * header, EPG directives and per-entry attributes are merged into one comma-separated list without
 * duplicates. A #EXTGRP line sets the group for the following entry only.
 */
package com.jalrovel.iptv;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3UParser {
    public static class Result {
        public final ArrayList<Channel> channels = new ArrayList<>();
        /**
         * Guide URLs joined by commas in first-seen order; empty when none were found.
         */
        public String epgUrl = "";
    }

    /**
     * Matches key=value pairs whose value is double-quoted, single-quoted, or bare up to
     * whitespace or a comma; value picks whichever of the three alternatives matched.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))");

    public static Result parsePlaylist(String content) {
        Result result = new Result();
        if (content == null) return result;
        String text = content.replace("\\r", "");
        String name = null;
        String group = "", logo = "", tvgId = "", subtitleUrl = "";
        String nextGroup = "";
        for (String raw : text.split("\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTM3U")) {
                Matcher m = ATTR.matcher(line);
                while (m.find()) {
                    String key = m.group(1), value = value(m);
                    if (isEpgKey(key)) appendEpg(result, value);
                }
                continue;
            }
            if (line.startsWith("#EXT-X-TVG-URL") || line.startsWith("#EXT-X-EPG-URL") || line.startsWith("#EXT-X-EPG:")) {
                // The value starts after whichever of '=' or ':' comes first, so the directive's
                // own separator wins over the colon inside a URL scheme.
                int idx = line.indexOf('='), colon = line.indexOf(':');
                if (idx < 0 || (colon >= 0 && colon < idx)) idx = colon;
                if (idx >= 0) appendEpg(result, stripQuotes(line.substring(idx + 1).trim()));
                continue;
            }
            if (line.startsWith("#EXTGRP:")) {
                // 8 is the length of "#EXTGRP:".
                nextGroup = line.substring(8).trim();
                continue;
            }
            if (line.startsWith("#EXTINF")) {
                int comma = line.indexOf(',');
                // The name is the text after the first comma; without a comma it defaults to
                // "Canal".
                name = comma >= 0 ? line.substring(comma + 1).trim() : "Canal";
                // The group starts from a preceding #EXTGRP and is replaced by a group-title
                // attribute; the other fields are reset so nothing carries over from the previous
                // entry.
                group = nextGroup; nextGroup = ""; logo = ""; tvgId = ""; subtitleUrl = "";
                String attrTvgName = "";
                Matcher m = ATTR.matcher(line);
                while (m.find()) {
                    String key = m.group(1), value = value(m);
                    if ("group-title".equalsIgnoreCase(key)) group = value;
                    else if ("tvg-logo".equalsIgnoreCase(key)) logo = value;
                    else if ("tvg-id".equalsIgnoreCase(key) || "channel-id".equalsIgnoreCase(key) || "epg-id".equalsIgnoreCase(key)) tvgId = value;
                    else if ("tvg-name".equalsIgnoreCase(key)) attrTvgName = value;
                    else if ("subtitle".equalsIgnoreCase(key) || "subtitles".equalsIgnoreCase(key) || "subtitle-url".equalsIgnoreCase(key) || "subtitles-url".equalsIgnoreCase(key) || "tvg-subtitle".equalsIgnoreCase(key)) subtitleUrl = value;
                    if (isEpgKey(key)) appendEpg(result, value);
                }
                // tvg-name fills in the name when the display text is empty or the "Canal"
                // default, and stands in as the guide id when no id attribute was given.
                if ((name == null || name.isEmpty() || "Canal".equalsIgnoreCase(name)) && !attrTvgName.isEmpty()) name = attrTvgName;
                if (tvgId.isEmpty() && !attrTvgName.isEmpty()) tvgId = attrTvgName;
                continue;
            }
            // Other directives are skipped without clearing the pending name, so they may sit
            // between #EXTINF and its URL.
            if (line.startsWith("#")) continue;
            // A URL with no pending #EXTINF is ignored, and clearing name afterwards means one
            // #EXTINF yields at most one channel.
            if (name != null) {
                String detectedCategory = category(name, group, line);
                result.channels.add(new Channel(name, line, group, logo, tvgId, subtitleUrl, detectedCategory));
                name = null;
            }
        }
        return result;
    }

    private static String value(Matcher m) {
        int groupIndex;
        if (m.group(2) != null) groupIndex = 2;
        else if (m.group(3) != null) groupIndex = 3;
        else groupIndex = 4;
        return m.group(groupIndex);
    }

    private static String stripQuotes(String s) {
        // Removes at most one double quote at each end.
        return s == null ? "" : s.replaceAll("^\\\"|\\\"$", "").trim();
    }

    private static String category(String name, String group, String url) {
        String hay = (name + " " + group + " " + url).toLowerCase(Locale.ROOT);
        // Series is tested first, so text matching both lists, such as a group "Movie Series",
        // counts as SERIES; word boundaries keep "serieshd" from matching.
        if (hay.matches(".*(\\bseries\\b|\\bserie\\b|\\btv show\\b|\\bshows\\b|/series/|/episode/|/episodes/).*")) return "SERIES";
        if (hay.matches(".*(\\bmovie\\b|\\bmovies\\b|\\bfilm\\b|\\bfilms\\b|\\bpelicula\\b|\\bpeliculas\\b|\\bvod\\b|/movie/|/movies/|/vod/).*")) return "MOVIES";
        return "LIVE TV";
    }

    private static boolean isEpgKey(String key) {
        return key != null && ("url-tvg".equalsIgnoreCase(key) || "x-tvg-url".equalsIgnoreCase(key) || "tvg-url".equalsIgnoreCase(key) || "epg-url".equalsIgnoreCase(key) || "epg_url".equalsIgnoreCase(key) || "x-epg-url".equalsIgnoreCase(key) || "epg".equalsIgnoreCase(key) || "epg-url1".equalsIgnoreCase(key) || "epg-url2".equalsIgnoreCase(key));
    }

    private static void appendEpg(Result r, String value) {
        if (value == null) return;
        String clean = value.trim(); if (clean.isEmpty()) return;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        // With epgUrl "a.xml" and a value of "b.xml; a.xml", the set ends as a.xml then b.xml and
        // is stored as "a.xml,b.xml".
        for (String old : r.epgUrl.split("[,;]")) if (!old.trim().isEmpty()) seen.add(old.trim());
        for (String next : clean.split("[,;]")) if (!next.trim().isEmpty()) seen.add(next.trim());
        r.epgUrl = String.join(",", seen);
    }

    /**
     * Shortcut that returns the channels and drops the guide URLs.
     */
    public static ArrayList<Channel> parse(String content) { return parsePlaylist(content).channels; }
}
