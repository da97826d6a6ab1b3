/*
 * Shows one web page. start passes the address under "URL" and the title under "TITLE". onCreate
 * puts the title on the toolbar returned by setupToolbar and loads the address into the layout's
 * WebView.
 */
package com.zendaza.utang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zendaza.xuetang.R;

/**
 * 网页页面：标题栏 + WebView，打开给定的地址
 */
public class WebpageView extends BaseActivity {

    /**
     * onCreate reads only these two keys, so both must be given here.
     */
    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebpageView.class);
        intent.putExtra("URL", url);
        intent.putExtra("TITLE", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);
        setupToolbar().setTitle(getIntent().getStringExtra("TITLE"));
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
