/*
 * Adapts ExoPlayer's SimpleExoPlayer to the MyPlayer interface. The constructor builds the player
 * through initPlayer, and start, pause, stop, seekTo, setVideoSurfaceHolder and play rebuild it
 * the same way after releaseMediaPlayer has cleared it. setupStream passes the URL to play, which
 * picks a MediaSource by the URI's content type in buildMediaSource and prepares the player;
 * because play-when-ready is set at init, preparation leads straight into playback. The inner
 * PlayerEventListener reports ready, ended and error states to the OnStreamChangeListener given to
 * setPlayTarget, so that listener has to be set before a stream is set up. An error first asks for
 * a reconnect through videoReconnect and is reported only if it happens again before the player is
 * next ready.
 */
package com.dalratro.fainbox.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.dalratro.fainbox.ApplicationLauncher;
import com.dalratro.fainbox.R;

import java.io.IOException;

public class MyExoPlayer implements MyPlayer {

    private OnStreamChangeListener   listener;
    SimpleExoPlayer                  player;
    /**
     * Loads media data and is metered by BANDWIDTH_METER; SmoothStreaming and DASH manifests go
     * through a separate factory built without the meter.
     */
    private DataSource.Factory       mediaDataSourceFactory;
    /**
     * Attached as player listener, metadata output and audio and video debug listener, and also
     * passed to every media source as its event listener.
     */
    private EventLogger              eventLogger;
    /**
     * Built with no arguments, so it is bound to the Looper of the thread that calls initPlayer;
     * media sources deliver their events to eventLogger through it.
     */
    Handler                          mainHandler;
    DefaultTrackSelector             trackSelector;
    public int                       seekType      = 1;
    /**
     * Shared by adaptive track selection and the metered data source factory, so bandwidth
     * measured on downloads feeds the choice of tracks.
     */
    private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    Context                             context;
    private NetworkReceiver             receiver;
    
    /**
     * Cleared by play and set on every player error.
     */
    boolean    error     = false;
    /**
     * Counts reconnect requests since the player last reached STATE_READY; with retryTimes at 1,
     * the first error after each ready state calls videoReconnect and the next one is reported.
     */
    int        retry     = 0;
    int        retryTimes = 1;
    String     url       = "";

    public MyExoPlayer(Context context) {
        this.context = context;
        initPlayer();
    }

    @Override
    public String getType() {
        return "EXOPLAYER";
    }

    @Override
    public void initPlayer() {
        mainHandler = new Handler();
        mediaDataSourceFactory = buildDataSourceFactory(true);

        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        eventLogger = new EventLogger(trackSelector);
        // A fresh track selector and logger are made on every initPlayer, so a rebuilt player
        // shares no state with a released one.
        player = ExoPlayerFactory.newSimpleInstance(context,trackSelector);

        player.addListener(new PlayerEventListener());
        player.addListener(eventLogger);
        player.addMetadataOutput(eventLogger);
        player.addAudioDebugListener(eventLogger);
        player.addVideoDebugListener(eventLogger);
        // With this set, a prepared source starts playing as soon as it is ready, so setupStream
        // alone starts playback; pause clears it.
        player.setPlayWhenReady(true);
        
    }

    @Override
    public void setupStream(String url) {
        play(url, 0);
    }


    @Override
    public void setupStream(String url, int positionMs) {
        play(url, positionMs);
    }

    @Override
    public void start() {
        if(player == null) {
            initPlayer();
        }
        // Only sets play-when-ready; with no prepared source nothing plays until setupStream is
        // called.
        player.setPlayWhenReady(true);
    }

    @Override
    public void seekTo(int positionMs) {
        if(player == null) {
            initPlayer();
        }
        player.seekTo(positionMs);
    }

    @Override
    public void pause() {
        if(player == null) {
            initPlayer();
        }
        player.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        if(player == null) {
            initPlayer();
        }
        player.stop();
    }


    @Override
    public void setPlayTarget(OnStreamChangeListener activity) {
        listener = activity;
    }


    @Override
    public void releaseMediaPlayer() {
        if (player != null) {
            player.removeListener(eventLogger);
            player.stop();
            player.release();
            player = null;
        }
        if (receiver != null) {
            receiver.unregister(context);
            receiver = null;
        }
        trackSelector = null;
        eventLogger   = null;
        mainHandler   = null;
    }

    @Override
    public int getSeekType() {
        return seekType;
    }

    @Override
    public void setSeekType(int type) {
        seekType = type;
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        if(player == null) {
            initPlayer();
        }
        if(holder != null)
            player.setVideoSurfaceHolder(holder);
    }

    @Override
    public int getCurrentPosition() {
        if (player == null)
            return 0;

        // Narrows ExoPlayer's long millisecond position to int; Integer.MAX_VALUE milliseconds is
        // about 24.8 days.
        return (int)player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (player == null)
            return 0;

        return (int)player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        if (player == null)
            return false;

        // Reports play-when-ready, not actual output, so it is true while buffering or before a
        // source is ready unless pause was called.
        return player.getPlayWhenReady();
    }

    private void play(String url, int positionMs)  {
        Uri uri = Uri.parse(url);
        this.url = url;
        error = false;

        if(player == null) {
            initPlayer();
        }

        // No override extension is passed, so the content type always comes from the URI itself.
        MediaSource videoSource = buildMediaSource(uri, null, mainHandler, eventLogger);
        // For a start position such as 30000, the seek comes first and prepare is told not to
        // reset position, so playback begins at 30 s; otherwise the plain prepare starts from the
        // default position.
        if (positionMs > 0) {
            player.seekTo(positionMs);
            player.prepare(videoSource, false, false);
        } else {
            player.prepare(videoSource);
        }

    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension, @Nullable Handler handler, @Nullable  MediaSourceEventListener listener) {
        // The type is inferred from the path, e.g. a path ending in ".m3u8" gives TYPE_HLS and
        // ".mpd" gives TYPE_DASH; unrecognized paths give TYPE_OTHER and are handled as plain
        // files by ExtractorMediaSource.
        @C.ContentType int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                                                                       : Util.inferContentType("." + overrideExtension);

        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri, handler, listener);
            case C.TYPE_DASH:
                return  new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri, handler, listener);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri, handler, listener);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri, handler, listener);
            // Any other content type throws instead of returning a source.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Passing null instead of the meter gives an application-wide factory that records no
        // bandwidth.
        return ApplicationLauncher.getInstance().buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // This callback also fires when only play-when-ready changes, so onPrepared can reach
            // the listener more than once per stream, for example after pause and start.
            if(playbackState == Player.STATE_ENDED) {
                listener.onCompleted();
            } else if(playbackState == Player.STATE_READY) {
                // Resetting here lets the next error after recovery ask for a reconnect again.
                retry = 0;
                listener.onPrepared();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            String errorString = null;
            error = true;

            // With retryTimes 1: the first error moves retry from 0 to 1 and requests a reconnect
            // without a message; a second error before STATE_READY falls through to the message
            // below.
            if (retry < retryTimes) {
                retry++;
                listener.videoReconnect();
                return ;
            }

            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name means no decoder was chosen: the message tells a failed
                    // decoder query, a missing secure decoder for the MIME type, or no decoder at
                    // all; otherwise the named decoder failed to start.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = context.getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = context.getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = context.getString(R.string.error_no_decoder);
                        }
                    } else {
                        errorString = context.getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
                    }
                }
            }

            // Unexpected and source errors use the exception's own message, which may be null and
            // then leads to the fixed fallback text.
            if (e.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                RuntimeException cause = e.getUnexpectedException();
                errorString = cause.getMessage();
            }

            if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException exception = e.getSourceException();
                errorString = exception.getMessage();
            }

            // Renderer errors other than decoder initialization leave errorString null and also
            // end in the fallback text.
            if (errorString != null) {
                listener.onError(errorString);
            } else {
                listener.onError("影片存取錯誤");
            }
        }
    }

}
