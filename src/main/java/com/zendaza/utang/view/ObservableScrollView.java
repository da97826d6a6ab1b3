/*
 * A horizontal scroll view that passes each scroll-position change to at most one listener, after
 * the base class has handled it.
 */
package com.zendaza.utang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {
	private ScrollViewListener scrollViewListener = null;
	public ObservableScrollView(final Context context) {
		super(context);
	}

	public ObservableScrollView(final Context context, final AttributeSet attrs, 
		final int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        
		// The listener starts as null, so nothing is notified until a listener is set.
		if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * A new listener replaces the previous one, and passing null stops notifications.
     */
    public void setScrollViewListener(final ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
}
