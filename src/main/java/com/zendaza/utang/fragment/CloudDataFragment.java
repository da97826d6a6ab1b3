/*
 * Shows a paged, pull-to-refresh list of sensor records fetched with the getSensorIdList action,
 * and opens a record's blood-glucose history chart when it is tapped. loadPage requests one page
 * and showDataList either replaces dataList (page 1) or appends to it. When the server reports
 * failure or the list is empty, showDataList shows an error view through the base class's
 * showError, and DataAdapter renders dataList. loadPage, showDataList and onScroll share
 * currentPage, pageCount and loadFinished to request the next page once the end of the list is
 * visible. A tap fetches that record's data by sensor_id, and openHistoryChart starts
 * HistoryLineChartActivity with the response.
 */
package com.zendaza.utang.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.lorrorix.framework.util.HttpRequest.ApiResult;
import com.lorrorix.framework.util.HttpRequest.HttpCallback;
import com.zendaza.utang.activity.HistoryLineChartActivity;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDataFragment extends BaseDatumFragment implements
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private DataAdapter adapter;
	/**
	 * Rows backing DataAdapter; there is no header, so list position and dataList index are the
	 * same.
	 */
	private JSONArray dataList = new JSONArray();
	private int currentPage;
	private int pageCount;
	private boolean loadFinished;
	/**
	 * Created when a row is opened and stays null until then, which is why showDataList checks it
	 * before dismissing.
	 */
	private ProgressDialog loadingDialog;

	public static CloudDataFragment newInstance() {
		Bundle args = new Bundle();
		CloudDataFragment fragment = new CloudDataFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		createContentView(R.layout.fragment_cloud_data,
				inflater, container, savedInstanceState);
		initViews();
		return getRootView();
	}

	private void initViews() {
		swipeRefreshLayout = (SwipeRefreshLayout) getRootView().findViewById(
				R.id.srl_cloud);
		listView = (ListView) getRootView().findViewById(R.id.lv_cloud_data);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(
				R.color.colorPrimary));
		// The first load is posted so that it runs after the layout is attached and the refresh
		// indicator is drawn.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				loadPage(1);
			}
		});
		adapter = new DataAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onRefresh() {
		loadPage(1);
	}

	/**
	 * Sends the page number as a string; unlike the care list, no user id parameter is added.
	 */
	private void loadPage(final int page) {
		loadFinished = false;
		ApiRequestFactory
				.createBaseRequest(getHostActivity())
				.path("action/jsontwo/bloodglucose.jsp")
				.param("action", "getSensorIdList")
				.param("pages", page + "").execute(new HttpCallback() {
					@Override
					public void onFailure(ApiResult result) {
						result.handleError();
						// Clears the base class's refresh and loading state and shows its
						// network-error view; dataList keeps its previous rows.
						stopRefreshing();
						hideLoading();
						loadFinished = true;
						swipeRefreshLayout.setRefreshing(false);
						showNetworkError();
					}

					@Override
					public void onSuccess(ApiResult result) {
						stopRefreshing();
						hideLoading();
						loadFinished = true;
						swipeRefreshLayout.setRefreshing(false);
						JSONObject json = result.getJson(false);
						showDataList(json, page);
					}
				});
	}

	private void openSensorData(final int position) {
		loadingDialog = DialogHelper.createProgressDialog(getHostActivity(),
				getHostActivity().getString(R.string.clouddatafragment_reload));
		// The row is read before the request, so the callback uses this record even if dataList is
		// replaced while the request is in flight.
		final JSONObject recordItem = dataList.optJSONObject(position);
		ApiRequestFactory
				.createBaseRequest(getHostActivity())
				.path("action/jsontwo/bloodglucose.jsp")
				.param("action", "getBloodGlucoseDataBySensorId")
				.param("sensor_id", recordItem.optString("sensor_id"))
				.execute(new HttpCallback() {
					@Override
					public void onFailure(ApiResult result) {
						loadingDialog.dismiss();
						result.handleError();
					}

					@Override
					public void onSuccess(ApiResult result) {
						JSONObject json = result.getJson(false);
						// create_time is passed as the time argument, but openHistoryChart takes
						// initTime from the row's record_time_tamp instead.
						openHistoryChart(json, position,
								recordItem.optString("create_time"),
								recordItem.optString("sensor_id"),
								recordItem.optString("launcher_id"));
						loadingDialog.dismiss();
					}
				});
	}

	/**
	 * A null response shows the network error. A false "type" toasts the server "msg" and shows it
	 * in the error view. Page 1 resets dataList and later pages append; an empty result shows the
	 * error view with the write_data text and a refresh label.
	 */
	protected void showDataList(JSONObject json, int page) {
		if (json == null) {
			ToastUtil.showToast(getHostActivity(), R.string.app_unknow);
			showNetworkError();
			return;
		}
		if (!json.optBoolean("type")) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			ToastUtil.showToast(getHostActivity(),
					json.optString("msg", getString(R.string.app_unknow)));
			showError(R.mipmap.ic_shuju_gray_180x128,
					json.optString("msg", getString(R.string.app_unknow)),
					getHostActivity().getString(R.string.refresh));
			return;
		}
		pageCount = json.optInt("pagesize");
		currentPage = page;
		JSONArray pageList = json.optJSONArray("jsonarray");
		if (page == 1) {
			dataList = new JSONArray();
		}
		for (int i = 0; i < pageList.length(); i++) {
			dataList.put(pageList.optJSONObject(i));
		}
		if (dataList.length() <= 0) {
			showError(R.mipmap.ic_shuju_gray_180x128, getHostActivity()
							.getString(R.string.write_data),
					getHostActivity().getString(R.string.refresh));
		}
		adapter.notifyDataSetChanged();
	}

	protected void openHistoryChart(final JSONObject json, int position,
			String record_time_tamp, String sensor_id, String launcher_id) {
		if (json == null) {
			return;
		}

		if (!json.optBoolean("type")) {
			loadingDialog.dismiss();
			ToastUtil.showToast(getHostActivity(),
					json.optString("msg", getString(R.string.app_unknow)));
			return;
		}

		JSONArray bgRecordArray = json.optJSONArray("jsonarray");
		JSONArray recordArray = json.optJSONArray("recordArray");
		String reporturi = json.optString("reporthtml");
		JSONArray referencearray = json.optJSONArray("referencearray");
		if (recordArray == null) {
			recordArray = new JSONArray();
		}
		// Reads record_time_tamp (seconds) from dataList at position and converts it to
		// milliseconds: 1600000000 becomes 1600000000000.
		long initTime = (dataList.optJSONObject(position)
				.optLong("record_time_tamp") * 1000L);

		JSONObject bgTargetJson = json.optJSONObject("bgTarget");

		// The chart always receives the default limits from AppropriateLimits.createDefault under
		// ARG_BG_APPROPRIATE_LIMITS.
		AppropriateLimits bgCondition = AppropriateLimits.createDefault();

		if (!bgRecordArray.toString().equals("")) {
			Intent intent = new Intent(getHostActivity(),
					HistoryLineChartActivity.class);
			intent.putExtra("recordArray", recordArray.toString());
			intent.putExtra("device_id", launcher_id);
			intent.putExtra("sensorID", sensor_id);
			intent.putExtra("JsonArray", bgRecordArray.toString());
			intent.putExtra("initTime", initTime);
			intent.putExtra("isCLoudData", true);
			intent.putExtra("reporthtml", reporturi);
			intent.putExtra("referencearray", new JSONArray().toString());
			intent.putExtra("ARG_BG_APPROPRIATE_LIMITS", bgCondition);
			getHostActivity().startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The next page is requested only when the last row is visible, no load is running, and
		// currentPage is below pageCount.
		if (loadFinished && currentPage < pageCount
				&& firstVisibleItem + visibleItemCount == totalItemCount) {
			loadPage(currentPage + 1);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	static class DataViewHolder {
		TextView nameView;
		TextView timeView;
		TextView sensorIdView;
	}

	class DataAdapter extends BaseAdapter {

		public JSONObject getDataItem(int position) {
			return dataList.optJSONObject(position);
		}

		@Override
		public int getCount() {
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			return getDataItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataViewHolder holder = null;
			if (convertView == null) {
				convertView = getHostActivity()
						.getLayoutInflater()
						.inflate(R.layout.listitem_cloud_data, parent, false);
				holder = new DataViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.sensorIdView = (TextView) convertView
						.findViewById(R.id.tv_sensor_id);
				convertView.setTag(holder);
			} else {
				holder = (DataViewHolder) convertView.getTag();
			}
			JSONObject item = dataList.optJSONObject(position);
			// The "%s" format returns the name text unchanged, and a missing name gives "". Either
			// branch shows that text and hides the sensor ID view.
			String nameStr = String.format(Locale.getDefault(), "%s",
					item.optString("name", ""));
			if (nameStr != null && !nameStr.isEmpty()) {
				holder.nameView.setText(nameStr);
				holder.sensorIdView.setVisibility(View.GONE);
			} else {
				holder.sensorIdView.setVisibility(View.GONE);
				holder.nameView.setText(nameStr);
			}
			// A missing record_time_tamp reads as 0 and is shown as the epoch date, not as a
			// placeholder.
			long time = item.optLong("record_time_tamp");
			holder.timeView
					.setText(DateFormats.dateTimeFormat.format(new Date(time * 1000L)));
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no header, the tapped position is passed through as the dataList index.
		openSensorData(position);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
