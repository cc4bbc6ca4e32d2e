package com.belvinix.util;

import org.json.JSONObject;

/**
 * JSON 读取工具
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	/** 字段的文字值; 没有该字段或为 null 时返回 "" */
	public static String getString(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key);
	}
}
