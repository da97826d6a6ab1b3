package com.zendaza.utang.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.zendaza.utang.adapter.RemindAdapter;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reminder list with pull-to-refresh.
 */
public class BGRemindActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private RemindAdapter adapter;
    private List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
    private boolean hasLoaded = false;

    /**
     * Clears the list and shows the empty view. Nothing here refills records, and the empty view
     * is never hidden again.
     */
    private void setTranslucentStatusBar(){
        refreshLayout.setRefreshing(true);
        records.clear();
        if(records.isEmpty()) {
            findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void fitStatusBarPlaceholder() {
        setupToolbar().setTitle(R.string.bg_remind_title);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_remind);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Posted so it runs after this method returns, when the adapter created below already
        // exists.
        refreshLayout.post(new Runnable() {
            @Override
            public void run()
            {
                setTranslucentStatusBar();
            }
        });
        listView = (ListView) findViewById(R.id.lv_remind);
        adapter = new RemindAdapter(this.getAppContext(), records);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh()
    {
        System.out.println("BGRemindActivity.onRefresh");
        setTranslucentStatusBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glu_remind);
        fitStatusBarPlaceholder();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
