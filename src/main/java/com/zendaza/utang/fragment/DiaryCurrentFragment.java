/*
 * Lists the glucose records of one sensor, chosen by the launcher and sensor ids in the SensorInfo
 * argument. onCreateView reads the argument, inflates the layout and calls initList. initList
 * creates a progress dialog and queries DbManager on a worker thread. It reverses the results and
 * builds the adapter. Back on the UI thread it dismisses the dialog and attaches the adapter. Each
 * row shows the timestamp, the serial number and the glucose value in the current unit; the raw
 * glucose column is filled but hidden.
 */
package com.zendaza.utang.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.telrezo.ble.data.storage.DbManager;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;

import java.util.Collections;
import java.util.List;

public class DiaryCurrentFragment extends BaseFragment {
    View rootView;
    private ListView listView;
    private SensorInfo diaryData;
    private CurrentAdapter adapter;

    public static DiaryCurrentFragment newInstance(SensorInfo data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", data);
        DiaryCurrentFragment fragment = new DiaryCurrentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initList() {
        listView = (ListView) rootView.findViewById(R.id.lv_fragment_diary_current);
        // Declared final so that the UI-thread callback inside the worker thread can dismiss it.
        final ProgressDialog dialog = DialogHelper.createProgressDialog(getHostActivity(),
                getHostActivity().getResources().getString(R.string.dialog_query_data));
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The database query runs off the main thread; diaryData must already be set,
                // which onCreateView does before calling initList.
                List<BgRecord> records = DbManager.getBgRecordAssistants(getHostActivity(), diaryData.getLauncherId(), diaryData.getSensorId());
                if (records != null) {
                    // Reversed in place, so the record DbManager returns last appears first.
                    Collections.reverse(records);
                    // When the query returns null, the adapter field keeps its earlier value,
                    // which is null on the first run, and setAdapter then leaves the list empty.
                    adapter = new CurrentAdapter(records);
                }

                // The adapter must be attached on the UI thread, and the callback is posted only
                // after the field is written.
                getHostActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                        listView.setAdapter(adapter);
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 取得diaryData
        diaryData = (SensorInfo) getArguments().getSerializable("DATA");
        rootView = inflater.inflate(R.layout.fragment_log_current, container, false);
        initList();
        return rootView;
    }

    static class CurrentViewHolder {
        /**
         * Indexes 0 to 3 match the four TextViews in the row layout, in order.
         */
        TextView[] columns;

        public CurrentViewHolder() {
            columns = new TextView[4];
        }
    }

    private class CurrentAdapter extends BaseAdapter {
        private List<BgRecord> entries;

        public CurrentAdapter(List<BgRecord> entries) {
            this.entries = entries;
        }

        public BgRecord getEntry(int position) {
            return entries.get(position);
        }

        @Override
        public int getCount() {
            if (entries == null) {
                return 0;
            }
            return entries.size();
        }

        @Override
        public Object getItem(int arg0) {
            return getEntry(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CurrentViewHolder viewHolder;
            if (convertView == null) {
                convertView = getHostActivity().getLayoutInflater().inflate(R.layout.listitem_diary_current, parent, false);
                viewHolder = new CurrentViewHolder();
                viewHolder.columns[0] = (TextView) convertView.findViewById(R.id.tv_listitem_diary_current_1);
                viewHolder.columns[1] = (TextView) convertView.findViewById(R.id.tv_listitem_diary_current_2);
                viewHolder.columns[2] = (TextView) convertView.findViewById(R.id.tv_listitem_diary_current_3);
                viewHolder.columns[3] = (TextView) convertView.findViewById(R.id.tv_listitem_diary_current_4);
                convertView.setTag(viewHolder);
            }

            else {
                viewHolder = (CurrentViewHolder) convertView.getTag();
            }

            BgRecord entry = entries.get(position);
            viewHolder.columns[0].setText(DateFormats.dateTimeFormat.format(entry.getTimestamp()));
            // Concatenating with an empty string turns the number into text.
            viewHolder.columns[1].setText(entry.getSerialNum() + "");
            // Both values go through UnitConverter for the host activity; negative results show as
            // 0. Example: -0.3 shows as "0.00" and 5.678 as "5.68", followed by the unit label.
            double value3 = UnitConverter.toUnitFloat(getHostActivity(), entry.getGlucose());
            double value4 = UnitConverter.toUnitFloat(getHostActivity(), entry.getRawGlucose());
            viewHolder.columns[2].setText(
                    String.format("%1.2f", value3 < 0 ? 0 : value3) + UnitConverter.getUnitLabel(getHostActivity()));
            viewHolder.columns[3].setText(
                    String.format("%1.2f", value4 < 0 ? 0 : value4) + UnitConverter.getUnitLabel(getHostActivity()));
            // Hidden on every bind, so the raw value column never shows even though its text is
            // set.
            viewHolder.columns[3].setVisibility(View.GONE);
            return convertView;
        }

    }

}
