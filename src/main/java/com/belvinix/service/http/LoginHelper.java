/*
 * Holds saved login details and builds the login request. The setters can be called in any order
 * before buildLoginUrl.
 */
package com.belvinix.service.http;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvinix.service.user.UserInfo;

/**
 * 用保存的帐号重新登录: 构建 mod=login&func=login 的请求(与 Login/Splash 的表单相同)，
 * 位置取自 "userinfo" 里保存的 location_lat/location_lng
 */
public class LoginHelper {
	protected Context context;
	protected String username;
	protected String password;
	/** 服务器给的密码摘要，设了以后用它代替密码 */
	protected String passwordHash;
	/** 服务器给的 uid */
	protected String uid;

	public LoginHelper(Context context) {
		this.context = context;
	}

	public void setUser(UserInfo user) {
		username = user.username;
		password = user.password;
	}

	public void setPasswordHash(String md5pass) {
		passwordHash = md5pass;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/** @return {基础地址, 请求} */
	public String[] buildLoginUrl(StringBuilder baseUrl) throws JSONException {
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		JSONObject form = new JSONObject().put("name", username);
		// The hash takes precedence: once it is set, the plain password is not sent.
		if (passwordHash != null) form.put("md5pass", passwordHash);
		else form.put("password", password);
		if (uid != null) form.put("uid", uid);
		// Missing coordinates are sent as empty strings rather than left out.
		form.put("lat", share.getString("location_lat", "")).put("lng", share.getString("location_lng", ""));
		// The form JSON is encoded with the one-argument URLEncoder.encode, which uses the
		// platform default charset. baseUrl is only copied into the result.
		return new String[] { baseUrl.toString(), "cmiajax/?mod=login&func=login&form=" + URLEncoder.encode(form.toString()) };
	}
}
