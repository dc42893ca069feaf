// Stand-in for the streaming client's engine API (prirono.osa2.android.StreamPlayer): resolves the
// requested stream to its own url for a native player, told to the listener on the main looper.
package prirono.osa2.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import prirono.client.problem.ProblemFactory;
import prirono.osa2.android.listeners.MediaPlayerListener;
import prirono.osa2.android.listeners.StreamPlayerListener;
import prirono.osa2.listeners.ProblemListener;

public final class StreamPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PrironoSystem system;
    private final String stream;
    private final String playerId;
    private ProblemListener problemListener;
    private StreamPlayerListener listener;
    private boolean closed;

    private final MediaPlayerListener mediaListener = new MediaPlayerListener() {
        @Override
        public void onMediaPlaybackStarted() {
            system.log(playerId + " playback started");
        }

        @Override
        public void onMediaPlaybackCompleted() {
            system.log(playerId + " playback completed");
        }
    };

    StreamPlayer(PrironoSystem system, String stream, String playerId) {
        this.system = system;
        this.stream = stream;
        this.playerId = playerId;
        this.problemListener = system.problemListener;
    }

    /** Drops pending answers; onClosed runs on the main looper. */
    public void close(Runnable onClosed) {
        closed = true;
        main.removeCallbacksAndMessages(null);
        if (onClosed != null) main.post(onClosed);
    }

    public void setProblemListener(ProblemListener l) {
        problemListener = l;
    }

    public void setListener(StreamPlayerListener l) {
        listener = l;
    }

    public void setAuthorization(String user, String auth) {
        system.log(playerId + " authorization for '" + user + "' set");
    }

    public void requestPlay() {
        resolve(0);
    }

    public void requestPlayOndemandMediaTimePosition(long position) {
        resolve(position);
    }

    /**
     * A url with a scheme is handed back as is with native seek (the player seeks to the position
     * itself); anything else is reported as a parse failure.
     */
    private void resolve(final long position) {
        main.post(() -> {
            if (closed) return;
            if (stream == null || Uri.parse(stream).getScheme() == null) {
                if (problemListener != null)
                    problemListener.gotProblem(ProblemFactory.parseFailed("No url in stream '" + stream + "'"));
                return;
            }
            system.log(playerId + " resolved " + stream + " at " + position);
            if (listener == null) return;
            listener.resolvedNativeSeek(false, playerId);
            listener.gotUrl(stream, 0, mediaListener);
        });
    }
}
