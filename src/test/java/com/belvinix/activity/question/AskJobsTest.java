/*
 * Drives the ask flow end to end under Robolectric with ShadowCamcorder. A test types a question,
 * adds a photo (camera or album, then crop) or a recorded video, picks an audience and share
 * platforms, and posts to the test backend. setUp starts the server, resets Platform and logs in
 * through AskSupport. Most tests then read the single stored question from server.store() after
 * the ask screen finishes and check its content, options, flag, media and audience. Both
 * QuestionActivity, opened from MainTab's third tab, and the older Question screen are covered;
 * Question first shows a guide dialog that tests dismiss or walk through.
 */
package com.belvinix.activity.question;

import static com.belvinix.activity.question.AskSupport.cropAndUse;
import static com.belvinix.activity.question.AskSupport.follow;
import static com.belvinix.activity.question.AskSupport.idleFor;
import static com.belvinix.activity.question.AskSupport.idleUntil;
import static com.belvinix.activity.question.AskSupport.lastToast;
import static com.belvinix.activity.question.AskSupport.returnResult;
import static com.belvinix.activity.question.AskSupport.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.register.ScrollPicker;
import com.belvinix.recorder.FFmpegRecorderActivity;
import com.belvinix.recorder.RecorderHelper;
import com.belvinix.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;

/** Asking a question with a photo or video, for an audience, shared to platforms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCamcorder.class)
public class AskJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		Platform.reset();
		// The logged-in user, whose uid and location the posted questions are compared against.
		me = AskSupport.logIn(context, server);
	}

	@After
	public void tearDown() {
		// Stops the server started in setUp.
		TestBackend.stop(context, server);
	}

	/** MainTab's tab 3 opens the ask screen. */
	private ActivityController<QuestionActivity> openAskTab(ActivityController<MainTab> main) {
		main.get().findViewById(R.id.tab_main3).performClick();
		// follow picks up the activity the tab click started and returns its controller.
		return follow(main.get(), QuestionActivity.class);
	}

	private static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.question_textarea)).setText(text);
	}

	@Test
	public void askWithCameraPhotoFromTheAskTab() throws Exception {
		ActivityController<MainTab> main = ActivityController.of(new MainTab()).setup();
		QuestionActivity ask = openAskTab(main).get();
		type(ask, "周末去爬山还是看电影？");
		takePhoto(ask, 800, 600);
		cropAndUse(ask);
		// a third answer, marked as the asker's own
		ask.findViewById(R.id.qa_choice_first_button).performClick();
		// Children 0 and 1 are the default answers 嗯 and 呸, as the stored options show, so child 2
		// is the row just added.
		ViewGroup rows = (ViewGroup) ask.findViewById(R.id.qa_choice_first_contentbox);
		((EditText) rows.getChildAt(2).findViewById(R.id.answer_name_content)).setText("都不去");
		// Marks the new row as the asker's own; the question is stored with ownerOption 3, the
		// third row counted from 1.
		rows.getChildAt(2).findViewById(R.id.answer_choice).performClick();

		// The right header button posts; the screen finishes once the post succeeds, which the
		// wait below relies on.
		ask.findViewById(R.id.header_btn_right2).performClick();
		idleUntil(() -> ask.isFinishing());

		assertEquals("发布成功", lastToast());
		// Exactly one question was posted, so the first value in the store is it.
		Store.Question q = server.store().questions.values().iterator().next();
		assertEquals("周末去爬山还是看电影？", q.content);
		assertEquals(me.uid, q.uid);
		assertEquals(java.util.Arrays.asList("嗯", "呸", "都不去"), q.options);
		assertEquals(3, q.ownerOption);
		// The flag is "1" for this photo question and "4" for the video questions below.
		assertEquals("1", q.flag);
		assertTrue(q.picFile != null);
		// the default audience: 18-80 in the asker's own province
		assertEquals(18, q.ageMin);
		assertEquals(80, q.ageMax);
		// The default audience uses the asker's own location from the store.
		assertEquals(me.location, q.location);
	}

	/** Records 8 s through the camera and recorder; the clip goes back to the screen that opened the recorder. */
	private static Intent recordVideo(ActivityController<? extends Activity> asker) {
		FFmpegRecorderActivity recorder = follow(asker.get(), FFmpegRecorderActivity.class).get();
		// The asker is paused while the recorder is on top, as it would be when covered by another
		// screen.
		asker.pause();
		recorder.findViewById(R.id.recorder_video).performClick();
		recorder.findViewById(R.id.recorder_video).performClick();
		// The recorder returns the clip by starting the asker class again with extras, not through
		// setResult, so the intent is read from the started activities.
		Intent back = shadowOf(recorder).getNextStartedActivity();
		assertTrue(recorder.isFinishing());
		assertEquals(asker.get().getClass().getName(), back.getComponent().getClassName());
		assertEquals("video", back.getStringExtra("type"));
		// imagePath points to the recorded file, which must not be empty.
		assertTrue(new File(back.getStringExtra("imagePath")).length() > 0);
		// Delivers the clip through onNewIntent and then resumes, the order in which the asker
		// would see it on return.
		asker.newIntent(back).resume();
		return back;
	}

	@Test
	public void askWithRecordedVideo() throws Exception {
		ActivityController<MainTab> main = ActivityController.of(new MainTab()).setup();
		// The recorder helper is initialised before the recorder screen opens.
		RecorderHelper.init(main.get());
		ActivityController<QuestionActivity> askController = openAskTab(main);
		QuestionActivity ask = askController.get();
		type(ask, "这段视频里的狗狗可爱吗？");
		ask.findViewById(R.id.question_new_bottom_pic).performClick();
		// Opens the media panel and chooses its video page, which starts the recorder that
		// recordVideo follows.
		ask.findViewById(R.id.question_viewpager_video).performClick();
		recordVideo(askController);
		// The image button shows once a clip is attached.
		assertEquals(View.VISIBLE, ask.findViewById(R.id.btn_question_img).getVisibility());
		ask.findViewById(R.id.header_btn_right2).performClick();
		idleUntil(() -> ask.isFinishing());

		Store.Question q = server.store().questions.values().iterator().next();
		assertEquals("这段视频里的狗狗可爱吗？", q.content);
		assertEquals("4", q.flag);
		assertTrue(q.videoFile != null);
	}

	@Test
	public void videoGoesBackToTheOlderAskScreenToo() throws Exception {
		RecorderHelper.init(context);
		ActivityController<Question> askController = Robolectric.buildActivity(Question.class, new Intent(context, Question.class)).setup();
		Question ask = askController.get();
		// Lets the guide dialog appear; this test dismisses it and uses the main screen directly.
		idleFor(100);
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) ask.findViewById(R.id.question_textarea)).setText("猜猜这是哪里？");
		ask.findViewById(R.id.btn_question_img).performClick();
		// Item 2 of the media list dialog starts the recorder that recordVideo follows.
		chooseInListDialog(2);
		recordVideo(askController);
		ask.findViewById(R.id.header_btn_right2).performClick();
		idleUntil(() -> ask.isFinishing());

		Store.Question q = server.store().questions.values().iterator().next();
		assertEquals("猜猜这是哪里？", q.content);
		assertEquals("4", q.flag);
	}

	@Test
	public void newQuestionIsSharedToTheChosenPlatformOnReturn() throws Exception {
		ActivityController<MainTab> main = ActivityController.of(new MainTab()).setup();
		QuestionActivity ask = openAskTab(main).get();
		// MainTab is paused and stopped so that its later restart reproduces the return to it,
		// where the pending share runs.
		main.pause().stop();
		type(ask, "这件衣服配什么鞋？");
		takePhoto(ask, 800, 600);
		cropAndUse(ask);
		// Sina Weibo has never been bound: the toggle offers to bind it; a failed authorization leaves it off
		Platform.nextAuthorizeFails(SinaWeibo.NAME);
		ask.findViewById(R.id.btn_share_check_sina).performClick();
		// Confirms the dialog offering to bind the unbound account, which starts authorization.
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		idleUntil(() -> "绑定失败，请稍后再试".equals(lastToast()));
		assertFalse(ask.findViewById(R.id.btn_share_check_sina).isSelected());
		// the user tries again and agrees
		Platform.nextAuthorize(SinaWeibo.NAME, "sina-42", "sina-token", 86400);
		ask.findViewById(R.id.btn_share_check_sina).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		idleUntil(() -> ask.findViewById(R.id.btn_share_check_sina).isSelected());
		// A successful bind is saved to the server under account type "2".
		assertEquals("sina-42", me.openids.get("2").openid);

		ask.findViewById(R.id.header_btn_right2).performClick();
		idleUntil(() -> ask.isFinishing());
		String uid = me.uid;
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Posting records a pending share under sharePf<type>_<uid>: type 2 is set, type 5 is not.
		assertTrue(prefs.getBoolean("sharePf2_" + uid, false));
		assertFalse(prefs.getBoolean("sharePf5_" + uid, false));

		// Bringing MainTab back runs the pending share: one Sina post whose text carries the
		// question and its qid, after which the sharePf2 flag is cleared.
		main.restart().start().resume();
		idleFor(100);
		List<Platform.Shared> shared = Platform.shared();
		assertEquals(1, shared.size());
		assertEquals(SinaWeibo.NAME, shared.get(0).platform);
		Store.Question q = server.store().questions.values().iterator().next();
		assertTrue(shared.get(0).params.text.contains("这件衣服配什么鞋？"));
		assertTrue(shared.get(0).params.text.contains(q.qid));
		assertFalse(prefs.getBoolean("sharePf2_" + uid, false));
	}

	@Test
	public void turningTheSharedQqToggleOffSharesToNeitherQqNorQzone() throws Exception {
		// A saved QQ token plus QQ and Qzone expiry times one day ahead make the Qzone toggle
		// start selected, as asserted below.
		cn.sharesdk.framework.ShareSDK.getPlatform(context, cn.sharesdk.tencent.qq.QQ.NAME).getDb().putToken("qq-token");
		com.belvinix.service.user.UserInfo open = new com.belvinix.service.user.UserInfo();
		open.uid = me.uid;
		open.qqExpiresTime = open.qzoneExpiresTime = String.valueOf(System.currentTimeMillis() / 1000 + 86400);
		com.belvinix.service.AppServices.getInstance(context).getOpenUserManager().saveUser(open);
		ActivityController<MainTab> main = ActivityController.of(new MainTab()).setup();
		QuestionActivity ask = openAskTab(main).get();
		assertTrue(ask.findViewById(R.id.btn_share_check_qzone).isSelected());
		ask.findViewById(R.id.btn_share_check_qzone).performClick();
		assertFalse(ask.findViewById(R.id.btn_share_check_qzone).isSelected());

		type(ask, "这件衣服配什么鞋？");
		takePhoto(ask, 800, 600);
		cropAndUse(ask);
		ask.findViewById(R.id.header_btn_right2).performClick();
		idleUntil(() -> ask.isFinishing());
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// With the toggle turned off, neither the type 1 nor the type 4 share flag is set after
		// posting.
		assertFalse(prefs.getBoolean("sharePf1_" + me.uid, false));
		assertFalse(prefs.getBoolean("sharePf4_" + me.uid, false));
	}

	/** Picks an item of the app's list dialog (AppUtils.showCancellableListDialog). */
	private static void chooseInListDialog(int position) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.listview_box);
		// The item click is performed by position alone, with a null view; idleFor(0) then runs
		// the tasks it posted.
		list.performItemClick(null, position, position);
		idleFor(0);
	}

	@Test
	public void askForAnAudienceThroughTheGuide() throws Exception {
		// as ShowProfileQasActivity's empty "send" starts it: no extras
		Question ask = Robolectric.buildActivity(Question.class, new Intent(context, Question.class)).setup().get();
		// Lets the guide dialog appear; setup alone does not show it.
		idleFor(100);

		// the guide: the text, then a picture from the album, then the answers as they stand
		android.app.Dialog guide = ShadowDialog.getLatestDialog();
		((EditText) guide.findViewById(R.id.question_textarea)).setText("你觉得我该去留学吗？");
		// Moves the guide from the text step to the picture step.
		guide.findViewById(R.id.next).performClick();
		guide.findViewById(R.id.btn_question_img).performClick();
		// Item 1 opens the album through ACTION_PICK, as the next assert checks.
		chooseInListDialog(1);
		Intent album = shadowOf(ask).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		File pictureFile = new File(context.getCacheDir(), "album.jpg");
		AskSupport.writePicture(pictureFile, 640, 640);
		// Registers the 640x640 file as the stream behind the picked URI, so the app can read the
		// picture when the result arrives.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(pictureFile));
		shadowOf(ask).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		cropAndUse(ask);
		// Two more steps pass the answers as they stand; question_guide_4 then closes the guide,
		// and the text carries over to the main screen.
		guide.findViewById(R.id.next).performClick();
		guide.findViewById(R.id.next).performClick();
		guide.findViewById(R.id.question_guide_4).performClick();
		assertEquals("你觉得我该去留学吗？", ((EditText) ask.findViewById(R.id.question_textarea)).getText().toString());

		// The call box starts with a province before any audience is picked.
		assertTrue(((TextView) ask.findViewById(R.id.btn_callbox)).getText().toString().startsWith("河北、"));
		// the audience: ages 20-30 in the 5th province; visible to those who answer as I do
		ask.findViewById(R.id.pointLayer).performClick();
		ScrollPicker picker = follow(ask, ScrollPicker.class).get();
		idleUntil(() -> picker.findViewById(R.id.startAge).getVisibility() == View.VISIBLE);
		((WheelView) picker.findViewById(R.id.startAge)).setCurrentItem(2);
		((WheelView) picker.findViewById(R.id.endAge)).setCurrentItem(12);
		((WheelView) picker.findViewById(R.id.province)).setCurrentItem(4);
		// Confirms the picker; returnResult hands its result back to the ask screen.
		picker.findViewById(R.id.btn_dialog_ok).performClick();
		returnResult(ask, picker);
		// Wheel indices 2, 12 and 4 come back as ages 20 to 30 and the fifth province, stored
		// below as location "5".
		assertEquals("内蒙古、20 - 30岁", ((TextView) ask.findViewById(R.id.btn_callbox)).getText().toString());
		ask.findViewById(R.id.btn_readprofile_bg).performClick();
		// Item 1 of this list dialog makes the question private, which the stored priv flag
		// confirms.
		chooseInListDialog(1);

		ask.findViewById(R.id.header_btn_right2).performClick();
		idleUntil(() -> ask.isFinishing());

		// The stored question carries the guide's text, the picked audience, the private flag and
		// the album picture.
		Store.Question q = server.store().questions.values().iterator().next();
		assertEquals("你觉得我该去留学吗？", q.content);
		assertEquals(20, q.ageMin);
		assertEquals(30, q.ageMax);
		assertEquals("5", q.location);
		assertTrue(q.priv);
		assertTrue(q.picFile != null);
	}

	@Test
	public void theGuideAddsAnAnswerRowOnItsAnswersStep() throws Exception {
		Robolectric.buildActivity(Question.class, new Intent(context, Question.class)).setup();
		idleFor(100);
		android.app.Dialog guide = ShadowDialog.getLatestDialog();
		((EditText) guide.findViewById(R.id.question_textarea)).setText("去哪吃饭？");
		// Two steps pass the text and picture steps to reach the answers step.
		guide.findViewById(R.id.next).performClick();
		guide.findViewById(R.id.next).performClick();
		android.view.ViewGroup answers = (android.view.ViewGroup) guide.findViewById(R.id.qa_choice_first_contentbox);
		int rows = answers.getChildCount();
		guide.findViewById(R.id.qa_choice_first_button).performClick();
		// The add button on the guide's answers step adds exactly one row.
		assertEquals(rows + 1, answers.getChildCount());
	}

	/** QuestionCallSelect, which nothing started, is joined at Question's call box: it picks the audience's province. */
	@Test
	public void callBoxPicksTheProvinceThroughQuestionCallSelect() throws Exception {
		Question ask = Robolectric.buildActivity(Question.class, new Intent(context, Question.class)).setup().get();
		idleFor(100);
		// The guide dialog is dismissed so the call box on the main screen can be clicked.
		ShadowDialog.getLatestDialog().dismiss();
		ask.findViewById(R.id.btn_callbox).performClick();
		QuestionCallSelect select = follow(ask, QuestionCallSelect.class).get();
		((WheelView) select.findViewById(R.id.city_box)).setCurrentItem(9);
		select.findViewById(R.id.btn_dialog_ok).performClick();
		// QuestionSelect finishes with result code 1100, which returnResult passes back to
		// Question.
		assertEquals(1100, shadowOf(select).getResultCode());
		returnResult(ask, select);
		assertTrue(((TextView) ask.findViewById(R.id.btn_callbox)).getText().toString().startsWith("江苏、"));
	}
}
