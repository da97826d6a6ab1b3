/*
 * Vibrates the device once for the given duration through the system vibrator service.
 */
package com.zendaza.utang.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {
	/**
	* Setting vibrate
	* 
	* @param context
	*            the context
	* @param milliseconds
	*            the vibration duration
	*/
	public static void vibrate(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

}
