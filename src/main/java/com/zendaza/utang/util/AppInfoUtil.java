/*
 * Reads and stores app metadata. It gets package and version info from the PackageManager and the
 * update note from manifest meta-data, and it measures and clears cache over a fixed set of
 * directories. saveVersionCode writes the current versionCode to default preferences and
 * getSavedVersionCode reads it back, so callers can compare the stored and current versions.
 */
package com.zendaza.utang.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lorrorix.framework.AppPaths;

import java.io.File;

public class AppInfoUtil {
	private static String cachedVersionCode;

	public static PackageInfo getPackageInfo(Context context) {
		context = context.getApplicationContext();

		PackageInfo info = null;

		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// Never returns null. A failed lookup yields an empty PackageInfo, so callers read
		// versionCode 0 and a null versionName.
		if (info == null) {
			info = new PackageInfo();
		}

		return info;
	}

	public static String getUpdateInfo(Application app) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reads the string under the updateInfo key of the application's manifest meta-data.
		return appInfo.metaData.getString("updateInfo");
	}

	public static String getCacheSizeText(Application app) {
		long total = FileUtils.getTotalSize(
				app.getCacheDir(),
				new File(AppPaths.cachePath),
				new File(AppPaths.tempPath),
				new File(AppPaths.downloadPath),
				new File(AppPaths.logPath),
				new File(AppPaths.dataPath),
				new File(AppPaths.imageCachePath)
		);
		// A total of 0 yields an empty string rather than a formatted zero.
		if (total > 0) {
			return FileUtils.formatSize(total);
		}
		return "";
	}


	public static String getSavedVersionCode(Context context) {
		if (cachedVersionCode != null && !cachedVersionCode.equals("")) {
			cachedVersionCode = "";
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Returns the value saveVersionCode stored under versionCode, or an empty string when none
		// was saved.
		cachedVersionCode = sp.getString("versionCode", "");
		if (cachedVersionCode == null) {
			return "";
		}
		return cachedVersionCode;
	}


	/**
	 * Clears only four of the seven directories that getCacheSizeText counts. Download, log and
	 * data files stay, so the size text can remain non-empty after clearing.
	 */
	public static void clearCache(Application app) {
		FileUtils.clearFiles(
				app.getCacheDir(),
				new File(AppPaths.cachePath),
				new File(AppPaths.tempPath),
				new File(AppPaths.imageCachePath)
		);
	}

	public static void saveVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context.getApplicationContext());
		int version = info.versionCode;
		cachedVersionCode = "" + version;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("versionCode", cachedVersionCode);
		// commit writes synchronously, so the value is stored before this returns.
		editor.commit();
	}

	public static String getVersionName(Context context) {
		// The result always starts with V; a failed lookup returns V alone.
		String version = "V";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version += (info == null ? "" : info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
}
