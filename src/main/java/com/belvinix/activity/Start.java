/*
 * Start screen that pages through the sample users in a ViewPager and offers login and register
 * buttons. Both buttons go through StartV3Activity's static helpers, so this screen opens the same
 * login and register screens as the guide page. It records itself as the application's current
 * activity and keeps the incoming "linkQid" for the login path.
 */
package com.belvinix.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinix.R;

/**
 * 启动页：左右翻看示例用户（大头像、昵称和自我介绍），下方是登录和注册两个入口。
 */
public class Start extends BaseActivity implements View.OnClickListener {

	/**
	 * Question id from an external link, read once in onCreate; when it is null or empty,
	 * openLogin adds no extra.
	 */
	private String linkQid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_new);
		// 登录成功后Login用finishCurrentActivity关闭本页
		((AgentApplication) getApplicationContext()).currentActivity = this;
		linkQid = getIntent().getStringExtra("linkQid");
		ViewPager pager = (ViewPager) findViewById(R.id.start_viewpager);
		// The page count comes from largeAvatars, so nicknames and bios must have at least as many
		// entries or instantiateItem reads past their end.
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return ActivityConstants.largeAvatars.length;
			}

			// Each page object is the inflated view that instantiateItem returns, so an identity
			// check is enough to match them.
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.start_view_vptpl, container, false);
				((ImageView) page.findViewById(R.id.splash_img)).setImageResource(ActivityConstants.largeAvatars[position]);
				((TextView) page.findViewById(R.id.splash_txt)).setText(ActivityConstants.nicknames[position] + "：" + ActivityConstants.bios[position]);
				container.addView(page);
				return page;
			}

			// Detaches the page the pager drops, so the container only holds the pages the pager
			// still keeps.
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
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
