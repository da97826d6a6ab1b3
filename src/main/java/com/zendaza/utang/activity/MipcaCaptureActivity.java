/*
 * Extends a QR capture screen to act on a decoded code in one of two ways, chosen by an intent
 * extra. In care mode the user confirms in a dialog. The decrypted code is then sent as a sensor
 * id to add a patient, and a local broadcast asks listeners to refresh. Otherwise the raw code is
 * bound on the server. Both requests close the screen whatever the outcome.
 */
package com.zendaza.utang.activity;

import algorithm.Algorithm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;
import com.lorrorix.framework.util.HttpRequest;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

public class MipcaCaptureActivity extends CaptureActivity {
	// 是否是添加关爱者模式
	private boolean isCareMode = false;
	
	/**
	 * 添加关爱者提示
	 */
	private void showAddCareDialog(final String id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.care_dialog_add_tile);
		builder.setPositiveButton(R.string.care_dialog_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				addCarePatient(id);
			}
		});
		builder.setNegativeButton(R.string.care_dialog_add_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Declining closes the scanner without acting on the code.
				finish();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * 添加关爱者，并刷新首页列表数据
	 */
	private void addCarePatient(String id) {
		// The scanned text goes through Algorithm.decrypt and is sent as the sensor id, together
		// with the stored user's uid.
		ApiRequestFactory.createBaseRequest(getActivity())
				.path("action/jsontwo/care.jsp")
				.param("action", "addCarePatientBySensorId")
				.param("userid", getAppContext().getUserStore().getUid())
				.param("sensorId", Algorithm.decrypt(id))
				.execute(new HttpRequest.HttpCallback() {
					@Override
					public void onFailure(HttpRequest.ApiResult result) {
						result.handleError();
						finish();
					}
					
					@Override
					public void onSuccess(HttpRequest.ApiResult result) {
						finish();
						// This is a local broadcast with the action string "CloudCareFragment", so
						// only receivers registered in this app for that action get it.
						Intent intent = new Intent("CloudCareFragment");
						android.support.v4.content.LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
					}
				});
	}
	
	/**
	 * 绑定二维码（录入）
	 */
	private void bindQrcode(String id) {
		// The server gets the scanned text unchanged as the qrcode, with an empty sensor id.
		ApiRequestFactory.createBaseRequest(getActivity())
				.path("action/json/bloodglucose.jsp")
				.param("action", "setQrcodeSensor")
				.param("qrcode", id)
				.param("bg_sensor_id", "")
				.execute(new HttpRequest.HttpCallback() {
					@Override
					public void onFailure(HttpRequest.ApiResult result) {
						finish();
						result.handleError();
					}
					
					@Override
					public void onSuccess(HttpRequest.ApiResult result) {
						finish();
					}
				});
	}
	
	/**
	 * 处理扫描结果
	 */
	@Override
	public void handleDecode(final Result result, Bitmap barcode) {
		LogHelper.debug("扫描结果：", result.toString());
		// Reports activity to the inherited inactivity timer before the code is acted on.
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String id = result.getText();
		// An empty decode only shows a failure toast, and the screen is not finished.
		if (id.equals("")) {
			ToastUtil.showToastOnUiThread(this, getString(R.string.qrcode_failure));
		} else {
			
			// 添加关爱人
			if (isCareMode) {
				showAddCareDialog(id);
				
			} else {
				// 绑定试纸盒
				bindQrcode(id);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Defaults to binding mode when the extra is absent.
		isCareMode = intent.getBooleanExtra("extra_is_care", false);
	}
	
}
