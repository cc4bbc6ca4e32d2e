/*
 * Holds one user's settings as strings, mostly "true"/"false", in public String fields so
 * UserManager.toJson and fromJson can persist them by reflection. Fields without an initializer,
 * such as coverTemplate, stay null until set.
 */
package com.belvinix.service.settings;

/**
 * 每个用户的设置记录，开关为 "true"/"false"。默认值即注册时的默认设置。
 */
public class UserConfig {

	public String uid;
	/** "true" 只看异性 */
	public String heterosexual = "false";
	/** 省流量模式 */
	public String saveFlow = "false";
	/** 已提示过切换省流量模式 */
	public String flowTipShown = "false";
	/** 问题详情页的引导已显示 */
	public String detailGuideShown = "false";
	/** 提问页的引导已显示 */
	public String guideShown = "false";
	/** 个人主页封面序号 */
	public String coverTemplate;
	public String pushEnabled = "true";
	public String silentEnabled = "false";
	/**
	 * Kept as a single "HH:mm-HH:mm" string.
	 */
	public String pushTimeRange = "08:00-24:00";
	public String soundOn = "true";
	public String vibrateOn = "false";
	public String chatPushEnabled = "true";
	public String sysEnabled = "true";
	public String questionEnabled = "true";
	public String answerPushEnabled = "true";
	public String commentPushEnabled = "true";
	public String likePushEnabled = "true";
	public String replyEnabled = "true";
	public String notifiCountEnabled = "true";
	public String followNotify = "true";
	public String visitNotify = "true";

	/**
	 * 按通知设置页复选框的名字设置对应的开关
	 */
	public void setValue(String key, String value) {
		// Only six switches are reachable here and unknown keys are silently ignored; value is
		// stored as given, so callers must pass "true" or "false" themselves.
		if ("notify_contactmessage".equals(key)) chatPushEnabled = value;
		else if ("notify_customerservice".equals(key)) sysEnabled = value;
		else if ("notify_answer_require".equals(key)) answerPushEnabled = value;
		else if ("notify_question_newstatus".equals(key)) questionEnabled = value;
		else if ("notify_photo_newdynamic".equals(key)) commentPushEnabled = value;
		else if ("notify_answer_zan".equals(key)) likePushEnabled = value;
	}
}
