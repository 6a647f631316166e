package com.renvezo.radiobox.alarm;

/**
 * Controls the audio playback. In our case, it might be a local player (ExoPlayer) or
 * a cast session (Android Support MediaRouter).
 */
public interface PlaybackController {

    enum PlaybackState {
        LOADING,
        PLAYING,
        ENDED,
        PAUSED,
        STOPPED,
        ERROR
    }

    interface Listener {
        /**
         * ERROR always carries zero position and duration; zero also means unknown.
         */
        void onStateChanged(PlaybackState state, long position, long duration);
        void onPositionChanged(long position, long duration);
        /**
         * The count passed starts at 0.
         */
        void onRetry(int retryCount);

    }
    void setListener(Listener listener);
    void setVolume(float volume);
    void seekTo(long position);
    void load(String url);
    void play();
    void pause();
    void stop();
}
