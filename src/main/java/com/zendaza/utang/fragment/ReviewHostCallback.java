/*
 * Implemented by the activity hosting the review detail page, which closes it when called.
 */
package com.zendaza.utang.fragment;

import android.net.Uri;

/**
 * 审核详情页的宿主：详情页要关闭时调用。
 */
public interface ReviewHostCallback {
    void onFragmentInteraction(Uri uri);
}
