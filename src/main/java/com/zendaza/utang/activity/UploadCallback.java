/*
 * Receives the reply to the test-result upload. Both outcomes dismiss the progress dialog first.
 * On success the parsed JSON goes to onShowRanking, and on failure the reporting is left to
 * handleError.
 */
package com.zendaza.utang.activity;

import com.lorrorix.framework.util.HttpRequest;

/**
 * 测试结果上传的回复：关闭进度框，显示排名。
 */
class UploadCallback implements HttpRequest.HttpCallback {
    private final TestActivity activity;

    UploadCallback(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(HttpRequest.ApiResult result) {
        activity.progressDialog.dismiss();
        TestActivity.onShowRanking(activity, result.getJson(false));
    }

    @Override
    public void onFailure(HttpRequest.ApiResult result) {
        activity.progressDialog.dismiss();
        result.handleError();
    }
}
