/*
 * Exercises the account screens end to end against a local backend. Each test seeds accounts in
 * the BackendServer's store and drives Login, LoginBind and GetPassword through Drive as a user
 * would. It then checks the app side (UserManager's current user, started intents, toasts,
 * finishing screens) and the server side (sessions, bound open ids, passwords).
 * Platform.nextAuthorize, nextAuthorizeFails and nextAuthorizeCancels script the result of the
 * next third-party sign-in, so they must be called before the matching button is clicked.
 */
package com.belvinix.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.StartV3Activity;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

/** Log in by phone and password, by QQ / Sina Weibo / Renren, bind in LoginBind, reset the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Every seeded account uses this number; tests that need an unregistered phone use another
	 * literal.
	 */
	private static final String PHONE = "13912345678";
	private Context context;
	private BackendServer server;
	/**
	 * Read after each flow to see who, if anyone, the app now holds as logged in.
	 */
	private UserManager users;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Each test gets its own server from TestBackend.start and seeds its own users.
		server = TestBackend.start(context);
		users = AppServices.getInstance(context).getUserManager();
		// Clears any sign-in result a previous test scripted but never used, so a click here
		// cannot consume it.
		Platform.reset();
	}

	@After
	public void tearDown() {
		// Reset before stopping the server so scripted sign-ins do not leak into the next test,
		// even when this one failed midway.
		Platform.reset();
		TestBackend.stop(context, server);
	}

	/** The start page as Splash opens it, with a question link to carry on. */
	private static Activity startPage(String linkQid) {
		// The extras match how Splash opens the start page; the linkQid given here must reappear
		// in MainTab's intent, which shows the link survives the trip through Login.
		return Drive.open(new Intent(RuntimeEnvironment.getApplication(), StartV3Activity.class)
				.putExtra("showdali", "show").putExtra("from", "login").putExtra("linkQid", linkQid));
	}

	@Test
	public void phoneLoginFromTheStartPageRemembersThePasswordAndOpensMainTab() {
		// Per Drive.account, gid "1" marks a complete profile; the test expects Login to go
		// straight to MainTab.
		Store.User account = Drive.account(server, PHONE, "abc123", "1");
		Activity start = startPage("77");
		Drive.click(start, R.id.start3_login);
		// follow waits for the start page's request to start Login and opens Login itself, because
		// Robolectric only records started activities.
		Login login = Drive.follow(Login.class);
		Drive.type(login, R.id.login_mobile, PHONE);
		Drive.type(login, R.id.login_passwd, "abc123");
		Drive.click(login, R.id.btn_login_rempasswd);
		Drive.click(login, R.id.login_submit);

		Intent main = Drive.awaitStart(MainTab.class);
		assertEquals("userLogin", main.getStringExtra("type"));
		assertEquals("77", main.getStringExtra("linkQid"));
		// Both the Login screen and the start page must be finishing, so Back from MainTab returns
		// to neither.
		assertTrue(login.isFinishing());
		assertTrue(start.isFinishing());
		UserInfo me = users.getCurrentUser();
		assertEquals(account.uid, me.uid);
		assertEquals(PHONE, me.username);
		assertEquals("小明", me.nick);
		// A session on the server for this uid shows the login reached the backend, not only the
		// app's local user record.
		assertNotNull(server.store().sessionOf(account.uid));

		// remembered: the next Login screen is filled in, checked, and logs in by itself
		Login again = (Login) Drive.open(new Intent(context, Login.class));
		assertEquals(PHONE, ((EditText) again.findViewById(R.id.login_mobile)).getText().toString());
		assertEquals("abc123", ((EditText) again.findViewById(R.id.login_passwd)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.btn_login_rempasswd)).isChecked());
		Drive.awaitStart(MainTab.class);
	}

	@Test
	public void anAccountWithNoBirthdayOnTheServerStillLogsIn() {
		Store.User account = Drive.account(server, PHONE, "abc123", "1");
		synchronized (server.store()) {
			// With the birthday blanked on the server, the login must still reach MainTab with
			// this account's uid.
			account.birthday = "";
		}
		Login login = (Login) Drive.open(new Intent(context, Login.class));
		Drive.type(login, R.id.login_mobile, PHONE);
		Drive.type(login, R.id.login_passwd, "abc123");
		Drive.click(login, R.id.login_submit);

		Drive.awaitStart(MainTab.class);
		assertEquals(account.uid, users.getCurrentUser().uid);
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorAndLogsNobodyIn() {
		Drive.account(server, PHONE, "abc123", "1");
		Login login = (Login) Drive.open(new Intent(context, Login.class));
		Drive.type(login, R.id.login_mobile, PHONE);
		Drive.type(login, R.id.login_passwd, "abc999");
		Drive.click(login, R.id.login_submit);

		// awaitToast keeps running the looper because the error toast appears only after the
		// server's reply.
		Drive.awaitToast(context.getString(R.string.warm_login_error));
		assertNull(users.getCurrentUser());
		assertFalse(login.isFinishing());
		// Null here means the app asked to start no activity at all.
		assertNull(Drive.nextStarted());
	}

	@Test
	public void loginButtonWaitsForBothFieldsAndPasswordMayHoldOnlyLettersAndDigits() {
		Login login = (Login) Drive.open(new Intent(context, Login.class));
		Drive.type(login, R.id.login_mobile, PHONE);
		// With only the phone typed, the button is disabled; it is still disabled after the
		// five-character password "abc12".
		assertFalse(login.findViewById(R.id.login_submit).isEnabled());
		Drive.type(login, R.id.login_passwd, "abc12");
		assertFalse(login.findViewById(R.id.login_submit).isEnabled());

		// This seven-character password enables the button, because Drive.click asserts the button
		// is enabled, but the space and # are refused on submit. The toast is read right after the
		// click, with no wait, because no server round trip is involved.
		Drive.type(login, R.id.login_passwd, "abc 12#");
		Drive.click(login, R.id.login_submit);
		assertEquals("输入密码有误，请重新输入", Drive.lastToast());
	}

	@Test
	public void qqSinaWeiboAndRenrenLoginsOfBoundAccountsOpenMainTab() {
		Store.User account = Drive.account(server, PHONE, "abc123", "1");
		// Each row holds the ShareSDK platform name, the store's key for that platform's binding
		// and the open id; row i goes with buttons[i].
		String[][] platforms = {{QZone.NAME, "1", "qq-open-1"}, {SinaWeibo.NAME, "2", "sina-open-1"}, {Renren.NAME, "3", "rr-open-1"}};
		int[] buttons = {R.id.login_btn_qqpf, R.id.login_btn_sinapf, R.id.login_btn_renrenpf};
		for (int i = 0; i < 3; i++) {
			Drive.bind(server, account, platforms[i][1], platforms[i][2]);
			// The scripted sign-in returns the bound open id with a fresh token; the token
			// assertion below shows the app sent that token, replacing the one Drive.bind stored.
			Platform.nextAuthorize(platforms[i][0], platforms[i][2], "token-" + i, 7200);
			Login login = (Login) Drive.open(new Intent(context, Login.class));
			Drive.click(login, buttons[i]);

			Drive.awaitStart(MainTab.class);
			assertEquals(account.uid, users.getCurrentUser().uid);
			assertEquals("token-" + i, account.openids.get(platforms[i][1]).token);
			// Logs out between rounds, so the current-user check of the next round cannot pass on
			// the previous round's login.
			users.setCurrentUser((String) null);
		}
	}

	@Test
	public void unboundQqLoginIsBoundToAnExistingAccountOnLoginBindsLoginTab() {
		Store.User account = Drive.account(server, PHONE, "abc123", "1");
		// No account has this open id bound, so the app sends the user to LoginBind instead of
		// MainTab.
		Platform.nextAuthorize(QZone.NAME, "qq-new-9", "qq-token", 7200);
		Drive.click(Drive.open(new Intent(context, Login.class)), R.id.login_btn_qqpf);

		LoginBind bind = Drive.follow(LoginBind.class);
		assertEquals(1, bind.getIntent().getIntExtra("pf", 0));
		assertEquals("qq-new-9", bind.getIntent().getStringExtra("openid"));
		// The "loginPage" tab binds the open id to an existing account; Drive.tab starts its
		// content because the shadow tab host does not.
		Activity have = Drive.tab(bind, "loginPage");
		Drive.type(have, R.id.login_mobile, PHONE);
		Drive.type(have, R.id.login_passwd, "abc123");
		Drive.click(have, R.id.login_submit);

		Drive.awaitStart(MainTab.class);
		assertEquals(account.uid, users.getCurrentUser().uid);
		assertEquals("qq-new-9", account.openids.get("1").openid);
		assertEquals("qq-token", account.openids.get("1").token);
		// The open id must also reach the app's own open-user records, not only the server.
		assertEquals("qq-new-9", AppServices.getInstance(context).getOpenUserManager().getUser(account.uid).qqOpenid);
	}

	@Test
	public void thirdPartyAuthorizationThatFailsOrIsCancelledStaysOnLogin() {
		Login login = (Login) Drive.open(new Intent(context, Login.class));
		// Each outcome is queued right before its click. idleFor(2000) then lets delayed callbacks
		// run, so the checks below show that neither outcome started a screen or logged anyone in.
		Platform.nextAuthorizeFails(SinaWeibo.NAME);
		Drive.click(login, R.id.login_btn_sinapf);
		Platform.nextAuthorizeCancels(Renren.NAME);
		Drive.click(login, R.id.login_btn_renrenpf);
		Drive.idleFor(2000);

		assertNull(Drive.nextStarted());
		assertNull(users.getCurrentUser());
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgottenPasswordIsResetBySmsCodeAndTheNewPasswordLogsIn() {
		Store.User account = Drive.account(server, PHONE, "abc123", "1");
		Drive.click(Drive.open(new Intent(context, Login.class)), R.id.btn_login_getpasswd);
		GetPassword reset = Drive.follow(GetPassword.class);
		Drive.type(reset, R.id.login_gp_mobile, PHONE);
		Drive.click(reset, R.id.login_gp_submit);
		Drive.waitUntil(() -> reset.findViewById(R.id.write_code_box).isShown());
		// The code box is shown only after the server replies, and by then lastCode holds the SMS
		// code it issued for this phone.
		Drive.type(reset, R.id.login_gp_code, server.lastCode(PHONE));
		Drive.click(reset, R.id.login_gp_submitcode);

		Login login = Drive.follow(Login.class);
		assertTrue(reset.isFinishing());
		// Once the code is accepted, the latest code sent to the phone equals the account's stored
		// password, so the reset texts the new password the same way.
		String newPassword = server.lastCode(PHONE);
		assertEquals(account.password, newPassword);
		Drive.type(login, R.id.login_mobile, PHONE);
		Drive.type(login, R.id.login_passwd, newPassword);
		Drive.click(login, R.id.login_submit);
		Drive.awaitStart(MainTab.class);
		assertEquals(account.uid, users.getCurrentUser().uid);
	}

	@Test
	public void passwordResetRefusesAnUnregisteredPhoneAndAWrongCode() {
		Drive.account(server, PHONE, "abc123", "1");
		GetPassword reset = (GetPassword) Drive.open(new Intent(context, GetPassword.class));
		Drive.type(reset, R.id.login_gp_mobile, "13000000000");
		Drive.click(reset, R.id.login_gp_submit);
		Drive.awaitToast("手机号没有注册");

		Drive.type(reset, R.id.login_gp_mobile, PHONE);
		Drive.click(reset, R.id.login_gp_submit);
		Drive.waitUntil(() -> reset.findViewById(R.id.write_code_box).isShown());
		String code = server.lastCode(PHONE);
		// Any code that differs from the real one will do: a real code starting with "1" gets
		// "22222", any other gets "11111". For example, "13579" leads to "22222".
		Drive.type(reset, R.id.login_gp_code, code.startsWith("1") ? "22222" : "11111");
		Drive.click(reset, R.id.login_gp_submitcode);
		Drive.awaitToast("验证码输入错误");
		// After the wrong code the password is unchanged and the reset screen stays open.
		assertEquals("abc123", server.store().userByPhone(PHONE).password);
		assertFalse(reset.isFinishing());
	}
}
