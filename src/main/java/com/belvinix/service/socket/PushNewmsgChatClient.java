/*
 * Turns a new-chat push into a PushMsgItem carrying cmd, nick, uid and sex. The item is saved
 * through SocketUtils only when the current user's chatPushEnabled setting is "true". Unlike the
 * comment, like and answer clients, it sends no broadcast and reports no stats. init registers it
 * on the chat push channel once.
 */
package com.belvinix.service.socket;

import android.content.Context;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.PushNewmsgChatProtocol;

public class PushNewmsgChatClient implements SocketListener {
	public Context mContext;
	protected SettingsManager upu;
	protected UserConfig up;

	public void init(Context ctx, SocketService pushService) {
		mContext = ctx;
		if (!pushService.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_CHAT_MSG,
				PushNewmsgChatClient.this)) {
			pushService.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_CHAT_MSG, PushNewmsgChatClient.this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {

		PushNewmsgChatProtocol pcp = (PushNewmsgChatProtocol) protocol;

		PushMsgItem item = new PushMsgItem();
		item.cmd = pcp.getCmd();
		item.nick = pcp.getNick();
		item.uid = pcp.getUid();
		item.sex = pcp.getSex();

		upu = AppServices.getInstance(mContext).getSettingsManager();
		UserManager um = AppServices.getInstance(mContext).getUserManager();
		// The config is fetched for each packet by the current user's uid.
		up = upu.getUserConfig(um.getCurrentUser().uid);

		/** **** 用户设置中开启了聊天提醒时才保存推送消息 **** */

		if (up.chatPushEnabled.equals("true")) {
			SocketUtils.savePushMsg(mContext, item);
		}

	}

}
