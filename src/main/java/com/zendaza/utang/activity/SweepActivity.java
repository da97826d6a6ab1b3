/*
 * Barcode scanner screen, built on CaptureActivity, that links a sensor serial number to the
 * sensor id passed in through start. A number comes either from a decoded barcode through
 * handleDecode or from the text field and its save button. Both paths go to submitSensorSn, which
 * posts the number with sensorId and, if the server answers with type true, returns it to the
 * caller and closes. A rejected scanned code pauses scanning for three seconds before it resumes.
 */
package com.zendaza.utang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

public class SweepActivity extends CaptureActivity {

    private EditText snInput;

    private TextView saveSnButton;

    /**
     * Set from the "sensorId" extra in onCreate, after the base class setup; it holds "" only
     * until then, and null if the extra is missing.
     */
    public String sensorId = "";

    /**
     * The caller receives the result under request code 42. A successful submit returns
     * RESULT_OK with the number in the "RESULT" extra.
     */
    public static void start(Activity activity, String sensorId) {
        Intent intent = new Intent(activity, SweepActivity.class);
        intent.putExtra("sensorId", sensorId);
        activity.startActivityForResult(intent, 42);
    }

    /**
     * 提交传感器编号
     */
    private void submitSensorSn(final String sn, final boolean showAlert) {
        // The progress dialog is dismissed on both outcomes before anything else happens.
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(this, R.string.bgdetails1realfragment_text5);
        ApiRequestFactory.createBaseRequest(getActivity()).param("action", "setSensorSnBySensorId")
                .param("sensor_sn", sn)
                .param("sensorId", sensorId)
                .path("action/jsontwo/patient.jsp")
                .execute(new HttpRequest.HttpCallback() {

                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        progressDialog.dismiss();
                        result.handleError();
                        onResume();
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                        progressDialog.dismiss();
                        JSONObject json = result.getJson(false);
                        if (json.optBoolean("type")) {
                            Intent intent = new Intent();
                            intent.putExtra("RESULT", sn);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(getActivity(),
                                    json.optString("msg",
                                            getString(R.string.recordbloodpressureactivity_text_02)),
                                    Toast.LENGTH_LONG).show();
                            // Only scanned codes (showAlert true) pause scanning; a rejected typed
                            // number just shows the toast.
                            if (showAlert) {
                                // 暂停扫描，3秒后重新开始
                                onPause();
                                // Scanning restarts 3000 ms later on a Handler bound to the thread
                                // running this callback, which leaves time to read the toast
                                // before another decode is submitted.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        onResume();
                                    }
                                }, 3000);
                            }
                        }
                    }
                });
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Reported first, so the base class's inactivity timer is reset on every decode, even an
        // empty one.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = rawResult.getText();
        // Empty decoded text is refused with a toast and never reaches the server.
        if (resultString.equals("")) {
            ToastUtil.showToastOnUiThread(this, getString(R.string.qrcode_failure));
        } else {
            submitSensorSn(resultString, true);
        }
    }

    @Override
    protected void setLayout() {
        // This layout must contain et_sn and tv_sn_save, which initViews looks up.
        setContentView(R.layout.activity_capture2);
    }

    @Override
    protected void initViews() {
        super.initViews();
        snInput = (EditText) findViewById(R.id.et_sn);
        saveSnButton = (TextView) findViewById(R.id.tv_sn_save);
        // Manual entry: an empty field is refused locally, and any other text, even blank spaces,
        // is submitted as typed with showAlert false.
        saveSnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String sn = snInput.getText().toString();
                if (sn.isEmpty()) {
                    ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.sn_can_not_be_empty));
                } else {
                    submitSensorSn(sn, false);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorId = getIntent().getStringExtra("sensorId");
    }
}
