/*
 * Downloads an update APK from the "url" extra on a background thread, shows its progress on a
 * bar, then opens the package installer on the saved file. An empty URL sets RESULT_CANCELED and
 * finishes at once, which ActivitySetting reports as a failed download. The file is always written
 * as FainBox.apk in the directory from Utils.getFilePath.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;

public class ActivityUpdate extends Activity implements CommonMethod.OnFileProgressListener {
	Context context;

	private String downloadUrl;

	private ProgressBar pbProgress;

	Runnable rDownload = new Runnable() {
		@Override
		public void run() {
			Log.d("BoxFain", "Update downloadUrl: " + downloadUrl);

			File dir = new File(Utils.getFilePath(context, null));
			File filePath = new File(dir, "FainBox.apk");

			// Progress reaches onProgress through this activity as listener; the install intent
			// starts only after this call returns.
			CommonMethod.downloadFile(downloadUrl, filePath, ActivityUpdate.this);

			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
						getPackageName() + ".fileprovider",
						filePath);
				install.setDataAndType(contentUri, "application/vnd.android.package-archive");
			}
			else {
				install.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
			}

			startActivity(install);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;

		setContentView(R.layout.activity_update);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.pbProgress = (ProgressBar) findViewById(R.id.update_progress);

		this.downloadUrl = getIntent().getExtras().getString("url", "");

		if (!(this.downloadUrl.equals(""))) {
			Thread thread = new Thread(rDownload);
			thread.start();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onProgress(final int progress, final int total) {
		// Called from the download thread, so the bar is updated on the main thread; the max is
		// reset on every call to follow the reported total.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pbProgress.setMax(total);
				pbProgress.setProgress(progress);
			}
		});
	}
}
