/*
 * Caches UserInfo records by uid over one SharedPreferences file and keeps the current and
 * auto-login uids under separate keys. Records go through toJson and fromJson, which walk public
 * fields by reflection, so the same helpers serve SettingsManager for UserConfig. Every write uses
 * commit, finishing synchronously before the method returns.
 */
package com.belvinix.service.user;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户记录的本地存储(SharedPreferences，每个用户以 JSON 存在 "user_"+uid 下)，
 * 记住当前用户和自动登录的uid。第三方帐号记录用另一个实例(另一个 storeName)。
 */
public class UserManager {

	private static final String KEY_CURRENT = "current_uid";
	private static final String KEY_AUTO_LOGIN = "auto_login_uid";
	private static final String KEY_USER = "user_";

	private final SharedPreferences prefs;
	/** 已读出的记录，同一 uid 总是同一个对象 */
	private final HashMap<String, UserInfo> users = new HashMap<String, UserInfo>();

	public UserManager(Context context, String storeName) {
		prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
	}

	/** 当前用户，未登录时为 null */
	public UserInfo getCurrentUser() {
		return getUser(getUserId());
	}

	/** 当前用户的uid，未登录时为 null */
	public String getUserId() {
		return prefs.getString(KEY_CURRENT, null);
	}

	/**
	 * Fills the cache lazily; a uid with no stored JSON returns null and caches nothing.
	 */
	public synchronized UserInfo getUser(String uid) {
		if (uid == null) return null;
		UserInfo user = users.get(uid);
		if (user == null) {
			String json = prefs.getString(KEY_USER + uid, null);
			if (json == null) return null;
			user = fromJson(json, new UserInfo());
			users.put(uid, user);
		}
		return user;
	}

	/** 保存(按uid新增或替换)并设为当前记录 */
	public void saveUser(UserInfo user) {
		updateUser(user);
		// The record is written before the current uid points at it, so getCurrentUser can resolve
		// it at once.
		setCurrentUser(user.uid);
	}

	/** 保存(按uid新增或替换)，不改变当前记录 */
	public synchronized void updateUser(UserInfo user) {
		users.put(user.uid, user);
		prefs.edit().putString(KEY_USER + user.uid, toJson(user)).commit();
	}

	public synchronized void removeUser(String uid) {
		users.remove(uid);
		prefs.edit().remove(KEY_USER + uid).commit();
	}

	public void removeUser(UserInfo user) {
		removeUser(user.uid);
	}

	/** uid 为 null 表示退出登录 */
	public void setCurrentUser(String uid) {
		// Passing null to putString removes the key, so getUserId then returns null; stored
		// records are kept.
		prefs.edit().putString(KEY_CURRENT, uid).commit();
	}

	public void setCurrentUser(UserInfo user) {
		setCurrentUser(user == null ? null : user.uid);
	}

	public String getAutoLoginId() {
		return prefs.getString(KEY_AUTO_LOGIN, null);
	}

	public void setAutoLoginId(String uid) {
		prefs.edit().putString(KEY_AUTO_LOGIN, uid).commit();
	}

	/** 记录的 public String/int 字段转成 JSON */
	public static String toJson(Object record) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : record.getClass().getFields()) {
				// null String values are left out, since JSONObject.put with a null value removes
				// the key.
				if (!Modifier.isStatic(f.getModifiers()) && (f.getType() == String.class || f.getType() == int.class))
					json.put(f.getName(), f.get(record));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** toJson 的反向：把 JSON 里的值填回记录的字段 */
	public static <T> T fromJson(String text, T record) {
		try {
			JSONObject json = new JSONObject(text);
			for (Field f : record.getClass().getFields()) {
				// A key missing from the JSON leaves the record's current value, such as an
				// initializer default.
				if (!json.has(f.getName())) continue;
				// An exception ends the loop; fields set so far keep what was read, the rest keep
				// their values, and the record is still returned.
				if (f.getType() == int.class) f.setInt(record, json.getInt(f.getName()));
				else if (f.getType() == String.class) f.set(record, json.getString(f.getName()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}
}
