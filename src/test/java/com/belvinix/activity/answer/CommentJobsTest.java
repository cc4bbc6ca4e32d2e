/*
 * Exercises the comment screen of a question against a live backend. setUp has one user ask a
 * question and a second user answer it, logs the app in as the second user, and opens that user's
 * result screen and from it the comment list. It then waits until the asker's comment shows. Tests
 * post through the text box and send button, find rows by their content text, and check both the
 * screen and the backend store, waiting wherever a reply comes over the network.
 */
package com.belvinix.activity.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.Store;

/** Comment on a question, reply, like, delete and report comments (CommentListActivity). */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private String qid;
	private String askerUid;
	private String askerSid;
	/**
	 * Id of the asker's comment, used to check replies and likes in the store.
	 */
	private String askerCommentId;
	private String myUid;
	private CommentListActivity comments;
	private ListView rows;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.start(context);
		askerSid = ResultFlow.register(server, "13900000002", "小红", "0");
		String mySid = ResultFlow.register(server, "13800000001", "小明", "1");
		// The question's options are 爬山 and 看电影; the rows later show the asker on A 爬山 and the
		// answering user, who picks option 2, on B 看电影.
		qid = ResultFlow.ask(server, askerSid, false, "周末去哪儿", 1, "爬山", "看电影");
		askerUid = server.store().question(qid).uid;
		ResultFlow.answer(server, mySid, qid, 2);
		askerCommentId = ResultFlow.comment(server, askerSid, qid, "周六去吧");
		// The app is logged in as the answering user, so every comment sent from the screen is
		// theirs.
		myUid = ResultFlow.logInApp("13800000001").uid;
		UserResultActivity result = ResultFlow.openUserResult(server, qid);
		result.findViewById(R.id.answer_result_normal_comment).performClick();
		// The comment list is built from the intent the result screen started, so it receives
		// whatever extras that screen passes.
		comments = Robolectric.buildActivity(CommentListActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
		rows = ((PullToRefreshListView) comments.findViewById(R.id.result_system_comment_list)).getRefreshableView();
		// The first list load comes back over the network, so setUp waits for the asker's row
		// before any test runs.
		ResultFlow.waitFor(() -> row("周六去吧") != null);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private View row(String content) {
		// Finds a row by its content text among the list's rows; the tests treat null as no such
		// row.
		return ResultFlow.row(rows, R.id.result_system_comment_list_content, content);
	}

	private static String option(View row) {
		return ((TextView) row.findViewById(R.id.result_system_comment_list_option)).getText().toString();
	}

	private void send(String text) {
		((EditText) comments.findViewById(R.id.setting_msg_txtbox)).setText(text);
		comments.findViewById(R.id.btn_setting_msg).performClick();
	}

	private Store.Comment stored(String content) {
		// Only comments not marked deleted count, so a deleted comment reads as null here.
		for (Store.Comment c : server.store().comments.values())
			if (c.content.equals(content) && !c.deleted) return c;
		return null;
	}

	@Test
	public void commentAndReplyReachTheServerAndTopTheList() throws Exception {
		send("我也想去爬山");
		ResultFlow.waitFor(() -> row("我也想去爬山") != null);
		assertEquals(myUid, stored("我也想去爬山").uid);
		assertEquals("B 看电影", option(row("我也想去爬山")));
		assertEquals("A 爬山", option(row("周六去吧"))); // each comment shows its writer's answer
		// The box is emptied once a comment is sent.
		assertEquals("", ((EditText) comments.findViewById(R.id.setting_msg_txtbox)).getText().toString());

		row("周六去吧").performClick();
		// Tapping a row turns the box into a reply: the hint uses an ASCII colon, while the sent
		// and shown reply text uses a full-width one.
		assertEquals("回复小红:", ((EditText) comments.findViewById(R.id.setting_msg_txtbox)).getHint().toString());
		send("好呀");
		ResultFlow.waitFor(() -> row("回复小红：好呀") != null);
		// The reply is stored with replyTo set to the asker's comment and appears as the first row
		// after the list headers.
		assertEquals(askerCommentId, stored("回复小红：好呀").replyTo);
		assertEquals("回复小红：好呀", ((TextView) rows.getChildAt(rows.getHeaderViewsCount())
				.findViewById(R.id.result_system_comment_list_content)).getText().toString());
	}

	@Test
	public void aCommentWithSpacesAndQuerySignsReachesTheServerWhole() throws Exception {
		// Spaces, & and = must survive the request, and the stored text has to match exactly.
		send("爬山 & 看电影=好");
		ResultFlow.waitFor(() -> row("爬山 & 看电影=好") != null);
		assertEquals(myUid, stored("爬山 & 看电影=好").uid);
	}

	@Test
	public void likeThenDeleteMineThenReportTheirs() throws Exception {
		row("周六去吧").findViewById(R.id.result_system_comment_list_zan).performClick();
		// The like is checked in the store first, then as the count 1 on the row.
		ResultFlow.waitFor(() -> server.store().comments.get(askerCommentId).likes.contains(myUid));
		assertEquals("1", ((TextView) row("周六去吧").findViewById(R.id.result_system_comment_list_zan)).getText().toString());

		send("说错了");
		ResultFlow.waitFor(() -> row("说错了") != null);
		// Long-pressing one's own comment and confirming deletes it; the same steps on another
		// user's comment file a report instead.
		row("说错了").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		ResultFlow.waitFor(() -> row("说错了") == null);
		assertNull(stored("说错了"));

		row("周六去吧").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		ResultFlow.waitFor(() -> "举报成功".equals(ResultFlow.toast()));
		Store.Complaint complaint = server.store().complaints.get(0);
		assertEquals(askerUid, complaint.targetUid);
		assertEquals("30", complaint.sortKey);
		row("周六去吧").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		// A second report of the same comment is refused with a toast and adds no complaint.
		ResultFlow.waitFor(() -> "已经举报了该评论".equals(ResultFlow.toast()));
		assertEquals(1, server.store().complaints.size());
	}

	@Test
	public void theFacePanelWritesAFaceThatIsSentAndShownAsAPicture() throws Exception {
		comments.findViewById(R.id.btn_setting_msg_face).performClick();
		assertEquals(View.VISIBLE, comments.findViewById(R.id.ll_facechoose).getVisibility());
		GridView faces = findGrid((ViewGroup) comments.findViewById(R.id.ll_facechoose));
		// The first face inserts its tag text into the box.
		faces.performItemClick(null, 0, 0);
		EditText box = (EditText) comments.findViewById(R.id.setting_msg_txtbox);
		assertEquals("[安慰]", box.getText().toString());

		box.append("加油");
		comments.findViewById(R.id.btn_setting_msg).performClick();
		ResultFlow.waitFor(() -> row("[安慰]加油") != null);
		// Sending closes the face panel.
		assertEquals(View.GONE, comments.findViewById(R.id.ll_facechoose).getVisibility());
		assertTrue(stored("[安慰]加油") != null);
		TextView shown = (TextView) row("[安慰]加油").findViewById(R.id.result_system_comment_list_content);
		// The four characters of the tag [安慰] are shown as one image span.
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, 4, ImageSpan.class).length);
	}

	/**
	 * Depth-first search for the first GridView under group; returns null when there is none.
	 */
	private static GridView findGrid(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof GridView) return (GridView) v;
			GridView inner = v instanceof ViewGroup ? findGrid((ViewGroup) v) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	@Test
	public void theReviewShowsTheQuestionAndBothAnswers() throws Exception {
		// The right header button starts the review, ResultDetailDialog.
		comments.findViewById(R.id.header_btn_right2).performClick();
		Intent review = shadowOf(comments).getNextStartedActivity();
		assertEquals(ResultDetailDialog.class.getName(), review.getComponent().getClassName());

		final ResultDetailDialog dialog = Robolectric.buildActivity(ResultDetailDialog.class, review).setup().get();
		final TextView content = (TextView) dialog.findViewById(R.id.answer_result_dialog_content);
		// The review loads its content from the backend, so the test waits for the question text.
		ResultFlow.waitFor(() -> "周末去哪儿".equals(content.getText().toString()));
		assertEquals("B 看电影", ((TextView) dialog.findViewById(R.id.answer_result_dialog_option)).getText().toString());
		assertEquals("A 爬山", ((TextView) dialog.findViewById(R.id.answer_result_dialog_option_he)).getText().toString());
		assertEquals("小红选", ((TextView) dialog.findViewById(R.id.answer_result_dialog_option_he_nick)).getText().toString());
		dialog.findViewById(R.id.answer_result_dialog_know).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void anEmptyOrBlankCommentIsNotSent() throws Exception {
		send("");
		// An empty box and a box of only spaces get different toasts, and neither is sent.
		assertEquals("请输入评论！", ResultFlow.toast());
		send("   ");
		assertEquals("输入评论有误，请重新输入！", ResultFlow.toast());

		send("真的");
		ResultFlow.waitFor(() -> row("真的") != null); // requests go out one after another
		// There are two comments on the question, the asker's and 真的, so neither refused attempt
		// reached the backend.
		assertEquals(2, server.store().commentsOn("1", qid).size());
	}

	@Test
	public void aLikeCountsOnceAndNotForOnesOwnComment() throws Exception {
		send("我的");
		ResultFlow.waitFor(() -> row("我的") != null);
		row("我的").findViewById(R.id.result_system_comment_list_zan).performClick();
		// Liking one's own comment is refused with a toast before anything reaches the backend, so
		// no wait is needed.
		assertEquals("不能对自己赞", ResultFlow.toast());

		row("周六去吧").findViewById(R.id.result_system_comment_list_zan).performClick();
		ResultFlow.waitFor(() -> server.store().comments.get(askerCommentId).likes.contains(myUid));
		row("周六去吧").findViewById(R.id.result_system_comment_list_zan).performClick();
		// A second like is refused and the count stays at 1.
		assertEquals("已赞过该条评论", ResultFlow.toast());
		assertEquals("1", ((TextView) row("周六去吧").findViewById(R.id.result_system_comment_list_zan)).getText().toString());
		// The refused self-like left no like in the store.
		assertEquals(0, stored("我的").likes.size());
	}

	@Test
	public void onceTheQuestionIsDeletedACommentFailsAndTheReviewCloses() throws Exception {
		// The asker deletes the question by calling the backend API directly, outside the app.
		ResultFlow.api(server, askerSid, "mod=question&func=del&id=" + qid);

		send("还在吗");
		ResultFlow.waitFor(() -> "评论失败!".equals(ResultFlow.toast()));
		// A failed comment adds no row.
		assertNull(row("还在吗"));

		final ResultDetailDialog review = Robolectric.buildActivity(ResultDetailDialog.class,
				new Intent(context, ResultDetailDialog.class).putExtra("qid", qid).putExtra("uid", askerUid)).setup().get();
		// Opened directly with qid and uid, the review closes itself with a toast once the backend
		// reports the question gone.
		ResultFlow.waitFor(() -> review.isFinishing());
		assertEquals("该问题已被删除", ResultFlow.toast());
	}
}
