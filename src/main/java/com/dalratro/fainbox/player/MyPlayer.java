/*
 * Common control contract shared by MyExoPlayer and MyMediaPlayer: callers obtained from
 * PlayerFactory set a listener and surface, set up a stream, then control and query playback.
 */
package com.dalratro.fainbox.player;

import android.view.SurfaceHolder;

public interface MyPlayer {
    void initPlayer();
    String getType();

    void start();
    void seekTo(int positionMs);
    void pause();
    void stop();

    void setupStream(String url);
    void setupStream(String url, int positionMs);
    void setPlayTarget(OnStreamChangeListener activity);
    void releaseMediaPlayer();

    int getSeekType();
    void setSeekType(int type);
    void setVideoSurfaceHolder(SurfaceHolder holder);

    int getCurrentPosition();
    int getDuration();
    boolean isPlaying();
}
