package com.belvinix.service;

/**
 * 事件名、广播 action 和配置键
 */
public final class AppConstants {
	/** 登录成功的事件(SocketService 随之连接) */
	public static final String LOGIN_EVENT = "LOGIN_EVENT";
	public static final String LOGOUT_EVENT = "LOGOUT_EVENT";
	/** 重新登录时用户名或密码错误的事件 */
	public static final String LOGIN_USERNAME_PASSWORD_ERROR = "LOGIN_USERNAME_PASSWORD_ERROR";
	/** 登录状态的配置键: 登录时以 LOGIN_EVENT 为键存 "loginSuccess"，退出时存 "loginOut" */
	public static final String LOGIN_STATE_KEY = LOGIN_EVENT;
	/** 定时服务的广播，extra action = userLoginBroadcast / userUnLogin / startHepaiService */
	public static final String ACTION_TIMER = "com.belvinix.timer";
	/** 推荐页的广播，extra action = resume */
	public static final String ACTION_RECOMMEND = "com.belvinix.activity.answer.Recommend.resume";
	/** 有缘人列表的增删(cation = addUser / delUser) */
	public static final String ACTION_ADD_USER = "com.belvinix.HePai.updateUserlistView";
}
