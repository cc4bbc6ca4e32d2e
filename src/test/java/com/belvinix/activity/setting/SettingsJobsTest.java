/*
 * Walks the screens reached from Settings as a logged-in user against a BackendServer:
 * notification preferences, the same-sex filter and economy mode, password and phone changes, the
 * blacklist, feedback, About, logout and the main menu's exit. Each test starts from openSettings
 * or loginToMainTab and follows started intents screen by screen. Results are checked in the app's
 * UserConfig, in the backend store (read while holding its lock) and in the current user of the
 * app's UserManager. Actions that reach the server are awaited with waitFor or awaitToast; local
 * ones are asserted right after the click.
 */
package com.belvinix.activity.setting;

import static com.belvinix.activity.setting.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.StartAnim;
import com.belvinix.activity.login.Login;
import com.belvinix.activity.register.ScrollPicker;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.SocketUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** The screens Settings leads to, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private static final String PHONE = "13800000201";
	private Application app;
	private BackendServer server;
	/**
	 * The backend's own user object; password, phone, matchSex and blacklist are read from it to
	 * see what the server applied.
	 */
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestBackend.start(app);
		me = addUser(server, PHONE, "小明");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
	}

	private UserConfig config() {
		// Fetched on each call so the assertions see the values the screens have just written.
		return AppServices.getInstance(app).getSettingsManager().getUserConfig();
	}

	@Test
	public void notificationPreferencesAreKeptInUserConfig() {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_notifi);
		NotifiSetting notifi = follow(settings, NotifiSetting.class);

		click(notifi, R.id.btn_setting_notifi_control_shack);
		// Vibration is a local setting: the config holds the string "true" right after the click,
		// with no wait.
		assertEquals("true", config().vibrateOn);

		click(notifi, R.id.btn_setting_notifi_timerange);
		ScrollPicker picker = follow(notifi, ScrollPicker.class);
		// Pressing OK without scrolling keeps the picker's starting values, which give
		// 08:00-20:00.
		click(picker, R.id.btn_dialog_ok);
		// Robolectric does not route the picker's result back, so the test passes its result code
		// and intent to notifi itself.
		shadowOf(notifi).receiveResult(shadowOf(notifi).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("08:00-20:00", config().pushTimeRange);
		assertEquals("接收通知时段  08:00-20:00", ((TextView) notifi.findViewById(R.id.btn_setting_notifi_timerange)).getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// at moves the wall clock to 12:00 on a fixed day, inside the chosen range, so exactly one
		// notification is posted.
		at(12);
		SocketUtils.showNotification(app, SocketUtils.JUEDUI100_PUSH_NEW_CHAT_MSG, me.uid, "你好");
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// Cleared so the next assertion sees only what the 21:00 call posts.
		nm.cancelAll();
		at(21); // inside the default 08:00-24:00, outside the chosen range
		SocketUtils.showNotification(app, SocketUtils.JUEDUI100_PUSH_NEW_CHAT_MSG, me.uid, "你好");
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		click(notifi, R.id.btn_setting_notifi_detailinfo);
		NotifiSettingDetail detail = follow(notifi, NotifiSettingDetail.class);
		// notify_answer_zan starts checked; tapping the notify_answer_zan_re row unchecks it and
		// writes "false" to likePushEnabled.
		assertTrue(((CheckBox) detail.findViewById(R.id.notify_answer_zan)).isChecked());
		click(detail, R.id.notify_answer_zan_re);
		assertFalse(((CheckBox) detail.findViewById(R.id.notify_answer_zan)).isChecked());
		assertEquals("false", config().likePushEnabled);
	}

	@Test
	public void sameSexFilterGoesToServerAndEconomyModeStaysLocal() {
		Settings settings = openSettings(PHONE);
		ToggleButton sex = (ToggleButton) settings.findViewById(R.id.btn_setting_control_sex);
		// The filter starts off; turning it on goes to the server, so the test polls until
		// heterosexual is "true" in the config, then checks that the store's matchSex is "1".
		assertFalse(sex.isChecked());
		click(settings, R.id.btn_setting_control_sex);
		waitFor(() -> "true".equals(config().heterosexual));
		synchronized (server.store()) {
			assertEquals("1", me.matchSex);
		}
		assertTrue(sex.isChecked());

		click(settings, R.id.btn_setting_control_flow);
		// Economy mode is only checked in the config, and it is asserted at once without waiting
		// on the server.
		assertEquals("true", config().saveFlow);
		assertTrue(((ToggleButton) settings.findViewById(R.id.btn_setting_control_flow)).isChecked());
	}

	/**
	 * Settings, then PassportSetting, then ChangePassword, each built from the intent the previous
	 * screen started.
	 */
	private ChangePassword openChangePassword() {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_passport);
		PassportSetting passport = follow(settings, PassportSetting.class);
		click(passport, R.id.btn_change_passwd);
		return follow(passport, ChangePassword.class);
	}

	@Test
	public void changesThePassword() {
		ChangePassword screen = openChangePassword();
		type(screen, R.id.current_password, PASSWORD);
		type(screen, R.id.write_password, "newpass9");
		type(screen, R.id.write_repassword, "newpass9");
		// header_btn_right1 submits; success shows a toast, finishes the screen and updates the
		// password both on the server and on the app's current user.
		click(screen, R.id.header_btn_right1);
		awaitToast("密码修改成功");
		assertTrue(screen.isFinishing());
		synchronized (server.store()) {
			assertEquals("newpass9", me.password);
		}
		assertEquals("newpass9", AppServices.getInstance(app).getUserManager().getCurrentUser().password);
	}

	@Test
	public void refusesNewPasswordsThatDifferAndAWrongOldPassword() {
		ChangePassword screen = openChangePassword();
		type(screen, R.id.current_password, PASSWORD);
		type(screen, R.id.write_password, "newpass9");
		type(screen, R.id.write_repassword, "newpass8");
		click(screen, R.id.header_btn_right1);
		// Mismatched new passwords are refused locally, so the toast is read at once instead of
		// awaited.
		assertEquals("两次输入的新密码不一致", lastToast());

		// Only the old password is now wrong and the repeat matches the new one, so the old
		// password is the only fault left; the stored password stays PASSWORD.
		type(screen, R.id.current_password, "wrong1");
		type(screen, R.id.write_repassword, "newpass9");
		click(screen, R.id.header_btn_right1);
		awaitToast("原密码不正确");
		assertFalse(screen.isFinishing());
		synchronized (server.store()) {
			assertEquals(PASSWORD, me.password);
		}
	}

	/**
	 * Settings, PassportSetting, then ChangePassport; asking for a code for the new phone opens
	 * PhoneCheck, and the backend keeps the issued code for lastCode.
	 */
	private PhoneCheck requestPhoneCode(String newPhone) {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_passport);
		PassportSetting passport = follow(settings, PassportSetting.class);
		click(passport, R.id.btn_change_mobile);
		ChangePassport change = follow(passport, ChangePassport.class);
		type(change, R.id.write_phone, newPhone);
		click(change, R.id.btn_get_phonecode);
		return follow(change, PhoneCheck.class);
	}

	@Test
	public void changesThePhoneNumberThenLogsOut() {
		PhoneCheck check = requestPhoneCode("13900000202");
		type(check, R.id.write_code, server.lastCode("13900000202"));
		click(check, R.id.btn_check_phonecode);
		// The success dialog appears only after the server replies; dialogTextOrEmpty turns a
		// missing dialog into an empty string so startsWith can be polled.
		waitFor(() -> dialogTextOrEmpty().startsWith("帐号更新成功"));
		synchronized (server.store()) {
			assertEquals("13900000202", me.phone);
		}
		// Confirming logs the user out: StartAnim is started, the current user is null and the
		// login preference is false.
		confirmDialog();
		assertEquals(StartAnim.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
		assertNull(AppServices.getInstance(app).getUserManager().getCurrentUser());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("login", true));
	}

	@Test
	public void aWrongPhoneCodeIsRefused() {
		PhoneCheck check = requestPhoneCode("13900000203");
		String code = server.lastCode("13900000203");
		// Picks a code that always differs from the issued one: 111111 when the issued code is
		// 000000, otherwise 000000.
		type(check, R.id.write_code, code.equals("000000") ? "111111" : "000000");
		click(check, R.id.btn_check_phonecode);
		awaitToast("验证码不正确");
		// After a refusal the check button stays enabled for another try, and the store keeps the
		// old phone.
		assertTrue(check.findViewById(R.id.btn_check_phonecode).isEnabled());
		synchronized (server.store()) {
			assertEquals(PHONE, me.phone);
		}
	}

	/**
	 * dialogText throws a RuntimeException while no dialog is showing; this returns an empty
	 * string in that case.
	 */
	private static String dialogTextOrEmpty() {
		try {
			return dialogText();
		} catch (RuntimeException e) {
			return "";
		}
	}

	@Test
	public void unblocksAUserFromTheBlacklist() {
		Store.User other = addUser(server, "13800000209", "小红");
		synchronized (server.store()) {
			// The block is placed directly in the store, so the list the app shows must come from
			// the server.
			me.blacklist.add(other.uid);
		}
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_blacklist);
		BlackList black = follow(settings, BlackList.class);
		ListView list = (ListView) black.findViewById(R.id.blacklist_listbox);
		// The blacklist loads asynchronously; the test polls until the adapter holds the one
		// blocked user.
		waitFor(() -> list.getAdapter().getCount() == 1);
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.black_list_username);
		assertEquals("小红", name.getText().toString());

		// Tapping the row opens a confirm dialog; the toast, an empty adapter and an empty
		// blacklist in the store together show the unblock took effect.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		confirmDialog();
		awaitToast("已移出黑名单");
		assertEquals(0, list.getAdapter().getCount());
		synchronized (server.store()) {
			assertTrue(me.blacklist.isEmpty());
		}
	}

	@Test
	public void sendsFeedbackAndRefusesAnEmptyOne() {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_feedback);
		FeedbackMain feedback = follow(settings, FeedbackMain.class);
		click(feedback, R.id.header_btn_right1);
		// Submitting with no text is refused locally, so the toast is read at once.
		assertEquals("请填写反馈内容", lastToast());

		type(feedback, R.id.content, "希望增加夜间模式");
		click(feedback, R.id.header_btn_right1);
		awaitToast("感谢您的反馈");
		synchronized (server.store()) {
			// Exactly one feedback is stored, carrying the typed text and the sender's uid.
			assertEquals(1, server.store().feedbacks.size());
			assertEquals("希望增加夜间模式", server.store().feedbacks.get(0).content);
			assertEquals(me.uid, server.store().feedbacks.get(0).from);
		}
	}

	@Test
	public void aboutShowsTheAppVersion() {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_aboutus);
		AboutUs about = follow(settings, AboutUs.class);
		// The label is the app name, a space and then the version, so only that prefix is checked.
		assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith(app.getString(R.string.app_name) + " "));
	}

	@Test
	public void logoutReturnsToLoginWithTheUserCleared() {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_logout);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(settings.isFinishing());
		assertNull(AppServices.getInstance(app).getUserManager().getCurrentUser());
		// The default of true makes this check fail if the login key is missing rather than set to
		// false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("login", true));
	}

	/** Stands in for the process ending: System.exit throws instead, so the test sees what ran before it. */
	private static final class NoExit extends SecurityManager {
		/**
		 * Allows every other check, so installing this manager changes nothing but exit.
		 */
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		/**
		 * Turns System.exit into a SecurityException carrying the status, which propagates out of
		 * clickMenuItem to the test.
		 */
		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void exitFromTheMainMenuFinishesEveryScreen() {
		MainTab tab = loginToMainTab(PHONE);
		shadowOf(tab).clickMenuItem(R.id.btn_menu_setting);
		Settings settings = follow(tab, Settings.class);
		click(settings, R.id.btn_setting_aboutus);
		AboutUs about = follow(settings, AboutUs.class);

		// The previous manager is restored in finally, so later tests run with it whatever happens
		// here.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			shadowOf(tab).clickMenuItem(R.id.btn_menu_exit);
			// Reached only if exit was never called.
			fail("the app did not end its process");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		// Runs what the exit path left queued on the main looper, then checks that every opened
		// screen is finishing and the user is cleared.
		idle();
		assertTrue(tab.isFinishing());
		assertTrue(settings.isFinishing());
		assertTrue(about.isFinishing());
		assertNull(AppServices.getInstance(app).getUserManager().getCurrentUser());
	}
}
