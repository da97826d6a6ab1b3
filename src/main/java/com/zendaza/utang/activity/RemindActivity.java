/*
 * Lists the stored reminders for one sensor. They are read from a local database on a worker
 * thread, both on open and on swipe-to-refresh. Each reminder becomes a HashMap row that the
 * adapter binds; tapping a row opens RemindDetailsActivity with that reminder's type. The shared
 * items list is changed only inside runOnUiThread blocks, which keeps it in step with the adapter.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.Reminder;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.telvitia.state.BleStateMessages;
import com.d.a.a.a.sensordb.RemindDbUtils;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RemindActivity extends BaseActivity
    implements SwipeRefreshLayout.OnRefreshListener {

  private SensorInfo sensorInfo;
  private RemindAdapter adapter;

  private ListView listView;
  private SwipeRefreshLayout refreshLayout;
  private RelativeLayout emptyView;

  /**
   * Row keys are "Title", "TYPE", "time", "Introduction" and "IS_DOT"; the adapter casts each
   * value to the type put in by loadReminds.
   */
  private List<HashMap<String, Object>> items = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remind);
    initViews();
  }

  private void initViews() {
    setupToolbar().setTitle(R.string.bg_remind_title);
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_remind);
    emptyView = (RelativeLayout) findViewById(R.id.rl_empty);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

    // Posting delays the first load until the view has been laid out. By then sensorInfo, assigned
    // at the end of initViews, has been set.
    refreshLayout.post(new Runnable() {
      @Override public void run() {
        refreshLayout.setRefreshing(true);
        new Thread(new Runnable() {
          @Override public void run() {
            loadReminds();
          }
        }).start();
      }
    });

    listView = (ListView) findViewById(R.id.lv_remind);
    adapter = new RemindAdapter();
    listView.setAdapter(adapter);

    sensorInfo = (SensorInfo) getIntent().getSerializableExtra("DATA");
  }

  private void loadReminds() {
    // Runs on a background thread, so the database read never blocks the UI.
    final List<Reminder> reminds = RemindDbUtils.getRemindsBySensorId(getAppContext(), sensorInfo.getSensorId());
    runOnUiThread(new Runnable() {
      @Override public void run() {
        refreshLayout.setRefreshing(false);
        // The spinner is stopped and the empty view toggled on every load, even when no rows
        // follow.
        emptyView.setVisibility((reminds == null || reminds.isEmpty()) ? View.VISIBLE : View.GONE);
      }
    });
    // On an empty result the old rows are not cleared, so an earlier list stays under the empty
    // view.
    if (reminds == null || reminds.isEmpty()) {
      return;
    }
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // The clear and rebuild happen in one UI-thread block, so the adapter never sees a
        // half-filled list.
        items.clear();
        for (Reminder remind : reminds) {
          HashMap<String, Object> item = new HashMap<>();
          item.put("Title", BleStateMessages.describeState(remind.getType()));
          item.put("TYPE", remind.getType());
          item.put("time", DateFormats.monthDayTimeFormat.format(new Date(remind.getTimeStamp())));
          item.put("Introduction", getString(R.string.click_for_details));
          // Every row built here has its dot flag set to true.
          item.put("IS_DOT", true);
          items.add(item);
        }
        adapter.notifyDataSetChanged();
      }
    });
  }

  @Override public void onRefresh() {
    // the database is read off the UI thread, as on the first load
    new Thread(new Runnable() {
      @Override public void run() {
        loadReminds();
      }
    }).start();
  }

  private class RemindAdapter extends BaseAdapter {

    public HashMap<String, Object> getItemMap(int position) {
      return items.get(position);
    }

    @Override public int getCount() {
      return items.size();
    }

    @Override public Object getItem(int position) {
      return getItemMap(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      RemindViewHolder holder;
      if (convertView == null) {
        holder = new RemindViewHolder();
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_remind, parent, false);
        holder.redDot = (ImageView) convertView.findViewById(R.id.iv_item_red_dot);
        holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_title);
        holder.timeView = (TextView) convertView.findViewById(R.id.tv_item_time);
        holder.introView = (TextView) convertView.findViewById(R.id.tv_item_introduction);
        convertView.setTag(holder);
      } else {
        holder = (RemindViewHolder) convertView.getTag();
      }

      final HashMap<String, Object> itemMap = items.get(position);
      holder.titleView.setText((String) itemMap.get("Title"));
      holder.timeView.setText((String) itemMap.get("time"));
      holder.introView.setText((String) itemMap.get("Introduction"));
      // Unboxes the stored Boolean; a row without "IS_DOT" would throw here.
      holder.redDot.setVisibility((Boolean) itemMap.get("IS_DOT") ? View.VISIBLE : View.INVISIBLE);
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent intent = new Intent(getActivity(), RemindDetailsActivity.class);
          // The cast expects "TYPE" to hold an Integer, as stored from getType.
          intent.putExtra("ARG_TYPE", ((Integer) itemMap.get("TYPE")).intValue());
          getActivity().startActivity(intent);
        }
      });
      return convertView;
    }
  }

  static class RemindViewHolder {
    ImageView redDot;
    TextView titleView;
    TextView timeView;
    TextView introView;
  }
}
