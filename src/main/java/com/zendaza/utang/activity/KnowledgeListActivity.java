/*
 * Lists the knowledge articles of the category in the "ID" extra, fetched page by page into a
 * ListView. Page 1 is requested on start and on pull-to-refresh and replaces the rows; reaching
 * the bottom requests the next page. Tapping a row opens KnowledgeActivity with that row's JSON
 * and news id.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeListActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private SwipeRefreshLayout refreshLayout;

	private ListView listView;

	private RelativeLayout emptyView;
	private String categoryId;
	/**
	 * Rows in display order: page 1 replaces them, later pages append, and the adapter reads this
	 * list directly.
	 */
	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * currentPage is the last page accepted; pageSize holds the server's "pagesize" value, which
	 * the scroll check compares against as a page count.
	 */
	private int currentPage, pageSize;
	private NewsAdapter adapter;
	/**
	 * False while a request is pending and before the first reply, so scrolling cannot start
	 * paging early or twice.
	 */
	private boolean loaded;

	@Override
	public void onRefresh() {
		loadPage(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_list);
		initViews();
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		categoryId = getIntent().getStringExtra("ID");
		setupToolbar().setTitle(R.string.NewPatientKnowledgeActivity_title);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_knowledge);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeColors(getResources().getColor(
				R.color.colorPrimary));
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				loadPage(1);
			}
		});

		listView = (ListView) findViewById(R.id.lv_knowledge);
		emptyView = (RelativeLayout) findViewById(R.id.rl_empty);

		adapter = new NewsAdapter();
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滚动到底部时加载下一页
		if (loaded && currentPage < pageSize
				&& firstVisibleItem + visibleItemCount == totalItemCount) {
			loadPage(currentPage + 1);
		}
	}

	private void handleResult(JSONObject result, int page) {
		if (result == null) {
			ToastUtil.showToast(getActivity(), R.string.app_unknow);
			return;
		}
		if (!result.optBoolean("type")) {
			ToastUtil.showToast(getActivity(),
					result.optString("msg", getString(R.string.app_unknow)));
			return;
		}
		// Set only after the "type" check, so a failed or rejected reply leaves the paging state
		// unchanged and the next scroll to the bottom retries the same page.
		this.pageSize = result.optInt("pagesize");
		this.currentPage = page;
		JSONArray jsonArray = result.optJSONArray("dataArray");
		// Clearing here, rather than when the request starts, keeps the old rows visible until a
		// refresh reply arrives.
		if (page == 1) {
			items.clear();
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			items.add(jsonObject);
		}

		emptyView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private void loadPage(final int page) {
		loaded = false;
		UserProfile userInfo = getAppContext().getUserStore();
		ApiRequestFactory
				.createBaseRequest(getActivity())
				.path("action/json/patientnews.jsp")
				.param("action", "getSensesNews")
				.param("userid", userInfo.getUid())
				.param("class_id", categoryId)
				.param("pages", page + "")
				.execute(new HttpRequest.HttpCallback() {

					@Override
					public void onFailure(HttpRequest.ApiResult result) {
						// Set on failure too; otherwise paging would stay blocked after one failed
						// request.
						loaded = true;
						refreshLayout.setRefreshing(false);
						result.handleError();
					}

					@Override
					public void onSuccess(HttpRequest.ApiResult response) throws JSONException {
						loaded = true;
						refreshLayout.setRefreshing(false);
						JSONObject json = new JSONObject(response
								.getContent(false));
						handleResult(json, page);
					}
				});
	}

	class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so child lookups happen once per
			// inflated row.
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listitem_knowledge,
						viewGroup, false);
				holder.icon = (ImageView) view.findViewById(R.id.iv_item_ico);
				holder.titleText = (TextView) view
						.findViewById(R.id.tv_item_title);
				holder.hintText = (TextView) view
						.findViewById(R.id.tv_item_hint);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final JSONObject item = items.get(i);
			holder.titleText.setText(item.optString("newstitle"));
			holder.hintText.setText(item.optString("addtime"));
			HttpRequest.loadImage(item.optString("smallfile"), holder.icon,
					R.drawable.loading_default);
			// Set on the row itself, which is why onItemClick is empty; each bind replaces the
			// listener, so a recycled row opens its current item.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),
							KnowledgeActivity.class);
					// The full item JSON lets KnowledgeActivity fill the title and time before its
					// own fetch; "news_id" becomes its "ID" extra.
					intent.putExtra("DATA", item.toString());
					intent.putExtra("ID", item.optString("news_id"));
					getActivity().startActivity(intent);
				}

			});
			return view;
		}

	}

	static class ViewHolder {
		ImageView icon;
		TextView titleText, hintText;
	}
}
