package com.belvinix.activity.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belvinix.widget.WheelView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/** Drives the account screens as a user would: follows the activities the app starts, types, clicks, waits. */
public final class Drive {
	private Drive() {
	}

	/** Starts an activity the way the system would for this intent (create, start, resume). */
	public static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Opens the content of a tab of a TabActivity (LoginBind) with the intent the screen gave that tab.
	 * Robolectric's ShadowTabHost records tabs but starts no tab content, so the test starts it.
	 */
	public static Activity tab(android.app.TabActivity host, String tag) {
		android.widget.TabHost tabs = (android.widget.TabHost) host.findViewById(android.R.id.tabhost);
		ShadowTabHost.ShadowTabSpec spec = org.robolectric.shadow.api.Shadow.extract(shadowOf(tabs).getSpecByTag(tag));
		return open(spec.getContentAsIntent());
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the app starts an activity of this class and returns its intent (earlier starts are skipped). */
	public static Intent awaitStart(Class<?> cls) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			for (Intent i = nextStarted(); i != null; i = nextStarted()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the app's start of cls and opens it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> cls) {
		return (T) open(awaitStart(cls));
	}

	/** Runs the main looper (and its clock, 50 ms a step) while the app's HTTP worker answers, for up to about 30 s. */
	public static void waitUntil(BooleanSupplier done) {
		for (int step = 0; step < 1500; step++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}

	/** Lets the main looper's clock run this long. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits until a toast with this text is shown. */
	public static void awaitToast(String text) {
		waitUntil(() -> text.equals(lastToast()));
	}

	/** The text of the latest toast: the app's own toast layout (AppUtils.showToast) or a plain one. */
	public static String lastToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t == null) return null;
		if (t.getView() != null) {
			android.widget.TextView tv = (android.widget.TextView) t.getView().findViewById(com.belvinix.R.id.tvForToast);
			if (tv != null) return tv.getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		assertNotNull(e);
		e.setText(text);
	}

	/** Clicks a view the user can click (shown and enabled). */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		assertTrue("view is disabled", v.isEnabled());
		assertTrue("view is hidden", v.isShown());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the app's list dialog (AppUtils.showListDialog) that is showing. */
	public static void chooseListItem(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ListView list = (ListView) d.findViewById(com.belvinix.R.id.listview_box);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button that opens the ScrollPicker for a result, turns its wheels (wheel id, item index ...),
	 * presses OK and hands the picker's result back to the screen.
	 */
	public static void pick(Activity screen, int buttonId, int... wheelItems) {
		click(screen, buttonId);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		Activity picker = open(request.intent);
		for (int i = 0; i < wheelItems.length; i += 2) {
			((WheelView) picker.findViewById(wheelItems[i])).setCurrentItem(wheelItems[i + 1]);
		}
		click(picker, com.belvinix.R.id.btn_dialog_ok);
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Logs in through the Login screen (ticking "remember password" when asked) and waits for the main screen. */
	public static Login logIn(String phone, String password, boolean remember) {
		Login login = (Login) open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		type(login, com.belvinix.R.id.login_mobile, phone);
		type(login, com.belvinix.R.id.login_passwd, password);
		if (remember) click(login, com.belvinix.R.id.btn_login_rempasswd);
		click(login, com.belvinix.R.id.login_submit);
		awaitStart(com.belvinix.activity.MainTab.class);
		return login;
	}

	/**
	 * Fills register.Profile as a user: nickname (and password when given), sex 男 from the list dialog, birthday
	 * 1992-04-10, city (second province, first city) and the third income on the ScrollPicker wheels.
	 */
	public static void fillProfile(Activity profile, String nick, String password) {
		type(profile, com.belvinix.R.id.nickname, nick);
		if (password != null) type(profile, com.belvinix.R.id.password, password);
		click(profile, com.belvinix.R.id.btn_sex);
		chooseListItem(1);
		int year1992 = 1992 - (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 99);
		pick(profile, com.belvinix.R.id.btn_birth, com.belvinix.R.id.year, year1992, com.belvinix.R.id.month, 3,
				com.belvinix.R.id.day, 9);
		pick(profile, com.belvinix.R.id.btn_city, com.belvinix.R.id.province, 1, com.belvinix.R.id.city, 0);
		pick(profile, com.belvinix.R.id.btn_income, com.belvinix.R.id.income, 2);
	}

	/** Binds a platform account (type "1" QQ, "2" Sina Weibo, "3" Renren) to a user on the stand-in. */
	public static void bind(BackendServer server, Store.User u, String type, String openid) {
		synchronized (server.store()) {
			Store.OpenId o = new Store.OpenId();
			o.type = type;
			o.openid = openid;
			o.token = o.refresh = "old-token";
			o.expiresAt = System.currentTimeMillis() / 1000 + 3600;
			u.openids.put(type, o);
		}
	}

	/** A registered account on the stand-in with a complete (gid 1) or incomplete (gid 0) profile. */
	public static Store.User account(BackendServer server, String phone, String password, String gid) {
		synchronized (server.store()) {
			Store.User u = server.store().newUser(phone);
			u.password = password;
			u.nick = "小明";
			u.sex = "1";
			u.birthday = "1990-05-06";
			u.gid = gid;
			return u;
		}
	}
}
