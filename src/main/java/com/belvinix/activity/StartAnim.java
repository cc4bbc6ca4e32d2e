package com.belvinix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belvinix.R;
import com.belvinix.activity.login.Login;
import com.belvinix.activity.register.Profile;
import com.belvinix.activity.register.Register;
import com.belvinix.util.CommonUtils;

/**
 * 启动页（动画版）：标志和标语，登录和注册两个入口淡入。
 */
public class StartAnim extends BaseActivity implements View.OnClickListener {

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
			Intent loginIntent = new Intent(this, Login.class);
			if (!CommonUtils.isEmpty(linkQid)) {
				loginIntent.putExtra("linkQid", linkQid);
			}
			startActivity(loginIntent);
			break;
		case R.id.btn_register:
			// 按配置进手机号注册或直接填资料
			String registerType = PreferenceManager.getDefaultSharedPreferences(this).getString("appConfig_register_type", "0");
			Intent registerIntent = new Intent(this, "0".equals(registerType) ? Register.class : Profile.class);
			if (!"0".equals(registerType)) {
				registerIntent.putExtra("regType", registerType);
			}
			startActivity(registerIntent);
			break;
		}
	}
}
