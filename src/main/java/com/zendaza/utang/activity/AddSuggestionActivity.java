/*
 * Lets the user read and edit the comment attached to one sensor, identified by the id passed to
 * start. When the screen opens, loadComment fetches the current comment from the patient endpoint
 * into the input. The publish button sends the trimmed input with the user name through
 * saveComment. Each call shows a progress dialog that its callbacks dismiss first, and each treats
 * a false "type" field in the reply as a server refusal, shown through the reply's "msg" text.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

public class AddSuggestionActivity extends BaseActivity {

    private EditText commentInput;
    private Button publishButton;
    private String sensorId;
    /**
     * The sensor id travels under the "DATA" extra, which onCreate reads back.
     */
    public static void start(Context context,String sensorId) {
        Intent intent = new Intent(context, AddSuggestionActivity.class);
        intent.putExtra("DATA",sensorId);
        context.startActivity(intent);
    }

    private void loadComment() {
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(getActivity(),R.string.please_wait_while_the);
        ApiRequestFactory.createBaseRequest(getActivity()).path("action/jsontwo/patient.jsp").
                param("action","getSensorCommentBySensorId").
                param("sensorId",sensorId).
                execute(new HttpRequest.HttpCallback() {
                    @Override public void onFailure(HttpRequest.ApiResult result) {
                        progressDialog.dismiss();
                        ToastUtil.showNetworkError(getActivity(),true);
                    }

                    @Override public void onSuccess(HttpRequest.ApiResult result) {
                        progressDialog.dismiss();
                        // A null result from getJson shows a generic unknown-error toast. A false
                        // "type" shows the server message, and the input stays empty.
                        JSONObject jsonObject = result.getJson(false);
                        if(jsonObject == null) {
                            ToastUtil.showToastOnUiThread(getActivity(),R.string.app_unknow);
                            return;
                        }
                        if(!jsonObject.optBoolean("type")) {
                            ToastUtil.showToastOnUiThread(getActivity(),jsonObject.optString("msg"));
                            return;
                        }
                        JSONObject data = jsonObject.optJSONObject("data");
                        // Reads the "comment" field of the "data" object, or an empty string when
                        // that field is absent.
                        String comment = data.optString("comment","");
                        commentInput.setText(comment);
                    }
                });

    }

    private void saveComment() {
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(getActivity(),R.string.please_wait_while_the);
        // Leading and trailing spaces are dropped, so a blank entry is sent as an empty comment.
        String input = commentInput.getText().toString().trim();
        String userName = this.getAppContext().getUserStore().getUsername();
        // Unlike loadComment, this request calls post() and also carries the stored user name.
        ApiRequestFactory.createBaseRequest(getActivity()).path("action/jsontwo/patient.jsp").
                param("action","setSensorCommentBySensorId").param("userName",userName).param("comment",input).
                param("sensorId",sensorId).post().execute(new HttpRequest.HttpCallback() {
            @Override public void onFailure(HttpRequest.ApiResult result) {
                progressDialog.dismiss();
                ToastUtil.showNetworkError(getActivity(),true);
            }

            @Override public void onSuccess(HttpRequest.ApiResult result) {
                progressDialog.dismiss();
                JSONObject jsonObject = result.getJson(false);
                if(jsonObject == null) {
                    ToastUtil.showToastOnUiThread(getActivity(),R.string.app_unknow);
                    return;
                }
                // The server message is shown whether or not the save succeeded. Only a true
                // "type" closes the screen, so after a refusal the user keeps their text and can
                // retry.
                ToastUtil.showToastOnUiThread(getActivity(),jsonObject.optString("msg"));
                if(!jsonObject.optBoolean("type")) {
                    return;
                }
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_suggestion);
        // sensorId must be read before loadComment, which sends it.
        sensorId = getIntent().getStringExtra("DATA");
        setupToolbar().setTitle(R.string.comments_or_suggestions);
        commentInput = (EditText) findViewById(R.id.feedback_content);
        publishButton = (Button) findViewById(R.id.feedback_publish);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });
        loadComment();
    }
}
