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
        String iemi = tm.getDeviceId();// 获取设备唯一标识
        String mobileType = Build.MODEL;// 手机型号
        int osVersion = Build.VERSION.SDK_INT;// 系统版本

        HttpRequest request = ApiRequestFactory.createBaseRequest(context);
        request.setPath("action/json/sysapp.jsp")
                .addParam("action", "addFirmWareLog")
                .addParam("launcher_id", launcherId)
                .addParam("current_firmware_version", currentVersion)
                .addParam("to_firmware_version", toVersion)
                .addParam("opt_type", optType)
                .addParam("opt_status", optStatus)
                .addParam("update_used_time", usedTime)
                .addParam("mobile_version", mobileType)
                .addParam("os_version", osVersion)
                .addParam("iemi", iemi)
                .send(new HttpRequest.HttpCallback() {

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
