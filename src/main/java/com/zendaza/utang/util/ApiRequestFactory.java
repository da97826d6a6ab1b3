package com.zendaza.utang.util;

import android.content.Context;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;

public class ApiRequestFactory {

	public static HttpRequest createBaseRequest(Context context) {
		AppContext appContext = (AppContext) context.getApplicationContext();

		HttpRequest request = HttpRequest.create(context);
		request.setApiBase("http://api.example:80") // 设置apiBase
				.addParam("fromtype", "1")
				.addParam("mobile_type", "1")
				.addParam("app_line", AppInfoUtil.getVersionName(context))
				.addParam("userid", appContext.getLoginUser().getUserId())
				.addParam("apiVersion", "220")
				.addParam("versionType", "utang")
				.addParam("language_type",appContext.getLanguageType());
		return request;
	}

}
