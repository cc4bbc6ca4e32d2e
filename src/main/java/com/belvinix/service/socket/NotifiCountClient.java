/*
 * Handles count packets. Each packet becomes a PushMsgItem holding its cmd and invite number. The
 * item is saved only when the current user's notifiCountEnabled setting is "true" and the number
 * is above 0. init registers this client on the count channel once.
 */
package com.belvinix.service.socket;

import android.content.Context;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.socket.protocol.NotifiCountProtocol;
import com.belvinix.service.socket.protocol.Protocol;

public class NotifiCountClient implements SocketListener {
	public Context mContext;
	protected SettingsManager upu;
	protected UserConfig up;

	public void init(Context ctx, SocketService pushService) {
		mContext = ctx;
		if (!pushService.listeners.containsListener(SocketUtils.JUEDUI100_COUNT, NotifiCountClient.this)) {
			pushService.registerListener(SocketUtils.JUEDUI100_COUNT, NotifiCountClient.this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {

		NotifiCountProtocol ncp = (NotifiCountProtocol) protocol;

		PushMsgItem item = new PushMsgItem();
		item.cmd = ncp.getCmd();
		item.answerCount = ncp.getInviteNum();

		// Settings are read again for each packet using the current user's uid, so a settings
		// change or user switch takes effect on the next packet.
		upu = AppServices.getInstance(mContext).getSettingsManager();
		UserManager um = AppServices.getInstance(mContext).getUserManager();
		up = upu.getUserConfig(um.getCurrentUser().uid);

		/********** 用户设置中开启了通报提醒时才保存 **********/
		if (up.notifiCountEnabled.equals("true")) {
			
			if(ncp.getInviteNum()>0){    // 通报消息数为0时不保存
				SocketUtils.savePushMsg(mContext, item);
			}
			
		}
	}

}
