/*
 * Lists the user's wearers, fetched from a server, in a pull-to-refresh ListView and opens the
 * edit screen to add or change one. loadWearers sends a getPatientList request for the stored user
 * id. Its callback stops the refresh spinner, shows or hides the empty/reload view and passes the
 * JSON to showWearers. showWearers replaces or extends the shared wearers array and notifies
 * WearerListAdapter. The sensor id, launcher id and FromType from the arguments decide which ids
 * are passed on when a row or the add button is tapped. Loads start from the post in initViews, a
 * swipe refresh, the reload text and each onResume.
 */
package com.zendaza.utang.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.activity.WearerActivity;
import com.zendaza.utang.activity.WearerEditActivity;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WearerListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String ARG_SENSOR_ID = "ARG_SENSOR_ID";
    private static final String ARG_LAUNCHER_ID = "ARG_LAUNCHER_ID";
    private static final String From_Type = "From_Type";

    private NestedScrollView emptyView;
    private ListView wearerList;
    private WearerListAdapter wearerAdapter;
    private int lastPage;
    /**
     * False while a request is in flight; set to true by either callback once the response
     * arrives.
     */
    private boolean requestDone;
    /**
     * Rows shown by the adapter. It is swapped for a new array on page 1 and extended on any other
     * page.
     */
    private JSONArray wearers = new JSONArray();
    private ProgressDialog progressDialog;
    /**
     * Both become "" when the argument is absent, which onItemClick checks with TextUtils.isEmpty.
     */
    private String sensorId, launcherId;
    private WearerActivity.FromType fromType;
    private SwipeRefreshLayout refreshLayout;

    public WearerListFragment() {
    }

    /**
     * @return A new instance of fragment WearerListFragment.
     */
    public static WearerListFragment newInstance(String sensorId, String launcherId, WearerActivity.FromType fromType) {
        WearerListFragment fragment = new WearerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SENSOR_ID, sensorId);
        bundle.putString(ARG_LAUNCHER_ID, launcherId);
        bundle.putSerializable(From_Type, fromType);
        fragment.setArguments(bundle);
        return fragment;
    }


    private void initViews() {
        emptyView = (NestedScrollView) getRootView().findViewById(R.id.nested_empty);
        getRootView().findViewById(R.id.tv_empty_or_reload).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) getRootView().findViewById(R.id.srl_wearer);
        wearerList = (ListView) getRootView().findViewById(R.id.lv_wearer_data);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Posted to the layout's message queue, so the spinner is switched on once the view is
        // attached. The first page is requested in the same step.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadWearers(1);
            }
        });

        wearerAdapter = new WearerListAdapter();
        wearerList.setAdapter(wearerAdapter);

        wearerList.setOnScrollListener(this);
        wearerList.setOnItemClickListener(this);

        getRootView().findViewById(R.id.tv_add).setOnClickListener(this);
    }

    private void loadWearers(final int page) {
        UserProfile profile = getAppContext().getUserStore();
        requestDone = false;
        // Requires a stored UserProfile, since its uid is sent as the userid parameter.
        ApiRequestFactory.createBaseRequest(getHostActivity())
                .path("action/jsontwo/patient.jsp")
                .param("action", "getPatientList")
                .param("userid", profile.getUid())

                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        // On failure the spinner stops and the empty/reload view is shown. The
                        // current rows are left as they are.
                        requestDone = true;
                        refreshLayout.setRefreshing(false);
                        emptyView.setVisibility(View.VISIBLE);
                        result.getJson(true);
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                        emptyView.setVisibility(View.GONE);
                        requestDone = true;
                        refreshLayout.setRefreshing(false);
                        // page is final so this callback can pass it on. That tells showWearers
                        // whether to replace or append.
                        showWearers(result.getJson(false), page);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootView(inflater.inflate(R.layout.fragment_wearer, container, false));
        initViews();
        return getRootView();
    }

    /**
     * Has three outcomes. Null data shows the generic app_unknow toast. A false "type" shows the
     * server's "msg", or app_unknow when it is absent. Otherwise the rows in "data" are added to
     * the list. When "type" is true, the "data" array must be present.
     */
    protected void showWearers(JSONObject data, int page) {
        if (null == data) {
            ToastUtil.showToast(getHostActivity(), R.string.app_unknow);
        } else {
            if (!data.optBoolean("type")) {
                // Closes the progress dialog only when one has been set.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.showToast(getHostActivity(), data.optString("msg", getString(R.string.app_unknow)));
            } else {

                lastPage = page;
                JSONArray array = data.optJSONArray("data");
                // Page 1 starts from an empty array. For example, two page-1 loads that each
                // return 3 rows leave 3 rows, not 6; a page-2 load of 3 rows after that would give
                // 6.
                if (page == 1) {
                    wearers = new JSONArray();
                }
                for (int i = 0; i < array.length(); i++) {
                    wearers.put(array.optJSONObject(i));
                }
                wearerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        loadWearers(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorId = getArguments().getString(ARG_SENSOR_ID, "");
        launcherId = getArguments().getString(ARG_LAUNCHER_ID, "");
        fromType = (WearerActivity.FromType) getArguments().getSerializable(From_Type);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_add:
                // From the manage screen, the add form gets empty sensor and launcher ids. From
                // anywhere else it gets this fragment's ids. Both pass "0" as the patient id of a
                // new wearer.
                if (fromType == WearerActivity.FromType.FROM_MANAGE) {
                    WearerEditActivity.start(getHostActivity(), "0", "", "", fromType, WearerActivity.EditType.ADD);
                } else
                    WearerEditActivity.start(getHostActivity(), "0", sensorId, launcherId, fromType, WearerActivity.EditType.ADD);
                break;

            // Tapping the empty/reload text asks for page 1 again.
            case R.id.tv_empty_or_reload:
                loadWearers(1);
                break;
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes wearers directly, and a missing patientId becomes "". With a
        // sensor id, the ids are read again from the arguments, which are non-empty on this path.
        // Without one, empty ids are sent.
        if (!TextUtils.isEmpty(sensorId)) {
            WearerEditActivity.start(getHostActivity(), wearers.optJSONObject(position).optString("patientId", ""),
                    getArguments().getString(ARG_SENSOR_ID),
                    getArguments().getString(ARG_LAUNCHER_ID),
                    fromType, WearerActivity.EditType.MANAGE_EDIT);
        } else {
            WearerEditActivity.start(getHostActivity(), wearers.optJSONObject(position).optString("patientId", ""),
                    "",
                    "",
                    fromType, WearerActivity.EditType.MANAGE_EDIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page 1 whenever onResume runs, in addition to the first load posted in initViews.
        loadWearers(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Reads the fragment's wearers field on every call, so the new array made in showWearers is
     * used after notifyDataSetChanged.
     */
    class WearerListAdapter extends BaseAdapter {
        public JSONObject getWearer(int i) {
            return wearers.optJSONObject(i);
        }

        public WearerListAdapter() {
        }

        @Override
        public int getCount() {
            return wearers.length();
        }

        @Override
        public Object getItem(int i) {
            return getWearer(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            WearerViewHolder holder;
            if (null == convertView) {
                LayoutInflater inflater = getHostActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_wearer_data, viewGroup, false);
                holder = new WearerViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.ageText = (TextView) convertView.findViewById(R.id.tv_age);
                holder.phoneText = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.defaultText = (TextView) convertView.findViewById(R.id.tv_default);
                holder.bgLayout = (LinearLayout) convertView.findViewById(R.id.ll_bg);

                convertView.setTag(holder);
            } else {
                holder = (WearerViewHolder) convertView.getTag();
            }

            // Missing fields show as empty text. The phone number is prefixed with ":" and the age
            // is followed by the wearer_edit_age string.
            JSONObject wearer = wearers.optJSONObject(i);
            holder.nameText.setText(wearer.optString("name", ""));
            holder.phoneText.setText(":" + wearer.optString("mobile", ""));
            holder.ageText.setText(wearer.optString("age", "") + getString(R.string.wearer_edit_age));
            // A sex of 1 (male, as the edit form saves it), or a missing value, shows ic_nan with the
            // normal background. Any other value shows ic_nv with the pressed background.
            if (wearer.optInt("sex", 1) == 1) {
                holder.sexIcon.setImageResource(R.mipmap.ic_nan);
                holder.bgLayout.setBackgroundResource(R.drawable.button_huangse_normal);
            } else {
                holder.sexIcon.setImageResource(R.mipmap.ic_nv);
                holder.bgLayout.setBackgroundResource(R.drawable.button_huangse_pressed);
            }
            // Only an isDefault of 1 shows the default label. Both branches set the visibility, so
            // a recycled row drops the label from the row it showed before.
            if (wearer.optInt("isDefault", 0) == 1) {
                holder.defaultText.setVisibility(View.VISIBLE);
            } else {
                holder.defaultText.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    static class WearerViewHolder {
        TextView nameText, ageText, phoneText, defaultText;
        ImageView sexIcon;
        LinearLayout bgLayout;
    }

}
