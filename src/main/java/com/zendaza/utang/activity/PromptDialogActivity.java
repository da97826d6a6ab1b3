/*
 * Shows a message, plus a title when a non-empty one is passed, in an activity started through
 * showPrompt, which packs title, message and tag into the intent. While the activity is alive it
 * is stored in the app context's prompt-dialog collection under its tag. onDestroy removes it
 * again, so other code can reach an open prompt by that tag.
 */
package com.zendaza.utang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendaza.xuetang.R;

/**
 * 提示对话框页
 */
public class PromptDialogActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    private Button okButton, cancelButton;
    private String message, tag, title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getIntent().getStringExtra("MSG");
        tag = getIntent().getStringExtra("TAG");
        title = getIntent().getStringExtra("TITLE");
        setContentView(R.layout.activity_time_calibration_remind);

        getAppContext().getPromptDialogs().put(tag, this);

        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        messageView = (TextView) findViewById(R.id.tv_calibration_time);
        okButton = (Button) findViewById(R.id.btn_dialog_ok);
        cancelButton = (Button) findViewById(R.id.btn_dialog_cancel);
        if (!title.isEmpty()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        messageView.setText(message);
        // The cancel button is relabelled as the upgrade-guide link but then hidden, so only OK is
        // visible as set up here.
        cancelButton.setText(R.string.upgrade_guide);
        cancelButton.setVisibility(View.GONE);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // OK and the upgrade-guide button both end in finish(), while any other id returns without
        // closing. The guide page comes from the zh or en asset folder, chosen by isChinese.
        switch (v.getId()) {
            case R.id.btn_dialog_ok: {
                break;
            }
            case R.id.btn_dialog_cancel: {
                if (getAppContext().isChinese()) {
                    WebpageView.start(getActivity(), "file:///android_asset/upgrade_guide/zh/index.html", getString(R.string.upgrade_guide));
                } else {
                    WebpageView.start(getActivity(), "file:///android_asset/upgrade_guide/en/index.html", getString(R.string.upgrade_guide));
                }
                break;
            }
            default:
                return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppContext().getPromptDialogs().remove(tag);
    }

    public static void showPrompt(Context context, String title, String message, String tag) {
        Intent intent = new Intent(context, PromptDialogActivity.class);
        intent.putExtra("MSG", message);
        intent.putExtra("TAG", tag);
        intent.putExtra("TITLE", title);
        // NEW_TASK lets a context that is not an activity, such as the application or a service,
        // start this prompt.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
