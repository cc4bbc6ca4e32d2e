/*
 * Per-user SQLite store for chat, one database file per dbName, with a contacts table keyed by
 * contact uid and a messages table keyed by a local autoincrement _id, each message also carrying
 * the server msg_id. getInstance returns one helper per dbName bound to the application context.
 * Message reads go through readItems, which maps each row to a ChatItem, and scalar reads through
 * queryInt; time ordering uses BY_TIME so second and millisecond timestamps sort together. Contact
 * queries return open cursors that the caller must close.
 */
package com.belvinix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvinix.service.chat.ChatContact;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.chat.ChatListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 每个用户一个聊天数据库：联系人表contacts和消息表messages.
 */
public class ChatDatabase extends SQLiteOpenHelper {
	protected static final int VERSION = 1;
	/** 按时间排序；10位的时间是秒 */
	protected static final String BY_TIME = "case when length(ctime) <= 10 then cast(ctime as integer) * 1000 else cast(ctime as integer) end";
	/**
	 * Keyed by dbName only; access is guarded by the synchronized getInstance.
	 */
	protected static HashMap<String, ChatDatabase> instances = new HashMap<String, ChatDatabase>();
	protected Context context;

	protected ChatDatabase(Context context, String dbName) {
		super(context, "chat_" + dbName + ".db", null, VERSION);
		this.context = context;
	}

	public static synchronized ChatDatabase getInstance(Context context, String dbName) {
		Context app = context.getApplicationContext();
		ChatDatabase db = instances.get(dbName);
		// A helper built for a different application context is replaced; otherwise every caller
		// with the same dbName shares one helper and so one open database.
		if (db == null || db.context != app) {
			db = new ChatDatabase(app, dbName);
			instances.put(dbName, db);
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table contacts (contact_uid text primary key, nickname text, avatar text, avatar_status integer default 0,"
				+ " sex integer default 0, new_msg_count integer default 0, last_msg text, lastmsg_status integer default 0, ctime text)");
		db.execSQL("create table messages (_id integer primary key autoincrement, msg_id text, contact_uid text, content text, ctime text,"
				+ " mime_type text, status integer default 0, direction integer default 0, msg_type integer default 0, read_flag integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them empty, discarding stored chats
		// and contacts.
		db.execSQL("drop table if exists contacts");
		db.execSQL("drop table if exists messages");
		onCreate(db);
	}

	/**
	 * The local _id is not included, so inserts get a fresh autoincrement id and updates never
	 * change it.
	 */
	protected ContentValues toValues(ChatItem ci) {
		ContentValues cv = new ContentValues();
		cv.put("msg_id", ci.getMsgId());
		cv.put("contact_uid", ci.getContactUid());
		cv.put("content", ci.getContent());
		cv.put("ctime", ci.getTime());
		cv.put("mime_type", ci.getMimeType());
		cv.put("status", ci.getStatus());
		cv.put("direction", ci.getDirection());
		cv.put("msg_type", ci.getMsgType());
		cv.put("read_flag", ci.getReadFlag());
		return cv;
	}

	protected List<ChatItem> readItems(String where, String[] args, String orderLimit) {
		// where may hold ? placeholders filled from args; orderLimit carries the ORDER BY terms
		// plus any LIMIT and OFFSET.
		Cursor cs = getReadableDatabase().rawQuery("select * from messages where " + where + " order by " + orderLimit, args);
		List<ChatItem> items = new ArrayList<ChatItem>();
		try {
			while (cs.moveToNext()) {
				ChatItem ci = new ChatItem();
				ci.setId(cs.getInt(cs.getColumnIndex("_id")));
				ci.setMsgId(cs.getString(cs.getColumnIndex("msg_id")));
				ci.setContactUid(cs.getString(cs.getColumnIndex("contact_uid")));
				ci.setContent(cs.getString(cs.getColumnIndex("content")));
				ci.setTime(cs.getString(cs.getColumnIndex("ctime")));
				ci.setMimeType(cs.getString(cs.getColumnIndex("mime_type")));
				ci.setStatus(cs.getInt(cs.getColumnIndex("status")));
				ci.setDirection(cs.getInt(cs.getColumnIndex("direction")));
				ci.setMsgType(cs.getInt(cs.getColumnIndex("msg_type")));
				ci.setReadFlag(cs.getInt(cs.getColumnIndex("read_flag")));
				items.add(ci);
			}
		} finally {
			cs.close();
		}
		return items;
	}

	protected int queryInt(String sql, String... args) {
		Cursor cs = getReadableDatabase().rawQuery(sql, args);
		try {
			// An empty result yields 0, so a missing row and a stored 0 look the same to callers.
			return cs.moveToFirst() ? cs.getInt(0) : 0;
		} finally {
			cs.close();
		}
	}

	public long insertChatItem(ChatItem ci) {
		// Returns the new _id, or -1 when SQLiteDatabase.insert fails.
		return getWritableDatabase().insert("messages", null, toValues(ci));
	}

	public void updateChatItem(ChatItem ci) {
		getWritableDatabase().update("messages", toValues(ci), "_id=?", new String[] { String.valueOf(ci.getId()) });
	}

	/** 按本地id取消息，没有时返回null */
	public ChatItem getChatItem(int id) {
		List<ChatItem> items = readItems("_id=?", new String[] { String.valueOf(id) }, "_id");
		return items.isEmpty() ? null : items.get(0);
	}

	/** 按服务器消息id取消息，没有时返回null */
	public ChatItem getChatItemByMsgId(int msgId) {
		List<ChatItem> items = readItems("msg_id=?", new String[] { String.valueOf(msgId) }, "_id");
		return items.isEmpty() ? null : items.get(0);
	}

	/** 服务器消息id对应的本地id，没有时返回0 */
	public long getLocalId(String msgId) {
		// Returns 0 when no message has that msg_id; autoincrement ids start at 1, so 0 never
		// names a real row.
		return queryInt("select _id from messages where msg_id=? limit 1", String.valueOf(msgId));
	}

	/** 按本地id删除 */
	public int deleteChatItem(String id) {
		return getWritableDatabase().delete("messages", "_id=?", new String[] { String.valueOf(id) });
	}

	/** 某联系人的消息，第page页（null为第0页，最新的len条为第0页），按时间先后排列 */
	public List<ChatItem> getChatItemsPage(String uid, Integer page, int len) {
		// e.g. page 2 with len 20 skips the newest 40 messages and reads the next 20.
		int offset = (page == null ? 0 : page) * len;
		// _id desc breaks ties between equal times, so the order is fixed and pages do not
		// overlap.
		List<ChatItem> items = readItems("contact_uid=?", new String[] { uid }, BY_TIME + " desc, _id desc limit " + len + " offset " + offset);
		// The query runs newest first for paging; reversing puts the page in ascending time order.
		Collections.reverse(items);
		return items;
	}

	/** 本地id大于fromId的消息（新到的），按id先后 */
	public List<ChatItem> getChatItemsFrom(String uid, Integer fromId) {
		// A null fromId reads from 0, which returns every message of the contact.
		return readItems("contact_uid=? and _id>?", new String[] { uid, String.valueOf(fromId == null ? 0 : fromId) }, "_id");
	}

	public ChatItem getLatestItem(String uid) {
		List<ChatItem> items = readItems("contact_uid=?", new String[] { uid }, BY_TIME + " desc, _id desc limit 1");
		return items.isEmpty() ? null : items.get(0);
	}

	/** 发送中(1000)的消息 */
	public List<ChatItem> getPendingItems() {
		return readItems("status=1000", null, "_id");
	}

	/** 有发送中消息的联系人，每个联系人的chatItems是它的发送中消息 */
	public HashMap<String, ChatContact> getSendingContacts() {
		HashMap<String, ChatContact> contacts = new HashMap<String, ChatContact>();
		// Groups pending messages by contact uid, creating one ChatContact the first time each uid
		// appears; messages keep their _id order within each contact.
		for (ChatItem ci : getPendingItems()) {
			ChatContact cc = contacts.get(ci.getContactUid());
			if (cc == null) {
				cc = new ChatContact(this);
				cc.init(context);
				cc.setContactUid(ci.getContactUid());
				contacts.put(ci.getContactUid(), cc);
			}
			cc.getChatItems().add(ci);
		}
		return contacts;
	}

	public int getMessageCount(String uid) {
		return queryInt("select count(*) from messages where contact_uid=?", uid);
	}

	public int deleteContactHistory(String uid) {
		return getWritableDatabase().delete("messages", "contact_uid=?", new String[] { uid });
	}

	public int deleteContact(String uid) {
		return getWritableDatabase().delete("contacts", "contact_uid=?", new String[] { uid });
	}

	public int removeContactAndMessages(String uid) {
		// Sum of deleted contact rows (0 or 1, since contact_uid is the primary key) and deleted
		// messages.
		return deleteContact(uid) + deleteContactHistory(uid);
	}

	public void deleteAllContacts() {
		getWritableDatabase().delete("contacts", null, null);
	}

	/** 新建或覆盖联系人；没有昵称时用标题 */
	public void saveContact(ChatListItem item, String ctime) {
		ContentValues cv = new ContentValues();
		cv.put("contact_uid", item.uid);
		cv.put("nickname", item.nick != null ? item.nick : item.title);
		cv.put("avatar", item.avatar);
		cv.put("avatar_status", item.avatarStatus);
		cv.put("sex", item.sex);
		cv.put("new_msg_count", item.unreadCount);
		cv.put("last_msg", item.lastMsg);
		cv.put("ctime", ctime);
		// CONFLICT_REPLACE deletes any row with the same contact_uid and inserts this one, so
		// columns not set here, such as lastmsg_status, fall back to their defaults.
		getWritableDatabase().insertWithOnConflict("contacts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Cursor queryContact(String uid) {
		return getReadableDatabase().rawQuery("select * from contacts where contact_uid=?", new String[] { uid });
	}

	/** 联系人列表，最近的在前 */
	public Cursor queryContacts(int page, int count) {
		// Offset is page*count, e.g. page 1 with count 15 starts at the 16th most recent contact.
		return getReadableDatabase().rawQuery("select * from contacts order by " + BY_TIME + " desc limit " + count + " offset " + page * count, null);
	}

	public Cursor queryUnreadCounts() {
		return getReadableDatabase().rawQuery("select contact_uid, new_msg_count from contacts where new_msg_count>0", null);
	}

	public int getUnreadCount(String uid) {
		return queryInt("select new_msg_count from contacts where contact_uid=?", uid);
	}

	/** 设置未读数；ctime不为null时同时更新时间 */
	public void setNewMsgCount(String uid, int count, String ctime) {
		ContentValues cv = new ContentValues();
		cv.put("new_msg_count", count);
		// With ctime null only the count changes, so the contact keeps its place in the
		// queryContacts order.
		if (ctime != null) cv.put("ctime", ctime);
		getWritableDatabase().update("contacts", cv, "contact_uid=?", new String[] { uid });
	}

	/** 收到一条没有在聊天界面显示的新消息：未读数加一 */
	public void markNewMessage(String uid) {
		// The increment happens inside one UPDATE statement, with no read-modify-write in Java; a
		// uid without a contact row changes nothing.
		getWritableDatabase().execSQL("update contacts set new_msg_count=new_msg_count+1 where contact_uid=?", new Object[] { uid });
	}

	public void updateAvatar(String uid, String avatar) {
		ContentValues cv = new ContentValues();
		cv.put("avatar", avatar);
		getWritableDatabase().update("contacts", cv, "contact_uid=?", new String[] { uid });
	}

	/**
	 * Setting ctime also moves the contact in the queryContacts time order.
	 */
	public void updateLastMsg(String uid, String lastMsg, int status, String ctime) {
		ContentValues cv = new ContentValues();
		cv.put("last_msg", lastMsg);
		cv.put("lastmsg_status", status);
		cv.put("ctime", ctime);
		getWritableDatabase().update("contacts", cv, "contact_uid=?", new String[] { uid });
	}
}
