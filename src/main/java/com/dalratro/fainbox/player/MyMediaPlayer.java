/*
 * Adapts android.media.MediaPlayer to MyPlayer and tracks by hand what the platform player does
 * not expose: whether it is prepared, a coarse play state, and the surface to reattach. play
 * resets the player, sets the data source and starts asynchronous preparation; onPrepared then
 * seeks to any requested start position, installs the completion listener and starts playback
 * unless the last user action was a pause. start, pause, stop and seekTo take effect only while
 * preparedStatus is true. Errors, and one info code pair, ask the OnStreamChangeListener to
 * reconnect once before a message is reported.
 */
package com.dalratro.fainbox.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.dalratro.fainbox.InternetUtils;

public class MyMediaPlayer implements MyPlayer,MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener{
    MediaPlayer                      player;
    private OnStreamChangeListener   listener;
    public int                       seekType      = 1;
    NetworkReceiver     receiver;
    boolean             error         = false;
    String              url           = "";
    int                 retry         = 0;
    int                 retryTimes    = 1;
    /**
     * Keeps the last non-null surface so it can be reattached when a stream is set up or a player
     * is recreated, even if it was supplied before play.
     */
    SurfaceHolder       holder        = null;
    /**
     * Requested start position, applied in onPrepared because the player cannot seek before it is
     * prepared.
     */
    int                 positionMs    = 0;
    /**
     * True only between onPrepared and the next stop, play or initPlayer; it gates start, pause,
     * stop and seekTo, which the platform player rejects outside the prepared states.
     */
    boolean             preparedStatus    = false;
    /**
     * Last explicit user action, not cleared by play, so a pause made before a new stream is set
     * up keeps onPrepared from starting it.
     */
    PlayerStates        oldState;
    /**
     * STOPPED makes getCurrentPosition, getDuration and isPlaying return 0 or false without
     * querying the player.
     */
    PlayerStates        state;
    /**
     * This is the last reported error code, so the same code twice in a row for one stream is
     * shown only once. play() clears it.
     */
    int                 oldWhat = 0;
    Context             context;
    InternetUtils       internetUtils;

    public enum PlayerStates {
        IDLE,            //創建
        PAUSED,          //播放中暫停
        STOPPED,         //已停止
        PLAYING;         //播放中
    }

    public MyMediaPlayer(Context context) {
        this.context = context;
        internetUtils = new InternetUtils(context);
        initPlayer();
    }

    public String getType() {
        return "MEDIAPLAYER";
    }

    public void initPlayer() {
        player = new MediaPlayer();
        player.setScreenOnWhilePlaying(true);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        preparedStatus = false;
    }

    @Override
    public void setupStream(String url) {
        play(url, 0);
    }

    @Override
    public void setupStream(String url, int positionMs) {
        play(url, positionMs);
    }

    private void play(String url, int positionMs) {
        error = false;
        oldWhat = 0;
        this.url = url;
        state = PlayerStates.IDLE;
        this.positionMs = positionMs;
        preparedStatus = false;

        Utils.debug(url);
        if(player == null) {
            initPlayer();
        }

        try{
            // Listeners are detached before reset and reattached only after the new data source is
            // set; the completion listener waits until onPrepared.
            player.setOnCompletionListener(null);
            player.setOnInfoListener(null);
            player.setOnErrorListener(null);
            // reset returns a used player to the idle state, the only state in which setDataSource
            // is accepted.
            player.reset();
            player.setDataSource(url);
            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);

            if(holder != null) {
                player.setDisplay(holder);
            }

            // Returns at once; playback continues in onPrepared once preparation finishes.
            player.prepareAsync();
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
            Utils.debug(e.toString());
            listener.onError(e.toString());
        }

    }

    @Override
    public void start() {
        if (player == null) {
            initPlayer();
            if (holder != null) {
                player.setDisplay(holder);
            }
        }

        // A start before preparation is dropped, but onPrepared starts playback anyway unless the
        // last recorded action was a pause.
        if(isPrepared()) {
            player.start();
            oldState = PlayerStates.PLAYING;
            state = PlayerStates.PLAYING;
        }
    }

    @Override
    public void pause() {
        if(player == null) {
            initPlayer();
            if(holder != null) {
                player.setDisplay(holder);
            }
        }

        // A pause before preparation is dropped and records no PAUSED state, so onPrepared still
        // starts playback.
        if(isPrepared()) {
            player.pause();
            oldState = PlayerStates.PAUSED;
            state = PlayerStates.PAUSED;
        }
    }

    @Override
    public void stop() {
        if(player == null) {
            initPlayer();
            if(holder != null) {
                player.setDisplay(holder);
            }
        }

        if(isPrepared()) {
            player.stop();
            // A stopped MediaPlayer must be prepared again before start or pause.
            preparedStatus = false;
            oldState = PlayerStates.STOPPED;
            state = PlayerStates.STOPPED;
        }
    }

    @Override
    public void seekTo(int positionMs) {
        if(player == null) {
            initPlayer();
            if(holder != null) {
                player.setDisplay(holder);
            }
        }

        // Seeks before preparation are ignored, and exceptions from the player are swallowed.
        try {
            if(isPrepared()) {
                player.seekTo(positionMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlayTarget(OnStreamChangeListener activity) {
        listener = activity;
    }

    @Override
    public void releaseMediaPlayer() {
        // The STOPPED state makes queries return defaults; a later start or pause does nothing
        // until setupStream prepares a new player.
        state = PlayerStates.STOPPED;
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            // The listeners are cleared before release so the released instance delivers no
            // further callbacks here.
            player.stop();
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.release();
            player = null;
        }
        if (receiver != null) {
            receiver.unregister(context);
            receiver = null;
        }
    }

    @Override
    public int getSeekType() {
        return seekType;
    }

    @Override
    public void setSeekType(int type) {
        seekType = type;
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        // A null holder is ignored and the previous surface is kept.
        if(holder != null)
            this.holder = holder;

        if(player != null && holder != null)
            player.setDisplay(holder);
    }

    @Override
    public int getCurrentPosition() {
        try {
            if (player != null && state != PlayerStates.STOPPED)  {
                return player.getCurrentPosition();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if(player != null && state != PlayerStates.STOPPED) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        try {
            if(player != null && state != PlayerStates.STOPPED) {
                return player.isPlaying();
            }
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Utils.debug(mp.getCurrentPosition() + " " + mp.getDuration());
        listener.onCompleted();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Text is built for every info code but shown only when buffering starts.
        String errorString = "";

        if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) errorString += "未知資訊";
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) errorString += "視訊開始整備中";
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) errorString += "視頻過於複雜，無法解碼";
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) errorString += "暫停播放等待緩衝更多數據";
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) errorString += "緩衝完後繼續播放";
        if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) errorString += "音頻和視頻數據不正確地交錯";
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) errorString += "媒體不支持Seek";
        if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) errorString += "播放器不能正確定位";
        if (what == MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE) errorString += "不支持此字幕";
        if (what == MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT) errorString += "讀取字幕超時";

        Utils.debug(what + ":" + extra);
        // When buffering starts, the toast shows a disconnection message if there is no
        // connectivity, otherwise the buffering text.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if(!ConnectivityStatus.isConnected(context)){
                Toast.makeText(context, "網路斷線，請重新連線", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(context,errorString,Toast.LENGTH_SHORT).show();
            }
        }

        // With retryTimes 1: the first 10088/410 moves retry to 1 and, only if playing, detaches
        // the info listener and asks for a reconnect; the second moves retry to 2 and reports the
        // message; later ones are silent.
        if (what == 10088 && extra == 410) {
            if (retry < retryTimes) {
                retry++;
                if(player.isPlaying()) {
                    player.setOnInfoListener(null);
                    listener.videoReconnect();
                }
                return false;
            }

            // The upper bound shows this message once, until onPrepared resets retry.
            if(retry <= retryTimes) { //注意! 不要重複顯示
                retry++;
                listener.onError("影片認證碼過期");
            }
        }

        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Codes not matched below keep this text with the numeric code appended.
        String errorString = "其他錯誤:" + what;

        error = true;
        Utils.debug(what);

        // Code -38 is ignored without a retry or a message. Returning true marks every error as
        // handled, so MediaPlayer does not go on to call the completion listener.
        if (what == -38)    return true;


        // retry is shared with onInfo, so a reconnect used up by either path leaves none for the
        // other until onPrepared resets it.
        if (retry < retryTimes) {
            retry++;
            listener.videoReconnect();
            return true;
        }

        if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) errorString ="位元流符合相關編碼標準或文檔的規格，但此播放器不支持此功能";
        if (what == MediaPlayer.MEDIA_ERROR_IO) errorString = "檔案不存在或錯誤，或網路不可訪問錯誤";
        if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) errorString = "串流不符合有關標準或文檔的編碼規範";
        if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) errorString = "播放器一些操作使用了過長的時間";
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) errorString ="未知錯誤:";
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) errorString ="播放器錯誤，請重新進入:";
        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) errorString ="播放錯誤";

        if (what != oldWhat) {
            listener.onError(errorString);
        }

        oldWhat = what;
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // For setupStream(url, 30000) the player is prepared first and then seeks to 30 s before
        // starting.
        if(positionMs > 0) {
            player.seekTo(positionMs);
        }

        //準備好開始播放
        retry = 0;
        //再重新取得新的影片連結完成之後，需設定OnComplete
        player.setOnCompletionListener(this);
        preparedStatus = true;

        if(oldState != PlayerStates.PAUSED) {
            oldState = PlayerStates.PLAYING;
            state = PlayerStates.PLAYING;
            player.start();
        }

        // The listener is told after playback has been started or held back.
        listener.onPrepared();
    }

    private boolean isPrepared() {
        return preparedStatus;
    }
}
