/*
 * Checks rules that run with no screen: how FallbackPolicy classifies Media3 error names and picks
 * between retrying Media3 and a secondary engine, how M3UParser reads guide URLs, groups,
 * attributes and categories, and how EpgAutoResolver derives an xmltv guide URL from panel-style
 * stream URLs.
 */
package com.jalrovel.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The rules that the jobs rest on, outside any screen. */
public class RulesTest {
    @Test public void playbackErrorsAreClassifiedForRetryOrFallback() {
        // Each row pairs a code name with its expected type; DECODER and FORMAT go to the
        // secondary engine and every other type, UNKNOWN included, is retried on Media3, so the
        // two decisions are exact opposites for every row.
        String[][] cases = {
                {"ERROR_CODE_DECODER_INIT_FAILED", "DECODER"}, {"ERROR_CODE_DECODING_FAILED", "DECODER"},
                {"ERROR_CODE_PARSING_CONTAINER_MALFORMED", "FORMAT"}, {"ERROR_CODE_FORMAT_UNSUPPORTED", "FORMAT"},
                {"ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT", "TIMEOUT"}, {"ERROR_CODE_IO_BAD_HTTP_STATUS", "NETWORK"},
                {"ERROR_CODE_IO_FILE_NOT_FOUND", "NETWORK"}, {"SOURCE_ERROR", "SOURCE"}, {"ERROR_CODE_REMOTE_ERROR", "UNKNOWN"}, {null, "UNKNOWN"},
        };
        for (String[] c : cases) {
            PlaybackError e = FallbackPolicy.classify(c[0]);
            // The code is passed as the assertion message so a failure names the row.
            assertEquals(c[0], c[1], e.type.name());
            boolean decoderOrFormat = c[1].equals("DECODER") || c[1].equals("FORMAT");
            assertEquals(decoderOrFormat, FallbackPolicy.shouldUseSecondaryEngine(e));
            assertEquals(!decoderOrFormat, FallbackPolicy.shouldRetryMedia3(e));
        }
        // A null code still gives an error, with an empty raw text, while a null error is never
        // retried.
        assertEquals("", FallbackPolicy.classify(null).raw);
        assertFalse(FallbackPolicy.shouldRetryMedia3(null));
    }

    @Test public void playlistAttributesGroupsCategoriesAndGuides() {
        // The header lists guides in url-tvg, x-tvg-url separated by a semicolon, EXT-X-TVG-URL
        // and EXT-X-EPG-URL; the expected epgUrl joins them in that order with commas and keeps
        // a.xml only once.
        String text = "#EXTM3U url-tvg=\"http://a/g.xml\" x-tvg-url='http://b/g.xml;http://a/g.xml'\r\n"
                + "#EXT-X-TVG-URL:\"http://c/g.xml\"\n#EXT-X-EPG-URL:http://d/xmltv.php?username=u&password=p\n"
                + "#EXTGRP:Cine\n#EXTINF:-1 tvg-logo=http://l/1.png tvg-name='Alien' subtitles=\"http://s/1.vtt\",\n#EXTVLCOPT:x\nhttp://h/movie/u/p/1.mp4\nhttp://h/extra.ts\n"
                + "#EXTGRP:Ignored\n#EXTINF:-1 tvg-id=\"la1\" group-title=\"TV Shows\",La 1, HD\nhttp://h/la1.ts\n"
                + "#EXTINF:-1 group-title=\"News\",24h\nhttp://h/24.ts\n";
        M3UParser.Result r = M3UParser.parsePlaylist(text);
        assertEquals("http://a/g.xml,http://b/g.xml,http://c/g.xml,http://d/xmltv.php?username=u&password=p", r.epgUrl);
        // Three channels, so the bare second URL after the first entry does not become a channel
        // of its own.
        assertEquals(3, r.channels.size());
        Channel movie = r.channels.get(0);
        // With an empty title the name comes from tvg-name, which also gives epgId when there is
        // no tvg-id; the group comes from EXTGRP and the logo is read unquoted; its URL holds
        // /movie/ and it is expected as MOVIES.
        assertEquals("Alien|Cine|http://l/1.png|Alien|http://s/1.vtt|MOVIES|http://h/movie/u/p/1.mp4",
                String.join("|", movie.name, movie.group, movie.logo, movie.epgId, movie.subtitleUrl, movie.category, movie.url));
        Channel show = r.channels.get(1);
        // group-title wins over the EXTGRP line before it, the comma inside "La 1, HD" stays in
        // the name, and TV Shows is expected as SERIES.
        assertEquals("La 1, HD|TV Shows|la1|SERIES", String.join("|", show.name, show.group, show.epgId, show.category));
        assertEquals("LIVE TV", r.channels.get(2).category);

        // The key of a channel stays the same when the playlist is parsed again, and differs between channels.
        ArrayList<Channel> again = M3UParser.parse(text);
        // parse() gives the same channels as parsePlaylist() in list form, so their keys must
        // match index by index.
        for (int i = 0; i < 3; i++) assertEquals(r.channels.get(i).key(), again.get(i).key());
        assertFalse(r.channels.get(1).key().equals(r.channels.get(2).key()));
    }

    @Test public void panelStreamUrlsGiveTheirGuide() {
        // Scheme, host and port come from the stream URL and the username and password from the
        // two path segments before the stream id, with or without a live/ or series/ segment; the
        // cdn line does not fit and is skipped.
        assertEquals("http://p.tv:8080/xmltv.php?username=ann&password=s3cret",
                EpgAutoResolver.resolve(null, "#EXTM3U\n#EXTINF:-1,A\nhttp://cdn/a.m3u8\nhttp://p.tv:8080/live/ann/s3cret/101.ts\n"));
        assertEquals("https://p.tv/xmltv.php?username=bob&password=pw", EpgAutoResolver.resolve(null, "https://p.tv/bob/pw/7\n"));
        assertEquals("http://p.tv/xmltv.php?username=bob&password=pw", EpgAutoResolver.resolve(null, "http://p.tv/series/bob/pw/9.mkv\n"));
        // No line fits the panel shape, so the result is empty, as it is for null text.
        assertEquals("", EpgAutoResolver.resolve(null, "http://cdn/hls/a/b/index.m3u8\nhttp://cdn/a.ts\n"));
        assertTrue(EpgAutoResolver.resolve(null, null).isEmpty());
    }
}
