/*
 * Checks the result screen of an editor question, and the list of who chose an option, against a
 * backend server. setUp seeds a three-option question, lets two other users answer it and logs the
 * app's user in through Login. Each test then answers through the HTTP API as that user and opens
 * ResultSystemActivity with the Bundle the answering screen would pass. From the result, the tests
 * follow clicks to a profile, UserList, ChatMain and CommentListActivity, and each started
 * activity is built from the Intent the previous one queued.
 */
package com.belvinix.activity.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.message.ChatMain;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import backend.BackendServer;
import backend.Store;

/** The result of an editor question (ResultSystemActivity) and who chose each option (UserList). */
@RunWith(RobolectricTestRunner.class)
public class SystemResultJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BackendServer server;
	/**
	 * Session of the app's user; the answer is sent with it so the loaded counts include that
	 * user.
	 */
	private String mySid;
	/**
	 * Uid of the user who chose option 1; the profile and chat extras are checked against it.
	 */
	private String redUid;
	private String qid;
	/**
	 * Kept so a test can pause and resume the result screen.
	 */
	private ActivityController<ResultSystemActivity> resultScreen;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.start(context);
		qid = server.addSystemQuestion("你最喜欢哪个季节", Arrays.asList("春天", "夏天", "秋天"), null).qid;
		String redSid = ResultFlow.register(server, "13900000002", "小红", "0");
		String blueSid = ResultFlow.register(server, "13900000003", "小兰", "0");
		mySid = ResultFlow.register(server, "13800000001", "小明", "1");
		// Before the app's user answers, option 1 has one answerer, option 2 has one and option 3
		// has none.
		ResultFlow.answer(server, redSid, qid, 1);
		ResultFlow.answer(server, blueSid, qid, 2);
		redUid = server.store().userByPhone("13900000002").uid;
		// The app's user logs in through the Login screen, so the current user is the account
		// behind mySid.
		ResultFlow.logInApp("13800000001");
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	/** The user answers option 1 (as DetailQuestionActivity does) and the result opens with its Bundle. */
	private ResultSystemActivity answerAndOpenResult() throws Exception {
		// Option 1 matches the myoption_key and myoption_value put in the Bundle below.
		return answerAndOpenResult("&option=1");
	}

	private ResultSystemActivity answerAndOpenResult(String answer) throws Exception {
		// The answer is stored before the screen opens, so the counts it loads include the app's
		// user.
		ResultFlow.api(server, mySid, "mod=question&func=add_answer&qid=" + qid + answer);
		Bundle b = new Bundle();
		b.putString("myoption_value", "春天");
		b.putString("myoption_key", "1");
		b.putString("is_answerd", "2");
		b.putString("content", "你最喜欢哪个季节");
		b.putString("qid", qid);
		b.putString("uid", Store.SYSTEM_UID);
		b.putString("pic", "");
		// The three options lettered A to C, each ended by ";".
		b.putString("allAnswers", " A、春天; B、夏天; C、秋天;");
		resultScreen = Robolectric.buildActivity(ResultSystemActivity.class,
				new Intent(context, ResultSystemActivity.class).putExtras(b)).setup();
		final ResultSystemActivity result = resultScreen.get();
		// The comment button becomes visible once the result has loaded, so the checks start after
		// it shows.
		ResultFlow.waitFor(() -> result.findViewById(R.id.commentbtn_bg).getVisibility() == View.VISIBLE);
		return result;
	}

	@Test
	public void resultShowsEachOptionsCountAndAvatarsMineFirst() throws Exception {
		ResultSystemActivity result = answerAndOpenResult();

		assertTrue(ResultFlow.toast().startsWith("亲爱的小伙伴，小编已经帮你向参与本话题的同城异性发了消息"));
		ViewGroup options = (ViewGroup) result.findViewById(R.id.answer_result_system_linear);
		assertEquals(3, options.getChildCount()); // spring, summer, and the "nobody chose" picture for autumn
		View spring = options.getChildAt(0);
		assertEquals("A 春天", ((TextView) spring.findViewById(R.id.answer_result_system_question)).getText().toString());
		// Spring counts the app's user and the first other user, which makes 2, written with a
		// trailing space.
		assertEquals("2人 ", ((TextView) spring.findViewById(R.id.answer_result_system_personnum)).getText().toString());
		ViewGroup avatars = (ViewGroup) spring.findViewById(R.id.profile_weibo_photo_scrollview);
		// One avatar for each person who chose spring.
		assertEquals(2, avatars.getChildCount());
		assertTrue(avatars.getChildAt(0).findViewById(R.id.profile_showprofile_photo) != null); // mine, marked "我", first
		assertEquals("1人 ", ((TextView) options.getChildAt(1).findViewById(R.id.answer_result_system_personnum)).getText().toString());
		assertTrue(options.getChildAt(2).findViewById(R.id.answer_result_system_empty) != null);
		assertEquals("0 评论", ((TextView) result.findViewById(R.id.commentbtn)).getText().toString());

		// The second avatar belongs to the other user, since the app's user's avatar comes first;
		// clicking it opens that user's profile.
		avatars.getChildAt(1).performClick();
		Intent profile = shadowOf(result).getNextStartedActivity();
		assertEquals(ShowProfileNewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(redUid, profile.getStringExtra("uid"));
	}

	@Test
	public void whoChoseAnOptionListsThemAndLeadsToTheirProfileOrAChat() throws Exception {
		ResultSystemActivity result = answerAndOpenResult();
		ViewGroup options = (ViewGroup) result.findViewById(R.id.answer_result_system_linear);
		// Tapping option A's count opens UserList for that option.
		options.getChildAt(0).findViewById(R.id.answer_result_system_personnum).performClick();
		Intent who = shadowOf(result).getNextStartedActivity();
		assertEquals(UserList.class.getName(), who.getComponent().getClassName());
		assertEquals("1", who.getStringExtra("option"));
		// isMine is true because the app's user chose this option.
		assertTrue(who.getBooleanExtra("isMine", false));

		final UserList list = Robolectric.buildActivity(UserList.class, who).setup().get();
		final ListView rows = ((PullToRefreshListView) list.findViewById(R.id.answer_user_list_scrollview)).getRefreshableView();
		// The list loads from the server, so the test waits until the other user's row is shown.
		ResultFlow.waitFor(() -> ResultFlow.row(rows, R.id.answer_user_list_listview_uname, "小红") != null);
		assertEquals("A 春天", ((TextView) list.findViewById(R.id.header_text_center)).getText().toString());
		View mine = ResultFlow.row(rows, R.id.answer_user_list_listview_uname, "小明");
		// The app's user's own row hides its chat button.
		assertEquals(View.GONE, mine.findViewById(R.id.answer_user_list_listview_chat).getVisibility());

		View red = ResultFlow.row(rows, R.id.answer_user_list_listview_uname, "小红");
		red.findViewById(R.id.answer_user_list_listview_avatar).performClick();
		Intent profile = shadowOf(list).getNextStartedActivity();
		assertEquals(ShowProfileNewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(redUid, profile.getStringExtra("uid"));
		assertEquals("1", profile.getStringExtra("from"));

		// Tapping the row itself, not the avatar, starts a chat.
		red.performClick();
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatMain.class.getName(), chat.getComponent().getClassName());
		assertEquals(redUid, chat.getStringExtra("chatUid"));
		assertEquals("小红", chat.getStringExtra("nickName"));
		// The extras give the other user's option as a key and as lettered text, and the app's
		// user's own option comes from the result Bundle.
		assertEquals(2, chat.getIntExtra("from", 0));
		assertEquals("1", chat.getStringExtra("option_key"));
		assertEquals("A 春天", chat.getStringExtra("option_value"));
		assertEquals("春天", chat.getStringExtra("myoption_value"));
		assertEquals("你最喜欢哪个季节", chat.getStringExtra("content"));
	}

	@Test
	public void backFromTheCommentsTheCountIsNewAndNoRowIsAddedTwice() throws Exception {
		ResultSystemActivity result = answerAndOpenResult();
		result.findViewById(R.id.commentbtn_bg).performClick();
		Intent commentsIntent = shadowOf(result).getNextStartedActivity();
		assertEquals(CommentListActivity.class.getName(), commentsIntent.getComponent().getClassName());
		assertEquals(qid, commentsIntent.getStringExtra("qid"));

		final CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, commentsIntent).setup().get();
		((EditText) comments.findViewById(R.id.setting_msg_txtbox)).setText("春天花开");
		comments.findViewById(R.id.btn_setting_msg).performClick();
		// Waits until the server stores the comment, of type "1" on this question, before leaving
		// the comments screen.
		ResultFlow.waitFor(() -> server.store().commentsOn("1", qid).size() == 1);
		comments.finish();

		// Pausing and resuming reloads the result: the count becomes 1 while the option rows stay
		// at 3, so the reload adds no row twice.
		resultScreen.pause().resume();
		final TextView count = (TextView) result.findViewById(R.id.commentbtn);
		ResultFlow.waitFor(() -> "1 评论".equals(count.getText().toString()));
		assertEquals(3, ((ViewGroup) result.findViewById(R.id.answer_result_system_linear)).getChildCount());
	}

	@Test
	public void aFreeTextAnswerIsCountedOnARowOfItsOwnWithoutALetter() throws Exception {
		// Option 10 with content sends a free-text answer instead of one of the three options.
		ResultSystemActivity result = answerAndOpenResult("&option=10&content=冬天");

		ViewGroup options = (ViewGroup) result.findViewById(R.id.answer_result_system_linear);
		assertEquals(4, options.getChildCount()); // spring, summer, the other answers, and the picture for autumn
		// The free-text row comes after the options that were chosen and before the empty autumn
		// row.
		View other = options.getChildAt(2);
		assertEquals("我有其它答案", ((TextView) other.findViewById(R.id.answer_result_system_question)).getText().toString());
		assertEquals("1人 ", ((TextView) other.findViewById(R.id.answer_result_system_personnum)).getText().toString());
		ViewGroup avatars = (ViewGroup) other.findViewById(R.id.profile_weibo_photo_scrollview);
		// Its single avatar is the app's user's, marked as theirs.
		assertTrue(avatars.getChildAt(0).findViewById(R.id.profile_showprofile_photo) != null);
	}

	@Test
	public void whoChoseShowsTenAtATimeAndPullingUpAddsTheRest() throws Exception {
		// Ten more users, with phones 13900000010 to 13900000019, choose spring, which gives it
		// 12: the ten, the first other user and the app's user.
		for (int i = 10; i < 20; i++) ResultFlow.answer(server, ResultFlow.register(server, "139000000" + i, "路人" + i, "0"), qid, 1);
		ResultSystemActivity result = answerAndOpenResult();
		((ViewGroup) result.findViewById(R.id.answer_result_system_linear)).getChildAt(0)
				.findViewById(R.id.answer_result_system_personnum).performClick();
		UserList list = Robolectric.buildActivity(UserList.class, shadowOf(result).getNextStartedActivity()).setup().get();
		final PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.answer_user_list_scrollview);
		final ListView rows = pull.getRefreshableView();
		// The adapter's count includes the header and footer views, which are taken off to get
		// data rows; the first page holds 10.
		ResultFlow.waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 10);

		ResultFlow.pullUp(pull);
		// Pulling up loads the remaining 2 of the 12.
		ResultFlow.waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 12);
	}
}
