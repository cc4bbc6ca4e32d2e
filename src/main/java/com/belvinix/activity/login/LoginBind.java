/*
 * Hosts two tabs for binding an account: one embeds Login, and the other embeds either Register or
 * Profile, chosen by a stored register type. The pf and openid extras this activity receives are
 * copied onto both tab intents, along with from set to LoginBind. The starting tab depends on
 * whether a username is stored in the default preferences, and later tab switches are reported as
 * analytics events.
 */
package com.belvinix.activity.login;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.register.Profile;
import com.belvinix.activity.register.Register;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginBind extends TabActivity {

	protected TextView titleView;
	protected TabHost tabHost;
	protected Context context;
	protected UserManager userManager;

	/**
	 * Defaults kept when the launching intent lacks pf or openid; for example, with no pf extra,
	 * platform stays 0 and 0 is passed to both tabs.
	 */
	protected int platform = 0;
	protected String openId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_loginbind);

		context = this;
		userManager = AppServices.getInstance(getApplicationContext())
				.getUserManager();

		titleView = (TextView) findViewById(R.id.header_text_center);
		titleView.setText(getResources().getString(R.string.title_update_info));

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		if (this.getIntent().hasExtra("pf")) {
			this.platform = this.getIntent().getIntExtra("pf", 0);
		}
		if (this.getIntent().hasExtra("openid")) {
			this.openId = this.getIntent().getStringExtra("openid");
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		Intent loginIntent = new Intent();

		loginIntent.setClass(this, Login.class);
		loginIntent.putExtra("from", "LoginBind");
		loginIntent.putExtra("pf", this.platform);
		loginIntent.putExtra("openid", this.openId);

		TabHost.TabSpec spec = tabHost.newTabSpec("loginPage");
		View layoutBoxHave = inflater.inflate(R.layout.toptab_tpl, null);
		TextView tvHave = (TextView) layoutBoxHave.findViewById(R.id.tab_name);
		tvHave.setText(this.getResources().getString(
				R.string.login_tabhost_have));

		spec.setIndicator(layoutBoxHave);
		spec.setContent(loginIntent);
		tabHost.addTab(spec);

		// appConfig_register_type defaults to "0", which selects Register; any other value selects
		// Profile and is also passed on as regType.
		SharedPreferences sharedPreferencesDefault = PreferenceManager
				.getDefaultSharedPreferences(context);
		String register_type = sharedPreferencesDefault.getString(
				"appConfig_register_type", "0");

		Intent regIntent = new Intent();

		if (register_type.equals("0")) {
			regIntent.setClass(this, Register.class);
			regIntent.putExtra("from", "LoginBind");
			regIntent.putExtra("pf", this.platform);
			regIntent.putExtra("openid", this.openId);
		} else {
			regIntent.setClass(this, Profile.class);
			regIntent.putExtra("from", "LoginBind");
			regIntent.putExtra("pf", this.platform);
			regIntent.putExtra("openid", this.openId);
			regIntent.putExtra("regType", register_type);
		}

		spec = tabHost.newTabSpec("regPage");
		View layoutBoxNo = inflater.inflate(R.layout.toptab_tpl, null);
		TextView tvNo = (TextView) layoutBoxNo.findViewById(R.id.tab_name);
		tvNo.setText(this.getResources().getString(R.string.login_tabhost_no));
		spec.setIndicator(layoutBoxNo);
		spec.setContent(regIntent);
		tabHost.addTab(spec);

		// Tabs were added in order, so loginPage is index 0 and regPage is index 1; a non-empty
		// stored username opens regPage first.
		String mobileNo = sharedPreferencesDefault.getString("username", "");

		if (!CommonUtils.isEmpty(mobileNo)) {
			tabHost.setCurrentTab(1);
		} else {
			tabHost.setCurrentTab(0);
		}

		// Set after the starting tab is chosen, so the initial selection logs no event; loginPage
		// logs one event id, and any other tab id logs the other.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				if(tabId.equals("loginPage")){
					MobclickAgent.onEvent(LoginBind.this, "reg3_youzhanghao");
				}else{
					MobclickAgent.onEvent(LoginBind.this, "reg3_wuzhanghao");
				}
			}
		});
	}
}
