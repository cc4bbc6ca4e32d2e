/*
 * Changes the own avatar from the profile inside MainTab. The user picks camera or gallery from
 * the list dialog, and the picture's result goes back to the tab with request code 104 (camera) or
 * 105 (gallery). The ClipPhoto result is then delivered with code 106, which triggers the upload
 * and its success toast. The checks confirm that the current user's avatar URL points at the
 * backend's stored file and that the bytes served there equal that file.
 */
package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.question.ClipPhoto;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import backend.BackendServer;
import backend.Store;

/** Change the avatar from the own profile (camera -> square clip -> photo/upload_useravatar). */
@RunWith(RobolectricTestRunner.class)
public class AvatarJobTest {
	private Context context;
	private BackendServer server;
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		me = addUser(server, PHONE, "小明");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is reported as mounted with free blocks, so the camera output path can be used.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		login(PHONE);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	@Test
	public void cameraPictureClippedSquareBecomesTheServedAvatar() throws Exception {
		MainTab tab = openOwnProfileTab();
		ShowProfileNewActivity profile = profile(tab);

		profile.findViewById(R.id.round_avatar).performClick();
		clickListDialogItem(0); // 相机拍摄
		// The tab is asked for the started Intent because the profile runs inside MainTab.
		Intent camera = shadowOf(tab).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(output.getPath()), 600);
		// The data is null because the camera writes to the EXTRA_OUTPUT file.
		deliverToProfileTab(tab, 104, Activity.RESULT_OK, null);

		ClipPhoto clipped = clip(tab);
		// An avatar clip is requested as a square.
		assertTrue(lastStarted.getBooleanExtra("isSquare", false));
		deliverToProfileTab(tab, 106, clipped);

		waitFor(() -> "上传头像成功！".equals(lastToast()));
		// The current user now carries the new avatar's URL, and the stand-in serves the clipped picture there.
		String url = services(profile).getUserManager().getCurrentUser().avatar130;
		// The URL must sit under files/<avatarFile>/ on the backend's base URL.
		assertTrue(url, url.startsWith(server.baseUrl() + "files/" + me.avatarFile + "/"));
		try (InputStream in = new URL(url).openStream()) {
			// Fetching the URL over HTTP proves the backend serves exactly the uploaded clipped
			// bytes.
			assertArrayEquals(server.store().files.get(me.avatarFile).bytes, in.readAllBytes());
		}
	}

	@Test
	public void galleryPictureBecomesTheAvatar() throws Exception {
		MainTab tab = openOwnProfileTab();
		ShowProfileNewActivity profile = profile(tab);

		profile.findViewById(R.id.round_avatar).performClick();
		clickListDialogItem(1); // 手机相册
		Intent gallery = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = writePicture(new File(context.getCacheDir(), "gallery.jpg"), 500);
		// A gallery pick returns the chosen file as the Intent's data Uri.
		deliverToProfileTab(tab, 105, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		deliverToProfileTab(tab, 106, clip(tab));
		waitFor(() -> "上传头像成功！".equals(lastToast()));
		synchronized (server.store()) {
			// Upload success is confirmed from the store, where the user now has an avatar file.
			assertNotNull(me.avatarFile);
		}
	}
}
