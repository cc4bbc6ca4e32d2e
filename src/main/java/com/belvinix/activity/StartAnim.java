/*
 * Animated start screen: it fades in the bottom box with the login and register buttons and sends
 * both through StartV3Activity's static helpers, passing the incoming "linkQid" to login. Like
 * Start, it records itself as the application's current activity.
 */
package com.belvinix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belvinix.R;

/**
 * 启动页（动画版）：标志和标语，登录和注册两个入口淡入。
 */
public class StartAnim extends BaseActivity implements View.OnClickListener {

	/**
	 * Null when the screen opens without a link; openLogin then leaves the extra out.
	 */
	private String linkQid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_anim_view);
		// 登录成功后Login用finishCurrentActivity关闭本页
		((AgentApplication) getApplicationContext()).currentActivity = this;
		linkQid = getIntent().getStringExtra("linkQid");
		findViewById(R.id.bottom_box).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			StartV3Activity.openLogin(this, linkQid);
			break;
		case R.id.btn_register:
			StartV3Activity.openRegister(this);
			break;
		}
	}
}
