/*
 * Lets the user enter or edit a diet record (date, time, food type, intake amount with unit, note
 * and an optional photo) and upload it. onCreate builds the views with the current time, then
 * loadRecord fills them from a UserRecord passed in the intent when an existing record is being
 * edited. Pickers and dialogs write the chosen values back into the views, and the date and time
 * views carry Date objects in their tags. On save, buildRecord validates the fields and packs them
 * into a JSON object. uploadPhotoThenSave uploads a local photo first when there is one, and
 * saveRecord then stores the JSON in the record and sends it, closing the screen on success.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.lorrorix.framework.util.HttpRequest;
import com.telvitia.state.LogHelper;
import com.bumptech.glide.Glide;
import com.zendaza.utang.chart.DatePickerDialogHandler;
import com.zendaza.utang.chart.TimePickerHelper;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DateHelper;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.GalleryConfigurator;
import com.zendaza.utang.util.GlucoseRecordSync;
import com.zendaza.utang.util.NumberValidator;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordDietActivity extends BaseActivity implements View.OnClickListener {

    private ImageView photoView;
    private TextView dateView;
    private TextView timeView;
    private TextView intakeView;
    private TextView foodTypeView;
    private EditText noteEdit;
    private TextView unitView;
    /**
     * Record being edited. It is null for a new entry until buildRecord creates one, and
     * saveRecord then fills in and sends that same object.
     */
    private UserRecord dietRecord;
    /**
     * Holds a local file path from the gallery or camera, a URL from the server, or an empty
     * string. uploadPhotoThenSave chooses its path from this value, and saveRecord writes it into
     * the JSON under pic.
     */
    private String photoPath;
    /**
     * Food type labels from resources. A label's position plus one is the numeric type stored as
     * record_data_type, so the seventh label is type 7, which is measured in millilitres.
     */
    private String[] foodTypes;
    /**
     * Sensor passed in the intent. It supplies the earliest selectable date and the sensor id
     * stored with the record.
     */
    private SensorInfo sensorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_diet);
        // initViews must run first. It finds the views that loadRecord writes to and sets the
        // default current date and time, which an existing record then overrides.
        initViews();
        try {
            loadRecord();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadRecord() throws JSONException {
        foodTypes = getResources().getStringArray(R.array.food_type);

        // This is read before the early return so that both new and edited records have the sensor
        // available to the date picker and to saveRecord.
        sensorInfo = (SensorInfo) getIntent().getSerializableExtra("bg_Sensor_Info");
        UserRecord data = (UserRecord) getIntent().getSerializableExtra("data");
        // No record in the intent means a new entry, so the defaults from initViews stay and
        // dietRecord remains null.
        if (data == null) return;

        dietRecord = data;
        LogHelper.debug(getClassName(), "initData " + data);

        this.timeView.setText(DateFormats.timeFormat.format(new Date(data.getTimestamp())));
        Date recordDate = new Date(data.getTimestamp());
        // Both views keep the record's Date in their tags. buildRecord later takes the saved
        // timestamp from the date tag and the time tag, not from the displayed text.
        this.timeView.setTag(recordDate);
        this.dateView.setText(DateFormats.monthDayFormat.format(recordDate));
        this.dateView.setTag(recordDate);

        // The record's behavior string holds the diet fields as JSON, under the same keys that
        // buildRecord and saveRecord write.
        JSONObject object = new JSONObject(data.getBehavior());

        String note = object.optString("data_note");
        int foodType = object.optInt("record_data_type");
        // Food type 7 is measured in millilitres, all others in grams
        String unit;
        if (foodType == 7) {
            unit = "mL";
        } else {
            unit = "g";
        }
        unitView.setText(unit);
        String value = object.optString("data_value");

        // Stored types start at 1, so type 3 shows the label foodTypes[2].
        foodTypeView.setText(foodTypes[foodType - 1]);

        intakeView.setText(value);

        // Kept so that a save without choosing a new photo resends this value; a URL goes through
        // uploadPhotoThenSave without being uploaded again.
        photoPath = object.optString("pic", "");

        this.noteEdit.setText(note);

        String photoUrl = photoPath;
        HttpRequest.loadImage(photoUrl, photoView, R.mipmap.ic_touxiang_180x180);
    }

    private void initViews() {
        setupToolbar().setTitle(R.string.record_diet_title);

        timeView = (TextView) findViewById(R.id.tv_diet_time);
        dateView = (TextView) findViewById(R.id.tv_diet_date);
        noteEdit = (EditText) findViewById(R.id.et_record_diet);
        foodTypeView = (TextView) findViewById(R.id.tv_medicine);
        intakeView = (TextView) findViewById(R.id.tv_Intake);
        //默认当前时间
        Date date = new Date(System.currentTimeMillis());
        timeView.setText(DateFormats.timeFormat.format(date));
        // Pickers and buildRecord read the Date held in each tag; the text is only for display.
        timeView.setTag(date);
        dateView.setText(DateFormats.monthDayFormat.format(date));
        dateView.setTag(date);

        timeView.setOnClickListener(this);
        dateView.setOnClickListener(this);
        findViewById(R.id.fl_Intake).setOnClickListener(this);
        findViewById(R.id.fl_diet_type).setOnClickListener(this);

        findViewById(R.id.btn_save).setOnClickListener(this);

        photoView = (ImageView) findViewById(R.id.iv_photograph);
        photoView.setOnClickListener(this);
        unitView = (TextView) findViewById(R.id.tv_unit);
    }

    private void pickPhoto() {

        // Gallery setup runs again on every tap, before either picker opens.
        GalleryConfigurator.initGallery(getAppContext());

        final String[] items = new String[]{getString(R.string.personal_data_photo_album),
                getString(R.string.personal_data_camera)};

        final GalleryFinal.OnHanlderResultCallback listener = new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
                // Each returned photo replaces photoPath and the preview, so only the last entry
                // in the list is kept.
                for (PhotoInfo photoInfo : resultList) {
                    photoPath = photoInfo.getPhotoPath();
                    Glide.with(getActivity()).load(photoPath).placeholder(R.mipmap.ic_touxiang_180x180).into(photoView);
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                Log.d("EditActionEditCategoryD", errorMsg);
            }
        };

        // Camera, editing, forced square crop, rotation and preview are enabled, and the same
        // config is used for both the album and the camera.
        final FunctionConfig galleryConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setForceCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .build();

        new AlertDialog.Builder(this).setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0: photo album, 1: camera
                        switch (which) {
                            case 0:
                                // Request codes 10001 and 10002 tell the album and the camera
                                // apart, but both results go to the same listener.
                                GalleryFinal.openGallerySingle(10001, galleryConfig, listener);
                                break;
                            case 1:
                                GalleryFinal.openCamera(10002, galleryConfig, listener);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();

    }

    private void showFoodTypePicker() {
        new AlertDialog.Builder(this).setItems(foodTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                foodTypeView.setText(foodTypes[which]);
                String unit;
                // which is zero-based, so which + 1 matches the stored type. Picking the seventh
                // entry (which = 6) gives 7, which switches the unit to mL and the note to its
                // alternate hint.
                if (which + 1 == 7) {
                    unit = "mL";
                    noteEdit.setHint(R.string.record_diet_hint_2);
                } else {
                    unit = "g";
                    noteEdit.setHint(R.string.record_diet_hint);
                }
                unitView.setText(unit);
                dialog.dismiss();
            }
        }).create().show();
    }

    private void showIntakeDialog() {
        // The selected type is recovered by matching the shown label against foodTypes. Before a
        // type is picked no label matches, and the index is -1.
        int foodTypeIndex = Arrays.asList(this.foodTypes).indexOf(foodTypeView.getText().toString().trim());

        // The unit depends on the type, so the intake cannot be entered until a type has been
        // chosen.
        if (foodTypeIndex < 0) {
            ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.please_select_the_type_of_diet));
            return;
        }

        String unit;
        if (foodTypeIndex + 1 == 7) {
            unit = "mL";
        } else {
            unit = "g";
        }

        final EditText inputText = new EditText(this);
        // The input allows at most eight characters of digits and a decimal point, for example
        // 125.5.
        inputText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8)
        });
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputText.setGravity(Gravity.CENTER);
        String value = intakeView.getText().toString();
        // The field is prefilled with the current intake only when that text is numeric, so
        // placeholder text is not offered for editing.
        inputText.setText(!NumberValidator.isNumeric(value) ? "" : value);

        final String finalUnit1 = unit;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getActivity().getString(R.string.摄入量) + " " + unit);
        builder.setView(inputText);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                String inputValue = inputText.getText().toString().trim();
                // A blank entry leaves the previous intake and unit unchanged; any other text is
                // shown as entered.
                if (!inputValue.equals("")) {
                    intakeView.setText(inputValue);
                    // The unit is applied here, using the one fixed when the dialog opened.
                    unitView.setText(finalUnit1);
                }
            }
        });
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.create().show();
    }

    private void showDatePicker() {
        // The upper bound is today, and the callback reuses this calendar to build the chosen
        // date.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int nYear = calendar.get(Calendar.YEAR);
        int nMonth = calendar.get(Calendar.MONTH);
        int nDay = calendar.get(Calendar.DAY_OF_MONTH);

        final Calendar beginCalendar = Calendar.getInstance();
        // The lower bound comes from the sensor, so dates before it cannot be picked.
        beginCalendar.setTime(new Date(sensorInfo.resolveTimestamp(getAppContext())));
        int nFromYear = beginCalendar.get(Calendar.YEAR);
        int nFromMonth = beginCalendar.get(Calendar.MONTH);
        int nFromDay = beginCalendar.get(Calendar.DAY_OF_MONTH);

        final Calendar selectCalendar = Calendar.getInstance();
        // The dialog opens on the date currently held in the date view's tag.
        selectCalendar.setTime((Date) dateView.getTag());
        int nSelYear = selectCalendar.get(Calendar.YEAR);
        int nSelMonth = selectCalendar.get(Calendar.MONTH);
        int nSelDay = selectCalendar.get(Calendar.DAY_OF_MONTH);

        // Arguments come in day, month, year order for the minimum, the maximum and the selected
        // date. Months are zero-based, as Calendar returns them.
        new DatePickerDialogHandler(this, nFromDay, nFromMonth, nFromYear,
                nDay, nMonth, nYear,
                nSelDay, nSelMonth, nSelYear,
                new DatePickerDialogHandler.DateSelectListener() {
                    @Override
                    public void onClick(DatePickerDialog dialog, int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        // calendar still carries the current time of day, but only its date part
                        // is used, since buildRecord takes the time from timeView's tag.
                        dateView.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
                        dateView.setTag(calendar.getTime());
                    }
                }).show();
    }


    private JSONObject buildRecord() throws JSONException {

        // A new entry gets its UserRecord here, and later saves from the same screen reuse it.
        if (dietRecord == null) {
            dietRecord = new UserRecord();
        }

        // copyDatePart is given the date tag and the time tag, and its result becomes the record
        // timestamp.
        Date recordDate = DateHelper.copyDatePart((Date) dateView.getTag(), (Date) timeView.getTag());
        dietRecord.setTimestamp(recordDate.getTime());
        // The id is parsed with Integer.parseInt, which throws NumberFormatException if the text
        // is not an integer.
        dietRecord.setUserId(Integer.parseInt(getAppContext().getUserStore().getUid()));

        JSONObject object = new JSONObject();
        object.put("data_note", noteEdit.getText().toString());
        // Every g character is stripped from the intake text before the numeric check.
        String str = intakeView.getText().toString().replace("g", "");
        int foodTypeIndex = Arrays.asList(this.foodTypes).indexOf(foodTypeView.getText().toString().trim());

        // Returning null tells onClick not to save, and each check shows its own toast first.
        if (foodTypeIndex < 0) {
            ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.please_select_the_type_of_diet));
            return null;
        } else if (!NumberValidator.isNumeric(str)) {
            ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.please_enter_the_intake));
            return null;
        }

        // The intake is stored as text, and the type as the label position plus one.
        object.put("data_value", str);
        object.put("record_data_type", foodTypeIndex + 1);

        // Records in the future are rejected
        if (dietRecord.getTimestamp() > System.currentTimeMillis()) {
            ToastUtil.showToast(getActivity(), getString(R.string.record_happen));
            return null;
        }

        return object;
    }

    private void showTimePicker() {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens on the current time, not on the time already shown.
        calendar.setTime(new Date(System.currentTimeMillis()));
        new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), new TimePickerHelper.TimeSetCallback() {
            @Override
            public void onClick(TimePicker picker, int hour, int minute) {
                // The date part of calendar stays at today; the date saved with the record comes
                // from dateView's tag.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                timeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
                timeView.setTag(calendar.getTime());
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_Intake:
                showIntakeDialog();
                break;
            case R.id.tv_diet_date:
                showDatePicker();
                break;
            case R.id.tv_diet_time:
                showTimePicker();
                break;
            case R.id.iv_photograph:
                pickPhoto();
                break;
            case R.id.fl_diet_type:
                showFoodTypePicker();
                break;
            case R.id.btn_save:
                try {
                    // buildRecord returns null after showing a toast when validation fails, and in
                    // that case nothing is uploaded.
                    JSONObject object = buildRecord();
                    if (object != null)
                        uploadPhotoThenSave(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void uploadPhotoThenSave(final JSONObject data) throws JSONException {
        // Only a local photo file is uploaded first; remote URLs are saved as they are
        if (TextUtils.isEmpty(photoPath) || photoPath.startsWith("http://") || photoPath.startsWith("https://")) {
            // A null path is turned into an empty string, so saveRecord never puts a null pic
            // value.
            if (photoPath == null) {
                photoPath = "";
            }
            saveRecord(data);
        } else {
            File file = new File(photoPath);
            // A local path whose file no longer exists is dropped, and the record is saved without
            // a photo.
            if (!file.exists()) {
                photoPath = "";
                saveRecord(data);
            } else {
                final ProgressDialog progressDialog = DialogHelper.createProgressDialog(getActivity(),
                        getString(R.string.uploading_photos));
                // The file is sent as img0, with filenum set to 1.
                ApiRequestFactory.createBaseRequest(getActivity())
                        .path("action/json/picuppage.jsp")
                        .param("action", "uppic")
                        .param("filenum", 1)
                        .param("img0", file)
                        .execute(new HttpRequest.HttpCallback() {
                            @Override
                            public void onFailure(HttpRequest.ApiResult result) {
                                // On failure the record is not saved, and the user has to press
                                // save again.
                                result.handleError();
                                progressDialog.dismiss();
                                ToastUtil.showToast(getActivity(), getString(R.string.upload_failed_please_try_again));
                            }

                            @Override
                            public void onSuccess(HttpRequest.ApiResult result) throws JSONException {
                                progressDialog.dismiss();
                                JSONObject resultData = result.getJson(false);
                                // A type of false means the server rejected the upload; its msg is
                                // shown and the record is not saved.
                                if (!resultData.optBoolean("type")) {
                                    ToastUtil.showToast(getActivity(), resultData.optString("msg"));
                                    return;
                                }
                                // The path returned by the server replaces the local path, so a
                                // later save sends it unchanged.
                                photoPath = resultData.optString("file_readme_all", "");
                                saveRecord(data);
                            }
                        });
            }
        }
    }

    private void saveRecord(JSONObject object) throws JSONException {
        // photoPath is written here, after any upload, so it reflects the upload result.
        object.put("pic", photoPath);
        dietRecord.setBehavior(object.toString());
        dietRecord.setType(14);
        // The sensor comes from the intent extra read in loadRecord.
        dietRecord.setSensorId(sensorInfo.getSensorId());

        GlucoseRecordSync.uploadRecord(getAppContext(), dietRecord, new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(HttpRequest.ApiResult result) {
                result.handleError();
            }

            @Override
            public void onSuccess(HttpRequest.ApiResult result) {
                // Sends a local broadcast with the BGDetails2 action before this screen closes.
                android.support.v4.content.LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("BGDetails2"));
                finish();
            }
        });
    }
}
