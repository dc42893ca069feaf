package com.dalratro.fainbox;

public interface IPlayer {
    void setup( TypeStream player);
    void play();
    void pause();
    void stop();
    void seekTo(int time);
}
