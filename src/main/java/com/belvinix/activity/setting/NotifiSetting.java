/*
 * Shows and saves the notification preferences held in a UserConfig from the settings manager.
 * onCreate loads the config into the sound and vibration toggles and the time-range label. Each
 * toggle tap writes its new state and saves at once. The time-range button opens ScrollPicker, and
 * onActivityResult turns its result into a range string and saves it. The same settings object is
 * edited in place and passed to saveConfig after every change.
 */
package com.belvinix.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.register.ScrollPicker;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;

/**
 * 通知设置：声音、振动开关，接收通知的时段(ScrollPicker type=time)，进入消息推送详细设置
 */
public class NotifiSetting extends BaseActivity implements View.OnClickListener {

	protected SettingsManager settingsManager;
	protected UserConfig settings;
	private ToggleButton voiceToggle;
	private ToggleButton shakeToggle;
	private Button timeRangeButton;
	/** ScrollPicker 时间段的回传码 */
	protected final int timeResultCode = 205;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notifi_setting);
		settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		settings = settingsManager.getUserConfig();

		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		Button detailButton = (Button) findViewById(R.id.btn_setting_notifi_detailinfo);
		voiceToggle = (ToggleButton) findViewById(R.id.btn_setting_notifi_control_voice);
		shakeToggle = (ToggleButton) findViewById(R.id.btn_setting_notifi_control_shack);
		timeRangeButton = (Button) findViewById(R.id.btn_setting_notifi_timerange);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("通知设置");
		// soundOn and vibrateOn are stored as strings, and only exactly "true" turns a toggle on,
		// so a missing value shows as off.
		voiceToggle.setChecked("true".equals(settings.soundOn));
		shakeToggle.setChecked("true".equals(settings.vibrateOn));
		timeRangeButton.setText("接收通知时段  " + settings.pushTimeRange);

		backButton.setOnClickListener(this);
		detailButton.setOnClickListener(this);
		voiceToggle.setOnClickListener(this);
		shakeToggle.setOnClickListener(this);
		timeRangeButton.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matched by result code, not request code. Only a result returned as 205 with data is
		// used; a cancelled picker leaves the range unchanged.
		if (resultCode == timeResultCode && data != null) {
			// Builds the range from the four picker extras; for example, 22, 00, 08 and 00 give
			// "22:00-08:00". Values are joined as given, with no padding.
			settings.pushTimeRange = data.getStringExtra("startHour") + ":" + data.getStringExtra("startMin") + "-"
					+ data.getStringExtra("endHour") + ":" + data.getStringExtra("endMin");
			settingsManager.saveConfig(settings);
			timeRangeButton.setText("接收通知时段  " + settings.pushTimeRange);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.btn_setting_notifi_timerange:
			// The request code is the same 205 that onActivityResult checks as the result code.
			startActivityForResult(new Intent(this, ScrollPicker.class).putExtra("type", "time"), timeResultCode);
			break;
		case R.id.btn_setting_notifi_detailinfo:
			startActivity(new Intent(this, NotifiSettingDetail.class));
			break;
		// 开关已由点击切换，按新状态保存
		case R.id.btn_setting_notifi_control_voice:
			// String.valueOf gives "true" or "false", the same form onCreate reads back.
			settings.soundOn = String.valueOf(voiceToggle.isChecked());
			settingsManager.saveConfig(settings);
			break;
		case R.id.btn_setting_notifi_control_shack:
			settings.vibrateOn = String.valueOf(shakeToggle.isChecked());
			settingsManager.saveConfig(settings);
			break;
		}
	}
}
