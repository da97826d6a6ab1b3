/*
 * Shows the connection event log from the BLE manager as a timeline list, newest first.
 * onCreateView inflates the layout, finds the list and the empty icon, and calls loadEntries.
 * loadEntries sorts the manager's events in place by their parsed time strings. It then attaches
 * the adapter, or shows the empty icon when there are no events. The adapter reads the shared
 * entries field and highlights the first row in the primary colour with a blue ball. It draws the
 * other rows in grey and hides the connecting line on the last row.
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

import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.ConnectLog;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.xuetang.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DiaryConnectFragment extends BaseFragment {
    private SensorInfo diaryData;
    View rootView;
    private ListView listView;
    private List<ConnectLog> entries = new ArrayList<ConnectLog>();
    private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    private ImageView emptyIcon;

    public static DiaryConnectFragment newInstance(SensorInfo data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", data);
        DiaryConnectFragment fragment = new DiaryConnectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A selection sort in place, newest first, that parses each time string with dateTimeFormat on
     * every comparison. Example: 10:00, 12:00, 11:00 becomes 12:00, 10:00, 11:00 after pass 0 and
     * 12:00, 11:00, 10:00 after pass 1. With zero or one entry the outer loop does not run. A
     * ParseException stops the sort, and the list is returned with the swaps made so far.
     */
    private List<ConnectLog> sortByTimeDesc(List<ConnectLog> data) {
        try {
            for (int i = 0; i < data.size() - 1; i++) {
                Date newest = DateFormats.dateTimeFormat.parse(data.get(i).getTimeString());
                int m = i;
                for (int j = i + 1; j < data.size(); j++) {
                    Date candidate = DateFormats.dateTimeFormat.parse(data.get(j).getTimeString());
                    // Compares against the newest entry found so far, so m ends at the newest.
                    if (newest.getTime() < candidate.getTime()) {
                        m = j;
                        newest = candidate;
                    }
                }
                // Swaps only when a later entry is strictly newer, so an entry with an equal time
                // keeps its place.
                if (m != i) {
                    ConnectLog log = data.get(i);
                    data.set(i, data.get(m));
                    data.set(m, log);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return data;
    }

    private void initViews() {
        emptyIcon = (ImageView) rootView.findViewById(R.id.iv_none);
        listView = (ListView) rootView.findViewById(R.id.lv_logconnect);
    }

    private void loadEntries() {
        // The adapter reads this field, so it must hold the sorted list before the adapter is set.
        entries = sortByTimeDesc(getAppContext().getBleManager().getEvents());
        if (entries.size() != 0) {
            // When there are no events, no adapter is set and the list stays blank.
            ConnectAdapter adapter = new ConnectAdapter();
            listView.setAdapter(adapter);
        }
        else {// 当记录为0的时候显示
            emptyIcon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params on the root of the layout XML are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_log_connect, null);
        diaryData = (SensorInfo) getArguments().getSerializable("DATA");
        initViews();
        loadEntries();
        return rootView;
    }

    /**
     * Stored on each row with setTag, so recycled rows skip the findViewById calls.
     */
    static class ConnectViewHolder {
        TextView dateText, contentText, lineView;
        ImageView ballIcon;
    }

    class ConnectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int arg0) {
            return entries.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConnectViewHolder holder = null;
            if (convertView == null) {
                holder = new ConnectViewHolder();
                convertView = getHostActivity().getLayoutInflater().inflate(R.layout.listitem_diary, parent, false);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_diary_date);
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_diary_content);
                holder.ballIcon = (ImageView) convertView.findViewById(R.id.iv_ball);
                holder.lineView = (TextView) convertView.findViewById(R.id.tv_line);
                convertView.setTag(holder);
            }

            else {
                holder = (ConnectViewHolder) convertView.getTag();
            }

            ConnectLog entry = entries.get(position);
            // The displayed date is formatted from getTime, while the sort parses getTimeString.
            holder.dateText.setText(DateFormats.dateTimeFormat.format(entry.getTime()));
            holder.contentText.setText(entry.getStateString());
            int color;
            // After the sort, position 0 is the newest event, so only it is highlighted.
            if (position == 0) {
                holder.dateText.setTextColor(getResources().getColor(R.color.colorPrimary));
                holder.contentText.setTextColor(getResources().getColor(R.color.colorPrimary));
                holder.ballIcon.setImageResource(R.mipmap.pic_ball_blue);
                color = R.color.colorPrimary;
            }
            else {
                holder.dateText.setTextColor(getResources().getColor(R.color.colorDisabled));
                holder.contentText.setTextColor(getResources().getColor(R.color.colorDisabled));
                holder.ballIcon.setImageResource(R.mipmap.pic_ball_gray);
                color = R.color.colorDisabled;
            }
            holder.lineView.setBackgroundColor(getResources().getColor(color));
            // Reset to visible on every bind, because a recycled row may have been the last one.
            // Example: with 3 entries, only position 2 hides its line.
            holder.lineView.setVisibility(View.VISIBLE);
            if (position == getCount() - 1) {
                holder.lineView.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

}
