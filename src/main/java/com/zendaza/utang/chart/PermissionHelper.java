/*
 * Checks and requests runtime permissions, and sends permanently refused ones to the app settings
 * screen. requestPermissions records in the SharedPreferences file permissions_asked which
 * permissions it has already requested. It pairs that flag with
 * shouldShowRequestPermissionRationale to tell a first request from a refusal the system will no
 * longer prompt for. If any ungranted permission is in that refused state, a dialog listing them
 * is shown and nothing is requested; otherwise all ungranted ones are requested together.
 */
package com.zendaza.utang.chart;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.zendaza.utang.AppContext;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHelper {
    /**
     * Maps a permission to its explanation text. The read and write permissions of one group share
     * a text, so the dialog lists the group once.
     */
    private static Map<String, String> permissionMessages = new HashMap<>();

    /**
     * Returns true as soon as one permission in the list is not granted; an empty list gives
     * false.
     */
    public static boolean hasUngrantedPermission(Activity activity, List<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermissions(
            final Activity activity,
            List<String> permissions) {
        // Refilled on every call; put replaces the earlier value, so the map holds no more than
        // these seven keys.
        permissionMessages.put(Manifest.permission.READ_CALENDAR, activity.getString(R.string.jurisdiction_calendar));
        permissionMessages.put(Manifest.permission.WRITE_CALENDAR, activity.getString(R.string.jurisdiction_calendar));
        permissionMessages.put(Manifest.permission.CAMERA, activity.getString(R.string.jurisdiction_camera));
        permissionMessages.put(Manifest.permission.ACCESS_FINE_LOCATION, activity.getString(R.string.jurisdiction_location));
        permissionMessages.put(Manifest.permission.ACCESS_COARSE_LOCATION, activity.getString(R.string.jurisdiction_location));
        permissionMessages.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.getString(R.string.jurisdiction_storage));
        permissionMessages.put(Manifest.permission.READ_EXTERNAL_STORAGE, activity.getString(R.string.jurisdiction_storage));

        SharedPreferences asked = activity.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE);
        List<String> permissionsToRequest = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
                // Permissions asked for before and now without a rationale (refused for good) are
                // listed in the dialog that leads to the app settings; one never asked for has no
                // rationale either and is requested.
                if (asked.getBoolean(permission, false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    String message = permissionMessages.get(permission);
                    // Deduplicates by text, so calendar read and write show as one line.
                    if (!messages.contains(message)) {
                        messages.add(message);
                    }
                }
            }
        }

        // Nothing happens when every permission in the list is already granted.
        if (permissionsToRequest.size() > 0) {

            // A single refused permission is enough to take the dialog path, and then none of the
            // ungranted permissions are requested in this call.
            if (messages.size() > 0) {
                String prompt = activity.getString(R.string.jurisdiction_title) + "\n\n";
                String permissionList = "";
                for (int i = 0; i < messages.size(); i++) {
                    permissionList += "\t\t" + messages.get(i) + " \n";
                }
                String content = "\n" + activity.getString(R.string.jurisdiction_content);
                prompt += permissionList + content;

                Spannable spanRichText = new SpannableString(prompt);
                ForegroundColorSpan spanRed = new ForegroundColorSpan(Color.RED);
                StyleSpan italic = new StyleSpan(Typeface.ITALIC);
                // The red italic spans cover only the permission lines. prompt is title, list and
                // content in that order, so the list starts at prompt length minus the content and
                // list lengths. With a 3-character title part, a 6-character list and 4-character
                // content, prompt is 13 long and the span runs from 3 to 9.
                spanRichText.setSpan(spanRed, prompt.length() - content.length() - permissionList.length(), prompt.length() - content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanRichText.setSpan(italic, prompt.length() - content.length() - permissionList.length(), prompt.length() - content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.jurisdiction_title_2))
                        .setMessage(spanRichText)
                        .setPositiveButton(activity.getString(R.string.jurisdiction_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in the system settings, where the
                                // user can grant the refused permissions by hand.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri = Uri.parse("package:" + activity.getPackageName());
                                intent.setData(uri);
                                activity.startActivity(intent);
                            }
                        }).setNegativeButton(activity.getString(R.string.jurisdiction_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel passes the refusal to the application object to handle.
                                AppContext appContext = (AppContext) activity.getApplication();
                                appContext.onPermissionDenied();
                            }
                        })
                        .setCancelable(false);
                dialog.create().show();
            } else {
                // The flags are written before the request, so a later call that finds no
                // rationale for a flagged permission treats it as refused for good. apply writes
                // them asynchronously.
                SharedPreferences.Editor editor = asked.edit();
                for (String permission : permissionsToRequest) {
                    editor.putBoolean(permission, true);
                }
                editor.apply();
                // 903 is the request code that the activity's permission result callback receives.
                ActivityCompat.requestPermissions(activity,
                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        903);
            }

        }
    }
}
