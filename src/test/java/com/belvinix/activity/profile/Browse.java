package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvinix.R;
import com.belvinix.activity.MainTab;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import backend.Store;

/** Steps shared by the browse-users and other-profile tests: users with positions, the device's fix, HePai's grid. */
final class Browse {
	private Browse() {
	}

	/**
	 * Drops an AppServices left bound to an earlier test's application (a late call from a worker
	 * of that test re-creates it after TestBackend.stop), so this test's services use this app.
	 */
	static void freshServices(Context context) {
		com.belvinix.service.AppServices.getInstance(context).release();
	}

	/** A registered user of the given sex ("1" man, "0" woman) standing at lat/lng. */
	static Store.User person(BackendServer server, String phone, String nick, String sex, double lat, double lng) {
		synchronized (server.store()) {
			Store.User u = addUser(server, phone, nick);
			u.sex = sex;
			u.lat = lat;
			u.lng = lng;
			return u;
		}
	}

	/** A question the user asked (options A, B; the asker chose A). */
	static Store.Question question(BackendServer server, Store.User asker, String content) {
		synchronized (server.store()) {
			Store.Question q = server.store().newQuestion(asker.uid, false);
			q.content = content;
			q.options.addAll(Arrays.asList("爬山", "看电影"));
			q.ownerOption = 1;
			q.flag = "1";
			return q;
		}
	}

	/** A photo in the user's album. */
	static Store.Photo photo(BackendServer server, Store.User owner) {
		synchronized (server.store()) {
			return server.store().addPhoto(owner.uid, server.store().putFile(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0, 0 }));
		}
	}

	/** Another user's profile as HePai (or any avatar) opens it: uid, from=1. */
	static ShowProfileNewActivity openProfileOf(Store.User u) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowProfileNewActivity.class).putExtra("uid", u.uid).putExtra("from", "1");
		ShowProfileNewActivity profile = Robolectric.buildActivity(ShowProfileNewActivity.class, intent).setup().get();
		waitFor(() -> u.nick.equals(text(profile, R.id.header_text_center)));
		return profile;
	}

	/** The rows of the profile's question page (header and footer of the pull list left out). */
	static List<View> questionRows(ShowProfileNewActivity profile) {
		ListView list = ((PullToRefreshListView) profile.findViewById(R.id.profile_showprofile_new_listview)).getRefreshableView();
		List<View> rows = new ArrayList<View>();
		for (int r = 0; r < list.getAdapter().getCount(); r++)
			if (list.getAdapter().getItemViewType(r) >= 0) rows.add(list.getAdapter().getView(r, null, list));
		return rows;
	}

	/** Taps row i of the profile's question page. */
	static void clickQuestionRow(ShowProfileNewActivity profile, int i) {
		ListView list = ((PullToRefreshListView) profile.findViewById(R.id.profile_showprofile_new_listview)).getRefreshableView();
		int pos = list.getHeaderViewsCount() + i;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	/** Long-presses row i of the profile's question page. */
	static void longPressQuestionRow(ShowProfileNewActivity profile, int i) {
		ListView list = ((PullToRefreshListView) profile.findViewById(R.id.profile_showprofile_new_listview)).getRefreshableView();
		int pos = list.getHeaderViewsCount() + i;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	/** A finger tap (down, up) on a view that handles touches itself. */
	static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	/** Calls the stand-in's HTTP API as another client would (cookie: that client's PHPSESSID=..., or null); returns the body. */
	static String call(BackendServer server, String cookie, String query, String... pairs) throws Exception {
		StringBuilder url = new StringBuilder(server.baseUrl() + "cmiajax/?" + query);
		for (int i = 0; i < pairs.length; i += 2)
			url.append('&').append(pairs[i]).append('=').append(java.net.URLEncoder.encode(pairs[i + 1], "UTF-8").replace("+", "%20"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url.toString()).openConnection();
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (java.io.InputStream in = c.getInputStream()) {
			String body = new String(in.readAllBytes(), "UTF-8");
			if (cookie == null)
				for (String h : c.getHeaderFields().getOrDefault("Set-cookie", new ArrayList<String>())) // as the JDK server spells it
					if (h.startsWith("PHPSESSID=")) return h.substring(0, h.indexOf(';'));
			return body;
		}
	}

	/** The user logs in to the stand-in from another client; returns that client's session cookie. */
	static String signIn(BackendServer server, Store.User u) throws Exception {
		return call(server, null, "mod=login&func=login", "form", "{\"name\":\"" + u.phone + "\",\"password\":\"" + PASSWORD + "\"}");
	}

	/** Another user, on a phone of their own, logs in and sets their signature and tags; returns their session cookie. */
	static String signatureAndTags(BackendServer server, Store.User u, String intro, String tagsJson) throws Exception {
		String cookie = signIn(server, u);
		call(server, cookie, "mod=profile&func=update_user_intro", "comment", intro);
		call(server, cookie, "mod=profile&func=add_my_tags", "tags", tagsJson);
		return cookie;
	}

	/** The device's last GPS fix (location permission granted), as Robolectric's location shadow hands it to the app's LocationService. */
	static void deviceAt(double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A new fix from the device, delivered to the location requests the app made (LocationService stores it). */
	static void deviceMovesTo(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	/** MainTab as Login starts it, with tab 2 (有缘人) clicked and its first grid reply shown. */
	static HePai openHePaiTab() throws Exception {
		return openHePaiTab(Robolectric.buildActivity(MainTab.class, new Intent().putExtra("login", "login")).setup());
	}

	/** The same, on a MainTab the caller keeps to drive through its lifecycle. */
	static HePai openHePaiTab(ActivityController<MainTab> main) throws Exception {
		MainTab tab = main.get();
		tab.findViewById(R.id.tab_main2).performClick();
		idle();
		HePai hePai = (HePai) tab.getLocalActivityManager().getActivity("HePai");
		waitFor(() -> hePai.findViewById(R.id.profile_hepai_progress).getVisibility() == View.GONE);
		return hePai;
	}

	static ListView grid(HePai hePai) {
		return ((PullToRefreshListView) hePai.findViewById(R.id.recom_hepai_gridview)).getRefreshableView();
	}

	/** The avatar cells of the grid in order (rows of four laid out by ColumnAdapter). */
	static List<View> cells(HePai hePai) {
		ListView list = grid(hePai);
		List<View> cells = new ArrayList<View>();
		int rows = list.getAdapter().getCount();
		for (int r = 0; r < rows; r++) {
			if (list.getAdapter().getItemViewType(r) < 0) continue; // pull-to-refresh header/footer
			ViewGroup row = (ViewGroup) list.getAdapter().getView(r, null, list);
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i).getVisibility() == View.VISIBLE) cells.add(row.getChildAt(i).findViewById(R.id.gv_tpl_image));
		}
		return cells;
	}

	/** The uids shown in the grid, in order (each avatar is tagged with its cell's holder). */
	static List<String> uids(HePai hePai) {
		List<String> uids = new ArrayList<String>();
		for (View avatar : cells(hePai)) uids.add(((HePai.ViewHolder) avatar.getTag()).uid);
		return uids;
	}

	/** A user's finger drags up the grid from near its bottom by the given distance, a little at a time, and lifts. */
	static void dragUp(HePai hePai, int distance) {
		PullToRefreshListView ptr = (PullToRefreshListView) hePai.findViewById(R.id.recom_hepai_gridview);
		long t = android.os.SystemClock.uptimeMillis();
		int x = ptr.getWidth() / 2, y = ptr.getHeight() - 10;
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int moved = 8; moved <= distance; moved += 8)
			ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + moved, android.view.MotionEvent.ACTION_MOVE, x, y - moved, 0));
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + distance + 10, android.view.MotionEvent.ACTION_UP, x, y - distance, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** The next start of this activity class the app asked for (earlier starts of others are skipped), or null. */
	static Intent nextStart(Class<?> type) {
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
			if (type.getName().equals(i.getComponent().getClassName())) return i;
		return null;
	}

	/** Picks a mode in the header's mode list (0 所有有缘人, 1 最活跃的TA, 2 附近的有缘人). */
	static void chooseMode(HePai hePai, int mode) {
		hePai.findViewById(R.id.header_btn_left).performClick();
		clickListDialogItem(mode);
	}
}
