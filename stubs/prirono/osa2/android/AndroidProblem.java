// Stand-in for the streaming client's engine API (prirono.osa2.android.AndroidProblem): hands on to
// the project's ProblemFactory.
package prirono.osa2.android;

import android.media.MediaPlayer;

import prirono.client.problem.ProblemFactory;
import prirono.osa2.Problem;

public final class AndroidProblem {

    /** Picks the factory by MediaPlayer's error codes: what first, then extra. */
    public static Problem mediaPlayerError(int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) return ProblemFactory.mediaServerDied(what, extra);
        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
            return ProblemFactory.mediaNotProgressive(what, extra);
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: return ProblemFactory.mediaIoError(what, extra);
            case MediaPlayer.MEDIA_ERROR_MALFORMED: return ProblemFactory.mediaMalformed(what, extra);
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: return ProblemFactory.mediaUnsupported(what, extra);
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: return ProblemFactory.mediaTimedOut(what, extra);
        }
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) return ProblemFactory.mediaUnknownError(what, extra);
        return ProblemFactory.mediaError(what, extra);
    }

    public static Problem connectionLost() {
        return ProblemFactory.serviceConnectFailed();
    }

    public static Problem unsupportedArchitecture(String abi) {
        return ProblemFactory.unsupportedArchitecture(abi);
    }

    public static Problem bindError() {
        return ProblemFactory.serviceBindFailed();
    }
}
