/*
 * Drives ChatMain between two seeded users against a local backend, using the static helpers of
 * Talk. setUp seeds her, then me, and keeps an intent that opens MainTab as me. Most tests reach
 * the chat through her profile's send-message button (chatWithHer); system-message tests open
 * ChatMain directly with an intent. Each test checks the rows ChatMain shows and what the server's
 * store recorded. waitForServer, given the server, is used for conditions on the store, and
 * waitFor for conditions on the app's screens.
 */
package com.belvinix.activity.message;

import static com.belvinix.activity.message.Talk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.HttpServiceImpl;
import com.belvinix.TestBackend;
import com.belvinix.activity.Enter;
import com.belvinix.activity.profile.ShowProfileNewActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** Chat with a user, manage chat messages, read system messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me, her;
	/**
	 * Only the tests that need the push socket open MainTab with this intent.
	 */
	private Intent loginIntent;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		her = user(server, "13800000002", "小红", "0");
		me = user(server, "13800000001", "小明", "1");
		loginIntent = login(me.phone);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private ChatMain chatWithHer() {
		Intent profileIntent = new Intent(context, ShowProfileNewActivity.class).putExtra("uid", her.uid).putExtra("from", "1");
		ShowProfileNewActivity profile = open(ShowProfileNewActivity.class, profileIntent).get();
		// The send-message button and the header's nick appear only once her profile has loaded,
		// so the test waits for both before clicking.
		waitFor(() -> profile.findViewById(R.id.profile_showprofile_send_msg) != null && text(profile, R.id.header_text_center).length() > 0);
		profile.findViewById(R.id.profile_showprofile_send_msg).performClick();
		// started returns the ChatMain intent the profile asked to start, and open starts that
		// screen, since Robolectric only records the request.
		ChatMain chat = open(ChatMain.class, started(profile, ChatMain.class)).get();
		waitFor(() -> "小红".equals(text(chat, R.id.header_text_center)));
		// as a user would, types only once the history has loaded
		waitFor(() -> ((HttpServiceImpl) AppServices.getInstance(context).getRequestSender()).pendingCount() == 0);
		return chat;
	}

	private void send(ChatMain chat, String text) {
		((EditText) chat.findViewById(R.id.setting_msg_txtbox)).setText(text);
		chat.findViewById(R.id.btn_setting_msg).performClick();
	}

	@Test
	public void sendsATextFromHerProfileAndKeepsIt() throws Exception {
		ChatMain chat = chatWithHer();
		send(chat, "你好");
		// Exactly one stored chat shows the click sent the text once.
		waitForServer(server, () -> server.store().chats.size() == 1);
		Store.Chat sent = server.store().chats.get(0);
		assertEquals(Arrays.asList(me.uid, her.uid, "你好"), Arrays.asList(sent.from, sent.to, sent.content));
		waitFor(() -> rows(chat).equals(Arrays.asList("你好")));
		// After a send the input box is empty again.
		assertEquals("", text(chat, R.id.setting_msg_txtbox));
	}

	@Test
	public void twoTextsSentBackToBackKeepTheirOwnWords() throws Exception {
		ChatMain chat = chatWithHer();
		// The "&" and the quick second send check that each text arrives whole and keeps its own
		// words.
		send(chat, "你好 & 再见");
		send(chat, "在吗");
		waitForServer(server, () -> server.store().chats.size() == 2);
		assertEquals("你好 & 再见", server.store().chats.get(0).content);
		// Both rows must hide their status view, which on failure shows the resend prompt, before
		// the order of the rows is compared.
		waitFor(() -> row(chat, 0).findViewById(R.id.chat_msg_status_right).getVisibility() == android.view.View.GONE
				&& row(chat, 1).findViewById(R.id.chat_msg_status_right).getVisibility() == android.view.View.GONE);
		assertEquals(Arrays.asList("你好 & 再见", "在吗"), rows(chat));
	}

	@Test
	public void herMessageArrivesOverTheSocketWhileTheChatIsOpen() throws Exception {
		// Her messages arrive over the socket, and MainTab is what gets it connected, so the test
		// waits for isConnected before she sends.
		open(com.belvinix.activity.MainTab.class, loginIntent);
		waitFor(() -> com.belvinix.service.AppServices.getInstance(context).getSocketService().isConnected);
		sendChat(server, her, me.uid, "你好");
		ChatMain chat = chatWithHer();
		waitFor(() -> rows(chat).equals(Arrays.asList("你好")));
		sendChat(server, her, me.uid, "在吗");
		waitFor(() -> rows(chat).equals(Arrays.asList("你好", "在吗")));
		// Her second message, which arrived while the chat was open, is marked read on the server.
		waitForServer(server, () -> server.store().chats.get(1).read);
	}

	@Test
	public void copiesDeletesAndReportsMessages() throws Exception {
		sendChat(server, her, me.uid, "你是谁");
		ChatMain chat = chatWithHer();
		waitFor(() -> rows(chat).equals(Arrays.asList("你是谁")));
		send(chat, "我是小明");
		waitForServer(server, () -> server.store().chats.size() == 2);
		waitFor(() -> row(chat, 1).findViewById(R.id.chat_msg_status_right).getVisibility() == android.view.View.GONE);

		// In these calls the second number picks the row and the third picks the menu item: per
		// the checks after each, item 1 copies, 0 deletes and 2 reports.
		longPressAndChoose(chat, 1, 1);
		android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("我是小明", clip.getPrimaryClip().getItemAt(0).getText().toString());

		longPressAndChoose(chat, 1, 0);
		assertEquals(Arrays.asList("你是谁"), rows(chat));
		Store.Chat mine = server.store().chats.get(1);
		// The delete leaves the message in the store but hides it for me only, while the row
		// disappears from the chat at once.
		waitForServer(server, () -> mine.hiddenFor.contains(me.uid));

		longPressAndChoose(chat, 0, 2);
		waitForServer(server, () -> server.store().complaints.size() == 1);
		Store.Complaint c = server.store().complaints.get(0);
		// The report is against her, with sort key "40" and a block; afterwards the chat screen
		// closes and a toast confirms the report.
		assertEquals(Arrays.asList(her.uid, "40", true), Arrays.asList(c.targetUid, c.sortKey, c.block));
		waitFor(() -> chat.isFinishing());
		assertEquals("举报成功", lastToast());
	}

	@Test
	public void anEmptyMessageIsNotSent() {
		ChatMain chat = chatWithHer();
		// Text made only of spaces counts as empty: a toast, no row, nothing stored.
		send(chat, "   ");
		assertEquals("请输入内容", lastToast());
		assertTrue(rows(chat).isEmpty());
		assertTrue(server.store().chats.isEmpty());
	}

	@Test
	public void noMessagesEitherWayWithAUserIBlocked() throws Exception {
		synchronized (server.store()) {
			me.blacklist.add(her.uid);
		}
		ChatMain chat = chatWithHer();
		settle(); // the screen has heard back from chat/is_can_chat
		send(chat, "你好");
		assertEquals("对方在你的黑名单中，无法与其聊天", lastToast());
		// Her message through the server is not stored either, so the block works in both
		// directions.
		sendChat(server, her, me.uid, "在吗");
		assertTrue(server.store().chats.isEmpty());
		assertTrue(rows(chat).isEmpty());
	}

	@Test
	public void aMessageThatFailedIsSentAgainOnTap() throws Exception {
		ChatMain chat = chatWithHer();
		// The restarted server must listen on the same port the app still uses; the socket port is
		// passed as the next one up.
		int port = server.httpPort();
		Store.Session kept = server.store().sessionOf(me.uid);
		server.stop();
		send(chat, "你好");
		// Moves the looper's clock 16 s ahead so the failed send ends up marked on its row.
		idleFor(16000);
		waitFor(() -> "发送失败，点击重发".equals(((TextView) row(chat, 0).findViewById(R.id.chat_msg_status_right)).getText().toString()));
		// The new server's store starts empty, so both users are seeded again and my old session
		// is copied in below.
		server = BackendServer.start(port, port + 1);
		her = user(server, "13800000002", "小红", "0");
		me = user(server, "13800000001", "小明", "1");
		server.store().sessions.put(kept.sid, kept); // the restarted server still knows the app's login
		// Tapping the failure status sends the message again.
		row(chat, 0).findViewById(R.id.chat_msg_status_right).performClick();
		waitForServer(server, () -> server.store().chats.size() == 1);
		assertEquals("你好", server.store().chats.get(0).content);
		waitFor(() -> rows(chat).equals(Arrays.asList("你好")) && row(chat, 0).findViewById(R.id.chat_msg_status_right).getVisibility() == View.GONE);
	}

	@Test
	public void readsSystemMessagesOnceEach() {
		server.sendSystemMessage(me.uid, "欢迎你的到来");
		// The same chatUid that MessageBox uses for system notices, with from set to 4.
		Intent system = new Intent(context, ChatMain.class).putExtra("chatUid", "10001").putExtra("from", 4);
		ChatMain chat = open(ChatMain.class, system).get();
		waitFor(() -> rows(chat).equals(Arrays.asList("欢迎你的到来")));
		// This thread hides the area that holds the input box.
		assertEquals(View.GONE, chat.findViewById(R.id.FaceRelativeLayout).getVisibility());
		waitForServer(server, () -> server.store().msgs.get(0).read);
		chat.findViewById(R.id.header_btn_left).performClick();
		// Back from a system thread goes to Enter, with pushName "MainTab" and which 3.
		Intent back = started(chat, Enter.class);
		assertEquals(Arrays.asList("MainTab", 3), Arrays.asList(back.getStringExtra("pushName"), back.getIntExtra("which", 0)));

		ChatMain again = open(ChatMain.class, system).get();
		waitFor(() -> rows(again).size() > 0);
		// Half a second more of looper time shows the reopened thread still lists the notice once.
		idleFor(500);
		assertEquals(Arrays.asList("欢迎你的到来"), rows(again));
	}

	@Test
	public void withoutAnAvatarOfMyOwnIAmNudgedToUploadOne() {
		synchronized (server.store()) {
			her.avatarFile = server.store().putFile(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0 });
		}
		ChatMain chat = chatWithHer();
		// Focusing the input box is what shows the nudge dialog.
		chat.findViewById(R.id.setting_msg_txtbox).requestFocus();
		idle();
		android.app.Dialog nudge = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("这年头无图无真相的想搭讪成功很难啊！上传个头像再聊吧", ((TextView) nudge.findViewById(R.id.setting_account_bind_text)).getText().toString());
		nudge.findViewById(R.id.setting_account_bind_confirm).performClick();
		idle();
		Enter enter = open(Enter.class, started(chat, Enter.class)).get();
		com.belvinix.activity.MainTab main = open(com.belvinix.activity.MainTab.class, started(enter, com.belvinix.activity.MainTab.class)).get();
		// Confirming goes through Enter and MainTab to my own profile, held as the "MyProfile"
		// tab.
		assertTrue(main.getLocalActivityManager().getActivity("MyProfile") instanceof ShowProfileNewActivity);
	}
}
