package com.belvinix.activity.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinix.Poll;
import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.login.Login;
import com.belvinix.activity.question.ClipActivity;
import com.belvinix.activity.question.ClipPhoto;
import com.belvinix.service.AppServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/** Shared steps of the profile-editing tests: a user logged in through Login, the own profile tab, waits. */
final class ProfileJobs {
	static final String PHONE = "13800000001";
	static final String PASSWORD = TestBackend.PASSWORD;

	/** The intent startNext last started. */
	static Intent lastStarted;

	private ProfileJobs() {
	}

	/** A registered user in the stand-in, with a finished profile. */
	static Store.User addUser(BackendServer server, String phone, String nick) {
		return TestBackend.addUser(server, phone, nick, "1");
	}

	/** Logs in through the Login screen as a user types it, and waits until MainTab is started. */
	static void login(String phone) {
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		Login login = c.get();
		((EditText) login.findViewById(R.id.login_mobile)).setText(phone);
		((EditText) login.findViewById(R.id.login_passwd)).setText(PASSWORD);
		login.findViewById(R.id.login_submit).performClick();
		waitFor(() -> {
			Intent next = shadowOf(login).peekNextStartedActivity();
			return next != null && MainTab.class.getName().equals(next.getComponent().getClassName());
		});
		shadowOf(login).getNextStartedActivity();
	}

	/** MainTab opened on its fifth tab, the own profile, after its first user-info reply. */
	/** The MainTab openOwnProfileTab started, to pause and resume it around a screen opened on top. */
	static ActivityController<MainTab> mainTab;

	static MainTab openOwnProfileTab() {
		mainTab = Robolectric.buildActivity(MainTab.class, new Intent().putExtra("which", 4)).setup();
		MainTab tab = mainTab.get();
		idle();
		ShowProfileNewActivity profile = profile(tab);
		waitFor(() -> text(profile, R.id.profile_showprofile_signalture).length() > 0);
		return tab;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Back on MainTab after a screen on top of it closed: it is resumed, and so is its tab. */
	static void backOnMainTab() {
		mainTab.pause().resume();
		idle();
	}

	static ShowProfileNewActivity profile(MainTab tab) {
		return (ShowProfileNewActivity) tab.getLocalActivityManager().getActivity("MyProfile");
	}

	/** Starts the activity the last startActivity(ForResult) asked for. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		Intent next = lastStarted = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		idle();
		return c;
	}

	/** Hands the result a finished screen set back to the activity that asked for it. */
	static void deliverResult(Activity receiver, Intent request, Activity finished) {
		shadowOf(receiver).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/**
	 * Hands a result to the own-profile tab the way the platform does for an embedded activity:
	 * MainTab.dispatchActivityResult with the tab's id, which ActivityGroup routes to the child.
	 * (Robolectric's receiveResult calls Activity's own method and never reaches the child.)
	 */
	static void deliverToProfileTab(MainTab tab, int requestCode, int resultCode, Intent data) {
		try {
			java.lang.reflect.Method m = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class,
					int.class, Intent.class, Class.forName("android.app.ComponentCaller"), String.class);
			m.setAccessible(true);
			m.invoke(tab, "MyProfile", requestCode, resultCode, data, null, "test");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Delivers the result a finished screen set to the own-profile tab. */
	static void deliverToProfileTab(MainTab tab, int requestCode, Activity finished) {
		assertTrue("the screen finished", finished.isFinishing());
		deliverToProfileTab(tab, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** A square picture file, as the camera or gallery would leave it. */
	static File writePicture(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 40, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Runs the ClipPhoto the host just started for a result: it opens ClipActivity, where the user
	 * taps "use it"; ClipPhoto then finishes with the clipped file. Returns the finished ClipPhoto
	 * and the intent the host started it with.
	 */
	static ClipPhoto clip(Activity host) {
		ActivityController<ClipPhoto> clipPhoto = startNext(host, ClipPhoto.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent clipIntent = shadowOf(clipPhoto.get()).getNextStartedActivityForResult().intent;
		ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, clipIntent).setup().get();
		clip.findViewById(R.id.btn_useit).performClick();
		shadowOf(clipPhoto.get()).receiveResult(clipIntent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		idle();
		return clipPhoto.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls (running the main looper) until the condition holds; the app's HTTP worker runs meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		Poll.until(20000, 0, condition);
	}

	/** Waits until the stand-in's state (read under its lock) satisfies the condition. */
	static void waitForServer(BackendServer server, BooleanSupplier condition) {
		waitFor(() -> {
			synchronized (server.store()) {
				return condition.getAsBoolean();
			}
		});
	}

	/** The text of the app's last custom toast (AppUtils.showToast), or null. */
	static String lastToast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null || t.getView() == null) return null;
		TextView tv = (TextView) t.getView().findViewById(R.id.tvForToast);
		return tv == null ? null : tv.getText().toString();
	}

	/** Clicks a row of the last AppUtils list dialog. */
	static void clickListDialogItem(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.listview_box);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Clicks the confirm button of the last AppUtils confirm dialog. */
	static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		idle();
	}

	static String dialogText() {
		View v = ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_text);
		return ((TextView) v).getText().toString();
	}

	static AppServices services(Activity a) {
		return AppServices.getInstance(a.getApplicationContext());
	}
}
