/*
 * Drives the signed-in user's own profile tab through editing basic info, signature and tags, each
 * on a screen the tab starts, and checks both the backend store and the profile afterwards. Each
 * test gets a fresh backend with one user, is logged in as that user and has the own-profile tab
 * open before it runs; tearDown stops the backend again. Edits reach the store only through the
 * screens' save buttons, and the store's records are read under the store's lock. Results come
 * back to the profile either by returning to MainTab or by deliverToProfileTab.
 */
package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.register.ScrollPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** From the own profile tab: basic info (UpdateProfileActivity), signature, tags. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileJobsTest {
	private Context context;
	private BackendServer server;
	/**
	 * The store's own record for the signed-in user, so assertions on it see what the server
	 * saved.
	 */
	private Store.User me;
	private MainTab tab;
	private ShowProfileNewActivity profile;

	@Before
	public void setUp() throws Exception {
		// Order matters: the user is added before login, and the tab is opened only after login so
		// the profile loads that user.
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		me = addUser(server, PHONE, "小明");
		login(PHONE);
		tab = openOwnProfileTab();
		profile = profile(tab);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	/** Opens a ScrollPicker the screen just started, taps OK on its first rows and hands the pick back. */
	private static void pick(android.app.Activity screen) {
		// The picker is not scrolled, so each pick takes the first rows; the result goes back to
		// the screen that asked, as lastStarted identifies.
		ScrollPicker picker = startNext(screen, ScrollPicker.class).get();
		picker.findViewById(R.id.btn_dialog_ok).performClick();
		deliverResult(screen, lastStarted, picker);
	}

	@Test
	public void basicInfoEditedThroughPickersIsSavedAndShownOnTheProfile() {
		profile.findViewById(R.id.profile_showprofile_basic_info).performClick();
		UpdateProfileActivity edit = startNext(tab, UpdateProfileActivity.class).get();
		assertEquals("小明", ((EditText) edit.findViewById(R.id.profile_update_nick)).getText().toString());

		((EditText) edit.findViewById(R.id.profile_update_nick)).setText("小红帽");
		edit.findViewById(R.id.profile_update_location).performClick();
		pick(edit); // 北京 东城区
		edit.findViewById(R.id.profile_update_income).performClick();
		pick(edit);
		edit.findViewById(R.id.profile_update_school).performClick();
		pick(edit);
		// Income and school are read back from the form because the test does not fix which labels
		// the first picker rows hold.
		String income = text(edit, R.id.profile_update_income);
		String school = text(edit, R.id.profile_update_school);
		assertFalse(school.isEmpty());
		edit.findViewById(R.id.header_btn_right2).performClick();
		// Finishing marks the end of the save request, so the toast and store checks wait on it.
		waitFor(edit::isFinishing);
		assertEquals("资料修改成功！", lastToast());

		synchronized (server.store()) {
			assertEquals("小红帽", me.nick);
			assertEquals(school, me.school);
			// Salary is stored as the 1-based position of the chosen label in
			// profile_income_array: a label at index 0 is saved as "1".
			int incomeId = java.util.Arrays.asList(edit.getResources().getStringArray(R.array.profile_income_array)).indexOf(income) + 1;
			assertEquals(String.valueOf(incomeId), me.salary);
		}
		// The profile reloads after returning; waiting on the school text first keeps the later
		// nick and city checks from reading old values.
		backOnMainTab();
		waitFor(() -> text(profile, R.id.profile_showprofile_university).equals(school));
		assertEquals("小红帽", text(profile, R.id.header_text_center));
		assertEquals("北京 东城区", text(profile, R.id.profile_showprofile_city));
	}

	@Test
	public void emptyNicknameIsRefused() {
		profile.findViewById(R.id.profile_showprofile_basic_info).performClick();
		UpdateProfileActivity edit = startNext(tab, UpdateProfileActivity.class).get();
		((EditText) edit.findViewById(R.id.profile_update_nick)).setText("  ");
		edit.findViewById(R.id.header_btn_right2).performClick();
		idle();
		assertEquals("昵称不可以为空", lastToast());
		assertFalse(edit.isFinishing());
		// Leaving with the change asks first.
		edit.findViewById(R.id.header_btn_left).performClick();
		assertEquals("是否放弃当前修改？", dialogText());
		confirmDialog();
		assertTrue(edit.isFinishing());
		synchronized (server.store()) {
			assertEquals("小明", me.nick);
		}
	}

	@Test
	public void signatureWithWordCountIsSavedAndShown() {
		profile.findViewById(R.id.profile_showprofile_signalture).performClick();
		UpdateSignActivity sign = startNext(tab, UpdateSignActivity.class).get();
		((EditText) sign.findViewById(R.id.profile_update_sign)).setText("今天天气不错");
		// The counter counts characters: six Chinese characters give "6".
		assertEquals("6", text(sign, R.id.profile_wordnum));
		sign.findViewById(R.id.header_btn_right2).performClick();
		waitFor(sign::isFinishing);
		synchronized (server.store()) {
			assertEquals("今天天气不错", me.intro);
		}
		// The finished screen's result is handed to the profile tab by hand; the profile shows the
		// new signature straight after, with no wait.
		deliverToProfileTab(tab, 600, sign);
		assertEquals("今天天气不错", text(profile, R.id.profile_showprofile_signalture));
	}

	@Test
	public void emptySignatureIsRefusedAndAnEditIsDiscardedOnlyAfterConfirming() {
		profile.findViewById(R.id.profile_showprofile_signalture).performClick();
		UpdateSignActivity sign = startNext(tab, UpdateSignActivity.class).get();
		((EditText) sign.findViewById(R.id.profile_update_sign)).setText("");
		// Empty text and whitespace-only text are separate checks with different toasts.
		sign.findViewById(R.id.header_btn_right2).performClick();
		assertEquals("签名不能为空", lastToast());
		((EditText) sign.findViewById(R.id.profile_update_sign)).setText("   ");
		sign.findViewById(R.id.header_btn_right2).performClick();
		assertEquals("输入签名有误，请重新输入", lastToast());
		assertFalse(sign.isFinishing());

		sign.findViewById(R.id.header_btn_left).performClick();
		assertEquals("是否放弃当前修改？", dialogText());
		confirmDialog();
		assertTrue(sign.isFinishing());
		synchronized (server.store()) {
			// A new user's intro is the empty string, and a discarded edit leaves it so.
			assertEquals("", me.intro);
		}
	}

	@Test
	public void tagsAddedAndDeletedAreSavedAndShown() throws Exception {
		// setAccessible lets the test call Tag's (id, text) constructor from outside Store.
		java.lang.reflect.Constructor<Store.Tag> newTag = Store.Tag.class.getDeclaredConstructor(String.class, String.class);
		newTag.setAccessible(true);
		synchronized (server.store()) {
			// The tag goes straight into the store before the editor opens, so the editor has to
			// load it from the server.
			me.tags.add(newTag.newInstance(server.store().newId(), "旅行"));
		}
		profile.findViewById(R.id.profile_showprofile_tags_update).performClick();
		UpdateTagsActivity tags = startNext(tab, UpdateTagsActivity.class).get();
		waitFor(() -> tagChip(tags, "旅行") != null);

		// Tapping a chip asks before deleting it.
		tagChip(tags, "旅行").performClick();
		assertEquals("确定要删除该标签？", dialogText());
		confirmDialog();
		waitFor(() -> tagChip(tags, "旅行") == null);
		((EditText) tags.findViewById(R.id.profile_add_tag)).setText("摄影");
		// The done button only adds a chip on screen; nothing reaches the store until the save
		// button is pressed.
		tags.findViewById(R.id.profile_update_tag_done).performClick();
		assertNotNull(tagChip(tags, "摄影"));
		tags.findViewById(R.id.header_btn_right2).performClick();
		waitFor(tags::isFinishing);

		synchronized (server.store()) {
			// One tag left shows that the save applied both the deletion of 旅行 and the addition of
			// 摄影.
			assertEquals(1, me.tags.size());
			assertEquals("摄影", me.tags.get(0).tag);
		}
		deliverToProfileTab(tab, 3000, tags);
		assertNotNull(tagChip(profile, "摄影"));
		assertNull(tagChip(profile, "旅行"));
	}

	@Test
	public void aTagAddedTwiceIsRefused() {
		profile.findViewById(R.id.profile_showprofile_tags_update).performClick();
		UpdateTagsActivity tags = startNext(tab, UpdateTagsActivity.class).get();
		EditText input = (EditText) tags.findViewById(R.id.profile_add_tag);
		input.setText("摄影");
		tags.findViewById(R.id.profile_update_tag_done).performClick();
		// The same word padded with spaces is caught as a duplicate, so input is trimmed before
		// comparing.
		input.setText(" 摄影 ");
		tags.findViewById(R.id.profile_update_tag_done).performClick();
		assertEquals("标签不能重复", lastToast());
		tags.findViewById(R.id.header_btn_right2).performClick();
		waitFor(tags::isFinishing);
		synchronized (server.store()) {
			// The refused duplicate never reaches the store.
			assertEquals(1, me.tags.size());
		}
	}

	/** The tag chip (cate_bg) whose text is the tag, or null. */
	static android.view.View tagChip(android.app.Activity a, String tag) {
		// Breadth-first walk of the window's view tree; the first cate_name TextView whose trimmed
		// text matches yields its parent, the chip. It works on any activity, so it serves both
		// the editor and the profile.
		java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
		todo.add(a.getWindow().getDecorView());
		while (!todo.isEmpty()) {
			android.view.View v = todo.poll();
			if (v.getId() == R.id.cate_name && ((android.widget.TextView) v).getText().toString().trim().equals(tag))
				return (android.view.View) v.getParent();
			if (v instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
		}
		return null;
	}
}
