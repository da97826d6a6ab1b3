/*
 * Implemented by the activity hosting the review list, which shows the detail page when called.
 */
package com.zendaza.utang.fragment;

/**
 * 审核列表页的宿主：点选一项时打开详情页。
 */
public interface ReviewNavigationCallback {
    void showReviewDetail();
}
