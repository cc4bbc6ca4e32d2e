/*
 * Service that closes the contact store and lists up to 500 contacts. It sends one profile request
 * per user contact and tracks the request ids in pending. Each response removes its id and updates
 * that contact's avatar when retcode is 1. The service stops once pending is empty.
 */
package com.belvinix.service.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvinix.service.AppServices;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后启动：为新登录的用户重新打开聊天数据库，向服务器重新取每个联系人的资料并更新其头像，
 * 全部返回后停止.
 */
public class UpdateAllContacts extends Service implements ResponseListener {
	/**
	 * Maps each request id to its contact uid, guarded by locking on the map itself.
	 */
	protected HashMap<Object, String> pending = new HashMap<Object, String>();
	protected RequestSender requestSender;
	protected ChatContactManager contactManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		contactManager = AppServices.getInstance(this).getChatContactManager();
		requestSender = AppServices.getInstance(this).getRequestSender();
		contactManager.close();
		List<ChatContact> contacts = contactManager.listChatContacts(0, 500);
		// The lock is held while requests are sent. A response arriving early therefore waits, and
		// cannot see an empty map and stop the service before every request is registered.
		synchronized (pending) {
			if (contacts != null) {
				for (ChatContact cc : contacts) {
					// 10001是系统通知，不是用户
					if (!"10001".equals(cc.getContactUid())) {
						pending.put(requestSender.request(this, new String[] { "cmiajax/?", "mod=profile&func=get_user_info&uid=" + cc.getContactUid() },
								null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL"), cc.getContactUid());
					}
				}
			}
			// With no contacts, or only the system one, nothing is pending and the service stops
			// at once.
			if (pending.isEmpty()) stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String uid;
		synchronized (pending) {
			uid = pending.remove(id);
		}
		if (uid == null) return;
		requestSender.removeRequest(id);
		try {
			JSONObject json = new JSONObject(new String(CommonUtils.readBytes(data), "UTF-8"));
			if (json.optInt("retcode") == 1) {
				JSONObject user = new JSONObject(json.optString("data"));
				// Takes the avatar URL from key "70" of the avatars object. Malformed JSON skips
				// the update, but the finally block still runs the stop check.
				contactManager.updateAvatar(uid, new JSONObject(user.optString("avatars")).optString("70"));
			}
		} catch (JSONException e) {
		} finally {
			synchronized (pending) {
				if (pending.isEmpty()) stopSelf();
			}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}
}
