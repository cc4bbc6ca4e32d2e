package com.belvinix.activity.answer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvinix.Poll;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Users and questions on the stand-in through its HTTP API (as another phone would make them), the
 * saved login the app keeps after a login reply, and waiting for the app's worker threads.
 */
public final class FeedTestSupport {
	public static final String PASSWORD = "abc123";

	private FeedTestSupport() {
	}

	/** A user registered on the stand-in: uid and the cookie header its client sends. */
	public static final class Account {
		public String uid, phone, cookie = "";
	}

	public static Account register(BackendServer server, String phone, String nick, String sex) throws Exception {
		JSONObject form = new JSONObject().put("mobile", phone).put("password", PASSWORD).put("nick", nick)
				.put("sex", sex).put("birthday", "1990-05-05");
		Account a = new Account();
		a.phone = phone;
		JSONObject reply = call(server, a, "mod=register&func=doRegForMobile&form=" + enc(form.toString()));
		a.uid = reply.getJSONObject("data").getString("uid");
		return a;
	}

	/** question/ask by another user with a picture: the asker's own option is the first. */
	public static String ask(BackendServer server, Account asker, String content, String... options) throws Exception {
		StringBuilder opts = new StringBuilder("[");
		for (int i = 0; i < options.length; i++) opts.append(i > 0 ? "," : "").append(JSONObject.quote(options[i]));
		opts.append("]");
		JSONObject reply = call(server, asker, "mod=question&func=ask&content=" + enc(content) + "&options="
				+ enc(opts + "") + "&my_option=1&is_private=0&point=" + enc("{}"), picture());
		return reply.getString("data");
	}

	/** question/ask of a video question (flag 4) by another user: the video is uploaded, the stand-in makes its cover. */
	public static String askVideo(BackendServer server, Account asker, String content, byte[] video, String... options) throws Exception {
		StringBuilder opts = new StringBuilder("[");
		for (int i = 0; i < options.length; i++) opts.append(i > 0 ? "," : "").append(JSONObject.quote(options[i]));
		opts.append("]");
		JSONObject reply = call(server, asker, "mod=question&func=ask&flag=4&content=" + enc(content) + "&options="
				+ enc(opts + "") + "&my_option=1&is_private=0&point=" + enc("{}"), video);
		return reply.getString("data");
	}

	/** The bytes of a short MP4 (an ftyp box and some payload). */
	public static byte[] video() {
		byte[] b = new byte[4096];
		byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
		System.arraycopy(head, 0, b, 0, head.length);
		for (int i = head.length; i < b.length; i++) b[i] = (byte) i;
		return b;
	}

	/** A small PNG, as a phone's camera picture would be uploaded. */
	public static byte[] picture() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	public static JSONObject call(BackendServer server, Account who, String query) throws Exception {
		return call(server, who, query, null);
	}

	/** POSTs to the stand-in's cmiajax API, with an uploaded file when one is given. */
	public static JSONObject call(BackendServer server, Account who, String query, byte[] upload) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "cmiajax/?" + query).openConnection();
		c.setRequestMethod("POST");
		if (!who.cookie.isEmpty()) c.setRequestProperty("Cookie", who.cookie);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (java.io.OutputStream os = c.getOutputStream()) {
			if (upload != null) {
				os.write("--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"image.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				os.write(upload);
				os.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		List<String> set = null;
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) set = h.getValue();
		if (set != null) {
			StringBuilder sb = new StringBuilder();
			for (String s : set) sb.append(sb.length() > 0 ? ";" : "").append(s.split(";")[0]);
			who.cookie = sb.toString();
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new JSONObject(out.toString(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Registers a user, logs it in on the stand-in and keeps that login the way the app's client does
	 * after a login reply (the cookies in the default preferences, the user record saved and made
	 * current by UserManager, its settings saved by SettingsManager, as Login does).
	 */
	public static Account savedUser(Context context, BackendServer server, String phone, String nick, String sex) throws Exception {
		Account a = register(server, phone, nick, sex);
		JSONObject form = new JSONObject().put("name", phone).put("password", PASSWORD);
		call(server, a, "mod=login&func=login&form=" + enc(form.toString()));
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (String c : a.cookie.split(";")) {
			String[] kv = c.split("=", 2);
			prefs.putString(kv[0].trim(), kv.length > 1 ? kv[1].trim().replace("%7C", "|").replace("%3A", ":") : "");
		}
		prefs.putBoolean("login", true).putString("username", phone).commit();
		UserInfo user = new UserInfo();
		user.uid = a.uid;
		user.username = phone;
		user.password = PASSWORD;
		user.nick = nick;
		user.sex = sex;
		user.gid = "1";
		user.loginFlag = "true";
		AppServices.getInstance(context).getUserManager().saveUser(user);
		com.belvinix.service.settings.UserConfig config = new com.belvinix.service.settings.UserConfig();
		config.uid = user.uid;
		AppServices.getInstance(context).getSettingsManager().saveConfig(config);
		return a;
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** The text of the app's last toast (AppUtils shows its toasts in a custom view). */
	public static String lastToast() {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null) return null;
		return ((android.widget.TextView) toast.getView().findViewById(com.belvinix.R.id.tvForToast)).getText().toString();
	}

	/** Runs the main looper until the condition holds (the app's HTTP worker answers on its own thread). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Poll.until(20000, 0, condition);
	}
}
