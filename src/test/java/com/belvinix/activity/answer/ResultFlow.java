package com.belvinix.activity.answer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinix.Poll;
import com.belvinix.R;
import com.belvinix.activity.login.Login;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Test helper for the result screens: other users act through the stand-in's HTTP API, the app's user logs in through Login. */
final class ResultFlow {
	static final String PASSWORD = "abc123";

	private ResultFlow() {
	}

	/** Polls cond (idling the main looper) until it holds, for at most 20 s. */
	static void waitFor(BooleanSupplier cond) throws Exception {
		Poll.until(20000, 0, cond);
	}

	/** One call of the stand-in's cmiajax API as the user of session sid (null: no cookie); the reply's JSON. */
	static JSONObject api(BackendServer server, String sid, String query) throws Exception {
		StringBuilder q = new StringBuilder();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (q.length() > 0) q.append('&');
			q.append(pair, 0, eq + 1).append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8").replace("+", "%20"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "cmiajax/?" + q).openConnection();
		if (sid != null) c.setRequestProperty("Cookie", "PHPSESSID=" + sid);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			JSONObject reply = new JSONObject(out.toString("UTF-8"));
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
					for (String k : h.getValue()) if (k.startsWith("PHPSESSID=")) reply.put("sid", k.substring(10, k.indexOf(';')));
			return reply;
		}
	}

	/** Registers a user through the stand-in's API; returns its session id. */
	static String register(BackendServer server, String phone, String nick, String sex) throws Exception {
		JSONObject form = new JSONObject().put("mobile", phone).put("nick", nick).put("sex", sex)
				.put("birthday", "1990-05-05").put("password", PASSWORD);
		return api(server, null, "mod=register&func=doRegForMobile&form=" + form).getString("sid");
	}

	/** Asks a user question (public or private) through the API as sid, the asker choosing ownOption; returns its qid. */
	static String ask(BackendServer server, String sid, boolean priv, String content, int ownOption, String... options) throws Exception {
		JSONObject reply = api(server, sid, "mod=question&func=ask&content=" + content + "&options="
				+ new JSONArray(Arrays.asList(options)) + "&my_option=" + ownOption + "&point={}"
				+ "&is_private=" + (priv ? 1 : 0));
		return reply.getString("data");
	}

	static void answer(BackendServer server, String sid, String qid, int option) throws Exception {
		api(server, sid, "mod=question&func=add_answer&qid=" + qid + "&option=" + option);
	}

	static String comment(BackendServer server, String sid, String qid, String text) throws Exception {
		return api(server, sid, "mod=comment&func=comment&type=1&target_id=" + qid + "&content=" + text)
				.getJSONObject("data").getString("result");
	}

	/** Logs a registered user in on the Login screen as a user does; returns the app's current user. */
	static UserInfo logInApp(String phone) throws Exception {
		ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
		((EditText) login.get().findViewById(R.id.login_mobile)).setText(phone);
		((EditText) login.get().findViewById(R.id.login_passwd)).setText(PASSWORD);
		login.get().findViewById(R.id.login_submit).performClick();
		final UserManager um = AppServices.getInstance(login.get()).getUserManager();
		waitFor(() -> um.getCurrentUser() != null && phone.equals(um.getCurrentUser().username));
		login.pause().stop().destroy();
		return um.getCurrentUser();
	}

	/** The shown row of list whose TextView textId reads text, or null. */
	static View row(ListView list, int textId, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(textId);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The text of the latest toast (the app's toasts are a custom view). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.tvForToast)).getText().toString();
	}

	/** Opens the result of a user's question with the extras Detail / DetailQuestionActivity pass after an answer, once it is built. */
	static UserResultActivity openUserResult(BackendServer server, String qid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserResultActivity.class).putExtra("qid", qid)
				.putExtra("hasUid", "true").putExtra("uid", server.store().question(qid).uid).putExtra("isFirst", 1)
				.putExtra("is_answerd", "2").putExtra("from", "detail").putExtra("allAnswers", " A、爬山; B、看电影;");
		final UserResultActivity result = Robolectric.buildActivity(UserResultActivity.class, intent).setup().get();
		waitFor(() -> result.findViewById(R.id.answer_result_normal_comment) != null
				|| result.findViewById(R.id.answer_result_normal_next) != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return result;
	}

	/** A finger dragging the list up from its end (next page), after scrolling it to the end. */
	static void pullUp(PullToRefreshListView pull) throws Exception {
		waitFor(() -> !pull.isRefreshing() && pull.getScrollY() == 0);
		ListView list = pull.getRefreshableView();
		for (int i = 0; i < 50; i++) list.scrollListBy(list.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idle();
		float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 15; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
	}
}
