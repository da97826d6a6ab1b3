/*
 * Shows the title and explanation text for the reminder type passed as "ARG_TYPE", then clears the
 * app's notifications once the screen opens.
 */
package com.zendaza.utang.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.zendaza.xuetang.R;

public class RemindDetailsActivity extends BaseActivity {

  private int remindType;
  private TextView titleView;
  private TextView contentView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remind_details);
    // Defaults to 0, which matches no case, so both texts show empty.
    remindType = getIntent().getIntExtra("ARG_TYPE", 0);
    setupToolbar().setTitle(getString(R.string.remind));

    initViews();
    // Must come after initViews, since it writes into the views found there.
    showRemind();

    NotificationManager notifyMgr = ((NotificationManager) getAppContext()
        .getSystemService(Context.NOTIFICATION_SERVICE));
    // cancelAll removes every notification from this app, not just the one for this reminder.
    notifyMgr.cancelAll();
  }

  private void showRemind() {
    String title = "";
    String content = "";
    // Any type without a case keeps the empty title and content.
    switch (remindType) {
      case 30501: // 高血糖
        title = getString(R.string.ws_hyperglycemia);
        content = getString(R.string.ws_hyperglycemia_0);
        break;

      case 30502: // 低血糖
        title = getString(R.string.ws_hypoglycemia);
        content = getString(R.string.ws_hypoglycemia_0);
        break;

      case 30503: // 严重的低血糖
        title = getString(R.string.ws_hypoglycemia_serious);
        content = getString(R.string.ws_hypoglycemia_serious_0);
        break;

      case 30601:
        title = getString(R.string.ws_high_current);
        content = getString(R.string.ws_high_current_0);
        break;

      case 30602:
        title = getString(R.string.ws_low_current);
        content = getString(R.string.ws_low_current_0);
        // The low-current text is two strings joined with no separator between them.
        content += getString(R.string.ws_low_current_1);
        break;
    }
    titleView.setText(title);
    contentView.setText(content);
  }

  private void initViews() {
    titleView = (TextView) findViewById(R.id.tv_title);
    contentView = (TextView) findViewById(R.id.tv_content);
  }
}
