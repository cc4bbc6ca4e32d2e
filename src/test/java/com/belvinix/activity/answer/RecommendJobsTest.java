/*
 * Drives the Recommend tab of MainTab against a backend server started for each test. setUp
 * registers an asker and a saved local user, and each test seeds questions, an advert or a release
 * on the server before opening the app from Enter. The tests then check the two pager lists, the
 * advert, the update dialog and what row clicks start. The static helpers find a page's list by
 * its adapter type, read rows straight from the adapter and simulate finger drags; pull first
 * waits for the previous refresh to settle.
 */
package com.belvinix.activity.answer;

import static com.belvinix.activity.answer.FeedTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.Enter;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.VideoGuideDialog;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.service.update.UpdateService;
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

/** Browse the recommended questions on MainTab's first tab. */
@RunWith(RobolectricTestRunner.class)
public class RecommendJobsTest {
	private Application app;
	/**
	 * Started in setUp and stopped in tearDown, so each test sees only the data it seeds.
	 */
	private BackendServer server;
	/**
	 * Author of every user question the tests seed; its uid is checked against the profile extra.
	 */
	private Account asker;
	private Account me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must start before the registrations below, which are sent to this server.
		server = TestBackend.start(app);
		asker = register(server, "13900000002", "小红", "0");
		me = savedUser(app, server, "13800000001", "小明", "1");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
	}

	/** The app's start with the saved user: Enter, then MainTab, whose first tab is Recommend. */
	static Recommend openRecommend(Application app) {
		// Tab activities live in MainTab's LocalActivityManager under their tab ids, and the first
		// tab's id is "RecommendNew".
		return (Recommend) openMainTab(app).get().getLocalActivityManager().getActivity("RecommendNew");
	}

	static ActivityController<MainTab> openMainTab(Application app) {
		// Enter is fully set up first, so the Intent it starts, with whatever extras it adds, is
		// the one MainTab is built from.
		Enter enter = Robolectric.buildActivity(Enter.class, new Intent(app, Enter.class)).setup().get();
		return Robolectric.buildActivity(MainTab.class, shadowOf(enter).getNextStartedActivity()).setup();
	}

	/** The next started activity of that class (others started on the way are passed over). */
	static Intent nextStarted(Application app, Class<?> type) {
		// Each call takes one intent off the queue, so intents of other classes met on the way are
		// gone for later calls; the loop ends when the queue returns null.
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
			if (type.getName().equals(i.getComponent().getClassName())) return i;
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	/**
	 * Page 0 is the page whose data adapter is Recommend.UserListAdapter, and any other number
	 * selects a page with another adapter, so the ViewPager's child order is not relied on.
	 */
	static PullToRefreshListView list(Recommend rec, int page) {
		ViewPager pager = rec.findViewById(R.id.profile_show_qas_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			PullToRefreshListView l = v.findViewById(R.id.recommand_pager_mylistview);
			// The ListView's adapter is a HeaderViewListAdapter because the pull-to-refresh list
			// adds header and footer views, so the data adapter is unwrapped before its type is
			// checked.
			boolean isUserPage = ((ListAdapter) ((HeaderViewListAdapter) l.getRefreshableView().getAdapter())
					.getWrappedAdapter()) instanceof Recommend.UserListAdapter;
			if (isUserPage == (page == 0)) return l;
		}
		throw new AssertionError("no page " + page);
	}

	static int rows(PullToRefreshListView l) {
		// Counts data rows only: the wrapped adapter leaves out the header and footer views that
		// the ListView's own count includes.
		return ((HeaderViewListAdapter) l.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	static View rowView(PullToRefreshListView l, int row, int id) {
		ListView lv = l.getRefreshableView();
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// A null convertView makes the adapter build a new row from its current data, so any row
		// can be read or clicked even off screen; this is not the view the list shows.
		return a.getView(row, null, lv).findViewById(id);
	}

	static String rowText(PullToRefreshListView l, int row, int id) {
		return ((TextView) rowView(l, row, id)).getText().toString();
	}

	/** A finger drag on the list: down from its top (refresh) or up from its end (next page). */
	static void pull(PullToRefreshListView l, boolean fromEnd) throws InterruptedException {
		// A new drag starts only once the previous refresh is over and its header has scrolled
		// back, so two pulls never overlap.
		waitFor(() -> !l.isRefreshing() && l.getScrollY() == 0); // the last refresh's header has slid away
		ListView lv = l.getRefreshableView();
		// laid out as the next frame would (the list changed), then scrolled to its end as a finger would
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		// Lays the ListView out with its new data; otherwise it still holds the children of its
		// old data when scrolled.
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		// Only for a pull from the end: up to 100 half-height scrolls, e.g. 40,000 px for an 800
		// px list.
		for (int i = 0; fromEnd && i < 100; i++)
			lv.scrollListBy(lv.getHeight() / 2);
		// Runs the work the layout and scrolls posted before the touch stream begins.
		shadowOf(Looper.getMainLooper()).idle();
		float x = l.getWidth() / 2f, y = fromEnd ? l.getHeight() - 10 : 10, step = fromEnd ? -40 : 40;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// 15 moves 10 ms apart carry the finger 600 px; on an 800 px list a pull from the end goes
		// from y=790 to y=190, and a pull from the top goes from y=10 to y=610.
		for (int i = 1; i <= 15; i++)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 15 * step, 0));
	}

	@Test
	public void bothListsPageAndRefreshByPulling() throws Exception {
		// 25 user questions and 11 editor questions, so each list needs more than its first page
		// of 24 and 10 rows.
		for (int i = 1; i <= 25; i++) ask(server, asker, "问题" + i, "是", "否");
		for (int i = 1; i <= 11; i++) server.addSystemQuestion("小编题" + i, Arrays.asList("甲", "乙"), picture());

		Recommend rec = openRecommend(app);
		PullToRefreshListView users = list(rec, 0);
		// Newest first, so the last question asked heads the first page.
		waitFor(() -> rows(users) == 24);
		assertEquals("问题25", rowText(users, 0, R.id.wf_cont));
		assertEquals("小红", rowText(users, 0, R.id.recom_user_name));

		ask(server, asker, "新问题", "是", "否");
		pull(users, false);
		waitFor(() -> "新问题".equals(rowText(users, 0, R.id.wf_cont)));
		// The refresh replaces the first page rather than adding to it: still 24 rows, with the
		// new question on top.
		assertEquals(24, rows(users));
		pull(users, true);
		// 26 questions now exist, so the next page adds the last 2 to the 24 loaded, and the
		// oldest ends the list at row 25.
		waitFor(() -> rows(users) == 26);
		assertEquals("问题1", rowText(users, 25, R.id.wf_cont));

		ViewPager pager = rec.findViewById(R.id.profile_show_qas_viewpager);
		pager.setCurrentItem(1);
		assertEquals("小编牵线", ((TextView) rec.findViewById(R.id.header_text_center)).getText().toString());
		PullToRefreshListView editors = list(rec, 1);
		waitFor(() -> rows(editors) == 10);
		assertEquals("小编题11", rowText(editors, 0, R.id.everyday_question_content));
		// Only row 0, the newest editor question, shows the today image.
		assertEquals(View.VISIBLE, rowView(editors, 0, R.id.everyday_question_todayimg).getVisibility());
		assertEquals(View.GONE, rowView(editors, 1, R.id.everyday_question_todayimg).getVisibility());
		pull(editors, true);
		// The editors' second page holds the one question beyond the first 10, which is the
		// oldest.
		waitFor(() -> rows(editors) == 11);
		assertEquals("小编题1", rowText(editors, 10, R.id.everyday_question_content));
	}

	@Test
	public void theTopAdvertOpensItsQuestionAndTheUpdateCheckOffersTheNewVersion() throws Exception {
		// The advert links to this question, and its expiry is set later than the current time.
		String qid = ask(server, asker, "广告里的问题", "是", "否");
		server.addAdvert(picture(), qid, "", System.currentTimeMillis() + 86400000L);
		server.publishRelease("2.0", 2, "修复了一些问题", new byte[] {'P', 'K', 3, 4, 0, 0});

		Recommend rec = openRecommend(app);
		View advert = rec.findViewById(R.id.recommand_adver_include);
		waitFor(() -> advert.getVisibility() == View.VISIBLE);
		rec.findViewById(R.id.recommand_adver_image).performClick();
		Intent toDetail = nextStarted(app, Detail.class);
		assertEquals(qid, toDetail.getStringExtra("id"));
		// The click starts Detail with the question id and the source "adver", and it hides the
		// advert block.
		assertEquals("adver", toDetail.getStringExtra("from"));
		assertEquals(View.GONE, advert.getVisibility());

		// The update dialog appears only after the check's reply, so the test waits for the latest
		// dialog to carry the shared dialog title view.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.global_dialog_title) != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("更新提示", ((TextView) update.findViewById(R.id.global_dialog_title)).getText().toString());
		assertEquals("修复了一些问题", ((TextView) update.findViewById(R.id.setting_account_bind_text)).getText().toString());
		// Confirming starts UpdateService; idling the main looper runs what the click posted
		// before the started service is read.
		update.findViewById(R.id.setting_account_bind_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The download URL is the server's base URL, then "files/", the stored release's apk file
		// id and "/app.apk".
		assertEquals(server.baseUrl() + "files/" + server.store().release.apkFile + "/app.apk", service.getStringExtra("url"));
	}

	@Test
	public void aRowOpensTheAskersProfileOrSharesTheQuestionAndTheTabReloadsTheList() throws Exception {
		String qid = ask(server, asker, "今晚看电影吗", "看", "不看");
		// MainTab is kept here, unlike in openRecommend, because its tab buttons are clicked at
		// the end.
		MainTab main = openMainTab(app).get();
		Recommend rec = (Recommend) main.getLocalActivityManager().getActivity("RecommendNew");
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof VideoGuideDialog));
		PullToRefreshListView users = list(rec, 0);
		waitFor(() -> rows(users) == 1);

		rowView(users, 0, R.id.recom_user_avatar).performClick();
		Intent profile = nextStarted(app, ShowProfileNewActivity.class);
		assertEquals(asker.uid, profile.getStringExtra("uid"));
		assertEquals("1", profile.getStringExtra("from"));

		// The share icon starts OpenMainLayer with from 3, the question id and the content
		// followed by each option, lettered and ended by ";".
		rowView(users, 0, R.id.wf_cont_share_img).performClick();
		Intent share = nextStarted(app, OpenMainLayer.class);
		assertEquals(3, share.getIntExtra("from", 0));
		assertEquals(qid, share.getStringExtra("qid"));
		assertEquals("今晚看电影吗 A、看; B、不看;", share.getStringExtra("content"));

		// going back to the first tab reloads the list from its first page
		ask(server, asker, "明早跑步吗", "跑", "不跑");
		// Leaving for the second tab and coming back reloads the first page, so a question asked
		// after the load tops the list without a pull.
		main.findViewById(R.id.tab_main2).performClick();
		main.findViewById(R.id.tab_main1).performClick();
		waitFor(() -> "明早跑步吗".equals(rowText(users, 0, R.id.wf_cont)));
	}
}
