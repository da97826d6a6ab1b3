/*
 * Shows bundled help pages in a WebView, with two radio buttons switching between a usage page and
 * an app page. Each page exists as a Chinese and an English asset, chosen from the app's language
 * setting on every load.
 */
package com.zendaza.utang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.zendaza.xuetang.R;

public class InstructionsActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_instructions);
		initViews();
	}

	private void initViews() {
		setupToolbar().setTitle("");
		final RadioButton usageButton = (RadioButton) findViewById(R.id.rb_help_1);
		final RadioButton appButton = (RadioButton) findViewById(R.id.rb_help_2);
		webView = (WebView) findViewById(R.id.wb_instructions);
		webView.loadUrl(getAppContext().isChinese()?"file:///android_asset/help/usage.html":"file:///android_asset/help/usage-en.html");
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true consumes every long press, so the WebView's own long-press handling never
		// runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		usageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button unchecks the other by hand so that only the chosen page's button
				// stays checked.
				appButton.setChecked(false);
				webView.loadUrl(getAppContext().isChinese()?"file:///android_asset/help/usage.html":"file:///android_asset/help/usage-en.html");
			}
		});
		appButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				usageButton.setChecked(false);
				webView.loadUrl(getAppContext().isChinese()?"file:///android_asset/help/app.html":"file:///android_asset/help/app-en.html");
			}
		});
	}

	/**
	 * Needs no extras; the usage page is shown first.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, InstructionsActivity.class);
		context.startActivity(intent);
	}

}
