/*
 * Builds the common parameters that every server call carries, in two forms: an HttpRequest for
 * newer screens and a RequestParams for older screens that use the shared AsyncHttpClient. Both
 * builders read the user id and language index from the application-wide AppContext and set the
 * same seven keys. A key added to one builder must be added to the other, or the two kinds of
 * screen will send different requests.
 */
package com.zendaza.utang.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;

public class ApiRequestFactory {

	/**
	 * One client is created when the class loads and is shared by every caller for the life of the
	 * process.
	 */
	private static final AsyncHttpClient httpClient = new AsyncHttpClient();

	public static HttpRequest createBaseRequest(Context context) {
		AppContext appContext = (AppContext) context.getApplicationContext();

		HttpRequest request = HttpRequest.create(context);
		// The base address comes from the api.base system property when it is set, otherwise from
		// the built-in default; the RequestParams form has no base at all.
		request.setApiBase(System.getProperty("api.base", "http://api.example:80")) // 设置apiBase
				.param("fromtype", "1")
				.param("mobile_type", "1")
				.param("app_line", AppInfoUtil.getVersionName(context))
				.param("userid", appContext.getUserStore().getUid())
				.param("apiVersion", "220")
				.param("versionType", "utang")
				.param("language_type",appContext.getLanguageIndex());
		return request;
	}

	/** 旧版页面（loopj）的公共参数，与 createBaseRequest 相同。 */
	public static RequestParams createRequestParams(Context context) {
		AppContext appContext = (AppContext) context.getApplicationContext();

		// These keys and constant values mirror createBaseRequest one for one.
		RequestParams params = new RequestParams();
		params.put("fromtype", "1");
		params.put("mobile_type", "1");
		params.put("app_line", AppInfoUtil.getVersionName(context));
		params.put("userid", appContext.getUserStore().getUid());
		params.put("apiVersion", "220");
		params.put("versionType", "utang");
		params.put("language_type", appContext.getLanguageIndex());
		return params;
	}

	/** 旧版页面（loopj）共用的客户端。 */
	public static AsyncHttpClient getHttpClient() {
		return httpClient;
	}

}
