/*
 * Routes chat packets from the socket service and tracks connection status. onDataReceived splits
 * each packet by its ack field: either it updates the status of a message already sent, or it
 * stores a new incoming message under the sender's contact. Status changes are cached in
 * connStatus and passed on to registered listeners. On the failed status, the items of every
 * sending contact are marked 1001 and an update event is dispatched.
 */
package com.belvinix.service.socket;

import android.content.Context;

import com.belvinix.service.AppServices;
import com.belvinix.service.chat.ChatContact;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.chat.ChatListItem;
import com.belvinix.service.chat.ContactEventDispatcher;
import com.belvinix.service.socket.protocol.ChatProtocol;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.util.CommonUtils;

import java.util.LinkedList;
import java.util.List;

public class ChatClient implements SocketListener {

	protected Context mContext;
	protected List<SocketListener> listeners = new LinkedList<SocketListener>();
	/**
	 * Holds the last status seen. It stays null until the first change, and a listener registered
	 * before then is handed that null.
	 */
	protected volatile String connStatus;

	public void init(Context ctx, SocketService socketService) {

		mContext = ctx;
		// The containsListener check keeps a repeated init from registering this client twice on
		// the chat channel.
		if (!socketService.listeners.containsListener(SocketUtils.JUEDUI100_CHAT, ChatClient.this)) {
			socketService.registerListener(SocketUtils.JUEDUI100_CHAT, ChatClient.this);
		}
	}

	public synchronized void registerSocketListener(SocketListener listener) {
		listeners.add(listener);
		// Replays the cached status at once, so a listener added late starts with the current
		// state.
		listener.onConnectionStatusChanged(connStatus);
	}

	public synchronized void removeSocketListener(SocketListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		ChatProtocol cp = (ChatProtocol) protocol;
		AppServices.getInstance(mContext).getStatManager()
		.report("205000,205001,205008,205009");
		// Only an ack of exactly "1" is treated as the server's reply to a sent message. A null or
		// any other ack is handled as a new incoming message.
		if (cp.getAck() != null && cp.getAck().equals("1")) {
			serverResponse(cp);
		} else {
			receiveMsgFromServer(cp);
		}
	}

	public void serverResponse(ChatProtocol cp) { // 向服务器发送聊天内容的返回值，
	                                              // 改变聊天内容的状态

		ChatContactManager ccr = AppServices.getInstance(mContext)
				.getChatContactManager();
		// The reply is matched by recipient uid and then keyId. If either lookup finds nothing,
		// the reply is dropped without an event.
		ChatContact retCC = ccr.getChatContact(cp.getToUid());
		ChatItem ci = retCC == null ? null : retCC.getChatItem(cp.getKeyId());
		if (ci != null) {
			ci.setStatus(cp.getCode());
			retCC.updateChatItem(ci);
			ccr.getEventDispatcher().dispatchEvent(retCC,
					ChatContact.EVENT_ITEM_UPDATE);
		}

	}

	public void receiveMsgFromServer(ChatProtocol cp) { // 向服务器接收聊天内容

		ChatItem ci = SocketUtils.getChatItem(cp);

		ChatContactManager ccr = AppServices.getInstance(mContext)
				.getChatContactManager();
		ChatContact cc = ccr.getChatContact(cp.getFromUid());
		// A first message from an unknown sender opens a contact with unreadCount 0. A known
		// sender only gets its avatar refreshed, and only when the packet carries a non-empty one.
		if (cc == null) {
			ChatListItem cli = new ChatListItem();
			cli.uid = cp.getFromUid();
			cli.nick = cp.getFromNick();
			cli.avatar = cp.getAvatar();
			cli.unreadCount = 0;
			cli.sex = cp.getSex(); // 用户性别
			cc = (ChatContact) ccr.openChatContact(cli, ci.getContactUid());
		} else if (!CommonUtils.isEmpty(cp.getAvatar())) {
			ccr.updateAvatar(cp.getFromUid(), cp.getAvatar());
		}
		ci.setTime(String.valueOf(System.currentTimeMillis()));

		// The id returned by insertChatItem, narrowed to int, is set on the item before
		// onChatMessageReceived sees it.
		ci.setId((int)cc.insertChatItem(ci, mContext));

		cc.onChatMessageReceived(ci, cp, mContext);
	}

	@Override
	public synchronized void onConnectionStatusChanged(String newStatus) {
		connStatus = newStatus;
		for (SocketListener listener : listeners) {
			listener.onConnectionStatusChanged(connStatus);
		}

		if (connStatus == "com.belvinix.service.socket.SocketService.connection_failed") {
			ChatContactManager ccr = AppServices.getInstance(mContext)
					.getChatContactManager();

			ContactEventDispatcher cud = ccr.getEventDispatcher();
			List<ChatContact> ls = ccr.getSendingContacts();

			if (ls != null) {
				for (int i = 0; i < ls.size(); i++) {

					ChatContact cc = ls.get(i);
					cc.onConnectionStatusChanged(connStatus);

					List<ChatItem> sendingItems = cc.getChatItems();

					// 连接失败时把发送中的消息标记为失败状态
					for (int j = 0; j < sendingItems.size(); j++) {
						ChatItem item = sendingItems.get(j);
						item.setStatus(1001);
						cc.updateChatItem(item);
					}

					cud.dispatchEvent(cc, ChatContact.EVENT_ITEM_UPDATE);
				}
			}
		}
	}

}
