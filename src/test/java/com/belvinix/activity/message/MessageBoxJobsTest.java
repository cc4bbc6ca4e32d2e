/*
 * Exercises MessageBox, the fourth tab of MainTab, with live pushes from a local backend. setUp
 * seeds two users, opens MainTab as me and waits until the socket service is connected, so the
 * pushes each test sends have a connection to arrive on. entryCount and contact read the tab as a
 * user sees it: one reads the count badge of a fixed entry, the other reads a recent-contact row
 * after skipping the list's header views. Tests push invitations, chats and system notices, then
 * check badges, rows, notifications and that reading clears the counts.
 */
package com.belvinix.activity.message;

import static com.belvinix.activity.message.Talk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.Enter;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.setting.SettingsFlow;
import com.belvinix.service.AppServices;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import backend.Store;

/** MessageBox (MainTab's tab 4) and the socket that feeds it: pushes, notifications, the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me, her;
	/**
	 * The controller is kept so tests can pause and resume MainTab, which is how the message tab
	 * gets to re-read its counts after something is read.
	 */
	private ActivityController<MainTab> tab;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		her = user(server, "13800000002", "小红", "0");
		me = user(server, "13800000001", "小明", "1");
		tab = open(MainTab.class, login(me.phone));
		waitFor(() -> AppServices.getInstance(context).getSocketService().isConnected);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private MessageBox messageTab() {
		// Clicking the fourth tab button lets MainTab create MessageBox in its local activity
		// manager under "MyMessage".
		tab.get().findViewById(R.id.tab_main4).performClick();
		idle();
		return (MessageBox) tab.get().getLocalActivityManager().getActivity("MyMessage");
	}

	/** The count shown on the i-th list entry (点名搭讪, 我的话题, 评论, 赞), "" when hidden. */
	private static String entryCount(MessageBox box, int i) {
		View entry = ((ViewGroup) box.findViewById(R.id.message_box_entries)).getChildAt(i);
		View count = entry.findViewById(R.id.message_box_item_count);
		// A hidden badge reads as "", so a cleared count compares equal to "".
		return count.getVisibility() == View.VISIBLE ? ((android.widget.TextView) count).getText().toString() : "";
	}

	/** The recent-contact rows: nick, last message, unread count ("" when hidden). */
	private static java.util.List<String> contact(MessageBox box, int i) {
		ListView list = (ListView) box.findViewById(R.id.message_box_listview);
		// Returns null while row i is not there yet, so waitFor can keep polling. For example,
		// with one header view, row 0 needs an adapter count of at least 2.
		if (list.getAdapter().getCount() <= list.getHeaderViewsCount() + i) return null;
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
		View unread = row.findViewById(R.id.message_recent_unread);
		return Arrays.asList(text(row, R.id.message_recent_nick), text(row, R.id.message_recent_lastmsg),
				unread.getVisibility() == View.VISIBLE ? text(row, R.id.message_recent_unread) : "");
	}

	private static String text(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void showsNewInvitationsAndChatsAsTheyArriveAndClearsThemOnReading() throws Exception {
		MessageBox box = messageTab();
		Store.Question q;
		synchronized (server.store()) {
			q = server.store().newQuestion(her.uid, false);
			q.content = "你喜欢猫吗";
			q.options.addAll(Arrays.asList("喜欢", "不喜欢"));
		}
		// Sends the invitation as her; qids is a one-element JSON array, URL-encoded because it
		// travels in a query string.
		as(server, her, "mod=question&func=set_invite_question&uid=" + me.uid + "&qids=" + URLEncoder.encode("[\"" + q.qid + "\"]", "UTF-8"));
		// the push client broadcasts before it saves the count; on a phone the broadcast arrives later, so the looper waits
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Polls in real time without running the looper and stops once the unread count saved for
		// me is nonzero. After 15 s it gives up, and the waitFor below still has to pass.
		for (long end = System.currentTimeMillis() + 15000; prefs.getInt("unreadNewQuesMsg_" + me.uid, 0) == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		waitFor(() -> "1".equals(entryCount(box, 0)));
		sendChat(server, her, me.uid, "你好");
		// Her row shows her nick, the last text and an unread count of 1.
		waitFor(() -> Arrays.asList("小红", "你好", "1").equals(contact(box, 0)));

		((ViewGroup) box.findViewById(R.id.message_box_entries)).getChildAt(0).performClick();
		open(CallToAnswer.class, started(box, CallToAnswer.class));
		// After the invitation screen has opened, a pause and resume of MainTab refreshes the box
		// and the badge is gone.
		tab.pause().resume();
		idle();
		assertEquals("", entryCount(box, 0));

		ListView list = (ListView) box.findViewById(R.id.message_box_listview);
		// Adding the header count to the position picks the first contact row.
		list.performItemClick(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), list.getHeaderViewsCount(), 0);
		Intent chatIntent = started(box, ChatMain.class);
		assertEquals(her.uid, chatIntent.getStringExtra("chatUid"));
		ChatMain chat = open(ChatMain.class, chatIntent).get();
		waitFor(() -> rows(chat).equals(Arrays.asList("你好")));
		tab.pause().resume();
		idle();
		// Once the chat has been read, the row's unread count is hidden.
		assertEquals(Arrays.asList("小红", "你好", ""), contact(box, 0));
	}

	@Test
	public void aChatPushShowsANotificationThatOpensTheChat() throws Exception {
		SettingsFlow.at(12); // within the default notification hours, 08:00-24:00
		sendChat(server, her, me.uid, "晚上好");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The saved intent is what the notification opens when tapped: Enter, carrying pushName
		// "ChatMain", her uid and from 4.
		Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Enter.class.getName(), tapped.getComponent().getClassName());
		assertEquals(Arrays.asList("ChatMain", her.uid, 4),
				Arrays.asList(tapped.getStringExtra("pushName"), tapped.getStringExtra("chatUid"), tapped.getIntExtra("from", 0)));

		Enter enter = open(Enter.class, tapped).get();
		// Enter, then MainTab, then ChatMain: each screen's start request is opened in turn, which
		// ends with the pushed text on show.
		MainTab main = open(MainTab.class, started(enter, MainTab.class)).get();
		ChatMain chat = open(ChatMain.class, started(main, ChatMain.class)).get();
		waitFor(() -> rows(chat).equals(Arrays.asList("晚上好")));
	}

	@Test
	public void aSystemNoticeArrivesAsAContactAndIsShownOnceWhenRead() {
		MessageBox box = messageTab();
		server.sendSystemMessage(me.uid, "你的照片已通过审核");
		// A system notice appears as a contact row named 系统通知, with the notice text and an unread
		// count of 1.
		waitFor(() -> Arrays.asList("系统通知", "你的照片已通过审核", "1").equals(contact(box, 0)));
		ListView list = (ListView) box.findViewById(R.id.message_box_listview);
		list.performItemClick(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), list.getHeaderViewsCount(), 0);
		Intent chatIntent = started(box, ChatMain.class);
		// Opening that row uses the same chatUid as system threads opened directly.
		assertEquals("10001", chatIntent.getStringExtra("chatUid"));
		ChatMain chat = open(ChatMain.class, chatIntent).get();
		waitForServer(server, () -> server.store().msgs.get(0).read);
		// settle lets any late loading finish, so the single-row check also rules out the notice
		// being shown twice.
		settle();
		assertEquals(Arrays.asList("你的照片已通过审核"), rows(chat));
	}
}
