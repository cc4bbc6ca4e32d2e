/*
 * Holds one process-wide AppServices built from the application context and hands out services
 * through synchronized getters, so each service is created once per instance and then reused. Some
 * getters also wire services together: settings use the user manager, the request sender listens
 * to the event center and is started, and the file cache manager loads its stored info. release
 * stops the running services, unregisters the network watcher and clears the singleton. After
 * that, getInstance with a context builds a fresh instance whose services are created anew.
 */
package com.belvinix.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belvinix.service.cache.CacheManager;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.config.ChannelConfig;
import com.belvinix.service.event.EventCenter;
import com.belvinix.service.file.FileCache;
import com.belvinix.service.file.FileCacheManager;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.http.HttpServiceImpl;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.location.LocationService;
import com.belvinix.service.network.NetStatusWatcher;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.stat.StatManager;
import com.belvinix.service.user.UserManager;

/**
 * 进程内的服务: 每个服务在第一次取时建立(需要运行的随之启动)，之后总是同一个对象
 */
public class AppServices {
	private static AppServices instance;

	protected final Context context;
	protected UserManager userManager;
	protected UserManager openUserManager;
	protected SettingsManager settingsManager;
	protected ChannelConfig channelConfig;
	protected EventCenter eventCenter;
	protected RequestSender requestSender;
	protected FileCache fileCache;
	protected StatManager statManager;
	protected ChatContactManager chatContactManager;
	protected ImageLoader imageLoader;
	protected FileCacheManager fileCacheManager;
	protected CacheManager cacheManager;
	protected SocketService socketService;
	protected LocationService locationService;
	protected NetStatusWatcher netStatusWatcher;
	protected LoginState loginState;
	protected HePaiTabState hePaiTabState;

	protected AppServices(Context context) {
		this.context = context;
	}

	/** context 为 null 时返回已有的实例 */
	public static synchronized AppServices getInstance(Context context) {
		// Keeps the application context rather than the caller's, so an activity passed here is
		// not held by the singleton. With a null context and no instance yet, the result is null.
		if (instance == null && context != null) instance = new AppServices(context.getApplicationContext());
		return instance;
	}

	public synchronized UserManager getUserManager() {
		if (userManager == null) userManager = new UserManager(context, "user");
		return userManager;
	}

	/** 第三方帐号的记录 */
	public synchronized UserManager getOpenUserManager() {
		if (openUserManager == null) openUserManager = new UserManager(context, "open_user");
		return openUserManager;
	}

	public synchronized SettingsManager getSettingsManager() {
		// Calls getUserManager while holding the same lock. Java monitors are reentrant, so the
		// nested synchronized call cannot deadlock.
		if (settingsManager == null) settingsManager = new SettingsManager(context, getUserManager());
		return settingsManager;
	}

	public synchronized ChannelConfig getChannelConfig() {
		if (channelConfig == null) channelConfig = new ChannelConfig(context);
		return channelConfig;
	}

	public synchronized EventCenter getEventDispatcher() {
		if (eventCenter == null) eventCenter = new EventCenter();
		return eventCenter;
	}

	public synchronized RequestSender getRequestSender() {
		if (requestSender == null) {
			HttpServiceImpl hs = new HttpServiceImpl();
			// A failed init is rethrown unchecked and requestSender stays null, so the next call
			// starts over from a new HttpServiceImpl.
			try {
				hs.init(context);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Registered before start(), so connection errors dispatched once the sender runs
			// reach it.
			getEventDispatcher().addListener(hs, "com.belvinix.http.ConnectionError");
			hs.start();
			// Assigned only after init and start succeed, so no caller receives a sender that
			// failed to initialise.
			requestSender = hs;
		}
		return requestSender;
	}

	public synchronized FileCache getFileManager() {
		if (fileCache == null) fileCache = new FileCache(context);
		return fileCache;
	}

	public synchronized StatManager getStatManager() {
		if (statManager == null) statManager = new StatManager(context);
		return statManager;
	}

	public synchronized ChatContactManager getChatContactManager() {
		if (chatContactManager == null) chatContactManager = new ChatContactManager(context);
		return chatContactManager;
	}

	public synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) imageLoader = new ImageLoader(context);
		return imageLoader;
	}

	public synchronized FileCacheManager getFileCacheManager() {
		if (fileCacheManager == null) {
			fileCacheManager = new FileCacheManager();
			// The context is set directly on the field before loadCacheInfo runs.
			fileCacheManager.context = context;
			fileCacheManager.loadCacheInfo();
		}
		return fileCacheManager;
	}

	public synchronized CacheManager getCacheManager() {
		if (cacheManager == null) cacheManager = new CacheManager();
		return cacheManager;
	}

	/** 聊天/推送的 socket 服务(建立时 init；MainTab 启动它) */
	public synchronized SocketService getSocketService() {
		if (socketService == null) {
			socketService = new SocketService();
			socketService.init(context);
		}
		return socketService;
	}

	public synchronized LocationService getLocationService() {
		if (locationService == null) locationService = new LocationService(context);
		return locationService;
	}

	public synchronized NetStatusWatcher getNetStatusWatcher() {
		if (netStatusWatcher == null) netStatusWatcher = new NetStatusWatcher(context);
		return netStatusWatcher;
	}

	public synchronized LoginState getLoginState() {
		if (loginState == null) loginState = new LoginState();
		return loginState;
	}

	public synchronized HePaiTabState getHePaiTabState() {
		if (hePaiTabState == null) hePaiTabState = new HePaiTabState();
		return hePaiTabState;
	}

	/** 退出应用: 停下并丢掉全部服务 */
	public void release() {
		// the services are stopped first: SocketService.stop looks this instance up again
		synchronized (this) {
			if (requestSender != null) requestSender.stop();
			if (socketService != null) socketService.stop();
			// The watcher is unregistered only if it was ever created. The fields are not reset,
			// so this instance still holds its stopped services.
			if (netStatusWatcher != null) context.unregisterReceiver(netStatusWatcher);
		}
		synchronized (AppServices.class) {
			// Compared with this so that releasing an old instance cannot clear a newer one
			// created after it.
			if (instance == this) instance = null;
		}
	}

	/** 登录状态: 配置里 LOGIN_STATE_KEY 的值("loginSuccess" / "loginOut") */
	public class LoginState {
		public boolean isLoggedIn() {
			// Reads the default SharedPreferences on every call, so it reflects the latest login
			// or logout write. A missing key counts as logged out.
			return "loginSuccess".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(AppConstants.LOGIN_STATE_KEY, null));
		}
	}

	/** 有缘人页当前的列表(0 附近最活跃, 1 最活跃, 2 附近) */
	public static class HePaiTabState {
		/**
		 * Set only through setCurrentTab. Being protected, it can be read only within this package
		 * or by subclasses.
		 */
		protected int currentTab;

		public void setCurrentTab(int tab) {
			currentTab = tab;
		}
	}
}
