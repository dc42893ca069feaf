/*
 * Plays a channel or video stream on a SurfaceView through the shared StreamManager, with a
 * control panel chosen by the intent's "type" extra. The panel calls setup with a stream, and for
 * channels this asks ContentManager for a live URL and a two-day EPG. onResponse then hands the
 * URL to StreamManager, or to ActivityPlayerY for YouTube links, and onPrepared hides the loading
 * overlay. While the activity is resumed, rTimeCheck runs every 100 ms: it measures the screen
 * once, auto-hides the ratio bar, raises a reconnect dialog after 30 s of buffering and refreshes
 * the byte-rate text. The chosen screen ratio is kept in default SharedPreferences, and onPause
 * releases both players and finishes the activity.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityPlayerO extends Activity implements IPlayer, ContentManager.OnResponseListener, ContentManager.OnDownloadedListener, StreamManager.OnStreamChangeListener {

    /**
     * Both managers come from the Application object, so they are shared with other activities
     * rather than owned here.
     */
    private ContentManager contentManager;
    private StreamManager streamManager;

    private SurfaceView svPlayer;

    private LinearLayout llLoading;
    private TextView tvByteRate;

    private LinearLayout llScreenRatio;
    private ImageView ivFullscreen;
    private ImageView ivRatio169;
    private ImageView ivRatio43;

    /**
     * A ViewChannelPanel for type "channel" or a ViewVideoPanel for type "video"; key, back, EPG
     * and screensaver handling are all delegated to it.
     */
    private IPanel controlPanel;

    /**
     * screenWidth stays 0 until the first rTimeCheck tick measures the decor view; screenRatio is
     * 0 for fullscreen, 1 for 16:9 and 2 for 4:3.
     */
    private int screenWidth, screenHeight, screenRatio;

    /**
     * Set while a channel live-URL request is pending and cleared when its response arrives,
     * whatever the code; key-ups are not forwarded to the panel in between.
     */
    private boolean controlLock;

    /**
     * Polling loop started by onResume. Each tick reschedules itself 100 ms later only while
     * isActive is true, so clearing that flag in onPause ends the loop after at most one more
     * tick.
     */
    Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            // Measured sizes read 0 until the first layout pass, so measuring here rather than in
            // onCreate gives real values; once screenWidth is nonzero this block never runs again.
            if (0 == screenWidth) {
                screenWidth = getWindow().getDecorView().getMeasuredWidth();
                screenHeight = getWindow().getDecorView().getMeasuredHeight();
                setupScreenRatio();
                Log.d("BoxFain", "screenWidth: " + screenWidth + ", screenHeight: " + screenHeight);
            }
            // count is the number of consecutive ticks the ratio bar has been visible. At 100 ms
            // per tick, 51 ticks is about 5.1 s, after which the bar hides and the next tick
            // resets count to 0.
            if (View.VISIBLE == llScreenRatio.getVisibility()) {
                count++;
            }
            else {
                count = 0;
            }
            if (count > 50) {
                llScreenRatio.setVisibility(View.GONE);
            }

            // startBuffering is set when a live URL arrives and cleared by onPrepared. If 30 s
            // pass without preparing, the dialog shows once, because the field is cleared first.
            if (startBuffering != null && (new Date()).getTime() - startBuffering.getTime() > 30 * 1000) {
                startBuffering = null;
                AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityPlayerO.this);
                dialog.setMessage(R.string.channel_timeout);
                // Reconnect reruns setup with the last stream, which stops playback and requests a
                // fresh URL and EPG.
                dialog.setPositiveButton(R.string.button_reconnect,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setup(currentStream);
                            }
                        });
                dialog.setNegativeButton(R.string.button_other_channel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                controlPanel.showGroups();
                            }
                        });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                Log.d("BoxFain", "連線逾時");
            }

            // The byte rate is only shown while the loading overlay is up, so updating it at other
            // times would be wasted work.
            if (View.VISIBLE == llLoading.getVisibility()) {
                tvByteRate.setText(String.format(Locale.getDefault(), getString(R.string.channel_byte_rate), contentManager.byteRate));
            }
            if (isActive) {
                new Handler().postDelayed(this, 100);
            }
        }
    };
    /**
     * Set in onResume and cleared in onPause; gates the rescheduling of rTimeCheck.
     */
    private boolean isActive;
    private int count;

    /**
     * Buffering start time: set on a successful live-URL response and cleared by onPrepared or
     * when the timeout dialog fires.
     */
    private Date startBuffering;
    /**
     * Kept so the timeout dialog can retry the same stream.
     */
    private TypeStream currentStream;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLauncher launcher = (ApplicationLauncher) getApplication();
        contentManager = launcher.getContentManager();
        streamManager = launcher.getStreamManager();
            // Set View
        setContentView(R.layout.activity_player_o);
        // Keeps the display awake during playback without needing a wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout flFrame = (FrameLayout) findViewById(R.id.player_o_main_frame);
        svPlayer = (SurfaceView) findViewById(R.id.player_o_surface);
        llLoading = (LinearLayout) findViewById(R.id.player_o_loading);
        ImageView ivLoading = (ImageView) findViewById(R.id.player_o_loading_image);
        tvByteRate = (TextView) findViewById(R.id.player_o_loading_byte_rate);
        llScreenRatio = (LinearLayout) findViewById(R.id.player_o_screen_ratio);
        ivFullscreen = (ImageView) findViewById(R.id.player_o_screen_ratio_full);
        ivRatio169 = (ImageView) findViewById(R.id.player_o_screen_ratio_169);
        ivRatio43 = (ImageView) findViewById(R.id.player_o_screen_ratio_43);
            // Setup Loading Image Animation
        ivLoading.setBackgroundResource(R.drawable.message_loading_white);
        // The frame animation does not run by itself after being set as a background, so it is
        // started explicitly.
        AnimationDrawable frameAnimation = (AnimationDrawable) ivLoading.getBackground();
        if (null != frameAnimation) {
            frameAnimation.start();
        }
        svPlayer.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("BoxFain", "surfaceCreated");
                // The media player gets its display only when the surface exists; nothing is
                // detached on destroy, because onPause releases the players anyway.
                streamManager.getMediaPlayer().setDisplay(holder);
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("BoxFain", "surfaceChanged");
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("BoxFain", "surfaceDestroyed");
            }
        });
        // Load saved screen ratio
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0, fullscreen, on first launch.
        screenRatio = sp.getInt("ratio", 0);
        // Setup panel
        Bundle bundle = getIntent().getExtras();
        type = bundle.getString("type", "");
        boolean isCodePassed = bundle.getBoolean("code", false);
        boolean isDebug = bundle.getBoolean("debug", false);
        if ("channel".equals(type)) {
            // Only the channel panel receives the parental-code flag and debug flag passed in by
            // the launching activity.
            controlPanel = new ViewChannelPanel(this, contentManager, this, getLayoutInflater(), flFrame, isCodePassed);
            controlPanel.setIsDebug(isDebug);
        }
        else if ("video".equals(type)) {
            controlPanel = new ViewVideoPanel(this, contentManager, this, getLayoutInflater(), flFrame);
        }
        // Get Sample Image
        File dir = getDir("defaultImage", MODE_PRIVATE);
        File filePath = new File(dir, contentManager.saveImage.id);
        contentManager.addHttpImage(true, this, controlPanel.getScreenSaver(), contentManager.saveImage.url, filePath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the target of StreamManager's player callbacks, such as
        // onPrepared and onError.
        streamManager.setPlayTarget(this);
        isActive = true;
        // Runs the first tick synchronously; later ticks come from the Handler it posts.
        rTimeCheck.run();
        controlPanel.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // Releasing both players and calling finish means the activity never survives going to the
        // background; returning always goes through onCreate again.
        streamManager.releaseMediaPlayer();
        streamManager.releaseStreamPlayer();
        controlPanel.terminate();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // apply writes asynchronously, so the ratio is kept even though the activity finishes
        // right after.
        editor.putInt("ratio", screenRatio);
        editor.apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        // The panel returns true only when it has nothing left to close, so back first unwinds the
        // panel's own views.
        if (controlPanel.onBackPressed()) {
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key first shows the ratio bar, and each further press while it is visible
        // cycles 0 → 1 → 2 → 0. Because count is not reset here, the bar still hides about 5 s
        // after it was first shown.
        if (llScreenRatio.getVisibility() == View.GONE) {
            llScreenRatio.setVisibility(View.VISIBLE);
        }
        else {
            screenRatio = (screenRatio + 1) % 3;
            setupScreenRatio();
        }
        // Returning false keeps the system options menu from opening, so the key acts only as the
        // ratio toggle.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);
        if (!controlLock) {
            controlPanel.onKeyUp(keyCode);
        }
        // Always passed on to the superclass, whether or not the panel received the key.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setup(TypeStream stream) {
        // Stopping the player and releasing the stream player first ensures the old stream stops
        // before a new URL is requested; for videos this is all setup does here.
        currentStream = stream;
        streamManager.getMediaPlayer().stop();
        streamManager.releaseStreamPlayer();
        llLoading.setVisibility(View.VISIBLE);
        if ("channel".equals(type) && null != stream) {
            controlLock = true;
            ServerCommand command;
            if (stream.isAdultOnly) {
                command = ServerCommand.Request_Get_Adult_Live_Url;
            }
            else {
                command = ServerCommand.Request_Get_Live_Url;
            }
            // The live URL request carries StreamManager's authID; the answer arrives in
            // onResponse as Request_Get_Live_Url or its adult variant.
            contentManager.addHttpRequest(true, this, command, stream.id, streamManager.authID);
            // Get EPG
            TimeZone timeZone = TimeZone.getDefault();
            // Subtracting the raw offset shifts server time to UTC before taking the date. For
            // example, at UTC+8 the raw offset is 28,800,000 ms, so the clock moves back 8 hours.
            // The range then runs from 00:00:00.00Z on that UTC date to 23:59:59.99Z on the day
            // after, which covers two full UTC days.
            int rawOffset = timeZone.getRawOffset();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(contentManager.getServerTime());
            calendar.add(Calendar.MILLISECOND, -1 * rawOffset);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = sdf.format(calendar.getTime()) + "T00:00:00.00Z";
            calendar.add(Calendar.HOUR, 24);
            String tomorrow = sdf.format(calendar.getTime()) + "T23:59:59.99Z";
            if (stream.isAdultOnly) {
                command = ServerCommand.Request_Get_Adult_EPG;
            }
            else {
                command = ServerCommand.Request_Get_EPG;
            }
            contentManager.addHttpRequest(false, this, command, stream.id, today, tomorrow);
        }
    }

    @Override
    public void play() {
        // play, pause and stop act on the shared media player directly; the panel calls them.
        streamManager.getMediaPlayer().start();
    }

    @Override
    public void pause() {
        streamManager.getMediaPlayer().pause();
    }

    @Override
    public void stop() {
        // For live channels, stopping means leaving the player, whereas a video only halts
        // playback.
        if ("channel".equals(type)) {
            finish();
        }
        else {
            streamManager.getMediaPlayer().stop();
        }
    }

    @Override
    public void seekTo(int timestamp) {
    }

    /**
     * Every UI change below is posted with runOnUiThread, so it runs on the main thread whichever
     * thread delivers the response.
     */
    @Override
    public void onResponse(ServerCommand command, int code, Object... messages) {
        switch (command) {
            case Request_Get_EPG:
            case Request_Get_Adult_EPG:
                // Code 0 is success; messages then hold the channel id and its EPG list in that
                // order.
                if (0 == code) {
                    final String id = (String) messages[0];
                    final ArrayList<TypeEPG> listEPG = (ArrayList<TypeEPG>) messages[1];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlPanel.setupEPG(id, listEPG);
                        }
                    });
                }
                break;
            case Request_Get_Live_Url:
            case Request_Get_Adult_Live_Url:
                // Unlocked before checking the code, so a failed request does not leave key input
                // blocked.
                controlLock = false;
                if (0 == code) {
                    // Set before posting, so the 30 s timeout is counted from the response and not
                    // from when the UI runnable runs.
                    startBuffering = new Date();
                    final String url = (String) messages[0];
                    final String auth = (String) messages[1];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // YouTube URLs are handed to ActivityPlayerY with the same type, code
                            // and debug extras, and this activity finishes so only one player is
                            // active.
                            if (url.contains("youtube")) {
                                Intent intent = new Intent(ActivityPlayerO.this, ActivityPlayerY.class);
                                intent.putExtra("type", "channel");
                                intent.putExtra("code", controlPanel.getCodePassed());
                                intent.putExtra("debug", controlPanel.getIsDebug());
                                startActivity(intent);
                                finish();
                            }
                            else {
                                // Prepare media url
                                streamManager.setupStream(url, auth, 0L);
                            }
                        }
                    });
                }
                else if (20108 == code) {
                    // Channel not available
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityPlayerO.this);
                            dialog.setMessage(R.string.channel_not_available);
                            dialog.setPositiveButton(R.string.button_confirm, null);
                            AlertDialog alertDialog = dialog.create();
                            alertDialog.show();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityPlayerO.this);
                            dialog.setMessage(R.string.channel_got_url_fail);
                            dialog.setPositiveButton(R.string.button_confirm, null);
                            AlertDialog alertDialog = dialog.create();
                            alertDialog.show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onDownloaded(final ImageView imageView, final Bitmap bitmap) {
        // Image downloads complete outside this method's call site, so the bitmap is set through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {}

    @Override
    public void onInfo(int what, int extra) {}

    @Override
    public void onPrepared() {
        // Hiding the overlay also stops the byte-rate updates, and clearing startBuffering cancels
        // the pending 30 s timeout.
        llLoading.setVisibility(View.GONE);
        startBuffering = null;
    }

    @Override
    public void onCompleted() {}

    @Override
    public void onError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityPlayerO.this, "onError: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupScreenRatio() {
        FrameLayout.LayoutParams flParam = (FrameLayout.LayoutParams) svPlayer.getLayoutParams();
        // Screen aspect ratio, compared against 16/9 ≈ 1.7778 and 4/3 ≈ 1.3333 to pick which side
        // to fill. For 1920×1080 (ratio 1.7778), 16:9 is not less than the bound, so it gives a
        // height of 1080 and a width of 1920. With the same screen, 4:3 gives a height of 1080 and
        // a width of 1440.
        double ratio = (double) screenWidth / screenHeight;
        switch (screenRatio) {
            case 0:
                flParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
                flParam.height = FrameLayout.LayoutParams.MATCH_PARENT;
                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_on);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
                break;
            case 1:
                // A screen narrower than 16:9 is filled horizontally: for 1024×768, the width is
                // 1024 and the height is 1024·9/16 = 576.
                if (ratio < 1.7777777777777777) {
                    flParam.width = screenWidth;
                    flParam.height = (int) (screenWidth * 9.0 / 16.0);
                }
                else {
                    flParam.height = screenHeight;
                    flParam.width = (int) (screenHeight * 16.0 / 9.0);
                }
                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_on);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
                break;
            case 2:
                // For a screen exactly 4:3, such as 1024×768, this test fails and the else branch
                // gives a width of 1024 and a height of 768.
                if (ratio > 1.3333333333333333) {
                    flParam.height = screenHeight;
                    flParam.width = (int) (screenHeight * 4.0 / 3.0);
                }
                else {
                    flParam.width = screenWidth;
                    flParam.height = (int) (screenWidth * 3.0 / 4.0);
                }
                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_on);
                break;
        }
        // Set back, so the view is laid out again at the new size.
        svPlayer.setLayoutParams(flParam);
    }
}
