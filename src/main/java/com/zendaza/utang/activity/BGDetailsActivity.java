/*
 * Shows one sensor's details in three swipeable tabs: glucose, records and wearer. The fragments
 * live in the public fragments array, which the adapter reads by position. Code replaces an entry
 * and calls notifyDataSetChanged, and since getItemPosition always returns POSITION_NONE, the
 * pager drops its pages and asks for them again, picking up the new fragment. The wearer tab
 * starts as a placeholder and is swapped when the server says whether wearer info exists, and
 * again when a local broadcast reports a wearer edit.
 */
package com.zendaza.utang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.fragment.BehaviorDetailsFragment;
import com.zendaza.utang.fragment.DetailsFragment;
import com.zendaza.utang.fragment.EmptyWearerFragment;
import com.zendaza.utang.fragment.WearerEditFragment;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.view.SlidingTabLayout;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

public class BGDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private SensorInfo sensorData;
    private ReloadReceiver receiver;

    public FragmentsAdapter pagerAdapter;

    public Fragment[] fragments = new Fragment[3];
    /**
     * Only a tabIndex of 0 or more selects a starting tab; onCreate falls back to -1 when the
     * extra is missing and then leaves the pager on tab 0.
     */
    public static void start(Context context, SensorInfo sensorInfo, int tabIndex) {
        Intent intent = new Intent(context, BGDetailsActivity.class);
        intent.putExtra("DATA", sensorInfo);
        intent.putExtra("tabIndex", tabIndex);
        context.startActivity(intent);
    }

    /**
     * Tab 2 starts as a placeholder until the request in loadWearerTab answers. This
     * must run before setupViews, which builds the adapter over this array.
     */
    private void createTabFragments() {
        fragments[0] = DetailsFragment.newInstance(sensorData);
        fragments[1] = BehaviorDetailsFragment.newInstance(sensorData);
        fragments[2] = EmptyWearerFragment.newInstance(false,sensorData);
    }

    private void setupViews() {
        setupToolbar().setTitle("");

        viewPager = (ViewPager) findViewById(R.id.vp_cloud);
        // A limit of 3 keeps all three pages alive while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tablayout);
        pagerAdapter = new FragmentsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, R.id.tv_tabtext);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        slidingTabLayout.setOnPageChangeListener(this);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
        loadWearerTab();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Asks the server whether wearer info exists for this sensor. If it does, tab 2 becomes the
     * wearer edit form; otherwise it becomes an empty-wearer page built with true instead of the
     * initial false. A failure goes to handleError and leaves the placeholder in place.
     */
    void loadWearerTab(){
        ApiRequestFactory.createBaseRequest(getActivity()).path("action/jsontwo/patient.jsp").
                param("action","judgePatientInfoExistBySensorId").
                param("sensorId",sensorData.getSensorId()).
                execute(new HttpRequest.HttpCallback() {
                    @Override public void onFailure(HttpRequest.ApiResult result) {
                        result.handleError();
                    }

                    @Override public void onSuccess(HttpRequest.ApiResult result) {
                        JSONObject jsonObject = result.getJson(false);
                        boolean isExist = jsonObject.optBoolean("isExist");
                        if(isExist) {
                            fragments[2] = WearerEditFragment.FACTORY.newInstance("",sensorData.getSensorId(),sensorData.getLauncherId(),
                                    WearerActivity.FromType.FROM_EDIT, WearerActivity.EditType.EDIT);
                        } else {
                            fragments[2] = EmptyWearerFragment.newInstance(true,sensorData);
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Builds a fresh records fragment for the same sensor and makes the pager rebuild its pages to
     * show it.
     */
    public void reloadRecordsTab() {

        fragments[1] = BehaviorDetailsFragment.newInstance(sensorData);
        pagerAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        receiver = new ReloadReceiver();
        // Receives local broadcasts whose action is "BGDetailsActivity"; onDestroy unregisters the
        // same receiver instance.
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver,new IntentFilter("BGDetailsActivity"));
        // sensorData must be set before createTabFragments and setupViews, which pass it to every
        // tab and to loadWearerTab.
        sensorData = (SensorInfo) getIntent().getSerializableExtra("DATA");
        createTabFragments();
        setupViews();
        int tabIndex = getIntent().getIntExtra("tabIndex", -1);
        if (tabIndex > -1)
        {
            viewPager.setCurrentItem(tabIndex);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 2 is the value onOptionsItemSelected matches to open the control target screen.
        MenuItem item = menu.add(Menu.NONE, 2, 1, R.string.sugar_control_target_title);

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
    }

    /**
     * 佩戴人页扫描传感器编号（SweepActivity 由本页面以请求码 42 启动）的结果转交给该页
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 42) fragments[2].onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case 2:
            ControlSugarTargetActivity.Companion.launch(getActivity(), sensorData);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    class FragmentsAdapter extends FragmentStatePagerAdapter {

        /**
         * Titles follow the same order as the fragments array, so index 2 is always the wearer
         * tab.
         */
        final String[] titles = {
                getString(R.string.app_bloodglucose),
                getString(R.string.app_record),
                getString(R.string.wearer_edit_title)};

        public FragmentsAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged recreate all pages.
         * This is how a replaced array entry reaches the screen, so a change to one tab rebuilds
         * all three.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return PagerAdapter.POSITION_NONE;
        }
        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
    /**
     * A broadcast whose "LOCAL_BROADCAST_FROM" extra matches WearerEditFragment's tag rebuilds the
     * wearer tab as an edit form; a broadcast from any other sender closes the screen.
     */
    private class ReloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String from = intent.getStringExtra("LOCAL_BROADCAST_FROM");
            if(from.equals(WearerEditFragment.FACTORY.getBroadcastTag())) {
                fragments[2] = WearerEditFragment.FACTORY.newInstance("",sensorData.getSensorId(),
                        sensorData.getLauncherId(), WearerActivity.FromType.FROM_EDIT,
                        WearerActivity.EditType.EDIT);
                pagerAdapter.notifyDataSetChanged();
            } else {
                finish();
            }
        }
    }
}
