/*
 * Shows the message passed in the "MSG" extra in a reused calibration-reminder layout. The second
 * button is relabelled to open a bundled upgrade guide page, and either button closes the screen.
 */
package com.zendaza.utang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendaza.xuetang.R;

public class UpgradePromptDialogActivity extends BaseActivity implements View.OnClickListener {

    private TextView messageText;
    private Button okButton;
    private Button cancelButton;

    public static void launch(Context context, String message) {
        Intent intent = new Intent(context, UpgradePromptDialogActivity.class);
        intent.putExtra("MSG", message);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private String message;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_cancel: // 查看升级注意事项
                // The guide page is picked by app language, Chinese or English. With no break this
                // case falls through to finish(), so the prompt closes behind the guide.
                if (getAppContext().isChinese()) {
                    WebpageView.start(getActivity(), "file:///android_asset/upgrade_guide/zh/index.html", getString(R.string.upgrade_guide));
                } else {
                    WebpageView.start(getActivity(), "file:///android_asset/upgrade_guide/en/index.html", getString(R.string.upgrade_guide));
                }
            case R.id.btn_dialog_ok: // 知道了
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getIntent().getStringExtra("MSG");
        setContentView(R.layout.activity_time_calibration_remind);
        messageText = (TextView) findViewById(R.id.tv_calibration_time);
        okButton = (Button) findViewById(R.id.btn_dialog_ok);
        cancelButton = (Button) findViewById(R.id.btn_dialog_cancel);

        messageText.setText(message);
        cancelButton.setText(R.string.upgrade_guide);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
}
