package com.belvinix.activity.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinix.Poll;
import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.login.Login;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/** Steps shared by the settings and sharing tests: a user logged in through Login, MainTab's menu, waits. */
public final class SettingsFlow {
	public static final String PASSWORD = TestBackend.PASSWORD;

	private SettingsFlow() {
	}

	/** A registered user with a finished profile in the stand-in. */
	public static Store.User addUser(BackendServer server, String phone, String nick) {
		return TestBackend.addUser(server, phone, nick, "1");
	}

	/** Logs in through the Login screen as a user types it and waits until Login starts MainTab; returns that intent. */
	public static Intent login(String phone) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_mobile)).setText(phone);
		((EditText) login.findViewById(R.id.login_passwd)).setText(PASSWORD);
		login.findViewById(R.id.login_submit).performClick();
		return awaitStarted(login, MainTab.class);
	}

	/** Logs in and opens the main screen Login started. */
	public static MainTab loginToMainTab(String phone) {
		Intent main = login(phone);
		MainTab tab = Robolectric.buildActivity(MainTab.class, main).setup().get();
		idle();
		return tab;
	}

	/** Logs in and opens Settings as MainTab's menu item starts it (an intent without extras). */
	public static Settings openSettings(String phone) {
		login(phone);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		idle();
		return settings;
	}

	/** Waits until the activity asks for a start of cls (earlier starts are skipped) and returns the intent. */
	public static Intent awaitStarted(Activity from, Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Opens the screen of class cls that the activity started, as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		T next = Robolectric.buildActivity(cls, awaitStarted(from, cls)).setup().get();
		idle();
		return next;
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Moves the device's wall clock on to this hour of a day (Robolectric's clock only goes forward). */
	public static void at(int hour) {
		android.text.format.Time t = new android.text.format.Time();
		t.set(0, 0, hour, 1, 0, 2020);
		android.os.SystemClock.setCurrentTimeMillis(t.toMillis(false));
	}

	/** Polls, running the main looper, until the condition holds; the app's HTTP worker runs meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		Poll.until(15000, 0, condition);
	}

	/** Lets the app and the stand-in run this long (wall time), for a reply that changes nothing on screen. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** Waits until the app shows a toast (AppUtils's own layout) with this text. */
	public static void awaitToast(String text) {
		waitFor(() -> text.equals(lastToast()));
	}

	/** The text of the last toast the app showed, or null. */
	public static String lastToast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) return null;
		if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
		TextView tv = (TextView) t.getView().findViewById(R.id.tvForToast);
		return tv == null ? null : tv.getText().toString();
	}

	/** The message of the last AppUtils dialog. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.setting_account_bind_text)).getText().toString();
	}

	/** Clicks the confirm button of the last AppUtils dialog. */
	public static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		idle();
	}
}
