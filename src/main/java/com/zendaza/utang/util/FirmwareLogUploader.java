/*
 * Reports one firmware operation to the server on the sysapp endpoint, fire-and-forget. It starts
 * from ApiRequestFactory's base request, so user, version and language parameters are already
 * present, then adds the caller's firmware fields and device facts. The callback ignores both
 * outcomes, so the caller never learns whether the report arrived.
 */
package com.zendaza.utang.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lorrorix.framework.util.HttpRequest;

public class FirmwareLogUploader {

    public static void uploadFirmwareLog(Context context,
            String launcherId,
            String currentVersion,
            String optType,
            String optStatus,
            int usedTime,
            String toVersion) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission to be granted before this method is
        // called.
        String iemi = tm.getDeviceId();// 获取设备唯一标识
        String mobileType = Build.MODEL;// 手机型号
        int osVersion = Build.VERSION.SDK_INT;// 系统版本

        HttpRequest request = ApiRequestFactory.createBaseRequest(context);
        request.path("action/json/sysapp.jsp")
                .param("action", "addFirmWareLog")
                .param("launcher_id", launcherId)
                .param("current_firmware_version", currentVersion)
                .param("to_firmware_version", toVersion)
                .param("opt_type", optType)
                .param("opt_status", optStatus)
                .param("update_used_time", usedTime)
                .param("mobile_version", mobileType)
                .param("os_version", osVersion)
                .param("iemi", iemi)
                .execute(new HttpRequest.HttpCallback() {

                    // 上报结果无需处理
                    @Override
                    public void onFailure(HttpRequest.ApiResult apiResult) {
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                    }
                });

    }

}
