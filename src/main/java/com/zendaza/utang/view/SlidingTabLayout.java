/*
 * Builds one tab per ViewPager page inside a horizontally scrolling strip and keeps the selection
 * in step both ways. A tap on a tab sets the pager's current item, and the pager's page-change
 * listener marks the matching tab selected and redraws the underline. The strip's child index
 * equals the page index, and both the underline drawing and the selection loop rely on that. The
 * tab layout, text view id and even-distribution setters must be called before setViewPager, which
 * reads them while inflating the tabs.
 */
package com.zendaza.utang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs above a ViewPager, one per page title; the selected tab is underlined and a tap
 * on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width, which the weighted tabs of
        // distributeEvenly need in order to share it.
        setFillViewport(true);
        tabStrip = new LinearLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                View selected = viewPager == null ? null : getChildAt(viewPager.getCurrentItem());
                if (selected != null) {
                    // The underline is 6 pixels tall along the strip's bottom edge and spans the
                    // current page's tab. Nothing is drawn before a pager is set.
                    canvas.drawRect(selected.getLeft(), getHeight() - 6, selected.getRight(), getHeight(), indicatorPaint);
                }
            }
        };
        // LinearLayout skips onDraw by default, so without this the underline would never appear.
        tabStrip.setWillNotDraw(false);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, and an empty argument list throws.
        indicatorPaint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        // Drops the tabs of any earlier pager before building new ones. The pager must already
        // have its adapter, since getCount is read below.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The outside listener is read at each event, so setOnPageChangeListener also
                // takes effect when called after setViewPager.
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    tabStrip.getChildAt(i).setSelected(i == position);
                }
                tabStrip.invalidate();
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(viewPager.getAdapter().getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 gives every tab an equal share of the strip.
                params.width = 0;
                params.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
    }
}
