/*
 * Enters or edits one blood glucose reading with its date and time. The result goes back to the
 * caller as value and timestamp extras with RESULT_OK, or as RESULT_CANCELED on back. onCreate
 * seeds the value and calendar from incoming extras and derives a meal-time slot from the hour,
 * using the meal times saved in default shared preferences. It then loads the user's per-slot
 * normal range from the profile's JSON. Every later change to the value or the slot recolors the
 * reading against the range for that slot.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.view.ObservableScrollView;
import com.zendaza.utang.view.ScrollViewListener;
import com.zendaza.xuetang.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @描述: 输入血糖记录界面
 */
public class InputReferenceActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * The launching intent, reused as the result intent, so any extras the caller sent come back
	 * alongside the new value and timestamp.
	 */
	private Intent intent;
	private boolean fromMainScreen;
	TextView dateText, hourText, labelText;
	TextView valueText, valueMgText;
	ObservableScrollView scrollView;
	Calendar calendar;
	SimpleDateFormat dateFormat, hourFormat;
	/**
	 * Reading in mmol/L; 7.0 is kept when the intent carries no value extra.
	 */
	double value = 7.0;
	String[] labels;
	/**
	 * currentTimeSlot follows later time and label choices and indexes labels, so it must stay
	 * within 0 to 6.
	 */
	int defaultTimeSlot, currentTimeSlot;

	// 用户的血糖范围
	private HashMap timeRanges = null;

	/**
	 * 根据传入的小时数字 取得对应时段
	 * 
	 * @param hourOfDay
	 */
	private int getTimeSlot(int hourOfDay) {
		// Slot 0 is also what comes back when no window matches, which happens when the saved meal
		// hours are not in increasing order.
		int currentType = 0;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String breakfastTimeStr = sp.getString("breakfast_time", "08:00");
		String lunchTimeStr = sp.getString("lunch_time", "12:00");
		String dinnerTimeStr = sp.getString("dinner_time", "18:00");

		// Empty saved times fall back to the defaults, and only the hour before the colon counts,
		// so 08:45 is treated as 8.
		breakfastTimeStr = breakfastTimeStr.length() > 0 ? breakfastTimeStr
				: "08:00";
		lunchTimeStr = lunchTimeStr.length() > 0 ? lunchTimeStr : "12:00";
		dinnerTimeStr = dinnerTimeStr.length() > 0 ? dinnerTimeStr : "18:00";

		int breakfastTimeHour = Integer.parseInt(breakfastTimeStr.split(":")[0]);
		int lunchTimeHour = Integer.parseInt(lunchTimeStr.split(":")[0]);
		int dinnerTimeHour = Integer.parseInt(dinnerTimeStr.split(":")[0]);

		// Each gap between meals is split in half with integer division: breakfast at 8 and lunch
		// at 13 give a gap of 5, so hours 8 to 9 are after breakfast and 10 to 12 before lunch.
		int belowLunchTimeDur = lunchTimeHour - breakfastTimeHour;
		int belowDinnerTimeDur = dinnerTimeHour - lunchTimeHour;

		// Branches are tried in order, so after-dinner claims the two hours from dinner before
		// night can. With the defaults of 8, 12 and 18: hours 6 to 7 give slot 0, 8 to 9 give 1,
		// 10 to 11 give 2, 12 to 14 give 3, 15 to 17 give 4, 18 to 19 give 5, and 20 to 23 or 0 to
		// 5 give 6.
		if (hourOfDay >= (breakfastTimeHour - 2)
				&& hourOfDay < breakfastTimeHour)
			currentType = 0;// 早餐前
		else if (hourOfDay >= breakfastTimeHour
				&& hourOfDay < (breakfastTimeHour + belowLunchTimeDur / 2))
			currentType = 1;// 早餐后
		else if (hourOfDay >= (lunchTimeHour - (belowLunchTimeDur - belowLunchTimeDur / 2))
				&& hourOfDay < lunchTimeHour)
			currentType = 2;// 午餐前
		else if (hourOfDay >= lunchTimeHour
				&& hourOfDay < (lunchTimeHour + belowDinnerTimeDur / 2))
			currentType = 3;// 午餐后
		else if (hourOfDay >= (dinnerTimeHour - (belowDinnerTimeDur - belowDinnerTimeDur / 2))
				&& hourOfDay < dinnerTimeHour)
			currentType = 4;// 晚餐前
		else if (hourOfDay >= dinnerTimeHour
				&& hourOfDay < (dinnerTimeHour + 2))
			currentType = 5;// 晚餐后
		else if ((hourOfDay >= dinnerTimeHour && hourOfDay < 24)
				|| (hourOfDay >= 0 && hourOfDay < breakfastTimeHour))
			currentType = 6;// 夜间
		return currentType;
	}

	// 根据用户血糖范围和当前时段设置数值颜色
	final void updateValueColor() {
		// Before-meal slots 0, 2 and 4 read timetype1 and timetype2 as the low and high bounds.
		// After-meal slots 1, 3 and 5 read timetype3 and timetype4, and night slot 6 reads
		// timetype5 and timetype6.
		double lowBg = 0.0, highBg = 0.0;
		if (timeRanges == null) {
			lowBg = 4.5;
			highBg = 7.0;
		} else if (currentTimeSlot == 0 || currentTimeSlot == 2
				|| currentTimeSlot == 4) {
			// A key missing from the profile JSON holds NaN, and every comparison with NaN fails,
			// so the reading then shows in red.
			lowBg = (Double) timeRanges.get("timetype1");
			highBg = (Double) timeRanges.get("timetype2");

		} else if (currentTimeSlot == 1 || currentTimeSlot == 3
				|| currentTimeSlot == 5) {
			lowBg = (Double) timeRanges.get("timetype3");
			highBg = (Double) timeRanges.get("timetype4");
		} else if (currentTimeSlot == 6) {
			lowBg = (Double) timeRanges.get("timetype5");
			highBg = (Double) timeRanges.get("timetype6");
		}
		// Both bounds are inclusive: with the default range, 7.0 shows in the main color and 7.1
		// shows in red.
		if (value >= lowBg && value <= highBg) {
			valueText.setTextColor(getResources().getColor(R.color.main));
			valueMgText.setTextColor(getResources().getColor(R.color.main));
		} else {
			valueText.setTextColor(getResources().getColor(R.color.red_500));
			valueMgText.setTextColor(getResources().getColor(R.color.red_500));
		}
	}

	// 显示换算的 mg/dL 值并按范围着色
	private void showValue() {
		// One mmol/L is taken as 18 mg/dL and rounded: 7.0 shows "126 mg/dL", and 5.55 gives 99.9,
		// shown as 100.
		valueMgText.setText(Math.round(value * 18) + " mg/dL");
		updateValueColor();
	}

	private void loadTimeRanges() {
		// 获取用户的血糖范围设置
		UserProfile userInfo = getAppContext().getUserStore();
		JSONObject jsonObj = null;
		// Without a stored range string, timeRanges stays null and updateValueColor uses its fixed
		// range.
		if (userInfo.getNormalBg() != null && !userInfo.getNormalBg().isEmpty())
		{
			try {
				   // A parse failure is only logged; jsonObj stays null, so the map is never
				   // built.
				   jsonObj = new JSONObject(userInfo.getNormalBg());// 将获取到的用户血糖信息转换为json对象
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println(jsonObj);

			if (jsonObj != null) {
				timeRanges = new HashMap(); // 存放当前登陆用户的血糖范围
				// All seven keys are stored even when absent from the JSON, in which case
				// optDouble supplies NaN.
				for (int i = 0; i < 7; i++) {
					timeRanges.put("timetype" + (i + 1),
							jsonObj.optDouble("timetype" + (i + 1)));
				}

				System.out.println("哈希map = " + timeRanges.toString());
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_btn_save:
			// The timestamp includes any date and time picked in the dialogs, down to the seconds
			// carried over from the start time.
			intent.putExtra("value", value);
			intent.putExtra("timestamp", calendar.getTimeInMillis());
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.input_ll_date:
			DatePickerDialog dateDlg = new DatePickerDialog(InputReferenceActivity.this, 
					new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year,
						int month, int day) {
					// Only the date fields change, while hour, minute and slot are kept, so
					// picking another day does not recolor the value.
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					dateText.setText(dateFormat.format(calendar.getTime()));
				}

			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH));

			dateDlg.setCancelable(true);
			// 设置点击屏幕外部Dialog消失
			dateDlg.setCanceledOnTouchOutside(true);
			dateDlg.show();

			break;
		case R.id.input_ll_hour:
			
			TimePickerDialog hourDlg = new TimePickerDialog(InputReferenceActivity.this, 
					new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int hourOfDay,
						int minute) {
					// The slot is recomputed from the new hour, which overrides any label picked
					// earlier from the list.
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					hourText.setText(hourFormat.format(calendar.getTime()));
					currentTimeSlot = getTimeSlot(hourOfDay);
					labelText.setText(labels[currentTimeSlot]);

					updateValueColor();
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), 
					calendar.get(Calendar.MINUTE), true);

			hourDlg.setCancelable(true);
			hourDlg.setCanceledOnTouchOutside(true);
			hourDlg.show();

			break;
		case R.id.input_tv_value:
			// The dialog writes into valueText, and the watcher added in onCreate parses that text
			// into value and refreshes the display.
			DialogHelper.showEditTextDialog(this, valueText, getString(R.string.input_record));
			break;
		case R.id.input_ll_lable:
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setTitle(R.string.input_lable_title).setItems(labels,

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							labelText.setText(labels[which]);
							// The list index is used directly as the slot number, so labels must
							// be ordered by slot from 0 to 6.
							currentTimeSlot = which;
							updateValueColor();
						}
					});

			dialog.setNegativeButton(R.string.app_cancel, null);
			dialog.create().show();

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);

		setupToolbar().setTitle(getString(R.string.input_record));

		findViewById(R.id.input_btn_save).setOnClickListener(this);
		findViewById(R.id.input_ll_date).setOnClickListener(this);
		findViewById(R.id.input_ll_hour).setOnClickListener(this);
		findViewById(R.id.input_ll_lable).setOnClickListener(this);

		valueText = (TextView) findViewById(R.id.input_tv_value);
		dateText = (TextView) findViewById(R.id.input_tv_date);
		hourText = (TextView) findViewById(R.id.input_tv_hour);
		labelText = (TextView) findViewById(R.id.input_tv_lable);
		valueMgText = (TextView) findViewById(R.id.input_tv_value_mg);
		scrollView = (ObservableScrollView) findViewById(R.id.input_hsv);

		scrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				if (valueText != null) {
					// Fades the value as the ruler scrolls right: fully opaque at x 0, half at 40,
					// and transparent at 80.
					valueText.setAlpha(1 - x / 80f);
				}
			}
		});

		labels = getResources().getStringArray(R.array.input_lables);
		calendar = Calendar.getInstance();
		dateFormat = new SimpleDateFormat(getString(R.string.review_date_format), Locale.getDefault());
		hourFormat = new SimpleDateFormat(getString(R.string.review_hour_format), Locale.getDefault());

		intent = getIntent();
		fromMainScreen = intent.getBooleanExtra("extra_from_main", false);

		// The label row is hidden unless the caller set extra_from_main, but the slot is still
		// computed and used for coloring.
		if (!fromMainScreen) {
			findViewById(R.id.input_ll_lable).setVisibility(View.GONE);
		}

		// The hasExtra checks keep the defaults of 7.0 and the current time when the caller
		// supplies nothing.
		if (intent.hasExtra("value"))
			value = intent.getDoubleExtra("value", 7.0);
		if (intent.hasExtra("timestamp"))
			calendar.setTimeInMillis(intent.getLongExtra("timestamp", System.currentTimeMillis()));

		dateText.setText(dateFormat.format(calendar.getTime()));
		hourText.setText(hourFormat.format(calendar.getTime()));

		// The hour is parsed back from the formatted time text, so review_hour_format must begin
		// with the hour followed by a colon.
		int hour = Integer.parseInt(hourText.getText().toString().trim()
				.split(":")[0]);

		currentTimeSlot = defaultTimeSlot = getTimeSlot(hour);

		labelText.setText(labels[currentTimeSlot]);

		// The scroll to x 80 is posted with a 500 ms delay so it runs after the view has been laid
		// out.
		final Handler handler = new Handler();

		Runnable scrollTask = new Runnable() {
			public void run() {
				scrollView.scrollTo(80, 0);
			}
		};

		handler.postDelayed(scrollTask, 500);

		// 加载用户的血糖范围
		loadTimeRanges();

		// 显示血糖值，点击数值可修改
		valueText.setText(String.format(Locale.getDefault(), "%.1f", value));
		// loadTimeRanges must run before this, because the coloring reads timeRanges.
		showValue();
		valueText.setOnClickListener(this);
		// The watcher is attached after the first setText, so that initial text is not parsed back
		// into value.
		valueText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Text such as "." throws, leaving value and the display as they were; "6.5"
					// updates value and recolors it.
					value = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {
					return; // 不是数字（如只有小数点）时数值不变
				}
				showValue();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes with RESULT_CANCELED and no extras, so an edit never reaches the
			// caller this way.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
