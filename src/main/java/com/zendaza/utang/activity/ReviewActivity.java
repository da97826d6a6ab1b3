/*
 * Hosts the review fragments in R.id.ll_review_container. The login callback stores the user and
 * shows the review list, and the list calls back to open the detail view, which is pushed onto the
 * back stack. Back pops that stack, or closes the screen when it is empty. showReviewDetail reads
 * the stored user's uid, so onLogin must have run first.
 */
package com.zendaza.utang.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zendaza.utang.fragment.OnLoginCallback;
import com.zendaza.utang.fragment.ReviewDetailFragment;
import com.zendaza.utang.fragment.ReviewHostCallback;
import com.zendaza.utang.fragment.ReviewListFragment;
import com.zendaza.utang.fragment.ReviewNavigationCallback;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

public class ReviewActivity extends BaseActivity implements ReviewHostCallback,
		ReviewNavigationCallback, OnLoginCallback {

	UserProfile user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		
		setupToolbar().setTitle(getString(R.string.review));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The list is not on the back stack, so back from the list closes the activity, while
			// back from a detail view returns to the list.
			if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
				finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}



	@Override
	public void onFragmentInteraction(Uri uri) {
		// Any fragment interaction simply returns to the previous fragment.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onLogin(UserProfile user) {
		
		this.user = user;
		// replace without addToBackStack makes the list the base entry, replacing whatever was
		// shown before.
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_review_container, new ReviewListFragment()).commit();
		
	}

	@Override
	public void showReviewDetail() {
		
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_review_container,ReviewDetailFragment.newInstance(user.getUid(), null)).addToBackStack("").commit();
	}

}
