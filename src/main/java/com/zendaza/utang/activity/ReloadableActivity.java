/*
 * Gives server-backed screens a shared loading view and error view. onPostCreate runs after the
 * subclass's onCreate has set the layout, so the views can be found at that point; it wires up the
 * reload button and makes the first reload call. showLoadingView, hideLoadingView and
 * showErrorView switch between the two views, and the subclass calls them from its load callbacks.
 */
package com.zendaza.utang.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.xuetang.R;

/**
 * Base of screens that load their content from the server. The layout of the subclass holds a
 * loading view (ll_loading) and an error view (ll_error: iv_error, tv_error, btn_reload). The
 * screen starts loading by itself once the subclass has set its layout, and the error view's
 * button loads again.
 */
public abstract class ReloadableActivity extends BaseActivity {

    private View loadingView;
    private View errorView;

    /** Loads the content; called when the screen starts and from the error view's button. */
    public abstract void reload();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The subclass must set its layout in onCreate. A layout without these ids makes
        // findViewById return null, and the calls below then throw.
        super.onPostCreate(savedInstanceState);
        loadingView = findViewById(R.id.ll_loading);
        errorView = findViewById(R.id.ll_error);
        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading view is shown first, so the error view is hidden before the request
                // starts.
                showLoadingView();
                reload();
            }
        });
        showLoadingView();
        reload();
    }

    protected void showLoadingView() {
        // Every method here keeps at most one of the two views visible.
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    protected void showNetworkError() {
        showErrorView(R.mipmap.default_wifi, getString(R.string.app_not_network), getString(R.string.reload));
    }

    /**
     * The button keeps its reload action whatever text it shows.
     */
    protected void showErrorView(int iconRes, String message, String buttonText) {
        loadingView.setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_error)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.tv_error)).setText(message);
        ((Button) findViewById(R.id.btn_reload)).setText(buttonText);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the header placeholder, if the layout has one, to the height of the status bar.
     */
    protected void fitStatusBarPlaceholder() {
        Resources res = getResources();
        // getIdentifier returns 0 when the platform has no such dimen, and the placeholder then
        // keeps its height.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        View header = findViewById(R.id.header_v_place_holder);
        if (header != null && resourceId != 0) {
            // Only the LayoutParams height changes and no requestLayout follows, so the new height
            // takes effect at the next layout pass.
            header.getLayoutParams().height = res.getDimensionPixelSize(resourceId);
        }
    }
}
