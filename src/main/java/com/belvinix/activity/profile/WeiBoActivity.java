/*
 * Shows one person's profile from Sina Weibo, Renren or Tencent Weibo (openType 2, 3 or 5), with a
 * header, a horizontal photo strip and a pull-to-refresh list of posts. onCreate loads the chosen
 * platform's token store and then sends three custom-protocol requests: user info, photos and
 * timeline. onComplete and onError only pack each result into a Message for dataHandler, which
 * parses it by action code, appends to weiboList or photoList, advances the paging fields and
 * updates views. The list stays hidden until onDataLoaded has counted enough responses.
 */
package com.belvinix.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.AppServices;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.JsonConverter;
import com.belvinix.widget.RoundAngleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the header back button and as the PlatformActionListener set on
 * whichever platform onCreate selects.
 */
public class WeiBoActivity extends BaseActivity implements OnClickListener,
		PlatformActionListener {
	/**
	 * Obtained from AppServices in onCreate; it loads the avatar and every thumbnail into its
	 * ImageView.
	 */
	private ImageLoader imageLoader = null;
	private ImageButton headerLeftButton;
	private ImageView avatarView, genderView;
	private TextView nameView, locationView;
	private Context appContext;
	/**
	 * onCreate fetches all three platforms, but only the one matching openType gets a token, a
	 * user id and this listener.
	 */
	private Platform sinaPlatform, renrenPlatform, tencentPlatform;
	private LayoutInflater inflater;
	private PullToRefreshListView pullListView;
	private PullToRefreshHorizontalScrollView photoScrollView;
	private LinearLayout photoLayout;
	private ListView weiboListView;
	/**
	 * The list's header row. It holds the name, gender, location and avatar views that
	 * initHeaderViews looks up.
	 */
	private View headView;
	private WeiboAdapter adapter;
	
	/**
	 * Backs WeiboAdapter. The three timeline parsers only append to it, so each pull-to-refresh
	 * adds the next page below the rows already shown.
	 */
	private final List<WeiboInfo> weiboList = new ArrayList<WeiBoActivity.WeiboInfo>();
	/**
	 * Gathers photo entries from every Sina, Renren and QQ album page. The first Renren album page
	 * builds the strip from it.
	 */
	private final JSONArray photoList = new JSONArray();

	/**
	 * Comes from the access_token extra, or from the stored user record when that extra or the
	 * openid is missing.
	 */
	private String accessToken;
	/**
	 * 1-based page number for the Sina and Renren timelines. It moves forward only after a page
	 * that returned at least one item.
	 */
	private int weiboPage = 1;
	/**
	 * Moves forward only when a Sina or Renren photo page returns exactly 10 items, the count that
	 * was requested.
	 */
	private int photoPage = 1;
	private final int pageSize = 10;
	/**
	 * Remaining token lifetime in seconds. The 1800 default is kept only when the intent supplies
	 * both openid and access_token.
	 */
	private long tokenExpiresIn = 1800;
    /**
     * Taken from the id of the last QQ album item and sent as lastid with both QQ requests.
     */
    private int lastId = 0;
    /**
     * pubtime of the last QQ album item. It is sent as pagetime so the next album request carries
     * on from there.
     */
    private long lastPubTime = 0;
    /**
     * timestamp of the last QQ timeline item. It is sent as pagetime on the next timeline request,
     * and is 0 on the first one.
     */
    private long lastTimestamp = 0;
    /**
     * Number of responses that onDataLoaded has counted. It is compared with 2 or 3 to decide when
     * the list becomes visible.
     */
    private int loadedCount = 0;
    
	protected final short renrenFeedAction = 0x12C; // 人人新鲜事 300
	protected final short renrenAlbumAction = 0x12D; // 人人相册 301
	protected final short renrenUserAction = 0x12E; // 人人用户信息 302
	protected final short sinaTimelineAction = 0xC8; // 新浪微博信息 200
	protected final short sinaPhotosAction = 0xC9; // 新浪照片 201
	protected final short sinaUserAction = 0xCA; // 新浪用户信息 202
    protected final short qqTimelineAction = 0x1F4; // 腾讯微博信息 500
    protected final short qqAlbumAction = 0x1F5; // 腾讯照片 501
    protected final short qqUserAction = 0x1F6; // 腾讯用户信息 502
	private String userOpenId; // 用户在第三方平台的ID
	/**
	 * 2 = Sina, 3 = Renren, 5 = Tencent, matching the titles set in onCreate. Any other value
	 * finishes the activity.
	 */
	private int openType;
	/**
	 * Set once a Sina or Renren photo page comes back short. After that, requests for those two
	 * platforms only stop the strip's spinner.
	 */
	private boolean noMorePhotos = false;
	/**
	 * Tells onEmptyPage whether an empty page is the first load or a later one.
	 */
	private boolean hasLoadedOnce = false;
	/**
	 * Required extra. onCreate finishes the activity when it is null or empty.
	 */
	private String uid = null;
	/**
	 * Filled by the Sina and Renren user-info parsers and passed to the photo viewer as uname.
	 */
	private String userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_weibo);
		// Opens dialog 0. The data handlers close it with dismissMyDialog(0) once user info or a
		// timeline page has been handled.
		showDialog(0);
		this.imageLoader = AppServices.getInstance(this.getApplicationContext()).getImageLoader();
		appContext = this;
		// The SDK must be initialised before getPlatform is called below.
		ShareSDK.initSDK(appContext);
		sinaPlatform = ShareSDK.getPlatform(appContext, SinaWeibo.NAME);
		renrenPlatform = ShareSDK.getPlatform(appContext, Renren.NAME);
		tencentPlatform = ShareSDK.getPlatform(appContext, TencentWeibo.NAME);
		Intent intent = getIntent();
		// Each extra is read only when hasExtra confirms it exists, so bundle is not null at those
		// reads.
		Bundle bundle = intent.getExtras();
		if (intent.hasExtra("uid")) {
			uid = bundle.getString("uid");
		}
		if (intent.hasExtra("openType")) {
			openType = bundle.getInt("openType");
		}
		if (intent.hasExtra("openid")) {
			userOpenId = bundle.getString("openid");
		}
		if (intent.hasExtra("access_token")) {
			accessToken = bundle.getString("access_token");
		}
		// finish() only schedules the close. The rest of onCreate still runs with the current
		// field values.
		if (uid == null || CommonUtils.isEmpty(uid)) {
			finish();
		}
		// Seconds since the epoch. Stored expiry times are absolute seconds, so the remaining
		// lifetime is stored minus now: a stored 5000 with now at 3200 gives 1800.
		long currTm = System.currentTimeMillis() / 1000;
		switch (openType) {
		case 2:
			// If either the openid or the token is missing from the intent, all three values are
			// replaced with those stored for uid.
			if (CommonUtils.isEmpty(userOpenId) || CommonUtils.isEmpty(accessToken)) {
				accessToken = oum.getUser(uid).sinaToken;
				userOpenId = oum.getUser(uid).sinaOpenid;
				tokenExpiresIn = Long.valueOf(oum.getUser(uid).sinaExpiresTime)
						- currTm;
			}
			// The platform's database is given the expiry, token and user id before any request is
			// sent on it.
			sinaPlatform.getDb().putExpiresIn(tokenExpiresIn);
			sinaPlatform.getDb().putToken(accessToken);
			sinaPlatform.getDb().putUserId(userOpenId);
			// Registering this listener routes the platform's results to onComplete and onError.
			sinaPlatform.setPlatformActionListener(this);
			break;
		case 3:
			if (CommonUtils.isEmpty(userOpenId) || CommonUtils.isEmpty(accessToken)) {
				accessToken = oum.getUser(uid).renrenToken;
				userOpenId = oum.getUser(uid).renrenOpenid;
				tokenExpiresIn = Long.valueOf(oum.getUser(uid).renrenExpiresTime)
						- currTm;
			}
			renrenPlatform.getDb().putExpiresIn(tokenExpiresIn);
			renrenPlatform.getDb().putToken(accessToken);
			renrenPlatform.getDb().putUserId(userOpenId);
			renrenPlatform.setPlatformActionListener(this);
			break;
		case 5:
			if (CommonUtils.isEmpty(userOpenId) || CommonUtils.isEmpty(accessToken)) {
				accessToken = oum.getUser(uid).tencentWeiboToken;
				userOpenId = oum.getUser(uid).tencentWeiboOpenid;
				tokenExpiresIn = Long.valueOf(oum.getUser(uid).tencentWeiboExpiresTime)
						- currTm;
			}
			tencentPlatform.getDb().putExpiresIn(tokenExpiresIn);
			tencentPlatform.getDb().putToken(accessToken);
			tencentPlatform.getDb().putUserId(userOpenId);
			tencentPlatform.setPlatformActionListener(this);
			break;
		default:
			finish();
		}
		// The header button and the back key both end in goBack.
		headerLeftButton = (ImageButton) findViewById(R.id.header_btn_left);
		headerLeftButton.setVisibility(View.VISIBLE);
		headerLeftButton.setOnClickListener(this);
		TextView textVeiw=(TextView)findViewById(R.id.header_text_center);
		if(openType==3){
			textVeiw.setText("人人新鲜事");
		}else if(openType==2){
			textVeiw.setText("新浪微博");
		}else if(openType==5){
			textVeiw.setText("腾讯微博");
		}
		// initListView must come first: it inflates headView, which initHeaderViews reads, and it
		// creates pullListView and adapter, which the response handlers use.
		initListView();
		initHeaderViews();
		loadPhotos();
		loadTimeline();
	}

	private void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.profile_weibo_listview);
		adapter = new WeiboAdapter();
		// 下拉刷新
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadTimeline();
			}

		});

		inflater = LayoutInflater.from(this);
		// Renren and Tencent use weibo_headview. Sina swaps in weibo_person_info, which must
		// contain the same view ids for initHeaderViews.
		headView = inflater.inflate(R.layout.weibo_headview, null);
		if (openType == 2) {
			headView = inflater.inflate(R.layout.weibo_person_info, null);
		}
		weiboListView = pullListView.getRefreshableView();
		// The list stays invisible until onDataLoaded reaches its threshold, or until onError
		// shows it.
		weiboListView.setVisibility(View.INVISIBLE);
		// Lets child views such as the photo thumbnails take focus and clicks ahead of the list
		// itself.
		weiboListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		// The header is added before setAdapter, which older Android versions require.
		weiboListView.addHeaderView(headView);
		weiboListView.setAdapter(adapter);
	}

	/**
	 * Requests the next Sina photo page, unless an earlier short page has marked the end.
	 */
	public void requestSinaPhotos() {
		if(noMorePhotos == false){
			String url = "https://api.weibo.com/2/place/users/photos.json";
			String method = "GET";
			short customerAction = sinaPhotosAction;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("uid", userOpenId);
			// 10 here matches the length check in the sinaPhotosAction handler that decides
			// whether more pages remain.
			values.put("count", 10);
			values.put("page", photoPage);
	
			sinaPlatform.customerProtocol(url, method, customerAction, values, null);
		}else{
			// photoScrollView exists by now, because only the photo handler sets noMorePhotos, and
			// it either builds the strip or runs after it.
			photoScrollView.onRefreshComplete();
		}
	}

	/** 请求人人相册 */
	private void requestRenrenAlbums() {
		if(noMorePhotos == false){
			String url = "https://api.renren.com/v2/album/list";
			String method = "GET";
			short customerAction = renrenAlbumAction;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("ownerId", userOpenId);
			// The handler compares the album count with this 10 to decide on photoPage or
			// noMorePhotos.
			values.put("pageSize", 10);
			values.put("pageNumber", photoPage);
			renrenPlatform.customerProtocol(url, method, customerAction, values, null);
		}else{
			photoScrollView.onRefreshComplete();
		}
	}

	/** 请求腾讯相册 */
	private void requestQqAlbums() {
		// Has no end-of-data check. Paging relies on pageflag 1 with the pagetime and lastid of
		// the last item, both 0 on the first call.
		String url = "https://open.t.qq.com/api/statuses/get_micro_album";
		String method = "GET";
		short customerAction = qqAlbumAction;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("format", "json");
		values.put("reqnum", 10);
		values.put("fopenid", userOpenId);
		values.put("pageflag", 1);
		values.put("pagetime", lastPubTime);
		values.put("lastid", lastId);
		tencentPlatform.customerProtocol(url, method, customerAction, values, null);
	}
	
	/**
	 * 照片
	 */
	private void loadPhotos() {
		// Only an exact empty string short-circuits to the network toast. A null openid falls
		// through to the platform request.
		if ("".equals(userOpenId)) {
			uiHandler.sendEmptyMessage(0);
		} else {
			if (openType == 2) {
				requestSinaPhotos();
			} else if (openType == 3) {
				requestRenrenAlbums();
			} else if (openType == 5) {
				requestQqAlbums();
			}
		}
	}

	/** 请求人人新鲜事 */
	private void requestRenrenFeed() {
		// Only status updates and single-photo posts are requested. weiboPage selects the page.
		String url = "https://api.renren.com/v2/feed/list";
		String method = "GET";
		short customerAction = renrenFeedAction;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("feedType", "UPDATE_STATUS,PUBLISH_ONE_PHOTO");
		// userOpenId must be numeric here, or Long.valueOf throws NumberFormatException.
		values.put("userId", Long.valueOf(userOpenId));
		values.put("pageSize", 20);
		values.put("pageNumber", weiboPage);
		renrenPlatform.customerProtocol(url, method, customerAction, values, null);
	}

    /**
     * Asks for 20 timeline posts, using lastTimestamp and lastId as the paging cursor.
     */
    private void requestQqTimeline() {
        String url = "https://open.t.qq.com/api/statuses/user_timeline";
        String method = "GET";
        short customerAction = qqTimelineAction;
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("format", "json");
        values.put("pageflag", 1);
        values.put("pagetime", lastTimestamp);
        values.put("reqnum", 20);
        values.put("fopenid", userOpenId);
        values.put("lastid", lastId);
        values.put("type", 0);
        values.put("contenttype", 0);
        tencentPlatform.customerProtocol(url, method, customerAction, values, null);
    }
	
	
	/**
	 * Requests 20 posts on page weiboPage. The handler increments weiboPage after a non-empty
	 * reply.
	 */
	public void requestSinaTimeline() {
		String url = "https://api.weibo.com/2/statuses/user_timeline.json";
		String method = "GET";
		short customerAction = sinaTimelineAction;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("uid", userOpenId);
		values.put("count", 20);
		values.put("page", weiboPage);
		sinaPlatform.customerProtocol(url, method, customerAction, values, null);
	}

	/**
	 * Picks the timeline request by openType. Both onCreate and the list's pull listener call it.
	 */
	private void loadTimeline() {
		if ("".equals(userOpenId)) {
			uiHandler.sendEmptyMessage(0);
		} else {
			if (openType == 2) {
				requestSinaTimeline();
			} else if (openType == 3) {
				requestRenrenFeed();
			} else if (openType == 5) {
				requestQqTimeline();
			}
		}
	}

	/**
	 * Needs headView from initListView. It binds the header views and then starts the user-info
	 * request.
	 */
	private void initHeaderViews() {
		nameView = (TextView) headView.findViewById(R.id.profile_weibo_blogname);
		genderView = (ImageView) headView.findViewById(R.id.profile_person_gender);
		locationView = (TextView) headView.findViewById(R.id.profile_person_location);
		avatarView = (ImageView) headView.findViewById(R.id.profile_weibo_avatar);
		loadUserInfo();
	}

	/** 请求新浪信息 */
	private void requestSinaUser() {
		String url = "https://api.weibo.com/2/users/show.json";
		String method = "GET";
		short customerAction = sinaUserAction;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("uid", userOpenId);
		sinaPlatform.customerProtocol(url, method, customerAction, values, null);
	}

  	/** 请求人人用户信息 */
	private void requestRenrenUser() {
		String url = "https://api.renren.com/v2/user/get";
		String method = "GET";
		short customerAction = renrenUserAction;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("userId", userOpenId);
		renrenPlatform.customerProtocol(url, method, customerAction, values, null);
	}
	
    /** 请求腾讯用户信息 */
    private void requestQqUser() {
        String url = "https://open.t.qq.com/api/user/info";
        String method = "GET";
        short customerAction = qqUserAction;
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("format", "json");
        tencentPlatform.customerProtocol(url, method, customerAction, values, null);
    }

	/**
	 * Follows the same empty-openid rule and openType dispatch as loadPhotos and loadTimeline.
	 */
	private void loadUserInfo() {
		if ("".equals(userOpenId)) {
			uiHandler.sendEmptyMessage(0);
		} else {
			if (openType == 2) {
				requestSinaUser();
			} else if (openType == 3) {
				requestRenrenUser();
			} else if (openType == 5) {
				requestQqUser();
			}
		}
	}

	/**
	 * Appends one 110-pixel rounded thumbnail to linearLayout for each entry's thumbnail_pic. If
	 * an exception occurs, it is swallowed, and the views added before it stay in place.
	 */
	private void addPhotoViews(LinearLayout linearLayout, JSONArray imgArray) {
		try {
			ImageView mImageView = null;
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			itemParam.width = 110;
			itemParam.height = 110;
			if (imgArray != null) {

				for (int i = 0; i < imgArray.length(); i++) {
					mImageView = new RoundAngleImageView(this);
					// The placeholder stays visible whenever the entry has no thumbnail URL or the
					// loader has not filled the view yet.
					mImageView.setImageResource(R.drawable.img22);
					String imgSmall = imgArray.getJSONObject(i).optString(
							"thumbnail_pic");
					// Final copies are needed so the click listener can capture them.
					final String smallTemp = imgSmall;
					final String largeTemp = imgArray.getJSONObject(i)
							.optString("large_pic");
					if (imgSmall != null && imgSmall.length() > 0) {
						// Tencent image URLs are sized by a path suffix: /160 for the thumbnail
						// here, /460 for the viewer.
						if (openType == 5) {// 腾讯微博
							imgSmall += "/160";
						}
						imageLoader.displayImage(imgSmall, mImageView);
					}
					// Position within this imgArray. It is sent as index, and it lines up with
					// allPhotoData because both follow the array's order.
					final int currIndex = i;
					mImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String imgLarge = smallTemp;
							if (openType == 5) {// 腾讯微博
								imgLarge += "/460";
							} else if (openType == 3 && largeTemp != null
									&& !"".equals(largeTemp)) {
								imgLarge = largeTemp;
							}
							if (imgArray.length() > 0) {
								try {
									ArrayList<String> allPhotoData = new ArrayList<String>();
									// Collects every entry's URL in order. Tapping the second of
									// three QQ photos opens the viewer at index 1 with three URLs,
									// each ending in /460.
									for (int j = 0; j < imgArray.length(); j++) {
										String thumbnail_pic = imgArray
												.getJSONObject(j).optString(
														"thumbnail_pic");
										if (openType == 5) {// 腾讯微博
											thumbnail_pic += "/460";
										}
										allPhotoData.add(thumbnail_pic);
									}
									Intent intent = new Intent(
											WeiBoActivity.this,
											ShowPhotosGlobalActivity.class);
									intent.putStringArrayListExtra("data",
											allPhotoData);
									intent.putExtra("index", currIndex);
									// isSelf is sent as the string "true", not as a boolean extra.
									intent.putExtra("isSelf", "true");
									intent.putExtra("uid", userOpenId);
									intent.putExtra("uname", userName);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					// Right padding from global_px8dp spaces the thumbnails apart. The same
					// itemParam object is reused for every view.
					mImageView.setPadding(0, 0, this.getResources()
							.getDimensionPixelSize(R.dimen.global_px8dp), 0);
					linearLayout.addView(mImageView, itemParam);
				}

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the first photo page that creates the strip. Once photoLayout is set, later pages
	 * append to it directly, and a pull on the strip calls loadPhotos for the next page.
	 */
	private void initPhotoScroll(JSONArray imgArray) {
		photoScrollView = (PullToRefreshHorizontalScrollView) findViewById(R.id.profile_weibo_horizontalscrollview);
		photoLayout = (LinearLayout) findViewById(R.id.profile_weibo_photo_scrollview);
		addPhotoViews(photoLayout, imgArray);
		photoScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HorizontalScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<HorizontalScrollView> refreshView) {
						loadPhotos();
					}
				});
    }

	/**
	 * Builds a separate thumbnail strip for a post's own images or its quoted images.
	 */
	private View buildPhotoView(JSONArray imgArray) {
		View view = inflater
				.inflate(R.layout.weibo_person_comment_photos, null);
		LinearLayout scrollLayout = (LinearLayout) view
				.findViewById(R.id.profile_weibo_photo_scrollview);
		addPhotoViews(scrollLayout, imgArray);
		return view;
	}

	/**
	 * Fills one row. Every timeline parser assigns retweetedStatus, which this method dereferences
	 * without a check.
	 */
	private View buildWeiboView(WeiboInfo weiboInfo) {
		View view = inflater.inflate(R.layout.weibo_person_comment, null);
		TextView profile_weibo_signature = (TextView) view
				.findViewById(R.id.profile_weibo_signature);
		TextView profile_weibo_personsignature = (TextView) view
				.findViewById(R.id.profile_weibo_personsignature);
		TextView profile_weibo_time = (TextView) view
				.findViewById(R.id.profile_weibo_time);
		RelativeLayout relativeLayout = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout02);

		// For Renren this is the sender's name; the feed body goes to the quoted section below.
		profile_weibo_signature.setText(weiboInfo.text);
		if (weiboInfo.picUrls != null && weiboInfo.picUrls.length() > 0) {
			LinearLayout profile_weibo_signature_image = (LinearLayout) view
					.findViewById(R.id.profile_weibo_signature_image);
			profile_weibo_signature_image
					.addView(buildPhotoView(weiboInfo.picUrls));
			profile_weibo_signature_image.setVisibility(View.VISIBLE);
		}
		// The quoted block is shown when it has non-empty text, images, or both.
		if (weiboInfo.retweetedStatus.text != null
				&& !"".equals(weiboInfo.retweetedStatus.text)) {
			profile_weibo_personsignature
					.setText(weiboInfo.retweetedStatus.text);
			relativeLayout.setVisibility(View.VISIBLE);
			profile_weibo_personsignature.setVisibility(View.VISIBLE);
		}

		if (weiboInfo.retweetedStatus.picUrls != null
				&& weiboInfo.retweetedStatus.picUrls.length() > 0) {
			LinearLayout profile_weibo_personsignature_image = (LinearLayout) view
					.findViewById(R.id.profile_weibo_personsignature_image);
			profile_weibo_personsignature_image
					.addView(buildPhotoView(weiboInfo.retweetedStatus.picUrls));
			relativeLayout.setVisibility(View.VISIBLE);
			profile_weibo_personsignature_image.setVisibility(View.VISIBLE);
		}
		profile_weibo_time.setText(weiboInfo.time);
		return view;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * The back key and the header button both simply finish the activity.
	 */
	private void goBack() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			goBack();
			break;
		}
	}

	/**
	 * Shows weiboList. getView inflates a fresh row on every call and does not reuse convertView.
	 */
	class WeiboAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return weiboList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the WeiboInfo at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildWeiboView(weiboList.get(position));
		}
	};

    /**
     * Makes the list visible when the count is exactly 3, or exactly 2 for Sina. For Renren, the
     * user, feed and first album responses make 3. For Sina, the list appears after whichever two
     * counted responses arrive first.
     */
    private void onDataLoaded() {
        loadedCount++;
        if (loadedCount == 3 || (openType == 2 && loadedCount == 2)) {
            weiboListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty first load only stops the refresh spinner (code 1); an empty later page also shows
     * the end-of-list toast (code 3).
     */
    private void onEmptyPage() {
        if (hasLoadedOnce) {
            uiHandler.sendEmptyMessage(3);
        } else {
            uiHandler.sendEmptyMessage(1);
        }
        // This is set even after an empty first load, so a second empty pull shows the end-of-list
        // toast.
        hasLoadedOnce = true;
    }

	/**
	 * Cancellation posts nothing to dataHandler.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1) {
	}

  	/** 请求完成 */
	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// Turns the response map into a JSON string so it can travel in msg.obj to dataHandler.
		JsonConverter converter = new JsonConverter();
		String json = converter.toJson(res);
		// Keeps the low 16 bits of action as a short. All nine action codes fit, so 501 stays 501
		// and matches the handler's case.
		short customerAction = (short) (action & 0xFFFF);
		Message msg = dataHandler.obtainMessage();
		// arg1 1 marks success and arg2 carries the action code. onError uses arg1 2 instead.
		msg.arg1 = 1;
		msg.arg2 = customerAction;
		msg.obj = json;
		dataHandler.sendMessage(msg);

	}

	/** 处理返回的消息 */
	protected Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				String result = msg.obj.toString();
				switch (msg.arg2) {
				/* 新浪用户信息 */
				case sinaUserAction:
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							try {
								userName = jsonObject.optString("screen_name");
								nameView.setText(jsonObject
										.optString("screen_name"));
								String gender = jsonObject.optString("gender");
								// Only "m" selects per_1. Any other value, or a missing gender,
								// selects per_5.
								if ("m".equals(gender)) {
									genderView
											.setBackgroundResource(R.drawable.per_1);
								} else {
									genderView
											.setBackgroundResource(R.drawable.per_5);
								}
								locationView.setText(jsonObject
										.optString("location"));
								String avatarString = jsonObject
										.optString("avatar_large");
								if (!"".equals(avatarString)) {
									imageLoader.displayImage(avatarString,
											avatarView);
								}
							} catch (Exception ex) {
							}
						} catch (JSONException ex) {
						}
					}
					// This runs even when parsing failed, so the response still counts toward
					// visibility and the dialog closes.
					onDataLoaded();
					dismissMyDialog(0);
					break;
				/* 新浪微博信息 */
				case sinaTimelineAction:
					// Collects this page's posts before anything is added to weiboList.
					ArrayList<WeiboInfo> temp_showData = new ArrayList<WeiboInfo>();
					// Counted for every response, even an empty or unparsable one.
					onDataLoaded();
					try {
						JSONObject jsonObject = new JSONObject(result);
						// getJSONArray throws when statuses is missing. The catch below then only
						// stops the list spinner.
						JSONArray array = jsonObject.getJSONArray("statuses");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject weiboJsonObject = array
										.getJSONObject(i);
								WeiboInfo weiboInfo = new WeiboInfo();
								// A missing attitudes_count, comments_count or reposts_count
								// throws. The whole page is then discarded, because temp_showData
								// has not been added yet.
								weiboInfo.attitudesCount = weiboJsonObject
										.getInt("attitudes_count");
								weiboInfo.commentsCount = weiboJsonObject
										.getInt("comments_count");
								String date_create = weiboJsonObject
										.optString("created_at");
								// created_at is parsed by Date(String) and reformatted as
								// yyyy-MM-dd HH:mm in the device's default time zone.
								Date date = new Date(date_create);// 英文
								SimpleDateFormat sdformat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								String dateStr = sdformat.format(date);
								weiboInfo.time = dateStr;
								weiboInfo.repostsCount = weiboJsonObject
										.getInt("reposts_count");
								weiboInfo.text = weiboJsonObject
										.optString("text");
								weiboInfo.picUrls = weiboJsonObject
										.optJSONArray("pic_urls");
								if (weiboJsonObject.has("bmiddle_pic")) {
									weiboInfo.middlePicUrl = weiboJsonObject
											.optString("bmiddle_pic");
								}
								if (weiboJsonObject.has("original_pic")) {
									weiboInfo.originalPicUrl = weiboJsonObject
											.optString("original_pic");
								}

								// A RetweetInfo is always attached, even an empty one, because
								// buildWeiboView reads its fields unconditionally.
								RetweetInfo retweetedStatus = new RetweetInfo();
								JSONObject jsonObject2 = weiboJsonObject
										.optJSONObject("retweeted_status");
								if (jsonObject2 != null) {
									retweetedStatus.createTime = jsonObject2
											.optString("created_at");
									retweetedStatus.text = jsonObject2
											.optString("text");
									retweetedStatus.picUrls = jsonObject2
											.optJSONArray("pic_urls");
								}
								weiboInfo.retweetedStatus = retweetedStatus;

								temp_showData.add(weiboInfo);
							}
							// Advanced only on a non-empty page. After page 1 returns 20 posts,
							// the next pull requests page 2.
							weiboPage++;
							weiboList.addAll(temp_showData);
							pullListView.onRefreshComplete();
							adapter.notifyDataSetChanged();
							dismissMyDialog(0);
							hasLoadedOnce = true;
						} else {
							onEmptyPage();
						}
					} catch (JSONException ex) {
						pullListView.onRefreshComplete();
					}
					break;
				/* 新浪照片 */
				case sinaPhotosAction:
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							JSONArray dataObject = jsonObject
									.optJSONArray("statuses");
							if (dataObject != null && dataObject.length() > 0) {
								JSONArray imgArray = new JSONArray();
								for (int i = 0; i < dataObject.length(); i++) {
									JSONObject object = dataObject
											.getJSONObject(i);
									JSONObject photoObject = new JSONObject();
									photoObject.put("thumbnail_pic",
											object.optString("thumbnail_pic"));
									photoObject.put("id",
											object.optString("id"));
									photoList.put(photoObject);
									imgArray.put(photoObject);
								}
								// 10 is the requested count. A page of 7 sets noMorePhotos, so
								// later pulls on the strip only stop its spinner.
								if (dataObject.length() == 10) {
									photoPage++;
								} else {
									noMorePhotos = true;
								}

								// A null photoLayout means this is the first page. initPhotoScroll
								// then builds the strip, and this response counts once toward
								// visibility.
								if (photoLayout != null) {
									addPhotoViews(photoLayout, imgArray);
									photoScrollView.onRefreshComplete();
								} else {
									initPhotoScroll(imgArray);
									onDataLoaded();
								}
							}
						} catch (Exception ex) {
						}
					}
					break;
				/* 人人照片 */
				case renrenAlbumAction:
					if (result != null) {
						try {
							JSONObject jsonData = new JSONObject(result);
							JSONArray jsonArray = new JSONArray(jsonData
									.optString("response"));
							int totalCount = 0;
							JSONArray imgArray = new JSONArray();
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject myData = new JSONObject(
											jsonArray.get(i).toString());
									String type = myData.optString("type");
									int photoCount = myData
											.optInt("photoCount");
									totalCount += photoCount;
									// Portrait albums and albums with no photos are skipped, but
									// their photoCount is still added to totalCount.
									if (!type.equals("PORTRAIT")
											&& photoCount > 0) {
										JSONArray coverData = new JSONArray(
												myData.optString("cover"));
										// The thumbnail comes from the second cover entry, at
										// index 1. A cover with fewer than two entries throws and
										// ends the parse of this page.
										JSONObject cover = new JSONObject(
												coverData.get(1).toString());
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("thumbnail_pic",
												cover.optString("url"));
										jsonObject.put("aid",
												myData.optString("id"));
										photoList.put(jsonObject);
										imgArray.put(jsonObject);
									}
								}
								// Counts every album returned, including skipped ones. Ten albums
								// with three portraits still advance photoPage.
								if (jsonArray.length() == 10) {
									photoPage++;
								} else {
									noMorePhotos = true;
								}
							}
							if (photoLayout != null) {
								addPhotoViews(photoLayout, imgArray);
								photoScrollView.onRefreshComplete();
							} else {
								// On the first page, photoList holds exactly this page's entries,
								// so passing it equals passing imgArray.
								initPhotoScroll(photoList);
								onDataLoaded();
							}
							// The photo strip is hidden only when this page's albums hold no photo
							// and no thumbnail has been collected.
							if (totalCount == 0 && photoList.length() == 0) {
								photoScrollView.setVisibility(View.GONE);
							}
						} catch (Exception ex) {
						}
					}
					// Runs even when parsing above failed, so the strip's refresh spinner, once
					// the strip exists, always stops.
					if (photoScrollView != null) {
						photoScrollView.onRefreshComplete();
					}
					break;
				/* 人人动态 */
				case renrenFeedAction:
					// Declared outside the try, so posts parsed before an exception are still
					// appended below.
					ArrayList<WeiboInfo> tempRrfeedData = new ArrayList<WeiboInfo>();
					try {
						JSONObject jsonData = new JSONObject(result);
						JSONArray allData = new JSONArray(jsonData
								.optString("response"));
						if (allData.length() > 0) {
							for (int i = 0; i < allData.length(); i++) {
								JSONObject currItem = new JSONObject(allData
										.get(i).toString());
								WeiboInfo weiboInfo = new WeiboInfo();
								weiboInfo.time = currItem.optString("time");
							    // A missing sourceUser throws and stops the loop. The main text of
							    // a Renren row is the sender's name.
							    JSONObject myInfo=currItem.getJSONObject("sourceUser");
							    weiboInfo.text=myInfo.optString("name");
								
								JSONArray photoArray = currItem
										.optJSONArray("attachment");
								String MsgType = currItem.optString("type"); // 新鲜事类型
								JSONArray imgArrayTemp = new JSONArray();
								if (photoArray != null) {
									for (int j = 0; j < photoArray.length(); j++) {
										JSONObject photoObject = photoArray
												.getJSONObject(j);
										String type = photoObject
												.optString("type");
										// Only PHOTO attachments are used: orginalUrl becomes the
										// thumbnail and rawImageUrl is stored as large_pic.
										if ("PHOTO".equals(type)) {
											String photoUrl = photoObject
													.optString("orginalUrl", "");
											String largeImgUrl = photoObject
													.optString("rawImageUrl",
															"");
											JSONObject imgObject = new JSONObject();
											imgObject.put("thumbnail_pic",
													photoUrl);
											imgObject
													.put("large_pic",
															largeImgUrl);
											imgArrayTemp.put(imgObject);
										}
									}
								}
								// The body defaults to message. For UPDATE_STATUS items that have
								// a resource, resource.content replaces it.
								String content = currItem.optString("message");
								if (currItem.has("resource")) {
									if(MsgType.equals("UPDATE_STATUS")){
										JSONObject resource = currItem
										.optJSONObject("resource");
							            content = resource.optString("content");
									}
								} 
								// The feed body and its photos go into the quoted section of the
								// row.
								RetweetInfo retweetedStatus = new RetweetInfo();
								retweetedStatus.text = content;
								retweetedStatus.picUrls = imgArrayTemp;
								weiboInfo.retweetedStatus = retweetedStatus;
								tempRrfeedData.add(weiboInfo);
							}
							weiboPage++;
						} else {
							// An empty first page shows nothing. An empty later page shows the
							// end-of-list toast.
							if (weiboPage > 1) {
								uiHandler.sendEmptyMessage(3);
							}
						}
					} catch (JSONException ex) {
					}
					// Runs for success, for an empty page and for a parse failure alike: it counts
					// the response, appends, stops the spinner and closes the dialog.
					onDataLoaded();
					weiboList.addAll(tempRrfeedData);
					pullListView.onRefreshComplete();
					adapter.notifyDataSetChanged();
					dismissMyDialog(0);
					break;
				/* 人人用户信息 */
				case renrenUserAction:
					if (result != null) {
						try {
							JSONObject jsonObj=new JSONObject(result);
							String response=jsonObj.optString("response");
							JSONObject myData=new JSONObject(response);
							userName = myData.optString("name");
							String screen_name=getString(R.string.string_Renrenname, myData.optString("name"));
							nameView.setText(screen_name);
							String baseInfo=myData.optString("basicInformation");
							JSONObject baseData=new JSONObject(baseInfo);
							String sex=baseData.optString("sex");
							if(sex.equals("MALE")){
								genderView.setBackgroundResource(R.drawable.per_1);
							}else{
								genderView.setBackgroundResource(R.drawable.per_5);
							}
							if(baseData.has("homeTown")){
								JSONObject homeInfo=new JSONObject(baseData.optString("homeTown"));
								locationView.setText(homeInfo.optString("province")+"   "+homeInfo.optString("city"));
							}
                        	//头像
                        	JSONArray avatarArray=new JSONArray(myData.optString("avatar"));
                        	// The avatar URL is taken from the second avatar entry. Fewer entries
                        	// throw, and the catch skips the avatar.
                        	JSONObject headData=avatarArray.getJSONObject(1);
							String avatarString = headData
									.optString("url");
							if (!"".equals(avatarString)) {
								imageLoader.displayImage(avatarString,
										avatarView);
							}
						} catch (Exception ex) {
						}
					}
					// This counts and closes the dialog whether or not the profile parsed.
					onDataLoaded();
					dismissMyDialog(0);
					break;
                // QQ posts carry their images as plain URL strings. Each one is wrapped in an
                // object with a thumbnail_pic key so addPhotoViews can read it.
                case qqTimelineAction:
                    if (result != null) {
                        try {
                            ArrayList<WeiboInfo> tempQweiboShowData = new ArrayList<WeiboInfo>();
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                            // Counted only after the root JSON parses, so an unparseable reply
                            // does not advance the visibility count.
                            onDataLoaded();
                            if (dataJsonObject == null) {
                                onEmptyPage();
                                break;
                            }

                            // A missing info array throws at the loop condition, and the outer
                            // catch ends handling with nothing appended.
                            JSONArray infoArray = dataJsonObject.optJSONArray("info");
                            for (int i = 0; i < infoArray.length(); i++) {
                                JSONObject qweibo = infoArray.getJSONObject(i);

                                WeiboInfo weiboInfo = new WeiboInfo();
                                long createTime = qweibo.optLong("timestamp");//秒
                                // timestamp is in seconds, so it is multiplied by 1000 for Date:
                                // 1,000 seconds becomes 1,000,000 milliseconds.
                                Date date = new Date(createTime * 1000);
                                String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                                weiboInfo.time = dateStr;
                                weiboInfo.text = qweibo.optString("text");

                                JSONArray photoArray = qweibo.optJSONArray("image");
                                JSONArray imgArrayTemp = new JSONArray();
                                if (photoArray != null) {
                                    for (int j = 0; j < photoArray.length(); j++) {
                                        String photoUrl = photoArray.optString(j);
                                        imgArrayTemp.put(new JSONObject().put("thumbnail_pic", photoUrl));
                                    }
                                }
                                weiboInfo.picUrls = imgArrayTemp;

                                RetweetInfo retweetedStatus = new RetweetInfo();
                                JSONObject qweibosource = qweibo.optJSONObject("source");
                                if (qweibosource != null) {
                                    // The quoted text is shown as the original author's nick, a
                                    // line break, and then the original text.
                                    retweetedStatus.text = qweibosource.optString("nick") + ":\n" + qweibosource.optString("text");

                                    JSONArray sourcePhotoArray = qweibosource.optJSONArray("image");
                                    JSONArray sourceImgArrayTemp = new JSONArray();
                                    if (sourcePhotoArray != null) {
                                        for (int j = 0; j < sourcePhotoArray.length(); j++) {
                                            String photoUrl = sourcePhotoArray.optString(j);
                                            sourceImgArrayTemp.put(new JSONObject().put("thumbnail_pic", photoUrl));
                                        }
                                    }
                                    retweetedStatus.picUrls = sourceImgArrayTemp;
                                }
                                weiboInfo.retweetedStatus = retweetedStatus;
                                tempQweiboShowData.add(weiboInfo);
                            }
                            // An empty info array makes this lookup return null, which is handled
                            // like a page without data.
                            JSONObject lastJsonObject = infoArray.optJSONObject(infoArray.length() - 1);
                            if (lastJsonObject == null) {
                                onEmptyPage();
                                break;
                            }
                            // Becomes the next pagetime, so the following pull continues from the
                            // oldest post shown.
                            lastTimestamp = lastJsonObject.optLong("timestamp");
                            weiboList.addAll(tempQweiboShowData);
                            pullListView.onRefreshComplete();
                            adapter.notifyDataSetChanged();
                            dismissMyDialog(0);
                            hasLoadedOnce = true;
                        } catch (Exception ex) {
                        }
                    }
                    break;
                // Copies each album item's image and id, then records the last item's id and
                // pubtime as the next page's cursor.
                case qqAlbumAction:
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray array = dataObject != null ? dataObject.optJSONArray("info") : null;
                            if (array != null && array.length() > 0) {
                                JSONArray imgArray = new JSONArray();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    JSONObject photoObject = new JSONObject();
                                    photoObject.put("thumbnail_pic", object.optString("image"));
                                    photoObject.put("id", object.optString("id"));
                                    photoList.put(photoObject);
                                    imgArray.put(photoObject);
                                }
                                JSONObject lastJsonObject = array.optJSONObject(array.length() - 1);
                                lastId = lastJsonObject.optInt("id");
                                lastPubTime = lastJsonObject.optLong("pubtime");

                                if (photoLayout != null) {
                                    addPhotoViews(photoLayout, imgArray);
                                    photoScrollView.onRefreshComplete();
                                } else {
                                    initPhotoScroll(imgArray);
                                    onDataLoaded();
                                }
                            } else if (photoLayout == null) {
                                onDataLoaded();
                            }

                        } catch (Exception ex) {
                        }
                    }
                    break;
                // Reads nick, sex, location and head from data, formatting the name through
                // string_blogname.
                case qqUserAction:
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject == null) {
                                // A null data object leaves the switch here, so onDataLoaded and
                                // dismissMyDialog are called first.
                                onDataLoaded();
                                dismissMyDialog(0);
                                break;
                            }
                            String screen_name = getString(R.string.string_blogname, dataObject.optString("nick"));
                            nameView.setText(screen_name);
                            int gender = dataObject.optInt("sex");
                            // Only sex 1 selects per_1. Every other value selects per_5.
                            if (1 == gender) {// 男
                                genderView.setBackgroundResource(R.drawable.per_1);
                            } else {// 女
                                genderView.setBackgroundResource(R.drawable.per_5);
                            }
                            locationView.setText(dataObject.optString("location"));
                            
                            if (!TextUtils.isEmpty(dataObject.optString("head"))) {// 腾讯微博
                                // /100 requests a sized version of the Tencent avatar, matching
                                // the suffix style used for thumbnails.
                                String avatarString = dataObject.optString("head") + "/100";
                                imageLoader.displayImage(avatarString, avatarView);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Counts the response and closes the dialog, whether parsing succeeded or was
                    // caught.
                    onDataLoaded();
                    dismissMyDialog(0);
                
                default:
					break;
				}
			} else if (msg.arg1 == 2) {
				switch (msg.arg2) {
				// Every platform error arrives as code 100, whichever request failed. A toast is
				// shown, the list spinner stops, the dialog closes and the list is shown.
				case 100:
					AppUtils.showToast(appContext, "获取用户信息失败");
					pullListView.onRefreshComplete();
					dismissMyDialog(0);
					weiboListView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Message codes 0 to 3 come from the loaders and onEmptyPage. Codes 1 and 3 also stop the
	 * list's pull spinner.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AppUtils.showToast(WeiBoActivity.this, "网络异常");
				break;
			case 1:
				pullListView.onRefreshComplete();
				break;
			case 2:
				AppUtils.showToast(WeiBoActivity.this, "数据获取失败");
				break;
			case 3:
				pullListView.onRefreshComplete();
				AppUtils.showToast(WeiBoActivity.this, "已经到底了");
				break;
			default:
				break;
			}
		}
	};

    /**
     * The failing action is not passed on. Every failure posts arg1 2 with code 100, so all errors
     * get the same toast and recovery.
     */
    @Override
    public void onError(Platform plat, int action, Throwable t) {
        Message msg = dataHandler.obtainMessage();
        msg.arg1 = 2;
        msg.arg2 = 100;
        dataHandler.sendMessage(msg);
        t.printStackTrace();
    }

	@Override
	protected void onDestroy() {
		// The SDK is stopped before the activity's own teardown runs.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	// 微博信息
	class WeiboInfo {
		String text;
		String time;
		int repostsCount;
        int commentsCount;
        int attitudesCount;
        /**
         * Entries are JSON objects. addPhotoViews reads each entry's thumbnail_pic key.
         */
        JSONArray picUrls;
        String middlePicUrl;// 中等图
        String originalPicUrl;// 大图
        RetweetInfo retweetedStatus;
    }
    
    // 转发信息
    class RetweetInfo {
        String text;
        String createTime;
        JSONArray picUrls;
    }
}
