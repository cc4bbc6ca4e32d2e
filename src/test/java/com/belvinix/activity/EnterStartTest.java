/*
 * Drives the launcher entry activity through its routes, with a backend started before each test
 * and stopped after it. With no saved user the app goes through Splash to the start page, and with
 * a logged-in user it forwards to MainTab. A question link or a remembered user takes the matching
 * route. The tests check the extras the next activity receives.
 */
package com.belvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.login.Drive;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Open the app from the launcher Enter. */
@RunWith(RobolectricTestRunner.class)
public class EnterStartTest {
	private Context context;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	/**
	 * Targets Enter by class name with the launcher action and category, as a tap on the app icon
	 * would.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.belvinix", Enter.class.getName());
	}

	@Test
	public void withoutSavedUserEnterGoesThroughSplashToTheStartPage() {
		// A fresh test app has no saved user, so Enter has to pass through Splash.
		Activity enter = Drive.open(launcher());
		Activity splash = Drive.follow(Splash.class);
		Activity start = Drive.follow(StartV3Activity.class);
		System.out.println("Enter -> " + splash.getLocalClassName() + " -> lands on " + start.getLocalClassName()
				+ ": " + ((TextView) start.findViewById(R.id.startv3_bubble)).getText());

		assertEquals("show", start.getIntent().getStringExtra("showdali"));
		assertEquals("login", start.getIntent().getStringExtra("from"));
		assertTrue(splash.isFinishing());
		assertTrue(enter.isFinishing()); // back from the start page leaves the app
	}

	@Test
	public void withSavedLoggedInUserEnterOpensMainTabWithPushExtras() {
		Drive.account(server, "13800000001", "abc123", "1");
		Drive.logIn("13800000001", "abc123", false);

		// The push extras must reach MainTab unchanged, including the int extra from.
		Intent push = launcher().putExtra("pushName", "ChatMain").putExtra("from", 2).putExtra("chatUid", "1000009");
		Drive.open(push);
		Intent main = Drive.awaitStart(MainTab.class);
		System.out.println("Enter (logged in) -> lands on " + main.getComponent().getShortClassName());

		assertEquals("ChatMain", main.getStringExtra("pushName"));
		assertEquals(2, main.getIntExtra("from", 0));
		assertEquals("1000009", main.getStringExtra("chatUid"));
	}

	@Test
	public void questionLinkReachesMainTabAsDetailWhenLoggedInAndThroughSplashOtherwise() {
		// The link's qid query value is checked twice: as linkQid on the start page while logged
		// out, and as qid on MainTab, with pushName Detail and from 1, once logged in.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("belvinix://question?qid=42"))
				.setClassName("com.belvinix", Enter.class.getName());
		Drive.open(link);
		Drive.follow(Splash.class);
		assertEquals("42", Drive.follow(StartV3Activity.class).getIntent().getStringExtra("linkQid"));

		Drive.account(server, "13800000002", "abc123", "1");
		Drive.logIn("13800000002", "abc123", false);
		Drive.open(link);
		Intent main = Drive.awaitStart(MainTab.class);
		assertEquals("Detail", main.getStringExtra("pushName"));
		assertEquals(1, main.getIntExtra("from", 0));
		assertEquals("42", main.getStringExtra("qid"));
	}

	@Test
	public void rememberedUserIsLoggedInAgainBySplashAfterLeavingTheApp() {
		backend.Store.User account = Drive.account(server, "13800000003", "abc123", "1");
		// Logs in with true as the last argument, unlike the other tests; the test then expects
		// Splash to log this user in again after the current user is cleared.
		Drive.logIn("13800000003", "abc123", true);
		UserManager users = AppServices.getInstance(context).getUserManager();
		users.setCurrentUser((UserInfo) null); // MainTab's exit menu drops the current user

		Drive.open(launcher());
		Drive.follow(Splash.class);
		Intent main = Drive.awaitStart(MainTab.class);
		System.out.println("Enter (remembered user) -> Splash -> lands on " + main.getComponent().getShortClassName());
		// MainTab is reached with type userLogin, and the current user is the same account again.
		assertEquals("userLogin", main.getStringExtra("type"));
		assertEquals(account.uid, users.getCurrentUser().uid);
	}
}
