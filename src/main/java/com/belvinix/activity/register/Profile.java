/*
 * Runs the registration and profile screen: it collects nickname, password, mobile, sex, birth
 * date, city, income and an optional clipped avatar, then either registers a new account or, when
 * opened from "login", updates an existing one. onCreate reads the launch extras before initViews,
 * because initViews shows, hides or locks fields based on them. It also presets the city from a
 * stored location. Pickers and dialogs write the chosen values into shared fields, and
 * submitRegistration validates those fields and sends the request. onReponse matches each reply to
 * its stored request id and forwards the body to messageHandler under a "what" code. On success,
 * messageHandler chains avatar upload, user-info load, local save and a switch to MainTab.
 */
package com.belvinix.activity.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.question.ClipPhoto;
import com.belvinix.activity.question.PhotoPicker;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.file.StorageUtils;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.JsonUtil;
import com.belvinix.util.RegionUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 男女的显示，头像的上传，用户信息的提交，用户信息的获取，第三方登录的信息的保存
 * 
 * @module register
 */
public class Profile extends BaseActivity implements View.OnClickListener, ResponseListener {
	
	/**
	 * Set to this in onCreate and used as the Context for analytics events, dialogs, preferences
	 * and region lookups.
	 */
	protected Context context;
	protected FrameLayout passwordBox;
	private Button sexButton, birthButton, cityButton, incomeButton, registerButton;
	private EditText nicknameInput, passwordInput,mobileInput;
	private ImageButton delNicknameButton, delPasswordButton,  delMobileButton,  uploadImgButton;
	private ImageButton headerRightButton;
	private ImageView avatarImage;
	private TextView headerTitle;
	/**
	 * Filled from a string array on each sex click; messageHandler case 5 indexes it with the
	 * chosen key, so it must be loaded before that dialog replies.
	 */
	public String[] sexOptions;
	/**
	 * Ids of the requests in flight. onReponse compares each reply id against these to choose a
	 * handler code, and each is overwritten by the next request of its kind.
	 */
	public Object regRequestId,userInfoRequestId,avatarUploadId,updateInfoRequestId,mobileCheckRequestId;
	
	/**
	 * Built from the server reply in messageHandler case 2, then saved and made the current user.
	 */
	protected UserInfo userInfo;
	
	// 以下为请求码、结果码，以及选择性别、生日、城市、收入的信息
	private final int birthCityRequestCode = 101;
	/**
	 * Request codes for camera, album and clip results. The three ScrollPicker launches all share
	 * birthCityRequestCode and are told apart by result code.
	 */
	private final int cameraRequestCode = 104;
	private final int albumRequestCode = 105;
	private final int clipRequestCode = 106;
	/**
	 * Result codes that ScrollPicker returns for birth, city and income; onActivityResult ignores
	 * any other result code under birthCityRequestCode.
	 */
	private final int birthResultCode = 201;
	private final int cityResultCode = 202;
	private final int incomeResultCode = 203;
	/**
	 * Profile selections, where null means not yet chosen. submitRegistration rejects a null sex,
	 * any null birth part, a null province or city code, or a null income code. sexCode holds the
	 * chosen index as a string, "0" or "1".
	 */
	public String sex = null, sexCode = null,
			provinceCode = null, cityCode = null,
			birthYear = null, birthMonth = null, birthDay = null,
			provinceName = null, cityName = null,
			incomeCode = null, incomeName = null,
			mobile = null,nickname = null,password = null;
	
	/**
	 * Target file for the camera capture; takePhoto sets it and the camera result passes its path
	 * to startClip.
	 */
	public File avatarFile;
	/**
	 * init(this) runs in onCreate before copyUriToFile is used for album results.
	 */
	protected PhotoPicker photoHelper = new PhotoPicker();
	/**
	 * When true, submitRegistration reads the file manager's "avatar" stream fully into memory and
	 * sends those bytes as the request body.
	 */
	protected boolean uploadAvatarFlag = false;
	/**
	 * Path of the clipped image returned by ClipPhoto. It is displayed at once, and after
	 * successful registration uploadAvatar sends it.
	 */
	private String clipPath;
	/**
	 * Second path returned by ClipPhoto, passed to uploadPhoto after successful registration.
	 */
	private String avatarPath;
	/**
	 * Upstream screen marker: "login" switches submit to the update path and locks a prefilled
	 * password, "LoginBind" and "regBind" change which controls show.
	 */
	protected String fromSource = null;
	/**
	 * Sent as phone_unique in the registration forms built when regType is not "3".
	 */
	private String phoneUnique;
	
	// 第三方登录需传递的参数
	protected int platformType = 0;
	protected String openId = null;
	
	/**
	 * "0" locks the mobile field; "3" selects doRegForMobile and omits mobile_code and
	 * phone_unique from the form.
	 */
	private String regType = "0";
	
	/**
	 * Requests the current user's profile. The reply reaches messageHandler case 2, which saves
	 * the user and finishes the login. It is reached from uploadAvatar when no avatar can be sent,
	 * from the avatar upload reply, and after a successful update.
	 */
	public void loadUserInfo(){
		StringBuilder sBuilder= new StringBuilder();
		sBuilder.append("mod=profile&func=get_user_info");
		String[] urlSegs = new String[]{"cmiajax/?", sBuilder.toString()};
		userInfoRequestId = hs.request(this, urlSegs,  null,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	/**
	 * Extras are copied into fields before initViews runs, since initViews reads mobile,
	 * fromSource, platformType, openId, password and regType to set up the UI.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_profile);
		context = this;
		photoHelper.init(this);
		// 判断有没有这样一个Intent过来，有的话得到电话号码，没有则该字符串为空
		if(getIntent().hasExtra("mobile")){
			mobile = getIntent().getStringExtra("mobile");
		}
		
		// 附加参数，用于判断该注册过程的上游页面
		if(getIntent().hasExtra("from")){
			fromSource = getIntent().getStringExtra("from");
		}
		
		// 第三方登录的参数
		if (getIntent().hasExtra("pf")) {
			platformType = getIntent().getIntExtra("pf", 1);
		}
		if (getIntent().hasExtra("openid")) {
			openId = getIntent().getStringExtra("openid");
		}
		
		// 注册的时候，需要携带设备号
		if(getIntent().hasExtra("uniqueId")){
			phoneUnique = getIntent().getStringExtra("uniqueId");
		}
		
		if(getIntent().hasExtra("password")){
			password = getIntent().getStringExtra("password");
		}
		
		if(getIntent().hasExtra("regType")){
			regType = getIntent().getStringExtra("regType");
		}
		
		initViews();
		// Initial the default city setting.
		SharedPreferences sharedPreferencesDefault = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String province = sharedPreferencesDefault.getString("location_province", "");
		String city = sharedPreferencesDefault.getString("location_city", "");
		String dist = sharedPreferencesDefault.getString("location_dist", "");
		
		// For these four cities the province level is the city itself, so the district is used as
		// the city name. Because contains("") is true, an empty stored province also makes city
		// take dist.
		String[] allMunicipality = {"北京市","上海市","天津市","重庆市"};
		for(int i=0;i<allMunicipality.length;i++){
			if(allMunicipality[i].contains(province)){
				city = dist;
			}
		}

		// Province and city names are turned into indexes and then into codes. The codes and the
		// button text are applied only when both codes are non-empty, so a partial match leaves
		// the city unselected.
		int loc_province_index = RegionUtils.getProvinceIndex(context, province);
		String province_code = RegionUtils.getProvinceId(context, loc_province_index);
		int loc_city_index = RegionUtils.getCityIndex(context, loc_province_index, city);
		String city_code = RegionUtils.getCityId(context, loc_province_index, loc_city_index);
		
		if(!CommonUtils.isEmpty(province_code) && !CommonUtils.isEmpty(city_code)){
			provinceCode = province_code;
			cityCode = city_code;
			provinceName = RegionUtils.getProvinceName(context, loc_province_index);
			cityName = RegionUtils.getCityName(context, loc_province_index, loc_city_index, false);
			cityButton.setText(provinceName + cityName);
		}
		
	}
	
	/**
	 * Binds views, applies the visibility and locking rules from the launch extras, registers
	 * listeners, and starts the mobile-exists check.
	 */
	public void initViews(){
		sexButton = (Button) findViewById(R.id.btn_sex);
		birthButton = (Button) findViewById(R.id.btn_birth);
		cityButton = (Button) findViewById(R.id.btn_city);
		incomeButton = (Button) findViewById(R.id.btn_income);
		avatarImage = (ImageView) findViewById(R.id.avatar_img);
		registerButton = (Button) findViewById(R.id.btn_registerbutton);
		mobileInput = (EditText) findViewById(R.id.mobile_number);
		nicknameInput = (EditText) findViewById(R.id.nickname);
		passwordInput = (EditText) findViewById(R.id.password);
		passwordBox = (FrameLayout) findViewById(R.id.password_box);
		
		mobileInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		RelativeLayout global_header_box = (RelativeLayout) findViewById(R.id.global_header_box);
		// 来自LoginBind且regType不为0时，显示注册按钮并隐藏标题栏
		if(fromSource != null && regType != null && !regType.equals("0") && fromSource.equals("LoginBind")){
			// With the header hidden, this register button becomes the way to submit, and it
			// shares the header OK handler in onClick.
			registerButton.setVisibility(View.VISIBLE);
			global_header_box.setVisibility(View.GONE);
		}
		
		// A password passed in from the login screen is shown and locked; the matching clear
		// button is hidden just below.
		if(password != null && "login".equals(fromSource)){
			passwordInput.setText(password);
			passwordInput.setEnabled(false);
		}
		
		headerTitle = (TextView) findViewById(R.id.header_text_center);
		headerRightButton = (ImageButton) findViewById(R.id.header_btn_right2);
		delPasswordButton = (ImageButton) findViewById(R.id.btn_del_password);
		if(password != null && "login".equals(fromSource)){
			delPasswordButton.setVisibility(View.GONE);
		}
		delMobileButton = (ImageButton) findViewById(R.id.btn_del_mobile);
		delNicknameButton = (ImageButton) findViewById(R.id.btn_del_nickname);
		uploadImgButton = (ImageButton) findViewById(R.id.btn_upload_img);
		headerTitle.setText(getResources().getString(R.string.profile_title));
		headerRightButton.setImageResource(R.drawable.button_globaltop_ok);
		headerRightButton.setVisibility(View.VISIBLE);
		// 将输入的手机号自动的在之前的输入框中显示
		mobileInput.setText(mobile);
		// With the default regType "0", the mobile number from the intent cannot be edited.
		if(regType.equals("0")){
			mobileInput.setEnabled(false);
		}
		
		// For third-party registration from "regBind", the password box is hidden, and
		// submitRegistration skips the password checks under the same condition.
		if (fromSource != null && openId != null && !CommonUtils.isEmpty(fromSource) && fromSource.equals("regBind")
				&& !CommonUtils.isEmpty(openId) && platformType > 0) {
			// 第三方登录
			passwordBox.setVisibility(View.GONE);
		}
		
		birthButton.setOnClickListener(this);
		cityButton.setOnClickListener(this);
		incomeButton.setOnClickListener(this);
		headerRightButton.setOnClickListener(this);
		delMobileButton.setOnClickListener(this);
		delNicknameButton.setOnClickListener(this);
		delPasswordButton.setOnClickListener(this);
		sexButton.setOnClickListener(this);
		uploadImgButton.setOnClickListener(this);
		avatarImage.setOnClickListener(this);
		
		registerButton.setOnClickListener(this);
		
		// One watcher shared by the three inputs. Any change recomputes both clear buttons, so a
		// clear button shows only while its field has text. The password clear button stays hidden
		// for "login" to match the locked field.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String nick = nicknameInput.getText().toString();
				String passwd = passwordInput.getText().toString();
				if(!"".equals(nick)){
					delNicknameButton.setVisibility(View.VISIBLE);
				}else{
					delNicknameButton.setVisibility(View.GONE);
				}
				if(!"".equals(passwd) && !"login".equals(fromSource)){
					delPasswordButton.setVisibility(View.VISIBLE);
				}else{
					delPasswordButton.setVisibility(View.GONE);
				}
			}
		};
		mobileInput.addTextChangedListener(textWatcher);
		nicknameInput.addTextChangedListener(textWatcher);
		passwordInput.addTextChangedListener(textWatcher);
		
		// Focus listeners only record analytics events; the third-party variant is chosen by the
		// same platformType and openId test used elsewhere.
		nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if (platformType > 0 && openId != null) {
						// 第三方登录
						MobclickAgent.onEvent(context, "zhuce2_open_platform_nicheng");
					} else {
						MobclickAgent.onEvent(context, "zhuce2_nicheng");
					}
				}
			}
			
		});
		
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if (platformType > 0 && openId != null) {
						// 第三方登录
						MobclickAgent.onEvent(context, "zhuce2_open_platform_mima");
					} else {
						MobclickAgent.onEvent(context, "zhuce2_mima");
					}
				}
			}
			
		});
		// Asks whether the mobile number is already registered, except on the update path. The
		// reply reaches messageHandler case 4, which only shows a toast and does not block
		// submission.
		if(!"login".equals(fromSource) && this.mobile != null && !CommonUtils.isEmpty(this.mobile)){
			String[] urlSegs = new String[] {"cmiajax/?", "mod=register&func=mobileExists&form={\"mobile\":\"" + this.mobile + "\"}"};
			mobileCheckRequestId = hs.request(this, urlSegs, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
		
	}
	
	/**
	 * Each branch first records an analytics event, using the third-party name when platformType
	 * is positive and openId is set, then performs its action.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.header_btn_right2:
		// The header OK button and the register button both submit.
		case R.id.btn_registerbutton:
			if(platformType > 0 && openId != null){
				// 第三方登录
				MobclickAgent.onEvent(context, "zhuce2_open_platform_ok");
			}else{
				MobclickAgent.onEvent(context, "zhuce2_save");
			}
			// 提交注册
			submitRegistration();
			break;
		case R.id.btn_birth :
			if (platformType > 0 && openId != null) {
				// 第三方登录
				MobclickAgent.onEvent(context, "zhuce2_open_platform_birthday");
			} else {
				MobclickAgent.onEvent(context, "zhuce2_birthday");
			}
			// The current birth parts are passed in as extras; the reply comes back with
			// birthResultCode.
			Intent birthIntent = new Intent(this,ScrollPicker.class);
			birthIntent.putExtra("type", "birth");
			birthIntent.putExtra("myYear", birthYear);
			birthIntent.putExtra("myMonth", birthMonth);
			birthIntent.putExtra("myDay", birthDay);
			startActivityForResult(birthIntent, birthCityRequestCode);
		  break;
		  
		case R.id.btn_city :
			if(platformType > 0 && openId != null){
				// 第三方登录
				MobclickAgent.onEvent(context, "zhuce2_open_platform_city");
			}else{
				MobclickAgent.onEvent(context, "zhuce2_chengshi");
			}
			
			// The current province and city codes are passed in; the reply comes back with
			// cityResultCode.
			Intent cityIntent = new Intent(this,ScrollPicker.class);
			cityIntent.putExtra("pId", provinceCode);
			cityIntent.putExtra("cId", cityCode);
			cityIntent.putExtra("type", "city");
			startActivityForResult(cityIntent, birthCityRequestCode);
		  break;
		  
		case R.id.btn_income :
			if (platformType > 0 && openId != null) {
				// 第三方登录
				MobclickAgent.onEvent(context, "zhuce2_open_platform_income");
			} else {
				MobclickAgent.onEvent(context, "zhuce2_shouru");
			}
			
			Intent incomeIntent = new Intent(this,ScrollPicker.class);
			incomeIntent.putExtra("type", "income");
			// Uses the shared request code as well; onActivityResult recognises the income reply
			// by incomeResultCode.
			startActivityForResult(incomeIntent, birthCityRequestCode);
		  break;
		case R.id.btn_del_mobile:
			mobileInput.setText("");
			break;
			
		case R.id.btn_del_nickname:
			nicknameInput.setText("");
			break;
			
		case R.id.btn_del_password:
			passwordInput.setText("");
			break;
			
		case R.id.btn_upload_img:
		case R.id.avatar_img:
			if(platformType > 0 && openId != null){
				// 第三方登录
				MobclickAgent.onEvent(context, "zhuce2_open_platform_avatar");
			}else{
				MobclickAgent.onEvent(context, "zhuce2_touxiang");
			}
			
			showAvatarChooser();
			break;
		case R.id.btn_sex:
			if (platformType > 0 && openId != null) {
				// 第三方登录
				MobclickAgent.onEvent(context, "zhuce2_open_platform_sex");
			} else {
				MobclickAgent.onEvent(context, "zhuce2_sex");
			}

			// The keyboard is hidden before the list dialog opens; the chosen index comes back to
			// messageHandler as case 5.
			AppUtils.hideKeyboard(Profile.this, sexButton);
			sexOptions = this.getResources().getStringArray(R.array.profile_sex_array);
			AppUtils.showListDialog(context, "性别选择", sexOptions, messageHandler, 5, null);
			break;
		}
	}
	
	/**
	 * Under birthCityRequestCode the branch is chosen by result code; any other request code is
	 * handled as an avatar step. Camera and album results both lead to startClip, and the clip
	 * result sets the avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 更新收入，生日，所在城市等信息
		if (requestCode == birthCityRequestCode) {
			switch (resultCode) {
			case birthResultCode:
				// These branches read extras from data without a null check, so ScrollPicker must
				// return an intent with these result codes.
				birthYear = data.getExtras().getString("myYear");
				birthMonth = data.getExtras().getString("myMonth");
				birthDay = data.getExtras().getString("myDay");
				birthButton.setText(birthYear+"-"+birthMonth+"-"+birthDay);
				break;

			case cityResultCode:
				provinceName = data.getExtras().getString("pName");
				cityName = data.getExtras().getString("cName");
				this.provinceCode = data.getExtras().getString("pId");
				cityCode = data.getExtras().getString("cId");
				cityButton.setText(provinceName + cityName);
				break;

			case incomeResultCode:
				incomeName = data.getExtras().getString("myIncome");
				incomeCode = data.getExtras().getString("myIcId");
				incomeButton.setText(incomeName);
				break;
			}
		} else {
			// 更新头像
			switch (requestCode){
				case cameraRequestCode:
					if(resultCode == RESULT_OK){
						// avatarFile was set by takePhoto before the camera started, and the
						// camera wrote the capture to that file.
						startClip(this.avatarFile.getAbsolutePath());
					}
					break;
				case albumRequestCode:
					if(resultCode == RESULT_OK){
						if (data != null) {
							try {
								InputStream	is = this.getContentResolver().openInputStream(data.getData());
								// The picked stream's available byte count is compared with free
								// space scaled by 1024*1024, so getAvailableSpace is read as
								// megabytes. For example, 3 gives a limit of 3145728 bytes.
								// Exceptions are caught silently and no clip starts.
								int available = is.available();
								CommonUtils.closeQuietly(is);
								if(available > StorageUtils.getAvailableSpace() * 1024 * 1024){
									AppUtils.showToast(this, "内存卡空间不足。");
								}else{
									// The picked image is copied to a local file first, so
									// ClipPhoto receives a file path and not a content URI.
									File fileTemp = photoHelper.copyUriToFile(data.getData());
									if (fileTemp != null) {
										startClip(fileTemp.getAbsolutePath());
									}
								}
							} catch (FileNotFoundException e) {
							} 
							catch (IOException e){
							}
							
						}
					}
					break;
				case clipRequestCode:
					// ClipPhoto reports a too-small image with result code 500. This returns
					// before super.onActivityResult is called.
					if(resultCode == 500){
						AppUtils.showToast(this, "图片太小，请重新选择图片");
						return;
					}
					if(resultCode == RESULT_OK){
						if(data != null){
							// "path" is displayed and later sent by uploadAvatar; "avatarPath" is
							// later sent by uploadPhoto.
							clipPath = data.getStringExtra("path");
							showAvatar(clipPath);
							avatarPath = data.getStringExtra("avatarPath");
						}
					}
					break;
			}
		}
		
		// Reached for every case except the clip code 500 early return.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends the file as the request body. The returned id is not stored, so onReponse routes no
	 * reply for this request. An empty path or a missing file returns without any request.
	 */
	public void uploadPhoto(String pathName){
		InputStream is;
		try {
			if(pathName == null || CommonUtils.isEmpty(pathName)){
				return;
			}
			StringBuilder sBuilder= new StringBuilder("mod=photo&func=upload_photo");
			is = new FileInputStream(pathName);
			hs.request(this, new String[]{"cmiajax/?", sBuilder.toString()},  is,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (FileNotFoundException e) {
			return;
		}
		
	}
	
	/**
	 * Runs every UI step that follows a server reply or a dialog choice, keyed by msg.what. 1 is
	 * the registration reply, 2 the user-info reply, 3 the update reply, 4 the mobile check, 200
	 * the avatar upload reply, 5 the sex choice and 6 the avatar source choice. Cases 5 and 6
	 * carry a HashMap with "keyid" and not a string.
	 */
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(final android.os.Message msg){
			final String result = msg.obj.toString();
			// An empty reply closes the progress dialog and shows the generic request error.
			if(result == null || "".equals(result)){
				dismissMyDialog(0);
				AppUtils.showToast(Profile.this,getResources().getString(R.string.request_error));
			}else if(msg.what == 1){
				// 注册失败提示
				try {
					Log.i("devuser-test", "profile-reg-str:"+result);
					String errorMsg = null;
					JSONObject jsonObject = new JSONObject(result);
					// With retcode "1", "data" is either a negative code string naming the failure
					// or an object holding the new uid. For example, data "-3" shows the
					// number-already-registered message, while {"uid":42} counts as success.
					String retcode = jsonObject.optString("retcode");
					String dataStr = jsonObject.optString("data");
					if("1".equals(retcode)){
						if("-1".equals(dataStr)){
							errorMsg = "数据验证失败";
						}else if("-3".equals(dataStr)){
							MobclickAgent.onEvent(context, "zhuce2_numberUsed");
							errorMsg = "该手机号已被注册";
						}else if("-4".equals(dataStr)){
							errorMsg = "密码长度填写有误";
						}else if("-7".equals(dataStr)){
							MobclickAgent.onEvent(context, "zhuce2_checkcodeIncorrect");
							errorMsg = "手机验证码填写错误";
						}else if("-5".equals(dataStr)){
							MobclickAgent.onEvent(context, "zhuce2_illegal");
							errorMsg = "昵称包含非法词汇";
						}else if ("-9".equals(dataStr)) {
							errorMsg = "验证码填写有误";
						}else if("-10".equals(dataStr)){
							errorMsg ="开关未开启错误";
						}else{
							// 注册成功
							JSONObject resultJson = jsonObject.optJSONObject("data");
								if(resultJson != null && resultJson.optInt("uid") > 0){
									// 注册成功，上传头像和照片
									hs.setForceCookie(true);
									uploadAvatar(clipPath);
									uploadPhoto(avatarPath);
									return;
								}else{
									errorMsg = "注册失败，请检查填写内容";
								}
						}
					}else{
						errorMsg = getResources().getString(R.string.register_error);
					}
					
					// Each failure code and a non-"1" retcode end here: the dialog is dismissed
					// and the message shown.
					if(errorMsg != null){
						dismissMyDialog(0);
						AppUtils.showToast(Profile.this, errorMsg);
						return;
					}

				} catch (JSONException e) {
					dismissMyDialog(0);
					AppUtils.showToast(Profile.this, "注册失败");
					return;
				}
			}else if(msg.what == 2){
				// A successful reply needs both retcode "1" and the success retmean. The data
				// object is copied into a new UserInfo, which is then stored as the logged-in
				// user.
				try {
					Log.i("devuser-test", "profile-reg-userinfo:"+result);
					JSONObject jsonObject = new JSONObject(result);
					String retcode = jsonObject.getString("retcode");
					String contentFlag = jsonObject.getString("retmean");
					if ("1".equals(retcode) && "CMI_AJAX_RET_CODE_SUCC".equals(contentFlag)) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Profile.this);
						// The stored "USERINFO" preference is split on '|' and its fourth field is
						// used as a starting avatar. A shorter value throws inside the inner try,
						// which is ignored.
						String headerUserinfo = preferences.getString("USERINFO", null);
						JSONObject getdata = new JSONObject(jsonObject.getString("data"));
						userInfo = new UserInfo();
						userInfo.init(getApplicationContext());
						userInfo.uid = JsonUtil.getString(getdata, "uid");
						userInfo.sex = JsonUtil.getString(getdata,"sex");
						userInfo.nick = JsonUtil.getString(getdata,"nick");
						if (headerUserinfo != null) {
							String[] userinfoArray = headerUserinfo.split("\\|");
							try {
								userInfo.avatar = userinfoArray[3];
							} catch (Exception e) {
							}
						}
						// 密码跟手机需要保存在userinfo
						userInfo.password = password;
						userInfo.username = mobile;
						userInfo.score = JsonUtil.getString(getdata, "score");
						
						String birthStr = JsonUtil.getString(getdata, "birthday");
						// "1990-05-12" gives year "1990", month "05" and day "12". With fewer than
						// three parts only the full birthday string is kept.
						String[] birthArray = birthStr.split("-");
						userInfo.birthday = birthStr;
						if (birthArray.length >= 3) {
							userInfo.birthYear = birthArray[0];
							userInfo.birthMonth = birthArray[1];
							userInfo.birthDayOfMonth = birthArray[2];
						}
						// 生理基本资料
						userInfo.birthpet = JsonUtil.getString(getdata, "birthpet");
						userInfo.star = JsonUtil.getString(getdata, "star");
						userInfo.height = JsonUtil.getString(getdata, "height");
						userInfo.weight = JsonUtil.getString(getdata, "weight");
						userInfo.body = JsonUtil.getString(getdata, "body");
						// 个人资料基本信息
						userInfo.liveLocation = JsonUtil.getString(getdata, "live_location");
						userInfo.liveSublocation = JsonUtil.getString(getdata, "live_sublocation");
						userInfo.household = JsonUtil.getString(getdata, "household");
						userInfo.householdSub = JsonUtil.getString(getdata, "household_sub");
						userInfo.hometown = JsonUtil.getString(getdata, "hometown");
						userInfo.hometownSub = JsonUtil.getString(getdata, "hometown_sub");
						userInfo.marriage = JsonUtil.getString(getdata, "marriage");;
						userInfo.education = JsonUtil.getString(getdata, "education");
						userInfo.salary = CommonUtils.toInt(JsonUtil.getString(getdata, "salary"));
						userInfo.house = JsonUtil.getString(getdata, "house");
						userInfo.car = JsonUtil.getString(getdata, "car");;
						userInfo.status = JsonUtil.getString(getdata, "status");
						userInfo.gid = JsonUtil.getString(getdata, "gid");
						userInfo.completed = JsonUtil.getString(getdata, "completed");
						userInfo.modReason = JsonUtil.getString(getdata, "modreason");
						userInfo.mark = JsonUtil.getString(getdata, "mark");
						userInfo.updateTime = JsonUtil.getString(getdata, "updatetime");
						userInfo.template = JsonUtil.getString(getdata, "template");
						userInfo.saveTime = "" + System.currentTimeMillis();
						userInfo.age = JsonUtil.getString(getdata, "age");
						
						userInfo.loginFlag = "true";
						// "avatars" is a JSON object keyed by size, and the "130" entry also
						// becomes the main avatar. hasAvatar ends up as 2 whenever avatars is
						// present, replacing the value read from "avatar" just above.
						String avatarStr = JsonUtil.getString(getdata, "avatars");
						if (avatarStr != null && !"".equals(avatarStr)) {
							if (getdata.has("avatar")) {
								userInfo.hasAvatar = CommonUtils.toInt(JsonUtil.getString(getdata, "avatar"));
							} else {
								userInfo.hasAvatar = 0;
							}
							JSONObject avatarArray = new JSONObject(avatarStr);

							String avatarUrl = JsonUtil.getString(avatarArray, "130");
							userInfo.avatar = avatarUrl;
							userInfo.avatar20 = JsonUtil.getString(avatarArray, "20");
							userInfo.avatar50 = JsonUtil.getString(avatarArray, "50");
							userInfo.avatar50b = JsonUtil.getString(avatarArray, "50b");
							userInfo.avatar70 = JsonUtil.getString(avatarArray, "70");
							userInfo.avatar100 = JsonUtil.getString(avatarArray, "100");
							userInfo.avatar130 = JsonUtil.getString(avatarArray, "130");
							userInfo.hasAvatar = 2;
						}
						userInfo.photoCount = JsonUtil.getString(getdata, "photocount");

						// For third-party sign-up, the platform tokens of the current record are
						// copied into the stored record for the new uid, which is created if
						// missing. QQ tokens are also written into the qzone fields.
						if (platformType > 0 && openId != null && oum.getCurrentUser() != null) {
							// 第三方登录的情况
							UserInfo openUserInfo = oum.getCurrentUser();
							// 本地是否已经有该用户的用户信息
							UserInfo saveOpenUserInfo = oum.getUser(userInfo.uid);
							if (saveOpenUserInfo == null) {
								saveOpenUserInfo = new UserInfo();
								saveOpenUserInfo.uid = userInfo.uid;
							} 
							if (platformType == 1) {
								saveOpenUserInfo.qqToken = openUserInfo.qqToken;
								saveOpenUserInfo.qqExpiresIn = openUserInfo.qqExpiresIn;
								saveOpenUserInfo.qqOpenid = openUserInfo.qqOpenid;
								saveOpenUserInfo.qqUserName = openUserInfo.qqUserName;
								saveOpenUserInfo.qzoneToken = openUserInfo.qqToken;
								saveOpenUserInfo.qzoneExpiresIn = openUserInfo.qqExpiresIn;
								saveOpenUserInfo.qzoneOpenid = openUserInfo.qqOpenid;
								saveOpenUserInfo.qzoneUserName = openUserInfo.qqUserName;
							} else if (platformType == 2) {
								saveOpenUserInfo.sinaToken = openUserInfo.sinaToken;
								saveOpenUserInfo.sinaExpiresIn = openUserInfo.sinaExpiresIn;
								saveOpenUserInfo.sinaOpenid = openUserInfo.sinaOpenid;
								saveOpenUserInfo.sinaUserName = openUserInfo.sinaUserName;
							} else if (platformType == 3) {
								saveOpenUserInfo.renrenToken = openUserInfo.renrenToken;
								saveOpenUserInfo.renrenExpiresIn = openUserInfo.renrenExpiresIn;
								saveOpenUserInfo.renrenOpenid = openUserInfo.renrenOpenid;
								saveOpenUserInfo.renrenUserName = openUserInfo.renrenUserName;
							}
							oum.saveUser(saveOpenUserInfo);
						}
						
						// 到此用户已经登录成功,记录登录状态为true
						SharedPreferences defaultValue = PreferenceManager.getDefaultSharedPreferences(Profile.this);
						SharedPreferences.Editor ed = defaultValue.edit();
						ed.putBoolean("login", true);
						ed.commit();
						// 保存用户信息
						um.saveUser(userInfo);
						um.setCurrentUser(userInfo.uid);
						// 用户登录成功的标记
						um.setAutoLoginId(userInfo.uid);
						
						// 保存之后，要为用户的设置项设置一个默认
						SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
							UserConfig userConfig = new UserConfig();
							String userMatchString = JsonUtil.getString(getdata,"user_match");
							if(userMatchString != null && !CommonUtils.isEmpty(userMatchString)){
								JSONObject userMatchObject = new JSONObject(userMatchString);
								JsonUtil.getString(userMatchObject,"sex");
							}
							
							// 用户属性的默认设置
							userConfig.silentEnabled = "false";
							userConfig.pushTimeRange = "08:00-24:00";
							userConfig.pushEnabled = "true";
							userConfig.vibrateOn = "false";
							userConfig.soundOn = "true";
							userConfig.chatPushEnabled = "true";
							userConfig.likePushEnabled = "true";
							userConfig.followNotify = "true";
							userConfig.visitNotify = "true";
							userConfig.sysEnabled = "true";
							userConfig.uid = JsonUtil.getString(getdata, "uid");;
							
							settingsManager.saveConfig(userConfig);
							
						// Clears the flag that was set to true when registration succeeded.
						hs.setForceCookie(false);
						AppServices.getInstance(getApplicationContext()).getEventDispatcher().dispatch(context, AppConstants.LOGIN_EVENT);
						CommonUtils.saveValue(context, AppConstants.LOGIN_EVENT, "loginSuccess");
						
						// 注册后就跳进首页
						Intent checkIntent = new Intent(Profile.this, MainTab.class);
						((AgentApplication) Profile.this.getApplicationContext()).finishCurrentActivity();
						startActivity(checkIntent);
						Profile.this.finish();
					}else{
						AppUtils.showToast(Profile.this, getResources().getString(R.string.warm_login_error));
						return;
					}
				} catch (Exception e) {
					dismissMyDialog(0);
					AppUtils.showToast(Profile.this, getResources().getString(R.string.warm_login_error));
				}
				
			}else if(msg.what == 3){
				// Update reply for the "login" path. Success reloads user info, which continues in
				// case 2. "-5" reports an illegal nickname, and anything else reports update
				// failure.
				try {
					JSONObject myObject = new JSONObject(msg.obj.toString());
					String retcode = myObject.optString("retcode");
					if("1".equals(retcode)){
						// 更新成功，刷新就好了
						StringBuilder sBuilder= new StringBuilder();
						sBuilder.append("mod=profile&func=get_user_info");
						String[] urlSegs = new String[]{"cmiajax/?", sBuilder.toString()};
						userInfoRequestId = hs.request(Profile.this, urlSegs,  null,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					}else if("-5".equals(retcode)){
						dismissMyDialog(0);
						AppUtils.showToast(Profile.this, "昵称包含非法词汇");
						return;
					}else{
						dismissMyDialog(0);
						AppUtils.showToast(Profile.this, "更新用户信息失败");
						return;
					}
				} catch (JSONException e) {
					dismissMyDialog(0);
					AppUtils.showToast(Profile.this, "更新用户信息失败");
					return;
				}
			}else if(msg.what == 4){
				// Result of the mobile-exists check; a retcode other than "1" only shows a toast.
				try {
					JSONObject myObject = new JSONObject(msg.obj.toString());
					String retcode = myObject.optString("retcode");
					if("1".equals(retcode)){
						// 可以继续
					}else{
						// 不能继续
						AppUtils.showToast(Profile.this, "该手机号已注册");
					}
				} catch (JSONException e) {
				}
			}else if(msg.what == 5){
				// Only keys 0 and 1 update the sex text and sexCode; any other key leaves the
				// selection unchanged.
				@SuppressWarnings("unchecked")
				HashMap<String, String> sexResult = (HashMap<String, String>) msg.obj;
				int keyId = CommonUtils.toInt(sexResult.get("keyid"));
				if(keyId == 0){
					sex = sexOptions[keyId].toString();
					sexButton.setText(sex);
					sexCode = String.valueOf(keyId);
				}else if(keyId == 1){
					sex = sexOptions[keyId].toString();
					sexButton.setText(sex);
					sexCode = String.valueOf(keyId);
				}
			}else if(msg.what == 6){
				@SuppressWarnings("unchecked")
				HashMap<String, String> picResult = (HashMap<String, String>) msg.obj;

				// Keys follow showAvatarChooser's list order: 0 is the album and 1 is the camera.
				// Both need an SD card, and the camera also needs at least 1 unit of free space.
				// The stat report runs only when no early return fires.
				int picKeyId = CommonUtils.toInt(picResult.get("keyid"));
				
				if(!StorageUtils.hasSdCard()){
					AppUtils.showToast(Profile.this, "没有SD卡");
					return;
				}
				
				if(picKeyId == 1){
					if(StorageUtils.getAvailableSpace() < 1){
						AppUtils.showToast(Profile.this, "没有足够的空间");
						return;
					}
					
					takePhoto();
				}else if(picKeyId == 0){
					pickFromAlbum();
				}
				AppServices.getInstance(context).getStatManager().report("205016,205017");
			}
			else if(msg.what == 200){
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.optString("retcode").equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						loadUserInfo();
					} else {
						loadUserInfo();
					}
				} catch (JSONException e) {
					loadUserInfo();
				}
			}
		}
	};
	
	/**
	 * Shows a cancellable list whose choice comes back to messageHandler as case 6.
	 */
	public void showAvatarChooser(){
		String[] arrayClick = {"从相册选择", "从相机拍照"}; 
		AppUtils.showCancellableListDialog(context, "设置头像", arrayClick, messageHandler, 6, null,true);
	}
	
	/**
	 * The capture goes to a fixed "avatar_temp" file in the app directory, replacing any earlier
	 * capture.
	 */
	public void takePhoto(){
		avatarFile = new File(AppServices.getInstance(this).getFileManager().getDirectory(null), "avatar_temp");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
		startActivityForResult(intent, cameraRequestCode);
	}
	
	/**
	 * The album result returns the picked image URI in data, which onActivityResult copies to a
	 * file.
	 */
	public void pickFromAlbum(){
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		intent.setType("image/*");
		startActivityForResult(intent, albumRequestCode);
	}
	
	/**
	 * ClipPhoto is asked for a square avatar between 200 and 1024 pixels per side; its result
	 * returns under clipRequestCode.
	 */
	public void startClip(String path){
		Intent intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 200);
		intent.putExtra("minHeight", 200);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent,clipRequestCode);
	}
	
	/**
	 * An empty or null path leaves the current image; otherwise the file is decoded at full size
	 * into the avatar view.
	 */
	private void showAvatar(String path){
		if(path == null || path.equals("")){
			return;
		}
		
		Bitmap photoBitmap = BitmapFactory.decodeFile(path);
		avatarImage.setImageBitmap(photoBitmap);
    }
	
	/**
	 * An empty path or a file that cannot be opened skips the upload and goes straight to
	 * loadUserInfo, so login still completes. Otherwise the reply is matched through
	 * avatarUploadId and arrives as case 200.
	 */
	public void uploadAvatar(String path){
		InputStream is;
		try {
			if(path == null || CommonUtils.isEmpty(path)){
				loadUserInfo();
				return;
			}
			StringBuilder sBuilder= new StringBuilder("mod=photo&func=upload_useravatar");
			is = new FileInputStream(path);
			avatarUploadId = hs.request(this, new String[]{"cmiajax/?", sBuilder.toString()},  is,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (FileNotFoundException e) {
			loadUserInfo();
			return;
		}
		
	}
	
	/**
	 * Reads and trims the three inputs, checks every field in a fixed order, and shows the first
	 * error. With no error it sends either update_user_info for "login" or a registration request.
	 */
	public void submitRegistration(){
		mobile = AppUtils.trimWhitespace(mobileInput.getText().toString());
		nickname = AppUtils.trimWhitespace(nicknameInput.getText().toString());
		password = AppUtils.trimWhitespace(passwordInput.getText().toString());
		
		String errorTxt = null;
		// while(true) acts as a breakable block: each failing check sets errorTxt and breaks, and
		// the final else breaks once every check has passed.
		while(true){
			// The mobile number must be exactly 11 characters and pass isValidMobile; an empty
			// string fails first.
			if ("".equals(mobile) || mobile.length() != 11 || !AppUtils.isValidMobile(mobile)) {
				MobclickAgent.onEvent(context, "zhuce2_phoneNumberIncorrect");
				errorTxt = "请填写正确的手机号";
				break;
			}else if("".equals(nickname)){
				MobclickAgent.onEvent(context, "zhuce2_usernameEmpty");
				errorTxt = "请输入昵称";
				break;
			}else if(nickname.length() < 2 || nickname.length() > 10){
				MobclickAgent.onEvent(context, "zhuce2_usernameIncorrect");
				errorTxt = "昵称输入有误，请重新输入";
				break;
			}else if(fromSource != null && openId != null && !CommonUtils.isEmpty(fromSource) && fromSource.equals("regBind") 
					&& !CommonUtils.isEmpty(openId) && platformType > 0){
				// 对于第三方的注册和登录，则不需要输入密码，直接按正常注册走输入信息
			}else if("".equals(password)){
				MobclickAgent.onEvent(context, "zhuce2_passwdEmpty");
				errorTxt = "请输入密码";
				break;
			}else if(password.length() < 6 || password.length() > 16){
				MobclickAgent.onEvent(context, "zhuce2_passwdIncorrect");
				errorTxt = "密码长度不正确";
				break;
			}else{
				// The password must be 6 to 16 ASCII letters or digits: "abc123" passes, while
				// "abc_12" fails the pattern.
				Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$"); //正则表达式  
				Matcher matcher = pattern.matcher(password); 
				if(!matcher.matches()){  
					MobclickAgent.onEvent(context, "zhuce2_passwdTypeError");
					errorTxt = "输入密码有误，请重新输入";  
					break;  
				}  
			}
			
			// 性别类型判断
			if(sex == null){
				MobclickAgent.onEvent(context, "zhuce2_sexEmpty");
				errorTxt = "请选择性别";
				break;
			// 出生生日判断
			}else if(birthYear == null || birthMonth == null || birthDay == null){
				MobclickAgent.onEvent(context, "zhuce2_sexBirthday");
				errorTxt = "请选择正确的出生日期";
				break;
			// 所在城市
			}else if(provinceCode == null||cityCode == null){
				MobclickAgent.onEvent(context, "zhuce2_cityEmpty");
				errorTxt = "请选择所在城市";
				break;
			// 收入
			}else if(incomeCode == null){
				MobclickAgent.onEvent(context, "zhuce2_incomeEmpty");
				errorTxt = "请选择收入";
				break;
			}else{
				break;
			}
		}

		if (errorTxt != null) {
			AppUtils.showToast(this, errorTxt);
		} else {
			// Opens progress dialog 0, which messageHandler closes with dismissMyDialog(0) on each
			// error path.
			showDialog(0);
			// The update path sends only the profile fields as a JSON "fields" parameter, with the
			// nickname URL-encoded.
			if(fromSource != null && "login".equals(fromSource)){
				// 用于老用户修改信息
				StringBuilder sBuilder= new StringBuilder("mod=profile&func=update_user_info");
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("nick",URLEncoder.encode(nickname));
					jsonObject.put("live_location", provinceCode);
					jsonObject.put("live_sublocation", cityCode);
					jsonObject.put("salary", incomeCode);
					jsonObject.put("sex", sexCode);
					jsonObject.put("birthday", birthYear+"-"+birthMonth+"-"+birthDay);
				} catch (JSONException e) {
				}
				
				sBuilder.append("&fields="+jsonObject.toString());

				InputStream ism=null;
				// The stored avatar is read fully into a byte array so the request gets an
				// in-memory stream and the file stream can be closed at once.
				if(uploadAvatarFlag){
					ism = AppServices.getInstance(this).getFileManager().openStream("avatar", null, null);
					byte[] data = null;
					try {
						data = CommonUtils.readBytes(ism);
					}
					catch(Exception e){
						
					}
					finally{
						CommonUtils.closeQuietly(ism);
					}
					ism = new ByteArrayInputStream(data);
				}
				updateInfoRequestId = hs.request(this, new String[]{"cmiajax/?", sBuilder.toString()},  ism,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}else{
				String mobile_code = "123456",
						   birthday = this.birthYear+"-"+this.birthMonth+"-"+this.birthDay,
						   channelIdString =AppServices.getInstance(context).getChannelConfig().getValue("channelID");
				
				StringBuilder sb = new StringBuilder();
				Log.i("devuser-test","profile-regtype:"+regType);
				// regType "3" uses doRegForMobile; every other value uses doRegisterAll.
				if(regType.equals("3")){
					sb.append("mod=register&func=doRegForMobile");
				}else{
					sb.append("mod=register&func=doRegisterAll");
				}
				sb.append("&form=");
				
				String form = "";
				// 进行第三方注册的判断，第三方注册除了必填写的务必normal注册一样，其他都必须携带相关点参数
				if (platformType > 0 && openId != null) {
					String access_token = "",expires_in = "";
					UserInfo openUserInfo = oum.getCurrentUser();
					switch (platformType) {
					case 1:
						access_token = openUserInfo.qqToken;
						expires_in = openUserInfo.qqExpiresIn;
						break;
					case 2:
						access_token = openUserInfo.sinaToken;
						expires_in = openUserInfo.sinaExpiresIn;
						break;
					case 3:
						access_token = openUserInfo.renrenToken;
						expires_in = openUserInfo.renrenExpiresIn;
						break;
					}
					// The two variants differ only in mobile_code and phone_unique, which the
					// regType "3" form leaves out.
					if(regType.equals("3")){
						form = "{\"mobile\":\""+mobile+ "\",\"password\":\""+password + "\",\"sex\":\"" 
								+ sexCode + "\",\"nick\":\""+ URLEncoder.encode(nickname) + "\",\"openid\":\""+ openId + "\",\"openid_type\":\"" + platformType + "\",\"access_token\":\"" 
								+ access_token + "\",\"expires_in\":\"" + expires_in + "\",\"refresh_token\":\""+ access_token +"\",\"birthday\":\"" + birthday + "\",\"city\":\"" 
								+ cityCode + "\",\"salary\":\""+ incomeCode + "\",\"f\":\"" +channelIdString+"\"";
					}else{
						form = "{\"mobile\":\""+mobile+ "\",\"mobile_code\":\""+ mobile_code + "\",\"password\":\""+password + "\",\"sex\":\"" 
								+ sexCode + "\",\"nick\":\""+ URLEncoder.encode(nickname) + "\",\"openid\":\""+ openId + "\",\"openid_type\":\"" + platformType + "\",\"access_token\":\"" 
								+ access_token + "\",\"expires_in\":\"" + expires_in + "\",\"refresh_token\":\""+ access_token +"\",\"birthday\":\"" + birthday + "\",\"city\":\"" 
								+ cityCode + "\",\"salary\":\""+ incomeCode + "\",\"f\":\"" +channelIdString+"\",\"phone_unique\":\"" + phoneUnique + "\"";
					}
				}
				else {
					if(regType.equals("3")){
						form = "{\"mobile\":\""+mobile+"\",\"password\":\""+password + "\",\"sex\":\""+sexCode +"\",\"nick\":\"" 
								+ URLEncoder.encode(nickname) + "\",\"birthday\":\"" + birthday 
								+ "\",\"city\":\"" + cityCode + "\",\"salary\":\"" + incomeCode +"\",\"f\":\"" + channelIdString +"\"";
					}else{
						form = "{\"mobile\":\""+mobile+ "\",\"mobile_code\":\""+ mobile_code +"\",\"password\":\"" + password + "\",\"sex\":\""+sexCode +"\",\"nick\":\""+URLEncoder.encode(nickname) 
								+ "\",\"birthday\":\""+birthday + "\",\"city\":\"" + cityCode + "\",\"salary\":\"" + incomeCode 
								+"\",\"f\":\""+channelIdString+"\",\"phone_unique\":\"" + phoneUnique + "\"";
					}
				}
				// Every form above is left without its closing brace; this appends lat and lng and
				// closes the JSON object.
				Location loc = AppServices.getInstance(getApplicationContext()).getLocationService().getLocation();
				form += ",\"lat\":\""+ loc.getLatitude() +"\",\"lng\":\"" +loc.getLongitude() + "\"}";
				sb.append(form);
				
				InputStream ism=null;
				if(uploadAvatarFlag){
					ism = AppServices.getInstance(this).getFileManager().openStream("avatar", null, null);
					byte[] data = null;
					try {
						data = CommonUtils.readBytes(ism);
					}
					catch(Exception e){
						
					}
					finally{
						CommonUtils.closeQuietly(ism);
					}
					ism = new ByteArrayInputStream(data);
				}
				// The returned id is kept so onReponse can send the reply to messageHandler as
				// case 1.
				regRequestId = hs.request(this, new String[]{"cmiajax/?", sb.toString()},  ism,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		}
	}
	
	/**
	 * Reads the whole body into a string, then forwards it under the code tied to the matching
	 * stored id: registration 1, user info 2, update 3, mobile check 4, avatar 200. A reply whose
	 * id matches none of them is read and dropped.
	 */
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		if(id != null){
			final String str = new String(CommonUtils.readBytes(data));
			if(id.equals(regRequestId)){
				final android.os.Message msg = messageHandler.obtainMessage();
				// The request is removed before the message is posted, and the UI work happens in
				// messageHandler rather than in this callback.
				hs.removeRequest(id);
				msg.what = 1;
				msg.obj = str;
				messageHandler.sendMessage(msg);
			}else if(id.equals(userInfoRequestId)){
				final android.os.Message msg = messageHandler.obtainMessage();
				hs.removeRequest(id);
				msg.what = 2;
				msg.obj = str;
				messageHandler.sendMessage(msg);
			}else if(id.equals(updateInfoRequestId)){
				final android.os.Message msg = messageHandler.obtainMessage();
				hs.removeRequest(id);
				msg.what = 3;
				msg.obj = str;
				messageHandler.sendMessage(msg);
			}else if(id.equals(mobileCheckRequestId)){
				final android.os.Message msg = messageHandler.obtainMessage();
				hs.removeRequest(id);
				msg.what = 4;
				msg.obj = str;
				messageHandler.sendMessage(msg);
			}else if(id.equals(avatarUploadId)){
				final android.os.Message msg = messageHandler.obtainMessage();
				hs.removeRequest(id);
				msg.what = 200;
				msg.obj = str;
				messageHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream file) throws IOException {
		
	}
	
   /**
    * The back key is always consumed here and opens a confirm dialog. Only a reply with what 1
    * finishes the screen, so registration cannot be left without confirming. Other keys go to the
    * default handling.
    */
   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
    		AppUtils.showTitledDialog(context, "注册", "亲，人家不喜欢半途而废的人哦!\n是否退出注册？", 2, new Handler(){
    			@Override
    			public void dispatchMessage(Message msg){
    				switch(msg.what){
    				case 1:
    					Profile.this.finish();
    				}
    			}
    		});
    		handled = true;
      }else{
			handled = super.onKeyDown(keyCode, event);
		}
      return handled;
    }
}
