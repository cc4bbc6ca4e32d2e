/*
 * Exercises the HePai user grid in MainTab against a backend holding the signed-in man in Beijing
 * and three women at growing distance from him. The device's fix is set to Beijing before login,
 * and each test opens the tab through Browse helpers, waits for the grid to fill, then switches
 * modes, pages on, opens a profile or handles the first-visit guide. Grid order is read back as
 * uids from the avatar cells' holders.
 */
package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.Browse.*;
import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.belvinix.activity.MainTab;
import com.belvinix.activity.guide.HepaiGuideActivity;
import com.belvinix.service.AppConstants;
import com.belvinix.TestBackend;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** Browse matching users in HePai (MainTab tab 2) in its three modes, page on, open a profile; its first-visit guide. */
@RunWith(RobolectricTestRunner.class)
public class HePaiJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me, near, mid, far;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Called before the backend starts so the services built for this test belong to this
		// application.
		freshServices(context);
		server = TestBackend.start(context);
		me = person(server, PHONE, "小明", "1", 39.90, 116.40); // Beijing
		near = person(server, "13800000003", "邻居", "0", 39.91, 116.41);
		mid = person(server, "13800000002", "上海人", "0", 31.23, 121.47);
		far = person(server, "13800000004", "广州人", "0", 23.13, 113.26);
		// The device fix is given before login so a location exists when the grid first loads.
		deviceAt(39.90, 116.40);
		login(PHONE);

	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	@Test
	public void allModeShowsMatchingUsersNearestFirstAndAnAvatarOpensTheProfile() throws Exception {
		HePai hePai = openHePaiTab();

		// Only the three others appear; the signed-in user is not listed.
		waitFor(() -> uids(hePai).size() == 3);
		assertEquals(Arrays.asList(near.uid, mid.uid, far.uid), uids(hePai));
		// A user with no uploaded avatar still gets a drawable in the cell.
		assertNotNull("no avatar: the default one", ((android.widget.ImageView) cells(hePai).get(0)).getDrawable());

		cells(hePai).get(0).performClick();
		Intent profile = nextStart(ShowProfileNewActivity.class);
		assertEquals(near.uid, profile.getStringExtra("uid"));
		assertEquals("1", profile.getStringExtra("from"));
	}

	@Test
	public void mostActiveModePutsTheMostLikedFirstAndNearbyModeUsesTheStoredNewFix() throws Exception {
		synchronized (server.store()) {
			// A photo of far's liked by near is the only like in the store, so the most-active
			// mode must put far first.
			server.store().addPhoto(far.uid, server.store().putFile(new byte[] { 1, 2, 3 })).likes.add(near.uid);
		}
		HePai hePai = openHePaiTab();
		waitFor(() -> uids(hePai).size() == 3);

		chooseMode(hePai, 1); // 最活跃的TA
		waitFor(() -> uids(hePai).size() == 3 && uids(hePai).get(0).equals(far.uid));

		// From Guangzhou the nearby order reverses to far, mid, near; me.lat changing in the store
		// shows the app sent the new fix.
		deviceMovesTo(23.14, 113.27); // the phone is now in Guangzhou; LocationService stores the new fix
		chooseMode(hePai, 2); // 附近的有缘人
		waitFor(() -> uids(hePai).equals(Arrays.asList(far.uid, mid.uid, near.uid)));
		synchronized (server.store()) {
			assertEquals(23.14, me.lat, 1e-9);
		}
	}

	@Test
	public void scrollingToTheEndAndPullingUpLoadsTheNextPage() throws Exception {
		// Thirty more users make 33 others; with pages of 32, the first load shows 32 and the next
		// page adds one.
		for (int i = 0; i < 30; i++) person(server, "1390000" + String.format("%04d", i), "用户" + i, "0", 40 + i * 0.01, 116.4);
		HePai hePai = openHePaiTab();
		waitFor(() -> uids(hePai).size() == 32); // one page of 32

		dragUp(hePai, 600); // scrolls the grid to its end
		dragUp(hePai, 300); // pulls past the footer
		waitFor(() -> uids(hePai).size() == 33);
		// Counting distinct uids checks that the second page repeated nobody from the first.
		assertEquals(33, uids(hePai).stream().distinct().count());
	}

	@Test
	public void aClosedHePaiNoLongerTakesTheAddUserBroadcast() throws Exception {
		ActivityController<MainTab> main = Robolectric.buildActivity(MainTab.class, new Intent().putExtra("login", "login")).setup();
		HePai hePai = openHePaiTab(main);
		waitFor(() -> uids(hePai).size() == 3);
		// After destroy no receiver may remain registered for ACTION_ADD_USER.
		main.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(AppConstants.ACTION_ADD_USER)).isEmpty());
	}

	@Test
	public void firstVisitShowsTheGuideWhichClosesWithResult100() throws Exception {
		HePai hePai = openHePaiTab();
		waitFor(() -> uids(hePai).size() == 3);

		Intent start = nextStart(HepaiGuideActivity.class);
		assertNotNull(start);
		HepaiGuideActivity guide = Robolectric.buildActivity(HepaiGuideActivity.class, start).setup().get();
		// A single ACTION_UP on the guide closes it with result code 100.
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(guide.isFinishing());
		assertEquals(100, shadowOf(guide).getResultCode());
		// Feeding the result back to HePai records that the guide was seen, so a new MainTab
		// opened afterwards starts no guide.
		shadowOf(hePai).receiveResult(start, shadowOf(guide).getResultCode(), null);

		HePai again = openHePaiTab();
		waitFor(() -> uids(again).size() == 3);
		assertNull(nextStart(HepaiGuideActivity.class));
	}
}
