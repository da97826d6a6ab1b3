/*
 * Hosts the two-page home screen and runs app-wide startup work. onCreate optionally starts an
 * update check, compares the device clock with a web server's Date header on a worker thread, then
 * builds the pager with its two fragments and the page indicator icons. Each resume re-checks a
 * fixed set of runtime permissions and requests them when any is missing. Back is intercepted to
 * offer exit, background or cancel.
 */
package com.zendaza.utang.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.utang.config.UpdateKeys;
import com.zendaza.utang.fragment.MainLeftFragment;
import com.zendaza.utang.fragment.MainRightPageFragment;
import com.zendaza.utang.chart.PermissionHelper;
import com.zendaza.utang.service.LogTextService;
import com.zendaza.utang.util.HeaderBarHelper;
import com.zendaza.utang.util.UpdateChecker;
import com.zendaza.xuetang.R;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private Fragment[] fragments = new Fragment[2];
	
	private TextView cloudButton;
	/**
	 * Holds one indicator per page. tagIds must list as many view ids as there are fragments, or
	 * onPageSelected indexes past the end.
	 */
	private ImageView[] tagViews = new ImageView[fragments.length];
	private int[] tagIds = new int[]{
			R.id.iv_tag_1, R.id.iv_tag_2
	};
	
	public static void start(Context context){
		context.startActivity(new Intent(context, MainActivity.class));
	}
	
	class MainPagerAdapter extends FragmentPagerAdapter {
		
		public MainPagerAdapter(FragmentManager fm) {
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
	}
	
	private void verifyNetworkTime() {
		
		try {
			// The "clock.page" system property can replace the default page used for the time
			// check.
			URL url = new URL(System.getProperty("clock.page", "https://www.baidu.com"));
			URLConnection uc = url.openConnection();
			// getDate returns 0 when the response has no Date header, and the check below treats
			// that as unverified.
			long dateTime = uc.getDate();
			
			// Only marks the time as verified when the local clock is at most 15 minutes past the server date
			if(dateTime <= 0L || (System.currentTimeMillis() - dateTime) > 900000L){
				// A device clock 20 minutes ahead gives a difference of 1,200,000 ms, which is
				// above 900,000, so the flag stays unset. A clock behind the server gives a
				// negative difference and passes.
				return;
			}
			getAppContext().setTimeVerified(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void initViews() {
		HeaderBarHelper.applyStatusBarPadding(this, null);
		fragments[0] = MainLeftFragment.newInstance();
		fragments[1] = MainRightPageFragment.newInstance();
		viewPager = (ViewPager) findViewById(R.id.vp_main);
		cloudButton = (TextView) findViewById(R.id.btn_cloud);
		findViewById(R.id.btn_help).setOnClickListener(this);
		
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		
		cloudButton.setOnClickListener(this);
		for (int i = 0; i < tagIds.length; i++) {
			tagViews[i] = (ImageView) findViewById(tagIds[i]);
		}
		
		// The pager does not report its starting page, so this call sets the initial indicator
		// state.
		onPageSelected(0);
		
	}
	
	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}
	
	@Override
	public void onPageSelected(int i) {
		// The current page's indicator is disabled and every other one is enabled. For example,
		// selecting page 1 disables tag 1 and enables tag 0.
		tagViews[i].setEnabled(false);
		for (int j = 0; j < tagViews.length; j++) {
			if (j != i) {
				tagViews[j].setEnabled(true);
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int i) {
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cloud:
			startActivity(new Intent(this, CloudActivity.class));
			break;

		case R.id.btn_help:
			startActivity(new Intent(getActivity(), InstructionsActivity.class));
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());

		// The automatic update check runs unless the user has turned it off; a missing preference
		// counts as on.
		if (sp.getBoolean(UpdateKeys.autoUpdateKey, true)) {
			UpdateChecker.create(getActivity())
					.setManualCheck(0)
					.checkForUpdate();

		}
		// Runs on its own thread because the time check opens a network connection, which Android
		// does not allow on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				verifyNetworkTime();
			}
		}).start();

		initViews();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			showExitDialog();
			// Returning true consumes Back, so it never closes the activity directly; the dialog
			// decides what happens.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showExitDialog() {
		// The negative button carries the OK label and exits. The neutral one sends the task to
		// the background. The positive one carries the cancel label and only closes the dialog.
		new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.dialog_title_warning).setMessage(R.string.app_dialog_msg_exit)
				.setNegativeButton(R.string.app_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The logging service is stopped before the app exits so that it doesn't
						// keep running.
						stopService(new Intent(getAppContext(), LogTextService.class));
						getAppContext().exitApp();
						finish();
					}
				}).setNeutralButton(R.string.app_dialog_btn_background, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						moveTaskToBack(true);
					}
				}).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		
		// The permission list is rebuilt on every resume, so a permission revoked while the app
		// was away is requested again.
		if (PermissionHelper.hasUngrantedPermission(getActivity(), permissions)) {
			PermissionHelper.requestPermissions(getActivity(), permissions);
		}else{
			Log.e("MainActivity", "onCreate: 已经有权限");
		}
		
	}
	
}
