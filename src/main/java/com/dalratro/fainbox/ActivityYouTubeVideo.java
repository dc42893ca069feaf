/*
 * Plays one episode of a video-on-demand item through the YouTube player API on a remote-driven
 * screen. onCreate picks the stream from the group lists held by the shared content manager and
 * starts player initialization. Once the player is ready, setupVideo asks the server for the
 * episode's URL, and onResponse loads the video id taken from it. A hidden overlay, opened by the
 * center or enter key, pauses playback and offers play, rewind, fast-forward, episode switching,
 * time seek and reconnect. When playback stops on its own, an ending dialog counts down and then
 * moves to the next episode or closes.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.Locale;

public class ActivityYouTubeVideo extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener, ContentManager.OnResponseListener {
    private ContentManager contentManager;
    /**
     * Index into currentVideo.listEPGs; it starts from the episodeIndex extra and is moved by the
     * previous/next buttons and by the ending dialog.
     */
    private int currentEpisode;
    private TypeStream currentVideo;
    /**
     * Countdown of 100 ms ticks for the ending dialog; 50 ticks give about five seconds.
     */
    private int endCounter;
    /**
     * YouTube video id of the loaded episode, parsed in onResponse; it stays null until the first
     * successful URL response.
     */
    private String videoId;
    /**
     * "adult" selects the adult group list, the adult URL request and a different name background;
     * any other value takes the normal path.
     */
    private String type;

    /**
     * Milliseconds added or removed per rewind/fast-forward key-down event, so a held key keeps
     * stepping 20 s at a time as key repeats arrive.
     */
    private int FF_DURATION = 20000;
    private AlertDialog adFinished;
    private LinearLayout llSeek;
    private EditText etHours;
    private EditText etMinutes;
    private EditText etSeconds;
    private ProgressBar pbProgress;
    private TextView tvProgress;
    private TextView tvName;
    private YouTubePlayerView ytPlayerView;
    private YouTubePlayer ytPlayer;
    private ImageButton btnFuncPlay;
    private FrameLayout flUI;
    private Toast tBuffering;

    /**
     * Set once the player is initialized and cleared on back or pause; the ending dialog is only
     * offered while it is set.
     */
    private boolean isActive;
    /**
     * Set just before loadVideo and cleared on onPlaying, so a stop event fired while a new video
     * is loading does not open the ending dialog.
     */
    private boolean isPreparing;
    /**
     * Set by the reconnect button so the stop caused by reloading is not taken as the end of the
     * video; cleared on the next onStopped.
     */
    private boolean isReconnect;
    /**
     * Offset in milliseconds built up while rewind or fast-forward is held; applied as one seek on
     * key-up and then reset to zero.
     */
    private int deltaPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Missing extras fall back to "normal" and -1; the group, stream and episode indexes must
        // be valid for the chosen list or the lookups below fail.
        type = bundle.getString("type", "normal");
        int groupIndex = bundle.getInt("groupIndex", -1);
        int streamIndex = bundle.getInt("streamIndex", -1);
        currentEpisode = bundle.getInt("episodeIndex", -1);

        ApplicationLauncher application = (ApplicationLauncher) getApplication();
        contentManager = application.getContentManager();

        TypeGroup currentGroup;
        if (type.equals("adult"))
            currentGroup = contentManager.getListAdultVodGroups().get(groupIndex);
        else currentGroup = contentManager.getListVodGroups().get(groupIndex);
        currentVideo = currentGroup.listStreams.get(streamIndex);

        setContentView(R.layout.activity_youtube);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ytPlayerView = (YouTubePlayerView)this.findViewById(R.id.youtube_view);
        flUI = (FrameLayout)findViewById(R.id.youtube_ui);
        FrameLayout flName = (FrameLayout)findViewById(R.id.youtube_name);
        tvName = (TextView)findViewById(R.id.youtube_name_text);
        llSeek = (LinearLayout)findViewById(R.id.youtube_seek);
        etHours = (EditText)findViewById(R.id.youtube_seek_hours);
        etMinutes = (EditText)findViewById(R.id.youtube_seek_minutes);
        etSeconds = (EditText)findViewById(R.id.youtube_seek_seconds);
        Button btnSeekYes = (Button)findViewById(R.id.youtube_seek_yes);
        Button btnSeekNo = (Button)findViewById(R.id.youtube_seek_no);
        pbProgress = (ProgressBar)findViewById(R.id.youtube_progress_bar);
        tvProgress = (TextView)findViewById(R.id.youtube_progress_text);
        btnFuncPlay = (ImageButton)findViewById(R.id.youtube_function_play);
        ImageButton btnFuncRew = (ImageButton)findViewById(R.id.youtube_function_rew);
        ImageButton btnFuncFF = (ImageButton)findViewById(R.id.youtube_function_ff);
        ImageButton btnFuncPrevious = (ImageButton)findViewById(R.id.youtube_function_previous);
        ImageButton btnFuncNext = (ImageButton)findViewById(R.id.youtube_function_next);
        Button btnFuncSeek = (Button)findViewById(R.id.youtube_function_seek);
        Button btnFuncReconnect = (Button)findViewById(R.id.youtube_function_reconnect);

        // Initialization is asynchronous; ytPlayer stays null until onInitializationSuccess runs.
        ytPlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);

        btnSeekYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSeek.setVisibility(View.GONE);
                Editable valueHours = etHours.getText();
                etHours.setText("");
                Editable valueMinutes = etMinutes.getText();
                etMinutes.setText("");
                Editable valueSeconds = etSeconds.getText();
                etSeconds.setText("");
                // Each field is optional and an empty one counts as zero. For 1 h, 2 min and 3 s
                // the sum is 3 + 120 + 3600 = 3723 s, then 3723000 ms.
                int seekTime = 0;
                if (valueSeconds.length() > 0)
                    seekTime += Integer.valueOf(valueSeconds.toString());
                if (valueMinutes.length() > 0)
                    seekTime += Integer.valueOf(valueMinutes.toString()) * 60;
                if (valueHours.length() > 0)
                    seekTime += Integer.valueOf(valueHours.toString()) * 60 * 60;
                seekTime *= 1000;

                // Only positions before the end are accepted; a time equal to or past the duration
                // shows a toast instead of seeking.
                if (seekTime < ytPlayer.getDurationMillis()) {
                    flUI.setVisibility(View.GONE);
                    ytPlayer.seekToMillis(seekTime);
                    ytPlayer.play();
                } else Toast.makeText(ActivityYouTubeVideo.this, getString(R.string.vod_seek_exceed),
                        Toast.LENGTH_LONG).show();
            }
        });
        btnSeekNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSeek.setVisibility(View.GONE);
            }
        });

        btnFuncPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flUI.setVisibility(View.GONE);
                ytPlayer.play();
            }
        });

        btnFuncRew.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only center/enter events move the position; other keys return false so normal
                // focus navigation still works.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    int currentPosition;
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            // Each key-down, including repeats, steps back 20 s and the preview is
                            // clamped at zero: at 15000 ms a first press gives -20000, clamped to
                            // -15000, so the preview shows 00:00:00.
                            deltaPosition -= FF_DURATION;
                            Log.d("BoxFain", "YoutubePlayer Rewind Position: " + deltaPosition);
                            currentPosition = ytPlayer.getCurrentTimeMillis();
                            if (deltaPosition + currentPosition < 0)
                                deltaPosition = -1 * currentPosition;

                            String progressText = String.format("%s / %s", formatTimeToString(
                                    deltaPosition + currentPosition),
                                    formatTimeToString(ytPlayer.getDurationMillis()));
                            tvProgress.setText(progressText);
                            pbProgress.setProgress(deltaPosition + currentPosition);
                            return true;
                        case KeyEvent.ACTION_UP:
                            flUI.setVisibility(View.GONE);
                            // The seek happens once on release, from the player's current time
                            // plus the accumulated offset.
                            ytPlayer.seekToMillis(ytPlayer.getCurrentTimeMillis() + deltaPosition);
                            ytPlayer.play();
                            deltaPosition = 0;
                            return true;
                    } // End switch
                }
                return false;
            }
        });

        btnFuncFF.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    int currentPosition;
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            deltaPosition += FF_DURATION;
                            Log.d("BoxFain", "YoutubePlayer Forward Position: " + deltaPosition);
                            currentPosition = ytPlayer.getCurrentTimeMillis();
                            int duration = ytPlayer.getDurationMillis();
                            // Past the end the offset is pulled back to leave FF_DURATION before
                            // the end, or zero: with duration 100000, position 90000 and offset
                            // 20000, 110000 exceeds 100000 and the offset becomes max(-10000, 0) =
                            // 0.
                            if (deltaPosition + currentPosition > duration)
                                deltaPosition = Math.max((duration - FF_DURATION - currentPosition), 0);

                            String progressText = String.format("%s / %s", formatTimeToString(
                                    deltaPosition + currentPosition),
                                    formatTimeToString(ytPlayer.getDurationMillis()));
                            tvProgress.setText(progressText);
                            pbProgress.setProgress(deltaPosition + currentPosition);
                            return true;
                        case KeyEvent.ACTION_UP:
                            flUI.setVisibility(View.GONE);
                            ytPlayer.seekToMillis(ytPlayer.getCurrentTimeMillis() + deltaPosition);
                            ytPlayer.play();
                            deltaPosition = 0;
                            return true;
                    } // End switch
                }
                return false;
            }
        });

        btnFuncPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounds are checked here so setupVideo gets a valid index; at either end only a
                // toast is shown.
                if (currentEpisode - 1 >= 0) {
                    currentEpisode -= 1;
                    setupVideo();
                } else
                    Toast.makeText(ActivityYouTubeVideo.this, getString(R.string.vod_first_episode),
                            Toast.LENGTH_LONG).show();
            }
        });
        btnFuncNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                    currentEpisode += 1;
                    setupVideo();
                } else
                    Toast.makeText(ActivityYouTubeVideo.this, getString(R.string.vod_last_episode),
                            Toast.LENGTH_LONG).show();
            }
        });
        btnFuncSeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the seek panel; focus goes to hours unless that field is disabled, in
                // which case minutes gets it.
                if (llSeek.getVisibility() == View.GONE) {
                    llSeek.setVisibility(View.VISIBLE);
                    if (etHours.isEnabled())
                        etHours.requestFocus();
                    else etMinutes.requestFocus();
                } else llSeek.setVisibility(View.GONE);
            }
        });
        btnFuncReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before loadVideo so the stop event the reload causes is ignored by
                // onStopped.
                isReconnect = true;
                flUI.setVisibility(View.GONE);
                ytPlayer.loadVideo(videoId);
            }
        });

        if (type.equals("adult"))
            flName.setBackgroundResource(R.drawable.background_adult_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only once a video id has been received and the player exists.
        if (videoId != null && !videoId.equals("") && ytPlayer != null)
            ytPlayer.play();
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActive = false;
        // Leaving the screen for any reason closes the activity rather than keeping it paused in
        // the background.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the seek panel (clearing its fields), then the
        // overlay (resuming playback), and only then the activity with RESULT_OK.
        if (llSeek.getVisibility() == View.VISIBLE) {
            llSeek.setVisibility(View.GONE);
            etHours.setText("");
            etMinutes.setText("");
            etSeconds.setText("");
        } else if (flUI.getVisibility() == View.VISIBLE) {
            flUI.setVisibility(View.GONE);
            ytPlayer.play();
        } else {
            isActive = false;
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        ytPlayer = player;

        // Setup YouTubePlayer
        ytPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        // Chromeless style removes YouTube's own controls, so all control comes through the
        // overlay and keys here; the custom-layout flag leaves fullscreen layout to this activity.
        ytPlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        ytPlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                Log.d("BoxFain", "YouTube onPlaying");
                isPreparing = false;
            }
            @Override
            public void onPaused() {
                Log.d("BoxFain", "YouTube onPaused");
            }
            @Override
            public void onStopped() {
                Log.d("BoxFain", "YouTube onStopped");
                // onStopped also fires on reconnect and while a new video loads; the flags filter
                // those out so only a real end of playback shows the dialog.
                if (!isReconnect && isActive && !isPreparing)
                    showEndingOption();
                isReconnect = false;
            }
            @Override
            public void onBuffering(boolean isBuffering) {
                // Show a buffering notice and the player's own progress bar while buffering
                ProgressBar progressBar = findProgressBar(ytPlayerView);
                if (isBuffering) {
                    tBuffering = Toast.makeText(ActivityYouTubeVideo.this,
                            getString(R.string.youtube_buffering), Toast.LENGTH_LONG);
                    tBuffering.show();
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                } else {
                    // The player's progress bar is hidden only when a buffering toast was shown
                    // earlier.
                    if (tBuffering != null) {
                        tBuffering.cancel();
                        if (progressBar != null)
                            progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                Log.d("BoxFain", "YouTube onBuffering: " + isBuffering);
            }
            @Override
            public void onSeekTo(int newPositionMillis) {
                Log.d("BoxFain", "YouTube onSeekTo: " + newPositionMillis);
            }
        });

        // Marked active before setupVideo so the first video's end can trigger the ending dialog.
        isActive = true;
        setupVideo();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        // Request code 1 is matched in onActivityResult to retry initialization after the recovery
        // dialog.
        if (result.isUserRecoverableError())
            result.getErrorDialog(this, 1).show();
        else {
            String error = String.format(getString(R.string.youtube_error),
                    result.toString());
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries whatever the result code, since only the request code is checked.
        if (requestCode == 1) // Retry initialization if user performed a recovery action
            ytPlayerView.initialize("YOUR_YOUTUBE_API_KEY", ActivityYouTubeVideo.this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER) {
            // Opening the overlay pauses playback and takes a progress snapshot. While the overlay
            // is visible, the keys act on the focused button instead. Before the player is ready
            // there is nothing to control.
            if (flUI.getVisibility() == View.GONE && ytPlayer != null) {
                ytPlayer.pause();
                setupProgress();
                flUI.setVisibility(View.VISIBLE);
                btnFuncPlay.requestFocus();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResponse(ServerCommand serverCommand, final int errorCode, Object... objects) {
        switch (serverCommand) {
            case Request_Get_Vod_Url:
            case Request_Get_Adult_Vod_Url:
                if (errorCode == 0) {
                    // The video id is the text after "v=", e.g. "watch?v=abc123" gives "abc123".
                    videoId = ((String)objects[0]).split("v=")[1];
                    // Player and views are changed inside runOnUiThread, so they run on the UI
                    // thread whichever thread delivers the response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isPreparing = true;
                            ytPlayer.loadVideo(videoId);
                        }
                    });
                } else if (errorCode == 20108) {
                    // Error code 20108 gets a dialog whose confirm closes the activity; any other
                    // nonzero code only shows a short toast with the code.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityYouTubeVideo.this);
                            adb.setMessage(R.string.channel_not_available);
                            adb.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                            adb.create().show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityYouTubeVideo.this, "Get Url Fail, error code=" +
                                    errorCode, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private String formatTimeToString(long milliSeconds) {
        // Leftover milliseconds are truncated and hours are not wrapped, so 3723000 gives 01:02:03
        // and 90000000 gives 25:00:00.
        long seconds = (milliSeconds / 1000) % 60;
        long minutes = (milliSeconds / (1000 * 60)) % 60;
        long hours = (milliSeconds / (1000 * 60 * 60));

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Hides the overlay, shows the episode name and starts the URL request; the video itself loads
     * later in onResponse. currentEpisode must already be a valid index.
     */
    private void setupVideo() {
        flUI.setVisibility(View.GONE);
        TypeEPG currentEpisodeEpg = currentVideo.listEPGs.get(currentEpisode);
        tvName.setText(currentEpisodeEpg.name);
        if (type.equals("adult"))
            contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Adult_Vod_Url,
                    currentVideo.id, currentEpisodeEpg.id, "");
        else contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Vod_Url,
                currentVideo.id, currentEpisodeEpg.id, "");
    }

    /**
     * The bar's max is set to the duration so the rewind/fast-forward handlers can set progress on
     * the same millisecond scale.
     */
    private void setupProgress() {
        int duration = ytPlayer.getDurationMillis();
        int position = ytPlayer.getCurrentTimeMillis();
        String progressText = String.format("%s / %s",
                formatTimeToString(position), formatTimeToString(duration));

        tvProgress.setText(progressText);
        pbProgress.setMax(duration);
        pbProgress.setProgress(position);
    }

    /**
     * Function to show dialog that used to notified video was end.
     */
    private void showEndingOption() {
        // Guarded so repeated stop events while the dialog is open do not create a second dialog
        // or countdown.
        if (adFinished == null || !adFinished.isShowing()) {
            endCounter = 5 * 10; // We use 100ms as delta
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setNegativeButton(R.string.button_back,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                // The message leads with whole seconds left, endCounter / 10, so 50 shows 5 and 49
                // to 40 show 4.
                builder.setMessage(endCounter / 10 + getString(R.string.vod_next_episode));
                builder.setPositiveButton(R.string.button_confirm, onNextEpisodeClick);
            } else builder.setMessage(getString(R.string.vod_last_episode));

            adFinished = builder.create();
            adFinished.show();
            // The first tick runs at once on this thread; later ones are posted every 100 ms.
            rTimeCheck.run();
        }
    }

    /**
     * Shared by the dialog's confirm button and by the countdown reaching zero; it rechecks the
     * bounds and closes the activity after the last episode.
     */
    DialogInterface.OnClickListener onNextEpisodeClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if (currentEpisode + 1 < currentVideo.listEPGs.size()) {
                currentEpisode += 1;
                setupVideo();
            } else finish();
        }
    };
    /**
     * Ticks while the ending dialog is showing; at zero it dismisses the dialog and acts as if
     * confirm was pressed. Once the dialog is gone, by back or otherwise, the next tick sees it
     * not showing and stops rescheduling.
     */
    Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            if (adFinished != null && adFinished.isShowing()) {
                Log.d("BoxFain", "endCounter:  " + endCounter);

                if (endCounter > 0) {
                    if (currentEpisode + 1 < currentVideo.listEPGs.size())
                        adFinished.setMessage(endCounter / 10 + getString(R.string.vod_next_episode));
                    else adFinished.setMessage(getString(R.string.vod_last_episode) + "..." +
                            (endCounter / 10));
                    endCounter--;
                } else {
                    adFinished.dismiss();
                    onNextEpisodeClick.onClick(null, 0);
                }

                new Handler().postDelayed(this, 100);
            }
        }
    };

    /**
     * Depth-first search returning the first ProgressBar in child order, or null if the tree has
     * none.
     */
    private ProgressBar findProgressBar (View view) {
        if (view instanceof ProgressBar)
            return (ProgressBar)view;
        else {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    ProgressBar result = findProgressBar(viewGroup.getChildAt(i));
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }
}
