/*
 * Shows short toasts. The Activity variants go through runOnUiThread, so they can be called from
 * any thread.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zendaza.xuetang.R;

public class ToastUtil {


    /**
     * Delegates straight to showToastOnUiThread, as does the String overload below.
     */
    public static void showToast(final Activity activity, final int resId) {
        showToastOnUiThread(activity, resId);
    }

    public static void showToast(final Activity activity, final String text) {
        showToastOnUiThread(activity, text);
    }

    public static void showNetworkError(Context context, boolean isNetworkError) {
        // Shows the toast directly, without runOnUiThread, so call it from the main thread. True
        // picks the no-network text and false the busy text.
        Toast.makeText(context, isNetworkError ? R.string.app_not_network : R.string.app_system_busy, Toast.LENGTH_SHORT).show();
    }

    public static void showToastOnUiThread(final Activity activity, final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastOnUiThread(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
