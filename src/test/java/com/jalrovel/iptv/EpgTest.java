package com.jalrovel.iptv;

import static com.jalrovel.iptv.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    private TestSupport.Files files;
    private LocalStore store;
    private final long now = System.currentTimeMillis();

    /** XMLTV time, e.g. "20240101120000 +0000", minutes from now. */
    private String at(int minutes) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(now + minutes * 60000L));
    }

    private String programme(String channel, int from, int to, String title) {
        return "<programme start=\"" + at(from) + "\" stop=\"" + at(to) + "\" channel=\"" + channel + "\"><title>" + title + "</title></programme>";
    }

    @Before public void setUp() throws Exception {
        PlaylistCache.clear();
        TestSupport.serverDown();
        store = new LocalStore(RuntimeEnvironment.getApplication());
        String guide = "<tv><channel id=\"la1.es\"><display-name>La 1 HD</display-name></channel>"
                + "<channel id=\"a3\"><display-name>Antena 3</display-name></channel>"
                + programme("la1.es", 30, 90, "El Tiempo") + programme("la1.es", -30, 30, "Telediario")
                + programme("a3", -10, 50, "Noticias 3") + "</tv>";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(guide.getBytes()); }
        files = new TestSupport.Files();
        files.paths.put("/guide.xml", guide.getBytes());
        files.paths.put("/guide.xml.gz", gz.toByteArray());
        files.paths.put("/xmltv.php", gz.toByteArray());
    }

    @After public void tearDown() {
        files.stop();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void guideScreenListsTheStoredGuideOrSaysWhyNot() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.epgButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        EpgActivity none = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        assertEquals("No hay guía EPG. La lista no indica ninguna (url-tvg).", text(none, R.id.epgEmpty));

        store.saveEpgUrl(files.url("/missing.xml"));
        EpgActivity failed = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        waitUntil(() -> text(failed, R.id.epgEmpty).equals("No se pudo cargar la guía EPG."));

        // The first source that loads wins; the gzip one is read by its name.
        store.saveEpgUrl(files.url("/missing.xml") + "," + files.url("/guide.xml.gz"));
        EpgActivity a = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.epgList);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(View.GONE, a.findViewById(R.id.epgEmpty).getVisibility());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("   La 1 HD   Telediario"));
        assertTrue(rows.get(1), rows.get(1).endsWith("   Antena 3   Noticias 3"));
        assertTrue(rows.get(2), rows.get(2).endsWith("   La 1 HD   El Tiempo"));
    }

    private PlayerActivity play(String playlist, String name, String url) {
        store.savePlaylist(playlist);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("name", name).putExtra("url", url).putExtra("epg_url", store.epgUrl());
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test public void playerBannerShowsNowAndNextForTheChannel() {
        String url = files.url("/la1.ts");
        PlayerActivity a = play("#EXTM3U url-tvg=\"" + files.url("/guide.xml") + "\"\n#EXTINF:-1 tvg-id=\"la1.es\",Primera\n" + url + "\n", "Primera", url);
        TextView banner = a.findViewById(R.id.epgBanner);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals("AHORA  " + f.format(new Date(now - 1800000)) + "–" + f.format(new Date(now + 1800000)) + "  Telediario   ·   SIGUIENTE  "
                + f.format(new Date(now + 1800000)) + "  El Tiempo", banner.getText().toString());
        assertEquals(files.url("/guide.xml"), store.epgUrl());
    }

    @Test public void bannerMatchesByNameAliasAndCountryAndResolvesPanelGuides() {
        // Only panel-style stream URLs: the guide URL comes from EpgAutoResolver and is kept.
        String a3 = files.url("/live/user/pass/7.ts");
        PlayerActivity a = play("#EXTM3U\n#EXTINF:-1,ES: Antena 3 FHD\n" + a3 + "\n#EXTINF:-1,Cuatro\n" + files.url("/live/user/pass/8.ts")
                + "\n#EXTINF:-1,Antena 30\n" + files.url("/live/user/pass/30.ts") + "\n", "ES: Antena 3 FHD", a3);
        waitUntil(() -> a.findViewById(R.id.epgBanner).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.epgBanner).startsWith("AHORA  "));
        assertTrue(text(a, R.id.epgBanner).endsWith("  Noticias 3"));
        assertEquals(files.url("/xmltv.php?username=user&password=pass"), store.epgUrl());

        String la1 = files.url("/la1.ts");
        PlayerActivity b = play("#EXTM3U\n#EXTINF:-1,1 La 1\n" + la1 + "\n", "1 La 1", la1);
        waitUntil(() -> b.findViewById(R.id.epgBanner).getVisibility() == View.VISIBLE);
        assertTrue(text(b, R.id.epgBanner).endsWith("SIGUIENTE  " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now + 1800000)) + "  El Tiempo"));

        // A channel the guide does not list gets no banner.
        a.findViewById(R.id.nextChannel).performClick();
        waitUntil(() -> text(a, R.id.playerTitle).equals("Cuatro"));
        assertEquals(View.GONE, a.findViewById(R.id.epgBanner).getVisibility());
        // Nor does one whose name only holds a guide channel's name.
        a.findViewById(R.id.nextChannel).performClick();
        waitUntil(() -> text(a, R.id.playerTitle).equals("Antena 30"));
        assertEquals(View.GONE, a.findViewById(R.id.epgBanner).getVisibility());
    }

    @Test public void parserReadsDateFormsWithinItsWindow() throws Exception {
        String xml = "<tv>"
                + "<programme start=\"20300101120000 +0100\" stop=\"20300101130000 +0100\" channel=\"x\"><title>Far</title></programme>"
                + programme("x", -420, -370, "Old") + programme("x", 3000, 3100, "Late")
                + "<programme start=\"" + at(-5) + "\" channel=\"x\"><title>NoStop</title></programme>"
                + "<programme start=\"" + iso(-5) + " Z\" stop=\"" + iso(55) + " +00:00\" channel=\"late.id\"><title> </title></programme>"
                + "<programme start=\"" + at(55).substring(0, 14) + " +01:00\" stop=\"" + at(5).substring(0, 14) + " UTC\" channel=\"x\"><title>A</title><title>B</title></programme>"
                + "<channel id=\"Late.ID\"><display-name></display-name><display-name>Late Channel</display-name></channel></tv>";
        ArrayList<EpgProgram> parsed = EpgParser.parse(new ByteArrayInputStream(xml.getBytes()));
        assertEquals(2, parsed.size());
        assertEquals("Programa", parsed.get(0).title);
        assertEquals("Late Channel", parsed.get(0).channelName);
        assertEquals(now / 1000 - 300, parsed.get(0).start / 1000, 60);
        assertEquals(now / 1000 + 3300, parsed.get(0).end / 1000, 60);
        assertEquals("A", parsed.get(1).title);
        assertEquals(now / 1000 - 300, parsed.get(1).start / 1000, 60);
        assertEquals(now / 1000 + 300, parsed.get(1).end / 1000, 60);
    }

    private String iso(int minutes) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(now + minutes * 60000L));
    }
}
