/*
 * Runs the splash screen: it shows a startup image, tries to log the saved user back in, and then
 * opens the main tab, a profile screen or the start page. onResume picks the image, asks for a
 * location and chooses a login path. Each HTTP reply reaches onReponse, is matched to its request
 * id and becomes handler message 1, 2 or 3. The handler chains the login check, the user-info
 * fetch and the openid list into goToMainPage. Failure paths go through scheduleNavigation, which
 * keeps one delayed jump to the start page that goToMainPage and goToStartPage cancel.
 */
package com.belvinix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvinix.R;
import com.belvinix.recorder.RecorderHelper;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.UpdateAllContacts;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.location.LocationService;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends BaseActivity implements
		EventListener,
		ResponseListener {
	private Context context;
	/**
	 * Counts the one-second location waits in doLogin; it is only ever incremented, so its cap of
	 * 10 covers the whole life of this activity, across every onResume.
	 */
	private int retryCount = 0;
	/**
	 * Read again from the intent on each onResume and passed on to the next screen only when it is
	 * non-empty.
	 */
	private String linkQid ="";
	/**
	 * intentType and className come from intent extras in onCreate; when both are non-empty,
	 * onResume can log in the last auto-login user, and an intentType of "relogin" sends message 2
	 * to goToMainTab instead of fetching the openid list.
	 */
	private String intentType = "";
	private String className = "";

	/**
	 * Handles returned by hs.request; onReponse compares an incoming id with these using equals to
	 * decide which handler message (1, 2 or 3) the body becomes.
	 */
	private Object loginRequestId;
	private Object userInfoRequestId;

	private Object openIdRequestId;

	/**
	 * User infomation
	 */
	private UserInfo autoLoginUser;
	/**
	 * Credentials copied from the stored user just before doLogin; message 2 writes them into the
	 * refreshed UserInfo, and the delayed branch of goToMainPage passes them to the register
	 * Profile screen.
	 */
	private String autoLoginUsername;
	private String autoLoginPassword;

	private SharedPreferences prefs;

	private Location location;
	/**
	 * scheduled operations
	 */

	private Runnable pendingRunnable;

	/**
	 * Set in onResume before the location request and login; goToMainPage measures from it, for
	 * example a reply at 800 ms adds a 1000 ms wait, so navigation happens near 1800 ms.
	 */
	private long startTime;

	/**
	 * Recycled in onDestroy; the other bitmaps decoded in onResume are not kept in fields.
	 */
	Bitmap splashBitmap = null;
	/**
	 * Intercept message
	 */
	protected Handler handler = new Handler() {
		// Runs on the thread that built the activity, so network replies and delayed runnables
		// reach the UI there; a message with a null or empty obj is dropped without scheduling any
		// fallback navigation.
		public void handleMessage(android.os.Message msg) {
			String responsResult = null;
			if (msg.obj != null) {
				responsResult = msg.obj.toString();
			}
			if (!"".equals(responsResult) && responsResult != null) {
				switch (msg.what) {
				// Login reply: success needs both retcode and data equal to "1"; any other value,
				// or JSON that fails to parse, sends the user to the start page after 5 seconds.
				case 1:
					/* 验证登录结果 */
					try {
						JSONObject jsonObject = new JSONObject(responsResult);
						String retcode = jsonObject.optString("retcode");
						String dataFlag = jsonObject.optString("data");
						if ("1".equals(retcode) && "1".equals(dataFlag)) {
							Splash.this.requestUserInfo();
						} else {
							scheduleNavigation(1);
						}
					} catch (Exception e) {
						scheduleNavigation(1);
					}

					break;
				// User-info reply: it builds or updates the local UserInfo, saves it, marks the
				// login and then moves on to the openid list or the main tab.
				case 2:
					/* 获取用户信息 */
					try {
						JSONObject jsonObject = new JSONObject(responsResult);
						String retcode = jsonObject.optString("retcode");
						String contentFlag = jsonObject.optString("retmean");

						if ("1".equals(retcode)
								&& "CMI_AJAX_RET_CODE_SUCC".equals(contentFlag)) {

							JSONObject getdata = new JSONObject(
									jsonObject.getString("data"));

							String uid = JsonUtil.getString(getdata, "uid");
							// An already stored record is reused, so any field not assigned below
							// keeps its stored value.
							UserInfo user = um.getUser(uid);
							if (user == null) {
								user = new UserInfo();
							}
							sendBroadcast(new Intent(
									"com.belvinix.uninstall.login").putExtra(
									"uid", uid));
							user.init(getApplicationContext());
							user.uid = uid;
							user.sex = JsonUtil.getString(getdata, "sex");
							user.nick = JsonUtil.getString(getdata, "nick");
							user.password = autoLoginPassword;
							user.username = autoLoginUsername;
							user.score = JsonUtil.getString(getdata, "score");

							// The birthday is split on "-": "1990-05-17" gives year "1990", month
							// "05" and day "17"; with fewer than three parts only the whole
							// birthday string is stored.
							String birthSOR = JsonUtil.getString(getdata, "birthday");
							String[] birthArrs = birthSOR.split("-");
							user.birthday = birthSOR;
							if (birthArrs.length >= 3) {
								user.birthYear = birthArrs[0];
								user.birthMonth = birthArrs[1];
								user.birthDayOfMonth = birthArrs[2];
							}

							user.birthpet = JsonUtil.getString(getdata, "birthpet");
							user.star = JsonUtil.getString(getdata, "star");
							user.height = JsonUtil.getString(getdata, "height");
							user.weight = JsonUtil.getString(getdata, "weight");
							
							user.body = JsonUtil.getString(getdata, "body");

							user.liveLocation = JsonUtil.getString(getdata, "live_location");
							user.liveSublocation = JsonUtil.getString(getdata, "live_sublocation");
							user.household = JsonUtil.getString(getdata, "household");
							user.householdSub = JsonUtil.getString(getdata, "household_sub");
							user.hometown = JsonUtil.getString(getdata, "hometown");
							user.hometownSub = JsonUtil.getString(getdata, "hometown_sub");
							user.marriage = JsonUtil.getString(getdata, "marriage");
							user.education = JsonUtil.getString(getdata, "education");

							user.salary = CommonUtils.toInt(JsonUtil.getString(getdata,
									"salary"));
							user.house = JsonUtil.getString(getdata, "house");
							user.car = JsonUtil.getString(getdata, "car");
							user.status = JsonUtil.getString(getdata, "status");
							user.gid = JsonUtil.getString(getdata, "gid");
							user.completed = JsonUtil.getString(getdata, "completed");

							user.modReason = JsonUtil.getString(getdata, "modreason");
							user.mark = JsonUtil.getString(getdata, "mark");
							user.updateTime = JsonUtil.getString(getdata, "update_time");
							user.template = JsonUtil.getString(getdata, "template");

							user.age = JsonUtil.getString(getdata, "age");

							user.saveTime = "" + System.currentTimeMillis();
							user.loginFlag = "true";
							// hasAvatar becomes 0 when the key is absent, otherwise the integer
							// value of its string.
							if (getdata.has("avatar")) {
								user.hasAvatar = CommonUtils.toInt(JsonUtil.getString(getdata,
										"avatar"));
							} else {
								user.hasAvatar = 0;
							}

							// "avatars" holds a nested JSON string keyed by size; the "130" entry
							// fills both avatar and avatar130.
							String avatarsStr = JsonUtil.getString(getdata, "avatars");
							if (avatarsStr != null && !"".equals(avatarsStr)) {
								JSONObject avatarsJson = new JSONObject(
										avatarsStr);
								user.avatar = avatarsJson.optString("130");
								user.avatar20 = avatarsJson.optString("20");
								user.avatar50 = avatarsJson.optString("50");
								user.avatar50b = avatarsJson.optString("50b");
								user.avatar70 = avatarsJson.optString("70");
								user.avatar100 = avatarsJson.optString("100");
								user.avatar130 = avatarsJson.optString("130");
							}
							user.photoCount = JsonUtil.getString(getdata, "photocount");

							// The user is saved before it becomes current, and the username stored
							// in preferences is read back through getCurrentUser.
							um.saveUser(user);
							um.setCurrentUser(user.uid);
							String cname = um.getCurrentUser().username;
							SharedPreferences.Editor editorDefault = prefs.edit();
							editorDefault.putString("username", cname);
							editorDefault.putBoolean("login", true);
							editorDefault.commit();
							// Undoes the forced cookie that requestUserInfo switched on for this
							// request.
							hs.setForceCookie(false);

							SettingsManager settingsManager = AppServices
									.getInstance(getApplicationContext()).getSettingsManager();
							// An existing config is reused; otherwise a new one gets the uid.
							// heterosexual changes only when user_match is present: sex "1" gives
							// "true" and any other value gives "false".
							UserConfig userConfig = new UserConfig();
							if (settingsManager.getUserConfig(user.uid) == null) {
								userConfig.uid = JsonUtil.getString(getdata, "uid");
							} else {
								userConfig = settingsManager.getUserConfig(user.uid);
							}
							String userMatchStr = JsonUtil.getString(getdata,
									"user_match");
							if (userMatchStr != null
									&& !"".equals(userMatchStr)) {
								JSONObject userMatchJson = new JSONObject(
										userMatchStr);
								String sextag = JsonUtil.getString(userMatchJson, "sex");
								if ("1".equals(sextag)) {
									userConfig.heterosexual = "true";
								} else {
									userConfig.heterosexual = "false";
								}
							}
							settingsManager.saveConfig(userConfig);

							Log.i("dev-test", "splash-开启socket");
							// Login side effects happen in this order: the LOGIN_EVENT is
							// dispatched, the event value is saved and the UpdateAllContacts
							// service is started, all before navigation.
							AppServices.getInstance(getApplicationContext())
									.getEventDispatcher()
									.dispatch(
											Splash.this.context,
											AppConstants.LOGIN_EVENT);
							CommonUtils.saveValue(Splash.this.context,
									AppConstants.LOGIN_EVENT, "loginSuccess");
							startService(new Intent(context,
									UpdateAllContacts.class));
							// Only a "relogin" intent with a class name skips the openid list and
							// goes straight to the main tab.
							if(!CommonUtils.isEmpty(intentType) && !CommonUtils.isEmpty(className)&&intentType.equals("relogin")){
								goToMainTab();
							}else {
								requestOpenIdList();
							}							
						} else {
							scheduleNavigation(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						scheduleNavigation(1);
					}
					break;
				// Openid-list reply: it rebuilds the stored third-party tokens for the current
				// user and then navigates to the main page.
				case 3:
					try {
						JSONObject jsonObject = new JSONObject(responsResult);
						String retcode = jsonObject.getString("retcode");
						if ("1".equals(retcode)) {
							JSONArray data = jsonObject.getJSONArray("data");
							UserInfo userInfo = oum
									.getUser(um.getCurrentUser().uid);

							// A new record gets only the uid. An existing record has all token
							// fields blanked first, so an account missing from this reply ends up
							// cleared.
							if (userInfo == null) {
								userInfo = new UserInfo();
								userInfo.uid = um.getCurrentUser().uid;
							} else {
								userInfo.qqToken = "";
								userInfo.qqExpiresIn = "";
								userInfo.qqOpenid = "";
								userInfo.qqExpiresTime = "";
								userInfo.qzoneToken = "";
								userInfo.qzoneExpiresIn = "";
								userInfo.qzoneOpenid = "";
								userInfo.qzoneExpiresTime = "";
								userInfo.sinaToken = "";
								userInfo.sinaExpiresIn = "";
								userInfo.sinaOpenid = "";
								userInfo.sinaExpiresTime = "";
								userInfo.renrenToken = "";
								userInfo.renrenExpiresIn = "";
								userInfo.renrenOpenid = "";
								userInfo.renrenExpiresTime = "";
								userInfo.tencentWeiboToken = "";
								userInfo.tencentWeiboExpiresIn = "";
								userInfo.tencentWeiboExpiresTime = "";
								userInfo.tencentWeiboOpenid = "";
							}
							if (data.length() > 0) {
								for (int i = 0; i < data.length(); i++) {
									String tempStr = data.optString(i);
									JSONObject json = new JSONObject(tempStr);
									int type = json.getInt("type");
									// expires_in is read as an absolute time in epoch seconds:
									// "1000500" at now 1000000 gives 500 seconds left. A missing
									// value becomes now, so it gives 0 and nothing is stored. A
									// non-numeric value throws and leads to the start page.
									long currTime = System.currentTimeMillis() / 1000;
									String access_token = json
											.optString("token");
									String expires_time = json
											.optString("expires_in");
									String openid = json.optString("openid");
									if (CommonUtils.isEmpty(expires_time)) {
										expires_time = String
												.valueOf(currTime);
									}
									long expiresIn = Long
											.valueOf(expires_time) - currTime;
									switch (type) {
									// Type 1 writes the same token, openid and expiry into two
									// field groups. Types other than 1, 2, 3 and 5 are ignored,
									// and a token is stored only while expiresIn is positive.
									case 1:
										if (expiresIn > 0) {
											userInfo.qqToken = access_token;
											userInfo.qqOpenid = openid;
											userInfo.qqExpiresIn = String
													.valueOf(expiresIn);
											userInfo.qqExpiresTime = expires_time;

											userInfo.qzoneToken = access_token;
											userInfo.qzoneOpenid = openid;
											userInfo.qzoneExpiresIn = String
													.valueOf(expiresIn);
											userInfo.qzoneExpiresTime = expires_time;
										}

										break;
									case 2:
										if (expiresIn > 0) {
											userInfo.sinaToken = access_token;
											userInfo.sinaOpenid = openid;
											userInfo.sinaExpiresIn = String
													.valueOf(expiresIn);
											userInfo.sinaExpiresTime = expires_time;
										}
										break;
									case 3:
										if (expiresIn > 0) {
											userInfo.renrenToken = access_token;
											userInfo.renrenOpenid = openid;
											userInfo.renrenExpiresIn = String
													.valueOf(expiresIn);
											userInfo.renrenExpiresTime = expires_time;
										}
										break;

									case 5:
										if (expiresIn > 0) {
											userInfo.tencentWeiboToken = access_token;
											userInfo.tencentWeiboOpenid = openid;
											userInfo.tencentWeiboExpiresIn = String
													.valueOf(expiresIn);
											userInfo.tencentWeiboExpiresTime = expires_time;
										}
										break;

									default:
										break;
									}

								}
							}
							oum.updateUser(userInfo);

						}
						// Runs even when retcode is not "1"; only an exception while parsing leads
						// to the start page.
						goToMainPage();

					} catch (Exception e) {
						scheduleNavigation(1);
					}

					break;
				default:
					break;
				}
			}
		}
	};
	private long lastBackPressTime = 0l;

	/**
	 * Sets up a full-screen portrait window, reads the navigation extras and resets the onboarding
	 * guide flags when the app version changes. requestWindowFeature has to come before
	 * setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		if (getIntent().hasExtra("intentType")) {
			intentType = getIntent().getStringExtra("intentType");
		}
		if(getIntent().hasExtra("className")){
			className = getIntent().getStringExtra("className");
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored code of 0 with a current code other than 39 only records the version. Any other
		// mismatch, for example 38 stored and 40 current, resets the four guide flags to "false"
		// and records the new code.
		int code = prefs.getInt("ver_code", 0);
		int curVerCode = AppUtils.getVersionCode(context);
		if (code <= 0 && curVerCode != 39) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ver_code", curVerCode);
			editor.commit();
		} else if (curVerCode != code) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("guide_video", "false");
			editor.putString("guide_recommand_sys", "false");
			editor.putString("guide_recommand_user", "false");
			editor.putString("guide_hepai", "false");
			editor.putInt("ver_code", curVerCode);
			editor.commit();
		}
		RecorderHelper.init(this);
	}

	/**
	 * Picks and draws the splash image, starts the login timer and the location request, and then
	 * chooses one of three login paths.
	 */
	@Override
	protected void onResume() {
		linkQid = "";
		if (getIntent().hasExtra("linkQid")) {
			linkQid = getIntent().getStringExtra("linkQid");
		}
		boolean isUseNewImg = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("screenDpi", CommonUtils.getDensityDpi(this));
		editor.commit();
		// Channels "102", "103" and "106" always use the bundled image. Other channels use the
		// cached downloaded image when the splashImg preference is set and the file decodes;
		// otherwise the preference is cleared and the bundled image is used.
		String marketPf = AppServices.getInstance(context).getChannelConfig().getValue("channelID");
		if (marketPf.equals("102") || marketPf.equals("103")
				|| marketPf.equals("106")) {
			splashBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_startpage);
		} else {
			String imageUrl = prefs.getString("splashImg", "");
			if (null != imageUrl && !imageUrl.equals("")) {
				String imagePath = fs.getCachedFile("splashImg",
						"unclear");
				if (null != imagePath && !CommonUtils.isEmpty(imagePath)) {
					splashBitmap = BitmapFactory.decodeFile(imagePath);
					isUseNewImg = true;
				}
			}
			if (splashBitmap == null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("splashImg", "");
				prefsEditor.commit();

				splashBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_startpage);
				isUseNewImg = false;
			}
		}

		ImageView splash_bg = (ImageView) findViewById(R.id.splash_bg);
		splash_bg.setImageBitmap(splashBitmap);
		// The bubble, logo and text overlays appear only over the bundled image. The bottom margin
		// of the text and the platform logo apply only to the three listed channels; on other
		// channels the platform logo is GONE.
		if (!isUseNewImg) {
			ImageView splash_bg1 = (ImageView) findViewById(R.id.splash_bg1);
			Bitmap bg1Bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.startpage_bubble);
			splash_bg1.setImageBitmap(bg1Bitmap);
			splash_bg1.setVisibility(View.VISIBLE);
			ImageView splash_logo = (ImageView) findViewById(R.id.splash_logo);
			Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.startpage_logo);
			splash_logo.setImageBitmap(logoBitmap);
			splash_logo.setVisibility(View.VISIBLE);
			ImageView splash_text = (ImageView) findViewById(R.id.splash_text);
			Bitmap textBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.startpage_text);
			int text_width = getResources().getDimensionPixelSize(
					R.dimen.global_px109dp);
			int text_height = getResources().getDimensionPixelSize(
					R.dimen.global_px16dp);
			android.widget.FrameLayout.LayoutParams lp_text = new android.widget.FrameLayout.LayoutParams(
					text_width, text_height);
			lp_text.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			if (marketPf.equals("102") || marketPf.equals("103")
					|| marketPf.equals("106")) {
				lp_text.bottomMargin = getResources().getDimensionPixelSize(
						R.dimen.global_px150dp);
				splash_text.setLayoutParams(lp_text);
			}
			splash_text.setImageBitmap(textBitmap);

			ImageView splash_platform_logo = (ImageView) findViewById(R.id.splash_platform_logo);
			android.widget.FrameLayout.LayoutParams lp_logo = new android.widget.FrameLayout.LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
			lp_logo.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			Bitmap pflogo = null;
			if (marketPf.equals("102") || marketPf.equals("103")
					|| marketPf.equals("106")) {
				lp_logo.bottomMargin = getResources().getDimensionPixelSize(
						R.dimen.global_px45dp);
				pflogo = BitmapFactory.decodeResource(getResources(),
						R.drawable.logo_baidu);
			}
			if (pflogo != null) {
				splash_platform_logo.setVisibility(View.VISIBLE);
				splash_platform_logo.setLayoutParams(lp_logo);
				splash_platform_logo.setImageBitmap(pflogo);
			} else {
				splash_platform_logo.setVisibility(View.GONE);
			}

		}
		startTime = System.currentTimeMillis();
		LocationService locService = AppServices.getInstance(context).getLocationService();
		locService.requestLocation();
		location = locService.getLocation();

		// tryAutoLogin can return true with a null user; that case falls to the next branch.
		// Missing stored credentials lead to the start page after 2 seconds with type 0.
		if (tryAutoLogin() == true && autoLoginUser != null) {
			String autologin_username = autoLoginUser.username;
			String autologin_password = autoLoginUser.password;
			if (autologin_username != null && autologin_password != null) {
				autoLoginUsername = autologin_username;
				autoLoginPassword = autologin_password;
				doLogin(autologin_username, autologin_password);
			} else {
				scheduleNavigation(0);
			}
		} else if(intentType!=null && className!=null && !CommonUtils.isEmpty(className)&&!CommonUtils.isEmpty(intentType)) {
				String lastLoginUid = um.getAutoLoginId();
				UserInfo lastUserinfo = um.getUser(lastLoginUid);
				if(lastUserinfo != null){
					String autologin_username = lastUserinfo.username;
					String autologin_password = lastUserinfo.password;
					if (autologin_username != null && autologin_password != null) {
						autoLoginUsername = autologin_username;
						autoLoginPassword = autologin_password;
						doLogin(autologin_username, autologin_password);
					} else {
						scheduleNavigation(0);
					}
				}
				else{
					scheduleNavigation(0);
				}
		}else{
			// With no saved login and no target extras, the start page opens after 2 seconds with
			// type 2.
			scheduleNavigation(2);
		}

		super.onResume();
	}

	/**
	 * While either coordinate is zero or negative, the login is deferred by one second and
	 * retried, at most 10 times, so the request waits up to about 10 seconds and then goes out
	 * with whatever coordinates the location holds. JSONObject.quote escapes the name and the
	 * password inside the form JSON.
	 */
	public void doLogin(final String my_username, final String my_password) {
		double lngFloat = location.getLongitude();
		double latFloat = location.getLatitude();
		// Wait up to 10 seconds for a positive location fix before logging in
		if ((lngFloat <= 0 || latFloat <= 0) && retryCount < 10) {
			handler.postDelayed(new Runnable() {

				public void run() {
					retryCount++;
					doLogin(my_username, my_password);
				}
			}, 1000);
		} else {
			String formStr = "{\"name\":" + JSONObject.quote(my_username) + ",\"password\":"
					+ JSONObject.quote(my_password) + ",\"lat\":\"" + location.getLatitude()
					+ "\",\"lng\":\"" + location.getLongitude() + "\"}";
			loginRequestId = hs.request(this, new String[] {
					"cmiajax/?",
					"mod=login&func=login&form=" + formStr }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
	}

	/**
	 * Forces the cookie on for this profile request; message 2 switches it off again after a
	 * successful reply.
	 */
	public void requestUserInfo() {
		hs.setForceCookie(true);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("mod=profile&func=get_user_info");
		userInfoRequestId = hs.request(this, new String[] { "cmiajax/?",
				sBuilder.toString() }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	public void requestOpenIdList() {
		StringBuilder sb = new StringBuilder();
		sb.append("mod=profile&func=get_openid_list");
		openIdRequestId = hs.request(this, new String[] { "cmiajax/?",
				sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Returns true whenever an auto-login id is stored, even if getUser finds no record; the
	 * caller checks autoLoginUser separately.
	 */
	public boolean tryAutoLogin() {
		boolean hasAutoLogin = false;
		UserManager userManager = AppServices.getInstance(getApplicationContext())
				.getUserManager();
		String autoLoginId = userManager.getAutoLoginId();
		if (autoLoginId != null && !autoLoginId.equals("")) {
			autoLoginUser = userManager.getUser(autoLoginId);
			hasAutoLogin = true;
			return hasAutoLogin;
		} else {
			return hasAutoLogin;
		}
	}

	/**
	 * Holds a single pending navigation: any earlier runnable is removed first, so the last call
	 * wins. Types 0 and 2 wait 2000 ms and any other type waits 5000 ms; goToStartPage adds the
	 * "splash" extra only for type 1.
	 */
	protected void scheduleNavigation(final int type) {
		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}
		if (type == 0 || type == 2) {
			pendingRunnable = new Runnable() {
				public void run() {
					goToStartPage(type);
				}
			};
			handler.postDelayed(pendingRunnable, 2000);
		} else {
			pendingRunnable = new Runnable() {
				public void run() {
					goToStartPage(type);
				}
			};
			handler.postDelayed(pendingRunnable, 5000);
		}

	}

	/**
	 * Reads the whole body and removes the finished request from hs before posting, so the JSON is
	 * handled on the handler's thread. Replies whose id matches none of the three requests are
	 * read and then ignored.
	 */
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		if (id != null) {
			String str = new String(CommonUtils.readBytes(data));
			if (id.equals(loginRequestId)) {
				hs.removeRequest(id);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = str;
				handler.sendMessage(msg);
			} else if (id.equals(userInfoRequestId)) {
				// 获取用户信息成功后，获取三方账号信息
				hs.removeRequest(id);
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = str;
				handler.sendMessage(msg);
			} else if (id.equals(openIdRequestId)) {
				hs.removeRequest(id);
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = str;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	/**
	 * Used on the relogin path; it starts the main tab on its first tab, tells the timer about the
	 * login and closes the splash.
	 */
	private void goToMainTab() {
		Intent startIntent = new Intent(this, MainTab.class);
		startIntent.putExtra("which", 0);
		startActivity(startIntent);
		Intent timerIntent = new Intent(AppConstants.ACTION_TIMER);
		timerIntent.putExtra("action", "userLoginBroadcast");
		sendBroadcast(timerIntent);
		finish();
		
	}
	/**
	 * Navigate to the main page
	 */
	public void goToMainPage() {
		// Cancels any pending start-page fallback first. Under 2 seconds since startTime,
		// navigation waits another second. In the delayed branch a gid of "0" opens the register
		// Profile screen with the credentials; in the immediate branch it opens
		// UpdateProfileActivity, which skips the timer broadcast.
		if (this.pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}

		if (System.currentTimeMillis() - startTime < 2000) {
			handler.postDelayed(new Runnable() {

				public void run() {
					UserInfo user = um.getCurrentUser();
					if (user != null && "0".equals(user.gid)) {
						Intent startIntent = new Intent(Splash.this,
								com.belvinix.activity.register.Profile.class);
						startIntent.putExtra("mobile", autoLoginUsername);
						startIntent.putExtra("password", autoLoginPassword);
						startIntent.putExtra("from", "login");
						Splash.this.startActivity(startIntent);
						finish();
					} else {

						boolean isStartPageShowing = true;
						if (isStartPageShowing) {
							Intent startIntent = new Intent(Splash.this,
									MainTab.class);
							startIntent.putExtra("type", "userLogin");
							if(!CommonUtils.isEmpty(linkQid)){
								startIntent.putExtra("linkQid", linkQid);
							}						
							startActivity(startIntent);
						} else {
							Intent startIntent = new Intent(Splash.this,
									Showing.class);
							startIntent.putExtra("target", "maintab");
							if(!CommonUtils.isEmpty(linkQid)){
								startIntent.putExtra("linkQid", linkQid);
							}						
							startActivity(startIntent);
						}

						Intent timerIntent = new Intent(AppConstants.ACTION_TIMER);
						timerIntent.putExtra("action", "userLoginBroadcast");
						sendBroadcast(timerIntent);
						finish();
					}

				}
			}, 1000);
		} else {
			UserInfo user = um.getCurrentUser();
			if (user != null && "0".equals(user.gid)) {
				
					Intent startIntent = new Intent(Splash.this,
							com.belvinix.activity.profile.UpdateProfileActivity.class);
					startIntent.putExtra("from", "login");
					Splash.this.startActivity(startIntent);
				
				
			} else {

				boolean isStartPageShowing = true;
				if (isStartPageShowing) {
					Intent startIntent = new Intent(Splash.this,
							MainTab.class);
					startIntent.putExtra("type", "userLogin");
					if(!CommonUtils.isEmpty(linkQid)){
						startIntent.putExtra("linkQid", linkQid);
					}
					startActivity(startIntent);
				} else {
					Intent startIntent = new Intent(Splash.this,
							Showing.class);
					startIntent.putExtra("target", "maintab");
					if(!CommonUtils.isEmpty(linkQid)){
						startIntent.putExtra("linkQid", linkQid);
					}
					startActivity(startIntent);
				}

				Intent timerIntent = new Intent(AppConstants.ACTION_TIMER);
				timerIntent.putExtra("action", "userLoginBroadcast");
				sendBroadcast(timerIntent);
			}
			finish();
		}
	}

	/**
	 * Navigate to the start page
	 */
	public void goToStartPage(int type) {
		// Clears the pending runnable and any queued messages 1 to 3, so a reply still in the
		// queue cannot start a second navigation after this one finishes the activity.
		if (this.pendingRunnable != null) {
			this.handler.removeCallbacks(this.pendingRunnable);
		}
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		boolean isStarPageShowing = true;
		if (isStarPageShowing) {
			Intent startIntent = new Intent(Splash.this, StartV3Activity.class);
			startIntent.putExtra("showdali", "show");
			startIntent.putExtra("from", "login");
			if(type == 1){
				startIntent.putExtra("splash", "login");
			}
			if(!CommonUtils.isEmpty(linkQid)){
				startIntent.putExtra("linkQid", linkQid);
			}
			startActivity(startIntent);
		} else {
			Intent mainIntent = new Intent(Splash.this, Showing.class);
			mainIntent.putExtra("target", "start");
			mainIntent.putExtra("from", "login");
			if(type == 1){
				mainIntent.putExtra("splash", "login");
			}
			if(!CommonUtils.isEmpty(linkQid)){
				mainIntent.putExtra("linkQid", linkQid);
			}
			startActivity(mainIntent);
		}
		finish();

	}

	/**
	 * A network loss, a connection error or a WiFi-to-mobile switch replaces any pending
	 * navigation with a 5-second jump to the start page; a later goToMainPage cancels it.
	 */
	@Override
	public void onEvent(Object source, String event) {
		if (event.equals("NETWORK_CONNECTION_OFF")
				|| event.equals("com.belvinix.http.ConnectionError")
				|| event.equals("NETWORK_CONNECTION_ON_WIFI2GPRS")) {
			scheduleNavigation(1);
		}
	}

	// A second back press within 2 seconds goes to the home screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		long curTime = System.currentTimeMillis();
		// A stamp older than 2 seconds is reset. Presses at t=0 and t=1500 open the home screen;
		// presses at t=0 and t=2500 show the toast twice. Back is always consumed and does not
		// finish this activity.
		if (curTime - lastBackPressTime > 2000) {
			lastBackPressTime = 0;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lastBackPressTime == 0) {
				this.lastBackPressTime = curTime;
				AppUtils.showToast(Splash.this, "再按一次返回到桌面");
			} else {
				if ((curTime - lastBackPressTime) <= 2000) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removing every callback and message stops delayed navigation, login retries and queued
	 * replies from running after destroy; only splashBitmap is recycled here.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (splashBitmap != null && !splashBitmap.isRecycled()) {
			splashBitmap.recycle();
		}
		super.onDestroy();
	}
}
