/*
 * Runs the screen for composing and publishing a question: text of up to 140 characters, one photo
 * or short video, two to five answer options with one marked as the poster's own, a visibility
 * rule, an age and province target, and toggles for social share platforms. Answer rows, targeting
 * and share toggles live in the fields answerList, pointParams and shareChecked, and the render,
 * click and submit methods all read and write them. submitQuestion checks the input, builds a
 * query string, reads the media into memory and uploads it through hs.request, keeping the
 * returned id. onReponse matches each reply to its stored request id and posts it to serverHandler
 * or resultHandler on the main thread. A successful upload triggers requestAnswer, whose reply
 * stores share data in default preferences keyed by user id before the activity finishes.
 */
package com.belvinix.activity.question;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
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
import com.belvinix.activity.guide.QuestionEditDialog;
import com.belvinix.activity.register.ScrollPicker;
import com.belvinix.recorder.FFmpegRecorderActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.StorageUtils;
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

/** 发布问题界面 */
public class Question extends BaseActivity implements OnClickListener, ResponseListener {
	/**
	 * 定义常用变量
	 */
	private Context context;

	/**
	 * 定义界面控件
	 */
	private EditText questionEdit;
	private TextView contentCountView, headerTitle;

	private LinearLayout pointLayout, answerContainer;
	private ImageButton backButton, photoButton, saveButton;

	private Button wechatMomentsButton, readProfileButton, callBoxButton, sinaShareButton, qqShareButton;
	private Button tencentWeiboButton, renrenButton, qzoneButton;
	private ImageView addAnswerButton, changeImageView;

	/**
	 * 本地设置变量
	 */
	private SettingsManager settingsStore;
	/**
	 * Holds the one-time guide flag guideShown; it is written back through settingsStore.
	 */
	private UserConfig userSettings;

	/**
	 * 常量声明
	 */
	private final int ageRequestCode = 100, ageResultCode = 204, maxTextLength = 140;
	/**
	 * Request code for QuestionCallSelect; ageRequestCode and ageResultCode pair up the same way
	 * for the ScrollPicker age screen.
	 */
	private final int callSelectRequestCode = 101;
	/**
	 * The index into this array is both the keyid returned by the visibility dialog and the value
	 * stored in readRule.
	 */
	private final String[] visibilityOptions = { "任何人可见", "与我答案一致可见" };
	/**
	 * Letter label for each answer position; addAnswer stops at five entries, so rows built
	 * through it use A to E.
	 */
	private final String[] optionLabels = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private ScrollView scrollView;
	/**
	 * Default preferences, used here to record the "trueAuthPlatform" choice when the QQ button
	 * falls back to QZone.
	 */
	private SharedPreferences defaultPrefs;
	private SharedPreferences.Editor defaultPrefsEditor;

	/**
	 * 社会化分享
	 */
	private Platform qqPlatform, sinaPlatform, qzonePlatform, tencentWeiboPlatform;
	private Platform wechatMomentsPlatform, renrenPlatform;

	/**
	 * 分享时使用及其他变量定义
	 */
	private String shareImageUrl, shareContent;
	/**
	 * Platform code of the share button tapped last (1 QQ, 2 Sina, 3 Renren, 4 QZone, 5 Tencent
	 * Weibo, 7 WeChat Moments, as mapped in onClick). onClick resets it to 0 at the start, and the
	 * authorize and result handlers read it later, so they act on whatever was tapped most
	 * recently.
	 */
	private int clickedPlatform = 0;

	/**
	 * 事件监听
	 */
	@SuppressLint("HandlerLeak")
	protected Handler resultHandler = new Handler() {
		// Message 1 lights the current platform; message 2 is the reply to bindPlatform's request;
		// message 5 is the reply to requestAnswer, used to prepare share data and close the
		// screen.
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			String retcode;
			switch (msg.what) {
			case 1:
				setPlatformChecked(clickedPlatform, true);
				break;
			case 2:
				try {
					jsonObject = new JSONObject(msg.obj.toString());
					// The bind reply counts only when its "data" field is true; otherwise the
					// locally stored tokens for that platform are cleared so the button is not lit
					// on stale credentials.
					boolean data = jsonObject.optBoolean("data");
					if (data == true) {
						setPlatformChecked(clickedPlatform, true);
					} else {
						AppUtils.clearPlatformUserInfo(context, clickedPlatform);
						AppUtils.showToast(context, getResources().getString(R.string.open_bind_error));
					}

				} catch (Exception e) {
					AppUtils.clearPlatformUserInfo(context, clickedPlatform);
					AppUtils.showToast(context, getResources().getString(R.string.bind_error));
				}
				break;
			case 5:
				try {
					jsonObject = new JSONObject(msg.obj.toString());
					retcode = jsonObject.optString("retcode");
					// Only retcode "1" is processed; the reply lists question entries, and the
					// loop looks for the one whose qid matches the id saved from the submit reply.
					if ("1".equals(retcode)) {
						JSONArray array = jsonObject.optJSONArray("data");
						for (int m = 0; m < array.length(); m++) {
							JSONObject json = array.getJSONObject(m);
							String currQid = json.optString("qid");
							if (currQid.equals(questionId)) {
								shareImageUrl = json.optString("pic_small");

								SharedPreferences sharedPreferences_default = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor_default = sharedPreferences_default.edit();
								// Each key ends with the current uid, so a pending share is kept
								// per user; the exact spellings, some with an underscore and some
								// without, are what any reader of these preferences must use.
								String myUid = um.getCurrentUser().uid;
								String share_content_key = "shareContent_" + myUid;
								String share_imgPath_key = "shareImgPath_" + myUid;

								String share_imgUrl_key = "shareImgUrl" + myUid;
								String share_rrimagePath_key = "shareRrImgPath" + myUid;
								String share_questionid_key = "shareQid_" + myUid;

								String allAnswers = "";

								// Builds the answer text as label, separator, answer, semicolon;
								// for answers "Yes" and "No" the result is "A、Yes;B、No;".
								for (int j = 0; j < answerList.size(); j++) {
									allAnswers += optionLabels[j] + "、";
									allAnswers += answerList.get(j).get(0) + ";";
								}

								// The picked photo sits in the cached file named "questionImg";
								// for a video the recorded thumbnail is used instead.
								String imagePath = fs.getCachedFile("questionImg", null);
								if(mediaType==4){
									imagePath = videoThumbPath;
								}

								// The image is decoded and written again as a full-quality JPEG
								// next to the original with ".jpg" appended; both paths are saved
								// below.
								Bitmap loadedImage = BitmapFactory.decodeFile(imagePath);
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

								// The share text is filled from a string resource with the
								// question text, the answer list and the question id.
								shareContent = getString(R.string.default_share_question, content, allAnswers, questionId);

								editor_default.putString(share_content_key, shareContent);
								editor_default.putString(share_imgPath_key, imagePath);
								editor_default.putString(share_imgUrl_key, shareImageUrl);
								editor_default.putString(share_rrimagePath_key, shareImagePath);
								editor_default.putString(share_questionid_key, questionId);

								// Flags are stored under their platform codes; indexes 6 and 8 of
								// shareChecked are not written.
								editor_default.putBoolean("sharePf0_" + myUid, shareChecked[0]);
								editor_default.putBoolean("sharePf1_" + myUid, shareChecked[1]);
								editor_default.putBoolean("sharePf2_" + myUid, shareChecked[2]);
								editor_default.putBoolean("sharePf3_" + myUid, shareChecked[3]);
								editor_default.putBoolean("sharePf4_" + myUid, shareChecked[4]);
								editor_default.putBoolean("sharePf5_" + myUid, shareChecked[5]);
								editor_default.putBoolean("sharePf7_" + myUid, shareChecked[7]);

								// commit() writes synchronously, so the preferences are on disk
								// before showPublishSuccess finishes the activity.
								editor_default.commit();

								// Once the matching question is handled the loop stops; if no
								// entry matches, nothing is stored and the screen stays open.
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

	/**
	 * Receives message 1 when the user confirms the "not bound" dialog from onClick and starts the
	 * SDK login for clickedPlatform. Each listener stores the returned user id, token and expiry
	 * under the current uid and then calls bindPlatform to register them with the server.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler authorizeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Codes 1 and 4 both log in through the QZone platform, and the result is copied
				// into both the qzone and qq fields of the stored record.
				if (clickedPlatform == 1 || clickedPlatform == 4) {
					qzonePlatform.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 4);
							AppUtils.showToast(context, getResources().getString(R.string.bind_error));
						}

						@Override
						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							// Reuses the stored record for this uid when one exists, otherwise
							// starts a new one carrying the uid.
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum.getUser(um.getCurrentUser().uid);
							}

							openUserInfo.qzoneOpenid = qzonePlatform.getDb().getUserId();
							openUserInfo.qzoneExpiresIn = String.valueOf(qzonePlatform.getDb().getExpiresIn());
							openUserInfo.qzoneToken = qzonePlatform.getDb().getToken();
							// getExpiresTime is divided by 1000 to get seconds, the unit
							// bindPlatform subtracts the current time from; 1500000000000 becomes
							// 1500000000.
							openUserInfo.qzoneExpiresTime = String.valueOf(qzonePlatform.getDb().getExpiresTime() / 1000);

							openUserInfo.qqOpenid = qzonePlatform.getDb().getUserId();
							openUserInfo.qqExpiresIn = String.valueOf(qzonePlatform.getDb().getExpiresIn());
							openUserInfo.qqToken = qzonePlatform.getDb().getToken();
							openUserInfo.qqExpiresTime = String.valueOf(qzonePlatform.getDb().getExpiresTime() / 1000);
							oum.updateUser(openUserInfo);
							oum.saveUser(openUserInfo);

							bindPlatform(4);
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
					// QZone is authorized with the scope list in ActivityConstants.apiNames;
					// Renren below uses permissionNames, and the other two pass none.
					qzonePlatform.authorize(ActivityConstants.apiNames);

				} else if (clickedPlatform == 5) {
					tencentWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 5);
							AppUtils.showToast(context, getResources().getString(R.string.bind_error));
						}

						@Override
						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum.getUser(um.getCurrentUser().uid);
							}

							openUserInfo.tencentWeiboOpenid = tencentWeiboPlatform.getDb().getUserId();
							openUserInfo.tencentWeiboExpiresIn = String.valueOf(tencentWeiboPlatform.getDb().getExpiresIn());
							openUserInfo.tencentWeiboToken = tencentWeiboPlatform.getDb().getToken();
							openUserInfo.tencentWeiboExpiresTime = String.valueOf(tencentWeiboPlatform.getDb().getExpiresTime() / 1000);
							oum.updateUser(openUserInfo);
							oum.saveUser(openUserInfo);

							bindPlatform(5);
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
					tencentWeiboPlatform.authorize();

				} else if (clickedPlatform == 2) {
					sinaPlatform.setPlatformActionListener(new PlatformActionListener() {
						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 2);
							AppUtils.showToast(context, getResources().getString(R.string.bind_error));
						}

						@Override
						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum.getUser(um.getCurrentUser().uid);
							}
							openUserInfo.sinaOpenid = sinaPlatform.getDb().getUserId();
							openUserInfo.sinaToken = sinaPlatform.getDb().getToken();
							openUserInfo.sinaExpiresIn = String.valueOf(sinaPlatform.getDb().getExpiresIn());
							openUserInfo.sinaExpiresTime = String.valueOf(sinaPlatform.getDb().getExpiresTime() / 1000);

							// The Sina and Renren branches only call saveUser, while the QZone and
							// Tencent branches call updateUser before it.
							oum.saveUser(openUserInfo);
							bindPlatform(2);
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
					sinaPlatform.authorize();

				} else if (clickedPlatform == 3) {
					renrenPlatform.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							AppUtils.clearPlatformUserInfo(context, 3);
							AppUtils.showToast(context, getResources().getString(R.string.bind_error));
						}

						@Override
						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							UserInfo openUserInfo;
							if (oum.getUser(um.getCurrentUser().uid) == null) {
								openUserInfo = new UserInfo();
								openUserInfo.uid = um.getCurrentUser().uid;
							} else {
								openUserInfo = oum.getUser(um.getCurrentUser().uid);
							}
							openUserInfo.renrenOpenid = renrenPlatform.getDb().getUserId();
							openUserInfo.renrenToken = renrenPlatform.getDb().getToken();
							openUserInfo.renrenExpiresIn = String.valueOf(renrenPlatform.getDb().getExpiresIn());
							openUserInfo.renrenExpiresTime = String.valueOf(renrenPlatform.getDb().getExpiresTime() / 1000);

							oum.saveUser(openUserInfo);
							bindPlatform(3);
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
					renrenPlatform.authorize(ActivityConstants.permissionNames);
				}
			}
		}
	};

	/**
	 * Handles message 1, the upload reply from submitQuestion, and message 2, the default-age
	 * reply from requestDefaultAge.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler serverHandler = new Handler() {

		public void handleMessage(Message msg) {
			// msg.obj is turned into a string before the switch, so every message sent here needs
			// a non-null obj.
			String str = msg.obj.toString();
			JSONObject json, mydata;
			String retcode, content, data;
			switch (msg.what) {
			case 0:
				break;
			case 1:
				try {
					mydata = new JSONObject(str);
					if (mydata.has("retcode")) {
						// On success the returned question id is kept for resultHandler case 5,
						// the answer list is requested, and the 20-second timeout is cancelled so
						// its warning does not appear later.
						if ("1".equals(mydata.optString("retcode"))) {
							AppServices.getInstance(context).getStatManager().report("102700,102600");

							questionId = mydata.optString("data");
							requestAnswer(questionId);
							if (timeoutRunnable != null) {
								timeoutHandler.removeCallbacks(timeoutRunnable);
								timeoutRunnable = null;
							}
						} else {
							// The failure message depends on mediaType: 3 for a photo, anything
							// else for a video.
							if (mediaType == 3)
								AppUtils.showToast(Question.this, "图片上传失败");
							else
								AppUtils.showToast(Question.this, "视频上传失败");
							// Cancelling the progress dialog also fires the cancel listener set in
							// submitQuestion, which finishes the activity.
							if (loadData != null) {
								loadData.cancel();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON closes the progress dialog and shows a retry
					// message instead.
					dismissDialog(0);
					AppUtils.showToast(context, "发布提问异常，请稍后再试！");
				}
				break;
			case 2:
				try {
					json = new JSONObject(str);
					retcode = json.getString("retcode");
					content = json.getString("content");
					data = json.getString("data");
					if (retcode.equals("1") && content.equals("CMI_AJAX_RET_CODE_SUCC")) {
						JSONObject result = new JSONObject(data);
						boolean is_has_avatar = result.optBoolean("is_has_avatar");

						// The age and province row becomes clickable only once this reply arrives,
						// successful or not; the catch below does the same so the row cannot stay
						// dead after a bad reply.
						pointLayout.setOnClickListener(Question.this);

						String startAge = result.getString("least_age");
						String endAge = result.getString("biggest_age");
						// When the server's lower age exceeds its upper age, the lower one is
						// pulled down; least 30 and biggest 25 become the range 25 - 25.
						if (CommonUtils.toInt(startAge) > CommonUtils.toInt(endAge)) {
							startAge = endAge;
						}
						int pId = RegionUtils.getProvinceIndex(context, um.getCurrentUser().liveLocation);
						String pName = RegionUtils.getProvinceName(context, pId);

						callBoxButton.setText(pName + "、" + startAge + " - " + endAge + "岁");
						// Both maps get the same values so confirmExit still sees the targeting as
						// unchanged until the user edits it.
						pointParams.put("startAge", startAge);
						pointParams.put("endAge", endAge);
						pointParams.put("pName", pName);
						pointParams.put("pId", um.getCurrentUser().liveLocation);

						originalPointParams.put("startAge", startAge);
						originalPointParams.put("endAge", endAge);
						originalPointParams.put("pName", pName);
						originalPointParams.put("pId", um.getCurrentUser().liveLocation);
					}

				} catch (Exception e) {
					pointLayout.setOnClickListener(Question.this);
				}
				break;
			}
		}
	};

	/**
	 * Reads and writes the image under the file name "questionImg", set in initViews, which
	 * submitQuestion and resultHandler read back.
	 */
	private final PhotoPicker photoPicker = new PhotoPicker(); // 上传图片工具
	private String content = ""; // 问题内容
	private boolean hasPicture = false; // 是否有图片
	/**
	 * Each entry is [answer text, "1" if it is the poster's own answer else "0"]; row views,
	 * submit and the templates all read this list.
	 */
	private final ArrayList<ArrayList<String>> answerList = new ArrayList<ArrayList<String>>(); // 答案列表
	/**
	 * Fixed two-answer presets that rotateAnswerTemplate cycles through; filled in initViews.
	 */
	private final ArrayList<ArrayList<String>> answerTemplates = new ArrayList<ArrayList<String>>();
	private String readRule = null; // 可见性规则：0为所有人可见，1为与我的答案一致可见
	/**
	 * Targeting chosen by the user, with keys startAge, endAge, pName and pId; submitQuestion
	 * sends the ages and pId.
	 */
	private final HashMap<String, String> pointParams = new HashMap<String, String>();
	/**
	 * Baseline targeting, set from the defaults and the server's default ages, compared against
	 * pointParams to decide whether leaving needs confirmation.
	 */
	private final HashMap<String, String> originalPointParams = new HashMap<String, String>();
	private String selectedAnswer = null; // 被选中的答案
	/**
	 * savedIndex, forceUpgrade and visibility are only written to and read from the saved instance
	 * state.
	 */
	private int savedIndex = 0; // 保存的索引值
	private boolean forceUpgrade = false; // 是否强制更新
	private int visibility = View.GONE; // 可见性状态
	private String questionId = null;
	private String videoPath, videoThumbPath;
	/**
	 * Indexed by platform code, so index 0 and 6 stay unused by the toggle code.
	 */
	private final boolean shareChecked[] = { false, false, false, false, false, false, false, false, false };
	/**
	 * Position of the answer row that renderAnswers gives focus to; -1 means none.
	 */
	private int focusedAnswerIndex = -1;
	private QuestionEditDialog answerGuideDialog;
	private int secondaryIndex = 0;
	private int templateIndex = 0;

	/** 媒体文件类型 */
	private int mediaType = 3; // 3=照片，4=视频;

	// 页面初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Question mode is switched on here and back off in onDestroy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_main);
		overridePendingTransition(R.anim.transy_in_anim_down_up, 0);
		context = this;
		timeoutHandler = new Handler();
		settingsStore = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		userSettings = settingsStore.getUserConfig();

		AgentApplication agentApplication = (AgentApplication) getApplication();
		agentApplication.setQuestionMode(true);

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		defaultPrefsEditor = defaultPrefs.edit();
		// The SDK is set up before any getPlatform call and stopped in onDestroy.
		ShareSDK.initSDK(this);

		qqPlatform = ShareSDK.getPlatform(context, QQ.NAME);
		sinaPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		qzonePlatform = ShareSDK.getPlatform(context, QZone.NAME);
		tencentWeiboPlatform = ShareSDK.getPlatform(context, TencentWeibo.NAME);
		renrenPlatform = ShareSDK.getPlatform(context, Renren.NAME);
		wechatMomentsPlatform = ShareSDK.getPlatform(context, WechatMoments.NAME);

		tencentWeiboPlatform.SSOSetting(true);
		renrenPlatform.SSOSetting(true);

		// initViews must run first: it fills answerList and finds the buttons that checkBindings
		// and resetAnswerViews use.
		initViews();
		checkBindings();

		resetAnswerViews();
		
		AppServices.getInstance(this).getStatManager().report("205118,205119");
		// Focusing the text box fires its focus listener, which shows the guide dialog the first
		// time.
		questionEdit.requestFocus();
	}

	/**
	 * Finds the views, seeds default targeting of 18 to 80 in the user's home province, wires
	 * listeners, sets the character counter and limits, and fills the answer templates and the
	 * initial two answers from template 0.
	 */
	public void initViews() {
		scrollView = (ScrollView) findViewById(R.id.question_scroll);
		questionEdit = (EditText) findViewById(R.id.question_textarea);
		// While a finger is down on the text box, the ScrollView is told not to steal the touch so
		// the box can scroll its own text; returning false leaves the event to the EditText.
		questionEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					scrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

		contentCountView = (TextView) findViewById(R.id.question_content_numshow);
		saveButton = (ImageButton) findViewById(R.id.header_btn_right2);
		backButton = (ImageButton) findViewById(R.id.header_btn_left);

		addAnswerButton = (ImageView) findViewById(R.id.qa_choice_first_button);
		readProfileButton = (Button) findViewById(R.id.btn_readprofile);
		callBoxButton = (Button) findViewById(R.id.btn_callbox);
		// The province index comes from the current user's liveLocation and is turned into a
		// display name; pId keeps the raw liveLocation.
		int pId = RegionUtils.getProvinceIndex(this, um.getCurrentUser().liveLocation);
		String pName = RegionUtils.getProvinceName(this, pId);

		pointParams.put("startAge", "18");
		pointParams.put("endAge", "80");
		pointParams.put("pName", pName);
		pointParams.put("pId", um.getCurrentUser().liveLocation);
		originalPointParams.put("startAge", "18");
		originalPointParams.put("endAge", "80");
		originalPointParams.put("pName", pName);
		originalPointParams.put("pId", um.getCurrentUser().liveLocation);

		callBoxButton.setText(pName + "、18 - 80岁");

		answerContainer = (LinearLayout) findViewById(R.id.qa_choice_first_contentbox);

		sinaShareButton = (Button) findViewById(R.id.btn_share_check_sina);
		qzoneButton = (Button) findViewById(R.id.btn_share_check_qzone);
		tencentWeiboButton = (Button) findViewById(R.id.btn_share_check_qweibo);
		renrenButton = (Button) findViewById(R.id.btn_share_check_renren);
		qqShareButton = (Button) findViewById(R.id.btn_share_check_qq);
		wechatMomentsButton = (Button) findViewById(R.id.btn_share_check_wx);

		headerTitle = (TextView) findViewById(R.id.header_text_center);
		photoButton = (ImageButton) findViewById(R.id.btn_question_img);
		pointLayout = (LinearLayout) findViewById(R.id.pointLayer);

		// Platforms whose granted flag is off are hidden before any listeners are attached.
		hideUnboundPlatforms();

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		addAnswerButton.setOnClickListener(this);
		// The call box ("点名谁来回答") opens QuestionCallSelect for the province; the rest of the row opens the age picker.
		callBoxButton.setOnClickListener(this);
		LinearLayout btn_readprofile_bg = (LinearLayout) findViewById(R.id.btn_readprofile_bg);
		btn_readprofile_bg.setOnClickListener(this);

		sinaShareButton.setOnClickListener(this);
		qzoneButton.setOnClickListener(this);
		tencentWeiboButton.setOnClickListener(this);
		renrenButton.setOnClickListener(this);
		wechatMomentsButton.setOnClickListener(this);
		qqShareButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);

		// Offline, the row is clickable at once with the local defaults; online, serverHandler
		// makes it clickable after the default-age reply.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			pointLayout.setOnClickListener(this);
		} else {
			requestDefaultAge();
		}

		backButton.setVisibility(View.VISIBLE);
		headerTitle.setText(getResources().getString(R.string.publish_new_question));

		saveButton.setImageResource(R.drawable.button_globaltop_ok);
		saveButton.setVisibility(View.VISIBLE);
		contentCountView.setText(String.valueOf(maxTextLength) + "字");

		questionEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The guide is shown only while guideShown is the string "false"; the flag is
				// saved as "true" before the dialog opens, so it appears once per stored config.
				if (hasFocus && "false".equals(userSettings.guideShown)) {
					answerGuideDialog = new QuestionEditDialog(Question.this) {
						@Override
						public void pickImage() {
							showPhotoChooser();
						}

						@Override
						public void saveQuestionText(String content) {
							questionEdit.setText(content);
							questionEdit.setSelection(content.length());
						}

						@Override
						public void submitQuestion() {
							Question.this.submitQuestion();
						}

						@Override
						public void saveAnswers(ArrayList<ArrayList<String>> result_answerGuide, int focusGuide, String default_answer) {
							selectedAnswer = default_answer;
							focusedAnswerIndex = focusGuide;
							answerList.clear();
							answerList.addAll(result_answerGuide);
							Question.this.renderAnswers();
						}

					};

					userSettings.guideShown = "true";
					settingsStore.saveConfig(userSettings);

					answerGuideDialog.show();
					AppUtils.hideKeyboard(Question.this, questionEdit);
				}

			}
		});

		// The LengthFilter stops input at 140 characters; the watcher shows what is left, for
		// example 25 characters typed shows 115.
		questionEdit.setFilters(new InputFilter[] { new LengthFilter(maxTextLength) });
		questionEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart, selectionEnd;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				int number = maxTextLength - s.length();
				contentCountView.setText(String.valueOf(number) + "字");
				selectionStart = questionEdit.getSelectionStart();
				selectionEnd = questionEdit.getSelectionEnd();
				// If the text still exceeds the limit, the character just before the cursor is
				// removed and the cursor put back where it was.
				if (temp.length() > maxTextLength) {
					AppUtils.showToast(context, "不能输入更多文字了");
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					questionEdit.setText(s);
					questionEdit.setSelection(tempSelection);
				}
			}
		});

		photoPicker.init(this);
		photoPicker.setFileName("questionImg");

		changeImageView = (ImageView) findViewById(R.id.qa_choice_first_button_change);
		changeImageView.setOnClickListener(this);

		// Six preset answer pairs; templateIndex chooses one, starting at 0.
		ArrayList<String> answers = new ArrayList<String>();
		answers.add("嗯");
		answers.add("呸");
		answerTemplates.add(answers);

		ArrayList<String> answers1 = new ArrayList<String>();
		answers1.add("好");
		answers1.add("不好");
		answerTemplates.add(answers1);

		ArrayList<String> answers2 = new ArrayList<String>();
		answers2.add("同意");
		answers2.add("不同意");
		answerTemplates.add(answers2);

		ArrayList<String> answers3 = new ArrayList<String>();
		answers3.add("赞成");
		answers3.add("不赞成");
		answerTemplates.add(answers3);

		ArrayList<String> answers4 = new ArrayList<String>();
		answers4.add("我正有此意");
		answers4.add("这个太无聊了");
		answerTemplates.add(answers4);

		ArrayList<String> answers5 = new ArrayList<String>();
		answers5.add("我看成");
		answers5.add("有点坑爹");
		answerTemplates.add(answers5);

		ArrayList<String> answer = answerTemplates.get(templateIndex);

		ArrayList<String> tempAnswer = new ArrayList<String>();

		String firstAnswer = answer.get(0);
		String twoAnswer = answer.get(1);

		// Template 0's first answer is marked as the poster's own, and visibility starts at option
		// 0; confirmExit treats exactly this state as unchanged.
		selectedAnswer = firstAnswer;
		tempAnswer.add(firstAnswer);
		tempAnswer.add("1");
		answerList.add(0, tempAnswer);

		ArrayList<String> tempAnswer2 = new ArrayList<String>();
		tempAnswer2.add(twoAnswer);
		tempAnswer2.add("0");
		answerList.add(1, tempAnswer2);

		setVisibilityOption(0);
	}

	/**
	 * Moves to the next preset, wrapping from the last back to 0, and replaces the text of the
	 * first two answers while keeping their own-answer marks. Answers beyond the second are left
	 * alone. The list needs at least two entries.
	 */
	@SuppressWarnings("unchecked")
	private void rotateAnswerTemplate() {
		templateIndex++;
		if (templateIndex >= answerTemplates.size()) {
			templateIndex = 0;
		}

		String firstAnswer, twoAnswer;
		ArrayList<String> answer = answerTemplates.get(templateIndex);
		firstAnswer = answer.get(0);
		twoAnswer = answer.get(1);

		ArrayList<String> tempAnswer = new ArrayList<String>();
		tempAnswer.add(firstAnswer);

		// If the first row was the own answer, selectedAnswer follows it to the new text.
		if ("1".equals(answerList.get(0).get(1))) {
			selectedAnswer = firstAnswer;
			tempAnswer.add("1");
		} else {
			tempAnswer.add("0");
		}

		answerList.remove(0);
		answerList.add(0, tempAnswer);

		ArrayList<String> tempAnswer2 = new ArrayList<String>();
		tempAnswer2.add(twoAnswer);

		// Index 1 still holds the old second entry here, because the remove and add at 0 leave it
		// in place.
		if ("1".equals(answerList.get(1).get(1))) {
			selectedAnswer = twoAnswer;
			tempAnswer2.add("1");
		} else {
			tempAnswer2.add("0");
		}

		answerList.remove(1);
		answerList.add(1, tempAnswer2);

		// Rebuilds the rows so the new texts show.
		resetAnswerViews();

	}

	/** 检查6大平台的帐户绑定情况 */
	public void checkBindings() {
		// 绑定QQ号
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 1) && qqPlatform.isValid() && ActivityConstants.grantedFlags[1]) {
			// QQ also needs a valid QQ platform; QZone, Sina, Renren and Tencent Weibo need a
			// stored authorization and their granted flag, and WeChat Moments needs only a valid
			// platform and its flag.
			setPlatformChecked(1, true);
		}
		//绑定QQ空间
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 4) && ActivityConstants.grantedFlags[4]){
			setPlatformChecked(4, true);
		}
		//绑定新浪
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 2) && ActivityConstants.grantedFlags[2]){
			setPlatformChecked(2, true);
		}
		//绑定人人网
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 3) && ActivityConstants.grantedFlags[3]){
			setPlatformChecked(3, true);
		}
		//绑定腾讯微博
		if (AppUtils.isAuth(this, um.getCurrentUser().uid, 5) && ActivityConstants.grantedFlags[5]){
			setPlatformChecked(5, true);
		}
		//同意微信
		if (wechatMomentsPlatform.isValid() && ActivityConstants.grantedFlags[7]){
			setPlatformChecked(7, true);
		}
	}

	/**
	 * Clears the rows first, so the container is emptied even when renderAnswers returns early on
	 * an empty list.
	 */
	public void resetAnswerViews() {
		answerContainer.removeAllViews();
		renderAnswers();
	}

	/**
	 * The switch handles the non-share buttons directly and turns each share button into a
	 * platform code; the code after it then toggles the platform or asks the user to bind it.
	 */
	@Override
	public void onClick(final View v) {
		clickedPlatform = 0;
		switch (v.getId()) {
		case R.id.btn_question_img:
			showPhotoChooser();
			break;
		case R.id.qa_choice_first_button_change:
			rotateAnswerTemplate();
			break;
		case R.id.qa_choice_first_button:
			MobclickAgent.onEvent(this.context, "question_add_item");
			addAnswer();
			break;
		case R.id.header_btn_right2:
			MobclickAgent.onEvent(this.context, "question_save");
			submitQuestion();
			break;
		case R.id.header_btn_left:
			MobclickAgent.onEvent(this.context, "question_back");
			confirmExit();
			break;
		case R.id.btn_callbox:
			startActivityForResult(new Intent(this, QuestionCallSelect.class).putExtra("type", "city"), callSelectRequestCode);
			break;
		case R.id.pointLayer:
			MobclickAgent.onEvent(this.context, "question_special_answer");

			Intent callIntentAge = new Intent(this, ScrollPicker.class);
			callIntentAge.putExtra("type", "age");
			callIntentAge.putExtra("startAge", pointParams.get("startAge"));
			callIntentAge.putExtra("endAge", pointParams.get("endAge"));
			callIntentAge.putExtra("pId", pointParams.get("pId"));
			startActivityForResult(callIntentAge, ageRequestCode);
			break;
		case R.id.btn_readprofile_bg:
			MobclickAgent.onEvent(this.context, "question_limit");
			Handler choiceHandler = new Handler() {
				@Override
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					int id = CommonUtils.toInt((String) ((HashMap<String, Object>) msg.obj).get("keyid"));
					switch (msg.what) {
					case 1:
						setVisibilityOption(id);
						break;
					}
				}
			};
			AppUtils.showCancellableListDialog(context, "请设置可见性", visibilityOptions, choiceHandler, 1, null, true);
			break;
		case R.id.btn_share_check_sina:
			clickedPlatform = 2;
			break;
		case R.id.btn_share_check_qq:
			// With a valid QQ platform the button uses code 1; otherwise "trueAuthPlatform" is
			// saved as 1 and the tap is treated as QZone, code 4.
			if (qqPlatform.isValid()) {
				clickedPlatform = 1;
			} else {
				defaultPrefsEditor.putInt("trueAuthPlatform", 1);
				defaultPrefsEditor.commit();
				clickedPlatform = 4;
			}
			break;
		case R.id.btn_share_check_qzone:
			clickedPlatform = 4;
			break;
		case R.id.btn_share_check_qweibo:
			clickedPlatform = 5;
			break;
		case R.id.btn_share_check_renren:
			clickedPlatform = 3;
			break;
		case R.id.btn_share_check_wx:
			clickedPlatform = 7;
			break;
		}

		if (clickedPlatform > 0 && clickedPlatform < 6) {
			MobclickAgent.onEvent(this.context, "question_binging_account");
			// && binds tighter than ||, so QQ and QZone additionally require a valid QQ platform
			// while the other codes need only the stored authorization.
			if (AppUtils.isAuth(this, um.getCurrentUser().uid, clickedPlatform) && (clickedPlatform != 1 && clickedPlatform != 4 || qqPlatform.isValid())) {
				// Turning a platform on also requires its granted flag; turning it off does not.
				if (shareChecked[clickedPlatform]) {
					setPlatformChecked(clickedPlatform, false);
				} else if (ActivityConstants.grantedFlags[clickedPlatform]) {
					setPlatformChecked(clickedPlatform, true);
				}
			} else if (clickedPlatform == 1 || clickedPlatform == 4) {
				if (qqPlatform.isValid()) {
					// Names are indexed by platform code, with index 0 left empty; confirming the
					// dialog sends message 1 to authorizeHandler.
					String[] allPf = new String[] { "", "腾讯QQ", "新浪微博", "人人网", "腾讯空间", "腾讯微博" };
					AppUtils.showTitledDialog(this, "未绑定" + allPf[clickedPlatform], "现在就去绑定，与好友一起互动吧", 2, authorizeHandler);
				} else {
					AppUtils.showToast(context, "未安装QQ客户端，不能分享该平台");
				}

			} else {
				String[] allPf = new String[] { "", "腾讯QQ", "新浪微博", "人人网", "腾讯空间", "腾讯微博" };
				AppUtils.showTitledDialog(this, "未绑定" + allPf[clickedPlatform], "现在就去绑定，与好友一起互动吧", 2, authorizeHandler);
			}
		} else if (clickedPlatform == 7) {
			MobclickAgent.onEvent(this.context, "question_binging_account");
			if (shareChecked[clickedPlatform]) {
				setPlatformChecked(clickedPlatform, false);
			} else if (ActivityConstants.grantedFlags[clickedPlatform]) {
				setPlatformChecked(clickedPlatform, true);
			}
		}
	}

	/**
	 * id is 0 or 1 from visibilityOptions; readRule "0" is sent as not private and anything else
	 * as private.
	 */
	public void setVisibilityOption(int id) {
		String myReadRuleChoiceTxt = visibilityOptions[id];
		readProfileButton.setText(myReadRuleChoiceTxt);
		readRule = String.valueOf(id);
	}

	/**
	 * Keeps shareChecked and the button's selected state in step; codes other than 1 to 5 and 7
	 * change nothing.
	 */
	public void setPlatformChecked(int selpf, boolean isLight) {
		switch (selpf) {
		case 1:
			if (isLight == false) {
				shareChecked[selpf] = false;
				qqShareButton.setSelected(false);
			} else {
				shareChecked[selpf] = true;
				qqShareButton.setSelected(true);
			}
			break;
		case 2:
			if (isLight == false) {
				shareChecked[selpf] = false;
				sinaShareButton.setSelected(false);
			} else {
				shareChecked[selpf] = true;
				sinaShareButton.setSelected(true);
			}
			break;
		case 3:
			if (isLight == false) {
				shareChecked[selpf] = false;
				renrenButton.setSelected(false);
			} else {
				shareChecked[selpf] = true;
				renrenButton.setSelected(true);
			}
			break;

		case 4:
			if (isLight == false) {
				shareChecked[selpf] = false;
				qzoneButton.setSelected(false);
			} else {
				shareChecked[selpf] = true;
				qzoneButton.setSelected(true);
			}
			break;

		case 5:
			if (isLight == false) {
				shareChecked[selpf] = false;
				tencentWeiboButton.setSelected(false);
			} else {
				shareChecked[selpf] = true;
				tencentWeiboButton.setSelected(true);
			}
			break;
		case 7:
			if (isLight == false) {
				shareChecked[selpf] = false;
				wechatMomentsButton.setSelected(false);
			} else {
				shareChecked[selpf] = true;
				wechatMomentsButton.setSelected(true);
			}
			break;
		}
	}

	/**
	 * 添加一条问题的答案
	 */
	public void addAnswer() {
		// Adds an empty, unmarked answer and focuses it while fewer than five exist; at five the
		// add button is greyed out and made unclickable instead.
		if (answerList.size() < 5) {
			addAnswerButton.setImageResource(R.drawable.button_add_question);
			addAnswerButton.setClickable(true);

			ArrayList<String> tempResult = new ArrayList<String>();
			tempResult.add("");
			tempResult.add("0");
			focusedAnswerIndex = answerList.size();
			answerList.add(tempResult);

			renderAnswers();
		} else {
			addAnswerButton.setImageResource(R.drawable.tw3_disable);
			addAnswerButton.setClickable(false);
		}
	}

	/**
	 * Marks the tapped row as the own answer and clears every other mark. inAnswer is the text
	 * captured when the rows were last built, but submitQuestion reads the marked row's current
	 * text again before using selectedAnswer.
	 */
	@SuppressWarnings("unchecked")
	private void selectAnswer(String inAnswer, int index) {
		for (int j = 0; j < answerList.size(); j++) {
			if (j == index) {
				selectedAnswer = inAnswer;
				answerList.get(j).set(1, "1");
			} else {
				answerList.get(j).set(1, "0");
			}
		}
		renderAnswers();
	}

	/**
	 * 渲染问题答案列表
	 */
	@SuppressWarnings("unchecked")
	public void renderAnswers() {
		// Rebuilds one row per answerList entry; each row's listeners capture its index, so after
		// any add, delete or reorder the rows must be rebuilt for those indexes to stay right.
		if (answerList.size() == 0) {
			return;
		}
		if (answerList.size() < 5) {
			addAnswerButton.setImageResource(R.drawable.button_add_question);
			addAnswerButton.setClickable(true);
		} else {
			addAnswerButton.setImageResource(R.drawable.tw3_disable);
			addAnswerButton.setClickable(false);
		}

		answerContainer.removeAllViews();

		for (int i = 0; i < answerList.size(); i++) {
			final String inAnswer = answerList.get(i).get(0);
			final String inMy = answerList.get(i).get(1);
			final int curr_i = i;

			View answerView = LayoutInflater.from(this).inflate(R.layout.question_answer_show_tpl, null);

			ImageButton chButton = (ImageButton) answerView.findViewById(R.id.answer_choice);
			TextView orderView = (TextView) answerView.findViewById(R.id.answer_order_number);
			EditText nameView = (EditText) answerView.findViewById(R.id.answer_name_content);
			if (i == focusedAnswerIndex) {
				nameView.requestFocus();
			}

			orderView.setText(optionLabels[i]);
			nameView.setText(answerList.get(i).get(0));
			if (nameView.getText().length() > 0) {
				nameView.setSelection(nameView.length());
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Rows after the first get a 5-pixel top margin.
			if (i > 0) {
				lp.setMargins(0, 5, 0, 0);
			}

			// The tick image shows only on the row marked "1".
			if ("1".equals(inMy)) {
				chButton.setImageDrawable(getResources().getDrawable(R.drawable.tw2));
			} else {
				chButton.setImageDrawable(null);
			}
			answerView.setLayoutParams(lp);

			answerContainer.addView(answerView);

			chButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectAnswer(inAnswer, curr_i);
				}
			});

			nameView.setTag(curr_i);
			// Each answer is limited to 20 characters.
			nameView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			nameView.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit is written straight back into answerList, so the list and not the
					// views holds the answer text.
					answerList.get(curr_i).set(0, s.toString());
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

			});

			nameView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Handler delHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 1:
								// Deletion is refused when only two answers remain.
								if (answerList.size() == 2) {
									AppUtils.showToast(context, "最少需要两个答案");
								} else {
									// Deleting the own answer clears selectedAnswer, so submitting
									// then asks the user to mark an answer.
									if (answerList.get(curr_i).get(1).equals("1")) {
										selectedAnswer = null;
									}
									answerList.remove(curr_i);
									if (answerList.size() == 0) {
										answerContainer.removeAllViews();
									} else {
										renderAnswers();
									}
								}
								break;
							}
						}
					};
					AppUtils.showConfirmDialog(context, "确定删除该答案？", 2, delHandler);
					// Returning false lets the long press continue to the EditText's own handling.
					return false;
				}

			});
		}

	}

	/**
	 * 提交问题到服务器
	 */
	public void submitQuestion() {
		// Checks in order: network, non-blank text, at least 2 characters, a photo or video, at
		// least two answers, an own answer; the first failure is shown as a toast. Then it checks
		// each answer for text, reads the media into memory, shows progress with a 20-second
		// warning and sends the upload.
		if (NetworkUtil.isNetworkAvailable(this)) {
			String error_msg = null;
			// selectedAnswer is taken again from the marked row's current text, so edits made
			// after marking are used.
			for (int j = 0; j < answerList.size(); j++) {
				if ("1".equals(answerList.get(j).get(1))) {
					selectedAnswer = answerList.get(j).get(0);
					break;
				}
			}

			content = questionEdit.getText().toString();
			if ("".equals(content.trim())) {
				MobclickAgent.onEvent(context, "question_describe");
				error_msg = "请输入问题描述噢，亲";
				questionEdit.requestFocus();
			} else if (content.length() < 2) {
				MobclickAgent.onEvent(context, "question_words_less");
				error_msg = "问题描述不能少于2个字噢，亲";
				questionEdit.requestFocus();
			} else if (!hasPicture) { // 如果还未添加图片
				MobclickAgent.onEvent(context, "question_no_pic");
				error_msg = "请上传问题图片噢，亲";
			} else if (answerList.size() <= 0) {
				MobclickAgent.onEvent(context, "question_no_answer");
				error_msg = "问题还未设置答案呢，亲";
			} else if (answerList.size() < 2) {
				MobclickAgent.onEvent(context, "question_answer_less");
				error_msg = "请至少填写两个答案";
			} else if (selectedAnswer == null) {
				MobclickAgent.onEvent(context, "question_set_selected");
				error_msg = "问题还未设置您的答案呢，亲";
			}

			if (error_msg == null) {
				String my_option = null;
				JSONArray myOptions = new JSONArray();
				for (int i = 0; i < answerList.size(); i++) {
					String tempAnswer = answerList.get(i).get(0);
					// A blank answer stops the submit and focuses that row; row views are in list
					// order, so child i matches entry i.
					if (tempAnswer == null || tempAnswer.trim().equals("")) {
						focusedAnswerIndex = i;
						EditText editText = (EditText) answerContainer.getChildAt(i).findViewById(R.id.answer_name_content);
						editText.requestFocus();
						AppUtils.showToast(this, "请填写答案内容");
						MobclickAgent.onEvent(context, "question_answer_no_content");
						return;
					} else {
						myOptions.put(tempAnswer);
						// my_option is the 1-based position whose text equals the own answer; for
						// answers "Yes" and "No" with "No" marked it is "2". With duplicate texts,
						// the last match wins.
						if (selectedAnswer.equals(tempAnswer)) {
							my_option = String.valueOf(i + 1);
						}
					}
				}

				Boolean is_private = true;
				if (readRule.equals("0")) {
					is_private = false;
				}

				// Targeting is sent as {"age":[start,end],"location":pId}, for example
				// {"age":["18","80"],"location":...}.
				JSONObject point = new JSONObject();
				JSONArray point_age = new JSONArray();
				try {
					point_age.put(pointParams.get("startAge"));
					point_age.put(pointParams.get("endAge"));
					point.put("age", point_age);
					point.put("location", pointParams.get("pId"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Content and options are URL-encoded; point is appended as its JSON text.
				StringBuilder sb = new StringBuilder();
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
				
				InputStream photo = null;
				// The photo is read fully into memory and wrapped in a ByteArrayInputStream, so
				// the file stream is closed before the upload starts.
				if (mediaType == 3) {
					photo = AppServices.getInstance(context).getFileManager().openStream("questionImg", null, null);
					byte[] datas = null;
					try {
						datas = CommonUtils.readBytes((InputStream) photo);
					} catch (Exception e) {
						AppUtils.showToast(context, "图片上传失败");
						return;
					} finally {
						CommonUtils.closeQuietly(photo);
					}
					photo = new ByteArrayInputStream(datas);
				} else {
					// flag=4 marks a video upload; the file at videoPath, set in onNewIntent, is
					// read into memory the same way.
					sb.append("&flag=4");
					File video = new File(videoPath);
					if (video != null && video.exists()) {
						InputStream in = null;
						try {
							in = new FileInputStream(video);
							byte[] datas = CommonUtils.readBytes(in);
							photo = new ByteArrayInputStream(datas);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							AppUtils.showToast(context, "视频文件不存在");
							return;
						} catch (IOException e) {
							e.printStackTrace();
							AppUtils.showToast(context, "视频文件不存在");
							return;
						} finally {
							CommonUtils.closeQuietly(in);
						}
					} else {
						AppUtils.showToast(context, "视频文件不存在");
						return;
					}
				}

				showDialog(0);

				// After 20 seconds the progress dialog is closed and a slow-network toast shown;
				// the request itself keeps going, and a successful reply or onDestroy removes this
				// runnable.
				timeoutRunnable = new Runnable() {
					@Override
					public void run() {
						dismissMyDialog(0);
						AppUtils.showToast(context, "网络环境不太好噢");
					}
				};
				timeoutHandler.postDelayed(timeoutRunnable, 20000); // 20秒后提示超时

				// Cancelling the progress dialog, which a tap outside cannot do, finishes the
				// activity.
				if (loadData != null) {
					loadData.setCanceledOnTouchOutside(false);
					loadData.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							finish();
						}
					});
				}

				// The id is kept so onReponse can match the reply to this upload.
				submitRequestId = hs.request(this, new String[] { "cmiajax/?", sb.toString(), "photo" }, photo, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");

			} else {
				AppUtils.showToast(context, error_msg);
			}

		} else {
			AppUtils.showDeviceOfflineTip(this);
		}
	}

	/**
	 * 显示选择照片界面
	 */
	public void showPhotoChooser() {
		// Choice 0 takes a photo, 1 picks one from the album, 2 records a video. An SD card is
		// required for all three, free space for camera and video, and API level 14 for video. The
		// recorder is started without a result; the video comes back through onNewIntent.
		String[] arrayClick = {"相机拍摄", "手机相册", "8秒视频"};
		Handler photoHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!StorageUtils.hasSdCard()) {
					AppUtils.showToast(Question.this, "没有SD卡");
					return;
				}
				@SuppressWarnings("unchecked")
				int keyId = CommonUtils.toInt((String) ((HashMap<String, Object>) msg.obj).get("keyid"));
				switch (msg.what) {
				case 1:
					if (keyId == 0) {
						if (StorageUtils.getAvailableSpace() < 1) {
							AppUtils.showToast(Question.this, "没有足够的空间");
							return;
						}
						MobclickAgent.onEvent(context, "question_upload_pic_camara");
						photoPicker.takePhoto();
					} else if (keyId == 1) {
						MobclickAgent.onEvent(context, "question_upload_pic_album");
						photoPicker.pickPhoto();
					} else if (keyId == 2) {
						MobclickAgent.onEvent(context, "question_upload_video_camera");
						if (Build.VERSION.SDK_INT < 14) {
							AppUtils.showToast(context, "暂时不支持该机型");
							return;
						}
						if (StorageUtils.getAvailableSpace() < 1) {
							AppUtils.showToast(context, "没有足够的空间");
							return;
						}
						Intent intent = new Intent(Question.this, FFmpegRecorderActivity.class);
						startActivity(intent);
					}
					break;
				}
			}
		};
		AppUtils.showCancellableListDialog(context, "选择照片", arrayClick, photoHandler, 1, null, true);
	}

	/**
	 * A "video" intent switches the media to video: the thumbnail becomes the button background
	 * with a video icon on top, and the video path is kept for upload.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			String type = intent.getStringExtra("type");
			if ("video".equals(type)) {
				String pathName = intent.getStringExtra("imagePath");
				Drawable photo = BitmapDrawable.createFromPath(pathName);
				mediaType = 4;
				videoThumbPath = pathName;
				photoButton.setImageResource(R.drawable.icn_video_small);
				photoButton.setBackgroundDrawable(photo);

				hasPicture = true;

				videoPath = intent.getStringExtra("videoPath");

				if (answerGuideDialog != null)
					answerGuideDialog.advanceStep();
			} 
		}
		
		super.onNewIntent(intent);
	}
	
	
	/**
	 * Three kinds of result: the province picker, the age picker, and everything else, which goes
	 * to the photo picker and then to cropping with request code 3.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == callSelectRequestCode) {
			// QuestionCallSelect answers 1100 with the province's name and index.
			if (resultCode == 1100) {
				pointParams.put("pName", data.getStringExtra("selCity"));
				pointParams.put("pId", RegionUtils.getProvinceId(this, data.getIntExtra("selCityId", 0)));
				callBoxButton.setText(pointParams.get("pName") + "、" + pointParams.get("startAge") + " - " + pointParams.get("endAge") + "岁");
			}
		} else if (requestCode == ageRequestCode) {
			switch (resultCode) {
			case ageResultCode:
				String pName = data.getExtras().getString("pName");
				String startAge = data.getExtras().getString("startAge");
				String endAge = data.getExtras().getString("endAge");
				callBoxButton.setText(pName + "、" + startAge + " - " + endAge + "岁");
				pointParams.put("startAge", startAge);
				pointParams.put("endAge", endAge);
				pointParams.put("pName", pName);
				pointParams.put("pId", data.getExtras().getString("pId"));
				break;
			}
		} else {
			// Result code 500 is rejected with a message asking for another image.
			if(resultCode==500){
				AppUtils.showToast(this, "图片太小，请重新选择图片");
				questionEdit.requestFocus();
				return ;
			}
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			
			// A file from the photo picker is sent to ClipPhoto; its result comes back here with
			// request code 3 and a "path" extra.
			File photoFile = photoPicker.handleResult(requestCode, resultCode, data);
			String path;
			if (photoFile != null) {
				path = photoFile.getAbsolutePath();
				cropPhoto(path);
			}

			// 3 为裁剪照片的请求码
			if (requestCode == 3) {
				if (data == null) {
					return;
				}
				String pathName = data.getStringExtra("path");
				Bitmap photo = BitmapFactory.decodeFile(pathName);
				setPhoto(photo);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置选中的照片
	 */
	@SuppressWarnings("deprecation")
	public void setPhoto(Bitmap bm) {
		// Accepts only a bitmap of at least 300 by 300, sets the media to photo, keeps a copy
		// scaled to fit 150 by 150 in photoBitmap, and shows a thumbnail sized from the dimension
		// resources. The upload reads the "questionImg" file, not this bitmap.
		if (bm == null) {
			AppUtils.showToast(this, "未能选取图片");
			return;
		}
		if (!isLargeEnough(bm)) {
			AppUtils.showToast(this, "请选择尺寸大于300*300像素的照片");
			return;
		}

		mediaType = 3;
		int maxWidth = 150, maxHeight = 150;
		bm = CommonUtils.scaleBitmap(bm, maxWidth, maxHeight);

		// Rotating by 0 degrees keeps the orientation as it is.
		Bitmap rotato = CommonUtils.rotateBitmap(bm, 0.0f);
		bm = rotato;

		int width = getResources().getDimensionPixelSize(R.dimen.global_px111dp);
		int height = getResources().getDimensionPixelSize(R.dimen.global_px87dp);
		Bitmap newBm = CommonUtils.scaleBitmap(bm, width, height);
		photoButton.setImageBitmap(newBm);
		photoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_img_bg));

		photoBitmap = bm;
		hasPicture = true;

		if (answerGuideDialog != null)
			answerGuideDialog.advanceStep();
	}

	/**
	 * Both sides must be at least 300; a 300 by 299 image fails.
	 */
	protected boolean isLargeEnough(Bitmap bmp) {
		return bmp.getWidth() >= 300 && bmp.getHeight() >= 300;
	}

	/**
	 * Opens the crop screen with output limits of 300 to 1024 pixels per side and dragging off;
	 * its result uses request code 3.
	 */
	public void cropPhoto(String path) {
		Intent intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 300);
		intent.putExtra("minHeight", 300);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("drag", false);
		startActivityForResult(intent, 3);
	}

	/**
	 * 显示发布成功提示
	 */
	public void showPublishSuccess() {
		// Called from resultHandler once the share data has been stored.
		AppUtils.showToast(this, "发布成功");
		finish();
	}

	/**
	 * 恢复页面状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only these fields come back; answerList, the text and the targeting are not restored
		// here.
		super.onRestoreInstanceState(savedInstanceState);
		photoBitmap = savedInstanceState.getParcelable("bm");
		oldPhotoBitmap = savedInstanceState.getParcelable("oldbm");
		savedWidth = savedInstanceState.getInt("mWidth");
		savedHeight = savedInstanceState.getInt("mHeight");
		savedIndex = savedInstanceState.getInt("mIndex");
		forceUpgrade = savedInstanceState.getBoolean("forceUpgrade");
		isDestroyed = savedInstanceState.getBoolean("isDestroy");
		visibility = savedInstanceState.getInt("visibility");
	}

	/**
	 * Writes the same keys onRestoreInstanceState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("bm", photoBitmap);
		outState.putParcelable("oldbm", oldPhotoBitmap);
		outState.putInt("mWidth", savedWidth);
		outState.putInt("mHeight", savedHeight);
		outState.putInt("mIndex", savedIndex);
		outState.putBoolean("forceUpgrade", forceUpgrade);
		outState.putBoolean("isDestroy", isDestroyed);
		outState.putInt("visibility", visibility);
	}

	private Bitmap photoBitmap, oldPhotoBitmap;
	private int savedWidth, savedHeight;
	private boolean isDestroyed;
	/**
	 * Ids returned by hs.request, one per kind of request, that onReponse compares replies
	 * against.
	 */
	private Object submitRequestId, defaultAgeRequestId;
	private Object bindRequestId, answerRequestId;
	private Runnable timeoutRunnable;
	private Handler timeoutHandler;
	protected int state = 0;

	/**
	 * Reads the whole body into a string using the platform's default charset, drops the request
	 * from hs, and posts the text to the handler for its kind. The handlers were created with the
	 * activity, so the work runs on the main thread.
	 */
	@Override
	public void onReponse(Object reqId, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		if (reqId.equals(submitRequestId)) {
			hs.removeRequest(reqId);
			Message msg = serverHandler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			serverHandler.sendMessage(msg);
		}

		if (reqId.equals(defaultAgeRequestId)) {
			hs.removeRequest(reqId);
			Message msg = serverHandler.obtainMessage();
			msg.what = 2;
			msg.obj = str;
			serverHandler.sendMessage(msg);
		}

		if (reqId.equals(bindRequestId)) {
			hs.removeRequest(reqId);
			Message msg = resultHandler.obtainMessage();
			msg.what = 2;
			msg.obj = str;
			resultHandler.sendMessage(msg);
		}

		if (reqId.equals(answerRequestId)) {
			hs.removeRequest(reqId);
			Message msg = resultHandler.obtainMessage();
			msg.what = 5;
			msg.obj = str;
			resultHandler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object reqId, InputStream data) throws IOException {
	}

	/**
	 * Asks the server for the current user's default age range; the reply arrives as serverHandler
	 * message 2.
	 */
	public void requestDefaultAge() {
		String uid = um.getCurrentUser().uid;
		String request = "mod=profile&func=get_default_age&uid=" + uid;
		defaultAgeRequestId = hs.request(this, new String[] { "cmiajax/?", request }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Sends the stored token for a platform to the server. expires_in is the stored expiry in
	 * seconds minus the current time, so an expiry of 5000 at time 3000 gives 2000. QZone, code 4,
	 * is sent as type 1, and the access token also fills refresh_token. Nothing is sent if the
	 * openid or token is empty.
	 */
	protected void bindPlatform(int platform) {
		String openid = "", access_token = "", expires_in = "";
		long currTime = System.currentTimeMillis() / 1000;
		UserInfo openUserInfo = oum.getUser(um.getCurrentUser().uid);

		switch (platform) {
		case 1:
		case 4:
			openid = openUserInfo.qzoneOpenid;
			access_token = openUserInfo.qzoneToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.qzoneExpiresTime) - currTime);
			break;
		case 2:
			openid = openUserInfo.sinaOpenid;
			access_token = openUserInfo.sinaToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.sinaExpiresTime) - currTime);
			break;
		case 3:
			openid = openUserInfo.renrenOpenid;
			access_token = openUserInfo.renrenToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.renrenExpiresTime) - currTime);
			break;
		case 5:
			openid = openUserInfo.tencentWeiboOpenid;
			access_token = openUserInfo.tencentWeiboToken;
			expires_in = String.valueOf(Long.valueOf(openUserInfo.tencentWeiboExpiresTime) - currTime);
			break;
		}

		if (!CommonUtils.isEmpty(openid) && !CommonUtils.isEmpty(access_token)) {
			int bindPf = platform;
			if (platform == 4) {
				bindPf = 1;
			}
			String request = "mod=profile&func=add_openid&replace=true&access_token=" + access_token + "&openid_type=" + bindPf + "&openid=" + openid + "&refresh_token=" + access_token + "&expires_in=" + expires_in;
			bindRequestId = hs.request(this, new String[] { "cmiajax/?", request }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
	}

	/**
	 * Hides the keyboard and plays the slide-down exit animation on every way out.
	 */
	@Override
	public void finish() {
		super.finish();
		if (questionEdit != null) {
			AppUtils.hideKeyboard(this, questionEdit);
		}
		overridePendingTransition(0, R.anim.transy_out_anim_up_down);
	}

	/**
	 * Leaves without asking only when nothing changed from the start state: empty text, no media,
	 * two or fewer answers, visibility 0, template 0's first answer as the own answer, and
	 * unchanged targeting. Otherwise a confirm dialog finishes on message 1.
	 */
	private void confirmExit() {
		String content = questionEdit.getText().toString();
		if ("".equals(content) && !hasPicture && answerList.size() <= 2 && "0".equals(readRule) && "嗯".equals(selectedAnswer) && originalPointParams.equals(pointParams)) {
			super.onBackPressed();
		} else {
			AppUtils.showConfirmDialog(this, "亲，人家不喜欢半途而废的人噢，确定要退出本次提问吗？", 2, new Handler() {
				public void dispatchMessage(Message msg) {
					if (msg.what == 1)
						finish();
				}
			});
		}
	}

	/**
	 * The back key goes through the same unchanged-state check.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * Requests the question list; its reply is resultHandler message 5, which matches it against
	 * qid.
	 */
	private void requestAnswer(String qid) {
		String request = "mod=question&func=answer&qid=" + qid;
		answerRequestId = hs.request(Question.this, new String[] { "cmiajax/?", request }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Turns question mode off, drops any pending timeout, and stops the share SDK started in
	 * onCreate.
	 */
	@Override
	protected void onDestroy() {
		AgentApplication agentApplication = (AgentApplication) getApplication();
		agentApplication.setQuestionMode(false);
		if (timeoutRunnable != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}

		ShareSDK.stopSDK(context);
		super.onDestroy();
	}

	/**
	 * Hides each share button whose platform flag in ActivityConstants.grantedFlags is off, using
	 * the same codes as shareChecked.
	 */
	public void hideUnboundPlatforms() {
		// 绑定QQ号
		if (!ActivityConstants.grantedFlags[1]) {
			qqShareButton.setVisibility(View.GONE);
		}
		//绑定新浪
		if (!ActivityConstants.grantedFlags[2]) {
			sinaShareButton.setVisibility(View.GONE);
		}
		//绑定人人网
		if (!ActivityConstants.grantedFlags[3]) {
			renrenButton.setVisibility(View.GONE);
		}
		//绑定QQ空间
		if (!ActivityConstants.grantedFlags[4]) {
			qzoneButton.setVisibility(View.GONE);
		}
		//绑定腾讯微博
		if (!ActivityConstants.grantedFlags[5]) {
			tencentWeiboButton.setVisibility(View.GONE);
		}
		//同意微信
		if (!ActivityConstants.grantedFlags[7]) {
			wechatMomentsButton.setVisibility(View.GONE);
		}
	}
}
