/*
 * Plays one video-on-demand episode picked by the group, stream and episode indices in the
 * launching intent, using a player from PlayerFactory and the application's shared ContentManager.
 * Playback starts once the surface exists: decidePlayOffset reads a saved position and may offer
 * to resume, then setupVideo locks the controls and callPlayApi asks the server for a stream URL.
 * onResponse hands that URL to the player and arms a timer that fetches a fresh URL before the
 * URL's expires time. The player's callbacks unlock the controls, show the end-of-video dialog or
 * offer a retry. A 100 ms loop, rTimeCheck, started in onResume, updates the progress display,
 * runs the end countdown and drives the screensaver and overlay hiding; all positions are
 * milliseconds.
 */
package com.dalratro.fainbox.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratro.fainbox.ApplicationLauncher;
import com.dalratro.fainbox.CommonMethod;
import com.dalratro.fainbox.ContentManager;
import com.dalratro.fainbox.R;
import com.dalratro.fainbox.ServerCommand;
import com.dalratro.fainbox.TypeEPG;
import com.dalratro.fainbox.TypeGroup;
import com.dalratro.fainbox.TypeStream;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives server replies through onResponse, downloaded images through onDownloaded, and playback
 * events from myPlayer through the OnStreamChangeListener methods.
 */
public class ActivityVideo extends Activity implements ContentManager.OnResponseListener, ContentManager.OnDownloadedListener, OnStreamChangeListener {


    /**
     * Taken from the application object, so the VOD group lists, byte rate, saving times and
     * screensaver image come from state shared with the rest of the app.
     */
    private ContentManager contentManager;

    /**
     * "adult" selects the adult group list, the adult URL command and the adult name background;
     * any other value takes the normal paths.
     */
    private String type;
    /**
     * Index into currentVideo.listEPGs; the previous and next buttons and the end dialog move it
     * within 0 to size - 1.
     */
    private int currentEpisode;
    private TypeStream currentVideo;
    /**
     * Keeps rTimeCheck rescheduling itself; it is set in onResume and cleared in onPause.
     */
    private boolean isActive;
    /**
     * Chooses contentManager.savingTime1 while true and savingTime2 after the first key press has
     * dismissed the screensaver.
     */
    private boolean isFirstSaving;
    /**
     * Idle time is measured from here; key presses reset it, and so does every tick spent loading
     * or paused.
     */
    private Date lastInput;
    private AlertDialog adFinished;
    /**
     * Countdown in rTimeCheck ticks of 100 ms; showEndingOption starts it at 50, so the dialog
     * auto-advances after about 5 seconds and shows endCounter / 10 as the seconds left.
     */
    private int endCounter;

    private SurfaceView svPlayer;
    private LinearLayout llLoading;
    private TextView tvByteRate;
    private LinearLayout llOption;
    Button btnOptionYes;
    private ImageView ivScreensaver;
    private FrameLayout flName;
    private TextView tvName;
    private LinearLayout llProgress;
    private ImageView ivProgressIcon;
    private ProgressBar pbProgress;
    private TextView tvProgress;
    private ImageButton btnFuncPlay;
    private LinearLayout llSeek;
    private EditText etHours;
    private EditText etMinutes;
    private EditText etSeconds;
    private LinearLayout llScreenRatio;
    private ImageView ivFullscreen;
    private ImageView ivRatio169;
    private ImageView ivRatio43;
    AlertDialog adError;
    private int screenWidth;
    private int screenHeight;
    /**
     * 0 is fullscreen, 1 is 16:9 and 2 is 4:3; saved under the "ratio" preference in onPause and
     * read back in onCreate.
     */
    private int screenRatio;

    /**
     * Each key-down on rewind or fast-forward, auto-repeats included, moves the pending target by
     * 20,000 ms.
     */
    private int FF_DURATION = 20 * 1000;
    /**
     * Filled from the player in onPrepared and reset to 0 on an episode change; while it is 0 the
     * progress text shows the default string, and any seek target is rejected.
     */
    private long videoDuration;
    /**
     * Stream start point in ms that is sent with each URL request; unless the player's seek type
     * is 1, the player's own position counts from here, so the absolute position is offset +
     * position.
     */
    private long videoOffset;
    /**
     * Pending seek in ms, built up while rewind or fast-forward is held; while it is non-zero
     * rTimeCheck leaves the progress display to the key handlers.
     */
    private long deltaPosition;
    /**
     * Set by setupVideo and getTokenUrl and cleared by onPrepared or a failed URL request; while
     * it is set, the play, seek, skip and episode controls ignore input.
     */
    private boolean controlLock;
    MyPlayer myPlayer;
    String videoUrl = "";
    /**
     * Set by getTokenUrl so that repeated retries keep the position captured on the first one;
     * cleared in onPrepared.
     */
    boolean errorFlag = false;

    Timer timer;
    /**
     * Delay in ms before the URL refresh fires; getExpires overwrites it for each new URL.
     */
    long duration = 10770000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        type = extras.getString("type", "normal");
        int groupIndex = extras.getInt("groupIndex", -1);
        int streamIndex = extras.getInt("streamIndex", -1);
        currentEpisode = extras.getInt("episodeIndex", -1);
        // JELLY_BEAN is API level 16, so API 16 and above gets the "EXOPLAYER" implementation and
        // older systems get "MEDIAPLAYER".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Utils.debug("android.os.Build.VERSION.SDK_INT >16");
            myPlayer = PlayerFactory.getPlayer("EXOPLAYER", this);
        } else {
            Utils.debug("android.os.Build.VERSION.SDK_INT <16");
            myPlayer = PlayerFactory.getPlayer("MEDIAPLAYER", this);

        }

        // Without both indices there is nothing to play, so the activity ends before any view or
        // content is touched.
        if (groupIndex == -1 || streamIndex == -1) {
            finish();
            return;
        }

        ApplicationLauncher context = ((ApplicationLauncher) getApplication());
        contentManager = context.getContentManager();

        TypeGroup currentGroup;
        if (type.equals("adult")) {
            currentGroup = contentManager.getListAdultVodGroups().get(groupIndex);
        } else {
            currentGroup = contentManager.getListVodGroups().get(groupIndex);
        }

        currentVideo = currentGroup.listStreams.get(streamIndex);
        setContentView(R.layout.activity_video);
        // Keeps the display on while this window is showing, since playback itself produces no
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        svPlayer = (SurfaceView) findViewById(R.id.video_player);
        llLoading = (LinearLayout) findViewById(R.id.video_loading);
        ImageView ivLoading = (ImageView) findViewById(R.id.video_loading_image);
        tvByteRate = (TextView) findViewById(R.id.video_loading_byte_rate);
        llSeek = (LinearLayout) findViewById(R.id.video_seek);
        etHours = (EditText) findViewById(R.id.video_seek_hours);
        etMinutes = (EditText) findViewById(R.id.video_seek_minutes);
        etSeconds = (EditText) findViewById(R.id.video_seek_seconds);
        Button btnSeekYes = (Button) findViewById(R.id.video_seek_yes);
        Button btnSeekNo = (Button) findViewById(R.id.video_seek_no);
        llOption = (LinearLayout) findViewById(R.id.video_option);
        btnOptionYes = (Button) findViewById(R.id.video_option_yes);
        Button btnOptionNo = (Button) findViewById(R.id.video_option_no);
        llScreenRatio = (LinearLayout) findViewById(R.id.video_screen_ratio);
        ivFullscreen = (ImageView) findViewById(R.id.video_screen_ratio_full);
        ivRatio169 = (ImageView) findViewById(R.id.video_screen_ratio_169);
        ivRatio43 = (ImageView) findViewById(R.id.video_screen_ratio_43);

        flName = (FrameLayout) findViewById(R.id.video_name);
        tvName = (TextView) findViewById(R.id.video_name_text);
        llProgress = (LinearLayout) findViewById(R.id.video_progress);
        ivProgressIcon = (ImageView) findViewById(R.id.video_progress_icon);
        pbProgress = (ProgressBar) findViewById(R.id.video_progress_bar);
        tvProgress = (TextView) findViewById(R.id.video_progress_text);
        btnFuncPlay = (ImageButton) findViewById(R.id.video_function_play);
        ImageButton btnFuncRew = (ImageButton) findViewById(R.id.video_function_rew);
        ImageButton btnFuncFF = (ImageButton) findViewById(R.id.video_function_ff);
        ImageButton btnFuncPrevious = (ImageButton) findViewById(R.id.video_function_previous);
        ImageButton btnFuncNext = (ImageButton) findViewById(R.id.video_function_next);
        Button btnFuncSeek = (Button) findViewById(R.id.video_function_seek);
        Button btnFuncReconnect = (Button) findViewById(R.id.video_function_reconnect);

        ivScreensaver = (ImageView) findViewById(R.id.video_screensaver);

        CommonMethod.setMaxLengthNextFocus(etHours, 2, etMinutes);
        CommonMethod.setMaxLengthNextFocus(etMinutes, 2, etSeconds);
        CommonMethod.setMaxLengthNextFocus(etSeconds, 2, btnSeekYes);

        // Converts the hours, minutes and seconds fields to milliseconds; for example 1, 02 and 30
        // give 3,600 + 120 + 30 = 3,750 s, or 3,750,000 ms. An empty field counts as zero. A
        // target below videoDuration becomes the new videoOffset and the stream is requested again
        // from there; anything else only shows a toast.
        btnSeekYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSeek.setVisibility(View.GONE);

                Editable edHour = etHours.getText();
                etHours.setText("");
                Editable edMinute = etMinutes.getText();
                etMinutes.setText("");
                Editable edSecond = etSeconds.getText();
                etSeconds.setText("");

                long target = 0;
                if (edSecond.length() > 0) {
                    target += Integer.valueOf(edSecond.toString());
                }
                if (edMinute.length() > 0) {
                    target += Integer.valueOf(edMinute.toString()) * 60;
                }
                if (edHour.length() > 0) {
                    target += Integer.valueOf(edHour.toString()) * 60 * 60;
                }

                target *= 1000;

                if (target < videoDuration) {
                    videoOffset = target;
                    setupVideo();
                } else {
                    Toast.makeText(ActivityVideo.this, getString(R.string.vod_seek_exceed), Toast.LENGTH_LONG).show();
                }
            }
        });
        btnSeekNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSeek.setVisibility(View.GONE);
            }
        });
        // Resume: videoOffset still holds the saved position that decidePlayOffset loaded, so
        // setupVideo starts there.
        btnOptionYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llOption.setVisibility(View.GONE);
                setupVideo();
            }
        });
        // Start over: the saved position is dropped and the episode plays from 0.
        btnOptionNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llOption.setVisibility(View.GONE);
                videoOffset = 0;
                setupVideo();
            }
        });

        // Toggles play and pause and swaps both icons to match, then shows the name and progress
        // overlays so the new state is visible.
        btnFuncPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlLock) return;
                if (myPlayer.isPlaying()) {
                    myPlayer.pause();
                    ivProgressIcon.setImageResource(R.drawable.icon_pause);
                    btnFuncPlay.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    myPlayer.start();
                    ivProgressIcon.setImageResource(R.drawable.icon_play);
                    btnFuncPlay.setImageResource(android.R.drawable.ic_media_pause);
                }
                flName.setVisibility(View.VISIBLE);
                llProgress.setVisibility(View.VISIBLE);

            }
        });
        // Holding rewind only previews the target on the progress bar; key-up applies it through
        // setupVideo and clears the delta. The target is clamped at zero: at position 15,000 one
        // step gives a delta of -20,000, which is clamped to -15,000 for a target of 0. Unlike
        // fast-forward, key-up calls setupVideo even when the delta is 0.
        btnFuncRew.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning false while locked lets the key event go on to normal handling.
                if (controlLock) return false;
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    switch (keyEvent.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            Log.d("BoxFain", "btnFuncRew onKey: ACTION_DOWN");
                            lastInput = new Date();
                            deltaPosition -= FF_DURATION;
                            Log.d("BoxFain", "MediaPlayer Rewind Position: " + deltaPosition);
                            int position = myPlayer.getCurrentPosition();
                            if (myPlayer.getSeekType() != 1) position += videoOffset;
                            if ((position + deltaPosition) < 0) deltaPosition = -position;
                            String timeForTextView = String.format("%s / %s", formatTimeToString(position + deltaPosition), formatTimeToString(videoDuration));
                            tvProgress.setText(timeForTextView);
                            pbProgress.setProgress((int) (position + deltaPosition));
                            return true;
                        case KeyEvent.ACTION_UP:
                            Log.d("BoxFain", "btnFuncRew onKey: ACTION_UP");
                            setupVideo();
                            deltaPosition = 0;
                            return true;
                        default:
                            return false;
                    }
                return false;
            }
        });

        btnFuncFF.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (controlLock) return false;
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    switch (keyEvent.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            Log.d("BoxFain", "btnFuncFF onKey: ACTION_DOWN");
                            lastInput = new Date();
                            deltaPosition += FF_DURATION;
                            Log.d("BoxFain", "MediaPlayer Forward Position: " + deltaPosition);
                            int position = myPlayer.getCurrentPosition();
                            if (myPlayer.getSeekType() != 1) position += videoOffset;
                            // An overshoot lands one step before the end, floored at zero delta.
                            // With duration 600,000 and position 590,000, a delta of 20,000 gives
                            // max(600,000 - 20,000 - 590,000, 0) = 0, and playback stays put.
                            if ((position + deltaPosition) > videoDuration)
                                deltaPosition = Math.max(videoDuration - FF_DURATION - position, 0);
                            String timeForTextView = String.format("%s / %s", formatTimeToString(position + deltaPosition), formatTimeToString(videoDuration));
                            tvProgress.setText(timeForTextView);
                            pbProgress.setProgress((int) (position + deltaPosition));
                            return true;
                        case KeyEvent.ACTION_UP:
                            Log.d("BoxFain", "btnFuncFF onKey: ACTION_UP");
                            // A tap that moved nothing does not reload the stream.
                            if (deltaPosition != 0) setupVideo();
                            deltaPosition = 0;
                            return true;
                        default:
                            return false;
                    }
                return false;
            }
        });
        // Saves the current episode's progress before stepping back; videoDuration is reset so the
        // old length is not shown, and decidePlayOffset may offer to resume the earlier episode.
        btnFuncPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlLock) return;
                if (currentEpisode - 1 >= 0) {
                    savePlayOffset();
                    currentEpisode--;
                    videoDuration = 0;
                    decidePlayOffset();
                } else {
                    Toast.makeText(ActivityVideo.this, getString(R.string.vod_first_episode), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Same as previous, bounded by the last index of listEPGs.
        btnFuncNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlLock) return;
                if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                    savePlayOffset();
                    currentEpisode++;
                    videoDuration = 0;
                    decidePlayOffset();
                } else {
                    Toast.makeText(ActivityVideo.this, getString(R.string.vod_last_episode), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Toggles the seek panel; the hours field is enabled only for videos longer than an hour
        // (see onPrepared), so focus goes to minutes otherwise.
        btnFuncSeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlLock) return;
                if (llSeek.getVisibility() == View.GONE) {
                    llSeek.setVisibility(View.VISIBLE);
                    if (etHours.isEnabled()) {
                        etHours.requestFocus();
                    } else {
                        etMinutes.requestFocus();
                    }
                } else {
                    llSeek.setVisibility(View.GONE);
                }
            }
        });

        btnFuncReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unless seekType is 1, the position counts from the last start offset.
                videoOffset = myPlayer.getCurrentPosition() + (myPlayer.getSeekType() != 1 ? videoOffset : 0);
                setupVideo();
            }
        });

        // Playback cannot begin until the player has a surface, so surfaceCreated starts the
        // episode; if the surface is created again, the offset decision runs again too.
        svPlayer.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                myPlayer.setVideoSurfaceHolder(surfaceHolder);
                decidePlayOffset();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                myPlayer.setVideoSurfaceHolder(surfaceHolder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });

        // The loading image's background is an AnimationDrawable, which must be started explicitly
        // to animate.
        ivLoading.setBackgroundResource(R.drawable.message_loading_white);
        AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getBackground();
        if (animationDrawable != null) {
            animationDrawable.start();
        }

        if (type.equals("adult")) {
            flName.setBackgroundResource(R.drawable.background_adult_name);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        screenRatio = sharedPreferences.getInt("ratio", 0);

        // The screensaver image is stored in the app-private "defaultImage" directory under
        // saveImage.id; this activity is passed as the listener, so onDownloaded receives the
        // bitmap.
        File saveFolder = this.getDir("defaultImage", Context.MODE_PRIVATE);
        File saveFile = new File(saveFolder, contentManager.saveImage.id);
        contentManager.addHttpImage(true, this, ivScreensaver, contentManager.saveImage.url, saveFile);

        // Starts with no known length and a fresh idle clock, so the screensaver and auto-hide
        // timers count from launch.
        videoDuration = 0;
        lastInput = new Date();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        isFirstSaving = true;
        myPlayer.setPlayTarget(this);
        rTimeCheck.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        myPlayer.releaseMediaPlayer();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ratio", screenRatio);
        editor.apply();
        // Leaving the foreground ends the activity, after the ratio choice is saved. The
        // end-of-video dialog goes with it.
        if (adFinished != null) adFinished.dismiss();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        myPlayer.releaseMediaPlayer();
        clearTimer();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myPlayer.releaseMediaPlayer();
        clearTimer();
    }

    @Override
    public void onBackPressed() {
        if (llSeek.getVisibility() == View.VISIBLE) {
            llSeek.setVisibility(View.GONE);
            etHours.setText("");
            etMinutes.setText("");
            etSeconds.setText("");
        } else if (llOption.getVisibility() == View.VISIBLE) {
            setResult(RESULT_OK);
            finish();
        } else if (llProgress.getVisibility() == View.VISIBLE || llScreenRatio.getVisibility() == View.VISIBLE) {
            flName.setVisibility(View.GONE);
            llProgress.setVisibility(View.GONE);
            llScreenRatio.setVisibility(View.GONE);
        } else {
            savePlayOffset();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);

        lastInput = new Date();

        if (ivScreensaver.getVisibility() == View.VISIBLE) {
            ivScreensaver.setVisibility(View.GONE);
            isFirstSaving = false;
            Log.d("BoxFain", "Video: 關閉節流畫面");
        } else if (!controlLock) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (llProgress.getVisibility() == View.GONE && llSeek.getVisibility() == View.GONE && llOption.getVisibility() == View.GONE) {
                        flName.setVisibility(View.VISIBLE);
                        llProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    if (llScreenRatio.getVisibility() == View.GONE) {
                        llScreenRatio.setVisibility(View.VISIBLE);
                    } else {
                        screenRatio = (screenRatio + 1) % 3;
                        setupScreenRatio();
                    }
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResponse(ServerCommand command, int code, Object... messages) {

        switch (command) {
            case Request_Get_Vod_Url:
            case Request_Get_Adult_Vod_Url:
                // Code 0 carries the URL. 20108 means the title is unavailable and leaving is the
                // only choice. Any other code unlocks the controls and shows the code.
                if (code == 0) {
                    videoUrl = (String) messages[0];
                    myPlayer.setupStream((String) messages[0], (int) videoOffset);
                    setVideoTokenTimer(videoUrl);
                } else if (code == 20108) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideo.this);
                            builder.setMessage(R.string.channel_not_available);
                            builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                } else {
                    controlLock = false;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(ActivityVideo.this, "Get Url Fail, error code=" + code, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onDownloaded(final ImageView imageView, final Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(image);
            }
        });
    }


    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.d("BoxFain", "Video width:" + width + ", height: " + height);
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d("BoxFain", "Video MediaPlayer info, what:" + what + ", extra: " + extra);
    }

    @Override
    public void onPrepared() {

        if(adError != null) {
            adError.cancel();
        }
        errorFlag=false;
        Log.d("BoxFain", "Video MediaPlayer onPrepared");
        llLoading.setVisibility(View.GONE);
        controlLock = false;
        videoDuration = myPlayer.getDuration();
        pbProgress.setMax((int) videoDuration);
        etHours.setEnabled(videoDuration > 60 * 60 * 1000);

        Log.d("BoxFain", "Video Duration: " + videoDuration);
    }

    @Override
    public void onCompleted() {
        Log.d("BoxFain", "Video MediaPlayer onCompleted");
        showEndingOption();
    }

    @Override
    public void onError(String errorMessage) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (adError == null || !adError.isShowing())
                {
                    adError = new AlertDialog.Builder(ActivityVideo.this).create();
                    adError.setMessage(getText(R.string.vod_got_stream_fail));
                    adError.setButton(DialogInterface.BUTTON_POSITIVE,getText(R.string.button_exit), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            finish();

                        }
                    });
                    adError.setButton(DialogInterface.BUTTON_NEGATIVE,getText(R.string.button_retry), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            getTokenUrl();

                        }
                    });
                    adError.show();
                }
            }
        });

    }

    @Override
    public void networkReconnect() {

    }

    @Override
    public void networkDisconnect() {

    }

    @Override
    public void videoReconnect() {
        if (adError != null && adError.isShowing()){
            adError.cancel();
        }
        getTokenUrl();
    }

    /**
     * Fits the surface to the chosen ratio inside the measured screen size and highlights the
     * matching icon. On a 1920x1080 screen in mode 2 the ratio 1.78 exceeds 4/3, so the height
     * stays 1080 and the width becomes 1,440. On a 1280x1024 screen in mode 1 the ratio 1.25 is
     * below 16/9, so the width stays 1280 and the height becomes 720. screenWidth and screenHeight
     * must already be measured by rTimeCheck.
     */
    private void setupScreenRatio() {
        FrameLayout.LayoutParams flParam = (FrameLayout.LayoutParams) svPlayer.getLayoutParams();
        double ratio = ((double) screenWidth) / ((double) screenHeight);

        switch (screenRatio) {
            case 0:
                flParam.width = screenWidth;
                flParam.height = screenHeight;
                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_on);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
                break;
            case 1:
                if (ratio > 16d / 9d) {
                    flParam.height = screenHeight;
                    flParam.width = (int) ((16d * screenHeight) / 9d);
                } else {
                    flParam.width = screenWidth;
                    flParam.height = (int) ((9d * screenWidth) / 16d);
                }
                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_on);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
                break;
            case 2:
                if (ratio > 4d / 3d) {
                    flParam.height = screenHeight;
                    flParam.width = (int) ((4d * screenHeight) / 3d);
                } else {
                    flParam.width = screenWidth;
                    flParam.height = (int) ((3d * screenWidth) / 4d);
                }
                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_on);
                break;
        }
        // Set back, so the view is laid out again at the new size.
        svPlayer.setLayoutParams(flParam);
    }

    /**
     * Locks the controls and shows the loading and info overlays, then takes one of two paths.
     * With a pending delta and seek type 1, the player seeks in place and unlocks at once.
     * Otherwise the delta is folded into videoOffset and a new URL is requested, which restarts
     * the stream at that offset.
     */
    private void setupVideo() {

        controlLock = true;
        llLoading.setVisibility(View.VISIBLE);
        flName.setVisibility(View.VISIBLE);
        llProgress.setVisibility(View.VISIBLE);
        int position = myPlayer.getCurrentPosition();
        if (deltaPosition != 0 && myPlayer.getSeekType() == 1) {
            position += deltaPosition;
            myPlayer.seekTo(position);
            controlLock = false;
            llLoading.setVisibility(View.GONE);
            return;
        }

        // With seek types other than 1 the player's position counts from videoOffset: an offset of
        // 60,000, a position of 30,000 and a delta of 20,000 give a new offset of 110,000. When
        // the player reports 0, the delta is not added.
        if(deltaPosition != 0 && position > 0)
            videoOffset += position + deltaPosition;
        ivProgressIcon.setImageResource(R.drawable.icon_play);
        TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);
        callPlayApi();

        tvName.setText(String.format("%s %s", currentVideo.name, currentEPG.name));
    }


    /**
     * Clears the refresh timer first so a timer armed for the previous URL cannot fire, then
     * requests a URL for this video and episode id with the command chosen by type.
     */
    public void callPlayApi() {
        TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);
        clearTimer();
        if (type.equals("adult")) {
            contentManager.addHttpRequest(true, ActivityVideo.this, ServerCommand.Request_Get_Adult_Vod_Url, currentVideo.id, currentEPG.id);
        } else {
            contentManager.addHttpRequest(true, ActivityVideo.this, ServerCommand.Request_Get_Vod_Url, currentVideo.id, currentEPG.id);

        }
    }

    /**
     * Stores the progress bar's value, which is the absolute position that rTimeCheck or the seek
     * preview last displayed, under a key made of the episode's id followed by its name.
     */
    private void savePlayOffset() {
        TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);
        int progress = pbProgress.getProgress();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(currentEPG.id+currentEPG.name, progress);
        editor.apply();
    }

    /**
     * Loads the saved position for the current episode. A non-zero value shows the resume prompt
     * and waits for its buttons, while 0 starts playback at once.
     */
    private void decidePlayOffset() {
        TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        videoOffset = sharedPreferences.getInt(currentEPG.id+currentEPG.name, 0);
        if (videoOffset != 0) {
            llOption.setVisibility(View.VISIBLE);
            btnOptionYes.requestFocus();
        } else {
            llOption.setVisibility(View.GONE);
            setupVideo();
        }
    }

    /**
     * Opens at most one end dialog and starts its 50-tick countdown. If another episode follows,
     * the message shows the seconds left and Confirm advances; on the last episode there is no
     * Confirm button, and Back always finishes.
     */
    private void showEndingOption() {
        if (adFinished == null || !adFinished.isShowing()) {
            endCounter = 10 * 5;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                builder.setMessage(endCounter / 10 + getString(R.string.vod_next_episode));
                builder.setPositiveButton(R.string.button_confirm, onNextEpisodeClick);
            } else {
                builder.setMessage(getString(R.string.vod_last_episode));
            }
            adFinished = builder.create();
            adFinished.show();
        }
    }

    /**
     * Used by the Confirm button and by rTimeCheck when the countdown runs out, with a null
     * dialog. It starts the next episode from 0 with no resume prompt, or finishes after the last
     * one.
     */
    DialogInterface.OnClickListener onNextEpisodeClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                currentEpisode++;
                videoDuration = 0;
                videoOffset = 0;
                setupVideo();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Runs every 100 ms on the UI thread while the activity is active and does all time-based
     * work: screen measurement, byte-rate display, the end countdown, the progress display, the
     * screensaver and exit on idle, and overlay hiding.
     */
    Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            // The decor view has no measured size until layout has run, so the measurement is
            // retried each tick until the width is non-zero, then the saved ratio is applied once.
            if (screenWidth == 0) {
                screenWidth = getWindow().getDecorView().getMeasuredWidth();
                screenHeight = getWindow().getDecorView().getMeasuredHeight();
                setupScreenRatio();
            }

            // While loading or paused, the idle clock is held at now, so the screensaver and idle
            // exit never engage, and the byte rate is shown.
            if (llLoading.getVisibility() == View.VISIBLE || !myPlayer.isPlaying()) {
                lastInput = new Date();
                tvByteRate.setText(String.format(Locale.getDefault(), getString(R.string.channel_byte_rate), contentManager.byteRate));
            }


            if (adFinished != null && adFinished.isShowing()) {

                Log.d("BoxFain", "endCounter:  " + endCounter);
                if (endCounter > 0) {
                    if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                        adFinished.setMessage(endCounter / 10 + getString(R.string.vod_next_episode));
                    } else {
                        adFinished.setMessage(getString(R.string.vod_last_episode) + "..." + endCounter / 10);
                    }
                    endCounter--;
                } else {
                    adFinished.dismiss();
                    onNextEpisodeClick.onClick(null, 0);
                }
            }

            // Refreshed only when no seek is pending. With an offset of 600,000, a player position
            // of 5,000 and a seek type other than 1, the display shows 600,000 + 5,000 + 2,000 =
            // 607,000 ms.
            if (deltaPosition == 0) {
                String timeForTextView = getString(R.string.text_progress_default);
                int position = myPlayer.getCurrentPosition();
                if (myPlayer.getSeekType() != 1) position += videoOffset;
                position += 2000;
                if (videoDuration != 0)
                    timeForTextView = String.format("%s / %s", formatTimeToString(position), formatTimeToString(videoDuration));
                tvProgress.setText(timeForTextView);
                pbProgress.setProgress(position);
            }

            Date now = new Date();
            long time = now.getTime() - lastInput.getTime();

            // Values are in seconds, and 0 disables both steps. With savingTime 300 and
            // savingStayTime 60, the screensaver appears after 300 s idle and the activity saves
            // its progress and finishes after 360 s.
            int savingTime = isFirstSaving ? contentManager.savingTime1 : contentManager.savingTime2;
            if (savingTime != 0) {
                if (time > (contentManager.savingStayTime + savingTime) * 1000) {
                    savePlayOffset();
                    setResult(RESULT_OK);
                    finish();
                    Log.d("BoxFain", "Video: 停止播放影片");
                }
                if (time > savingTime * 1000) {
                    ivScreensaver.setVisibility(View.VISIBLE);
                    Log.d("BoxFain", "Video:  顯示節流畫面");
                }
            }
            // After 10 s without input, the name, progress and ratio overlays are hidden.
            if (time > 10 * 1000) {
                if (flName.getVisibility() == View.VISIBLE) {
                    flName.setVisibility(View.GONE);
                    Log.d("BoxFain", "Video:  關閉影片名稱");
                }
                if (llProgress.getVisibility() == View.VISIBLE) {
                    llProgress.setVisibility(View.GONE);
                    Log.d("BoxFain", "Video:  關閉功能表");
                }
                if (llScreenRatio.getVisibility() == View.VISIBLE) {
                    llScreenRatio.setVisibility(View.GONE);
                    Log.d("BoxFain", "Video:  關閉比率表");
                }
            }
            // A new Handler is made on the UI thread's looper for each repost; the chain stops
            // once onPause clears isActive.
            if (isActive) {
                new Handler().postDelayed(this, 100);
            }
        }
    };

    /**
     * Splits milliseconds into hours, minutes and seconds; 3,725,000 ms is 3,725 s, which prints
     * as 01:02:05. Hours do not wrap, so 100 hours or more prints three digits.
     */
    private String formatTimeToString(long time) {
        long totalSeconds = time / 1000;
        long second = totalSeconds % 60;
        long minute = (totalSeconds / 60) % 60;
        long hour = totalSeconds / 3600;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
    }


    /**
     * Called by the refresh timer, the Retry button and videoReconnect. The first call after a
     * successful prepare captures the absolute position into videoOffset; later calls keep it,
     * since the player's position may no longer be valid. setupVideo is then posted to the UI
     * thread, and with no pending delta it requests a new URL.
     */
    public void getTokenUrl() {

        controlLock = true;
        if (errorFlag == false) {
            videoOffset = myPlayer.getCurrentPosition() + (myPlayer.getSeekType() != 1 ? videoOffset : 0);
            errorFlag = true;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setupVideo();
            }
        });
    }
    /**
     * The timer runs as a daemon thread and fires once. It refreshes the URL only if playback is
     * running at that moment, and otherwise does nothing.
     */
    public void setVideoTokenTimer(String url) {
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                Utils.debug("duration" + duration);
                if (myPlayer.isPlaying()) {
                    getTokenUrl();
                }
            }
        };

        getExpires(url);

        // callPlayApi clears the previous timer before every request, so at most one refresh timer
        // is pending. A url already within 30 s of its expiry gets no timer.
        if (duration >= 0) timer.schedule(task, duration);
    }

    /**
     * Cancels pending tasks and drops the reference, so a later setVideoTokenTimer starts from a
     * new Timer.
     */
    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
    // Time until the url's "expires" parameter minus 30 seconds, in milliseconds
    public void getExpires(String url) {
        Date dt = new Date();
        duration = 10770000;
        String expires = getQueryMap(url).get("expires");
        if (expires != null) {
            // Taken in long milliseconds. With expires 3,600 s after now: (3600 - 30) * 1000 =
            // 3,570,000 ms. An expires value already past gives a negative delay, and one that is
            // not a number keeps the default.
            try {
                duration = (Long.parseLong(expires) - (dt.getTime() / 1000) - 30) * 1000;
            } catch (NumberFormatException e) {
                // duration keeps the default
            }
        }
    }
    /**
     * Splits the whole string on '&', so the first pair's name still carries everything before its
     * '='; "path?token=abc&expires=123" yields the keys "path?token" and "expires". Pairs without
     * a value are skipped, a value is cut at a second '=', and a later duplicate name overwrites
     * an earlier one.
     */
    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            if (param.split("=").length < 2) continue;
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
    }
}
