/*
 * Common Activity base. In onCreate it pulls shared services from AppServices and registers for
 * the exit broadcast. Unless its class is on the no-login list, it also sends the user to Splash
 * for relogin when there is no current user. Network events from the event center arrive in
 * onEvent, which forwards them as message codes to errorHandler on the main thread; that handler
 * closes dialogs, opens Login or Settings, or offers a data-saving mode. Listeners are added in
 * onCreate and onRestart and removed in onStop. onDestroy unregisters the receiver, closes dialogs
 * and cancels this activity's requests. Loading dialogs are built by id in onCreateDialog and
 * closed by id in dismissMyDialog.
 */
package com.belvinix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belvinix.service.file.ImageLoader;
import com.belvinix.R;
import com.belvinix.activity.login.Login;
import com.belvinix.activity.setting.Settings;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.event.EventCenter;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.FileCache;
import com.belvinix.service.file.FileCacheManager;
import com.belvinix.service.network.NetStatusWatcher;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity的公共基类
 * 
 */
public class BaseActivity extends Activity implements
		EventListener, ResponseListener {
	/**
	 * Set in onCreate to the class name of the running component; errorHandler compares it with
	 * the Login class name so the -2002 redirect never restarts Login from Login.
	 */
	public String JD_TAG_FLAG;
	/**
	 * Screen width and height from CommonUtils, filled in onCreate before a subclass runs its own
	 * setup after super.onCreate.
	 */
	public int JD_SCREEN_WIDTH;
	public int JD_SCREEN_HEIGHT;
	public Context mContext;
	protected UserManager um;
	protected UserManager oum;
	protected RequestSender hs;
	protected NetStatusWatcher nw;
	/**
	 * Class names for which onEvent ignores every network event; filled in onCreate and cleared in
	 * onDestroy.
	 */
	protected List<String> classArray = new ArrayList<String>();
	/**
	 * Class names that may open with no current user; any other subclass is sent to Splash from
	 * onCreate.
	 */
	protected List<String> nologinClassArray = new ArrayList<String>();
	protected SettingsManager upu;
	/**
	 * Each loading dialog stays null until onCreateDialog builds it for its id, which is why
	 * dismissMyDialog checks for null before isShowing.
	 */
	protected Dialog loadData;
	protected Dialog login;
	protected Dialog submitData;
	protected Dialog logoutData;
	protected Dialog clearCacheData;
	private Dialog delData;
	protected Dialog uploadData;
	private EventCenter eventCenter;

	protected FileCache fs;
	protected ImageLoader imageLoader;
	protected FileCacheManager frm;

	/**
	 * 广播接受者，用于关闭全部activity。
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		// Any broadcast with action "com.belvinix.exitapplication" finishes every BaseActivity whose
		// receiver is still registered.
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		classArray.add("com.belvinix.activity.Splash");// 闪屏
		classArray.add("com.belvinix.activity.Start");// 启动
		classArray.add("com.belvinix.activity.Enter");// 入口
		classArray.add("com.belvinix.activity.ShowLargePhotoActivity");// 显示大图界面
		classArray.add("com.belvinix.activity.answer.ResultDetailDialog");// 解析对话框
		// 无需登录即可打开的页面
		nologinClassArray.add("com.belvinix.activity.Splash");// 闪屏
		nologinClassArray.add("com.belvinix.activity.Start");// 启动
		nologinClassArray.add("com.belvinix.activity.StartAnim");// 启动动画
		nologinClassArray.add("com.belvinix.activity.Showing");
		nologinClassArray.add("com.belvinix.activity.StartNew");
		nologinClassArray.add("com.belvinix.activity.login.GetPassword");// 重置密码
		nologinClassArray.add("com.belvinix.activity.login.Login");// 登陆
		nologinClassArray.add("com.belvinix.activity.register.HandGetPhone");// 注册的填写手机号页面
		nologinClassArray.add("com.belvinix.activity.register.Profile");// 注册资料页面
		nologinClassArray.add("com.belvinix.activity.register.Provision");// 用户协议
		nologinClassArray.add("com.belvinix.activity.register.Register");// 注册
		nologinClassArray.add("com.belvinix.open.ShareMain");// 分享主页面
		nologinClassArray.add("com.belvinix.activity.ShowWillingActivity");
		nologinClassArray.add("com.belvinix.activity.StartV3Activity");// 引导页

		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		// 动态注册广播接收者
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belvinix.exitapplication");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Paired with the unregisterReceiver call in onDestroy; the receiver stays active from
		// here until the activity is destroyed, including while it is stopped in the background.
		registerReceiver(broadcastReceiver, intentFilter);
		String loginType = getIntent().getStringExtra("login");
		// The constant comes first, so a missing extra (null) still gets the entry animation; only
		// the exact value "login" skips it.
		if (!"login".equals(loginType)) {
			overridePendingTransition(R.anim.trans_in_anim,
					R.anim.trans_out_anim);
		}
		// 获取屏幕分辨率
		JD_SCREEN_WIDTH = CommonUtils.getScreenWidth(this);
		JD_SCREEN_HEIGHT = CommonUtils.getScreenHeight(this);
		JD_TAG_FLAG = this.getComponentName().getClassName();
		um = AppServices.getInstance(getApplicationContext()).getUserManager();
		oum = AppServices.getInstance(getApplicationContext()).getOpenUserManager();
		hs = AppServices.getInstance(getApplicationContext()).getRequestSender();
		fs = AppServices.getInstance(getApplicationContext()).getFileManager();
		frm = AppServices.getInstance(getApplicationContext()).getFileCacheManager();
		eventCenter = AppServices.getInstance(getApplicationContext()).getEventDispatcher();
		upu = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		// 加载得到eventCenter实例，利用事件触发来消除相关对话框
		addNetworkListeners();
		nw = AppServices.getInstance(getApplicationContext())
				.getNetStatusWatcher();
		// Built on the thread running onCreate, the main thread, so messages sent from onEvent are
		// handled there. Overriding dispatchMessage sends every message straight to this switch;
		// codes with no case are ignored, and 200 is received but does nothing.
		errorHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case -1:// 网络请求错误
					// Codes -1 and 2 both use dismissMyDialog(-1), closing every dialog except the
					// clear-cache one.
					dismissMyDialog(-1);
					break;
				case -2002:// 跳转登录页
					// Drops all event center listeners before leaving, then replaces this screen
					// with Login; on Login itself the code is ignored.
					if (!JD_TAG_FLAG.equals("com.belvinix.activity.login.Login")) {
						eventCenter.removeAllListeners();
						Intent intent1 = new Intent(BaseActivity.this,
								Login.class);
						startActivity(intent1);
						BaseActivity.this.finish();
					}
					break;
				case 1:// 跳转到设置
					Intent intent = new Intent(BaseActivity.this,
							Settings.class);
					startActivity(intent);
					break;
				case 200:
					break;
				case 2:// 网络断开，关闭对话框
					dismissMyDialog(-1);
					break;
				case 400:// wifi网络切换到是gprs网络
					UserInfo userInfo = um.getCurrentUser();
					UserConfig up = upu.getUserConfig();
					// Prompts only when there is a current user, saveFlow is "false" and
					// flowTipShown is "false". The flag is set to "true" and saved before the
					// dialog opens. So with saveFlow "false", the first switch prompts and every
					// later switch stays silent.
					if (userInfo != null && "false".equals(up.saveFlow)
							&& "false".equals(up.flowTipShown)) {
						up.flowTipShown = "true";// wifi情况+自动流量模式下提醒一次
						upu.saveConfig(up);
						AppUtils.showConfirmDialog(BaseActivity.this,
								"您的网络已切换到2G/3G状态，是否将应用切换到省流量模式？\n\n省流量模式下图片质量将会降低。",
								2, this);
					}
					break;
				}
			}
		};
		// 如果没有登录数据
		if (!nologinClassArray.contains(this.getClass().getName())
				&& (um == null || um.getCurrentUser() == null)) {
			Intent intent2 = new Intent(this, Splash.class);
			intent2.putExtra("intentType", "relogin");
			intent2.putExtra("className", this.getClass().getName());
			startActivity(intent2);
			this.finish();
			// finish() inside onCreate sends the activity straight to onDestroy without onStop, so
			// the listeners added above would otherwise stay registered.
			removeNetworkListeners();
			// Sets the auto-login user as current and saves the config loaded for that id.
			if (um != null) {
				String uid = um.getAutoLoginId();
				UserInfo userInfo = um.getUser(uid);
				um.setCurrentUser(userInfo);
				UserConfig configinfo = upu.getUserConfig(uid);
				upu.saveConfig(configinfo);
			}
		}

		MobclickAgent.onError(this);
	}

	@Override
	protected void onResume() {
		// Forces portrait on every resume; the check skips setRequestedOrientation when the
		// activity is already portrait.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		// Closes the open loading dialogs as the activity goes away.
		dismissMyDialog(-1);
		classArray.clear();
		// Asks hs to cancel requests tied to this activity.
		this.hs.cancelRequests(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-adds the listeners that onStop removed, so a screen coming back from the background
		// hears network events again; onCreate covers the first start.
		addNetworkListeners();
	}

	@Override
	protected void onStop() {
		super.onStop();
		removeNetworkListeners();
	}

	/**
	 * Listens for the four event names handled in onEvent; removeNetworkListeners must remove the
	 * same set, or this activity stays registered.
	 */
	private void addNetworkListeners() {
		eventCenter.addListener(this, "com.belvinix.http.ConnectionError");// 监听网络错误
		eventCenter.addListener(this, "NETWORK_CONNECTION_ON");// 监听网络恢复连接
		eventCenter.addListener(this, "NETWORK_CONNECTION_OFF");// 监听网络关闭
		eventCenter.addListener(this, "NETWORK_CONNECTION_ON_WIFI2GPRS");// 监听网络切换
	}

	private void removeNetworkListeners() {
		eventCenter.removeListener(this, "NETWORK_CONNECTION_OFF");
		eventCenter.removeListener(this, "com.belvinix.http.ConnectionError");
		eventCenter.removeListener(this, "NETWORK_CONNECTION_ON");
		eventCenter.removeListener(this, "NETWORK_CONNECTION_ON_WIFI2GPRS");
	}

	@Override
	public void finish() {
		// Every finish plays the finish animation pair, including the ones from the exit broadcast
		// and errorHandler. A subclass that overrides finish can set its own pair after calling
		// super.
		super.finish();
		overridePendingTransition(R.anim.finish_trans_in_anim,
				R.anim.finish_trans_out_anim);
	}

	/**
	 * Empty default for the response callback; subclasses override the callbacks they use.
	 */
	@Override
	public void onReponse(Object dataKey, InputStream inputStream)
			throws IOException {
	}

	public void onFileDownloaded(Object dataKey, InputStream inputStream)
			throws IOException {
	}

	/**
	 * @Description 关闭对话框
	 * @param which
	 *            1为登陆对话框 ; 2为提交数据对话框 ; 3为安全退出对话框 ; 4为清空缓存数据对话框; 5为删除数据对话框;
	 *            6为上传数据对话框; 0为获取数据对话框; -1为关闭除清空缓存数据对话框外的所有对话框
	 */
	public void dismissMyDialog(int which) {
		// Ids other than -1 and 0 to 6 match no case and close nothing; each case closes a dialog
		// only if it exists and is showing.
		switch (which) {
		case 0:
			if (loadData != null && loadData.isShowing()) {
				loadData.dismiss();
			}
			break;
		case 1:
			if (login != null && login.isShowing()) {
				login.dismiss();
			}
			break;
		case 2:
			if (submitData != null && submitData.isShowing()) {
				submitData.dismiss();
			}
			break;
		case 3:
			if (logoutData != null && logoutData.isShowing()) {
				logoutData.dismiss();
			}
			break;

		case 4:
			if (clearCacheData != null && clearCacheData.isShowing()) {
				clearCacheData.dismiss();
			}
			break;
		case 5:
			if (delData != null && delData.isShowing()) {
				delData.dismiss();
			}
			break;
		case 6:
			if (uploadData != null && uploadData.isShowing()) {
				uploadData.dismiss();
			}
			break;
		case -1:
			if (loadData != null && loadData.isShowing()) {
				loadData.dismiss();
			}
			if (login != null && login.isShowing()) {
				login.dismiss();
			}
			if (submitData != null && submitData.isShowing()) {
				submitData.dismiss();
			}
			if (logoutData != null && logoutData.isShowing()) {
				logoutData.dismiss();
			}
			if (delData != null && delData.isShowing()) {
				delData.dismiss();
			}
			if (uploadData != null && uploadData.isShowing()) {
				uploadData.dismiss();
			}

			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each call inflates a fresh loading_new view and builds a new Dialog for the id, storing
		// it in the field that dismissMyDialog reads. Id 0 keeps the layout's own text, and ids
		// outside 0 to 6 return null.
		Dialog dialog = null;
		View myView = getLayoutInflater().inflate(R.layout.loading_new, null);
		TextView dialog_text = (TextView) myView.findViewById(R.id.loading_text);
		switch (id) {
		case 0:// 获取数据对话框
			loadData = new Dialog(this, R.style.Dialog_loading_noDim);
			loadData.setContentView(myView);
			loadData.setCancelable(true);
			dialog = loadData;
			break;
		case 1:// 登陆对话框
			dialog_text.setText("登录中...");
			login = new Dialog(this, R.style.Dialog_loading_noDim);
			login.setContentView(myView);
			login.setCancelable(true);
			dialog = login;
			break;
		case 2:// 提交数据对话框
			dialog_text.setText("正在提交...");
			submitData = new Dialog(this, R.style.Dialog_loading_noDim);
			submitData.setContentView(myView);
			submitData.setCancelable(true);
			dialog = submitData;
			break;
		case 3:// 安全退出对话框
			dialog_text.setText("正在退出...");
			logoutData = new Dialog(this, R.style.Dialog_loading_noDim);
			logoutData.setContentView(myView);
			logoutData.setCancelable(true);
			dialog = logoutData;
			break;
		case 4:// 清空缓存数据对话框
			dialog_text.setText("缓存清理中...");
			clearCacheData = new Dialog(this, R.style.Dialog_loading_noDim);
			clearCacheData.setContentView(myView);
			clearCacheData.setCancelable(true);
			dialog = clearCacheData;
			break;
		case 5:// 删除数据对话框
			dialog_text.setText("正在删除中...");
			delData = new Dialog(this, R.style.Dialog_loading_noDim);
			delData.setContentView(myView);
			delData.setCancelable(true);
			dialog = delData;
			break;
		case 6:// 上传数据对话框
			dialog_text.setText("加载中...");
			uploadData = new Dialog(this, R.style.Dialog_loading_noDim);
			uploadData.setContentView(myView);
			uploadData.setCancelable(true);
			dialog = uploadData;
			break;
		}
		return dialog;
	}

	private Handler errorHandler;

	@Override
	public void onEvent(Object source, String event) {
		// When this class is in classArray, every event is ignored; ShowLargePhotoActivity, for
		// example, never has its dialog closed here on a network error. Otherwise each event
		// becomes a handler code: ON maps to 200, OFF to 2, ConnectionError to -1, and WIFI2GPRS
		// to 400.
		if (!classArray.contains(this.getClass().getName())) {
			if (event.equals("NETWORK_CONNECTION_ON")) {// 网络恢复
				errorHandler.sendEmptyMessage(200);
			} else if (event.equals("NETWORK_CONNECTION_OFF")) {// 网络关闭
				errorHandler.sendEmptyMessage(2);
			} else if (event.equals("com.belvinix.http.ConnectionError")) {// 网络错误请求
				errorHandler.sendEmptyMessage(-1);
			} else if (event.equals("NETWORK_CONNECTION_ON_WIFI2GPRS")) {
				Log.d("qd-test", "网络由wifi切换到gprs");
				errorHandler.sendEmptyMessage(400);
			}
		}
	}
}
