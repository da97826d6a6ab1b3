/*
 * Adapts an older call style, a full URL plus RequestParams, onto HttpRequest. It splits the URL
 * into a base and a path, copies the encoded form fields of the params into the request and picks
 * a form or multipart POST. It also wraps the callback, so an optional error toast is shown before
 * the caller's onFailure runs.
 */
package com.lorrorix.framework.core;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.lorrorix.framework.util.HttpRequest;

import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.Call;

/**
 * 按完整地址发送 RequestParams 的请求（旧接口），经 HttpRequest 发出，回调在主线程。
 */
public class HttpHelper {
    private final Context context;

    public HttpHelper(Context context) {
        this.context = context;
    }

    /**
     * POST 到 url。form 为 true 时按表单发送，否则按 multipart；showError 为 true 时失败即提示错误。
     */
    public Call post(String url, RequestParams params, final boolean showError, boolean form,
                     final HttpRequest.HttpCallback callback) {
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        HttpRequest request = HttpRequest.create(context)
                .setApiBase(pathStart < 0 ? url : url.substring(0, pathStart))
                .path(pathStart < 0 ? "" : url.substring(pathStart));
        try {
            // RequestParams 只公开其编码后的表单
            String body = EntityUtils.toString(params.getEntity(null));
            // Each pair is URL-decoded back into a name and a value, and a pair without '=' gets
            // an empty value; for example, "a=1&b" yields a=1 and b="".
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                request.param(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            // An IOException while reading the entity is rethrown unchecked, so the caller sees it
            // before any request is sent.
            throw new IllegalArgumentException(e);
        }
        if (form) {
            request.asForm();
        } else {
            request.post();
        }
        return request.execute(new HttpRequest.HttpCallback() {
            @Override
            public void onSuccess(HttpRequest.ApiResult result) throws org.json.JSONException {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(HttpRequest.ApiResult result) {
                // The toast comes first, so the caller's onFailure runs after the message is
                // already shown.
                if (showError) {
                    result.handleError();
                }
                callback.onFailure(result);
            }
        });
    }
}
