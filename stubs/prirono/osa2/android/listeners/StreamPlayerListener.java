// Stand-in for the streaming client's engine API (prirono.osa2): what a stream player resolves.
package prirono.osa2.android.listeners;

public interface StreamPlayerListener {
    void gotUrl(String mediaUrl, long seekOffset, MediaPlayerListener mediaPlayerListener);
    void gotNewOnDemandStreamDuration(long duration);
    void resolvedNativeSeek(boolean isLive, String playerId);
    void resolvedNoSeek(boolean isLive, String playerId);
    void resolvedOsaSeek(boolean isLive, long duration, String playerId);
}
