/*
 * Drives the own-profile tab of MainTab under Robolectric against a test backend that each test
 * seeds in setUp. The seed is two users with one question each, plus my signature, tags, an answer
 * and a comment on her question, followed by a login through the Login screen. Tests open the tab
 * with openOwnProfileTab, read views of the embedded ShowProfileNewActivity, and use waitFor while
 * the app's HTTP worker talks to the server. Deletions are checked both in the visible row counts
 * and in the server's store, which is read under the store's lock.
 */
package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.Browse.*;
import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** My own profile (MainTab tab 5) and my questions, answers and comments, deleting a question. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileJobsTest {
	private Context context;
	private BackendServer server;
	/**
	 * The two seeded users; me is registered under PHONE, the number login(PHONE) later types, so
	 * the logged-in user is me.
	 */
	private Store.User me, her;
	/**
	 * The seeded questions; mine.deleted is read after a delete to confirm the server applied it.
	 */
	private Store.Question mine, hers;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		freshServices(context);
		server = TestBackend.start(context);
		me = person(server, PHONE, "小明", "1", 39.90, 116.40);
		her = person(server, "13800000002", "小红", "0", 39.91, 116.41);
		mine = question(server, me, "你喜欢猫还是狗？");
		hers = question(server, her, "周末去哪儿？");
		// on another phone earlier: my signature and tags, an answer to her question and a comment on it
		String cookie = signatureAndTags(server, me, "爱运动", "[\"篮球\"]");
		// The cookie from signatureAndTags carries my session, so this answer and the next comment
		// are recorded as mine; they give the two rows with her title that the question-tab tests
		// count.
		call(server, cookie, "mod=question&func=add_answer&qid=" + hers.qid + "&option=2");
		call(server, cookie, "mod=comment&func=comment&type=1&target_id=" + hers.qid, "content", "好问题");
		// Login runs last, after all server state is seeded, so the first profile load already
		// sees my signature and tags.
		login(PHONE);
	}

	@After
	public void tearDown() {
		// Stops the server started in setUp so the next test begins with its own backend.
		TestBackend.stop(context, server);
	}

	/**
	 * Reads the title text of each question row in list order, so an index in the result is also
	 * the row's position for longPressQuestionRow.
	 */
	private static List<String> titles(ShowProfileNewActivity profile) {
		List<String> l = new ArrayList<String>();
		for (View row : questionRows(profile)) l.add(((TextView) row.findViewById(R.id.profile_showprofile_new_item_title)).getText().toString());
		return l;
	}

	@Test
	public void tabFiveShowsMyOwnProfile() {
		MainTab tab = openOwnProfileTab();
		ShowProfileNewActivity profile = profile(tab);

		assertEquals("小明", text(profile, R.id.header_text_center));
		assertEquals("爱运动", text(profile, R.id.profile_showprofile_signalture));
		// openOwnProfileTab has already waited for the signature to load, so these checks read a
		// filled-in profile rather than the empty layout.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_showprofile_tags_update).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.header_btn_right2).getVisibility()); // settings, no report
		assertEquals(View.GONE, profile.findViewById(R.id.header_btn_right3).getVisibility());
	}

	@Test
	public void myQuestionPageListsMyQuestionAnswerAndCommentAndDeletesMyQuestion() {
		ShowProfileNewActivity profile = profile(openOwnProfileTab());
		profile.findViewById(R.id.question_tab).performClick(); // 问答
		// Three rows are expected: my question, plus my answer and my comment on her question,
		// both shown with her question's title.
		waitFor(() -> questionRows(profile).size() == 3);
		List<String> titles = titles(profile);
		assertTrue(titles.toString(), titles.contains("你喜欢猫还是狗？"));
		assertEquals(2, titles.stream().filter("周末去哪儿？"::equals).count()); // my answer and my comment

		// The row is found by its title because the order of the three rows is not asserted.
		longPressQuestionRow(profile, titles.indexOf("你喜欢猫还是狗？"));
		confirmDialog();
		// The list drops to two rows once the delete reply arrives and the rows reload.
		waitFor(() -> questionRows(profile).size() == 2);
		assertFalse(titles(profile).contains("你喜欢猫还是狗？"));
		// The server thread writes the store, so the flag is read under the same lock
		// waitForServer uses.
		synchronized (server.store()) {
			assertTrue(mine.deleted);
		}
		assertEquals("删除问题成功!", lastToast());
	}

	@Test
	public void tappingTheQuestionTabAgainOpensTheFullQaListByKind() {
		ShowProfileNewActivity profile = profile(openOwnProfileTab());
		profile.findViewById(R.id.question_tab).performClick();
		waitFor(() -> questionRows(profile).size() == 3);

		// A second click on the already loaded question tab starts ShowProfileQasActivity instead
		// of loading rows again.
		profile.findViewById(R.id.question_tab).performClick();
		Intent start = nextStart(ShowProfileQasActivity.class);
		assertEquals(me.uid, start.getStringExtra("uid"));
		assertTrue(start.getBooleanExtra("isSelf", false));
		// The activity is built from the captured intent so it receives the uid and isSelf extras
		// checked above.
		ShowProfileQasActivity qas = Robolectric.buildActivity(ShowProfileQasActivity.class, start).setup().get();
		ListView all = ((PullToRefreshListView) qas.findViewById(R.id.profile_show_qas_listview)).getRefreshableView();
		// Counts data rows only. The pull-to-refresh list adds header and footer views, so an
		// adapter count of 5 with one header and one footer means 3 rows.
		waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 3);

		// each row opens its own question; a long-press deletes the question of its own row
		int myRow = -1;
		// Visits the three data positions, which start right after the header views.
		for (int pos = all.getHeaderViewsCount(); pos < all.getHeaderViewsCount() + 3; pos++) {
			View row = all.getAdapter().getView(pos, null, all);
			String title = ((TextView) row.findViewById(R.id.profile_showprofile_new_item_title)).getText().toString();
			all.performItemClick(row, pos, pos);
			// getNextStartedActivity also removes the intent it returns, so each pass reads the
			// intent its own click started.
			String qid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("qid");
			// The title doubles as the failure message; the row containing 猫 is my question, and
			// the other two rows point to her question.
			assertEquals(title, title.contains("猫") ? mine.qid : hers.qid, qid);
			if (title.contains("猫")) myRow = pos;
		}
		// Long-presses through the listener with the view at myRow, the position of my question
		// recorded in the loop above.
		all.getOnItemLongClickListener().onItemLongClick(all, all.getAdapter().getView(myRow, null, all), myRow, myRow);
		confirmDialog();
		// After the delete, only the two rows for her question remain.
		waitFor(() -> all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 2);
		synchronized (server.store()) {
			assertTrue(mine.deleted);
		}

		qas.findViewById(R.id.profile_show_qas_title_comment).performClick(); // 评论
		// The header switches to 评论 once the comments kind has been chosen.
		waitFor(() -> "评论".equals(text(qas, R.id.header_text_center)));
	}
}
