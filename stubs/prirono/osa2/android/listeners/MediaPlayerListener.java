// Stand-in for the streaming client's engine API (prirono.osa2): the app reports playback to it.
package prirono.osa2.android.listeners;

public interface MediaPlayerListener {
    void onMediaPlaybackStarted();
    void onMediaPlaybackCompleted();
}
