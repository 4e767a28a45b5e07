package com.jalrovel.iptv;

import static com.jalrovel.iptv.TestSupport.clickDialog;
import static com.jalrovel.iptv.TestSupport.dialog;
import static com.jalrovel.iptv.TestSupport.dialogMessage;
import static com.jalrovel.iptv.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServer;

/** A tall screen, so that every row of the test playlist is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h1200dp")
public class MainActivityTest {
    /** Three live channels, one movie and one series, in three groups. */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"la1\" group-title=\"Noticias\",La 1\nhttp://127.0.0.1:1/live/la1.ts\n"
            + "#EXTINF:-1 group-title=\"Deportes\",Deportes\nhttp://127.0.0.1:1/live/dep.ts\n"
            + "#EXTINF:-1 group-title=\"Cine\",Alien\nhttp://127.0.0.1:1/movie/u/p/1.mp4\n"
            + "#EXTINF:-1 group-title=\"Series\",Breaking Bad\nhttp://127.0.0.1:1/series/u/p/2.mkv\n"
            + "#EXTINF:-1 group-title=\"Noticias\",Canal 24\nhttp://127.0.0.1:1/live/24h.ts\n";

    private LocalStore store;
    private VendorServer server;

    @Before public void setUp() {
        PlaylistCache.clear();
        TestSupport.serverDown();
        store = new LocalStore(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() {
        if (server != null) server.stop();
    }

    private void startServer(File apk, String versionName, int versionCode) throws Exception {
        server = new VendorServer(0, apk, versionName, versionCode);
        System.setProperty("iptv.server", "http://127.0.0.1:" + server.port());
    }

    private MainActivity start(String mode) {
        store.saveDeviceMode(mode);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts against the stand-in and waits for its refusal, so that its dialog comes before the next one. */
    private MainActivity startRefused() {
        MainActivity a = start("MOBILE");
        waitUntil(() -> dialogMessage().startsWith("Tu periodo de prueba"));
        return a;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.channelList);
        waitUntil(() -> list.getAdapter() == null || list.getChildCount() == list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.channelName)).getText().toString());
        return names;
    }

    private static View row(MainActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.channelList);
        return list.getChildAt(rows(a).indexOf(name));
    }

    private static String started(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? "" : i.getAction() + " " + (i.getData() != null ? i.getData() : i.getComponent().getShortClassName());
    }

    @Test public void listsTheStoredPlaylistOrShowsTheEmptyText() throws Exception {
        MainActivity empty = start("MOBILE");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyText).getVisibility());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.channelList)).getChildCount());

        TestSupport.Files logos = new TestSupport.Files();
        logos.paths.put("/la1.png", Files.readAllBytes(new File("src/main/res/mipmap/ic_launcher.png").toPath()));
        store.savePlaylist(PLAYLIST.replace("tvg-id=\"la1\"", "tvg-logo=\"" + logos.url("/la1.png") + "\""));
        MainActivity a = start("MOBILE");
        waitUntil(() -> text(a, R.id.listTitle).equals("Mi lista · 5"));
        assertEquals(List.of("La 1", "Deportes", "Alien", "Breaking Bad", "Canal 24"), rows(a));
        assertEquals("Noticias", ((TextView) row(a, "La 1").findViewById(R.id.channelGroup)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.emptyText).getVisibility());
        waitUntil(() -> ((ImageView) row(a, "La 1").findViewById(R.id.channelLogo)).getDrawable() != null);
        assertNull(((ImageView) row(a, "Deportes").findViewById(R.id.channelLogo)).getDrawable());
        logos.stop();
    }

    @Test public void failedSyncKeepsTheCachedListAndRegistersWithTheServer() throws Exception {
        store.savePlaylist(PLAYLIST);
        MainActivity a = start("MOBILE");
        waitUntil(() -> "No se pudo actualizar desde el servidor".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, rows(a).size());
        ShadowToast.reset();
        a.findViewById(R.id.refreshButton).performClick();
        waitUntil(() -> "No se pudo actualizar desde el servidor".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, rows(a).size());

        startServer(null, "", 0);
        start("MOBILE");
        String id = DeviceIdentity.stableId(RuntimeEnvironment.getApplication());
        waitUntil(() -> "0.6.13-lite".equals(server.devices.get(id)));
        waitUntil(() -> store.status().equals("expired"));
        // A refused status stops the sync before the playlist and the ping.
        assertTrue(server.pings.isEmpty());
    }

    @Test public void refusedLicenceClearsThePlaylistAndOffersActivation() throws Exception {
        startServer(null, "", 0);
        store.savePlaylist(PLAYLIST);
        MainActivity a = startRefused();
        assertEquals("", store.playlist());
        assertEquals("Tu prueba ha terminado. Pulsa ACTIVAR para continuar.", text(a, R.id.emptyText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activateButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.uploadButton).getVisibility());
        String id = Uri.encode(DeviceIdentity.stableId(a));
        String activation = Intent.ACTION_VIEW + " https://player.iptv-vendor.example/activate.php?device_id=" + id + "&mac=" + id;
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activation, started(a));
        a.findViewById(R.id.activateButton).performClick();
        assertEquals(activation, started(a));

        // A stored expiry in the past hides the cached list even while the server is down.
        server.stop();
        server = null;
        TestSupport.serverDown();
        store.savePlaylist(PLAYLIST);
        store.saveStatus("trial");
        store.saveExpiresAt(System.currentTimeMillis() - 1000);
        MainActivity b = start("MOBILE");
        waitUntil(() -> "No se pudo actualizar desde el servidor".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows(b).isEmpty());
        assertEquals(View.VISIBLE, b.findViewById(R.id.activateButton).getVisibility());
    }

    @Test public void statusDatesAndTrialExpiryAreRead() throws Exception {
        TestSupport.Files fake = new TestSupport.Files();
        System.setProperty("iptv.server", fake.url(""));
        String[][] answers = {
                {"{\"status\":\"active\",\"expires_at\":\"2020-01-01 00:00:00\"}", "date"},
                {"{\"status\":\"active\",\"expires_at\":\"1577836800000\"}", "1577836800000"},
                {"{\"status\":\"TRIAL\",\"expires_at\":\"4102444800000\",\"trial_expires_at\":\"1577836800000\"}", "1577836800000"},
        };
        try {
            for (String[] answer : answers) {
                fake.paths.put("/api/status.php", answer[0].getBytes());
                store.savePlaylist(PLAYLIST);
                store.saveExpiresAt(0);
                start("MOBILE");
                waitUntil(() -> store.playlist().isEmpty());
                long expiry = store.expiresAt();
                if (answer[1].equals("date")) assertTrue(expiry > 1577750400000L && expiry < 1577923200000L);
                else assertEquals(Long.parseLong(answer[1]), expiry);
            }
        } finally {
            fake.stop();
        }
    }

    @Test public void uploadButtonOpensThePairingPage() {
        MainActivity a = start("MOBILE");
        a.findViewById(R.id.uploadButton).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://player.iptv-vendor.example/upload-my-list.php?device_id=" + Uri.encode(DeviceIdentity.stableId(a)), started(a));
    }

    @Test public void firstStartAsksTheDeviceTypeAndInfoShowsIt() throws Exception {
        MainActivity a = start("");
        assertEquals("Selecciona cómo utilizas IPTV PRO PLAYER.", dialogMessage());
        assertFalse(shadowOf(dialog()).isCancelable());
        startServer(null, "", 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("TV", DeviceMode.get(a));
        String id = DeviceIdentity.stableId(a);
        waitUntil(() -> "TV".equals(server.pings.get(id)));
        assertEquals("MAC: " + id, text(a, R.id.deviceText));
        assertEquals(id, DeviceIdentity.stableId(a));

        a.findViewById(R.id.infoButton).performClick();
        assertEquals("IPTV PRO PLAYER\n\nVersión: 0.6.13-lite\n\nEstado: Conectando con el servidor…\n\nMAC / ID del dispositivo:\n" + id
                + "\n\nModo: TV\n\nEste identificador se utiliza para conservar la activación cuando Android lo mantiene estable.", dialogMessage());
    }

    @Test public void deviceIdIsAndroidIdWrittenAsAMac() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MainActivity a = start("MOBILE");
        assertEquals("MAC: 01:23:45:67:89:AB", text(a, R.id.deviceText));
    }

    @Test public void filtersSortAndFavourites() {
        store.savePlaylist(PLAYLIST);
        MainActivity a = start("MOBILE");
        waitUntil(() -> rows(a).size() == 5);
        a.findViewById(R.id.catMovies).performClick();
        assertEquals(List.of("Alien"), rows(a));
        a.findViewById(R.id.catSeries).performClick();
        assertEquals(List.of("Breaking Bad"), rows(a));
        a.findViewById(R.id.catLive).performClick();
        assertEquals(List.of("La 1", "Deportes", "Canal 24"), rows(a));

        Spinner groups = a.findViewById(R.id.groupSpinner);
        assertEquals("Noticias", groups.getItemAtPosition(1));
        groups.setSelection(1);
        waitUntil(() -> rows(a).equals(List.of("La 1", "Canal 24")));
        Button sort = a.findViewById(R.id.sortButton);
        sort.performClick();
        assertEquals("A-Z", sort.getText().toString());
        assertEquals(List.of("Canal 24", "La 1"), rows(a));
        sort.performClick();
        assertEquals("Z-A", sort.getText().toString());
        assertEquals(List.of("La 1", "Canal 24"), rows(a));
        sort.performClick();
        assertEquals("ORDEN", sort.getText().toString());

        row(a, "Canal 24").findViewById(R.id.favoriteButton).performClick();
        assertEquals("★", ((Button) row(a, "Canal 24").findViewById(R.id.favoriteButton)).getText().toString());
        assertEquals("☆", ((Button) row(a, "La 1").findViewById(R.id.favoriteButton)).getText().toString());
        ((CheckBox) a.findViewById(R.id.favoritesOnly)).setChecked(true);
        assertEquals(List.of("Canal 24"), rows(a));
        groups.setSelection(0);
        a.findViewById(R.id.catFavorites).performClick();
        waitUntil(() -> rows(a).equals(List.of("Canal 24")));

        // The favourite survives a restart; in TV mode the first row takes the focus.
        MainActivity b = start("TV");
        waitUntil(() -> rows(b).size() == 5);
        assertEquals("★", ((Button) row(b, "Canal 24").findViewById(R.id.favoriteButton)).getText().toString());
        waitUntil(() -> row(b, "La 1").isFocused());
        row(b, "Alien").performClick();
        Intent play = shadowOf(b).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/movie/u/p/1.mp4", play.getStringExtra("url"));
        assertEquals("MOVIES", play.getStringExtra("category"));
    }

    @Test public void updateCheckTellsWhetherAVersionIsNewer() throws Exception {
        String[][] offers = {{null, "", "0"}, {"apk", "0.6.13-lite", "16"}, {"apk", "0.7.0", "17"}};
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), "not an android package".getBytes());
        for (String[] offer : offers) {
            startServer(offer[0] == null ? null : apk, offer[1], Integer.parseInt(offer[2]));
            MainActivity a = startRefused();
            a.findViewById(R.id.infoButton).performClick();
            clickDialog(DialogInterface.BUTTON_NEUTRAL);
            waitUntil(() -> dialogMessage().startsWith("La aplicación ya está actualizada.") || dialogMessage().startsWith("Nueva versión disponible"));
            assertEquals(offer[1].equals("0.7.0"), dialogMessage().equals("Nueva versión disponible: 0.7.0"));
            server.stop();
        }
    }

    @Test public void updateIsDownloadedAndRejectedWhenNotSignedLikeTheApp() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), "not an android package".getBytes());
        startServer(apk, "0.7.0", 17);
        MainActivity a = startRefused();
        a.findViewById(R.id.infoButton).performClick();
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> dialogMessage().equals("Nueva versión disponible: 0.7.0"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "No se pudo descargar la actualización.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.downloads.get());
        assertFalse(new File(a.getCacheDir(), "updates/Vendor-IPTV-0.7.0.apk").exists());
        assertEquals("content://com.jalrovel.iptv.fileprovider/updates/x.apk",
                FileProvider.getUriForFile(a, "com.jalrovel.iptv.fileprovider", new File(a.getCacheDir(), "updates/x.apk")).toString());
    }
}
