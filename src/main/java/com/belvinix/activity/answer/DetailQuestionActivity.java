/*
 * Shows recommended questions one per swipeable page and lets the user answer by tapping an option
 * or typing their own answer. Once the server replies, it opens a result screen. onCreate picks
 * the question list held by the current user: the "isSystem" extra chooses between two lists. It
 * then builds the pager and either shows the starting question or, if that question was already
 * answered, redirects to a result screen. QuestionPagerAdapter builds each page through
 * createQuestionView, which wires video playback, picture sizing and option rows. Replies for
 * recommendations, complaints and answers are posted as messages 100, 200 and 300 to one Handler,
 * which grows the shared list or launches the next screen.
 */
package com.belvinix.activity.answer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.ShowLargePhotoActivity;
import com.belvinix.activity.guide.DetailGuideActivity;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.recorder.CircleProgressView;
import com.belvinix.recorder.DownloadTask;
import com.belvinix.recorder.PlayerView;
import com.belvinix.recorder.SurfaceVideoPlayer;
import com.belvinix.recorder.TextureVideoPlayer;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.FileCache;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.RecommendMyImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the ResponseListener for the recommendation and complaint requests. It is also
 * the click listener for the header buttons and for each page's avatar, large picture and "other
 * answer" button, all dispatched by view id in onClick.
 */
public class DetailQuestionActivity extends BaseActivity implements
		OnClickListener, ResponseListener {
	private FileCache fileCache;
	private ImageLoader imageLoader;
	protected SettingsManager settingsManager;
	protected UserConfig userConfig;
	private ViewPager viewPager;
	private Dialog otherAnswerDialog;
	/**
	 * Key later passed to submitOtherAnswer. It is rewritten on every showOtherAnswerDialog call
	 * because the reused dialog's confirm listener reads this field, not a value captured when the
	 * dialog was first built.
	 */
	private int otherAnswerKeyLength;
	/**
	 * Request handles are compared with the reqId of each reply to choose the message code. A
	 * reply matching none of them is posted with code 0, which the handler's switch ignores.
	 */
	private Object otherAnswerRequest;
	protected Object answerRequest;
	private Object complainRequest;

	/**
	 * Holds the same list object as the current user's recommended list chosen in
	 * showCurrentQuestion, so items appended by the recommend reply also land in that user-held
	 * list. Pager positions and the page count index into it.
	 */
	private List<JSONObject> questions = null;
	/**
	 * Option prefixes: index i is labeled optionLabels[i], so the labels cover option indices 0 to
	 * 25.
	 */
	private final String[] optionLabels = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	private Handler handler;
	private Object recommendRequest;
	/**
	 * Page number sent with the next recommend request. It starts at the "page" extra (default 1)
	 * and grows by one whenever a recommend reply carries a non-empty data array.
	 */
	private int page;
	private int pageSize = 24;
	private Context context;
	private String nick;
	/**
	 * 是否已经举报已经举报过
	 */
	protected boolean reported = false;
	/**
	 * Maps question id to author uid for the chosen list. The recommend handler consults it to
	 * drop incoming items already recorded with the same uid, and records the rest.
	 */
	protected HashMap<String, String> answerUidMap;
	/**
	 * Rewritten after each recommend reply: true when the reply added nothing (empty body, parse
	 * failure or all duplicates), false otherwise. It selects which toast appears on the last
	 * page.
	 */
	protected boolean noMoreQuestions;

	/**
	 * Index into questions of the page opened first, taken from the "position" extra (default 0).
	 */
	private int startPosition;

	/**
	 * 当前生成的选项下标
	 */
	private int selectedIndex;

	private final ArrayList<Bundle> bundles = new ArrayList<Bundle>();

	private String questionId;
	private LayoutInflater inflater;

	private QuestionPagerAdapter pagerAdapter;
	/**
	 * 是否忽略页面切换
	 */
	private boolean ignorePageChange = false;

	/**
	 * The order matters here. Services and userConfig are fetched before the guide check, and the
	 * handler and pager must exist before showCurrentQuestion positions the pager and notifies the
	 * adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_detail_viewpager);
		this.fileCache = AppServices.getInstance(this).getFileManager();
		this.imageLoader = AppServices
				.getInstance(getApplicationContext()).getImageLoader();
		settingsManager = AppServices.getInstance(getApplicationContext())
				.getSettingsManager();
		userConfig=settingsManager.getUserConfig();
		context = this;
		// Runs after context and userConfig are set, since it uses both.
		showGuideIfNeeded();

		inflater = LayoutInflater.from(this);
		

		Intent intent = getIntent();
		questionId = intent.getStringExtra("id");
		// Only the exact string "true" selects the second list; any other value or a missing extra
		// keeps listType at 1.
		if ("true".equals(intent.getStringExtra("isSystem"))) {
			listType = 2;
		}

		// 页面从哪里来
		String from = intent.getStringExtra("from");

		page = intent.getIntExtra("page", 1);
		startPosition = intent.getIntExtra("position", 0);

		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		TextView titleTextView = (TextView) findViewById(R.id.header_text_center);
		titleTextView.setText("话题搭讪");

		// The back button shows a home icon only when arriving from "result" and not headed to
		// "callToAnswer". Its click still just finishes this activity.
		if ("result".equals(from) && !"callToAnswer".equals(getIntent().getStringExtra("to"))) {
			backButton.setImageResource(R.drawable.button_globaltop_home);
		}

		ImageButton btnRight2 = (ImageButton) findViewById(R.id.header_btn_right2);
		btnRight2.setImageResource(R.drawable.button_globaltop_share);
		btnRight2.setVisibility(View.VISIBLE);
		btnRight2.setOnClickListener(this);

		// This loading overlay is hidden at the end of showCurrentQuestion, once the starting page
		// is in place.
		progressLayout = (FrameLayout) findViewById(R.id.profile_detail_progress);

		initHandler();
		initViewPager();
		showCurrentQuestion();
	}

	/**
	 * Binds questions and answerUidMap to the current user's list chosen by listType, then checks
	 * the starting question. If its "is_answerd" is "1", the user goes straight to a result screen
	 * and finish is called. The pager is positioned and the overlay hidden in either case.
	 */
	private void showCurrentQuestion() {
		if (listType == 1) {
			List<JSONObject> questions = um.getCurrentUser().recommendUserQuestions;
			answerUidMap = um.getCurrentUser().recommendUserAuthors;
			this.questions = questions;
		} else if (listType == 2) {
			ArrayList<JSONObject> questions = um.getCurrentUser().recommendSysQuestions;
			answerUidMap = um.getCurrentUser().recommendSysAuthors;
			this.questions = questions;
		}

		// startPosition indexes the chosen list directly, so it has to lie within that list's
		// size.
		JSONObject jsonObject = questions.get(startPosition);

		if ("1".equals(jsonObject.optString("is_answerd"))) {
			// 已经回答的
			if ("2".equals(jsonObject.optString("flag"))) {
				// 跳转到结果页
				Intent ShareIntent = new Intent(this,
						ResultSystemActivity.class);
				// A question with flag "2" goes to ResultSystemActivity carrying its content, ids
				// and 400-size picture. The "to" extra is forwarded only when the entry intent
				// targets "callToAnswer".
				Bundle bundle = new Bundle();
				bundle.putString("content", jsonObject.optString("content"));
				bundle.putString("is_answerd", "1");
				bundle.putString("qid", jsonObject.optString("id"));
				bundle.putString("uid", jsonObject.optString("uid"));
				bundle.putString("pic", jsonObject.optString("pic_url400"));
				if("callToAnswer".equals(getIntent().getStringExtra("to"))){
					bundle.putString("to", "callToAnswer");
				}

				JSONObject shareJson = jsonObject;

				// 选项
				StringBuilder sb = new StringBuilder();
				// Builds the option summary, one labeled entry per option: options ["red","blue"]
				// give " A、red; B、blue;". An empty array leaves it empty.
				JSONArray jsonArray = shareJson.optJSONArray("options");
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						sb.append(" ");
						sb.append(optionLabels[i] + "、");
						sb.append(jsonArray.optString(i));
						sb.append(";");
					}
				}

				bundle.putString("allAnswers", sb.toString());
				ShareIntent.putExtras(bundle);// 视图携带数据给下一个视图
				startActivity(ShareIntent);

			} else {
				// 跳转到结果页
				Intent resultIntent = new Intent();
				// Any other flag goes to UserResultActivity with isFirst 0, the same value the
				// answer handler uses when the server reports the question as already answered.
				resultIntent.putExtra("qid", jsonObject.optString("id"));
				resultIntent.putExtra("isFirst", 0);
				resultIntent.putExtra("is_answerd", "1");
				resultIntent.putExtra("hasUid", "true");
				resultIntent.putExtra("uid", jsonObject.optString("uid"));
				resultIntent.putExtra("from", "detail");

				JSONObject shareJson = jsonObject;

				// 选项
				StringBuilder sb = new StringBuilder();
				JSONArray jsonArray = shareJson.optJSONArray("options");
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						sb.append(" ");
						sb.append(optionLabels[i] + "、");
						sb.append(jsonArray.optString(i));
						sb.append(";");
					}
				}
				resultIntent.putExtra("allAnswers", sb.toString());
				resultIntent.setClass(this, UserResultActivity.class);
				startActivity(resultIntent);
			}
			// Calling finish does not end this method; the pager is still positioned and the
			// overlay hidden below.
			finish();
		}

		viewPager.setCurrentItem(startPosition);
		pagerAdapter.notifyDataSetChanged();
		progressLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the guide at most once. It runs only when detailGuideShown is exactly "false", and the
	 * flag is saved as "true" before the guide starts so later visits skip it. A null config or
	 * null flag leaves everything unchanged.
	 */
	private void showGuideIfNeeded() {
		if (userConfig != null) {
			if (userConfig.detailGuideShown != null
					&& "false".equals(userConfig.detailGuideShown)) {
				userConfig.detailGuideShown = "true";
				settingsManager.saveConfig(userConfig);
				Intent intent = new Intent(context, DetailGuideActivity.class); // 声明一个意图
				startActivity(intent); // 开始一个活动
			}
		}
	}

	/**
	 * Keeps recommend requests from overlapping. It is cleared when message 100 is handled,
	 * whatever the reply contained.
	 */
	private boolean loadingRecommend = false;

	/**
	 * Requests the next page of recommendations for the current list using page and pageSize; the
	 * reply returns through onReponse as message 100. A call made while one is pending does
	 * nothing.
	 */
	private void loadRecommendList() {
		if (!loadingRecommend) {
			loadingRecommend = true;

			StringBuilder sb = new StringBuilder();
			// listType 1 requests the user list; any other value requests the system list.
			if (listType == 1) {
				sb.append("mod=recommend&func=get_recommend_userlist");
				sb.append("&page=").append(page);
				sb.append("&pageSize=").append(pageSize);
				sb.append("&uid=").append(um.getCurrentUser().uid);
			} else {
				sb.append("mod=recommend&func=get_recommend_systemlist");
				sb.append("&page=").append(page);
				sb.append("&pageSize=").append(pageSize);
				sb.append("&uid=").append(um.getCurrentUser().uid);
			}
			recommendRequest = this.hs.request(this, new String[] {
					"cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		}
	}

	/**
	 * The handler is created in onCreate, so every case runs on the main thread's looper. 100
	 * merges recommendations, 200 reports the complaint outcome and 300 acts on an answer reply.
	 * Each request puts its reply text in msg.obj.
	 */
	private void initHandler() {

		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {

				switch (msg.what) {

				// The reply is parsed twice: the outer "data" is read as a string and parsed as an
				// object, whose own "data" is then parsed as an array of JSON strings. A parse
				// error is swallowed, and any items collected before it are still appended.
				case 100: {// 推荐
					loadingRecommend = false;
					ArrayList<JSONObject> tempcontent = new ArrayList<JSONObject>();

					String str = msg.obj.toString();
					if (str != null && !"".equals(str)) {
						try {
							JSONObject jsonObject = new JSONObject(str);
							String getData = jsonObject.optString("data");
							JSONObject jsonObject2 = new JSONObject(getData);
							if (jsonObject2.has("data")) {
								String tmpVal = "";
								JSONArray myArrayData = new JSONArray(jsonObject2.optString("data"));
								if (myArrayData.length() > 0) {
									// page advances before items are tagged, so with page 1 the
									// first non-empty reply tags its items with "page" 2.
									page = page + 1;
									for (int k = 0; k < myArrayData.length(); k++) {
										tmpVal = myArrayData.getString(k);
										JSONObject tempJsonArray = new JSONObject(tmpVal);
										if(tempJsonArray != null) {
											String quesId = tempJsonArray.optString("id");
											// An item is skipped only when its id already maps to
											// the same uid. For example, if id "7" maps to uid
											// "3", a new id "7" with uid "3" is dropped, but id
											// "7" with uid "5" is accepted and remapped.
											if (!tempJsonArray.optString("uid").equals(answerUidMap.get(quesId))) {
												answerUidMap.put(quesId, tempJsonArray.optString("uid"));
												tempJsonArray.put("page", page);
												tempcontent.add(tempJsonArray);
											}
										}
									}
								}
							}
						} catch (Exception e) {
						}

						// Appending to the shared list and notifying makes the adapter rebuild its
						// pages, because getItemPosition returns POSITION_NONE.
						questions.addAll(tempcontent);
						pagerAdapter.notifyDataSetChanged();
					}

					// An empty batch, including one lost to a parse error, marks the list as
					// exhausted until a later reply adds items.
					if (tempcontent.size() == 0) {
						noMoreQuestions = true;
					} else {
						noMoreQuestions = false;
					}
				}
					break;

				// retcode "1" sets reported, which makes showReportDialog refuse further reports
				// in this activity instance; other codes only show the failure toast. Progress
				// dialog 2, shown before submitComplaint, is dismissed after either outcome.
				case 200:
					try {
						if (msg.obj == null) {
							break;
						}

						JSONObject json = new JSONObject(msg.obj.toString());
						String retcode = json.optString("retcode");
						if ("1".equals(retcode)) {
							reported = true; // 设置为已经举报过
							AppUtils.showToast(context, "举报成功");
						} else {
							AppUtils.showToast(context, "举报失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dismissMyDialog(2);
					break;

				// Progress dialog 2 is dismissed first, so each early exit below leaves the screen
				// usable. Retcodes "-1", "-3" and "-4" show a toast and stop. "-2" shows a toast
				// but carries on with isFirst 0, and any other code carries on with isFirst 1.
				case 300: {
					dismissMyDialog(2);

					String str2 = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(str2);
						String retcode = json.optString("retcode");
						if ("-1".equals(retcode)) {
							AppUtils.showToast(context, "答题失败：不能回答自己的问题");
							break;
						}
						if ("-3".equals(retcode)) {
							AppUtils.showToast(context, "答题失败：您与该用户的交友取向不匹配");
							break;
						}
						if ("-4".equals(retcode)) {
							AppUtils.showToast(context, "答题失败：这道题目已经被删除");
							break;
						}

						boolean isFirstTemp = true;
						if ("-2".equals(retcode)) {
							AppUtils.showToast(context, "已经回答过这道题");
							isFirstTemp = false;
						}

						// The data bundle holds what the submitting listener stored: the question
						// JSON as text, the 0-based chosen index and the chosen option text.
						Bundle dataBundle = msg.getData();
						String listAnswerValueTemp = dataBundle
								.getString("listAnswerValueTemp");
						int listAnswerKeyTemp = dataBundle
								.getInt("listAnswerKeyTemp");
						JSONObject jsonObject;

						// Only when questions is non-empty is the answered id added to the current
						// user's answeredQids and a result screen opened. After that, this
						// activity finishes.
						if (questions.size() != 0) {
							jsonObject = new JSONObject(
									dataBundle.getString("jsonObject"));

							// 记录回答过的ids
							um.getCurrentUser().answeredQids
									.add(jsonObject.getString("id"));

							// Flag "2" opens ResultSystemActivity with the chosen option sent
							// 1-based; index 0 is sent as "1".
							if ("2".equals(jsonObject.optString("flag"))) {
								Intent ShareIntent = new Intent(context,
										ResultSystemActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("myoption_value",
										listAnswerValueTemp);
								bundle.putString("myoption_key",
										(listAnswerKeyTemp + 1) + "");
								bundle.putString("is_answerd", "2");
								bundle.putString("content",
										jsonObject.optString("description"));
								bundle.putString("qid",
										jsonObject.optString("id"));
								bundle.putString("uid",
										jsonObject.optString("uid"));
								bundle.putString("pic",
										jsonObject.optString("pic_url400"));
								if("callToAnswer".equals(getIntent().getStringExtra("to"))){
									bundle.putString("to", "callToAnswer");
								}

								JSONObject shareJson = jsonObject;

								// 选项
								StringBuilder sb = new StringBuilder();
								JSONArray jsonArray = shareJson
										.optJSONArray("options");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										sb.append(" ");
										sb.append(optionLabels[i] + "、");
										sb.append(jsonArray.optString(i));
										sb.append(";");
									}
									// arg1 100 marks a typed answer whose key is the shown option
									// count. When that count reaches the options length, one more
									// labeled line is added: options ["a","b","c"] with key 3 add
									// " D、我有其它答案;". If the options already end with that text, the
									// key is one less than the length and nothing is added.
									if (msg.arg1 == 100 && listAnswerKeyTemp >= jsonArray.length()) {
										sb.append(" ");
										sb.append(optionLabels[jsonArray
												.length()] + "、");
										sb.append("我有其它答案");
										sb.append(";");
									}
								}
								bundle.putString("allAnswers", sb.toString());
								ShareIntent.putExtras(bundle);// 视图携带数据给下一个视图
								startActivity(ShareIntent);

							} else {

								// 跳转到结果页
								Intent resultIntent = new Intent();
								// Non-"2" flags open UserResultActivity. "from" is set to "detail"
								// unless the entry intent targets "callToAnswer", in which case
								// "to" is forwarded instead.
								resultIntent.putExtra("qid",
										jsonObject.optString("id"));
								resultIntent.putExtra("hasUid", "true");
								resultIntent.putExtra("uid",
										jsonObject.optString("uid"));
								resultIntent.putExtra("isFirst",
										isFirstTemp ? 1 : 0);
								resultIntent.putExtra("is_answerd", "2");
								if (!"callToAnswer".equals(getIntent().getStringExtra("to"))) {
									resultIntent.putExtra("from", "detail");
								} else {
									resultIntent.putExtra("to", "callToAnswer");
								}

								JSONObject shareJson = jsonObject;

								// 选项
								StringBuilder sb = new StringBuilder();
								JSONArray jsonArray = shareJson
										.optJSONArray("options");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										sb.append(" ");
										sb.append(optionLabels[i] + "、");
										sb.append(jsonArray.optString(i));
										sb.append(";");
									}
									if (msg.arg1 == 100 && listAnswerKeyTemp >= jsonArray.length()) {
										sb.append(" ");
										sb.append(optionLabels[jsonArray
												.length()] + "、");
										sb.append("我有其它答案");
										sb.append(";");
									}
								}
								resultIntent.putExtra("allAnswers",
										sb.toString());
								resultIntent.setClass(context,
										UserResultActivity.class);
								startActivity(resultIntent);
							}

							finish();
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
					break;
				}
			}
		};
	}

	private FrameLayout progressLayout;

	private int listType = 1;

	/**
	 * Installs the page-change logic and the adapter. Pages are filled once showCurrentQuestion
	 * has bound questions and notified the adapter.
	 */
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.answer_detail_viewpager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// When ignorePageChange is set, the next selection is consumed without any work
				// and the flag is cleared.
				if(ignorePageChange){
					ignorePageChange = false;
					return;
				}
				// currentPosition still holds the page being left, so that page's video is paused,
				// found through its position tag. This happens only for flag "4" on API 14+, which
				// are the only pages where createQuestionView shows a player.
				if (Build.VERSION.SDK_INT >= 14) {
					JSONObject jsonObject = questions.get(currentPosition);
					if (jsonObject != null
							&& "4".equals(jsonObject.optString("flag"))) {
						View view = viewPager.findViewWithTag(currentPosition);
						if (view != null) {
							PlayerView videoPlayTextureView = (PlayerView) view
									.findViewById(R.id.recommand_item_videoview);
							if (videoPlayTextureView != null) {
								videoPlayTextureView.pause();
								videoPlayTextureView.setReady(true);
							}
						}
					}
				}

				int size = questions.size();
				// Prefetches only when moving forward within five pages of the end. For example,
				// with 30 questions a swipe to 26 gives 30 - 26 = 4 and requests more.
				// loadRecommendList ignores the call while a request is pending.
				if (position > currentPosition && size - position <= 5) {
					loadRecommendList();
				}

				// On the last page, the toast depends on whether the latest recommend reply added
				// anything.
				if (position + 1 == size) {
					if (noMoreQuestions) {
						AppUtils.showToast(DetailQuestionActivity.this, "没有更多了");
					} else {
						AppUtils.showToast(context, "正在加载新的问题，请稍等");
					}
				}

				currentPosition = position;

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		pagerAdapter = new QuestionPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * 创建问题布局
	 * 
	 * @param jsonObject
	 * @param position
	 * 
	 * @return
	 */
	private View createQuestionView(JSONObject jsonObject, int position) {
		// Builds one page from the question JSON. It inflates the layout, adds a video player,
		// fills in the author details, sizes and loads the picture, and adds option rows. The root
		// is tagged with its position so onPageSelected can find it with findViewWithTag.
		View view = inflater.inflate(R.layout.answer_detail_videov3, null);
		TextView editSign = (TextView) view.findViewById(R.id.editor_sign_show);
		TextView showContent = (TextView) view
				.findViewById(R.id.detail_content);
		TextView showAge = (TextView) view.findViewById(R.id.detail_age);
		ImageView showAvatar = (ImageView) view
				.findViewById(R.id.detail_avatar);

		TextView showDistance = (TextView) view
				.findViewById(R.id.detail_distance);
		TextView showLoginTime = (TextView) view
				.findViewById(R.id.detail_login_time);
		TextView showName = (TextView) view.findViewById(R.id.detail_name);
		ImageView showSex = (ImageView) view.findViewById(R.id.detail_sex);
		LinearLayout mLinearLayout = (LinearLayout) view
				.findViewById(R.id.answer_option);
		final RecommendMyImageView showPic = (RecommendMyImageView) view
				.findViewById(R.id.recommand_item_image);
		TextView showTags = (TextView) view.findViewById(R.id.detail_tags);
		ImageView detail_distance_image = (ImageView) view
				.findViewById(R.id.detail_distance_image);

		// hide guide;
		view.findViewById(R.id.answer_option_guide).setVisibility(View.GONE);

		// Pulling the scroll view shows the "举报提问" refreshing label, and the refresh listener does
		// nothing. Tapping the scroll content ends the refresh and opens the report dialog.
		final PullToRefreshScrollView pullToRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.mylayout);
		pullToRefreshScrollView.getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				pullToRefreshScrollView.onRefreshComplete();
				showReportDialog();
			}
		});
		pullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("举报提问");
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});

		// 加载视频
		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.recommand_item_video_parent);
		final ImageView startImageView = (ImageView) view.findViewById(R.id.recommand_item_start);
		final RecommendMyImageView backGroundImage = showPic;
		final CircleProgressView circleProgressView = (CircleProgressView) view.findViewById(R.id.recommand_item_progress);
		final PlayerView playTextureView;
		// API 14+ gets a TextureVideoPlayer and older versions a SurfaceVideoPlayer. Both get the
		// same view id, which pauseOtherVideos, onPageSelected and the adapter use to find the
		// player. Adding at index 0 places it beneath the frame's other children.
		if (Build.VERSION.SDK_INT >= 14) {
			// SurfaceTexture Sample
			final TextureVideoPlayer playTexture = new TextureVideoPlayer(this);
			playTexture.setId(R.id.recommand_item_videoview); // 相当于android:ID
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			playTexture.setLayoutParams(layoutParams);
			frameLayout.addView(playTexture, 0);
			playTextureView = playTexture;
		} else {
			// SurfaceView Sample
			final SurfaceVideoPlayer playSurface = new SurfaceVideoPlayer(this);
			playSurface.setId(R.id.recommand_item_videoview); // 相当于android:ID
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			playSurface.setLayoutParams(layoutParams);
			frameLayout.addView(playSurface, 0);
			playTextureView = playSurface;
		}
		// optString yields an empty string when "video" is absent, which the visibility check and
		// playVideo both treat as no video.
		final String videoPath = jsonObject.optString("video");
		final PlayerView playerHolder = playTextureView;

		// Keeps the start icon, download progress ring and background picture in step with the
		// player's state.
		playTextureView
				.setMediaStateListener(new PlayerView.PlayerListener() {
					@Override
					public void onReady() {
						Log.i("video", "OnPrepareListener");
					}

					@Override
					public void onCompletion() {
						Log.i("video", "OnCompletionListener");
						startImageView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPause() {
						Log.i("video", "OnPauseListener");
						startImageView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onStart() {
						Log.i("video", "OnPlayListener");
						// Starting playback pauses every other attached page's player, so only one
						// video runs. The background picture fades out the first time it is still
						// visible.
						pauseOtherVideos(playerHolder);
						startImageView.setVisibility(View.GONE);
						if (backGroundImage.getVisibility() == View.VISIBLE) {
							backGroundImage.startAnimation(AnimationUtils
									.loadAnimation(context,
											R.anim.video_alpha_anim));
							backGroundImage.setVisibility(View.GONE);
						}
					}

					@Override
					public void onResult(boolean isSuccess) {
						Log.i("video", "OnDownLoadingListener");
						// true means a download began: the player is marked not ready and the
						// progress ring replaces the start icon. false means the file already
						// existed or the download failed, and the idle controls return.
						if (isSuccess) {
							// 开始下载
							playerHolder.setReady(false);
							startImageView.setVisibility(View.GONE);
							circleProgressView.setVisibility(View.VISIBLE);

						} else {
							// 下载文件存在 或 文件下载失败
							startImageView.setVisibility(View.VISIBLE);
							backGroundImage.setVisibility(View.VISIBLE);
							circleProgressView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onRelease() {
						backGroundImage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFileError(String filePath) {
						// If the failing file is one of the cached paths, this page's video URL is
						// dropped from the map, so the next tap goes back to the file cache or a
						// new download.
						if(videoFilePaths.containsValue(filePath)){
							videoFilePaths.remove(videoPath);
						}
					}
				});

		playTextureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A tap on the player pauses it only while both the start icon and the progress
				// ring are hidden, which is the playing state.
				if (startImageView.getVisibility() != View.VISIBLE && circleProgressView.getVisibility() != View.VISIBLE) {
					playerHolder.pause();
				}
			}
		});

		startImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playVideo(playerHolder, circleProgressView, startImageView,
						videoPath);
			}
		});

		// Only flag "4" on API 14+ shows the player, and only with a non-empty video path. Every
		// other page hides the player, lights the picture and lets a picture tap open the large
		// photo through onClick.
		if ("4".equals(jsonObject.optString("flag"))
				&& Build.VERSION.SDK_INT >= 14) {
			if (videoPath != null && !"".equals(videoPath)) {
				startImageView.setVisibility(View.VISIBLE);
				playTextureView.setVisibility(View.VISIBLE);
			}
		} else {
			backGroundImage.setLight(true);
			playTextureView.setVisibility(View.GONE);
			backGroundImage.setOnClickListener(this);
		}

		circleProgressView.setVisibility(View.GONE);

		showContent.setText(jsonObject.optString("description"));

		String flag = jsonObject.optString("flag");
		String sex = jsonObject.optString("sex");
		if ("2".equals(flag)) {
			// 是否显示系统帐号
			editSign.setVisibility(View.VISIBLE);
			editSign.setText("晴天小助手的官方帐号");
			MobclickAgent.onEvent(context, "answer_sys");
			showSex.setVisibility(View.GONE);
			showAge.setVisibility(View.GONE); 
			showDistance.setVisibility(View.GONE);
			showLoginTime.setVisibility(View.GONE);
			detail_distance_image.setVisibility(View.GONE);

		} else {
			MobclickAgent.onEvent(context, "answer_normal");
			String age = jsonObject.optString("age") + "岁";

			if ("1".equals(sex)) {
				showSex.setImageResource(R.drawable.nan);
				showAge.setText(Html.fromHtml("<font color='#4cbbcd'>" + age
						+ "</font>"));
			} else {
				showSex.setImageResource(R.drawable.nv);
				showAge.setText(Html.fromHtml("<font color='#e6639a'>" + age
						+ "</font>"));
			}
			showLoginTime.setText(jsonObject.optString("login_time") + "登录");
			String distance = jsonObject.optString("distance");

			// A distance of exactly "0" is shown as "0.1km"; any other value is shown as given,
			// such as "2.3km".
			showDistance.setText(("0".equals(distance) ? "0.1" : distance)
					+ "km");
		}

		nick = jsonObject.optString("nick");
		showName.setText(nick);

		String avatarString50 = jsonObject.optString("avatar");
		imageLoader.load(avatarString50, ImageLoader
				.forAvatar(showAvatar, "1".equals(sex) ? 2 : 1));

		String picString = jsonObject.optString("pic_url400");
		// Unless saveFlow is "true", the full-size pic_url is loaded instead of the 400 version.
		if (!"true".equals(userConfig.saveFlow)) {
			// 省流量不开启，总是加载原图
			picString = jsonObject.optString("pic_url");
		}

		// 获取图片宽高
		int width = 0;
		int height = 0;
		// Dimensions come from a "wh=WxH" suffix in the picture URL: "...wh=640x480" yields 640
		// and 480. A missing suffix, a suffix at index 0 or a part without "x" leaves both at
		// zero.
		int wh = picString.lastIndexOf("wh=");
		if (wh > 0) {
			String temp = picString.substring(wh + 3);
			String[] whs = temp.split("x");
			if (whs.length >= 2) {
				width = CommonUtils.toInt(whs[0]);
				height = CommonUtils.toInt(whs[1]);
			}
		}
		// The display width is the screen width minus two 10dp and two 15dp margins. If those
		// resolve to 20 and 30 px on a 1080 px screen, it is 1080 - 40 - 60 = 980.
		final int maxWidth = CommonUtils
				.getScreenWidth(context)
				- getResources().getDimensionPixelSize(R.dimen.global_px10dp)
				* 2
				- getResources().getDimensionPixelSize(R.dimen.global_px15dp)
				* 2;
		// With known dimensions, the view is sized before loading, keeping the aspect ratio: 480 *
		// (980 / 640) = 735. Otherwise it is sized from the decoded bitmap on arrival, so its
		// height can change after loading.
		if (width > 0 && height > 0) {
			int showHeight = (int) (height * (maxWidth / (width * 1.0f)));
			FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) showPic
					.getLayoutParams();
			layoutparams.width = maxWidth;
			layoutparams.height = showHeight;
			showPic.setLayoutParams(layoutparams);
			imageLoader.load(picString, new ImageLoader.ImageLoadListener() {

				@Override
                public void onStart() {

				}

				@Override
				public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
					Bitmap loadedImage = response.getBitmap();
					if (loadedImage != null) {
						showPic.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onError(VolleyError errorInfo) {

				}
			});
		} else {
			imageLoader.load(picString, new ImageLoader.ImageLoadListener() {

            @Override
			public void onStart() {

			}

            @Override
			public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
					Bitmap loadedImage = response.getBitmap();
					if (loadedImage != null) {
						showPic.setImageBitmap(loadedImage);
						int width = loadedImage.getWidth();
						int height = loadedImage.getHeight();
						int showHeight = (int) (height * (maxWidth / (width * 1.0f)));
						FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) showPic
								.getLayoutParams();
						layoutparams.width = maxWidth;
						layoutparams.height = showHeight;
						showPic.setLayoutParams(layoutparams);
					}
				}

            @Override
            public void onError(VolleyError errorInfo) {

            }
        });
		}

		// The large-photo tag always uses the 400-size URL, independent of the saveFlow choice
		// above.
		showPic.setTag(jsonObject.optString("pic_url400"));

		String questionTags = jsonObject.optString("tags");
		// An empty or missing tags value falls back to "用户原创".
		if (questionTags == null || questionTags.equals("")) {
			showTags.setText("用户原创");
		} else {
			showTags.setText(questionTags);
		}

		// On the second list, tags are hidden and the avatar gets no uid tag or click handler, so
		// avatar taps there do nothing.
		if (listType == 2) {
			showTags.setVisibility(View.GONE);
		} else {
			showAvatar.setTag(jsonObject.optString("uid"));
			showAvatar.setOnClickListener(this);
		}

		try {
			addOptionViews(mLinearLayout, position);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		view.setTag(position);

		return view;
	}

	/**
	 * Pauses and marks ready every player among the pager's attached child views except the one
	 * given; null, as passed from onStop, excludes none. Pages the pager has already removed are
	 * not reached.
	 */
	private void pauseOtherVideos(PlayerView playTexture) {
		int count = viewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = viewPager.getChildAt(i);
			if (view == null) {
				continue;
			}
			final PlayerView videoPlayTextureView = (PlayerView) view.findViewById(R.id.recommand_item_videoview);
			if (videoPlayTextureView != null && videoPlayTextureView != playTexture) {
				videoPlayTextureView.pause();
				videoPlayTextureView.setReady(true);
			}
		}
	}

    /**
     * Leaving the screen pauses every attached page's video.
     */
    @Override
    protected void onStop() {
        pauseOtherVideos(null);
        super.onStop();
    }

	HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();
	/**
	 * In-memory map from video URL to local file path. playVideo fills it from the file cache,
	 * each DownloadTask receives it, and onFileError removes stale entries.
	 */
	private HashMap<String, String> videoFilePaths = new HashMap<String, String>();
	/**
	 * 当前位置
	 */
	private int currentPosition;

	/**
	 * Resolves a video URL in three steps, in order: the in-memory map, then the file cache, then
	 * a new download. Empty, null or the text "null" does nothing. Outside the RESET state, a tap
	 * only toggles playback.
	 */
	private void playVideo(PlayerView videoPlayTextureView,
			CircleProgressView circleProgressView, ImageView startImageView,
			String path) {
		if (path != null && !"".equals(path) && !"null".equals(path)) {
			if (videoPlayTextureView.getPlayState() == PlayerView.PlayState.RESET) {
				// 播放状态为初始化状态
				// 查找文件缓存路径
				String tempFile = videoFilePaths.get(path);
				if (tempFile != null) {
					videoPlayTextureView.play(tempFile);
				} else {
					String filename = (fileCache.getCachedFile(path, null));
					if (filename != null) {
						videoFilePaths.put(path, filename);
						videoPlayTextureView.play(filename);
					} else {
                    	//下载文件
                        DownloadTask asyncTask = new DownloadTask(
								videoPlayTextureView, circleProgressView,
								fileCache, videoFilePaths);
						// On API 14+, the task runs on the shared thread pool, so downloads for
						// several pages proceed together instead of queuing on AsyncTask's serial
						// default.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							asyncTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											path);
						} else {
							asyncTask.execute(path);
						}
						// The task is kept on the start icon so destroyItem can tell whether the
						// download finished before deciding to cache the page view.
						startImageView.setTag(asyncTask);
					}
				}

			} else {
				// 播放状态已经是播放，暂停，或者完成状态
				videoPlayTextureView.togglePlayback();
			}

		}
	}

	/**
	 * Adds one touch-driven row per shown option, then one "other answer" row, all with the same
	 * fixed-height params and a 4 px bottom margin. An empty options array adds nothing. A missing
	 * "options" key throws JSONException, which createQuestionView catches and logs.
	 */
	private void addOptionViews(LinearLayout mLinearLayout, int pos)
			throws JSONException {
		JSONArray mJsonArray = questions.get(pos).getJSONArray("options");
		if (mJsonArray.length() > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					getResources().getDimensionPixelSize(R.dimen.global_px70dp)));
			params.setMargins(0, 0, 0, 4);

			int shownCount = mJsonArray.length();
			for (int i = 0; i < mJsonArray.length(); i++) {
				selectedIndex = i;
				// Each row captures its own index and text in finals, since selectedIndex is
				// overwritten on every iteration.
				final int listAnswerKeyTemp = selectedIndex;
				final String listAnswerValueTemp = mJsonArray
						.optString(i);

				// A trailing "我有其它答案" entry is left out when it is the last of at least three
				// options. For example, ["a","b","我有其它答案"] shows two rows and shownCount becomes
				// 2. With only two options, it stays an ordinary row.
				if ((i > 1) && (i == (mJsonArray.length() - 1))
						&& ("我有其它答案".equals(listAnswerValueTemp))) {
					shownCount = i;
					break;
				}
				View myView = inflater.inflate(
						R.layout.answer_detail_list_items, null);
				
				final TextView itemTitle = (TextView) myView
						.findViewById(R.id.ItemTitle);
				final TextView itemText = (TextView) myView
						.findViewById(R.id.ItemText);
				final ImageView ItemImage = (ImageView) myView
						.findViewById(R.id.ItemImage);

                itemTitle.setText(optionLabels[i]);
				itemText.setText(AppUtils.truncateToLength(listAnswerValueTemp, 20));
                final JSONObject jsonObject = questions.get(pos);

                mLinearLayout.addView(myView, params);
				// Touch drives both the pressed look and submission: DOWN highlights, UP restores
				// the look and submits this option, and CANCEL only restores. Returning true keeps
				// the row receiving the rest of the gesture after DOWN.
				myView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.drawable.btn_answer_bg_pressed);

							itemTitle.setTextColor(Color.WHITE);
							itemText.setTextColor(Color.WHITE);

							ItemImage.setImageResource(R.drawable.dt2);

						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							MobclickAgent.onEvent(context, "dati_huida");

							v.setBackgroundResource(R.drawable.btn_answer_bg);

							itemTitle.setTextColor(getResources().getColor(
									R.color.select_title));
							itemText.setTextColor(getResources().getColor(
									R.color.font_color2));

							ItemImage.setImageResource(R.drawable.dt1);
							submitAnswer(listAnswerKeyTemp, jsonObject, listAnswerValueTemp);

						} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							v.setBackgroundResource(R.drawable.btn_answer_bg);

							itemTitle.setTextColor(getResources().getColor(
									R.color.select_title));
							itemText.setTextColor(getResources().getColor(
									R.color.font_color2));

							ItemImage.setImageResource(R.drawable.dt1);
						}

						return true;
					}
				});

			}

			// The other-answer row always comes after the option rows.
			View otherView = inflater.inflate(
					R.layout.answer_detail_list_other_items, null);
			Button otherBtn = (Button) otherView.findViewById(R.id.other_answer);
			// The tag is the shown option count, leaving out a skipped trailing entry, and becomes
			// the key passed to submitOtherAnswer.
			otherBtn.setTag(shownCount);
			otherBtn.setOnClickListener(this);
			mLinearLayout.addView(otherView, params);
		}
	}

	/**
	 * 提交答案
	 * 
	 * @param listAnswerKeyTemp
	 * @param jsonObject
	 * @param listAnswerValueTemp
	 */
	public void submitAnswer(final int listAnswerKeyTemp, final JSONObject jsonObject, final String listAnswerValueTemp) {
		// Sends the chosen option 1-based (index 2 becomes option=3), then shows progress dialog
		// 2. The reply becomes message 300 carrying the question JSON, index and text, which the
		// handler uses to choose the result screen.
		String qidValue = jsonObject.optString("id");
		answerRequest = hs.request(new ResponseListener() {
			@Override
			public void onReponse(Object reqId, InputStream is)
					throws IOException {
				String str = new String(CommonUtils.readBytes(is));
				hs.removeRequest(reqId);
				Message msg = handler.obtainMessage();
				// Only a reply matching the latest answerRequest is filled in. A reply to an
				// earlier, overwritten request posts an empty message that the handler ignores.
				if (reqId.equals(answerRequest)) {
					msg.what = 300;
					Bundle bundle = new Bundle();
					bundle.putString("jsonObject", jsonObject.toString());
					bundle.putInt("listAnswerKeyTemp", listAnswerKeyTemp);
					bundle.putString("listAnswerValueTemp", listAnswerValueTemp);
					msg.setData(bundle);
					msg.obj = str;
				}
				handler.sendMessage(msg);
			}
		}, new String[] {
				"cmiajax/?",
				"mod=question&func=add_answer&qid=" + qidValue + "&option="
						+ (listAnswerKeyTemp + 1) }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
		showDialog(2);
	}

	/**
	 * Every page reuses the same view ids, so each clicked view's tag carries the page-specific
	 * value: the uid for the avatar, the pic URL for the picture, and the shown option count for
	 * the other-answer button.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.detail_avatar: {
			String uid = v.getTag().toString();

			Intent profileInten = new Intent(context,
					ShowProfileNewActivity.class);
			profileInten.putExtra("uid", uid);
			profileInten.putExtra("from", "1");
			startActivity(profileInten);
		}
			break;
		case R.id.other_answer: {
			// The tag is the shown option count set in addOptionViews. For example, three visible
			// options give 3, which becomes the answer key.
			int keyLength = CommonUtils.toInt(v.getTag().toString());
			showOtherAnswerDialog(keyLength);
		}
			break;

		case R.id.header_btn_left:
			finish();
			break;
		case R.id.header_btn_right2:
			MobclickAgent.onEvent(context, "answer_detail_share");
			try {
				
					// Shares the question on screen: its description plus the labeled options, its
					// id and its 400-size picture. Any exception while building the intent is
					// swallowed and nothing is shared.
					if (questions == null || questions.size() == 0) {
						return;
					}
					intent = new Intent(this, OpenMainLayer.class);
					// This local reads the pager's current item and shadows the currentPosition
					// field.
					int currentPosition = viewPager.getCurrentItem();
					JSONObject jsonObject = questions.get(currentPosition);
					String description = jsonObject.optString("description");
					StringBuilder sb = new StringBuilder();
					sb.append(description);

					// 选项
					JSONArray jsonArray = jsonObject.optJSONArray("options");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							sb.append(" ");
							sb.append(optionLabels[i] + "、");
							sb.append(jsonArray.optString(i));
							sb.append(";");
						}
					}
					intent.putExtra("from", 3);
					intent.putExtra("qid", jsonObject.optString("id"));
					intent.putExtra("content", sb.toString());
					intent.putExtra("pic", jsonObject.optString("pic_url400"));
					startActivity(intent);
			
			} catch (Exception e) {
			}

			break;
		case R.id.recommand_item_image: {
			MobclickAgent.onEvent(context, "answer_large_pic");
			intent = new Intent(context, ShowLargePhotoActivity.class);
			intent.putExtra("pic_large", v.getTag().toString());
			startActivity(intent);
		}
			break;
		}

	}

	/**
	 * The dialog is built once, with its width taken from global_px432dp, and then reused. Later
	 * calls only show it again, keeping any text left in the field.
	 */
	private void showOtherAnswerDialog(final int keyLength) {
		otherAnswerKeyLength = keyLength;
		if (otherAnswerDialog != null) {
			otherAnswerDialog.show();
		} else {
			otherAnswerDialog = new Dialog(this, R.style.Dialog_loading);
			View view = LayoutInflater.from(this).inflate(
					R.layout.answer_other_dialog, null);
			Button confirmButton = (Button) view
					.findViewById(R.id.setting_account_bind_confirm);
			Button cancelButton = (Button) view
					.findViewById(R.id.setting_account_bind_cancel);
			final EditText textView = (EditText) view
					.findViewById(R.id.setting_account_bind_text);
			
			Window dialogWindow = otherAnswerDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = getResources().getDimensionPixelSize(R.dimen.global_px432dp);
			dialogWindow.setAttributes(lp);
			
			confirmButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String answer = (textView.getText()).toString().trim();
					// Blank input after trimming shows a toast and leaves the dialog open.
					if("".equals(answer)){
						AppUtils.showToast(context, "请输入你的答案");
					}else{
						submitOtherAnswer(answer, otherAnswerKeyLength);
						otherAnswerDialog.dismiss();
					}
				}
			});
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					otherAnswerDialog.dismiss();
				}
			});
			otherAnswerDialog.addContentView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			otherAnswerDialog.setCancelable(true);
			otherAnswerDialog.setCanceledOnTouchOutside(true);
			otherAnswerDialog.show();
		}
	}

	
	/**
	 * 提交其它答案
	 * @param str
	 * @param keyLength
	 */
	private void submitOtherAnswer(final String str, final int keyLength) {
		// Targets the page on screen when confirmed. The typed text is URI-encoded and sent with
		// the fixed option=10 and the author uid. The reply becomes message 300 with arg1 100, the
		// placeholder text and keyLength as the index, which adds the extra labeled line to the
		// result summary.
		showDialog(2);
		final int currentPosition = viewPager.getCurrentItem();
		final JSONObject jsonObject = questions.get(currentPosition);
		String uidValue = jsonObject.optString("uid");
		String qidValue = jsonObject.optString("id");

		otherAnswerRequest = hs.request(new ResponseListener() {
			@Override
			public void onReponse(Object reqId, InputStream is)
					throws IOException {
				String str = new String(CommonUtils.readBytes(is));
				hs.removeRequest(reqId);
				Message msg = handler.obtainMessage();
				if (reqId.equals(otherAnswerRequest)) {
					msg.what = 300;
					msg.obj = str;
					Bundle bundle = new Bundle();
					bundle.putInt("listAnswerKeyTemp", keyLength);
					bundle.putString("listAnswerValueTemp", "我有其它答案");
					bundle.putString("jsonObject", jsonObject.toString());
					msg.arg1 = 100;
					msg.setData(bundle);

				}
				handler.sendMessage(msg);
			}
		}, new String[] {
				"cmiajax/?",
				"mod=question&func=add_answer&option=10&uid=" + uidValue
						+ "&qid=" + qidValue + "&content=" + Uri.encode(str) }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

	}

	/**
	 * Reports the question on screen. keyId is the 0-based index of the chosen reason and is sent
	 * 1-based, so the third reason gives detail_sort_key=3. The reply returns through onReponse as
	 * message 200.
	 */
	private void submitComplaint(final int keyId) {
		final int currentPosition = viewPager.getCurrentItem();
		final JSONObject jsonObject = questions.get(currentPosition);
		String uidValue = jsonObject.optString("uid");
		String qidValue = jsonObject.optString("id");

		complainRequest = hs.request(
				this,
				new String[] {
						"cmiajax/?",
						"mod=police&func=add_complain&target_uid=" + uidValue
								+ "&target_id=" + qidValue
								+ "&sort_key=20&detail_sort_key="
								+ (keyId + 1) }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Offers five reasons. The list dialog delivers the choice as message 1, whose obj is a map
	 * holding "keyid". A prior successful report blocks submission with a toast; otherwise
	 * progress dialog 2 is shown and the complaint is sent.
	 */
	public void showReportDialog() {
		String arrayClick[] = new String[] { "包含政治内容", "包含色情内容", "包含辱骂内容",
				"涉及知识产权", "包含广告或欺诈内容" };
		Handler questionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HashMap<String, String> returnValue = (HashMap<String, String>) msg.obj;
				String keyValue = returnValue.get("keyid");
				int keyId = CommonUtils.toInt(keyValue);

				switch (msg.what) {
				case 1:
					// 进行提交
					if (reported) {
						AppUtils.showToast(context, "已经举报过该问题了");
						return;
					}
					showDialog(2);
					submitComplaint(keyId);
					break;
				}
			}
		};
		AppUtils.showListDialogWithCancel(context, "举报提问", 1, arrayClick,
				questionHandler, 1, null);

	}

	/**
	 * Pages are rebuilt on every notifyDataSetChanged because getItemPosition returns
	 * POSITION_NONE. cachedViews keeps page views whose video download is still running, so they
	 * can be reattached instead of rebuilt.
	 */
	public class QuestionPagerAdapter extends PagerAdapter {
		HashMap<Integer, View> cachedViews = new HashMap<Integer, View>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			boolean hasView = false;
			// A cached view is reused only on API 14+ and only if it contains a player, which is
			// marked not ready again. Otherwise a new view is built from questions at that
			// position.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (cachedViews.containsKey(position)) {
					view = cachedViews.get(position);
					final PlayerView playTextureView = (PlayerView) view
							.findViewById(R.id.recommand_item_videoview);
					if (playTextureView != null) {
						// 重新赋值surfaceTExture
						hasView = true;
						playTextureView.setReady(false);
					}
				}
			}
			if (!hasView) {
				view = createQuestionView(questions.get(position), position);
			}
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * The player is marked ready before removal. If the start icon holds a DownloadTask, a
		 * finished download with a file path drops the position from the cache, while an
		 * unfinished one stores the view under its position. Pages without a task are never
		 * cached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final PlayerView playTextureView = (PlayerView) ((View) object)
					.findViewById(R.id.recommand_item_videoview);
			if (null != playTextureView) {
				playTextureView.setReady(true);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				final ImageView startImageView = (ImageView) ((View) object)
						.findViewById(R.id.recommand_item_start);
				final DownloadTask asyncTask = (DownloadTask) startImageView
						.getTag();
				if (null != asyncTask) {
					if (asyncTask.getFilePath() != null
							&& asyncTask.isCompleted()) {
						if (cachedViews.containsKey(position)) {
							cachedViews.remove(position);
						}
					} else {
						cachedViews.put(position, (View) object);
					}
				}
			}

			container.removeView((View) object);
		}
	}

	/**
	 * Reads the whole body and releases the request, then posts 100 for the recommend request or
	 * 200 for the complaint. The handler does the rest on the main looper.
	 */
	@Override
	public void onReponse(Object reqId, InputStream is)
			throws IOException {
		String str = new String(CommonUtils.readBytes(is));
		hs.removeRequest(reqId);

		Message msg = handler.obtainMessage();
		if (reqId.equals(recommendRequest)) {
			msg.what = 100;
			msg.obj = str;
		} else if (reqId.equals(complainRequest)) {
			msg.what = 200;
			msg.obj = str;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object reqId, InputStream is)
			throws IOException {
	}

	/**
	 * Removes already queued messages of these codes, so replies waiting in the queue do not start
	 * a result screen or touch the pager after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(100);
		handler.removeMessages(200);
		handler.removeMessages(300);
		handler.removeMessages(600);
	}

}
