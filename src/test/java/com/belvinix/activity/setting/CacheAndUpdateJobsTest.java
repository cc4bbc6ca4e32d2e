/*
 * Drives the Settings screen's clear-cache and check-for-update buttons against a BackendServer
 * started for each test. setUp starts the backend and registers one user, and each test logs in as
 * that user through SettingsFlow.openSettings; tearDown stops the backend. The cache test writes a
 * file through the app's FileCache and waits for the clear to delete it. The update test publishes
 * a release and confirms the dialog, then runs UpdateService with the intent the app started and
 * reads the installer intent's data back through the content resolver.
 */
package com.belvinix.activity.setting;

import static com.belvinix.activity.setting.SettingsFlow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.service.AppServices;
import com.belvinix.service.file.FileCache;
import com.belvinix.service.update.UpdateService;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Clear the cache and check for updates from Settings. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndUpdateJobsTest {
	/**
	 * Phone used both to register the user in setUp and to log in through openSettings.
	 */
	private static final String PHONE = "13800000301";
	private Application app;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestBackend.start(app);
		addUser(server, PHONE, "小明");
	}

	@After
	public void tearDown() {
		TestBackend.stop(app, server);
	}

	@Test
	public void clearsTheCachedFiles() throws Exception {
		Settings settings = openSettings(PHONE);
		FileCache cache = AppServices.getInstance(app).getFileManager();
		cache.write("聊天记录", "chat-file", null);
		// The path comes from the cache itself, so the test watches the exact file the app wrote
		// rather than a guessed location.
		File cached = new File(cache.getCachedFile("chat-file", null));

		click(settings, R.id.btn_setting_clearcache);
		// the clearing thread runs in real time; the toast's 1500 ms timer runs on the paused looper clock
		waitFor(() -> !cached.exists());
		idleFor(1500);
		awaitToast("缓存清除完毕");
	}

	@Test
	public void downloadsANewerVersionAndOpensTheInstaller() throws Exception {
		// Arbitrary bytes; the test only needs them to come back unchanged from the installer's
		// URI in readApk.
		byte[] apk = { 'P', 'K', 3, 4, 1, 2, 3, 4, 5, 6 };
		// The notes string published here is the text the update dialog must show before the test
		// confirms it.
		server.publishRelease("2.0", 2, "修复了一些问题", apk);
		Settings settings = openSettings(PHONE);

		click(settings, R.id.btn_setting_checkver);
		// dialogText throws a RuntimeException while no dialog, or a dialog without that text
		// view, is showing, so the exception counts as not ready yet.
		waitFor(() -> {
			try {
				return "修复了一些问题".equals(dialogText());
			} catch (RuntimeException e) {
				return false;
			}
		});
		confirmDialog();
		// Started services are taken in order until UpdateService's intent, skipping any others;
		// if none matches, started ends up null and the assertion below fails.
		Intent started = shadowOf(app).getNextStartedService();
		while (started != null && !UpdateService.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(app).getNextStartedService();
		// The download URL must point under the backend's files/ path.
		assertTrue(started.getStringExtra("url").startsWith(server.baseUrl() + "files/"));

		// Robolectric does not run started services by itself, so the test creates UpdateService
		// from that intent and calls onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// The download runs off the main thread, so each poll drains every started activity and
		// keeps the last ACTION_VIEW one.
		waitFor(() -> {
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
				if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
			return install[0] != null;
		});
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// handed to the installer through the app's provider, readable by it
		assertEquals("content", install[0].getData().getScheme());
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Byte-for-byte equality shows the whole package reached the file the provider serves.
		assertArrayEquals(apk, readApk(install[0]));
	}

	/** Reads the installer's data as the installer would, through the content resolver (left open: closing a
	 * ParcelFileDescriptor under Robolectric needs java.io opened to it, which this JVM does not do). */
	private byte[] readApk(Intent install) throws Exception {
		ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(install.getData(), "r");
		return new FileInputStream(pfd.getFileDescriptor()).readAllBytes();
	}
}
