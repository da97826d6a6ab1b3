package com.zendaza.utang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jalmenex.sensor.sdk.core.DateFormats;
import com.jalmenex.sensor.sdk.core.db.SensorRecordDao;
import com.jalmenex.sensor.sdk.core.model.GlucoseRecord;
import com.jalmenex.sensor.sdk.core.model.SensorInfo;
import com.jalmenex.sensor.sdk.core.model.SensorRecord;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.dialog.DatePickDialog;
import com.zendaza.utang.dialog.LoadingDialog;
import com.zendaza.utang.dialog.TimePickDialog;
import com.zendaza.utang.model.UserInfo;
import com.zendaza.utang.util.RecordHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.utang.view.ObservableScrollView;
import com.zendaza.xuetang.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordReferenceBloodActivity extends BaseActivity implements
		OnClickListener {
		
	SensorInfo sensorInfo;
	private GlucoseRecord bloodRecord;
	TextView measureTimeText, measureDateText,valueText;
	double value = 7.0;
	ObservableScrollView scrollView;
	
	private HashMap timeRanges = null;
	private float lowRange = 11.1f,highRange=4f;

	/**
	 * 返回true 表示录入的测量时间是合法的 否则返回false
	 */
	private boolean isValidRecord(GlucoseRecord r) {
		
		if (r.getTimestamp() > System.currentTimeMillis()) {
			ToastUtil.showToast(getActivity(), getString(R.string.RecordBloodpressureActivity_text_01));
			return false;
		}

		// 判断传感器是否有记录
		List<SensorRecord> records = SensorRecordDao.queryBySensorId(appServices,r.getSensorId());
		if (records == null||records.isEmpty()) {
			ToastUtil.showToast(getActivity(), getString(R.string.recordbloodpressureactivity_text_02));
			return false;
		}
		
		long rangMillis = r.getTimestamp();
		// 录入时间距传感器开始时间的间隔 以3分钟为单位
		int rang = (int)((rangMillis - sensorInfo.getStartTime(appServices)) / 180000L) - 1;
		SensorRecord revValidDate = records.get(0);
		Log.e(TAG, "legitimacyVerification: "+DateFormats.DATE_TIME_FORMAT.format(new Date(sensorInfo.getStartTime(appServices))));
		if (rang <= 60) {
			ToastUtil.showToast(getActivity(), getString(R.string.recordbloodpressureactivity_text_03));
			return false;
		}
		if (rang > revValidDate.getIndex()) {
			ToastUtil.showToast(getActivity(), getString(R.string.recordbloodpressureactivity_text_03));
			return false;
		}
		return true;
	}

	private void initViews() {
		measureTimeText = (TextView) findViewById(R.id.tv_measure_time);
		measureDateText = (TextView) findViewById(R.id.tv_measure_date);
		valueText = (TextView) findViewById(R.id.tv_input_value);
		findViewById(R.id.btn_save).setOnClickListener(this);
		measureTimeText.setOnClickListener(this);
		measureDateText.setOnClickListener(this);
		Date date = new Date(System.currentTimeMillis());
		measureTimeText.setText(DateFormats.TIME_FORMAT.format(date));
		measureTimeText.setTag(new Date(System.currentTimeMillis()));
		measureDateText.setText(DateFormats.DATE_FORMAT.format(date));
		measureDateText.setTag(new Date(System.currentTimeMillis()));
		
		scrollView = (ObservableScrollView) findViewById(R.id.input_hsv);
		scrollView.setScrollViewListener(new RecordReferenceScrollListener(this));
			
	}

	private void loadData() {
		sensorInfo = (SensorInfo) getIntent().getSerializableExtra(
				"bg_Sensor_Info");
		
		UserInfo userInfo = appServices.getUserInfo();
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(userInfo.getGlucoseRange());
			lowRange = Float.parseFloat(jsonObj.optString("timetype1",String.valueOf(11.1f)));
			highRange =Float.parseFloat(jsonObj.optString("timetype3",String.valueOf(11.1f)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		GlucoseRecord data = (GlucoseRecord) getIntent().getSerializableExtra("data");
		// 判断是添加或修改记录 添加进行录入 修改则为显示和更新
		if (data != null) {

			setupToolbar().setTitle(getString(R.string.record_reference_blood_title));
			bloodRecord = data;
			Date date = new Date(bloodRecord.getTimestamp());
			measureTimeText.setText(DateFormats.TIME_FORMAT.format(date));
			measureDateText.setText(DateFormats.DATE_FORMAT.format(date));
			measureTimeText.setTag(date);
			measureDateText.setTag(date);
			// 设置测量值
			JSONObject json;
			try {
				json = new JSONObject(bloodRecord.getData());
				value = json.optDouble("value");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			new Handler().postDelayed(new EditRecordScrollRunnable(this), 300);

		} else {
			setupToolbar().setTitle(getString(R.string.record_reference_blood_title));

			new Handler().postDelayed(new NewRecordScrollRunnable(this), 300);
		}

	}

	private void pickTime() {
		Calendar cl;
		cl = Calendar.getInstance();
		cl.setTime(new Date(System.currentTimeMillis()));
		new TimePickDialog(this, cl.get(Calendar.HOUR_OF_DAY),cl.get(Calendar.MINUTE), new MeasureTimeSetListener(this, cl)).show();
	}

	private void saveRecord() {
		if (bloodRecord == null) {
			bloodRecord = new GlucoseRecord();
		}
		// 测量时间取时间控件的时分和日期控件的年月日
		Calendar autoCl = Calendar.getInstance();
		autoCl.setTime((Date) measureTimeText.getTag());
		Calendar manuCl = Calendar.getInstance();
		manuCl.setTime((Date) measureDateText.getTag());
		autoCl.set(Calendar.YEAR, manuCl.get(Calendar.YEAR));
		autoCl.set(Calendar.MONTH, manuCl.get(Calendar.MONTH));
		autoCl.set(Calendar.DAY_OF_MONTH, manuCl.get(Calendar.DAY_OF_MONTH));
		bloodRecord.setTimestamp(autoCl.getTime().getTime());

		bloodRecord.setUserId(Integer.parseInt(appServices.getUserInfo().getUserId()));

		JSONObject json = new JSONObject();
		try {

			json.put("value", valueText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bloodRecord.setData(json.toString());
		bloodRecord.setType(11);
		bloodRecord.setUploadState(0);
		bloodRecord.setSensorId(sensorInfo.getSensorId());// 所属传感器ID
		
		// 数据验证
		if (isValidRecord(bloodRecord)) {
			// 保存数据
			RecordHelper.save(appServices, bloodRecord, new RecordSaveCallback(this));

			LoadingDialog helper = LoadingDialog.create(appServices);
			helper.setMessage(getString(R.string.recordreferencebloodactivity_text1));
			new Thread(new RecordUploadRunnable(this, helper)).start();
		}
	}

	private void pickDate() {

		// 当前系统时间 结束时间
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date(System.currentTimeMillis()));
		int outYear = currentTime.get(Calendar.YEAR);
		int outMonth = currentTime.get(Calendar.MONTH);
		int outDay = currentTime.get(Calendar.DAY_OF_MONTH);

		// 传感器开始记录的日期 开始时间
		Calendar sensorTime = Calendar.getInstance();
		sensorTime.setTime(new Date(sensorInfo.getStartTime(appServices)));
		int inYear = sensorTime.get(Calendar.YEAR);
		int inMonth = sensorTime.get(Calendar.MONTH);
		int ingDay = sensorTime.get(Calendar.DAY_OF_MONTH);

		// 当前选中的日期
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date) measureDateText.getTag());
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);

		DatePickDialog dialog = new DatePickDialog(this, ingDay,inMonth,inYear, outDay,outMonth, outYear, day, month,
				year, new MeasureDateSetListener(this, currentTime));
		dialog.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_measure_time:
			pickTime();
			break;
		case R.id.tv_measure_date:
			pickDate();
			break;
		case R.id.btn_save:
			saveRecord();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_reference_blood);
		LogHelper.debug(TAG, "onCreate ");
		initViews();
		loadData();
	}

}
