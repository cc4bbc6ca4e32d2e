/*
 * Drives Detail, DetailSingleQuestionActivity and ShowLargePhotoActivity under Robolectric against
 * a local backend server. It checks that a question opened by id can be answered by option or by
 * own text, or reported, and that an answer leads to UserResultActivity with the expected extras.
 * setUp starts the server, registers an asker and saves a logged-in user, and tearDown stops the
 * server. Each test creates questions over HTTP through FeedTestSupport, builds an activity, and
 * then polls with waitFor until the app's worker threads have reached the server or the UI. The
 * helpers page and tap are also used by DetailQuestionJobsTest.
 */
package com.belvinix.activity.answer;

import static com.belvinix.activity.answer.FeedTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.widget.ImageView;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.app.Dialog;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.Enter;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.ShowLargePhotoActivity;
import com.belvinix.recorder.CircleProgressView;
import com.belvinix.recorder.PlayerView;
import com.belvinix.recorder.TextureVideoPlayer;
import com.belvinix.service.AppServices;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import uk.co.senab.photoview.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/** Open a question by id (link, push, advert, next question) in Detail and answer it. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
	private Application app;
	private BackendServer server;
	/**
	 * Author of every question asked here; result intents and complaints must name this uid as the
	 * target user.
	 */
	private Account asker;
	/**
	 * The account the app is logged in as; answers and complaints are looked up in the server's
	 * store under its uid.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The server has to be up before the accounts below are created over HTTP.
		server = TestBackend.start(app);
		asker = register(server, "13900000002", "小红", "0");
		// savedUser runs last so that the app-side login state (preferences, current user) belongs
		// to this account and not to the asker.
		me = savedUser(app, server, "13800000001", "小明", "1");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
	}

	/** The shown page of a question pager (Detail's or DetailQuestionActivity's). */
	static View page(Activity detail) {
		// Pages are tagged with their position, so this returns null until the adapter has
		// instantiated the current page; openShown waits on exactly that.
		ViewPager pager = detail.findViewById(R.id.answer_detail_viewpager);
		return pager.findViewWithTag(pager.getCurrentItem());
	}

	static void tap(View v) {
		// Sends a down event at time t and an up event 50 ms later at the same point, so listeners
		// that react to touch events see a tap; performClick would dispatch no MotionEvents.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	Detail openShown(Intent intent) throws Exception {
		// setup() runs create, start and resume, but the question arrives from the server later,
		// so the first page may not exist yet when this returns.
		Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
		waitFor(() -> page(detail) != null);
		return detail;
	}

	/**
	 * A link with qid (Enter's "处理外链跳转单题页面的qid": the single-question page), routed by Enter to
	 * MainTab, opens DetailSingleQuestionActivity, where an option answers it.
	 */
	@Test
	public void linkWithQidOpensTheSingleQuestionPageAndAnOptionAnswersIt() throws Exception {
		String qid = ask(server, asker, "周末去爬山吗", "去", "不去");

		Enter enter = Robolectric.buildActivity(Enter.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-home.example/question?qid=" + qid))).setup().get();
		// Enter only forwards to MainTab; MainTab has to be built from that intent before it
		// starts the single-question page.
		Robolectric.buildActivity(MainTab.class, shadowOf(enter).getNextStartedActivity()).setup();
		Intent toSingle = RecommendJobsTest.nextStarted(app, DetailSingleQuestionActivity.class);
		assertEquals(qid, toSingle.getStringExtra("id"));

		DetailSingleQuestionActivity single = Robolectric.buildActivity(DetailSingleQuestionActivity.class, toSingle).setup().get();
		TextView content = single.findViewById(R.id.detail_content);
		waitFor(() -> "周末去爬山吗".equals(content.getText().toString()));
		LinearLayout options = single.findViewById(R.id.answer_option);
		// Child indexes are 0-based and stored options are 1-based, so tapping child 1 (the second
		// option) is recorded as option 2.
		tap(options.getChildAt(1));
		waitFor(() -> server.store().question(qid).answers.containsKey(me.uid));

		assertEquals(2, server.store().question(qid).answers.get(me.uid).option);
		// The page finishes after a successful answer, and only then is the result activity's
		// intent looked for.
		waitFor(() -> single.isFinishing());
		Intent result = RecommendJobsTest.nextStarted(app, UserResultActivity.class);
		assertEquals(qid, result.getStringExtra("qid"));
		assertEquals(asker.uid, result.getStringExtra("uid"));
		assertEquals(1, result.getIntExtra("isFirst", -1));
		// allAnswers lists each option as a letter and its text; with only option answers there is
		// no extra entry, unlike the own-text case below.
		assertEquals(" A、去; B、不去;", result.getStringExtra("allAnswers"));
	}

	@Test
	public void theSingleQuestionPageTakesAnOwnTextAnswerAndAReport() throws Exception {
		String qid = ask(server, asker, "周末去哪玩", "公园", "商场");
		Intent toSingle = new Intent(app, DetailSingleQuestionActivity.class).putExtra("id", qid);
		DetailSingleQuestionActivity single = Robolectric.buildActivity(DetailSingleQuestionActivity.class, toSingle).setup().get();
		waitFor(() -> "周末去哪玩".equals(((TextView) single.findViewById(R.id.detail_content)).getText().toString()));

		PullToRefreshScrollView scroll = single.findViewById(R.id.mylayout);
		// The scroll view's first child opens the dialog of report reasons.
		scroll.getChildAt(0).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_box)).performItemClick(4);
		waitFor(() -> !server.store().complaints.isEmpty());
		assertEquals(qid, server.store().complaints.get(0).targetId);
		// The stored detail key is the clicked position plus one: item 4 gives "5", item 1 gives
		// "2" in the report test below.
		assertEquals("5", server.store().complaints.get(0).detailKey);
		waitFor(() -> "举报成功".equals(lastToast()));
		// A successful report also dismisses the reasons dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		single.findViewById(R.id.other_answer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.setting_account_bind_text)).setText("在家看书");
		// An own-text answer goes through the same dialog as in Detail.
		dialog.findViewById(R.id.setting_account_bind_confirm).performClick();
		waitFor(() -> single.isFinishing());
		assertEquals("在家看书", server.store().question(qid).answers.get(me.uid).text);
		Intent result = RecommendJobsTest.nextStarted(app, UserResultActivity.class);
		// After an own-text answer, allAnswers ends with a C entry for the "other answer" choice
		// as well as the asker's two options.
		assertEquals(" A、公园; B、商场; C、我有其它答案;", result.getStringExtra("allAnswers"));
	}

	/** Detail by a question id, as CallToAnswer starts it for an invitation (the advert and "next question" start it likewise). */
	private Intent byId(String qid) {
		// The "to" extra is carried through to the result intent, as
		// anOptionAnswersTheQuestionOpenedById checks.
		return new Intent(app, Detail.class).putExtra("id", qid).putExtra("uid", asker.uid)
				.putExtra("to", "callToAnswer").putExtra("systemCall", "true");
	}

	@Test
	public void anOptionAnswersTheQuestionOpenedById() throws Exception {
		String qid = ask(server, asker, "周末去看海吗", "去", "不去");
		Detail detail = openShown(byId(qid));
		assertEquals("周末去看海吗", shown(detail));

		// Child 0 is the first option and is stored as option 1.
		tap(((LinearLayout) page(detail).findViewById(R.id.answer_option)).getChildAt(0));
		waitFor(() -> server.store().question(qid).answers.containsKey(me.uid));
		assertEquals(1, server.store().question(qid).answers.get(me.uid).option);
		waitFor(() -> detail.isFinishing());
		Intent result = RecommendJobsTest.nextStarted(app, UserResultActivity.class);
		assertEquals(qid, result.getStringExtra("qid"));
		assertEquals(asker.uid, result.getStringExtra("uid"));
		assertEquals(1, result.getIntExtra("isFirst", -1));
		assertEquals("callToAnswer", result.getStringExtra("to"));
	}


	private static String shown(Detail detail) {
		// Reads the question text of whichever page is current.
		return ((TextView) page(detail).findViewById(R.id.detail_content)).getText().toString();
	}

	@Test
	public void ownTextAnswerGoesThroughTheOtherAnswerDialog() throws Exception {
		String qid = ask(server, asker, "晚饭吃什么", "火锅", "烧烤");
		Detail detail = openShown(byId(qid));

		page(detail).findViewById(R.id.other_answer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming with the field still empty only shows a toast; the dialog stays and is reused
		// right after.
		dialog.findViewById(R.id.setting_account_bind_confirm).performClick();
		assertEquals("请输入你的答案", lastToast());

		((EditText) dialog.findViewById(R.id.setting_account_bind_text)).setText("清粥小菜");
		dialog.findViewById(R.id.setting_account_bind_confirm).performClick();
		waitFor(() -> server.store().question(qid).answers.containsKey(me.uid));

		Store.Answer answer = server.store().question(qid).answers.get(me.uid);
		// free marks an answer given as own text rather than as an option.
		assertTrue(answer.free);
		assertEquals("清粥小菜", answer.text);
		waitFor(() -> detail.isFinishing());
		// Here the result is taken as the very next started activity, without skipping others as
		// nextStarted does.
		Intent result = shadowOf(app).getNextStartedActivity();
		assertEquals(UserResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(" A、火锅; B、烧烤; C、我有其它答案;", result.getStringExtra("allAnswers"));
	}

	@Test
	public void anAnsweredQuestionIsNotOfferedAgainAsUnanswered() throws Exception {
		String older = ask(server, asker, "喜欢猫吗", "喜欢", "不喜欢");
		String answered = ask(server, asker, "喜欢狗吗", "喜欢", "不喜欢");
		String newest = ask(server, asker, "喜欢鱼吗", "喜欢", "不喜欢");
		// The answer is posted straight to the server, so the app learns of it only when it loads
		// questions.
		call(server, me, "mod=question&func=add_answer&qid=" + answered + "&option=1");

		Detail detail = openShown(byId(newest));
		ViewPager pager = detail.findViewById(R.id.answer_detail_viewpager);
		// Opened at the newest question, the pager holds two pages, the newest and the older
		// unanswered one; the answered question is left out.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// Idling the main looper lets the pager instantiate page 1 so that shown reads the older
		// question.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("喜欢猫吗", shown(detail));

		// opened by its id, the answered question goes straight to its result
		Detail again = Robolectric.buildActivity(Detail.class, byId(answered)).setup().get();
		waitFor(() -> again.isFinishing());
		Intent result = shadowOf(app).getNextStartedActivity();
		// Skips any other activities started first until the result activity's intent turns up.
		while (!UserResultActivity.class.getName().equals(result.getComponent().getClassName()))
			result = shadowOf(app).getNextStartedActivity();
		assertEquals(answered, result.getStringExtra("qid"));
		// is_answerd "1" tells the result page that the question was already answered.
		assertEquals("1", result.getStringExtra("is_answerd"));
	}

	@Test
	public void answeringADeletedQuestionShowsItsNotice() throws Exception {
		String qid = ask(server, asker, "明天下雨吗", "会", "不会");
		Detail detail = openShown(byId(qid));
		// The question is deleted after its page is shown, so the options are still on screen when
		// tapped.
		call(server, asker, "mod=question&func=del&id=" + qid);

		LinearLayout options = page(detail).findViewById(R.id.answer_option);
		tap(options.getChildAt(0));
		waitFor(() -> "答题失败：这道题目已经被删除".equals(lastToast()));

		// A failed answer leaves Detail open and stores nothing.
		assertFalse(detail.isFinishing());
		assertTrue(server.store().questions.get(qid).answers.isEmpty());
	}

	@Test
	public void reportingAQuestionSendsTheComplaintOnce() throws Exception {
		String qid = ask(server, asker, "你会游泳吗", "会", "不会");
		Detail detail = openShown(byId(qid));

		PullToRefreshScrollView scroll = page(detail).findViewById(R.id.mylayout);
		scroll.getChildAt(0).performClick();
		ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listview_box);
		shadowOf(reasons).performItemClick(1);
		waitFor(() -> "举报成功".equals(lastToast()));

		Store.Complaint complaint = server.store().complaints.get(0);
		assertEquals(me.uid, complaint.from);
		assertEquals(asker.uid, complaint.targetUid);
		assertEquals(qid, complaint.targetId);
		// Item 1 is stored as detail key "2".
		assertEquals("2", complaint.detailKey);

		scroll.getChildAt(0).performClick();
		reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listview_box);
		shadowOf(reasons).performItemClick(0);
		// Only the main looper is idled, so the rejection toast for a second report appears
		// without waiting on worker threads; the store still holds a single complaint.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("已经举报过该问题了", lastToast());
		assertEquals(1, server.store().complaints.size());
	}

	@Test
	public void thePictureOpensFullScreenInAPhotoView() throws Exception {
		String qid = ask(server, asker, "这是哪里", "海边", "山上");
		Detail detail = openShown(byId(qid));

		page(detail).findViewById(R.id.recommand_item_image).performClick();
		Intent large = shadowOf(app).getNextStartedActivity();
		// Skips other started activities until the full-screen photo intent turns up.
		while (!ShowLargePhotoActivity.class.getName().equals(large.getComponent().getClassName()))
			large = shadowOf(app).getNextStartedActivity();
		String picFile = server.store().question(qid).picFile;
		// The large picture's address is the server's file path for the question's picFile, ending
		// in "/600.png".
		assertEquals(server.baseUrl() + "files/" + picFile + "/600.png", large.getStringExtra("pic_large"));

		ShowLargePhotoActivity photo = Robolectric.buildActivity(ShowLargePhotoActivity.class, large).setup().get();
		PhotoView image = photo.findViewById(R.id.image);
		// The drawable is set only once the download has finished, so waiting on it proves the
		// picture loaded.
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void aPictureThatCannotBeLoadedStillClosesTheLoadingDialog() throws Exception {
		// The file name "none" has no file behind it on the server, so the load fails.
		Intent large = new Intent(app, ShowLargePhotoActivity.class).putExtra("pic_large", server.baseUrl() + "files/none/600.png");
		Robolectric.buildActivity(ShowLargePhotoActivity.class, large).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The loading dialog is shown at setup and must close even though the load fails.
		waitFor(() -> !loading.isShowing());
	}

	@Test
	public void aVideoQuestionDownloadsItsVideoWithProgressAndPlaysIt() throws Exception {
		byte[] video = video();
		String qid = askVideo(server, asker, "看看这段视频", video, "好看", "一般");
		// Every data source reports a 3000 ms duration with no preparation delay, so playback can
		// start as soon as the file is set.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Detail detail = openShown(byId(qid));

		View p = page(detail);
		ImageView start = p.findViewById(R.id.recommand_item_start);
		CircleProgressView progress = p.findViewById(R.id.recommand_item_progress);
		TextureVideoPlayer player = p.findViewById(R.id.recommand_item_videoview);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(View.VISIBLE, player.getVisibility());
		// the framework hands the TextureView its surface when the view is first drawn
		player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);

		start.performClick();
		// While the video downloads, the start button is hidden and the circular progress is
		// shown.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, start.getVisibility());
		waitFor(() -> player.getPlayState() == PlayerView.PlayState.PLAY);
		// The progress view hides again once the player reaches PLAY.
		assertEquals(View.GONE, progress.getVisibility());
		String url = server.baseUrl() + "files/" + server.store().question(qid).videoFile + "/video.mp4";
		// The downloaded video is cached under its URL, so the cached file must hold exactly the
		// uploaded bytes.
		String saved = AppServices.getInstance(app).getFileManager().getCachedFile(url, null);
		assertArrayEquals(video, java.nio.file.Files.readAllBytes(new java.io.File(saved).toPath()));

		// Clicking the playing video pauses it and brings back the start button.
		player.performClick();
		assertEquals(PlayerView.PlayState.PAUSE, player.getPlayState());
		assertEquals(View.VISIBLE, start.getVisibility());
	}
}
