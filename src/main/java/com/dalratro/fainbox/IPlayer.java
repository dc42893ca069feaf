/*
 * Declares playback control: set up a stream, then play, pause, stop or seek.
 */
package com.dalratro.fainbox;

public interface IPlayer {
    void setup( TypeStream stream);
    void play();
    void pause();
    void stop();
    void seekTo(int time);
}
