/*
 * Drives the four message-list screens (invitations, answers and comments on my questions,
 * comments and replies, likes) against the local test backend. Each test first seeds the store or
 * sends the other user's requests through Talk.as, then opens one list screen, checks the row
 * texts and checks the Intent that a row click starts. Every list is seen from the side of the
 * logged-in user while the other user acts. Store access from the test thread sits inside
 * synchronized(server.store()), the lock that waitForServer also takes. Each test ends by waiting
 * until the server marks the messages as read.
 */
package com.belvinix.activity.message;

import static com.belvinix.activity.message.Talk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.answer.CommentListActivity;
import com.belvinix.activity.answer.Detail;
import com.belvinix.activity.profile.PhotoCommentActivity;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** The message lists - invitations, answers to my questions, comments and replies, likes. */
@RunWith(RobolectricTestRunner.class)
public class MessageListJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me, her;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The backend is started before any user is added, and it is stopped in tearDown.
		server = TestBackend.start(context);
		her = user(server, "13800000002", "小红", "0");
		// Sex "1" and "0" follow the user helper's convention; the second user is the one who logs
		// in.
		me = user(server, "13800000001", "小明", "1");
		// Every list below belongs to this logged-in user, so the other user's actions are what
		// fill it.
		login(me.phone);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private Store.Question question(Store.User owner, String content) {
		// Held so the question is fully built before any request served on another thread can see
		// it.
		synchronized (server.store()) {
			Store.Question q = server.store().newQuestion(owner.uid, false);
			q.content = content;
			q.options.addAll(Arrays.asList("喜欢", "不喜欢"));
			return q;
		}
	}

	/** A list screen opened as MessageBox opens it, after its first page is shown; returns the list. */
	private ListView openList(Class<? extends android.app.Activity> type, android.app.Activity[] screen) {
		// The one-element array works as an out parameter, so the test can later read the Intents
		// this activity started.
		screen[0] = open(type, new Intent(context, type)).get();
		// The inner ListView's adapter counts header and footer rows too, which dataRows and row
		// correct for.
		ListView list = ((PullToRefreshListView) screen[0].findViewById(R.id.message_rc_listview)).getRefreshableView();
		// Waits up to 15 seconds, polling every 20 ms, until at least one data row is shown.
		waitFor(() -> list.getAdapter() != null && dataRows(list) > 0);
		return list;
	}

	/**
	 * For example, an adapter count of 4 with one header and one footer gives 2 data rows.
	 */
	private static int dataRows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// Offsets by the header count so that i = 0 is the first data row; a null convertView
		// makes the adapter build a fresh row view.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	private static String enc(String s) throws Exception {
		// Encoding keeps quotes, brackets and non-ASCII text intact inside the query string.
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void anInvitationToAnswerOpensTheQuestion() throws Exception {
		Store.Question q = question(her, "你喜欢猫吗");
		// The qids parameter is a JSON array of question ids, URL-encoded.
		as(server, her, "mod=question&func=set_invite_question&uid=" + me.uid + "&qids=" + enc("[\"" + q.qid + "\"]"));
		android.app.Activity[] screen = new android.app.Activity[1];
		ListView list = openList(CallToAnswer.class, screen);
		View row = row(list, 0);
		assertEquals(Arrays.asList("小红", "你喜欢猫吗"), Arrays.asList(text(row, R.id.cts_nickname), text(row, R.id.cts_question)));
		// The invitation is the store's only message, so opening the list should mark it read.
		waitForServer(server, () -> server.store().msgs.get(0).read);
		row.findViewById(R.id.callBox).performClick();
		// Throws an AssertionError unless the next activity started is Detail.
		Intent detail = started(screen[0], Detail.class);
		assertEquals(Arrays.asList(q.qid, her.uid, "callToAnswer"),
				Arrays.asList(detail.getStringExtra("id"), detail.getStringExtra("uid"), detail.getStringExtra("to")));
	}

	@Test
	public void answersAndCommentsOnMyQuestionLeadToHerAndToTheComments() throws Exception {
		// The question belongs to the logged-in user, so the other user's answer and comment
		// produce messages for that user.
		Store.Question q = question(me, "周末去哪儿");
		as(server, her, "mod=question&func=add_answer&qid=" + q.qid + "&option=1");
		as(server, her, "mod=comment&func=comment&type=1&target_id=" + q.qid + "&content=" + enc("去爬山吧"));
		android.app.Activity[] screen = new android.app.Activity[1];
		ListView list = openList(CallToQuestion.class, screen);
		// openList returns as soon as one row shows, so this waits for both rows.
		waitFor(() -> dataRows(list) == 2);
		// The comment, sent second, is expected at the top; the answer is below it.
		View comment = row(list, 0), answer = row(list, 1);
		assertEquals("周末去哪儿", text(answer, R.id.cts_question));
		comment.findViewById(R.id.callBox).performClick();
		Intent comments = started(screen[0], CommentListActivity.class);
		assertEquals(Arrays.asList(q.qid, me.uid), Arrays.asList(comments.getStringExtra("qid"), comments.getStringExtra("uid")));
		answer.findViewById(R.id.callBox).performClick();
		assertEquals(her.uid, started(screen[0], ShowProfileNewActivity.class).getStringExtra("uid"));
		waitForServer(server, () -> server.store().msgs.stream().allMatch(m -> m.read));
	}

	@Test
	public void commentsOnMyPhotoAndRepliesToMyCommentsOpenWhereTheyWereWritten() throws Exception {
		Store.Photo photo;
		Store.Question q = question(her, "你喜欢狗吗");
		synchronized (server.store()) {
			photo = server.store().addPhoto(me.uid, server.store().putFile(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0 }));
		}
		as(server, her, "mod=comment&func=comment&type=2&target_id=" + photo.pid + "&content=" + enc("好看"));
		Store.Comment mine;
		synchronized (server.store()) {
			// The comment named mine is seeded straight into the store, so that the reply below
			// can name its id in comment_id.
			mine = server.store().addComment("1", q.qid, her.uid, me.uid, "喜欢", "", "");
		}
		as(server, her, "mod=comment&func=reply&type=1&target_id=" + q.qid + "&comment_id=" + mine.id + "&content=" + enc("我也是"));
		android.app.Activity[] screen = new android.app.Activity[1];
		ListView list = openList(CallToComment.class, screen);
		waitFor(() -> dataRows(list) == 2);
		row(list, 0).findViewById(R.id.callBox).performClick();
		Intent reply = started(screen[0], CommentListActivity.class);
		assertEquals(Arrays.asList(q.qid, her.uid), Arrays.asList(reply.getStringExtra("qid"), reply.getStringExtra("uid")));
		row(list, 1).findViewById(R.id.callBox).performClick();
		Intent onPhoto = started(screen[0], PhotoCommentActivity.class);
		// A photo comment opens the photo's comments, with the photo owner as target_uid.
		assertEquals(Arrays.asList(photo.pid, me.uid), Arrays.asList(onPhoto.getStringExtra("pid"), onPhoto.getStringExtra("target_uid")));
		waitForServer(server, () -> server.store().msgs.stream().allMatch(m -> m.read));
	}

	@Test
	public void aLikeLeadsToTheLikersProfile() throws Exception {
		Store.Photo photo;
		synchronized (server.store()) {
			photo = server.store().addPhoto(me.uid, server.store().putFile(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0 }));
		}
		as(server, her, "mod=photo&func=like&pid=" + photo.pid);
		android.app.Activity[] screen = new android.app.Activity[1];
		ListView list = openList(CallToLaud.class, screen);
		View row = row(list, 0);
		assertEquals("小红", text(row, R.id.cts_nickname));
		row.findViewById(R.id.callBox).performClick();
		assertEquals(her.uid, started(screen[0], ShowProfileNewActivity.class).getStringExtra("uid"));
		waitForServer(server, () -> server.store().msgs.get(0).read);
	}
}
