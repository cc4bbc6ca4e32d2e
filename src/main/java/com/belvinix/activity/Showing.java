/*
 * Intro screen whose start button picks the next screen from the incoming "target" extra.
 * "maintab" opens MainTab marked as a user login. Any other value, or none, opens StartV3Activity
 * with the bubble animation on and passes on "from" and any "splash" reason. A non-empty "linkQid"
 * goes to either screen, and this screen then finishes so back does not return to it.
 */
package com.belvinix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvinix.R;
import com.belvinix.util.CommonUtils;

/**
 * 介绍页：Splash在进主页（target=maintab）或启动页（target=start）之前打开，点“开始”再去那里。
 */
public class Showing extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showing_view5);
		findViewById(R.id.startPage_startbtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent from = getIntent();
		Intent intent;
		if ("maintab".equals(from.getStringExtra("target"))) {
			intent = new Intent(this, MainTab.class);
			intent.putExtra("type", "userLogin");
		} else {
			intent = new Intent(this, StartV3Activity.class);
			intent.putExtra("showdali", "show");
			intent.putExtra("from", from.getStringExtra("from"));
			if (from.hasExtra("splash")) {
				intent.putExtra("splash", from.getStringExtra("splash"));
			}
		}
		if (!CommonUtils.isEmpty(from.getStringExtra("linkQid"))) {
			intent.putExtra("linkQid", from.getStringExtra("linkQid"));
		}
		startActivity(intent);
		finish();
	}
}
