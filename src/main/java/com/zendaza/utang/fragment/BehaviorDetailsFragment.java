/*
 * Lists a sensor's non-glucose user records (every record whose type is not 11) and lets the user
 * open, add or delete them. A background thread reads the records from the local database and
 * turns each into a map holding a display time, formatted text, photo URL, type icon and the
 * record itself. That list is then swapped into the shared records list on the UI thread, which
 * RecordAdapter renders. Tapping a row opens the editor for its type, tapping the behavior icon
 * shows the add popup, and a long press asks before deleting through GlucoseRecordSync and
 * reloading. The type-11 delete path also reruns the glucose calculation and broadcasts
 * "BGDetails2", which this fragment's own receiver turns into a reload of the host's records tab.
 */
package com.zendaza.utang.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.jalmenex.monitor.app.core.calc.GlucoseCalculator;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.telvitia.sdk.ble.core.listener.PairListener;
import com.d.a.a.a.sensordb.UserRecordDbUtils;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.activity.BGDetailsActivity;
import com.zendaza.utang.activity.RecordBloodpressureActivity;
import com.zendaza.utang.activity.RecordDiabetesActivity;
import com.zendaza.utang.activity.RecordDietActivity;
import com.zendaza.utang.activity.RecordInsulinActivity;
import com.zendaza.utang.activity.RecordSleepActivity;
import com.zendaza.utang.activity.RecordSpecialActivity;
import com.zendaza.utang.activity.RecordSportActivity;
import com.zendaza.utang.chart.ActivityDialogHandler;
import com.zendaza.utang.chart.BehaviorAddPopup;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.GlucoseRecordSync;
import com.zendaza.utang.util.VibrateUtil;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the behavior icon itself; row clicks are wired separately in
 * RecordAdapter.bindItem.
 */
public class BehaviorDetailsFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private SensorInfo sensorInfo;
    private ImageView behaviorIcon;
    private BehaviorAddPopup popupMenu;
    /**
     * Backing list read by RecordAdapter; it is only cleared and refilled inside the runnable that
     * loadRecords posts to the UI thread, so the adapter never sees a half-built list.
     */
    private ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();
    private RecordAdapter adapter;
    private RefreshReceiver refreshReceiver;

    /**
     * Stores sensorInfo under "DATA", the key onCreateView reads back, so the fragment must be
     * built through this method for getArguments() to hold the sensor.
     */
    public static BehaviorDetailsFragment newInstance(SensorInfo sensorInfo) {
        Bundle args = new Bundle();
        args.putSerializable("DATA", sensorInfo);
        BehaviorDetailsFragment fragment = new BehaviorDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        sensorInfo = (SensorInfo) getArguments().getSerializable("DATA");
        View view = inflater.inflate(R.layout.fragment_details_2, container, false);
        setRootView(view);
        initViews();


        // Runs after initViews because its UI-thread step uses emptyLayout and adapter, which
        // initViews sets up.
        loadRecords();


        return getRootView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listens for "BGDetails2", which deleteRecord sends; the receiver is unregistered in onDestroyView.
        refreshReceiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(refreshReceiver, new IntentFilter("BGDetails2"));
    }

    /**
     * Reacts to the "BGDetails2" broadcast by asking the host to reload its records tab; the cast
     * means the host activity must be a BGDetailsActivity.
     */
    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((BGDetailsActivity) getHostActivity()).reloadRecordsTab();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated so the receiver does not outlive this
        // view.
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Each record type maps to imageres[type - 11], so the eight icons cover types 11 to 18; for
     * example a type 14 record gets imageres[3].
     */
    private void loadRecords() {
        // icons indexed by record type, starting at type 11
        final int[] imageres = {R.mipmap.ic_xuetang_68x68, R.mipmap.ic_medicine_68x68, R.mipmap.ic_yidaosu_68x68,
                R.mipmap.ic_eat_68x68, R.mipmap.ic_sleep_68x68,
                R.mipmap.ic_run_68x68, R.mipmap.ic_xueya_68x68, R.mipmap.ic_shijian_48x48};


        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database query runs on a worker thread so the UI thread is not blocked.
                List<UserRecord> list = UserRecordDbUtils.getUserRecordsBySensorId(getAppContext(), sensorInfo.getSensorId());

                // Rows are built in a local list first, so the shared records list is only touched
                // later on the UI thread.
                final ArrayList<HashMap<String, Object>> loaded = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < list.size(); i++) {
                    UserRecord userRecord = list.get(i);
                    // Type 11 records are left out of this list entirely.
                    if (userRecord.getType() != 11) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(userRecord.getBehavior());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // end_time in the behavior JSON is in seconds while getTimestamp() is used
                        // directly as milliseconds, hence the * 1000L; an end_time of 3600 becomes
                        // new Date(3600000). Unparseable JSON or a missing or zero end_time gives
                        // a single time instead of a "start~end" range.
                        if (jsonObject == null || jsonObject.optLong("end_time", 0L) == 0) {
                            map.put("TIME", DateFormats.monthDayTimeFormat.format(new Date(userRecord.getTimestamp())));
                        } else {
                            map.put("TIME", DateFormats.monthDayTimeFormat.format(new Date(userRecord.getTimestamp())) + "~" + DateFormats.monthDayTimeFormat.format(new Date(jsonObject.optLong("end_time") * 1000L)));
                        }
                        map.put("CONTENT", buildContent(userRecord));
                        map.put("IMAGE", getPhotoUrl(userRecord));
                        // For instance a type 17 record takes imageres[6].
                        map.put("TYPE", imageres[userRecord.getType() - 11]);
                        map.put("DATA", userRecord);
                        loaded.add(map);
                        // Logs the whole accumulated list on each kept record, not just the new
                        // row.
                        Log.d("BGDetails2", "hashMaps:" + loaded);
                    }
                }
                // Replaces the list contents in place, so the adapter's reference stays valid, and
                // shows the empty layout only when no rows were kept.
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        records.clear();
                        records.addAll(loaded);
                        emptyLayout.setVisibility(records.size() == 0 ? View.VISIBLE : View.GONE);
                        // Tells the adapter the whole data set changed, since rows may have been
                        // added, removed or reordered.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the adapter before any data arrives; it reports zero items until loadRecords fills
     * records.
     */
    private void initViews() {
        behaviorIcon = (ImageView) getRootView().findViewById(R.id.iv_behavior);
        behaviorIcon.setOnClickListener(this);
        recyclerView = (RecyclerView) getRootView().findViewById(R.id.lv_details_2_behavior);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new RecordAdapter();
        recyclerView.setAdapter(adapter);

        emptyLayout = (RelativeLayout) getRootView().findViewById(R.id.rl_empty);
    }

    /**
     * Parses the record's behavior JSON and formats text according to the record type; if parsing
     * fails the row shows an empty string. Missing keys come out as "" from optString and 0 from
     * optInt rather than throwing.
     */
    private String buildContent(UserRecord record) {

        String[] food_names = getResources().getStringArray(R.array.food_type);
        JSONObject info;
        try {
            info = new JSONObject(record.getBehavior());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        switch (record.getType()) {
            case 17:
                // Shows the three values value_gao, value_di and value_xinlv, each after its label
                // string, with mmHg after the first two.
                return String.format(Locale.getDefault(), "%s %s mmHg\n%s %s mmHg\n%s %s %s",
                        getHostActivity().getResources().getString(R.string.details_2_text8), info.optString("value_gao"),
                        getHostActivity().getResources().getString(R.string.details_2_text9), info.optString("value_di"),
                        getHostActivity().getResources().getString(R.string.details_2_text10), info.optString("value_xinlv"),
                        getHostActivity().getString(R.string.activity_record_bloodpressure_text5));

            case 14:
                // record_data_type is 1-based; any value outside 1 to food_names.length falls back
                // to index 0, so a value of 0 shows food_names[0].
                int type = info.optInt("record_data_type") - 1;
                if (type < 0 || type >= food_names.length) {
                    type = 0;
                }
                String data_note = "";
                String note = "";
                // The note line is only filled when data_note is non-empty; otherwise the format's
                // last line is blank.
                if (!info.optString("data_note", "").isEmpty()) {
                    note = getString(R.string.note) + ":";
                    data_note = note + info.optString("data_note");
                }
                // The unit is mL only when record_data_type is 7 (type 6 after the minus one) and
                // g otherwise; an out-of-range value clamped to 0 therefore shows food_names[0]
                // with g.
                return String.format(Locale.getDefault(),
                        "%s:%s\n%s:%s %s\n%s", getHostActivity().getResources().getString(R.string.food_type), food_names[type],
                        getAppContext().getString(R.string.摄入量),
                        info.optString("data_value"), type + 1 == 7 ? "mL" : "g",
                        data_note);
            case 13:
                // Shows the name after its label and the dose with a "u" unit.
                return String.format(Locale.getDefault(),
                        "%s%s\n%s:%s u",
                        getHostActivity().getResources().getString(R.string.details_2_text5), info.optString("name"),
                        getHostActivity().getString(R.string.药品剂量), info.optString("value"));
            case 12:
                String noteContent = "";
                // Adds a note line only for a non-empty note; otherwise noteContent stays "" and
                // the last line is blank.
                if (info.optString("note") != null && !info.optString("note").isEmpty()) {
                    noteContent = getHostActivity().getResources().getString(R.string.note) + ":";
                    noteContent += info.optString("note");
                }
                return String.format(Locale.getDefault(),
                        "%s %s\n%s:%s mg\n%s",
                        getString(R.string.降糖药), info.optString("name"),
                        getHostActivity().getString(R.string.药品剂量), info.optString("value"),
                        noteContent);
            case 16:

                // Uses the "name" key when the language index is 0 and "eName" for any other
                // index.
                String sportName = info.optString(getAppContext().getLanguageIndex() == 0 ? "name" : "eName");
                // The duration is formatted with %d from optInt, so a missing record_time_long
                // shows as 0.
                return String.format(Locale.getDefault(), "%s:%s\n%s:%d %s",
                        getAppContext().getString(R.string.movement_type), sportName,
                        getAppContext().getString(R.string.exercise_long), info.optInt("record_time_long"),
                        getAppContext().getString(R.string.minute));

            case 15:
                String sleepQuality = "";
                // Only values 0, 1 and 2 map to a quality string; any other value leaves the
                // quality text blank.
                switch (info.optInt("value")) {
                    case 0:
                        sleepQuality = getHostActivity().getResources().getString(R.string.record_sleep_ideal);
                        break;
                    case 1:
                        sleepQuality = getHostActivity().getResources().getString(R.string.record_sleep_poor);
                        break;
                    case 2:
                        sleepQuality = getHostActivity().getResources().getString(R.string.record_sleep_terrible);
                        break;
                    default:
                        break;
                }
                return String.format(Locale.getDefault(), "%s:%s\n%s:%d %s",
                        getHostActivity().getString(R.string.睡眠质量), sleepQuality,
                        getAppContext().getString(R.string.up_times), info.optInt("getup_times"),
                        getAppContext().getString(R.string.frequency));

            case 18:
                // The special_event resource string itself serves as the format, with the record's
                // value (or "" when missing) inserted.
                return String.format(Locale.getDefault(), getString(R.string.special_event), info.optString("value", ""));

            // Type 11 and any type without a case fall through to an empty string.
            default:
                break;
        }
        return "";
    }

    /**
     * Only type 14 records can carry a photo, read from the "pic" key; every other type and
     * unparseable JSON return "", which bindItem treats as no photo.
     */
    public String getPhotoUrl(UserRecord record) {
        JSONObject info;
        try {
            info = new JSONObject(record.getBehavior());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        switch (record.getType()) {
            case 14:
                String url = info.optString("pic");
                Log.d("BGDetails2", url);
                return url;
        }

        return "";
    }

    /**
     * The popup is created on the first tap and reused after that, each time anchored to
     * behaviorIcon with the current sensor.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_behavior:
                if (popupMenu == null) {
                    popupMenu = new BehaviorAddPopup(getHostActivity());
                }
                popupMenu.show(behaviorIcon, sensorInfo);
                break;
        }
    }

    /**
     * Renders records; each row's click and long-press handlers capture that row's UserRecord.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Fills a row from its map using the keys loadRecords set: TIME, TYPE, CONTENT, IMAGE and
         * DATA.
         */
        public void bindItem(RecordViewHolder holder, final int position) {
            HashMap<String, Object> map = records.get(position);
            holder.timeView.setText((String) map.get("TIME"));
            holder.typeView.setImageResource((Integer) map.get("TYPE"));
            holder.contentView.setText((String) map.get("CONTENT"));

            String url = (String) map.get("IMAGE");
            final UserRecord record = (UserRecord) map.get("DATA");
            // Visibility is set in both branches because recycled holders may still show a
            // previous row's photo; default_wifi is passed to HttpRequest.loadImage together with
            // the URL.
            if (url == null || url.isEmpty()) {
                holder.photoView.setVisibility(View.GONE);
            } else {
                holder.photoView.setVisibility(View.VISIBLE);
                HttpRequest.loadImage(url, holder.photoView, R.mipmap.default_wifi);
            }

            // Opens the editor activity matching the record type, passing the record and the
            // sensor as extras.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch (record.getType()) {
                        case 14:
                            intent.setClass(getHostActivity(), RecordDietActivity.class);
                            break;

                        case 15:
                            intent.setClass(getHostActivity(), RecordSleepActivity.class);
                            break;

                        case 17:
                            intent.setClass(getHostActivity(), RecordBloodpressureActivity.class);
                            break;

                        case 16:
                            intent.setClass(getHostActivity(), RecordSportActivity.class);
                            break;

                        case 13:
                            intent.setClass(getHostActivity(), RecordInsulinActivity.class);
                            break;

                        case 12:
                            intent.setClass(getHostActivity(), RecordDiabetesActivity.class);
                            break;

                        // Type 18 is launched through the activity's own start method and returns
                        // early, skipping the extras and startActivity below.
                        case 18:
                            RecordSpecialActivity.start(getHostActivity(), sensorInfo, record);
                            return;
                    }
                    // The editors receive the record under "data" and the sensor under
                    // "bg_Sensor_Info".
                    intent.putExtra("data", record);
                    intent.putExtra("bg_Sensor_Info", sensorInfo);

                    getHostActivity().startActivity(intent);
                }
            });

            // Vibrates for 100 ms, then asks for confirmation; returning true consumes the long
            // press.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    VibrateUtil.vibrate(getHostActivity(), 100L);
                    confirmDelete(record);
                    return true;
                }
            });
        }

        /**
         * Shows a confirm dialog with no title and the determine_delete message.
         */
        private void confirmDelete(final UserRecord record) {
            DialogHelper.showConfirmDialog(getHostActivity(), null, getHostActivity().getString(R.string.determine_delete), new DialogHelper.ConfirmDialogListener() {
                @Override
                public void onNegative(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }

                // The OK button deletes; Cancel only closes the dialog.
                @Override
                public void onPositive(DialogInterface dialog, int whichButton) {
                    if (record.getType() == 11) {
                        deleteRecord(record);
                    } else {
                        // The list is reloaded right after this call returns and again from
                        // onSuccess; on failure the error goes to result.handleError().
                        GlucoseRecordSync.deleteRecord(getAppContext(), record, new HttpRequest.HttpCallback() {
                            @Override
                            public void onSuccess(HttpRequest.ApiResult result) {
                                loadRecords();
                            }

                            @Override
                            public void onFailure(HttpRequest.ApiResult result) {
                                result.handleError();
                            }
                        });
                        loadRecords();
                    }
                    // The dialog is dismissed after either delete path has been started.
                    dialog.dismiss();
                }
            });
        }

        /**
         * Deletes the record, then shows a progress dialog while glucose values are recalculated
         * on a worker thread. Once that finishes it closes the dialog and broadcasts refresh
         * intents.
         */
        private void deleteRecord(UserRecord record) {
            GlucoseRecordSync.deleteRecord(getAppContext(), record, new HttpRequest.HttpCallback() {
                @Override
                public void onSuccess(HttpRequest.ApiResult result) {
                }

                @Override
                public void onFailure(HttpRequest.ApiResult result) {
                }
            });
            // The progress dialog is shown on the calling thread before the worker starts, so it
            // is visible during the whole calculation.
            final ActivityDialogHandler dialog = ActivityDialogHandler.getInstance(getAppContext());
            dialog.showProgressBarDialog(getString(R.string.recordreferencebloodactivity_text1));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Progress reports can arrive off the UI thread, so each one is posted to the
                    // UI thread; note that updateProgress takes count before total.
                    PairListener listener = new PairListener() {
                        @Override
                        public void onPair(final int total, final int count) {
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.updateProgress(count, total);
                                }
                            });
                        }
                    };


                    // The recalculation reads stored data through GlucoseCalculator with the
                    // sensor's address, id and resolved timestamp unless the BLE manager is active
                    // and its connected serial equals this sensor's id. In that case it inspects
                    // the live connection instead.
                    if (!getAppContext().getBleManager().isActive()
                            || !getAppContext().getBleManager().getDeviceSerial().equals(sensorInfo.getSensorId())) {
                        GlucoseCalculator.calculateBloodGlucose(getAppContext(), sensorInfo.getDeviceAddress(), sensorInfo.getSensorId(),
                                sensorInfo.resolveTimestamp(getAppContext()), listener, false);
                    } else {
                        // 当前连接的Sensor就是我们要获取的Sensor
                        getAppContext().getBleManager().runInspection(false, listener, true);
                    }
                    // Runs after the calculation call returns: it closes the dialog and broadcasts
                    // "BGDetails2", which this fragment's RefreshReceiver handles, and
                    // "BGDetails1MainFragment".
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismissDialog();
                            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("BGDetails2"));
                            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("BGDetails1MainFragment"));

                        }
                    });
                }
            }).start();
        }

        /**
         * Uses the row position as the item id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates listitem_behavior with the parent passed for layout params but not attached, as
         * RecyclerView requires.
         */
        public RecordViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(getHostActivity().getLayoutInflater().inflate(R.layout.listitem_behavior, parent, false));
        }
    }

    /**
     * Caches the four views of a row so bindItem does not look them up again on each bind.
     */
    static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        ImageView typeView;
        ImageView photoView;
        TextView contentView;

        public RecordViewHolder(View itemView) {
            super(itemView);

            this.timeView = (TextView) itemView.findViewById(R.id.tv_time);
            this.contentView = (TextView) itemView.findViewById(R.id.tv_content);
            this.photoView = (ImageView) itemView.findViewById(R.id.iv_poto);
            this.typeView = (ImageView) itemView.findViewById(R.id.iv_type);


        }
    }
}
