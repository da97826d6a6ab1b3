/*
 * Shows four tabbed pages for one sensor record passed in by the launching intent, and offers a
 * menu action that recalculates that sensor's local records. onCreate reads the SensorInfo extra,
 * builds all four fragments from it, then wires them into a ViewPager whose tabs come from a
 * SlidingTabLayout. The recalculation runs on a worker thread through the app's BLE manager and
 * closes a progress dialog from the pair callback.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.telvitia.sdk.ble.core.listener.PairListener;
import com.zendaza.utang.fragment.DiaryConnectFragment;
import com.zendaza.utang.fragment.DiaryCurrentFragment;
import com.zendaza.utang.fragment.LogConnectFragment;
import com.zendaza.utang.fragment.LogCurrentFragment;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.view.SlidingTabLayout;
import com.zendaza.xuetang.R;

public class LogActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Filled once by createFragments. Its length of 4 is also the page count, and the adapter's
	 * titles array keeps the same size and order.
	 */
	private Fragment[] fragments = new Fragment[4];
	/**
	 * Read from the "DATA" extra. Every fragment shares it, and the recalculate action calls
	 * getSensorId on it, so the launching intent must supply it.
	 */
	private SensorInfo logData;
	
	class TabPagerAdapter extends FragmentPagerAdapter {
		
		final String[] titles = { getString(R.string.app_bloodglucose),
				getString(R.string.log_device), getString(R.string.log_electric),getString(R.string.log_connect) };
		
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Hands back the prebuilt instance instead of creating one, so the array must be
			// filled before the adapter is attached.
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
	
	private void createFragments() {
		
		fragments[0] = DiaryCurrentFragment.newInstance(logData);
		fragments[1] = LogConnectFragment.newInstance(logData);
		fragments[2] = LogCurrentFragment.newInstance(logData);
		fragments[3] = DiaryConnectFragment.newInstance(logData);
		
	}
	
	@Override
	public void onPageScrolled(int i, float v, int i2) {
		
	}
	
	@Override
	public void onPageSelected(int i) {
		
	}
	
	@Override
	public void onPageScrollStateChanged(int i) {
		
	}
	
	private void initViews() {
		setupToolbar().setTitle(R.string.log_title);
		
		viewPager = (ViewPager) findViewById(R.id.vp_cloud);
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tablayout);
		
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		slidingTabLayout.setCustomTabView(R.layout.tab_indicator, R.id.tv_tabtext);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.white));
		slidingTabLayout.setOnPageChangeListener(this);
		slidingTabLayout.setDistributeEvenly(false);
		slidingTabLayout.setViewPager(viewPager);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		// createFragments runs before initViews because the adapter reads the fragments array once
		// the pager starts loading pages.
		logData = (SensorInfo) getIntent().getSerializableExtra("DATA");
		
		createFragments();
		initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_referencelistactivity, menu);
		// The shared menu layout is reused: its add item is hidden and the save item is relabelled
		// as the recalculate action.
		menu.findItem(R.id.menu_add).setVisible(false);
		menu.findItem(R.id.menu_save).setTitle(R.string.recalculate_data);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			final ProgressDialog dialog = DialogHelper.createProgressDialog(getActivity(), R.string.recordreferencebloodactivity_text1);
			
			// The recalculation is started off the main thread, and the progress dialog stays up
			// until the callback reports completion.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					getAppContext().getBleManager().recalculateLocalRecords(logData.getSensorId(), new PairListener() {
						@Override
						public void onPair(final int status, final int n) {
							// Dismiss once all data has been processed
							if (status == n) {
								dialog.dismiss();
							}
						}
					}, true);
				}
			}).start();
		}
		// Every item, including the recalculate one, is still passed to the base class, so the
		// return value is whatever the base class decides.
		return super.onOptionsItemSelected(item);
	}
}
