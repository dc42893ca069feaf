/*
 * Full-screen playback activity that picks a player backend, builds a channel or video control
 * panel from intent extras, and wires panel, player and ContentManager together. A panel's setup
 * call triggers callPlayApi, which for channels requests a live URL and two days of guide data;
 * onResponse feeds the URL to the player, or hands off to ActivityPlayerY for YouTube links, and
 * passes guide data to the panel on the UI thread. rTimeCheck polls every 100 ms while active to
 * size the surface, hide the ratio bar, detect 30-second buffering timeouts and show the byte
 * rate. A timer re-requests the URL before its expires parameter lapses.
 */
package com.dalratro.fainbox.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratro.fainbox.ActivityPlayerY;
import com.dalratro.fainbox.ApplicationLauncher;
import com.dalratro.fainbox.ContentManager;
import com.dalratro.fainbox.IPanel;
import com.dalratro.fainbox.IPlayer;
import com.dalratro.fainbox.R;
import com.dalratro.fainbox.ServerCommand;
import com.dalratro.fainbox.TypeEPG;
import com.dalratro.fainbox.TypeStream;
import com.dalratro.fainbox.ViewChannelPanel;
import com.dalratro.fainbox.ViewVideoPanel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityPlayerO extends Activity
        implements IPlayer, ContentManager.OnResponseListener, ContentManager.OnDownloadedListener, OnStreamChangeListener {
    private IPanel controlPanel;
    private SurfaceView svPlayer;
    private ImageView ivFullscreen, ivRatio169, ivRatio43;
    private LinearLayout llLoading, llScreenRatio;
    private TextView tvByteRate;
    /**
     * screenRatio is 0 for full screen, 1 for 16:9 and 2 for 4:3, and is persisted under "ratio";
     * count tallies rTimeCheck ticks while the ratio bar is visible.
     */
    private int screenWidth, screenHeight, count, screenRatio;
    /**
     * isActive keeps rTimeCheck reposting; controlLock blocks key input to the panel while a
     * live-URL request is outstanding.
     */
    private boolean isActive, controlLock;
    /**
     * Set when a live URL arrives and cleared by onPrepared; rTimeCheck shows a timeout dialog if
     * it stays set for more than 30 s.
     */
    private Date startBuffering;
    private ContentManager contentManager;
    private TypeStream currentStream;
    MyPlayer myPlayer;
    private String type;
    /**
     * Schedules the URL refresh; each setVideoTokenTimer call creates a new one, and clearTimer
     * cancels it.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationLauncher app = (ApplicationLauncher)getApplication();
        contentManager = app.getContentManager();

        // Pick the player implementation by API level
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            myPlayer = PlayerFactory.getPlayer("EXOPLAYER",this);
        } else {
            myPlayer = PlayerFactory.getPlayer("MEDIAPLAYER",this);
        }

        setContentView(R.layout.activity_player_o);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout flFrame = findViewById(R.id.player_o_main_frame);
        svPlayer = findViewById(R.id.player_o_surface);
        llLoading = findViewById(R.id.player_o_loading);
        ImageView ivLoading = findViewById(R.id.player_o_loading_image);
        tvByteRate = findViewById(R.id.player_o_loading_byte_rate);
        llScreenRatio = findViewById(R.id.player_o_screen_ratio);
        ivFullscreen = findViewById(R.id.player_o_screen_ratio_full);
        ivRatio169 = findViewById(R.id.player_o_screen_ratio_169);
        ivRatio43 = findViewById(R.id.player_o_screen_ratio_43);

        ivLoading.setBackgroundResource(R.drawable.message_loading_white);
        AnimationDrawable ad = (AnimationDrawable) ivLoading.getBackground();
        // The loading spinner is a frame animation, which has to be started explicitly.
        if (ad != null) ad.start();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the ratio saved in onPause; the default 0 means full screen.
        screenRatio = preferences.getInt("ratio",0);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; type chooses the panel and gates all
        // channel-only logic below.
        type = bundle.getString("type","");
        boolean isCodePassed = bundle.getBoolean("code",false);
        boolean isDebug = bundle.getBoolean("debug",false);

        // type must be channel or video, because controlPanel is used unconditionally from here
        // on.
        if ("channel".equals(type)) {
            controlPanel = new ViewChannelPanel(this, contentManager, this, getLayoutInflater(), flFrame, isCodePassed);
            controlPanel.setIsDebug(isDebug);
        }
        else if ("video".equals(type)) {
            controlPanel = new ViewVideoPanel(this, contentManager, this, getLayoutInflater(), flFrame);
        }
        //ScreenSaver
        File dir = this.getDir("defaultImage", Context.MODE_PRIVATE);
        // The screen-saver file is named after contentManager.saveImage.id inside the app-private
        // defaultImage directory, and is passed with the image URL and the panel's screen-saver
        // view to addHttpImage.
        File ss = new File(dir, contentManager.saveImage.id);
        contentManager.addHttpImage(true, this, controlPanel.getScreenSaver(), contentManager.saveImage.url, ss);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers this activity as the player's callback target on every resume.
        myPlayer.setPlayTarget(this);
        isActive = true;

        // Starts the 100 ms polling loop, which keeps going only while isActive stays true.
        rTimeCheck.run();
        //Surface view init
        svPlayer.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("BoxFain", "surfaceCreated");
                myPlayer.setVideoSurfaceHolder(holder);
                // The panel is started only after the surface reaches the player, so any stream it
                // selects through setup already has a render target.
                controlPanel.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                myPlayer.setVideoSurfaceHolder(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("BoxFain", "surfaceDestroyed");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;

        // Playback and panel are torn down on every pause, and finish ends the activity, so
        // leaving the screen never resumes playback.
        myPlayer.releaseMediaPlayer();
        controlPanel.terminate();

        //Save screen ratio
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ratio", screenRatio);
        editor.apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when the panel's onBackPressed returns true; otherwise the
        // panel is left to handle it.
        if (controlPanel.onBackPressed()){
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key first reveals the ratio bar; while the bar is visible, each further press
        // cycles the ratio 0, 1, 2, 0, e.g. (2 + 1) % 3 = 0.
        if (llScreenRatio.getVisibility() == View.GONE) {
            llScreenRatio.setVisibility(View.VISIBLE);
        }
        else {
            screenRatio = (screenRatio + 1) % 3;
            setupScreenRatio();
        }
        // Returning false keeps the system options menu from showing.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        myPlayer.releaseMediaPlayer();
        // clearTimer stops a pending URL refresh from firing after the activity has stopped.
        clearTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myPlayer.releaseMediaPlayer();
        clearTimer();
    }

    //region Key Control
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);
        // While controlLock is set, keys skip the panel, but the event still goes to the
        // superclass.
        if (!controlLock)
            controlPanel.onKeyUp(keyCode);
        return super.onKeyUp(keyCode, event);
    }
    //endregion

    //region Callback
    @Override
    public void setup(TypeStream stream) {
        // Called by the panel and by the timeout dialog's reconnect button: it records the stream,
        // stops current playback and requests the stream's URL again.
        currentStream = stream;
        myPlayer.stop();
        callPlayApi();
    }

    /**
     * Cancels any refresh timer and shows the loading overlay for every type, but only the channel
     * type with a current stream sends requests; the overlay stays until onPrepared hides it.
     */
    private void callPlayApi(){
        clearTimer();
        llLoading.setVisibility(View.VISIBLE);
        if ("channel".equals(type)) {
            if (currentStream != null) {
                // Cleared in onResponse for either live-URL command, whatever the result code.
                controlLock = true;
                // Adult-only streams use the adult variants of both the URL request and the guide
                // request.
                ServerCommand command = currentStream.isAdultOnly ? ServerCommand.Request_Get_Adult_Live_Url : ServerCommand.Request_Get_Live_Url;
                contentManager.addHttpRequest(true, this, command, currentStream.id);

                // Shift the server time by the local raw offset
                TimeZone tz = TimeZone.getDefault();
                int rawOffset = tz.getRawOffset();
                Calendar cal = Calendar.getInstance();

                // Start of today
                cal.setTime(contentManager.getServerTime());
                // Ignoring daylight saving, which rawOffset leaves out, this makes the local
                // formatter print the UTC day: with a +8 h offset, 03:00 local (19:00 UTC the day
                // before) becomes 19:00 local of that earlier day.
                cal.add(Calendar.MILLISECOND, -1 * rawOffset);
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // The Z suffix marks the string as midnight UTC of that day.
                String today = ft.format(cal.getTime()) + "T00:00:00.00Z";

                // End of tomorrow
                cal.add(Calendar.HOUR, 24);
                // Adding 24 h to the shifted instant moves to the next UTC day, so the window
                // covers two full days.
                String tomorrow = ft.format(cal.getTime()) + "T23:59:59.99Z";

                command = currentStream.isAdultOnly ? ServerCommand.Request_Get_Adult_EPG : ServerCommand.Request_Get_EPG;
                // Its reply reaches the guide branch of onResponse, which hands the stream id and
                // entry list to the panel.
                contentManager.addHttpRequest(false, this, command, currentStream.id, today, tomorrow);
            }
        }
    }

    @Override
    public void play() {
        myPlayer.start();
    }

    @Override
    public void pause() {
        myPlayer.pause();
    }

    @Override
    public void stop() {
        // For channels a stop request closes the whole activity; other types only stop the player.
        if ("channel".equals(type)) {
            finish();
        } else {
            myPlayer.stop();
        }
    }

    @Override
    public void seekTo(int timestamp) {
    }

    @Override
    public void onResponse(ServerCommand command, int code, Object... messages) {
        // Every branch posts view and panel work through runOnUiThread instead of touching them
        // directly.
        switch (command) {
            case Request_Get_EPG:
            case Request_Get_Adult_EPG:
                // A non-zero code on a guide request is dropped without notice; on success,
                // messages hold the stream id and then the entry list.
                if (code == 0) {
                    final String id = (String) messages[0];
                    final ArrayList<TypeEPG> listEPG = (ArrayList<TypeEPG>) messages[1];
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            controlPanel.setupEPG(id, listEPG);
                        }
                    });
                }
                break;
            case Request_Get_Live_Url:
            case Request_Get_Adult_Live_Url:
                // Unlocked before the code is checked, so keys work again even after a failed
                // request.
                controlLock = false;
                if (code == 0) {
                    // Starts the 30-second buffering watchdog that rTimeCheck checks and
                    // onPrepared clears.
                    startBuffering = new Date();
                    final String url = (String)messages[0];
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            // A URL containing youtube goes to ActivityPlayerY with the channel
                            // type and the panel's code-passed and debug flags, and this activity
                            // closes.
                            if (url.contains("youtube")) {
                                Intent playerIntent = new Intent(ActivityPlayerO.this, ActivityPlayerY.class);
                                playerIntent.putExtra("type", "channel");
                                playerIntent.putExtra("code", controlPanel.getCodePassed());
                                playerIntent.putExtra("debug", controlPanel.getIsDebug());
                                startActivity(playerIntent);
                                finish();
                            } else {
                                myPlayer.setupStream(url, 0);
                                // Schedules the next URL refresh from the expires parameter of
                                // this same URL.
                                setVideoTokenTimer(url);
                            }
                        }
                    });
                } else if (code == 20108) {
                    //20108: channel not available
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayerO.this);
                            builder.setMessage(R.string.channel_not_available);
                            builder.setPositiveButton(R.string.button_confirm, null);
                            builder.create().show();
                        }
                    });
                } else {
                    // Any other non-zero code shows a generic failure dialog, and the loading
                    // overlay stays visible.
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayerO.this);
                            builder.setMessage(R.string.channel_got_url_fail);
                            builder.setPositiveButton(R.string.button_confirm, null);
                            builder.create().show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onDownloaded(final ImageView imageView, final Bitmap bitmap) {
        // The bitmap is applied through runOnUiThread, since views may only be changed on the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }
    //endregion

    //region MyPlayer callback
    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onPrepared() {
        // Hides the loading overlay and clears the watchdog, so no timeout dialog fires for this
        // stream.
        llLoading.setVisibility(View.GONE);
        startBuffering = null;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(final String errorMessage){
        // The toast is posted to the UI thread, so the message can be shown from whichever thread
        // reports the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityPlayerO.this,"onError: "+errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //endregion

    //region Reconnect callback
    @Override
    public void videoReconnect() {
        // A reconnect request from the player fetches the live URL again, along the same path the
        // expiry timer uses.
        getTokenUrl();
    }
    @Override
    public void networkReconnect() {

    }
    @Override
    public void networkDisconnect() {

    }
    //endregion

    //region setupScreenSize
    Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            Utils.debug("rTimeCheck");
            // The screen size is captured on the first tick where screenWidth is still 0, and the
            // surface is then resized to the saved ratio.
            if (screenWidth == 0) {
                screenWidth = getWindow().getDecorView().getMeasuredWidth();
                screenHeight = getWindow().getDecorView().getMeasuredHeight();
                setupScreenRatio();

                Log.d("BoxFain", "screenWidth: " + screenWidth + ", screenHeight: " + screenHeight  );
            }

            if (llScreenRatio.getVisibility() == View.VISIBLE) {
                count++;
            } else
                count = 0;

            // At 100 ms per tick, a count above 50 means the bar has been visible for just over 5
            // s, so it is hidden; any tick with the bar hidden resets the count.
            if (count > 50)
                llScreenRatio.setVisibility(View.GONE);

            if (startBuffering != null && new Date().getTime() - startBuffering.getTime() > 30000){
                // Cleared before the dialog is built, so each stalled stream raises only one
                // timeout dialog.
                startBuffering = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayerO.this);
                builder.setMessage(R.string.channel_timeout);
                builder.setPositiveButton(R.string.button_reconnect,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reconnect repeats setup with the same stream; the other button asks the
                        // panel to show its groups.
                        setup(currentStream);
                    }
                });
                builder.setNegativeButton(R.string.button_other_channel,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        controlPanel.showGroups();
                    }
                });
                builder.create().show();
                Log.d("BoxFain", ("連線逾時"));
            }

            if (llLoading.getVisibility() == View.VISIBLE){
                // While loading, the overlay shows contentManager.byteRate through the
                // channel_byte_rate format string.
                tvByteRate.setText(String.format(Locale.getDefault(),getString(R.string.channel_byte_rate),contentManager.byteRate));
            }

            // Reposts only while active, so the chain ends after onPause clears isActive.
            if(isActive)
                new Handler().postDelayed(this, 100);
        }
    };

    /**
     * Fits the surface inside the captured screen size for the chosen ratio and lights the
     * matching icon; a saved value outside 0 to 2 matches no case and keeps the current size.
     */
    private void setupScreenRatio() {
        FrameLayout.LayoutParams flParam = (FrameLayout.LayoutParams) svPlayer.getLayoutParams();
        double ratio = (double)screenWidth/(double)screenHeight;
        switch (screenRatio){
            case 0:
                flParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                flParam.height = ViewGroup.LayoutParams.MATCH_PARENT;

                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_on);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
                break;
            case 1:
                // Example on a 1280×1024 screen: 1.25 is below 16/9 ≈ 1.78, so width 1280 and
                // height 9/16 × 1280 = 720; a wider screen keeps its height and takes 16/9 of it
                // as the width.
                if (ratio < ((double)16/(double)9)){
                    flParam.width = screenWidth;
                    flParam.height = (int)(((double)9/(double)16)*screenWidth);
                } else {
                    flParam.height = screenHeight;
                    flParam.width = (int)((double)16*screenHeight/(double)9);
                }

                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_on);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
                break;
            case 2:
                // Example on a 1920×1080 screen: 1.78 is above 4/3 ≈ 1.33, so height 1080 and
                // width 4 × 1080 / 3 = 1440; a narrower screen keeps its width instead.
                if (ratio > ((double)4/(double)3)){
                    flParam.height = screenHeight;
                    flParam.width = (int)((double)4*screenHeight/(double)3);
                } else {
                    flParam.width = screenWidth;
                    flParam.height = (int)(((double)3/(double)4)*screenWidth);
                }

                ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
                ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
                ivRatio43.setImageResource(R.drawable.icon_ratio_43_on);
                break;
        }
        // Set back, so the view is laid out again at the new size.
        svPlayer.setLayoutParams(flParam);
    }
    //endregion

    // tokenCallback
    public void getTokenUrl(){
        // callPlayApi is sent to the UI thread because the timer task calls this from the Timer's
        // own background thread.
        runOnUiThread(new Runnable() {
            public void run() {
               callPlayApi();
            }
        });
    }
    /**
     * The default refresh delay is 10,770,000 ms, which is 3 h minus 30 s, used when the URL has
     * no parseable expires value.
     */
    long duration = 10770000;
    public void setVideoTokenTimer(String url){
        // A daemon Timer, whose thread does not keep the JVM alive; callPlayApi cancels it through
        // clearTimer before each new request.
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                    // Refreshes only if the player is still playing when the delay ends, so a
                    // paused or stopped player gets no new URL.
                    if (myPlayer.isPlaying())
                        getTokenUrl();
            }
        };
        // Must run before schedule, since it sets duration. If expires is under 30 s away,
        // duration is negative and no refresh is scheduled.
        getExpires(url);
        if (duration >= 0) timer.schedule(task,duration);
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks; setting timer to null lets the
     * next setVideoTokenTimer start fresh.
     */
    private void clearTimer() {
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public void getExpires(String url) {
        Date dt = new Date();
        // Reset on every call, so a URL without expires never inherits the previous stream's
        // delay.
        duration = 10770000;
        Map<String, String>urlInfo = getQueryMap(url);
        int timeDifference = 0;
        // Because the whole URL is split, the first query parameter's key keeps the path and "?"
        // attached, so expires is found only when it follows an "&".
        String streamExpire = urlInfo.get("expires");
        if (streamExpire != null) {
            // expires is in epoch seconds. Example: expires equal to now + 3600 gives 3600 − 30 =
            // 3570 s, so duration is 3,570,000 ms.
            // A value that is not a number keeps the default.
            try {
                // The 10 + 20 together take a 30-second safety margin off the remaining time.
                timeDifference = (int)(Long.parseLong(streamExpire) - dt.getTime()/1000 - 10 - 20);
                duration = timeDifference * 1000L;
            } catch (NumberFormatException e) {
                // duration keeps the default
            }
        }
    }

    /**
     * Splits on & and then on =, keeping the first two parts; a segment with no value is skipped,
     * and a later duplicate key overwrites the earlier one, e.g. "a=1&b&c=2=3" gives a→1 and c→2.
     */
    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String[] pair = param.split("=");
            if (pair.length < 2)
                continue;
            String name = pair[0];
            String value = pair[1];
            map.put(name, value);
        }
        return map;
    }

}
