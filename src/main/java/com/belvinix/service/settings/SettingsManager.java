/*
 * Loads and stores one UserConfig per uid, caching each so repeated reads return the same object
 * and edits to it are visible to every holder. The no-argument getUserConfig resolves the current
 * uid through UserManager; saving and deleting update the cache and write to preferences with
 * commit, which finishes before returning.
 */
package com.belvinix.service.settings;

import java.util.HashMap;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;

/**
 * 每个用户的 UserConfig，以 JSON 存在 SharedPreferences "user_config" 里，键为 uid。
 */
public class SettingsManager {

	private final SharedPreferences prefs;
	private final UserManager userManager;
	/** 已读出的设置，同一 uid 总是同一个对象 */
	private final HashMap<String, UserConfig> configs = new HashMap<String, UserConfig>();

	public SettingsManager(Context context, UserManager userManager) {
		this.prefs = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
		this.userManager = userManager;
	}

	/** uid 的设置，没有时为 null */
	public synchronized UserConfig getUserConfig(String uid) {
		if (uid == null) return null;
		UserConfig config = configs.get(uid);
		if (config == null) {
			String json = prefs.getString(uid, null);
			// A uid with nothing stored gives null rather than a default record, and nothing is
			// cached for it.
			if (json == null) return null;
			// Fields missing from the JSON keep the UserConfig initializer defaults.
			config = UserManager.fromJson(json, new UserConfig());
			configs.put(uid, config);
		}
		return config;
	}

	/** 当前用户的设置 */
	public UserConfig getUserConfig() {
		UserInfo user = userManager.getCurrentUser();
		return user == null ? null : getUserConfig(user.uid);
	}

	public synchronized void saveConfig(UserConfig config) {
		if (config == null || config.uid == null) return;
		configs.put(config.uid, config);
		prefs.edit().putString(config.uid, UserManager.toJson(config)).commit();
	}

	public synchronized void deleteUserConfig(UserConfig config) {
		configs.remove(config.uid);
		prefs.edit().remove(config.uid).commit();
	}
}
