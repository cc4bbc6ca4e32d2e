/*
 * Holds application-wide state that the activities share: a question-mode flag, a registration
 * flag, a list of activities, and one current-activity reference. onTerminate finishes and clears
 * every listed activity. finishCurrentActivity finishes the current activity and then drops the
 * reference.
 */
package com.belvinix.activity;

import android.app.Activity;
import android.util.Log;

import com.baidu.frontia.FrontiaApplication;

import java.util.ArrayList;
import java.util.List;

public class AgentApplication extends FrontiaApplication {
	/**
	 * 是否启动问答模式
	 */
	public boolean isQuestionMode = false;
	/**
	 * 是否已注册
	 */
	public boolean isRegistered = false;
	/**
	 * 当前activity的展现列表
	 */
	public List<Activity> activities = new ArrayList<Activity>();
	/**
	 * 当前展现的activity
	 */
	public Activity currentActivity = null;
	public boolean isExiting = false;

	/**
	 * 关闭当前展现的activity
	 */
	public void finishCurrentActivity() {
		if (currentActivity != null) {
			currentActivity.finish();
			// Clearing the reference makes a second call do nothing until a new current activity
			// is assigned.
			currentActivity = null;
		}
	}

	/**
	 * 设置问题模式
	 */
	public void setQuestionMode(boolean questionMode) {
		isQuestionMode = questionMode;
	}

	/**
	 * 添加Activity
	 */
	public void addActivity(Activity activity) {
		// The contains check keeps an activity from being listed twice, so onTerminate finishes
		// each entry once.
		if (!activities.contains(activity))
			activities.add(activity);
	}

	/**
	 * 从内存中终止程序
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		activities.clear();
		Log.i("com.belvinix", "application destory");
	}

	/**
	 * 应用程序启动
	 */
	@Override
	public void onCreate() {
		Log.i("com.belvinix", "application start");
		super.onCreate();
	}

	/**
	 * 设置是否已注册
	 */
	public void setRegistered(boolean isRegister) {
		this.isRegistered = isRegister;
	}

}
