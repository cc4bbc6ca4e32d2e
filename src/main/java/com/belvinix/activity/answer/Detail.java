/*
 * Shows questions fetched from the server, one per ViewPager page, and lets the user answer by
 * tapping an option or typing another answer, report a question, share it, open its large picture
 * or play its video. loadNext and loadPrevious build query strings for the same list function.
 * onReponse routes each reply by its saved request id to a handler message: 100 appends questions,
 * 600 puts earlier ones in front and 200 reports a complaint result. The answer submitters send
 * code 300 through their own listeners. The shared items list is the adapter's data, so a page
 * position is an index into it, and a successful answer opens a result screen and finishes this
 * activity.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搭讪详情 - 视频版本
 */
public class Detail extends BaseActivity implements View.OnClickListener, ResponseListener {

	/**
	 * Page number sent by loadPrevious; it starts as the "page" extra and is then taken from the
	 * history entry each earlier batch is anchored on.
	 */
	private int currentPage;

	/**
	 * Loading overlay; code 100 hides it after handling a reply that has a body, whatever its
	 * retcode.
	 */
	private FrameLayout progressLayout;

	/**
	 * Question id that loadNext resumes from in place of its qid argument whenever it is
	 * non-empty. It starts null, is set from the "id" extra when coming from "result", and code
	 * 100 replaces it with the last question of each list reply. While it is still null, the first
	 * question of a reply is checked for being already answered.
	 */
	private String lastQid;

	/**
	 * Questions in pager order: code 100 appends, code 600 inserts at the front and onDestroy
	 * clears it. Each page position indexes this list, so inserting at the front shifts every
	 * existing page.
	 */
	private final List<JSONObject> items = Collections
			.synchronizedList(new ArrayList<JSONObject>());

	/**
	 * Storage cache that toggleVideo asks for a downloaded video file and hands to each
	 * DownloadTask.
	 */
	private FileCache fileCache;

	/**
	 * Letter for an option by its index: option 0 is "A" and option 2 is "C". The array holds 26
	 * letters.
	 */
	private final String[] optionLabels = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };

	/**
	 * 获取列表的请求Id
	 */
	private Object listRequestId;

	/**
	 * Id of the report request; onReponse turns its reply into message 200.
	 */
	private Object complainRequestId;

	/**
	 * Id of the latest earlier-questions request; onReponse turns its reply into message 600.
	 */
	private Object prevRequestId;

	/**
	 * 标示举报结果
	 */
	protected boolean reported = false;

	/**
	 * Loads the avatar and the question picture for each page built in createPageView.
	 */
	private ImageLoader imageLoader;

	/**
	 * Read by showGuideIfNeeded; the handler fetches its own copy to read saveFlow.
	 */
	protected UserConfig userConfig;

	/**
	 * Persists userConfig once the guide flag has been flipped.
	 */
	protected SettingsManager configManager;

	/**
	 * This activity, kept for toasts and analytics events raised from inside listeners.
	 */
	private Context context;

	/**
	 * Inflates pages and option rows.
	 */
	private LayoutInflater inflater;

	/**
	 * Overwritten by createPageView with each page it builds, so it holds the name from the page
	 * created most recently, which need not be the page on screen.
	 */
	private String username;

	/**
	 * The "id" extra, passed as qid to the first loadNext.
	 */
	private String questionId;

	/**
	 * 每页个数
	 */
	private int pageSize = 24;

	private DetailPagerAdapter adapter;

	private ViewPager viewPager;

	/**
	 * Created in onCreate on the main thread; every reply listener posts to it, so JSON handling
	 * and view updates run there.
	 */
	private Handler handler;

	/**
	 * Upper age bound from "endAge". Requests include age_max only when it is above 0, so the
	 * default 0 leaves it out.
	 */
	private int ageMax;

	/**
	 * Lower age bound from "startAge". Like ageMax, it is sent only when above 0.
	 */
	private int ageMin;

	/**
	 * From the "city" extra; loadNext always sends it, including the default 0, while loadPrevious
	 * never does.
	 */
	private int city;

	/**
	 * Number of questions asked for per load (the "top" parameter), and the size of one history
	 * block in loadPrevious and onPageSelected.
	 */
	private final int defaultPageSize = 10;

	/**
	 * 当前的页
	 */
	private int page;

	/**
	 * 加载了几页分页数据
	 */
	private int loadedPages = 1;

	/**
	 * 历史浏览记录
	 */
	private final ArrayList<Bundle> history = new ArrayList<Bundle>();

	/**
	 * Set by code 600 when it inserted questions and moved the pager. The next onPageSelected then
	 * only records the new position and skips video pausing and the paging triggers.
	 */
	private boolean ignorePageSelect = false;

	/**
	 * 问题的流量标记，1标识普通问题；2标示系统问题；4视频问题
	 */
	private int flag = 1;

	/**
	 * The "uid" extra; loadPrevious always sends it, and loadNext sends it only when systemCall is
	 * false.
	 */
	private String userId;

	/**
	 * When true, loadNext leaves out the uid parameter; onCreate sets it from the "to" and "from"
	 * extras.
	 */
	private boolean systemCall = false;

	/**
	 * 用于视频缓存， key=视频URL
	 */
	private HashMap<String, String> videoPathCache = new HashMap<String, String>();

	/**
	 * 初始的问题ID
	 */
	private String initialId = null;

	/**
	 * 当前的位置
	 */
	private int currentPosition = 0;

	HashMap<String, DownloadTask> videoTasks = new HashMap<String, DownloadTask>();

	/**
	 * Id the other-answer reply listener compares against before it builds message 300.
	 */
	private Object otherAnswerRequestId;

	/**
	 * Id the tapped-option reply listener compares against before it builds message 300.
	 */
	protected Object submitAnswerRequestId;

	/**
	 * Created on first use and then reused for every question; otherAnswerKeyLength tells it which
	 * key to submit.
	 */
	private Dialog otherAnswerDialog;

	/**
	 * Option count of the question the other-answer dialog was last opened for
	 */
	private int otherAnswerKeyLength;

	/**
	 * 一个问题选中的key
	 */
	private int selectedKey;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_detail_viewpager);
		fileCache = AppServices.getInstance(this).getFileManager();
		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		context = this;
		configManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		// Must be read here, before showGuideIfNeeded, which checks it.
		userConfig = configManager.getUserConfig();
		// 显示UI引导
		showGuideIfNeeded();
		inflater = LayoutInflater.from(this);

		Intent intent = getIntent();
		questionId = intent.getStringExtra("id");
		ageMin = intent.getIntExtra("startAge", 0);
		ageMax = intent.getIntExtra("endAge", 0);
		city = intent.getIntExtra("city", 0);
		userId = intent.getStringExtra("uid");

		initialId = questionId;

		// 获取系统问题标识
		if ("true".equals(intent.getStringExtra("isSystem"))) {
			// Flag 2 marks system questions; it is sent with every request until a list reply
			// overwrites it with the flag of its last question.
			flag = 2;
		}

		// 根据来源判断是否按系统问题请求
		if ("callToAnswer".equals(getIntent().getStringExtra("to"))) {
			// Coming from "callToAnswer", systemCall is true unless the "systemCall" extra is
			// exactly "false", so a missing extra also gives true. Coming from "detail", only
			// "isSystem" equal to "true" gives true. From anywhere else it stays false.
			if ("false".equals(getIntent().getStringExtra("systemCall"))) {
				systemCall = false;
			} else {
				systemCall = true;
			}
		} else if ("detail".equals(getIntent().getStringExtra("from"))) {
			if ("true".equals(getIntent().getStringExtra("isSystem"))) {
				systemCall = true;
			} else {
				systemCall = false;
			}
		}

		// 浏览的历史记录
		ArrayList<Bundle> tempList = intent.getParcelableArrayListExtra("list");
		if (tempList != null && tempList.size() > 0) {
			// Each history bundle carries "qid" and "page", which loadPrevious reads when paging
			// backwards.
			history.addAll(tempList);
		}

		String from = intent.getStringExtra("from");
		// Defaults to 1; currentPage starts from the same value and later follows the history
		// anchors.
		page = intent.getIntExtra("page", 1);
		currentPage = page;
		pageSize = intent.getIntExtra("pageSize", 24);

		if ("result".equals(from)) {
			// With lastQid set, the first request resumes from this id. The already-answered
			// redirect for the first question is skipped, and that first returned item is not
			// added as a page.
			lastQid = intent.getStringExtra("id");
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.header_text_center);
		titleView.setText("话题搭讪");
		if ("result".equals(from)
				&& !"callToAnswer".equals(getIntent().getStringExtra("to"))) {
			// Only the icon changes; the click still just finishes.
			backButton.setImageResource(R.drawable.button_globaltop_home);
		}

		ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right2);
		shareButton.setImageResource(R.drawable.button_globaltop_share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(this);

		progressLayout = (FrameLayout) findViewById(R.id.profile_detail_progress);
		// 配置消息处理
		initHandler();

		// 如果是顶部广告进来的，则只显示一条数据
		if ("adver".equals(intent.getStringExtra("from"))) {
			// An ad entry asks for a single question, and code 100 keeps only one.
			loadNext(questionId, 1);
		} else {
			// 加载下一页
			loadNext(questionId, defaultPageSize);
		}

		// The adapter is created here, after the first request has gone out; code 100 calls
		// notifyDataSetChanged on it when the reply is handled.
		initViewPager();
	}

	/**
	 * 显示引导
	 */
	private void showGuideIfNeeded() {
		// 尚未显示过引导时，显示UI引导
		if (userConfig != null && userConfig.detailGuideShown != null) {

			// Only the exact string "false" shows the guide. The flag is set to "true" and saved
			// before DetailGuideActivity starts, so the guide appears once; a null config or null
			// flag shows nothing.
			if ("false".equals(userConfig.detailGuideShown)) {
				userConfig.detailGuideShown = "true";

				// 保存配置
				configManager.saveConfig(userConfig);

				Intent intent = new Intent(this, DetailGuideActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * 加载之前的记录
	 * 
	 * @param top
	 */
	private void loadPrevious(int top) {
		// 拼装请求参数
		StringBuilder sBuilder = new StringBuilder();
		// Same list function as loadNext, but the user id is always sent and city never is.
		sBuilder.append("mod=question&func=answer_user_3");
		sBuilder.append("&uid=");
		sBuilder.append(userId);
		// preTop is how many earlier questions to ask for and preQid is the history entry they are
		// anchored on. With empty history both stay unset and no request is sent.
		int preTop = 0;
		String preQid = null;
		if (history != null && history.size() > 0) {
			int size = history.size();
			// Walks back through history one block of top entries per loaded page. With 25 entries
			// and top 10, loadedPages 1 gives 25 > 10, anchor history[15] and top 10. loadedPages
			// 2 anchors history[5]. loadedPages 3 gives 25 <= 30, so top = 25 - 20 = 5, anchored
			// on history[0].
			if (size <= loadedPages * top) {
				preTop = size - (loadedPages - 1) * top;
				Bundle preQuestion = history.get(0);
				preQid = preQuestion.getString("qid");
				currentPage = preQuestion.getInt("page");
			} else {
				preTop = top;
				Bundle preQuestion = history.get(size - loadedPages * top);
				preQid = preQuestion.getString("qid");
				// The anchor's page becomes the page parameter.
				currentPage = preQuestion.getInt("page");
			}
		}

		// A request goes out only when both a count and an anchor exist. Its id is kept in
		// prevRequestId so onReponse turns the reply into message 600.
		if (preTop != 0 && preQid != null) {
			sBuilder.append("&qid=");
			sBuilder.append(preQid);
			sBuilder.append("&top=");
			sBuilder.append(preTop);
			sBuilder.append("&page=");
			sBuilder.append(currentPage);
			sBuilder.append("&count=");
			sBuilder.append(pageSize);

			if (ageMin > 0) {
				sBuilder.append("&age_min=");
				sBuilder.append(ageMin);
			}
			if (ageMax > 0) {
				sBuilder.append("&age_max=");
				sBuilder.append(ageMax);
			}

			sBuilder.append("&flag=");
			sBuilder.append(flag);

			// 开始请求数据
			prevRequestId = hs.request(this, new String[] {
					"cmiajax/?", sBuilder.toString() }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
	}

	/**
	 * 加载下一页
	 * 
	 * @param qid
	 *            话题id
	 * @param top
	 *            加载的个数
	 */
	private void loadNext(String qid, int top) {
		// 拼装请求参数
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("mod=question&func=answer_user_3");
		// Requests marked systemCall leave the user id out.
		if (!systemCall) {
			sBuilder.append("&uid=");
			sBuilder.append(userId);
		}

		if (qid != null) {
			sBuilder.append("&qid=");
			// A non-empty lastQid takes precedence over qid, so after the first reply each load
			// resumes from the last question already received; a null qid omits the parameter
			// entirely.
			if (lastQid != null && !lastQid.equals("")) {
				sBuilder.append(lastQid);
			} else {
				sBuilder.append(qid);
			}
		}
		// For qid Q, top 10, page 1, pageSize 24, city 0, flag 1 and no ages, the query is
		// "mod=question&func=answer_user_3&uid=…&qid=Q&top=10&page=1&count=24&city=0&flag=1".
		sBuilder.append("&top=");
		sBuilder.append(top);
		sBuilder.append("&page=");
		sBuilder.append(page);
		sBuilder.append("&count=");
		sBuilder.append(pageSize);

		if (ageMin > 0) {
			sBuilder.append("&age_min=");
			sBuilder.append(ageMin);
		}
		if (ageMax > 0) {
			sBuilder.append("&age_max=");
			sBuilder.append(ageMax);
		}
		sBuilder.append("&city=");
		sBuilder.append(city);

		// flag is the last parameter; the request id goes into listRequestId so onReponse routes
		// the reply to message 100.
		sBuilder.append("&flag=");
		sBuilder.append(flag);

		// 开始请求数据
		listRequestId = hs.request(this, new String[] { "cmiajax/?",
				sBuilder.toString() }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * dispatchMessage is overridden, so every message goes straight to this switch on the main
	 * thread.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				// Code 100: a batch of questions requested by loadNext.
				case 100: {
					try {
						// A null body leaves without hiding the loading overlay. A retcode other
						// than "1" skips the data but still hides it.
						if (msg.obj != null) {
							JSONObject json = new JSONObject(msg.obj.toString());
							String retcode = json.optString("retcode");
							if ("1".equals(retcode)) {
								JSONArray array = json.optJSONArray("data");

								// Code 300 adds each answered qid to this list, and questions
								// found in it are filtered out below.
								ArrayList<String> alreadyAnswer = um.getCurrentUser().answeredQids;
								int alreadyAnswerNum = 0;

								SettingsManager settingsManager = AppServices.getInstance(
										getApplicationContext())
										.getSettingsManager();
								UserConfig userConfig = settingsManager.getUserConfig();

								// 标示是否是流量模式
								boolean isSaveFlow = "true".equals(userConfig.saveFlow);

								for (int m = 0; m < array.length(); m++) {
									JSONObject jsonObject = array.getJSONObject(m);

									String tempQid = jsonObject.optString("qid");
									String pic = jsonObject.optString("pic_big");
									// 第一条问题已经回答过时，直接跳入结果页
									if (m == 0 && lastQid == null) {
										if (!"result".equals(getIntent().getStringExtra(
												"from"))
												&& "1".equals(jsonObject
														.optString("is_answer"))) {
											// flag "2" goes to ResultSystemActivity with the
											// user's earlier option; any other flag goes to
											// UserResultActivity.
											if ("2".equals(jsonObject.optString("flag"))) {
												Intent ShareIntent = new Intent(Detail.this,
														ResultSystemActivity.class);
												Bundle bundle = new Bundle();
												bundle.putString(
														"myoption_value",
														jsonObject.optString("own_option_value"));
												bundle.putString("myoption_key",
														jsonObject.optString("answer_option"));
												bundle.putString("content",
														jsonObject.optString("content"));
												bundle.putString("qid",
														jsonObject.optString("qid"));
												bundle.putString("uid",
														jsonObject.optString("uid"));
												bundle.putString("pic",
														jsonObject.optString("pic_big"));
												bundle.putString("is_answerd", "1");
												if ("callToAnswer".equals(getIntent()
														.getStringExtra("to"))) {
													bundle.putString("to", "callToAnswer");
												}
												JSONObject shareJson = jsonObject;
												// allAnswers lists every option with its letter:
												// options "Yes" and "No" give " A、Yes; B、No;".
												StringBuilder sb = new StringBuilder();
												JSONArray jsonArray = shareJson
														.optJSONArray("options");
												if (jsonArray.length() > 0) {
													for (int i = 0; i < jsonArray
															.length(); i++) {
														sb.append(" ");
														sb.append(optionLabels[i] + "、");
														sb.append(jsonArray.getJSONObject(i)
																.optString("value"));
														sb.append(";");
													}
												}
												bundle.putString("allAnswers",
														sb.toString());
												ShareIntent.putExtras(bundle);
												startActivity(ShareIntent);
											} else {
												Intent resultIntent = new Intent();
												resultIntent
														.putExtra(
																"qid",
																jsonObject
																		.optString("qid"));
												resultIntent.putExtra("startAge", ageMin);
												resultIntent.putExtra("endAge", ageMax);
												resultIntent.putExtra("isFirst", 0);
												resultIntent.putExtra("is_answerd", "1");
												// When flag_user_uid exists it replaces the
												// question's uid, and hasUid is set to "true".
												if (jsonObject.has("flag_user_uid")) {
													resultIntent.putExtra("hasUid", "true");
													resultIntent.putExtra("uid",
															jsonObject.optString("flag_user_uid"));
												} else {
													resultIntent.putExtra("uid",
															jsonObject.optString("uid"));
												}
												// Result screens get "to"="callToAnswer" when this
												// screen was opened that way, otherwise
												// "from"="detail".
												if (!"callToAnswer".equals(getIntent()
														.getStringExtra("to"))) {
													resultIntent.putExtra("from", "detail");
												} else {
													resultIntent.putExtra("to", "callToAnswer");
												}
												JSONObject shareJson = jsonObject;
												StringBuilder sb = new StringBuilder();
												JSONArray jsonArray = shareJson
														.optJSONArray("options");
												if (jsonArray.length() > 0) {
													for (int i = 0; i < jsonArray.length(); i++) {
														sb.append(" ");
														sb.append(optionLabels[i] + "、");
														sb.append(jsonArray.getJSONObject(i)
																.optString("value"));
														sb.append(";");
													}
												}
												resultIntent.putExtra("allAnswers",
														sb.toString());
												resultIntent.setClass(Detail.this,
														UserResultActivity.class);
												startActivity(resultIntent);
											}

											// return rather than break, so no item is added and
											// the overlay is left as it is while this activity
											// closes.
											finish();
											return;
										} else if ("detail".equals(getIntent()
												.getStringExtra("from"))) {
											// 从列表进来的，加载之前的记录
											loadPrevious(defaultPageSize);
										}

									}

									// 普通模式加载大图
									if (isSaveFlow) {
										jsonObject.put("pic",
												jsonObject.optString("pic_400"));
									} else {
										jsonObject.put("pic",
												jsonObject.optString("pic_big"));
									}

									// 如果是顶部广告进来的，只添加一条
									if ("adver".equals(getIntent()
											.getStringExtra("from"))) {
										items.add(jsonObject);
										break;
									}

									// When resuming after lastQid, the reply's first item is the
									// resume point and is skipped, so 10 returned items give at
									// most 9 pages.
									if (m != 0 || lastQid == null || lastQid.equals("")) {
										// The last item of the reply, whether kept or filtered,
										// sets lastQid, page and flag for the next loadNext.
										if (m == array.length() - 1) {
											lastQid = tempQid;

											page = jsonObject.optInt("page", 1);
											flag = jsonObject.optInt("flag", 1);
										}

										// Questions answered on the server or locally, and
										// questions whose pic_big is empty or "null", are counted
										// instead of shown.
										if ("1".equals(jsonObject.optString("is_answer"))
												|| alreadyAnswer.contains(tempQid)
												|| "null".equals(pic)
												|| "".equals(pic)) {
											alreadyAnswerNum++;
										} else {
											items.add(jsonObject);
										}
									}
								}

								// 如果已经回答的太多，则自动加载下一页
								if (alreadyAnswerNum > 5) {
									loadNext(lastQid, defaultPageSize);
								}

								// Every page is rebuilt here, because getItemPosition returns
								// POSITION_NONE.
								adapter.notifyDataSetChanged();
							}
						} else {
							break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					progressLayout.setVisibility(View.GONE);
					break;
				}
				// Code 200: reply to a report. Retcode "1" sets reported, which makes
				// showReportDialog refuse further reports.
				case 200: {
					try {
						if (msg.obj != null) {
							JSONObject json = new JSONObject(msg.obj.toString());
							String retcode = json.optString("retcode");

							if ("1".equals(retcode)) {
								reported = true;
								AppUtils.showToast(Detail.this, "举报成功");
							} else {
								AppUtils.showToast(Detail.this, "举报失败");
							}
						} else {
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Pairs with the showDialog(2) made before the report request.
					dismissMyDialog(2);

					break;
				}
				// Code 300: reply to an answer from submitAnswer or submitOtherAnswer. The dialog
				// they opened is closed first, so every exit below leaves it closed.
				case 300: {
					dismissMyDialog(2);
					String str = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(str);
						String retcode = json.optString("retcode");
						boolean isFirst = false;

						// -1, -3 and -4 only show a toast and keep the user on this page. -2
						// (already answered) and every other code go on to the result screen, and
						// isFirst is true only for the other codes.
						if ("-1".equals(retcode)) {
							AppUtils.showToast(context, "答题失败：不能回答自己的问题");
							break;
						} else if ("-3".equals(retcode)) {
							AppUtils.showToast(context, "答题失败：您与该用户的交友取向不匹配");
							break;
						} else if ("-4".equals(retcode)) {
							AppUtils.showToast(context, "答题失败：这道题目已经被删除");
							break;
						}

						if ("-2".equals(retcode)) {
							AppUtils.showToast(context, "已经回答过这道题");
						} else {
							isFirst = true;
						}

						// 获取列表选中的内容
						Bundle dataBundle = msg.getData();
						String listAnswerValueTemp = dataBundle
								.getString("listAnswerValueTemp");
						// The key is 0-based for a tapped option and is the shown option count for
						// an other answer. The value is the option text or "我有其它答案".
						int listAnswerKeyTemp = dataBundle.getInt("listAnswerKeyTemp");

						if (items.size() != 0) {
							// The question is rebuilt from the JSON text captured when the answer
							// was sent, not read from items.
							JSONObject jsonObject = new JSONObject(
									dataBundle.getString("jsonObject"));

							// 将已经回答过的id保存本地
							um.getCurrentUser().answeredQids.add(jsonObject.getString("qid"));

							// 跳转到相应的回答结果
							if ("2".equals(jsonObject.optString("flag"))) {
								Intent ShareIntent = new Intent(Detail.this,
										ResultSystemActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("myoption_value", listAnswerValueTemp);
								// Option keys are 1-based in the data and stored minus one in
								// addOptions, so +1 restores them. Key 3 is stored as 2 and sent
								// as "3". For "other answer" the stored value is the shown option
								// count, giving count + 1.
								bundle.putString("myoption_key", (listAnswerKeyTemp + 1)
										+ "");
								bundle.putString("content",
										jsonObject.optString("content"));
								bundle.putString("qid", jsonObject.optString("qid"));
								bundle.putString("uid", jsonObject.optString("uid"));
								bundle.putString("pic",
										jsonObject.optString("pic_big"));
								// "2" here, against "1" in code 100, marks an answer given just
								// now rather than one given earlier.
								bundle.putString("is_answerd", "2");
								if ("callToAnswer".equals(getIntent().getStringExtra(
										"to"))) {
									bundle.putString("to", "callToAnswer");
								}

								JSONObject shareJson = jsonObject;
								StringBuilder sb = new StringBuilder();
								JSONArray jsonArray = shareJson.optJSONArray("options");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										sb.append(" ");
										sb.append(optionLabels[i] + "、");
										sb.append(jsonArray.getJSONObject(i).optString(
												"value"));
										sb.append(";");
									}

									// An other answer whose key reaches past the listed options
									// gets its own letter. With options A–C and no "我有其它答案" entry,
									// key 3 >= 3 adds " D、我有其它答案;". When that entry is the fourth
									// option, the key is 3 < 4 and the option loop has already
									// listed it.
									if (msg.arg1 == 100 && listAnswerKeyTemp >= jsonArray.length()) {
										sb.append(" ");
										sb.append(optionLabels[jsonArray.length()] + "、");
										sb.append("我有其它答案");
										sb.append(";");
									}
								}
								bundle.putString("allAnswers", sb.toString());
								ShareIntent.putExtras(bundle);
								startActivity(ShareIntent);
							} else {
								Intent resultIntent = new Intent();
								resultIntent.putExtra("qid",
										jsonObject.optString("qid"));
								if (jsonObject.has("flag_user_uid")) {
									resultIntent.putExtra("hasUid", "true");
									resultIntent.putExtra("uid",
											jsonObject.optString("flag_user_uid"));
								} else {
									resultIntent.putExtra("uid",
											jsonObject.optString("uid"));
								}
								resultIntent.putExtra("is_answerd", "2");
								resultIntent.putExtra("startAge", ageMin);
								resultIntent.putExtra("endAge", ageMax);
								// 1 unless the reply was -2.
								resultIntent.putExtra("isFirst", isFirst ? 1 : 0);
								if (!"callToAnswer".equals(getIntent().getStringExtra(
										"to"))) {
									resultIntent.putExtra("from", "detail");
								} else {
									resultIntent.putExtra("to", "callToAnswer");
								}

								JSONObject shareJson = jsonObject;
								StringBuilder sb = new StringBuilder();
								JSONArray jsonArray = shareJson.optJSONArray("options");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										sb.append(" ");
										sb.append(optionLabels[i] + "、");
										sb.append(jsonArray.getJSONObject(i).optString(
												"value"));
										sb.append(";");
									}

									if (msg.arg1 == 100 && listAnswerKeyTemp >= jsonArray.length()) {
										sb.append(" ");
										sb.append(optionLabels[jsonArray.length()] + "、");
										sb.append("我有其它答案");
										sb.append(";");
									}
								}
								resultIntent.putExtra("allAnswers", sb.toString());
								resultIntent.setClass(Detail.this,
										UserResultActivity.class);
								startActivity(resultIntent);
							}

							// Closes after starting either result screen; with items empty nothing
							// opens and the user stays.
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
				// Code 600: earlier questions from loadPrevious, placed in front of the current
				// pages.
				case 600: {
					// 加载之前记录的请求
					try {
						if (msg.obj != null) {
							JSONObject json = new JSONObject(msg.obj.toString());
							String retcode = json.optString("retcode");
							if ("1".equals(retcode)) {
								JSONArray array = json.optJSONArray("data");

								if (array != null && array.length() != 0) {

									ArrayList<String> alreadyAnswer = null;
									int alreadyAnswerNum = 0;

									SettingsManager settingsManager = AppServices.getInstance(
											getApplicationContext())
											.getSettingsManager();
									UserConfig userConfig = settingsManager.getUserConfig();

									// 标示是否是流量模式
									boolean isSaveFlow = "true".equals(userConfig.saveFlow);

									ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();

									// The loop stops one short, so the last element of the reply
									// is never used: 11 items are examined as 10.
									for (int m = 0; m < array.length() - 1; m++) {
										alreadyAnswer = um.getCurrentUser().answeredQids;
										JSONObject jsonObject = array.getJSONObject(m);

										String tempQid = jsonObject.optString("qid");
										String pic = jsonObject.optString("pic_big");
										// Same filter as code 100, but here the "pic" field is
										// only set on questions that are kept.
										if ("1".equals(jsonObject.optString("is_answer"))
												|| alreadyAnswer.contains(tempQid)
												|| "null".equals(pic)
												|| "".equals(pic)) {
											alreadyAnswerNum++;
										} else {
											// 普通模式加载大图
											if (isSaveFlow) {
												jsonObject.put("pic", jsonObject
														.optString("pic_400"));
											} else {
												jsonObject.put("pic",
														jsonObject.optString("pic_big"));
											}

											arrayList.add(jsonObject);
										}
									}

									// Inserting the batch at index 0 keeps its order ahead of the
									// existing pages.
									items.addAll(0, arrayList);

									// 滚动到加载成功后的位置
									loadedPages++;
									// The visible question moved right by the inserted count, so
									// the pager jumps by the same count. At item 1 with 4 inserted
									// it goes to 5, and ignorePageSelect makes the resulting
									// selection just record 5.
									ignorePageSelect = arrayList.size() > 0;
									viewPager.setCurrentItem(viewPager
											.getCurrentItem() + arrayList.size());

									// As in code 100, more than 5 skipped requests the next
									// earlier block at once.
									if (alreadyAnswerNum > 5) {
										loadPrevious(defaultPageSize);
									}

									adapter.notifyDataSetChanged();
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
				default:
					break;
				}
			}
		};
	}

	private void initViewPager() {

		viewPager = (ViewPager) findViewById(R.id.answer_detail_viewpager);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int arg0) {

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// currentPosition still holds the previous page until the last line, so the checks
			// below compare the new position with the old one.
			public void onPageSelected(int position) {
				if (ignorePageSelect) {
					ignorePageSelect = false;
					currentPosition = position;
					return;
				}

				// 如果停止查看的视频不显示了，就将其暂停
				if (Build.VERSION.SDK_INT >= 14) {
					JSONObject jsonObject = items.get(currentPosition);
					if (jsonObject != null && "4".equals(jsonObject.optString("flag"))) {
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

				if (position < currentPosition) {
					// 加载分页参数
					if (position == 1) {
						// 如果有数据，就加载更多历史数据
						if (history.size() > (loadedPages - 1) * defaultPageSize) {
							loadPrevious(defaultPageSize);
						}
					}
				}

				int size = items.size();
				if (position > currentPosition) {
					// Moving forward onto the second-to-last page requests the next 10; with 10
					// pages that happens at position 8.
					if ((size - position) == 2) {
						loadNext(lastQid, defaultPageSize);
					}
				}

				// Landing on the last page only shows a wait notice; the load was requested one
				// page earlier.
				if (position + 1 == size) {
					AppUtils.showToast(Detail.this, "正在加载新的问题，请稍等");
				}

				currentPosition = position;
			}
		});

		adapter = new DetailPagerAdapter();
		viewPager.setAdapter(adapter);
	}

	/**
	 * The page is inflated without a parent; instantiateItem adds it to the pager.
	 */
	private View createPageView(JSONObject jsonObject, final int position) {
		View view = inflater.inflate(R.layout.answer_detail_videov3, null);

		TextView editSign = (TextView) view.findViewById(R.id.editor_sign_show);
		TextView showContent = (TextView) view.findViewById(R.id.detail_content); // 问题
		TextView showAge = (TextView) view.findViewById(R.id.detail_age); // 年龄
		ImageView showAvatar = (ImageView) view.findViewById(R.id.detail_avatar); // 头像
		TextView showDistance = (TextView) view.findViewById(R.id.detail_distance); // 距离
		TextView showLoginTime = (TextView) view.findViewById(R.id.detail_login_time);// 多长时间登录
		TextView showName = (TextView) view.findViewById(R.id.detail_name);// 用户名称
		ImageView showSex = (ImageView) view.findViewById(R.id.detail_sex);// 用户性别
		LinearLayout mLinearLayout = (LinearLayout) view.findViewById(R.id.answer_option);
		final RecommendMyImageView showPic = (RecommendMyImageView) view
				.findViewById(R.id.recommand_item_image);
		TextView showTags = (TextView) view.findViewById(R.id.detail_tags);
		ImageView detail_distance_image = (ImageView) view
				.findViewById(R.id.detail_distance_image);

		// 隐藏引导布局
		view.findViewById(R.id.answer_option_guide).setVisibility(View.GONE);

		// 头像响应点击事件
		showAvatar.setOnClickListener(this);

		final PullToRefreshScrollView pullToRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.mylayout);
		// Tapping the scroll view's content ends any pull-to-refresh state and opens the report
		// dialog. The pull label names the same action, while onRefresh itself does nothing.
		pullToRefreshScrollView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pullToRefreshScrollView.onRefreshComplete();
				showReportDialog();

			}
		});
		pullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("举报提问");

		pullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

					}
				});

		final FrameLayout frameLayout = (FrameLayout) view
				.findViewById(R.id.recommand_item_video_parent);
		final ImageView startImageView = (ImageView) view
				.findViewById(R.id.recommand_item_start);
		final RecommendMyImageView backGroundImage = showPic;
		final CircleProgressView circleProgressView = (CircleProgressView) view
				.findViewById(R.id.recommand_item_progress);

		final PlayerView playTextureView;
		// API 14 and up gets a TextureVideoPlayer, older builds a SurfaceVideoPlayer. Both get the
		// id recommand_item_videoview, which onPageSelected, pauseOtherVideos and destroyItem look
		// up.
		if (Build.VERSION.SDK_INT >= 14) {
			TextureVideoPlayer playTexture = new TextureVideoPlayer(this);
			playTexture.setId(R.id.recommand_item_videoview);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			playTexture.setLayoutParams(layoutParams);
			// Index 0 puts the player first in the frame, so later children are drawn over it.
			frameLayout.addView(playTexture, 0);

			playTextureView = playTexture;
		} else {
			SurfaceVideoPlayer playSurface = new SurfaceVideoPlayer(this);
			playSurface.setId(R.id.recommand_item_videoview);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			playSurface.setLayoutParams(layoutParams);
			frameLayout.addView(playSurface, 0);

			playTextureView = playSurface;
		}

		// optString gives "" for a missing key, which toggleVideo treats as no video.
		final String videoPath = jsonObject.optString("video");

		// 设置监听
		playTextureView.setMediaStateListener(new PlayerView.PlayerListener() {
			public void onReady() {
				Log.i("video", "OnPrepareListener");
			}

			public void onCompletion() {
				Log.i("video", "OnCompletionListener");

				// 显示播放按钮
				startImageView.setVisibility(View.VISIBLE);
			}

			public void onPause() {
				Log.i("video", "OnPauseListener");
				// 显示播放按钮
				startImageView.setVisibility(View.VISIBLE);
			}

			// Starting playback pauses the players on other pages, hides the start button and
			// fades out the cover picture.
			public void onStart() {
				Log.i("video", "OnPlayListener");
				pauseOtherVideos(playTextureView);
				startImageView.setVisibility(View.GONE);
				if (backGroundImage.getVisibility() == View.VISIBLE) {
					backGroundImage.startAnimation(AnimationUtils.loadAnimation(
							Detail.this, R.anim.video_alpha_anim));
					backGroundImage.setVisibility(View.GONE);
				}
			}

			public void onResult(boolean isSuccess) {
				Log.i("video", "OnDownLoadingListener");

				// On success the player is marked not ready, the start button is hidden and
				// download progress is shown. On failure the start button and the cover picture
				// come back.
				if (isSuccess) {
					playTextureView.setReady(false);
					// 隐藏播放按钮
					startImageView.setVisibility(View.GONE);

					// 开始显示进度条
					circleProgressView.setVisibility(View.VISIBLE);
				} else {
					startImageView.setVisibility(View.VISIBLE);
					backGroundImage.setVisibility(View.VISIBLE);
					circleProgressView.setVisibility(View.GONE);
				}
			}

			public void onRelease() {
				backGroundImage.setVisibility(View.VISIBLE);
			}

			public void onFileError(String message) {
				// When the failed path is one of the cached file paths, this page's URL entry is
				// dropped, so the next start looks in storage or downloads again.
				if (videoPathCache.containsValue(message)) {
					videoPathCache.remove(videoPath);
				}
			}
		});

		playTextureView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A tap pauses only while neither the start button nor the progress circle is
				// visible.
				if (startImageView.getVisibility() != View.VISIBLE
						&& circleProgressView.getVisibility() != View.VISIBLE) {
					playTextureView.pause();
				}
			}
		});

		// 设置播放按钮点击事件
		startImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleVideo(playTextureView, circleProgressView, startImageView, videoPath);
			}
		});

		// Video questions (flag "4") with a path on API 14 and up show the start button. Every
		// other page hides the player, and tapping the picture opens the large photo.
		if ("4".equals(jsonObject.optString("flag")) && Build.VERSION.SDK_INT >= 14) {
			if (videoPath != null && !"".equals(videoPath)) {
				// 显示播放按钮
				startImageView.setVisibility(View.VISIBLE);
				playTextureView.setVisibility(View.VISIBLE);
			}
		} else {
			backGroundImage.setLight(true);

			playTextureView.setVisibility(View.GONE);
			backGroundImage.setOnClickListener(this);
		}

		// 隐藏进度条
		circleProgressView.setVisibility(View.GONE);

		showContent.setText(jsonObject.optString("content"));
		// 判断是系统问题还是普通问题
		String isSystem = jsonObject.optString("flag");
		String sexResult = jsonObject.optString("sex");
		// flag "2" is a system question: it gets the official label and the "answer_sys" event,
		// with sex, age, distance and login time hidden.
		if ("2".equals(isSystem)) {
			editSign.setVisibility(View.VISIBLE);
			editSign.setText("示例君的官方帐号");
			MobclickAgent.onEvent(context, "answer_sys");
			showSex.setVisibility(View.GONE);
			showAge.setVisibility(View.GONE);
			showDistance.setVisibility(View.GONE);
			showLoginTime.setVisibility(View.GONE);
			detail_distance_image.setVisibility(View.GONE);
		} else {
			MobclickAgent.onEvent(context, "answer_normal");
			String age = jsonObject.optString("age") + "岁";
			// Sex "1" selects the nan icon and blue age text; anything else selects nv and pink.
			if ("1".equals(sexResult)) {
				showSex.setImageResource(R.drawable.nan);
				showAge.setText(Html.fromHtml("<font color='#4cbbcd'>" + age + "</font>"));
			} else {
				showSex.setImageResource(R.drawable.nv);
				showAge.setText(Html.fromHtml("<font color='#e6639a'>" + age + "</font>"));
			}
			showLoginTime.setText(jsonObject.optString("login_time") + "登录");

			String distance = jsonObject.optString("distance");
			// "0" is shown as "0.1km", and any other value gets "km" appended, so "3" becomes
			// "3km".
			showDistance.setText("0".equals(distance) ? "0.1km" : distance + "km");
		}

		username = jsonObject.optString("username");
		showName.setText(username);
		String avatarString50 = jsonObject.optString("avatar_70");
		imageLoader.load(avatarString50, ImageLoader.forAvatar(showAvatar, "1"
				.equals(sexResult) ? 2 : 1));

		// 按图片宽高比计算显示高度
		String picString = jsonObject.optString("pic");
		// Picture URLs may carry their size after "wh=": "…wh=640x480" gives width 640 and height
		// 480. Without it both stay 0, and the size comes from the loaded bitmap instead.
		int whIndex = picString.lastIndexOf("wh=");
		int width = 0, height = 0;
		if (whIndex > 0) {
			String temp = picString.substring(whIndex + 3);
			String[] whs = temp.split("x");
			if (whs.length >= 2) {
				width = CommonUtils.toInt(whs[0]);
				height = CommonUtils.toInt(whs[1]);
			}
		}

		// Screen width less two of each of the two margin dimensions.
		final int maxWidth = CommonUtils.getScreenWidth(context)
				- getResources().getDimensionPixelSize(R.dimen.global_px10dp) * 2
				- getResources().getDimensionPixelSize(R.dimen.global_px15dp) * 2;

		if (width > 0 && height > 0) {
			// Scales to maxWidth keeping the aspect ratio: 640x480 with maxWidth 600 gives 480 ×
			// 0.9375 = 450.
			int showHeight = (int) (height * (maxWidth / (width * 1.0f)));
			FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) showPic
					.getLayoutParams();
			layoutparams.width = maxWidth;
			layoutparams.height = showHeight;
			showPic.setLayoutParams(layoutparams);
			imageLoader.load(picString, new ImageLoader.ImageLoadListener() {

				public void onError(VolleyError error) {

				}

				public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
					Bitmap loadedImage = response.getBitmap();
					if (loadedImage != null) {
						showPic.setImageBitmap(loadedImage);
					}
				}

				public void onFinish() {

				}
			});
		} else {
			// The size is unknown until the bitmap arrives, so the layout is set after it loads.
			imageLoader.load(picString, new ImageLoader.ImageLoadListener() {

				public void onError(VolleyError error) {

				}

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

				public void onFinish() {

				}
			});
		}

		// onClick opens this pic_big URL in ShowLargePhotoActivity.
		showPic.setTag(jsonObject.optString("pic_big"));
		String questionTags = jsonObject.optString("tags");
		if (questionTags != null && !questionTags.equals("")) {
			showTags.setText(questionTags);
		} else {
			showTags.setText("用户原创");
		}

		try {
			// addOptions reads items.get(position), so position must be the index of jsonObject in
			// items.
			addOptions(mLinearLayout, position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The Integer tag lets onPageSelected find this page by its position.
		view.setTag(position);
		// The question tag lets instantiateItem check that a kept page still matches its position.
		view.setTag(R.id.detail_content, jsonObject);
		return view;
	}

	/**
	 * Pauses each player among the pager's attached children except the one given, and marks each
	 * with setReady(true); passing null pauses them all.
	 */
	private void pauseOtherVideos(PlayerView playTexture) {
		int count = viewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = viewPager.getChildAt(i);

			if (view != null) {
				PlayerView playTextureView = (PlayerView) view
						.findViewById(R.id.recommand_item_videoview);
				if (playTextureView != null && playTextureView != playTexture) {
					playTextureView.pause();
					playTextureView.setReady(true);
				}
			}
		}
	}

	protected void onStop() {
		// Pauses every attached video before the activity stops.
		pauseOtherVideos(null);

		super.onStop();
	}

	/**
	 * 切换播放状态
	 * 
	 * @param videoPlayTextRureView
	 * @param circleProgressView
	 * @param startImageView
	 * @param path
	 */
	private void toggleVideo(final PlayerView videoPlayTextRureView,
			final CircleProgressView circleProgressView, ImageView startImageView,
			String path) {
		// An empty, missing or "null" path does nothing.
		if (path != null && !"".equals(path) && !"null".equals(path)) {
			// PlayState.RESET的执行流程如下
			// 判断是否有缓存的文件路径
			// 如果没有就检查SD中是否有文件，有的话就直接播放
			// 如果SD中没有文件，就开启下载任务
			if (videoPlayTextRureView.getPlayState() == PlayerView.PlayState.RESET) {
				// 判断是否有缓存
				String tempFile = videoPathCache.get(path);
				// The in-memory path map is checked first.
				if (tempFile != null) {
					videoPlayTextRureView.play(tempFile);
				} else {
					// 检查存储是否有了缓存
					String filename = fileCache.getCachedFile(path, null);
					if (filename != null) {
						videoPathCache.put(path, filename);
						videoPlayTextRureView.play(filename);
					} else {
						// Otherwise a download starts with the progress circle; the task receives
						// the map so it can record the file path.
						DownloadTask asyncTask = new DownloadTask(videoPlayTextRureView,
								circleProgressView, fileCache, videoPathCache);

						// 开启下载任务
						if (Build.VERSION.SDK_INT >= 14) {
							// On API 14 and up the task runs on the shared thread pool executor.
							asyncTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, path);
						} else {
							asyncTask.execute(path);
						}

						// 记录下载任务
						startImageView.setTag(asyncTask);
					}
				}
			} else {
				// Any state other than RESET toggles play and pause of the file already loaded.
				videoPlayTextRureView.togglePlayback();
			}
		}
	}

	private void addOptions(LinearLayout mLinearLayout, int pos) throws JSONException {
		// getJSONArray throws when "options" is missing; createPageView catches that, so such a
		// question gets no rows.
		JSONArray mJsonArray = items.get(pos).getJSONArray("options");
		String listAnswerValue;
		if (mJsonArray.length() > 0) {
			// Rows use the px70dp height and a 4-pixel bottom margin.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							getResources().getDimensionPixelSize(R.dimen.global_px70dp)));
			params.setMargins(0, 0, 0, 4);

			int shownCount = mJsonArray.length();
			for (int i = 0; i < mJsonArray.length(); i++) {
				listAnswerValue = mJsonArray.getJSONObject(i).optString("value");
				// selectedKey is a shared field overwritten for each row, so each listener copies
				// it into listAnswerKeyTemp below; data key 3 is stored as 2.
				selectedKey = mJsonArray.getJSONObject(i).optInt("key") - 1;
				// A trailing "我有其它答案" option is not drawn as a row when there are at least three
				// options; shownCount becomes its index instead. Four options ending with it give
				// rows A–C and shownCount 3. With two options the check needs i > 1, so it is
				// drawn as row B.
				if (i > 1 && i == mJsonArray.length() - 1) {
					if ("我有其它答案".equals(listAnswerValue)) {
						shownCount = i;
						break;
					}
				}

				View myView = inflater.inflate(R.layout.answer_detail_list_items, null);
				final TextView itemTitle = (TextView) myView.findViewById(R.id.ItemTitle);
				final TextView itemText = (TextView) myView.findViewById(R.id.ItemText);
				final ImageView ItemImage = (ImageView) myView
						.findViewById(R.id.ItemImage);
				itemTitle.setText(optionLabels[i]);

				// The visible option text is cut to 20 characters; the full value is still
				// submitted.
				itemText.setText(AppUtils.truncateToLength(listAnswerValue, 20));

				final int listAnswerKeyTemp = selectedKey;
				final String listAnswerValueTemp = listAnswerValue;

				final JSONObject jsonObject = items.get(pos);

				mLinearLayout.addView(myView, params);
				// Down shows the pressed look, cancel restores it, and up restores it and submits.
				// Returning true consumes every event, so the row has no separate click handling.
				myView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.drawable.btn_answer_bg_pressed);
							itemTitle.setTextColor(Color.WHITE);
							itemText.setTextColor(Color.WHITE);
							ItemImage.setImageResource(R.drawable.dt2);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							MobclickAgent.onEvent(Detail.this, "dati_huida");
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

			// 添加我有其它答案
			View otherView = inflater
					.inflate(R.layout.answer_detail_list_other_items, null);
			Button otherBtn = (Button) otherView.findViewById(R.id.other_answer);
			// The button carries the shown option count, which becomes the "other answer" key.
			otherBtn.setTag(shownCount);
			otherBtn.setOnClickListener(this);
			mLinearLayout.addView(otherView, params);
		}
	}

	/**
	 * Sends the chosen option as key + 1, so 0-based key 2 goes out as option=3. The reply
	 * listener wraps the reply in message 300 with the question JSON, key and value, and dialog 2
	 * opens once the request is made.
	 */
	public void submitAnswer(final int listAnswerKeyTemp, final JSONObject jsonObject,
			final String listAnswerValueTemp) {
		String qid = jsonObject.optString("qid");

		submitAnswerRequestId = hs.request(new ResponseListener() {
			public void onFileDownloaded(Object requestId, InputStream in)
					throws IOException {

			}

			public void onReponse(Object requestId, InputStream in) throws IOException {
				String str = new String(CommonUtils.readBytes(in));

				hs.removeRequest(requestId);

				Message msg = handler.obtainMessage();

				// A reply with another id goes out as message 0, which the handler's default
				// branch ignores.
				if (requestId.equals(submitAnswerRequestId)) {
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
		}, new String[] { "cmiajax/?",
				"mod=question&func=add_answer" + "&qid=" + qid + "&option="
						+ (listAnswerKeyTemp + 1) }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");

		showDialog(2);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.other_answer:
			// The tag holds the shownCount set in addOptions.
			int keyLength = CommonUtils.toInt(v.getTag().toString());
			showOtherAnswerDialog(keyLength);
			break;
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.header_btn_right2:
			MobclickAgent.onEvent(context, "answer_detail_share");
			try {
				// The share text is the content followed by the options: content "Q?" with options
				// "Yes" and "No" gives "Q? A、Yes; B、No;". Any exception while building it ends
				// silently.
				if (items != null && items.size() != 0) {
					Intent shareIntent = new Intent(this, OpenMainLayer.class);
					JSONObject jsonObject = items.get(viewPager.getCurrentItem());
					String content = jsonObject.optString("content");
					StringBuilder sb = new StringBuilder();
					sb.append(content);

					JSONArray jsonArray = jsonObject.optJSONArray("options");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							sb.append(" ");
							sb.append(optionLabels[i] + "、");
							sb.append(jsonArray.getJSONObject(i).optString("value"));
							sb.append(";");
						}
					}

					shareIntent.putExtra("from", 3);
					shareIntent.putExtra("qid", jsonObject.optString("qid"));
					shareIntent.putExtra("content", sb.toString());
					shareIntent.putExtra("pic", jsonObject.optString("pic_small"));

					startActivity(shareIntent);
				}

			} catch (Exception e) {
			}
			break;
		case R.id.recommand_item_image:
			MobclickAgent.onEvent(context, "answer_large_pic");
			Intent intent = new Intent(this, ShowLargePhotoActivity.class);
			intent.putExtra("pic_large", v.getTag().toString());
			startActivity(intent);
			break;
		}
	}

	private void showOtherAnswerDialog(final int keyLength) {
		// Stored before every show, so a reused dialog submits with the count of the question it
		// was opened for.
		otherAnswerKeyLength = keyLength;
		if (otherAnswerDialog != null) {
			otherAnswerDialog.show();
		} else {
			otherAnswerDialog = new Dialog(this,
					R.style.Dialog_loading);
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

			confirmButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String answer = textView.getText().toString().trim();
					// An empty or all-space answer only shows a toast and leaves the dialog open.
					if ("".equals(answer)) {
						AppUtils.showToast(context, "请输入你的答案");
					} else {
						submitOtherAnswer(answer, otherAnswerKeyLength);
						otherAnswerDialog.dismiss();
					}
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					otherAnswerDialog.dismiss();
				}
			});
			otherAnswerDialog.addContentView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// 设置点击外围可以消失
			otherAnswerDialog.setCancelable(true);
			otherAnswerDialog.setCanceledOnTouchOutside(true);
			otherAnswerDialog.show();
		}
	}

	/**
	 * Uses the question on screen when confirm is pressed. It sends the fixed option=10 with the
	 * asker's uid and the typed text URI-encoded.
	 */
	private void submitOtherAnswer(final String str, final int keyLength) {
		showDialog(2);

		int index = viewPager.getCurrentItem();
		final JSONObject jsonObject = items.get(index);

		String askerUid = jsonObject.optString("uid");

		String qid = jsonObject.optString("qid");

		otherAnswerRequestId = hs.request(new ResponseListener() {
			public void onFileDownloaded(Object requestId, InputStream in)
					throws IOException {

			}

			public void onReponse(Object requestId, InputStream in) throws IOException {
				String str = new String(CommonUtils.readBytes(in));

				hs.removeRequest(requestId);

				Message msg = handler.obtainMessage();

				if (requestId.equals(otherAnswerRequestId)) {
					msg.what = 300;
					msg.obj = str;
					Bundle bundle = new Bundle();
					bundle.putInt("listAnswerKeyTemp", keyLength);
					bundle.putString("listAnswerValueTemp", "我有其它答案");
					bundle.putString("jsonObject", jsonObject.toString());
					// arg1 100 tells code 300 this was an other answer. The key is the shown
					// option count, so a question with 3 shown options reports key 3.
					msg.arg1 = 100;
					msg.setData(bundle);
				}

				handler.sendMessage(msg);
			}
		}, new String[] {
				"cmiajax/?",
				"mod=question&func=add_answer&option=10" + "&uid=" + askerUid + "&qid=" + qid
						+ "&content=" + Uri.encode(str) }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}


	/**
	 * Reports the question on screen against its asker, sending keyId + 1 as detail_sort_key; the
	 * id is kept so the reply becomes message 200.
	 */
	private void submitComplaint(int keyId) {
		int item = viewPager.getCurrentItem();
		JSONObject jsonObject = items.get(item);
		String askerUid = jsonObject.optString("uid");

		String qid = jsonObject.optString("qid");

		complainRequestId = hs.request(this, new String[] {
				"cmiajax/?",
				"mod=police&func=add_complain&target_uid="
						+ askerUid
						+ "&target_id="
						+ qid
						+ "&sort_key=20"
						+ "&detail_sort_key=" + (keyId + 1) }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	public void showReportDialog() {

		String[] arrayClick = { "包含政治内容", "包含色情内容", "包含辱骂内容", "涉及知识产权", "包含广告或欺诈内容" };
		Handler questionHandler = new Handler() {
			public void handleMessage(Message msg) {
				// "keyid" is read from the map in msg.obj before what is checked. Message 1
				// submits the report unless this screen has already reported once, showing dialog
				// 2 first.
				int keyId = CommonUtils.toInt((String) ((HashMap<?, ?>) msg.obj).get("keyid"));
				switch (msg.what) {
				case 1:
					if (reported) {
						AppUtils.showToast(context, "已经举报过该问题了");
					} else {
						showDialog(2);
						submitComplaint(keyId);
					}
					break;
				default:
					break;
				}
			}
		};
		AppUtils.showListDialogWithCancel(this, "举报提问", 1, arrayClick, questionHandler, 1, null);
	}

	/**
	 * Reads the whole body and removes the request, then routes by id to message 100, 200 or 600;
	 * any other id posts message 0, which the handler ignores.
	 */
	public void onReponse(Object requestId, InputStream in) throws IOException {
		String str = new String(CommonUtils.readBytes(in));

		hs.removeRequest(requestId);

		Message msg = handler.obtainMessage();

		if (requestId.equals(listRequestId)) {
			msg.what = 100;
			msg.obj = str;
		} else if (requestId.equals(complainRequestId)) {
			msg.what = 200;
			msg.obj = str;
		} else if (requestId.equals(prevRequestId)) {
			msg.what = 600;
			msg.obj = str;
		}

		handler.sendMessage(msg);
	}

	public class DetailPagerAdapter extends PagerAdapter {

		/**
		 * Pages whose video download had not finished when they were destroyed, keyed by position,
		 * so returning to them reuses the same view.
		 */
		HashMap<Integer, View> recycledViews = new HashMap<Integer, View>();

		public void destroyItem(ViewGroup container, int position, Object object) {
			// 获取当前视图中的视频控件，并停止播放
			PlayerView playTextureView = (PlayerView) ((View) object)
					.findViewById(R.id.recommand_item_videoview);
			if (playTextureView != null) {
				playTextureView.setReady(true);
			}

			// 下载未完成的视图保留下来，以便再次显示时复用
			if (Build.VERSION.SDK_INT >= 14) {
				ImageView startImageView = (ImageView) ((View) object)
						.findViewById(R.id.recommand_item_start);
				DownloadTask asyncTask = (DownloadTask) startImageView.getTag();
				if (asyncTask != null) {
					// Kept when the task has no file path or is not complete; once finished the
					// entry is dropped. Pages that never started a download are not kept.
					if (asyncTask.getFilePath() == null || !asyncTask.isCompleted()) {
						recycledViews.put(position, (View) object);
					} else {
						if (recycledViews.containsKey(position)) {
							recycledViews.remove(position);
						}
					}
				}
			}

			container.removeView((View) object);
		}

		/**
		 * The kept page must hold the same JSONObject instance, compared with ==. After 3
		 * questions are inserted in front, the saved page at position 5 faces a different object,
		 * and a fresh page is built.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			boolean hasView = false;
			View view = null;
			if (Build.VERSION.SDK_INT >= 14) {

				// A kept page is reused only if it still shows the question at this position and
				// holds a player. It is marked not ready again before being shown.
				if (recycledViews.containsKey(position)
						&& recycledViews.get(position).getTag(R.id.detail_content) == items
								.get(position)) {
					view = recycledViews.get(position);
					PlayerView playTextureView = (PlayerView) view
							.findViewById(R.id.recommand_item_videoview);
					if (playTextureView != null) {
						hasView = true;
						playTextureView.setReady(false);
					}
				}
			}

			if (!hasView) {
				view = createPageView(items.get(position), position);
			}

			container.addView(view);
			return view;
		}

		public int getCount() {
			return items.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged destroy and recreate the live pages,
		 * which code 600 relies on since it shifts positions.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	public void onFileDownloaded(Object id, InputStream in) throws IOException {

	}

	protected void onDestroy() {
		super.onDestroy();
		items.clear();

		// Drops queued messages for all four codes so none is handled after destruction.
		if (handler != null) {
			handler.removeMessages(100);
			handler.removeMessages(200);
			handler.removeMessages(300);
			handler.removeMessages(600);
		}
	}
}
