/*
 * Wraps a subclass layout in a shared frame that switches between a loading overlay, an error
 * panel with a retry button, and the content. A subclass builds its view by calling
 * createContentView, which inflates the shared frame and places the given layout inside its
 * container. It also hooks pull-to-refresh if the layout has a view with that id. onStart and the
 * retry button both run reload, which shows the loading overlay, calls onRefresh and then makes
 * the content visible. showError and showNetworkError hide the overlay and fill and show the error
 * panel.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendaza.xuetang.R;

public abstract class BaseDatumFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected FrameLayout loadingView;
    protected View contentView;
    protected FrameLayout contentContainer;
    protected LinearLayout reloadLayout;

    private ImageView reloadIcon;
    private TextView reloadTipView, reloadButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Must run before onStart, because reload and every show and hide method use the views looked
     * up here.
     */
    public View createContentView(int layoutRes, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootView(inflater.inflate(R.layout.fragment_datum, container, false));

        contentContainer = (FrameLayout) getRootView().findViewById(R.id.datum_container);
        loadingView = (FrameLayout) getRootView().findViewById(R.id.datum_loading);
        reloadLayout = (LinearLayout) getRootView().findViewById(R.id.datum_reload);

        reloadIcon = (ImageView) getRootView().findViewById(R.id.iv_reload);
        reloadTipView = (TextView) getRootView().findViewById(R.id.tv_reload_tips);
        reloadButton = (TextView) getRootView().findViewById(R.id.tv_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // With attachToRoot set to true, inflate returns the container itself, so contentView
        // holds contentContainer and not the root of the subclass layout.
        contentView = inflater.inflate(layoutRes, contentContainer, true);
        // The lookup searches the whole root and gives null when the subclass layout has no such
        // view; the listener and stopRefreshing are then skipped.
        swipeRefreshLayout = (SwipeRefreshLayout) getRootView().findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        return getRootView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The content container's visibility is left as it is, so the error panel appears next to
     * whatever content was already shown.
     */
    protected void showError(int iconResId, String tips, String buttonText) {
        hideLoading();
        hideLoadingView();
        reloadIcon.setImageResource(iconResId);
        reloadTipView.setText(tips);
        reloadButton.setText(buttonText);
        reloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * onRefresh runs on the calling thread between these steps, and the content is made visible as
     * soon as it returns; showContent does not hide the loading overlay.
     */
    protected void reload() {
        showLoading();
        onRefresh();
        showContent();
    }

    protected void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void showLoading() {
        hideLoadingView();
        hideReloadLayout();
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    protected void showContent() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    protected void showNetworkError() {
        showError(R.mipmap.default_wifi, getHostActivity().getString(R.string.loading_failed1), getHostActivity().getString(R.string.reload));
    }

    protected void hideReloadLayout() {
        reloadLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on every start, so returning to the fragment loads its data again.
     */
    @Override
    public void onStart() {
        super.onStart();
        reload();
    }

}
