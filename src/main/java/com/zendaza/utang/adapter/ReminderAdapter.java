/*
 * Shows reminders from a list of string maps. Each map gives a time under key_time, parsed as a
 * long for TimeUtil.formatTime, and text under key_content; a null list shows no rows.
 */
package com.zendaza.utang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrorix.framework.util.TimeUtil;
import com.zendaza.xuetang.R;

import java.util.HashMap;
import java.util.List;

public class ReminderAdapter extends BaseAdapter {

    private List<HashMap<String, String>> items;
    private LayoutInflater inflater;

    public ReminderAdapter(Context context, List<HashMap<String, String>> items){
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public HashMap<String, String> getItemMap(int i){
        // Returns null when no list was given; otherwise an index out of range throws.
        return items == null ? null : items.get(i);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemMap(i);
    }

    @Override
    public long getItemId(int i) {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflates and caches the holder only for new rows; recycled rows reuse it from the tag.
        if (view == null) {
            view = this.inflater.inflate(R.layout.listitem_glu_remind, viewGroup, false);
            holder = new ViewHolder();
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            holder.contentView = (TextView) view.findViewById(R.id.tv_content);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HashMap<String, String> map = items.get(i);
        // key_time must hold a whole number. A missing or non-numeric value makes Long.parseLong
        // throw NumberFormatException, and the row fails to bind.
        holder.timeView.setText(TimeUtil.formatTime(Long.parseLong(map.get("key_time"))));
        holder.contentView.setText(map.get("key_content"));

        return view;
    }

    static class ViewHolder {
        TextView timeView;
        TextView contentView;
    }

}
