/*
 * Drives the ask screen (QuestionActivity) and the crop screens under Robolectric against a local
 * backend, checking that broken rules show their toast and that no question reaches the backend's
 * store. Each test starts from setUp's logged-in user and a freshly resumed ask screen. The
 * helpers click buttons, then idle the main looper so that delayed work runs before the toast is
 * read. Pictures come from AskSupport's camera and pass through ClipPhoto and ClipActivity before
 * the ask screen sees them. The last test builds ClipActivity directly with the extras its caller
 * would pass.
 */
package com.belvinix.activity.question;

import static com.belvinix.activity.question.AskSupport.cropAndUse;
import static com.belvinix.activity.question.AskSupport.follow;
import static com.belvinix.activity.question.AskSupport.idleFor;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.widget.MyClipView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** The rules the ask screen and the crop check before a question goes out. */
@RunWith(RobolectricTestRunner.class)
public class AskRulesTest {
	private Context context;
	/**
	 * Started in setUp and stopped in tearDown; its store is where an accepted question would
	 * appear.
	 */
	private BackendServer server;
	private QuestionActivity ask;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		// Runs before the screen is built, so the screen is created with the saved user and
		// settings already in place.
		AskSupport.logIn(context, server);
		ask = Robolectric.buildActivity(QuestionActivity.class, new Intent(context, QuestionActivity.class)).setup().get();
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private void submit() {
		// The 100 ms idle lets the screen's delayed messages run, so the toast exists before
		// lastToast reads it.
		ask.findViewById(R.id.header_btn_right2).performClick();
		idleFor(100);
	}

	private EditText answerRow(int i) {
		// Answer rows are the container's direct children, in order, and each holds its own text
		// field.
		ViewGroup rows = (ViewGroup) ask.findViewById(R.id.qa_choice_first_contentbox);
		return (EditText) rows.getChildAt(i).findViewById(R.id.answer_name_content);
	}

	private int answerCount() {
		return ((ViewGroup) ask.findViewById(R.id.qa_choice_first_contentbox)).getChildCount();
	}

	/** Long-press an answer and confirm its deletion. */
	private void deleteAnswer(int i) {
		// A long press opens a confirm dialog; after its confirm button is clicked, the
		// zero-length idle runs whatever the click left queued.
		answerRow(i).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_confirm).performClick();
		idleFor(0);
	}

	@Test
	public void textMustBeGivenAndBetweenTwoAnd140Characters() throws Exception {
		EditText text = (EditText) ask.findViewById(R.id.question_textarea);
		// 150 characters go in, but only 140 are kept, and the counter is expected to read 0 at
		// that cap.
		text.setText(new String(new char[150]).replace('\0', '问'));
		assertEquals(140, text.length());
		assertEquals("0字", ((android.widget.TextView) ask.findViewById(R.id.question_content_numshow)).getText().toString());
		// Empty text and text of only spaces get the same message, so blank text counts as
		// missing.
		text.setText("");
		submit();
		assertEquals("请输入问题描述噢，亲", lastToast());
		((EditText) ask.findViewById(R.id.question_textarea)).setText("   ");
		submit();
		assertEquals("请输入问题描述噢，亲", lastToast());
		((EditText) ask.findViewById(R.id.question_textarea)).setText("好");
		submit();
		// One character passes the blank check but fails the two-character minimum.
		assertEquals("问题描述不能少于2个字噢，亲", lastToast());
		((EditText) ask.findViewById(R.id.question_textarea)).setText("好吗");
		submit();
		// Two characters pass the text rules, so the next missing piece, a picture or video, is
		// named.
		assertEquals("请上传问题图片或视频噢，亲", lastToast());
		assertTrue(server.store().questions.isEmpty());
	}

	@Test
	public void answersStayBetweenTwoAndFiveAndTwoMustBeFilled() throws Exception {
		((EditText) ask.findViewById(R.id.question_textarea)).setText("吃什么？");
		// An 800x600 photo passes the crop, which gives the screen its picture.
		takePhoto(ask, 800, 600);
		cropAndUse(ask);
		// The screen starts with two answer rows; deleting one of them is refused, and both stay.
		deleteAnswer(1);
		assertEquals("最少需要两个答案", lastToast());
		assertEquals(2, answerCount());
		// Four clicks from two would make six rows, but the count stops at five.
		for (int i = 0; i < 4; i++)
			ask.findViewById(R.id.qa_choice_first_button).performClick();
		assertEquals(5, answerCount());
		// A row holding only a space does not count as filled.
		answerRow(1).setText(" ");
		submit();
		assertEquals("请至少填写两个答案", lastToast());
		assertTrue(server.store().questions.isEmpty());
	}

	@Test
	public void deletingTheOwnAnswerLeavesNoneMarked() throws Exception {
		((EditText) ask.findViewById(R.id.question_textarea)).setText("吃什么？");
		takePhoto(ask, 800, 600);
		cropAndUse(ask);
		// A third row is added and filled, so two filled rows remain after the first row goes; the
		// refusal then concerns the asker's own answer, not the count.
		ask.findViewById(R.id.qa_choice_first_button).performClick();
		answerRow(2).setText("都行");
		deleteAnswer(0);
		assertEquals(2, answerCount());
		submit();
		assertEquals("问题还未设置您的答案呢，亲", lastToast());
		assertTrue(server.store().questions.isEmpty());
	}

	@Test
	public void tooSmallPictureIsRefused() throws Exception {
		// A 200x200 photo makes ClipPhoto finish with result code 500 instead of RESULT_OK; once
		// that is handed back, the ask screen shows the too-small toast and its picture button
		// stays hidden.
		takePhoto(ask, 200, 200);
		ClipPhoto clipPhoto = follow(ask, ClipPhoto.class).get();
		assertEquals(500, shadowOf(clipPhoto).getResultCode());
		returnResult(ask, clipPhoto);
		assertEquals("图片太小，请重新选择图片", lastToast());
		assertEquals(View.GONE, ask.findViewById(R.id.btn_question_img).getVisibility());
	}

	@Test
	public void cropFrameKeepsTheMinimumSize() {
		// what ClipPhoto passes for a 1200x900 picture shown at half size, minimum 300x300
		Intent intent = new Intent(context, ClipActivity.class).putExtra("left", 0f).putExtra("right", 600f)
				.putExtra("top", 0f).putExtra("bottom", 450f).putExtra("owidth", 1200f).putExtra("oheight", 900f)
				.putExtra("minWidth", 300).putExtra("minHeight", 300).putExtra("isClip", true).putExtra("drag", false);
		ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, intent).setup().get();
		MyClipView frame = (MyClipView) clip.findViewById(R.id.area);
		// Drags the frame's bottom-right corner from (600,450) to (50,60), which would shrink the
		// frame to 50x60 on screen.
		drag(frame, 600, 450, 50, 60);
		clip.findViewById(R.id.btn_useit).performClick();

		Intent result = shadowOf(clip).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
		// Results are in picture pixels: 600 is 300 on screen times the 1200/600 scale, so the
		// frame stopped at the minimum instead of shrinking below it; 0.5 allows for rounding.
		assertEquals(600f, result.getFloatExtra("realright", 0) - result.getFloatExtra("realleft", 0), 0.5f);
		assertEquals(600f, result.getFloatExtra("realbottom", 0) - result.getFloatExtra("realtop", 0), 0.5f);
		assertTrue(clip.isFinishing());
	}

	/**
	 * Sends one down, one move and one up event with a shared down time in 10 ms steps, so the
	 * view sees a single jump to the end point with no moves in between.
	 */
	private static void drag(View v, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
