/*
 * Wraps one Media3 ExoPlayer behind PlayerEngine and binds it to the given PlayerView. The
 * constructor builds the player with a track selector, an HTTP source with fixed headers and
 * timeouts, and renderers that prefer extension decoders. It registers a listener that forwards
 * playing, state and error changes to whatever Callback is set at that moment. load replaces the
 * current item, attaches any subtitle URLs and starts playback. Methods that use the player check
 * it for null, so after release they do nothing or return defaults.
 */
package com.jalrovel.iptv;

import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Media3PlayerEngine implements PlayerEngine {
    private final AppCompatActivity activity;
    private final PlayerView playerView;
    /**
     * Not final because release sets it to null, and that null is what every later guard checks.
     */
    private ExoPlayer player;
    private final DefaultTrackSelector trackSelector;
    /**
     * May be null; listener events that fire before setCallback is called are dropped.
     */
    private Callback callback;

    public Media3PlayerEngine(AppCompatActivity activity, PlayerView playerView) {
        this.activity = activity;
        this.playerView = playerView;

        trackSelector = new DefaultTrackSelector(activity);
        // Sets no width or height limit, so the selector does not reject video tracks for their
        // size.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Connect gives up after 15 s and reads after 30 s; cross-protocol redirects let a stream
        // move between http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("IBBA-Pro-IPTV-Player/0.6.13")
                .setDefaultRequestProperties(Collections.singletonMap("Accept", "*/*"))
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true);

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpFactory);
        // PREFER puts extension renderers ahead of the platform ones when they are present, and
        // decoder fallback lets the player try another decoder if the first one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(activity)
                .setTrackSelector(trackSelector)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (callback != null) callback.onPlayingChanged(isPlaying);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (callback != null) callback.onStateChanged();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Reports only the Media3 error code name, for example
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, and uses a fixed name when the error is
                // null.
                String safe = error == null ? "PLAYBACK_ERROR" : error.getErrorCodeName();
                if (callback != null) callback.onError(safe);
            }
        });
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void load(String url, String mimeType, String subtitleUrl) {
        // Does nothing once release has run.
        if (player == null) return;
        // Stopping and clearing first drops the previous stream, so only the new item is prepared.
        player.stop();
        player.clearMediaItems();

        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        // A blank or null type is left unset, so Media3 infers the format from the URI.
        if (mimeType != null && !mimeType.trim().isEmpty()) item.setMimeType(mimeType);

        if (subtitleUrl != null && !subtitleUrl.trim().isEmpty()) {
            List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
            // Several subtitle URLs may be joined by commas or semicolons: "a.srt; b.vtt" gives
            // two trimmed entries, and empty pieces are skipped.
            String[] urls = subtitleUrl.split("[,;]");
            for (String raw : urls) {
                String su = raw == null ? "" : raw.trim();
                if (su.isEmpty()) continue;
                // An entry that throws while being built is skipped, and the other entries are
                // still added.
                try {
                    String lower = su.toLowerCase();
                    // Any URL containing ".vtt" anywhere, in any case, is treated as WebVTT, for
                    // example "x/sub.VTT?t=1"; every other URL is treated as SubRip.
                    String mime = lower.contains(".vtt") ? MimeTypes.TEXT_VTT : MimeTypes.APPLICATION_SUBRIP;
                    subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(su))
                            .setMimeType(mime)
                            .setLanguage("und")
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build());
                } catch (Exception ignored) {}
            }
            // Subtitles are attached only if at least one entry survived.
            if (!subs.isEmpty()) item.setSubtitleConfigurations(subs);
        }

        player.setMediaItem(item.build());
        player.prepare();
        // play sets play-when-ready, so playback begins as soon as prepare has buffered enough.
        player.play();
    }

    @Override public void play() { if (player != null) player.play(); }
    @Override public void pause() { if (player != null) player.pause(); }
    @Override public boolean isPlaying() { return player != null && player.isPlaying(); }
    /**
     * TIME_UNSET is also what ExoPlayer reports while the duration is unknown, so callers must
     * handle it either way.
     */
    @Override public long getDuration() { return player == null ? C.TIME_UNSET : player.getDuration(); }
    @Override public long getPosition() { return player == null ? 0 : player.getCurrentPosition(); }
    /**
     * False once released, or when the player does not offer seeking within the current item.
     */
    @Override public boolean canSeek() { return player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM); }
    @Override public void seekTo(long positionMs) { if (player != null) player.seekTo(positionMs); }

    @Override
    public void setResizeMode(int resizeMode) {
        // Maps 0 to FIT, 1 to FIXED_WIDTH and 2 to ZOOM; any other value, negative ones included,
        // falls through to FILL.
        if (resizeMode == 0) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        else if (resizeMode == 1) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        else if (resizeMode == 2) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        else playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
    }

    @Override
    public void showTracks() {
        if (player == null) return;
        // Null until the selector has mapped tracks for the prepared item.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Toast.makeText(activity, "No hay pistas de audio o subtítulos.", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> labels = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        // types holds track types parallel to labels, so the dialog position maps straight to the
        // track type that TrackSelectionDialogBuilder lists.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            int type = mappedTrackInfo.getRendererType(i);
            if (type == C.TRACK_TYPE_AUDIO) {
                labels.add("Audio");
                types.add(type);
            } else if (type == C.TRACK_TYPE_TEXT) {
                labels.add("Subtítulos");
                types.add(type);
            }
        }

        if (labels.isEmpty()) {
            Toast.makeText(activity, "No hay pistas de audio o subtítulos.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The clicked index selects both the label and the track type from the two parallel lists.
        new AlertDialog.Builder(activity)
                .setTitle("Pistas")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    try {
                        // The builder works on the live player for that track type; the disable
                        // option lets the user turn that type off entirely.
                        TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(
                                activity,
                                labels.get(which),
                                player,
                                types.get(which)
                        ).setShowDisableOption(true);
                        builder.build().show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "No se pudo abrir la selección de pistas.", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /**
     * Keeps the player alive, so a later load can reuse it.
     */
    @Override public void stop() {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * After this the player is gone for good: no method here creates a new one, and load returns
     * early.
     */
    @Override public void release() {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }
    }

    @Override public String engineName() { return "Media3"; }
}
