/*
 * Shows a paged, pull-to-refresh list of care entries that the care.jsp endpoint returns for the
 * signed-in user. From this list the user can add an entry by scanning a code or typing a sensor
 * ID, delete one by long-pressing it, or open an entry's blood-glucose history chart. loadPage
 * fetches one page and passes the JSON to showCareList, which replaces careList for page 1 and
 * appends to it otherwise. CareAdapter renders careList below a header row that holds the add
 * controls. loadPage, showCareList and onScroll share currentPage, pageCount and loadFinished to
 * fetch further pages when the end of the list comes into view, and adding, deleting or a local
 * "CloudCareFragment" broadcast each reload page 1.
 */
package com.zendaza.utang.fragment;

import algorithm.Algorithm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest.ApiResult;
import com.lorrorix.framework.util.HttpRequest.HttpCallback;
import com.zendaza.utang.activity.HistoryLineChartActivity;
import com.zendaza.utang.activity.MipcaCaptureActivity;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudCareFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private RelativeLayout emptyView;
	private CareAdapter adapter;
	/**
	 * Rows backing CareAdapter; because the header takes list position 0, careList index i is
	 * shown at list position i + 1.
	 */
	private JSONArray careList = new JSONArray();
	/**
	 * Last page merged into careList, set only after a successful response.
	 */
	private int currentPage;
	/**
	 * Total page count taken from the server's "pagesize" field; onScroll stops paging once
	 * currentPage reaches it.
	 */
	private int pageCount;
	/**
	 * False while a page request is in flight, so onScroll cannot start a second request for the
	 * same page.
	 */
	private boolean loadFinished;
	private CareReceiver receiver;
	private LinearLayout headerView;
	private EditText deviceIdEdit;
	/**
	 * Posts showKeyboardTask after the add dialog opens.
	 */
	private Handler handler = new Handler();
	private ProgressDialog loadingDialog;
	/**
	 * Shared by deleteCare and addCareBySensorId; each call overwrites the field, and the
	 * callbacks dismiss whichever dialog it refers to at that moment.
	 */
	private ProgressDialog deleteDialog;

	public static CloudCareFragment newInstance() {
		Bundle args = new Bundle();
		CloudCareFragment fragment = new CloudCareFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_cloud_care,
				container, false);
		setRootView(rootView);
		// initViews looks up views through getRootView, so it must run after setRootView.
		initViews();
		return getRootView();
	}

	// Registers the receiver that reloads the first page.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		receiver = new CareReceiver();
		// Any local broadcast whose action is "CloudCareFragment" reloads page 1; onDestroyView
		// removes this registration.
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(
				receiver, new IntentFilter("CloudCareFragment"));
	}

	class CareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Page 1 makes showCareList discard the current rows rather than append to them.
			loadPage(1);
		}
	}

	private void initViews() {
		swipeRefreshLayout = (SwipeRefreshLayout) getRootView().findViewById(
				R.id.srl_cloud);
		listView = (ListView) getRootView().findViewById(R.id.lv_cloud_data);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(getHostActivity()
				.getResources().getColor(R.color.colorPrimary));
		// Posting defers the first load until the layout is attached, so the refresh indicator set
		// here is drawn.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				loadPage(1);
			}
		});
		adapter = new CareAdapter();
		// The header is inflated without a parent and holds the scan button, the manual-add button
		// and the device ID field.
		headerView = (LinearLayout) getHostActivity().getLayoutInflater()
				.inflate(R.layout.listhead_cloud_care, null);
		LinearLayout ll_qr_code = (LinearLayout) headerView
				.findViewById(R.id.ll_qr_code);
		ll_qr_code.setOnClickListener(this);
		headerView.findViewById(R.id.ll_bind_user).setOnClickListener(this);
		// The header is added before setAdapter, which older platform versions require.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		emptyView = (RelativeLayout) getRootView().findViewById(R.id.rl_empty);
		deviceIdEdit = (EditText) headerView.findViewById(R.id.et_device_id);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_qr_code:
			Intent intent = new Intent(getHostActivity(),
					MipcaCaptureActivity.class);
			// Marks the scan as a care addition for MipcaCaptureActivity.
			intent.putExtra("extra_is_care", true);
			getHostActivity().startActivity(intent);
			break;
		case R.id.ll_bind_user:
			showAddDialog();
			break;
		}
	}

	/**
	 * Opens an input dialog; OK trims and upper-cases the text, so " ab12 " becomes "AB12" and is
	 * passed to addCareBySensorId, while blank input is ignored.
	 */
	private void showAddDialog() {
		final EditText editText = new EditText(getHostActivity());
		AlertDialog.Builder inputDialog = new AlertDialog.Builder(
				getHostActivity());
		inputDialog.setCancelable(true);
		inputDialog.setTitle(getHostActivity().getString(
				R.string.care_manual_add));
		inputDialog.setView(editText);
		inputDialog.setPositiveButton(R.string.app_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sensorId = editText.getText().toString().trim();
						if (!sensorId.equals("")) {
							addCareBySensorId(sensorId.toUpperCase());
						}
					}
				});
		inputDialog.setNegativeButton(R.string.app_cancel, null);
		inputDialog.create().show();
		// The 200 ms delay lets the dialog appear before the soft keyboard is toggled.
		handler.postDelayed(showKeyboardTask, 200);
	}

	private Runnable showKeyboardTask = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getHostActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state, so the keyboard hides instead if it is
			// already visible.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	/**
	 * Sends delCareById for the given id; on success it shows a toast and reloads page 1, and on
	 * failure it shows a toast and leaves the list unchanged.
	 */
	private void deleteCare(String careId) {
		deleteDialog = DialogHelper.createProgressDialog(getHostActivity(),
				R.string.bgdetails1realfragment_text1);
		ApiRequestFactory.createBaseRequest(getHostActivity()).path(
				"action/jsontwo/care.jsp")
				.param("action", "delCareById")
				.param("id", careId).execute(new HttpCallback() {
					@Override
					public void onFailure(ApiResult result) {
						ToastUtil.showToast(getHostActivity(),
								R.string.app_save_failure);
						deleteDialog.dismiss();
					}

					@Override
					public void onSuccess(ApiResult result) {
						ToastUtil.showToast(getHostActivity(),
								R.string.app_save_successful);
						onRefresh();
						deleteDialog.dismiss();
					}
				});
	}

	@Override
	public void onRefresh() {
		loadPage(1);
	}

	/**
	 * Requests one page of the user's care list; page 1 is the first page.
	 */
	private void loadPage(final int page) {
		UserProfile userProfile = getAppContext().getUserStore();
		// Cleared before the request and set again in both callbacks, so onScroll pauses until
		// this page's request ends.
		loadFinished = false;
		ApiRequestFactory.createBaseRequest(getHostActivity()).path(
				"action/jsontwo/care.jsp")
				.param("action", "getCareSensorIdList")
				.param("userid", userProfile.getUid())
				.param("pages", page).execute(new HttpCallback() {
					@Override
					public void onFailure(ApiResult result) {
						// On failure careList, currentPage and pageCount keep their previous
						// values.
						result.handleError();
						swipeRefreshLayout.setRefreshing(false);
						loadFinished = true;
					}

					@Override
					public void onSuccess(ApiResult result) {
						loadFinished = true;
						swipeRefreshLayout.setRefreshing(false);
						JSONObject json = result.getJson(false);
						showCareList(json, page);
					}
				});
	}

	/**
	 * Merges one response page into careList. A null response or a false "type" shows a toast and
	 * leaves the list untouched; otherwise page 1 replaces the rows and later pages append, so 10
	 * rows on page 1 plus 5 on page 2 gives 15. The empty view is shown only while careList has no
	 * rows.
	 */
	protected void showCareList(JSONObject json, int page) {
		if (json == null) {
			ToastUtil.showToast(getHostActivity(), R.string.app_unknow);
			return;
		}
		if (!json.optBoolean("type")) {
			ToastUtil.showToast(getHostActivity(), R.string.app_unknow);
			return;
		}
		pageCount = json.optInt("pagesize");
		currentPage = page;
		JSONArray pageList = json.optJSONArray("jsonarray");
		if (page == 1) {
			careList = new JSONArray();
		}
		for (int i = 0; i < pageList.length(); i++) {
			careList.put(pageList.optJSONObject(i));
		}
		emptyView
				.setVisibility(careList.length() > 0 ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends the result of Algorithm.decrypt on the upper-cased ID with the user's id. On success
	 * it reloads page 1 and toasts the server's "msg", or the unknown-error text when "msg" is
	 * absent.
	 */
	private void addCareBySensorId(final String sensorId) {
		deleteDialog = DialogHelper.createProgressDialog(getHostActivity(),
				R.string.bgdetails1realfragment_text1);
		UserProfile userProfile = getAppContext().getUserStore();
		ApiRequestFactory.createBaseRequest(getHostActivity()).path(
				"action/jsontwo/care.jsp")
				.param("action", "addCarePatientBySensorId")
				.param("userid", userProfile.getUid())
				.param("sensorId", Algorithm.decrypt(sensorId))
				.execute(new HttpCallback() {
					@Override
					public void onFailure(ApiResult result) {
						deleteDialog.dismiss();
						result.handleError();
					}

					@Override
					public void onSuccess(ApiResult result) {
						JSONObject json = result.getJson(false);
						deleteDialog.dismiss();
						onRefresh();
						String msg = json.optString("msg",
								getString(R.string.app_unknow));
						ToastUtil.showToast(getHostActivity(), msg);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header row, which has no entry behind it.
		if (position == 0) {
			return;
		}
		// Subtracts the header count to get the careList index; with one header, tapping position
		// 3 opens careList[2].
		openSensorData(position - listView.getHeaderViewsCount());
	}

	/**
	 * Fetches the glucose data for the entry's sensor_id and hands it to openHistoryChart with the
	 * entry's record_time_tamp and an empty device id.
	 */
	private void openSensorData(final int position) {
		loadingDialog = DialogHelper.createProgressDialog(getHostActivity(),
				getHostActivity().getString(R.string.clouddatafragment_reload));
		final JSONObject careItem = careList.optJSONObject(position);
		ApiRequestFactory
				.createBaseRequest(getHostActivity())
				.path("action/jsontwo/bloodglucose.jsp")
				.param("action", "getBloodGlucoseDataBySensorId")
				.param("sensor_id", careItem.optString("sensor_id"))
				.execute(new HttpCallback() {
					@Override
					public void onFailure(ApiResult result) {
						result.handleError();
						loadingDialog.dismiss();
					}

					@Override
					public void onSuccess(ApiResult result) {
						JSONObject json = result.getJson(false);
						openHistoryChart(json, position,
								String.valueOf(careItem.optLong("record_time_tamp")),
								careItem.optString("sensor_id"), "");
						loadingDialog.dismiss();
					}
				});
	}

	/**
	 * Starts HistoryLineChartActivity with the fetched arrays. A null response returns silently,
	 * and a false "type" dismisses the loading dialog and toasts the server message.
	 * record_time_tamp is in seconds and is multiplied by 1000, so "1500000000" becomes
	 * 1500000000000 ms for initTime.
	 */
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
			// A missing recordArray is sent as an empty array, so the chart always receives a JSON
			// array string.
			recordArray = new JSONArray();
		}
		long initTime = (Long.parseLong(record_time_tamp) * 1000L);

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
			getHostActivity().startActivity(intent);
		}
	}

	/**
	 * Caches a row's three text views in the row's tag so recycled rows skip findViewById.
	 */
	static class CareViewHolder {
		TextView nameView;
		TextView timeView;
		TextView contentView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The next page loads only when no request is running, pages remain, and the last row is
		// visible. For example, with currentPage 2 and pageCount 3, first 10 plus 6 visible equals
		// a total of 16 and page 3 is requested. totalItemCount includes the header.
		if (loadFinished && currentPage < pageCount
				&& firstVisibleItem + visibleItemCount == totalItemCount) {
			loadPage(currentPage + 1);
		}
	}

	/**
	 * Adapter positions index careList directly; ListView itself offsets them past the header.
	 */
	class CareAdapter extends BaseAdapter {

		public JSONObject getCareItem(int position) {
			return careList.optJSONObject(position);
		}

		@Override
		public int getCount() {
			return careList.length();
		}

		@Override
		public Object getItem(int position) {
			return getCareItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CareViewHolder holder = null;
			if (convertView == null) {
				convertView = getHostActivity().getLayoutInflater().inflate(
						R.layout.listitem_cloud_care, parent, false);
				holder = new CareViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.tv_content);
				convertView.setTag(holder);

			} else {
				holder = (CareViewHolder) convertView.getTag();
			}
			JSONObject item = careList.optJSONObject(position);
			holder.nameView.setText(item.optString("name", ""));

			// The no-data text shows only for entries without a sensor_id; a recycled row clears it.
			if (item.optString("sensor_id", "").equals("")) {
				holder.contentView.setText(R.string.no_data);
			} else {
				holder.contentView.setText("");
			}

			// The timestamp is in seconds; a missing value or 0 shows the no-data text and returns
			// before any formatting.
			long time = item.optLong("record_time_tamp", 0) * 1000L;
			if (time == 0) {
				holder.timeView.setText(R.string.no_data);
				return convertView;
			}

			// A new formatter is built per row, using the device's default locale and time zone.
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date(time);
			holder.timeView.setText(format.format(date));
			return convertView;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Row 0 is the header, which holds no entry to delete.
		if (position == 0) {
			return false;
		}
		// Deleting takes two dialogs: a one-item menu, then a confirmation that calls deleteCare.
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
		String[] items = { getHostActivity().getResources().getString(
				R.string.app_delete) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						getHostActivity());
				builder1.setMessage(
						getHostActivity().getResources().getString(
								R.string.cloud_care_delete_text))
						.setPositiveButton(R.string.app_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// position - 1 turns the list position into a careList
										// index because of the single header row.
										deleteCare(careList
												.optJSONObject(position - 1)
												.optString("id"));
										dialogInterface.dismiss();
									}
								})
						.setNegativeButton(R.string.app_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								});
				builder1.create().show();
			}
		});
		builder.create().show();
		return true;
	}

	// Unregisters the reload receiver.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(
				receiver);
	}
}
