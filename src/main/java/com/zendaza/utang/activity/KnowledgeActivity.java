/*
 * Shows one knowledge article: the title and time come from the JSON in the "DATA" extra, and the
 * HTML body is fetched by the news id in the "ID" extra. The fetch runs once the refresh layout is
 * laid out and again on each pull-to-refresh. Both callbacks stop the spinner, and showContent
 * renders the body only when the reply's "type" is true, otherwise it toasts the reply's message.
 */
package com.zendaza.utang.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout;

	private RelativeLayout emptyView;
	private String newsId;
	private JSONObject newsData;
	private TextView timeView, titleView;
	private WebView webView;

	@Override
	public void onRefresh() {
		loadContent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge);
		initViews();
	}

	private void showContent(JSONObject jsonResult) {
		if (jsonResult == null)
			return;
		if (!jsonResult.optBoolean("type")) {
			ToastUtil.showToast(getActivity(),
					jsonResult.optString("msg", getString(R.string.app_unknow)));
			return;
		}

		// A missing "content" key renders an empty page instead of failing.
		String html = jsonResult.optString("content", "");

		// Loaded as UTF-8 HTML with getClassName() as the base URL and an empty history URL.
		webView.loadDataWithBaseURL(getClassName(), html, "text/html", "UTF-8",
				"");
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		newsId = getIntent().getStringExtra("ID");
		try {
			newsData = new JSONObject(getIntent().getStringExtra("DATA"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setupToolbar().setTitle(R.string.NewPatientKnowledgeActivity_title);

		titleView = (TextView) findViewById(R.id.tv_title);
		timeView = (TextView) findViewById(R.id.tv_time);
		
		// Fills the header fields from the passed data before any network reply, defaulting each
		// to an empty string.
		timeView.setText(newsData.optString("addtime",""));
		titleView.setText(newsData.optString("newstitle",""));

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_knowledge);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeColors(getResources().getColor(
				R.color.colorPrimary));
		// Posted so that the spinner starts after layout; the task also runs after initViews
		// returns, so webView is already assigned when showContent uses it.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				loadContent();
			}
		});

		emptyView = (RelativeLayout) findViewById(R.id.rl_empty);
		webView = (WebView) findViewById(R.id.webview);

	}

	private void loadContent() {
		getAppContext().getUserStore();
		ApiRequestFactory
				.createBaseRequest(getActivity())
				.path("action/json/patientnews.jsp")
				.param("action", "getSensesNewsDetail")
				.param("news_id", newsId)
				.execute(new HttpRequest.HttpCallback() {

					@Override
					public void onFailure(HttpRequest.ApiResult result) {
						refreshLayout.setRefreshing(false);
						result.handleError();
					}

					@Override
					public void onSuccess(HttpRequest.ApiResult response) throws JSONException {
						JSONObject json = new JSONObject(response
								.getContent(false));
						refreshLayout.setRefreshing(false);
						showContent(json);
					}
				});
	}
}
