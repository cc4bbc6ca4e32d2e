/*
 * Handles new-answer pushes in three steps. Each packet is reported to stats. A broadcast is sent
 * whose target depends on the application's isRegistered flag. When answer pushes are enabled for
 * the current user, a counter under pushWarmNum_<uid> is incremented in the default
 * SharedPreferences. HeartbeatMsgClient reads that same counter on each heartbeat reply.
 */
package com.belvinix.service.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvinix.activity.AgentApplication;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.PushNewmsgAnswerProtocol;

public class PushNewmsgAnswerClient implements SocketListener {
	public Context mContext;
	protected SettingsManager upu;
	protected UserConfig up;
	protected UserManager um;

	public void init(Context ctx, SocketService pushService) {
		mContext = ctx;
		if (!pushService.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_ANSWER_MSG,
				PushNewmsgAnswerClient.this)) {
			pushService.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_ANSWER_MSG, PushNewmsgAnswerClient.this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {

		PushNewmsgAnswerProtocol pap = (PushNewmsgAnswerProtocol) protocol;
		PushMsgItem item = new PushMsgItem();
		item.cmd = pap.getCmd();
		item.nick = pap.getNick();
		item.uid = pap.getUid();
		item.sex = pap.getSex();
		
		
		/** 记录统计事件 **/
		AppServices.getInstance(mContext).getStatManager()
				.report("205000,205001,205036,205037");
		// Kept in a field because the uid is read from it again when building the counter key.
		um = AppServices.getInstance(mContext).getUserManager();
		upu = AppServices.getInstance(mContext).getSettingsManager();
		up = upu.getUserConfig(um.getCurrentUser().uid);
		

		/************* 判断广播接收器是否已注册，再发送对应的广播 ***********/
		AgentApplication agentApplication = (AgentApplication) mContext
				.getApplicationContext();
		Bundle sysBundle = null;
		Bundle myBundle = null;
		// When isRegistered is set, an int action 2 goes to the MessageBox newchat action.
		// Otherwise a show/add bundle naming this client's page goes to the main tab newmsg
		// action.
		if (agentApplication.isRegistered) {
			Log.i("dev-test", "pushnewmsgCommentClient-messagebox注册广播-发送广播");
			sysBundle = new Bundle();
			sysBundle.putInt("action", 2);
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", sysBundle);
		} else {
			Log.i("dev-test", "pushnewmsgCommentClient-messagebox未注册广播");
			myBundle = new Bundle();
			myBundle.putString("action", "show");
			myBundle.putString("doType", "add");
			myBundle.putString("pageName", "pushNewmsgAnswerClient");
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", myBundle);
		}
		
		/********** 用户设置中开启了热点回答提醒时累加未读计数 **********/
		if (up.answerPushEnabled.equals("true")) {
			
			// 根据uid得到  sharedPref_default.pushWarmNum_uid 有多少条未推送热点数据
		
			SharedPreferences sharedPreferences_default = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor_default = sharedPreferences_default
					.edit();
			
			String currUid = um.getCurrentUser().uid;
			String pushWarmNum = "pushWarmNum_"+currUid;
			
			// A missing key counts from 0, so the first answer stores 1. commit writes
			// synchronously before the method returns.
			int pushNum = sharedPreferences_default.getInt(pushWarmNum,0);
			// 加1 存进去
            pushNum++;
			editor_default.putInt(pushWarmNum,pushNum);
			editor_default.commit();
			
		}

	}

}
