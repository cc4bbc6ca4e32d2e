/*
 * Shows a user profile, either the signed-in user's own or another user's. It is laid out as a
 * ViewPager of inflated pages: personal info and questions, plus an album page for other users.
 * The owner can edit signature, tags, cover, avatar and photos; a visitor can message, invite,
 * report or open that user's bound social accounts. Requests go through hs.request with this
 * activity passed as the ResponseListener, and onReponse matches each incoming id against the
 * stored request handles, then posts the body to ResponseHandler so view updates happen in its
 * handleMessage. isSelf and fromMain are fixed in onCreate and decide the layout, the pages and
 * which listeners and first requests each page initialiser installs; fields set by those
 * initialisers stay null until their page is instantiated. Camera, gallery, clip, editor and album
 * screens report back through onActivityResult by request code.
 */
package com.belvinix.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.answer.CommentListActivity;
import com.belvinix.activity.answer.ResultSystemActivity;
import com.belvinix.activity.answer.UserResultActivity;
import com.belvinix.activity.message.ChatMain;
import com.belvinix.activity.question.ClipPhoto;
import com.belvinix.activity.question.PhotoPicker;
import com.belvinix.activity.setting.Settings;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.ChatContact;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.chat.ChatListItem;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.file.StorageUtils;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.ChatDatabase;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.NetworkUtil;
import com.belvinix.widget.CircleImageView;
import com.belvinix.widget.FaceConversionUtil;
import com.belvinix.widget.MyViewGroup;
import com.belvinix.widget.RecommendMyImageView;
import com.belvinix.widget.RecycleBitmapInLayout;
import com.belvinix.widget.RoundAngleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so a single onClick serves every clickable view, dispatching on
 * identity or view id, and ResponseListener so replies to requests made with this activity come to
 * onReponse.
 */
public class ShowProfileNewActivity extends BaseActivity implements View.OnClickListener, ResponseListener {
	private RoundAngleImageView addPhotoButton;
	private String profileUid;
	private File avatarTempFile;
	private CircleImageView avatarView;
	private TextView signatureView;
	private TextView cityView;
	private TextView universityView;
	private RecommendMyImageView coverImage;
	private TextView sendMsgView;
	private TextView visitAnswerView;
	private String nick;
	private String salary;
	private String liveLocation;
	private String liveSubLocation;
	private String school;
	private String sex;
	private String signature;
	private MyViewGroup tagLayout;
	private TextView emptyTagView;
	private ImageView universityImage;
	private TextView titleView;
	/**
	 * Request handles returned by hs.request. onReponse compares each incoming id with these using
	 * equals to choose a message code, so each field holds only the latest request of its kind and
	 * an older reply of the same kind no longer matches once it is overwritten.
	 */
	private Object photoListRequest;
	private Object openIdRequest;
	private Object inviteRequest;
	private ImageView emptyView;
	private ImageView emptyDownView;
	private TextView coverMeili;
	private TextView coverDistance;
	private TextView coverLoginTime;
	private TextView coverOtherMeili;
	private RelativeLayout personRoundLayout;
	private LinearLayout msgLayout;
	/**
	 * Cover index kept in UserConfig as a decimal string; handleUserInfo compares it with the
	 * server template minus one and writes the new value back only when they differ.
	 */
	private String coverTemplate;
	private String lastAvatarUrl;
	/**
	 * Drawable ids indexed by cover number, taken from ActivityConstants.coverIcons in onCreate;
	 * every setImageResource on coverImage indexes into it, so a cover number outside its length
	 * would fail there.
	 */
	private int[] coverResIds;
	private ImageLoader imageLoader;
	private String avatarUrl;
	private TextView albumTab;
	private PullToRefreshListView albumPullView;
	private ListView albumListView;
	private AlbumAdapter albumAdapter;
	private LayoutInflater albumInflater;
	private Object tagsRequest;
	private Object photoUploadRequest;
	private Object avatarUploadRequest;
	private Object reportRequest;
	private Object userInfoRequest;
	private Object bindRequest;
	/**
	 * Platform id (2, 3 or 5) saved by bindOpenAccount, so the bind reply handled under code 209
	 * knows which platform's icon to refresh or whose stored login to clear.
	 */
	private int bindPlatform;
	/**
	 * Pixel size read from the global_px110dp dimension in onCreate; used as width and height of
	 * every photo in the horizontal strip and of the add-photo button after an upload.
	 */
	private int photoSize;
	private Object blacklistRequest;
	private LinearLayout tagParent;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private Object questionRequest;
	private LayoutInflater itemInflater;
	private CommentAdapter commentAdapter;
	private TextView questionTab;
	private TextView personTab;
	private View albumHeaderView;
	private ImageView albumTopImage;
	private ImageView albumLeftImage;
	private ImageView albumRightTopImage;
	private ImageView albumRightBottomImage;
	private RelativeLayout albumEmptyParent;
	private Button albumEmptyButton;
	private ViewPager viewPager;
	private ProfilePagerAdapter pagerAdapter;
	protected Platform sinaPlatform;
	protected Platform renrenPlatform;
	protected Platform tencentPlatform;
	protected ImageButton sinaButton;
	protected ImageButton renrenButton;
	protected ImageButton qqWeiboButton;
	protected Button visitButton;
	protected String inviteUploadState;
	protected Context context;
	/**
	 * Set from the blacklist reply (code 211). When true, a visitor's send-message and
	 * invite-to-answer actions stop with a toast before the orientation checks run.
	 */
	public boolean inBlacklist;
	private LayoutInflater inflater;
	private JSONObject userJson;
	private ResponseHandler responseHandler;
	private LinearLayout photoContainer;
	private PullToRefreshHorizontalScrollView photoScroll;
	/**
	 * Photo total from the user info reply; loadPhotos sends it as pageSize with page 1, so the
	 * whole photo list comes back in one reply. It stays 0 until the first user info reply
	 * arrives.
	 */
	private int photoCount = 0;
	/**
	 * Next five-photo page of the horizontal strip that showPhotos will add; reset to 1 on every
	 * photo list reply (code 203) and advanced by one each time a page is shown.
	 */
	private int photoPage = 1;
	/**
	 * Handles camera and gallery picks for album photos; onActivityResult passes every
	 * non-cancelled result through photoPicker.handleResult before its own switch.
	 */
	protected PhotoPicker photoPicker = new PhotoPicker();
	/**
	 * True when the profile belongs to the signed-in user; set once in onCreate and read by nearly
	 * every method to choose layouts, listeners and requests.
	 */
	boolean isSelf = false;
	/**
	 * Set when the intent extra from is "main"; it also forces isSelf, adds the edit links and
	 * enables the two-press back handling in onKeyDown.
	 */
	private boolean fromMain = false;
	/**
	 * Indexed by platform id 0 to 5. initShareSdk fills it with six nulls so that set(index)
	 * works; the openid list reply stores [openid, token] at an index only when that account's
	 * token is still valid, and a non-null slot marks the account as bound for a visitor.
	 */
	protected ArrayList<ArrayList<String>> boundAccounts = new ArrayList<ArrayList<String>>();
	/**
	 * Parallel lists of the photo list reply: photoJsons holds each photo's JSON text in server
	 * order and photoIds the matching pid, so an index found with photoIds.indexOf selects the
	 * same photo in photoJsons. photoIds gains ids only as showPhotos displays each page.
	 */
	protected ArrayList<String> photoJsons = new ArrayList<String>();
	protected ArrayList<String> photoIds = new ArrayList<String>();
	/**
	 * Last accepted tap time in milliseconds, as a string, for the sina and renren buttons;
	 * onClick ignores a tap on either button within 2000 ms of the previous accepted one.
	 */
	protected HashMap<String, String> clickTimes = new HashMap<String, String>();
	/**
	 * Matched against the star field of the user info; the entry at index i selects
	 * zodiacIcons[i], so both arrays must keep the same length and order.
	 */
	private final String[] zodiacNames = { "\u9b54\u7faf\u5ea7", "\u6c34\u74f6\u5ea7", "\u53cc\u9c7c\u5ea7",
			"\u767d\u7f8a\u5ea7", "\u91d1\u725b\u5ea7", "\u53cc\u5b50\u5ea7", "\u5de8\u87f9\u5ea7",
			"\u72ee\u5b50\u5ea7", "\u5904\u5973\u5ea7", "\u5929\u79e4\u5ea7", "\u5929\u874e\u5ea7",
			"\u5c04\u624b\u5ea7" };
	private final int[] zodiacIcons = { R.drawable.constellation01,
			R.drawable.constellation02, R.drawable.constellation03,
			R.drawable.constellation04, R.drawable.constellation05,
			R.drawable.constellation06, R.drawable.constellation07,
			R.drawable.constellation08, R.drawable.constellation09,
			R.drawable.constellation10, R.drawable.constellation11,
			R.drawable.constellation12 };
	/**
	 * Set once report-and-block has been sent from this screen; a second attempt only shows a
	 * toast, and the report reply then also clears this user's chat messages and contact.
	 */
	protected boolean reportedAndBlocked = false;
	private Runnable timeoutRunnable = null;
	/**
	 * Next question page to fetch; starts at 1 and is advanced by handleQuestions after a normal
	 * page or the very first page, but not after a reload, which refetches pages already counted.
	 */
	private int questionPage = 1;
	/**
	 * listItems is what CommentAdapter shows; cachedItems parks those items while the person tab
	 * is selected, so that tab's pager position shows an empty list, and selectQuestionTab moves
	 * them back.
	 */
	private final List<CommentInfo> listItems = new ArrayList<CommentInfo>();
	private final List<CommentInfo> cachedItems = new ArrayList<CommentInfo>();
	/**
	 * Set once a plain report has been sent, so a repeated report from the same screen instance
	 * only shows a toast.
	 */
	private boolean reportedUser = false;
	/**
	 * True while the person tab is active. handleQuestions then writes new items into cachedItems
	 * instead of listItems, and the empty image stays hidden in the 202 handler.
	 */
	private boolean personTabSelected = true;
	/**
	 * reloadQuestions asks for the whole loaded range again (replacing listItems) instead of
	 * appending the next page; firstQuestionPage lets the very first reply advance questionPage
	 * even though reloadQuestions starts out true.
	 */
	private boolean reloadQuestions = true;
	private boolean firstQuestionPage = true;
	/**
	 * While one of these flags is true, the next response for that request kind is treated as the
	 * cached copy read right after the request: onReponse clears the flag and closes the stream
	 * instead of removing the request, so only the first load of each kind reads the cache.
	 */
	private boolean cacheQuestions = true;
	private boolean cacheUserInfo = true;
	private boolean cachePhotos = true;
	private final int photoColumns;
	/**
	 * albumPhotos holds every photo of the album page in server order; albumRestPhotos holds the
	 * fifth and later ones, which AlbumAdapter shows in the grid under the four header images.
	 */
	private List<PhotoItem> albumPhotos;
	private List<PhotoItem> albumRestPhotos;
	/**
	 * Page views in pager order, inflated in onCreate; ProfilePagerAdapter adds and removes these
	 * same View objects, so a page keeps its state when the pager recreates it.
	 */
	private List<View> pages;
	/**
	 * First-load guards: firstLoad makes the page initialisers send the first requests only once
	 * and makes onResume skip its refresh until then; firstAlbumLoad adds the album header and
	 * adapter only once.
	 */
	private boolean firstLoad;
	private boolean firstAlbumLoad;
	/**
	 * Receives a platform id as the message code after the server accepts a binding; see its
	 * handleMessage.
	 */
	protected Handler mainHandler;
	/**
	 * Time of the first back press on the main-tab profile, or 0 when no press is pending;
	 * onKeyDown clears it when more than 2000 ms have passed.
	 */
	private long lastBackPress;
	/**
	 * Reused two-element arrays for getLocationInWindow in dispatchTouchEvent, which avoids
	 * allocating on every touch event; index 1 holds the y coordinate.
	 */
	int[] scrollViewLocation;
	int[] signatureLocation;
	View signatureUpdateView;
	private float touchDownY;
	private float touchLastY;

	/**
	 * Fills the non-final fields; mainHandler is created here, so it posts to the looper of the
	 * thread that constructs the activity.
	 */
	public ShowProfileNewActivity() {
		photoColumns = 3;
		albumPhotos = new ArrayList<PhotoItem>();
		albumRestPhotos = new ArrayList<PhotoItem>();
		pages = new ArrayList<View>();
		firstLoad = true;
		firstAlbumLoad = true;
		// Message codes are platform ids (2, 3 or 5) sent by the 209 reply after a successful
		// binding: the matching button gets its bound icon and that platform's timeline screen
		// opens through openWeibo.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					ShowProfileNewActivity.this.updatePlatformIcon(2);
					ShowProfileNewActivity.this.openWeibo(2);
					break;
				case 3:
					ShowProfileNewActivity.this.updatePlatformIcon(3);
					ShowProfileNewActivity.this.openWeibo(3);
					break;
				case 5:
					ShowProfileNewActivity.this.updatePlatformIcon(5);
					ShowProfileNewActivity.this.openWeibo(5);
					break;
				default:
					break;
				}
			}
		};
		lastBackPress = 0L;
		scrollViewLocation = new int[2];
		signatureLocation = new int[2];
		signatureUpdateView = null;
		touchDownY = 0.0F;
		touchLastY = 0.0F;
	}

	/**
	 * Order matters here: context is assigned before initShareSdk uses it, pages are inflated
	 * before the pager adapter is set, and setContentView runs before initHeader and any
	 * findViewById.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		coverResIds = ActivityConstants.coverIcons;
		itemInflater = LayoutInflater.from(this);
		photoPicker.init(this);
		inflater = LayoutInflater.from(this);
		context = this;
		photoSize = getResources().getDimensionPixelSize(R.dimen.global_px110dp);
		initShareSdk();
		responseHandler = new ResponseHandler();
		commentAdapter = new CommentAdapter();
		Intent intent = getIntent();
		// A missing or empty uid extra falls back to the signed-in user's uid, which makes the
		// screen the own profile.
		if (intent.hasExtra("uid")) {
			profileUid = intent.getStringExtra("uid");
		}
		if (profileUid == null || CommonUtils.isEmpty(profileUid)) {
			profileUid = um.getCurrentUser().uid;
		}
		String from = intent.getStringExtra("from");
		// Opened from the main tab: the activity is registered with AgentApplication and always
		// counts as the own profile, whatever uid was passed.
		if ("main".equals(from)) {
			fromMain = true;
			AgentApplication agentApp = (AgentApplication) getApplication();
			agentApp.addActivity(this);
		}
		if (fromMain || um.getCurrentUser().uid.equals(profileUid)) {
			isSelf = true;
		}
		// The own profile and another user's profile use different pager layouts, and later page
		// code looks up ids that exist in the chosen one.
		int myLayout = R.layout.viewpager_profile_main;
		if (!isSelf) {
			myLayout = R.layout.viewpager_profile_main_new;
		}
		LayoutInflater mInflater = LayoutInflater.from(this);
		// The own profile has two pages (info at 0, questions at 1); another user's has three
		// (questions at 0, album at 1, info at 2). ProfilePagerAdapter, the page listener and the
		// tab clicks all depend on these positions.
		if (isSelf) {
			pages.add(mInflater.inflate(R.layout.profile_information, null));
			pages.add(mInflater.inflate(R.layout.profile_question, null));
		} else {
			pages.add(mInflater.inflate(R.layout.profile_question, null));
			pages.add(mInflater.inflate(R.layout.profile_new_ablum, null));
			pages.add(mInflater.inflate(R.layout.profile_information_new, null));
		}
		setContentView(myLayout);
		initHeader();
		viewPager = (ViewPager) findViewById(R.id.profile_viewpager);
		pagerAdapter = new ProfilePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Another user's profile opens on position 1, the album page; the own profile opens on its
		// info page.
		viewPager.setCurrentItem(isSelf ? 0 : 1);
		// Keeps tab underlines and the question list in step with swipes, because tab taps only
		// move the pager and the visible state changes here.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int view) {
				Log.d("th_debug_profile", "onPageSelected----" + view);
				// For another user: position 0 selects the question tab, 1 the album tab and 2 the
				// person tab; the album underline is cleared by hand for 0 and 2 because
				// selectQuestionTab and selectPersonTab leave it alone.
				if (!ShowProfileNewActivity.this.isSelf) {
					if (view == 0) {
						ShowProfileNewActivity.this.albumTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
						ShowProfileNewActivity.this.selectQuestionTab();
					}
					if (view == 1) {
						ShowProfileNewActivity.this.selectAlbumTab();
					}
					if (view == 2) {
						ShowProfileNewActivity.this.albumTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
						ShowProfileNewActivity.this.selectPersonTab();
					}
				} else if (view == 0) {
					if (!ShowProfileNewActivity.this.personTabSelected) {
						ShowProfileNewActivity.this.selectPersonTab();
					}
				} else {
					ShowProfileNewActivity.this.selectQuestionTab();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// A from extra of "1" hides the global footer (visibility 8 is GONE).
		if (from != null && from.equals("1")) {
			findViewById(R.id.global_footer_box).setVisibility(8);
		}
		// Both timestamps start at "0", so the first tap always passes the 2000 ms check in
		// onClick.
		this.clickTimes.put("sinaButton", "0");
		this.clickTimes.put("renrenButton", "0");
	}

	/**
	 * The own profile gets its nick as title and a settings button on header_btn_right2; another
	 * user's profile gets a back button and a report button on header_btn_right3. Both go through
	 * onClick by view id.
	 */
	private void initHeader() {
		titleView = (TextView) findViewById(R.id.header_text_center);
		if (isSelf) {
			titleView.setText(um.getCurrentUser().nick);
			ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right2);
			shareButton.setImageResource(R.drawable.button_globaltop_setting);
			shareButton.setVisibility(0);
			shareButton.setOnClickListener(this);
		} else {
			ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
			backButton.setVisibility(0);
			backButton.setOnClickListener(this);
			ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right3);
			shareButton.setImageResource(R.drawable.button_globaltop_report);
			shareButton.setVisibility(0);
			shareButton.setOnClickListener(this);
		}
	}

	/**
	 * Changes only the underlines; the album page has its own list, so listItems and cachedItems
	 * are untouched.
	 */
	private void selectAlbumTab() {
		personTabSelected = false;
		albumTab.setBackgroundResource(R.drawable.bg_profile_bottom_line);
		personTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
		questionTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
	}

	/**
	 * Moves the loaded questions into cachedItems and empties listItems, so the shared
	 * CommentAdapter shows nothing and pulling is off while the person tab is active; emptyView,
	 * emptyDownView and pullListView are set by initQuestionList and must exist first.
	 */
	private void selectPersonTab() {
		emptyView.setVisibility(8);
		emptyDownView.setVisibility(8);
		personTabSelected = true;
		personTab.setBackgroundResource(R.drawable.bg_profile_bottom_line);
		questionTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
		cachedItems.addAll(listItems);
		listItems.clear();
		pullListView.setPullToRefreshEnabled(false);
		pullListView.onRefreshComplete();
		pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * Restores parked items, then chooses the list state by count. With 0 items the empty image
	 * shows, plus the lower hint on the main tab, and pulling stays off. With 1 to 19 items the
	 * pull mode is left as it was. With 20 or more, pulling from the end is enabled so the next
	 * page can be fetched.
	 */
	private void selectQuestionTab() {
		personTabSelected = false;
		personTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
		questionTab.setBackgroundResource(R.drawable.bg_profile_bottom_line);
		listItems.addAll(cachedItems);
		cachedItems.clear();
		if (listItems.size() == 0) {
			emptyView.setVisibility(0);
			if (fromMain) {
				emptyDownView.setVisibility(0);
			}
			pullListView.setPullToRefreshEnabled(false);
			pullListView.onRefreshComplete();
			commentAdapter.notifyDataSetChanged();
		} else if (listItems.size() < 20) {
			emptyView.setVisibility(8);
			emptyDownView.setVisibility(8);
			pullListView.onRefreshComplete();
			commentAdapter.notifyDataSetChanged();
		} else {
			pullListView.setPullToRefreshEnabled(true);
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			commentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The first resume is skipped because the page initialisers send the first requests. After
	 * that, each return to the screen refetches user info (which also reloads questions and,
	 * through handleUserInfo, photos), re-checks bound platforms and handles a pending avatar
	 * upload request.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!firstLoad) {
			if (!isSelf) {
				requestOpenIdList();
				requestBlacklistState();
				loadUserInfo(20);
			}
			// Worked example: with questionPage 4, three pages have been loaded, so questionCount
			// is (4 - 1) * 20 = 60 and loadQuestions asks for page 1 with count 60 to rebuild the
			// list in one reply; with questionPage 1 it asks for 20.
			if (fromMain) {
				int questionCount = (questionPage == 1 ? 1 : questionPage - 1) * 20;
				reloadQuestions = true;
				loadUserInfo(questionCount);
			}
			updatePlatformIcon(2);
			updatePlatformIcon(3);
			updatePlatformIcon(5);
			// A maintab_isupload_<uid> preference set to true asks this screen to scroll to the
			// top and open the avatar chooser once; the flag is cleared right away, so this
			// happens only once per setting.
			SharedPreferences msharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor_default = msharedPref.edit();
			String uid = um.getCurrentUser().uid;
			boolean isUpload = msharedPref.getBoolean("maintab_isupload_" + uid, false);
			if (isUpload) {
				listView.setSelection(0);
				chooseAvatar();
				editor_default.putBoolean("maintab_isupload_" + uid, false);
				editor_default.commit();
			}
		}
	}

	/**
	 * Needs context, which onCreate assigns just before calling this. The three Platform objects
	 * are kept for authorisation in openPlatform and bound-state checks.
	 */
	private void initShareSdk() {
		ShareSDK.initSDK(context);
		tencentPlatform = ShareSDK.getPlatform(context, TencentWeibo.NAME);
		sinaPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		renrenPlatform = ShareSDK.getPlatform(context, Renren.NAME);
		tencentPlatform.SSOSetting(true);
		renrenPlatform.SSOSetting(true);
		// Indices 0 to 5 inclusive give six null slots, matching the highest platform id 5, so
		// boundAccounts.set(type, ...) and get(type) never go out of range for the ids used.
		for (int i = 0; i <= 5; i++) {
			boundAccounts.add(i, null);
		}
	}

	/**
	 * Asks the server's in_black_list function about profileUid; the reply comes back as code 211
	 * and sets inBlacklist.
	 */
	public void requestBlacklistState() {
		blacklistRequest = hs.request(this, new String[] { "cmiajax/?", "mod=relation&func=in_black_list&to_uid=" + profileUid },
				null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Fetches the openid list for profileUid; the reply (code 208) fills boundAccounts and the oum
	 * record for profileUid and refreshes the platform icons.
	 */
	public void requestOpenIdList() {
		openIdRequest = hs.request(this, new String[] { "cmiajax/?", "mod=profile&func=get_openid_list&show_uid=" + profileUid },
				null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Same user info query as loadUserInfo, but without reloading questions and without the cache
	 * read; used after an upload invite succeeds. Latitude and longitude come from the userinfo
	 * preferences and are empty strings when never stored.
	 */
	private void requestUserInfo() {
		SharedPreferences share = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String uidParam = "&uid=" + profileUid;
		String curUidParam = "&cur_uid=" + um.getCurrentUser().uid;
		String lngParam = "&lng=" + share.getString("location_lng", "");
		String latParam = "&lat=" + share.getString("location_lat", "");
		userInfoRequest = hs.request(this, new String[] { "cmiajax/?",
				"mod=profile&func=get_user_info&dict=true" + uidParam + curUidParam + lngParam + latParam }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Starts the question request first, then the user info request, then, on first load only,
	 * feeds the cached user info straight into onReponse. The handler runs handleUserInfo, which
	 * calls loadPhotos, so one call refreshes questions, profile and photos.
	 */
	private void loadUserInfo(int questionCount) {
		loadQuestions(questionCount);
		Log.d("th_debug_profile", "getUserInfo---------------");
		SharedPreferences share = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		StringBuilder sBuilder = new StringBuilder("mod=profile&func=get_user_info&dict=true");
		sBuilder.append("&uid=" + profileUid);
		sBuilder.append("&cur_uid=" + um.getCurrentUser().uid);
		// the cache key leaves out the location
		StringBuilder cacheKey = new StringBuilder(sBuilder);
		sBuilder.append("&lng=" + share.getString("location_lng", ""));
		sBuilder.append("&lat=" + share.getString("location_lat", ""));
		userInfoRequest = hs.request(this, new String[] { "cmiajax/?", sBuilder.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		// The cached copy is passed to onReponse under the live request's id, so it is handled
		// exactly like a reply; onReponse clears cacheUserInfo on that call, and later replies for
		// this id go through hs.removeRequest instead. An IOException from the cache read is only
		// logged.
		if (cacheUserInfo) {
			try {
				onReponse(userInfoRequest, CommonUtils.readCache(this, cacheKey.toString()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for page 1 with pageSize equal to photoCount from the user info reply, so the whole
	 * list arrives at once and the strip pages through it locally five at a time; the cache key is
	 * the full query, including pageSize.
	 */
	private void loadPhotos() {
		StringBuilder sBuilder = new StringBuilder("mod=photo&func=get_photo_list&uid=");
		sBuilder.append(isSelf ? um.getCurrentUser().uid : profileUid);
		sBuilder.append("&page=1");
		// photoCount is 0 if no user info reply has arrived yet, so this is meant to run from
		// handleUserInfo after photoCount is set.
		sBuilder.append("&pageSize=" + photoCount);
		StringBuilder cacheKey = new StringBuilder(sBuilder);
		photoListRequest = hs.request(this, new String[] { "cmiajax/?", sBuilder.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		// Same cache pattern as user info: only the first call reads the stored copy, and
		// onReponse then clears cachePhotos.
		if (cachePhotos) {
			try {
				onReponse(photoListRequest, CommonUtils.readCache(this, cacheKey.toString()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the page number from the paging state. Worked example for a main-tab list: the first
	 * call with 20 hits the last branch and asks for page 1; after that reply questionPage is 2
	 * and reloadQuestions is false, so a pull asks for page 2 and its reply moves questionPage to
	 * 3.
	 */
	private void loadQuestions(int questionCount) {
		Log.d("th_debug_profile", "getQuetionAndAnswer++++++++++++++++");
		StringBuilder qsBuilder = new StringBuilder("mod=question&func=get_qas_new&type=5&uid=");
		qsBuilder.append(profileUid);
		// A count above 20 only comes from the main-tab rebuild in onResume or the first load, and
		// always means page 1 with the whole loaded range as count.
		if (questionCount > 20) {
			qsBuilder.append("&page=1");
		} else if (reloadQuestions && !firstQuestionPage) {
			qsBuilder.append("&page=" + (questionPage > 1 ? questionPage - 1 : questionPage));
		} else {
			qsBuilder.append("&page=" + questionPage);
		}
		// A visitor who did not come from the main tab always asks for 50 items per page;
		// otherwise the count passed in is used.
		if (!isSelf && !fromMain) {
			qsBuilder.append("&count=50");
		} else {
			qsBuilder.append("&count=" + questionCount);
		}
		// The cache key is copied before the request so the stored copy is found under exactly the
		// query that was sent.
		StringBuilder cacheKey = new StringBuilder(qsBuilder);
		questionRequest = hs.request(this, new String[] { "cmiajax/?", qsBuilder.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		if (cacheQuestions) {
			try {
				onReponse(questionRequest, CommonUtils.readCache(this, cacheKey.toString()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * pos is captured when the user confirms. The reply gets its own anonymous listener rather
	 * than onReponse, removes its request itself and is posted to ResponseHandler as code 400 with
	 * pos in the message bundle, where the item is removed only on success.
	 */
	private void deleteQuestion(int pos) {
		String qid = listItems.get(pos).qid;
		hs.request(new ResponseListener() {
			@Override
			public void onReponse(Object id, InputStream data) throws IOException {
				String str = new String(CommonUtils.readBytes(data));
				ShowProfileNewActivity.this.hs.removeRequest(id);
				Message msg = ShowProfileNewActivity.this.responseHandler.obtainMessage();
				msg.what = 400;
				msg.obj = str;
				Bundle bundle = new Bundle();
				bundle.putInt("pos", pos);
				msg.setData(bundle);
				ShowProfileNewActivity.this.responseHandler.sendMessage(msg);
			}
		}, new String[] { "cmiajax/?", "mod=question&func=del&id=" + qid }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Handler code 1 is taken as the confirm choice; showDialog(2) is paired with
	 * dismissMyDialog(2) in the 400 handler, which runs whatever the delete reply says.
	 */
	private void confirmDeleteQuestion(int pos) {
		AppUtils.showConfirmDialog(this, "\u786e\u5b9a\u8981\u5220\u9664\u8be5\u95ee\u9898\uff1f", 2, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 1:
					ShowProfileNewActivity.this.showDialog(2);
					ShowProfileNewActivity.this.deleteQuestion(pos);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Runs each time the question page is instantiated, so the listeners are set again on each
	 * call, while the first requests below are guarded by firstLoad.
	 */
	private void initQuestionList() {
		Log.d("th_debug_profile", "initListView----+++++++------");
		emptyView = (ImageView) findViewById(R.id.emptyView);
		emptyDownView = (ImageView) findViewById(R.id.emptyDown);
		pullListView = (PullToRefreshListView) findViewById(R.id.profile_showprofile_new_listview);
		// A pull fetches the next page only; loadQuestions uses questionPage because
		// reloadQuestions is false after the first reply.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				ShowProfileNewActivity.this.loadQuestions(20);
			}
		});
		inflater = LayoutInflater.from(this);
		listView = pullListView.getRefreshableView();
		listView.setAdapter(commentAdapter);
		// Only the own profile allows delete, and only for items of type 1; the header count is
		// subtracted because ListView positions include header views.
		if (isSelf) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					int arg = position - ShowProfileNewActivity.this.listView.getHeaderViewsCount();
					if (arg >= 0 && arg < ShowProfileNewActivity.this.listItems.size()
							&& ShowProfileNewActivity.this.listItems.get(arg).type == 1) {
						ShowProfileNewActivity.this.confirmDeleteQuestion(arg);
					}
					return true;
				}
			});
		}
		// The position is again corrected for header views and range-checked, since a click on a
		// header or footer gives an index outside listItems.
		pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View mview, int mposition, long id) {
				MobclickAgent.onEvent(ShowProfileNewActivity.this.context, "profile_question_detail");
				int arg = mposition - ShowProfileNewActivity.this.listView.getHeaderViewsCount();
				if (arg >= 0 && arg < ShowProfileNewActivity.this.listItems.size()) {
					CommentInfo commentInfo = ShowProfileNewActivity.this.listItems.get(arg);
					// On the own profile, type 3 opens the comment list; type 2 with flag 1 whose
					// question belongs to another user opens that user's result; anything else
					// opens the system result screen with the chosen option and key.
					if (ShowProfileNewActivity.this.isSelf) {
						if (commentInfo.type == 3) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("uid", commentInfo.questionUid);
							resultIntent.putExtra("qid", commentInfo.qid);
							resultIntent.setClass(ShowProfileNewActivity.this, CommentListActivity.class);
							ShowProfileNewActivity.this.startActivity(resultIntent);
						} else if (commentInfo.type == 2 && commentInfo.flag == 1
								&& !ShowProfileNewActivity.this.profileUid.equals(commentInfo.questionUid)) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("uid", commentInfo.questionUid);
							resultIntent.putExtra("qid", commentInfo.qid);
							resultIntent.putExtra("from", "profile");
							resultIntent.setClass(ShowProfileNewActivity.this.context, UserResultActivity.class);
							ShowProfileNewActivity.this.startActivity(resultIntent);
						} else {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("uid", commentInfo.questionUid);
							resultIntent.putExtra("qid", commentInfo.qid);
							resultIntent.putExtra("content", commentInfo.content);
							resultIntent.putExtra("pic", commentInfo.pic160);
							resultIntent.putExtra("myoption_value", commentInfo.option);
							resultIntent.putExtra("myoption_key", commentInfo.optionKey);
							resultIntent.putExtra("from", "2");
							resultIntent.setClass(ShowProfileNewActivity.this.context, ResultSystemActivity.class);
							ShowProfileNewActivity.this.startActivity(resultIntent);
						}
					} else {
						// A visitor answers in a dialog; it receives userJson, which stays null
						// until the first user info reply has been handled.
						AnswerQuestionDialog answerDialog = new AnswerQuestionDialog(ShowProfileNewActivity.this.context,
								R.style.Dialog_loading, ShowProfileNewActivity.this.profileUid, commentInfo);
						answerDialog.setUserInfo(ShowProfileNewActivity.this.userJson);
						answerDialog.show();
					}
				}
			}
		});
		// Pulling stays off until selectQuestionTab finds at least 20 items.
		pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// On the own profile this page sends the first requests; for another user initPersonView
		// does. Either way firstLoad is cleared at the end, which also lets onResume refresh from
		// then on.
		if (isSelf && firstLoad) {
			Log.d("th_debug_profile", "\u7b2c\u4e00\u6b21\u8c03\u7528\u5f00\u59cb\u53d1\u8bf7\u6c42");
			// On first load questionPage is 1, so both branches end in a 20-item question request;
			// the main-tab branch also turns reloadQuestions on.
			if (!fromMain) {
				showDialog(0);
				loadUserInfo(20);
			}
			if (!isSelf) {
				showDialog(0);
				requestOpenIdList();
				requestBlacklistState();
				loadUserInfo(20);
			}
			if (fromMain) {
				int questionCount = (questionPage == 1 ? 1 : questionPage - 1) * 20;
				reloadQuestions = true;
				loadUserInfo(questionCount);
			}
			updatePlatformIcon(2);
			updatePlatformIcon(3);
			updatePlatformIcon(5);
			SharedPreferences sharedPreferences_default = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor_default = sharedPreferences_default.edit();
			String uid = um.getCurrentUser().uid;
			// Same one-time avatar chooser trigger as in onResume, so it also works when the flag
			// was set before the first resume.
			boolean isUpload = sharedPreferences_default.getBoolean("maintab_isupload_" + uid, false);
			if (isUpload) {
				listView.setSelection(0);
				chooseAvatar();
				editor_default.putBoolean("maintab_isupload_" + uid, false);
				editor_default.commit();
			}
			firstLoad = false;
		}
	}

	/**
	 * Binds the info page. Only the main-tab profile gets edit links, only a visitor gets the
	 * message bar and invite controls, and only the own profile gets the cover picker and
	 * add-photo button. On a visitor's first load it also sends the first requests.
	 */
	private void initPersonView() {
		Log.d("th_debug_profile", "initView----------");
		emptyTagView = (TextView) findViewById(R.id.emptytag);
		questionTab = (TextView) findViewById(R.id.question_tab);
		personTab = (TextView) findViewById(R.id.person_tab);
		personTab.setOnClickListener(this);
		questionTab.setOnClickListener(this);
		if (!isSelf) {
			albumTab = (TextView) findViewById(R.id.album_tab);
			albumTab.setOnClickListener(this);
		}
		// Signature, basic info and tags are editable from both the label and its edit link;
		// without fromMain the edit links are hidden (visibility 8).
		if (fromMain) {
			findViewById(R.id.profile_showprofile_signalture_update).setOnClickListener(this);
			findViewById(R.id.profile_showprofile_signalture).setOnClickListener(this);
			findViewById(R.id.profile_showprofile_basic_info_update).setOnClickListener(this);
			findViewById(R.id.profile_showprofile_basic_info).setOnClickListener(this);
			findViewById(R.id.profile_showprofile_tags_update).setOnClickListener(this);
		} else {
			if (!isSelf) {
				visitButton = (Button) findViewById(R.id.profile_photo_visite);
				visitButton.setOnClickListener(this);
			}
			findViewById(R.id.profile_showprofile_signalture_update).setVisibility(8);
			findViewById(R.id.profile_showprofile_basic_info_update).setVisibility(8);
			findViewById(R.id.profile_showprofile_tags_update).setVisibility(8);
		}
		// Must run before handleUserInfo, which fills tagLayout and tagParent.
		initTagGroup();
		universityView = (TextView) findViewById(R.id.profile_showprofile_university);
		avatarView = (CircleImageView) findViewById(R.id.round_avatar);
		universityImage = (ImageView) findViewById(R.id.profile_showprofile_university_img);
		sinaButton = (ImageButton) findViewById(R.id.profile_showprofile_photo_weibo);
		renrenButton = (ImageButton) findViewById(R.id.profile_showprofile_photo_renren);
		qqWeiboButton = (ImageButton) findViewById(R.id.profile_showprofile_photo_qweibo);
		sinaButton.setOnClickListener(this);
		renrenButton.setOnClickListener(this);
		qqWeiboButton.setOnClickListener(this);
		// Hides platform buttons whose ActivityConstants.visibleFlags entry is false.
		initPlatformButtons();
		photoContainer = (LinearLayout) findViewById(R.id.profile_weibo_photo_scrollview);
		photoScroll = (PullToRefreshHorizontalScrollView) findViewById(R.id.profile_weibo_horizontalscrollview);
		// A pull on the photo strip shows the next five photos already held in photoJsons; no
		// request is sent.
		photoScroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HorizontalScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<HorizontalScrollView> refreshView) {
				ShowProfileNewActivity.this.showPhotos();
			}
		});
		coverMeili = (TextView) findViewById(R.id.profile_showprofile_cover_meili);
		coverDistance = (TextView) findViewById(R.id.profile_showprofile_cover_distance);
		coverLoginTime = (TextView) findViewById(R.id.profile_showprofile_cover_logintime);
		coverOtherMeili = (TextView) findViewById(R.id.profile_showprofile_cover_othermeili);
		coverMeili.setPadding(15, 0, 15, 0);
		coverDistance.setPadding(15, 0, 15, 0);
		coverLoginTime.setPadding(15, 0, 15, 0);
		coverOtherMeili.setPadding(15, 0, 15, 0);
		// Gravity 16 is CENTER_VERTICAL, so the cover labels centre their text vertically.
		coverMeili.setGravity(16);
		coverDistance.setGravity(16);
		coverLoginTime.setGravity(16);
		coverOtherMeili.setGravity(16);
		coverImage = (RecommendMyImageView) findViewById(R.id.profile_showprofile_cover_image);
		// A visitor who did not come from the main tab gets a taller header block, the message and
		// invite bar, and distance, last login and charm labels; the avatar and cover are not
		// clickable.
		if (!isSelf && !fromMain) {
			avatarView.setClickable(false);
			coverImage.setClickable(false);
			coverImage.setNotLight();
			personRoundLayout = (RelativeLayout) findViewById(R.id.profile_showprofile_round_person);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) personRoundLayout.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(R.dimen.global_px279dp);
			personRoundLayout.setLayoutParams(params);
			msgLayout = (LinearLayout) findViewById(R.id.profile_showprofile_msg);
			msgLayout.setVisibility(0);
			sendMsgView = (TextView) findViewById(R.id.profile_showprofile_send_msg);
			sendMsgView.setOnClickListener(this);
			visitAnswerView = (TextView) findViewById(R.id.profile_showprofile_visite_answer);
			visitAnswerView.setOnClickListener(this);
			coverMeili.setVisibility(8);
			coverDistance.setVisibility(0);
			coverLoginTime.setVisibility(0);
			coverOtherMeili.setVisibility(0);
		} else {
			// The own profile shows the charm label only and makes the avatar and cover clickable.
			avatarView.setOnClickListener(this);
			avatarView.setClickable(true);
			coverMeili.setVisibility(0);
			coverDistance.setVisibility(8);
			coverLoginTime.setVisibility(8);
			coverOtherMeili.setVisibility(8);
			// The stored cover index is shown before any reply arrives; only values below 10 are
			// applied.
			SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
			UserConfig configinfo = settingsManager.getUserConfig();
			coverTemplate = configinfo.coverTemplate;
			int coverInt = CommonUtils.toInt(coverTemplate);
			if (coverInt < 10) {
				coverImage.setImageResource(coverResIds[coverInt]);
			}
			coverImage.setOnClickListener(this);
			LinearLayout.LayoutParams itemParam2 = new LinearLayout.LayoutParams(-2, -2);
			itemParam2.width = getResources().getDimensionPixelSize(R.dimen.global_px110dp);
			itemParam2.height = getResources().getDimensionPixelSize(R.dimen.global_px110dp);
			itemParam2.rightMargin = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
			// The add-photo button has no view id, so onClick recognises it by identity. It is
			// child 0 of photoContainer, which is why photo views sit at index i + 1 on the own
			// profile. INVISIBLE (4) keeps its space until showPhotos shows it.
			addPhotoButton = new RoundAngleImageView(this);
			addPhotoButton.setOnClickListener(this);
			addPhotoButton.setVisibility(4);
			addPhotoButton.setImageResource(R.drawable.add_photo);
			photoContainer.addView(addPhotoButton, itemParam2);
		}
		// For another user this page sends the first requests; questionPage is still 1 here, so
		// every branch asks for 20 questions.
		if (!isSelf && firstLoad) {
			Log.d("th_debug_profile", "\u7b2c\u4e00\u6b21\u8c03\u7528\u5f00\u59cb\u53d1\u8bf7\u6c42");
			if (!fromMain) {
				showDialog(0);
				requestOpenIdList();
				loadUserInfo(20);
				requestBlacklistState();
			}
			if (fromMain) {
				showDialog(0);
				int questionCount = (questionPage == 1 ? 1 : questionPage - 1) * 20;
				reloadQuestions = true;
				loadUserInfo(questionCount);
			}
			updatePlatformIcon(2);
			updatePlatformIcon(3);
			updatePlatformIcon(5);
			SharedPreferences sharedPreferences_default = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor_default = sharedPreferences_default.edit();
			String uid = um.getCurrentUser().uid;
			boolean isUpload = sharedPreferences_default.getBoolean("maintab_isupload_" + uid, false);
			if (isUpload) {
				listView.setSelection(0);
				chooseAvatar();
				editor_default.putBoolean("maintab_isupload_" + uid, false);
				editor_default.commit();
			}
			firstLoad = false;
		}
	}

	/**
	 * Builds the album page of another user's profile: a header with one large image, three
	 * smaller ones and an empty-state invite button, then a three-column grid for the remaining
	 * photos.
	 */
	private void initAlbumView() {
		albumPullView = (PullToRefreshListView) findViewById(R.id.profile_newblum_gridview);
		// Pulling is switched off right after, so this listener does nothing.
		albumPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		albumListView = albumPullView.getRefreshableView();
		albumHeaderView = LayoutInflater.from(this).inflate(R.layout.profile_new_ablum_header, null);
		albumEmptyParent = (RelativeLayout) albumHeaderView.findViewById(R.id.profile_newblum_empty_parent);
		albumEmptyButton = (Button) albumHeaderView.findViewById(R.id.profile_newblum_empty_bt);
		// The invite button greys itself out at once (white text, pressed background, not
		// clickable) without waiting for the reply, so only one invite is sent from this screen.
		albumEmptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowProfileNewActivity.this.sendUploadInvite();
				ShowProfileNewActivity.this.albumEmptyButton.setClickable(false);
				ShowProfileNewActivity.this.albumEmptyButton.setTextColor(-1);
				ShowProfileNewActivity.this.albumEmptyButton.setBackgroundResource(R.drawable.radius_border_category_color_srttingpress);
			}
		});
		albumTopImage = (ImageView) albumHeaderView.findViewById(R.id.iv_profile_newblum_top);
		albumLeftImage = (ImageView) albumHeaderView.findViewById(R.id.iv_profile_newblum_left);
		albumRightTopImage = (ImageView) albumHeaderView.findViewById(R.id.iv_profile_newblum_rtop);
		albumRightBottomImage = (ImageView) albumHeaderView.findViewById(R.id.iv_profile_newblum_rbottom);
		albumTopImage.setOnClickListener(this);
		albumLeftImage.setOnClickListener(this);
		albumRightTopImage.setOnClickListener(this);
		albumRightBottomImage.setOnClickListener(this);
		// The header and adapter are attached only once, so recreating the page does not add a
		// second header.
		if (firstAlbumLoad) {
			albumListView.addHeaderView(albumHeaderView);
			albumInflater = LayoutInflater.from(this);
			albumAdapter = new AlbumAdapter();
			// ColumnAdapter wraps AlbumAdapter so three photos share each list row.
			ColumnAdapter<BaseAdapter> wrapAdapter = new ColumnAdapter<BaseAdapter>(context, albumAdapter);
			wrapAdapter.setColumnCount(3);
			albumPullView.setAdapter(wrapAdapter);
			albumPullView.setMode(PullToRefreshBase.Mode.DISABLED);
			layoutAlbumHeader();
			firstAlbumLoad = false;
		}
	}

	/**
	 * Sizes the album header from JD_SCREEN_WIDTH with 15 px margins. Worked example with 720:
	 * width = 690 and item_width = 230, so the top image is 690 by 690, the bottom block 690 by
	 * 460, the left image 445 by 445 and the right column 230 by 445. Rule 3 is BELOW, 9
	 * ALIGN_PARENT_LEFT and 11 ALIGN_PARENT_RIGHT.
	 */
	private void layoutAlbumHeader() {
		int width = JD_SCREEN_WIDTH;
		int item_width = (JD_SCREEN_WIDTH - 30) / 3;
		width -= 30;
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(width, width);
		topParams.setMargins(15, 15, 15, 15);
		findViewById(R.id.profile_newblum_top).setLayoutParams(topParams);
		RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(width, item_width * 2);
		bParams.addRule(3, R.id.profile_newblum_top);
		bParams.setMargins(15, 0, 15, 15);
		findViewById(R.id.profile_newblum_bottom).setLayoutParams(bParams);
		RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(item_width * 2 - 15, item_width * 2 - 15);
		cparams.addRule(9);
		findViewById(R.id.profile_newblum_left).setLayoutParams(cparams);
		RelativeLayout.LayoutParams dparams = new RelativeLayout.LayoutParams(item_width, item_width * 2 - 15);
		dparams.addRule(11);
		findViewById(R.id.profile_newblum_right).setLayoutParams(dparams);
	}

	/**
	 * Tags go into a MyViewGroup added at full width (-1) and wrap-content height (-2); showTags
	 * later sets the parent's height itself.
	 */
	private void initTagGroup() {
		tagParent = (LinearLayout) findViewById(R.id.profile_showprofile_tag_parent);
		tagLayout = new MyViewGroup(this);
		tagLayout.setHeight(getResources().getDimensionPixelSize(R.dimen.global_px40dp));
		ViewGroup.LayoutParams mvg_params = new ViewGroup.LayoutParams(-1, -2);
		tagParent.addView(tagLayout, mvg_params);
	}

	/**
	 * Copies each size key of the avatars object onto the current user and uses the 130 size as
	 * the main avatar, so other screens see the new avatar after um.saveUser.
	 */
	private void saveAvatars(JSONObject object, int hasAvatar) {
		UserInfo user = um.getCurrentUser();
		user.avatar100 = object.optString("100");
		user.avatar20 = object.optString("20");
		user.avatar50 = object.optString("50");
		user.avatar50b = object.optString("50b");
		user.avatar70 = object.optString("70");
		user.avatar130 = object.optString("130");
		user.avatar = user.avatar130;
		user.hasAvatar = hasAvatar;
		um.saveUser(user);
	}

	/**
	 * Fills the info page from a user info reply. Only retcode "1" is applied; any other reply is
	 * ignored without a message. Any exception ends the update where it happens, so later views,
	 * and the photo load at the end, may keep older values.
	 */
	private void handleUserInfo(String jString) {
		try {
			JSONObject json = new JSONObject(jString);
			String retcode = json.optString("retcode");
			// Only a success reply cancels a pending timeoutRunnable.
			if ("1".equals(retcode)) {
				if (timeoutRunnable != null) {
					responseHandler.removeCallbacks(timeoutRunnable);
				}
				timeoutRunnable = null;
				JSONObject jsonObject = json.optJSONObject("data");
				// The sex text is kept in the field because later steps compare it with fixed text
				// values: the avatar placeholder, the tag and invite wording, and the orientation
				// checks in onClick.
				sex = jsonObject.optString("sex");
				ImageView sexView = (ImageView) findViewById(R.id.profile_showprofile_seximage);
				if (sex != null && sex.equals("\u5973")) {
					sexView.setImageResource(R.drawable.nv);
				}
				// A visitor also gets the sex icon beside the age title when the sex text matches
				// the tested constant.
				if (!isSelf) {
					if (sex != null && sex.equals("\u5973")) {
						sexView.setImageResource(R.drawable.nv);
					}
					if ("\u5973".equals(sex)) {
						TextView age_title = (TextView) findViewById(R.id.profile_showprofile_age_title);
						Drawable drawable = getResources().getDrawable(R.drawable.nv);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						age_title.setCompoundDrawables(drawable, null, null, null);
					}
				}
				// The server template is one-based and coverResIds zero-based: "3" becomes index
				// 2, and a missing or "0" template becomes index 0 because the result is clamped
				// at 0.
				String curCover = jsonObject.optString("template");
				int coverInt = CommonUtils.toInt(curCover) - 1;
				if (coverInt < 0) {
					coverInt = 0;
				}
				// On the own profile the cover image and the stored UserConfig change only when
				// the index differs from coverTemplate; a visitor always gets the server's cover.
				if (isSelf) {
					if (curCover != null && !String.valueOf(coverInt).equals(coverTemplate)) {
						coverImage.setImageResource(coverResIds[coverInt]);
						SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
						UserConfig configinfo = settingsManager.getUserConfig();
						configinfo.coverTemplate = new StringBuilder().append(coverInt).append("").toString();
						settingsManager.saveConfig(configinfo);
					}
				} else {
					coverImage.setImageResource(coverResIds[coverInt]);
				}
				// Both charm labels get the same value; initPersonView has already made only one
				// of them visible.
				coverMeili.setText(jsonObject.optString("meili"));
				coverOtherMeili.setText(jsonObject.optString("meili"));
				// Distance is first formatted with one decimal. Worked example: 123.46 becomes
				// "123.5", which is over 100 and is rounded to "124"; 0.04 becomes "0.0", which is
				// under 0.1 and is shown as "0.1". A km suffix is added in both cases.
				String distance = String.format("%.1f", Double.valueOf(jsonObject.optDouble("distance")));
				Double temp = CommonUtils.toDouble(distance);
				if (temp > 100.0) {
					distance = "" + Math.round(temp.doubleValue());
				} else if (temp < 0.1) {
					distance = "0.1";
				}
				coverDistance.setText(new StringBuilder().append(distance).append("km").toString());
				coverLoginTime.setText(jsonObject.optString("lastLoginTime"));
				// Must be set before loadPhotos at the end of this method, because it becomes the
				// pageSize of the photo request.
				photoCount = jsonObject.optInt("photocount");
				// For a visitor, any inviteUpload value other than "0" greys out the album invite
				// button.
				inviteUploadState = jsonObject.optString("inviteUpload");
				if (!isSelf && !"0".equals(inviteUploadState)) {
					albumEmptyButton.setClickable(false);
					albumEmptyButton.setTextColor(-1);
					albumEmptyButton.setBackgroundResource(R.drawable.radius_border_category_color_srttingpress);
				}
				// A non-empty tag array is drawn with showTags. Without tags, the own profile
				// shows a prompt text and a visitor a text whose first word depends on the sex
				// text.
				JSONArray tagArray = jsonObject.optJSONArray("tags");
				if (tagArray != null && tagArray.length() > 0) {
					emptyTagView.setVisibility(8);
					tagParent.setVisibility(0);
					showTags(tagArray);
				} else if (isSelf) {
					tagParent.setVisibility(8);
					emptyTagView.setText("\u5c55\u793a\u72ec\u7279\u7684\u4f60");
					emptyTagView.setVisibility(0);
				} else {
					tagParent.setVisibility(8);
					emptyTagView.setVisibility(0);
					emptyTagView.setText(new StringBuilder().append("\u7537".equals(sex) ? "\u4ed6" : "\u5979")
							.append("\u5f88\u6709\u4e2a\u6027\uff0c\u8d34\u4e86\u900f\u660e\u6807\u7b7e").toString());
				}
				// Kept for the click handlers, the answer dialog and showPhotos, which read
				// user_match and other fields from it.
				userJson = jsonObject;
				// Throws if the avatars object is missing; the catch at the end of this method
				// then skips the rest of the update.
				avatarUrl = userJson.optJSONObject("avatars").optString("130");
				int defaultAvatarBitmap = R.drawable.default_m_130;
				if (sex != null && sex.equals("\u5973")) {
					defaultAvatarBitmap = R.drawable.default_f_130;
				}
				// On the own profile the avatar is reloaded and saved only when its URL changes,
				// so repeated replies do not reload the image or rewrite the stored user.
				if (isSelf) {
					if (lastAvatarUrl == null || !lastAvatarUrl.equals(avatarUrl)) {
						lastAvatarUrl = avatarUrl;
						if (avatarUrl != null && avatarUrl.length() > 0) {
							// ImageLoader.forAvatar gets 1 when the sex text matches the tested
							// constant and 2 otherwise; an empty URL falls back to the default
							// drawable chosen above.
							imageLoader.load(avatarUrl, ImageLoader.forAvatar(avatarView, sex.equals("\u5973") ? 1 : 2));
						} else {
							avatarView.setImageResource(defaultAvatarBitmap);
						}
						saveAvatars(userJson.optJSONObject("avatars"), userJson.optInt("avatar"));
					}
				} else if (avatarUrl != null && avatarUrl.length() > 0) {
					imageLoader.load(avatarUrl, ImageLoader.forAvatar(avatarView, sex.equals("\u5973") ? 1 : 2));
				} else {
					avatarView.setImageResource(defaultAvatarBitmap);
				}
				// nick, salary and school are kept for the basic-info editor and the album screen,
				// which receive them in onClick and openAlbum.
				nick = userJson.optString("nick");
				salary = userJson.optString("salary");
				school = userJson.optString("school");
				titleView.setText(nick);
				signatureView = (TextView) findViewById(R.id.profile_showprofile_signalture);
				String mySign = userJson.optString("intro");
				signature = mySign;
				// An intro that is missing, the text "null" or blank is replaced by a default
				// text, which differs for the own profile and a visitor; signature keeps the raw
				// value for the signature editor.
				if (mySign == null || mySign.equals("null") || mySign.trim().equals("")) {
					if (isSelf) {
						mySign = "\u522b\u95f7\u7740\u4e86\uff0c\u5199\u4e24\u53e5\u72ec\u767d\u6ca1\u51c6\u4f60\u7684\u7231\u60c5\u79cd\u5b50\u5c31\u4f1a\u53d1\u82bd\u54e6";
					} else {
						mySign = "\u6765\u4e86\uff0c\u5c31\u642d\u7406\u6211\u4e00\u4e0b\u5427~";
					}
				}
				signatureView.setText(mySign);
				TextView ageTextView = (TextView) findViewById(R.id.profile_showprofile_age);
				String age = userJson.optString("age");
				// Age is shown only when present and not "0" or "null"; otherwise the label keeps
				// its previous text.
				if (age != null && !age.equals("null") && !age.equals("0") && !age.equals("")) {
					ageTextView.setText(new StringBuilder().append(age).append("\u5c81").toString());
				}
				cityView = (TextView) findViewById(R.id.profile_showprofile_city);
				liveLocation = userJson.optString("live_location");
				liveSubLocation = userJson.optString("live_sublocation");
				// "0" and "null" mean no location and become empty strings, so the city label
				// shows only the parts that are set.
				if ("0".equals(liveLocation) || "null".equals(liveLocation)) {
					liveLocation = "";
				}
				if ("0".equals(liveSubLocation) || "null".equals(liveSubLocation)) {
					liveSubLocation = "";
				}
				cityView.setText(liveLocation + " " + liveSubLocation);
				TextView xinzuoTextView = (TextView) findViewById(R.id.profile_showprofile_xinzuo);
				ImageView profile_showprofile_xinzuo_image = (ImageView) findViewById(R.id.profile_showprofile_xinzuo_image);
				String star = userJson.optString("star");
				// The star text is shown as it is, and its icon only when it equals an entry of
				// zodiacNames; with no match the icon is left unchanged.
				if (!"0".equals(star) && !"null".equals(star)) {
					xinzuoTextView.setText(star);
					for (int i = 0; i < zodiacNames.length; i++) {
						if (zodiacNames[i].equals(star)) {
							profile_showprofile_xinzuo_image.setImageResource(zodiacIcons[i]);
							break;
						}
					}
				}
				// This local school shadows the field set above: the local copy is blanked for
				// display, while the field keeps the raw value passed to the profile editor.
				String school = userJson.optString("school");
				if (school != null && !school.equals("") && !school.equals("null")) {
					universityImage.setVisibility(0);
				} else {
					school = "";
					universityImage.setVisibility(8);
				}
				universityView.setText(school);
				// Called last so the photo request uses the photoCount just read.
				loadPhotos();
			}
		} catch (Exception e1) {
			// Parse and view errors are only logged.
			e1.printStackTrace();
		}
	}

	/**
	 * Draws tag chips and sets the parent's height from an estimate of the rows. Worked example
	 * with a 720 px screen and tags 300 px wide: tag 0 starts row one with lineWidth 330; tag 1
	 * gives 645; tag 2 gives 960, which is over 720, so a second row starts with lineWidth 330 and
	 * totalHeight grows by another row height plus 15.
	 */
	private void showTags(JSONArray tagArray) {
		// Old chips are removed first, so repeated replies do not add duplicates.
		tagLayout.removeAllViews();
		tagLayout.measure(0, 0);
		LayoutInflater inflater = LayoutInflater.from(this);
		int mywidth = CommonUtils.getScreenWidth(this);
		int lineWidth = 15;
		int totalHeight = 0;
		int height = getResources().getDimensionPixelSize(R.dimen.global_px40dp);
		int i = 0;
		try {
			for (; i < tagArray.length(); i++) {
				View myView = inflater.inflate(R.layout.answer_recommend_category_tpl, null);
				LinearLayout layout = (LinearLayout) myView.findViewById(R.id.cate_bg);
				TextView tv = (TextView) myView.findViewById(R.id.cate_name);
				JSONObject jsonObject = tagArray.getJSONObject(i);
				tv.setText("  " + jsonObject.getString("tag") + "  ");
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_globalsetting_bg));
				if (!isSelf) {
					layout.setBackgroundResource(R.drawable.radius_border_category_color_light_gray);
				}
				tv.setTextSize(14.0F);
				tv.setTextColor(getResources().getColor(R.color.font_color2));
				if (isSelf) {
					layout.setOnClickListener(this);
				}
				// Each chip is inserted at index 0, so the chips appear in reverse array order,
				// while the row estimate walks the array in its own order.
				tagLayout.addView(layout, 0);
				tv.measure(0, 0);
				// The first tag opens the first row, so an empty array leaves totalHeight at 0, or
				// 15 for a visitor.
				if (i == 0) {
					totalHeight += height + 15;
				}
				// start a new row when the tag no longer fits
				lineWidth += tv.getMeasuredWidth() + 15;
				// A new row starts with the tag's own width plus both 15 px gaps, and adds one row
				// height plus a 15 px gap.
				if (mywidth < lineWidth) {
					lineWidth = tv.getMeasuredWidth() + 15 + 15;
					totalHeight += height + 15;
				}
			}
		} catch (Exception e1) {
		}
		ViewGroup.LayoutParams params = tagLayout.getLayoutParams();
		// A visitor's block gets 15 px more height than the own profile's.
		if (!isSelf) {
			totalHeight += 15;
		}
		params.height = totalHeight;
		tagParent.setLayoutParams(params);
	}

	/**
	 * Same row layout as showTags, but for the plain strings returned by the tag editor, with no
	 * visitor styling and no extra 15 px.
	 */
	private void showTagList(ArrayList<String> tagArray) {
		tagLayout.removeAllViews();
		tagLayout.measure(0, 0);
		LayoutInflater inflater = LayoutInflater.from(this);
		int mywidth = CommonUtils.getScreenWidth(this);
		int lineWidth = 15;
		int totalHeight = 0;
		int height = getResources().getDimensionPixelSize(R.dimen.global_px40dp);
		int i = 0;
		try {
			for (; i < tagArray.size(); i++) {
				View myView = inflater.inflate(R.layout.answer_recommend_category_tpl, null);
				LinearLayout layout = (LinearLayout) myView.findViewById(R.id.cate_bg);
				TextView tv = (TextView) myView.findViewById(R.id.cate_name);
				tv.setText("  " + tagArray.get(i) + "  ");
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_globalsetting_bg));
				tv.setTextSize(14.0F);
				tv.setTextColor(getResources().getColor(R.color.font_color2));
				if (isSelf) {
					layout.setOnClickListener(this);
				}
				tagLayout.addView(layout, 0);
				tv.measure(0, 0);
				if (i == 0) {
					totalHeight += height + 15;
				}
				lineWidth += tv.getMeasuredWidth() + 15;
				if (mywidth < lineWidth) {
					lineWidth = tv.getMeasuredWidth() + 15 + 15;
					totalHeight += height + 15;
				}
			}
		} catch (Exception e1) {
		}
		ViewGroup.LayoutParams params = tagLayout.getLayoutParams();
		params.height = totalHeight;
		tagParent.setLayoutParams(params);
	}

	/**
	 * Platform ids are 2, 3 and 5 and index allPf for the toast and dialog text. A visitor can
	 * open only accounts found in boundAccounts. The owner opens a bound account directly;
	 * otherwise a dialog offers to authorise, then binds through bindOpenAccount.
	 */
	private void openPlatform(int openType) {
		String[] allPf = { "", "\u817e\u8bafQQ", "\u65b0\u6d6a\u5fae\u535a", "\u4eba\u4eba\u7f51",
				"\u817e\u8baf\u7a7a\u95f4", "\u817e\u8baf\u5fae\u535a" };
		if (!isSelf) {
			if (boundAccounts.get(openType) == null) {
				AppUtils.showToast(context, "\u672a\u7ed1\u5b9a" + allPf[openType]);
			} else {
				openWeibo(openType);
			}
		} else if (AppUtils.isBind(context, profileUid, openType)) {
			// AppUtils.isBind decides for the own profile; boundAccounts is used only for a
			// visitor.
			openWeibo(openType);
		} else {
			// Handler code 1 is taken as the dialog's confirm choice; without a network connection
			// the error tip shows and nothing is authorised.
			int curr_pf = openType;
			Handler authHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						if (!NetworkUtil.isNetworkAvailable(ShowProfileNewActivity.this.context)) {
							AppUtils.showNetworkErrorTip(ShowProfileNewActivity.this);
						} else {
							// Each branch sets a listener on its platform and then starts
							// authorisation; a success stores the token data and calls
							// bindOpenAccount with the same id, and a failure posts a code between
							// 10002 and 10005 so the toast is shown from ResponseHandler.
							switch (curr_pf) {
							case 2:
								ShowProfileNewActivity.this.sinaPlatform.setPlatformActionListener(new PlatformActionListener() {
									@Override
									public void onError(Platform arg0, int arg1, Throwable arg2) {
										ShowProfileNewActivity.this.responseHandler.sendEmptyMessage(10002);
									}

									@Override
									public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
										// Reuses the oum record for the current uid when one
										// exists, so tokens already saved for other platforms are
										// kept.
										UserInfo openUserInfo;
										if (ShowProfileNewActivity.this.oum.getUser(ShowProfileNewActivity.this.um.getCurrentUser().uid) == null) {
											openUserInfo = new UserInfo();
											openUserInfo.uid = ShowProfileNewActivity.this.um.getCurrentUser().uid;
										} else {
											openUserInfo = ShowProfileNewActivity.this.oum.getUser(ShowProfileNewActivity.this.um.getCurrentUser().uid);
										}
										openUserInfo.sinaOpenid = ShowProfileNewActivity.this.sinaPlatform.getDb().getUserId();
										openUserInfo.sinaToken = ShowProfileNewActivity.this.sinaPlatform.getDb().getToken();
										openUserInfo.sinaExpiresIn = String.valueOf(ShowProfileNewActivity.this.sinaPlatform.getDb()
												.getExpiresIn());
										// Expiry time is stored in seconds (milliseconds divided
										// by 1000) because bindOpenAccount subtracts the current
										// time in seconds from it.
										openUserInfo.sinaExpiresTime = String.valueOf(ShowProfileNewActivity.this.sinaPlatform.getDb()
												.getExpiresTime() / 1000L);
										ShowProfileNewActivity.this.oum.saveUser(openUserInfo);
										ShowProfileNewActivity.this.bindOpenAccount(2);
									}

									@Override
									public void onCancel(Platform arg0, int arg1) {
									}
								});
								ShowProfileNewActivity.this.sinaPlatform.authorize();
								break;
							case 3:
								ShowProfileNewActivity.this.renrenPlatform.setPlatformActionListener(new PlatformActionListener() {
									@Override
									public void onError(Platform arg0, int arg1, Throwable arg2) {
										ShowProfileNewActivity.this.responseHandler.sendEmptyMessage(10003);
									}

									@Override
									public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
										UserInfo openUserInfo;
										if (ShowProfileNewActivity.this.oum.getUser(ShowProfileNewActivity.this.um.getCurrentUser().uid) == null) {
											openUserInfo = new UserInfo();
											openUserInfo.uid = ShowProfileNewActivity.this.um.getCurrentUser().uid;
										} else {
											openUserInfo = ShowProfileNewActivity.this.oum.getUser(ShowProfileNewActivity.this.um.getCurrentUser().uid);
										}
										openUserInfo.renrenOpenid = ShowProfileNewActivity.this.renrenPlatform.getDb().getUserId();
										openUserInfo.renrenToken = ShowProfileNewActivity.this.renrenPlatform.getDb().getToken();
										openUserInfo.renrenExpiresIn = String.valueOf(ShowProfileNewActivity.this.renrenPlatform.getDb()
												.getExpiresIn());
										openUserInfo.renrenExpiresTime = String.valueOf(ShowProfileNewActivity.this.renrenPlatform.getDb()
												.getExpiresTime() / 1000L);
										ShowProfileNewActivity.this.oum.saveUser(openUserInfo);
										ShowProfileNewActivity.this.bindOpenAccount(3);
									}

									@Override
									public void onCancel(Platform arg0, int arg1) {
									}
								});
								// Renren is the only platform here authorised with
								// ActivityConstants.permissionNames.
								ShowProfileNewActivity.this.renrenPlatform.authorize(ActivityConstants.permissionNames);
								break;
							case 5:
								ShowProfileNewActivity.this.tencentPlatform.setPlatformActionListener(new PlatformActionListener() {
									@Override
									public void onError(Platform arg0, int arg1, Throwable arg2) {
										ShowProfileNewActivity.this.responseHandler.sendEmptyMessage(10005);
									}

									@Override
									public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
										UserInfo openUserInfo;
										if (ShowProfileNewActivity.this.oum.getUser(ShowProfileNewActivity.this.um.getCurrentUser().uid) == null) {
											openUserInfo = new UserInfo();
											openUserInfo.uid = ShowProfileNewActivity.this.um.getCurrentUser().uid;
										} else {
											openUserInfo = ShowProfileNewActivity.this.oum.getUser(ShowProfileNewActivity.this.um.getCurrentUser().uid);
										}
										openUserInfo.tencentWeiboOpenid = ShowProfileNewActivity.this.tencentPlatform.getDb().getUserId();
										openUserInfo.tencentWeiboExpiresIn = String.valueOf(ShowProfileNewActivity.this.tencentPlatform.getDb()
												.getExpiresIn());
										openUserInfo.tencentWeiboToken = ShowProfileNewActivity.this.tencentPlatform.getDb().getToken();
										openUserInfo.tencentWeiboExpiresTime = String.valueOf(ShowProfileNewActivity.this.tencentPlatform.getDb()
												.getExpiresTime() / 1000L);
										ShowProfileNewActivity.this.oum.saveUser(openUserInfo);
										ShowProfileNewActivity.this.bindOpenAccount(5);
									}

									@Override
									public void onCancel(Platform arg0, int arg1) {
									}
								});
								ShowProfileNewActivity.this.tencentPlatform.authorize();
								break;
							default:
								break;
							}
						}
					}
				}
			};
			// Dialog style argument 2 and authHandler receive the user's choice; nothing is
			// authorised until code 1 arrives.
			AppUtils.showTitledDialog(context, "\u672a\u7ed1\u5b9a" + allPf[openType],
					"\u73b0\u5728\u5c31\u53bb\u7ed1\u5b9a\uff0c\u4e0e\u597d\u53cb\u4e00\u8d77\u4e92\u52a8\u5427", 2,
					authHandler);
		}
	}

	/**
	 * A visitor's screen needs the openid and token stored in boundAccounts at index 0 and 1; for
	 * the own profile only the platform id and uid are passed.
	 */
	protected void openWeibo(int openType) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("openType", openType);
		// Callers reach this only when boundAccounts holds an entry for openType: openPlatform
		// checks it first, and mainHandler runs after a successful bind.
		if (!isSelf) {
			bundle.putString("openid", boundAccounts.get(openType).get(0));
			bundle.putString("access_token", boundAccounts.get(openType).get(1));
		}
		bundle.putString("uid", profileUid);
		intent.putExtras(bundle);
		intent.setClass(context, WeiBoActivity.class);
		startActivity(intent);
	}

	/**
	 * The HashMap in msg.obj carries the chosen row as keyid: 0 takes a camera photo and 1 picks
	 * from the gallery; both finish in onActivityResult, which passes the file to clipPhoto.
	 */
	public void choosePhoto() {
		String[] arrayClick = { "\u76f8\u673a\u62cd\u6444", "\u624b\u673a\u76f8\u518c" };
		Handler photoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!StorageUtils.hasSdCard()) {
					AppUtils.showToast(ShowProfileNewActivity.this, "\u6ca1\u6709SD\u5361");
				} else {
					// No SD card stops both choices before keyid is read.
					int keyId = CommonUtils.toInt((String) ((HashMap) msg.obj).get("keyid"));
					switch (msg.what) {
					case 1:
						// The camera choice needs at least 1 unit of available space from
						// StorageUtils.getAvailableSpace; otherwise only a toast is shown.
						if (keyId == 0) {
							if (StorageUtils.getAvailableSpace() < 1.0) {
								AppUtils.showToast(ShowProfileNewActivity.this,
										"\u6ca1\u6709\u8db3\u591f\u7684\u7a7a\u95f4");
								break;
							}
							ShowProfileNewActivity.this.photoPicker.takePhoto();
							break;
						}
						if (keyId == 1) {
							ShowProfileNewActivity.this.photoPicker.pickPhoto();
						}
						break;
					default:
						break;
					}
				}
			}
		};
		AppUtils.showCancellableListDialog(this, "\u9009\u62e9\u7167\u7247", arrayClick, photoHandler, 1, null, true);
	}

	/**
	 * The add-photo button is matched by identity because it has no view id; every other view is
	 * matched by id.
	 */
	@Override
	public void onClick(View v) {
		if (v == addPhotoButton) {
			choosePhoto();
		} else {
			switch (v.getId()) {
			// cate_bg is a tag chip, clickable only on the own profile; it and the edit link open
			// the tag editor for request 3000, whose result redraws the tags.
			case R.id.cate_bg:
			case R.id.profile_showprofile_tags_update: {
				MobclickAgent.onEvent(context, "profile_edit_tags");
				Intent updateTagsIntent = new Intent();
				updateTagsIntent.setClass(this, UpdateTagsActivity.class);
				startActivityForResult(updateTagsIntent, 3000);
				break;
			}
			// A strip photo carries its pid as tag; its index in photoIds picks the same photo in
			// photoJsons for the album screen, and request 10087 returns the pids deleted there.
			case R.id.profile_showprofile_photo: {
				MobclickAgent.onEvent(context, "profile_enter_album");
				Intent intent = new Intent();
				intent.setClass(this, ShowPhotosActivity.class);
				intent.putStringArrayListExtra("data", photoJsons);
				// The tag is set in showPhotos and addPhoto.
				String tag = v.getTag().toString();
				int index = photoIds.indexOf(tag);
				intent.putExtra("index", index);
				intent.putExtra("isSelf", isSelf);
				intent.putExtra("uid", isSelf ? um.getCurrentUser().uid : profileUid);
				intent.putExtra("uname", nick);
				startActivityForResult(intent, 10087);
				break;
			}
			// Only the own profile sets this listener, in initPersonView.
			case R.id.round_avatar:
				MobclickAgent.onEvent(context, "profile_update_avatar");
				chooseAvatar();
				break;
			// Only another user's profile shows the back button, and it just finishes the
			// activity.
			case R.id.header_btn_left:
				MobclickAgent.onEvent(context, "profile_back");
				finish();
				break;
			// Only the own profile shows this settings button.
			case R.id.header_btn_right2: {
				MobclickAgent.onEvent(context, "profile_click_setting");
				Intent settingIntent = new Intent();
				settingIntent.setClass(this, Settings.class);
				startActivity(settingIntent);
				break;
			}
			// Only another user's profile shows the report button.
			case R.id.header_btn_right3:
				MobclickAgent.onEvent(context, "profile_report");
				showReportDialog();
				break;
			// The cover picker returns a cover index under request 1000.
			case R.id.profile_showprofile_cover_image: {
				Intent coverIntent = new Intent(context, ShowMyCoverActivity.class);
				startActivityForResult(coverIntent, 1000);
				break;
			}
			case R.id.profile_showprofile_visite_answer: {
				// The checks run only on another user's profile. Being in the other user's
				// blacklist stops the action first. A same-sex pair is then stopped unless
				// heterosexual is "false" and the other side's match sex is "2". The current
				// user's sex code "1" is mapped to the text form that is compared with sex.
				if (userJson == null) {
					break;
				}
				// user_match holds the other side's match settings; its sex field is the value
				// compared with "2" below.
				JSONObject object2 = userJson.optJSONObject("user_match");
				if (!isSelf) {
					String sexMatch = object2.optString("sex");
					SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
					UserConfig up = settingsManager.getUserConfig();
					String tempSex;
					if ("1".equals(um.getCurrentUser().sex)) {
						tempSex = "\u7537";
					} else {
						tempSex = "\u5973";
					}
					if (inBlacklist) {
						AppUtils.showToast(this,
								"\u4f60\u5728\u5bf9\u65b9\u7684\u9ed1\u540d\u5355\u4e2d\uff0c\u4e0d\u80fd\u9080\u8bf7\u7b54\u9898");
						break;
					}
					if (tempSex.equals(sex) && (!"false".equals(up.heterosexual) || !"2".equals(sexMatch))) {
						AppUtils.showToast(this,
								"\u6027\u53d6\u5411\u4e0d\u540c\uff0c\u4e0d\u80fd\u9080\u8bf7\u7b54\u9898");
						break;
					}
				}
				// Reached on the own profile without checks, or by a visitor who passed both
				// checks.
				InviteQuestionDialog answerDialog = new InviteQuestionDialog(context, R.style.Dialog_loading, profileUid,
						sex);
				answerDialog.show();
				break;
			}
			// Same blacklist and orientation checks as the invite action, with a different toast
			// text; nothing happens until user info has been loaded.
			case R.id.profile_showprofile_send_msg: {
				if (userJson == null) {
					break;
				}
				JSONObject object = userJson.optJSONObject("user_match");
				if (!isSelf) {
					String sexMatch = object.optString("sex");
					SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
					UserConfig up = settingsManager.getUserConfig();
					String tempSex;
					if ("1".equals(um.getCurrentUser().sex)) {
						tempSex = "\u7537";
					} else {
						tempSex = "\u5973";
					}
					if (inBlacklist) {
						AppUtils.showToast(this,
								"\u4f60\u5728\u5bf9\u65b9\u7684\u9ed1\u540d\u5355\u4e2d\uff0c\u4e0d\u80fd\u53d1\u6d88\u606f");
						break;
					}
					if (tempSex.equals(sex) && (!"false".equals(up.heterosexual) || !"2".equals(sexMatch))) {
						AppUtils.showToast(this,
								"\u6027\u53d6\u5411\u4e0d\u540c\uff0c\u4e0d\u80fd\u53d1\u6d88\u606f");
						break;
					}
				}
				MobclickAgent.onEvent(context, "profile_send_msg");
				// When this profile was opened from a chat, finishing returns to that chat instead
				// of stacking another chat screen.
				if ("1".equals(getIntent().getStringExtra("fromChat"))) {
					finish();
					break;
				}
				Intent chatIntent = new Intent();
				chatIntent.setClass(context, ChatMain.class);
				chatIntent.putExtra("source", "profile");
				chatIntent.putExtra("chatUid", profileUid);
				startActivity(chatIntent);
				break;
			}
			// Person is position 0 on the own profile and 2 on another user's; the page listener
			// then updates the tabs.
			case R.id.person_tab:
				MobclickAgent.onEvent(context, "profile_personal_tab");
				// albumTab exists only on another user's profile, so it is touched only there.
				if (!isSelf) {
					albumTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
				}
				if (isSelf) {
					viewPager.setCurrentItem(0);
					break;
				}
				viewPager.setCurrentItem(2);
				break;
			// A visitor's questions are at position 0. On the own profile the first tap moves to
			// position 1, and a tap while the questions are already shown opens the full list, as
			// the comment below says.
			case R.id.question_tab:
				MobclickAgent.onEvent(context, "profile_question_tab");
				if (!isSelf) {
					albumTab.setBackgroundResource(R.drawable.bg_profile_bottom_line2);
					viewPager.setCurrentItem(0);
					break;
				}
				// A second tap on the own question tab opens the full Q&A list with its four tabs.
				if (!personTabSelected) {
					startActivity(new Intent(context, ShowProfileQasActivity.class).putExtra("uid", profileUid).putExtra("isSelf", true));
					break;
				}
				viewPager.setCurrentItem(1);
				break;
			// Only another user's profile has an album tab; its page is position 1.
			case R.id.album_tab:
				viewPager.setCurrentItem(1);
				break;
			// The invite button from initPersonView; the 210 reply greys it out on success.
			case R.id.profile_photo_visite:
				sendUploadInvite();
				break;
			// The editor receives the current signature and returns it under request 600.
			case R.id.profile_showprofile_signalture_update:
			case R.id.profile_showprofile_signalture: {
				MobclickAgent.onEvent(context, "profile_edit_signature");
				Intent updateSignIntent = new Intent();
				updateSignIntent.putExtra("sign", signature);
				updateSignIntent.setClass(this, UpdateSignActivity.class);
				startActivityForResult(updateSignIntent, 600);
				break;
			}
			// Nothing happens until the first user info reply; null fields are sent as empty
			// strings, and the editor is started without a result code.
			case R.id.profile_showprofile_basic_info_update:
			case R.id.profile_showprofile_basic_info:
				MobclickAgent.onEvent(context, "profile_edit_base");
				if (userJson != null) {
					Intent updateProIntent = new Intent();
					Bundle bundle = new Bundle();
					String sexTemp = userJson.optString("sex");
					String birthdayTemp = userJson.optString("birthday");
					bundle.putString("id", userJson.optString("uid"));
					bundle.putString("nick", nick == null ? "" : nick);
					if (sexTemp == null) {
						sexTemp = "";
					}
					bundle.putString("sex", sexTemp);
					bundle.putString("live_location", liveLocation == null ? "" : liveLocation);
					bundle.putString("live_sublocation", liveSubLocation == null ? "" : liveSubLocation);
					if (birthdayTemp == null) {
						birthdayTemp = "";
					}
					bundle.putString("birthday", birthdayTemp);
					bundle.putString("salary", salary == null ? "" : salary);
					bundle.putString("school", school == null ? "" : school);
					updateProIntent.putExtras(bundle);
					updateProIntent.setClass(this, UpdateProfileActivity.class);
					startActivity(updateProIntent);
				}
				break;
			// Repeated taps within 2000 ms are ignored; the accepted tap time is stored only when
			// openPlatform runs.
			case R.id.profile_showprofile_photo_weibo: {
				MobclickAgent.onEvent(context, "profile_binding_account");
				// ignore repeated taps within two seconds
				String startSinaTm = this.clickTimes.get("sinaButton");
				// clickTimes holds decimal text, starting at "0", so Long.valueOf always gets a
				// number here.
				long sSinaTime = Long.valueOf(startSinaTm);
				long nSinaTime = System.currentTimeMillis();
				if (nSinaTime - sSinaTime > 2000L) {
					openPlatform(2);
					this.clickTimes.put("sinaButton", String.valueOf(nSinaTime));
				}
				break;
			}
			// Unlike the other two platform buttons, this one has no repeated-tap guard.
			case R.id.profile_showprofile_photo_qweibo:
				MobclickAgent.onEvent(context, "profile_binding_account");
				openPlatform(5);
				break;
			// Same 2000 ms guard as the sina button, tracked under its own key.
			case R.id.profile_showprofile_photo_renren: {
				MobclickAgent.onEvent(context, "profile_binding_renren");
				String startRenrenTm = this.clickTimes.get("renrenButton");
				long sRenrenTime = Long.valueOf(startRenrenTm);
				long nRenrenTime = System.currentTimeMillis();
				if (nRenrenTime - sRenrenTime > 2000L) {
					openPlatform(3);
					this.clickTimes.put("renrenButton", String.valueOf(nRenrenTime));
				}
				break;
			}
			// Header images carry their PhotoItem as tag, set in fillAlbum. The index comes from
			// photoIds, which matches photoJsons, the list sent to the album screen.
			case R.id.iv_profile_newblum_top:
			case R.id.iv_profile_newblum_left:
			case R.id.iv_profile_newblum_rtop:
			case R.id.iv_profile_newblum_rbottom: {
				PhotoItem pb = (PhotoItem) v.getTag();
				int tIndex = photoIds.indexOf(pb.pid);
				openAlbum(tIndex);
				break;
			}
			// Grid photos carry their PhotoItem as tag. albumPhotos is built from photoJsons in
			// the same order, so its index matches the album screen's list.
			case R.id.profile_newalbum_photo: {
				PhotoItem mpb = (PhotoItem) v.getTag();
				int mIndex = albumPhotos.indexOf(mpb);
				openAlbum(mIndex);
				break;
			}
			// Opens a chat with the uid stored in the view's tag, unless that uid is the profile's
			// own uid.
			case R.id.profile_showprofile_new_item_pic: {
				Intent msgIntent = new Intent(context, ChatMain.class);
				String chatUid = v.getTag().toString();
				if (chatUid != null && !chatUid.equals(profileUid)) {
					msgIntent.putExtra("chatUid", chatUid);
					msgIntent.putExtra("from", "3");
					startActivity(msgIntent);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Same extras as a strip photo tap: the full photoJsons list, the start index, isSelf, the uid
	 * and the nick; deletions come back under request 10087.
	 */
	private void openAlbum(int index) {
		MobclickAgent.onEvent(context, "profile_enter_album");
		Intent tIntent = new Intent();
		tIntent.setClass(context, ShowPhotosActivity.class);
		tIntent.putStringArrayListExtra("data", photoJsons);
		tIntent.putExtra("index", index);
		tIntent.putExtra("isSelf", isSelf);
		tIntent.putExtra("uid", isSelf ? um.getCurrentUser().uid : profileUid);
		tIntent.putExtra("uname", nick);
		startActivityForResult(tIntent, 10087);
	}

	/**
	 * Sends the invite with a small JSON form holding touid; the reply is handled under code 210.
	 */
	private void sendUploadInvite() {
		inviteRequest = hs.request(this, new String[] { "cmiajax/?",
				"mod=chat&func=send_invite_upload&form={\"touid\":\"" + profileUid + "\"}" }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * target_id is always 0 and sort_key 1; keyId 1 also asks the server to block the user.
	 */
	private void report(int keyId) {
		StringBuilder sBuilder = new StringBuilder("mod=police&func=add_complain&target_uid=");
		sBuilder.append(profileUid);
		sBuilder.append("&target_id=");
		sBuilder.append(0);
		sBuilder.append("&sort_key=1");
		// For report-and-block, a delUser broadcast carrying profileUid goes out before the
		// request is sent, whatever the reply turns out to be.
		if (keyId == 1) {
			sBuilder.append("&black=1");
			Intent intent = new Intent("com.belvinix.HePai.updateUserlistView");
			intent.putExtra("cation", "delUser");
			intent.putExtra("delID", profileUid);
			sendBroadcast(intent);
		}
		// The reply is handled under code 207, which also dismisses dialog 2.
		reportRequest = hs.request(this, new String[] { "cmiajax/?", sBuilder.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * Row 0 is a plain report and row 1 report-and-block; each kind can be sent once per screen
	 * instance, because its flag is set before the request and not reset afterwards.
	 */
	public void showReportDialog() {
		String[] arrayClick = { "\u4e3e\u62a5", "\u4e3e\u62a5\u5e76\u62c9\u9ed1" };
		Handler questionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The chosen row arrives as keyid text in the HashMap in msg.obj.
				int keyId = CommonUtils.toInt((String) ((HashMap) msg.obj).get("keyid"));
				switch (msg.what) {
				case 1:
					// showDialog(2) is paired with dismissMyDialog(2) in the 207 handler.
					if (keyId == 0) {
						if (ShowProfileNewActivity.this.reportedUser) {
							AppUtils.showToast(ShowProfileNewActivity.this.context,
									"\u5df2\u7ecf\u4e3e\u62a5\u8fc7\u8be5\u7528\u6237\u4e86");
							break;
						}
						ShowProfileNewActivity.this.reportedUser = true;
						ShowProfileNewActivity.this.showDialog(2);
						ShowProfileNewActivity.this.report(keyId);
						break;
					}
					if (ShowProfileNewActivity.this.reportedAndBlocked) {
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u5df2\u7ecf\u4e3e\u62a5\u8fc7\u8be5\u7528\u6237\u4e86");
						break;
					}
					ShowProfileNewActivity.this.reportedAndBlocked = true;
					ShowProfileNewActivity.this.showDialog(2);
					ShowProfileNewActivity.this.report(keyId);
					break;
				default:
					break;
				}
			}
		};
		AppUtils.showListDialogWithCancel(context, "\u4e3e\u62a5\u7528\u6237", 1, arrayClick, questionHandler, 1, null);
	}

	/**
	 * Adds the next page of up to five photos from photoJsons to the strip, reusing child views
	 * where they exist. Worked example for the own profile with 7 photos: page 1 fills photos 0 to
	 * 4 into children 1 to 5, trims the container to 6 children and moves photoPage to 2; a pull
	 * then fills photos 5 and 6 into children 6 and 7; the next pull only shows a no-more toast.
	 */
	private void showPhotos() {
		try {
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(-2, -2);
			itemParam.rightMargin = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
			itemParam.width = photoSize;
			itemParam.height = photoSize;
			// photos are shown five per page
			if (photoJsons.size() > (photoPage - 1) * 5) {
				int max;
				// max is the exclusive end index: the end of this page, or the end of the list
				// when that comes sooner.
				if (photoJsons.size() > photoPage * 5) {
					max = photoPage * 5;
				} else {
					max = photoJsons.size();
				}
				// The add-photo button becomes visible with the first page.
				if (photoPage == 1 && isSelf) {
					addPhotoButton.setVisibility(0);
				}
				// Colour 0 is transparent, which removes the empty-state background set below.
				photoContainer.setBackgroundColor(0);
				// Each shown photo's pid is added to photoIds here, which keeps photoIds in the
				// same order as photoJsons.
				for (int i = (photoPage - 1) * 5; i < max; i++) {
					JSONObject jsonObject = new JSONObject(photoJsons.get(i));
					photoIds.add(jsonObject.optString("pid"));
					// On the own profile child 0 is the add-photo button, so photo i lives at
					// child i + 1.
					View view = photoContainer.getChildAt(isSelf ? i + 1 : i);
					if (view == null) {
						view = inflater.inflate(R.layout.profile_showprofile_new_photo_comment, null);
						photoContainer.addView(view, itemParam);
					}
					ImageView mImageView = (ImageView) view.findViewById(R.id.profile_showprofile_photo);
					// A reused view already showing this pid keeps its image, so a refresh does
					// not reload unchanged photos.
					if (!jsonObject.optString("pid").equals(mImageView.getTag())) {
						String imgSmall = jsonObject.optString("pic270");
						mImageView.setTag(jsonObject.optString("pid"));
						mImageView.setOnClickListener(this);
						if (imgSmall != null && imgSmall.length() > 0) {
							imageLoader.load(imgSmall, ImageLoader.forImage(mImageView));
						}
					}
					// Comment and like counts show only on the own profile; a visitor's tiles hide
					// that bar (visibility 8).
					if (isSelf) {
						Button pinglun = (Button) view.findViewById(R.id.profile_showprofile_photo_pinglun);
						Button zan = (Button) view.findViewById(R.id.profile_showprofile_photo_zan);
						pinglun.setText(AppUtils.formatBadgeCountInt(jsonObject.optInt("comment_sum")));
						zan.setText(AppUtils.formatBadgeCountInt(jsonObject.optInt("like_sum")));
					} else {
						view.findViewById(R.id.profile_showprofile_photo_below).setVisibility(8);
					}
				}
				// Shifting max by one for the add button makes it the count of children to keep;
				// children past it, left from an earlier and longer list, are removed.
				int count = photoContainer.getChildCount();
				if (isSelf) {
					max++;
				}
				if (count > 0 && max < count) {
					photoContainer.removeViews(max, count - max);
				}
				photoPage++;
				findViewById(R.id.profile_showprofile_new_photos).setVisibility(0);
				findViewById(R.id.profile_showprofile_visite).setVisibility(8);
			} else if (photoPage == 1) {
				// No photos at all. On the own profile every child but the add button is removed:
				// with 4 children, the loop removes index 1 three times and leaves only index 0.
				if (isSelf) {
					int count = photoContainer.getChildCount();
					while (--count > 0) {
						photoContainer.removeViewAt(1);
					}
					// The empty background image depends on whether the sex text matches the
					// constant tested here.
					if (sex != null && sex.equals("\u7537")) {
						photoContainer.setBackgroundResource(R.drawable.img18);
					} else {
						photoContainer.setBackgroundResource(R.drawable.img23);
					}
					addPhotoButton.setVisibility(0);
				} else {
					// A visitor sees the invite row unless both users have the same sex and the
					// match settings exclude each other, as the comment below says.
					SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
					UserConfig up = settingsManager.getUserConfig();
					JSONObject object = userJson.getJSONObject("user_match");
					String sexMatch = object.optString("sex");
					LinearLayout layout = (LinearLayout) findViewById(R.id.profile_showprofile_visite);
					String tempSex;
					if ("1".equals(um.getCurrentUser().sex)) {
						tempSex = "\u7537";
					} else {
						tempSex = "\u5973";
					}
					// The invite row is hidden only when both users have the same sex,
					// heterosexual is "true" and the match sex is "2".
					if (tempSex.equals(sex) && "true".equals(up.heterosexual) && "2".equals(sexMatch)) {
						layout.setVisibility(8);
					} else {
						layout.setVisibility(0);
						if (sex != null && sex.equals("\u7537")) {
							this.visitButton.setText("\u9080\u8bf7\u4ed6\u4e0a\u4f20\u56fe\u7247");
						} else {
							this.visitButton.setText("\u9080\u8bf7\u5979\u4e0a\u4f20\u56fe\u7247");
						}
						// An invite already sent (any inviteUpload other than "0") greys out both
						// invite buttons.
						if (!"0".equals(inviteUploadState)) {
							this.visitButton.setTextColor(-1);
							this.visitButton.setBackgroundResource(R.drawable.radius_border_category_color_srttingpress);
							this.visitButton.setClickable(false);
							albumEmptyButton.setClickable(false);
							albumEmptyButton.setTextColor(-1);
							albumEmptyButton.setBackgroundResource(R.drawable.radius_border_category_color_srttingpress);
						}
					}
					findViewById(R.id.profile_showprofile_new_photos).setVisibility(8);
				}
			} else {
				// Pages run out only after at least one page was shown, so this toast answers a
				// pull past the end.
				AppUtils.showToast(context, "\u6ca1\u6709\u66f4\u591a\u56fe\u7247\u4e86");
			}
		} catch (Exception e1) {
			// Errors while building the strip, such as a bad photo JSON or a missing user_match,
			// post code 2 to ResponseHandler.
			responseHandler.sendEmptyMessage(2);
		}
		// Always ends the pull animation, even after an error or the no-more toast.
		photoScroll.onRefreshComplete();
	}

	/**
	 * Inserts a freshly uploaded photo at index 1, just after the add-photo button, matching the
	 * 205 handler's insert of its JSON and pid at index 0 of both lists.
	 */
	private void addPhoto(String url, String pid) {
		MobclickAgent.onEvent(context, "profile_add_pic");
		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(-2, -2);
		itemParam.width = photoSize;
		itemParam.height = photoSize;
		itemParam.leftMargin = 5;
		itemParam.rightMargin = 5;
		View view = inflater.inflate(R.layout.profile_showprofile_new_photo_comment, null);
		ImageView mImageView = (ImageView) view.findViewById(R.id.profile_showprofile_photo);
		mImageView.setTag(pid);
		mImageView.setOnClickListener(this);
		if (url != null && !url.equals("")) {
			imageLoader.load(url, ImageLoader.forImage(mImageView));
		}
		// Index 1 keeps the add-photo button first.
		photoContainer.addView(view, 1, itemParam);
	}

	/**
	 * Turns one reply page into CommentInfo items, then either replaces, appends or parks them
	 * according to the tab and reload state, and advances questionPage.
	 */
	private void handleQuestions(JSONArray listArray) throws JSONException {
		List<CommentInfo> tempData = new ArrayList<CommentInfo>();
		if (listArray != null && listArray.length() > 0) {
			for (int i = 0; i < listArray.length(); i++) {
				JSONObject temp = listArray.getJSONObject(i);
				// A visitor who did not come from the main tab sees type 2 items only when their
				// flag is 2; the own profile and the main tab keep every item.
				if (fromMain || isSelf || temp.optInt("type") != 2 || 2 == temp.optInt("flag")) {
					String option = temp.optString("option");
					// Type 2 items also need an option that is neither empty nor the text "null".
					if (temp.optInt("type") != 2 || !"null".equals(option) && !"".equals(option)) {
						CommentInfo commentInfo = new CommentInfo();
						commentInfo.type = temp.optInt("type");
						commentInfo.questionUid = temp.optString("q_uid");
						commentInfo.content = temp.optString("content");
						commentInfo.commentNum = temp.optString("comment_num");
						commentInfo.pic = temp.optString("pic");
						commentInfo.pic160 = temp.optString("pic_160");
						commentInfo.pic600 = temp.optString("pic_600");
						commentInfo.answerNum = temp.optString("answer_num");
						commentInfo.time = temp.optString("dtm");
						commentInfo.commentContent = temp.optString("comment_content");
						commentInfo.option = temp.optString("option");
						commentInfo.optionKey = temp.optString("option_key");
						commentInfo.qid = temp.optString("qid");
						commentInfo.flag = temp.optInt("flag");
						tempData.add(commentInfo);
					}
				}
			}
			// A reload replaces the visible list and a normal page appends to it; while the person
			// tab is active the new items replace cachedItems instead.
			if (reloadQuestions && !personTabSelected) {
				listItems.clear();
				listItems.addAll(tempData);
			} else if (!personTabSelected) {
				listItems.addAll(tempData);
			} else {
				cachedItems.clear();
				cachedItems.addAll(tempData);
			}
			// Worked example: the first reply moves questionPage from 1 to 2 even though
			// reloadQuestions starts true; later reloads leave it alone because they refetch pages
			// already counted.
			if (!reloadQuestions || firstQuestionPage) {
				questionPage++;
				firstQuestionPage = false;
			}
			// Cleared after any non-empty reply, so the next pull appends the following page.
			reloadQuestions = false;
		} else if (questionPage > 1 && listItems.size() > 0 && !reloadQuestions) {
			AppUtils.showToast(this, "\u6ca1\u6709\u66f4\u591a\u4e86");
		}
	}

	/**
	 * Shows the bound drawable for a platform id when the own user is bound according to
	 * AppUtils.isBind, or when a visitor's boundAccounts slot is filled; ids other than 2, 3 and 5
	 * change nothing.
	 */
	public void updatePlatformIcon(int type) {
		switch (type) {
		case 2:
			// The && binds before the ||, so each side checks its own case: the own profile uses
			// AppUtils.isBind and a visitor uses boundAccounts.
			if (isSelf && AppUtils.isBind(context, profileUid, 2) || !isSelf && boundAccounts.get(2) != null) {
				sinaButton.setImageDrawable(getResources().getDrawable(R.drawable.sina1_1));
				break;
			}
			sinaButton.setImageDrawable(getResources().getDrawable(R.drawable.sina1));
			break;
		case 3:
			if (isSelf && AppUtils.isBind(context, profileUid, 3) || !isSelf && boundAccounts.get(3) != null) {
				renrenButton.setImageDrawable(getResources().getDrawable(R.drawable.renren1_1));
				break;
			}
			renrenButton.setImageDrawable(getResources().getDrawable(R.drawable.renren1));
			break;
		case 5:
			if (isSelf && AppUtils.isBind(context, profileUid, 5) || !isSelf && boundAccounts.get(5) != null) {
				qqWeiboButton.setImageDrawable(getResources().getDrawable(R.drawable.tqq1_1));
				break;
			}
			qqWeiboButton.setImageDrawable(getResources().getDrawable(R.drawable.tqq1));
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the album page from photo JSON strings in server order: the first four go into the
	 * header images and the rest into albumRestPhotos for the grid. The caller clears albumPhotos
	 * first, because this method only appends to it.
	 */
	public void fillAlbum(ArrayList<String> datas) {
		View rectParentView = findViewById(R.id.profile_showprofile_newalbum);
		// With no photos the header block is hidden and the invite area shows, with its text
		// chosen by the sex text and greyed out when an invite was already sent.
		if (datas != null && !datas.isEmpty()) {
			albumEmptyParent.setVisibility(8);
			rectParentView.setVisibility(0);
		} else {
			rectParentView.setVisibility(8);
			albumEmptyParent.setVisibility(0);
			if ("\u7537".equals(sex)) {
				albumEmptyButton.setText("\u9080\u8bf7\u4ed6\u4e0a\u4f20\u56fe\u7247");
			} else {
				albumEmptyButton.setText("\u9080\u8bf7\u5979\u4e0a\u4f20\u56fe\u7247");
			}
			if (!"0".equals(inviteUploadState)) {
				albumEmptyButton.setClickable(false);
				albumEmptyButton.setTextColor(-1);
				albumEmptyButton.setBackgroundResource(R.drawable.radius_border_category_color_srttingpress);
			}
		}
		// datas.size() is read outside the null check above.
		int size = datas.size();
		int i = 0;
		try {
			// Each PhotoItem keeps pid, both image sizes and the like and comment counts; a bad
			// JSON string ends the loop in the empty catch, leaving the header unfilled.
			for (; i < size; i++) {
				JSONObject jobj = new JSONObject(datas.get(i));
				String pid = jobj.optString("pid");
				String pic270 = jobj.optString("pic270");
				String pic600 = jobj.optString("pic600");
				String like_sum = jobj.optString("like_sum");
				String comment_sum = jobj.optString("comment_sum");
				boolean is_like = jobj.optBoolean("is_like");
				PhotoItem pb = new PhotoItem(pid, pic270, pic600, like_sum, comment_sum, is_like);
				albumPhotos.add(pb);
				Log.d("fillPhotos", "fill pid = " + pid);
			}
			View bottomParent = findViewById(R.id.profile_newblum_bottom);
			View bottomRight = findViewById(R.id.profile_newblum_right);
			// the first four photos go into the header, the rest into the grid
			if (size <= 4) {
				// Worked example of the header: 1 photo fills only the top image and hides the
				// bottom block; 2 photos add the left image and hide the right column; 3 and 4
				// fill the right column's images in turn. The top and left images use pic600, the
				// right ones pic270.
				if (size == 1) {
					imageLoader.load(albumPhotos.get(0).pic600, ImageLoader.forImage(albumTopImage));
					albumTopImage.setTag(albumPhotos.get(0));
					bottomParent.setVisibility(8);
				} else if (size == 2) {
					bottomRight.setVisibility(8);
					imageLoader.load(albumPhotos.get(0).pic600, ImageLoader.forImage(albumTopImage));
					imageLoader.load(albumPhotos.get(1).pic600, ImageLoader.forImage(albumLeftImage));
					albumTopImage.setTag(albumPhotos.get(0));
					albumLeftImage.setTag(albumPhotos.get(1));
				} else if (size == 3) {
					bottomParent.setVisibility(0);
					bottomRight.setVisibility(0);
					imageLoader.load(albumPhotos.get(0).pic600, ImageLoader.forImage(albumTopImage));
					imageLoader.load(albumPhotos.get(1).pic600, ImageLoader.forImage(albumLeftImage));
					imageLoader.load(albumPhotos.get(2).pic270, ImageLoader.forImage(albumRightTopImage));
					albumTopImage.setTag(albumPhotos.get(0));
					albumLeftImage.setTag(albumPhotos.get(1));
					albumRightTopImage.setTag(albumPhotos.get(2));
				} else if (size == 4) {
					bottomParent.setVisibility(0);
					bottomRight.setVisibility(0);
					imageLoader.load(albumPhotos.get(0).pic600, ImageLoader.forImage(albumTopImage));
					imageLoader.load(albumPhotos.get(1).pic600, ImageLoader.forImage(albumLeftImage));
					imageLoader.load(albumPhotos.get(2).pic270, ImageLoader.forImage(albumRightTopImage));
					imageLoader.load(albumPhotos.get(3).pic270, ImageLoader.forImage(albumRightBottomImage));
					albumTopImage.setTag(albumPhotos.get(0));
					albumLeftImage.setTag(albumPhotos.get(1));
					albumRightTopImage.setTag(albumPhotos.get(2));
					albumRightBottomImage.setTag(albumPhotos.get(3));
				}
				// Four or fewer photos leave the grid empty.
				albumRestPhotos.clear();
				albumAdapter.notifyDataSetChanged();
			}
			// With more than four, the header gets photos 0 to 3 and the grid gets photo 4 onward;
			// e.g. 10 photos put 6 into albumRestPhotos, two rows of three.
			if (size > 4) {
				bottomParent.setVisibility(0);
				bottomRight.setVisibility(0);
				imageLoader.load(albumPhotos.get(0).pic600, ImageLoader.forImage(albumTopImage));
				imageLoader.load(albumPhotos.get(1).pic600, ImageLoader.forImage(albumLeftImage));
				imageLoader.load(albumPhotos.get(2).pic270, ImageLoader.forImage(albumRightTopImage));
				imageLoader.load(albumPhotos.get(3).pic270, ImageLoader.forImage(albumRightBottomImage));
				albumTopImage.setTag(albumPhotos.get(0));
				albumLeftImage.setTag(albumPhotos.get(1));
				albumRightTopImage.setTag(albumPhotos.get(2));
				albumRightBottomImage.setTag(albumPhotos.get(3));
				albumRestPhotos.clear();
				for (int i1 = 4; i1 < size; i1++) {
					albumRestPhotos.add(albumPhotos.get(i1));
				}
				// The whole list is already loaded, so pulling stays off.
				albumPullView.setPullToRefreshEnabled(false);
				albumPullView.onRefreshComplete();
				albumPullView.setMode(PullToRefreshBase.Mode.DISABLED);
				albumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Album photos are only scaled to at most 1024 by 1024, without a crop frame; the clip screen
	 * returns under request 3.
	 */
	public void clipPhoto(String path) {
		Intent intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", path);
		// Unlike clipAvatar, no minimum size or square crop is asked for.
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("isClip", false);
		startActivityForResult(intent, 3);
	}

	/**
	 * A null or empty path sends nothing; an existing file is streamed as the request body, and
	 * the reply is handled under code 205.
	 */
	public void uploadPhoto(String pathName) {
		try {
			if (pathName != null && !pathName.equals("")) {
				StringBuilder sBuilder = new StringBuilder("mod=photo&func=upload_photo");
				// A missing file shows an upload-failed toast and sends nothing.
				InputStream inputStream = new FileInputStream(pathName);
				photoUploadRequest = hs.request(this, new String[] { "cmiajax/?", sBuilder.toString() }, inputStream,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		} catch (FileNotFoundException e) {
			AppUtils.showToast(this, "\u4e0a\u4f20\u56fe\u7247\u5931\u8d25");
			e.printStackTrace();
		}
	}

	/**
	 * Routes results by request code. resultCode 500 only shows a toast, and 0 (RESULT_CANCELED)
	 * is ignored entirely, including the call to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 500) {
			AppUtils.showToast(this, "\u56fe\u7247\u592a\u5c0f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u56fe\u7247");
		} else if (resultCode != 0) {
			// Every non-cancelled result first goes through photoPicker; a returned file is a new
			// album photo and goes to clipPhoto, whatever the request code.
			File file = photoPicker.handleResult(requestCode, resultCode, data);
			if (file != null) {
				clipPhoto(file.getAbsolutePath());
			}
			switch (requestCode) {
			// The clip screen returns the scaled file path, which is uploaded at once.
			case 3:
				if (data != null) {
					AppUtils.showToast(this, "\u6b63\u5728\u4e0a\u4f20\u56fe\u7247");
					String pathName = data.getStringExtra("path");
					uploadPhoto(pathName);
					break;
				}
				// A clip result without data returns early, skipping the call to super at the end.
				return;
			// The camera wrote to avatarTempFile, set in takeAvatarPhoto; that file goes to the
			// square avatar clip.
			case 104:
				if (avatarTempFile != null) {
					clipAvatar(avatarTempFile.getAbsolutePath());
				}
				break;
			// A gallery pick for the avatar is copied to a local file and clipped only when it
			// fits the free space.
			case 105:
				if (data != null) {
					try {
						// The stream is opened only to read available() and closed in the finally,
						// so its size can be checked before copying.
						InputStream avatarStream = getContentResolver().openInputStream(data.getData());
						int avatarSize;
						try {
							avatarSize = avatarStream.available();
						} finally {
							CommonUtils.closeQuietly(avatarStream);
						}
						// The free space is multiplied by 1024 * 1024 before comparing with the
						// byte size: e.g. 2.5 becomes 2621440 bytes, so a 3000000-byte image only
						// shows the no-space toast.
						if (avatarSize
								<= StorageUtils.getAvailableSpace() * 1024 * 1024) {
							File fileTemp = photoPicker.copyUriToFile(data.getData());
							if (fileTemp != null) {
								clipAvatar(fileTemp.getAbsolutePath());
							}
							break;
						}
						AppUtils.showToast(this, "\u5185\u5b58\u5361\u7a7a\u95f4\u4e0d\u8db3\u3002");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			// The avatar clip returns two paths, avatarPath and path; avatarPath goes to
			// uploadPhoto and path to uploadAvatar.
			case 106:
				if (data != null) {
					String avatarPath = data.getStringExtra("avatarPath");
					String photoPath = data.getStringExtra("path");
					// Each upload sets its own request handle, so their replies come back
					// separately as codes 205 and 206.
					uploadPhoto(avatarPath);
					uploadAvatar(photoPath);
				}
				break;
			// The signature editor sets update when the text changed; an empty new text leaves the
			// label as it was.
			case 600: {
				boolean update = data.getBooleanExtra("update", false);
				if (update) {
					String content = data.getStringExtra("sign");
					if (content != null && !content.equals("")) {
						signatureView.setText(content);
					}
				}
				break;
			}
			// A cover of -1, the default when the extra is missing, keeps the current image.
			case 1000: {
				int cover = data.getIntExtra("cover", -1);
				if (cover > -1) {
					coverImage.setImageResource(coverResIds[cover]);
				}
				break;
			}
			// The tag editor returns the full new list, which replaces the chips; an empty list
			// shows the same prompt texts as handleUserInfo.
			case 3000: {
				ArrayList<String> list = data.getStringArrayListExtra("tagList");
				if (list != null && list.size() > 0) {
					emptyTagView.setVisibility(8);
					tagParent.setVisibility(0);
					showTagList(list);
					break;
				}
				if (isSelf) {
					tagParent.setVisibility(8);
					emptyTagView.setText("\u5c55\u793a\u72ec\u7279\u7684\u4f60");
					emptyTagView.setVisibility(0);
					break;
				}
				tagParent.setVisibility(8);
				emptyTagView.setVisibility(0);
				emptyTagView.setText(new StringBuilder().append("\u7537".equals(sex) ? "\u4ed6" : "\u5979")
						.append("\u5f88\u6709\u4e2a\u6027\uff0c\u8d34\u4e86\u900f\u660e\u6807\u7b7e").toString());
				break;
			}
			// Drops each deleted pid from photoIds and photoJsons at the same index so the two
			// lists stay aligned, and removes the strip view at index + 1, which sits after the
			// add-photo button.
			case 10087: {
				ArrayList<String> arrayList = data.getStringArrayListExtra("refreshData");
				for (String pid : arrayList) {
					int index = photoIds.indexOf(pid);
					if (index >= 0) {
						photoIds.remove(index);
						photoJsons.remove(index);
						int count = photoContainer.getChildCount();
						// The bound check keeps removeViewAt inside the container when the strip
						// holds fewer views than photos.
						if (index + 1 < count) {
							photoContainer.removeViewAt(index + 1);
						}
					}
				}
				break;
			}
			default:
				break;
			}
			// Runs for every non-cancelled result except a clip without data.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads the whole body into a String and posts it to ResponseHandler with a code chosen by
	 * matching id against the stored request handles.
	 */
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// The body is read before the stream is closed below, so closing does not lose data.
		String str = new String(CommonUtils.readBytes(data));
		Message msg = responseHandler.obtainMessage();
		// The first call for a cache-backed request is the cached copy fed in by the load method:
		// its flag is cleared and its stream closed, and the live request is left registered.
		// Later calls for that id are real replies and remove the request.
		if (id.equals(userInfoRequest)) {
			// Once the flag is false, this reply removes its request.
			if (!cacheUserInfo) {
				hs.removeRequest(id);
			} else {
				cacheUserInfo = false;
				CommonUtils.closeQuietly(data);
			}
			msg.what = 100;
		} else if (id.equals(questionRequest)) {
			if (!cacheQuestions) {
				hs.removeRequest(id);
			} else {
				cacheQuestions = false;
				CommonUtils.closeQuietly(data);
			}
			msg.what = 202;
		} else if (id.equals(photoListRequest)) {
			if (!cachePhotos) {
				hs.removeRequest(id);
			} else {
				cachePhotos = false;
				CommonUtils.closeQuietly(data);
			}
			msg.what = 203;
		} else if (id.equals(tagsRequest)) {
			msg.what = 204;
			hs.removeRequest(id);
		} else if (id.equals(photoUploadRequest)) {
			msg.what = 205;
			hs.removeRequest(id);
		} else if (id.equals(avatarUploadRequest)) {
			msg.what = 206;
			hs.removeRequest(id);
		} else if (id.equals(reportRequest)) {
			msg.what = 207;
			hs.removeRequest(id);
		} else if (id.equals(openIdRequest)) {
			msg.what = 208;
			hs.removeRequest(id);
		} else if (id.equals(bindRequest)) {
			msg.what = 209;
			hs.removeRequest(id);
		} else if (id.equals(inviteRequest)) {
			msg.what = 210;
			hs.removeRequest(id);
		} else if (id.equals(blacklistRequest)) {
			msg.what = 211;
			hs.removeRequest(id);
		}
		// An id that matches no handle still posts a message with code 0, which ResponseHandler
		// ignores through its default case.
		msg.obj = str;
		responseHandler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	/**
	 * Avatar counterpart of choosePhoto: keyid 0 starts the camera (request 104) and 1 the gallery
	 * (request 105); a stat report follows either choice, but not the no-space case.
	 */
	public void chooseAvatar() {
		String[] arrayClick = { "\u76f8\u673a\u62cd\u6444", "\u624b\u673a\u76f8\u518c" };
		Handler photoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!StorageUtils.hasSdCard()) {
					AppUtils.showToast(ShowProfileNewActivity.this.context, "\u6ca1\u6709SD\u5361");
				} else {
					// The chosen row arrives as keyid text in the HashMap in msg.obj.
					int keyId = CommonUtils.toInt((String) ((HashMap) msg.obj).get("keyid"));
					switch (msg.what) {
					case 1:
						if (keyId == 0) {
							if (StorageUtils.getAvailableSpace() < 1.0) {
								AppUtils.showToast(ShowProfileNewActivity.this.context,
										"\u6ca1\u6709\u8db3\u591f\u7684\u7a7a\u95f4");
								break;
							}
							ShowProfileNewActivity.this.takeAvatarPhoto();
						} else if (keyId == 1) {
							ShowProfileNewActivity.this.pickAvatarFromAlbum();
						}
						// Runs after either choice, except when the camera choice stopped on low
						// space.
						AppServices.getInstance(ShowProfileNewActivity.this.context).getStatManager().report("205016,205017");
						break;
					default:
						break;
					}
				}
			}
		};
		AppUtils.showCancellableListDialog(this, "\u9009\u62e9\u7167\u7247", arrayClick, photoHandler, 1, null, true);
	}

	/**
	 * The camera writes to a fixed avatar_temp file in the directory from the file manager,
	 * replacing any earlier one; onActivityResult reads it back under request 104.
	 */
	public void takeAvatarPhoto() {
		avatarTempFile = new File(AppServices.getInstance(context).getFileManager().getDirectory(null), "avatar_temp");
		Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The "output" extra asks the camera app to write the full image to this file URI.
		cameraIntent.putExtra("output", Uri.fromFile(avatarTempFile));
		startActivityForResult(cameraIntent, 104);
	}

	/**
	 * Opens the system picker for external images; the chosen URI comes back under request 105.
	 */
	public void pickAvatarFromAlbum() {
		Intent albumIntent = new Intent("android.intent.action.PICK", null);
		albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		albumIntent.setType("image/*");
		startActivityForResult(albumIntent, 105);
	}

	/**
	 * Avatars are clipped square, at least 200 and at most 1024 pixels on a side; the result
	 * returns under request 106.
	 */
	public void clipAvatar(String path) {
		Intent intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 200);
		intent.putExtra("minHeight", 200);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent, 106);
	}

	/**
	 * Streams the clipped avatar file as the request body; the reply (code 206) loads the new
	 * image and saves every size on the current user.
	 */
	private void uploadAvatar(String pathName) {
		try {
			AppUtils.showToast(this, "\u6b63\u5728\u4e0a\u4f20\u56fe\u7247");
			StringBuilder sBuilder = new StringBuilder("mod=photo&func=upload_useravatar");
			InputStream inputStream = new FileInputStream(pathName);
			avatarUploadRequest = hs.request(this, new String[] { "cmiajax/?", sBuilder.toString() }, inputStream,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (FileNotFoundException e) {
			AppUtils.showToast(this, "\u4e0a\u4f20\u56fe\u7247\u5931\u8d25");
			e.printStackTrace();
		}
	}

	/**
	 * Builds an add_openid request from the token data that the authorisation callback just stored
	 * in the oum record for the current user. expires_in is the stored expiry time minus now, both
	 * in seconds.
	 */
	protected void bindOpenAccount(int platform) {
		String openid = "";
		String access_token = "";
		long expires_in = 0L;
		// Seconds, to match the expiry times stored as milliseconds divided by 1000.
		long currTime = System.currentTimeMillis() / 1000L;
		UserInfo openUserInfo = oum.getUser(um.getCurrentUser().uid);
		switch (platform) {
		case 2:
			openid = openUserInfo.sinaOpenid;
			access_token = openUserInfo.sinaToken;
			// Worked example: a stored expiry of 1003600 and a current time of 1000000 give
			// expires_in 3600.
			expires_in = Long.valueOf(openUserInfo.sinaExpiresTime) - currTime;
			break;
		case 3:
			openid = openUserInfo.renrenOpenid;
			access_token = openUserInfo.renrenToken;
			expires_in = Long.valueOf(openUserInfo.renrenExpiresTime) - currTime;
			break;
		case 5:
			openid = openUserInfo.tencentWeiboOpenid;
			access_token = openUserInfo.tencentWeiboToken;
			expires_in = Long.valueOf(openUserInfo.tencentWeiboExpiresTime) - currTime;
			break;
		default:
			break;
		}
		// Without an openid and token, no request is sent and a toast is shown instead.
		if (!CommonUtils.isEmpty(openid) && !CommonUtils.isEmpty(access_token)) {
			bindPlatform = platform;
			int bindPf = platform;
			// Id 4 is sent to the server as openid_type 1; the ids used here, 2, 3 and 5, are sent
			// unchanged.
			if (platform == 4) {
				bindPf = 1;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("mod=profile&func=add_openid&replace=true");
			sb.append("&access_token=");
			sb.append(access_token);
			sb.append("&openid_type=");
			sb.append(bindPf);
			sb.append("&openid=");
			sb.append(openid);
			sb.append("&refresh_token=");
			// The access token is also sent as refresh_token.
			sb.append(access_token);
			sb.append("&expires_in=");
			sb.append(expires_in);
			bindRequest = hs.request(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} else {
			AppUtils.showToast(context, "\u767b\u5f55\u5931\u8d25\uff0c\u6388\u6743\u51fa\u73b0\u9519\u8bef");
		}
	}

	/**
	 * Recycles the cover image's background bitmap before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		RecycleBitmapInLayout myRecycle = new RecycleBitmapInLayout(false);
		myRecycle.recycleBackgroundBitMap(coverImage);
		super.onDestroy();
	}

	/**
	 * ActivityConstants.visibleFlags is indexed by platform id; a false entry hides that
	 * platform's button (visibility 8).
	 */
	public void initPlatformButtons() {
		if (!ActivityConstants.visibleFlags[2]) {
			sinaButton.setVisibility(8);
		}
		if (!ActivityConstants.visibleFlags[3]) {
			renrenButton.setVisibility(8);
		}
		if (!ActivityConstants.visibleFlags[5]) {
			qqWeiboButton.setVisibility(8);
		}
	}

	/**
	 * Only the main-tab profile handles back itself; everywhere else the default behaviour
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (fromMain) {
			long currentTime = System.currentTimeMillis();
			// A first press older than 2000 ms is forgotten, so the next press starts the sequence
			// again.
			if (currentTime - lastBackPress > 2000L) {
				lastBackPress = 0L;
			}
			// a second back press within two seconds goes to the home screen
			if (keyCode == 4) {
				// keyCode 4 is KEYCODE_BACK. Worked example: a press at time 0 stores it and shows
				// a toast; a second press within 2000 ms goes to the home screen, and a press at
				// 2500 ms starts over with a new toast.
				if (lastBackPress == 0L) {
					lastBackPress = currentTime;
					AppUtils.showToast(this, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u5230\u684c\u9762");
				} else if (currentTime - lastBackPress <= 2000L) {
					Intent intent = new Intent("android.intent.action.MAIN");
					// 268435456 is 0x10000000, FLAG_ACTIVITY_NEW_TASK, with the HOME category, so
					// the launcher comes to the front without finishing this activity.
					intent.setFlags(268435456);
					intent.addCategory("android.intent.category.HOME");
					startActivity(intent);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On the own profile, compares each touch's raw y with the window y of the photo strip and of
	 * the signature edit link. A touch strictly between them stops the ViewPager from
	 * intercepting, so horizontal swipes scroll the strip instead of changing pages.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean intercept = true;
		boolean dispatchTouchEvent;
		if (isSelf) {
			// keep the pager from swiping while the touch is on the photo strip
			float touchy = ev.getRawY();
			this.photoScroll.getLocationInWindow(scrollViewLocation);
			int scrollviewy = scrollViewLocation[1];
			signatureUpdateView = findViewById(R.id.profile_showprofile_signalture_update);
			signatureUpdateView.getLocationInWindow(signatureLocation);
			int zany = signatureLocation[1];
			// Worked example: with the strip top at y 600 and the edit link at y 900, a touch at
			// 750 disallows interception and a touch at 950 allows paging again.
			boolean disallowIntercept = !(touchy > scrollviewy) || !(touchy < zany) ? false : intercept;
			viewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
		} else {
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
		}
		return dispatchTouchEvent;
	}

	/**
	 * Caches one question row's views; imageTask keeps the pending image load so a recycled row
	 * can cancel it.
	 */
	static class QuestionViewHolder {
		/**
		 * Set by getView when a picture load starts, and cancelled before the row is bound to
		 * another item.
		 */
		ImageLoader.ImageResponse imageTask;
		TextView title;
		LinearLayout selfLayout;
		TextView zanText;
		TextView commentText;
		ImageView pic;
		TextView time;
		TextView answer;
		TextView lineBottom;
		RelativeLayout group;
		TextView newTime;
	}

	/**
	 * One question-list entry parsed in handleQuestions. type 1 rows can be deleted on the own
	 * profile and show comment and answer counts, type 2 rows show the chosen option, and type 3
	 * rows show comment text; flag 4 adds a video icon, and flags 1 and 2 steer clicks and the
	 * visitor filter.
	 */
	class CommentInfo {
		int flag;
		int type;
		String content;
		String time;
		String answerNum;
		String commentNum;
		String pic;
		String pic160;
		String pic600;
		String commentContent;
		String option;
		String optionKey;
		String qid;
		String questionUid;
	}

	/**
	 * Binds listItems to the question list; getItem returns the position, so callers index
	 * listItems themselves.
	 */
	class CommentAdapter extends BaseAdapter {
		/**
		 * Size hint passed to ImageLoader.forImage; getView sets it to 0 for the own profile.
		 */
		private int picSize = ShowProfileNewActivity.this.getResources()
				.getDimensionPixelSize(R.dimen.global_px120dp);

		@Override
		public int getCount() {
			return ShowProfileNewActivity.this.listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Chooses the item layout by isSelf when a row is created. The answer line and the
		 * self-only bar are hidden on every bind, then shown again by type, so recycled rows do
		 * not keep another type's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentInfo commentInfo = ShowProfileNewActivity.this.listItems.get(position);
			QuestionViewHolder holder;
			// Both item layouts store a QuestionViewHolder as tag, so the cast is safe within one
			// profile.
			if (convertView != null) {
				holder = (QuestionViewHolder) convertView.getTag();
			} else {
				holder = new QuestionViewHolder();
				int item_layout = R.layout.profile_showprofile_new_listview_item;
				if (!ShowProfileNewActivity.this.isSelf) {
					item_layout = R.layout.profile_showprofile_new_listview_item_new;
				}
				convertView = ShowProfileNewActivity.this.itemInflater.inflate(item_layout, null);
				holder.title = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_title);
				holder.pic = (ImageView) convertView.findViewById(R.id.profile_showprofile_new_item_pic);
				holder.lineBottom = (TextView) convertView.findViewById(R.id.line_bottom);
				holder.selfLayout = (LinearLayout) convertView.findViewById(R.id.profile_showprofile_new_self_linear);
				holder.answer = (TextView) convertView.findViewById(R.id.profile_showprofile_new_answer);
				holder.commentText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_comment);
				holder.zanText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_zan);
				holder.time = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_time);
				if (!ShowProfileNewActivity.this.isSelf) {
					holder.group = (RelativeLayout) convertView.findViewById(R.id.profile_showprofile_new_item_group);
					holder.newTime = (TextView) convertView.findViewById(R.id.profile_showprofile_tv_new_time);
				}
				convertView.setTag(holder);
			}
			// Visitor rows keep their group hidden and show the time in newTime.
			if (!ShowProfileNewActivity.this.isSelf) {
				holder.group.setVisibility(8);
				holder.newTime.setText(commentInfo.time);
			}
			holder.answer.setVisibility(8);
			holder.selfLayout.setVisibility(8);
			// Own questions show the text with their comment and answer counts.
			if (commentInfo.type == 1) {
				holder.title.setText(commentInfo.content);
				holder.selfLayout.setVisibility(0);
				holder.commentText.setText(AppUtils.formatBadgeCount(commentInfo.commentNum));
				holder.zanText.setText(AppUtils.formatBadgeCount(commentInfo.answerNum));
			} else if (commentInfo.type == 2) {
				if (ShowProfileNewActivity.this.isSelf) {
					holder.answer.setVisibility(0);
				}
				holder.answer.setText(commentInfo.option);
				holder.title.setText(commentInfo.content);
			} else if (commentInfo.type == 3) {
				if (ShowProfileNewActivity.this.isSelf) {
					holder.answer.setVisibility(0);
				}
				// Comment text is converted through FaceConversionUtil so expression codes render
				// as images.
				String comment = commentInfo.commentContent;
				SpannableString contentComment = FaceConversionUtil.getInstace()
						.getExpressionStringAll(ShowProfileNewActivity.this, comment, null, 0, 0);
				holder.answer.setText(contentComment);
				holder.title.setText(commentInfo.content);
			}
			holder.time.setText(commentInfo.time);
			String picString = commentInfo.pic;
			// On the own profile the size hint becomes 0 before the load starts.
			if (ShowProfileNewActivity.this.isSelf) {
				picSize = 0;
			}
			// The picture is reset to the video icon or to nothing before any load, so a recycled
			// row does not show the previous item's image.
			if (4 == commentInfo.flag) {
				holder.pic.setImageResource(R.drawable.icn_video_small);
			} else {
				holder.pic.setImageResource(0);
			}
			// Without this cancel, a slower load started for the row's previous item could finish
			// later and overwrite this item's picture.
			if (holder.imageTask != null) {
				holder.imageTask.cancel();
			}
			if (picString != null && picString.length() > 0) {
				holder.imageTask = ShowProfileNewActivity.this.imageLoader.load(picString,
						ImageLoader.forImage(holder.pic, picSize));
			}
			// The last row hides its bottom line; INVISIBLE (4) keeps the row height the same as
			// the others.
			if (position == ShowProfileNewActivity.this.listItems.size() - 1) {
				holder.lineBottom.setVisibility(4);
			} else {
				holder.lineBottom.setVisibility(0);
			}
			return convertView;
		}
	}

	/**
	 * Created in onCreate on the main thread, so every handleMessage runs there; it is the only
	 * place request replies touch views. Codes 100 to 211 are reply kinds set in onReponse, 400 is
	 * a delete reply and 10002 to 10005 are authorisation failures.
	 */
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// User info, also reached with the cached copy on first load.
			case 100:
				ShowProfileNewActivity.this.handleUserInfo(msg.obj.toString());
				break;
			// Question pages. The list is handled only when retcode is "1" and retmean is the
			// success constant; in every case the empty image, the adapter and the pull animation
			// are updated afterwards.
			case 202: {
				boolean isNoMore = false;
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// A success reply with no data object does not reach handleQuestions, so the
					// paging state stays as it was.
					if (jsonObject.optString("retcode").equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						JSONObject dataObject = jsonObject.getJSONObject("data");
						if (dataObject != null) {
							ShowProfileNewActivity.this.handleQuestions(dataObject.optJSONArray("data"));
						} else if (ShowProfileNewActivity.this.questionPage > 1) {
							isNoMore = true;
						}
					} else if (ShowProfileNewActivity.this.questionPage > 1) {
						isNoMore = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The empty image shows only while the question tab is active; the lower hint is
				// shown only on the main tab.
				if (ShowProfileNewActivity.this.listItems.size() == 0 && !ShowProfileNewActivity.this.personTabSelected) {
					ShowProfileNewActivity.this.emptyView.setVisibility(0);
					if (ShowProfileNewActivity.this.fromMain) {
						ShowProfileNewActivity.this.emptyDownView.setVisibility(0);
					}
				} else {
					ShowProfileNewActivity.this.emptyView.setVisibility(8);
					ShowProfileNewActivity.this.emptyDownView.setVisibility(8);
				}
				ShowProfileNewActivity.this.commentAdapter.notifyDataSetChanged();
				ShowProfileNewActivity.this.pullListView.onRefreshComplete();
				break;
			}
			// Photo list. On success both photo lists are rebuilt from the reply, the strip
			// restarts at page 1, and a visitor's album page is refilled; albumPhotos is cleared
			// first because fillAlbum only appends.
			case 203:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.optString("retcode").equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						// photoIds is cleared here and refilled by showPhotos page by page, so it
						// stays aligned with photoJsons.
						ShowProfileNewActivity.this.photoJsons.clear();
						ShowProfileNewActivity.this.photoIds.clear();
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject2 = jsonArray.getJSONObject(i);
								ShowProfileNewActivity.this.photoJsons.add(jsonObject2.toString());
							}
						}
						// Any strip page counter from before restarts, so showPhotos rebuilds from
						// the first photo.
						ShowProfileNewActivity.this.photoPage = 1;
						ShowProfileNewActivity.this.showPhotos();
						ShowProfileNewActivity.this.albumPhotos.clear();
						if (!ShowProfileNewActivity.this.isSelf) {
							ShowProfileNewActivity.this.fillAlbum(ShowProfileNewActivity.this.photoJsons);
						}
					} else {
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u83b7\u53d6\u56fe\u7247\u5217\u8868\u5931\u8d25");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Closes dialog 0 in every case, including a failed reply or a parse error.
				ShowProfileNewActivity.this.dismissMyDialog(0);
				break;
			// Tag list. This reply's success check reads the content field, not retmean as in the
			// other handlers.
			case 204:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.optString("retcode").equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("content"))) {
						JSONArray array = jsonObject.optJSONArray("data");
						if (array != null && array.length() > 0) {
							ShowProfileNewActivity.this.emptyTagView.setVisibility(8);
							ShowProfileNewActivity.this.showTags(array);
						} else if (ShowProfileNewActivity.this.isSelf) {
							ShowProfileNewActivity.this.emptyTagView.setVisibility(8);
							// On the own profile an empty tag list is drawn as a single
							// placeholder chip with id "0".
							JSONArray array2 = new JSONArray();
							JSONObject jsonObject2 = new JSONObject();
							jsonObject2.put("tag", "\u5c55\u793a\u72ec\u7279\u7684\u4f60");
							jsonObject2.put("id", "0");
							array2.put(jsonObject2);
							ShowProfileNewActivity.this.showTags(array2);
						} else {
							ShowProfileNewActivity.this.emptyTagView.setVisibility(0);
							ShowProfileNewActivity.this.emptyTagView.setText(new StringBuilder()
									.append("1".equals(ShowProfileNewActivity.this.sex) ? "\u4ed6" : "\u5979")
									.append("\u5f88\u6709\u4e2a\u6027\uff0c\u8d34\u4e86\u900f\u660e\u6807\u7b7e")
									.toString());
						}
					} else {
						AppUtils.showToast(ShowProfileNewActivity.this.context, "\u83b7\u53d6\u6807\u7b7e\u5931\u8d25");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				ShowProfileNewActivity.this.dismissMyDialog(0);
				break;
			// Photo upload. On success the new photo is added to the front of the strip and of
			// both photo lists, and the add button gets full photo size; retcode "-5" has its own
			// failure toast.
			case 205:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.optString("retcode").equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						JSONObject object = jsonObject.optJSONObject("data");
						ShowProfileNewActivity.this.addPhoto(object.optString("pic270"), object.optString("pid"));
						UserInfo user = ShowProfileNewActivity.this.um.getCurrentUser();
						// hasAvatar moves from 0 to 3 and from 2 to 1 after a photo upload, and is
						// saved on the current user; other values stay as they are.
						int hasAvatar = user.hasAvatar;
						if (hasAvatar == 0) {
							user.hasAvatar = 3;
						} else if (hasAvatar == 2) {
							user.hasAvatar = 1;
						}
						ShowProfileNewActivity.this.um.saveUser(user);
						ShowProfileNewActivity.this.photoContainer.setBackgroundColor(0);
						AppUtils.showToast(ShowProfileNewActivity.this.context, "\u4e0a\u4f20\u56fe\u7247\u6210\u529f");
						LinearLayout.LayoutParams itemParam2 = new LinearLayout.LayoutParams(-2, -2);
						itemParam2.rightMargin = ShowProfileNewActivity.this.getResources()
								.getDimensionPixelSize(R.dimen.global_px8dp);
						itemParam2.width = ShowProfileNewActivity.this.photoSize;
						itemParam2.height = ShowProfileNewActivity.this.photoSize;
						ShowProfileNewActivity.this.addPhotoButton.setLayoutParams(itemParam2);
						ShowProfileNewActivity.this.addPhotoButton.setVisibility(0);
						// Inserted at index 0, matching addPhoto's view at child index 1 after the
						// add button, so photoIds.indexOf still lines up with the strip.
						ShowProfileNewActivity.this.photoJsons.add(0, object.toString());
						ShowProfileNewActivity.this.photoIds.add(0, object.optString("pid"));
						break;
					}
					// -5 gets its own toast text; any other failure uses the generic upload-failed
					// toast.
					if (jsonObject.optString("retcode").equals("-5")) {
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u4e0a\u4f20\u56fe\u7247\u5931\u8d25\uff0c\u56fe\u7247\u592a\u5c0f");
						break;
					}
					AppUtils.showToast(ShowProfileNewActivity.this.context, "\u4e0a\u4f20\u56fe\u7247\u5931\u8d25");
					break;
				} catch (JSONException e1) {
					e1.printStackTrace();
					break;
				}
			// Avatar upload. On success the 130 size is shown and every size key, pic20 to pic130,
			// is saved on the current user; there is no separate toast for a parse error.
			case 206:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.optString("retcode").equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						JSONObject object = jsonObject.optJSONObject("data");
						// An empty pic130 skips the image load but is still saved as the avatar.
						String url = object.optString("pic130");
						if (url != null && url.length() > 0) {
							ShowProfileNewActivity.this.imageLoader.load(url,
									ImageLoader.forImage(ShowProfileNewActivity.this.avatarView));
						}
						UserInfo user = ShowProfileNewActivity.this.um.getCurrentUser();
						user.avatar = url;
						user.avatar100 = object.optString("pic100");
						user.avatar20 = object.optString("pic20");
						user.avatar50 = object.optString("pic50");
						user.avatar50b = object.optString("pic50b");
						user.avatar70 = object.optString("pic70");
						user.avatar130 = object.optString("pic130");
						ShowProfileNewActivity.this.um.saveUser(user);
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u4e0a\u4f20\u5934\u50cf\u6210\u529f\uff01");
						break;
					}
					AppUtils.showToast(ShowProfileNewActivity.this.context,
							"\u4e0a\u4f20\u5934\u50cf\u5931\u8d25\uff01");
					break;
				} catch (JSONException e1) {
					e1.printStackTrace();
					break;
				}
			// Report reply. After report-and-block succeeds, this user's chat messages and contact
			// are removed locally; dialog 2 is closed whatever the result.
			case 207:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if ("1".equals(jsonObject.optString("retcode"))) {
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u8c22\u8c22\u60a8\u7684\u4e3e\u62a5\uff0c\u6211\u4eec\u4f1a\u53ca\u65f6\u5904\u7406!");
						// Plain reports leave the chat data alone.
						if (ShowProfileNewActivity.this.reportedAndBlocked) {
							ChatContactManager chatRepository = AppServices.getInstance(
									ShowProfileNewActivity.this.getApplicationContext()).getChatContactManager();
							chatRepository.clearContactMessages(ShowProfileNewActivity.this.profileUid);
							chatRepository.deleteChatContact(ShowProfileNewActivity.this.profileUid);
						}
					} else {
						AppUtils.showToast(ShowProfileNewActivity.this.context, "\u4e3e\u62a5\u5931\u8d25!");
					}
				} catch (JSONException e1) {
				}
				ShowProfileNewActivity.this.dismissMyDialog(2);
				break;
			// Openid list for profileUid. Every entry of type 1 to 5 whose expiry is still ahead
			// fills the matching fields and boundAccounts slot, and its icon is refreshed; the
			// collected fields are then saved through oum.saveUser.
			case 208:
				try {
					String str = msg.obj.toString();
					JSONObject jsonObj = new JSONObject(str);
					String retcode = jsonObj.optString("retcode");
					if (retcode.equals("1")) {
						JSONArray jarray = jsonObj.optJSONArray("data");
						// An empty data array saves nothing and only refreshes two icons below.
						if (jarray.length() > 0) {
							UserInfo saveOpenUserInfo = new UserInfo();
							saveOpenUserInfo.uid = ShowProfileNewActivity.this.profileUid;
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject data = jarray.optJSONObject(i);
								int getType = CommonUtils.toInt(data.optString("type"));
								// Types outside 1 to 5 are skipped; type 4 passes this range check
								// but has no case, so it only triggers updatePlatformIcon(4),
								// which does nothing.
								if (getType >= 1 && getType <= 5) {
									ArrayList<String> tempArray = new ArrayList<String>();
									String access_token = data.optString("token");
									String expires_time = data.optString("expires_in");
									String openid = data.optString("openid");
									// expires_in holds an absolute expiry time in seconds. Worked
									// example: 1003600 with a current time of 1000000 leaves 3600
									// seconds, so the account counts as bound; a text that is not
									// a number ends the whole update through the catch below.
									long expiresTime = Long.valueOf(expires_time);
									long currTime = System.currentTimeMillis() / 1000L;
									long expiresIn = expiresTime - currTime;
									switch (getType) {
									case 1:
										if (expiresIn > 0L) {
											saveOpenUserInfo.qqToken = access_token;
											saveOpenUserInfo.qqOpenid = openid;
											saveOpenUserInfo.qqExpiresIn = String.valueOf(expiresIn);
											saveOpenUserInfo.qqExpiresTime = expires_time;
											// Type 1 fills both the qq and the qzone fields with
											// the same token data.
											saveOpenUserInfo.qzoneToken = access_token;
											saveOpenUserInfo.qzoneOpenid = openid;
											saveOpenUserInfo.qzoneExpiresIn = String.valueOf(expiresIn);
											saveOpenUserInfo.qzoneExpiresTime = expires_time;
											tempArray.clear();
											tempArray.add(openid);
											tempArray.add(access_token);
											// Slot type gets [openid, token], the order openWeibo
											// reads with get(0) and get(1).
											ShowProfileNewActivity.this.boundAccounts.set(getType, tempArray);
										}
										break;
									case 2:
										if (expiresIn > 0L) {
											saveOpenUserInfo.sinaToken = access_token;
											saveOpenUserInfo.sinaOpenid = openid;
											saveOpenUserInfo.sinaExpiresIn = String.valueOf(expiresIn);
											saveOpenUserInfo.sinaExpiresTime = expires_time;
											tempArray.clear();
											tempArray.add(openid);
											tempArray.add(access_token);
											ShowProfileNewActivity.this.boundAccounts.set(getType, tempArray);
										}
										break;
									case 3:
										if (expiresIn > 0L) {
											saveOpenUserInfo.renrenToken = access_token;
											saveOpenUserInfo.renrenOpenid = openid;
											saveOpenUserInfo.renrenExpiresIn = String.valueOf(expiresIn);
											saveOpenUserInfo.renrenExpiresTime = expires_time;
											tempArray.clear();
											tempArray.add(openid);
											tempArray.add(access_token);
											ShowProfileNewActivity.this.boundAccounts.set(getType, tempArray);
										}
										break;
									case 5:
										if (expiresIn > 0L) {
											saveOpenUserInfo.tencentWeiboToken = access_token;
											saveOpenUserInfo.tencentWeiboOpenid = openid;
											saveOpenUserInfo.tencentWeiboExpiresIn = String.valueOf(expiresIn);
											saveOpenUserInfo.tencentWeiboExpiresTime = expires_time;
											tempArray.clear();
											tempArray.add(openid);
											tempArray.add(access_token);
											ShowProfileNewActivity.this.boundAccounts.set(getType, tempArray);
										}
										break;
									default:
										break;
									}
									ShowProfileNewActivity.this.updatePlatformIcon(getType);
								}
							}
							// Saved under profileUid, the uid of the viewed user.
							ShowProfileNewActivity.this.oum.saveUser(saveOpenUserInfo);
						}
					}
					// Sina and renren icons are refreshed even when the reply failed or had no
					// entries; the tencent icon is left as it was.
					ShowProfileNewActivity.this.updatePlatformIcon(2);
					ShowProfileNewActivity.this.updatePlatformIcon(3);
					break;
				} catch (Exception e1) {
					break;
				}
			// Bind reply. A data value of true sends bindPlatform to mainHandler, which sets the
			// bound icon and opens the platform; otherwise, or on a parse error, the stored login
			// for bindPlatform is cleared and an error toast is shown.
			case 209:
				try {
					JSONObject jsonData = new JSONObject(msg.obj.toString());
					// optBoolean gives false when data is missing, which takes the error path.
					if (jsonData.optBoolean("data")) {
						ShowProfileNewActivity.this.mainHandler.sendEmptyMessage(ShowProfileNewActivity.this.bindPlatform);
						break;
					}
					// Clearing the stored login lets a later tap start authorisation again.
					AppUtils.clearPlatformUserInfo(ShowProfileNewActivity.this.context, ShowProfileNewActivity.this.bindPlatform);
					AppUtils.showToast(ShowProfileNewActivity.this.context,
							ShowProfileNewActivity.this.getResources().getString(R.string.open_bind_error));
					break;
				} catch (Exception e1) {
					AppUtils.clearPlatformUserInfo(ShowProfileNewActivity.this.context, ShowProfileNewActivity.this.bindPlatform);
					AppUtils.showToast(ShowProfileNewActivity.this.context,
							ShowProfileNewActivity.this.getResources().getString(R.string.bind_error));
					break;
				}
			// Invite reply. data "-1" and "-2" are failures with their own toasts. Any other reply
			// greys out the invite button, refreshes user info and records the invite as an
			// outgoing chat message with its contact entry, unless a message with that id is
			// already stored.
			case 210:
				try {
					String inviteResult = msg.obj.toString();
					JSONObject jsonObject = new JSONObject(inviteResult);
					String returnDataString = jsonObject.optString("data");
					// data can be a string code or an object; optString makes both comparable as
					// text.
					if (returnDataString.equals("-1")) {
						AppUtils.showToast(ShowProfileNewActivity.this.context, "\u5df2\u9080\u8bf7\u8fc7\u4e86");
						break;
					}
					if (returnDataString.equals("-2")) {
						AppUtils.showToast(ShowProfileNewActivity.this.context, "\u5df2\u9080\u5931\u8d25");
						break;
					}
					AppUtils.showToast(ShowProfileNewActivity.this.context, "\u53d1\u9001\u9080\u8bf7\u6210\u529f");
					// The invite button stays disabled after a successful invite.
					ShowProfileNewActivity.this.visitButton.setTextColor(-1);
					ShowProfileNewActivity.this.visitButton.setBackgroundResource(R.drawable.radius_border_category_color_srttingpress);
					ShowProfileNewActivity.this.visitButton.setClickable(false);
					// Refetches user info so inviteUpload and the greyed-out buttons follow the
					// server.
					ShowProfileNewActivity.this.requestUserInfo();
					ChatDatabase cdb = ChatDatabase.getInstance(ShowProfileNewActivity.this.context,
							ShowProfileNewActivity.this.um.getCurrentUser().uid);
					JSONObject result = jsonObject.optJSONObject("data");
					String contactUid = result.optString("touid");
					String iid = result.optString("iid");
					String content = "\u5f88\u671f\u5f85\u770b\u5230\u4f60\u66f4\u591a\u7684\u7167\u7247\uff0c\u5feb\u4e0a\u4f20\u7167\u7247\u5427";
					// The server time is in seconds, while chat items keep milliseconds as text,
					// so three zeros are appended: "1500" becomes "1500000".
					String sendTime = result.optString("time") + "000";
					// An existing message with the same id means this invite was already recorded,
					// so nothing is inserted twice.
					if (cdb.getChatItemByMsgId(CommonUtils.toInt(iid)) == null) {
						ChatItem ci = new ChatItem();
						ci.setContent(content);
						ci.setMsgType(2);
						ci.setTime(sendTime);
						ci.setContactUid(contactUid);
						ci.setMimeType("text/plain");
						ci.setStatus(0);
						ci.setMsgId(iid);
						ci.setDirection(1);
						cdb.insertChatItem(ci);
						ChatContactManager chatRepository = AppServices.getInstance(ShowProfileNewActivity.this.context)
								.getChatContactManager();
						chatRepository.updateLastMsg(contactUid, content, sendTime);
						// When opened from a chat, that chat screen gets an update broadcast, and
						// the contact list steps below are skipped.
						if ("1".equals(ShowProfileNewActivity.this.getIntent().getStringExtra("fromChat"))) {
							Bundle myBundle = new Bundle();
							myBundle.putBoolean("update", true);
							SocketUtils.sendBroadcast(ShowProfileNewActivity.this.context,
									"com.belvinix.activity.message.chatmain", myBundle);
							break;
						}
						ChatContactManager ccr = AppServices.getInstance(ShowProfileNewActivity.this.context)
								.getChatContactManager();
						// A missing contact is created with this profile's nick, avatar and sex;
						// an existing one only gets the newer avatar URL when there is one.
						if (ccr.getChatContact(contactUid) == null) {
							ChatListItem cli = new ChatListItem();
							cli.uid = contactUid;
							cli.nick = ShowProfileNewActivity.this.nick;
							cli.avatar = ShowProfileNewActivity.this.avatarUrl;
							cli.unreadCount = 0;
							cli.lastMsg = content;
							// Contact sex is stored as 0 when the sex text matches the tested
							// constant, and 1 otherwise, including when it is null.
							cli.sex = ShowProfileNewActivity.this.sex != null
									&& ShowProfileNewActivity.this.sex.equals("\u5973") ? 0 : 1;
							ChatContact addedContact = (ChatContact) ccr.openChatContact(cli, ci.getTime());
						} else if (!CommonUtils.isEmpty(ShowProfileNewActivity.this.avatarUrl)) {
							ccr.updateAvatar(contactUid, ShowProfileNewActivity.this.avatarUrl);
						}
						// Action 1 on the newchat broadcast runs after the contact has been
						// created or updated.
						Bundle myBundle = new Bundle();
						myBundle.putInt("action", 1);
						SocketUtils.sendBroadcast(ShowProfileNewActivity.this.context,
								"com.belvinix.activity.MessageBox.newchat", myBundle);
					}
					break;
				} catch (Exception e1) {
					break;
				}
			// Blacklist reply; only retcode "1" updates inBlacklist, and any other reply keeps the
			// earlier value.
			case 211:
				try {
					JSONObject jsonData = new JSONObject(msg.obj.toString());
					String retcode = jsonData.optString("retcode");
					if (retcode.equals("1")) {
						// optBoolean gives false when data is missing, which allows messaging.
						ShowProfileNewActivity.this.inBlacklist = jsonData.optBoolean("data");
					}
					break;
				} catch (JSONException e1) {
					e1.printStackTrace();
					break;
				}
			// Question delete reply. On success the item at the captured pos is removed and the
			// list redrawn; dialog 2 is closed in every case.
			case 400:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// Both a success retcode and a true data value are needed before the item is
					// removed.
					if ("1".equals(jsonObject.optString("retcode")) && jsonObject.optBoolean("data")) {
						Bundle bundle = msg.getData();
						ShowProfileNewActivity.this.listItems.remove(bundle.getInt("pos"));
						ShowProfileNewActivity.this.commentAdapter.notifyDataSetChanged();
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u5220\u9664\u95ee\u9898\u6210\u529f!");
					} else {
						AppUtils.showToast(ShowProfileNewActivity.this.context,
								"\u5220\u9664\u95ee\u9898\u5931\u8d25!");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				ShowProfileNewActivity.this.dismissMyDialog(2);
				break;
			// Authorisation failures posted from the platform listeners in openPlatform, one code
			// per platform id (10000 plus the id).
			case 10002:
				AppUtils.showToast(ShowProfileNewActivity.this.context,
						"\u65b0\u6d6a\u5fae\u535a\u6388\u6743\u5931\u8d25");
				break;
			case 10003:
				AppUtils.showToast(ShowProfileNewActivity.this.context, "\u4eba\u4eba\u7f51\u6388\u6743\u5931\u8d25");
				break;
			case 10005:
				AppUtils.showToast(ShowProfileNewActivity.this.context,
						"\u817e\u8baf\u5fae\u535a\u6388\u6743\u5931\u8d25");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Caches one album grid cell's views; photo is set only when the cell is created.
	 */
	static class AlbumViewHolder {
		public PhotoItem photo;
		public ImageView image;
		public Button zanButton;
		public Button commentButton;
		public RelativeLayout belowLayout;
	}

	/**
	 * One album photo from the photo list JSON: the 270 size goes to small tiles, the 600 size to
	 * the large header images, and the counts are kept as received text.
	 */
	class PhotoItem {
		String pid;
		String pic270;
		String pic600;
		String likeSum;
		String commentSum;
		boolean isLike;

		public PhotoItem(String pid, String pic270, String pic600, String like_sum, String comment_sum, boolean is_like) {
			this.pid = pid;
			this.pic270 = pic270;
			this.pic600 = pic600;
			likeSum = like_sum;
			commentSum = comment_sum;
			isLike = is_like;
		}
	}

	/**
	 * Shows only albumRestPhotos, the photos after the first four in the header; fillAlbum calls
	 * notifyDataSetChanged whenever that list changes.
	 */
	class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// ColumnAdapter groups these items three per row.
			return ShowProfileNewActivity.this.albumRestPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return ShowProfileNewActivity.this.albumRestPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoItem pb = ShowProfileNewActivity.this.albumRestPhotos.get(position);
			AlbumViewHolder holder;
			if (convertView == null) {
				convertView = ShowProfileNewActivity.this.albumInflater.inflate(R.layout.profile_new_ablum_item, null);
				holder = new AlbumViewHolder();
				holder.belowLayout = (RelativeLayout) convertView.findViewById(R.id.profile_newalbum_photo_below);
				holder.image = (ImageView) convertView.findViewById(R.id.profile_newalbum_photo);
				holder.zanButton = (Button) convertView.findViewById(R.id.profile_newalbum_photo_zan);
				holder.commentButton = (Button) convertView.findViewById(R.id.profile_newalbum_photo_pinglun);
				holder.photo = pb;
				convertView.setTag(holder);
			} else {
				holder = (AlbumViewHolder) convertView.getTag();
			}
			if (ShowProfileNewActivity.this.isSelf) {
				holder.belowLayout.setVisibility(0);
			} else {
				holder.belowLayout.setVisibility(8);
			}
			holder.commentButton.setText(pb.commentSum);
			holder.zanButton.setText(pb.likeSum);
			// Each cell is a third of JD_SCREEN_WIDTH minus 30, square, with 10 px top and left
			// margins; e.g. 720 gives 230 by 230.
			int item_width = (ShowProfileNewActivity.this.JD_SCREEN_WIDTH - 30) / 3;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(item_width, item_width);
			params.setMargins(10, 10, 0, 0);
			convertView.findViewById(R.id.album_frame).setLayoutParams(params);
			// The PhotoItem tag lets onClick find the photo's index in albumPhotos for the album
			// screen.
			holder.image.setTag(pb);
			holder.image.setOnClickListener(ShowProfileNewActivity.this);
			ShowProfileNewActivity.this.imageLoader.load(pb.pic270, ImageLoader.forImage(holder.image));
			Log.d("getViewpb", holder.photo.pid + " , pb.pid" + pb.pid);
			return convertView;
		}
	}

	/**
	 * Serves the views in pages; the page list is fixed in onCreate, so getCount never changes.
	 */
	private class ProfilePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return ShowProfileNewActivity.this.pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page's key object is its View, as instantiateItem returns it.
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the kept view back to the container on every instantiation, then runs its
			// initialiser again, so each initialiser must stay safe to repeat.
			container.addView(ShowProfileNewActivity.this.pages.get(position));
			Log.d("th_debug_profile", "instantiateItem position = " + position);
			// each page sets up its views the first time it is created
			if (ShowProfileNewActivity.this.isSelf) {
				if (position == 0) {
					ShowProfileNewActivity.this.initPersonView();
				} else {
					ShowProfileNewActivity.this.initQuestionList();
				}
			} else if (position == 0) {
				ShowProfileNewActivity.this.initQuestionList();
			} else if (position == 1) {
				ShowProfileNewActivity.this.initAlbumView();
			} else if (position == 2) {
				ShowProfileNewActivity.this.initPersonView();
			}
			// Returning the View itself is what makes isViewFromObject's identity check work.
			return ShowProfileNewActivity.this.pages.get(position);
		}

		/**
		 * Only detaches the view; pages still holds it for the next instantiateItem.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
