package com.belvinix.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
import com.belvinix.activity.answer.DetailSingleQuestionActivity;
import com.belvinix.activity.answer.Recommend;
import com.belvinix.activity.message.CallToAnswer;
import com.belvinix.activity.message.CallToComment;
import com.belvinix.activity.message.CallToLaud;
import com.belvinix.activity.message.CallToQuestion;
import com.belvinix.activity.message.ChatMain;
import com.belvinix.activity.message.MessageBox;
import com.belvinix.activity.profile.HePai;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.activity.question.QuestionActivity;
import com.belvinix.activity.setting.FeedbackMain;
import com.belvinix.activity.setting.Settings;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.PushMsgItem;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.JsonConverter;
import com.belvinix.util.NetworkUtil;
import com.belvinix.util.ThreadUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面Tab切换Activity
 * 
 */
public class MainTab extends ActivityGroup implements ResponseListener {

	private LocalActivityManager localActivityManager = null;
	private FrameLayout contentLayout = null;
	/**
	 * Static, so the last tab chosen is shared by every MainTab instance. onResume shows whatever
	 * these fields hold.
	 */
	private static String currentTabName = null;
	private static Intent currentTabIntent = null;
	private View currentView = null;
	private final ArrayList<String> addedTabIds = new ArrayList<String>();
	private Context context;
	private int selectedTab = 0;
	private String linkQid = null;

	private Intent recommendIntent;
	private Intent hePaiIntent;
	private Intent questionIntent;
	private Intent messageIntent;
	private Intent profileIntent;

	private Button newMsgButton;
	private ImageView newUserImage;
	private Button tab1Button;
	private Button tab2Button;
	private Button tab3Button;
	private Button tab4Button;
	private Button tab5Button;

	private UserManager userManager;
	private UserManager openUserManager;
	private RequestSender requestService;
	private Object countRequestId;
	private int screenWidth;

	private final short customerAction = 300;
	private Platform qqPlatform;
	private Platform sinaWeiboPlatform;
	private Platform renrenPlatform;
	private Platform qzonePlatform;
	private Platform tencentWeiboPlatform;
	private Platform wechatMomentsPlatform;
	private String accessToken;
	private String userId;
	private long expiresIn;
	private long expireTime;
	private String shareContent;
	private String sharePicPath;
	private String shareImageUrl;
	private String tempImagePath;
	private String shareQid;
	/**
	 * Holds the pending-share flag for each platform index: 1 QQ, 2 Sina Weibo, 3 Renren, 4 QZone,
	 * 5 Tencent Weibo, 7 WeChat Moments. Slots 0, 6 and 8 are loaded and cleared with the rest,
	 * but shareNextPending never acts on them.
	 */
	private final boolean[] shareFlags = new boolean[] { false, false, false, false, false, false, false, false, false };
	private String pushType = "";

	protected View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tab_main1:
					selectedTab = 0;
					showTab("RecommendNew", recommendIntent);
					sendBroadcast(new Intent(AppConstants.ACTION_RECOMMEND).putExtra("action", "resume"));
					break;
				case R.id.tab_main2:
					selectedTab = 1;
					showTab("HePai", hePaiIntent);
					break;
				case R.id.tab_main3:
					startActivity(questionIntent);
					break;
				case R.id.tab_main4:
					selectedTab = 3;
					showTab("MyMessage", messageIntent);
					break;
				case R.id.tab_main5:
					selectedTab = 4;
					showTab("MyProfile", profileIntent);
					break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		context = this;
		requestService = AppServices.getInstance(context).getRequestSender();
		userManager = AppServices.getInstance(context).getUserManager();
		openUserManager = AppServices.getInstance(context).getOpenUserManager();
		// 初始化ShareSDK并获取各平台
		ShareSDK.initSDK(this);
		qqPlatform = ShareSDK.getPlatform(context, QQ.NAME);
		sinaWeiboPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		qzonePlatform = ShareSDK.getPlatform(context, QZone.NAME);
		tencentWeiboPlatform = ShareSDK.getPlatform(context, TencentWeibo.NAME);
		renrenPlatform = ShareSDK.getPlatform(context, Renren.NAME);
		wechatMomentsPlatform = ShareSDK.getPlatform(context, WechatMoments.NAME);
		// 是否支持客户端授权优先
		tencentWeiboPlatform.SSOSetting(true);
		renrenPlatform.SSOSetting(true);

		// 重新登录
		if (userManager == null || userManager.getCurrentUser() == null) {
			// The tab saved by showTab is passed to Splash, so the same tab can be shown again
			// after logging back in.
			selectedTab = PreferenceManager.getDefaultSharedPreferences(context).getInt("MainTabWhichSel", 0);
			Intent splashIntent = new Intent(this, Splash.class);
			splashIntent.putExtra("intentType", "relogin");
			splashIntent.putExtra("className", getClass().getName());
			splashIntent.putExtra("which", selectedTab);
			startActivity(splashIntent);
			finish();
		}

		// Extras from the launching intent take priority over the restored tab index.
		if (getIntent().hasExtra("which"))
			selectedTab = getIntent().getIntExtra("which", 0);
		if (getIntent().hasExtra("linkQid")) {
			linkQid = getIntent().getStringExtra("linkQid");
		}
		if (getIntent().hasExtra("type")) {
			pushType = getIntent().getStringExtra("type");
		}

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		localActivityManager = getLocalActivityManager();
		contentLayout = (FrameLayout) findViewById(R.id.tab_content);
		newMsgButton = (Button) findViewById(R.id.UhaveNewMsg);
		newUserImage = (ImageView) findViewById(R.id.UhaveNewUser);
		tab1Button = (Button) findViewById(R.id.tab_main1);
		tab2Button = (Button) findViewById(R.id.tab_main2);
		tab3Button = (Button) findViewById(R.id.tab_main3);
		tab4Button = (Button) findViewById(R.id.tab_main4);
		tab5Button = (Button) findViewById(R.id.tab_main5);
		tab1Button.setOnClickListener(tabClickListener);
		tab2Button.setOnClickListener(tabClickListener);
		tab3Button.setOnClickListener(tabClickListener);
		tab4Button.setOnClickListener(tabClickListener);
		tab5Button.setOnClickListener(tabClickListener);

		//获取设备宽度
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		// Five equal tabs. Integer division drops the remainder: a 1078 px screen gives 215 px per
		// tab and leaves 3 px unused.
		int singleWidth = screenWidth/5;
		
		tab1Button.setWidth(singleWidth);
		tab2Button.setWidth(singleWidth);
		tab3Button.setWidth(singleWidth);
		tab4Button.setWidth(singleWidth);
		tab5Button.setWidth(singleWidth);
		
		recommendIntent = new Intent(this, Recommend.class);
		recommendIntent.putExtra("login", getIntent().getStringExtra("login"));
		hePaiIntent = new Intent(this, HePai.class);
		questionIntent = new Intent(this, QuestionActivity.class);
		// The question tab opens as its own activity, not inside the tab frame, so the click
		// listener leaves selectedTab unchanged.
		questionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		messageIntent = new Intent(this, MessageBox.class);
		profileIntent = new Intent(this, ShowProfileNewActivity.class);
		profileIntent.putExtra("from", "main");

		AgentApplication xxAgentApplication = (AgentApplication) getApplication();
		// These index-to-name pairs must match the click listener and updateTabSelection. An index
		// outside 0–4 leaves the static values from before.
		switch (selectedTab) {
			case 0:
				currentTabName = "RecommendNew";
				currentTabIntent = recommendIntent;
				break;
			case 1:
				currentTabName = "HePai";
				currentTabIntent = hePaiIntent;
				break;
			case 2:
				currentTabName = "Question";
				currentTabIntent = questionIntent;
				break;
			case 3:
				currentTabName = "MyMessage";
				currentTabIntent = messageIntent;
				break;
			case 4:
				currentTabName = "MyProfile";
				currentTabIntent = profileIntent;
				break;
		}

		xxAgentApplication.addActivity(this);
		// Paired with the unregister in onDestroy.
		registerNewMsgReceiver();

		AppServices.getInstance(context).getSocketService().start();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads getIntent(), so the newest intent must replace the old one for its push
		// extras to be handled.
		setIntent(intent);
	}

	/**
	 * 根据intent 启动各页面
	 * 
	 * @param intent
	 */
	protected void handlePushIntent(Intent intent) {
		String pushName = null;
		if (intent.hasExtra("pushName")) {
			pushName = intent.getExtras().getString("pushName");
		}
		if (pushName != null) {
			if (pushName != null && pushName.equals("MainTab")) {
				selectedTab = intent.getExtras().getInt("which");
				switch (selectedTab) {
					case 0:
						currentTabName = "RecommendNew";
						currentTabIntent = recommendIntent;
						break;
					case 1:
						currentTabName = "HePai";
						currentTabIntent = hePaiIntent;
						break;
					case 2:
						currentTabName = "Question";
						currentTabIntent = questionIntent;
						break;
					case 3:
						currentTabName = "MyMessage";
						currentTabIntent = messageIntent;
						break;
					case 4:
						currentTabName = "MyProfile";
						currentTabIntent = profileIntent;
						break;
				}
			} else {
				Intent startIntent = null;

				if (pushName.equals("ChatMain")) {
					startIntent = new Intent(this, ChatMain.class);
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
					startIntent.putExtra("chatUid", getIntent().getStringExtra("chatUid"));
				} else if (pushName.equals("CallToQuestion")) {
					startIntent = new Intent(this, CallToQuestion.class);
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushName.equals("CallToComment")) {
					startIntent = new Intent(this, CallToComment.class);
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushName.equals("CallToLaud")) {
					startIntent = new Intent(this, CallToLaud.class);
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushName.equals("CallToAnswer")) {
					startIntent = new Intent(this, CallToAnswer.class);
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushName.equals("Detail")) {
					startIntent = new Intent(this, DetailSingleQuestionActivity.class);
					startIntent.putExtra("id", getIntent().getStringExtra("qid"));
				}
				if (startIntent != null)
					startActivity(startIntent);
			}
		}
		intent.removeExtra("pushName");
	}

	@Override
	protected void onResume() {
		super.onResume();
		//handle the push Intent
		handlePushIntent(getIntent());
		
		SharedPreferences sharedPreferences_default = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor_default = sharedPreferences_default.edit();
		String uid = userManager.getCurrentUser().uid;
		int whichPage = sharedPreferences_default.getInt("which_" + uid, 0);
		boolean isUpload = sharedPreferences_default.getBoolean("chatUploadAvatar_" + uid, false);
		// Runs once after an avatar upload from chat: it forces the profile tab and resets both
		// flags, so later resumes keep the normal tab.
		if (whichPage == 4 && isUpload) {
			editor_default.putInt("which_" + uid, -1);
			editor_default.putBoolean("chatUploadAvatar_" + uid, false);
			editor_default.putBoolean("maintab_isupload_" + uid, true);
			editor_default.commit();
			currentTabName = "MyProfile";
			currentTabIntent = profileIntent;
		}
		// Runs after the push and avatar handling, so that either one can change the tab shown.
		showTab(currentTabName, currentTabIntent);
		
		// 分享
		String share_content_key = "shareContent_" + uid;
		String share_imgPath_key = "shareImgPath_" + uid;
		// These two keys have no underscore before the uid. They must match whatever code writes
		// them, byte for byte.
		String share_imgUrl_key = "shareImgUrl" + uid;
		String share_rrimagePath_key = "shareRrImgPath" + uid;
		String share_questionid_key = "shareQid_" + uid;
		shareContent = sharedPreferences_default.getString(share_content_key, "");
		sharePicPath = sharedPreferences_default.getString(share_imgPath_key, "");
		shareImageUrl = sharedPreferences_default.getString(share_imgUrl_key, "");
		tempImagePath = sharedPreferences_default.getString(share_rrimagePath_key, null);
		shareQid = sharedPreferences_default.getString(share_questionid_key, "");

		shareFlags[0] = sharedPreferences_default.getBoolean("sharePf0_" + uid, false);
		shareFlags[1] = sharedPreferences_default.getBoolean("sharePf1_" + uid, false);
		shareFlags[2] = sharedPreferences_default.getBoolean("sharePf2_" + uid, false);
		shareFlags[3] = sharedPreferences_default.getBoolean("sharePf3_" + uid, false);
		shareFlags[4] = sharedPreferences_default.getBoolean("sharePf4_" + uid, false);
		shareFlags[5] = sharedPreferences_default.getBoolean("sharePf5_" + uid, false);
		shareFlags[6] = sharedPreferences_default.getBoolean("sharePf6_" + uid, false);
		shareFlags[7] = sharedPreferences_default.getBoolean("sharePf7_" + uid, false);
		shareFlags[8] = sharedPreferences_default.getBoolean("sharePf8_" + uid, false);

		// Only a complete pending share, with text, local image and image URL all set, starts the
		// chain. The stored share keys and flags are then cleared at once, so a later resume does
		// not repeat it. The chain keeps running from the fields loaded above.
		if (!CommonUtils.isEmpty(shareContent) && !CommonUtils.isEmpty(sharePicPath) && !CommonUtils.isEmpty(shareImageUrl)) {
			shareNextPending();
			// 清除分享相关标志位
			editor_default.putString(share_content_key, "");
			editor_default.putString(share_imgPath_key, "");
			editor_default.putString(share_imgUrl_key, "");
			// A null value here removes the key, matching the null default it is read with above.
			editor_default.putString(share_rrimagePath_key, null);
			editor_default.putString(share_questionid_key, "");
			editor_default.putBoolean("sharePf0_" + uid, false);
			editor_default.putBoolean("sharePf1_" + uid, false);
			editor_default.putBoolean("sharePf2_" + uid, false);
			editor_default.putBoolean("sharePf3_" + uid, false);
			editor_default.putBoolean("sharePf4_" + uid, false);
			editor_default.putBoolean("sharePf5_" + uid, false);
			editor_default.putBoolean("sharePf6_" + uid, false);
			editor_default.putBoolean("sharePf7_" + uid, false);
			editor_default.putBoolean("sharePf8_" + uid, false);
			editor_default.commit();
		}
		// The message tab shows its own counts, so the badge refresh is skipped there.
		if (!currentTabName.equals("MyMessage")) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					refreshMessageCount();
				}
			});
		}
		// The linked question opens once, and is then cleared so later resumes do not open it
		// again.
		if (!CommonUtils.isEmpty(linkQid)) {
			Intent linkIntent = new Intent(context, com.belvinix.activity.answer.DetailSingleQuestionActivity.class);
			linkIntent.putExtra("id", linkQid);
			startActivity(linkIntent);
			linkQid = null;
		}
	}

	/**
	 * Callers set selectedTab before calling this, because it is saved as the tab to restore on
	 * relogin. addedTabIds makes sure each tab's decor view is added to contentLayout only once.
	 * Later calls only switch which view is visible.
	 */
	public void showTab(String id, Intent intent) {
		if (currentView != null)
			currentView.setVisibility(View.GONE);
		currentTabName = id;
		currentTabIntent = intent;
		MobclickAgent.onEvent(this, "maintab_" + id);
		SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editorDefault = sharedPreferencesDefault.edit();
		editorDefault.putInt("MainTabWhichSel", selectedTab);
		editorDefault.commit();

		currentView = localActivityManager.startActivity(id, intent).getDecorView();
		if (!addedTabIds.contains(id)) {
			addedTabIds.add(id);
			contentLayout.addView(currentView);
		}
		currentView.setVisibility(View.VISIBLE);

		updateTabSelection(id);
	}

	/**
	 * A disabled button marks the current tab. The question tab changes no text color, either here
	 * or in resetTabStates.
	 */
	public void updateTabSelection(String id) {
		resetTabStates();

		if ("RecommendNew".equals(id)) {
			tab1Button.setEnabled(false);
			tab1Button.setTextColor(getResources().getColor(R.color.white));
		} else if ("HePai".equals(id)) {
			tab2Button.setEnabled(false);
			tab2Button.setTextColor(getResources().getColor(R.color.white));
		} else if ("Question".equals(id)) {
			tab3Button.setEnabled(false);
		} else if ("MyMessage".equals(id)) {
			tab4Button.setEnabled(false);
			tab4Button.setTextColor(getResources().getColor(R.color.white));
		} else if ("MyProfile".equals(id)) {
			tab5Button.setEnabled(false);
			tab5Button.setTextColor(getResources().getColor(R.color.white));
		}
	}

	protected void resetTabStates() {
		tab1Button.setEnabled(true);
		tab1Button.setTextColor(getResources().getColor(R.color.font_color1));
		tab2Button.setEnabled(true);
		tab2Button.setTextColor(getResources().getColor(R.color.font_color1));
		tab3Button.setEnabled(true);
		tab4Button.setEnabled(true);
		tab4Button.setTextColor(getResources().getColor(R.color.font_color1));
		tab5Button.setEnabled(true);
		tab5Button.setTextColor(getResources().getColor(R.color.font_color1));
	}

	protected void registerNewMsgReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belvinix.activity.maintab.newmsg");
		context.registerReceiver(newMsgReceiver, intentFilter);
	}

	/**
	 * Keeps the message badge in step with broadcasts. For "show" with doType "add", the count
	 * shown goes up by one; otherwise the count comes from newNum. The result is held to 1–99, so
	 * a shown badge never reads 0. For example, "99" plus one stays "99". For "reduce", the text
	 * changes only while the result stays above 0: "5" minus 2 shows "3", but "5" minus 5 keeps
	 * "5".
	 */
	protected BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = "";
			String doType = "";
			if (intent.hasExtra("action")) {
				action = intent.getStringExtra("action");
			}
			try {
				if ("show".equals(action)) {

					if (intent.hasExtra("doType")) {
						doType = intent.getStringExtra("doType");
					}
					int systemMsgCount = 0;
					if (doType.equals("add")) {
						CharSequence alreadyShowNum = newMsgButton.getText();
						int alreadyShowNumToInt = 0;
						if (!TextUtils.isEmpty(alreadyShowNum))
							alreadyShowNumToInt = CommonUtils.toInt(alreadyShowNum.toString());
						systemMsgCount = alreadyShowNumToInt + 1;
					} else {
						if (intent.hasExtra("newNum"))
							systemMsgCount = intent.getIntExtra("newNum", 0);
					}
					if (systemMsgCount > 0) {
						if (systemMsgCount > 99)
							systemMsgCount = 99;
					} else
						systemMsgCount = 1;
					newMsgButton.setText(String.valueOf(systemMsgCount));
					// Badge visibility changes go through uiHandler: 2 or 3 shows or hides the
					// message badge, and 4 or 5 shows or hides the new-user mark.
					uiHandler.sendEmptyMessage(2);
				} else if ("hide".equals(action)) {
					uiHandler.sendEmptyMessage(3);
				} else if ("newUserShow".equals(action)) {
					uiHandler.sendEmptyMessage(4);
				} else if ("newUserHide".equals(action)) {
					uiHandler.sendEmptyMessage(5);
				} else if ("reduce".equals(action)) {
					CharSequence alreadyShowNum = newMsgButton.getText();
					int alreadyShowNumToInt = 0;
					if (!TextUtils.isEmpty(alreadyShowNum))
						alreadyShowNumToInt = CommonUtils.toInt(alreadyShowNum.toString());
					int reduceNum = 0;
					if (intent.hasExtra("newNum"))
						reduceNum = intent.getIntExtra("newNum", 0);
					int systemMsgCount = alreadyShowNumToInt - reduceNum;
					if (systemMsgCount > 0)
						newMsgButton.setText(String.valueOf(systemMsgCount));
				}
			} catch (Exception e) {
			}

		}
	};

	private long lastBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed. A second press within 2000 ms of the first sends the user to
		// the home screen; the activity is not finished. For example, presses 1500 ms apart go
		// home. Presses 2500 ms apart reset the timer and show the toast again.
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastBackTime) > 2000)
			lastBackTime = 0;
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lastBackTime == 0) {
				lastBackTime = currentTime;
				AppUtils.showToast(MainTab.this, "再按一次返回到桌面");
			} else if (currentTime - lastBackTime <= 2000) {
				goHome();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		goHome();
	}

	/**
	 * Sends the launcher to the front and leaves this task running in the background.
	 */
	public void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	/**
	 * Share callbacks report here with what 3 and the platform index in obj. That index clears the
	 * matching flag and starts the next pending platform. Posting through this handler runs the
	 * next share on the thread that created it, not on the SDK callback thread.
	 */
	protected Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					int plat = CommonUtils.toInt(msg.obj.toString());
					shareFlags[plat] = false;
					shareNextPending();
					break;
			}
		};
	};

	/**
	 * Runs the pending shares one platform at a time, in the fixed order Sina Weibo (2), Renren
	 * (3), QZone (4), Tencent Weibo (5), WeChat Moments (7), then QQ (1). Each share ends by
	 * posting its own index to shareHandler, which clears that flag and calls this again, so every
	 * platform runs once and the chain stops when no flag is left.
	 */
	public void shareNextPending() {
		if (shareFlags[2]) {
			shareToSinaWeibo(shareContent, sharePicPath, shareQid);
		} else if (shareFlags[3]) {
			shareToRenrenAlbum(shareContent);
		} else if (shareFlags[4]) {
			shareToQZone(shareContent, shareImageUrl, shareQid);
		} else if (shareFlags[5]) {
			shareToTencentWeibo(shareContent, sharePicPath, shareQid);
		} else if (shareFlags[7]) {
			if (wechatMomentsPlatform.isValid()) {
				shareToWechatMoments(shareContent, sharePicPath, shareQid);
			} else {
				// WeChat Moments cannot be used, so its flag is dropped here. The download page
				// opens only if QQ is not still pending; otherwise the chain goes on to QQ without
				// leaving the app.
				shareFlags[7] = false;
				if (!shareFlags[1]) {
					openWeixinDownload();
				} else {
					shareNextPending();
				}
			}
		} else if (shareFlags[1]) {
			shareToQQ(shareContent, shareImageUrl, shareQid);
		}
	}

	/**
	 * Copies the stored token, user id and expiry for one platform into that platform's ShareSDK
	 * store before sharing. The expiry is kept as epoch seconds and turned into a remaining
	 * lifetime. For example, expiry 1000086400 and now 1000000000 give 86400. Long.valueOf throws
	 * if the stored expiry is not numeric. This also sets the userId field, which the Renren album
	 * request reads.
	 */
	public void bindPlatformSession(int pfFlag) {
		long currTm = System.currentTimeMillis() / 1000;
		switch (pfFlag) {
			case 1:
				accessToken = openUserManager.getUser(userManager.getCurrentUser().uid).qqToken;
				userId = openUserManager.getUser(userManager.getCurrentUser().uid).qqOpenid;
				expireTime = Long.valueOf(openUserManager.getUser(userManager.getCurrentUser().uid).qqExpiresTime);
				expiresIn = expireTime - currTm;
				qqPlatform.getDb().putExpiresIn(expiresIn);
				qqPlatform.getDb().putToken(accessToken);
				qqPlatform.getDb().putUserId(userId);
				break;
			case 2:
				accessToken = openUserManager.getUser(userManager.getCurrentUser().uid).sinaToken;
				userId = openUserManager.getUser(userManager.getCurrentUser().uid).sinaOpenid;
				expireTime = Long.valueOf(openUserManager.getUser(userManager.getCurrentUser().uid).sinaExpiresTime);
				expiresIn = expireTime - currTm;
				sinaWeiboPlatform.getDb().putExpiresIn(expiresIn);
				sinaWeiboPlatform.getDb().putToken(accessToken);
				sinaWeiboPlatform.getDb().putUserId(userId);
				break;
			case 3:
				accessToken = openUserManager.getUser(userManager.getCurrentUser().uid).renrenToken;
				userId = openUserManager.getUser(userManager.getCurrentUser().uid).renrenOpenid;
				expireTime = Long.valueOf(openUserManager.getUser(userManager.getCurrentUser().uid).renrenExpiresTime);
				expiresIn = expireTime - currTm;
				renrenPlatform.getDb().putExpiresIn(expiresIn);
				renrenPlatform.getDb().putToken(accessToken);
				renrenPlatform.getDb().putUserId(userId);
				break;
			case 4:
				accessToken = openUserManager.getUser(userManager.getCurrentUser().uid).qzoneToken;
				userId = openUserManager.getUser(userManager.getCurrentUser().uid).qzoneOpenid;
				expireTime = Long.valueOf(openUserManager.getUser(userManager.getCurrentUser().uid).qzoneExpiresTime);
				expiresIn = expireTime - currTm;
				qzonePlatform.getDb().putExpiresIn(expiresIn);
				qzonePlatform.getDb().putToken(accessToken);
				qzonePlatform.getDb().putUserId(userId);
				break;
			case 5:
				accessToken = openUserManager.getUser(userManager.getCurrentUser().uid).tencentWeiboToken;
				userId = openUserManager.getUser(userManager.getCurrentUser().uid).tencentWeiboOpenid;
				expireTime = Long.valueOf(openUserManager.getUser(userManager.getCurrentUser().uid).tencentWeiboExpiresTime);
				expiresIn = expireTime - currTm;
				tencentWeiboPlatform.getDb().putExpiresIn(expiresIn);
				tencentWeiboPlatform.getDb().putToken(accessToken);
				tencentWeiboPlatform.getDb().putUserId(userId);
				break;
		}
	}

	public void shareToSinaWeibo(String content, String imagePath, String share_qid) {
		bindPlatformSession(2);
		SinaWeibo.ShareParams spWeibo = new SinaWeibo.ShareParams();
		spWeibo.text = content;
		if (!CommonUtils.isEmpty(imagePath))
			spWeibo.imagePath = imagePath;
		sinaWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 2;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 2;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 2;
				shareHandler.sendMessage(msg);
			}
		});

		// execute share
		sinaWeiboPlatform.share(spWeibo);
	}

	/**
	 * Renren has three steps: list the user's albums, look for one with the exact name below, then
	 * upload into it. If no album matches, createAlbumAndShare makes the album first. Only the
	 * first page of 50 albums is searched.
	 */
	public void shareToRenrenAlbum(final String content) {

		showDialog(2);
		// Must run before the request below, because ownerId is built from the userId field that
		// this call sets.
		bindPlatformSession(3);
		renrenPlatform.setPlatformActionListener(new PlatformActionListener() {
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
			}

			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				JsonConverter ju = new JsonConverter();
				String json = ju.toJson(data);
				try {
					JSONObject jsonObj = new JSONObject(json);
					JSONArray response = jsonObj.optJSONArray("response");
					long albumId = 0;
					if (response.length() > 0) {
						for (int i = 0; i < response.length(); i++) {
							JSONObject myJson = response.optJSONObject(i);
							if (myJson.optString("name").equals("嗒哩相册")) {
								albumId = myJson.optLong("id");
								break;
							}
						}
					}
					if (albumId > 0) {
						uploadToAlbum(String.valueOf(albumId), content);
					} else {
						createAlbumAndShare(content);
					}
				} catch (JSONException e) {
					Message msg = shareHandler.obtainMessage();
					msg.what = 3;
					msg.obj = 3;
					shareHandler.sendMessage(msg);
				}
			}

			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
				throwable.printStackTrace();
			}
		});

		String url = "https://api.renren.com/v2/album/list";
		String method = "GET";
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("ownerId", Long.valueOf(userId));
		values.put("pageSize", 50);
		values.put("pageNumber", 1);
		renrenPlatform.customerProtocol(url, method, customerAction, values, null);
	}

	/**
	 * Creates the named album and uploads into it. If the response has no positive album id, or
	 * cannot be parsed, Renren is marked done so the chain still moves on.
	 */
	public void createAlbumAndShare(final String content) {
		renrenPlatform.setPlatformActionListener(new PlatformActionListener() {
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
			}

			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {

				JsonConverter ju = new JsonConverter();
				String json = ju.toJson(data);
				try {
					JSONObject jsonObject = new JSONObject(json);
					JSONObject response = jsonObject.optJSONObject("response");
					long albumId = response.optLong("id");
					if (albumId > 0) {
						uploadToAlbum(String.valueOf(albumId), content);
					} else {
						Message msg = shareHandler.obtainMessage();
						msg.what = 3;
						msg.obj = 3;
						shareHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					Message msg = shareHandler.obtainMessage();
					msg.what = 3;
					msg.obj = 3;
					shareHandler.sendMessage(msg);
				}

			}

			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
				throwable.printStackTrace();
			}
		});

		String url = "https://api.renren.com/v2/album/put";
		String method = "POST";
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("name", "嗒哩相册");
		values.put("accessControl", "PUBLIC");
		values.put("description", "嗒哩网是示例信息科技有限公司研制开发的问答形式的免费交友平台。通过各种有趣的题目轻松产生搭讪话题，快速找到趣味相投的异性。你问我答，聊出缘分！嗒哩网由85后策划、设计和开发，更年轻，更懂你！嗒哩为年轻人搭建的恋爱交友平台。不要压力，要有趣！这里没有剩男剩女，只有搭讪达人！嗒哩有趣的题目 轻松的搭讪 靠谱的聊天");
		renrenPlatform.customerProtocol(url, method, customerAction, values, null);
	}

	/**
	 * Uploads the stored temp image into the album when there is one. Otherwise it posts the
	 * content as a plain status, and albumId is not used. The temp file is deleted only after a
	 * successful upload.
	 */
	public void uploadToAlbum(String albumId, String content) {
		bindPlatformSession(3);
		renrenPlatform.setPlatformActionListener(new PlatformActionListener() {
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
			}

			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
				if (tempImagePath != null) {
					File tempFile = new File(tempImagePath);
					if (tempFile.exists() && tempFile.isFile()) {
						tempFile.delete();
						tempImagePath = null;
					}
				}
			}

			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 3;
				shareHandler.sendMessage(msg);
				throwable.printStackTrace();
			}
		});

		String url = null;
		String method = null;
		HashMap<String, Object> values = null;
		if (tempImagePath != null) {
			url = "https://api.renren.com/v2/photo/upload";
			method = "POST";
			values = new HashMap<String, Object>();
			values.put("description", content);
			values.put("albumId", Long.valueOf(albumId));

			HashMap<String, String> filePathes = new HashMap<String, String>();
			filePathes.put("file", tempImagePath);
			renrenPlatform.customerProtocol(url, method, customerAction, values, filePathes);
		} else {
			url = "https://api.renren.com/v2/status/put";
			method = "POST";
			values = new HashMap<String, Object>();
			values.put("content", content);

			renrenPlatform.customerProtocol(url, method, customerAction, values, null);

		}
	}

	public void shareToQQ(String content, String sharePic, String share_qid) {
		bindPlatformSession(1);

		QQ.ShareParams spQq = new QQ.ShareParams();
		spQq.title = getResources().getString(R.string.app_name);
		spQq.titleUrl = getString(R.string.default_share_question_url, share_qid);
		spQq.text = content;
		if (!CommonUtils.isEmpty(sharePic))
			spQq.imageUrl = sharePic;

		qqPlatform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				throwable.printStackTrace();
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 1;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 1;
				shareHandler.sendMessage(msg);

			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 1;
				shareHandler.sendMessage(msg);

			}
		});

		// execute share
		if (qqPlatform.isValid()) {
			qqPlatform.share(spQq);
		} else {
			Message msg = shareHandler.obtainMessage();
			msg.what = 3;
			msg.obj = 1;
			shareHandler.sendMessage(msg);
		}
	}

	public void shareToQZone(String content, String sharePic, String share_qid) {
		bindPlatformSession(4);
		QZone.ShareParams spQzone = new QZone.ShareParams();
		spQzone.title = getResources().getString(R.string.app_name);
		spQzone.titleUrl = getString(R.string.default_share_question_url, share_qid);
		spQzone.site = getResources().getString(R.string.app_name);
		spQzone.siteUrl = getString(R.string.default_share_question_url, share_qid);
		spQzone.text = content;
		spQzone.comment = "看看咱们的缘分如何？";
		if (!CommonUtils.isEmpty(sharePic))
			spQzone.imageUrl = sharePic;

		qzonePlatform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 4;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 4;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 4;
				shareHandler.sendMessage(msg);
			}
		});

		// execute share
		qzonePlatform.share(spQzone);

	}

	public void shareToTencentWeibo(String content, String imagePath, String share_qid) {
		bindPlatformSession(5);
		TencentWeibo.ShareParams spTweibo = new TencentWeibo.ShareParams();
		spTweibo.text = content;
		if (!CommonUtils.isEmpty(imagePath))
			spTweibo.imagePath = imagePath;
		tencentWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 5;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 5;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 5;
				shareHandler.sendMessage(msg);

			}
		});

		// execute share
		tencentWeiboPlatform.share(spTweibo);
	}

	/**
	 * Unlike the other platforms, WeChat Moments has no session binding. shareNextPending has
	 * already checked isValid before this is called. The image branch sends title, link and image;
	 * the link falls back to the site address when there is no question id. The text branch sends
	 * only the text.
	 */
	public void shareToWechatMoments(String content, String imagePath, String share_qid) {
		WechatMoments.ShareParams spWechatMoment = new WechatMoments.ShareParams();
		if (!CommonUtils.isEmpty(imagePath)) {
			spWechatMoment.title = content;
			spWechatMoment.shareType = 4;
			if (!CommonUtils.isEmpty(share_qid))
				spWechatMoment.url = getString(R.string.default_share_question_url, share_qid);
			else
				spWechatMoment.url = "http://www.qa-site.example";
			spWechatMoment.imagePath = imagePath;
		} else {
			spWechatMoment.text = content;
			spWechatMoment.shareType = 1;
		}

		wechatMomentsPlatform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 7;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 7;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				Message msg = shareHandler.obtainMessage();
				msg.what = 3;
				msg.obj = 7;
				shareHandler.sendMessage(msg);

			}
		});

		wechatMomentsPlatform.share(spWechatMoment);
	}

	public void openWeixinDownload() {
		Intent downIntent = new Intent();
		downIntent.setData(Uri.parse("http://weixin.qq.com"));
		downIntent.setAction(Intent.ACTION_VIEW);
		startActivity(downIntent);
	}

	/**
	 * onResume calls this from a background thread, so every UI change goes through uiHandler.
	 * When online, the count comes back through onReponse. When offline, the local chat unread
	 * count is used, held at 99.
	 */
	public void refreshMessageCount() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			StringBuilder sb = new StringBuilder();
			sb.append("mod=msg&func=countnew");
			countRequestId = requestService.request(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} else {
			ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
			int cNum = chatRepository.getTotalUnreadCount();
			if (cNum > 0) {
				if (cNum > 0) {
					if (cNum > 99)
						cNum = 99;
					Message message = uiHandler.obtainMessage();
					message.arg1 = cNum;
					message.what = 200;
					uiHandler.sendMessage(message);
				}
				uiHandler.sendEmptyMessage(2);
			} else {
				uiHandler.sendEmptyMessage(3);
			}
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String body = new String(CommonUtils.readBytes(data));
		// Only the reply to the latest count request is handled, and that request is removed from
		// the sender.
		if (id.equals(countRequestId)) {
			requestService.removeRequest(id);
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			msg.obj = body;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Message codes: 1 parses the server count, 2 and 3 show or hide the message badge, 200 sets
	 * the badge text, and 4 and 5 show or hide the new-user mark.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					try {
						String json = msg.obj.toString();
						JSONObject jsonObject = new JSONObject(json);
						String retcode = jsonObject.optString("retcode");
						int systemMsgCount = 0;
						int sysData = 0;
						if ("1".equals(retcode)) {
							String jsonStr = jsonObject.optString("data");
							JSONObject result = new JSONObject(jsonStr);
							systemMsgCount = CommonUtils.toInt(result.optString("all"));
							sysData = CommonUtils.toInt(result.optString("sys"));
							int inviteCount = CommonUtils.toInt(result.optString("call"));
							// The invite count is saved as a push item only once after a login
							// push, because pushType is cleared right away.
							if (inviteCount > 0 && pushType.equals("userLogin")) {
								pushType = "";
								PushMsgItem item = new PushMsgItem();
								item.cmd = "135";
								item.answerCount = inviteCount;
								SocketUtils.savePushMsg(context, item);
							}
						}
						ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
						int cNum = chatRepository.getTotalUnreadCount();
						// The shown total is chat unread plus the server's "all" count minus its
						// "sys" count. For example, 3 + 10 − 4 gives 9. It is held at 99, and the
						// text is left alone when the total is 0 or less.
						int totalShowMsgNum = cNum + systemMsgCount - sysData;
						if (totalShowMsgNum > 0) {
							if (totalShowMsgNum > 99)
								totalShowMsgNum = 99;
							newMsgButton.setText(String.valueOf(totalShowMsgNum));
						}

						chatRepository.setNewMsgCount("10001", sysData);
						if (totalShowMsgNum > 0) {
							setBadgeVisible("msg", 1);
						} else {
							setBadgeVisible("msg", 0);
						}
					} catch (Exception e) {
					}
					break;
				case 2:
					setBadgeVisible("msg", 1);
					break;
				case 3:
					setBadgeVisible("msg", 0);
					break;
				case 200:
					newMsgButton.setText(String.valueOf(msg.arg1));
					break;
				case 4:
					setBadgeVisible("hepai", 1);
					break;
				case 5:
					setBadgeVisible("hepai", 0);
					break;
			}
		}
	};

	protected void setBadgeVisible(String manType, int showType) {
		if (manType.equals("msg")) {
			if (showType == 0) {
				newMsgButton.setVisibility(View.GONE);
			} else {
				newMsgButton.setVisibility(View.VISIBLE);
			}
		} else if (manType.equals("hepai")) {
			if (showType == 0) {
				newUserImage.setVisibility(View.GONE);
			} else {
				newUserImage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_hot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.btn_menu_share:
				Intent shareIntent = new Intent(this, OpenMainLayer.class);
				shareIntent.putExtra("from", 1);
				startActivity(shareIntent);
				break;
			case R.id.btn_menu_feedback:
				Intent fdIntent = new Intent(this, FeedbackMain.class);
				startActivity(fdIntent);
				break;
			// Logout steps run in this order: release services, clear the cached login, mark the
			// state as logged out, clear notifications and the unread push count, terminate the
			// app, drop the current user, and tell the timer. The process is killed last, so every
			// step before it must finish synchronously.
			case R.id.btn_menu_exit:
				com.belvinix.service.AppServices.getInstance(getApplicationContext()).release();
				com.belvinix.service.AppServices.getInstance(context).getEventDispatcher().dispatch(context, com.belvinix.service.AppConstants.LOGOUT_EVENT);
				CommonUtils.saveValue(context, com.belvinix.service.AppConstants.LOGIN_STATE_KEY, "loginOut");
				// 清空推送消息
				NotificationManager ntfMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				ntfMgr.cancelAll();
				SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editorDefault = sharedPreferencesDefault.edit();
				String myKey = "unreadPushMsgnum_" + userManager.getCurrentUser().uid;
				editorDefault.putInt(myKey, 0);
				editorDefault.commit();

				AgentApplication xxAgentApplication = (AgentApplication) getApplication();
				xxAgentApplication.onTerminate();
				// 关闭全部activity（BaseActivity都接收这个广播）
				sendBroadcast(new Intent("com.belvinix.exitapplication"));
				if (userManager != null) {
					userManager.setCurrentUser((UserInfo) null);
				}
				Intent timerIntent = new Intent(AppConstants.ACTION_TIMER);
				timerIntent.putExtra("action", "userUnLogin");
				sendBroadcast(timerIntent);
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case R.id.btn_menu_setting:
				Intent stIntent = new Intent(this, Settings.class);
				startActivity(stIntent);
				break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration from onCreate, and stops the SDK started there.
		context.unregisterReceiver(newMsgReceiver);
		ShareSDK.stopSDK(context);
		super.onDestroy();
	}

}
