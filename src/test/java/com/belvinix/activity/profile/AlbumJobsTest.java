/*
 * Runs the profile album flows against the local test backend through the ProfileJobs helpers. The
 * flows are choosing a cover template; uploading, browsing and deleting own photos in
 * ShowPhotosActivity; and liking, commenting, replying, reporting and deleting comments on another
 * user's photo. Activities that the screens start are fetched with startNext, and their results
 * are handed back by hand with deliverResult or deliverToProfileTab, each using the request code
 * the caller expects. Assertions are made on the screens and, under the store's lock, on the
 * backend's store.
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.question.ClipPhoto;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import backend.BackendServer;
import backend.Store;

/** Choose a cover, the own album (upload, browse, delete) and a friend's (like, comment). */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		me = addUser(server, PHONE, "小明");
		// External storage is reported as mounted and given StatFs block counts, so that the app
		// can write camera output there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Logging in comes last, after the user exists and storage is set up.
		login(PHONE);
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private Store.Photo addPhoto(Store.User owner) {
		try {
			// Generates a real picture file and stores its bytes, so that the backend serves a
			// picture the app can load.
			File f = writePicture(new File(context.getCacheDir(), "seed.jpg"), 300);
			byte[] jpeg = java.nio.file.Files.readAllBytes(f.toPath());
			synchronized (server.store()) {
				return server.store().addPhoto(owner.uid, server.store().putFile(jpeg));
			}
		} catch (java.io.IOException e) {
			// Turns the checked exception into an assertion failure, so test methods need not
			// declare it.
			throw new AssertionError(e);
		}
	}

	/** The photo as get_photo_list lists it, which a profile hands to the album. */
	private String photoJson(Store.Photo p, int comments) {
		// For a file "f1" with ext "jpg", pic270 becomes baseUrl + "files/f1/270.jpg" and pic600
		// becomes baseUrl + "files/f1/600.jpg".
		String base = server.baseUrl() + "files/" + p.file + "/";
		String ext = "." + server.store().files.get(p.file).ext;
		return "{\"pid\":\"" + p.pid + "\",\"pic270\":\"" + base + "270" + ext + "\",\"pic600\":\"" + base + "600" + ext
				+ "\",\"like_sum\":0,\"comment_sum\":" + comments + ",\"is_like\":false}";
	}

	/** The pager page whose like button carries the position (ShowPhotosActivity tags it so). */
	private static View page(ViewPager pager, int position) {
		// A ViewPager's children are only the pages it keeps alive, and they are not ordered by
		// position, so each page is matched by its tag instead of its index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			if (Integer.valueOf(position).equals(p.findViewById(R.id.profile_photos_zan).getTag())) return p;
		}
		throw new AssertionError("no page " + position);
	}

	private static ViewPager pager(ShowPhotosActivity album) {
		return (ViewPager) album.findViewById(R.id.profile_new_photos_viewpager);
	}

	@Test
	public void coverChosenIsSavedAsTheProfileTemplate() {
		MainTab tab = openOwnProfileTab();
		ShowProfileNewActivity profile = profile(tab);
		profile.findViewById(R.id.profile_showprofile_cover_image).performClick();
		ShowMyCoverActivity covers = startNext(tab, ShowMyCoverActivity.class).get();
		android.widget.GridView grid = (android.widget.GridView) covers.findViewById(R.id.profile_cover_grid);
		// Grid position 3 is picked. It comes back as result 3, the server stores "4", the local
		// config keeps "3", and the profile shows cover04.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		// The choice takes effect only after it is confirmed in the dialog.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cover_confirm).performClick();
		// The cover screen sets its result and finishes only after the server has accepted the
		// template.
		waitFor(covers::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(covers).getResultCode());
		assertEquals(3, shadowOf(covers).getResultIntent().getIntExtra("cover", -1));
		synchronized (server.store()) {
			assertEquals("4", me.template); // the server's template is 1-based
		}
		// The result is handed to the profile under request code 1000, the code it started the
		// cover screen with.
		deliverToProfileTab(tab, 1000, covers);
		assertEquals(R.drawable.cover04,
				shadowOf(((android.widget.ImageView) profile.findViewById(R.id.profile_showprofile_cover_image)).getDrawable())
						.getCreatedFromResId());
		// A reload keeps the chosen cover.
		backOnMainTab();
		// After the profile reloads, the saved 0-based cover index must still be "3".
		waitFor(() -> "3".equals(services(profile).getSettingsManager().getUserConfig().coverTemplate));
	}

	@Test
	public void ownAlbumUploadBrowseAndDelete() {
		Store.Photo first = addPhoto(me);
		Store.Photo second = addPhoto(me);
		MainTab tab = openOwnProfileTab();
		ShowProfileNewActivity profile = profile(tab);
		LinearLayoutFinder strip = new LinearLayoutFinder(profile);
		// The strip fills in after the profile's photo request returns, so the test waits for both
		// seeded photos.
		waitFor(() -> strip.photos().size() == 2);

		strip.photos().get(0).findViewById(R.id.profile_showprofile_photo).performClick();
		ShowPhotosActivity album = startNext(tab, ShowPhotosActivity.class).get();
		ViewPager pager = pager(album);
		assertEquals(2, pager.getAdapter().getCount());

		// Upload: 相机拍摄 -> ClipPhoto -> photo/upload_photo; the new photo comes first.
		album.findViewById(R.id.header_btn_right2).performClick();
		// Item 0 of the list dialog starts the camera.
		clickListDialogItem(0);
		Intent camera = shadowOf(album).getNextStartedActivity();
		// The app names the file it wants via EXTRA_OUTPUT, so the test writes the picture there
		// itself.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			writePicture(new File(output.getPath()), 400);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// The data is null because the camera result travels through the EXTRA_OUTPUT file, not
		// through the Intent.
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		ClipPhoto clipped = clip(album);
		// Handing the clip result back to the album is what starts the upload.
		deliverResult(album, lastStarted, clipped);
		waitFor(() -> "上传图片成功".equals(lastToast()));
		// The album now holds the two seeded photos plus the upload.
		assertEquals(3, pager.getAdapter().getCount());
		synchronized (server.store()) {
			assertEquals(3, server.store().photosOf(me.uid).size());
		}

		// Delete the photo on screen after confirming.
		int shown = pager.getCurrentItem();
		// The page is looked up by the pager's current position, so the photo actually on screen
		// is the one deleted.
		page(pager, shown).findViewById(R.id.profile_photos_delete).performClick();
		assertEquals("确定要删除该照片？", dialogText());
		confirmDialog();
		waitFor(() -> pager.getAdapter().getCount() == 2);
		synchronized (server.store()) {
			assertEquals(2, server.store().photosOf(me.uid).size());
		}
		// Own photos cannot be liked.
		page(pager, pager.getCurrentItem()).findViewById(R.id.profile_photos_zan).performClick();
		assertEquals("不能对自己赞", lastToast());

		album.findViewById(R.id.header_btn_left).performClick();
		// Request code 10087 carries the album's result, including refreshData, back to the
		// profile, which drops the deleted photo from its strip.
		deliverToProfileTab(tab, 10087, album);
		// The strip drops the deleted photo (the upload shown there by the album is not in its list).
		assertFalse(stripPids(strip).contains(deletedPid(album)));
	}

	private static java.util.List<String> stripPids(LinearLayoutFinder strip) {
		java.util.List<String> l = new ArrayList<String>();
		// String.valueOf turns a missing tag into "null" rather than throwing.
		for (View v : strip.photos()) l.add(String.valueOf(v.findViewById(R.id.profile_showprofile_photo).getTag()));
		return l;
	}

	private static String deletedPid(ShowPhotosActivity album) {
		ArrayList<String> l = shadowOf(album).getResultIntent().getStringArrayListExtra("refreshData");
		// Only one photo was deleted, so it is the first entry of refreshData.
		return l.get(0);
	}

	@Test
	public void deletingTheLastPhotoLeavesAnEmptyAlbum() {
		Store.Photo only = addPhoto(me);
		MainTab tab = openOwnProfileTab();
		ShowProfileNewActivity profile = profile(tab);
		LinearLayoutFinder strip = new LinearLayoutFinder(profile);
		waitFor(() -> strip.photos().size() == 1);
		strip.photos().get(0).findViewById(R.id.profile_showprofile_photo).performClick();
		ShowPhotosActivity album = startNext(tab, ShowPhotosActivity.class).get();

		page(pager(album), 0).findViewById(R.id.profile_photos_delete).performClick();
		confirmDialog();
		// Deleting the only photo shows the empty-album toast instead of moving to another page.
		waitFor(() -> "相册为空".equals(lastToast()));
		assertEquals(0, pager(album).getAdapter().getCount());
		synchronized (server.store()) {
			// The store marks the photo with a deleted flag, and the read is done under its lock.
			assertTrue(only.deleted);
		}
		album.findViewById(R.id.header_btn_left).performClick();
		deliverToProfileTab(tab, 10087, album);
		assertEquals(0, strip.photos().size());
	}

	@Test
	public void friendsPhotoIsLikedAndCommentedOn() {
		Store.User friend = addUser(server, "13800000002", "小红");
		Store.Photo photo = addPhoto(friend);
		Store.Comment theirs;
		synchronized (server.store()) {
			// Type "2" is the comment type this test's server checks use for photo comments; the
			// comment is on the friend's own photo.
			theirs = server.store().addComment("2", photo.pid, friend.uid, friend.uid, "海边真美", "", "");
		}
		// The friend's profile opens the album with the photo list it read (ShowProfileNewActivity.openAlbum).
		ArrayList<String> data = new ArrayList<String>();
		data.add(photoJson(photo, 1));
		// These extras copy what a friend's profile passes to the album: the listed photos, the
		// start index, and the non-self owner.
		Intent open = new Intent(context, ShowPhotosActivity.class).putStringArrayListExtra("data", data)
				.putExtra("index", 0).putExtra("isSelf", false).putExtra("uid", friend.uid).putExtra("uname", "小红");
		ShowPhotosActivity album = Robolectric.buildActivity(ShowPhotosActivity.class, open).setup().get();
		waitFor(() -> pager(album).getAdapter().getCount() == 1);

		page(pager(album), 0).findViewById(R.id.profile_photos_zan).performClick();
		// The like is checked on the server, where the photo's likes set holds the liker's uid.
		waitForServer(server, () -> photo.likes.contains(me.uid));


		page(pager(album), 0).findViewById(R.id.profile_photos_comment).performClick();
		PhotoCommentActivity comments = startNext(album, PhotoCommentActivity.class).get();
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.profile_photo_comment_list)).getRefreshableView();
		waitFor(() -> rows(list) == 1);

		// Comment, then reply to the friend's comment by tapping it.
		EditText input = (EditText) comments.findViewById(R.id.setting_msg_txtbox);
		input.setText("好看");
		comments.findViewById(R.id.btn_setting_msg).performClick();
		waitFor(() -> rows(list) == 2);
		// Tapping the friend's comment makes the next send a reply to that comment.
		row(list, "海边真美").performClick();
		input.setText("去过吗");
		comments.findViewById(R.id.btn_setting_msg).performClick();
		waitFor(() -> rows(list) == 3);
		synchronized (server.store()) {
			java.util.List<Store.Comment> onPhoto = server.store().commentsOn("2", photo.pid);
			assertEquals(3, onPhoto.size());
			boolean replied = false;
			// The match uses endsWith, so the reply still matches if its stored content has text
			// in front.
			for (Store.Comment c : onPhoto) replied |= theirs.id.equals(c.replyTo) && c.content.endsWith("去过吗");
			assertTrue(replied);
		}

		// Like the friend's comment, report it, and delete my own.
		row(list, "海边真美").findViewById(R.id.result_system_comment_list_zan).performClick();
		waitForServer(server, () -> theirs.likes.contains(me.uid));
		row(list, "海边真美").performLongClick();
		assertEquals("确定要举报该评论？", dialogText());
		// the stand-in waits until the app has kept the request's id, as a phone's network delay does
		synchronized (server.store()) {
			confirmDialog();
		}
		waitFor(() -> "举报成功".equals(lastToast()));
		row(list, "好看").performLongClick();
		assertEquals("确定要删除该评论？", dialogText());
		confirmDialog();
		// Deleting my own comment leaves the friend's comment and my reply.
		waitFor(() -> rows(list) == 2);
		synchronized (server.store()) {
			assertEquals(2, server.store().commentsOn("2", photo.pid).size());
			assertEquals(friend.uid, server.store().complaints.get(0).targetUid);
		}

		// Back in the album the comment count has grown by my net one comment (the reply).
		comments.findViewById(R.id.header_btn_left).performClick();
		assertTrue(comments.isFinishing());
		deliverResult(album, lastStarted, comments);
		// The count goes 1 → 2 after my comment → 3 after my reply → 2 after deleting my comment,
		// so the page shows "2".
		assertEquals("2", ((TextView) page(pager(album), 0).findViewById(R.id.profile_photos_comment)).getText().toString());
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The comment row on screen whose content is the text. */
	private static View row(ListView list, String content) {
		// Measuring and laying out the list at a fixed 480 by 1600 size creates its child views;
		// without this getChildCount stays 0. Only rows that fit are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView t = v.findViewById(R.id.result_system_comment_list_content);
			if (t != null && t.getText().toString().equals(content)) return v;
		}
		throw new AssertionError("no comment row " + content);
	}

	/** The own profile's photo strip: the photo views after the add button. */
	static final class LinearLayoutFinder {
		/**
		 * Holds only the profile, so each call to photos() reads the strip as it is at that
		 * moment.
		 */
		private final ShowProfileNewActivity profile;

		LinearLayoutFinder(ShowProfileNewActivity profile) {
			this.profile = profile;
		}

		java.util.List<View> photos() {
			ViewGroup strip = (ViewGroup) profile.findViewById(R.id.profile_weibo_photo_scrollview);
			java.util.List<View> l = new ArrayList<View>();
			// Starts at child 1 because child 0 of the strip is the add button.
			for (int i = 1; i < strip.getChildCount(); i++) l.add(strip.getChildAt(i));
			return l;
		}
	}
}
