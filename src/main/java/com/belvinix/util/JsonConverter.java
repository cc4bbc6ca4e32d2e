package com.belvinix.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * 把第三方平台返回的 Map (可嵌套 Map / List) 转成 JSON 文字
 */
public class JsonConverter {

	public String toJson(Map<String, ?> map) {
		return new JSONObject(map).toString();
	}
}
