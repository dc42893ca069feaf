// Stand-in for the YouTube Android Player API's YouTubePlayer: it fetches and draws nothing. Every video lasts
// DURATION_MILLIS, 10 minutes (there is no real video to tell it). loadVideo stops what was loaded (onStopped), buffers
// (onBuffering(true), then, one main-looper step later, onBuffering(false)) and plays (onPlaying); the position
// runs with SystemClock.uptimeMillis() while playing, and at the end the player stops (onStopped). play, pause and
// seekToMillis tell onPlaying, onPaused and onSeekTo. All callbacks are posted to the main looper.
// After release the player does nothing.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

public final class YouTubePlayer {
    public static final int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;
    static final int DURATION_MILLIS = 10 * 60 * 1000;

    public enum PlayerStyle {
        CHROMELESS
    }

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    private static final int STOPPED = 0, BUFFERING = 1, PLAYING = 2, PAUSED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::end;
    private PlaybackEventListener listener;
    private String videoId;
    private int state = STOPPED;
    private int duration;
    // The position at uptime 'since'.
    private int position;
    private long since;
    // Bumped by loadVideo and release, so that a late step of an earlier load is dropped.
    private int generation;

    YouTubePlayer() {
    }

    // Chromeless or not, nothing is drawn.
    public void setPlayerStyle(PlayerStyle style) {
    }

    // There is no fullscreen to control.
    public void addFullscreenControlFlag(int flag) {
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        this.listener = listener;
    }

    public void loadVideo(String videoId) {
        if (this.videoId != null)
            tell(PlaybackEventListener::onStopped);
        final int gen = ++generation;
        setState(BUFFERING);
        this.videoId = videoId;
        duration = DURATION_MILLIS;
        position = 0;
        tell(l -> l.onBuffering(true));
        handler.post(() -> {
            if (gen != generation)
                return;
            tell(l -> l.onBuffering(false));
            if (state == BUFFERING) {
                setState(PLAYING);
                tell(PlaybackEventListener::onPlaying);
            }
        });
    }

    public void play() {
        if (videoId == null || state == PLAYING || state == BUFFERING)
            return;
        if (position >= duration)
            position = 0;
        setState(PLAYING);
        tell(PlaybackEventListener::onPlaying);
    }

    public void pause() {
        if (state != PLAYING && state != BUFFERING)
            return;
        setState(PAUSED);
        tell(PlaybackEventListener::onPaused);
    }

    public void seekToMillis(int milliSeconds) {
        if (videoId == null)
            return;
        position = Math.max(0, Math.min(milliSeconds, duration));
        since = SystemClock.uptimeMillis();
        scheduleEnd();
        final int seekedTo = position;
        tell(l -> l.onSeekTo(seekedTo));
    }

    public void release() {
        generation++;
        handler.removeCallbacks(end);
        listener = null;
        videoId = null;
        state = STOPPED;
    }

    public int getCurrentTimeMillis() {
        if (state != PLAYING)
            return position;
        return (int) Math.min(duration, position + SystemClock.uptimeMillis() - since);
    }

    public int getDurationMillis() {
        return duration;
    }

    private void setState(int state) {
        position = getCurrentTimeMillis();
        since = SystemClock.uptimeMillis();
        this.state = state;
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (state == PLAYING)
            handler.postDelayed(end, Math.max(0, duration - getCurrentTimeMillis()));
    }

    private void end() {
        if (state == PLAYING && getCurrentTimeMillis() >= duration) {
            setState(STOPPED);
            tell(PlaybackEventListener::onStopped);
        } else
            scheduleEnd();
    }

    private void tell(Consumer<PlaybackEventListener> call) {
        handler.post(() -> {
            if (listener != null)
                call.accept(listener);
        });
    }
}
