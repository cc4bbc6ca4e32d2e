/*
 * Checks the screen that shows a bound social account's feed and photos, opened from the own
 * profile, for Sina Weibo, Renren and Tencent Weibo. setUp stores three bound accounts, of types
 * 2, 3 and 5, on the user in the server's store, then logs in. Each test queues canned platform
 * replies with Platform.answerRequest, keyed by API URL, and then opens the profile tab. It clicks
 * that platform's button, starts WeiBoActivity from the recorded intent, and checks the header,
 * name and first feed row. Finally it follows a photo into ShowPhotosGlobalActivity and checks the
 * URL list passed in the intent's data extra.
 */
package com.belvinix.activity.profile;

import static com.belvinix.activity.profile.ProfileJobs.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvinix.R;
import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.Platform;

/** The own profile's bound Sina Weibo account: its feed and photos (WeiBoActivity -> ShowPhotosGlobalActivity). */
@RunWith(RobolectricTestRunner.class)
public class WeiboJobTest {
	private Context context;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		// Platform is reset before any account is stored or the login runs, and again in tearDown,
		// around the replies and requests it records.
		Platform.reset();
		Store.User me = addUser(server, PHONE, "小明");
		// The account bound for type "2", stored under the same key in openids; openType 2 on the
		// started WeiBoActivity corresponds to it.
		Store.OpenId sina = new Store.OpenId();
		sina.type = "2";
		sina.openid = "sina-42";
		sina.token = "tok-42";
		sina.refresh = "tok-42";
		// Expiry in epoch seconds, one day from now: at 1,700,000,000 s it is 1,700,086,400.
		sina.expiresAt = System.currentTimeMillis() / 1000 + 86400;
		// The type "3" account, which the Renren test opens with openType 3.
		Store.OpenId renren = new Store.OpenId();
		renren.type = "3";
		renren.openid = "31415";
		renren.token = "rr-tok";
		renren.refresh = "rr-tok";
		renren.expiresAt = System.currentTimeMillis() / 1000 + 86400;
		// The server thread reads the store, so the bound accounts are added to the user under its
		// lock.
		synchronized (server.store()) {
			me.openids.put("2", sina);
			me.openids.put("3", renren);
			Store.OpenId tqq = new Store.OpenId();
			tqq.type = "5";
			tqq.openid = "tqq-7";
			tqq.token = "tqq-tok";
			tqq.refresh = "tqq-tok";
			tqq.expiresAt = System.currentTimeMillis() / 1000 + 86400;
			me.openids.put("5", tqq);
		}
		login(PHONE); // Login saves the bound accounts it reads from profile/get_openid_list
	}

	@After
	public void tearDown() {
		// Resets the platform again so replies and requests recorded here are cleared before the
		// next test.
		Platform.reset();
		TestBackend.stop(context, server);
	}

	/**
	 * Builds a map from alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. Keys
	 * must be Strings, and an odd argument count throws on kv[i + 1].
	 */
	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void boundSinaFeedAndPhotosAreShown() {
		// Two photo URLs on the test backend; the viewer later gets them in this order.
		String pic1 = server.baseUrl() + "files/w1/thumb.jpg", pic2 = server.baseUrl() + "files/w2/thumb.jpg";
		Platform.answerRequest("https://api.weibo.com/2/users/show.json",
				map("screen_name", "微博小明", "gender", "m", "location", "北京 海淀区", "avatar_large", ""));
		// One status with no pictures; the test checks its text as the first feed row.
		Platform.answerRequest("https://api.weibo.com/2/statuses/user_timeline.json", map("statuses", Arrays.asList(
				map("text", "今天去爬山", "created_at", "Tue May 31 17:46:55 +0800 2011", "attitudes_count", 1,
						"comments_count", 2, "reposts_count", 3, "pic_urls", new ArrayList<Object>()))));
		// Two photos in the reply, which become the two children of the photo strip checked below.
		Platform.answerRequest("https://api.weibo.com/2/place/users/photos.json", map("statuses", Arrays.asList(
				map("thumbnail_pic", pic1, "id", "p1"), map("thumbnail_pic", pic2, "id", "p2"))));

		MainTab tab = openOwnProfileTab();
		profile(tab).findViewById(R.id.profile_showprofile_photo_weibo).performClick();
		WeiBoActivity weibo = startNext(tab, WeiBoActivity.class).get();
		// lastStarted is the intent startNext just consumed; openType 2 matches the Sina account
		// type stored in setUp.
		assertEquals(2, lastStarted.getIntExtra("openType", 0));

		assertEquals("新浪微博", text(weibo, R.id.header_text_center));
		assertEquals("微博小明", text(weibo, R.id.profile_weibo_blogname));
		ListView feed = ((PullToRefreshListView) weibo.findViewById(R.id.profile_weibo_listview)).getRefreshableView();
		assertEquals(View.VISIBLE, feed.getVisibility());
		// The first post sits at getHeaderViewsCount(), just after the pull-to-refresh header.
		View post = feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed);
		assertEquals("今天去爬山", ((android.widget.TextView) post.findViewById(R.id.profile_weibo_signature)).getText().toString());
		// The platform was asked with the bound account.
		for (Platform.Request r : Platform.requests()) assertEquals("sina-42", r.values.get("uid"));

		// One child view per photo in the reply, so two here.
		ViewGroup photos = (ViewGroup) weibo.findViewById(R.id.profile_weibo_photo_scrollview);
		assertEquals(2, photos.getChildCount());
		// Clicks the second photo. The viewer receives both URLs and opens at index 1, the one
		// clicked.
		photos.getChildAt(1).performClick();
		ShowPhotosGlobalActivity viewer = startNext(weibo, ShowPhotosGlobalActivity.class).get();
		assertEquals(Arrays.asList(pic1, pic2), lastStarted.getStringArrayListExtra("data"));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.profile_new_photos_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void boundRenrenFeedAndAlbumsAreShown() {
		String cover = server.baseUrl() + "files/r1/cover.jpg";
		// The Renren user reply nests its data under response; homeTown supplies the province and
		// city shown as the location.
		Platform.answerRequest("https://api.renren.com/v2/user/get", map("response", map("name", "人人小明",
				"basicInformation", map("sex", "MALE", "homeTown", map("province", "北京", "city", "海淀")),
				"avatar", Arrays.asList(map("url", ""), map("url", "")))));
		Platform.answerRequest("https://api.renren.com/v2/feed/list", map("response", Arrays.asList(map("time", "2014-05-01 10:00",
				"type", "UPDATE_STATUS", "sourceUser", map("name", "人人小明"), "message", "",
				"resource", map("content", "周末去郊游"), "attachment", new ArrayList<Object>()))));
		// One album whose cover list has two URLs, the first with a ?s suffix; the viewer's data
		// holds only the plain cover URL.
		Platform.answerRequest("https://api.renren.com/v2/album/list", map("response", Arrays.asList(map("id", "a1",
				"type", "GENERAL", "photoCount", 3, "cover", Arrays.asList(map("url", cover + "?s"), map("url", cover))))));

		MainTab tab = openOwnProfileTab();
		profile(tab).findViewById(R.id.profile_showprofile_photo_renren).performClick();
		WeiBoActivity renren = startNext(tab, WeiBoActivity.class).get();
		// openType 3 matches the Renren account type stored in setUp.
		assertEquals(3, lastStarted.getIntExtra("openType", 0));

		assertEquals("人人新鲜事", text(renren, R.id.header_text_center));
		// The name is shown with the 人人： prefix.
		assertEquals("人人：人人小明", text(renren, R.id.profile_weibo_blogname));
		// Province and city are joined with three spaces: 北京 and 海淀 give "北京   海淀".
		assertEquals("北京   海淀", text(renren, R.id.profile_person_location));
		ListView feed = ((PullToRefreshListView) renren.findViewById(R.id.profile_weibo_listview)).getRefreshableView();
		assertEquals(View.VISIBLE, feed.getVisibility());
		View post = feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed);
		// The reply's message is empty, and the row shows resource.content instead.
		assertEquals("周末去郊游", ((android.widget.TextView) post.findViewById(R.id.profile_weibo_personsignature)).getText().toString());

		ViewGroup albums = (ViewGroup) renren.findViewById(R.id.profile_weibo_photo_scrollview);
		// One child view for the single album in the reply.
		assertEquals(1, albums.getChildCount());
		albums.getChildAt(0).performClick();
		startNext(renren, ShowPhotosGlobalActivity.class);
		assertEquals(Arrays.asList(cover), lastStarted.getStringArrayListExtra("data"));
	}

	@Test
	public void boundTencentWeiboFeedAndPhotosAreShown() {
		// The image base URL has no size part; the viewer is given it with /460 appended, e.g.
		// .../files/t1 becomes .../files/t1/460.
		String pic = server.baseUrl() + "files/t1";
		Platform.answerRequest("https://open.t.qq.com/api/user/info",
				map("data", map("nick", "腾讯小明", "sex", 1, "location", "上海", "head", "")));
		Platform.answerRequest("https://open.t.qq.com/api/statuses/user_timeline", map("data", map("info", Arrays.asList(
				map("timestamp", 1400000000L, "text", "午饭吃什么", "image", new ArrayList<Object>())))));
		Platform.answerRequest("https://open.t.qq.com/api/statuses/get_micro_album", map("data", map("info", Arrays.asList(
				map("image", pic, "id", "7", "pubtime", 1400000000L)))));

		MainTab tab = openOwnProfileTab();
		profile(tab).findViewById(R.id.profile_showprofile_photo_qweibo).performClick();
		WeiBoActivity tqq = startNext(tab, WeiBoActivity.class).get();
		// openType 5 matches the Tencent account type stored in setUp.
		assertEquals(5, lastStarted.getIntExtra("openType", 0));

		assertEquals("腾讯微博", text(tqq, R.id.header_text_center));
		// The name is shown with the 腾讯微博： prefix.
		assertEquals("腾讯微博：腾讯小明", text(tqq, R.id.profile_weibo_blogname));
		ListView feed = ((PullToRefreshListView) tqq.findViewById(R.id.profile_weibo_listview)).getRefreshableView();
		assertEquals(View.VISIBLE, feed.getVisibility());
		View post = feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed);
		assertEquals("午饭吃什么", ((android.widget.TextView) post.findViewById(R.id.profile_weibo_signature)).getText().toString());

		ViewGroup photos = (ViewGroup) tqq.findViewById(R.id.profile_weibo_photo_scrollview);
		assertEquals(1, photos.getChildCount());
		photos.getChildAt(0).performClick();
		startNext(tqq, ShowPhotosGlobalActivity.class);
		assertEquals(Arrays.asList(pic + "/460"), lastStarted.getStringArrayListExtra("data"));
	}
}
