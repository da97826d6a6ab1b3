/*
 * Shows a full-screen history chart for the sensor named in the "sensorID" extra. The chart
 * container starts with a RecordChartFragment, and a toggle swaps it with a
 * ReferenceChartFragment, each built from the same launch extras. Other controls show or hide a
 * help image chosen by the stored glucose unit, share a report address built from the sensor id,
 * language index and unit mode, and open the suggestion screen for the sensor.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.utang.fragment.RecordChartFragment;
import com.zendaza.utang.fragment.ReferenceChartFragment;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;

public class HistoryLineChartActivity extends BaseActivity {
	private String sensorId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_history_line_chart);
		sensorId = getIntent().getStringExtra("sensorID");
		initViews();
	}

	private void initViews() {
		ImageView toolbar_back = (ImageView) findViewById(R.id.iv_back);
		final ImageView iv_chart_help = (ImageView) findViewById(R.id.iv_chart_help);
		// A unit value of 0 selects chart_help_l; any other value selects chart_help_dl.
		iv_chart_help
				.setImageResource(getAppContext().getDataStore().glucoseUnits == 0 ? R.mipmap.chart_help_l
						: R.mipmap.chart_help_dl);
		iv_chart_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		toolbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final TextView topSwitch = (TextView) this
				.findViewById(R.id.tv_day_all_Switch);
		topSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment now in the container decides which one replaces it, and each branch
				// relabels the toggle to match.
				if (getSupportFragmentManager()
						.findFragmentById(R.id.fl_chart_fragment) instanceof RecordChartFragment) {
					topSwitch.setText(R.string.by_day);
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.fl_chart_fragment,
									ReferenceChartFragment
											.newInstance(getIntent().getExtras()))
							.commit();
				} else {
					topSwitch.setText(R.string.all);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fl_chart_fragment,
									RecordChartFragment
											.newInstance(getIntent().getExtras()))
							.commit();
				}
			}
		});
		// Runs on every onCreate, so after recreation it replaces any restored fragment with a
		// fresh RecordChartFragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_chart_fragment,
						RecordChartFragment.newInstance(getIntent().getExtras()))
				.commit();
		findViewById(R.id.tv_help).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						iv_chart_help.setVisibility(View.VISIBLE);
					}
				});
		findViewById(R.id.tv_send_report).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.setting_share));
						// Four arguments fill the format: the base address, sensor id, language
						// index and unit mode; sensor "A1", language 0 and unit 1 give the query
						// s=A1&l=0&u=1.
						intent.putExtra(
								Intent.EXTRA_TEXT,
								getString(R.string.aboutme_share_text)
										+ String.format(
												"%ss=%s&l=%s&u=%S",
												"http://report.example/h5/report.jsp?",
												sensorId,
												getAppContext().getLanguageIndex(),
												"" + UnitConverter
														.getUnitMode(getAppContext())));
						// The flag goes on the inner send intent; the chooser that wraps it is
						// what actually gets started.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent,
								getActivity().getString(R.string.setting_friend)));
					}
				});
		findViewById(R.id.tv_comment).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AddSuggestionActivity.start(getActivity(), sensorId);
					}
				});
	}
}
