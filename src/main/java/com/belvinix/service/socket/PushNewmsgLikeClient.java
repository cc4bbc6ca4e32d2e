/*
 * Handles new-like pushes the same way as the comment client, minus the content. Stats are
 * reported for type 1 or 2. A broadcast goes to the message box or main tab, depending on
 * isRegistered. The item is saved only when the current user's likePushEnabled setting is "true".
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
import com.belvinix.service.socket.protocol.PushNewmsgLikeProtocol;

public class PushNewmsgLikeClient implements SocketListener {
	public Context mContext;
	protected SettingsManager upu;
	protected UserConfig up;

	public void init(Context ctx, SocketService pushService) {
		mContext = ctx;
		if (!pushService.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_LIKE_MSG,
				PushNewmsgLikeClient.this)) {
			pushService.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_LIKE_MSG, PushNewmsgLikeClient.this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {

		PushNewmsgLikeProtocol plp = (PushNewmsgLikeProtocol) protocol;

		PushMsgItem item = new PushMsgItem();
		item.cmd = plp.getCmd();
		item.nick = plp.getNick();
		item.uid = plp.getUid();
		item.sex = plp.getSex();
		item.type = plp.getType();

		/** 按类型记录统计事件 **/
		if (item.type == 1) {
			AppServices.getInstance(mContext).getStatManager()
					.report("205000,205001,205028,205029");
		} else if (item.type == 2) {
			AppServices.getInstance(mContext).getStatManager()
					.report("205000,205001,205032,205033");
		}

		/************* 判断广播接收器是否已注册，再发送对应的广播 ***********/
		AgentApplication agentApplication = (AgentApplication) mContext
				.getApplicationContext();
		Bundle sysBundle = null;
		Bundle myBundle = null;
		// When isRegistered is set, the message box gets an int action 2. Otherwise the main tab
		// receives show/add with this client's pageName.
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
			myBundle.putString("pageName", "pushNewmsgLikeClient");
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", myBundle);
		}

		// The config is read after broadcasting, so the like setting controls saving only.
		upu = AppServices.getInstance(mContext).getSettingsManager();
		UserManager um = AppServices.getInstance(mContext).getUserManager();
		up = upu.getUserConfig(um.getCurrentUser().uid);
		/** **** 用户设置中开启了点赞提醒时才保存推送消息 **** */

		if (up.likePushEnabled.equals("true")) {
			SocketUtils.savePushMsg(mContext, item);
		}

	}

}
