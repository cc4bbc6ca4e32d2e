/*
 * Walks the registration and login screens end to end with Robolectric against a local backend,
 * using Drive to open screens, click, type, follow started activities and wait. The SIM state and
 * number set on the TelephonyManager shadow choose the path. A SIM number fills Profile directly,
 * and a SIM with no number makes Register send an SMS uplink, then hand over to HandGetPhone if
 * the backend never hears of it. With no SIM, registration is refused. Successful paths end in
 * submitProfile, which checks the new account in the store and the app's current and auto-login
 * user.
 */
package com.belvinix.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.Enter;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.Splash;
import com.belvinix.activity.StartV3Activity;
import com.belvinix.activity.login.Drive;
import com.belvinix.activity.login.Login;
import com.belvinix.activity.login.LoginBind;
import com.belvinix.activity.profile.UpdateProfileActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;

/** Register by phone (SIM number, SMS uplink, typed number + SMS code), with a Sina login, and complete a profile (on Profile or, from Splash, on UpdateProfileActivity). */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
	/**
	 * The number that both the SIM and the typed-phone paths register; most tests expect the
	 * account under it.
	 */
	private static final String PHONE = "13612345678";
	private Application app;
	private BackendServer server;
	/**
	 * The app's user manager, read after submitting to check who is logged in.
	 */
	private UserManager users;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestBackend.start(app);
		users = AppServices.getInstance(app).getUserManager();
		// Both permissions are granted up front, so Register can read the SIM number and send the
		// SMS uplink.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
		// Reset before and after each test, so that an authorization queued with nextAuthorize in
		// one test cannot reach another.
		Platform.reset();
	}

	@After
	public void tearDown() {
		Platform.reset();
		TestBackend.stop(app, server);
	}

	/** A phone with a SIM; line1 is the number the SIM reports, or null when it reports none. */
	private void sim(String line1) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		// A ready SIM with a null line1 is the case of a SIM that reports no number, distinct from
		// noSim's absent SIM.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number(line1);
	}

	private void noSim() {
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Submits a filled-in Profile and waits for the main screen; returns the new account on the stand-in. */
	private Store.User submitProfile(Activity profile, String phone) {
		// Profile must finish and MainTab start before the store is read; the new uid must then be
		// both the current user and the auto-login id.
		Drive.click(profile, R.id.header_btn_right2);
		Drive.awaitStart(MainTab.class);
		assertTrue(profile.isFinishing());
		Store.User u = server.store().userByPhone(phone);
		assertNotNull(u);
		assertEquals(u.uid, users.getCurrentUser().uid);
		assertEquals(u.uid, users.getAutoLoginId());
		return u;
	}

	@Test
	public void registerWithTheSimNumberFromTheStartPageThroughProfileToMainTab() {
		sim(PHONE);
		Drive.click(Drive.open(new Intent(app, StartV3Activity.class)), R.id.start3_register);
		Register register = Drive.follow(Register.class);
		// The provision link opens Provision without leaving Register, so the next click still
		// comes from Register.
		Drive.click(register, R.id.to_read_provision);
		assertNotNull(Drive.follow(Provision.class));
		Drive.click(register, R.id.btn_next);

		Profile profile = Drive.follow(Profile.class);
		// The SIM number is prefilled and locked.
		assertEquals(PHONE, text(profile, R.id.mobile_number));
		assertFalse(profile.findViewById(R.id.mobile_number).isEnabled());
		Drive.fillProfile(profile, "小红", "pass1234");
		// These are the choices fillProfile makes, as the buttons show them.
		assertEquals("1992-4-10", text(profile, R.id.btn_birth));
		assertEquals("天津和平区", text(profile, R.id.btn_city));
		assertEquals("3000-5000元", text(profile, R.id.btn_income));

		Store.User u = submitProfile(profile, PHONE);
		assertEquals("小红", u.nick);
		assertEquals("pass1234", u.password);
		assertEquals("1", u.sex);
		// Saved forms differ from the shown ones: the birthday is zero-padded (1992-4-10 becomes
		// 1992-04-10), and the income and district are stored as the codes 3 and 201.
		assertEquals("1992-04-10", u.birthday);
		assertEquals("3", u.salary);
		assertEquals("201", u.sublocation);
		// The uniqueId that Profile received is stored on the account as phoneUnique.
		assertEquals(profile.getIntent().getStringExtra("uniqueId"), u.phoneUnique);
	}

	@Test
	public void withoutASimNumberTheSmsUplinkFindsThePhone() {
		sim(null);
		Register register = (Register) Drive.open(new Intent(app, Register.class));
		// The tap must return in under a second, so waiting for the uplink does not hold the main
		// thread.
		long tapped = System.currentTimeMillis();
		Drive.click(register, R.id.btn_next);
		assertTrue("the tap held the screen", System.currentTimeMillis() - tapped < 1000);

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10690000000000", sms.getDestinationAddress());
		// Tells the backend that PHONE sent the captured text; only after that does Profile open
		// with PHONE as its mobile extra.
		server.smsReceived(PHONE, sms.getText());
		Profile profile = Drive.follow(Profile.class);
		assertEquals(PHONE, profile.getIntent().getStringExtra("mobile"));
		assertEquals(PHONE, text(profile, R.id.mobile_number));
	}

	@Test
	public void registerRefusesWithoutAgreementOrSim() {
		noSim();
		Register register = (Register) Drive.open(new Intent(app, Register.class));
		// Without a SIM, the next button only shows the insert-SIM toast.
		Drive.click(register, R.id.btn_next);
		assertEquals(app.getString(R.string.please_insert_simcard), Drive.lastToast());

		sim(PHONE);
		((CheckBox) register.findViewById(R.id.agree_btn)).setChecked(false);
		// With a SIM but the agreement unchecked, the agreement toast appears, and even after a
		// second's idle nothing is started.
		Drive.click(register, R.id.btn_next);
		assertEquals(app.getString(R.string.please_agree_provision), Drive.lastToast());
		Drive.idleFor(1000);
		assertNull(Drive.nextStarted());
	}

	@Test
	public void whenNoNumberArrivesTheTypedPhoneAndItsSmsCodeRegister() {
		sim(null);
		Register register = (Register) Drive.open(new Intent(app, Register.class));
		// This is the same SIM setup as the uplink test, but the backend is never told of an SMS,
		// so Register finishes and HandGetPhone takes over.
		Drive.click(register, R.id.btn_next);

		HandGetPhone hand = Drive.follow(HandGetPhone.class);
		assertTrue(register.isFinishing());
		Drive.type(hand, R.id.login_gp_mobile, PHONE);
		Drive.click(hand, R.id.login_gp_submit);
		// The code box shows only after the backend accepts the number; lastCode reads the code it
		// issued.
		Drive.waitUntil(() -> hand.findViewById(R.id.write_code_box).isShown());
		Drive.type(hand, R.id.login_gp_code, server.lastCode(PHONE));
		Drive.click(hand, R.id.login_gp_submitcode);

		Profile profile = Drive.follow(Profile.class);
		assertEquals(PHONE, text(profile, R.id.mobile_number));
		// HandGetPhone passes its uniqueId on to Profile unchanged.
		assertEquals(hand.getIntent().getStringExtra("uniqueId"), profile.getIntent().getStringExtra("uniqueId"));
		Drive.fillProfile(profile, "小刚", "pass1234");
		assertEquals("小刚", submitProfile(profile, PHONE).nick);
	}

	@Test
	public void typedPhoneRefusesABadNumberARegisteredNumberAndAWrongCode() {
		Drive.account(server, "13700000000", "abc123", "1");
		HandGetPhone hand = (HandGetPhone) Drive.open(new Intent(app, HandGetPhone.class).putExtra("uniqueId", "u1"));
		Drive.type(hand, R.id.login_gp_mobile, "1361234");
		// A seven-digit number is refused at once, so lastToast is read without waiting.
		Drive.click(hand, R.id.login_gp_submit);
		assertEquals("请填写正确的手机号", Drive.lastToast());

		Drive.type(hand, R.id.login_gp_mobile, "13700000000");
		Drive.click(hand, R.id.login_gp_submit);
		// The backend refuses an already registered number, so this toast has to be awaited.
		Drive.awaitToast("手机号已经注册，请更换手机号");

		Drive.type(hand, R.id.login_gp_mobile, PHONE);
		Drive.click(hand, R.id.login_gp_submit);
		Drive.waitUntil(() -> hand.findViewById(R.id.write_code_box).isShown());
		String code = server.lastCode(PHONE);
		// Picks a code whose first digit differs from the issued one, so it is wrong whatever was
		// issued.
		Drive.type(hand, R.id.login_gp_code, code.startsWith("1") ? "222222" : "111111");
		Drive.click(hand, R.id.login_gp_submitcode);
		Drive.awaitToast("请输入正确的验证码");
		// A wrong code keeps HandGetPhone open and starts nothing.
		assertFalse(hand.isFinishing());
		assertNull(Drive.nextStarted());
	}

	@Test
	public void profileNamesTheFirstMissingField() {
		sim(PHONE);
		Profile profile = (Profile) Drive.open(new Intent(app, Profile.class).putExtra("mobile", PHONE).putExtra("regType", "0"));
		// Each submit names only the first missing field, in the order nickname, password, gender,
		// and no account is created.
		Drive.click(profile, R.id.header_btn_right2);
		assertEquals("请输入昵称", Drive.lastToast());
		Drive.type(profile, R.id.nickname, "小红");
		Drive.click(profile, R.id.header_btn_right2);
		assertEquals("请输入密码", Drive.lastToast());
		Drive.type(profile, R.id.password, "pass1234");
		Drive.click(profile, R.id.header_btn_right2);
		assertEquals("请选择性别", Drive.lastToast());
		assertNull(server.store().userByPhone(PHONE));
	}

	@Test
	public void unboundSinaWeiboLoginRegistersANewAccountOnLoginBindsRegisterTab() {
		sim(PHONE);
		// Queues the authorization that the Sina button will receive, with openid sina-42 and
		// token sina-token.
		Platform.nextAuthorize(SinaWeibo.NAME, "sina-42", "sina-token", 7200);
		Drive.click(Drive.open(new Intent(app, Login.class)), R.id.login_btn_sinapf);
		LoginBind bind = Drive.follow(LoginBind.class);
		// LoginBind holds a tab named regPage whose activity carries Register's next button.
		Activity register = Drive.tab(bind, "regPage");
		Drive.click(register, R.id.btn_next);

		Profile profile = Drive.follow(Profile.class);
		// Coming from LoginBind, Profile gets from=regBind and hides the password box, so
		// fillProfile is given no password.
		assertEquals("regBind", profile.getIntent().getStringExtra("from"));
		assertFalse(profile.findViewById(R.id.password_box).isShown());
		Drive.fillProfile(profile, "微博君", null);
		Store.User u = submitProfile(profile, PHONE);
		// The Sina openid and token are stored on the account under key 2, and the app's open-user
		// record keeps the openid.
		assertEquals("sina-42", u.openids.get("2").openid);
		assertEquals("sina-token", u.openids.get("2").token);
		assertEquals("sina-42", AppServices.getInstance(app).getOpenUserManager().getUser(u.uid).sinaOpenid);
	}

	@Test
	public void loginWithAnIncompleteProfileCompletesItOnProfileAndOpensMainTab() {
		// The test expects login with this gid 0 account and its emptied nick to continue to
		// Profile rather than MainTab.
		Store.User account = Drive.account(server, PHONE, "abc123", "0");
		account.nick = "";
		Login login = (Login) Drive.open(new Intent(app, Login.class));
		Drive.type(login, R.id.login_mobile, PHONE);
		Drive.type(login, R.id.login_passwd, "abc123");
		Drive.click(login, R.id.login_submit);

		Profile profile = Drive.follow(Profile.class);
		assertEquals("login", profile.getIntent().getStringExtra("from"));
		// The password typed at login is carried over and locked, so fillProfile is given none.
		EditText password = (EditText) profile.findViewById(R.id.password);
		assertEquals("abc123", password.getText().toString());
		assertFalse(password.isEnabled());
		Drive.fillProfile(profile, "老用户", null);
		submitProfile(profile, PHONE);
		// Completing the profile moves the account's gid from 0 to 1 and saves the choices
		// fillProfile made.
		assertEquals("1", account.gid);
		assertEquals("老用户", account.nick);
		assertEquals("1992-04-10", account.birthday);
		assertEquals("3", account.salary);
	}

	@Test
	public void rememberedIncompleteAccountLoggedInSlowlyBySplashCompletesItOnUpdateProfileActivity() throws Exception {
		Store.User later = Drive.account(server, "13612340000", "abc123", "0");
		Login login = (Login) Drive.open(new Intent(app, Login.class));
		Drive.type(login, R.id.login_mobile, "13612340000");
		Drive.type(login, R.id.login_passwd, "abc123");
		// Remember-password is ticked before logging in; the later launch through Enter and Splash
		// is expected to log this account in again.
		Drive.click(login, R.id.btn_login_rempasswd);
		Drive.click(login, R.id.login_submit);
		Drive.awaitStart(Profile.class);
		// Once Profile starts, clearing the current user and then launching Enter the way the
		// launcher does sends the app through Splash.
		users.setCurrentUser((UserInfo) null); // the user leaves the app
		Drive.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Enter.class));
		Drive.follow(Splash.class);
		// A real sleep rather than a looper idle, because the wait is in wall-clock time.
		Thread.sleep(2000); // the location fix (and so the login) takes 2 s or more
		// The account is still incomplete, so it lands on UpdateProfileActivity, with the gender
		// field still editable.
		UpdateProfileActivity edit = Drive.follow(UpdateProfileActivity.class);
		assertTrue(edit.findViewById(R.id.profile_update_gender).isEnabled());
		Drive.type(edit, R.id.profile_update_nick, "新来的");
		Drive.click(edit, R.id.profile_update_gender);
		// Chooses the first entry of the gender list.
		Drive.chooseListItem(0);
		Drive.pick(edit, R.id.profile_update_birthday);
		Drive.pick(edit, R.id.profile_update_location);
		Drive.pick(edit, R.id.profile_update_income);
		Drive.click(edit, R.id.header_btn_right2);
		Drive.awaitStart(MainTab.class);
		assertTrue(edit.isFinishing());
		// Both the stored account and the app's current user end with gid 1.
		assertEquals("1", later.gid);
		assertEquals("新来的", later.nick);
		assertEquals("1", users.getCurrentUser().gid);
	}
}
