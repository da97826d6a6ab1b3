/*
 * Drives each record form of a sensor from start to finish under Robolectric. A test reaches a
 * form through the record menu or the records tab's add pop-up, then fills it using the form's own
 * date, time, list and input dialogs. After saving, it checks the record on the in-process
 * ApiServer and the row the records tab shows. Navigation is followed by hand: each started intent
 * is read from a shadow and built into the next activity with the same intent, so extras such as
 * the sensor carry over. Every test has its own AppProcess, a user with uid 7 and a sensor started
 * three days back, and always picks yesterday, so day() can derive the expected row labels.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.d.a.a.a.sensordb.UserRecordDbUtils;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import standin.ApiServer;
import standin.GlucoseSensor;

/** The behaviour records of a sensor: added from the record menu or the add pop-up, listed, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RecordsTest {
    /**
     * The sensor id the forms save under and the key by which the server's records map groups this
     * sensor's records, so onServer and the database queries look records up by it.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;
    private SensorInfo sensor;
    /**
     * Every picked date uses this value and day() formats the same value, so the saved record and
     * the expected row text always agree.
     */
    private Calendar yesterday;

    @Before
    public void setUp() throws Exception {
        // 61 * 60 * 1000 = 3,660,000 ms, a 61-minute span in milliseconds given to AppProcess;
        // tearDown ends the process.
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
        UserProfile user = new UserProfile();
        user.setUid("7");
        // Set before any activity is built, so every form in the test starts with this user in the
        // store.
        app.setUserStore(user);
        sensor = new SensorInfo();
        sensor.setSensorId(KEY);
        // 3 * 24 * 3600 * 1000 = 259,200,000 ms, so the sensor's init time lies three days back,
        // earlier than any record time the tests pick.
        sensor.setInitTimeStamp(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        yesterday = Calendar.getInstance();
        // Calendar.add rolls the month and year over, so on the first of a month this is the last
        // day of the previous month.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even when a test fails, so each test's AppProcess is always ended.
        process.end();
    }

    // ---- the app's ways in: the record menu, and the records tab with its add pop-up ----

    private Activity fromMenu(int entryId) {
        // The sensor goes in as the "bg_Sensor_Info" extra; openNext reuses the intent the menu
        // starts, so the form sees whatever the menu passes on.
        Intent intent = new Intent(app, RecordMenuActivity.class).putExtra("bg_Sensor_Info", sensor);
        RecordMenuActivity menu = Robolectric.buildActivity(RecordMenuActivity.class, intent).setup().get();
        menu.findViewById(entryId).performClick();
        // Choosing an entry must close the menu; the form is then read from the menu's own started
        // intents.
        assertTrue(menu.isFinishing());
        return openNext(menu);
    }

    /** The records tab in its host, a sensor's details (BGDetailsActivity) opened on that tab. */
    private FragmentActivity recordsTab() {
        // tabIndex 1 selects the records tab, and "DATA" carries the sensor whose records the tab
        // lists.
        Intent intent = new Intent(app, BGDetailsActivity.class).putExtra("DATA", sensor).putExtra("tabIndex", 1);
        FragmentActivity host = Robolectric.buildActivity(BGDetailsActivity.class, intent).setup().get();
        // setup only creates and resumes the host; idle runs the tasks it queued on the main
        // looper before callers look for views.
        idle();
        return host;
    }

    private Activity fromPopup(int entryId) {
        FragmentActivity host = recordsTab();
        host.findViewById(R.id.iv_behavior).performClick();
        // Robolectric records each shown PopupWindow on the application, so the latest one is the
        // pop-up that the iv_behavior click just opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(entryId).performClick();
        // The choice must dismiss the pop-up; the form is then found among the host's started
        // activities.
        assertFalse(popup.isShowing());
        return openNext(host);
    }

    private Activity openNext(Activity from) {
        // Takes the intent the source started. If nothing was started this is null, and the test
        // fails at getComponent in classOf.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(next);
        // setup runs create, start and resume, so the returned form is on screen and accepts
        // clicks.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The intent names its component only as a string, so the class is loaded by
            // reflection; an unknown name becomes an AssertionError and fails the test.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of the records tab, laid out. */
    private static RecyclerView rows(Activity host, int count) {
        RecyclerView list = host.findViewById(R.id.lv_details_2_behavior);
        // The adapter fills asynchronously, so the count is awaited. The match must be exact, so a
        // duplicate row makes the wait fail instead of pass.
        await(() -> list.getAdapter().getItemCount() == count);
        // A RecyclerView creates child rows only during layout, so it is measured and laid out at
        // an exact 1080 by 1920 px; without this, getChildAt finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String rowText(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // Joins time and content with "|", e.g. "01-05 12:05|..." as the tests expect. Child index
        // equals position only while nothing is scrolled, which holds for these one-row lists.
        return ((TextView) row.findViewById(R.id.tv_time)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_content)).getText();
    }

    // ---- the form's own dialogs ----

    private static void idle() {
        // Runs everything queued on the main looper, so work that a click posted has finished
        // before the next step reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDate(Activity form, int viewId) {
        form.findViewById(viewId).performClick();
        // Each helper opens exactly one dialog, so the latest dialog is the picker this click just
        // opened.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from 0, as updateDate also does, so the value passes through
        // unchanged.
        dialog.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // Only the positive button hands the date to the form; the idle that follows lets the form
        // redraw its label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(Activity form, int viewId, int hour, int minute) {
        form.findViewById(viewId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour in 24-hour form: 12 and 5 show as "12:05" in the listed row.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types a value into the input dialog a row opens and confirms it. */
    private static void enter(Activity form, int rowId, String value) {
        form.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's field is found by walking its decor view rather than by id; if the dialog
        // held two fields, the value would go into the first.
        findEdit(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches depth-first in child order: returns the view if it is an EditText, otherwise the
     * first EditText below it, or null if there is none, in which case enter fails on setText.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Chooses an item of the list dialog a view opens. */
    private static void choose(Activity form, int viewId, int position) {
        form.findViewById(viewId).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter makes one for the position, and the
        // position doubles as the id. Positions count from 0, so 6 picks the seventh item.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    private static void save(Activity form) {
        form.findViewById(R.id.btn_save).performClick();
        // The form finishes only once its save completes. A refused save leaves it open and this
        // wait would fail, which is why the refusal tests click the button directly.
        await(form::isFinishing);
    }

    private JSONObject onServer(int type) {
        // A null map means nothing was ever uploaded for this sensor. Within the map, each record
        // is keyed by its app_coding, as the edit test reads it.
        Map<String, JSONObject> records = process.server.records.get(KEY);
        assertNotNull(records);
        for (JSONObject record : records.values()) {
            // optInt gives 0 for a missing record_type, so records without one never match; if
            // several share a type, the map's iteration order decides which one is returned.
            if (record.optInt("record_type") == type) {
                return record;
            }
        }
        throw new AssertionError("no record of type " + type + " on the server: " + records);
    }

    private String day() {
        // MONTH counts from 0, hence the +1: 5 January is MONTH 0, day 5, formatted as "01-05",
        // the date prefix the rows show.
        return String.format("%02d-%02d", yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
    }

    private void assertListed(String expected) {
        // Opens a fresh records tab, so the row shows what was stored. Exactly one row is
        // expected, since each test adds one record.
        assertEquals(expected, rowText(rows(recordsTab(), 1), 0));
    }

    // ---- one test per kind of record ----

    @Test
    public void dietWithAlbumPhoto() throws Exception {
        // The ll_diet entry leads to the diet form.
        Activity form = fromMenu(R.id.ll_diet);
        pickDate(form, R.id.tv_diet_date);
        pickTime(form, R.id.tv_diet_time, 12, 5);
        // Item 6 is the seventh diet type in the list; the listed row below expects that type's
        // label.
        choose(form, R.id.fl_diet_type, 6);
        // The intake typed here appears as data_value "250" on the server and as "250 mL" in the
        // row.
        enter(form, R.id.fl_Intake, "250");
        ((EditText) form.findViewById(R.id.et_record_diet)).setText("牛奶");

        // The expected picture URL is computed from these same five bytes with ApiServer.md5,
        // which ties the uploaded picture to this file's content.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File photo = new File(app.getCacheDir(), "meal.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        }
        // Item 0 of the photo dialog leads the app to start PhotoSelectActivity, which is built
        // here from the intent the app recorded.
        choose(form, R.id.iv_photograph, 0);
        Intent picker = shadowOf(app).getNextStartedActivity();
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, picker).setup().get();
        // The album asks for ACTION_PICK with a result. receiveResult then returns the file's Uri
        // as a successful pick, after which the album must finish.
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(select.isFinishing());

        save(form);
        // Record type 14 is what the diet save posts; its recorddata holds the form's values,
        // including the picture URL.
        JSONObject data = onServer(14).getJSONObject("recorddata");
        assertEquals("250", data.getString("data_value"));
        assertEquals(7, data.getInt("record_data_type"));
        String url = data.getString("pic");
        assertEquals(process.server.getBaseUrl() + "/pic/" + ApiServer.md5(jpeg) + ".jpg", url);

        FragmentActivity host = recordsTab();
        RecyclerView list = rows(host, 1);
        assertEquals(day() + " 12:05|饮食类型:饮品\n摄入量:250 mL\n备注:牛奶", rowText(list, 0));
        // The row's picture marker must be visible once the record carries a picture.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_poto).getVisibility());
    }

    @Test
    public void insulinFromPopup() throws Exception {
        // Reaches the insulin form through the records tab's pop-up instead of the menu.
        Activity form = fromPopup(R.id.ll_insulin);
        pickDate(form, R.id.tv_measure_date);
        pickTime(form, R.id.tv_time, 7, 30);
        // Item 3 of the medicine list becomes the record's name on the server and the label in the
        // row.
        choose(form, R.id.fl_medicine, 3);
        enter(form, R.id.fl_medicine_dose, "12");
        save(form);
        assertEquals("甘精胰岛素", onServer(13).getJSONObject("recorddata").getString("name"));
        assertListed(day() + " 07:30|胰岛素：甘精胰岛素\n剂量:12 u");
    }

    @Test
    public void failedUploadIsShownAndTheFormStaysOpen() throws Exception {
        Activity form = fromMenu(R.id.ll_insulin);
        // No date or time is picked, so the form keeps its initial values; only medicine and dose
        // are filled.
        choose(form, R.id.fl_medicine, 3);
        enter(form, R.id.fl_medicine_dose, "12");
        // A port is bound and released at once, so nothing listens on it unless another process
        // takes it in between. api.base is pointed there before the save, so the upload should get
        // a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.base", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // The button is clicked directly, because save() would wait for a finish that must not
        // happen here.
        form.findViewById(R.id.btn_save).performClick();
        // The failure shows only after the connection attempt fails, so the toast is awaited.
        await(() -> app.getString(R.string.app_not_network).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void oralMedicineFromMenu() throws Exception {
        // The ll_diabetes menu entry leads to the oral medicine form this test fills.
        Activity form = fromMenu(R.id.ll_diabetes);
        pickDate(form, R.id.tv_measure_date);
        pickTime(form, R.id.tv_measure_time, 8, 0);
        // Item 1 of the medicine list; the dose 500 is posted as the string "500" and listed as
        // "500 mg".
        choose(form, R.id.fl_add_medicine, 1);
        enter(form, R.id.fl_medicine_dose, "500");
        ((EditText) form.findViewById(R.id.et_drug_note)).setText("饭后");
        save(form);
        assertEquals("500", onServer(12).getJSONObject("recorddata").getString("value"));
        assertListed(day() + " 08:00|降糖药 二甲双胍\n剂量:500 mg\n备注:饭后");
    }

    @Test
    public void sleepFromPopup() throws Exception {
        // The sleep form has two date and time pairs: bed at 01:00 and up at 07:15, both
        // yesterday, so the row shows the span joined by "~".
        Activity form = fromPopup(R.id.tv_sleep);
        pickDate(form, R.id.tv_go_to_bed_date);
        pickTime(form, R.id.tv_go_to_bed_time, 1, 0);
        pickDate(form, R.id.tv_get_up_date);
        pickTime(form, R.id.tv_get_up_time, 7, 15);
        // The poor-quality choice is posted as value 1, as asserted below.
        form.findViewById(R.id.rb_poor).performClick();
        enter(form, R.id.fl_get_up_frequency, "2");
        save(form);
        assertEquals(1, onServer(15).getJSONObject("recorddata").getInt("value"));
        assertListed(day() + " 01:00~" + day() + " 07:15|睡眠质量:较差\n起夜次数:2 次");
    }

    @Test
    public void sportWithTypeFromServerList() throws Exception {
        Activity form = fromMenu(R.id.tv_sport);
        pickDate(form, R.id.tv_begin_date);
        pickTime(form, R.id.tv_begin_time, 18, 0);
        // Tapping the type starts RecordSportTypeActivity for a result instead of opening a
        // dialog; the request intent is used to build it.
        form.findViewById(R.id.tv_sport_type).performClick();
        Intent typeRequest = shadowOf(form).getNextStartedActivityForResult().intent;
        RecordSportTypeActivity types = Robolectric.buildActivity(RecordSportTypeActivity.class, typeRequest).setup().get();
        ListView list = types.findViewById(R.id.lv_data);
        // The type list loads asynchronously; once all six entries are there, the loading view
        // must be gone.
        await(() -> list.getAdapter().getCount() == 6);
        assertEquals(View.GONE, types.findViewById(R.id.ll_loading).getVisibility());
        // Under Robolectric a ListView has no children until populateItems creates them; index 1
        // is the second type.
        shadowOf(list).populateItems();
        assertEquals("慢跑", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(1).performClick();
        assertTrue(types.isFinishing());
        // Separately built activities do not pass results to each other, so the type screen's
        // result code and intent are handed to the form by hand.
        shadowOf(form).receiveResult(typeRequest, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("慢跑", ((TextView) form.findViewById(R.id.tv_sport_type)).getText().toString());
        // The fl_end_time row takes the duration; 40 is listed as "40 分钟".
        enter(form, R.id.fl_end_time, "40");
        save(form);
        // Record type 16; record_data_type 2 is what choosing the second listed type posts.
        assertEquals(2, onServer(16).getJSONObject("recorddata").getInt("record_data_type"));
        assertListed(day() + " 18:00|运动类型:慢跑\n运动时长:40 分钟");
    }

    @Test
    public void bloodPressureFromPopupKeepsSystolicAsHigh() throws Exception {
        Activity form = fromPopup(R.id.tv_blood_pressure);
        pickDate(form, R.id.tv_measure_date);
        pickTime(form, R.id.tv_measure_time, 9, 45);
        enter(form, R.id.fl_systolic_pressure, "128");
        enter(form, R.id.fl_diastolic_pressure, "82");
        enter(form, R.id.fl_heart_rate, "70");
        save(form);
        // value_gao must hold the systolic 128 and value_di the diastolic 82, not the other way
        // round.
        JSONObject data = onServer(17).getJSONObject("recorddata");
        assertEquals("128", data.getString("value_gao"));
        assertEquals("82", data.getString("value_di"));
        assertListed(day() + " 09:45|高压 128 mmHg\n低压 82 mmHg\n心率 70 次/分");
    }

    @Test
    public void specialEventFromMenu() throws Exception {
        Activity form = fromMenu(R.id.tv_special_event);
        pickDate(form, R.id.tv_special_date);
        pickTime(form, R.id.tv_special_time, 15, 20);
        ((EditText) form.findViewById(R.id.et_record_diet)).setText("感冒发烧");
        save(form);
        assertEquals("感冒发烧", onServer(18).getJSONObject("recorddata").getString("value"));
        assertListed(day() + " 15:20|特殊事件：感冒发烧");
    }

    // ---- edit, delete, refused values ----

    private void addSpecial(String text) {
        // Always picks yesterday at 10:00, so the edit test expects day() + " 10:00".
        Activity form = fromMenu(R.id.tv_special_event);
        pickDate(form, R.id.tv_special_date);
        pickTime(form, R.id.tv_special_time, 10, 0);
        ((EditText) form.findViewById(R.id.et_record_diet)).setText(text);
        save(form);
    }

    @Test
    public void tapOnListedRecordEditsIt() throws Exception {
        addSpecial("头痛");
        // app_coding is the record's key in the server map; reading it before the edit lets the
        // test check that the edit replaced this same record.
        String coding = onServer(18).getString("app_coding");
        FragmentActivity host = recordsTab();
        RecyclerView list = rows(host, 1);
        // Tapping the row starts the form again, already filled from the record, for editing.
        list.getChildAt(0).performClick();
        Activity form = openNext(host);
        EditText text = form.findViewById(R.id.et_record_diet);
        assertEquals("头痛", text.getText().toString());
        text.setText("头痛好转");
        save(form);

        // Still one record under the sensor, so the edit replaced the record instead of adding
        // one.
        assertEquals(1, process.server.records.get(KEY).size());
        assertEquals("头痛好转", process.server.records.get(KEY).get(coding).getJSONObject("recorddata").getString("value"));
        // The open tab refreshes on its own after the save, so the text is awaited; rows lays the
        // list out again on every try.
        await(() -> rowText(rows(host, 1), 0).equals(day() + " 10:00|特殊事件：头痛好转"));
        // The local database also holds one record, not an old and a new one.
        assertEquals(1, UserRecordDbUtils.getUserRecordsBySensorId(app, KEY).size());
    }

    @Test
    public void longPressDeletesRecord() throws Exception {
        addSpecial("头晕");
        FragmentActivity host = recordsTab();
        RecyclerView list = rows(host, 1);
        // a finger held on the row: the delete is asked, and the row's editor does not open too
        View row = list.getChildAt(0);
        // Both events share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the main looper's clock by one second, past the platform's long-press timeout,
        // so the long press fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        // No activity was started, so the release after the long press did not also count as a
        // tap.
        assertNull(shadowOf(host).getNextStartedActivity());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.determine_delete),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The delete reaches the server, the list, the database and the empty view asynchronously,
        // so each is awaited in turn.
        await(() -> process.server.records.get(KEY).isEmpty());
        rows(host, 0);
        await(() -> UserRecordDbUtils.getUserRecordsBySensorId(app, KEY).isEmpty());
        // With no rows left, the tab shows its empty view.
        assertEquals(View.VISIBLE, host.findViewById(R.id.rl_empty).getVisibility());
    }

    @Test
    public void emptyOrInvalidValuesAreRefused() throws Exception {
        Activity diet = fromMenu(R.id.ll_diet);
        // With nothing chosen, the diet form refuses first for the missing type.
        diet.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.please_select_the_type_of_diet), ShadowToast.getTextOfLatestToast());
        // Once a type is chosen, the intake is still empty, which triggers the next refusal.
        choose(diet, R.id.fl_diet_type, 0);
        diet.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.please_enter_the_intake), ShadowToast.getTextOfLatestToast());

        Activity pressure = fromMenu(R.id.tv_blood_pressure);
        pressure.findViewById(R.id.btn_save).performClick(); // empty values: nothing is saved
        // A systolic of 80 under a diastolic of 120 is refused with the systolic_pressure message.
        enter(pressure, R.id.fl_systolic_pressure, "80");
        enter(pressure, R.id.fl_diastolic_pressure, "120");
        pressure.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.systolic_pressure), ShadowToast.getTextOfLatestToast());

        Activity sport = fromMenu(R.id.tv_sport);
        // The sport form refuses first for the missing sport type.
        sport.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.please_select_the_type_of_movement), ShadowToast.getTextOfLatestToast());

        // Runs any work the refused saves posted before the final checks.
        idle();
        assertFalse(diet.isFinishing() || pressure.isFinishing() || sport.isFinishing());
        // The map must be null, not just empty: no upload of any kind ever reached the server for
        // this sensor.
        assertTrue(process.server.records.get(KEY) == null);
        assertTrue(UserRecordDbUtils.getUserRecordsBySensorId(app, KEY).isEmpty());
    }
}
