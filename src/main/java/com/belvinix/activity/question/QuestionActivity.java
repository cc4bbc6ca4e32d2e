/*
 * Screen for composing and publishing a question: text of up to 140 characters, one cropped photo
 * or one recorded video, two to five answer options with one marked as the author's, and toggles
 * for sharing platforms. onCreate sets up the ShareSDK platforms, seeds two default answers,
 * builds the views and pre-checks toggles the user has already authorized. submitQuestion
 * validates the form, posts a query string plus the media bytes, and its reply triggers a second
 * request for the answer list. That reply stores share text, image paths and toggle states in
 * default SharedPreferences keyed by the user's uid, then closes the screen. Shared state runs
 * through the answers list, platformBound indexed by platform code, selectedPlatform and a
 * 20-second timeout runnable.
 */
package com.belvinix.activity.question;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.recorder.FFmpegRecorderActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.file.StorageUtils;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.NetworkUtil;
import com.belvinix.util.RegionUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All view clicks arrive through the one onClick switch, and every network reply arrives through
 * onReponse, which routes it by request id to a handler.
 */
public class QuestionActivity extends BaseActivity implements
		View.OnClickListener, ResponseListener {
	private SharedPreferences prefs;
	/**
	 * The question text limit. It feeds the LengthFilter on contentEdit and the
	 * remaining-character counter, which starts at "140字".
	 */
	private final int maxLength = 140;
	private ScrollView scrollView;

	/**
	 * Labels for non-blank answers in the share text. Answers are capped at five, so only the
	 * first five letters can be reached.
	 */
	private final String optionLetters[] = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	private ViewPager bottomPager;
	private PagerAdapter pagerAdapter;
	private ImageView picTabIcon;
	private ImageView optionTabIcon;

	// user config
	private SettingsManager settingsManager;
	private UserConfig userConfig;
	protected Handler resultHandler;
	private String videoPath;
	private ImageView addAnswerButton;
	private LinearLayout answerContainer;
	private String videoImagePath;
	private EditText contentEdit;
	private TextView wordCountView;
	private TextView titleView;
	private ImageButton backButton;
	private ImageButton imageButton;
	private ImageButton saveButton;
	private Button wxCheck, sinaCheck, qqWeiboCheck, renrenCheck, qzoneCheck;
	private Context context;
	private Platform qqPlatform, sinaPlatform, renrenPlatform, qzonePlatform,
			tencentWeiboPlatform, wechatMomentsPlatform;

	/**
	 * Platform code of the most recent share-toggle click. onClick resets it to 0 on every click,
	 * and resultHandler and authHandler read it later, after asynchronous authorization. They
	 * therefore act on whatever code the latest click left here.
	 */
	private int selectedPlatform = 0;
	/**
	 * Takes a photo or picks one from the album. It saves the image under the cached name
	 * "questionImg", which submitQuestion and resultHandler read back.
	 */
	private final PhotoPicker imagePicker = new PhotoPicker();
	private String content = "";
	/**
	 * Set by setPhoto or by a video returned through onNewIntent. submitQuestion refuses to
	 * publish while it is false, and confirmExit uses it to decide whether to ask before leaving.
	 */
	private boolean hasImage = false;
	private Bitmap oldBitmap;
	private Bitmap previousBitmap;
	private int imageWidth;
	private int imageHeight;
	private boolean forceUpgrade;
	/**
	 * Each entry is a two-element list: index 0 holds the answer text and index 1 holds "1" if it
	 * is the author's choice, else "0". addAnswer and the delete handler keep the size between 2
	 * and 5.
	 */
	private final ArrayList<ArrayList<String>> answers = new ArrayList<ArrayList<String>>();
	/**
	 * Targeting values filled in initViews: an age range of "18" to "80" and the user's province.
	 * submitQuestion reads them to build the point JSON.
	 */
	private final HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * The text of the entry flagged "1", found by submitQuestion. Null means no entry is flagged.
	 */
	private String selectedAnswer = null;
	private int index;
	private boolean destroyed;
	private int visibility = 8;
	private String qid;
	/**
	 * Id returned when the question is submitted. onReponse compares it to route the reply to
	 * publishHandler.
	 */
	private Object questionRequestId;
	/**
	 * Id of the latest bind request, compared in onReponse to route the reply to resultHandler
	 * case 2.
	 */
	private Object bindRequestId;
	// 1 QQ, 2 新浪微博, 3 人人网, 4 QQ空间, 5 腾讯微博, 7 微信朋友圈
	private final boolean[] platformBound = new boolean[] { false, false, false,
			false, false, false, false, false, false };
	private int selectedPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_layout);
		this.overridePendingTransition(R.anim.transy_in_anim_down_up, 0);
		context = this;
        // Created on the UI thread in onCreate, so the timeout runnable posted in submitQuestion
        // also runs on that thread and can touch dialogs.
        timeoutHandler = new Handler();
		settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		userConfig = settingsManager.getUserConfig();
		((AgentApplication) getApplication()).setQuestionMode(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Shared editor that onClick uses to write "trueAuthPlatform" when the QQ client is not
		// valid.
		prefsEditor = prefs.edit();
		ShareSDK.initSDK(this);
		qqPlatform = ShareSDK.getPlatform(context, QQ.NAME);
		sinaPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		qzonePlatform = ShareSDK.getPlatform(context, QZone.NAME);
		tencentWeiboPlatform = ShareSDK.getPlatform(context, TencentWeibo.NAME);
		renrenPlatform = ShareSDK.getPlatform(context, Renren.NAME);
		wechatMomentsPlatform=ShareSDK.getPlatform(context, WechatMoments.NAME);

		tencentWeiboPlatform.SSOSetting(true);
		renrenPlatform.SSOSetting(true);
		// initAnswers must run first so the option page has two rows when the pager builds it.
		// checkBoundPlatforms needs the check buttons that initViews looks up, or it would fail on
		// null views.
		initAnswers();
		initViews();
		checkBoundPlatforms();
		AppServices.getInstance(this).getStatManager().report("205118,205119");
		contentEdit.requestFocus();
	}

	/**
	 * Seeds the two default answers. The first is already flagged "1", so a new question already
	 * has an author's choice and meets the two-answer minimum without any edits.
	 */
	private void initAnswers() {
		ArrayList<String> tempAnswer = new ArrayList<String>();
		tempAnswer.add("嗯");
		tempAnswer.add("1");
		answers.add(tempAnswer);
		ArrayList<String> tempAnswer1 = new ArrayList<String>();
		tempAnswer1.add("呸");
		tempAnswer1.add("0");
		answers.add(tempAnswer1);

	}

	/**
	 * Index of the row that requests focus on the next rebuild. -1 means none. selectAnswer and
	 * addAnswer set it.
	 */
	private int focusIndex = -1;

	/**
	 * Rebuilds every answer row from the answers list. Each row captures its own index curr_i, so
	 * listeners point at list positions as they were at this rebuild. That is why each add, select
	 * or delete calls this method again.
	 */
	public void refreshAnswers() {
		if (answers.size() != 0) {
			// The add button stays active only below five answers. For example, at size 5 it shows
			// the disabled image and stops taking clicks.
			if (answers.size() < 5) {
				addAnswerButton
						.setImageResource(R.drawable.button_add_question);
				addAnswerButton.setClickable(true);
			} else {
				addAnswerButton.setImageResource(R.drawable.tw3_disable);
				addAnswerButton.setClickable(false);
			}

			// Clears the old rows first; otherwise each rebuild would append a duplicate set.
			answerContainer.removeAllViews();

			for (int i = 0; i < answers.size(); i++) {
				final String inAnswer = answers.get(i).get(0);
				final String inMy = answers.get(i).get(1);
				final int curr_i = i;
				View answerView = LayoutInflater.from(this).inflate(
						R.layout.question_answer_new_tpl, null);
				ImageButton chButton = (ImageButton) answerView
						.findViewById(R.id.answer_choice);
				EditText nameView = (EditText) answerView
						.findViewById(R.id.answer_name_content);
				if (i == focusIndex)
					nameView.requestFocus();
				// The text is set before the TextWatcher is attached, so rebuilding a row does not
				// write back into answers.
				nameView.setText(answers.get(i).get(0));
				if (nameView.getText().length() > 0) {
					nameView.setSelection(nameView.length());
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				if (i > 0) {
					lp.setMargins(0, 5, 0, 0);
				}
				// Only the entry flagged "1" shows the check image. The others get a null
				// drawable, so the choice always matches the model.
				if ("1".equals(inMy)) {
					chButton.setImageDrawable(getResources().getDrawable(
							R.drawable.tw2));
				} else {
					chButton.setImageDrawable(null);
				}
				answerView.setLayoutParams(lp);
				answerContainer.addView(answerView);
				chButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectAnswer(inAnswer, curr_i);
					}
				});

				nameView.setTag(Integer.valueOf(curr_i));
				// Each answer is limited to 20 characters.
				nameView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						20) });
				nameView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Writes every edit straight into the model. submitQuestion and the share
						// text therefore read answers rather than the views.
						answers.get(curr_i).set(0, s.toString());

					}
				});
				nameView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Receives the confirm dialog's result; message 1 is taken as
						// confirmation. A question can never drop below two answers: with exactly
						// two left, the delete is refused with a toast.
						Handler delHandler = new Handler() {
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case 1:
									if (answers.size() == 2) {
										AppUtils.showToast(context, "最少需要两个答案");
									} else {
										answers.remove(curr_i);
										refreshAnswers();
									}
									break;
								}
							}
						};

						AppUtils.showConfirmDialog(context, "确定删除该答案？", 2, delHandler);
						// Returns false so the long click is not consumed and the EditText still
						// gets its default long-press handling.
						return false;
					}
				});
			}
		}
	}

	/**
	 * Clears every other flag so exactly one entry holds "1". For example, with three answers and
	 * index 1 the flags become "0","1","0". The row is then focused and the list is rebuilt.
	 */
	private void selectAnswer(String inAnswer, int index) {
		for (int j = 0; j < answers.size(); j++) {
			if (j == index) {
				answers.get(j).set(1, "1");
			} else {
				answers.get(j).set(1, "0");
			}
		}
		focusIndex = index;
		refreshAnswers();
	}

	/**
	 * Called by the pager adapter for page 1. It binds answerContainer and addAnswerButton, which
	 * refreshAnswers and addAnswer depend on, so those fields stay null until this page is
	 * instantiated.
	 */
	public View createOptionPage() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_question_layout_optionpage, null);

		answerContainer = (LinearLayout) view
				.findViewById(R.id.qa_choice_first_contentbox);
		addAnswerButton = (ImageView) view
				.findViewById(R.id.qa_choice_first_button);
		addAnswerButton.setOnClickListener(this);
		refreshAnswers();

		return view;
	}

	// addAnswer
	public void addAnswer() {
		if (answers.size() < 5) {
			addAnswerButton.setImageResource(R.drawable.button_add_question);
			addAnswerButton.setClickable(true);
			ArrayList<String> tempResult = new ArrayList<String>();
			tempResult.add("");
			tempResult.add("0");
			focusIndex = answers.size();
			answers.add(tempResult);
			refreshAnswers();
		} else {
			addAnswerButton.setImageResource(R.drawable.tw3_disable);
			addAnswerButton.setClickable(false);
		}
	}

	/**
	 * Page 0 of the bottom pager. Its camera, album and video labels are handled in onClick.
	 */
	public View createPicPage() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_question_layout_picpage, null);
		TextView cameraTextView,ablumTextView,videoTextView;
		cameraTextView = (TextView) view
				.findViewById(R.id.question_viewpager_camera);
		cameraTextView.setOnClickListener(this);
		ablumTextView = (TextView) view
				.findViewById(R.id.question_viewpager_ablum);
		ablumTextView.setOnClickListener(this);
		videoTextView = (TextView) view
				.findViewById(R.id.question_viewpager_video);
		videoTextView.setOnClickListener(this);
		return view;
	}

	/**
	 * 初始化UI界面
	 */
	public void initViews() {
		bottomPager = (ViewPager) findViewById(R.id.question_new_bottom_viewpager);
		pagerAdapter = new QuestionPagerAdapter();
		bottomPager.setAdapter(pagerAdapter);
		bottomPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page 0 holds the media choices, so the keyboard is hidden there. The tab icons
				// follow the page either way.
				if (position == 0) {
					AppUtils.hideKeyboard(QuestionActivity.this, contentEdit);
					optionTabIcon.setSelected(false);
					picTabIcon.setSelected(true);
				} else {
					optionTabIcon.setSelected(true);
					picTabIcon.setSelected(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		picTabIcon = (ImageView) findViewById(R.id.question_new_bottom_pic);
		optionTabIcon = (ImageView) findViewById(R.id.question_new_bottom_option);
		picTabIcon.setOnClickListener(this);
		optionTabIcon.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.question_scroll);
		// Tapping the scroll area hides the bottom pager when the finger lifts. Returning false
		// lets the ScrollView keep scrolling normally.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (bottomPager.getVisibility() == View.VISIBLE) {
						bottomPager.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		contentEdit = (EditText) findViewById(R.id.question_textarea);
		contentEdit.setOnClickListener(this);
		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the text area, the ScrollView is asked not to
				// intercept, so drags scroll the EditText's own text. On up or cancel the parent
				// may intercept again.
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
					scrollView.requestDisallowInterceptTouchEvent(false);
				else
					scrollView.requestDisallowInterceptTouchEvent(true);
				if (bottomPager.getVisibility() == View.VISIBLE) {
					bottomPager.setVisibility(View.GONE);
				}
				return false;
			}
		});
		wordCountView = (TextView) findViewById(R.id.question_content_numshow);

		saveButton = (ImageButton) findViewById(R.id.header_btn_right2);
		backButton = (ImageButton) findViewById(R.id.header_btn_left);
		// Looks up the province index and name from the current user's liveLocation. The raw
		// location is stored as "pId", and that value goes into the point JSON.
		final int pId = RegionUtils
				.getProvinceIndex(this, um.getCurrentUser().liveLocation);
		String pName = RegionUtils.getProvinceName(this, pId);
		params.put("startAge", "18");
		params.put("endAge", "80");
		params.put("pName", pName);
		params.put("pId", um.getCurrentUser().liveLocation);
		sinaCheck = (Button) findViewById(R.id.btn_share_check_sina);
		qzoneCheck = (Button) findViewById(R.id.btn_share_check_qzone);
		qqWeiboCheck = (Button) findViewById(R.id.btn_share_check_qweibo);
		renrenCheck = (Button) findViewById(R.id.btn_share_check_renren);
		wxCheck=(Button) findViewById(R.id.btn_share_check_wx);
		titleView = (TextView) findViewById(R.id.header_text_center);
		imageButton = (ImageButton) findViewById(R.id.btn_question_img);
		imageButton.setOnClickListener(this);
		// The thumbnail button stays hidden until setPhoto or onNewIntent supplies media.
		imageButton.setVisibility(View.GONE);
		// Hides toggles for platforms not enabled in grantedFlags before any listeners or checked
		// states are applied.
		hidePlatformButtons();
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		sinaCheck.setOnClickListener(this);
		qzoneCheck.setOnClickListener(this);
		qqWeiboCheck.setOnClickListener(this);
		renrenCheck.setOnClickListener(this);
		wxCheck.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		titleView.setText(getResources().getString(
				R.string.publish_new_question));
		saveButton.setImageResource(R.drawable.button_globaltop_ok);
		saveButton.setVisibility(View.VISIBLE);
		wordCountView.setText(String.valueOf(maxLength) + "字");
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		// Keeps the remaining-character counter in sync. For example, after 130 characters it
		// shows "10字".
		contentEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence lastText;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				lastText = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = maxLength - s.length();
				wordCountView.setText(String.valueOf(number) + "字");
				selectionStart = contentEdit.getSelectionStart();
				selectionEnd = contentEdit.getSelectionEnd();
				// If the text before this change exceeded maxLength, this branch deletes the
				// character just before the cursor and puts the cursor back where it was.
				if (lastText.length() > maxLength) {
					AppUtils.showToast(context, "不能输入更多文字了");
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					contentEdit.setText(s);
					contentEdit.setSelection(tempSelection);
				}
			}
		});
		// The file name set here is the same cached name that submitQuestion opens and
		// resultHandler decodes.
		imagePicker.init(this);
		imagePicker.setFileName("questionImg");

	}

	/**
	 * Pre-checks toggles for platforms the current user has authorized that are also enabled in
	 * grantedFlags. Codes 1 and 4 also require a valid QQ platform. Code 7 depends only on the
	 * SDK's validity and its flag, not on isAuth.
	 */
	public void checkBoundPlatforms() {
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 1)
				&& qqPlatform.isValid()
				&& ActivityConstants.grantedFlags[1]) {
			setPlatformChecked(1, true);
		}
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 4)
				&& qqPlatform.isValid()
				&& ActivityConstants.grantedFlags[4]) {
			setPlatformChecked(4, true);
		}
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 2)
				&& ActivityConstants.grantedFlags[2]) {
			setPlatformChecked(2, true);
		}
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 3)
				&& ActivityConstants.grantedFlags[3]) {
			setPlatformChecked(3, true);
		}
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 5)
				&& ActivityConstants.grantedFlags[5]) {
			setPlatformChecked(5, true);
		}
		if(wechatMomentsPlatform.isValid()&&ActivityConstants.grantedFlags[7])
		{
			setPlatformChecked(7, true);
		}
	
	}

	/**
	 * Handles clicks in two stages. The switch acts on the view and, for share toggles, sets
	 * selectedPlatform; the tail then flips or binds that platform. Resetting to 0 first keeps
	 * every non-toggle click out of the tail.
	 */
	@Override
	public void onClick(View v) {
		selectedPlatform = 0;
		switch (v.getId()) {

		case R.id.question_new_bottom_option:
			bottomPager.setVisibility(View.VISIBLE);
			bottomPager.setCurrentItem(1);
			optionTabIcon.setSelected(true);
			picTabIcon.setSelected(false);
			break;
		// The pic tab falls through to the thumbnail button's case, so both open the media page
		// with the keyboard hidden.
		case R.id.question_new_bottom_pic:

		case R.id.btn_question_img:			
			AppUtils.hideKeyboard(this, contentEdit);
			bottomPager.setVisibility(View.VISIBLE);
			bottomPager.setCurrentItem(0);
			optionTabIcon.setSelected(false);
			picTabIcon.setSelected(true);
			break;
		case R.id.question_textarea:
			if (bottomPager.getVisibility() == View.VISIBLE) {
				bottomPager.setVisibility(View.GONE);
			}
			break;
		case R.id.qa_choice_first_button:
			addAnswer();
			break;
		case R.id.btn_share_check_wx:
			selectedPlatform = 7;
			break;
		// Both QQ toggles map to code 1 when the QQ platform is valid. Otherwise the code records
		// "trueAuthPlatform" as 1 and uses code 4.
		case R.id.btn_share_check_qq:
		case R.id.btn_share_check_qzone:
			if (qqPlatform.isValid()) {
				selectedPlatform = 1;
			} else {
				prefsEditor.putInt("trueAuthPlatform", 1);
				prefsEditor.commit();
				selectedPlatform = 4;
			}
			break;
		case R.id.btn_share_check_sina:
			selectedPlatform = 2;
			break;
		case R.id.btn_share_check_renren:
			selectedPlatform = 3;
			break;
		case R.id.btn_share_check_qweibo:
			selectedPlatform = 5;
			break;
		case R.id.question_viewpager_camera:
			// Capture is refused when StorageUtils reports less than 1 unit of free space.
			if (StorageUtils.getAvailableSpace() < 1) {
				AppUtils.showToast(context, "没有足够的空间");
				break;
			} else {
				MobclickAgent.onEvent(context, "question_upload_pic_camara");
				imagePicker.takePhoto();
			}
			break;
		case R.id.question_viewpager_ablum:
			if (StorageUtils.getAvailableSpace() < 1) {
				AppUtils.showToast(context, "没有足够的空间");
				break;
			} else {
				MobclickAgent.onEvent(context, "question_upload_pic_album");
				imagePicker.pickPhoto();
			}
			break;
		case R.id.question_viewpager_video:
			// Video recording requires SDK 14 or later. The recorder starts without a result
			// request, and the recorded video comes back through onNewIntent.
			if(Build.VERSION.SDK_INT<14)
			{
				AppUtils.showToast(context, "暂时不支持该机型");
				break;
			}
			else if (StorageUtils.getAvailableSpace() < 1) {
				AppUtils.showToast(context, "没有足够的空间");
				break;
			} else {
				MobclickAgent.onEvent(context, "question_upload_video_camera");
				Intent intent = new Intent(context, FFmpegRecorderActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.header_btn_left:
			MobclickAgent.onEvent(context, "question_back");
			confirmExit();
			break;
		case R.id.header_btn_right2:
			MobclickAgent.onEvent(context, "question_save");
			submitQuestion();

			break;
		}
		// For codes 1 to 5, an authorized platform is toggled: an active toggle turns off, and an
		// inactive one turns on only if its grantedFlags entry is set. A QQ code without a valid
		// client gets a toast. Anything else opens a bind prompt titled from allPf, indexed by
		// code; for example, code 2 gives "未绑定新浪微博". Confirming the prompt reaches authHandler.
		if (selectedPlatform > 0 && selectedPlatform < 6) {
			MobclickAgent.onEvent(context, "question_binging_account");
			if (AppUtils.isAuth(context, um.getCurrentUser().uid,
					selectedPlatform)
					&& (selectedPlatform != 1 && selectedPlatform != 4 || qqPlatform
							.isValid())) {
				if (platformBound[selectedPlatform]) {
					setPlatformChecked(selectedPlatform, false);
				} else if (ActivityConstants.grantedFlags[selectedPlatform]) {
					setPlatformChecked(selectedPlatform, true);
				}
			} else if ((selectedPlatform == 1 || selectedPlatform == 4)
					&& !qqPlatform.isValid()) {
				AppUtils.showToast(context, "未安装QQ客户端，不能分享该平台");
			} else {
				String[] allPf={"", "腾讯QQ", "新浪微博", "人人网", "腾讯空间","腾讯微博" };
				AppUtils.showTitledDialog(
						this,
						"未绑定"
								+ allPf[selectedPlatform], "现在就去绑定，与好友一起互动吧",
						 2, authHandler);
			}
		}
		else if(selectedPlatform==7)//weixin
		{
			MobclickAgent.onEvent(context, "question_binging_account");
			if (platformBound[selectedPlatform]) {
				setPlatformChecked(selectedPlatform, false);
			} else if (ActivityConstants.grantedFlags[selectedPlatform]) {
				setPlatformChecked(selectedPlatform, true);
			}
		}
	}

	/**
	 * Codes 1 and 4 share qzoneCheck but keep separate platformBound entries; turning it off
	 * clears both. Codes outside 1 to 5 and 7 are ignored.
	 */
	public void setPlatformChecked(int selpf, boolean isLight) {
		switch (selpf) {
		case 1:
		case 4:
			if (!isLight) {
				// The toggle shows off, so neither code stays on.
				platformBound[1] = platformBound[4] = false;
				qzoneCheck.setSelected(false);
			} else {
				platformBound[selpf] = true;
				qzoneCheck.setSelected(true);
			}
			break;
		case 2:
			if (!isLight) {
				platformBound[selpf] = false;
				sinaCheck.setSelected(false);
			} else {
				platformBound[selpf] = true;
				sinaCheck.setSelected(true);
			}
			break;
		case 3:
			if (!isLight) {
				platformBound[selpf] = false;
				renrenCheck.setSelected(false);
			} else {
				platformBound[selpf] = true;
				renrenCheck.setSelected(true);
			}
			break;
		case 5:
			if (!isLight) {
				platformBound[selpf] = false;
				qqWeiboCheck.setSelected(false);
			} else {
				platformBound[selpf] = true;
				qqWeiboCheck.setSelected(true);
			}
			break;
		case 7:
			if (!isLight) {
				platformBound[selpf] = false;
				wxCheck.setSelected(false);
			} else {
				platformBound[selpf] = true;
				wxCheck.setSelected(true);
			}
			break;
		}
	}

	/**
	 * Checks run in order and only the first failure is shown: network, blank text, fewer than 2
	 * characters, no media, no flagged answer, then a flagged answer with empty text. The length
	 * check counts the untrimmed string.
	 */
	public void submitQuestion() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			AppUtils.showDeviceOfflineTip(this);
			return;
		}
		selectedAnswer = null;
		String error_msg = null;
		for (int j = 0; j < answers.size(); j++) {
			if ("1".equals(answers.get(j).get(1))) {
				selectedAnswer = answers.get(j).get(0);
				break;
			}
		}
		content = contentEdit.getText().toString();

		if ("".equals(content.trim())) {
			MobclickAgent.onEvent(context, "question_describe");
			error_msg = "请输入问题描述噢，亲";
			contentEdit.requestFocus();
		} else if (content.length() < 2) {
			MobclickAgent.onEvent(context, "question_words_less");
			error_msg = "问题描述不能少于2个字噢，亲";
			contentEdit.requestFocus();
		} else if (!hasImage) {
			MobclickAgent.onEvent(context, "question_no_pic");
			error_msg = "请上传问题图片或视频噢，亲";
		} else if (selectedAnswer == null) {
			MobclickAgent.onEvent(context, "question_set_selected");
			error_msg = "问题还未设置您的答案呢，亲";
		} else if ("".equals(selectedAnswer)) { // 未填写选项内容
			MobclickAgent.onEvent(context, "question_set_default_answer");
			error_msg = "请输入您的答案呢，亲";
		}
		if (error_msg == null) {
			// Blank answers are left out of options. my_option is the flagged entry's index in
			// answers plus one; for example, answers A, B (flagged), C give options ["A","B","C"]
			// and my_option 2.
			int my_option = 1;
			JSONArray myOptions = new JSONArray();
			int length = answers.size();
			for (int i = 0; i < length; i++) {
				String tempAnswer = answers.get(i).get(0);
				if (tempAnswer != null && !tempAnswer.trim().equals("")) {
					if ("1".equals(answers.get(i).get(1))) {
						my_option = i + 1;
					}
					myOptions.put(tempAnswer);
				}
			}
			// Even with a flagged answer, at least two non-blank answers are needed; otherwise the
			// toast is shown and nothing is sent.
			if (myOptions.length() < 2) {
				MobclickAgent.onEvent(context, "question_answer_less");
				error_msg = "请至少填写两个答案";
				AppUtils.showToast(context, error_msg);
			} else {
				// is_private is false here, so the query always carries "&is_private=0".
				Boolean is_private = false;
				JSONObject point = new JSONObject();
				JSONArray point_age = new JSONArray();
				try {
					point_age.put(params.get("startAge"));
					point_age.put(params.get("endAge"));
					point.put("age", point_age);
					point.put("location", params.get("pId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The typed content and options are percent-encoded and the other fields joined as
				// they are, for example
				// "mod=question&func=ask&content=hello&options=%5B%22A%22%2C%22B%22%5D&my_option=1&is_private=0&point={"age":["18","80"],"location":"<province>"}".
				final StringBuilder sb = new StringBuilder();
				sb.append("mod=question&func=ask");
				sb.append("&content=");
				sb.append(Uri.encode(content));
				sb.append("&options=");
				sb.append(Uri.encode(myOptions.toString()));
				sb.append("&my_option=");
				sb.append(my_option);
				sb.append("&is_private=");
				sb.append(is_private ? "1" : "0");
				sb.append("&point=");
				sb.append(point.toString());
				InputStream ism = null;
				// A cropped photo (source 3) is read fully into memory from the cached
				// "questionImg" and its stream is closed before wrapping. Any other source adds
				// "&flag=4" and reads the file at videoPath. A failed read or a missing file
				// returns before the dialog is shown.
				if (imageSource == 3) {// 图片
					ism = AppServices.getInstance(context).getFileManager()
							.openStream("questionImg", null, null);
					byte[] data = null;
					try {
						data = CommonUtils.readBytes(ism);
					} catch (Exception e) {
						AppUtils.showToast(context, "图片上传失败");
						return;
					} finally {
						CommonUtils.closeQuietly(ism);
					}
					ism = new ByteArrayInputStream(data);
				} else {
					sb.append("&flag=4");
					File videoFile = new File(videoPath);
					if (videoFile != null && videoFile.exists()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(videoFile);
							byte[] data = CommonUtils.readBytes(fis);
							ism = new ByteArrayInputStream(data);
						} catch (FileNotFoundException e) {
							ism = fis;
							e.printStackTrace();
						} catch (IOException e) {
							ism = fis;
							e.printStackTrace();
						} finally {
							CommonUtils.closeQuietly(fis);
						}
					} else {
						AppUtils.showToast(context, "视频文件不存在");
						return;
					}
				}
				// Shows the progress dialog and arms a 20000 ms timeout that dismisses it with a
				// network toast. publishHandler removes the timeout on a successful reply, and
				// onDestroy removes it too.
				showDialog(0);
                timeoutRunnable=new Runnable(){
                	public void run(){
                			dismissMyDialog(0);
        					AppUtils.showToast(context, "网络环境不太好噢");
                		}
                	};
               timeoutHandler.postDelayed(timeoutRunnable, 20000);
				// Touching outside the dialog does nothing. Cancelling it, by back or by
				// publishHandler after a failed reply, finishes the activity.
				if (loadData != null) {
					loadData.setCanceledOnTouchOutside(false);
					loadData.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                          finish();
						}
					});
				}
					// Sends the query with the media stream under the part name "photo". The
					// returned id is kept so onReponse can route the reply to publishHandler.
					questionRequestId = hs.request(QuestionActivity.this,
							new String[] { "cmiajax/?", sb.toString(), "photo" },
							ism, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		
			}
		} else {
			AppUtils.showToast(context, error_msg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 500 only shows the image-too-small toast and skips the normal handling
		// below, including the super call.
		if (resultCode == 500) {
			AppUtils.showToast(this, "图片太小，请重新选择图片");
			contentEdit.requestFocus();
		} else if (resultCode != RESULT_CANCELED) {
			// The picker's result is a file that is sent to ClipPhoto. ClipPhoto's own result,
			// request code 3, carries the cropped path in "path", which is decoded and passed to
			// setPhoto.
			File file = imagePicker.handleResult(requestCode, resultCode, data);
			if (file != null) {
				openClipPhoto(file.getAbsolutePath());
			}
			if (requestCode == 3) {// 3为裁剪后的图片
				if (data == null)
					return;
				String pathName = data.getStringExtra("path");
				Bitmap photo = BitmapFactory.decodeFile(pathName);
				imageSource = 3;
				setPhoto(photo);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 3 after a cropped photo and 4 after a recorded video. It starts at 4, and submitQuestion
	 * treats every value other than 3 as video.
	 */
	private int imageSource = 4;

	/**
	 * Refuses null bitmaps and any side under 300 px. It scales to 150×150 and then to the
	 * button's dimension sizes for the thumbnail; the 150×150 copy is kept in oldBitmap for
	 * instance state.
	 */
	public void setPhoto(Bitmap bm) {
		if (bm == null) {
			AppUtils.showToast(this, "未能选取图片");
			return;
		}
		if (!isImageBigEnough(bm)) {
			AppUtils.showToast(this, "请选择尺寸大于300*300像素的照片");
			return;
		}
		Bitmap bitmap = CommonUtils.scaleBitmap(bm, 150, 150);
		bitmap = CommonUtils.toRoundCorner(bitmap, 0.0F);
		int width = getResources().getDimensionPixelSize(
				com.belvinix.R.dimen.global_px111dp);
		int height = getResources().getDimensionPixelSize(
				com.belvinix.R.dimen.global_px87dp);
		Bitmap newBm = CommonUtils.scaleBitmap(bitmap, width, height);
		imageButton.setImageBitmap(newBm);
		imageButton.setBackgroundResource(R.drawable.camera_img_bg);
		imageButton.setVisibility(View.VISIBLE);
		oldBitmap = bitmap;
		hasImage = true;
	}

	protected boolean isImageBigEnough(Bitmap bmp) {
		if (bmp.getWidth() < 300 || bmp.getHeight() < 300) {
			return false;
		}
		return true;
	}

	/**
	 * Starts ClipPhoto with size limits of 300 to 1024 on each side and dragging turned off.
	 * Request code 3 must match the check in onActivityResult.
	 */
	public void openClipPhoto(String path) {
		Intent intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 300);
		intent.putExtra("minHeight", 300);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("drag", false);
		startActivityForResult(intent, 3);
	}

	public void showPublishSuccess() {
		AppUtils.showToast(context, "发布成功");
		finish();
	}

	/**
	 * Reads back the keys written in onSaveInstanceState. The form text, answers and media flags
	 * are not among them.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		oldBitmap = (Bitmap) savedInstanceState.getParcelable("bm");
		previousBitmap = (Bitmap) savedInstanceState.getParcelable("oldbm");
		imageWidth = savedInstanceState.getInt("mWidth");
		imageHeight = savedInstanceState.getInt("mHeight");
		index = savedInstanceState.getInt("mIndex");
		forceUpgrade = savedInstanceState.getBoolean("forceUpgrade");
		destroyed = savedInstanceState.getBoolean("isDestroy");
		visibility = savedInstanceState.getInt("visibility");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("bm", oldBitmap);
		outState.putParcelable("oldbm", previousBitmap);
		outState.putInt("mWidth", imageWidth);
		outState.putInt("mHeight", imageHeight);
		outState.putInt("mIndex", index);
		outState.putBoolean("forceUpgrade", forceUpgrade);
		outState.putBoolean("isDestroy", destroyed);
		outState.putInt("visibility", visibility);
	}

	/**
	 * Sends the current user's stored token for a platform to the server. expires_in is the stored
	 * expiry in seconds minus the current time in seconds; for example, an expiry 3600 s ahead
	 * gives "3600". Code 4 reads the QQ fields and is sent as openid_type 1. A code outside the
	 * cases, or an empty openid or token, sends nothing. A stored expiry that is not numeric makes
	 * Long.valueOf throw.
	 */
	protected void bindPlatform(int platform) {
		String openid = "";
		String access_token = "";
		String expires_in = "";
		long currTime = System.currentTimeMillis() / 1000;
		UserInfo openUserInfo = oum.getUser(um
				.getCurrentUser().uid);
		switch (platform) {
		case 1: // qq平台
		case 4:
			openid = openUserInfo.qqOpenid;
			access_token = openUserInfo.qqToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.qqExpiresTime)
					.longValue()
					- currTime);
			break;
		case 2: // 微博
			openid = openUserInfo.sinaOpenid;
			access_token = openUserInfo.sinaToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.sinaExpiresTime)
					.longValue()
					- currTime);
			break;
		case 3: // 人人
			openid = openUserInfo.renrenOpenid;
			access_token = openUserInfo.renrenToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.renrenExpiresTime)
					.longValue()
					- currTime);
			break;
		case 5: // 腾讯微博
			openid = openUserInfo.tencentWeiboOpenid;
			access_token = openUserInfo.tencentWeiboToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.tencentWeiboExpiresTime)
					.longValue()
					- currTime);
			break;
		}
		if (!CommonUtils.isEmpty(openid)
				&& !CommonUtils.isEmpty(access_token)) {
			int bindPf = platform;
			if (platform == 4) {
				bindPf = 1;
			}
			bindRequestId = hs
					.request(this,
							new String[] {
									"cmiajax/?",
									"mod=profile&func=add_openid&replace=true"
											+ "&access_token="
											+ access_token
											+ "&openid_type="
											+ bindPf
											+ "&openid="
											+ openid
											+ "&refresh_token="
											+ access_token
											+ "&expires_in="
											+ expires_in }, null,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
	}

	/**
	 * Reads the whole body into a string, then matches the id against the three stored request
	 * ids. A matched request is removed and its body is posted as a message, so parsing and UI
	 * work happen on the handler's thread.
	 */
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		if (id.equals(questionRequestId)) {
			hs.removeRequest(id);
			Message msg = publishHandler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			publishHandler.sendMessage(msg);
		}
		if (id.equals(bindRequestId)) {
			hs.removeRequest(id);
			Message msg = resultHandler.obtainMessage();
			msg.what = 2;
			msg.obj = str;
			resultHandler.sendMessage(msg);
		}
		if (id.equals(answerRequestId)) {
			hs.removeRequest(id);
			Message msg = resultHandler.obtainMessage();
			msg.what = 5;
			msg.obj = str;
			resultHandler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object arg0, InputStream arg1)
			throws IOException {
	}

	/**
	 * Two pages: 0 is the media page and 1 is the answer options. Each page is built when the
	 * pager first asks for it.
	 */
	class QuestionPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			if (position == 0) {
				view = createPicPage();
			} else {
				view = createOptionPage();
			}
			container.addView(view);
			return view;
		}
	}

	/**
	 * Calls super.finish first, then hides the keyboard and plays the slide-down exit animation.
	 * contentEdit is checked for null because finish can run before initViews.
	 */
	@Override
	public void finish() {
		super.finish();
		if (contentEdit != null)
			AppUtils.hideKeyboard(this, contentEdit);
		this.overridePendingTransition(0, R.anim.transy_out_anim_up_down);
	}

	/**
	 * Leaves at once only when the text is exactly empty and no media is attached; whitespace
	 * counts as content. Otherwise a confirm dialog asks first, and message 1 finishes the
	 * activity.
	 */
	private void confirmExit() {
		String content = contentEdit.getText().toString();
		if ("".equals(content) && !hasImage) {
			// Calls super directly because this class's onBackPressed calls confirmExit again.
			super.onBackPressed();
			return;
		}else{
			AppUtils.showConfirmDialog(this,"亲，人家不喜欢半途而废的人噢，确定要退出本次提问吗？",2,new Handler(){
				public void dispatchMessage(Message msg)
				{
					if(msg.what==1){
						finish();
				    }
				} 
				} );
		}
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * Handles the publish reply. retcode "1" reports stats, takes the question id from "data",
	 * requests its answer list and disarms the timeout. Any other retcode shows a toast and
	 * cancels the dialog, which finishes the activity through its cancel listener. With no retcode
	 * nothing happens, and the timeout stays armed.
	 */
	protected Handler publishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = msg.obj.toString();
			switch (msg.what) {
			case 1:
				try {
					Log.i("dali-test",str);
					JSONObject mydata = new JSONObject(str);

					if (mydata.has("retcode")) {
						if ("1".equals(mydata.optString("retcode"))) {
							AppServices.getInstance(context)
									.getStatManager()
									.report("102700,102600");
							qid = mydata.optString("data");
							requestAnswer(qid);
							if (timeoutRunnable!=null)
							{
								timeoutHandler.removeCallbacks(timeoutRunnable);
								timeoutRunnable= null;
							}
						} else {
							AppUtils.showToast(context, "图片上传失败");
							if (loadData != null) {
								loadData.cancel();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dismissDialog(0);
					AppUtils.showToast(context, "发布提问异常，请稍后再试！");

				}
				break;
			}
		}
	};

	private Object answerRequestId;
	protected int status = 0;

	/**
	 * Asks for the published question's data. onReponse routes the reply to resultHandler case 5,
	 * which finishes publishing.
	 */
	private void requestAnswer(String qid) {
		answerRequestId = hs.request(QuestionActivity.this,
				new String[] { "cmiajax/?", "mod=question&func=answer&qid=" + qid }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private String shareContent;
	private String shareImageUrl;
	private SharedPreferences.Editor prefsEditor;

	{
		resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					setPlatformChecked(selectedPlatform, true);
					break;
				// A bind reply whose "data" is true checks the selected platform's toggle. A false
				// value or a parse error clears that platform's stored user info and shows an
				// error.
				case 2:
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						boolean bindResult = jsonObject.optBoolean("data");
						if (bindResult) {
							setPlatformChecked(selectedPlatform, true);
						} else {
							AppUtils.clearPlatformUserInfo(context,
									selectedPlatform);
							AppUtils.showToast(context, getResources()
									.getString(R.string.open_bind_error));
						}
					} catch (Exception e) {
						AppUtils.clearPlatformUserInfo(context,
								selectedPlatform);
						AppUtils.showToast(context,
								getResources().getString(
										R.string.bind_error));
					}
					break;
				// Looks for the entry whose "qid" matches the published id. For that entry it
				// builds the share text and stores it per user, then closes the screen. If no
				// entry matches, the screen stays open.
				case 5:
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						String retcode = json.optString("retcode");
						if ("1".equals(retcode)) {
							JSONArray array = json.optJSONArray("data");
							for (int m = 0; m < array.length(); m++) {
								JSONObject jsonObject = array.getJSONObject(m);
								String currQid = jsonObject.optString("qid");
								if (currQid.equals(qid)) {
									shareImageUrl = jsonObject
											.optString("pic_small");

									SharedPreferences.Editor editor_default = PreferenceManager
											.getDefaultSharedPreferences(context)
											.edit();
									String myUid = QuestionActivity.this.um.getCurrentUser().uid;
									String share_content_key = "shareContent_" + myUid;
									String share_imgPath_key = "shareImgPath_" + myUid;
									String share_imgUrl_key = "shareImgUrl" + myUid;
									String share_rrimagePath_key = "shareRrImgPath" + myUid;
									String share_questionid_key = "shareQid_" + myUid;
									String allAnswers = "";
									// The letter index i advances only for non-blank answers. For
									// example, "Yes", "", "No" give "A、Yes;B、No;".
									for (int i = 0, j = 0; j < answers.size(); j++) {
										String tempAnswer = answers.get(j)
												.get(0);
										if (tempAnswer != null
												&& !tempAnswer.trim().equals("")) {
											allAnswers += optionLetters[i++]
													+ "、";
											allAnswers += answers.get(j).get(0)
													+ ";";
										}

									}

									// Uses the cached photo, or the video's thumbnail path when
									// the source is 4. That image is decoded and written again as
									// JPEG at quality 100 to the same path plus ".jpg". Any error
									// during the write is caught, so publishing still completes.
									String imagePath = fs.getCachedFile(
											"questionImg", null);
									if (imageSource == 4) {
										imagePath = videoImagePath;
									}
									Bitmap loadedImage = BitmapFactory
											.decodeFile(imagePath);
									String shareImagePath = imagePath + ".jpg";
									FileOutputStream fos = null;
									try {
									  File file = new File(shareImagePath);
									  file.createNewFile();
									  fos = new FileOutputStream(file);
									  loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									  fos.flush();
									  fos.close();
									} catch (Exception e) {
									} finally {
									  CommonUtils.closeQuietly(fos);
									}
									shareContent = getString(
											R.string.default_share_question,
											content, allAnswers, qid);

									// Every key is suffixed with the user's uid, but some keys
									// have an underscore before it and some do not; readers must
									// use exactly these spellings.
									editor_default.putString(
											share_content_key, shareContent);
									editor_default.putString(
											share_imgPath_key, imagePath);
									editor_default.putString(share_imgUrl_key,
											shareImageUrl);
									editor_default.putString(
											share_rrimagePath_key, shareImagePath);
									editor_default.putString(
											share_questionid_key, qid);
									// Stores toggle states for codes 0 to 5 and 7 only, so indexes
									// 6 and 8 of platformBound are never written.
									editor_default.putBoolean(
											"sharePf0_"+myUid, platformBound[0]);
									editor_default.putBoolean(
											"sharePf1_"+myUid, platformBound[1]);
									editor_default.putBoolean(
											"sharePf2_"+myUid, platformBound[2]);
									editor_default.putBoolean(
											"sharePf3_"+myUid, platformBound[3]);
									editor_default.putBoolean(
											"sharePf4_"+myUid, platformBound[4]);
									editor_default.putBoolean(
											"sharePf5_"+myUid, platformBound[5]);
									editor_default.putBoolean(
											"sharePf7_"+myUid, platformBound[7]);	
									editor_default.commit();
								
										// Shows the success toast and finishes. The break ends the
										// search once the matching question is found.
										showPublishSuccess();
										break;
								}
							}
					    }
					} catch (Exception e) {
                         e.printStackTrace();
					}
                 
					break;
				}
			}
		};
	}

	/**
	 * Runs when the bind prompt from onClick is confirmed (message 1) and starts SDK authorization
	 * for selectedPlatform. Both QQ codes authorize through the QZone platform. On success, the
	 * token data is copied into the user's stored info, created if none exists, with expiry
	 * converted from milliseconds to seconds. bindPlatform then sends it to the server. Errors
	 * clear the stored info.
	 */
	protected Handler authHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (selectedPlatform == 1 || selectedPlatform == 4) {
					qzonePlatform.setPlatformActionListener(new PlatformActionListener() {
						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 4);
							AppUtils.showToast(context,
									getResources().getString(
											R.string.bind_error));
						}
						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum
										.getUser(um.getCurrentUser().uid);
							}
							// The QQ and QZone fields are both filled from the same QZone session,
							// and bindPlatform(4) below sends them as openid_type 1.
							openUserInfo.qqOpenid = qzonePlatform
									.getDb().getUserId();
							openUserInfo.qqExpiresIn = String
									.valueOf(qzonePlatform.getDb()
											.getExpiresIn());
							openUserInfo.qqToken = qzonePlatform
									.getDb().getToken();
							openUserInfo.qqExpiresTime = String
									.valueOf(qzonePlatform.getDb()
											.getExpiresTime() / 1000);
							openUserInfo.qzoneOpenid = qzonePlatform
									.getDb().getUserId();
							openUserInfo.qzoneExpiresIn = String
									.valueOf(qzonePlatform.getDb()
											.getExpiresIn());
							openUserInfo.qzoneToken = qzonePlatform
									.getDb().getToken();
							openUserInfo.qzoneExpiresTime = String
									.valueOf(qzonePlatform.getDb()
											.getExpiresTime() / 1000);

							oum.updateUser(openUserInfo);
							oum.saveUser(openUserInfo);
							bindPlatform(4);
						}
						@Override
						public void onCancel(Platform arg0, int arg1) {
						}
					});
					// QZone authorizes with ActivityConstants.apiNames, and Renren below uses
					// permissionNames. Sina and Tencent Weibo authorize without a list.
					qzonePlatform.authorize(ActivityConstants.apiNames);
				} else if (selectedPlatform == 2) {
					sinaPlatform.setPlatformActionListener(new PlatformActionListener() {
						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 2);
							AppUtils.showToast(context,
									getResources().getString(
											R.string.bind_error));
						}
						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum
										.getUser(um.getCurrentUser().uid);
							}
							openUserInfo.sinaOpenid = sinaPlatform
									.getDb().getUserId();
							openUserInfo.sinaToken = sinaPlatform
									.getDb().getToken();
							openUserInfo.sinaExpiresIn = String
									.valueOf(sinaPlatform.getDb()
											.getExpiresIn());
							openUserInfo.sinaExpiresTime = String
									.valueOf(sinaPlatform.getDb()
											.getExpiresTime() / 1000);
							oum.saveUser(openUserInfo);
							bindPlatform(2);
						}
						@Override
						public void onCancel(Platform arg0, int arg1) {
						}
					});
					sinaPlatform.authorize();
				} else if (selectedPlatform == 5) {// tencentweibo
					tencentWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {
						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 5);
							AppUtils.showToast(context,
									getResources().getString(
											R.string.bind_error));
						}
						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum
										.getUser(um.getCurrentUser().uid);
							}
							openUserInfo.tencentWeiboOpenid = tencentWeiboPlatform
									.getDb().getUserId();
							openUserInfo.tencentWeiboExpiresIn = String
									.valueOf(tencentWeiboPlatform.getDb()
											.getExpiresIn());
							openUserInfo.tencentWeiboToken = tencentWeiboPlatform
									.getDb().getToken();
							openUserInfo.tencentWeiboExpiresTime = String.valueOf(tencentWeiboPlatform
									.getDb().getExpiresTime() / 1000);
							oum.updateUser(openUserInfo);
							oum.saveUser(openUserInfo);
							bindPlatform(5);
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {
						}
					});
					tencentWeiboPlatform.authorize();
				} else if (selectedPlatform == 3) {
					renrenPlatform.setPlatformActionListener(new PlatformActionListener() {
						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 3);
							AppUtils.showToast(context,
									getResources().getString(
											R.string.bind_error));
						}
						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum
										.getUser(um.getCurrentUser().uid);
							}
							openUserInfo.renrenOpenid = renrenPlatform
									.getDb().getUserId();
							openUserInfo.renrenToken = renrenPlatform
									.getDb().getToken();
							openUserInfo.renrenExpiresIn = String
									.valueOf(renrenPlatform.getDb()
											.getExpiresIn());
							openUserInfo.renrenExpiresTime = String
									.valueOf(renrenPlatform.getDb()
											.getExpiresTime() / 1000);
							oum.saveUser(openUserInfo);
							bindPlatform(3);
						}
						@Override
						public void onCancel(Platform arg0, int arg1) {
						}
					});
					renrenPlatform
							.authorize(ActivityConstants.permissionNames);
				}
			}
		}
	};
	/**
	 * Non-null only from submitQuestion until a successful reply or onDestroy removes it.
	 */
	private Runnable timeoutRunnable = null;
    private Handler timeoutHandler=null;
	/**
	 * Leaves question mode and removes any pending timeout so it cannot show a toast after the
	 * screen is gone. ShareSDK is stopped before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		((AgentApplication) getApplication())
				.setQuestionMode(false);
		if (timeoutRunnable != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
		
		ShareSDK.stopSDK(context);
		super.onDestroy();
	}

	/**
	 * Hides each share toggle whose grantedFlags entry is false. The single QQ toggle depends on
	 * entry 4.
	 */
	public void hidePlatformButtons() {
		if (!ActivityConstants.grantedFlags[2]) {
			sinaCheck.setVisibility(View.GONE);
		}
		if (!ActivityConstants.grantedFlags[3]) {
			renrenCheck.setVisibility(View.GONE);
		}

		if (!ActivityConstants.grantedFlags[4]) {
			qzoneCheck.setVisibility(View.GONE);
		}

		if (!ActivityConstants.grantedFlags[5]) {
			qqWeiboCheck.setVisibility(View.GONE);
		}
		if (!ActivityConstants.grantedFlags[7]) {
			wxCheck.setVisibility(View.GONE);
		}
	}

	/**
	 * The video recorder returns here with type "video", a thumbnail path and a video path. The
	 * thumbnail becomes the button background with a video icon on top, and imageSource is set to
	 * 4 so submitQuestion uploads the video file.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent !=null && "video".equals(intent.getStringExtra("type"))) {
			String pathName = intent.getStringExtra("imagePath");
			
			Drawable photo = BitmapDrawable.createFromPath(pathName);  
			imageSource = 4;
			videoImagePath = pathName;
			imageButton.setImageResource(com.belvinix.R.drawable.icn_video_small);
			imageButton.setBackgroundDrawable(photo);
			imageButton.setVisibility(View.VISIBLE);
			hasImage = true;
			videoPath = intent.getStringExtra("videoPath");
		}
		super.onNewIntent(intent);
	}
}
