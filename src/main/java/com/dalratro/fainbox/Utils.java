/*
 * Resolves storage locations for the app: the package's data directory, and a path for a named
 * folder on external storage or, failing that, internal storage.
 */
package com.dalratro.fainbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Utils {

	/**
	 * Falls back to the bare package name, after logging a warning, when the package manager
	 * cannot find this package.
	 */
	public static String getDataDirPath(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String packageResource = packageName;
		try {
		    PackageInfo info = pm.getPackageInfo(packageName, 0);
		    packageResource = info.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.w("getDataDirPath", "Error Package name not found ", e);
		}
		return packageResource;
	}

	// Uses internal storage only when external storage is removable and not mounted
	public static String getFilePath(Context context, String folderName) {
		boolean isExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
		// On the internal branch a null folderName yields the files directory itself; otherwise
		// the folder is joined to it with the platform separator.
		return isExternal ? context.getExternalFilesDir(folderName).getPath() : (folderName != null ? context.getFilesDir() + File.separator + folderName : context.getFilesDir().getPath());
	}

}
