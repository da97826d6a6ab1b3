/*
 * Lets a user view and edit a profile (name, birthday, sex, height, weight, avatar, a type picked
 * from eight labels and a year tied to that type) and posts it to a server. onCreate binds the
 * views, then initData chooses one of three paths: it starts blank when the launching intent came
 * from the registration screen, loads the profile from the userdata endpoint through
 * applyUserData, or, when the stored uid is "0", shows the stored profile. Each field is edited in
 * a small dialog that writes only into its TextView, so those TextViews hold the working state.
 * saveProfile reads them back, validates them and copies them into memberInfo, and submitInfo
 * posts that with any chosen image. onSaveResponse then updates the stored profile, broadcasts and
 * closes the screen.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorrorix.framework.util.HttpRequest;
import com.telrezo.ble.data.storage.DateFormats;
import com.zendaza.utang.chart.DatePickerDialogHandler;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.GalleryConfigurator;
import com.zendaza.utang.util.ImageUtils;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 個人資料
 */
public class PersonalDataActivity extends BaseActivity implements View.OnClickListener {
    private ImageView headpicView;
    private RadioGroup sexGroup;
    private RadioButton maleRadio, femaleRadio;
    private Button saveButton;

    /**
     * Snapshot of memberInfo taken by refreshView. userId comes from the stored profile in
     * initData and is sent as userid with both the load request and the save request.
     */
    private String sex, name, birthday, height, weight, userId;
    /**
     * Image to upload. Set by the gallery callback or by saveCroppedImage; whenever it is
     * non-null, submitInfo attaches it as img0 with filenum "1".
     */
    private File faceImageFile;
    /**
     * File name under the external storage root. saveCroppedImage writes to it, and the
     * requestCode 1 branch of onActivityResult crops from it.
     */
    private final String faceImageFileName = "faceImagelogo.jpg";
    private String pickedImagePath;
    private TextView ageText, nameText, heightText, weightText, particularYearText, typeText;
    /**
     * initData overwrites the initial 50 with the current year minus 50.
     */
    private int minBirthYear = 50;
    /**
     * Eight labels filled in initData. A type code is a 1-based index into this array, and 0 means
     * no type is chosen, so code 3 shows typeOptions[2].
     */
    private String[] typeOptions;

    /**
     * 図像锻造后本地作用路径
     */
    private String faceImagePath = "";
    /**
     * Created empty by saveProfile when still null and stored in memberInfo as its string form.
     */
    private JSONObject extraJson;
    /**
     * When true, initData skips loading and hides the up arrow, and onSaveResponse opens
     * MainActivity after a successful save.
     */
    private boolean fromRegistration;
    /**
     * Profile being edited. applyUserData replaces it with server data, or initData replaces it
     * with the stored profile; saveProfile writes the form into it and submitInfo reads every
     * profile field from it.
     */
    private UserProfile memberInfo = new UserProfile();
    /**
     * Used to post showKeyboardTask 200 ms after each text dialog's show() returns, so the
     * keyboard toggle runs after the dialog is on screen.
     */
    private Handler handler = new Handler();
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state: it shows the keyboard when hidden and
            // hides it when already shown.
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };
    private View ageLayout, weightLayout, heightLayout, sexLayout, particularYearLayout, nameLayout;
    /**
     * A new dialog is created on each submit; it is dismissed in both the success and the failure
     * callback.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);
        /// 初始化VIEW
        initViews();
        // initViews must run first, because initData can reach refreshView or applyUserData, which
        // write into the bound views.
        initData();
    }

    /**
     * Prefills the editor with the text before "cm", so "172cm" becomes "172". On OK the digits
     * are written back with the unit appended; cancel leaves heightText unchanged.
     */
    private void showHeightDialog() {
        EditText editText = new EditText(this);
        // Caps the entry at five characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        editText.setText(TextUtils.isEmpty(heightText.getText().toString())
                ? ""
                : heightText.getText().toString().trim().split("cm")[0]);
        // TYPE_CLASS_NUMBER without a decimal flag, so the keyboard offers digits only.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.personal_data_height) + " cm");
        builder.setView(editText);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry clears the field, which saveProfile later sends as "0".
                String height = editText.getText().toString().trim();
                if (TextUtils.isEmpty(height)) {
                    heightText.setText("");
                    return;
                }
                heightText.setText(height + "cm");
            }
        });
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.create().show();
        handler.postDelayed(showKeyboardTask, 200);
    }

    /**
     * Same flow as showHeightDialog with "kg": "65kg" prefills as "65", and OK on an empty entry
     * clears weightText, which saveProfile then sends as "0".
     */
    private void showWeightDialog() {
        EditText editText = new EditText(this);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        editText.setText(TextUtils.isEmpty(weightText.getText().toString())
                ? ""
                : weightText.getText().toString().trim().split("kg")[0]);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.personal_data_weight) + " kg");
        builder.setView(editText);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String weight = editText.getText().toString().trim();
                if (TextUtils.isEmpty(weight)) {
                    weightText.setText("");
                    return;
                }
                weightText.setText(weight + "kg");
            }
        });
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.create().show();
        handler.postDelayed(showKeyboardTask, 200);
    }

    /**
     * Shows the server's msg when the type flag is false, but still reads the first element of
     * jsonarray. Empty men_shengao or men_tizhong becomes "0", which refreshView leaves
     * undisplayed. It stores the result in the app context before calling refreshView, because
     * refreshView loads the avatar from the stored profile.
     */
    private void applyUserData(JSONObject result) {
        if (result == null) {
            return;
        }
        boolean type = result.optBoolean("type");
        if (!type) {
            String msg = result.optString("msg", getString(R.string.app_unknow));
            ToastUtil.showToast(getActivity(), msg);
        }
        JSONArray jsonArray = result.optJSONArray("jsonarray");
        JSONObject oriObj = jsonArray.optJSONObject(0);
        memberInfo = new UserProfile();
        memberInfo.setUsername(oriObj.optString("mem_username"));
        memberInfo.setUid(oriObj.optString("id"));
        memberInfo.setName(oriObj.optString("mem_name"));
        memberInfo.setPhone(oriObj.optString("mem_mobile"));
        memberInfo.setHeadpic(oriObj.optString("mem_headpic"));
        memberInfo.setSex(oriObj.optString("mem_sex"));
        memberInfo.setHeight(oriObj.optString("men_shengao").isEmpty() ? "0" : oriObj.optString("men_shengao"));
        memberInfo.setWeight(oriObj.optString("men_tizhong").isEmpty() ? "0" : oriObj.optString("men_tizhong"));
        memberInfo.setBirth(oriObj.optString("mem_birth"));
        // A code above the eight labels falls back to 1. A code of 0 or below leaves the type row
        // and its tag untouched, so saveProfile later treats the type as none.
        int type1 = oriObj.optInt("tnb_leixing");
        if (type1 > typeOptions.length) {
            type1 = 1;
        }
        if (type1 > 0) {
            typeText.setText(typeOptions[type1 - 1]);
            typeText.setTag(type1);
            memberInfo.setDiabetesType(type1);
            memberInfo.setConfirmedData(oriObj.optString("tnb_shijian", ""));
            particularYearText.setText(memberInfo.getConfirmedData());
            // Code 1 hides and clears the year row. Any other code, for example 3, shows
            // typeOptions[2], tags the view with 3 and shows tnb_shijian in the year row.
            particularYearLayout.setVisibility(type1 == 1 ? View.GONE : View.VISIBLE);
            particularYearText.setText(type1 == 1 ? "" : memberInfo.getConfirmedData());
        }
        getAppContext().setUserStore(memberInfo);
        refreshView();
    }

    /**
     * Reads the bitmap from the "data" extra, which cropImage requests with return-data. It scales
     * the bitmap to 128x128 (a 320x320 crop gets factor 0.4 on both axes), shows a round copy and
     * writes the square one as JPEG quality 80 to the shared file name. Setting faceImagePath
     * makes saveProfile store that path as headpic; setting faceImageFile makes submitInfo upload
     * it. Write errors are only printed.
     */
    private void saveCroppedImage(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            Bitmap bitmap = bundle.getParcelable("data");
            int w1 = bitmap.getWidth();
            int h1 = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(((float) 128) / w1, ((float) 128) / h1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w1, h1, matrix, true);
            Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap);
            headpicView.setImageBitmap(roundBitmap);

            // Both fields are set before the write, so they point at the file even when the write
            // fails.
            faceImagePath = Environment.getExternalStorageDirectory() + "/" + faceImageFileName;
            faceImageFile = new File(faceImagePath);
            try {
                FileOutputStream fos = new FileOutputStream(faceImageFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                fos.write(baos.toByteArray());
                fos.close();
                // The scaled bitmap is recycled only after its bytes have been written.
                bitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A view whose id has no case in onClick, such as tv_name or ll_sex, does nothing when
     * clicked.
     */
    private void initViews() {
        setupToolbar().setTitle(R.string.personal_data_title);
        nameText = (TextView) findViewById(R.id.tv_name);
        ageText = (TextView) findViewById(R.id.tv_age);
        heightText = (TextView) findViewById(R.id.tv_height);
        weightText = (TextView) findViewById(R.id.tv_weight);
        headpicView = (ImageView) findViewById(R.id.iv_headpic);
        sexGroup = (RadioGroup) findViewById(R.id.radioGroup);
        maleRadio = (RadioButton) findViewById(R.id.rb_male);
        femaleRadio = (RadioButton) findViewById(R.id.rb_female);
        nameLayout = findViewById(R.id.ll_name);
        ageLayout = findViewById(R.id.ll_age);
        sexLayout = findViewById(R.id.ll_sex);
        heightLayout = findViewById(R.id.ll_height);
        weightLayout = findViewById(R.id.ll_weight);
        particularYearLayout = findViewById(R.id.ll_particular_year);
        saveButton = (Button) findViewById(R.id.btn_save);
        // 增加特定年份的TextView
        particularYearText = (TextView) findViewById(R.id.tv_particular_year);
        typeText = (TextView) findViewById(R.id.tv_type);
        saveButton.setOnClickListener(this);
        headpicView.setOnClickListener(this);
        nameText.setOnClickListener(this);
        ageText.setOnClickListener(this);
        heightText.setOnClickListener(this);
        weightText.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        findViewById(R.id.ll_particular_year).setOnClickListener(this);
        findViewById(R.id.ll_type).setOnClickListener(this);
    }

    private void initData() {

        // The order of these labels defines the type codes 1 to 8 used by applyUserData,
        // showTypeDialog and saveProfile.
        typeOptions = new String[]{
                getString(R.string.mipcacaptureactivity_text1),
                getString(R.string.mipcacaptureactivity_text2),
                getString(R.string.mipcacaptureactivity_text3),
                getString(R.string.mipcacaptureactivity_text4),
                getString(R.string.mipcacaptureactivity_text5),
                getString(R.string.mipcacaptureactivity_text6),
                getString(R.string.mipcacaptureactivity_text7),
                getString(R.string.mipcacaptureactivity_text8)
        };
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        minBirthYear = calendar.get(Calendar.YEAR) - 50;
        userId = getAppContext().getUserStore().getUid();
        String from = getIntent().getStringExtra("FROM");
        fromRegistration = false;
        // fromRegistration is true only when the FROM extra equals the registration screen's tag;
        // a missing extra keeps it false.
        if (from != null) {
            fromRegistration = from.equals(RegisteredActivity.Companion.getTAG());
        }
        if (fromRegistration) {
            memberInfo = new UserProfile();
            getHeaderActionBar().setDisplayHomeAsUpEnabled(false);
            return;
        }
        if (!userId.equals("0")) {
            System.out.println("uid = " + userId);
            // The result arrives asynchronously on onSuccess, which hands the JSON, possibly null,
            // to applyUserData; applyUserData returns early on null.
            ApiRequestFactory.createBaseRequest(getActivity()).path("action/json/userdata.jsp")
                    .param("action", "userdata")
                    .param("userid", userId)
                    .param("waibai_id", "0").execute(new HttpRequest.HttpCallback() {
                @Override
                public void onFailure(HttpRequest.ApiResult result) {
                    result.handleError();
                }

                @Override
                public void onSuccess(HttpRequest.ApiResult result) {
                    final JSONObject jobj = result.getJson(false);
                    applyUserData(jobj);
                }
            });
        } else {
            memberInfo = getAppContext().getUserStore();
            refreshView();
        }
    }

    /**
     * Height and weight are written only when they are non-empty and not "0". Otherwise heightText
     * and weightText keep whatever they already show.
     */
    private void refreshView() {
        sex = memberInfo.getSex();
        name = memberInfo.getName();
        birthday = memberInfo.getBirth();
        height = memberInfo.getHeight();
        weight = memberInfo.getWeight();
        // Only "0" means female; null or any other value selects male, matching the "1"/"0"
        // written by saveProfile.
        if (sex != null && sex.equals("0")) {
            maleRadio.setChecked(false);
            femaleRadio.setChecked(true);
        } else {
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);
        }
        nameText.setText(name);
        ageText.setText(birthday);
        if (!height.toString().equals("0") && !height.toString().isEmpty()) {
            heightText.setText(height + "cm");
        }
        if (!weight.toString().equals("0") && !weight.toString().isEmpty()) {
            weightText.setText(weight + "kg");
        }
        // Loads the avatar from the stored profile rather than memberInfo. It is drawn through a
        // circle transform and shows the placeholder while it loads.
        Glide.with(getActivity()).load(getAppContext().getUserStore().getHeadpic())
                .placeholder(R.mipmap.ic_touxiang_180x180)
                .transform(new BitmapTransformation[]{new HttpRequest.CircleTransformation(getActivity())}).into(headpicView);
    }

    /**
     * Builds a two-item chooser: index 0 opens the album with request 10001 and index 1 opens the
     * camera with request 10002. Both share a config that forces a square crop. The gallery setup
     * is repeated on every call.
     */
    private void showPhotoPicker() {
        GalleryConfigurator.initGallery(getAppContext());
        String[] actionNames = new String[]{
                getString(R.string.personal_data_photo_album),
                getString(R.string.personal_data_camera)
        };
        GalleryFinal.OnHanlderResultCallback galleryListener = new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                // Each returned photo overwrites the previous one, so the last one is used. Only
                // faceImageFile changes, not faceImagePath, so saveProfile keeps the old headpic
                // while submitInfo still uploads the new file.
                for (PhotoInfo photoinfo : resultList) {
                    pickedImagePath = photoinfo.getPhotoPath();
                    faceImageFile = new File(pickedImagePath);
                    Glide.with(getActivity()).load(pickedImagePath)
                            .placeholder(R.mipmap.ic_touxiang_180x180)
                            .transform(new BitmapTransformation[]{new HttpRequest.CircleTransformation(getActivity())}).into(headpicView);
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                // A failure is only logged; the avatar and the file stay as they were.
                Log.d("EditActionEditCategoryD", errorMsg);
            }
        };

        final FunctionConfig mGalleryConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setForceCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true).build();


        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setCancelable(true);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        GalleryFinal.openGallerySingle(10001, mGalleryConfig, galleryListener);
                        break;
                    case 1:
                        GalleryFinal.openCamera(10002, mGalleryConfig, galleryListener);
                        break;
                }
            }
        };
        ad.setItems(actionNames, onClickListener).show();
    }

    /**
     * Posts the memberInfo fields that saveProfile filled in. The type comes from typeText's tag
     * (0 when untagged) and the year from particularYearText. Province, city and area are always
     * sent empty.
     */
    private void submitInfo() {
        progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.dialog_is_to_save));
        HttpRequest builder = ApiRequestFactory.createBaseRequest(getActivity())
                .path("action/json/login.jsp")
                .param("action", "memberinfoedit")
                .param("userid", userId)
                .param("famid", "0")
                .param("mem_name", memberInfo.getName())
                .param("mem_sex", memberInfo.getSex())
                .param("mem_birth", memberInfo.getBirth())
                .param("men_tizhong", memberInfo.getWeight())
                .param("men_shengao", memberInfo.getHeight())
                .param("mem_province", "")
                .param("mem_city", "")
                .param("mem_area", "")
                .param("mem_mobile", memberInfo.getPhone())
                .param("tnb_leixing", typeText.getTag() == null ? 0 : typeText.getTag())
                .param("tnb_shijian", particularYearText.getText().toString());
        // img0 and filenum "1" are sent only when faceImageFile is set; filenum is added even if
        // attaching the file throws.
        if (faceImageFile != null) {
            try {
                builder.param("img0", faceImageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.param("filenum", "1");
        }
        builder.post().execute(new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(HttpRequest.ApiResult result) {
                progressDialog.dismiss();
                result.handleError();
            }

            @Override
            public void onSuccess(HttpRequest.ApiResult result) {
                final JSONObject jobj = result.getJson(false);
                // onSaveResponse runs before the dialog is dismissed. When it finishes the
                // activity, the dismissal follows on the finishing activity.
                onSaveResponse(jobj);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Names are limited to eight characters. A blank entry is ignored, so this dialog cannot clear
     * the name, and saveProfile rejects a blank name anyway.
     */
    private void showNameDialog() {
        EditText editText = new EditText(this);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        editText.setText(nameText.getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.edit_nickname));
        builder.setView(editText);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString().trim();
                if (!name.equals("")) {
                    nameText.setText(name);
                }
            }
        });
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.create().show();
        handler.postDelayed(showKeyboardTask, 200);
    }


    /**
     * Shows the labels as a list. The tapped index `which` is stored as code which+1. The first
     * label, code 1, hides and clears the year row; every other label shows the row.
     */
    private void showTypeDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.activity_sugar_control_target_dialog, null);
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setItems(typeOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                typeText.setText(typeOptions[which]);
                typeText.setTag(which + 1);
                if (which == 0) {
                    particularYearLayout.setVisibility(View.GONE);
                    particularYearText.setText("");
                } else {
                    particularYearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.create().show();
    }

    /**
     * The picker spans 1900 to the current year. It opens on the year already shown, or on the
     * current year when the text is empty or below 1900. OK writes the chosen number as text.
     */
    private void showParticularYearDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.activity_sugar_control_target_dialog, null);
        final NumberPicker yearPicker = (NumberPicker) contentView.findViewById(R.id.np_left);
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        /**
         * 初始化数据涵字符串
         */
        String[] array = new String[calendar.get(Calendar.YEAR) - 1900 + 1];
        for (int i = 0; i < array.length; i++) {
            array[i] = i + 1900 + "";
        }
        yearPicker.setMaxValue(calendar.get(Calendar.YEAR));

        yearPicker.setMinValue(1900);

        int value = particularYearText.getText().toString().isEmpty()
                || Integer.parseInt(particularYearText.getText().toString()) < 1900
                ? calendar.get(Calendar.YEAR) : Integer.parseInt(particularYearText.getText().toString());

        yearPicker.setValue(value);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                particularYearText.setText(yearPicker.getValue() + "");
            }
        });
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.create().show();
    }

    /**
     * Asks the system crop activity for a square 320x320 crop returned inline. Request code 2
     * routes the result to saveCroppedImage in onActivityResult.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    // 保存响应时候
    protected void onSaveResponse(JSONObject jobj) {
        if (jobj != null && jobj.optBoolean("type")) {
            String msg = jobj.optString("msg", getString(R.string.app_unknow));
            ToastUtil.showToast(getActivity(), msg);
            UserProfile profile = getAppContext().getUserStore();
            profile.setHeadpic(jobj.optString("imgpath", ""));
            profile.setName(nameText.getText().toString());
            getAppContext().setUserStore(profile);
            this.finish();
            // The "MainRightPageFragment" broadcast goes through LocalBroadcastManager, so only
            // receivers registered in this app's process get it.
            Intent intent = new Intent("MainRightPageFragment");
            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);

            if (fromRegistration) {
                MainActivity.start(getActivity());
            }
            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("MainRightPageFragment"));
        } else {
            ToastUtil.showToast(getActivity(), R.string.app_unknow);
        }
    }

    /**
     * 判定是否有内存
     *
     * @return 状态
     */
    public boolean isExternalStorageMounted() {
        // Returns true only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
        boolean mediaMounted = android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (mediaMounted == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes three day-month-year triples to DatePickerDialogHandler: one from the month and day
     * of a fixed instant with the year 1900, and two from today. Calendar months are 0-based and
     * are passed on unchanged.
     */
    public void showBirthdayDialog() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(-2209013939000L);

        int lastMonth = calendar1.get(Calendar.MONTH);
        int lastDay = calendar1.get(Calendar.DAY_OF_MONTH);
        DatePickerDialogHandler datePick = new DatePickerDialogHandler(this, lastDay, lastMonth, 1900
                , dayOfMonth, monthOfYear, year
                , dayOfMonth, monthOfYear, year, new DatePickerDialogHandler.DateSelectListener() {
            @Override
            public void onClick(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // The callback reuses the outer calendar, so each pick overwrites the year, month
                // and day set by the previous pick.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                ageText.setText(DateFormats.dayFormat.format(calendar.getTime()));
                // The text is what saveProfile saves and parses; the tag holds the same day as a
                // Date.
                ageText.setTag(calendar.getTime());
            }
        });
        datePick.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is RESULT_CANCELED, so any other result code is processed.
        if (resultCode != 0) {
            Uri uri = null;
            switch (requestCode) {
                case 0:
                    if (data != null) {
                        uri = data.getData();
                        // The path is resolved with up to three fallbacks: a direct path, then a
                        // content query when that is null or empty, then a document lookup when
                        // still null. The result is turned back into a Uri for cropping.
                        String imageName = ImageUtils.getFilePath(uri);
                        if (imageName == null || imageName.length() == 0) {
                            imageName = ImageUtils.queryFilePath(this, uri);
                        }
                        if (imageName == null) {
                            imageName = ImageUtils.getDocumentPath(this, uri);
                        }
                        uri = ImageUtils.getImageUri(this, imageName);
                        cropImage(uri);
                    }
                    break;
                case 1:
                    // Crops the fixed file under external storage, and only while storage is
                    // mounted.
                    if (isExternalStorageMounted()) {
                        uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + faceImageFileName));
                        cropImage(uri);
                    }
                    break;
                case 2:
                    if (data != null) {
                        saveCroppedImage(data);
                    }
                    break;
            }
        }
        // super runs for every request code and result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_name:
                showNameDialog();
                break;
            case R.id.iv_headpic:
                showPhotoPicker();
                break;
            case R.id.ll_age:
                showBirthdayDialog();
                break;
            case R.id.ll_height:
                showHeightDialog();
                break;
            case R.id.ll_weight:
                showWeightDialog();
                break;
            case R.id.btn_save:
                // The save button validates the form and submits it through saveProfile.
                saveProfile();
                break;
            case R.id.ll_particular_year:
                showParticularYearDialog();
                break;
            case R.id.ll_type:
                showTypeDialog();
                break;

        }
    }

    /**
     * Checks run in order: the name and the birthday must be non-blank. Height and weight lose
     * their units, and empty becomes "0". Sex becomes "1" for male, otherwise "0". The birthday
     * must parse, and the year must not precede the birth year. Fields are written into memberInfo
     * as each check passes, so an aborted save leaves the earlier ones updated.
     */
    public void saveProfile() {
        if (nameText.getText().toString().trim().isEmpty()) {
            ToastUtil.showToast(PersonalDataActivity.this,
                    getString(R.string.personaldataactivity_text00));
            return;
        }
        memberInfo.setName(nameText.getText().toString().trim());

        if (ageText.getText().toString().trim().isEmpty()) {
            ToastUtil.showToast(PersonalDataActivity.this,
                    getString(R.string.personaldataactivity_text01));
            return;
        }
        memberInfo.setBirth(ageText.getText().toString().trim());

        // split on the unit keeps the leading number: "172cm" gives "172".
        String height = !TextUtils.isEmpty(heightText.getText().toString())
                ? heightText.getText().toString().trim().split("cm")[0] : "0";

        String weight = !TextUtils.isEmpty(weightText.getText().toString())
                ? weightText.getText().toString().trim().split("kg")[0] : "0";

        memberInfo.setHeight(height);
        memberInfo.setWeight(weight);

        String sex = maleRadio.isChecked() ? "1" : "0";
        if (!sex.equals("")) {
            memberInfo.setSex(sex);
        }

        // faceImagePath is non-empty only after saveCroppedImage, so the gallery picker alone
        // leaves headpic unchanged.
        if (!faceImagePath.equals("")) {
            memberInfo.setHeadpic(faceImagePath);
        }

        if (extraJson == null) {
            extraJson = new JSONObject();
        }
        memberInfo.setExtraJson(extraJson.toString());
        memberInfo.setDiabetesType(typeText.getTag() == null ? 0 : (Integer) typeText.getTag());
        String year = particularYearText.getText().toString().trim();
        Date date;
        try {
            // Parses with the same formatter that showBirthdayDialog uses to write ageText,
            // so text typed in another format fails here and aborts the save.
            date = DateFormats.dayFormat.parse(ageText.getText().toString().trim());
        } catch (ParseException e) {
            e.printStackTrace();
            ToastUtil.showToast(this, getString(R.string.birthday_setting_error));

            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A year one below the birthday's year is rejected; a year equal to it passes.
        if (!year.isEmpty() && Integer.parseInt(year) < calendar.get(Calendar.YEAR)) {
            ToastUtil.showToast(this, getString(R.string.year_of_not_less_than_diagnosed_birthday));
            return;
        }
        Integer integer = (Integer) typeText.getTag();
        if (integer == null) {
            integer = 0;
        }
        // A code above the eight labels is treated as none here, while applyUserData maps such a
        // code to 1.
        if (integer > typeOptions.length) {
            integer = 0;
        }
        // Every code above 1 needs a year; code 1 and none may have an empty year.
        if (integer > 1 && year.isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.personaldataactivity_text05));
            return;
        }
        memberInfo.setConfirmedData(year);
        submitInfo();
    }
}
