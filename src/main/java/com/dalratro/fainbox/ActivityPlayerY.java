/*
 * Plays a channel or video through the YouTube player, with a control panel laid over it. onCreate
 * starts the player's asynchronous initialization and builds a channel or video panel from the
 * intent's "type" extra. setup, called through IPlayer, asks ContentManager for a channel's live
 * URL and its programme guide, and the replies come back in onResponse. A YouTube URL's id is kept
 * in youTubeId and loaded by whichever comes second, the URL reply or onInitializationSuccess,
 * while any other URL hands off to ActivityPlayerO. The panel and the player take turns: showing
 * the panel pauses playback, and hiding it resumes.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.dalratro.fainbox.player.ActivityPlayerO;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityPlayerY extends YouTubeBaseActivity implements IPlayer, ContentManager.OnResponseListener,
		ContentManager.OnDownloadedListener, YouTubePlayer.OnInitializedListener {
	private ContentManager contentManager;
	private IPanel controlPanel;

	private String type;
	/**
	 * Set while a live-url request is pending; onKeyUp ignores every key until the reply clears
	 * it.
	 */
	private boolean controlLock;
	/**
	 * Empty or null until a live-url reply yields a YouTube id; playback and loading both check it
	 * first.
	 */
	private String youTubeId;

	private YouTubePlayerView ytPlayerView;
	private YouTubePlayer ytPlayer;

	/**
	 * Holds the latest buffering toast so that the end of buffering can cancel it.
	 */
	private Toast tBuffering;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationLauncher launcher = (ApplicationLauncher) getApplication();
		this.contentManager = launcher.getContentManager();

		setContentView(R.layout.activity_player_y);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		FrameLayout flFrame = (FrameLayout) findViewById(R.id.player_y_main_frame);

		this.ytPlayerView = (YouTubePlayerView) findViewById(R.id.player_y_view);
		// Initialization finishes later, in onInitializationSuccess or onInitializationFailure, so
		// ytPlayer stays null until then.
		this.ytPlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);

		Bundle bundle = getIntent().getExtras();

		// A missing "type" falls back to the empty string, which matches neither branch below.
		this.type = bundle.getString("type", "");
		boolean isCodePassed = bundle.getBoolean("code", false);
		boolean isDebug = bundle.getBoolean("debug", false);

		// A channel panel gets the "code" and "debug" extras; a video panel takes neither.
		if ("channel".equals(this.type)) {
			this.controlPanel = new ViewChannelPanel(this, this.contentManager, this, getLayoutInflater(),
					flFrame, isCodePassed);
			this.controlPanel.setIsDebug(isDebug);
		}
		else if ("video".equals(this.type)) {
			this.controlPanel = new ViewVideoPanel(this, this.contentManager, this, getLayoutInflater(),
					flFrame);
		}

		File dir = getDir("defaultImage", Context.MODE_PRIVATE);
		File filePath = new File(dir, this.contentManager.saveImage.id);

		// Loads the panel's screen-saver image from saveImage.url, with the file kept in the
		// private "defaultImage" directory under saveImage.id; this activity is the listener, so
		// the bitmap arrives in onDownloaded.
		this.contentManager.addHttpImage(true, this, this.controlPanel.getScreenSaver(), this.contentManager.saveImage.url,
				filePath);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.controlPanel.start();

		// Playback resumes only once a video id has been set.
		if ((this.youTubeId != null) && (!this.youTubeId.equals(""))) {
			this.ytPlayer.play();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.controlPanel.terminate();

		// Leaving the screen always ends the activity, so a return goes through onCreate again.
		finish();
	}

	public void onBackPressed() {
		// When the panel takes the back key as an exit the activity closes; otherwise a visible
		// panel is hidden and playback picks up again.
		if (this.controlPanel.onBackPressed()) {
			finish();
		}
		else if (this.controlPanel.getContainer().getVisibility() == View.VISIBLE){
			this.controlPanel.getContainer().setVisibility(View.GONE);
			// The player exists only once its initialization has succeeded.
			if (this.ytPlayer != null) {
				this.ytPlayer.play();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);

		if (!this.controlLock) {
			// A key the panel handles also brings the panel back when it is hidden, pausing the
			// video first.
			if (this.controlPanel.onKeyUp(keyCode)) {
				if (this.controlPanel.getContainer().getVisibility() == View.GONE) {
					if (this.ytPlayer != null) {
						this.ytPlayer.pause();
					}
					this.controlPanel.getContainer().setVisibility(View.VISIBLE);
				}
			}
		}

		// The superclass always sees the key, whatever the panel did with it.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		this.ytPlayer = youTubePlayer;
		// CHROMELESS removes YouTube's own controls, leaving the panel as the only control
		// surface.
		this.ytPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		this.ytPlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		this.ytPlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
			@Override
			public void onPlaying() {
				Log.d("BoxFain", "YouTube onPlaying");
			}

			@Override
			public void onPaused() {
				Log.d("BoxFain", "YouTube onPaused");
			}

			@Override
			public void onStopped() {
				Log.d("BoxFain", "YouTube onStopped");
			}

			@Override
			public void onBuffering(boolean isBuffering) {
				// The player exposes no progress bar of its own, so one is searched for in its
				// view tree; it may be null.
				ProgressBar progressBar = findProgressBar(ytPlayerView);

				// Each buffering start creates a new toast and replaces the reference, and the end
				// cancels only the last one; the bar is hidden only when a toast exists.
				if (isBuffering) {
					tBuffering = Toast.makeText(ActivityPlayerY.this,
							getString(R.string.youtube_buffering), Toast.LENGTH_LONG);
					tBuffering.show();

					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tBuffering != null) {
						tBuffering.cancel();

						if (progressBar != null) {
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
				}

				Log.d("BoxFain", "YouTube onBuffering: " + isBuffering);
			}

			@Override
			public void onSeekTo(int newPositionMillis) {
				Log.d("BoxFain", "YouTube onSeekTo: " + newPositionMillis);
			}
		});

		// Covers the live-url reply arriving before the player was ready: the stored id is loaded
		// now.
		if ((this.youTubeId != null) && (!this.youTubeId.equals(""))) {
			this.controlPanel.getContainer().setVisibility(View.GONE);
			this.ytPlayer.loadVideo(this.youTubeId);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
		// Recoverable errors show the library's own dialog with request code 1; others show a
		// non-cancelable alert whose button only dismisses it.
		if (youTubeInitializationResult.isUserRecoverableError()) {
			youTubeInitializationResult.getErrorDialog(ActivityPlayerY.this, 1).show();
		}
		else {
			String errorMessage = String.format(getString(R.string.youtube_error),
					youTubeInitializationResult.toString());

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayerY.this);
			builder.setMessage(errorMessage);
			builder.setPositiveButton(R.string.button_back, null);
			builder.setCancelable(false);

			builder.create().show();
		}
	}

	@Override
	public void setup(final TypeStream stream) {
		// Only channels fetch anything; adult-only streams use the adult variants of both
		// requests.
		if (("channel".equals(this.type)) && (stream != null)) {
			ServerCommand command;

			if (stream.isAdultOnly) {
				command = ServerCommand.Request_Get_Adult_Live_Url;
			}
			else {
				command = ServerCommand.Request_Get_Live_Url;
			}

			// The panel's keys stay locked until the live url's reply arrives.
			this.controlLock = true;
			this.contentManager.addHttpRequest(true, this, command, stream.id, "");

			TimeZone timeZone = TimeZone.getDefault();
			int milliseconds = timeZone.getRawOffset();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(this.contentManager.getServerTime());
			// Subtracting the raw offset, which excludes daylight saving, shifts server time back
			// toward UTC before the date is taken.
			calendar.add(Calendar.MILLISECOND, -1 * milliseconds);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			final String dateFrom = sdf.format(calendar.getTime()) + "T00:00:00.00Z";

			calendar.add(Calendar.HOUR, 24);
			// The guide window runs from the start of that day to the end of the next. For
			// example, with a +8 hour offset a server time of 05:00 becomes 21:00 on the day
			// before, so dateFrom is that earlier day at 00:00:00.00Z and dateTo is the following
			// day at 23:59:59.99Z.
			final String dateTo = sdf.format(calendar.getTime()) + "T23:59:59.99Z";

			if (stream.isAdultOnly) {
				command = ServerCommand.Request_Get_Adult_EPG;
			}
			else {
				command = ServerCommand.Request_Get_EPG;
			}

			this.contentManager.addHttpRequest(false, this, command, stream.id, dateFrom, dateTo);
		}
	}

	@Override
	public void play() {
		this.controlPanel.getContainer().setVisibility(View.GONE);
		this.ytPlayer.play();
	}

	@Override
	public void pause() {
		this.ytPlayer.pause();
	}

	@Override
	public void stop() {
		// After release the player instance can't be used again.
		this.ytPlayer.release();
	}

	@Override
	public void seekTo(int timestamp) {
		// The timestamp is taken as milliseconds.
		this.ytPlayer.seekToMillis(timestamp);
	}

	@Override
	public void onResponse(ServerCommand command, int code, final Object... messages) {
		final String id;

		switch (command) {
			case Request_Get_EPG:
			case Request_Get_Adult_EPG:
				id = ((String) messages[0]);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the id in messages[0] is used; the panel always receives an empty
						// guide list.
						controlPanel.setupEPG(id, new ArrayList<>());
					}
				});

				break;
			case Request_Get_Live_Url:
			case Request_Get_Adult_Live_Url:
				// Keys unlock on any live-url reply, whether it succeeded or failed.
				this.controlLock = false;

				if (code == 0) {
					final String url = (String) messages[0];

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (url.contains("youtube")) {
								// Takes the text after the first "v=", so "watch?v=abc" gives
								// "abc"; anything after a further "v=" is dropped.
								youTubeId = url.split("v=")[1];

								if (ytPlayer != null) {
									controlPanel.getContainer().setVisibility(View.GONE);
									ytPlayer.loadVideo(youTubeId);
								}
							}
							else {
								// A non-YouTube URL reopens the channel in ActivityPlayerO with
								// the same type, code and debug flags, and this activity closes.
								Intent intent = new Intent(ActivityPlayerY.this, ActivityPlayerO.class);
								intent.putExtra("type", "channel");
								intent.putExtra("code", controlPanel.getCodePassed());
								intent.putExtra("debug", controlPanel.getIsDebug());

								startActivity(intent);
								finish();
							}
						}
					});
				}
				else {
					// Code 20108 shows a channel-unavailable message; any other non-zero code
					// shows a generic failure.
					if (code == 20108) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayerY.this);
								builder.setMessage(R.string.channel_not_available);
								builder.setPositiveButton(R.string.button_confirm, null);

								builder.create().show();
							}
						});
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayerY.this);
								builder.setMessage(R.string.channel_got_url_fail);
								builder.setPositiveButton(R.string.button_confirm, null);

								builder.create().show();
							}
						});
					}
				}

				break;
		}
	}

	@Override
	public void onDownloaded(final ImageView imageView, final Bitmap bitmap) {
		// Setting the bitmap must happen on the main thread, whichever thread the download
		// finished on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * A depth-first, pre-order search that returns the first ProgressBar found at or below view,
	 * or null if there is none.
	 */
	private ProgressBar findProgressBar(View view) {
		if (view instanceof ProgressBar) {
			return (ProgressBar) view;
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;

			for (int i = 0; i < viewGroup.getChildCount(); i += 1) {
				ProgressBar res = findProgressBar(viewGroup.getChildAt(i));

				if (res != null) {
					return res;
				}
			}
		}

		return null;
	}
}
