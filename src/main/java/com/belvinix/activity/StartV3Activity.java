/*
 * Guide screen with a grid of sample-user avatars, a speech bubble for the selected one, and login
 * and register buttons. selectedIndex is shared between showUser and the grid adapter: a tap
 * stores the index and refreshes the grid, so only that cell loses its cover. Start and StartAnim
 * also use the static openLogin and openRegister, so all three start screens share one login and
 * one register path.
 */
package com.belvinix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.login.Login;
import com.belvinix.activity.register.Profile;
import com.belvinix.activity.register.Register;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

/**
 * 引导页：一格一个示例用户的头像，点一格在气泡里显示他/她的昵称和自我介绍；下方是登录和注册两个入口。
 * Splash在没有能自动登录的用户或自动登录失败（splash=login）时打开这里，Login按返回离开时也回到这里。
 * 外链带来的linkQid交给Login，登录后由MainTab打开那道题。
 */
public class StartV3Activity extends BaseActivity implements View.OnClickListener {

	private GridView gridView;
	private TextView bubbleView;
	private Button loginButton, registerButton;
	/**
	 * Index into the ActivityConstants arrays of the user shown in the bubble; it starts at 0 and
	 * only showUser changes it.
	 */
	private int selectedIndex = 0;
	private String linkQid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_v3);
		// 登录成功后Login用finishCurrentActivity关闭本页
		((AgentApplication) getApplicationContext()).currentActivity = this;
		linkQid = getIntent().getStringExtra("linkQid");
		gridView = (GridView) findViewById(R.id.startv3_gridview);
		bubbleView = (TextView) findViewById(R.id.startv3_bubble);
		loginButton = (Button) findViewById(R.id.start3_login);
		registerButton = (Button) findViewById(R.id.start3_register);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		// The grid size comes from largeAvatars, so smallAvatars, nicknames and bios must be at
		// least as long.
		gridView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return ActivityConstants.largeAvatars.length;
			}

			public Object getItem(int position) {
				return ActivityConstants.nicknames[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused; the image and the cover are set again on every call,
				// so a recycled cell does not keep its earlier selection.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.activity_startv3_griditem, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.startv3_grid_item_image))
						.setImageResource(ActivityConstants.smallAvatars[position]);
				// 没选中的格子蒙一层
				convertView.findViewById(R.id.startv3_grid_item_cover)
						.setVisibility(position == selectedIndex ? View.GONE : View.VISIBLE);
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showUser(position);
			}
		});
		// Shows the first user before any tap, so the bubble has text from the start.
		showUser(0);
		// splash=login means an automatic login failed before this screen opened.
		if ("login".equals(getIntent().getStringExtra("splash"))) {
			AppUtils.showToast(this, "自动登录失败，请重新登录");
		}
	}

	/**
	 * 选中第index个示例用户；从Splash来（showdali=show）时气泡淡入
	 */
	private void showUser(int index) {
		selectedIndex = index;
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		bubbleView.setText(ActivityConstants.nicknames[index] + "：" + ActivityConstants.bios[index]);
		// The launch intent is read on each selection, so with showdali=show every tap replays the
		// fade, not only the first one.
		if ("show".equals(getIntent().getStringExtra("showdali"))) {
			bubbleView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.startv3_bubble_alpha_anim));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start3_login:
			openLogin(this, linkQid);
			break;
		case R.id.start3_register:
			openRegister(this);
			break;
		}
	}

	/** 登录: linkQid 不为空时带给登录页 */
	static void openLogin(Activity from, String linkQid) {
		Intent loginIntent = new Intent(from, Login.class);
		// A null or empty linkQid leaves the extra off, and Login then gets no question to open.
		if (!CommonUtils.isEmpty(linkQid)) {
			loginIntent.putExtra("linkQid", linkQid);
		}
		from.startActivity(loginIntent);
	}

	/** 与Login的注册入口相同：按配置进手机号注册或直接填资料 */
	static void openRegister(Activity from) {
		// The register type comes from the default preferences and is "0" when unset. For example,
		// "0" opens Register with no extra, while "2" opens Profile with regType "2".
		String registerType = PreferenceManager.getDefaultSharedPreferences(from).getString("appConfig_register_type", "0");
		Intent registerIntent = new Intent(from, "0".equals(registerType) ? Register.class : Profile.class);
		if (!"0".equals(registerType)) {
			registerIntent.putExtra("regType", registerType);
		}
		from.startActivity(registerIntent);
	}
}
