/*
 * Builds one API request from a base address, a path and an ordered parameter map, sends it
 * asynchronously on a shared OkHttpClient and posts the outcome to the main thread. create,
 * setApiBase, path, param and the method setters only fill in fields. execute joins the URL,
 * buildRequest chooses between a query string, a form body and a multipart body, and the response
 * becomes an ApiResult. deliver decides success by the JSON type flag, not by the HTTP status, and
 * turns a JSONException thrown from onSuccess into an onFailure call. ApiResult shows the error
 * toast when asked.
 */
package com.lorrorix.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zendaza.utang.util.ImageUtils;
import com.zendaza.utang.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 接口请求：基础地址 + 路径 + 参数，异步发送，结果回到主线程。
 * 服务器的回复是 JSON：type 为 true 时成功，false 时失败，msg 是提示信息。
 * 默认 GET（参数在地址里）；post() 用 multipart 表单，asForm() 用普通表单，带文件的参数总是 multipart。
 */
public class HttpRequest {

    /**
     * A single client is shared by all requests, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private String apiBase = "";
    private String path = "";
    private final Map<String, Object> params = new LinkedHashMap<>();
    private boolean post;
    private boolean form;

    private HttpRequest(Context context) {
        // Only the application context is kept, so a request that outlives its screen does not
        // hold the activity.
        this.context = context.getApplicationContext();
    }

    public static HttpRequest create(Context context) {
        return new HttpRequest(context);
    }

    public HttpRequest setApiBase(String apiBase) {
        this.apiBase = apiBase;
        return this;
    }

    public HttpRequest path(String path) {
        this.path = path;
        return this;
    }

    /** 参数值：字符串、数字或文件（文件按 multipart 上传）；null 不发送。 */
    public HttpRequest param(String name, Object value) {
        // null removes an earlier value of the same name. A repeated name replaces the value but
        // keeps its first position, because LinkedHashMap keeps insertion order.
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
        return this;
    }

    public HttpRequest get() {
        // form is left as it is, since it only matters when post is true.
        post = false;
        return this;
    }

    public HttpRequest post() {
        post = true;
        form = false;
        return this;
    }

    public HttpRequest asForm() {
        post = true;
        form = true;
        return this;
    }

    /** 发送请求；返回的 Call 可用来取消。 */
    public Call execute(final HttpCallback callback) {
        String base = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        String url = base + "/" + (path.startsWith("/") ? path.substring(1) : path);
        Request request = buildRequest(url);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call delivers nothing, so a caller that cancels gets no callback.
                if (!call.isCanceled()) {
                    deliver(callback, new ApiResult(context, null, e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread. A non-2xx reply keeps no content and
                // carries an IOException with the status code, for example "HTTP 500".
                String body = response.body().string();
                deliver(callback, new ApiResult(context, response.isSuccessful() ? body : null,
                        response.isSuccessful() ? null : new IOException("HTTP " + response.code())));
            }
        });
        return call;
    }

    private Request buildRequest(String url) {
        boolean hasFile = false;
        for (Object value : params.values()) {
            // Any File value forces a multipart POST, even after get() or asForm().
            hasFile |= value instanceof File;
        }
        // GET: values go into the query through String.valueOf, so a number becomes its decimal
        // text.
        if (!post && !hasFile) {
            HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return new Request.Builder().url(builder.build()).build();
        }
        RequestBody body;
        // asForm sends a URL-encoded form only when there are no files; post() and file uploads
        // use multipart.
        if (form && !hasFile) {
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
            body = builder.build();
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof File) {
                    File file = (File) entry.getValue();
                    builder.addFormDataPart(entry.getKey(), file.getName(), fileBody(file));
                } else {
                    builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            body = builder.build();
        }
        return new Request.Builder().url(url).post(body).build();
    }

    /** 文件在发送时读取、不预报长度：还在写的文件（如当天的日志）发出发送时的全部内容。 */
    private static RequestBody fileBody(final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The file is opened only when OkHttp writes the body, and try-with-resources
                // closes it after the copy.
                try (Source source = Okio.source(file)) {
                    sink.writeAll(source);
                }
            }
        };
    }

    /**
     * Runs on the main thread. A result counts as success only when the reply parsed as a JSON
     * object with type true, so an HTTP 200 with type false still goes to onFailure.
     */
    private static void deliver(final HttpCallback callback, final ApiResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!result.isSuccess()) {
                    callback.onFailure(result);
                    return;
                }
                try {
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(result);
                }
            }
        });
    }

    public static void loadImage(String url, ImageView imageView, int placeholder) {
        // Glide ties the load to the view's context and shows the placeholder resource until the
        // image arrives.
        Glide.with(imageView.getContext()).load(url).placeholder(placeholder).into(imageView);
    }

    public interface HttpCallback {
        void onSuccess(ApiResult result) throws JSONException;

        void onFailure(ApiResult result);
    }

    /** 一次请求的结果：回复文本、其 JSON 和错误提示。 */
    public static class ApiResult {
        private final Context context;
        private final String content;
        private final IOException error;
        private JSONObject json;

        /**
         * content is null for network errors and non-2xx replies. Text that is not a JSON object
         * leaves json null, so isSuccess is false.
         */
        ApiResult(Context context, String content, IOException error) {
            this.context = context;
            this.content = content;
            this.error = error;
            if (content != null) {
                try {
                    json = new JSONObject(content);
                } catch (JSONException e) {
                    json = null;
                }
            }
        }

        boolean isSuccess() {
            return json != null && json.optBoolean("type", false);
        }

        /** 回复的 JSON；没有可用回复时为 null，showError 为 true 时同时提示错误。 */
        public JSONObject getJson(boolean showError) {
            if (json == null && showError) {
                handleError();
            }
            return json;
        }

        /** 回复的原文；没有回复时为 null，showError 为 true 时同时提示错误。 */
        public String getContent(boolean showError) {
            if (content == null && showError) {
                handleError();
            }
            return content;
        }

        /** 提示错误：服务器的 msg，没有时按网络错误或系统繁忙提示。 */
        public void handleError() {
            // The server's msg comes first. When it is missing or empty, ToastUtil is told whether
            // an IOException exists, which covers both a failed connection and a bad HTTP status.
            String msg = json == null ? "" : json.optString("msg", "");
            if (msg.isEmpty()) {
                ToastUtil.showNetworkError(context, error != null);
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public String toString() {
            // Shows the raw reply, or the error text when there is no reply.
            return content != null ? content : String.valueOf(error);
        }
    }

    /** 把图片裁成圆形（头像）。 */
    public static class CircleTransformation extends BitmapTransformation {

        public CircleTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // outWidth and outHeight are not used; the result is whatever ImageUtils.toRoundBitmap
            // returns for the source.
            return ImageUtils.toRoundBitmap(source);
        }

        @Override
        public String getId() {
            // Glide uses this id in its cache key, so every instance counts as the same
            // transformation.
            return "CircleTransformation";
        }
    }
}
