/*
 * Contract for a playback backend: load a URL with an optional type and subtitles, control and
 * query playback, set resize mode, show tracks, and stop or release. Callback receives playing,
 * state and error events.
 */
package com.jalrovel.iptv;

public interface PlayerEngine {
    interface Callback {
        void onPlayingChanged(boolean playing);
        void onStateChanged();
        void onError(String errorName);
    }

    void setCallback(Callback callback);

    void load(String url, String mimeType, String subtitleUrl);
    void play();
    void pause();
    boolean isPlaying();

    long getDuration();
    long getPosition();
    boolean canSeek();
    void seekTo(long positionMs);

    void setResizeMode(int mode);
    void showTracks();
    void stop();
    void release();

    String engineName();
}
