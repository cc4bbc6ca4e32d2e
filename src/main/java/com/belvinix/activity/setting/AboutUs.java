/*
 * About screen: it shows the header back button, the title and the app name followed by the
 * version name from AppUtils; the back button finishes the activity.
 */
package com.belvinix.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.util.AppUtils;

/**
 * 关于我们：应用名和版本号
 */
public class AboutUs extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about_us);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		TextView versionText = (TextView) findViewById(R.id.about_version);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("关于我们");
		// App name and version are joined by one space.
		versionText.setText(getString(R.string.app_name) + " " + AppUtils.getVersionName(this));
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_btn_left) {
			finish();
		}
	}
}
