/*
 * Holds the glucose unit choice as an int that load() reads from the app's preferences under
 * TYPE_GLUCOSE_UNITS (0 if absent) and save() writes back under the same key; IMAGE_DIR is a fixed
 * path under the device data directory.
 */
package com.zendaza.utang.config;

import android.content.SharedPreferences;
import android.os.Environment;

import com.zendaza.utang.AppContext;

import java.io.File;

public class GlucoseSettings {
	public static final String IMAGE_DIR = Environment.getDataDirectory()
			+ File.separator + "examplehealth" + File.separator + "xuetang"
			+ File.separator + "img";
	private AppContext	appContext;
	public int			glucoseUnits	= 0;

	private GlucoseSettings(AppContext appContext) {
		this.appContext = appContext;
	}

	public static GlucoseSettings load(AppContext appContext) {
		GlucoseSettings settings = new GlucoseSettings(appContext);
		settings.glucoseUnits = appContext.getPrefs().getInt(
				"TYPE_GLUCOSE_UNITS", 0);
		return settings;
	}

	public void save() {
		SharedPreferences.Editor prefEdit = appContext.getPrefs().edit();
		prefEdit.putInt("TYPE_GLUCOSE_UNITS", glucoseUnits);
		// apply() writes to disk asynchronously, so save() returns before the value is persisted.
		prefEdit.apply();
	}
}
