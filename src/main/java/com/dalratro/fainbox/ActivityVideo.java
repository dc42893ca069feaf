/*
 * Plays the episodes of one video-on-demand item on a remote-controlled screen and offers resume,
 * manual seek, hold-to-skip, aspect-ratio switching, idle screensaver and end-of-episode
 * auto-advance. onResume reads any saved position for the episode and calls setupVideo, which asks
 * the ContentManager for a play URL; onResponse hands that URL and videoOffset to the
 * StreamManager, whose callbacks (onPrepared, onCompleted, onError) drive the overlays. All
 * controls share videoOffset, deltaPosition, videoDuration and controlLock. The rTimeCheck loop
 * runs every 100 ms to refresh progress, count idle time and run the end dialog's countdown, and
 * onPause ends the activity outright.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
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

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Registered with the StreamManager in onResume as its play target, and passed as the listener for
 * URL requests and the screensaver image download.
 */
public class ActivityVideo extends Activity implements ContentManager.OnResponseListener, ContentManager.OnDownloadedListener, StreamManager.OnStreamChangeListener
{
	private StreamManager streamManager;
	private ContentManager contentManager;

	private LinearLayout llLoading, llSeek, llOption, llScreenRatio, llProgress;
	private TextView tvByteRate, tvName, tvProgress;
	private EditText etHours, etMinutes, etSeconds;
	private FrameLayout flName;
	private ProgressBar pbProgress;
	private ImageButton btnFuncPlay;
	private ImageView ivScreensaver, ivFullscreen, ivRatio169, ivRatio43, ivProgressIcon;
	private SurfaceView svPlayer;

	/**
	 * Time of the last key or UI input; rTimeCheck measures idle time from it to hide overlays,
	 * show the screensaver and finally leave.
	 */
	private Date lastInput;
	/**
	 * isActive keeps the rTimeCheck loop going; isFirstSaving picks savingTime1 until the
	 * screensaver has been dismissed once, then savingTime2; controlLock is true while a stream is
	 * loading, and most controls ignore input while it is set.
	 */
	private boolean isActive, isFirstSaving, controlLock;
	private AlertDialog adFinished;
	private String type;
	/**
	 * endCounter counts 100 ms ticks of the end dialog, so 50 means 5 seconds; screenWidth stays 0
	 * until rTimeCheck has measured the window.
	 */
	private int currentEpisode, screenRatio, screenWidth, screenHeight, endCounter;
	/**
	 * All in milliseconds: videoDuration is 0 until onPrepared, videoOffset is the start position
	 * requested from the stream, deltaPosition is the pending skip built up while FF or Rew is
	 * held.
	 */
	private long videoDuration, videoOffset, deltaPosition;
	private TypeStream currentVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		type = extras.getString("type", "normal");
		final int groupIndex = extras.getInt("groupIndex", -1);
		final int streamIndex = extras.getInt("streamIndex", -1);
		currentEpisode = extras.getInt("episodeIndex", -1);

		// Both indexes are needed to find the stream, so without them the activity closes at once.
		if (groupIndex == -1 || streamIndex == -1)
		{
			finish();
			return;
		}

		ApplicationLauncher launcher = (ApplicationLauncher) getApplication();
		contentManager = launcher.getContentManager();
		streamManager = launcher.getStreamManager();

		TypeGroup group;
		if (type.equals("adult"))
		{
			group = contentManager.getListAdultVodGroups().get(groupIndex);
		}
		else
		{
			group = contentManager.getListVodGroups().get(groupIndex);
		}
		// currentEpisode indexes currentVideo.listEPGs; it is not checked here, and every later
		// listEPGs.get uses it.
		currentVideo = group.listStreams.get(streamIndex);

		setContentView(R.layout.activity_video);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		svPlayer = findViewById(R.id.video_player);
		llLoading = findViewById(R.id.video_loading);
		ImageView ivLoading = findViewById(R.id.video_loading_image);
		tvByteRate = findViewById(R.id.video_loading_byte_rate);

		llSeek = findViewById(R.id.video_seek);
		etHours = findViewById(R.id.video_seek_hours);
		etMinutes = findViewById(R.id.video_seek_minutes);
		etSeconds = findViewById(R.id.video_seek_seconds);
		final Button btnSeekYes = findViewById(R.id.video_seek_yes);
		Button btnSeekNo = findViewById(R.id.video_seek_no);

		llOption = findViewById(R.id.video_option);
		Button btnOptionYes = findViewById(R.id.video_option_yes);
		Button btnOptionNo = findViewById(R.id.video_option_no);

		llScreenRatio = findViewById(R.id.video_screen_ratio);
		ivFullscreen = findViewById(R.id.video_screen_ratio_full);
		ivRatio169 = findViewById(R.id.video_screen_ratio_169);
		ivRatio43 = findViewById(R.id.video_screen_ratio_43);

		flName = findViewById(R.id.video_name);
		tvName = findViewById(R.id.video_name_text);

		llProgress = findViewById(R.id.video_progress);
		ivProgressIcon = findViewById(R.id.video_progress_icon);
		pbProgress = findViewById(R.id.video_progress_bar);
		tvProgress = findViewById(R.id.video_progress_text);
		btnFuncPlay = findViewById(R.id.video_function_play);
		ImageButton btnFuncRew = findViewById(R.id.video_function_rew);
		ImageButton btnFuncFF = findViewById(R.id.video_function_ff);
		ImageButton btnFuncPrevious = findViewById(R.id.video_function_previous);
		ImageButton btnFuncNext = findViewById(R.id.video_function_next);
		Button btnFuncSeek = findViewById(R.id.video_function_seek);
		Button btnFuncReconnect = findViewById(R.id.video_function_reconnect);

		ivScreensaver = findViewById(R.id.video_screensaver);

		// Each two-digit field moves focus to the next once full, ending on the confirm button.
		CommonMethod.setMaxLengthNextFocus(etHours, 2, etMinutes);
		CommonMethod.setMaxLengthNextFocus(etMinutes, 2, etSeconds);
		CommonMethod.setMaxLengthNextFocus(etSeconds, 2, btnSeekYes);

		btnSeekYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				llSeek.setVisibility(View.GONE);
				// Builds the target in seconds and converts at the end, e.g. 1 h, 2 min, 3 s gives
				// 3723 s and then 3723000 ms.
				long offset = 0;

				Editable input = etHours.getText();
				// Fields are cleared as they are read, so the panel opens empty next time.
				etHours.setText("");
				if (input.length() > 0)
				{
					offset += Integer.valueOf(input.toString()) * 60 * 60;
				}
				input = etMinutes.getText();
				etMinutes.setText("");
				if (input.length() > 0)
				{
					offset += Integer.valueOf(input.toString()) * 60;
				}
				input = etSeconds.getText();
				etSeconds.setText("");
				if (input.length() > 0)
				{
					offset += Integer.valueOf(input.toString());
				}
				offset *= 1000;

				// Before onPrepared videoDuration is 0, so every seek, even to zero, gets the
				// exceed message.
				if (offset < videoDuration)
				{
					videoOffset = offset;
					setupVideo();
				}
				else
				{
					String message = getString(R.string.vod_seek_exceed);
					Toast.makeText(ActivityVideo.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
		btnSeekNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				llSeek.setVisibility(View.GONE);
			}
		});
		btnOptionYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				llOption.setVisibility(View.GONE);
				// Resume: keeps the saved videoOffset that decidePlayOffset loaded.
				setupVideo();
			}
		});
		btnOptionNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				llOption.setVisibility(View.GONE);
				// Start over: drops the saved offset before requesting the stream.
				videoOffset = 0;
				setupVideo();
			}
		});
		btnFuncPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (controlLock)
				{
					return;
				}

				MediaPlayer mPlayer = streamManager.getMediaPlayer();
				if (mPlayer.isPlaying())
				{
					mPlayer.pause();
					ivProgressIcon.setImageResource(R.drawable.icon_pause);
					btnFuncPlay.setImageResource(android.R.drawable.ic_media_play);
				}
				else
				{
					mPlayer.start();
					ivProgressIcon.setImageResource(R.drawable.icon_play);
					btnFuncPlay.setImageResource(android.R.drawable.ic_media_pause);
				}
				flName.setVisibility(View.VISIBLE);
				llProgress.setVisibility(View.VISIBLE);
			}
		});
		// Hold-to-rewind: each ACTION_DOWN, including the repeats sent while the key is held,
		// moves the preview back by FF_DURATION, and the jump is only applied when the key is
		// released.
		btnFuncRew.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (controlLock)
				{
					return false;
				}
				if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER && event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
				{
					return false;
				}

				switch (event.getAction())
				{
					case KeyEvent.ACTION_DOWN:
						Log.d("BoxFain", "btnFuncRew onKey: ACTION_DOWN");

						lastInput = new Date();
						// Rewind by FF_DURATION
						deltaPosition -= FF_DURATION;
						Log.d("BoxFain", "MediaPlayer Rewind Position: " + deltaPosition);

						int currentPosition = streamManager.getMediaPlayer().getCurrentPosition();
						// When seekType is not 1 the player position is counted from videoOffset,
						// so the offset is added to get the position in the whole episode.
						if (streamManager.seekType != 1)
						{
							currentPosition += videoOffset;
						}
						// rewind longer than current play, set to 0
						if (currentPosition + deltaPosition < 0)
						{
							// Example: at 15000 ms a 20000 ms rewind would reach -5000, so the
							// delta becomes -15000 and the preview shows 00:00:00.
							deltaPosition = -1 * currentPosition;
						}

						String timeFormat = String.format("%s / %s", formatTimeToString(currentPosition + deltaPosition), formatTimeToString(videoDuration));
						tvProgress.setText(timeFormat);
						pbProgress.setProgress((int) (currentPosition + deltaPosition));

						return true;
					case KeyEvent.ACTION_UP:
						Log.d("BoxFain", "btnFuncRew onKey: ACTION_UP");

						// setupVideo reads deltaPosition, so it must run before the delta is
						// cleared.
						setupVideo();
						deltaPosition = 0;

						return true;
				}

				return false;
			}
		});
		btnFuncFF.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (controlLock)
				{
					return false;
				}
				if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER && event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
				{
					return false;
				}

				switch (event.getAction())
				{
					case KeyEvent.ACTION_DOWN:
						Log.d("BoxFain", "btnFuncFF onKey: ACTION_DOWN");

						lastInput = new Date();
						// Forward by FF_DURATION
						deltaPosition += FF_DURATION;
						Log.d("BoxFain", "MediaPlayer Forward Position: " + deltaPosition);

						int currentPosition = streamManager.getMediaPlayer().getCurrentPosition();
						if (streamManager.seekType != 1)
						{
							currentPosition += videoOffset;
						}
						// Forward longer than total, back to [total] - [FF_DURATION] - [current play];
						// within the last FF_DURATION that is no jump, and playback stays put.
						if (currentPosition + deltaPosition > videoDuration)
						{
							// Example: duration 600000, at 590000, delta 20000 gives 610000;
							// 600000 - 20000 - 590000 is negative, so the delta becomes 0.
							deltaPosition = Math.max((videoDuration - FF_DURATION - currentPosition), 0);
						}

						String timeFormat = String.format("%s / %s", formatTimeToString(currentPosition + deltaPosition), formatTimeToString(videoDuration));
						tvProgress.setText(timeFormat);
						pbProgress.setProgress((int) (currentPosition + deltaPosition));

						return true;
					case KeyEvent.ACTION_UP:
						Log.d("BoxFain", "btnFuncFF onKey: ACTION_UP");

						// Unlike rewind, a forward press that ended with no jump does not reload
						// the stream.
						if (deltaPosition != 0)
						{
							setupVideo();
						}
						deltaPosition = 0;

						return true;
				}

				return false;
			}
		});
		btnFuncPrevious.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (controlLock)
				{
					return;
				}

				if (currentEpisode - 1 >= 0)
				{
					// The position of the episode being left is stored before the index changes,
					// because savePlayOffset keys it by the current episode.
					savePlayOffset();
					currentEpisode -= 1;

					// Clearing the duration makes the progress text show its default and stops
					// seeks until the next onPrepared.
					videoDuration = 0;
					decidePlayOffset();
				}
				else
				{
					String message = getString(R.string.vod_first_episode);
					Toast.makeText(ActivityVideo.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
		btnFuncNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (controlLock)
				{
					return;
				}

				if (currentEpisode + 1 < currentVideo.listEPGs.size())
				{
					savePlayOffset();
					currentEpisode += 1;

					videoDuration = 0;
					decidePlayOffset();
				}
				else
				{
					String message = getString(R.string.vod_last_episode);
					Toast.makeText(ActivityVideo.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
		btnFuncSeek.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (controlLock)
				{
					return;
				}

				if (llSeek.getVisibility() == View.GONE)
				{
					llSeek.setVisibility(View.VISIBLE);
					// The hours field is enabled only for videos longer than one hour, see
					// onPrepared.
					if (etHours.isEnabled())
					{
						etHours.requestFocus();
					}
					else
					{
						etMinutes.requestFocus();
					}
				}
				else
				{
					llSeek.setVisibility(View.GONE);
				}
			}
		});
		// Reconnect is the one control that ignores controlLock, so it can restart a load that
		// hangs.
		btnFuncReconnect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setupVideo();
			}
		});
		svPlayer.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				// The player only gets its output surface once the surface exists; nothing reacts
				// to later size changes or to destruction.
				streamManager.getMediaPlayer().setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{

			}
		});

		ivLoading.setBackgroundResource(R.drawable.message_loading_white);
		AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getBackground();
		if(animationDrawable != null)
		{
			animationDrawable.start();
		}

		if (type.equals("adult"))
		{
			flName.setBackgroundResource(R.drawable.background_adult_name);
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// 0 is fullscreen, 1 is 16:9, 2 is 4:3; applied by setupScreenRatio once rTimeCheck knows
		// the window size.
		screenRatio = sharedPreferences.getInt("ratio", 0);

		File imagePath = getDir("defaultImage", Context.MODE_PRIVATE);
		File imageFile = new File(imagePath, contentManager.saveImage.id);
		// The image is fetched into a private app directory under the id of
		// contentManager.saveImage, and onDownloaded puts it on the screensaver view.
		contentManager.addHttpImage(true,this, ivScreensaver, contentManager.saveImage.url, imageFile);

		videoDuration = 0;
		lastInput = new Date();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		// Each time the activity comes to the front, the first, savingTime1 idle limit applies
		// again.
		isFirstSaving = true;
		streamManager.setPlayTarget(this);

		// Either shows the resume panel or starts loading right away; rTimeCheck then reschedules
		// itself while isActive is true.
		decidePlayOffset();
		rTimeCheck.run();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isActive = false;
		// Both players are released and the activity finishes, so playback never carries on in the
		// background and a return to the activity does not resume it.
		streamManager.releaseMediaPlayer();
		streamManager.releaseStreamPlayer();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("ratio", screenRatio);
		editor.apply();

		// The end-of-video dialog goes with the activity.
		if (adFinished != null)
		{
			adFinished.dismiss();
		}
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the innermost layer first: the seek panel, then the resume panel (which
		// leaves without saving), then the overlays; only with nothing shown does it save the
		// position and leave.
		if (llSeek.getVisibility() == View.VISIBLE)
		{
			llSeek.setVisibility(View.GONE);
			etHours.setText("");
			etMinutes.setText("");
			etSeconds.setText("");
		}
		else if (llOption.getVisibility() == View.VISIBLE)
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (llProgress.getVisibility() == View.VISIBLE || llScreenRatio.getVisibility() == View.VISIBLE)
		{
			flName.setVisibility(View.GONE);
			llProgress.setVisibility(View.GONE);
			llScreenRatio.setVisibility(View.GONE);
		}
		else
		{
			savePlayOffset();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false suppresses the options menu, so the MENU key reaches onKeyUp as the
		// ratio control.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Log.d("BoxFain", "Key Up, KeyCode: " + keyCode);
		lastInput = new Date();

		// While the screensaver is up, a key only removes it; from then on the longer savingTime2
		// idle limit is used.
		if (ivScreensaver.getVisibility() == View.VISIBLE)
		{
			ivScreensaver.setVisibility(View.GONE);
			isFirstSaving = false;
			Log.d("BoxFain", "Video: 關閉節流畫面");
		}
		else
		{
			if (!controlLock)
			{
				switch (keyCode)
				{
					// Show name and progress bar
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						// Name and progress are shown only when no panel is open, so Enter inside
						// the seek or resume panel does not bring them up.
						if (llProgress.getVisibility() == View.GONE && llSeek.getVisibility() == View.GONE && llOption.getVisibility() == View.GONE)
						{
							flName.setVisibility(View.VISIBLE);
							llProgress.setVisibility(View.VISIBLE);
						}
						break;
					// Press menu
					case KeyEvent.KEYCODE_MENU:
						if (llScreenRatio.getVisibility() == View.GONE)
						{
							llScreenRatio.setVisibility(View.VISIBLE);
						}
						else
						{
							// The first MENU press only shows the ratio panel; later presses cycle
							// 0 to 1 to 2 and back to 0.
							screenRatio = (screenRatio + 1) % 3;
							setupScreenRatio();
						}
						break;
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResponse(ServerCommand commandID, int statusCode, Object... args)
	{
		switch (commandID)
		{
			case Request_Get_Adult_Vod_Url:
			case Request_Get_Vod_Url:
				// Status 0 carries the play URL and DRM URL in args; the stream starts at
				// videoOffset, which setupVideo may have moved after a skip.
				if (statusCode == 0)
				{
					String playUrl = (String)args[0];
					String drmURL = (String)args[1];
					streamManager.setupStream(playUrl, drmURL, videoOffset);
				}
				else if (statusCode == 20108)
				{
					// Playback not permitted: show a notice and close
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideo.this);
							builder.setMessage(R.string.channel_not_available);
							builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
				else
				{
					// Controls are unlocked so the user can try Reconnect; the loading overlay
					// stays visible.
					controlLock = false;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String message = "Get Url Fail, error code=" + statusCode;
							Toast.makeText(ActivityVideo.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDownloaded(final ImageView imageView, final Bitmap bitmap)
	{
		// Applied on the UI thread because view changes must be made there.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	@Override
	public void onVideoSizeChanged(int width, int height)
	{
		Log.d("BoxFain", "Video width:" + width + ", height: " + height);
	}

	@Override
	public void onInfo(int what, int extra)
	{
		Log.d("BoxFain", "Video MediaPlayer info, what:" + what + ", extra: " + extra);
	}

	@Override
	public void onPrepared()
	{
		Log.d("BoxFain", "Video MediaPlayer onPrepared");
		llLoading.setVisibility(View.GONE);
		// The stream is ready: controls unlock and the seek range and progress bar take the real
		// duration.
		controlLock = false;

		videoDuration = streamManager.videoDuration;
		pbProgress.setMax((int) videoDuration);
		// Example: a 90-minute video has 5400000 ms, above 3600000, so the hours field is enabled;
		// shorter videos start seeking at minutes.
		etHours.setEnabled(videoDuration > 3600000L);
		Log.d("BoxFain", "Video Duration: " + videoDuration);
	}

	@Override
	public void onCompleted()
	{
		Log.d("BoxFain", "Video MediaPlayer onCompleted");
		showEndingOption();
	}

	@Override
	public void onError(final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String message;
				// Only errors whose text contains "nostream" get a dialog; others are ignored
				// here.
				if (errorMessage.contains("nostream"))
				{
					message = getString(R.string.vod_got_stream_fail);

					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideo.this);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.button_confirm, null);
					builder.create().show();
				}
			}
		});
	}

	/**
	 * Shared by the dialog's confirm button and by the countdown in rTimeCheck, which calls it
	 * with a null dialog; the next episode starts from 0, not from a saved position.
	 */
	DialogInterface.OnClickListener onNextEpisodeClick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (currentEpisode + 1 < currentVideo.listEPGs.size())
			{
				currentEpisode += 1;

				videoDuration = 0;
				videoOffset = 0;
				setupVideo();
			}
			else
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	};

	Runnable rTimeCheck = new Runnable()
	{
		@Override
		public void run()
		{
			if (screenWidth == 0)
			{
				// Before the first layout pass the measured width is still 0, so this check
				// repeats on later ticks until a size is known.
				screenWidth = getWindow().getDecorView().getMeasuredWidth();
				screenHeight = getWindow().getDecorView().getMeasuredHeight();
				setupScreenRatio();
			}

			MediaPlayer mPlayer = streamManager.getMediaPlayer();

			// While loading or not playing, reset the idle timer to avoid early saving time
			if (llLoading.getVisibility() == View.VISIBLE || !mPlayer.isPlaying())
			{
				lastInput = new Date();

				String loadingText = String.format(Locale.getDefault(), getString(R.string.channel_byte_rate), contentManager.byteRate);
				tvByteRate.setText(loadingText);
			}

			// Count down to next(or last) episode message dialog
			if (adFinished != null && adFinished.isShowing())
			{
				Log.d("BoxFain", "endCounter:  " + endCounter);
				if (endCounter > 0)
				{
					if (currentEpisode + 1 < currentVideo.listEPGs.size())
					{
						// The message shows whole seconds, e.g. endCounter 49 gives 4 and 10 gives
						// 1.
						adFinished.setMessage((endCounter / 10) + getString(R.string.vod_next_episode));
					}
					else
					{
						adFinished.setMessage(getString(R.string.vod_last_episode) + "..." + endCounter / 10);
					}
					endCounter--;
				}
				else
				{
					// When the count reaches 0 the dialog closes and the next episode starts, or
					// the activity finishes on the last episode.
					adFinished.dismiss();
					onNextEpisodeClick.onClick(null, 0);
				}
			}

			// During a held FF or Rew the preview position stays on screen and is not overwritten.
			if (deltaPosition == 0)
			{
				// Refresh playing progress.
				String timeFormat = getString(R.string.text_progress_default);
				int currentPosition = streamManager.getMediaPlayer().getCurrentPosition();
				if (streamManager.seekType != 1)
				{
					currentPosition += videoOffset;
				}
				// Show the position with a 2 second lead
				currentPosition += 2000;

				if (videoDuration != 0)
				{
					timeFormat = String.format("%s / %s", formatTimeToString(currentPosition), formatTimeToString(videoDuration));
				}
				tvProgress.setText(timeFormat);

				pbProgress.setProgress(currentPosition);
			}

			int delay;
			Date now = new Date();
			long nonInputPeriod = now.getTime() - lastInput.getTime();
			// Limits come in seconds and 0 turns the idle check off; e.g. 300 with a stay time of
			// 60 shows the screensaver after 300 s of no input and saves and leaves after 360 s.
			delay = isFirstSaving ? contentManager.savingTime1 : contentManager.savingTime2;

			if (delay != 0)
			{
				delay *= 1000;
				if (nonInputPeriod > delay + contentManager.savingStayTime * 1000)
				{
					// No input past saving time plus stay time, stop playing
					savePlayOffset();
					setResult(RESULT_OK);
					finish();

					Log.d("BoxFain", "Video: 停止播放影片");
				}

				if (nonInputPeriod > delay)
				{
					// No input past saving time, show screen saver
					ivScreensaver.setVisibility(View.VISIBLE);
					Log.d("BoxFain", "Video:  顯示節流畫面");
				}
			}

			// After 10 seconds without input the name, progress and ratio overlays hide.
			if (nonInputPeriod > 10 * 1000)
			{
				if (flName.getVisibility() == View.VISIBLE)
				{
					flName.setVisibility(View.GONE);
					Log.d("BoxFain", "Video:  關閉影片名稱");
				}
				if (llProgress.getVisibility() == View.VISIBLE)
				{
					llProgress.setVisibility(View.GONE);
					Log.d("BoxFain", "Video:  關閉功能表");
				}
				if (llScreenRatio.getVisibility() == View.VISIBLE)
				{
					llScreenRatio.setVisibility(View.GONE);
					Log.d("BoxFain", "Video:  關閉比率表");
				}
			}

			if (isActive)
			{
				// A new Handler on the UI thread reruns this check every 100 ms; once onPause
				// clears isActive the loop stops.
				new Handler().postDelayed(this, 100L);
			}
		}
	};

	private void setupScreenRatio()
	{
		FrameLayout.LayoutParams flParam;
		flParam = (FrameLayout.LayoutParams) svPlayer.getLayoutParams();

		// Ratio modes fit the largest box of that shape inside the window; e.g. on 1920x1080 a 4:3
		// box is 1440x1080, and a 16:9 box fills the whole window because the window is no wider
		// than 16:9.
		double screenScale = (double) screenWidth / screenHeight;
		switch (screenRatio)
		{
			// Fullscreen
			case 0:
				flParam.width = screenWidth;
				flParam.height = screenHeight;
				ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_on);
				ivRatio169.setImageResource(R.drawable.icon_ratio_169_off);
				ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
				break;
			// 16:9
			case 1:
				if (screenScale > 16d / 9d)
				{
					flParam.height = screenHeight;
					flParam.width = (int) (16d * screenHeight / 9);
				}
				else
				{
					flParam.width = screenWidth;
					flParam.height = (int) (9d * screenWidth / 16);
				}
				ivFullscreen.setImageResource(R.drawable.icon_ratio_fullscreen_off);
				ivRatio169.setImageResource(R.drawable.icon_ratio_169_on);
				ivRatio43.setImageResource(R.drawable.icon_ratio_43_off);
				break;
			// 4:3
			case 2:
				if (screenScale > 4d / 3d)
				{
					flParam.height = screenHeight;
					flParam.width = (int) (4d * screenHeight / 3);
				}
				else
				{
					flParam.width = screenWidth;
					flParam.height = (int) (3d * screenWidth / 4);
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
	 * Either reloads the stream from the server at videoOffset or, with a pending skip when
	 * seekType is 1, seeks the current player in place.
	 */
	private void setupVideo()
	{
		// Controls stay locked until onPrepared or an error response unlocks them.
		controlLock = true;
		llLoading.setVisibility(View.VISIBLE);
		flName.setVisibility(View.VISIBLE);
		llProgress.setVisibility(View.VISIBLE);

		int currentPosition = streamManager.getMediaPlayer().getCurrentPosition();
		if (deltaPosition == 0 || streamManager.seekType != 1)
		{
			// After FF or Rew, add the jump to the video offset used when the stream is set up.
			if (deltaPosition != 0 && currentPosition > 0)
			{
				// Turns the skip into a new start position, e.g. offset 60000, player at 30000,
				// delta 40000 gives 130000; a rewind clamped to the start gives exactly 0.
				videoOffset += currentPosition + deltaPosition;
			}

			// The old stream is released before the new URL is requested, so the two streams never
			// play at once.
			streamManager.releaseStreamPlayer();
			ivProgressIcon.setImageResource(R.drawable.icon_play);
			TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);
			if (type.equals("adult"))
			{
				contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Adult_Vod_Url, currentVideo.id, currentEPG.id, streamManager.authID);
			}
			else
			{
				contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Vod_Url, currentVideo.id, currentEPG.id, streamManager.authID);
			}

			String videoName = String.format("%s %s", currentVideo.name, currentEPG.name);
			tvName.setText(videoName);
		}
		else
		{
			// seekType 1 means the player position is absolute, so the skip is just a seek and no
			// new URL is needed.
			currentPosition += deltaPosition;
			streamManager.getMediaPlayer().seekTo(currentPosition);
			controlLock = false;
			llLoading.setVisibility(View.GONE);
		}
	}

	private void savePlayOffset()
	{
		TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);
		// The progress bar value is used: the shown position with its offset and 2-second lead, or
		// a preview position while a skip is held.
		int currentPosition = pbProgress.getProgress();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Keyed by episode id joined to episode name, so each episode keeps its own saved
		// position.
		editor.putInt(currentEPG.id + currentEPG.name, currentPosition);
		editor.apply();
	}

	private void decidePlayOffset()
	{
		TypeEPG currentEPG = currentVideo.listEPGs.get(currentEpisode);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		videoOffset = sharedPreferences.getInt(currentEPG.id + currentEPG.name, 0);

		// A saved position opens the resume panel, whose buttons start the stream; with none,
		// loading starts at once.
		if (videoOffset != 0)
		{
			llOption.setVisibility(View.VISIBLE);
		}
		else
		{
			llOption.setVisibility(View.GONE);
			setupVideo();
		}
	}

	private void showEndingOption()
	{
		// Called on each completion, so an open dialog is not built twice and its countdown is not
		// reset.
		if (adFinished == null || !adFinished.isShowing())
		{
			endCounter = 50;
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideo.this);
			builder.setTitle(getString(R.string.app_name));
			builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					setResult(RESULT_OK);
					finish();
				}
			});

			// The confirm button only exists when a next episode exists; on the last episode only
			// Back and the countdown remain.
			if (currentEpisode + 1 < currentVideo.listEPGs.size())
			{
				builder.setMessage((endCounter / 10) + getString(R.string.vod_next_episode));
				builder.setPositiveButton(R.string.button_confirm, onNextEpisodeClick);
			}
			else
			{
				builder.setMessage(getString(R.string.vod_last_episode));
			}
			adFinished = builder.create();
			adFinished.show();
		}
	}

	private String formatTimeToString(long time)
	{
		// Example: 3723000 ms gives 01:02:03; hours do not wrap, so long times show more than two
		// hour digits.
		long second = time / 1000 % 60;
		long minute = time / 1000 / 60 % 60;
		long hour = time / 1000 / 60 / 60;

		return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Length of one FF or Rew step in milliseconds, repeated for each key-down while the key is
	 * held.
	 */
	private int FF_DURATION = 20 * 1000;
}
