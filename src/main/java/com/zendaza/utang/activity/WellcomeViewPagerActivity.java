/*
 * First-run guide of PAGE_COUNT swipeable pages, each a WelcomeGuideFragment built for its
 * position. The start button is shown only while the last page is selected. Pressing it records
 * the installed version code through AppInfoUtil, opens the login page and finishes this one.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zendaza.utang.fragment.WelcomeGuideFragment;
import com.zendaza.utang.util.AppInfoUtil;
import com.zendaza.xuetang.R;

/**
 * Welcome guide: one WelcomeGuideFragment per page; the button on the last page saves the
 * installed version code and opens the login screen.
 */
public class WellcomeViewPagerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sets both the adapter's page count and the last-page test, so changing it moves the start
     * button along with the last page. With 3 pages the button shows at position 2.
     */
    private static final int PAGE_COUNT = 3;
    private View startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellcome);
        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_wellcome);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return WelcomeGuideFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        // onPageSelected fires only when the page changes, so the button's state on the first page
        // comes from the layout.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                startButton.setVisibility(position == PAGE_COUNT - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        AppInfoUtil.saveVersionCode(this);
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing takes the guide off the back stack, so Back on the login page does not return
        // here.
        finish();
    }
}
