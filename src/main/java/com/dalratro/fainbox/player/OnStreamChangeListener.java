/*
 * Callbacks the player backends use to report playback events, reconnect requests and error text
 * to their owner.
 */
package com.dalratro.fainbox.player;

public interface OnStreamChangeListener {
    void onCompleted();
    void onPrepared();
    void onVideoSizeChanged(int width, int height);
    void onInfo(int what, int extra);
    void videoReconnect();
    void networkReconnect();
    void networkDisconnect();
    void onError(String info);
}
