/*
 * Uploads the app's log files from external storage to a log server, one file at a time.
 * uploadLogs runs a worker thread that calls uploadFile for the first listed file and then polls
 * two flags set by the callback. uploadFile first asks a check endpoint whether the file's hash is
 * already stored, and only posts the file when it is not. Requests are built by createRequest,
 * which attaches the app version and a language flag.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorrorix.framework.util.HttpRequest;
import com.lorrorix.framework.util.Md5Helper;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * uploadSucceeded and uploadFailed are written by the upload callback and polled by the worker
     * thread in uploadLogs.
     */
    private boolean uploadSucceeded = false;
    private boolean uploadFailed = false;
    private String imei = "";
    private final String deviceModel;
    private final int sdkInt;

    public LogUploader(Activity activity) {
        this.activity = activity;
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Device id, model and SDK level are read once here and sent with every file's metadata.
        this.imei = telephonyManager.getDeviceId();
        deviceModel = android.os.Build.MODEL;
        sdkInt = android.os.Build.VERSION.SDK_INT;
    }

    public static HttpRequest createRequest(Context context) {
        String locale = Locale.getDefault().getLanguage();

        return HttpRequest.create(context)
                .setApiBase(System.getProperty("log.server", "http://log-server.example:80"))
                .param("app_line", AppInfoUtil.getVersionName(context))
                .param("language_type", locale.equals("zh") ? 0 : 1);
    }

    public void uploadLogs() {
        progressDialog = DialogHelper.createProgressDialog(activity, "正在上传");
        final String packageName = activity.getApplication().getPackageName();
        // Logs are read from LogText/<package name> under the external storage root.
        final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "LogText" + File.separator + packageName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty directory skips the loop and reports success straight away.
                final List<File> list = FileUtils.listFiles(logDir);

                // A file that fails ends the upload; the user may start it again.
                while (!list.isEmpty() && !uploadFailed) {
                    try {
                        // Both flags are cleared before each file so the wait below reflects only
                        // this file's outcome.
                        uploadSucceeded = false;
                        uploadFailed = false;
                        uploadFile(list.get(0), 1, false, new UploadCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (!success) {
                                    uploadFailed = true;
                                    return;
                                }
                                uploadSucceeded = success;
                                // The head is removed only on success, which makes the next pass
                                // upload the following file.
                                list.remove(0);
                            }
                        });

                        // Polls every 300 ms until success. On failure it waits 5 s more and
                        // leaves, and the outer loop then ends because uploadFailed is still set.
                        while (!uploadSucceeded) {
                            Thread.sleep(300);
                            if (uploadFailed) {
                                Thread.sleep(5000);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast reports failure if a file failed and success otherwise.
                        Toast.makeText(activity, uploadFailed ? "上传失败" : "上传成功", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * With upload false, only the hash and metadata go to the check endpoint. If the server
     * answers is_exist false, the method calls itself with upload true to post the file, and the
     * same callback receives the final result.
     */
    public void uploadFile(final File sourceFile, final int type, final boolean upload, final UploadCallback callback) throws JSONException {
        String hash = Md5Helper.hashFile(sourceFile);

        JSONObject data = new JSONObject();
        data.put("package_name", activity.getPackageName());
        data.put("app_version", AppInfoUtil.getVersionName(activity));
        // Seconds since the epoch.
        data.put("timestamp", System.currentTimeMillis() / 1000);
        data.put("hash", hash);
        data.put("type", type);
        data.put("imei", imei);
        data.put("model", deviceModel);
        data.put("sdkInt", sdkInt);

        HttpRequest request = createRequest(activity).param("json_data", data.toString());
        if (upload) {
            request.path("/upload_file.php")
                    .param("file", sourceFile);
        } else {
            request.path("/upload_file_check.php");
        }
        request.execute(new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(HttpRequest.ApiResult result) {
                Log.e("UpDataToPHP", "UpDataToPHP.failure()");
                callback.onResult(false);
            }

            @Override
            public void onSuccess(HttpRequest.ApiResult result) throws JSONException {
                Log.e("UpDataToPHP", "UpDataToPHP.success(result = [" + result + "], isCache = [])");
                if (upload) {
                    String path = result.getJson(false).optString("path", "");
                    // A file upload counts as successful only when the reply carries a non-empty
                    // path.
                    if (path.isEmpty()) {
                        callback.onResult(false);
                        return;
                    }
                } else {
                    boolean isExist = result.getJson(false).optBoolean("is_exist");
                    if (!isExist) {
                        uploadFile(sourceFile, type, true, callback);
                        return;
                    }
                }
                callback.onResult(true);
            }
        });
    }

    public interface UploadCallback {
        void onResult(boolean success);
    }
}
