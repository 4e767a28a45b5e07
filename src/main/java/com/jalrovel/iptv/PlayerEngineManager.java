/*
 * Implements PlayerEngine by passing every call to a single Media3PlayerEngine that it creates.
 * The constructor gives that engine a fixed relay callback, which forwards each event to the
 * callback stored here. Callers can therefore replace or clear their callback without touching the
 * inner engine, and events that arrive while none is set are dropped. The secondary-engine queries
 * always report false and isUsingMedia3 always reports true.
 */
package com.jalrovel.iptv;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;

public final class PlayerEngineManager implements PlayerEngine {
    private final Media3PlayerEngine media3;
    private Callback callback;

    public PlayerEngineManager(AppCompatActivity activity, PlayerView playerView) {
        this.media3 = new Media3PlayerEngine(activity, playerView);
        // The relay reads the callback field on each event rather than capturing it, so a later
        // setCallback takes effect at once.
        media3.setCallback(new Callback() {
            @Override
            public void onPlayingChanged(boolean playing) {
                if (callback != null) callback.onPlayingChanged(playing);
            }

            @Override
            public void onStateChanged() {
                if (callback != null) callback.onStateChanged();
            }

            @Override
            public void onError(String errorName) {
                if (callback != null) callback.onError(errorName);
            }
        });
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void load(String url, String mimeType, String subtitleUrl) {
        media3.load(url, mimeType, subtitleUrl);
    }

    /**
     * Returns false and changes nothing, telling the caller that no switch took place.
     */
    public boolean switchToSecondary() {
        return false;
    }

    public boolean isUsingSecondary() {
        return false;
    }

    public boolean isUsingMedia3() {
        return true;
    }

    @Override public void play() { media3.play(); }
    @Override public void pause() { media3.pause(); }
    @Override public boolean isPlaying() { return media3.isPlaying(); }
    @Override public long getDuration() { return media3.getDuration(); }
    @Override public long getPosition() { return media3.getPosition(); }
    @Override public boolean canSeek() { return media3.canSeek(); }
    @Override public void seekTo(long positionMs) { media3.seekTo(positionMs); }
    @Override public void setResizeMode(int resizeMode) { media3.setResizeMode(resizeMode); }
    @Override public void showTracks() { media3.showTracks(); }
    @Override public void stop() { media3.stop(); }
    @Override public void release() { media3.release(); }

    @Override
    public String engineName() {
        return "Media3";
    }
}
