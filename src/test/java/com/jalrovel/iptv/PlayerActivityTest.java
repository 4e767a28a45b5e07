/*
 * Drives PlayerActivity under Robolectric against media served by a local TestSupport.Files
 * server, checking playback controls, channel zapping by button and remote key, the aspect and
 * track choosers, and how failing streams are handled. setUp clears static caches, sends the app's
 * own server calls to a dead port, serves four channels' content and saves a four-channel playlist
 * into LocalStore, which MainActivity and PlayerActivity then read. Each test opens activities
 * through open() or MainActivity, then moves the main looper on with idle(), key() or waitUntil()
 * so that posted work and ExoPlayer callbacks have run before the asserts. tearDown stops the
 * server.
 */
package com.jalrovel.iptv;

import static com.jalrovel.iptv.TestSupport.dialog;
import static com.jalrovel.iptv.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * A new server for each test on a free port, so every URL in the playlist is built from this
     * instance after it starts.
     */
    private TestSupport.Files files;
    private String playlist;

    @Before public void setUp() throws Exception {
        // Both caches are static, so they are cleared to keep decoder lookups and parsed playlists
        // from an earlier test in the same JVM out of this one.
        MediaCodecUtil.clearDecoderInfoCache();
        PlaylistCache.clear();
        // Any call the app makes to its own server fails at once on the dead port instead of
        // waiting on a network.
        TestSupport.serverDown();
        files = new TestSupport.Files();
        files.paths.put("/clip.mp4", media("clip.mp4"));
        // Paths under /live/ are served without a length, which is what makes Dos a live stream of
        // unknown duration.
        files.paths.put("/live/clip.ts", media("clip.ts"));
        files.paths.put("/hls/clip.ts", media("clip.ts"));
        // A finished HLS media playlist with one 2 s segment, named relative to it, so it resolves
        // to /hls/clip.ts on the same server.
        files.paths.put("/hls/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nclip.ts\n#EXT-X-ENDLIST\n".getBytes());
        files.paths.put("/sub.vtt", "WEBVTT\n\n00:00.000 --> 00:02.000\nHola\n".getBytes());
        // The order Uno, Dos, Tres, Cuatro is relied on by the zapping test, including the wrap
        // from Cuatro back to Uno; Cuatro points at a path the server answers with 404.
        playlist = "#EXTM3U\n"
                + "#EXTINF:-1 subtitles=\"" + files.url("/sub.vtt") + "\",Uno\n" + files.url("/clip.mp4") + "\n"
                + "#EXTINF:-1,Dos\n" + files.url("/live/clip.ts") + "\n"
                + "#EXTINF:-1,Tres\n" + files.url("/hls/index.m3u8") + "\n"
                + "#EXTINF:-1,Cuatro\n" + files.url("/missing.mp4") + "\n";
        // Saved before any activity is built, so the activity's first read of the playlist finds
        // these four channels.
        new LocalStore(RuntimeEnvironment.getApplication()).savePlaylist(playlist);
    }

    @After public void tearDown() {
        files.stop();
    }

    private static byte[] media(String name) throws Exception {
        // Reads a clip bundled as a test resource; a missing resource yields a null stream and
        // fails the test here.
        try (InputStream in = PlayerActivityTest.class.getResourceAsStream("/media/" + name)) { return in.readAllBytes(); }
    }

    /** Opens a channel of the stored playlist with the extras that MainActivity puts. */
    private PlayerActivity open(String name, String url) {
        // The extras go in before setup() so onCreate sees them; the channel key joins name and
        // URL with a bar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("name", name).putExtra("url", url).putExtra("channel_key", name + "|" + url);
        // setup() runs create, start and resume, so the player has been built and is preparing
        // when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Player player(PlayerActivity a) {
        return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    private static MediaItem.LocalConfiguration item(PlayerActivity a) {
        return player(a).getCurrentMediaItem().localConfiguration;
    }

    private static void idle(int ms) {
        // Advances the looper clock by exactly ms, running only the delayed posts that fall due in
        // that span; the zap delay and the overlay hide timer are measured this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void key(PlayerActivity a, int code) {
        // A full press, down then up, then idle() so anything the key posts runs before the caller
        // asserts.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int overlay(PlayerActivity a) {
        return a.findViewById(R.id.channelOverlay).getVisibility();
    }

    @Test public void playsTheChannelFromTheListWithItsControls() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.channelList);
        // The list fills asynchronously, so the first row may not exist yet.
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // The intent MainActivity started carries its extras, which open() only imitates.
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Uno", text(a, R.id.playerTitle));
        assertEquals(MimeTypes.VIDEO_MP4, item(a).mimeType);
        assertEquals(MimeTypes.TEXT_VTT, item(a).subtitleConfigurations.get(0).mimeType);
        waitUntil(() -> player(a).isPlaying());
        // The clip lasts 2 s and is shown as minutes and seconds.
        assertEquals("00:02", text(a, R.id.durationText));

        ImageButton playPause = a.findViewById(R.id.playPauseButton);
        // Each click toggles playback, and the icon shows the action the next click takes: play
        // while paused, pause while playing.
        playPause.performClick();
        assertFalse(player(a).isPlaying());
        assertEquals(R.drawable.icon_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(player(a).isPlaying());
        assertEquals(R.drawable.icon_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        SeekBar bar = a.findViewById(R.id.progressBar);
        // Only the stop-tracking callback seeks, so the listener is called by hand; progress 500
        // lands at 1000 ms, half of the 2000 ms clip, which implies a bar maximum of 1000.
        bar.setProgress(500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1000, player(a).getCurrentPosition());
        // Rewinding from 1000 ms stops at 0, and forwarding from 0 stops at the 2000 ms end,
        // within 1 ms, so both buttons are clamped to the clip.
        a.findViewById(R.id.rewindButton).performClick();
        assertEquals(0, player(a).getCurrentPosition());
        assertEquals("00:00", text(a, R.id.positionText));
        a.findViewById(R.id.forwardButton).performClick();
        assertEquals(2000, player(a).getCurrentPosition(), 1);

        // A stream of unknown length is live: no seeking.
        PlayerActivity live = open("Dos", files.url("/live/clip.ts"));
        // The .ts extension makes the item MPEG-TS.
        assertEquals(MimeTypes.VIDEO_MP2T, item(live).mimeType);
        // Waits until tracks are known, by which point the player has read the unbounded stream
        // and the label and bar reflect it.
        waitUntil(() -> !player(live).getCurrentTracks().isEmpty());
        assertEquals("LIVE", text(live, R.id.durationText));
        assertFalse(live.findViewById(R.id.progressBar).isEnabled());
    }

    @Test public void zapsAndShowsTheControlsFromTheRemote() {
        PlayerActivity a = open("Uno", files.url("/clip.mp4"));
        View next = a.findViewById(R.id.nextChannel);
        // Two quick presses add up: the title is unchanged after 279 ms, and at 280 ms it has
        // moved two places, from Uno to Tres, without ever showing Dos.
        next.performClick();
        next.performClick();
        idle(279);
        assertEquals("Uno", text(a, R.id.playerTitle));
        idle(1);
        assertEquals("Tres", text(a, R.id.playerTitle));
        assertEquals(MimeTypes.APPLICATION_M3U8, item(a).mimeType);
        // Channel down steps forward through the list, Tres to Cuatro, then wraps from the last to
        // the first; prev wraps from Uno back to Cuatro.
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        idle(280);
        assertEquals("Cuatro", text(a, R.id.playerTitle));
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        idle(280);
        assertEquals("Uno", text(a, R.id.playerTitle));
        a.findViewById(R.id.prevChannel).performClick();
        idle(280);
        assertEquals("Cuatro", text(a, R.id.playerTitle));

        // While the controls show, left and right move the focus; once hidden they zap.
        assertEquals(View.VISIBLE, overlay(a));
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        idle(280);
        assertEquals("Cuatro", text(a, R.id.playerTitle));
        // With the overlay showing, BACK only hides it and the activity keeps running.
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, overlay(a));
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        idle(280);
        assertEquals("Tres", text(a, R.id.playerTitle));

        // For each of these keys, BACK first hides the overlay so the key is seen bringing it back
        // with the channel buttons.
        for (int k : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            key(a, KeyEvent.KEYCODE_BACK);
            assertEquals(View.GONE, overlay(a));
            key(a, k);
            assertEquals(View.VISIBLE, overlay(a));
            assertEquals(View.VISIBLE, a.findViewById(R.id.channelNav).getVisibility());
        }
        // The overlay hides 6500 ms after the last key: still visible at 6499, gone at 6500; BACK
        // with nothing showing then finishes the activity.
        idle(6499);
        assertEquals(View.VISIBLE, overlay(a));
        idle(1);
        assertEquals(View.GONE, overlay(a));
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test public void aspectCyclesAndTracksOpenTheChooser() {
        // The 404 channel only ends in an error toast, and with nothing loaded the tracks button
        // reports that there are no tracks.
        PlayerActivity broken = open("Cuatro", files.url("/missing.mp4"));
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No se puede reproducir"));
        broken.findViewById(R.id.tracksButton).performClick();
        assertEquals("No hay pistas de audio o subtítulos.", ShadowToast.getTextOfLatestToast());

        PlayerActivity a = open("Uno", files.url("/clip.mp4"));
        PlayerView view = a.findViewById(R.id.playerView);
        // Each click moves to the next mode in this order and ends on FIT, so a full cycle returns
        // to the mode that "Auto" names; the content description names the current mode by the
        // same index.
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT};
        String[] names = {"16:9", "Zoom", "Pantalla completa", "Auto"};
        for (int i = 0; i < modes.length; i++) {
            a.findViewById(R.id.aspectButton).performClick();
            assertEquals(modes[i], view.getResizeMode());
            assertEquals("Formato " + names[i], a.findViewById(R.id.aspectButton).getContentDescription());
        }

        // The chooser lists the audio renderer's tracks under Audio and the subtitle file under Subtítulos.
        waitUntil(() -> player(a).getPlaybackState() == Player.STATE_READY);
        // The chooser lists Audio at 0 and Subtítulos at 1; picking row i opens a track view whose
        // last row reads tracks[i], the mono audio track or the VTT file with no language.
        String[] tracks = {"Mono, 0.03 Mbps", "Unknown (und)"};
        for (int i = 0; i < tracks.length; i++) {
            a.findViewById(R.id.tracksButton).performClick();
            AlertDialog chooser = (AlertDialog) dialog();
            assertEquals("Subtítulos", chooser.getListView().getItemAtPosition(1));
            shadowOf(chooser.getListView()).performItemClick(i);
            shadowOf(Looper.getMainLooper()).idle();
            // The pick replaces the chooser with a second dialog holding Media3's track selection
            // view, which dialog() finds as the latest one showing.
            ViewGroup choices = dialog().findViewById(androidx.media3.ui.R.id.exo_track_selection_view);
            assertEquals(tracks[i], ((TextView) choices.getChildAt(choices.getChildCount() - 1)).getText().toString());
            // Dismissed so that on the next pass dialog() finds the new chooser rather than this
            // view.
            dialog().dismiss();
        }
    }

    @Test public void failingStreamsAreRetriedThenReported() {
        PlayerActivity a = open("Cuatro", files.url("/missing.mp4"));
        List<String> mimes = new ArrayList<>();
        // Added after setup(), so it records only the later items: the 404 stream is tried again
        // as HLS, then DASH, then MP4 before the toast reports the last error code.
        player(a).addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) { if (item != null) mimes.add(item.localConfiguration.mimeType); }
        });
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No se puede reproducir"));
        assertEquals("No se puede reproducir este contenido: ERROR_CODE_IO_BAD_HTTP_STATUS", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(MimeTypes.APPLICATION_M3U8, MimeTypes.APPLICATION_MPD, MimeTypes.VIDEO_MP4), mimes);

        // A container error is not retried: there is no other engine to hand it to.
        files.paths.put("/bad.mp4", "not a video".getBytes());
        // Clears the earlier toast so the wait below can only be met by the new stream's error.
        ShadowToast.reset();
        open("Bad", files.url("/bad.mp4"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se puede reproducir este contenido: ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED", ShadowToast.getTextOfLatestToast());
        // hits counts requests by path, so 1 shows the bad file was fetched a single time.
        assertEquals(1, (int) files.hits.get("/bad.mp4"));
    }
}
