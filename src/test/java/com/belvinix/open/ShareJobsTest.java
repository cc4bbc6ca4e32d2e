/*
 * Tests sharing from the app. The main menu's share entry and OpenMainLayer lead to ShareMain,
 * which posts through Platform, while the contacts row or Settings' invite entry lead through
 * InviteFriendsActivity to an SMS. OpenMainLayer is either followed from MainTab or built directly
 * with the extras another screen would send, and those extras decide which string resource fills
 * the share text. Platform is reset around each test; its shared() and requests() lists are
 * checked for what the app posted, and answerRequest sets up replies for the Renren calls. SMS
 * tests first call phoneWithContacts so the device can read contacts and send messages.
 */
package com.belvinix.open;

import static com.belvinix.activity.setting.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.setting.InviteFriendsActivity;
import com.belvinix.activity.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

/** Share through OpenMainLayer and ShareMain, by SMS to contacts, and invite friends from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	private static final String PHONE = "13800000401";
	private Application app;
	private BackendServer server;
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Platform.reset();
		server = TestBackend.start(app);
		me = addUser(server, PHONE, "小明");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
		Platform.reset();
	}

	/** Rows: 新浪微博, 人人网, 腾讯空间, 腾讯微博, 微信好友, 微信朋友圈, 通讯录. */
	private static void tapRow(OpenMainLayer layer, int position) {
		ListView list = (ListView) layer.findViewById(R.id.openBox);
		// The row view is built from the adapter and clicked with its position as the id too; idle
		// runs the dialog or start that the click posts.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		idle();
	}

	private static String text(ShareMain share) {
		return ((EditText) share.findViewById(R.id.shareTxt)).getText().toString();
	}

	@Test
	public void sharesTheAppToSinaWeiboAfterAskingToBindIt() {
		MainTab tab = loginToMainTab(PHONE);
		shadowOf(tab).clickMenuItem(R.id.btn_menu_share);
		OpenMainLayer layer = follow(tab, OpenMainLayer.class);

		Platform.nextAuthorize(SinaWeibo.NAME, "sina-7", "sina-token", 86400);
		tapRow(layer, 0);
		// An unbound platform's row asks to bind first; confirming stores openid sina-7 under type
		// "2" and then opens ShareMain.
		assertEquals("现在就去绑定，与好友一起互动吧", dialogText());
		confirmDialog();
		ShareMain share = follow(layer, ShareMain.class);
		synchronized (server.store()) {
			assertEquals("sina-7", me.openids.get("2").openid);
		}
		// From the main menu, with no question extras, the text starts as the default_share
		// resource.
		assertEquals(app.getString(R.string.default_share), text(share));

		click(share, R.id.header_btn_right1);
		awaitToast("新浪微博分享成功");
		List<Platform.Shared> shared = Platform.shared();
		// Exactly one post, to SinaWeibo, with the text unchanged; ShareMain finishes after the
		// success toast.
		assertEquals(1, shared.size());
		assertEquals(SinaWeibo.NAME, shared.get(0).platform);
		assertEquals(app.getString(R.string.default_share), shared.get(0).params.text);
		assertTrue(share.isFinishing());
	}

	@Test
	public void sharesAResultWithTheResultTemplate() {
		login(PHONE);
		// from 4 selects the result template: default_share_result is filled with content,
		// allAnswers and qid, and myoption_value does not appear in the expected text.
		Intent fromResult = new Intent(app, OpenMainLayer.class).putExtra("from", 4).putExtra("qid", "77")
				.putExtra("content", "周末去哪儿？").putExtra("myoption_value", "看电影").putExtra("allAnswers", "看电影;爬山");
		OpenMainLayer layer = Robolectric.buildActivity(OpenMainLayer.class, fromResult).setup().get();
		Platform.nextAuthorize(TencentWeibo.NAME, "tqq-7", "tqq-token", 86400);
		tapRow(layer, 3);
		confirmDialog();
		ShareMain share = follow(layer, ShareMain.class);
		String expected = app.getString(R.string.default_share_result, "周末去哪儿？", "看电影;爬山", "77");
		assertEquals(expected, text(share));

		click(share, R.id.header_btn_right1);
		awaitToast("腾讯微博分享成功");
		assertEquals(TencentWeibo.NAME, Platform.shared().get(0).platform);
		assertEquals(expected, Platform.shared().get(0).params.text);
	}

	@Test
	public void sharesAQuestionToRenrenThroughANewAlbum() {
		login(PHONE);
		// from 3 selects the answer template, default_share_answer, filled with content and qid;
		// pic is empty.
		Intent fromDetail = new Intent(app, OpenMainLayer.class).putExtra("from", 3).putExtra("qid", "66")
				.putExtra("content", "早饭吃什么？ A、包子; B、面条;").putExtra("pic", "");
		OpenMainLayer layer = Robolectric.buildActivity(OpenMainLayer.class, fromDetail).setup().get();
		Platform.nextAuthorize(Renren.NAME, "5550001", "rr-token", 86400);
		tapRow(layer, 1);
		confirmDialog();
		ShareMain share = follow(layer, ShareMain.class);
		String expected = app.getString(R.string.default_share_answer, "早饭吃什么？ A、包子; B、面条;", "66");
		assertEquals(expected, text(share));

		// Renren has no app album yet: the app lists the albums, makes "嗒哩相册", then posts the text
		HashMap<String, Object> noAlbums = new HashMap<>();
		noAlbums.put("response", new ArrayList<Object>());
		// An empty response list from album/list leads the app to album/put, whose reply gives
		// album id 31.
		Platform.answerRequest("https://api.renren.com/v2/album/list", noAlbums);
		HashMap<String, Object> album = new HashMap<>();
		album.put("response", Collections.singletonMap("id", 31L));
		Platform.answerRequest("https://api.renren.com/v2/album/put", album);
		Platform.answerRequest("https://api.renren.com/v2/status/put", new HashMap<>(Collections.singletonMap("response", "ok")));
		click(share, R.id.header_btn_right1);
		awaitToast("人人网分享成功");
		List<Platform.Request> requests = Platform.requests();
		// Three requests in order: the list call carries ownerId 5550001 as a long, matching the
		// authorized openid; the create names the album; the status post carries the share text.
		assertEquals(3, requests.size());
		assertEquals(5550001L, requests.get(0).values.get("ownerId"));
		assertEquals("嗒哩相册", requests.get(1).values.get("name"));
		assertEquals("https://api.renren.com/v2/status/put", requests.get(2).url);
		assertEquals(expected, requests.get(2).values.get("content"));
	}

	@Test
	public void emptyShareTextIsRefused() {
		login(PHONE);
		// ShareMain is built directly with from 1 and pf 2; text of only spaces counts as empty,
		// so nothing reaches Platform.
		ShareMain share = Robolectric.buildActivity(ShareMain.class,
				new Intent(app, ShareMain.class).putExtra("from", 1).putExtra("pf", 2)).setup().get();
		((EditText) share.findViewById(R.id.shareTxt)).setText("   ");
		click(share, R.id.header_btn_right1);
		assertEquals("请填写分享内容", lastToast());
		assertTrue(Platform.shared().isEmpty());
	}

	private void phoneWithContacts() {
		// Marks the SIM ready, declares the messaging feature, registers an isms binder, grants
		// contact and SMS permissions and installs ContactsFixture.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		// a phone that sends SMS: the feature and the system's SMS service (SmsManager asks it for the SIM's subscription)
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// ISms.Default supplies default answers for every call; only asBinder is overridden, so
		// the service has a binder to hand out.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			private final Binder binder = new Binder();

			@Override
			public IBinder asBinder() {
				return binder;
			}
		});
		ShadowServiceManager.setServiceAvailability("isms", true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
		Robolectric.setupContentProvider(ContactsFixture.class, ContactsContract.AUTHORITY);
	}

	/** Ticks the first contact (王芳) and sends; returns the ShareMain the invite screen opened. */
	private static ShareMain pickFirstContact(InviteFriendsActivity invite) {
		ListView list = (ListView) invite.findViewById(R.id.invite_friends_list);
		// Both fixture contacts are listed; tapping row 0 ticks the first, and the header button
		// sends to the selection and opens ShareMain.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(invite, R.id.header_btn_right1);
		return follow(invite, ShareMain.class);
	}

	@Test
	public void sharesAQuestionBySmsToAContact() {
		phoneWithContacts();
		login(PHONE);
		Intent fromRecommend = new Intent(app, OpenMainLayer.class).putExtra("from", 3).putExtra("qid", "88")
				.putExtra("content", "你喜欢猫还是狗？ A、猫; B、狗;");
		OpenMainLayer layer = Robolectric.buildActivity(OpenMainLayer.class, fromRecommend).setup().get();
		// Row 6 is the contacts entry, which opens InviteFriendsActivity instead of a platform
		// dialog.
		tapRow(layer, 6);
		InviteFriendsActivity invite = follow(layer, InviteFriendsActivity.class);
		ShareMain share = pickFirstContact(invite);
		// On the contacts path the answer template is default_share_answer_app, filled with
		// content and qid.
		String expected = app.getString(R.string.default_share_answer_app, "你喜欢猫还是狗？ A、猫; B、狗;", "88");
		assertEquals(expected, text(share));

		click(share, R.id.header_btn_right1);
		// The destination is the first contact's number with its dashes removed.
		assertEquals("13900000401", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// the text is longer than one SMS: it goes in parts, and the shadow keeps the last
		String lastPart = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertTrue(lastPart.length() < expected.length() && expected.endsWith(lastPart));
		// The SMS path shows its toast synchronously, so it is read at once.
		assertEquals("分享发送成功", lastToast());
	}

	@Test
	public void invitesFriendsFromSettingsBySms() {
		phoneWithContacts();
		Settings settings = openSettings(PHONE);
		click(settings, R.id.btn_setting_invite);
		InviteFriendsActivity invite = follow(settings, InviteFriendsActivity.class);
		ShareMain share = pickFirstContact(invite);
		assertEquals(app.getString(R.string.default_share), text(share));

		click(share, R.id.header_btn_right1);
		assertEquals("13900000401", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The default_share text is sent whole, unlike the question text above, which went out in
		// parts.
		assertEquals(app.getString(R.string.default_share), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
