/*
 * Shows one sensor's stored log entries as a vertical timeline. newInstance puts the SensorInfo
 * into the arguments, and onCreateView reads it back, inflates the layout and calls initViews.
 * initViews finds the views and then calls loadEntries, which queries the entries and attaches a
 * LogConnectAdapter. The adapter reads the entries field directly and turns each entry's type code
 * into a string through getLogText.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LogRecordHelper;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogConnectFragment extends BaseFragment {

    View rootView;
    private com.vellanor.ble.sdk.core.entity.SensorInfo data;
    private ListView listView;
    private ImageView emptyView;
    /**
     * Starts empty and is replaced in loadEntries by the query result, which may be null. The
     * adapter is only attached when that result has at least one entry.
     */
    private List<BgLog> entries = new ArrayList<>();

    /**
     * Shows the empty image and returns without a query when either id is null. It does the same
     * when the query returns null or an empty list. In every such case no adapter is set on the
     * list.
     */
    private void loadEntries() {
        String sensorId = data.getSensorId();
        String launcherId = data.getLauncherId();
        if (sensorId == null || launcherId == null) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        entries = LogRecordHelper.findSensorLogs(getAppContext(), sensorId);
        if (entries == null || entries.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        listView.setAdapter(new LogConnectAdapter());
    }

    /**
     * The sensor travels as a Serializable under the key DATA, which onCreateView reads back. A
     * fragment created any other way has no arguments to read.
     */
    public static LogConnectFragment newInstance(com.vellanor.ble.sdk.core.entity.SensorInfo data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", data);
        LogConnectFragment fragment = new LogConnectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * rootView must already be set, so onCreateView assigns it before calling this. loadEntries
     * uses both views found here.
     */
    private void initViews() {
        emptyView = (ImageView) rootView.findViewById(R.id.iv_none);
        listView = (ListView) rootView.findViewById(R.id.lv_logconnect);
        loadEntries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        data = (com.vellanor.ble.sdk.core.entity.SensorInfo) getArguments().getSerializable("DATA");
        View v = inflater.inflate(R.layout.fragment_log_connect, null);
        rootView = v;
        initViews();
        return v;
    }

    /**
     * An inner class, so it reads the fragment's entries field and resources directly. getItemId
     * simply returns the position.
     */
    class LogConnectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The first row is drawn highlighted and every later row greyed out. The connector line is
         * made visible again before the last-row check because a recycled row may still be GONE
         * from an earlier position. For example, with three entries row 0 is blue, rows 1 and 2
         * are gray, and row 2 has no line.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LogConnectViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new LogConnectViewHolder();
                convertView = getHostActivity().getLayoutInflater().inflate(R.layout.listitem_diary, viewGroup, false);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_diary_date);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_diary_content);
                viewHolder.ballView = (ImageView) convertView.findViewById(R.id.iv_ball);
                viewHolder.lineView = (TextView) convertView.findViewById(R.id.tv_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LogConnectViewHolder) convertView.getTag();
            }
            BgLog entry = entries.get(i);
            String date = com.telrezo.ble.data.storage.DateFormats.dateTimeFormat.format(new Date(entry.getTimestamp()));
            viewHolder.dateView.setText(date);
            viewHolder.contentView.setText(getLogText(entry.getType()));
            // color holds a resource id, not a resolved color value, and here it only sets the
            // connector line's background.
            int color = R.color.colorPrimary;
            if (i == 0) {
                viewHolder.dateView.setTextColor(getResources().getColor(R.color.colorPrimary));
                viewHolder.contentView.setTextColor(getResources().getColor(R.color.colorPrimary));
                viewHolder.ballView.setImageResource(R.mipmap.pic_ball_blue);
            } else {
                color = R.color.colorDisabled;
                viewHolder.dateView.setTextColor(getResources().getColor(R.color.colorDisabled));
                viewHolder.contentView.setTextColor(getResources().getColor(R.color.colorDisabled));
                viewHolder.ballView.setImageResource(R.mipmap.pic_ball_gray);
            }
            viewHolder.lineView.setBackgroundColor(getResources().getColor(color));
            viewHolder.lineView.setVisibility(View.VISIBLE);
            if (i == getCount() - 1)
                viewHolder.lineView.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Caches a row's views in the row's tag, so a recycled row skips the findViewById calls.
     */
    static class LogConnectViewHolder {
        TextView dateView;
        TextView contentView;
        ImageView ballView;
        TextView lineView;
    }

    /**
     * All seventeen strings are resolved on every call, so this needs an attached host activity.
     */
    protected String getLogText(int code) {
        final String[] TEXTS = new String[]{
                getHostActivity().getString(R.string.log_text_01),
                getHostActivity().getString(R.string.log_text_02),
                getHostActivity().getString(R.string.log_text_03),
                getHostActivity().getString(R.string.log_text_04),
                getHostActivity().getString(R.string.log_text_05),
                getHostActivity().getString(R.string.log_text_06),
                getHostActivity().getString(R.string.log_text_07),
                getHostActivity().getString(R.string.log_text_08),
                getHostActivity().getString(R.string.log_text_09),
                getHostActivity().getString(R.string.log_text_10),
                getHostActivity().getString(R.string.log_text_11),
                getHostActivity().getString(R.string.log_text_12),
                getHostActivity().getString(R.string.log_text_13),
                getHostActivity().getString(R.string.log_text_14),
                getHostActivity().getString(R.string.log_text_15),
                getHostActivity().getString(R.string.log_text_16),
                getHostActivity().getString(R.string.log_text_17)
        };
        // Codes 115, 215, 315, 415, 515 and 615 map to indices 11 to 16. Codes 0 to 10 index the
        // array directly. Any other code, including 11 to 16 themselves, gives an empty string.
        // For example, 315 returns TEXTS[13], the log_text_14 string, while 42 returns an empty
        // string.
        switch (code) {
            case 115:
                return TEXTS[11];
            case 215:
                return TEXTS[12];
            case 315:
                return TEXTS[13];
            case 415:
                return TEXTS[14];
            case 515:
                return TEXTS[15];
            case 615:
                return TEXTS[16];
            default: {
                if (code >= 0 && code <= 10)
                    return TEXTS[code];
                return "";
            }
        }
    }
}
