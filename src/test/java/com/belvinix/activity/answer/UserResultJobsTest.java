/*
 * Checks UserResultActivity, the result screen for another user's question, against a backend
 * server. setUp registers an asker and the app's user, then logs the app's user in through Login.
 * Each test asks a question as the asker, answers it as the app's user through the API and opens
 * the result with the extras Detail passes. The tests check the answer texts, the profile, chat
 * and next-question activities that clicks start, and the broadcast sent when both users chose the
 * same option.
 */
package com.belvinix.activity.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.message.ChatMain;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The result of a user's question (UserResultActivity) and the next question from it. */
@RunWith(RobolectricTestRunner.class)
public class UserResultJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BackendServer server;
	/**
	 * Session the questions are asked with.
	 */
	private String askerSid;
	/**
	 * Session of the app's user, used to send the answer before the result opens.
	 */
	private String mySid;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.start(context);
		askerSid = ResultFlow.register(server, "13900000002", "小红", "0");
		mySid = ResultFlow.register(server, "13800000001", "小明", "1");
		ResultFlow.logInApp("13800000001");
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	/** The user answers the asker's question (as Detail does), and the result screen opens with Detail's extras. */
	private UserResultActivity answerAndOpenResult(String qid, int option) throws Exception {
		ResultFlow.answer(server, mySid, qid, option);
		// openUserResult passes a fixed answer list for the options 爬山 and 看电影, so the questions
		// here are asked with those two options.
		return ResultFlow.openUserResult(server, qid);
	}

	private static String text(Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void resultShowsMyAnswerAgainstTheAskersAndOffersAChat() throws Exception {
		// The asker takes option 1 and the app's user option 2, so the two answers differ.
		String qid = ResultFlow.ask(server, askerSid, false, "周末去哪儿", 1, "爬山", "看电影");

		UserResultActivity result = answerAndOpenResult(qid, 2);

		assertEquals("亲爱的小伙伴，我们已经帮你向TA搭讪啦！期待TA的回复吧！", ResultFlow.toast());
		assertEquals("她选：A 爬山", text(result, R.id.answer_result_normal_other_answer));
		assertEquals("你选：B 看电影", text(result, R.id.answer_result_normal_your_answer));
		// With different answers the message button is shown.
		assertEquals(View.VISIBLE, result.findViewById(R.id.answer_result_normal_messageBtn).getVisibility());
		result.findViewById(R.id.answer_result_normal_pic).performClick();
		Intent profile = shadowOf(result).getNextStartedActivity();
		assertEquals(ShowProfileNewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(server.store().question(qid).uid, profile.getStringExtra("uid"));
		// The chat extras pair the asker's option key with the app's user's key and lettered text,
		// and name the question under qids.
		result.findViewById(R.id.answer_result_normal_msg).performClick();
		Intent chat = shadowOf(result).getNextStartedActivity();
		assertEquals(ChatMain.class.getName(), chat.getComponent().getClassName());
		assertEquals(server.store().question(qid).uid, chat.getStringExtra("chatUid"));
		assertEquals("小红", chat.getStringExtra("nickName"));
		assertEquals(qid, chat.getStringExtra("qids"));
		assertEquals("1", chat.getStringExtra("option_key"));
		assertEquals("2", chat.getStringExtra("myoption_key"));
		assertEquals("B 看电影", chat.getStringExtra("myoption_value"));
		assertEquals("周末去哪儿", chat.getStringExtra("content"));
	}

	@Test
	public void nextOnAPrivateQuestionsResultOpensTheNextQuestion() throws Exception {
		String qid = ResultFlow.ask(server, askerSid, true, "周末去哪儿", 1, "爬山", "看电影");

		UserResultActivity result = answerAndOpenResult(qid, 2);
		assertEquals("你选：B 看电影", text(result, R.id.answer_result_normal_your_answer));
		// Next starts Detail and finishes the result screen.
		result.findViewById(R.id.answer_result_normal_next).performClick();

		Intent next = shadowOf(result).getNextStartedActivity();
		assertEquals(Detail.class.getName(), next.getComponent().getClassName());
		assertEquals("result", next.getStringExtra("from"));
		// This is the only question on the server, so the next question opened has the same id.
		assertEquals(qid, next.getStringExtra("id"));
		assertTrue(result.isFinishing());
	}

	@Test
	public void theSameAnswerShowsOneSharedAnswerAndAddsTheAskerForHePai() throws Exception {
		String qid = ResultFlow.ask(server, askerSid, false, "周末去哪儿", 1, "爬山", "看电影");

		// Both users chose option 1, so the screen shows one line for both.
		UserResultActivity result = answerAndOpenResult(qid, 1);

		assertEquals("你们选：A 爬山", text(result, R.id.answer_result_normal_result));
		Intent added = null;
		// Keeps the last ACTION_ADD_USER broadcast, whose extras carry the asker's uid and the
		// shared lettered answer.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (AppConstants.ACTION_ADD_USER.equals(i.getAction())) added = i;
		assertEquals(server.store().question(qid).uid, added.getStringExtra("uid"));
		assertEquals("A 爬山", added.getStringExtra("q_answer"));
	}
}
