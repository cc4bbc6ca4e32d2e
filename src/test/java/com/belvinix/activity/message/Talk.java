package com.belvinix.activity.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinix.Poll;
import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.login.Login;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/** Shared steps of the chat and message-list tests: users, logging in, the other user's requests, waits. */
public final class Talk {
	public static final String PASSWORD = TestBackend.PASSWORD;

	private Talk() {
	}

	/** A registered user with a finished profile; sex "1" man, "0" woman. */
	public static Store.User user(BackendServer server, String phone, String nick, String sex) {
		return TestBackend.addUser(server, phone, nick, sex);
	}

	/** Logs in through the Login screen as a user types it, and waits until it starts MainTab. */
	public static Intent login(String phone) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_mobile)).setText(phone);
		((EditText) login.findViewById(R.id.login_passwd)).setText(PASSWORD);
		login.findViewById(R.id.login_submit).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(login).getNextStartedActivity();
			if (i != null && MainTab.class.getName().equals(i.getComponent().getClassName())) next[0] = i;
			return next[0] != null;
		});
		return next[0];
	}

	/** The other user's request to the stand-in, sent with that user's own session cookie; returns the reply. */
	public static String as(BackendServer server, Store.User who, String query) throws Exception {
		String sid;
		synchronized (server.store()) {
			Store.Session s = server.store().sessionOf(who.uid);
			sid = s != null ? s.sid : server.store().newSession(who).sid;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "cmiajax/?" + query).openConnection();
		c.setRequestProperty("Cookie", "PHPSESSID=" + sid);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** The other user sends a chat message to uid as the app does (chat/send_chat_msg). */
	public static void sendChat(BackendServer server, Store.User from, String toUid, String text) throws Exception {
		String form = "{\"nick\":\"" + from.nick + "\",\"touid\":\"" + toUid + "\",\"content\":\"" + text + "\"}";
		as(server, from, "mod=chat&func=send_chat_msg&form=" + java.net.URLEncoder.encode(form, "UTF-8"));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		idle();
		return c;
	}

	/** The next activity the screen started, checked to be of this class. */
	public static Intent started(Activity from, Class<?> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
		return next;
	}

	/** The texts of the chat rows shown, top first. */
	public static List<String> rows(ChatMain chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chat_message_showbox)).getRefreshableView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof com.belvinix.service.chat.ChatItem) texts.add(((com.belvinix.service.chat.ChatItem) item).getContent());
		}
		return texts;
	}

	/** The row view of the i-th chat message shown (adapter positions past the list's own header rows). */
	public static android.view.View row(ChatMain chat, int i) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chat_message_showbox)).getRefreshableView();
		int seen = -1;
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (list.getAdapter().getItem(p) instanceof com.belvinix.service.chat.ChatItem && ++seen == i)
				return list.getAdapter().getView(p, null, list);
		}
		throw new AssertionError("no row " + i);
	}

	/** Long-presses the text of the i-th chat message and picks an item of the menu it opens (删除, 复制, 举报). */
	public static void longPressAndChoose(ChatMain chat, int i, int item) {
		android.view.View r = row(chat, i);
		android.view.View text = r.findViewById(R.id.chat_sender).getVisibility() == android.view.View.VISIBLE
				? r.findViewById(R.id.chat_text_sender) : r.findViewById(R.id.chat_text_recever);
		text.performLongClick();
		idle();
		chooseListItem(item);
	}

	/** Lets the main looper's clock run this long. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls, running the main looper and its clock, until the condition holds; the app's worker threads run meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		Poll.until(15000, 20, condition);
	}

	/** Runs the main looper for a second of real time, so that the replies to a screen's opening requests are in. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the stand-in's state, read under its lock, satisfies the condition. */
	public static void waitForServer(BackendServer server, BooleanSupplier condition) {
		waitFor(() -> {
			synchronized (server.store()) {
				return condition.getAsBoolean();
			}
		});
	}

	/** The text of the app's last toast (AppUtils.showToast), or null. */
	public static String lastToast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null || t.getView() == null) return null;
		TextView tv = (TextView) t.getView().findViewById(R.id.tvForToast);
		return tv == null ? null : tv.getText().toString();
	}

	/** Clicks a row of the last AppUtils list dialog. */
	public static void chooseListItem(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.listview_box);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
