// Stand-in for ExoPlayer 2's SimpleExoPlayer: a player that decodes and draws nothing. prepare() reports
// STATE_BUFFERING, opens the source on a background thread, then reports STATE_READY, or, if the source can't be
// opened, STATE_IDLE and onPlayerError with a TYPE_SOURCE ExoPlaybackException. The position runs with
// SystemClock.uptimeMillis() while ready and playWhenReady; STATE_ENDED comes when it reaches a known duration.
// Duration: what the source states when opened (an http(s) answer's X-Content-Duration header, in seconds);
// otherwise C.TIME_UNSET, and the stream then plays on without end. A seek while ready or ended reports
// STATE_BUFFERING, then STATE_READY. Listeners hear onPlayerStateChanged (on each change of state or
// playWhenReady) and onPlayerError only, on the main looper (at once when called there).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.EventLogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = this::end;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long duration = C.TIME_UNSET;
    // The position at uptime 'since'.
    private long position;
    private long since;
    // Bumped by prepare, seek, stop and release, so that a late answer for an earlier one is dropped.
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    // There are no metadata and no renderers, so these never hear anything.
    public void addMetadataOutput(EventLogger output) {
    }

    public void addAudioDebugListener(EventLogger listener) {
    }

    public void addVideoDebugListener(EventLogger listener) {
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        position = getCurrentPosition();
        since = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyState();
    }

    public void prepare(MediaSource source) {
        prepare(source, true, true);
    }

    // resetState: the stand-in keeps no timeline or manifest, so there is nothing to keep or reset.
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        final int gen = ++generation;
        setState(STATE_BUFFERING);
        if (resetPosition)
            position = 0;
        duration = C.TIME_UNSET;
        new Thread(() -> {
            try {
                long stated = source.open();
                handler.post(() -> {
                    if (gen != generation)
                        return;
                    duration = stated;
                    if (duration != C.TIME_UNSET && position > duration)
                        position = duration;
                    setState(STATE_READY);
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (gen != generation)
                        return;
                    generation++;
                    setState(STATE_IDLE);
                    ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e);
                    for (EventListener listener : listeners)
                        listener.onPlayerError(error);
                });
            }
        }, "SimpleExoPlayer source").start();
    }

    public void seekTo(long positionMs) {
        positionMs = Math.max(0, positionMs);
        position = duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration);
        since = SystemClock.uptimeMillis();
        if (state == STATE_READY || state == STATE_ENDED) {
            final int gen = ++generation;
            setState(STATE_BUFFERING);
            handler.post(() -> {
                if (gen == generation)
                    setState(STATE_READY);
            });
        }
    }

    public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        handler.removeCallbacks(end);
        listeners.clear();
        state = STATE_IDLE;
    }

    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady)
            return position;
        long now = position + SystemClock.uptimeMillis() - since;
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    public long getDuration() {
        return duration;
    }

    private void setState(int state) {
        if (this.state == state)
            return;
        position = getCurrentPosition();
        since = SystemClock.uptimeMillis();
        this.state = state;
        scheduleEnd();
        notifyState();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady && duration != C.TIME_UNSET)
            handler.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
    }

    private void end() {
        if (state == STATE_READY && playWhenReady && getCurrentPosition() >= duration)
            setState(STATE_ENDED);
        else
            scheduleEnd();
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        Runnable tell = () -> {
            for (EventListener listener : listeners)
                listener.onPlayerStateChanged(playWhenReady, state);
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            tell.run();
        else
            handler.post(tell);
    }
}
