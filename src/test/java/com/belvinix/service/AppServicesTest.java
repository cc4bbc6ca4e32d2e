/*
 * Robolectric tests that run the services reached through AppServices.getInstance against a
 * BackendServer started before each test and stopped after it. They check that the request sender
 * gives each response to its own listener in request order and drops removed or cancelled
 * requests. They also check that the current user outlives release() while a null user clears it,
 * and that the event center calls only listeners registered for an event. The login timer
 * broadcast must start FileRemoveService, which empties the file cache and leaves an alarm set,
 * and region ids and indexes must convert both ways.
 */
package com.belvinix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belvinix.TestBackend;
import com.belvinix.service.event.EventCenter;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.file.FileCache;
import com.belvinix.service.file.FileRemoveService;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.RegionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/** The rules of the services as AppServices joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
	private Context context;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Each test gets a fresh backend, and tearDown must stop it with the same context.
		server = TestBackend.start(context);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	/** Collects what reaches it, in order, tagged with its own name. */
	private static class Recorder implements ResponseListener {
		final String name;
		final List<String> log;

		Recorder(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		@Override
		public void onReponse(Object requestId, InputStream data) throws IOException {
			// Reads the whole body as UTF-8 and logs it as name:body, so each entry shows which
			// listener received it.
			log.add(name + ":" + new String(CommonUtils.readBytes(data), "UTF-8"));
		}
	}

	/**
	 * Path and query of a register/mobileExists call; the number goes into the form JSON
	 * unescaped, so it must hold no quote.
	 */
	private static String[] mobileExists(String mobile) {
		return new String[] { "cmiajax/?", "mod=register&func=mobileExists&form={\"mobile\":\"" + mobile + "\"}" };
	}

	@Test
	public void responsesReachTheirOwnListenerInOrderAndNoneACancelledOne() throws Exception {
		RequestSender hs = AppServices.getInstance(context).getRequestSender();
		// Synchronized because the test thread polls the list while responses are added on the
		// thread that delivers them; the loop below sleeps instead of idling the main looper.
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		hs.request(new Recorder("first", log), mobileExists("13900000001"), null, "REQUEST_TYPE_DATA", null);
		// "12" is not an 11-digit number beginning with 1, so the backend answers it with retcode
		// -1, while the first, unregistered number gets 1.
		hs.request(new Recorder("second", log), mobileExists("12"), null, "REQUEST_TYPE_DATA", null);
		Object cancelled = hs.request(new Recorder("cancelled", log), mobileExists("13900000002"), null, "REQUEST_TYPE_DATA", null);
		// removeRequest takes the handle that request returned, while cancelRequests below takes
		// the listener; neither of these two may produce a log entry.
		hs.removeRequest(cancelled);
		Recorder dropped = new Recorder("dropped", log);
		hs.request(dropped, mobileExists("13900000003"), null, "REQUEST_TYPE_DATA", null);
		hs.cancelRequests(dropped);
		hs.request(new Recorder("last", log), mobileExists("13900000004"), null, "REQUEST_TYPE_DATA", null);

		long end = System.currentTimeMillis() + 15000;
		while (log.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(50);
		// The extra wait lets a late answer to a removed or cancelled request arrive, so that it
		// would push the count past three.
		Thread.sleep(300);

		assertEquals(3, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("first:") && log.get(0).contains("\"retcode\":1"));
		assertTrue(log.get(1), log.get(1).startsWith("second:") && log.get(1).contains("\"retcode\":-1"));
		assertTrue(log.get(2), log.get(2).startsWith("last:"));
	}

	@Test
	public void theCurrentUserSurvivesARestartOfTheServicesAndLogoutClearsIt() {
		UserInfo user = new UserInfo();
		user.uid = "42";
		user.username = "13900000042";
		user.nick = "小明";
		AppServices.getInstance(context).getUserManager().saveUser(user);

		// release() followed by a new getInstance must bring the user back, so saveUser has to
		// persist it beyond the services object; the nick checks that non-ASCII text survives.
		AppServices.getInstance(context).release();
		UserInfo again = AppServices.getInstance(context).getUserManager().getCurrentUser();
		assertEquals("42", again.uid);
		assertEquals("小明", again.nick);

		AppServices.getInstance(context).getUserManager().setCurrentUser((UserInfo) null);
		AppServices.getInstance(context).release();
		assertNull(AppServices.getInstance(context).getUserManager().getCurrentUser());
	}

	@Test
	public void theBusReachesRegisteredListenersOnly() {
		EventCenter bus = AppServices.getInstance(context).getEventDispatcher();
		final List<String> heard = new ArrayList<String>();
		EventListener login = new EventListener() {
			@Override
			public void onEvent(Object source, String event) {
				heard.add("login:" + event);
			}
		};
		EventListener logout = new EventListener() {
			@Override
			public void onEvent(Object source, String event) {
				heard.add("logout:" + event);
			}
		};
		bus.addListener(login, AppConstants.LOGIN_EVENT);
		bus.addListener(logout, AppConstants.LOGOUT_EVENT);

		bus.dispatch(this, AppConstants.LOGIN_EVENT);
		bus.removeListener(login, AppConstants.LOGIN_EVENT);
		bus.dispatch(this, AppConstants.LOGIN_EVENT);

		// Checked right after dispatch with no looper idling, so dispatch must call listeners on
		// the calling thread; the logout listener and the removed one must hear nothing.
		assertEquals(Collections.singletonList("login:" + AppConstants.LOGIN_EVENT), heard);
	}

	@Test
	public void theTimerBroadcastAfterLoginClearsTheCacheAndSchedulesTheNextRunWhileLoggedIn() throws Exception {
		UserInfo user = new UserInfo();
		user.uid = "7";
		AppServices.getInstance(context).getUserManager().saveUser(user);
		FileCache cache = AppServices.getInstance(context).getFileManager();
		cache.write("cached", "http://127.0.0.1/a.json", null);

		context.sendBroadcast(new Intent(AppConstants.ACTION_TIMER).putExtra("action", "userLoginBroadcast"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf((Application) context).getNextStartedService();
		assertEquals(FileRemoveService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start request, so the test builds the service from that
		// intent and runs onCreate itself.
		Robolectric.buildService(FileRemoveService.class, started).create();

		long end = System.currentTimeMillis() + 5000;
		while (cache.getCachedFile("http://127.0.0.1/a.json", null) != null && System.currentTimeMillis() < end) Thread.sleep(20);
		assertNull(cache.getCachedFile("http://127.0.0.1/a.json", null));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void regionIdsAndIndexesMapBothWays() {
		String[] provinces = context.getResources().getStringArray(com.belvinix.R.array.work_location_array);
		for (int p = 0; p < provinces.length; p++) {
			String id = RegionUtils.getProvinceId(context, p);
			assertEquals(p, RegionUtils.getProvinceIndex(context, id));
			assertEquals(provinces[p], RegionUtils.getProvinceName(context, p));
			String[] cities = context.getResources().getStringArray(RegionUtils.getCityArrayResId(p));
			for (int c = 0; c < cities.length; c++) {
				assertEquals(c, RegionUtils.getCityIndex(context, p, RegionUtils.getCityId(context, p, c)));
				assertEquals(cities[c], RegionUtils.getCityName(context, p, c, false));
			}
		}
		assertEquals(-1, RegionUtils.getProvinceIndex(context, "no such place"));
		// Out of range: an unknown id gives -1, and an index one past the last province gives an
		// empty string.
		assertEquals("", RegionUtils.getProvinceId(context, provinces.length));
	}
}
