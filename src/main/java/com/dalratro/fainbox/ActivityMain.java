/*
 * Runs the home menu screen: menu buttons open the other screens, and in the background an idle
 * screensaver, rotating ad videos and images, a scrolling text banner and network and USB icons
 * keep running. onCreate wires the views and listeners, shows an account expiry reminder and asks
 * the server for the PIN reset status. onResume starts the one-second rTimeCheck loop and, unless
 * returning from the parent code screen, requests adverts, settings and live channels through the
 * ContentManager taken from the application. Server answers arrive in onResponse, which starts ad
 * playback and the marquee; the player callbacks onCompleted and onInfo move to the next video and
 * track buffering. lastInput is the shared idle clock, and isActive, set in onResume and cleared
 * in onPause, stops both self-rescheduling loops.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratro.fainbox.player.ActivityPlayerO;
import com.dalratro.fainbox.player.MyPlayer;
import com.dalratro.fainbox.player.OnStreamChangeListener;
import com.dalratro.fainbox.player.PlayerFactory;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Registers itself as the listener for ContentManager responses and image downloads and as the
 * stream listener of myPlayer, so all three groups of callbacks arrive in this class.
 */
public class ActivityMain extends Activity implements ContentManager.OnResponseListener, ContentManager.OnDownloadedListener, OnStreamChangeListener {

    /**
     * True between onResume and onPause; both Runnable loops check it before reposting, so a pause
     * ends them within one tick.
     */
    private boolean isActive;
    /**
     * Set before the parent code screen is launched, so the onResume that follows the return skips
     * re-requesting adverts, settings and channels; onResume then clears it.
     */
    private boolean isForResult;
    /**
     * Selects savingTime1 for the first idle period after each resume and savingTime2 once the
     * screensaver has been lifted.
     */
    private boolean isFirstSaving;
    /**
     * Refreshed by updateIcon on every tick; the channel, video, adult and history buttons refuse
     * to open while it is false.
     */
    private boolean isInternetConnected;
    /**
     * Set and cleared by buffering events in onInfo; while it is true, rTimeCheck counts ticks in
     * timeCount.
     */
    private boolean isBuffering;
    /**
     * The two indexes point at the next ad video and ad image and wrap by modulo; marqueePosition
     * is the banner's left margin in pixels.
     */
    private int adVideoIndex, adImageIndex, marqueePosition;
    private int timeCount;

    /**
     * lastInput marks the start of the current idle period; adImageTime marks when the current ad
     * image was requested.
     */
    private Date lastInput, adImageTime;

    private ContentManager contentManager;
    private InternetUtils internetUtils;
    MyPlayer myPlayer;

    private ViewClock viewClock;
    private ImageView ivActionbarWifi, ivActionbarEthernet, ivActionbarUSB;
    private ImageView ivScreensaver, ivInternetError, ivAdVideoDefault, ivAdvertiseImage;
    private SurfaceView svAdvertiseVideo;
    private TextView tvAdvertiseText;
    private LinearLayout llReminder;
    private FrameLayout flVersion;
    private Button btnNoticed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers are taken from the application object rather than created here.
        ApplicationLauncher app = (ApplicationLauncher) getApplication();
        contentManager = app.getContentManager();
        // API levels above 16 use the "EXOPLAYER" player and older ones use "MEDIAPLAYER".
        if(Build.VERSION.SDK_INT>16)
            myPlayer=PlayerFactory.getPlayer("EXOPLAYER", this);
        else
            myPlayer=PlayerFactory.getPlayer("MEDIAPLAYER", this);
        internetUtils = app.getInternetUtils();


        setContentView(R.layout.activity_main);
        // Keeps the display awake, so the idle loop, not the system, decides when the screensaver
        // appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ivActionbarWifi = (ImageView) findViewById(R.id.main_actionbar_icon_wifi);
        ivActionbarEthernet = (ImageView) findViewById(R.id.main_actionbar_icon_ethernet);
        ivActionbarUSB = (ImageView) findViewById(R.id.main_actionbar_icon_usb);
        FrameLayout flActionbarClock = (FrameLayout) findViewById(R.id.main_actionbar_clock);

        Button btnMenuChannel = (Button) findViewById(R.id.main_menu_channel);
        Button btnMenuVideo = (Button) findViewById(R.id.main_menu_video);
        Button btnMenuAdultChannel = (Button) findViewById(R.id.main_menu_adult_channel);
        Button btnMenuAdultVideo = (Button) findViewById(R.id.main_menu_adult_video);
        Button btnMenuHistory = (Button) findViewById(R.id.main_menu_history);
        Button btnMenuAccount = (Button) findViewById(R.id.main_menu_account);
        Button btnMenuSetting = (Button) findViewById(R.id.main_menu_setting);
        Button btnMenuMedia = (Button) findViewById(R.id.main_menu_media);

        svAdvertiseVideo = (SurfaceView) findViewById(R.id.main_advertise_video);
        ivScreensaver = (ImageView) findViewById(R.id.main_screensaver);
        ivAdVideoDefault = (ImageView) findViewById(R.id.main_default_ad_video);
        ivInternetError = (ImageView) findViewById(R.id.main_internet_error);
        ivAdvertiseImage = (ImageView) findViewById(R.id.main_advertise_image);
        tvAdvertiseText = (TextView) findViewById(R.id.main_advertise_text);

        llReminder = (LinearLayout) findViewById(R.id.main_time_reminder);
        TextView tvRemain = (TextView) findViewById(R.id.main_time_remain);
        Button btnConfirm = (Button) findViewById(R.id.main_button_confirm);
        Button btnExpand = (Button) findViewById(R.id.main_button_expand);

        flVersion = (FrameLayout) findViewById(R.id.main_version_notice);
        btnNoticed = (Button) findViewById(R.id.main_button_noticed);

        btnMenuChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the screensaver is up, a click only refreshes lastInput so that the next
                // rTimeCheck tick lifts it, and a second click is needed to act; otherwise the
                // action also needs a network and no ContentManager job in progress.
                if (ivScreensaver.getVisibility() == View.VISIBLE)
                    lastInput = new Date();
                else if (!isInternetConnected)
                    showDialogMessage(getString(R.string.main_no_internet));
                else if (contentManager.processing)
                    showDialogMessage(getString(R.string.main_loading));
                else {
                    // Before the player opens, the channel preference is overwritten with the
                    // value saved under lastChannel whenever the two differ.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
                    int channel = sp.getInt("channel", 0);
                    int last = sp.getInt("lastChannel", 0);
                    if (last != channel) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("channel", last);
                        editor.apply();
                    }

                    Intent intent = new Intent(ActivityMain.this, ActivityPlayerO.class);
                    intent.putExtra("type", "channel");
                    startActivity(intent);
                }
            }
        });

        btnMenuVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivScreensaver.getVisibility() == View.VISIBLE)
                    lastInput = new Date();
                else if (!isInternetConnected)
                    showDialogMessage(getString(R.string.main_no_internet));
                else {
                    Intent intent = new Intent(ActivityMain.this, ActivityVOD.class);
                    intent.putExtra("type", "normal");
                    startActivity(intent);
                }
            }
        });

        btnMenuAdultChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivScreensaver.getVisibility() == View.VISIBLE)
                    lastInput = new Date();
                else if (!isInternetConnected)
                    showDialogMessage(getString(R.string.main_no_internet));
                else {
                    isForResult = true;
                    // Request codes 1001 and 1002 both go to the parent code screen, and
                    // onActivityResult handles them alike.
                    startActivityForResult(new Intent(ActivityMain.this, ActivityParentCode.class), 1001);
                }
            }
        });

        btnMenuAdultVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivScreensaver.getVisibility() == View.VISIBLE)
                    lastInput = new Date();
                else if (!isInternetConnected)
                    showDialogMessage(getString(R.string.main_no_internet));
                else {
                    isForResult = true;
                    startActivityForResult(new Intent(ActivityMain.this, ActivityParentCode.class), 1002);
                }
            }
        });

        btnMenuHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivScreensaver.getVisibility() == View.VISIBLE)
                    lastInput = new Date();
                else if (!isInternetConnected)
                    showDialogMessage(getString(R.string.main_no_internet));
                else
                    startActivity(new Intent(ActivityMain.this, ActivityHistory.class));
            }
        });

        btnMenuAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account, settings and media open without a network check; only the screensaver
                // guard applies to them.
                if (ivScreensaver.getVisibility() == View.VISIBLE) {
                    lastInput = new Date();
                    return;
                }
                startActivity(new Intent(ActivityMain.this, ActivityAccount.class));
            }
        });

        btnMenuSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivScreensaver.getVisibility() == View.VISIBLE) {
                    lastInput = new Date();
                    return;
                }
                startActivity(new Intent(ActivityMain.this, ActivitySetting.class));
            }
        });

        btnMenuMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivScreensaver.getVisibility() == View.VISIBLE) {
                    lastInput = new Date();
                    return;
                }
                startActivity(new Intent(ActivityMain.this, ActivityMedia.class));
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llReminder.setVisibility(View.GONE);
            }
        });

        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llReminder.setVisibility(View.GONE);
                Intent intent = new Intent(ActivityMain.this, ActivityAccount.class);
                intent.putExtra("action", "expand");
                startActivity(intent);
            }
        });

        btnNoticed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flVersion.setVisibility(View.GONE);
            }
        });

        // Moving focus between menu buttons counts as input and restarts the idle timer.
        btnMenuChannel.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuVideo.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuAdultChannel.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuAdultVideo.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuHistory.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuAccount.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuSetting.setOnFocusChangeListener(onMenuFocusChange);
        btnMenuMedia.setOnFocusChangeListener(onMenuFocusChange);

        btnConfirm.setOnFocusChangeListener(onButtonFocusChange);
        btnExpand.setOnFocusChangeListener(onButtonFocusChange);

        viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);

        // The player draws ad video onto this surface; the holder is handed over again on every
        // size change, and nothing is cleared when the surface is destroyed.
        svAdvertiseVideo.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                myPlayer.setVideoSurfaceHolder(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                myPlayer.setVideoSurfaceHolder(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isReminded = sp.getBoolean("isReminded", false);
        int remain = contentManager.getTimeRemain();
        Log.d("BoxFain", "Time Remain = " + remain + " day(s)");
        // With remain 2 and no saved flag, the panel shows 2 and the flag is stored so later
        // launches stay quiet; a negative remain such as -4 is shown as 0. Once remain rises above
        // 3 the flag is cleared, so the reminder appears again the next time remain drops to 3 or
        // less.
        if (remain <= 3 && !isReminded) {
            tvRemain.setText(String.valueOf(Math.max(remain, 0)));
            llReminder.setVisibility(View.VISIBLE);
            btnConfirm.requestFocus();

            // Avoid to remind again
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isReminded", true);
            editor.apply();
        }
        else if (remain > 3) {
            // Enable reminder again
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isReminded", false);
            editor.apply();
        }

        updateIcon();
        // The banner starts 20 px from the left edge before rMarquee begins moving it.
        marqueePosition = 20;
        // Backdating adImageTime by one minute lets showAdImage request the first image on its
        // first call whenever that image's time is under 60 seconds.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1);
        adImageTime = cal.getTime();

        // The PIN status is requested once per creation; the answer is handled in onResponse.
        contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Pin_Code_Status);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without an account the screen hands over to ActivityCheck and finishes before any loop
        // or player is started.
        if (contentManager.account == null || contentManager.account.equals("")) {
            startActivity(new Intent(ActivityMain.this, ActivityCheck.class));
            finish();
            return;
        }

        isActive = true;
        // Each resume restarts idle tracking from now and uses the first saving time.
        isFirstSaving = true;
        lastInput = new Date();
        // Runs one check at once; the Runnable then reposts itself every second while isActive
        // holds.
        rTimeCheck.run();
        viewClock.startTick();
        myPlayer.setPlayTarget(this);
        if (!isForResult) {
            contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Advertise);
            contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Setting);
            contentManager.getLiveChannelAsync();
        }
        else
            isForResult = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        viewClock.stopTick();
        // The player is released in each of pause, stop and destroy; onResume only resets the play
        // target, so a video starts again only through an advert response, onCompleted, a
        // screensaver exit or the buffering watchdog.
        myPlayer.releaseMediaPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        myPlayer.releaseMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myPlayer.releaseMediaPlayer();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the expiry reminder; only when the reminder is hidden does it ask
        // before finishing.
        if (llReminder.getVisibility() == View.VISIBLE)
            llReminder.setVisibility(View.GONE);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.main_exit), getString(R.string.app_name)));
            builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.button_back, null);
            builder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
            case 1002:
                // isForResult stays set for the onResume that follows.
                // Only resultCode 1 opens the adult list, for both request codes. Any other result
                // stays on the menu.
                if (resultCode == 1) {
                    Intent intent = new Intent(ActivityMain.this, ActivityVOD.class);
                    intent.putExtra("type", "adult");
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("BoxFain", "Key Down, KeyCode: " + keyCode);
        lastInput = new Date();
        // While the version notice is shown, the four DPAD direction codes from UP to RIGHT are
        // consumed so they do not move focus; every other key gets the default handling. Every key
        // refreshes lastInput first.
        if (flVersion.getVisibility() == View.VISIBLE && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
            ;
        else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public void onResponse(final ServerCommand command, int code, final Object... messages) {
        switch (command) {
            case Request_Get_Pin_Code_Status:
                if (code == 0) {
                    // The status counts as set only for the exact text True; in that case a fixed
                    // parent code is stored in preferences and the server is told the reset is
                    // finished.
                    boolean status = messages[0].toString().equals("True");
                    if (status) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("parentCode", "1234");
                        editor.apply();
                        contentManager.addHttpRequest(true, this, ServerCommand.Request_Finish_Reset_Pin_Code);
                    }
                }
                break;

            case Request_Get_Advertise:
                // A fresh image list restarts from its first image, as the videos do below.
                if (code == 0)
                    adImageIndex = 0;
                // A failed response or an empty video list leaves the current playback alone;
                // otherwise the rotation restarts from the first video.
                if (code != 0 || contentManager.getListAdVideos().size() <= 0)
                    break;
                adVideoIndex = 0;
                // Playback is started on the main thread through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAdVideo();
                    }
                });
                break;

            case Request_Get_Setting:
                if (code != 0)
                    break;
                // The screensaver image is saved in the private defaultImage directory under the
                // image id and handed to ivScreensaver when onDownloaded fires.
                File dir = getDir("defaultImage", Context.MODE_PRIVATE);
                File filePath = new File(dir, contentManager.saveImage.id);

                //download image
                contentManager.addHttpImage(true, this, ivScreensaver, contentManager.saveImage.url, filePath);

                // messages[0] is taken as the banner text; each successful settings response sets
                // it and starts another rMarquee run.
                final String marquee = (String) messages[0];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvAdvertiseText.setText(marquee);
                        rMarquee.run();
                    }
                });
                break;
        }
    }

    @Override
    public void onDownloaded(final ImageView imageView, final Bitmap bitmap) {
        // The bitmap is set through runOnUiThread, so it reaches the view on the main thread
        // whichever thread finished the download.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onInfo(int what, int extra) {
        // The buffering start and end info codes drive the buffering watchdog in rTimeCheck.
        if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START )
            isBuffering=true;
        if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END)
            isBuffering=false;
    }

    @Override
    public void onPrepared() {
        Log.d("BoxFain", "MediaPlayer Prepared");
    }

    @Override
    public void onCompleted() {
        Log.d("BoxFain", "MediaPlayer Completed");
        // Each finished ad video starts the next one in the rotation, so the list plays in a loop.
        playAdVideo();
    }

    @Override
    public void videoReconnect() {
    }

    @Override
    public void networkReconnect() {
    }

    @Override
    public void networkDisconnect() {

    }

    @Override
    public void onError(String errorMessage) {
        Log.d("BoxFain", "MediaPlayer Error:" + errorMessage);
    }

    private void updateIcon() {
        // A type of -1 is treated as no connection and shows the error icon; the Ethernet and
        // Wi-Fi icons each light only for their own type.
        int networkType = internetUtils.getConnectedNetworkType();
        if (networkType == -1) {
            isInternetConnected = false;
            ivInternetError.setVisibility(View.VISIBLE);
        }
        else {
            isInternetConnected = true;
            ivInternetError.setVisibility(View.GONE);
        }

        if (networkType == ConnectivityManager.TYPE_ETHERNET)
            ivActionbarEthernet.setImageResource(R.drawable.icon_ethernet_on);
        else
            ivActionbarEthernet.setImageResource(R.drawable.icon_ethernet_off);

        if (networkType == ConnectivityManager.TYPE_WIFI)
            ivActionbarWifi.setImageResource(R.drawable.icon_wifi_on);
        else
            ivActionbarWifi.setImageResource(R.drawable.icon_wifi_off);

        // The USB icon shows whether any USB device is attached at the moment of the tick.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        int devices = usbManager.getDeviceList().size();
        if (devices > 0)
            ivActionbarUSB.setImageResource(R.drawable.icon_usb_on);
        else
            ivActionbarUSB.setImageResource(R.drawable.icon_usb_off);

    }

    private void playAdVideo() {
        // Returns when the list is missing or empty, so callers such as onCompleted and rTimeCheck
        // need no check of their own.
        if (contentManager.getListAdVideos() == null || contentManager.getListAdVideos().size() <= 0)
            return;

        final TypeAdvertise adVideo = contentManager.getListAdVideos().get(adVideoIndex);

        myPlayer.setupStream(adVideo.url,0);
        Log.d("BoxFain", "播放廣告影片，index: " + adVideoIndex);
        // The placeholder image is hidden as soon as a stream is set up, before the player reports
        // it prepared.
        ivAdVideoDefault.setVisibility(View.GONE);

        // Report access.
        (new Thread(new Runnable() {
            @Override
            public void run() {
                CommonMethod.sendHttpPost(adVideo.reportUrl, "", null);
            }
        })).start();

        // The index advances after setup: with three videos, index 2 plays the third and wraps to
        // 0.
        adVideoIndex = (adVideoIndex + 1) % contentManager.getListAdVideos().size();
    }

    private void showAdImage() {
        if (contentManager.getListAdImages() == null || contentManager.getListAdImages().size() <= 0)
            return;

        final TypeAdvertise adImage = contentManager.getListAdImages().get(adImageIndex);

        // adImage.time is in seconds; with a time of 15 the next image loads only after more than
        // 15000 ms since adImageTime. rTimeCheck calls this every second, which makes it the image
        // rotation timer.
        if (new Date().getTime() - adImageTime.getTime() > adImage.time * 1000) {
            adImageTime = new Date();
            // The cache file is named after the text after the last slash of the URL, so two URLs
            // ending in the same name share one file.
            String[] part = adImage.url.split("/");
            String filename = part[part.length - 1];

            File dir = getDir("Advertise", Context.MODE_PRIVATE);
            File filePath = new File(dir, filename);
            contentManager.addHttpImage(true, this, ivAdvertiseImage, adImage.url, filePath);
            adImageIndex = (adImageIndex + 1) % contentManager.getListAdImages().size();

            // Report access.
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    CommonMethod.sendHttpPost(adImage.reportUrl, "", null);
                }
            })).start();
        }
    }

    private void showDialogMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_confirm, null);
        builder.create().show();
    }

    private void adjustMarquee(int position) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvAdvertiseText.getLayoutParams();
        // Only the left margin moves; the other three stay at 10 px.
        params.setMargins(position, 10, 10, 10);
        tvAdvertiseText.setLayoutParams(params);
    }

    Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            if (!isActive)
                return;

            long timeMs = new Date().getTime() - lastInput.getTime();
            // isFirstSaving picks which server idle time applies; a value of 0 turns off both the
            // screensaver and the playback stop below.
            int savingTime = isFirstSaving ? contentManager.savingTime1 : contentManager.savingTime2;
            // Check if time is valid
            if (savingTime != 0) {
                // Stop playing after last input for (saving_time + stay_time) seconds
                if (timeMs > (savingTime + contentManager.savingStayTime) * 1000 && myPlayer.isPlaying()) {
                    myPlayer.stop();
                    Log.d("BoxFain", "Main: 停止播放廣告影片");
                }

                // With savingTime 60 and savingStayTime 30, the screensaver appears after 60 s
                // without input and a playing ad video stops after 90 s; both checks use the same
                // timeMs each second.
                int visibility = ivScreensaver.getVisibility();

                // Start screen saver after last input for (saving_time) seconds
                if (visibility == View.GONE && timeMs > savingTime * 1000) {
                    ivScreensaver.setVisibility(View.VISIBLE);
                    Log.d("BoxFain", "Main: 顯示節流畫面");
                }
                // Stop screen saver, can play ad video
                else if (visibility == View.VISIBLE && timeMs <= savingTime * 1000){
                    ivScreensaver.setVisibility(View.GONE);
                    playAdVideo();
                    isFirstSaving = false;
                    Log.d("BoxFain", "Main: 關閉節流畫面，開始撥放廣告影片");
                }
            }

            updateIcon();
            showAdImage();
            // timeCount counts consecutive buffering ticks; past 100, about 100 seconds at one
            // tick per second, the watchdog clears the flag and moves on to the next ad video,
            // since the index has already advanced.
            if(!isBuffering)
                timeCount=0;
            else
            {
                timeCount++;
                if(timeCount>100)
                {
                    isBuffering=false;
                    timeCount=0;
                    playAdVideo();
                    Log.d("BoxFain", "緩衝過久，重新讀取廣告影片");
                }
            }
            if (isActive)
                (new Handler()).postDelayed(this, 1000);
        }
    };

    Runnable rMarquee = new Runnable() {
        @Override
        public void run() {
            // Every 2 ms the banner shifts 2 px left; once its left margin falls below minus its
            // own width, for example below -300 for a 300 px wide text, it restarts 100 px past
            // the right edge of the video view.
            marqueePosition -= 2;
            if (marqueePosition < tvAdvertiseText.getWidth() * -1) {
                marqueePosition = svAdvertiseVideo.getWidth() + 100;
                Log.d("BoxFain", "marqueePosition = " + marqueePosition);
            }

            adjustMarquee(marqueePosition);

            if (isActive)
                (new Handler()).postDelayed(rMarquee, 2);
        }
    };

    /**
     * Any focus change on a menu button restarts the idle clock, whether focus is gained or lost.
     */
    View.OnFocusChangeListener onMenuFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            lastInput = new Date();
        }
    };

    /**
     * Highlights the text of the reminder buttons while they hold focus and turns it back to black
     * when focus leaves.
     */
    View.OnFocusChangeListener onButtonFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Button btn = (Button) v;
            if (hasFocus)
                btn.setTextColor(getResources().getColor(R.color.text_highlight));
            else
                btn.setTextColor(getResources().getColor(android.R.color.black));
        }
    };

}
