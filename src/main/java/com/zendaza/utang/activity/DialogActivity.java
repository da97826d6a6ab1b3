/*
 * Shows a dialog-style screen whose layout depends on the integer "type" extra: 8001 shows a
 * message, an optional title and an OK button, 8002 a loading spinner, and 8003 a percentage
 * progress bar. While it is open it listens for local broadcasts with the action "DialogActivity",
 * whose "Receiver" extra closes it, replaces the message, updates the progress or rebuilds it from
 * the broadcast's extras. initViews reads only the intent field, so every path stores an intent
 * there before calling it. A full wake lock is held between onResume and onPause.
 */
package com.zendaza.utang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitia.state.LogHelper;
import com.zendaza.utang.chart.ActivityDialogHandler;
import com.zendaza.xuetang.R;

public class DialogActivity extends BaseActivity implements View.OnClickListener {

	private TextView messageView, titleView;
	private Button okButton;
	private ProgressBar loadingBar;
	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Source of the extras that initViews reads; onNewIntent and a 9004 broadcast replace it
	 * before reinitialising.
	 */
	private Intent intent;
	private MessageReceiver receiver;
	private PowerManager.WakeLock wakeLock;
	public static DialogActivity instance;

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_dialog);
		receiver = new MessageReceiver();
		// Because the registration is local, only broadcasts sent in this process through
		// LocalBroadcastManager arrive; it is undone in onDestroy.
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver,
				new IntentFilter("DialogActivity"));
		intent = getIntent();
		initViews();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; acquiring it in onResume and releasing it in onPause
		// keeps the screen on just while the dialog is in the foreground.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handler sees every key first, but the result comes from super, so default handling
		// such as Back still runs.
		ActivityDialogHandler.getInstance(getAppContext()).dispatchKeyEvent(
				keyCode, event);
		return super.onKeyDown(keyCode, event);
	};

	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which matches no case, so the broadcast is ignored.
			int action = intent.getIntExtra("Receiver", 0);
			switch (action) {
			// 关闭对话框
			case 9001:
				DialogActivity.this.finish();
				break;
			// 更新显示内容
			case 9002:
				String msg = intent.getStringExtra("message");
				messageView.setText(msg);
				break;
			// 更新进度
			case 9003:
				int progress = intent.getIntExtra("progress", 0);
				int max = intent.getIntExtra("progress_max", 0);
				progressBar.setMax(max);
				progressBar.setProgress(progress);
				// Example: 30 of 120 gives 0.25, shown as "25%"; the int cast truncates, so 199 of
				// 200 shows "99%".
				float pg = (float) progress / (float) max;
				progressText.setText((int) (pg * 100) + "%");
				break;
			// 按新的数据重新初始化
			case 9004:
				LogHelper.debug("DialogActivity", "onReceive >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				// The broadcast itself becomes the current intent, so it must carry "type" and the
				// extras that this type reads.
				DialogActivity.this.intent = intent;
				initViews();
				break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.intent = intent;
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		messageView = (TextView) findViewById(R.id.tv_dialog_message);
		okButton = (Button) findViewById(R.id.btn_dialog_ok);
		titleView = (TextView) findViewById(R.id.tv_dialog_tilte);

		// 拿到loaderBar
		loadingBar = (ProgressBar) findViewById(R.id.progressBar1);
		// 拿到进度条
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		// 拿到显示进度条百分比
		progressText = (TextView) findViewById(R.id.tv_progress);
		// 拿到标识号，并根据不同的标识号执行不同的任务
		int type = intent.getIntExtra("type", 0);

		// 初始化 统一不显示
		titleView.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		// Any other type, including 0 when the extra is missing, leaves every widget except the
		// message view hidden and leaves the message text unchanged.
		switch (type) {
		case 8003:
			showProgress();
			break;
		case 8002:
			showLoading();
			break;
		case 8001:
			showConfirm();
			break;
		default:
			break;
		}
	}

	private void showProgress() {
		String mesage = intent.getStringExtra("message");
		messageView.setText(mesage);
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		// Cleared so that no old percentage shows before the first 9003 broadcast.
		progressText.setText("");
	}

	private void showLoading() {
		// 显示加载数据框
		String mesage = intent.getStringExtra("message");
		messageView.setText(mesage);
		loadingBar.setVisibility(View.VISIBLE);
	}

	private void showConfirm() {
		String mesage = intent.getStringExtra("message"); // 显示内容
		String title = intent.getStringExtra("title"); // 显示标题
		messageView.setText(mesage);
		okButton.setVisibility(View.VISIBLE);
		// Each rebuild sets a fresh listener; the activity's own onClick does nothing, so this
		// listener is the only way OK acts.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 如果为空 则不显示
		if (title.isEmpty()) {
			titleView.setVisibility(View.GONE);
		} else {
			// 不为空 则显示在标题框
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}
}
