/*
 * Shows knowledge categories fetched page by page from the patientnews.jsp endpoint with action
 * getSensesClass, in a pull-to-refresh list. loadPage sends the request for one page. Its
 * callbacks clear the spinner and set loaded back to true, then bindData parses the response. Page
 * 1 replaces everything: the first two entries fill a freshly inflated list header and the rest go
 * to knowledgeList, while later pages are appended unchanged. onScroll requests the next page once
 * the last row is visible, and tapping a header half or a row opens KnowledgeListActivity with
 * that entry's class_id.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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
import org.json.JSONObject;

public class NewPatientKnowledgeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{

	private KnowledgeAdapter adapter;
	private ListView listView;

	private SwipeRefreshLayout swipeRefreshLayout;
	private RelativeLayout emptyLayout;
	/**
	 * Backing data for KnowledgeAdapter; after a page-1 bind it holds entries from index 2 on,
	 * because entries 0 and 1 are shown in the header instead.
	 */
	private ArrayList<JSONObject> knowledgeList = new ArrayList<JSONObject>();
	private int currentPage, pageSize;         //当前所在页面、页面总数。
	/**
	 * The header is inflated anew on each page-1 bind, and this reference is kept so the old
	 * header can be removed before the new one is added.
	 */
	private View headerView;
	private boolean loaded;                //判断是否可以加载
	private boolean hasData;

	class KnowledgeAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return knowledgeList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return knowledgeList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view;
			// Recycles rows: a new row caches its three child views in a ViewHolder set as its
			// tag, and a reused row reads them back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listitem_knowledge, parent, false);
				holder.icon = (ImageView) view.findViewById(R.id.iv_item_ico);
				holder.title = (TextView) view.findViewById(R.id.tv_item_title);
				holder.hint = (TextView) view.findViewById(R.id.tv_item_hint);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final JSONObject item = knowledgeList.get(position);
			holder.title.setText(item.optString("classname"));
			holder.hint.setText(item.optString("summary"));

			// Runs on every bind, reused rows included, so a recycled row requests this item's
			// picpath rather than keeping the previous item's image.
			HttpRequest.loadImage(item.optString("picpath"), holder.icon,R.drawable.loading_default);

			// A new listener is attached on each bind and captures this row's item, so a recycled
			// view opens the entry it now shows.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getActivity(), KnowledgeListActivity.class);
					intent.putExtra("ID", item.optString("class_id"));
					getActivity().startActivity(intent);
				}
			});
			return view;
		}

	}

	static class ViewHolder
	{
		ImageView icon;
		TextView title;
		TextView hint;
	}


	private void initViews()
	{
		setupToolbar().setTitle(R.string.NewPatientKnowledgeActivity_title);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_knowledge);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
		// Posted to the view's queue so it runs after onCreate returns; setRefreshing(true) does
		// not call onRefresh, so loadPage(1) is called here explicitly.
		swipeRefreshLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				swipeRefreshLayout.setRefreshing(true);

				loadPage(1);
			}
		});

		listView = (ListView) findViewById(R.id.lv_knowledge);
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
		adapter = new KnowledgeAdapter();

		listView.setOnScrollListener(this);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_patient_knowledge);
		initViews();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	{
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public void onRefresh()
	{
		loadPage(1);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

		// Fires when the last row is visible (header counted in totalItemCount), no request is
		// pending and more pages remain. Example: currentPage 1, pageSize 3, first visible 5,
		// visible 5, total 10 gives 5 + 5 == 10, so page 2 is requested. loaded starts false, so
		// nothing pages before the first response arrives.
		if (loaded && currentPage < pageSize && firstVisibleItem + visibleItemCount == totalItemCount) {
			// 请求返回前不再重复加载下一页
			loaded = false;
			loadPage(currentPage + 1);
		}

	}


	/**
	 * Both callbacks set loaded to true and stop the spinner, whichever way the request ends; page
	 * is sent as the pages parameter in string form.
	 */
	private void loadPage(final int page)
	{
		final UserProfile userProfile = getAppContext().getUserStore();
		ApiRequestFactory.createBaseRequest(getActivity()).path("action/json/patientnews.jsp")
				.param("action", "getSensesClass")
				.param("userid", userProfile.getUid())
				.param("pages", page + "")
				.execute(new HttpRequest.HttpCallback()
				{
					@Override
					public void onFailure(HttpRequest.ApiResult error)
					{
						loaded = true;
						swipeRefreshLayout.setRefreshing(false);

						// The empty view is shown only when the failure carries no content; in
						// every other case the list keeps what it already had.
						if (error.getContent(true) == null) {
							emptyLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(HttpRequest.ApiResult result)
					{
						JSONObject response = result.getJson(false);
						if (response != null) {
							hasData = true;
						}
						loaded = true;
						swipeRefreshLayout.setRefreshing(false);

						bindData(response, page);
					}
				});
	}

	/**
	 * The currentPage parameter shadows the field, hence this.currentPage below. A null body or a
	 * false type flag shows a toast only, leaving list, header and paging fields unchanged.
	 */
	private void bindData(JSONObject response, int currentPage)
	{
		if (response == null) {
			ToastUtil.showToast(getActivity(), R.string.app_unknow);
			return;
		}

		if (!response.optBoolean("type")) {
			ToastUtil.showToast(getActivity(), response.optString("msg", getString(R.string.app_unknow)));
			return;
		}
		// pagesize is used as the total page count, which onScroll compares against currentPage.
		pageSize = response.optInt("pagesize");
		this.currentPage = currentPage;
		JSONArray knowledgeData = response.optJSONArray("dataArray");

		// Example for page 1 with five entries: entries 0 and 1 fill the header's left and right
		// halves, and entries 2 to 4 become list rows. With one entry, only the left half is
		// filled and the list stays empty.
		if (currentPage == 1) {
			if (knowledgeData.length() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
			knowledgeList.clear();
			// Removing the previous header first keeps repeated refreshes from stacking headers
			// above the list.
			listView.removeHeaderView(headerView);
			headerView = LayoutInflater.from(getActivity()).inflate(R.layout.listhead_knowledge, null);
			listView.addHeaderView(headerView);


			if (knowledgeData.length() >= 1) {
				final JSONObject item = knowledgeData.optJSONObject(0);
				headerView.findViewById(R.id.ll_knowledge_head_left).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getActivity(), KnowledgeListActivity.class);
						intent.putExtra("ID", item.optString("class_id"));
						getActivity().startActivity(intent);
					}
				});

				TextView headTitle = (TextView) headerView.findViewById(R.id.tv_knowledge_head_left_title);
				TextView headHint = (TextView) headerView.findViewById(R.id.tv_knowledge_head_left_hint);
				headTitle.setText(item.optString("classname"));
				headHint.setText(item.optString("summary"));
			}

			if (knowledgeData.length() >= 2) {
				final JSONObject item = knowledgeData.optJSONObject(1);
				headerView.findViewById(R.id.ll_knowledge_head_right).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getActivity(), KnowledgeListActivity.class);
						intent.putExtra("ID", item.optString("class_id"));
						getActivity().startActivity(intent);
					}
				});

				TextView headTitle = (TextView) headerView.findViewById(R.id.tv_knowledge_head_right_title);
				TextView headHint = (TextView) headerView.findViewById(R.id.tv_knowledge_head_right_hint);
				headTitle.setText(item.optString("classname"));
				headHint.setText(item.optString("summary"));
			}

			for (int i = 2; i < knowledgeData.length(); i++) {
				knowledgeList.add(knowledgeData.optJSONObject(i));
			}
		} else {
			for (int i = 0; i < knowledgeData.length(); i++) {
				knowledgeList.add(knowledgeData.optJSONObject(i));
			}
		}

		adapter.notifyDataSetChanged();
	}
}
