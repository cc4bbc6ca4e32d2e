/*
 * Handles pushed reply notices in the same order as the other push clients. It registers once per
 * command in init. On each delivery it copies the fields into a PushMsgItem, reports stat codes
 * and sends a single broadcast chosen by the application's isRegistered flag. It then saves the
 * item when the current user's replyEnabled setting equals "true". onConnectionStatusChanged is
 * not overridden, so the interface's empty default applies.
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
import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.PushNewmsgReplyProtocol;

/**
 * Handles the "308" push through SocketService: same flow as the question client, but it also
 * copies the type and checks the reply setting.
 */
public class PushNewmsgReplyClient implements SocketListener {

	/**
	 * mContext is set in init, and onDataReceived needs it before any push arrives. The two
	 * settings fields are overwritten on each delivery.
	 */
	public Context mContext;
	protected UserConfig pushSettings;
	protected SettingsManager pushSettingsProvider;
	public void init(Context ctx, SocketService ss) {
		mContext = ctx;
		// The containsListener check keeps a repeated init from registering this object twice for
		// the reply command.
		if (!ss.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_REPLY_MSG, this)) {
			ss.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_REPLY_MSG, this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		// This cast assumes the service routes only reply protocols here; a different type throws
		// ClassCastException.
		PushNewmsgReplyProtocol prp = (PushNewmsgReplyProtocol) p;
		PushMsgItem item = new PushMsgItem();
		item.cmd = prp.getCmd();
		item.nick = prp.getNick();
		item.uid = prp.getUid();
		item.sex = prp.getSex();
		item.type = prp.getType();
		
		AppServices appservices = AppServices.getInstance(mContext);
		appservices.getStatManager().report("205000,205001,205024,205025");

		//判断是否通知下来要注册广播
		AgentApplication agentApplication = (AgentApplication)mContext.getApplicationContext();
		// When the message box has registered its receiver, it is updated directly; otherwise the
		// main tab is asked to mark new messages.
		boolean isRegisted = agentApplication.isRegistered;
	
		if(isRegisted){ // 已经注册，直接发送数据
			Log.i("alice-test", "pushnewmsgCommentClient-messagebox注册广播-发送广播");
			Bundle sysBundle = new Bundle();
			sysBundle.putInt("action", 2);
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", sysBundle);
		}else{//没有注册广播，通过tab发送消息
			Log.i("alice-test", "pushnewmsgCommentClient-messagebox未注册广播");
			Bundle myBundle = new Bundle();
			myBundle.putString("action", "show");
			myBundle.putString("doType", "add");
			myBundle.putString("pageName", "pushNewmsgReplyClient");
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", myBundle);
			
		}
		
		//判断是否保存数据库
		pushSettingsProvider = appservices.getSettingsManager();
		UserManager userManager = AppServices.getInstance(mContext).getUserManager();
		pushSettings = pushSettingsProvider.getUserConfig(userManager.getCurrentUser().uid);
		// The save depends only on replyEnabled; the broadcast above has already gone out either
		// way.
		if(pushSettings.replyEnabled.equals("true")){
			SocketUtils.savePushMsg(mContext, item);
		}
		
	}	

}
