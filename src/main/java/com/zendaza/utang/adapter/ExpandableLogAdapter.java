/*
 * Feeds an expandable list of sensors grouped by device. groups is a list of maps whose NAME entry
 * keys into the children map, and each child map carries a SensorInfo under DATA. Group rows show
 * the name and whether the app's Bluetooth manager is connected to that device. Child rows show
 * the sensor's note and latest time and wire buttons to the reference, chart, records and details
 * screens. Details go through openDetails: for a sensor without a note, it first asks the server
 * whether patient info exists, then opens BGDetailsActivity or WearerActivity.
 */
package com.zendaza.utang.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.activity.BGDetailsActivity;
import com.zendaza.utang.activity.RecordMenuActivity;
import com.zendaza.utang.activity.ReferenceListActivity;
import com.zendaza.utang.activity.WearerActivity;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.HistoryChartIntentFactory;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ExpandableLogAdapter extends BaseExpandableListAdapter {

    /**
     * Taken from the activity's application; its Bluetooth manager decides the connected-state
     * styling of both row types.
     */
    private final AppContext app;
    private Activity activity;
    /**
     * Holds each group's child list under that group's NAME. Every group in groups needs a key
     * here, or the lookups below throw NullPointerException.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> groupChildren = new HashMap();
    private ArrayList<HashMap<String, Object>> groups = new ArrayList();

    public ExpandableLogAdapter(Activity context, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> children){
        activity = context;
        this.groups = groups;
        this.groupChildren = children;
        app = (AppContext) context.getApplication();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which is why they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group's NAME, then its child list, then the child map at that index.
        return this.groupChildren.get(this.groups.get(groupPosition).get("NAME")).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildViewHolder holder;
        // Rows are recycled through a holder kept in the view tag, so findViewById runs only when
        // a row is first inflated.
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.listitem_main_data_child, viewGroup, false);
            holder = new ChildViewHolder();
            holder.rootView = (LinearLayout) view.findViewById(R.id.listitem_main_data_child_root);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            holder.referenceView = (TextView) view.findViewById(R.id.tv_reference);
            holder.curvesView = (TextView) view.findViewById(R.id.tv_dynamic_curves);
            holder.recordsView = (TextView) view.findViewById(R.id.tv_records);
            holder.detailsView = (TextView) view.findViewById(R.id.tv_details);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }
        final SensorInfo sensor = (SensorInfo) groupChildren.get(groups.get(groupPosition).get("NAME")).get(childPosition).get("DATA");
        String note = sensor.getNote();
        // A sensor with an empty or null note shows the add-note label instead.
        if (TextUtils.isEmpty(note))
            note = activity.getString(R.string.wearer_edit_btn_add);

        holder.nameView.setText(note);

        long time = 0;

        // Short-circuit evaluation means the database lookup runs only when resolveTimestamp is at
        // least 100000. The time shows only if that lookup also returns a positive value. A
        // resolveTimestamp of 50000 leaves the field blank with no lookup.
        if(sensor.resolveTimestamp(app) >= 100000 && (time=LogRecordHelper.getLatestType6Time(app, sensor.getSensorId())) > 0) {
            Date datetime = new Date(time);
            String timeStr = DateFormats.monthDayTimeFormat.format(datetime);
            holder.timeView.setText(timeStr);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous sensor's time.
            holder.timeView.setText("");
        }
        // Listeners are set on every bind, replacing those of whatever sensor the recycled row
        // last showed.
        holder.referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 for a sensor without a note, 1 for one with a note.
                if(TextUtils.isEmpty(sensor.getNote())){
                    ReferenceListActivity.Companion.launchSensor(activity, sensor.getSensorId(), 0);
                } else {
                    ReferenceListActivity.Companion.launchSensor(activity, sensor.getSensorId(), 1);
                }

            }
        });
        holder.curvesView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = HistoryChartIntentFactory.buildHistoryIntent(activity, sensor);
                activity.startActivity(intent);
            }
        });
        holder.recordsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordMenuActivity.start(activity, sensor);
            }
        });

        // Highlights the row whose sensor id matches the active manager's device serial. Every
        // other row gets the normal pressed background, which also undoes a highlight left on a
        // recycled row.
        if (app.getBleManager().isActive() && sensor.getSensorId().equals(app.getBleManager().getDeviceSerial())){
            holder.rootView.setBackgroundColor(Color.parseColor("#def3fc"));
        } else {
            holder.rootView.setBackgroundResource(R.drawable.normal_press_white);
        }

        holder.detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The details button passes true and the whole row passes false; openDetails turns
                // these into modes -1 and 2 for BGDetailsActivity.
                openDetails(sensor, true);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDetails(sensor, false);
            }
        });

        return view;
    }

    /**
     * With a note, the details screen opens at once; without one, the server decides. On every
     * path that opens BGDetailsActivity, fromDetails true maps to -1 and false maps to 2.
     */
    private void openDetails(final SensorInfo sensor, final boolean fromDetails){
        if(TextUtils.isEmpty(sensor.getNote())){
            // Dismissed in both callbacks before any screen opens.
            final ProgressDialog dialog  = DialogHelper.createProgressDialog(activity, activity.getString(R.string.please_wait_while_the));
            ApiRequestFactory.createBaseRequest(activity)
                    .path("action/jsontwo/patient.jsp")
                    .param("action", "judgePatientInfoExistBySensorId")
                    .param("sensorId", sensor.getSensorId())
                    .execute(new HttpRequest.HttpCallback() {
                        @Override
                        public void onSuccess(HttpRequest.ApiResult result) {
                            // A success reply opens details whatever its content.
                            result.getContent(false);
                            dialog.dismiss();
                            if(!fromDetails) {
                                BGDetailsActivity.start(activity, sensor, 2);
                            } else {
                                BGDetailsActivity.start(activity, sensor, -1);
                            }
                        }

                        @Override
                        public void onFailure(HttpRequest.ApiResult result) {
                            dialog.dismiss();
                            // A failure result still opens details when its JSON has isExist true.
                            // Otherwise WearerActivity opens from the main screen. Without a reply
                            // (no network) the error is shown and nothing opens.
                            if(result.getJson(true) == null) return;
                            // optBoolean yields false when isExist is absent, which leads to
                            // WearerActivity.
                            if(result.getJson(false).optBoolean("isExist")){
                                if(!fromDetails) {
                                    BGDetailsActivity.start(activity, sensor, 2);
                                } else {
                                    BGDetailsActivity.start(activity, sensor, -1);
                                }
                            } else {
                                // not exist
                                WearerActivity.start(activity, sensor.getSensorId(), sensor.getLauncherId(), WearerActivity.FromType.FROM_MAIN);
                            }
                        }
                    });
        } else {
            if(!fromDetails) {
                BGDetailsActivity.start(activity, sensor, 2);
            } else {
                BGDetailsActivity.start(activity, sensor, -1);
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groupChildren.get(this.groups.get(groupPosition).get("NAME")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's child list, not its map from groups.
        return this.groupChildren.get(this.groups.get(groupPosition).get("NAME"));
    }

    @Override
    public int getGroupCount() {
        // Counts entries in the children map, so groups and the map must stay the same size. An
        // extra groups entry would never be shown, and an extra map key would make getGroupView
        // index past the end of groups.
        return this.groupChildren.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewHolder holder;
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.listitem_main_data_group, viewGroup, false);
            holder = new GroupViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_name); //mainleftpageadapter_text1
            holder.connectView = (TextView) view.findViewById(R.id.tv_group_connect);
            holder.stateView = (TextView) view.findViewById(R.id.tv_state);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        HashMap map = groups.get(groupPosition);

        // The NAME is shown upper-cased after a fixed label, but the match below uses it as
        // stored.
        holder.nameView.setText(activity.getString(R.string.mainleftpageadapter_text1) + map.get("NAME").toString().toUpperCase());
        // Each group map supplies its own click listener under OnClickListener; a missing entry
        // sets null and clears the old listener.
        holder.connectView.setOnClickListener((View.OnClickListener) map.get("OnClickListener"));
        // Connected only when the manager is active and its trimmed device id equals the trimmed
        // NAME. The match is case-sensitive: NAME "ABC12" matches " ABC12 " but not "abc12",
        // though both display as ABC12.
        if (this.app.getBleManager().isActive() && this.app.getBleManager().getDeviceId() != null && this.app.getBleManager().getDeviceId().trim().equals(map.get("NAME").toString().trim())) {
            holder.stateView.setText(R.string.device_connect);
            holder.stateView.setTextColor(Color.GREEN);
            holder.connectView.setText(R.string.mainleftpageadapter_text2);
            holder.connectView.setTextColor(Color.parseColor("#ff3300"));
            holder.connectView.setBackgroundResource(R.drawable.btn_experience_red_bg);
        } else {
            // Each branch sets every styled property, so a recycled row never keeps the other
            // state's text or colours.
            holder.connectView.setText(R.string.mainleftpageadapter_text3);
            holder.stateView.setText(R.string.device_unconnect);
            holder.stateView.setTextColor(Color.RED);
            holder.connectView.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            holder.connectView.setBackgroundResource(R.drawable.btn_experience_bg);
        }

        return view;
    }

    /**
     * Holder cached in a child row's tag so binding skips findViewById.
     */
    static class ChildViewHolder {
        LinearLayout rootView;
        TextView nameView;
        TextView timeView;
        TextView referenceView;
        TextView curvesView;
        TextView recordsView;
        TextView detailsView;
    }

    static class GroupViewHolder {
        TextView nameView;
        TextView connectView;
        TextView stateView;
    }

}
