/*
 * Presents a one-off tutorial for the answer screen. The activity layout is filled with a fixed
 * sample question, avatar, picture and one option, and a translucent black copy of the same detail
 * layout is laid over it with its content hidden. onCreate must call bindViews, then
 * fillGuideContent, then addDetailView, because the overlay sizes its picture from the picWidth
 * and picHeight computed while filling. A single confirmed tap anywhere closes the screen, and
 * both opening and closing skip the transition animation.
 */
package com.belvinix.activity.guide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

public class DetailGuideActivity extends BaseActivity {

	private TextView signText;
	private TextView contentText;
	private TextView ageText;
	private ImageView avatarView;
	private TextView distanceText;
	private TextView loginTimeText;
	private TextView guideNameText;
	private ImageView sexView;
	private LinearLayout optionLayout;
	private ImageView picView;
	private TextView tagsText;
	private ImageView distanceImage;
	private PullToRefreshScrollView scrollLayout;
	private GestureDetector gestureDetector;
	private Bitmap picBitmap;
	private int picWidth;
	private int picHeight;
	/**
	 * Row labels indexed by option position. optionTexts may hold at most 26 entries, or
	 * addOptionItems reads past the end of this array.
	 */
	private final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	/**
	 * Fixed sample options. One row is built per entry in both the real layout and the overlay.
	 */
	String optionTexts[] = {"我就是我，是颜色不一样的烟火"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A zero animation pair makes the guide appear at once over the previous screen.
		overridePendingTransition(0, 0);
		setContentView(R.layout.answer_detail_guide);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		titleText.setText("答题");
		ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right2);
		shareButton.setImageResource(R.drawable.button_globaltop_share);
		shareButton.setVisibility(View.VISIBLE);
		bindViews();
		fillGuideContent();
		addDetailView();
		// Created last. dispatchTouchEvent feeds it every touch, and a single tap confirmed as not
		// part of a double tap finishes the activity.
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onSingleTapConfirmed(MotionEvent e) {
						finish();
						return true;
					};
				});
	}
	
	/**
	 * Inflates a second answer_detail layout, hides its content and pushes it below the header by
	 * the 72dp dimension. It is then added full size to answer_guide_layer, so the hidden copy
	 * lines up with the real content underneath while its background dims it.
	 */
	private void addDetailView(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.answer_detail, null);
		// Alpha 170 of 255 gives black at about two-thirds opacity.
		view.setBackgroundColor(Color.argb(170, 0, 0, 0));
		view.setPadding(0, getResources().getDimensionPixelSize(R.dimen.global_px72dp), 0, 0);
		PullToRefreshScrollView mylayout = (PullToRefreshScrollView)view.findViewById(R.id.mylayout);
		mylayout.setMode(PullToRefreshBase.Mode.DISABLED);
		LinearLayout detail_cotent = (LinearLayout)view.findViewById(R.id.detail_cotent);
		detail_cotent.setVisibility(View.INVISIBLE);
		TextView showContent = (TextView)view.findViewById(R.id.detail_content);
		TextView showAge = (TextView)view.findViewById(R.id.detail_age);
		ImageView showAvatar = (ImageView)view.findViewById(R.id.detail_avatar);
		TextView showDistance = (TextView)view.findViewById(R.id.detail_distance);
		TextView showLoginTime = (TextView)view.findViewById(R.id.detail_login_time);
		TextView showName = (TextView)view.findViewById(R.id.detail_name);
		ImageView showSex = (ImageView)view.findViewById(R.id.detail_sex);
		LinearLayout mLinearLayout = (LinearLayout) view.findViewById(R.id.answer_option);
		ImageView showPic = (ImageView)view.findViewById(R.id.detail_pic);
		TextView showTags = (TextView)view.findViewById(R.id.detail_tags);
		ImageView detail_distance_image = (ImageView)view.findViewById(R.id.detail_distance_image);
		// Found on the activity rather than on the overlay, so this makes the real sign text
		// visible.
		TextView editSign = (TextView)findViewById(R.id.editor_sign_show);
		showContent.setVisibility(View.INVISIBLE);
		showAge.setVisibility(View.INVISIBLE);
		showAvatar.setVisibility(View.INVISIBLE);
		showDistance.setVisibility(View.INVISIBLE);
		showLoginTime.setVisibility(View.INVISIBLE);
		showName.setVisibility(View.INVISIBLE);
		showSex.setVisibility(View.INVISIBLE);
		showPic.setVisibility(View.INVISIBLE);
		showTags.setVisibility(View.INVISIBLE);
		detail_distance_image.setVisibility(View.INVISIBLE);
		// 赋值答题内容
		showContent.setText("林夕的这几句歌词，你最喜欢哪一句？");
		String sexResult = um.getCurrentUser().sex;
		// 如果是女性用户，加载女性头像，否则加载男性头像
		if ("1".equals(sexResult)) {
			showAvatar.setImageResource(R.drawable.default_f_130);
		} else {
			showAvatar.setImageResource(R.drawable.default_m_130);
		}
		showName.setText("小编");
		editSign.setVisibility(View.VISIBLE);
		editSign.setText("清新邪恶酱的官方帐号");
		// 赋值图片信息
		LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) showPic
				.getLayoutParams();
		// picWidth and picHeight are still zero unless fillGuideContent has already run.
		layoutparams.width = picWidth;
		layoutparams.height = picHeight;
		showPic.setLayoutParams(layoutparams);
		showTags.setText("用户原创");
		// Option rows in the overlay are added invisible, but the trailing other-answer row is not
		// hidden.
		addOptionItems(mLinearLayout, true);
		LinearLayout layout = (LinearLayout) findViewById(R.id.answer_guide_layer);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		layout.addView(view,layoutParams2);
	}
	
	private void fillGuideContent() {
		contentText.setText("林夕的这几句歌词，你最喜欢哪一句？");
		String sexResult = um.getCurrentUser().sex;
		if ("1".equals(sexResult)) {
			avatarView.setImageResource(R.drawable.systips_f_70);
		} else {
			avatarView.setImageResource(R.drawable.systips_m_70);
		}
		guideNameText.setText("小编");
		signText.setVisibility(View.VISIBLE);
		signText.setText("清新邪恶酱的官方帐号");
		// The scaled sizes take the display density into account, so the ratio matches how the
		// drawable is drawn on this screen.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		picBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.detail_guide_pic);
		int width = picBitmap.getScaledWidth(metrics);
		int height = picBitmap.getScaledHeight(metrics);
		int screenWidth = CommonUtils.getScreenWidth(this);
		// The picture spans the screen width minus the 50dp dimension. Its height keeps the
		// bitmap's aspect ratio using integer division: a 600×400 bitmap with picWidth 900 gives
		// 900*400/600 = 600.
		picWidth = screenWidth - getResources().getDimensionPixelSize(R.dimen.global_px50dp);
		picHeight = picWidth * height / width;
		picView.setImageBitmap(picBitmap);
		LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) picView
				.getLayoutParams();
		layoutparams.width = picWidth;
		layoutparams.height = picHeight;
		picView.setLayoutParams(layoutparams);
		tagsText.setText("用户原创");
		addOptionItems(optionLayout, false);
	}

	/**
	 * Appends one row per option, labelled A, B and so on, with the text passed to
	 * truncateToLength with a limit of 20, then an other-answer row. All rows share one params
	 * object: full width, the 70dp dimension high, 4px bottom margin. isGuide makes the option
	 * rows invisible while keeping their space.
	 */
	private void addOptionItems(LinearLayout mLinearLayout, boolean isGuide) {
		// 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.global_px70dp)));
		params.setMargins(0, 0, 0, 4);
		for (int i = 0; i < optionTexts.length; i++) {
			View myView = inflater.inflate(R.layout.answer_detail_list_items,
					null);
			if (isGuide) {
				myView.setVisibility(View.INVISIBLE);
			}
			TextView itemTitle = (TextView) myView.findViewById(R.id.ItemTitle);
			TextView itemText = (TextView) myView.findViewById(R.id.ItemText);
			itemTitle.setText(letters[i]);
			itemText.setText(AppUtils.truncateToLength(optionTexts[i], 20));
			mLinearLayout.addView(myView, params);
		}
		View otherView = inflater.inflate(
				R.layout.answer_detail_list_other_items, null);
		Button otherBtn = (Button) otherView.findViewById(R.id.other_answer);
		// Tagged with the index after the last option, which is 1 with the single sample option.
		otherBtn.setTag(optionTexts.length);
		mLinearLayout.addView(otherView, params);
	}
	
	/**
	 * Must run before the fill methods, which write to these fields. Fields the guide does not use
	 * (sex, age, distance, login time and the distance icon) are collapsed.
	 */
	private void bindViews() {
		scrollLayout = (PullToRefreshScrollView) findViewById(R.id.mylayout);
		scrollLayout.setMode(PullToRefreshBase.Mode.DISABLED);
		signText = (TextView) findViewById(R.id.editor_sign_show);
		contentText = (TextView) findViewById(R.id.detail_content);
		ageText = (TextView) findViewById(R.id.detail_age);
		avatarView = (ImageView) findViewById(R.id.detail_avatar);
		distanceText = (TextView) findViewById(R.id.detail_distance);
		loginTimeText = (TextView) findViewById(R.id.detail_login_time);
		guideNameText = (TextView) findViewById(R.id.detail_name);
		sexView = (ImageView) findViewById(R.id.detail_sex);
		optionLayout = (LinearLayout) findViewById(R.id.answer_option);
		picView = (ImageView) findViewById(R.id.detail_pic);
		tagsText = (TextView) findViewById(R.id.detail_tags);
		distanceImage = (ImageView) findViewById(R.id.detail_distance_image);
		sexView.setVisibility(View.GONE);
		ageText.setVisibility(View.GONE);
		distanceText.setVisibility(View.GONE);
		loginTimeText.setVisibility(View.GONE);
		distanceImage.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A confirmed single tap is consumed here and never reaches the views. Other events go
		// through normal dispatch.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the exit also runs without animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onEvent(Object source, String event) {
	}

	@Override
	protected void onDestroy() {
		// The decoded guide picture is recycled once the screen is gone.
		if (picBitmap != null && !picBitmap.isRecycled())
			picBitmap.recycle();
		super.onDestroy();
	}
}
