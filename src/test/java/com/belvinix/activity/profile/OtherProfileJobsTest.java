/*
 * Opens another user's profile as HePai does and checks what it shows and what the visitor can do
 * from it: answer her question, invite her to answer or to upload photos, report and block her.
 * setUp adds the signed-in man and a woman close by; each test then adds data to the store, or
 * through the HTTP API as another client, before login so the profile loads with it. Server
 * effects are awaited with waitForServer and read from the store's records.
 */
package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.Browse.*;
import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.Store;

/** Another user's profile - what it shows, answering her question, inviting her, reporting and blocking her. */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me, her;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Runs before the backend starts so services are bound to this test's application.
		freshServices(context);
		server = TestBackend.start(context);
		me = person(server, PHONE, "小明", "1", 39.90, 116.40);
		her = person(server, "13800000002", "小红", "0", 39.91, 116.41);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	/**
	 * Trimmed labels of each child's cate_name view; children without one are skipped.
	 */
	private static List<String> texts(ViewGroup group) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i).findViewById(R.id.cate_name);
			if (v != null) l.add(((TextView) v).getText().toString().trim());
		}
		return l;
	}

	@Test
	public void herProfileShowsInfoTagsSignaturePhotosAlbumQuestionsAndBoundPlatforms() throws Exception {
		// She signs in from another client, so her signature and tags go through the API as a real
		// user's would.
		signatureAndTags(server, her, "喜欢旅行", "[\"爬山\",\"电影\"]");
		photo(server, her);
		photo(server, her);
		question(server, her, "周末去哪儿？");
		synchronized (server.store()) {
			// A bound Sina account stored under type "2", expiring 86400 seconds (one day) from
			// now.
			Store.OpenId sina = new Store.OpenId();
			sina.type = "2";
			sina.openid = "sina-77";
			sina.token = "tok";
			sina.expiresAt = System.currentTimeMillis() / 1000 + 86400;
			her.openids.put("2", sina);
		}
		login(PHONE);

		ShowProfileNewActivity profile = openProfileOf(her);
		ViewGroup strip = (ViewGroup) profile.findViewById(R.id.profile_weibo_photo_scrollview);
		// The signature and the photo strip load separately, so the wait needs both, one strip
		// child per photo.
		waitFor(() -> "喜欢旅行".equals(text(profile, R.id.profile_showprofile_signalture)) && strip.getChildCount() == 2);

		LinearLayout tagParent = (LinearLayout) profile.findViewById(R.id.profile_showprofile_tag_parent);
		// Her tags sit in the first row of the tag parent.
		assertTrue(texts((ViewGroup) tagParent.getChildAt(0)).containsAll(java.util.Arrays.asList("爬山", "电影")));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_showprofile_newalbum).getVisibility());
		profile.findViewById(R.id.profile_showprofile_photo_renren).performClick();
		// Nothing is stored for Renren, so the tap only shows a toast.
		assertEquals("未绑定人人网", lastToast());
		profile.findViewById(R.id.profile_showprofile_photo_weibo).performClick();
		Intent weibo = nextStart(WeiBoActivity.class);
		// The Weibo button starts WeiBoActivity with the stored openid and its type as an int.
		assertEquals("sina-77", weibo.getStringExtra("openid"));
		assertEquals(2, weibo.getIntExtra("openType", 0));

		profile.findViewById(R.id.question_tab).performClick(); // 问答
		waitFor(() -> questionRows(profile).size() == 1);
		assertEquals("周末去哪儿？", textIn(questionRows(profile).get(0), R.id.profile_showprofile_new_item_title));
	}

	/**
	 * Text of the TextView with the given id under root.
	 */
	static String textIn(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void answeringHerQuestionFromHerProfileReachesTheServer() throws Exception {
		Store.Question q = question(server, her, "周末去哪儿？");
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(her);
		profile.findViewById(R.id.question_tab).performClick(); // 问答
		waitFor(() -> questionRows(profile).size() == 1);

		clickQuestionRow(profile, 0);
		AnswerQuestionDialog dialog = (AnswerQuestionDialog) ShadowDialog.getLatestDialog();
		ViewGroup options = (ViewGroup) dialog.findViewById(R.id.dialog_answer_answer_option);
		// The dialog fills its options after loading: A, B and "my own answer".
		waitFor(() -> options.getChildCount() == 3); // A, B and "my own answer"
		// Child 1 is option B, which the server stores as 2 because options are counted from 1.
		tap(options.getChildAt(1));

		// The answer is written on the server's side, so the wait goes through waitForServer.
		waitForServer(server, () -> q.answers.containsKey(me.uid));
		assertEquals(2, q.answers.get(me.uid).option);
		waitFor(() -> "亲爱的小伙伴，我们已经帮你向TA搭讪啦！期待TA的回复吧!".equals(lastToast()));
	}

	@Test
	public void answeringAQuestionAlreadyAnsweredIsRefusedAndClosesTheDialog() throws Exception {
		Store.Question q = question(server, her, "周末去哪儿？");
		// The signed-in user first answers option 1 from another client, so the app's answer is
		// the second.
		call(server, signIn(server, me), "mod=question&func=add_answer&qid=" + q.qid + "&option=1");
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(her);
		profile.findViewById(R.id.question_tab).performClick();
		waitFor(() -> questionRows(profile).size() == 1);

		clickQuestionRow(profile, 0);
		AnswerQuestionDialog dialog = (AnswerQuestionDialog) ShadowDialog.getLatestDialog();
		ViewGroup options = (ViewGroup) dialog.findViewById(R.id.dialog_answer_answer_option);
		waitFor(() -> options.getChildCount() == 3);
		tap(options.getChildAt(1));

		waitFor(() -> "已答过该题，请换一道".equals(lastToast()));
		// The refusal closes the dialog and leaves the stored option at 1.
		assertFalse(dialog.isShowing());
		synchronized (server.store()) {
			assertEquals(1, q.answers.get(me.uid).option);
		}
	}

	@Test
	public void whoeverBlockedMeCannotBeInvitedToAnswer() throws Exception {
		question(server, me, "你喜欢猫还是狗？");
		her.blacklist.add(me.uid);
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(her);
		// inBlacklist is set only after the profile loads, so the invite is tried after waiting
		// for it.
		waitFor(() -> profile.inBlacklist);

		profile.findViewById(R.id.profile_showprofile_visite_answer).performClick();
		assertEquals("你在对方的黑名单中，不能邀请答题", lastToast());
		// No invite dialog opens for a blocked visitor.
		assertFalse(ShadowDialog.getLatestDialog() instanceof InviteQuestionDialog);
	}

	@Test
	public void invitingHerToAnswerOneOfMyQuestions() throws Exception {
		Store.Question mine = question(server, me, "你喜欢猫还是狗？");
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(her);

		profile.findViewById(R.id.profile_showprofile_visite_answer).performClick();
		InviteQuestionDialog dialog = (InviteQuestionDialog) ShadowDialog.getLatestDialog();
		android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.profile_visite_list);
		// The list holds the single question the signed-in user asked.
		waitFor(() -> list.getAdapter().getCount() == 1);
		// A question must be selected before confirm sends the invite.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dialog.findViewById(R.id.dialog_visite_confirm).performClick();

		waitForServer(server, () -> mine.invited.contains(her.uid));
		waitFor(() -> "邀请成功".equals(lastToast()));
	}

	@Test
	public void invitingWithNoQuestionOfMineShowsTheEmptyTextForThatUser() throws Exception {
		// With the visitor a woman and the profile a man's, the empty text addresses him (他).
		me.sex = "0"; // a woman looks at a man's profile
		Store.User him = person(server, "13800000005", "小刚", "1", 39.92, 116.42);
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(him);

		profile.findViewById(R.id.profile_showprofile_visite_answer).performClick();
		InviteQuestionDialog dialog = (InviteQuestionDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> dialog.findViewById(R.id.profile_visite_empty).getVisibility() == View.VISIBLE);
		assertEquals("你还没有提过问题，先去提个问题再邀请他回答吧", textIn(dialog.findViewById(android.R.id.content), R.id.profile_visite_empty_text));
		// Without questions there is nothing to send, so confirm is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_visite_confirm).getVisibility());
	}

	@Test
	public void invitingHerToUploadPhotosFromHerEmptyAlbum() throws Exception {
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(her);
		View button = profile.findViewById(R.id.profile_newblum_empty_bt);
		waitFor(() -> profile.findViewById(R.id.profile_newblum_empty_parent).getVisibility() == View.VISIBLE);
		// The button text follows her sex (她).
		assertEquals("邀请她上传图片", ((TextView) button).getText().toString());

		button.performClick();
		waitForServer(server, () -> her.invitedUploadBy.contains(me.uid));
		waitFor(() -> "发送邀请成功".equals(lastToast()));
		// After a sent invite the button no longer takes clicks.
		assertFalse(button.isClickable());
	}

	@Test
	public void reportingHerFilesAComplaintWithoutBlockingAndOnlyOnce() throws Exception {
		login(PHONE);
		ShowProfileNewActivity profile = openProfileOf(her);

		// The header's right button opens a list; item 0 reports without blocking.
		profile.findViewById(R.id.header_btn_right3).performClick();
		clickListDialogItem(0); // 举报
		waitForServer(server, () -> server.store().complaints.size() == 1);
		Store.Complaint c = server.store().complaints.get(0);
		assertEquals(her.uid, c.targetUid);
		assertFalse(c.block);
		assertTrue(me.blacklist.isEmpty());

		profile.findViewById(R.id.header_btn_right3).performClick();
		clickListDialogItem(0);
		// A second report of the same user is refused by toast.
		assertEquals("已经举报过该用户了", lastToast());
	}

	@Test
	public void blockingHerTakesHerOutOfTheUserGrid() throws Exception {
		// A fix is needed for the grid to load.
		deviceAt(39.90, 116.40);
		login(PHONE);
		HePai hePai = openHePaiTab();
		waitFor(() -> uids(hePai).contains(her.uid));

		ShowProfileNewActivity profile = openProfileOf(her);
		profile.findViewById(R.id.header_btn_right3).performClick();
		// Item 1 reports and blocks in one step.
		clickListDialogItem(1); // 举报并拉黑

		waitForServer(server, () -> me.blacklist.contains(her.uid));
		// The grid already open drops her, and a freshly opened one never lists her.
		assertFalse(uids(hePai).contains(her.uid));
		HePai again = openHePaiTab();
		assertFalse(uids(again).contains(her.uid));
	}
}
