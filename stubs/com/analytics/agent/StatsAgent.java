/*
 * Stand-in for the analytics SDK: the app reports each screen's resume and pause, and each
 * fragment page's start and end. Nothing is sent anywhere.
 */
package com.analytics.agent;

import android.app.Activity;

public class StatsAgent {

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
