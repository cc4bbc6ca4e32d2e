/*
 * Exercises binding and unbinding of platform accounts on SettingOpenAccount, reached from
 * Settings through PassportSetting. Platform is reset before and after each test, and a
 * BackendServer starts with one user whose openids map the tests read while locking the store
 * object. A test sets up an authorization with Platform.nextAuthorize before tapping a row,
 * confirms the dialog, and then polls until the store and the row's status text agree. Rows are
 * addressed by position: 0 through QZone, 1 SinaWeibo, 3 TencentWeibo; the openids keys checked
 * are "1", "2" and "5".
 */
package com.belvinix.activity.setting;

import static com.belvinix.activity.setting.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.login.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

/** Settings -> PassportSetting -> SettingOpenAccount binds and unbinds platform accounts. */
@RunWith(RobolectricTestRunner.class)
public class OpenAccountJobsTest {
	private static final String PHONE = "13800000101";
	private Application app;
	private BackendServer server;
	/**
	 * The user added in setUp; its openids map, keyed by a type string, shows what the server has
	 * bound.
	 */
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reset before the backend starts and again after it stops, so Platform state from one
		// test does not carry into the next.
		Platform.reset();
		server = TestBackend.start(app);
		me = addUser(server, PHONE, "小明");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
		Platform.reset();
	}

	/**
	 * Follows the path a user takes: each follow waits for the started intent and builds the next
	 * activity from it.
	 */
	private SettingOpenAccount openAccounts() {
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_passport);
		PassportSetting passport = follow(settings, PassportSetting.class);
		click(passport, R.id.btn_change_openpf);
		return follow(passport, SettingOpenAccount.class);
	}

	/** Rows: 腾讯QQ, 新浪微博, 人人网, 腾讯微博. */
	private static View row(SettingOpenAccount screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.setting_open_account_list);
		// A fresh row view is built from the adapter on each call, so the status reflects the
		// adapter's data at that moment.
		return list.getAdapter().getView(position, null, list);
	}

	private static String status(SettingOpenAccount screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.listview_right_txt)).getText().toString();
	}

	private static void tapRow(SettingOpenAccount screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.setting_open_account_list);
		// The position also serves as the item id; idle then runs what the click posted, such as
		// the confirm dialog.
		list.performItemClick(row(screen, position), position, position);
		idle();
	}

	private boolean bound(String type) {
		// The backend changes the store while the app's requests run, so reads lock the store
		// object first.
		synchronized (server.store()) {
			return me.openids.containsKey(type);
		}
	}

	@Test
	public void bindsSinaWeiboThenUnbindsIt() {
		SettingOpenAccount screen = openAccounts();
		assertEquals("未绑定", status(screen, 1));

		// Sets up SinaWeibo's authorization with openid sina-42 and 86400 seconds of validity; the
		// test later checks that this openid reached the store under type "2".
		Platform.nextAuthorize(SinaWeibo.NAME, "sina-42", "sina-token", 86400);
		tapRow(screen, 1);
		assertEquals("是否要绑定新浪微博平台？", dialogText());
		confirmDialog();
		// Binding finishes with a server request, so the test polls until the store has key "2"
		// and the row shows the bound label.
		waitFor(() -> bound("2") && "解绑".equals(status(screen, 1)));
		synchronized (server.store()) {
			assertEquals("sina-42", me.openids.get("2").openid);
		}

		tapRow(screen, 1);
		assertEquals("确定要解绑新浪微博？", dialogText());
		confirmDialog();
		waitFor(() -> !bound("2") && "未绑定".equals(status(screen, 1)));
	}

	@Test
	public void tencentWeiboIsBoundOnThisPhoneAndUnboundOnTheServerToo() {
		SettingOpenAccount screen = openAccounts();
		Platform.nextAuthorize(TencentWeibo.NAME, "tqq-5", "tqq-token", 86400);
		tapRow(screen, 3);
		confirmDialog();
		// TencentWeibo shows the bound label right after confirming, yet the store has no key "5",
		// so this binding exists only on the device.
		assertEquals("解绑", status(screen, 3));
		assertFalse(bound("5"));

		tapRow(screen, 3);
		confirmDialog();
		// Unbinding still waits on a reply, so the row's return to the unbound label is polled.
		waitFor(() -> "未绑定".equals(status(screen, 3)));
	}

	@Test
	public void theOnlyLoginOfAnAccountIsNotUnbound() {
		// an account registered with its Sina login: the stand-in keeps no password for it
		Store.User sinaOnly;
		synchronized (server.store()) {
			sinaOnly = server.store().newUser("13800000109");
			// A null password leaves the Sina openid as this account's only login.
			sinaOnly.password = null;
			sinaOnly.nick = "微博用户";
			sinaOnly.birthday = "1992-03-04";
			sinaOnly.gid = "1";
			Store.OpenId o = new Store.OpenId();
			o.type = "2";
			o.openid = "sina-only";
			o.token = o.refresh = "sina-token";
			o.expiresAt = System.currentTimeMillis() / 1000 + 86400;
			sinaOnly.openids.put("2", o);
		}
		Platform.nextAuthorize(SinaWeibo.NAME, "sina-only", "sina-token", 86400);
		// Logs in with the Sina button rather than a password, which this user lacks; the
		// authorization set up above returns the stored openid.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.login_btn_sinapf);
		awaitStarted(login, MainTab.class);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, R.id.btn_setting_passport);
		PassportSetting passport = follow(settings, PassportSetting.class);
		click(passport, R.id.btn_change_openpf);
		SettingOpenAccount screen = follow(passport, SettingOpenAccount.class);
		assertEquals("解绑", status(screen, 1));

		tapRow(screen, 1);
		confirmDialog();
		// A refusal changes nothing on screen, so the test lets the app and backend run 2000 ms of
		// wall time, then checks that the row and the store still show the binding.
		settle(2000);
		assertEquals("解绑", status(screen, 1));
		synchronized (server.store()) {
			assertTrue(sinaOnly.openids.containsKey("2"));
		}
	}

	@Test
	public void qqIsBoundThroughQZoneAuthorization() {
		SettingOpenAccount screen = openAccounts();
		// The QQ row authorizes through QZone, and the resulting binding is stored under key "1".
		Platform.nextAuthorize(QZone.NAME, "qq-openid", "qq-token", 86400);
		tapRow(screen, 0);
		confirmDialog();
		waitFor(() -> bound("1") && "解绑".equals(status(screen, 0)));
	}
}
