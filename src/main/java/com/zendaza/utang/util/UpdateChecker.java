/*
 * Checks the server for a newer app version and installs it. create reads the installed version,
 * builds the request to the version endpoint and prepares a spinner dialog. checkForUpdate sends
 * the request once at a time and compares the server's versionCode with the installed one; a newer
 * version shows a dialog that cannot be dismissed with back. Accepting queues an APK download and
 * saves its id under "download_id", and declining a forced update exits the app.
 * DownloadCompleteReceiver matches that id and opens the installer only for a file whose package
 * name and signatures equal the installed app's.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;
import com.zendaza.xuetang.R;

import okhttp3.Call;

import org.json.JSONObject;

import java.util.Arrays;

public class UpdateChecker {
    private boolean promptEnabled = true;
    private boolean updateEnabled = true;
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * A manual check shows the spinner and the "already newest" message; an automatic one stays
     * silent unless an update exists.
     */
    private boolean manualCheck;
    private String versionName;
    private int versionCode;
    /**
     * Kept so that cancelling the spinner can cancel the call in flight.
     */
    private Call request;
    private HttpRequest apiRequest;
    private boolean checking;

    private UpdateChecker(Activity activity) {
        this.activity = activity;
        // Runs first; if the package lookup fails, versionCode stays 0.
        readVersionInfo(activity);
        apiRequest = buildRequest(activity);
        createProgressDialog(activity);
    }

    public static UpdateChecker create(Activity context) {
        return new UpdateChecker(context);
    }



    private void cancelRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    private void readVersionInfo(Activity context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                versionCode = info.versionCode;
                versionName = "v" + info.versionName;
            }
        } catch (Exception ignored) {
        }
    }

    private void createProgressDialog(Activity context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.checking_update));
        // Touching outside does not close the spinner, but back still cancels it, which cancels
        // the request through the listener below.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequest();
            }
        });
    }

    private HttpRequest buildRequest(Activity context) {
        return ApiRequestFactory.createBaseRequest(context)
                .path("action/json/MobileAppVersion.jsp");
    }


    /**
     * 设置是否为手动检查更新：0 自动，1 手动
     * */
    public UpdateChecker setManualCheck(int i) {

        // Values other than 0 and 1 return at once and leave manualCheck and updateEnabled as they
        // were.
        if(i == 0){
            manualCheck = false;
        } else if(i == 1){
            manualCheck = true;

        } else return this;
        updateEnabled = true;

        return this;
    }

    public void checkForUpdate() {
        // Blocks a second request while one is open; both callbacks clear the flag.
        if (checking) {
            return;
        }
        checking = true;
        if (manualCheck && promptEnabled) {
            progressDialog.show();
        }
        request = apiRequest
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        checking = false;
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {

                        checking = false;
                        progressDialog.dismiss();
                        final JSONObject json = result.getJson(false);

                        // A null body, or a "type" that is missing or false, ends the check with
                        // no dialog.
                        if (json == null
                                || !json.optBoolean("type", false)) {
                            return;
                        }
                        if (!updateEnabled) {
                            return;
                        }
                        if (!promptEnabled) {
                            return;
                        }

                        AlertDialog.Builder alertDialogBuilder = null;
                        // Installed 12 and server 13 shows the update dialog; server 12 goes to
                        // the else branch, which shows a message only on a manual check.
                        if (versionCode < json.optInt("versionCode", 0)) {
                            final boolean forceFlag;
                            final int forceVersionCode;
                            final String downloadUrl;

                            String msg = json.optString("updateLog", "");

                            // Any non-zero is_qiangzhi counts as forced.
                            boolean isQiangzhi = json.optInt("is_qiangzhi", 0) != 0;
                            int qiangzhiVersionCode = json.optInt("qiangzhi_versionCode", 0);

                            final String latestVersionName = json.optString("versionName");
                            downloadUrl = json.optString("downloadUrl", "");

                            forceFlag = isQiangzhi;
                            forceVersionCode = qiangzhiVersionCode;


                            alertDialogBuilder = new AlertDialog.Builder(activity)
                                    .setTitle(activity
                                            .getString(R.string.app_version_update_title))
                                    .setMessage(msg)
                                    .setPositiveButton(activity.getString
                                                    (R.string.app_version_update_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    DownloadManager dManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                                    Uri downloadUri = Uri.parse(downloadUrl);
                                                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                                                    // Allows Wi-Fi and mobile data and saves to the
                                                    // public Downloads folder as
                                                    // <package>_<versionName>.apk.
                                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                                            .setMimeType("application/vnd.android.package-archive")
                                                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, activity.getPackageName() + "_" + latestVersionName + ".apk");


                                                    long downloadId = dManager.enqueue(request);
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                                    // The id is stored in shared preferences because the
                                                    // receiver has no reference to this object and reads
                                                    // it back from there.
                                                    prefs.edit().putLong("download_id", downloadId).apply();
                                                    // A new receiver is registered on the activity each
                                                    // time the update is accepted; it is the only place
                                                    // that reacts to the finished download.
                                                    activity.registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                                }
                                            })
                                    .setNegativeButton(activity.getString
                                                    (R.string.app_version_update_cancel),
                                            new DialogInterface.OnClickListener() {
                                                // The app exits only if the forced version is above
                                                // the installed one: installed 12 and forced 13
                                                // exits, while forced 12 only closes the dialog.
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Declining a forced update exits the
                                                    // app. Because of
                                                    // setCancelable(false) below, back cannot dismiss
                                                    // the dialog either.
                                                    if (forceFlag && (forceVersionCode > versionCode)) {
                                                        ((AppContext) activity.getApplication()).exitApp();
                                                    }
                                                }
                                            })
                                    .setCancelable(false);
                        } else {
                            // An automatic check with nothing newer ends silently.
                            if (!manualCheck) {
                                return;
                            }
                            alertDialogBuilder = new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString
                                            (R.string.app_version_newest));
                        }

                        // The builder is never null here, since each branch either assigns it or
                        // returns.
                        alertDialogBuilder.create().show();
                    }
                });
    }


    public static class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // With no stored id the default is Long.MIN_VALUE, which never matches; a missing
                // extra reads as 0.
                if (downloadId == prefs.getLong("download_id", Long.MIN_VALUE)) {
                    DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = dManager.query(query);
                    String str = "";
                    // Filtering by id gives at most one row; if there is none, str stays empty and
                    // the check below rejects it.
                    while (c.moveToNext()) {
                        str = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    }
                    c.close();

                    // The installer opens only for an archive that passes the package and
                    // signature check.
                    if (!matchesInstalledPackage(context, str)) {
                        return;
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(str), "application/vnd.android.package-archive");
                    // Lets startActivity run from the receiver's context, which need not be an
                    // activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            }
        }

        /**
         * Reads the file path from the local URI and loads package info with signatures for the
         * archive and for the installed app. Returns true only when the package names are equal
         * and both signature arrays are non-empty and equal element by element in order. A null or
         * empty URI, an unreadable archive or any exception gives false.
         */
        private static boolean matchesInstalledPackage(Context context, String localUri) {
            if (localUri == null || localUri.isEmpty()) {
                return false;
            }
            String path = Uri.parse(localUri).getPath();
            if (path == null) {
                return false;
            }
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || installed == null
                        || !context.getPackageName().equals(archive.packageName)) {
                    return false;
                }
                Signature[] archiveSignatures = archive.signatures;
                Signature[] installedSignatures = installed.signatures;
                return archiveSignatures != null && archiveSignatures.length > 0
                        && Arrays.equals(archiveSignatures, installedSignatures);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
