/*
 * Plays channels from a stored M3U playlist or a single channel passed in the launch intent, in
 * full screen. The channel data sits in parallel arrays, and `index` selects the current entry.
 * `load` picks a stream type from the URL and hands it to `PlayerEngineManager`. On an engine
 * error, the code either switches once to a secondary engine or retries with forced HLS, DASH and
 * progressive types. One `Handler` drives the auto-hiding control overlay, the debounced channel
 * changes, the per-second progress refresh and the per-minute guide refresh. Guide data is fetched
 * on a background thread and matched to the channel by fuzzy id and name comparison.
 */
package com.jalrovel.iptv;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class PlayerActivity extends AppCompatActivity {

    private PlayerEngineManager playerEngine;
    private PlayerView playerView;
    private TextView title;
    private TextView epgBanner;
    private View overlay;
    private View channelNav;
    private ImageButton playPauseButton;
    private SeekBar progressBar;
    private TextView positionText;
    private TextView durationText;
    /**
     * `names`, `urls`, `epgIds`, `subtitles` and `categories` are parallel arrays: entry i of each
     * describes the same channel, and `index` points into all of them. Only `loadLocalChannels`
     * assigns them, always all five together.
     */
    private String[] names;
    private String[] urls;
    /**
     * The channel currently loaded; `load` clamps it into 0..urls.length-1 before using it.
     */
    private int index;
    /**
     * May hold several guide addresses joined by commas after `mergeEpgUrls`. `onCreate` makes it
     * non-null before `loadLocalChannels` calls `trim` on it.
     */
    private String epgUrl = "";
    private String currentEpgId = "";
    private String[] epgIds;
    private String[] subtitles;
    private String[] categories;
    /**
     * Taken from the intent and possibly null; it is compared with `Channel.key()` to find the
     * starting channel when the URL alone does not match.
     */
    private String channelKey = "";
    private String singleCategory = "LIVE TV";
    private DefaultTrackSelector trackSelector;

    /**
     * Created with the activity on the main thread, so every runnable posted here runs there. All
     * timers share it, which lets `onDestroy` cancel them in one call.
     */
    private final Handler handler = new Handler();
    private final Runnable hideOverlay = new Runnable() {
        @Override
        public void run() {
            View focused = getCurrentFocus();
            // On a TV device, if focus is inside the overlay or the channel bar, hiding is
            // postponed by 3 s and checked again, so the controls stay up while the user moves
            // through them with the remote.
            if ("TV".equals(DeviceMode.get(PlayerActivity.this)) && focused != null) {
                if ((overlay != null && isDescendant(overlay, focused)) || (channelNav != null && isDescendant(channelNav, focused))) {
                    handler.postDelayed(this, 3000);
                    return;
                }
            }
            if (overlay != null) overlay.setVisibility(View.GONE);
            if (channelNav != null) channelNav.setVisibility(View.GONE);
        }
    };


    /**
     * Refreshes the guide text once a minute with show=false, so the banner moves on to the next
     * programme without making a hidden banner reappear.
     */
    private final Runnable epgTicker = new Runnable() {
        @Override
        public void run() {
            updateEpgText(false);
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Keeps the seek bar, time labels and play/pause icon in step with the engine once a second.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updatePlaybackUi();
            handler.postDelayed(this, 1000);
        }
    };

    private ArrayList<EpgProgram> epgPrograms = new ArrayList<>();

    /**
     * Number of forced stream modes tried for the current URL. `load` resets it to 0 and
     * `tryNextPlaybackMode` raises it to at most 3.
     */
    private int playbackAttempt = 0;
    /**
     * Current resize mode, 0 to 3, advanced by `cycleAspect`.
     */
    private int aspectMode = 0;

    /**
     * Channel chosen by zapping but not yet loaded; -1 means there is none.
     */
    private int pendingChannel = -1;
    private final Runnable zapRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing `pendingChannel` before loading makes the next `change` count from the
            // loaded `index` again.
            if (pendingChannel < 0) return;
            int n = pendingChannel;
            pendingChannel = -1;
            load(n);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playerView = findViewById(R.id.playerView);
        title = findViewById(R.id.playerTitle);
        epgBanner = findViewById(R.id.epgBanner);
        overlay = findViewById(R.id.channelOverlay);
        channelNav = findViewById(R.id.channelNav);
        playPauseButton = findViewById(R.id.playPauseButton);
        progressBar = findViewById(R.id.progressBar);
        positionText = findViewById(R.id.positionText);
        durationText = findViewById(R.id.durationText);

        // A tap anywhere on the video brings up the controls. `PlayerView`'s own controller is
        // switched off, so this activity's overlay is the only control UI.
        View touch = findViewById(R.id.playerTouch);
        touch.setOnClickListener(v -> showOverlay());
        playerView.setUseController(false);
        playerView.setControllerAutoShow(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

        // These extras describe the channel the user picked. They are used to find its position in
        // the full playlist, and as a one-channel list when that fails.
        String singleName = getIntent().getStringExtra("name"), singleUrl = getIntent().getStringExtra("url"), singleEpg = getIntent().getStringExtra("epg_id"), singleSub = getIntent().getStringExtra("subtitle_url");
        singleCategory = getIntent().getStringExtra("category");
        if (singleCategory == null || singleCategory.isEmpty()) singleCategory = "LIVE TV";
        epgUrl = getIntent().getStringExtra("epg_url");
        if (epgUrl == null) epgUrl = "";
        channelKey = getIntent().getStringExtra("channel_key");

        // Must run before `load(index)` below, because it fills the channel arrays and sets
        // `index`. It may also widen `epgUrl` with the playlist's own guide URL.
        loadLocalChannels(singleName, singleUrl, singleEpg, singleSub);

        // The engine is created before `load(index)` because `playWithMode` calls
        // `playerEngine.load` directly.
        playerEngine = new PlayerEngineManager(this, playerView);
        playerView.setFocusable(true);
        playerView.requestFocus();
        playerEngine.setCallback(new PlayerEngine.Callback() {
            @Override public void onPlayingChanged(boolean isPlaying) { updatePlaybackUi(); }
            @Override public void onStateChanged() { updatePlaybackUi(); }
            @Override public void onError(String message) {
                // Errors the policy routes to the secondary engine get a single switch, since
                // `isUsingSecondary` blocks a second one. Other retryable errors step through the
                // forced stream modes. View work is posted with `runOnUiThread`, so it runs on the
                // main thread whatever thread the callback arrives on.
                PlaybackError error = FallbackPolicy.classify(message);
                if (FallbackPolicy.shouldUseSecondaryEngine(error)) {
                    if (playerEngine != null && !playerEngine.isUsingSecondary() && playerEngine.switchToSecondary()) {
                        String engineName = playerEngine.engineName();
                        runOnUiThread(() -> {
                            title.setText(currentName());
                            Toast.makeText(PlayerActivity.this, "Reproduciendo con motor alternativo: " + engineName, Toast.LENGTH_SHORT).show();
                            showOverlay();
                        });
                        return;
                    }
                    String show = error.raw.isEmpty() ? "Error de decoder/formato" : error.raw;
                    runOnUiThread(() -> {
                        title.setText(currentName());
                        Toast.makeText(PlayerActivity.this, "No se puede reproducir este contenido: " + show, Toast.LENGTH_LONG).show();
                        showOverlay();
                    });
                    return;
                }
                // `tryNextPlaybackMode` returns false once modes 1 to 3 are used up, and control
                // then falls through to the error toast.
                if (FallbackPolicy.shouldRetryMedia3(error) && tryNextPlaybackMode()) return;
                String show = error.raw.isEmpty() ? "Error de reproducción" : error.raw;
                runOnUiThread(() -> {
                    title.setText(currentName());
                    Toast.makeText(PlayerActivity.this, "No se puede reproducir este contenido: " + show, Toast.LENGTH_LONG).show();
                    showOverlay();
                });
            }
        });
        findViewById(R.id.prevChannel).setOnClickListener(v -> change(-1));
        findViewById(R.id.nextChannel).setOnClickListener(v -> change(1));
        playPauseButton.setOnClickListener(v -> {
            if (playerEngine == null) return;
            if (playerEngine.isPlaying()) playerEngine.pause(); else playerEngine.play();
            showOverlay(); updatePlaybackUi();
        });
        findViewById(R.id.rewindButton).setOnClickListener(v -> { seekBy(-10000); showOverlay(); });
        findViewById(R.id.forwardButton).setOnClickListener(v -> { seekBy(10000); showOverlay(); });
        // Progress is kept in thousandths of the duration. For example, with a duration of
        // 3,600,000 ms, a progress of 250 maps to 900,000 ms, shown as "15:00".
        progressBar.setMax(1000);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the position label changes. The actual seek happens once,
                // in `onStopTrackingTouch`.
                if (fromUser && playerEngine != null && playerEngine.getDuration() > 0 && playerEngine.getDuration() != C.TIME_UNSET) {
                    long target = playerEngine.getDuration() * progress / 1000;
                    positionText.setText(formatTime(target));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { showOverlay(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (playerEngine != null && playerEngine.getDuration() > 0 && playerEngine.getDuration() != C.TIME_UNSET) {
                    playerEngine.seekTo(playerEngine.getDuration() * seekBar.getProgress() / 1000);
                }
                showOverlay();
            }
        });
        findViewById(R.id.aspectButton).setOnClickListener(v -> cycleAspect());
        findViewById(R.id.tracksButton).setOnClickListener(v -> showTracks());
        load(index);
        // Guide source order: the intent and playlist URLs, then the stored URL, then one found by
        // `EpgAutoResolver`, which is saved for later launches.
        if (epgUrl == null || epgUrl.trim().isEmpty()) {
            epgUrl = new LocalStore(this).epgUrl();
        }
        if (epgUrl == null || epgUrl.trim().isEmpty()) {
            String auto = EpgAutoResolver.resolve(this, new LocalStore(this).playlist());
            if (!auto.isEmpty()) {
                epgUrl = auto;
                new LocalStore(this).saveEpgUrl(auto);
            }
        }
        if (epgUrl != null && !epgUrl.trim().isEmpty()) loadEpg();
        // The first guide refresh comes after a minute, while the progress refresh starts at once.
        handler.postDelayed(epgTicker, 60000);
        handler.post(progressTicker);
    }

    /**
     * Fills the channel arrays from the stored playlist and selects the entry matching the launch
     * intent. It falls back to the intent's single channel when the playlist is empty, cannot be
     * parsed, or does not contain that channel.
     */
    private void loadLocalChannels(String singleName, String singleUrl, String singleEpg, String singleSub) {
        ArrayList<Channel> list = new ArrayList<>();
        try {
            LocalStore store = new LocalStore(this);
            String raw = store.playlist();
            if (raw != null && !raw.isEmpty()) {
                M3UParser.Result parsed = PlaylistCache.get(raw);
                // Parsed results are cached by the raw playlist text, so reopening with an
                // unchanged playlist skips parsing.
                if (parsed == null) { parsed = M3UParser.parsePlaylist(raw); PlaylistCache.put(raw, parsed); }
                list = parsed.channels;
                if (parsed.epgUrl != null && !parsed.epgUrl.trim().isEmpty()) {
                    epgUrl = mergeEpgUrls(epgUrl, parsed.epgUrl);
                }
                if (!epgUrl.trim().isEmpty()) {
                    // The stored guide URL keeps its old entries, and the new ones are appended
                    // without duplicates.
                    store.saveEpgUrl(mergeEpgUrls(store.epgUrl(), epgUrl));
                }
            }
        } catch (Exception e) {
        }
        // Any exception while reading or parsing leaves `list` empty, so this branch builds a
        // one-channel list from the intent extras.
        if (list.isEmpty()) {
            names = new String[]{singleName};
            urls = new String[]{singleUrl};
            epgIds = new String[]{singleEpg};
            subtitles = new String[]{singleSub};
            categories = new String[]{singleCategory};
            index = 0;
            return;
        }

        names = new String[list.size()];
        urls = new String[list.size()];
        epgIds = new String[list.size()];
        subtitles = new String[list.size()];
        categories = new String[list.size()];
        index = 0;
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            Channel c = list.get(i);
            names[i] = c.name;
            urls[i] = c.url;
            epgIds[i] = c.epgId;
            subtitles[i] = c.subtitleUrl;
            categories[i] = c.category;
            // The first channel whose URL equals the intent URL, or whose key equals a non-empty
            // `channelKey`, becomes the start index; later matches are ignored.
            if (!found && ((singleUrl != null && singleUrl.equals(c.url)) || (channelKey != null && !channelKey.isEmpty() && channelKey.equals(c.key())))) {
                index = i;
                found = true;
            }
        }
        // If the picked channel is missing from the playlist, only that channel is offered. When
        // `singleUrl` is null, the full list stays, starting at 0.
        if (!found && singleUrl != null) {
            names = new String[]{singleName};
            urls = new String[]{singleUrl};
            epgIds = new String[]{singleEpg};
            subtitles = new String[]{singleSub};
            categories = new String[]{singleCategory};
            index = 0;
        }
    }


    /**
     * Walks up the parent chain from `child` and stops at the first parent that is not a `View`,
     * such as the view root.
     */
    private boolean isDescendant(View parent, View child) {
        View v = child;
        while (v != null) {
            if (v == parent) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Falls back to "Canal" when the name is missing or `index` is out of range.
     */
    private String currentName() { return names != null && index < names.length && names[index] != null ? names[index] : "Canal"; }
    private String currentCategory() { return categories != null && index < categories.length && categories[index] != null ? categories[index] : singleCategory; }

    /**
     * Starts playback of channel i and shows its name, guide line and the overlay.
     */
    private void load(int i) {
        if (urls == null || urls.length == 0) {
            Toast.makeText(this, "No hay canales disponibles.", Toast.LENGTH_LONG).show();
            return;
        }
        // For example, -3 becomes 0 and urls.length+2 becomes the last channel. Zapping wraps
        // before it gets here.
        index = Math.max(0, Math.min(i, urls.length - 1));
        String u = urls[index] == null ? "" : urls[index].trim();
        // The retry counter is reset before the empty-URL check, so a channel that fails this
        // check leaves no leftover attempts behind.
        playbackAttempt = 0;
        if (u.isEmpty()) {
            Toast.makeText(this, "Este canal no tiene una URL válida.", Toast.LENGTH_LONG).show();
            return;
        }
        currentEpgId = epgIds != null && index < epgIds.length && epgIds[index] != null ? epgIds[index].trim() : "";
        title.setText(currentName());
        updateEpgText(true);
        showOverlay();
        String lower = u.toLowerCase(Locale.ROOT);
        int startMode = 0;
        if (lower.contains(".m3u8") || lower.contains("m3u8?")) startMode = 1;
        else if (lower.contains(".mpd") || lower.contains("mpd?")) startMode = 2;
        else if (lower.contains("/manifest") || lower.contains(".ism/")) startMode = 4;
        playWithMode(u, startMode);
    }

    /**
     * Only exceptions thrown by `playerEngine.load` itself reach the catch. Errors reported later
     * arrive through the callback's `onError`.
     */
    private void playWithMode(String u, int mode) {
        try {
            String mime = detectMime(u.toLowerCase(Locale.ROOT), mode);
            // The subtitle entry may be null when the channel has none.
            String subtitle = subtitles != null && index < subtitles.length ? subtitles[index] : "";
            playerEngine.load(u, mime, subtitle);
        } catch (Exception e) {
            if (!tryNextPlaybackMode()) showPlaybackError();
        }
    }

    /**
     * Modes 1, 2 and 4 force HLS, DASH or Smooth Streaming. Otherwise the type comes from the URL
     * path's extension, and null is returned when nothing is recognised.
     */
    private String detectMime(String u, int mode) {
        if (mode == 1) return MimeTypes.APPLICATION_M3U8;
        if (mode == 2) return MimeTypes.APPLICATION_MPD;
        if (mode == 4) return MimeTypes.APPLICATION_SS;
        String ext = extensionFromUrl(u);
        if ("m3u8".equals(ext)) return MimeTypes.APPLICATION_M3U8;
        if ("mpd".equals(ext)) return MimeTypes.APPLICATION_MPD;
        if ("ism".equals(ext) || "manifest".equals(ext)) return MimeTypes.APPLICATION_SS;
        if ("mp4".equals(ext) || "m4v".equals(ext)) return MimeTypes.VIDEO_MP4;
        if ("mkv".equals(ext)) return MimeTypes.VIDEO_MATROSKA;
        if ("webm".equals(ext)) return MimeTypes.VIDEO_WEBM;
        if ("ts".equals(ext) || "m2ts".equals(ext)) return MimeTypes.VIDEO_MP2T;
        if (mode == 3) return progressiveMime(u);
        return null;
    }

    private String progressiveMime(String u) {
        String ext = extensionFromUrl(u);
        if ("mkv".equals(ext)) return MimeTypes.VIDEO_MATROSKA;
        if ("webm".equals(ext)) return MimeTypes.VIDEO_WEBM;
        if ("m4v".equals(ext) || "mp4".equals(ext)) return MimeTypes.VIDEO_MP4;
        if ("ts".equals(ext) || "m2ts".equals(ext)) return MimeTypes.VIDEO_MP2T;
        return null;
    }

    private String extensionFromUrl(String raw) {
        if (raw == null) return "";
        try {
            Uri u = Uri.parse(raw.trim());
            String path = u.getPath();
            if (path == null) path = raw;
            int dot = path.lastIndexOf('.');
            if (dot < 0 || dot >= path.length() - 1) return "";
            return path.substring(dot + 1).toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Splits both lists on commas or semicolons, trims the parts, drops blanks and keeps the
     * first-seen order. For example, a="x.xml; y.xml" and b="y.xml,z.xml" give
     * "x.xml,y.xml,z.xml".
     */
    private String mergeEpgUrls(String a, String b) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : new String[]{a, b}) {
            if (raw == null) continue;
            for (String u : raw.split("[,;]")) {
                String v = u.trim();
                if (!v.isEmpty()) out.add(v);
            }
        }
        return String.join(",", out);
    }

    /**
     * Each call tries the next forced mode for the current URL: 1 (HLS), then 2 (DASH), then 3
     * (progressive by extension). It returns false after the third, so a failing URL gets at most
     * three retries beyond its first attempt.
     */
    private boolean tryNextPlaybackMode() {
        if (urls == null || index >= urls.length) return false;
        String u = urls[index] == null ? "" : urls[index].trim();
        int next = playbackAttempt + 1;
        if (next > 3) return false;
        playbackAttempt = next;
        playWithMode(u, next);
        return true;
    }

    private void showPlaybackError() {
        Toast.makeText(this, "No se puede reproducir este contenido.", Toast.LENGTH_LONG).show();
        showOverlay();
    }

    /**
     * Moves the pending channel by d and wraps at both ends. Each press restarts a 280 ms timer.
     * For example, three quick presses from index 5 set pending to 6, 7 and 8, and only `load(8)`
     * runs.
     */
    private void change(int d) {
        if (urls == null || urls.length == 0) return;
        int base = pendingChannel >= 0 ? pendingChannel : index;
        int n = base + d;
        if (n < 0) n = urls.length - 1;
        if (n >= urls.length) n = 0;
        pendingChannel = n;
        handler.removeCallbacks(zapRunnable);
        handler.postDelayed(zapRunnable, 280);
    }

    /**
     * Does nothing for live or unseekable streams. The target is clamped to 0..duration; for
     * example, rewinding 10 s at 4 s lands on 0.
     */
    private void seekBy(long deltaMs) {
        if (playerEngine == null) return;
        long duration = playerEngine.getDuration();
        if (duration <= 0 || duration == C.TIME_UNSET || !playerEngine.canSeek()) return;
        long target = Math.max(0, Math.min(duration, playerEngine.getPosition() + deltaMs));
        playerEngine.seekTo(target);
        updatePlaybackUi();
    }

    /**
     * The seek bar is active only with a known positive duration and a seekable engine; otherwise
     * it sits at 0 and the duration label reads "LIVE".
     */
    private void updatePlaybackUi() {
        if (playerEngine == null || progressBar == null) return;
        long pos = Math.max(0, playerEngine.getPosition());
        long dur = playerEngine.getDuration();
        boolean seekable = dur > 0 && dur != C.TIME_UNSET && playerEngine.canSeek();
        progressBar.setEnabled(seekable);
        // For example, pos 90,000 ms of dur 360,000 ms gives 250. The clamp keeps a position past
        // the duration at 1000.
        progressBar.setProgress(seekable ? (int)Math.max(0, Math.min(1000, pos * 1000 / dur)) : 0);
        positionText.setText(formatTime(pos));
        durationText.setText(seekable ? formatTime(dur) : "LIVE");
        if (playPauseButton != null) playPauseButton.setImageResource(playerEngine.isPlaying() ? R.drawable.icon_pause : R.drawable.icon_play);
    }

    /**
     * Negative input counts as zero. For example, 3,725,000 ms gives sec 3725, h=1, m=2, s=5 and
     * "1:02:05", while 65,000 ms gives "01:05".
     */
    private String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long sec = ms / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        return h > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s) : String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    /**
     * Each call restarts the 6.5 s hide timer, so any interaction keeps the controls up that much
     * longer.
     */
    private void showOverlay() {
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
        if (channelNav != null) channelNav.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOverlay);
        handler.postDelayed(hideOverlay, 6500);
    }

    private boolean controlsVisible() {
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    /**
     * On a TV device, focus moves to play/pause unless it is already inside the controls, so the
     * remote has a starting point.
     */
    private void showOverlayForRemote() {
        showOverlay();
        if ("TV".equals(DeviceMode.get(this))) {
            View f = getCurrentFocus();
            if (f == null || f == playerView || f.getId() == R.id.playerTouch) {
                playPauseButton.requestFocus();
            }
        }
    }

    /**
     * Cancels the pending hide and returns focus to the video, so left and right keys zap channels
     * again.
     */
    private void hideControls() {
        handler.removeCallbacks(hideOverlay);
        if (overlay != null) overlay.setVisibility(View.GONE);
        if (channelNav != null) channelNav.setVisibility(View.GONE);
        playerView.requestFocus();
    }

    /**
     * Handles key-down events only; key-up events and unhandled keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int k = e.getKeyCode();
        if (k == KeyEvent.KEYCODE_CHANNEL_UP) { change(-1); return true; }
        if (k == KeyEvent.KEYCODE_CHANNEL_DOWN) { change(1); return true; }
        if (k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || k == KeyEvent.KEYCODE_MEDIA_PLAY || k == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (playerEngine != null) { if (playerEngine.isPlaying()) playerEngine.pause(); else playerEngine.play(); showOverlayForRemote(); }
            return true;
        }
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // The first press only reveals the controls; with them visible, the key reaches the
            // focused button.
            if (!controlsVisible()) { showOverlayForRemote(); return true; }
            return super.dispatchKeyEvent(e);
        }
        if (k == KeyEvent.KEYCODE_BACK) {
            // Back closes the controls first, and only a second press reaches the default
            // handling.
            if (controlsVisible()) { hideControls(); return true; }
            return super.dispatchKeyEvent(e);
        }
        if (k == KeyEvent.KEYCODE_MENU) { showOverlayForRemote(); return true; }
        // Left and right zap channels while the controls are hidden, and move focus between
        // buttons while they are shown.
        if (k == KeyEvent.KEYCODE_DPAD_LEFT) { if (controlsVisible()) return super.dispatchKeyEvent(e); change(-1); return true; }
        if (k == KeyEvent.KEYCODE_DPAD_RIGHT) { if (controlsVisible()) return super.dispatchKeyEvent(e); change(1); return true; }
        if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) { if (!controlsVisible()) { showOverlayForRemote(); return true; } return super.dispatchKeyEvent(e); }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Cycles 0 → 1 → 2 → 3 → 0 and updates the button's spoken description to match the new mode.
     */
    private void cycleAspect() {
        aspectMode = (aspectMode + 1) % 4;
        resize(aspectMode);
        ImageButton b = findViewById(R.id.aspectButton);
        if (b != null) b.setContentDescription("Formato " + (aspectMode == 0 ? "Auto" : aspectMode == 1 ? "16:9" : aspectMode == 2 ? "Zoom" : "Pantalla completa"));
    }

    private void resize(int m) {
        if (m == 0) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        else if (m == 1) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        else if (m == 2) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        else playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        showOverlay();
    }

    private void showTracks() {
        if (playerEngine != null) playerEngine.showTracks();
    }

    /**
     * Adds each non-blank entry of a comma- or semicolon-separated list to `out`.
     */
    private void addEpgCandidates(Set<String> out, String raw) {
        if (raw == null) return;
        for (String v : raw.split("[,;]")) {
            String u = v == null ? "" : v.trim();
            if (!u.isEmpty()) out.add(u);
        }
    }

    /**
     * Candidates are the current `epgUrl` entries followed by the stored ones, without duplicates.
     * The array is built on the main thread before the worker starts.
     */
    private void loadEpg() {
        if (epgUrl == null || epgUrl.trim().isEmpty()) return;
        LinkedHashSet<String> urlsToTry = new LinkedHashSet<>();
        addEpgCandidates(urlsToTry, epgUrl);
        addEpgCandidates(urlsToTry, new LocalStore(this).epgUrl());
        String[] candidates = urlsToTry.toArray(new String[0]);
        new Thread(() -> {
            for (String candidate : candidates) {
                String target = candidate == null ? "" : candidate.trim();
                if (target.isEmpty()) continue;
                try {
                    // The first candidate that fetches without an exception wins, and it alone is
                    // saved as the stored guide URL.
                    epgPrograms = EpgParser.fetch(target);
                    new LocalStore(this).saveEpgUrl(target);
                    runOnUiThread(() -> updateEpgText(true));
                    return;
                } catch (Exception ignored) {
                }
            }
            // When every candidate fails, the list is cleared on the main thread and the banner is
            // hidden.
            runOnUiThread(() -> { epgPrograms.clear(); updateEpgText(false); });
        }).start();
    }

    /**
     * Shows the current and next programme for the playing channel. With show=false it changes
     * only the text, or hides the banner when nothing matches, and never makes it visible.
     */
    private void updateEpgText(boolean show) {
        if (epgBanner == null) return;
        if (epgPrograms == null || epgPrograms.isEmpty()) { epgBanner.setVisibility(View.GONE); return; }
        long now = System.currentTimeMillis();
        EpgProgram current = null;
        EpgProgram next = null;
        String name = currentName();
        for (EpgProgram p : epgPrograms) {
            if (!matches(p, currentEpgId, name)) continue;
            // A later covering programme in the list replaces an earlier one, while `next` keeps
            // the earliest future start. For example, at 20:30 with "News" 20:00–21:00 and "Film"
            // at 21:00, the text is "AHORA  20:00–21:00  News   ·   SIGUIENTE  21:00  Film".
            if (p.start <= now && p.end > now) current = p;
            else if (p.start > now && (next == null || p.start < next.start)) next = p;
        }
        if (current == null && next == null) { epgBanner.setVisibility(View.GONE); return; }
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
        StringBuilder s = new StringBuilder();
        if (current != null) s.append("AHORA  ").append(f.format(new Date(current.start))).append("–").append(f.format(new Date(current.end))).append("  ").append(current.title);
        if (next != null) {
            if (s.length() > 0) s.append("   ·   ");
            s.append("SIGUIENTE  ").append(f.format(new Date(next.start))).append("  ").append(next.title);
        }
        epgBanner.setText(s.toString());
        if (show) epgBanner.setVisibility(View.VISIBLE);
    }

    private boolean matches(EpgProgram p, String id, String name) {
        // All four values are normalized first, so accents, case and punctuation do not block a
        // match.
        String pc = normalize(p.channelId), pn = normalize(p.channelName), qi = normalize(id), qn = normalize(name);
        // Id or name must match exactly, through an alias, or after
        // removing a known country prefix.
        return exactOrAlias(qi, pc) || exactOrAlias(qi, pn) || exactOrAlias(qn, pc) || exactOrAlias(qn, pn) ||
               countryAwareMatch(qi, pc) || countryAwareMatch(qi, pn) || countryAwareMatch(qn, pc) || countryAwareMatch(qn, pn);
    }

    /**
     * Blank values never match. Otherwise any shared alias counts as a match.
     */
    private boolean exactOrAlias(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        for (String x : aliases(a)) for (String y : aliases(b)) if (!x.isEmpty() && x.equals(y)) return true;
        return false;
    }

    private boolean countryAwareMatch(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        String ca = stripCountryPrefix(a), cb = stripCountryPrefix(b);
        // The stripped names match exactly or through an alias, so "es la 1" matches "la 1 hd".
        return exactOrAlias(ca, cb);
    }

    /**
     * For example, "1 la 1 hd" yields itself, "la 1 hd" (leading number removed) and "la 1"
     * (quality and country words removed).
     */
    private Set<String> aliases(String s) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (s == null || s.isEmpty()) return out;
        out.add(s);
        String v = s.replaceAll("^\\d+\\s+", " ").trim();
        out.add(v);
        v = v.replaceAll("\\b(hd|fhd|uhd|4k|sd|es|espana|spain)\\b", " ").replaceAll("\\s+", " ").trim();
        out.add(v);
        String[] parts = v.split("[.:|/_-]+");
        if (parts.length > 1) { out.add(parts[parts.length - 1].trim()); out.add(parts[0].trim()); }
        return out;
    }

    /**
     * Tries the device country code, the device language, then "espana", "spain" and "es", and
     * removes the first one found before a space or colon. For example, "spain tve" becomes "tve".
     */
    private String stripCountryPrefix(String s) {
        if (s == null) return "";
        String v = s.trim();
        String[] prefixes = new String[]{Locale.getDefault().getCountry().toLowerCase(Locale.ROOT), Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT), "espana", "spain", "es"};
        for (String p : prefixes) {
            if (p != null && !p.isEmpty() && v.startsWith(p + " ")) return v.substring(p.length()).trim();
            if (p != null && !p.isEmpty() && v.startsWith(p + ":")) return v.substring(p.length() + 1).trim();
        }
        return v;
    }

    /**
     * Decomposes accents and drops the marks, lowercases, and turns every run of other characters
     * into one space. For example, "España: La 1 HD!" becomes "espana la 1 hd".
     */
    private String normalize(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    @Override protected void onStop() { super.onStop(); }
    /**
     * Cancels every pending runnable before releasing the engine, so no timer touches it
     * afterwards. Setting it to null makes the other null checks skip it.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (playerEngine != null) {
            playerEngine.release();
            playerEngine = null;
        }
        super.onDestroy();
    }
}
