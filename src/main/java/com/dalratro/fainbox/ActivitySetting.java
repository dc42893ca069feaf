package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActivitySetting extends Activity implements ContentManager.OnResponseListener {
	private ContentManager contentManager;
	private InternetUtils internetUtils;

	private FrameLayout flPage;

	private Button btnInternet;
	private Button btnSystem;
	private Button btnCopyRight;

	private ViewClock viewClock;

	/**
	 * The indicator of the tab last clicked; null until the first click.
	 */
	private ImageView lastChose;

	/**
	 * Clicking the current tab again keeps its indicator selected and still rebuilds the page.
	 */
	View.OnClickListener onFunctionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			ImageView ivChose = (ImageView) button.getTag();
			ivChose.setSelected(true);

			if ((lastChose != null) && (lastChose != ivChose)) {
				lastChose.setSelected(false);
			}

			lastChose = ivChose;
			setupPage(button);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationLauncher launcher = (ApplicationLauncher) getApplication();
		this.contentManager = launcher.getContentManager();
		this.internetUtils = launcher.getInternetUtils();

		setContentView(R.layout.activity_function);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout llAccount = (LinearLayout) findViewById(R.id.function_account_bar);

		ImageView ivActionbarIcon = (ImageView) findViewById(R.id.function_actionbar_icon);
		TextView tvActionbarTitle = (TextView) findViewById(R.id.function_actionbar_title);
		FrameLayout flActionbarClock = (FrameLayout) findViewById(R.id.function_actionbar_clock);

		ImageView ivInternet = (ImageView) findViewById(R.id.function_setting_internet_image);
		this.btnInternet = (Button) findViewById(R.id.function_setting_internet_button);

		ImageView ivSystem = (ImageView) findViewById(R.id.function_setting_system_image);
		this.btnSystem = (Button) findViewById(R.id.function_setting_system_button);

		ImageView ivCopyRight = (ImageView) findViewById(R.id.function_setting_copyright_image);
		this.btnCopyRight = (Button) findViewById(R.id.function_setting_copyright_button);

		this.flPage = (FrameLayout) findViewById(R.id.function_page);

		ivActionbarIcon.setImageResource(R.drawable.icon_setting);
		tvActionbarTitle.setText(R.string.main_menu_setting);

		llAccount.setVisibility(View.GONE);

		this.btnInternet.setTag(ivInternet);
		this.btnInternet.setOnClickListener(onFunctionClick);
		this.btnSystem.setTag(ivSystem);
		this.btnSystem.setOnClickListener(onFunctionClick);
		this.btnCopyRight.setTag(ivCopyRight);
		this.btnCopyRight.setOnClickListener(onFunctionClick);

		// Opens the internet page at start and sets lastChose before the user clicks anything.
		this.btnInternet.callOnClick();

		this.viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.viewClock.startTick();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.viewClock.stopTick();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 matches the request code used in onResponse; only a canceled result is reported,
		// and any other result is ignored.
		if ((requestCode == 1000) && (resultCode == RESULT_CANCELED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.update_download_fail);
			builder.setPositiveButton(R.string.button_confirm, null);

			builder.create().show();
		}
	}

	@Override
	public void onResponse(ServerCommand command, int code, final Object... messages) {
		if (command == ServerCommand.Request_GetVersion) {
			// The string "true" in messages[0] means the app is current; otherwise messages[1]
			// holds the download URL handed to ActivityUpdate.
			if (messages[0].equals("true")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetting.this);
						builder.setMessage(R.string.update_latest);
						builder.setPositiveButton(R.string.button_confirm, null);

						builder.create().show();
					}
				});
			}
			else {
				Intent intent = new Intent(this, ActivityUpdate.class);
				intent.putExtra("url", (String) messages[1]);

				startActivityForResult(intent, 1000);
			}
		}
	}

	private void setupPage(Button button) {
		// Clearing first keeps exactly one page in the frame; each page is rebuilt on every click,
		// so its values are current.
		this.flPage.removeAllViews();

		if (button == this.btnInternet) {
			this.flPage.addView(setupInternetPage());
		}
		else if (button == this.btnSystem) {
			this.flPage.addView(setupSystemPage());
		}
		else if (button == this.btnCopyRight) {
			this.flPage.addView(setupCopyrightPage());
		}
	}

	private View setupInternetPage() {
		View view = getLayoutInflater().inflate(R.layout.page_internet, this.flPage, false);

		TextView tvStatus = (TextView) view.findViewById(R.id.page_internet_status);
		TextView tvIp = (TextView) view.findViewById(R.id.page_internet_ip);
		TextView tvMac = (TextView) view.findViewById(R.id.page_internet_mac);
		TextView tvMessage = (TextView) view.findViewById(R.id.page_internet_message);

		tvMac.setText(contentManager.mac);

		// -1 means no connected network: the status switches to disconnected and the IP shows as
		// "*.*.*.*", while a connection hides the message and keeps the layout's default status
		// text.
		int networkType = this.internetUtils.getConnectedNetworkType();

		if (networkType != -1) {
			tvMessage.setVisibility(View.GONE);
			tvIp.setText(this.internetUtils.getIPAddress(true));
		}
		else {
			tvStatus.setText(R.string.setting_internet_disconnect);
			tvIp.setText("*.*.*.*");
		}

		return view;
	}

	private View setupSystemPage() {
		View view = getLayoutInflater().inflate(R.layout.page_system, this.flPage, false);

		TextView tvAndroid = (TextView) view.findViewById(R.id.page_system_android);
		TextView tvVersion = (TextView) view.findViewById(R.id.page_system_version);

		Button btnMore = (Button) view.findViewById(R.id.page_system_button_more);
		Button btnUpdate = (Button) view.findViewById(R.id.page_system_button_update);

		tvAndroid.setText(Build.VERSION.RELEASE);

		// Shown as the version if the package lookup fails.
		String versionName = "1.0";

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.d("BoxFain", "PackageManager NameNotFoundException: " + e);
		}

		tvVersion.setText(versionName);

		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system settings screen in a new task.
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reply comes back through onResponse above.
				contentManager.addHttpRequest(true, ActivitySetting.this, ServerCommand.Request_GetVersion);
			}
		});

		return view;
	}

	private View setupCopyrightPage() {
		View view = getLayoutInflater().inflate(R.layout.page_copyright, this.flPage, false);

		ScrollView scrollView = (ScrollView) view.findViewById(R.id.copyright_scroll);
		// The scroll view shows an opaque colour while focused and goes fully transparent (alpha
		// 00) when focus leaves.
		scrollView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					view.setBackgroundColor(Color.parseColor("#ff0099cc"));
				}
				else {
					view.setBackgroundColor(Color.parseColor("#00000000"));
				}
			}
		});

		return view;
	}
}
