/*
 * Checks routing into MainTab and its tabs, with a user saved before each test. routedByEnter
 * starts Enter, asserts that the next started intent targets MainTab, and returns that intent.
 * Each test then builds MainTab or the WeChat entry activity from such intents. The tests follow
 * how push extras, tab clicks and WeChat messages decide which tab or activity opens.
 */
package com.belvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.answer.FeedTestSupport;
import com.belvinix.activity.answer.Recommend;
import com.belvinix.activity.message.MessageBox;
import com.belvinix.activity.profile.HePai;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.activity.question.QuestionActivity;
import com.belvinix.wxapi.WXEntryActivity;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Opening the app with a saved user: Enter routes to MainTab, whose five tabs run in its LocalActivityManager. */
@RunWith(RobolectricTestRunner.class)
public class MainTabJobsTest {
	private Application app;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestBackend.start(app);
		// Saves a logged-in user so that Enter routes to MainTab in every test, as routedByEnter
		// asserts.
		FeedTestSupport.savedUser(app, server, "13800000001", "小明", "1");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
	}

	private Intent routedByEnter(Intent enterIntent) {
		// Runs Enter through its start-up lifecycle, after which the activity it started next can
		// be read from its shadow.
		Activity enter = Robolectric.buildActivity(Enter.class, enterIntent).setup().get();
		Intent next = shadowOf(enter).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void savedUserOpensMainTabWithItsFiveTabs() throws Exception {
		Intent toMain = routedByEnter(new Intent(app, Enter.class));
		MainTab main = Robolectric.buildActivity(MainTab.class, toMain).setup().get();
		// Runs pending main-looper work before the first tab's activity is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.getLocalActivityManager().getActivity("RecommendNew") instanceof Recommend);
		// The selected tab's button is disabled, so a disabled button marks the current tab.
		assertFalse(main.findViewById(R.id.tab_main1).isEnabled());

		main.findViewById(R.id.tab_main2).performClick();
		assertTrue(main.getLocalActivityManager().getActivity("HePai") instanceof HePai);
		main.findViewById(R.id.tab_main4).performClick();
		assertTrue(main.getLocalActivityManager().getActivity("MyMessage") instanceof MessageBox);
		main.findViewById(R.id.tab_main5).performClick();
		assertTrue(main.getLocalActivityManager().getActivity("MyProfile") instanceof ShowProfileNewActivity);
		assertFalse(main.findViewById(R.id.tab_main5).isEnabled());
		// Tab 3 is not embedded: clicking it starts QuestionActivity as a separate activity.
		main.findViewById(R.id.tab_main3).performClick();
		assertEquals(QuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enterHandsPushExtrasToMainTabWhichOpensTheNamedTab() throws Exception {
		// which 3 selects the fourth tab, MyMessage, so which counts tabs from 0; tab_main1 is
		// enabled because it is no longer selected.
		Intent push = new Intent(app, Enter.class).putExtra("pushName", "MainTab").putExtra("which", 3);
		Intent toMain = routedByEnter(push);
		assertEquals("MainTab", toMain.getStringExtra("pushName"));
		assertEquals(3, toMain.getIntExtra("which", -1));

		MainTab main = Robolectric.buildActivity(MainTab.class, toMain).setup().get();
		assertTrue(main.getLocalActivityManager().getActivity("MyMessage") instanceof MessageBox);
		assertFalse(main.findViewById(R.id.tab_main4).isEnabled());
		assertTrue(main.findViewById(R.id.tab_main1).isEnabled());
	}

	@Test
	public void weChatMessagesOpenEnterAsWritten() throws Exception {
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		WXMediaMessage shared = new WXMediaMessage();
		WXAppExtendObject ext = new WXAppExtendObject();
		// The text after the bar becomes the linkQid extra on the intent to Enter, which then
		// routes to MainTab as Detail with that qid.
		ext.extInfo = "linkApp|1234";
		shared.mediaObject = ext;
		wx.onShowMessageFromWXReq(shared);
		Intent toEnter = shadowOf(wx).getNextStartedActivity();
		assertEquals(Enter.class.getName(), toEnter.getComponent().getClassName());
		assertEquals("1234", toEnter.getStringExtra("linkQid"));
		Intent toMain = routedByEnter(toEnter);
		assertEquals("Detail", toMain.getStringExtra("pushName"));
		assertEquals("1234", toMain.getStringExtra("qid"));

		// A plain get-message request opens Enter with pushName MainTab and which 0, the first
		// tab.
		wx.onGetMessageFromWXReq(new WXMediaMessage());
		toEnter = shadowOf(wx).getNextStartedActivity();
		assertEquals("MainTab", toEnter.getStringExtra("pushName"));
		assertEquals(0, toEnter.getIntExtra("which", -1));
	}
}
