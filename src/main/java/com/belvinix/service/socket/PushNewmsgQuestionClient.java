/*
 * Handles a pushed new-question notice from the socket service. init registers this object for the
 * question command, and each delivery reports stat codes, copies the sender fields into a
 * PushMsgItem and sends one broadcast. The application's isRegistered flag picks the broadcast:
 * when it is set, the message box gets action 2; otherwise the main tab is asked to show a
 * new-message mark. The item is stored only when the current user's question setting is on. Both
 * settings fields are reloaded on every delivery.
 */
package com.belvinix.service.socket;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.belvinix.activity.AgentApplication;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.PushNewmsgQuestionProtocol;

public class PushNewmsgQuestionClient implements SocketListener {

	public Context mContext;
	protected UserConfig pushSettings;
	protected SettingsManager pushSettingsProvider;

	public void init(Context ctx, SocketService ss) {
		mContext = ctx;
		// Registration is skipped when this object is already listed for the command, so repeated
		// init calls do not add it again.
		if (!ss.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_QUESTION_MSG, this)) {
			ss.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_QUESTION_MSG, this);
		}
	}

	@Override
	public void onConnectionStatusChanged(String status) {
	}

	@Override
	public void onDataReceived(Protocol p) {
		// The cast relies on the service passing only protocols parsed for this command; any other
		// type throws ClassCastException.
		PushNewmsgQuestionProtocol pqp = (PushNewmsgQuestionProtocol) p;

		AppServices appservices = AppServices.getInstance(mContext);

		appservices.getStatManager().report("205000,205001,205004,205005");
		
		PushMsgItem item = new PushMsgItem();
		item.cmd = pqp.getCmd();
		item.nick = pqp.getNick();
		item.uid = pqp.getUid();
		item.sex = pqp.getSex();
		
		
		//判断是否通知下来要注册广播
		AgentApplication agentApplication = (AgentApplication)mContext.getApplicationContext();
		boolean isRegisted = agentApplication.isRegistered;
		
		if(isRegisted){ // 已经注册，直接发送数据
			Log.i("alice-test", "pushnewmsgQuestionClient:messagebox已经注册-更新数据");
			Bundle sysBundle = new Bundle();
			sysBundle.putInt("action", 2);
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", sysBundle);
		}else{//没有注册广播，通过tab发送消息
			Log.i("alice-test", "pushnewmsgCommentClient-messagebox未注册广播");
			Bundle myBundle = new Bundle();
			myBundle.putString("action", "show");
			myBundle.putString("doType", "add");
			myBundle.putString("pageName", "pushNewmsgQuestionClient");
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", myBundle);
			
		}
		
		//判断是否保存数据库
		pushSettingsProvider = appservices.getSettingsManager();
		UserManager userManager = AppServices.getInstance(mContext).getUserManager();
		// getCurrentUser is dereferenced directly, so a user must be logged in when a push
		// arrives.
		pushSettings = pushSettingsProvider.getUserConfig(userManager.getCurrentUser().uid);
		// The broadcast above is sent whatever this setting holds. Only the exact string "true"
		// saves the item, so "TRUE" or "1" skip it.
		if(pushSettings.questionEnabled.equals("true")){
			SocketUtils.savePushMsg(mContext, item);
		}
		
	}

}
