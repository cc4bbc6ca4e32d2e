/*
 * Turns a pushed system notice into a chat message and then refreshes the user's avatar.
 * onDataReceived builds a PushMsgItem and makes sure a contact exists for the sender uid, creating
 * a titled system contact when it is missing. It stores the text as a ChatItem, updates the
 * contact's last message and clears its history. It then broadcasts to both the main tab and the
 * message box and saves the item when sysEnabled is "true". Last, it sends an HTTP profile
 * request. The response passes through a Handler to updateUserInfo, which writes the returned
 * avatar URLs into the current user and saves them.
 */
package com.belvinix.service.socket;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketService;
import com.belvinix.service.chat.ChatContact;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.chat.ChatListItem;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.PushNewmsgSysProtocol;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNewmsgSysClient implements SocketListener {

	public Context mContext;
	protected RequestSender requestSender;
	protected UserConfig pushSettings;
	protected SettingsManager pushSettingsProvider;
	protected UserManager userManager;
	
	public void init(Context ctx, SocketService ss) {
		mContext = ctx;
		if (!ss.listeners.containsListener(SocketUtils.JUEDUI100_PUSH_NEW_SYS_MSG, this)) {
			ss.registerListener(SocketUtils.JUEDUI100_PUSH_NEW_SYS_MSG, this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		
		AppServices appServices = AppServices.getInstance(mContext);
		userManager = appServices.getUserManager();
		pushSettingsProvider = appServices.getSettingsManager();
		
		// Settings are read before the cast, so a logged-in current user is required even to start
		// handling the push.
		pushSettings = pushSettingsProvider.getUserConfig(userManager.getCurrentUser().uid);
		PushNewmsgSysProtocol psp = (PushNewmsgSysProtocol) p;

		PushMsgItem item = new PushMsgItem();
		item.cmd = psp.getCmd();
		item.nick = psp.getNick();
		item.uid = psp.getUid();
		item.content = psp.getContent();
		item.timelong = psp.getTimeStamp();
		item.msgId = psp.getMsgid();
		ChatContactManager chatRepository = AppServices.getInstance(mContext)
				.getChatContactManager();
		ChatContact ccUser = chatRepository.getChatContact(item.uid);
		if (ccUser == null) {
			// create contact
			ChatListItem cli = new ChatListItem();
			cli.uid = item.uid;

			// The avatar depends on the current user's sex, not on the sender's: "1" picks the
			// female image and any other value the male one.
			if (userManager.getCurrentUser().sex.equals("1")) {
				// woman
				cli.avatar = "http://i.avatars.example/img/common/avatar/systips_f_70.png";
			} else {
				// man
				cli.avatar = "http://i.avatars.example/img/common/avatar/systips_m_70.png";
			}

			cli.title = "系统通知";
			// The contact's open time is the device clock in milliseconds, as a decimal string.
			chatRepository.openChatContact(cli, System.currentTimeMillis() + "");

		}

		// The notice is filed under the sender's contact, item.uid.
		ChatItem ci = new ChatItem();
		ci.setContactUid(item.uid);
		// The push timestamp is stored unchanged, as a decimal string; it is not converted to
		// local time.
		ci.setTime(String.valueOf(item.timelong)); 
		ci.setContent(item.content);
		ci.setMsgType(1);

		ci.setMsgId(item.msgId);
		ci.setMimeType("text/plain");
		ci.setStatus(0);

		// The sender's contact exists here, since it was opened above when missing.
		ChatContact cc = chatRepository.getChatContact(item.uid);
		cc.insertChatItem(ci, mContext);

		chatRepository.updateLastMsg(item.uid, item.content, item.timelong + "");
		
		/*
		 * 清除会话 
		 */
		chatRepository.clearContactHistory(item.uid);
              
		Bundle myBundleNew = new Bundle();
		myBundleNew.putString("action", "show");
		myBundleNew.putString("doType", "add");
		myBundleNew.putString("pageName", "pushNewmsgSysClient");
	
		// Unlike the question and reply clients, both broadcasts go out on every notice, and the
		// message box gets action 1 instead of 2.
		SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", myBundleNew);
		
		Bundle myBundle = new Bundle();
		myBundle.putInt("action", 1);
		SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", myBundle);
		

		if(pushSettings.sysEnabled.equals("true")){
			SocketUtils.savePushMsg(mContext, item);
		}
		
		// A profile request is sent on every system notice, whatever sysEnabled holds.
		getUserInfo();
	}

	/**
	 * profileId holds the id of the latest profile request. Each new request overwrites it, so
	 * only the newest response is used.
	 */
	private Object profileId;

	private void getUserInfo() {

		requestSender = AppServices.getInstance(mContext).getRequestSender();
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("mod=profile");
		sBuilder.append("&func=get_user_info");
		profileId = requestSender.request(new ResponseListener() {
			public void onReponse(Object id, InputStream data) throws IOException {
				String str = new String(CommonUtils.readBytes(data));

				// The request is removed before the id check, so stale responses are also cleared
				// from the sender.
				requestSender.removeRequest(id);
				if (id.equals(profileId)) {
					// Message 100 hands the body to the handler, so the parsing and saving run on
					// the handler's thread, not the thread that delivered the response.
					Message msg = handler.obtainMessage();
					msg.what = 100;
					msg.obj = str;
					handler.sendMessage(msg);					
				}
			}

			public void onFileDownloaded(Object id, InputStream data) throws IOException {
			}
		}, new String[] { "cmiajax/?", sBuilder.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs this client, and that
	 * thread must have a Looper. Overriding dispatchMessage routes every message through this
	 * switch.
	 */
	Handler handler = new Handler() {

		public void dispatchMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 100:

				PushNewmsgSysClient.this.updateUserInfo(msg.obj.toString());
				break;

			default:
				break;
			}
		};
	};

	private void updateUserInfo(String str) {
		JSONObject json;
		try {
			json = new JSONObject(str);
			// optString returns an empty string for a missing key, so any reply without retcode
			// "1" changes nothing.
			String retcode = json.optString("retcode");

			if ("1".equals(retcode)) {
				JSONObject jsonObject = json.optJSONObject("data");
				// optInt gives 0 when "avatar" is absent.
				updateMyAvatar(jsonObject.optJSONObject("avatars"), jsonObject.optInt("avatar"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A missing size key becomes an empty string via optString; avatar mirrors the 130 size.
	 */
	private void updateMyAvatar(JSONObject object, int hasAvatar) {
		UserInfo user = userManager.getCurrentUser();
		
		user.avatar100 = object.optString("100");
		user.avatar20 = object.optString("20");
		user.avatar50 = object.optString("50");
		user.avatar50b = object.optString("50b");
		user.avatar70 = object.optString("70");
		user.avatar130 = object.optString("130");
		
		user.avatar = user.avatar130;
		user.hasAvatar = hasAvatar;
		
		// saveUser writes the updated avatar fields back through the user manager.
		userManager.saveUser(user);
	}
}
