/*
 * Plays a stream by letting a Prirono system resolve it into a media URL, then playing that URL in
 * an Android MediaPlayer. The constructor opens the system and records its connection id in
 * authID; setPlayTarget must be called before playback, since every callback goes to that
 * listener. setupStream creates a stream player whose gotUrl callback drives playStream and whose
 * seek resolution sets seekType, which playStream reads to decide whether to seek natively. Media
 * and stream problems both pass through problemListener, which logs them and forwards them to
 * onError.
 */
package com.dalratro.fainbox;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.prirono.android.client.OctoStatic;

import java.util.Date;

import prirono.osa2.Problem;
import prirono.osa2.android.PrironoSystem;
import prirono.osa2.android.StreamPlayer;
import prirono.osa2.android.listeners.MediaPlayerListener;
import prirono.osa2.android.listeners.StreamPlayerListener;
import prirono.osa2.listeners.PrironoSystemListener;
import prirono.osa2.listeners.ProblemListener;

class StreamManager {


    /**
     * Callbacks the owning screen receives, forwarded from the MediaPlayer or the problem
     * listener.
     */
    interface OnStreamChangeListener { // Activity Listener Interface
        void onCompleted();
        void onError(String error);
        void onInfo(int what, int extra);
        void onPrepared();
        void onVideoSizeChanged(int width, int height);
    }

    /**
     * Id given by the system's onConnect; null until it connects.
     */
    String authID;
    /**
     * Duration last reported for an on-demand stream, in the stream player's own unit.
     */
    long videoDuration;
    /**
     * 1 for native seek, 2 for the system's own seek, -1 for no seek; only 1 makes playStream seek
     * the MediaPlayer.
     */
    int seekType;

    private Context context;
    private MediaPlayer mediaPlayer;
    private OnStreamChangeListener listener;
    private StreamPlayer streamPlayer;
    private PrironoSystem os;
    /**
     * Start position from the last setupStream, applied by playStream only under native seek.
     */
    private long seekPosition;

    /**
     * Shared by the system, the stream player and MediaPlayer errors; it calls listener directly,
     * so setPlayTarget must come first.
     */
    private ProblemListener problemListener = new ProblemListener() {
        @Override
        public void gotProblem(Problem problem) {
            Log.e("BoxFain","Media Stream Problem: " + problem.toString());
            listener.onError(problem.toString());
        }
    };

    /**
     * Logging is turned off before the system is created; the MediaPlayer is made up front so
     * playStream has one to reuse.
     */
    StreamManager(Context c) {
        context = c;
        OctoStatic.enableLog(false);
        os = OctoStatic.create( context, problemListener, null);
        os.addPlayerNameAndVersion("androidmediaplayer", "androidmediaplayer", "" + Build.VERSION.SDK_INT);
        os.setPrironoSystemListener(new PrironoSystemListener() {
            @Override
            public void onConnect(String id) {
                authID =  id;
            }
        });
        os.open();
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Releases the MediaPlayer, closes any stream player, then terminates the static system.
     */
    void terminate() {
        releaseMediaPlayer();
        releaseStreamPlayer();
        OctoStatic.terminate(null);
    }

    /**
     * Recreates the player after releaseMediaPlayer has nulled it.
     */
    MediaPlayer getMediaPlayer() {
        if (mediaPlayer==null)
            mediaPlayer = new MediaPlayer();
        return mediaPlayer;
    }

    /**
     * Nulling the field makes playStream return early until getMediaPlayer recreates it.
     */
    void releaseMediaPlayer() {
        if (mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void releaseStreamPlayer() {
        if (streamPlayer!=null) {
            streamPlayer.close(null);
        }
    }

    void setPlayTarget(OnStreamChangeListener activity) {
        listener = activity;
    }

    /**
     * Only starts resolution; gotUrl arrives later through the listener and starts playback. A
     * zero position, or Android 4.4.3 or 4.4.4, uses a plain requestPlay; otherwise play is
     * requested at the position.
     */
    void setupStream(final String stream, String authHash, long timePosition) {

        Log.d("BoxFain", "開始建置StreamPlayer，Stream: " + stream + "，Time:" + new Date().getTime());
        streamPlayer = os.createStreamPlayer(stream);

        streamPlayer.setProblemListener(problemListener);
        streamPlayer.setListener(new StreamPlayerListener() {
            @Override
            public void gotUrl(String mediaUrl, long seekOffset, MediaPlayerListener mediaPlayerListener) {
                Log.d("BoxFain", "gotUrl:" + mediaUrl + "，seekOffset:" + seekOffset + "，Time:" + new Date().getTime());
                playStream(Uri.parse(mediaUrl), mediaPlayerListener);
            }

            @Override
            public void gotNewOnDemandStreamDuration(long duration) {
                Log.d("BoxFain", "gotNewOnDemandStreamDuration:" + duration + "，Time:" + new Date().getTime());
                videoDuration = duration;
            }

            @Override
            public void resolvedNativeSeek(boolean isLive, String playerId) {
                seekType = 1; Log.d("BoxFain", "NativeSeek");
            }

            @Override
            public void resolvedNoSeek(boolean isLive, String playerId) {
                seekType = -1; Log.d("BoxFain", "NoSeek");
            }

            @Override
            public void resolvedOsaSeek(boolean isLive, long duration, String playerId) {
                seekType = 2; Log.d("BoxFain", "resolvedOsaSeek, duration:" + duration);
            }
        } );
        // The authorization hash goes in as the second argument, with an empty first one.
        streamPlayer.setAuthorization( "", authHash );




        Log.d("BoxFain", "開始requestPlay，Time:" + new Date().getTime());
        if (timePosition == 0L || Build.VERSION.RELEASE.contains("4.4.3") || Build.VERSION.RELEASE.contains("4.4.4"))
        {
            Log.d("BoxFain", "requestPlay");
            streamPlayer.requestPlay();
        }
        else
        {
            Log.d("BoxFain", "requestPlayOnDemandMediaTimePosition，Position:" + timePosition);
            streamPlayer.requestPlayOndemandMediaTimePosition(timePosition);
        }

        seekPosition = timePosition;
    }

    /**
     * Resets and reuses the one MediaPlayer, wires its callbacks to the screen listener and the
     * stream player's MediaPlayerListener, then prepares and starts it.
     */
    private void playStream(Uri mediaUrl, final MediaPlayerListener mpl) {

        if (mediaPlayer == null) return;

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, mediaUrl);
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    listener.onVideoSizeChanged(width, height);
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    listener.onInfo(what,extra);
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onCompleted();
                    mpl.onMediaPlaybackCompleted();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Problem problem = OctoStatic.generateMediaPlayerProblem( what,extra);
                    // The problem listener tells the listener's onError.
                    problemListener.gotProblem(problem);
                    Log.d("BoxFain","MediaPlayer error:"+what+":"+extra);
                    // error handled, so the completion listener is not called
                    return true;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if ( mpl!=null ) {
                        // Tells the stream player playback has begun before the screen hears
                        // onPrepared.
                        mpl.onMediaPlaybackStarted(); // report active playback
                        Log.d("BoxFain", "PLAYER BACK STARTED");
                    }
                    listener.onPrepared();
                }
            });

            Log.d("BoxFain", "開始MediaPlayer Prepare，Time:" + new Date().getTime());
            // Synchronous prepare blocks the calling thread until the source is ready, or throws
            // into the catch below.
            mediaPlayer.prepare();

            Log.d("BoxFain", "開始MediaPlayer Start，Time:" + new Date().getTime());
            mediaPlayer.start();

            // Under native seek the stored position is cast to int for seekTo, which takes
            // milliseconds.
            if (seekType==1 && seekPosition>0) {
                Log.d("BoxFain", "MediaPlayer Seek，Position:" + seekPosition);
                mediaPlayer.seekTo( (int)seekPosition );
            }
        } catch (Exception e) {
            Log.e("BoxFain", "Error preparing MediaPlayer", e);
            // Reported as the media player's I/O error, the way a failed stream is.
            problemListener.gotProblem(OctoStatic.generateMediaPlayerProblem(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        }
    }
}
