/*
 * Handles new-comment pushes by building an item that includes the type and reply content. Stats
 * are reported according to the type. A broadcast goes to the message box or the main tab,
 * depending on isRegistered. The item is then saved when commentPushEnabled is "true". The
 * broadcast is sent whatever that setting is.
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
import com.belvinix.service.socket.protocol.PushNewmsgCommentProtocol;

public class PushNewmsgCommentClient implements SocketListener {
	public Context mContext;
	protected SettingsManager upu;
	protected UserConfig up;

	public void init(Context ctx, SocketService pushService) {

		mContext = ctx;

		if (!pushService.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_MSG,
				PushNewmsgCommentClient.this)) {

			pushService.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_MSG, PushNewmsgCommentClient.this);
			// Logged only when this call actually registers the client.
			Log.i("dev-test", "pushnewmsgCommentClient-init" + this.toString());
		}

	}

	@Override
	public void onDataReceived(Protocol protocol) {

		PushNewmsgCommentProtocol pcp = (PushNewmsgCommentProtocol) protocol;

		PushMsgItem item = new PushMsgItem();
		item.cmd = pcp.getCmd();
		item.nick = pcp.getNick();
		item.uid = pcp.getUid();
		item.sex = pcp.getSex();
		item.type = pcp.getType();
		// Read as a field directly rather than through a getter like the other values.
		item.content = pcp.replayContent;
		
		/** 按类型记录统计事件 **/
		if (item.type == 1) {
			AppServices.getInstance(mContext).getStatManager()
					.report("205000,205001,205020,205021");
		} else if (item.type == 2) {
			AppServices.getInstance(mContext).getStatManager()
					.report("205000,205001,205012,205013");
		}
		
		

		/************* 判断广播接收器是否已注册，再发送对应的广播 ***********/
		AgentApplication agentApplication = (AgentApplication) mContext
				.getApplicationContext();
		Bundle sysBundle = null;
		Bundle myBundle = null;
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
			// pageName tells the main tab receiver which client asked for the new-message display.
			myBundle.putString("pageName", "pushNewmsgCommentClient");
			SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", myBundle);
		}
		

		// Settings are loaded only after the broadcast, so disabling comment pushes stops the
		// saving but not the broadcast.
		upu = AppServices.getInstance(mContext).getSettingsManager();
		UserManager um = AppServices.getInstance(mContext).getUserManager();
		up = upu.getUserConfig(um.getCurrentUser().uid);

		/** **** 用户设置中开启了评论提醒时才保存推送消息 **** */

		if (up.commentPushEnabled.equals("true")) {
			SocketUtils.savePushMsg(mContext, item);
		}

	}

}
