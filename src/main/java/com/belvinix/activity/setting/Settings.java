/*
 * Shows the settings screen, routes each row's click to onClick, and keeps two on/off options in
 * step with the stored user config. The sex-filter toggle changes its stored value only after a
 * server reply, which the anonymous listener hands to mainHandler with the requested value in
 * arg1; the traffic-saving toggle is saved locally at once. The version check's reply comes back
 * through onReponse to versionHandler, which compares version codes and may start UpdateService.
 * Logout clears the current user, preferences, chat contacts and notifications before Login is
 * opened.
 */
package com.belvinix.activity.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvinix.R;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.login.Login;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.update.UpdateService;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.DeviceInfo;
import com.belvinix.util.NetworkUtil;
import com.belvinix.util.ThreadUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: Settings
 * @Description: 系统设置页面
 */
public class Settings extends BaseActivity implements View.OnClickListener,ResponseListener{
	// 返回按钮
	protected ImageButton backButton;
	// 帐号设置按钮
	protected Button passportButton;
	// 通知设置按钮
	protected Button notifiButton;
	// 性取向控制按钮
	protected ToggleButton sexToggle;
	// 流量模式设置
	protected ToggleButton flowToggle;
	// 邀请好友
	protected Button inviteButton;
	// 黑名单
	protected Button blacklistButton;
	// 意见反馈
	protected Button feedbackButton;
	// 清除缓存
	protected Button clearCacheButton;
	// 关于我们
	protected Button aboutUsButton;
	// 退出当前帐号
	protected Button logoutButton;
	// 检查版本更新
	protected RelativeLayout checkVersionLayout;
	// 版本号 
	protected Button notifiTimeButton;   //显示版本号
	// 当前性取向值
	protected String sexValue = "false";
	// 当前流量模式
	protected String flowValue = "false";
	// 页面标题
	protected TextView titleText;
	/**
	 * Holds this activity so the handlers and anonymous callbacks can reach it.
	 */
	protected Context context;
	// 用户
	protected UserConfig config;
	// 用户配置
	protected SettingsManager settingsManager;
	// 请求更新
	protected Object requestId;
	// 更新URL
	protected String upgradeUrl;
	// 更新内容
	protected String upgradeContent;
	
	/**
	 * Message what value that marks a sex-filter reply in mainHandler; it must differ from 1,
	 * which marks the end of cache clearing.
	 */
	protected final int requestCode =100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		this.context = this;
		// settingsManager and config must be set before initViews, which reads config to set the
		// toggles.
		this.settingsManager = AppServices.getInstance(getApplicationContext())
				.getSettingsManager();
		// initViews reads config to set both toggles, so it has to be loaded first; initViews also
		// tolerates a null config.
		this.config = this.settingsManager.getUserConfig();
		initViews();
	}
	
	/**
	 * 初始化界面元素
	 */
	public void initViews(){
		logoutButton = (Button)findViewById(R.id.btn_logout);
		backButton = (ImageButton) findViewById(R.id.header_btn_left);
		passportButton = (Button)findViewById(R.id.btn_setting_passport);
		notifiButton = (Button)findViewById(R.id.btn_setting_notifi);
		sexToggle = (ToggleButton)findViewById(R.id.btn_setting_control_sex);
		flowToggle = (ToggleButton)findViewById(R.id.btn_setting_control_flow);
		inviteButton = (Button)findViewById(R.id.btn_setting_invite);
		blacklistButton = (Button)findViewById(R.id.btn_setting_blacklist);
		feedbackButton = (Button)findViewById(R.id.btn_setting_feedback);
		clearCacheButton = (Button)findViewById(R.id.btn_setting_clearcache);
		aboutUsButton = (Button)findViewById(R.id.btn_setting_aboutus);
		titleText = (TextView)findViewById(R.id.header_text_center);
		checkVersionLayout = (RelativeLayout)findViewById(R.id.btn_setting_checkver);
		notifiTimeButton = (Button)findViewById(R.id.btn_setting_notifi_time);
		logoutButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		passportButton.setOnClickListener(this);
		// 屏蔽功能
		sexToggle.setOnClickListener(this);
		// 经济流量模式
		flowToggle.setOnClickListener(this);
		notifiButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		blacklistButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		clearCacheButton.setOnClickListener(this);
		aboutUsButton.setOnClickListener(this);
		checkVersionLayout.setOnClickListener(this);
		titleText.setText(getResources().getString(R.string.setting_title));
		backButton.setVisibility(View.VISIBLE);
		// 反系设置
		if(config!=null&&config.heterosexual!=null){
			sexValue = config.heterosexual;
		}
		if(config!=null&&config.saveFlow!=null){
			flowValue = config.saveFlow;			
		}
		// Any stored value other than exactly "false" turns the toggle on.
		if("false".equals(sexValue)){
			sexToggle.setChecked(false);
		}else{
			sexToggle.setChecked(true);
		}
		// 流量控制设置
		if("false".equals(flowValue)){
			flowToggle.setChecked(false);
		}else{
			flowToggle.setChecked(true);
		}
		//显示版本号
		String verName=AppUtils.getVersionName(context);//获取
		// If no version name is found, the button keeps the text from the layout.
		if (!CommonUtils.isEmpty(verName)) {
			String showVerText="当前版本  "+verName;
			notifiTimeButton.setText(showVerText);
		}
	}
	
	/* 点击事件处理逻辑
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// 返回按钮
		case R.id.header_btn_left:
			MobclickAgent.onEvent(context, "setting_back");	
			this.finish();
			break;
		// 性取向屏蔽
		case R.id.btn_setting_control_sex:
			MobclickAgent.onEvent(context, "setting_isomerism");	
			StringBuilder sBuilder = new StringBuilder("mod=profile&func=update_conditions&sex=");
			// Records what this click asks for: 1 to turn the filter on when it is currently
			// "false", otherwise 0. It travels in arg1, so the handler applies the requested
			// value, not whatever sexValue holds when the reply arrives. Example: sexValue "false"
			// gives a query ending in sex=1 and arg1=1, and a successful reply sets sexValue to
			// "true".
			final int requestedSex = "false".equals(sexValue) ? 1 : 0;
			// The query parameter uses 1 to enable and 2 to disable, while arg1 uses 1 and 0.
			if("false".equals(sexValue)){
				sBuilder.append("1");
			}else{
				sBuilder.append("2");
			}
			// The reply is read into a string and posted to mainHandler, so config and toggle
			// changes happen in handleMessage and not inside this callback.
			this.hs.request(new ResponseListener(){
				public void onReponse(Object id, InputStream is)
						throws IOException {
					String str = new String(CommonUtils.readBytes(is));
					hs.removeRequest(id);
					Message message = mainHandler.obtainMessage();
					message.what = requestCode;
					message.obj = str;
					message.arg1 = requestedSex;
					mainHandler.sendMessage(message);
				}
				public void onFileDownloaded(Object requestId, InputStream responseInputStream)
						throws IOException {
					
				}
			}, new String[]{"cmiajax/?",sBuilder.toString()},
			null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			break;
		// 流量模式
		case R.id.btn_setting_control_flow:
			MobclickAgent.onEvent(context, "setting_economy");	
			// No server call here; the value flips and is saved at once. setPressed only sets the
			// pressed look, because ToggleButton flips its own checked state on click.
			if("false".equals(this.flowValue)){
				config.saveFlow = "true";
				this.flowValue = "true";
				this.flowToggle.setPressed(true);
				
			}else{
				config.saveFlow = "false";
				this.flowValue = "false";
				this.flowToggle.setPressed(false);
			}
			// Saves the whole config object, so the current heterosexual value is written too.
			this.settingsManager.saveConfig(config);
			break;
		// 通知设置
		case R.id.btn_setting_notifi:
			MobclickAgent.onEvent(context, "setting_notify");	
			intent = new Intent(this, NotifiSetting.class);
			startActivity(intent);	
			break;
		// 帐号设置
		case R.id.btn_setting_passport:
			MobclickAgent.onEvent(context, "setting_account");			
			intent = new Intent(this, PassportSetting.class);
			startActivity(intent);	
			break;
		// 邀请好友
		case R.id.btn_setting_invite:
			MobclickAgent.onEvent(context, "setting_invite");	
			intent = new Intent(this, InviteFriendsActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("pf", 8);
			intent.putExtra("from", 5);
			startActivity(intent);	
			break;
		// 黑名单
		case R.id.btn_setting_blacklist:	
			MobclickAgent.onEvent(context, "setting_blacklist");		
			intent = new Intent(this, BlackList.class);
			startActivity(intent);	
			break;
		// 意见反馈
		case R.id.btn_setting_feedback:	
			MobclickAgent.onEvent(context, "setting_feedback");	
			intent = new Intent(this, FeedbackMain.class);
			startActivity(intent);	
			break;
		// 清除缓存
		case R.id.btn_setting_clearcache:	
			MobclickAgent.onEvent(context, "setting_clearcache");	
			// Dialog 4 stays up until mainHandler receives what=1.
			showDialog(4);
			// Clearing memory cache, disk cache and chat files runs on a worker thread.
			ThreadUtils.execute(new Runnable(){
				@Override
				public void run() {
					//清理图片缓存
					imageLoader.clearMemoryCache();
					imageLoader.clearDiskCache();
					//清理聊天文件夹
					AppServices.getInstance(context).getFileManager().clear(null);
				}		
			});
			// The done message is timed at a fixed 1500 ms after the click and is not tied to the
			// worker finishing.
			new Handler().postDelayed(new Runnable() {				
				public void run() {
					Message msg = mainHandler.obtainMessage();
					msg.what = 1;
					mainHandler.sendMessage(msg);
				}
			}, 1500);
			
			break;
		//检查当前版本
		case R.id.btn_setting_checkver:
			checkVersion();
			break;	
		// 关于我们
		case R.id.btn_setting_aboutus:	
			MobclickAgent.onEvent(context, "setting_aboutus");	
			intent = new Intent(this, AboutUs.class);
			startActivity(intent);	
			break;
		//注销当前用户
		case R.id.btn_logout:
			MobclickAgent.onEvent(context, "setting_quit");	
			// logout runs to completion before Login is started and this screen finishes.
			showDialog(3);
			logout();
			intent = new Intent(this, Login.class);
			// If Login is already in the task, the activities above it are closed and that
			// instance is reused.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("form_exit_activity", "1");
			startActivity(intent);
			finish();
			break;
		}
	}
	/**
	 * 自定义消息处理器
	 * 主要用于消息中转
	 */
	protected Handler mainHandler = new Handler(){
		public void handleMessage(Message msg){
			// Sent by the delayed runnable after a cache-clear click.
			if(msg.what == 1){
				AppUtils.showToast(Settings.this,"缓存清除完毕");
				dismissMyDialog(4);
			}else if(msg.what == requestCode){
				try {
					JSONObject jo = new JSONObject(msg.obj.toString());
					// optString gives "" when retcode is absent, which counts as a failure.
					String retcode = jo.optString("retcode");
					if("1".equals(retcode)){
						// config and sexValue take the value that this request asked for, so
						// they stay in step with what was sent.
						sexValue = msg.arg1 == 1 ? "true" : "false";
						config.heterosexual = sexValue;
						settingsManager.saveConfig(config);
								
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after every reply, success or not, and after a parse failure. It sets the
				// toggle back to sexValue, undoing the toggle's own flip when the server did not
				// return "1".
				sexToggle.setChecked(!"false".equals(sexValue));
			}
		}
	};
	//检查当前版本
	public void checkVersion(){
			// With no network, nothing is sent and nothing is shown.
			if(NetworkUtil.isNetworkAvailable(context)){
				String version = AppUtils.getVersionName(Settings.this);
				String deviceid = DeviceInfo.getDeviceId(this);
				String channelid = AppServices.getInstance(getApplicationContext()).getChannelConfig().getValue("channelID");
				String clientid = AppServices.getInstance(getApplicationContext()).getChannelConfig().getValue("clientID");
				// The id is kept so that onReponse can tell the version reply from other replies
				// delivered to this activity.
				requestId = this.hs.request(this, new String[]{"update_client.php?","version="+version+"&deviceid="+deviceid+"&channelid="+channelid+"&clientid="+clientid},null,"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");	
			}
			
		}
		
	protected Handler versionHandler = new Handler(){
			public void handleMessage(Message msg){
				dismissMyDialog(0);
				String msgStr = msg.obj.toString();
			
				switch(msg.what){
				// onReponse sends what=2; what=1 takes the same path. Both then fall through to
				// default, which only breaks.
				case 2:	
				case 1:
					try{
						JSONObject jo = new JSONObject(msgStr);
						String retcode = jo.getString("retcode");
						int getVerCode;
						
						// Example: a current code of 12 and a vercode of 13 bring up the update
						// prompt; a vercode of 12 shows the already-latest toast.
						int curVerCode = AppUtils.getVersionCode(context);
						if("1".equals(retcode)){
							//判断是否有新版本发布
							if(jo.has("vername") && jo.has("vercode")){
								getVerCode = jo.getInt("vercode");
								//如果最新版本号大于当前版本号则提示更新
								if(getVerCode > curVerCode){
									//server端返回的内容，如果为空就使用默认内容
									if(jo.has("content") && 
											!"".equals(jo.getString("content"))){
										upgradeContent = jo.getString("content");
									} else {
										upgradeContent = getResources()
												.getString(R.string.if_upgrade_message);
									}
									upgradeUrl = jo.getString("url");
									//弹出提示对话框
									AppUtils.showTitledDialog(
											Settings.this, "更新提示", 
											upgradeContent,2, 
											new Handler(){
										// what=1 starts UpdateService with the stored upgradeUrl;
										// what=2 does nothing.
										public void dispatchMessage(Message msg){
											switch(msg.what){
											case 1:										
												//启动更新service
												Intent upIntent = 
														new Intent(context,UpdateService.class);
												upIntent.putExtra("url", upgradeUrl);
												context.startService(upIntent);
												break;
											case 2:
												
											}
										}
									});
								}else{
									AppUtils.showToast(context, "当前为最新版本");
								}
							}
						}else{
							AppUtils.showToast(context, "当前为最新版本");
						}
					}catch(Exception e){
						
					}
					
				
				default:
					break;
				}
			}
		
	};
	//退出登录注销用户信息
	public void logout(){
		//删除用户登录信息
				String username = "";
				String uid="";
				// username and uid stay "" when there is no current user, so "" is stored as
				// username and the unread key becomes just the prefix.
				if(this.um!=null){
					if(this.um.getCurrentUser()!=null){
						if(this.um.getCurrentUser().username!=null){
							username = this.um.getCurrentUser().username;
						}
						if(this.um.getCurrentUser().uid!=null){
							uid=this.um.getCurrentUser().uid;
						}
						// The name and uid are read before the current user is cleared below,
						// because afterwards they can no longer be read.
						this.um.removeUser(um.getCurrentUser());
						this.um.setAutoLoginId((String)null);
					}
					//更新用户登录信息为空（退出）
					this.um.setCurrentUser((String)null);
					this.um.setCurrentUser((UserInfo)null);
				}
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("username", username);
				ed.putBoolean("login", false);
				ed.commit();
				ChatContactManager chatRepository = AppServices.getInstance(
						getApplicationContext()).getChatContactManager();
				//清空联系人列表
				chatRepository.clearAllChatContacts();
				AgentApplication xxAgentApplication = (AgentApplication) this.getApplication();
				xxAgentApplication.onTerminate();
		
		AppServices.getInstance(context).getEventDispatcher().dispatch(context, AppConstants.LOGOUT_EVENT);
		// Stores "loginOut" under the login-state key, next to the logout event dispatched above.
		CommonUtils.saveValue(context, AppConstants.LOGIN_STATE_KEY, "loginOut");

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		//清除通知栏
		notificationManager.cancelAll();
		//重置离线消息记录
		SharedPreferences defaultSettings=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorDefault=defaultSettings.edit();
		// Uses the uid captured earlier because the current user is already cleared here; for
		// example, uid "42" resets "unreadPushMsgnum_42" to 0.
		String myKey="unreadPushMsgnum_"+uid;
		editorDefault.putInt(myKey, 0);
		editorDefault.commit();
		
		//发送广播停止计步器计时
		Intent timerIntent=new Intent(AppConstants.ACTION_TIMER);
		// Broadcast on ACTION_TIMER with action "userUnLogin" so that receivers stop the
		// step-counter timer.
		timerIntent.putExtra("action", "userUnLogin");
		sendBroadcast(timerIntent);
	}


	/**
	 * This activity only asks for data replies, so download callbacks are ignored.
	 */
	public void onFileDownloaded(Object requestId, InputStream responseInputStream) throws IOException {
		
	}


	/**
	 * Decodes as UTF-8. A reply whose id does not match the stored version-check id is read and
	 * then dropped.
	 */
	public void onReponse(Object requestId, InputStream responseInputStream) throws IOException {
		String str =  new String(CommonUtils.readBytes(responseInputStream), "utf-8");
		if(requestId!=null&&requestId.equals(this.requestId)){
			this.hs.removeRequest(requestId);
			Message message = this.versionHandler.obtainMessage();
			// what=2 enters the shared version-reply case in versionHandler.
			message.what = 2;
			message.obj = str;
			this.versionHandler.sendMessage(message);
		}
	}
}
