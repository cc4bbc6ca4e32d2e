/*
 * Exercises DetailQuestionActivity as reached from Recommend's lists inside MainTab, with the same
 * server and logged-in user setup as DetailJobsTest. Tests open a row of the user-question list or
 * of the editor list, check the intent extras, then use DetailJobsTest's page and tap to answer
 * and follow the result activity that is started. clickRow gets a row view from the list's
 * adapter, performs an item click on it, and returns the next DetailQuestionActivity intent.
 */
package com.belvinix.activity.answer;

import static com.belvinix.activity.answer.FeedTestSupport.*;
import static com.belvinix.activity.answer.RecommendJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.guide.DetailGuideActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.BackendServer;
import backend.Store;

/** Answer a recommended question in DetailQuestionActivity, reached from Recommend's list. */
@RunWith(RobolectricTestRunner.class)
public class DetailQuestionJobsTest {
	private Application app;
	private BackendServer server;
	private Account asker;
	private Account me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestBackend.start(app);
		asker = register(server, "13900000002", "小红", "0");
		me = savedUser(app, server, "13800000001", "小明", "1");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
	}

	private static Intent clickRow(PullToRefreshListView users, int row) {
		ListView lv = users.getRefreshableView();
		// row is a data index; adding the header count turns it into a ListView position, because
		// the pull-to-refresh list can hold header views.
		View view = lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
		lv.performItemClick(view, row + lv.getHeaderViewsCount(), row);
		return nextStarted(RuntimeEnvironment.getApplication(), DetailQuestionActivity.class);
	}

	@Test
	public void aRecommendedQuestionIsAnsweredAfterTheGuideAndLeadsToItsResult() throws Exception {
		// 25 questions are asked, one more than the 24 rows the first page shows.
		for (int i = 1; i <= 25; i++) ask(server, asker, "问题" + i, "是", "否");
		ActivityController<MainTab> main = openMainTab(app);
		Recommend rec = (Recommend) main.get().getLocalActivityManager().getActivity("RecommendNew");
		PullToRefreshListView users = list(rec, 0);
		// The list shows the newest first, so row 0 is 问题25 and row 21 is 问题4.
		waitFor(() -> rows(users) == 24);

		Intent toDetail = clickRow(users, 21);
		assertEquals("detail", toDetail.getStringExtra("from"));
		assertEquals("false", toDetail.getStringExtra("isSystem"));
		assertEquals(21, toDetail.getIntExtra("position", -1));
		DetailQuestionActivity dq = Robolectric.buildActivity(DetailQuestionActivity.class, toDetail).setup().get();
		// Opening the page starts the guide activity.
		assertNotNull(nextStarted(app, DetailGuideActivity.class));
		waitFor(() -> DetailJobsTest.page(dq) != null);
		assertEquals("问题4", ((TextView) DetailJobsTest.page(dq).findViewById(R.id.detail_content)).getText().toString());

		// swiping on near the end loads the list's next page
		ViewPager pager = dq.findViewById(R.id.answer_detail_viewpager);
		// Moving to page 22 of the 24 loaded makes the pager fetch the list's next page, and the
		// count grows to 25.
		pager.setCurrentItem(22);
		waitFor(() -> pager.getAdapter().getCount() == 25 && DetailJobsTest.page(dq) != null);
		assertEquals("问题3", ((TextView) DetailJobsTest.page(dq).findViewById(R.id.detail_content)).getText().toString());

		// The pager and rec.userQuestions share positions, so index 22 gives the id of the
		// question now shown.
		String qid = rec.userQuestions.get(22).optString("id");
		// Child 1 is the second option and is stored as option 2.
		DetailJobsTest.tap(((LinearLayout) DetailJobsTest.page(dq).findViewById(R.id.answer_option)).getChildAt(1));
		waitFor(() -> server.store().question(qid).answers.containsKey(me.uid));
		assertEquals(2, server.store().question(qid).answers.get(me.uid).option);
		waitFor(() -> dq.isFinishing());
		Intent result = nextStarted(app, UserResultActivity.class);
		assertEquals(qid, result.getStringExtra("qid"));
		assertEquals(asker.uid, result.getStringExtra("uid"));
		assertEquals(1, result.getIntExtra("isFirst", -1));
		assertEquals("detail", result.getStringExtra("from"));
		assertEquals(" A、是; B、否;", result.getStringExtra("allAnswers"));

		// back on the list, the answered question is marked and opens its result, not its options
		main.pause().resume();
		assertEquals(rec.getResources().getColor(R.color.font_color3),
				((TextView) rowView(users, 22, R.id.wf_cont)).getCurrentTextColor());
		Intent again = clickRow(users, 22);
		DetailQuestionActivity reopened = Robolectric.buildActivity(DetailQuestionActivity.class, again).setup().get();
		Intent shown = nextStarted(app, UserResultActivity.class);
		assertEquals(qid, shown.getStringExtra("qid"));
		assertEquals("1", shown.getStringExtra("is_answerd"));
		// The reopened page does not show the options: it starts the result with is_answerd "1"
		// and finishes at once.
		assertEquals(true, reopened.isFinishing());
	}

	@Test
	public void anEditorQuestionTakesAnOwnTextAnswerAndLeadsToTheEditorResult() throws Exception {
		Store.Question q = server.addSystemQuestion("你最喜欢的季节", Arrays.asList("春天", "夏天", "秋天"), picture());
		Recommend rec = openRecommend(app);
		((ViewPager) rec.findViewById(R.id.profile_show_qas_viewpager)).setCurrentItem(1);
		PullToRefreshListView editors = list(rec, 1);
		waitFor(() -> rows(editors) == 1);

		rowView(editors, 0, R.id.everyday_question_image).performClick();
		Intent toDetail = nextStarted(app, DetailQuestionActivity.class);
		assertEquals("true", toDetail.getStringExtra("isSystem"));
		DetailQuestionActivity dq = Robolectric.buildActivity(DetailQuestionActivity.class, toDetail).setup().get();
		waitFor(() -> DetailJobsTest.page(dq) != null);

		DetailJobsTest.page(dq).findViewById(R.id.other_answer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.setting_account_bind_text)).setText("冬天");
		dialog.findViewById(R.id.setting_account_bind_confirm).performClick();
		// q is the store's own question object, so its answers can be read directly.
		waitFor(() -> q.answers.containsKey(me.uid));
		assertEquals("冬天", q.answers.get(me.uid).text);
		waitFor(() -> dq.isFinishing());

		Intent result = nextStarted(app, ResultSystemActivity.class);
		assertEquals(q.qid, result.getStringExtra("qid"));
		// For an editor question an own-text answer gives is_answerd "2".
		assertEquals("2", result.getStringExtra("is_answerd"));
		// myoption_key is one past the three options, the D slot of the "other answer" choice.
		assertEquals("4", result.getStringExtra("myoption_key"));
		assertEquals(" A、春天; B、夏天; C、秋天; D、我有其它答案;", result.getStringExtra("allAnswers"));
	}
}
