/*
 * Lists a sensor's stored BgRecord entries with their time, serial number and current. newInstance
 * stores the SensorInfo in the arguments, and onCreateView reads it back and calls loadData.
 * loadData queries the database off the UI thread and sets a LogCurrentAdapter on the list once
 * the results are in.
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
import com.zendaza.xuetang.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogCurrentFragment extends BaseFragment {

    private SensorInfo data;
    private ListView listView;
    /**
     * Built on the worker thread in loadData and then handed to the list on the UI thread.
     */
    private LogCurrentAdapter adapter;

    public static LogCurrentFragment newInstance(SensorInfo data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", data);
        LogCurrentFragment fragment = new LogCurrentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        data = (SensorInfo) getArguments().getSerializable("DATA");
        // rootView must be set before loadData runs, because loadData finds the list inside it.
        View v = inflater.inflate(R.layout.fragment_log_current, container, false);
        rootView = v;
        loadData();
        return v;
    }

    View rootView;

    /**
     * The database query runs on a worker thread. The dialog and the ListView are only touched
     * inside runOnUiThread, and the dialog is dismissed only while its activity is not destroyed.
     */
    private void loadData() {
        listView = (ListView) rootView.findViewById(R.id.lv_fragment_diary_current);
        final ProgressDialog dialog = DialogHelper.createProgressDialog(getHostActivity(), getHostActivity().getResources().getString(R.string.dialog_query_data));
        new Thread(new Runnable() {
            @Override
            public void run() {
                java.util.List<BgRecord> items = DbManager.getBgRecordAssistants(
                        getHostActivity(), data.getLauncherId(), data.getSensorId());
                // When the query returns null no new adapter is built, so the field keeps its
                // previous value when it reaches setAdapter.
                if (items != null) {
                    // The list is reversed in place, so a query result of records A, B, C is
                    // displayed as C, B, A.
                    Collections.reverse(items);
                    adapter = new LogCurrentAdapter(items);
                }
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!getHostActivity().isDestroyed()) {
                            dialog.dismiss();
                        }
                        // Runs after the dismiss check, whether or not the dialog was actually
                        // dismissed.
                        listView.setAdapter(adapter);
                    }
                });
            }
        }).start();
    }

    private class LogCurrentAdapter extends BaseAdapter {

        private java.util.List<BgRecord> items;

        /**
         * Stores the given list reference as it is. getCount handles a null list by reporting zero
         * rows.
         */
        public LogCurrentAdapter(java.util.List<BgRecord> items) {
            this.items = items;
        }

        public BgRecord getEntry(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through the holder kept in the view's tag, and only the three texts
         * are rewritten for each position.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LogCurrentViewHolder viewHolder;
            if (view == null) {
                view = getHostActivity().getLayoutInflater().inflate(R.layout.listitem_diary_current, viewGroup, false);
                viewHolder = new LogCurrentViewHolder();
                viewHolder.textViews[0] = (TextView) view.findViewById(R.id.tv_listitem_diary_current_1);
                viewHolder.textViews[1] = (TextView) view.findViewById(R.id.tv_listitem_diary_current_2);
                viewHolder.textViews[2] = (TextView) view.findViewById(R.id.tv_listitem_diary_current_3);
                view.setTag(viewHolder);
            } else {
                viewHolder = (LogCurrentViewHolder) view.getTag();
            }
            BgRecord record = items.get(i);
            final SimpleDateFormat dateTimeFormat = DateFormats.dateTimeFormat;
            viewHolder.textViews[0].setText(dateTimeFormat.format(new Date(record.getTimestamp())));
            viewHolder.textViews[1].setText(record.getSerialNum() + "");
            // The raw current is divided by 100 and printed with two decimals followed by nA. A
            // stored value of 1234 shows as 12.34nA.
            viewHolder.textViews[2].setText(String.format(Locale.getDefault(), "%1.2fnA", ((float) record.getCurrent() / 100)));
            return view;
        }
    }

    /**
     * Holds the row's three text views in layout order: time, serial number and current.
     */
    static class LogCurrentViewHolder {
        TextView[] textViews = new TextView[3];
    }
}
