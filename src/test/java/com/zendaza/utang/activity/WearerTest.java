/*
 * Robolectric tests drive the wearer screens end to end: the list activity, the add and edit form,
 * its option pickers and dialogs, the serial-number scanner and the sensor tab's QR dialog. Each
 * test starts an AppProcess whose server answers the patient.jsp actions. setUp stores user 7, and
 * serverGet and serverPost query that same server, so the assertions read back what a save stored.
 * Screens are chained by taking the intent one screen started and building the next activity from
 * it with open, and pickers hand their results back through receiveResult. Every click idles the
 * main looper, so dialogs, started activities and posted work are in place before the next step
 * reads them.
 */
package com.zendaza.utang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.fragment.EmptyWearerFragment;
import com.zendaza.utang.fragment.WearerEditFragment;
import com.zendaza.utang.fragment.WearerListFragment;
import com.zendaza.utang.fragment.WearerNullFragment;
import com.zendaza.utang.model.NameValueRecord;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import algorithm.Algorithm;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class WearerTest {
    /**
     * Sensor id shared by the sensor-side tests; the QR test expects Algorithm.decrypt of the
     * shown code to give back exactly this string.
     */
    private static final String SENSOR = "0A17-SENSOR01";
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // A new process for every test, paired with end() in tearDown.
        process = new AppProcess(60 * 60 * 1000L);
        app = process.app;
        UserProfile user = new UserProfile();
        // Uid 7 matches the userid=7 that serverGet and the setPatientInfoById posts send, so the
        // app and the test read the same patient list.
        user.setUid("7");
        app.setUserStore(user);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    @Test
    public void addAndEditWearerFromMenu() throws Exception {
        // the main menu's wearer row opens WearerActivity without extras
        ActivityController<WearerActivity> list = Robolectric.buildActivity(WearerActivity.class,
                new Intent(app, WearerActivity.class)).setup();
        // With no patient stored yet the list shows WearerNullFragment, and its tv_add is what
        // starts the form.
        AppProcess.await(() -> fragment(list.get(), R.id.fl_wearer_container) instanceof WearerNullFragment);
        // The permissions and the enabled GPS provider are set before tv_add is clicked, so they
        // are already in place when the form starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(fragment(list.get(), R.id.fl_wearer_container).getView().findViewById(R.id.tv_add));
        // The form is built from the very intent the list started, so it gets whatever extras the
        // list put on it.
        WearerEditActivity add = open(shadowOf(list.get()).getNextStartedActivity());

        // the location comes while the form is open
        Object helper = AppProcess.field(WearerEditFragment.class, "locationHelper").get(fragment(add, R.id.fl_wearer_edit_container));
        // The shadow geocoder hands back this one address for the simulated fix; the saved
        // province and area are checked against it below.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        shadowOf((Geocoder) AppProcess.field(helper.getClass(), "geocoder").get(helper)).setFromLocation(Collections.singletonList(address));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);

        fillForm(add);
        // Saving only after the helper reports the area keeps the checks on province, area and
        // longitude from racing the geocoder lookup.
        AppProcess.await(() -> "黄浦区".equals(((app.location.AmapLocationHelper) helper).getArea()));
        click(add.findViewById(R.id.tv_save));
        // isFinishing turns true once the form closes after the save, so the server read below
        // sees the stored record.
        AppProcess.await(add::isFinishing);

        // The first patient of user 7 is read back: the typed weight of 65 comes back as 65000,
        // sex 2 comes from the single tap on the sex row, and isDefault 1 from the tap on the
        // default row.
        JSONObject saved = serverGet("getPatientList").getJSONArray("data").getJSONObject(0);
        assertEquals("张三", saved.getString("name"));
        assertEquals("2", saved.getString("sex"));
        assertEquals("1", saved.getString("isDefault"));
        assertEquals("65000", saved.getString("weight"));
        assertEquals("上海市", saved.getString("province"));
        assertEquals("黄浦区", saved.getString("area"));
        assertEquals("121.47", saved.getString("longitude"));

        // back on the list the new wearer shows
        list.pause().resume();
        AppProcess.await(() -> fragment(list.get(), R.id.fl_wearer_container) instanceof WearerListFragment
                && listView(list.get()).getAdapter().getCount() == 1);
        // The row view is built straight from the adapter, and the same view is passed to
        // performItemClick below.
        View row = listView(list.get()).getAdapter().getView(0, null, listView(list.get()));
        assertEquals("张三", text(row, R.id.tv_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_default).getVisibility());

        // edit it: every field comes back as saved
        listView(list.get()).performItemClick(row, 0, 0);
        WearerEditActivity edit = open(shadowOf(list.get()).getNextStartedActivity());
        // The name is awaited first because the form fills in only after loading the patient; the
        // birthday reads 1980-05-01 because updateDate(1980, 4, 1) counts months from 0.
        AppProcess.await(() -> text(edit, R.id.tv_name).equals("张三"));
        assertEquals("13800000000", text(edit, R.id.tv_phone));
        assertEquals("1980-05-01", text(edit, R.id.tv_birthday));
        assertEquals(R.id.rb_sex_female, ((RadioGroup) edit.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        assertEquals("170cm", text(edit, R.id.tv_height));
        assertEquals("65kg", text(edit, R.id.tv_weight));
        assertEquals("2型糖尿病", text(edit, R.id.tv_type));
        assertEquals("2015", text(edit, R.id.tv_diagnose_year));
        assertEquals("有", text(edit, R.id.tv_family));
        assertEquals("工作繁忙、久坐少动", text(edit, R.id.tv_life));
        assertEquals("作息规律", text(edit, R.id.tv_habit));
        assertEquals("压力一般", text(edit, R.id.tv_pressure));
        assertEquals("糖尿病足", text(edit, R.id.tv_complication));
        assertEquals("6.5%", text(edit, R.id.tv_hba1c));
        assertTrue(((SwitchCompat) edit.findViewById(R.id.sw_default)).isChecked());

        // The wearer is renamed, and the life-pace picker is reopened with nothing ticked, so the
        // save sends paceOfLife as an empty string.
        click(edit.findViewById(R.id.ll_name));
        typeInDialog("李四");
        pick(edit, R.id.ll_life); // none ticked: the life pace is cleared
        click(edit.findViewById(R.id.tv_save));
        AppProcess.await(edit::isFinishing);
        assertEquals("", serverGet("getPatientList").getJSONArray("data").getJSONObject(0).getString("paceOfLife"));
        list.pause().resume();
        // After another reload the list must still hold a single row, now under the new name, not
        // a second row.
        AppProcess.await(() -> listView(list.get()).getAdapter().getCount() == 1 && text(
                listView(list.get()).getAdapter().getView(0, null, listView(list.get())), R.id.tv_name).equals("李四"));
    }

    @Test
    public void addWearerForSensorFromDetailsTab() throws Exception {
        // Collects the LOCAL_BROADCAST_FROM extra of every local broadcast with the
        // BGDetailsActivity action; the test expects exactly one, sent by the form.
        final ArrayList<String> details = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                details.add(intent.getStringExtra("LOCAL_BROADCAST_FROM"));
            }
        }, new IntentFilter("BGDetailsActivity"));
        // The sensor given to the empty tab carries SENSOR and launcher XTCGM, the same pair the
        // EDIT form is opened with later.
        SensorInfo sensor = new SensorInfo();
        sensor.setSensorId(SENSOR);
        sensor.setLauncherId("XTCGM");

        // the sensor details' wearer tab without a wearer
        AppCompatActivity tab = tab(EmptyWearerFragment.newInstance(true, sensor));
        // btn_add starts the wearer list, and the list is built from that intent, so it carries
        // whatever the tab passed on.
        click(tab.findViewById(R.id.btn_add));
        ActivityController<WearerActivity> list = Robolectric.buildActivity(WearerActivity.class,
                shadowOf(tab).getNextStartedActivity()).setup();
        AppProcess.await(() -> fragment(list.get(), R.id.fl_wearer_container) instanceof WearerNullFragment);
        click(fragment(list.get(), R.id.fl_wearer_container).getView().findViewById(R.id.tv_add));
        WearerEditActivity add = open(shadowOf(list.get()).getNextStartedActivity());
        // The test waits for tv_life's tag to become an empty string before filling in, and
        // expects the serial-number row ll_qrc to be visible in this flow.
        AppProcess.await(() -> "".equals(add.findViewById(R.id.tv_life).getTag()));
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_qrc).getVisibility());
        fillRequired(add, "王五");
        click(add.findViewById(R.id.tv_save));
        AppProcess.await(add::isFinishing);

        // the wearer list closes, the details screen hears from the form, the sensor is named
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(list.get().isFinishing());
        assertEquals(Collections.singletonList(WearerEditFragment.FACTORY.getBroadcastTag()), details);
        // The name is checked in two places: the default Realm's record for this sensorID and the
        // server's patient list.
        assertEquals("王五", Realm.getDefaultInstance().where(NameValueRecord.class).equalTo("sensorID", SENSOR).findFirst().getName());
        assertEquals("王五", serverGet("getPatientList").getJSONArray("data").getJSONObject(0).getString("name"));

        // the tab now holds the sensor's wearer form
        AppCompatActivity edited = tab(WearerEditFragment.FACTORY.newInstance("", SENSOR, "XTCGM",
                WearerActivity.FromType.FROM_EDIT, WearerActivity.EditType.EDIT));
        AppProcess.await(() -> text(edited, R.id.tv_name).equals("王五"));
        assertEquals(View.VISIBLE, edited.findViewById(R.id.ll_qr_code).getVisibility());
    }

    @Test
    public void newWearerFormOpensWhenReplyHasNoData() {
        // adding from a sensor loads patient "0", whose reply carries no data
        WearerEditActivity add = open(editIntent(WearerActivity.FromType.FROM_MAIN, WearerActivity.EditType.ADD));
        // Here tv_life's tag is an empty string and tv_family's tag is -1, unlike the 1 the family
        // picker sets in familyHistoryPickerOpensOnTheSavedAnswer.
        AppProcess.await(() -> "".equals(add.findViewById(R.id.tv_life).getTag()));
        assertEquals(-1, add.findViewById(R.id.tv_family).getTag());
        assertEquals("", text(add, R.id.tv_name));
    }

    /** A save of a sensor's wearer that the server refuses takes the spinner down and can be retried. */
    @Test
    public void refusedSaveFromSensorTabCanBeRetried() throws Exception {
        // The sensor's patient is seeded before the refusing handler is installed; in the other
        // order this post would itself get the refusal.
        serverPost("setPatientInfoBySensorId", "sensorId=" + SENSOR + "&name=a&mobile=1&birth=326044800&height=170&weight=65000&diabetesType=1");
        // From here on, every setPatientInfoBySensorId request is answered with type false and the
        // message the toast is expected to show.
        process.server.on("action/jsontwo/patient.jsp", "setPatientInfoBySensorId", (params, reply) -> reply.put("type", false).put("msg", "保存失败"));
        AppCompatActivity tab = tab(WearerEditFragment.FACTORY.newInstance("", SENSOR, "XTCGM",
                WearerActivity.FromType.FROM_EDIT, WearerActivity.EditType.EDIT));
        AppProcess.await(() -> text(tab, R.id.tv_name).equals("a"));
        click(tab.findViewById(R.id.tv_save));
        AppProcess.await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        // The save can be retried because the button is enabled again and the latest dialog is no
        // longer showing.
        assertTrue(tab.findViewById(R.id.tv_save).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sensorQrCodeShowsTheEncodedSensorId() throws Exception {
        // The name is URL-encoded because the body is sent as a form, and the tab must show it
        // decoded.
        serverPost("setPatientInfoBySensorId", "sensorId=" + SENSOR + "&name=" + URLEncoder.encode("赵六", "UTF-8"));
        AppCompatActivity tab = tab(WearerEditFragment.FACTORY.newInstance("", SENSOR, "XTCGM",
                WearerActivity.FromType.FROM_EDIT, WearerActivity.EditType.EDIT));
        AppProcess.await(() -> text(tab, R.id.tv_name).equals("赵六"));
        click(tab.findViewById(R.id.ll_qr_code));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("赵六", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        String code = ((TextView) dialog.findViewById(R.id.tv_sensor_id)).getText().toString();
        // The dialog's id text is an encrypted form of SENSOR: decrypting it must give SENSOR back
        // exactly.
        assertEquals(SENSOR, Algorithm.decrypt(code));
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) dialog.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource takes; the decoded
        // text must equal the dialog's id label, so the image and the label carry the same code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(code, new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                        qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void scannedSerialNumberIsBound() throws Exception {
        WearerEditActivity form = open(editIntent(WearerActivity.FromType.FROM_MAIN, WearerActivity.EditType.ADD));
        click(form.findViewById(R.id.ll_qrc));
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // 42 is the request code the form starts the scanner with, and receiveResult below hands
        // the result back with the same intent.
        assertEquals(42, request.requestCode);
        SweepActivity sweep = Robolectric.buildActivity(SweepActivity.class, request.intent).setup().get();
        android.view.SurfaceView preview = sweep.findViewById(R.id.preview_view);
        // Each surface callback is called by hand, so the scanner reacts as if its preview surface
        // had been created.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is a private field of CaptureActivity, read by reflection from the
        // SweepActivity instance; its preview size sets the frame size.
        android.hardware.Camera camera = (android.hardware.Camera) AppProcess.field(CaptureActivity.class, "camera").get(sweep);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // a frame without a code, then one with the sensor's serial number
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // The main clock moves on 200 ms between the two frames.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        shadowOf(camera).invokePreviewCallback(qrFrame("SN-20260001", size.width, size.height));
        AppProcess.await(sweep::isFinishing);

        // The scanner's result code and intent are delivered to the form as its activity result.
        shadowOf(form).receiveResult(request.intent, shadowOf(sweep).getResultCode(), shadowOf(sweep).getResultIntent());
        assertEquals("已绑定编号：SN-20260001", text(form, R.id.tv_qr_sn));
        // Once a number is bound, ll_qrc is disabled, so a second scan can't be started from the
        // form.
        assertFalse(form.findViewById(R.id.ll_qrc).isEnabled());
    }

    @Test
    public void typedSerialNumberReachesTheForm() throws Exception {
        WearerEditActivity form = open(editIntent(WearerActivity.FromType.FROM_MAIN, WearerActivity.EditType.ADD));
        click(form.findViewById(R.id.ll_qrc));
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        SweepActivity sweep = Robolectric.buildActivity(SweepActivity.class, request.intent).setup().get();
        // Saving with the field untouched must show the empty-number toast and leave the scanner
        // open; only after text is set does it finish with RESULT_OK.
        click(sweep.findViewById(R.id.tv_sn_save));
        assertEquals("传感器编号不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(sweep.isFinishing());
        ((EditText) sweep.findViewById(R.id.et_sn)).setText("SN-20260002");
        click(sweep.findViewById(R.id.tv_sn_save));
        AppProcess.await(sweep::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sweep).getResultCode());

        shadowOf(form).receiveResult(request.intent, shadowOf(sweep).getResultCode(), shadowOf(sweep).getResultIntent());
        assertEquals("已绑定编号：SN-20260002", text(form, R.id.tv_qr_sn));
    }

    @Test
    public void familyHistoryPickerOpensOnTheSavedAnswer() throws Exception {
        // patientId=0 creates a new patient under user 7, and the returned patientId opens the
        // form in MANAGE_EDIT with no sensor or launcher.
        String id = serverPost("setPatientInfoById", "userid=7&patientId=0&name=a&diabetesHistory=1").getString("patientId");
        WearerEditActivity edit = open(new Intent(app, WearerEditActivity.class).putExtra("ARG_PATIENT_ID", id).putExtra("ARG_SENSOR_ID", "")
                .putExtra("ARG_LAUNCHER_ID", "").putExtra("From_Type", WearerActivity.FromType.FROM_MANAGE).putExtra("Edit_Type", WearerActivity.EditType.MANAGE_EDIT));
        AppProcess.await(() -> text(edit, R.id.tv_family).equals("有"));
        click(edit.findViewById(R.id.ll_family));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The family picker starts at 1, the saved diabetesHistory, and confirming it unchanged
        // must keep the text 有 and the tag 1.
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.np_left)).getValue());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("有", text(edit, R.id.tv_family));
        assertEquals(1, edit.findViewById(R.id.tv_family).getTag());
    }

    @Test
    public void listShowsTheMaleIconForMaleWearers() throws Exception {
        // Male first, female second; the row checks below rely on the list keeping this order.
        serverPost("setPatientInfoById", "userid=7&patientId=0&name=m&sex=1");
        serverPost("setPatientInfoById", "userid=7&patientId=0&name=f&sex=2");
        WearerActivity list = Robolectric.buildActivity(WearerActivity.class, new Intent(app, WearerActivity.class)).setup().get();
        AppProcess.await(() -> fragment(list, R.id.fl_wearer_container) instanceof WearerListFragment
                && listView(list).getAdapter().getCount() == 2);
        ListView view = listView(list);
        // getCreatedFromResId shows which mipmap the icon came from: ic_nan for the sex 1 row and
        // ic_nv for the sex 2 row.
        assertEquals(R.mipmap.ic_nan, shadowOf(((ImageView) view.getAdapter().getView(0, null, view)
                .findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_nv, shadowOf(((ImageView) view.getAdapter().getView(1, null, view)
                .findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
    }

    /** Fills every field and picker of the form, as a user does. */
    private void fillForm(WearerEditActivity form) {
        // fillRequired picks type 0 when the type is empty, and the type dialog below then picks
        // position 2, which the last asserts read as 2型糖尿病.
        fillRequired(form, "张三");
        // A single tap on the sex row; the first test expects sex 2 and the female button after
        // the save.
        click(form.findViewById(R.id.ll_sex));
        click(form.findViewById(R.id.ll_type));
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(null, 2, 2);
        click(form.findViewById(R.id.ll_diagnose_year));
        AlertDialog years = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) years.findViewById(R.id.np_left)).setValue(2015);
        click(years.getButton(DialogInterface.BUTTON_POSITIVE));
        click(form.findViewById(R.id.ll_family));
        AlertDialog family = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) family.findViewById(R.id.np_left)).setValue(1);
        click(family.getButton(DialogInterface.BUTTON_POSITIVE));
        // Life pace ticks positions 0 and 2, and the form joins them with 、 into the text checked
        // at the end.
        pick(form, R.id.ll_life, 0, 2);
        pick(form, R.id.ll_habit, 4);
        pick(form, R.id.ll_pressure, 2);
        pick(form, R.id.ll_complication, 4);
        click(form.findViewById(R.id.ll_hba1c));
        typeInDialog("6.5");
        // The tap on the default row turns the switch on, and the first test then expects
        // isDefault 1.
        click(form.findViewById(R.id.ll_default));
        assertEquals("2型糖尿病", text(form, R.id.tv_type));
        assertEquals("工作繁忙、久坐少动", text(form, R.id.tv_life));
    }

    private void fillRequired(WearerEditActivity form, String name) {
        // Name, phone, birthday, height and weight each go through their own dialog; these are the
        // values the first test reads back when editing.
        click(form.findViewById(R.id.ll_name));
        typeInDialog(name);
        click(form.findViewById(R.id.ll_phone));
        typeInDialog("13800000000");
        click(form.findViewById(R.id.ll_birthday));
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, because DatePicker months count from 0.
        birthday.updateDate(1980, 4, 1);
        click(birthday.getButton(DialogInterface.BUTTON_POSITIVE));
        click(form.findViewById(R.id.ll_height));
        typeInDialog("170");
        click(form.findViewById(R.id.ll_weight));
        // A weight typed as 65 shows as 65kg on the form and is stored as 65000.
        typeInDialog("65");
        // The type is chosen only when its text is empty, so a form that already shows a type
        // keeps it.
        if (text(form, R.id.tv_type).isEmpty()) {
            click(form.findViewById(R.id.ll_type));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        }
    }

    /** Opens an option picker from the form, ticks the options and saves. */
    private void pick(WearerEditActivity form, int row, int... positions) {
        // The row starts the option picker for a result, and the picker is built from that intent;
        // with no positions nothing is ticked, and the save returns an empty choice.
        click(form.findViewById(row));
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = open(request.intent);
        ListView options = picker.findViewById(R.id.lv_choice);
        for (int position : positions) {
            // Each option is clicked with a real row view from the picker's own adapter, and its
            // index is used as both the position and the id.
            options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        }
        click(picker.findViewById(R.id.tv_save));
        // The picker's result code and intent reach the form as if the picker had returned
        // normally.
        shadowOf(form).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void typeInDialog(String text) {
        // The newest dialog is taken, so this must run right after the click that opened the
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Depth-first search in child order that returns the first view of the given type, the root
     * included, or null when the tree holds none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) {
        // Asserting that performClick is true fails the test when the view has no click listener;
        // idling the main looper then runs whatever the click posted, such as a dialog or an
        // activity start.
        assertTrue(view.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // The cast fails the test at this step when the id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Fragment fragment(AppCompatActivity activity, int container) {
        // Null until a fragment has been added to the container; the awaits above poll this until
        // the expected fragment type appears.
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static ListView listView(WearerActivity activity) {
        // Valid only while the container holds WearerListFragment; with the empty-state fragment
        // findViewById finds no list view.
        return fragment(activity, R.id.fl_wearer_container).getView().findViewById(R.id.lv_wearer_data);
    }

    private Intent editIntent(WearerActivity.FromType from, WearerActivity.EditType edit) {
        // Patient "0" with SENSOR and launcher XTCGM, under the same extra keys
        // familyHistoryPickerOpensOnTheSavedAnswer sets by hand.
        return new Intent(app, WearerEditActivity.class).putExtra("ARG_PATIENT_ID", "0")
                .putExtra("ARG_SENSOR_ID", SENSOR).putExtra("ARG_LAUNCHER_ID", "XTCGM")
                .putExtra("From_Type", from).putExtra("Edit_Type", edit);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component, so an intent without one throws here,
            // and an unknown class name is turned into an AssertionError.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A screen holding one fragment, as the sensor details' wearer tab holds it. */
    private static AppCompatActivity tab(Fragment fragment) {
        // commitNow runs the transaction at once, so the fragment's views exist when the test
        // reads them.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** An NV21 preview frame showing a QR code of text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is a square as wide as the shorter edge, drawn in the top rows and centred
        // across: for 640 by 480 the side is 480 and the offset is 80.
        int side = Math.min(width, height);
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // Only the luma plane is filled: it is white everywhere except the dark modules, which are
        // set to 0 below; the chroma bytes stay 0.
        java.util.Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    frame[y * width + x + (width - side) / 2] = 0;
                }
            }
        }
        return frame;
    }

    private JSONObject serverGet(String action) throws Exception {
        // A GET with userid=7 added, the uid set in setUp.
        return request("action=" + action + "&userid=7", null);
    }

    private JSONObject serverPost(String action, String form) throws Exception {
        return request("action=" + action, form);
    }

    private JSONObject request(String query, String form) throws Exception {
        // Every call goes to patient.jsp on the process server; with a form body the body is
        // written as an urlencoded POST, and without one the request is a plain GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(process.server.getBaseUrl()
                + "/action/jsontwo/patient.jsp?" + query).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole body is parsed as one JSON object, so a reply that is not JSON throws and
            // fails the test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
