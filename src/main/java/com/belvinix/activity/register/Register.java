/*
 * Runs the first registration step: after the user agrees to the terms, it tries to learn the
 * device's mobile number without typing, then opens Profile or falls back to HandGetPhone for
 * manual entry. onCreate derives a device-based uniqueId and asks the server for a check code,
 * whose reply rewrites some of its characters. On Next, a number known to DeviceInfo is checked
 * with mobileExists. Otherwise an SMS carrying uniqueId is sent, and the server is polled every
 * second for the number until it answers, times out or refuses. All replies arrive in onReponse
 * and are told apart by the stored request ids.
 */
package com.belvinix.activity.register;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.DeviceInfo;
import com.belvinix.util.Md5Util;
import com.belvinix.util.NetworkUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

public class Register extends BaseActivity implements View.OnClickListener,ResponseListener {

	protected Button nextButton; //下一步按钮
	protected ImageButton backButton; //后退按钮
	protected TextView titleView; //标题View
	protected Context context;
	protected CheckBox agreeCheckBox; //同意服务协议
	protected TextView provisionLink; //服务协议条目
	protected TextView bindWarmView; //绑定账户提示信息
	protected RelativeLayout headerBox;

	protected String uniqueId; //唯一标识符
	/**
	 * Overwritten on every poll, so onReponse treats only the latest poll's reply as a
	 * phone-number answer.
	 */
	protected Object phoneRequestId; //获取手机号的请求id
	protected Object checkCodeRequestId;//获取校验码的请求ID
	protected SettingsManager settingsManager;
	protected String mobile = null;
	protected Object mobileExistsRequestId; //手机号是否存在的异步请求

	protected final String deliveredSmsAction = "DELIVERED_SMS_ACTION";   
	protected final String sentSmsAction = "SENT_SMS_ACTION"; 
	/**
	 * sendTime is 0 until the SMS is sent; timeoutMillis is the 10-second window after it during
	 * which failed polls are retried.
	 */
	protected long sendTime = 0;
	protected long timeoutMillis = 10000;
	
	protected String from = null;
	protected int platform = 0; //平台
	protected String openId = null; //用户开放平台id
	/**
	 * Limits the missing-SIM toast to one showing per activity instance.
	 */
	private Boolean simWarningShown = false;//由于用户没有安装SIM卡，而弹出的warning message是否已显示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设定Content View
		setContentView(R.layout.register_main);
		context = this;
		settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		backButton = (ImageButton)findViewById(R.id.header_btn_left);
		titleView = (TextView)findViewById(R.id.header_text_center);
		agreeCheckBox = (CheckBox)findViewById(R.id.agree_btn);
		provisionLink = (TextView)findViewById(R.id.to_read_provision);
		nextButton = (Button)findViewById(R.id.btn_next);
		bindWarmView = (TextView)findViewById(R.id.reg_bind_warmview);
		headerBox = (RelativeLayout)findViewById(R.id.global_header_box);
		
		//绑定监听事件
		backButton.setOnClickListener(this);
		provisionLink.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		titleView.setText(getResources().getString(R.string.register_title));
		backButton.setVisibility(View.VISIBLE);
		provisionLink.setText(Html.fromHtml("<u>" + getString(R.string.read_provision) + "</u>"));
		agreeCheckBox.setChecked(true);
		
		//设置绑定账户相关信息
		if(getIntent().hasExtra("pf")){
			// platform stays 0 without a pf extra, and both goTo methods then send no binding
			// extras.
			platform = getIntent().getIntExtra("pf", 1);
		}
		if(getIntent().hasExtra("openid")){
			openId = getIntent().getStringExtra("openid");
		}
		if(getIntent().hasExtra("from")){
			from = getIntent().getStringExtra("from");
		}
		//如果是绑定账户注册
		if("LoginBind".equals(from)){
			// In the bind flow the global header is hidden and a bind notice is shown instead.
			headerBox.setVisibility(View.GONE);
			bindWarmView.setText(getResources().getString(R.string.reg_bind_warm_info));
		} 

		//获取UUID
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		final String tmDevice, tmSerial, androidId;

		// Concatenating with an empty string turns a null result into the text "null", so each
		// part can still be hashed.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
		// The Android id hash forms the high 64 bits; the device id hash, shifted left 32 bits and
		// OR-ed with the SIM serial hash, forms the low 64 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		// uniqueId is sent in every later request and passed on to HandGetPhone and Profile; the
		// check-code request issued next may still rewrite it in onReponse.
		uniqueId = Md5Util.md5(deviceUuid.toString());
		
		//请求校验码
		checkCodeRequestId = hs.request(this, new String[]{"get_check_code.php?","uniqueId="+uniqueId}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	@Override
	public void onClick(View v) {
		Intent provisionIntent;
		switch(v.getId()){
		case R.id.header_btn_left:
			MobclickAgent.onEvent(context, "zhuce_fanhui");
			finish();
			break;
		case R.id.to_read_provision:
			provisionIntent = new Intent(context,Provision.class);
			startActivity(provisionIntent);
			break;
		case R.id.btn_next:
			if("LoginBind".equals(from)){
				MobclickAgent.onEvent(context, "reg3_zhuce_next");
			} else {
				MobclickAgent.onEvent(context, "zhuce_xiayibu");
			}
			
			// Registration starts only while the agreement box is checked, and onCreate checks it
			// by default.
			if(agreeCheckBox.isChecked()){
				startRegistration();
			} else {
				AppUtils.showToast(context, this.getResources().getString(R.string.please_agree_provision));
			}
			break;
		}
	}

	/**
	 * 开始注册
	 */
	public void startRegistration(){
		// Without a SIM nothing is sent; with a SIM but no network, only the offline tip is shown.
		if(DeviceInfo.hasSimCard(context)){
			//程序添加网络连接检查
			if(!NetworkUtil.isNetworkAvailable(context)){
				AppUtils.showDeviceOfflineTip(this);
			} else {
				
				showDialog(0);
				// Touches outside the progress dialog are ignored, and cancelling it finishes the
				// whole activity.
				if(loadData != null){
					loadData.setCanceledOnTouchOutside(false);
					loadData.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
				}
				// Next is disabled so the flow cannot start twice; nothing in this class enables
				// it again.
				nextButton.setClickable(false);//设置不可用;
				nextButton.setEnabled(false);
				
				//获取本机手机号
				mobile = DeviceInfo.getPhoneNumber(context);
				
				// When no number is readable, uniqueId is sent as the SMS body and
				// get_register_phone_number is then polled with the same uniqueId.
				if(mobile == null || "".equals(mobile)){
					PendingIntent sentPI = PendingIntent.getBroadcast(Register.this, 0, new Intent(),PendingIntent.FLAG_UPDATE_CURRENT);
					SmsManager sms = SmsManager.getDefault();
					sms.sendTextMessage("10690000000000", null, uniqueId, sentPI, null);
					// The log request's id is not stored, so its reply matches no branch in
					// onReponse and is only removed and logged.
					hs.request(this, new String[]{"push_sms_log.php?","uniqueId="+uniqueId}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					// The 10-second timeout checked in onReponse counts from this moment, taken
					// after the SMS is handed off.
					sendTime = System.currentTimeMillis();
					requestRegisterPhone();
				} else {
					mobileExistsRequestId = hs.request(this, new String[]{"cmiajax/?","mod=register&func=mobileExists&form={\"mobile\":\""+mobile+"\"}"}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
				}
			}
		} else{
			Handler cuHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what){
					case 1:
						break;
					case 0:
						break;
				}
			}
		};
			// The flag is set before the toast, so later Next taps without a SIM stay silent.
			if(!simWarningShown){
				simWarningShown = true;
				AppUtils.showPositionedToast(context, this.getResources().getString(R.string.please_insert_simcard), 0);
			}
		}
	}
	
	/**
	 * 请求获取注册手机号
	 */
	public void requestRegisterPhone() {
		
		// Polls one second later on the main looper, so repeated polls from onReponse are spaced out
		// without holding the UI thread or the HTTP worker.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Storing the new id is what lets onReponse recognise this poll's reply.
				phoneRequestId = hs.request(Register.this, new String[]{"get_register_phone_number.php?","uniqueId="+uniqueId}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		}, 1000);
	}
	/**
	 * 使用这个函数进入完善资料的界面
	 */
	public void goToProfile(String mobile) {
	  
	  // A user who is still logged in is cleared before registration continues; goToHandGetPhone
	  // does the same.
	  if(um.getUserId() != null) {
	    clearLoginState();
	  }  
	    
		Intent goIntent = new Intent(context, Profile.class);
		goIntent.putExtra("mobile", mobile);
		goIntent.putExtra("uniqueId", uniqueId);
		goIntent.putExtra("regType", "0");
		//绑定账户使用
		if("LoginBind".equals(from) && platform > 0 && openId != null){
			goIntent.putExtra("pf", platform);
			goIntent.putExtra("openid", openId);
			goIntent.putExtra("from", "regBind");
		}
		startActivity(goIntent);
		finish();
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));

		// Every reply is removed from hs up front, whatever request it belongs to, and is then
		// matched against the three stored ids in turn.
		hs.removeRequest(id);
		Log.i("beta-test-reg", str+"----");

		if(id.equals(phoneRequestId)){

			try{
				JSONObject jsonObject = new JSONObject(str);
				String retcode = jsonObject.getString("retcode");
				String dataStr = jsonObject.getString("data");
				if("1".equals(retcode)){
					JSONObject jsonData = new JSONObject(dataStr);
					String phone = jsonData.getString("phone");

					goToProfile(phone);
				}else{
					
					//需要判断是否已经过了时间期限
					long currTime = System.currentTimeMillis();
					// For example, a non-"1" reply 4 s after sendTime whose data is not "-2"
					// schedules another poll. A reply at 10.3 s, or any reply with data "-2", goes
					// to manual entry. A missing retcode or data key throws and also ends in
					// manual entry.
					if((currTime - sendTime) < timeoutMillis && !"-2".equals(dataStr)){
						requestRegisterPhone();
					} else {
						goToHandGetPhone();
					}
				}	
			} catch(Exception e){
				goToHandGetPhone();
			}
		} else if(id.equals(checkCodeRequestId)){
			// A body of "0" leaves uniqueId as is. Otherwise character i of the reply must be a
			// digit d, and position i*8 + d%8 of uniqueId becomes changeChar[i]; a reply of "35"
			// replaces positions 3 and 13. A non-digit or a fifth character throws, and because
			// uniqueId is assigned only after the loop, it then keeps its old value.
			if(!"0".equals(str)){
				try{
					StringBuffer tempBuffer = new StringBuffer(str);
					StringBuffer uniqueIdTemp = new StringBuffer(uniqueId);
					String [] changeChar = {"j","u","e","d"};
					for(int i=0; i<str.length(); i++){
						int digit = Integer.parseInt(tempBuffer.substring(i, i+1))%8;
						uniqueIdTemp.replace(i*8+digit, i*8+digit+1, changeChar[i]);
					}
					uniqueId = uniqueIdTemp.toString();
					Log.i("beta-uniqueid", uniqueId + "----" + str +"----");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if(id.equals(mobileExistsRequestId)){
			try {
				JSONObject myObject = new JSONObject(str);
				String retcode = myObject.optString("retcode");
				// Any retcode other than "1" falls back to manual entry; a body that does not
				// parse only prints the stack trace and opens neither screen.
				if("1".equals(retcode)){
					goToProfile(mobile);
				} else {
					goToHandGetPhone();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	
	public void goToHandGetPhone(){
	  // Unlike goToProfile, from is passed on unchanged as "LoginBind", the value HandGetPhone
	  // tests before forwarding the binding extras to Profile.
	  if(um.getUserId() != null) {
	    clearLoginState();
	  }
		Intent phoneIntent = new Intent(this,HandGetPhone.class);
		phoneIntent.putExtra("uniqueId", uniqueId);
		if("LoginBind".equals(from) && platform > 0 && openId != null){
			phoneIntent.putExtra("pf", platform);
			phoneIntent.putExtra("openid", openId);
			phoneIntent.putExtra("from", from);
		}
		startActivity(phoneIntent);
		finish();
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}
	
	/**
	 * Logs the current user out locally by clearing the stored user records, the auto-login id,
	 * the current user, the user config, the "login" preference and the HTTP service state.
	 */
	public void clearLoginState(){
    
    //清空用户数据
    if (um.getUserId() != null) {
      um.removeUser(um.getUserId());
      um.removeUser((String) null);
    }
    um.setAutoLoginId(null);
    um.setCurrentUser((UserInfo) null);
    
    //清空参数数据
    if (settingsManager.getUserConfig() != null) {
      settingsManager.deleteUserConfig(settingsManager.getUserConfig());
    }
    
    SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor ed = spf.edit();
    ed.putBoolean("login", false);
    // commit writes synchronously, so the flag is stored before the next screen starts.
    ed.commit();
    
    hs.clearState();
	}
}
