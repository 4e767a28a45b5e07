/*
 * Streams an XMLTV guide through a pull parser and returns the programmes that fall near the
 * present, each tagged with its channel's display name. parse walks start and end tags once. It
 * fills per-element scratch variables and commits a channel or programme when that element's end
 * tag arrives. Programmes go into a pending list and get their names patched in a second pass, so
 * the order of channels within the file does not matter. fetch downloads a guide over HTTP,
 * chooses plain or gzip decoding, and hands the stream to parse. Channel ids on both sides are
 * compared only after normalize.
 */
package com.jalrovel.iptv;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

public final class EpgParser {

    /**
     * A programme is kept only when both its start and its stop parse and its interval overlaps
     * the window from six hours ago to two days ahead. For example, a show that ended seven hours
     * ago or begins in 49 hours is dropped, while one that started yesterday and is still running
     * stays.
     */
    public static ArrayList<EpgProgram> parse(InputStream in) throws Exception {
        ArrayList<EpgProgram> out = new ArrayList<>();
        ArrayList<EpgProgram> pending = new ArrayList<>();
        Map<String, String> channels = new HashMap<>();
        long now = System.currentTimeMillis();
        long sixHoursAgo = now - 6L * 60L * 60L * 1000L;
        long twoDaysAhead = now + 2L * 24L * 60L * 60L * 1000L;

        XmlPullParser x = Xml.newPullParser();
        x.setInput(in, null);

        // Scratch state for the element being read; it is reset at each channel or programme start
        // tag so values do not carry over from the previous element.
        String channelId = "";
        String channelName = "";
        String programChannel = "";
        String start = "";
        String end = "";
        String title = "";
        String desc = "";
        boolean inChannel = false;
        boolean inProgram = false;

        for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e == XmlPullParser.START_TAG) {
                String tag = x.getName();
                if ("channel".equalsIgnoreCase(tag)) {
                    inChannel = true;
                    channelId = val(x.getAttributeValue(null, "id"));
                    channelName = "";
                } else if (inChannel && "display-name".equalsIgnoreCase(tag)) {
                    // nextText consumes the text and leaves the parser on the matching end tag,
                    // which the loop's next call then steps past; only the first non-empty display
                    // name is kept.
                    String name = val(x.nextText());
                    if (channelName.isEmpty() && !name.isEmpty()) channelName = name;
                } else if ("programme".equalsIgnoreCase(tag)) {
                    inProgram = true;
                    programChannel = val(x.getAttributeValue(null, "channel"));
                    start = val(x.getAttributeValue(null, "start"));
                    end = val(x.getAttributeValue(null, "stop"));
                    title = "";
                    desc = "";
                } else if (inProgram && "title".equalsIgnoreCase(tag)) {
                    String t = val(x.nextText());
                    // When title or desc repeats inside one programme, the first non-empty text
                    // wins.
                    if (title.isEmpty()) title = t;
                } else if (inProgram && "desc".equalsIgnoreCase(tag)) {
                    String d = val(x.nextText());
                    if (desc.isEmpty()) desc = d;
                }
            } else if (e == XmlPullParser.END_TAG) {
                String tag = x.getName();
                if ("channel".equalsIgnoreCase(tag)) {
                    // Channels without an id are not recorded, and a repeated id overwrites the
                    // earlier name; "Canal-1.HD" is stored under the key "canal1hd".
                    if (!channelId.isEmpty()) channels.put(normalize(channelId), channelName);
                    inChannel = false;
                } else if ("programme".equalsIgnoreCase(tag)) {
                    long s = parseDate(start);
                    long en = parseDate(end);
                    // parseDate returns 0 on failure, so s > 0 rejects an unreadable start and en
                    // > s rejects an unreadable or zero-length stop.
                    if (s > 0 && en > s && en >= sixHoursAgo && s <= twoDaysAhead) {
                        // This lookup yields null when the matching channel element has not been
                        // read yet.
                        pending.add(new EpgProgram(programChannel, channels.get(normalize(programChannel)), title, desc, s, en));
                    }
                    inProgram = false;
                }
            }
        }

        // If some providers put <channel> after <programme>, resolve names after the full XML is read.
        for (EpgProgram p : pending) {
            // Names are filled in now that every channel element has been seen; a channel whose
            // display name was empty still gives an empty name.
            if ((p.channelName == null || p.channelName.trim().isEmpty()) && p.channelId != null) {
                p.channelName = channels.get(normalize(p.channelId));
            }
            // Programmes with no title text get this placeholder.
            if (p.title == null || p.title.trim().isEmpty()) p.title = "Programa";
            out.add(p);
        }
        return out;
    }

    /**
     * Fetches one guide URL, plain or gzip, and parses it; a failed request or a guide without
     * programmes throws. PlayerActivity's banner and EpgActivity both load guides through it.
     */
    public static ArrayList<EpgProgram> fetch(String target) throws Exception {
        HttpURLConnection c = null;
        try {
            URL url = new URL(target);
            c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "IBBA-Pro-IPTV-Player/0.6.9");
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setRequestProperty("Accept", "application/xml,text/xml,application/xml+gzip,*/*");
            int code = c.getResponseCode();
            // Any status outside 2xx aborts before the body is read; redirects were already
            // followed by this point.
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            String encoding = c.getHeaderField("Content-Encoding");
            BufferedInputStream raw = new BufferedInputStream(c.getInputStream());
            // && binds tighter than ||, so the stream is treated as gzip if either the
            // Content-Encoding header says gzip or the URL contains ".gz".
            boolean gzip = encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip") || target.toLowerCase(Locale.ROOT).contains(".gz");
            if (!gzip) {
                // Detect gzip by its magic bytes when the server does not say so
                raw.mark(2);
                // mark(2) lets reset rewind the two peeked bytes so the parser still sees the
                // whole stream; on an empty body read returns -1 and the stream is treated as
                // plain.
                int b1 = raw.read();
                int b2 = raw.read();
                raw.reset();
                gzip = b1 == 0x1f && b2 == 0x8b;
            }
            // Closing the decoder stream also closes raw; the connection itself is released in
            // finally.
            try (InputStream in = gzip ? new GZIPInputStream(raw) : raw) {
                ArrayList<EpgProgram> parsed = EpgParser.parse(in);
                if (parsed == null || parsed.isEmpty()) throw new IllegalStateException("EPG sin programas");
                return parsed;
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String val(String s) {
        return s == null ? "" : s.trim();
    }

    private static String normalize(String s) {
        // Lower-cases the id and strips every non-alphanumeric run, so "Canal-1.HD" and "canal 1
        // hd" both map to "canal1hd".
        return val(s).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    private static long parseDate(String raw) {
        // Drops a byte-order mark before the empty check.
        String s = val(raw).replace("\ufeff", "");
        if (s.isEmpty()) return 0L;

        // XMLTV dates vary between providers; several formats are tried with strict (non-lenient) parsing.
        try {
            String[] parts = s.split("\\s+");
            String dt = parts.length > 0 ? parts[0] : s;
            String tz = parts.length > 1 ? parts[1] : "";
            // The XMLTV form is a yyyyMMddHHmmss stamp, cut to 14 digits, followed by an optional
            // zone after whitespace. Z, UTC and GMT become +0000, and "+01:00" becomes "+0100". A
            // missing or unrecognised zone falls back to the device's current offset.
            if (dt.length() >= 14) {
                dt = dt.substring(0, 14);
                if (tz.equalsIgnoreCase("Z") || tz.equalsIgnoreCase("UTC") || tz.equalsIgnoreCase("GMT")) tz = "+0000";
                else if (tz.matches("[+-]\\d{2}:\\d{2}")) tz = tz.replace(":", "");
                else if (!tz.matches("[+-]\\d{4}")) tz = new SimpleDateFormat("Z", Locale.US).format(new Date());
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
                f.setLenient(false);
                return f.parse(dt + " " + tz).getTime();
            }
        } catch (Exception ignored) {}

        try {
            // This second attempt handles dash-separated stamps: a trailing Z becomes +0000 and a
            // colon offset is collapsed, so "+02:00" ends as "+0200". The three patterns are then
            // tried in order, and the first that parses strictly wins.
            String z = s;
            if (z.endsWith("Z")) z = z.substring(0, z.length() - 1) + "+0000";
            if (z.matches(".*[+-]\\d{2}:\\d{2}$")) z = z.substring(0, z.length() - 3) + z.substring(z.length() - 2);
            String[] patterns = new String[]{"yyyy-MM-dd'T'HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm Z"};
            for (String pattern : patterns) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                    f.setLenient(false);
                    return f.parse(z).getTime();
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        // 0 tells the caller that no format matched.
        return 0L;
    }
}
