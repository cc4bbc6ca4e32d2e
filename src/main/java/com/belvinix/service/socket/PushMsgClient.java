/*
 * Shows each general push packet as a notification: a fixed prefix followed by the pushed info. No
 * user setting is checked. init registers this client on the push channel only once.
 */
package com.belvinix.service.socket;

import android.content.Context;

import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.PushMsgProtocol;

public class PushMsgClient implements SocketListener {
	public Context mContext;

	public void init(Context ctx, SocketService pushService) {
		mContext = ctx;
		if (!pushService.listeners.containsListener(SocketUtils.JUEDUI100_PUSH, PushMsgClient.this)) {
			pushService.registerListener(SocketUtils.JUEDUI100_PUSH, PushMsgClient.this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {

		PushMsgProtocol pmp = (PushMsgProtocol) protocol;

		String template = "推送内容：" + pmp.getPushInfo();

		SocketUtils.showNotification(mContext, "" + template);

	}

}
