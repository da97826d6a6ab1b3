/*
 * Two-tab screen with a cloud data fragment and a cloud care fragment under a sliding tab strip,
 * opening on the care tab. createFragments fills the shared fragments array once, and the adapter
 * reads it by position, with titles kept in the same order.
 */
package com.zendaza.utang.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zendaza.utang.fragment.CloudCareFragment;
import com.zendaza.utang.fragment.CloudDataFragment;
import com.zendaza.utang.view.SlidingTabLayout;
import com.zendaza.xuetang.R;

public class CloudActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private CloudPagerAdapter pagerAdapter;
    /**
     * Index 0 is the data tab and index 1 the care tab; getItem and the titles array both rely on
     * that order.
     */
    private Fragment[] fragments = new Fragment[2];

    /**
     * This must run before initViews sets the adapter, which reads this array.
     */
    private void createFragments(){
        fragments[0] = CloudDataFragment.newInstance();
        fragments[1] = CloudCareFragment.newInstance();

    }

    private void initViews() {
        setupToolbar().setTitle(R.string.clound_care);
        viewPager = (ViewPager) findViewById(R.id.vp_cloud);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tablayout);
        pagerAdapter = new CloudPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, R.id.tv_tabtext);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        slidingTabLayout.setOnPageChangeListener(this);
        // With even distribution off, each tab is sized to its text instead of splitting the width
        // equally.
        slidingTabLayout.setDistributeEvenly(false);
        slidingTabLayout.setViewPager(viewPager);
        // Starting on index 1 opens the care tab, matching the toolbar title set above.
        viewPager.setCurrentItem(1);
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
     * FragmentPagerAdapter keeps each created fragment in the fragment manager and calls getItem
     * only for positions it does not already hold.
     */
    class CloudPagerAdapter extends FragmentPagerAdapter {

        final String[] titles = {
                getString(R.string.cloud_title),
                getString(R.string.clound_care) };

        public CloudPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        createFragments();
        initViews();
    }
}
