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
	public static void vibrate2(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

}
