package com.zendaza.utang.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zendaza.utang.fragment.OnLoginCallback;
import com.zendaza.utang.fragment.ReviewDetailFragment;
import com.zendaza.utang.fragment.ReviewHostCallback;
import com.zendaza.utang.fragment.ReviewListFragment;
import com.zendaza.utang.fragment.ReviewNavigationCallback;
import com.zendaza.utang.model.UserInfo;
import com.zendaza.xuetang.R;

public class ReviewActivity extends BaseActivity implements ReviewHostCallback,
		ReviewNavigationCallback, OnLoginCallback {

	UserInfo user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		
		setupToolbar().setTitle(getString(R.string.review));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (f().d() < 1) {
				finish();
			} else {
				f().c();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}



	@Override
	public void onFragmentInteraction(Uri uri) {
		f().c();
	}

	@Override
	public void onLogin(UserInfo user) {
		
		this.user = user;
		f().a().a(R.id.ll_review_container, new ReviewListFragment()).a();
		
	}

	@Override
	public void showReviewDetail() {
		
		f().a().a(R.id.ll_review_container,ReviewDetailFragment.newInstance(user.getUserId(), null)).a("").a();
	}

}
