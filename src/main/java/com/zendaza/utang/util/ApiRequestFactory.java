package com.zendaza.utang.util;

import android.content.Context;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;

public class ApiRequestFactory {

	public static HttpRequest createBaseRequest(Context context) {
		AppContext appContext = (AppContext) context.getApplicationContext();

		HttpRequest request = HttpRequest.create(context);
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

}
