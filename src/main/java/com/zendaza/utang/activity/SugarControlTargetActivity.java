/*
 * Editing screen for four blood glucose targets, sent to the server as gaotang, canhou2h, ditang
 * and yanzhongditang and cached on the local user profile. Every onResume fetches the saved
 * targets and, on success, shows them in the current unit and caches them as JSON. Tapping a row
 * opens one shared NumberPicker dialog, and its OK button writes the picked value into the target
 * chosen by pick. Save posts all four values; only if the server answers with type true does it
 * cache them and close the screen.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Sugar Control Target View.
 */
public class SugarControlTargetActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {

    /** 血糖单位 */
    private String unit;

    /** 选择数字类型 */
    private int pick;

    /** 当前血糖数值 */
    private TextView tvGaoTang, tvCanHou, tvDiTang, tvYanDiTang;

    /**
     * Disabled while a save request is in flight so repeated taps cannot post twice; re-enabled on
     * any outcome except a successful save, which finishes the activity.
     */
    private Button btnSave;

    /** 弹出选择滚动器 */
    private NumberPicker np;

    /**
     * Inflated once in initViews and reused by every row's dialog.
     */
    private View diaologView;

    /**
     * Built once; each row tap retitles and reshows it. Its OK button calls
     * onClick(DialogInterface, int), and Cancel has no listener, so it leaves the values
     * unchanged.
     */
    private AlertDialog diaolog;

    /** 进度对话框 */
    private ProgressDialog progressDialog;

    /** 选取数字的集合值 */
    private String[] npValues = new String[160];

    /**
     * Defaults used until the server supplies values; held on the picker's scale, unconverted, and
     * converted by UnitConverter only when shown.
     */
    private float gaoTang = 11.1f;

    private float canHou = 7.8f;

    private float diTang = 4.0f;

    private float yanDiTang = 2.5f;

    /**
     * Applies the targets from a successful fetch; if the response has no xt_standardvalue object,
     * the fields, labels and cached profile are all left as they were.
     */
    private void applyStandardValues(JSONObject result) {
        JSONObject standardvalue = result.optJSONObject("xt_standardvalue");
        if (null != standardvalue) {
            String gaotang = standardvalue.optString("gaotang", String.valueOf(11.1f));
            String canhou = standardvalue.optString("canhou2h", String.valueOf(7.8f));
            String ditang = standardvalue.optString("ditang", String.valueOf(4.0f));
            String yanzhongditang = standardvalue.optString("yanzhongditang", String.valueOf(2.5f));

            // An absent key already yields the default through optString, and an empty string is
            // caught here as well, so both give the field's default; for example "ditang": ""
            // becomes 4.0f.
            gaoTang = gaotang != null && gaotang.length() > 0 ? Float.parseFloat(gaotang)
                    : 11.1f;
            canHou = canhou != null && canhou.length() > 0 ? Float.parseFloat(canhou)
                    : 7.8f;
            diTang = ditang != null && ditang.length() > 0 ? Float.parseFloat(ditang)
                    : 4.0f;
            yanDiTang = yanzhongditang != null && yanzhongditang.length() > 0 ? Float
                    .parseFloat(yanzhongditang) : 2.5f;

            tvCanHou.setText(UnitConverter.toUnitFloat(getActivity(), canHou) + unit);
            tvGaoTang.setText(UnitConverter.toUnitFloat(getActivity(), gaoTang) + unit);
            tvDiTang.setText(UnitConverter.toUnitFloat(getActivity(), diTang) + unit);
            tvYanDiTang.setText(UnitConverter.toUnitFloat(getActivity(), yanDiTang) + unit);

            // Caches the fetched values on the user profile as JSON under timetype1 to timetype4,
            // the same layout saveTargets writes after a successful save.
            try {
                JSONObject bg = new JSONObject();
                bg.put("timetype1", gaoTang); // 高
                bg.put("timetype2", canHou); // 餐后
                bg.put("timetype3", diTang); // 低
                bg.put("timetype4", yanDiTang); // 严重
                UserProfile userProfile = getAppContext().getUserStore();
                userProfile.setNormalBg(bg.toString());
                getAppContext().setUserStore(userProfile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        btnSave = (Button) findViewById(R.id.btn_save);
        tvDiTang = (TextView) findViewById(R.id.tv_ditang);
        tvGaoTang = (TextView) findViewById(R.id.tv_gaotang);
        tvCanHou = (TextView) findViewById(R.id.tv_canhou2h);
        tvYanDiTang = (TextView) findViewById(R.id.tv_yanzhongditang);

        // The dialog content is inflated with a null parent because AlertDialog supplies its own
        // container through setView.
        diaologView = getLayoutInflater().inflate(R.layout.activity_sugar_control_target_dialog, null);
        np = (NumberPicker) diaologView.findViewById(R.id.np_left);
        diaolog = new AlertDialog.Builder(this).setView(diaologView)
                .setPositiveButton(R.string.app_ok, this)
                .setNegativeButton(R.string.app_cancel, null)
                .create();

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.app_dialog_msg_save));
        setupToolbar().setTitle(R.string.sugar_control_target_title);
    }

    /**
     * This must run after np is found in initViews.
     */
    private void initPickerValues() {
        // 加载NumberPicker值域
        for (int i = 1; i < 161; i++) {
            // Fills 160 entries, where index i-1 shows i tenths: i = 25 gives 2.5F and "2.5",
            // stored at index 24, so the picker spans 0.1 to 16.0.
            String value = String.valueOf(i * 0.1F);
            // Cuts the string to one digit after the point, trimming any float noise in the string
            // form of i * 0.1F.
            npValues[i - 1] = value.substring(0, value.indexOf(".") + 2);
        }
        // The displayed strings replace the picker's numbers, while its value stays an index from
        // 0 to 159 into npValues.
        np.setDisplayedValues(npValues);
        np.setMinValue(0);
        np.setMaxValue(npValues.length - 1);
    }

    /**
     * 保存血糖目标值
     */
    private void saveTargets() {
        // The guard keeps a repeated save from calling show on a dialog that is already showing.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        btnSave.setEnabled(false);
        // Built before the request so that the JSON cached on success holds exactly the values
        // posted.
        final JSONObject bg = new JSONObject();
        try {
            bg.put("timetype1", gaoTang); // 高
            bg.put("timetype2", canHou); // 餐后
            bg.put("timetype3", diTang); // 低
            bg.put("timetype4", yanDiTang); // 严重
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the raw field values as strings, not the display-converted ones.
        ApiRequestFactory.createBaseRequest(getActivity())
                .path("action/json/bloodglucose.jsp")
                .param("action", "SetBloodglucoseRange")
                .param("userid", getAppContext().getUserStore().getUid())
                .param("gaotang", String.valueOf(gaoTang))
                .param("canhou2h", String.valueOf(canHou))
                .param("ditang", String.valueOf(diTang))
                .param("yanzhongditang", String.valueOf(yanDiTang))
                .post().execute(new HttpRequest.HttpCallback() {

                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        progressDialog.dismiss();
                        btnSave.setEnabled(true);
                        result.handleError();
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                        JSONObject jsonResult = result.getJson(false);
                        progressDialog.dismiss();
                        // Only type true counts as success; a null body or type false re-enables
                        // Save so the user can retry, and the screen stays open.
                        if (null != jsonResult && jsonResult.optBoolean("type", false)) {
                            UserProfile userProfile = getAppContext().getUserStore();
                            String sugar = bg.toString();
                            if (sugar != null && sugar.length() > 0) {
                                userProfile.setNormalBg(sugar);
                                getAppContext().setUserStore(userProfile);
                            }
                            finish();
                        } else {
                            btnSave.setEnabled(true);
                        }
                        // The server message is toasted on both outcomes, falling back to the
                        // generic unknown text when the body or its msg is missing.
                        ToastUtil.showToast(getActivity(), jsonResult != null
                                ? jsonResult.optString("msg", getString(R.string.app_unknow))
                                : getString(R.string.app_unknow));
                    }
                });
    }

    /**
     * 获取当前血糖目标值 void
     */
    private void fetchTargets() {
        // Asks the server for the saved targets; applyStandardValues runs only when the body
        // parses and type is true, and otherwise a message is toasted.
        ApiRequestFactory.createBaseRequest(getActivity())
                .path("action/json/bloodglucose.jsp")
                .param("action", "GetBloodglucoseExtend")
                .param("userid", getAppContext().getUserStore().getUid())
                .post().execute(new HttpRequest.HttpCallback() {

                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        result.handleError();
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                        JSONObject jsonObject = result.getJson(false);
                        if (jsonObject != null) {
                            if (jsonObject.optBoolean("type", false)) {
                                applyStandardValues(jsonObject);
                            } else {
                                ToastUtil.showToast(getActivity(),
                                        jsonObject.optString("msg", getString(R.string.app_unknow)));
                            }
                        } else {
                            // A body that does not parse as JSON shows the generic unknown
                            // message.
                            ToastUtil.showToastOnUiThread(SugarControlTargetActivity.this, R.string.app_unknow);
                        }

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugar_control_target);
        // The unit label is read once here, so a unit change made elsewhere shows only after this
        // screen is created again.
        unit = UnitConverter.getUnitLabel(getActivity());
        initViews();
        initPickerValues();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Maps the picker index back to a value: index 24 gives "2.5", which parses to 2.5f.
        float value = Float.parseFloat(npValues[np.getValue()]);
        // pick was set by the row tap that opened the dialog; cases 1 to 4 match the rows in
        // onClick(View).
        switch (pick) {
            case 1:
                gaoTang = value;
                tvGaoTang.setText(UnitConverter.toUnitFloat(getActivity(), gaoTang) + unit);
                break;
            case 2:
                canHou = value;
                tvCanHou.setText(UnitConverter.toUnitFloat(getActivity(), canHou) + unit);
                break;
            case 3:
                diTang = value;
                tvDiTang.setText(UnitConverter.toUnitFloat(getActivity(), diTang) + unit);
                break;
            case 4:
                yanDiTang = value;
                tvYanDiTang.setText(UnitConverter.toUnitFloat(getActivity(), yanDiTang) + unit);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_gaotang:
                pick = 1;
                // Inverse of the picker mapping: 2.5f * 10 gives 25, and minus 1 gives index 24.
                np.setValue((int) (gaoTang * 10) - 1);
                diaolog.setTitle(getString(R.string.gaotang));
                diaolog.show();
                break;
            case R.id.ll_canhou2h:
                pick = 2;
                np.setValue((int) (canHou * 10) - 1);
                diaolog.setTitle(getString(R.string.canhou2h));
                diaolog.show();
                break;
            case R.id.ll_ditang:
                pick = 3;
                np.setValue((int) (diTang * 10) - 1);
                diaolog.setTitle(getString(R.string.ditang));
                diaolog.show();
                break;
            case R.id.ll_yanzhongditang:
                pick = 4;
                np.setValue((int) (yanDiTang * 10) - 1);
                diaolog.setTitle(getString(R.string.yanzhongdixutang));
                diaolog.show();
                break;
            // Save posts all four current values, whether edited or not.
            case R.id.btn_save:
                saveTargets();
                break;
            case R.id.tv_head_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on each resume reloads the server values whenever the screen returns to the
        // foreground, so picks not yet saved are replaced once the response arrives.
        fetchTargets();
    }
}
