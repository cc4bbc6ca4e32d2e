package com.belvinix.service.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.ChatDatabase;
import com.belvinix.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class manages the conversation contacts. It manages the database,
 * and the events raised from and sent to the conversation contacts.
 */
 

public class ChatContactManager {
	
	public Context appContext;
	
	/**
	 * Opened lazily for the current user and null while no user is logged in. close() resets it,
	 * so the next call reopens it for whoever is then current.
	 */
	ChatDatabase dbHelper;
	protected ContactEventDispatcher eventDispatcher = new ContactEventDispatcher();

	public ChatContactManager(Context _appContext) {
		appContext = _appContext;
	}
	
	public ContactEventDispatcher getEventDispatcher(){
		return eventDispatcher;
		
	}

	
	public void close() {
		
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		
	}

	/**
	 * Leaves dbHelper null when there is no current user. Every caller checks for null afterwards.
	 */
	protected void initDbHelper() {
		UserInfo currentUser = AppServices.getInstance(appContext).getUserManager().getCurrentUser();
		
		if (currentUser != null) {
			dbHelper = ChatDatabase.getInstance(appContext, currentUser.uid);
		}
	}

	/**
	 * Saves the contact with ctime and returns it. Returns null if there is no database, item is
	 * null, or ctime is null or empty.
	 */
	public ChatContactSource openChatContact(ChatListItem item,String ctime) {
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null && item !=null && ctime!=null && !CommonUtils.isEmpty(ctime)) {
			dbHelper.saveContact(item, ctime);
		ChatContact cc = new ChatContact(dbHelper);
		cc.init(appContext);
		cc.setContactUid(item.uid);
		cc.setNickName(item.nick); 
		cc.setThumbnailUrl(item.avatar);
		cc.setUnreadCount(item.unreadCount);
		cc.setLastMsg(item.lastMsg); 
		return cc;
		}

		else
			return null;

	}
	
	public void updateAvatar(String uid,String avatarUrl) {
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null && !CommonUtils.isEmpty(uid)&& !CommonUtils.isEmpty(avatarUrl)) {
			dbHelper.updateAvatar(uid, avatarUrl);
		
		}

	}
	
	/**
	 * Builds the contact in memory only; nothing is saved and lastMsg is not set.
	 */
	public ChatContactSource createChatContact(ChatListItem item) {
		if (dbHelper == null)
			initDbHelper();

		ChatContact cc = new ChatContact(dbHelper);
		cc.init(appContext);
		cc.setContactUid(item.uid);
		cc.setNickName(item.nick);
		cc.setThumbnailUrl(item.avatar);
		cc.setUnreadCount(item.unreadCount);
		return cc;
	}

	/**
	 * Returns null, not an empty list, when there is no database or no rows.
	 */
	public List<ChatContact> listChatContacts(int page, int count) {
		List<ChatContact> rtnList = null;
		if (dbHelper == null)
			initDbHelper();
				
		if (dbHelper != null) {
		 
			Cursor cs =dbHelper.queryContacts(page, count);
			if (cs != null&&cs.getCount()>0) {
				rtnList = new ArrayList<ChatContact>();
						
				while (cs.moveToNext()) {
					
					ChatContact cc = new ChatContact(dbHelper);
					cc.init(appContext);
					cc.setContactUid(cs.getString(cs.getColumnIndex("contact_uid")));
					cc.setNickName(cs.getString(cs.getColumnIndex("nickname")));
					cc.setThumbnailUrl(cs.getString(cs.getColumnIndex("avatar")));
					cc.setUnreadCount(cs.getInt(cs.getColumnIndex("new_msg_count")));
					cc.setLastMsg(cs.getString(cs.getColumnIndex("last_msg")));
					cc.setCtime(cs.getString(cs.getColumnIndex("ctime")));
					cc.setLastMsgStatus(cs.getInt(cs.getColumnIndex("lastmsg_status")));
					cc.setUserSex(cs.getInt(cs.getColumnIndex("sex")));
					rtnList.add(cc);
				}
				
			}
			
			cs.close();
		}
		
		return rtnList;

	}
	public int getMessageCount(String uid){
		int totalNum =0;
		
		if (dbHelper == null)
			initDbHelper();
		if (dbHelper != null) {
		    totalNum = dbHelper.getMessageCount(uid);
		}
		
		return totalNum; 
	
	}
	

	/**
	 * Reads only the first matching row, and returns null if there is none. Unlike
	 * listChatContacts, it sets neither ctime nor lastMsgStatus.
	 */
	public ChatContact getChatContact(String id) {
		ChatContact cc = null;
		if (dbHelper == null)
			initDbHelper();
	
		
		if (dbHelper != null && id!=null&&!CommonUtils.isEmpty(id)) {
		Cursor cs = dbHelper.queryContact(id);
		int count = cs.getCount();

		if(count>0) {

			cs.moveToNext();
			cc = new ChatContact(dbHelper);
			cc.init(appContext);
			cc.setContactUid(cs.getString(cs.getColumnIndex("contact_uid")));
			cc.setNickName(cs.getString(cs.getColumnIndex("nickname")));
			cc.setThumbnailUrl(cs.getString(cs.getColumnIndex("avatar")));
			cc.setUnreadCount(cs.getInt(cs.getColumnIndex("new_msg_count")));
			cc.setLastMsg(cs.getString(cs.getColumnIndex("last_msg")));
			cc.setUserSex(cs.getInt(cs.getColumnIndex("sex")));

		}

		cs.close();

		}
		return cc;

	}
	
	public boolean deleteChatContact(String id) {
		boolean delResult =false;
		 if (dbHelper == null)
			initDbHelper();
			
	     if(dbHelper != null){
		    int  num =dbHelper.deleteContact(id);
			if(num>0)
			 delResult =true;
	   
	   }     return delResult;
	}

	/**
	 * Always returns false, whether or not anything was deleted.
	 */
	public boolean clearAllChatContacts() {
		boolean delAll =false;
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
			dbHelper.deleteAllContacts();

		}     return delAll;
	}
	
	public void deleteChatMessage(String msgid){
		
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
			dbHelper.deleteChatItem(msgid);

		}    
	}
	
	public List<ChatItem> getPendingItems() {
		
		List<ChatItem>  rtnList =new ArrayList<ChatItem>();
		
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
			rtnList = dbHelper.getPendingItems();
		}     return rtnList;

	}
	/**
	 * Delegates to markNewMessage; no rows are deleted here.
	 */
	public void clearContactHistory(String uid){
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
				dbHelper.markNewMessage(uid);
		}    

	}
	
	public void setNewMsgCount(String uid,int num){
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
				dbHelper.setNewMsgCount(uid, num, null);
		}    

	}
	/**
	 * The last message is always stored with status 0.
	 */
	public void updateLastMsg(String uid,String lastMsg, String ctime){
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
				dbHelper.updateLastMsg(uid, lastMsg, 0, ctime);
		}    

	}
	
	public void resetNewMsgCount(String uid){
		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {
				dbHelper.setNewMsgCount(uid, 0, null);
		}    

	}
	
	 public List<ChatContact>  getSendingContacts(){
		 List<ChatContact> sendingMsgContactList = new ArrayList<ChatContact>();
		 if (dbHelper == null)
				initDbHelper();
		 if (dbHelper != null){
			  HashMap<String, ChatContact> sendingMessageContactMaps = dbHelper.getSendingContacts();
			  Set<String> keys = sendingMessageContactMaps.keySet(); 
			  for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) { 
			      String key = iterator.next(); 
			      ChatContact cc = sendingMessageContactMaps.get(key); 
			      sendingMsgContactList.add(cc);
			  } 
		 
		 }
		 
		 return sendingMsgContactList;
	 }
	 
	 public ChatItem   getLatestItem(String uid){
		 
		 ChatItem ci = null;	 
		 if (dbHelper == null)
				initDbHelper();
		 // The uid must parse to a positive int, otherwise null is returned.
		 if (dbHelper != null && uid!=null &&CommonUtils.toInt(uid)>0){
		      ci =dbHelper.getLatestItem(uid);	 
		 }
		 
		 
		 return ci;
	 
	 }
	 
	public boolean deleteMessage(String msgid) {
		int retcode = 0;

		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null)
			retcode = dbHelper.deleteChatItem(msgid);

		return retcode != 0;
	}
	
	public boolean removeContact(String uid) {
		int retcode = 0;

		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null)
			retcode = dbHelper.deleteContactHistory(uid);

		return retcode != 0;
	}

	public boolean clearContactMessages(String uid) {
		int retcode = 0;

		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null)
			retcode = dbHelper.deleteContactHistory(uid);

		return retcode != 0;
	}
	
	/**
	 * retcode starts at -1, so a missing database or null uid also returns true.
	 */
	public boolean removeContactAndMessages(String uid) {
		int retcode = -1;

		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null && uid != null)
			retcode = dbHelper.removeContactAndMessages(uid);

		return retcode != 0;
	}
	

	/**
	 * Sums new_msg_count across all returned rows; no rows gives 0.
	 */
	public int getTotalUnreadCount() {
		int totalNum = 0;

		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {

			Cursor cs = dbHelper.queryUnreadCounts();
			
			if (cs != null && cs.getCount() > 0) {

				while (cs.moveToNext()) {
					totalNum = totalNum
							+ cs.getInt(cs.getColumnIndex("new_msg_count"));
						

				}
			}

		}

		return totalNum;

	}
	
	public int getUnreadCount(final String uid) {
		int totalNum = 0;

		if (dbHelper == null)
			initDbHelper();

		if (dbHelper != null) {

			 totalNum = dbHelper.getUnreadCount(uid);
			
		}

		return totalNum;

	}

	/**
	 * 服务器确认已读后，把本地消息标为已读.
	 */
	public void markMessageRead(String msgId) {
		if (dbHelper == null)
			initDbHelper();
		if (dbHelper != null) {
			ChatItem ci = dbHelper.getChatItem((int) dbHelper.getLocalId(msgId));
			if (ci != null) {
				ci.setReadFlag(1);
				dbHelper.updateChatItem(ci);
			}
		}
	}

	/**
	 * 与某联系人的聊天引导是否已显示过（按当前用户保存）.
	 */
	public boolean isGuideShown(String uid) {
		return guidePrefs().getBoolean(uid, false);
	}

	public void setGuideShown(String uid) {
		guidePrefs().edit().putBoolean(uid, true).commit();
	}

	protected SharedPreferences guidePrefs() {
		UserInfo currentUser = AppServices.getInstance(appContext).getUserManager().getCurrentUser();
		return appContext.getSharedPreferences("chat_guide_" + (currentUser == null ? "" : currentUser.uid), Context.MODE_PRIVATE);
	}
	
}
