package com.belvinix.activity.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

/** Shared steps of the ask-a-question tests: a logged-in asker, waiting, and passing results between screens. */
final class AskSupport {
	static final String PHONE = "13800000001";
	static final String PASSWORD = "abc123";

	private AskSupport() {
	}

	/**
	 * Registers the asker on the stand-in (province 3, born 1990), logs in through its HTTP API and
	 * saves the session cookies, the user and the user's settings the way Login does after its reply.
	 */
	static Store.User logIn(Context context, BackendServer server) throws Exception {
		// The phone has a mounted SD card with free space.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Store.User u = server.store().newUser(PHONE);
		u.password = PASSWORD;
		u.nick = "提问者";
		u.sex = "1";
		u.birthday = "1990-05-01";
		u.location = "3";
		u.sublocation = "301";
		u.gid = "1";
		HttpURLConnection login = post(server, "mod=login&func=login",
				"form=" + URLEncoder.encode("{\"name\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\"}", "UTF-8"), null);
		assertEquals(200, login.getResponseCode());
		StringBuilder cookie = new StringBuilder();
		android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (java.util.Map.Entry<String, List<String>> h : login.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(h.getKey()))
				continue;
			for (String c : h.getValue()) {
			String pair = c.split(";")[0];
			String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
			prefs.putString(key, URLDecoder.decode(value, "UTF-8"));
			cookie.append(pair).append(';');
			}
		}
		prefs.commit();
		read(login);
		HttpURLConnection info = post(server, "mod=profile&func=get_user_info", "", cookie.toString());
		JSONObject data = new JSONObject(read(info)).getJSONObject("data");
		UserInfo user = new UserInfo();
		user.uid = data.getString("uid");
		user.nick = data.optString("nick");
		user.sex = data.optString("sex");
		user.age = data.optString("age");
		user.birthday = data.optString("birthday");
		user.liveLocation = data.optString("live_location");
		user.liveSublocation = data.optString("live_sublocation");
		user.gid = data.optString("gid");
		user.username = PHONE;
		user.password = PASSWORD;
		user.loginFlag = "true";
		UserManager um = AppServices.getInstance(context).getUserManager();
		um.saveUser(user);
		um.setCurrentUser(user.uid);
		SettingsManager settings = AppServices.getInstance(context).getSettingsManager();
		UserConfig config = new UserConfig();
		config.uid = user.uid;
		settings.saveConfig(config);
		return u;
	}

	private static HttpURLConnection post(BackendServer server, String query, String body, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "cmiajax/?" + query).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds (the app's HTTP worker answers meanwhile). */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 15_000_000_000L;
		while (!condition.call()) {
			if (System.nanoTime() > end)
				fail("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles for a while, for the app's delayed messages. */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The screen the given one started last, created, started and resumed with the intent it was sent. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing was started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands the result the callee set back to the caller that started it for a result. */
	static void returnResult(Activity caller, Activity callee) {
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The text of the app's last toast (AppUtils shows them in its own layout). */
	static String lastToast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		return t == null ? null : ((android.widget.TextView) t.getView().findViewById(com.belvinix.R.id.tvForToast)).getText().toString();
	}

	/** A JPEG picture of the given size, as a camera would write it. */
	static void writePicture(File file, int width, int height) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", file);
	}

	/** The camera of the ask tab's picture page: it writes a picture of the given size where PhotoPicker asked. */
	static void takePhoto(Activity ask, int width, int height) throws Exception {
		ask.findViewById(com.belvinix.R.id.question_new_bottom_pic).performClick();
		ask.findViewById(com.belvinix.R.id.question_viewpager_camera).performClick();
		Intent camera = shadowOf(ask).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		writePicture(new File(out.getPath()), width, height);
		shadowOf(ask).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** ClipPhoto → ClipActivity ("use") → the crop back into the asking screen. */
	static void cropAndUse(Activity asker) throws Exception {
		ActivityController<ClipPhoto> clipPhoto = follow(asker, ClipPhoto.class);
		idleFor(200);
		ActivityController<ClipActivity> clip = follow(clipPhoto.get(), ClipActivity.class);
		clip.get().findViewById(com.belvinix.R.id.btn_useit).performClick();
		returnResult(clipPhoto.get(), clip.get());
		returnResult(asker, clipPhoto.get());
	}
}
