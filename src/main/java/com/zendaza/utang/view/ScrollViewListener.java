/*
 * Callback interface that receives an ObservableScrollView's new and previous scroll offsets.
 */
package com.zendaza.utang.view;

/**
 * Receives the scroll position of an ObservableScrollView.
 */
public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
