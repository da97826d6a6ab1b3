/*
 * Lists the reminders stored in the local reminder database for the connected sensor, each shown
 * with its timestamp and a readable description of its state. The list is filled once after the
 * first layout and again on every pull-to-refresh, both through loadReminders.
 */
package com.zendaza.utang.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.d.a.a.a.sensordb.RemindDbUtils;
import com.telvitia.state.BleStateMessages;
import com.vellanor.ble.sdk.core.entity.Reminder;
import com.zendaza.utang.adapter.ReminderAdapter;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BGRemindActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ReminderAdapter adapter;
    /**
     * The adapter holds this same list, so loadReminders clears and refills it in place instead of
     * assigning a new one.
     */
    private List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
    private boolean hasLoaded = false;

    /**
     * Refills the list with the stored reminders of the connected sensor, newest first; the empty
     * view shows only while there are none.
     */
    private void loadReminders(){
        // The spinner turns on and off within one synchronous call, because the database read runs
        // on this thread.
        refreshLayout.setRefreshing(true);
        records.clear();
        // The sensor id is the BLE manager's current device serial; a null result leaves the list
        // empty, the same as no reminders.
        List<Reminder> reminds = RemindDbUtils.getRemindsBySensorId(getAppContext(), getAppContext().getBleManager().getDeviceSerial());
        if (reminds != null) {
            for (Reminder remind : reminds) {
                HashMap<String, String> record = new HashMap<String, String>();
                // Each row stores the raw timestamp as text under key_time and the readable state
                // text under key_content.
                record.put("key_time", String.valueOf(remind.getTimeStamp()));
                record.put("key_content", BleStateMessages.describeState(remind.getType()));
                records.add(record);
            }
        }
        if(records.isEmpty()) {
            findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_empty).setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void initViews() {
        setupToolbar().setTitle(R.string.bg_remind_title);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_remind);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Posting delays the first load until after initViews returns, by which time adapter has
        // been assigned a few lines below; a direct call here would reach a null adapter.
        refreshLayout.post(new Runnable() {
            @Override
            public void run()
            {
                loadReminders();
            }
        });
        listView = (ListView) findViewById(R.id.lv_remind);
        adapter = new ReminderAdapter(this.getAppContext(), records);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh()
    {
        System.out.println("BGRemindActivity.onRefresh");
        loadReminders();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glu_remind);
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
