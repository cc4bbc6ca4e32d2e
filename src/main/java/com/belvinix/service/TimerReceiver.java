/*
 * Starts FileRemoveService when the timer broadcast carries the login or logout action. Any other
 * action, including startHepaiService or a missing extra, is ignored.
 */
package com.belvinix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvinix.service.file.FileRemoveService;

/**
 * 定时广播(AppConstants.ACTION_TIMER)的接收者: 登录后和退出登录时启动清理缓存的服务,
 * 它在有当前用户时每天再运行一次，退出登录后不再安排。
 */
public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra("action");
		if ("userLoginBroadcast".equals(action) || "userUnLogin".equals(action)) {
			context.startService(new Intent(context, FileRemoveService.class));
		}
	}
}
