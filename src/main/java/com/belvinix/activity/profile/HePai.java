/*
 * Shows recommended users as a grid of avatar cells under three tabs, each with its own list and
 * page counter, fetched page by page from a recommend endpoint. The request methods build a query
 * and send it through the shared request sender. onReponse matches the returned id to a tab and
 * posts the body to handler as message 1. handler parses the JSON, merges users by uid and
 * advances that tab's page. On the first load a cached copy of tab 0's first page is shown before
 * the network page, which then replaces it. A broadcast receiver inserts, updates or removes
 * users, and message 2 redraws the grid.
 */
package com.belvinix.activity.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.service.file.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.guide.HepaiGuideActivity;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoadListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.RoundAngleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HePai extends BaseActivity implements View.OnClickListener, ResponseListener {

	private Context context;
	private UserConfig userConfig;
	private FrameLayout progressView;

	// 第一个按钮是搜索进入
	private ImageButton leftButton;

	// pull refresh grid view
	private PullToRefreshListView listView;

	/**
	 * Points at whichever of the three tab lists the handler last selected; the adapter reads it
	 * live, so reassigning it switches what the grid shows.
	 */
	private ArrayList<UserInfo> currentData = null;
	private final ArrayList<UserInfo> allData = new ArrayList<UserInfo>(); // 最活跃 + 附近
	private final ArrayList<UserInfo> nearbyData = new ArrayList<UserInfo>();
	private final ArrayList<UserInfo> hotData = new ArrayList<UserInfo>();
	private final int columnCount = 4;
	private final int pageSize = 32;
	/**
	 * Scratch copy of the active tab's page while the handler processes a response; it is written
	 * back to that tab's own counter afterwards, and the request methods read the tab counters,
	 * not this field.
	 */
	private int currentPage = 1;
	private int nearHotPage = 1;
	private int hotPage = 1;
	private int nearPage = 1;
	// 回回去是否需要刷新
	private boolean needRefresh = false;
	// 加载图片
	private ImageLoader imageLoader;
	private ImageView emptyView;
	/**
	 * Decides which request a pull refresh runs and is saved to the shared tab state each time a
	 * page is handled.
	 */
	private int currentTab = 0; // 0附近最活跃 1 最活跃 2最附近

	/**
	 * True until a response with retcode "1" is parsed; it forces that page to replace its list,
	 * and onReponse uses it to choose between closing the tab-0 stream and removing its request.
	 */
	private boolean firstLoad = true;
	// 正在显示缓存的第一页：网络的第一页随后到达，缓存页不计入页码
	private boolean showingCache = false;
	private HePaiAdapter adapter;
	// 网络请求
	private RequestSender requestService;
	/**
	 * Ids returned by the request sender; onReponse compares incoming ids against these to route
	 * each response to its tab.
	 */
	private Object hotRequestId;
	private Object nearRequestId;
	private Object nearHotRequestId;
	// 首次访问时显示的引导层
	private View guideView;

	/**
	 * Message 1 parses one page of users into a tab list; message 2 only redraws after the
	 * receiver or a click edited the list.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			// msg.obj holds the raw response body, arg1 the tab index and arg2 is 1 when the body
			// was read from cache.
			case 1: {
				dismissMyDialog(0);
				progressView.setVisibility(View.GONE);
				AppServices.getInstance(context).getHePaiTabState().setCurrentTab(currentTab);
				int curItem = msg.arg1; // 0 附近最活跃 1 最活跃 2 附近
				if (curItem == 0) {
					currentData = allData;
					currentPage = nearHotPage;
				} else if (curItem == 1) {
					currentData = nearbyData;
					currentPage = hotPage;
				} else {
					currentData = hotData;
					currentPage = nearPage;
				}

				try {
					String myStr = msg.obj.toString();
					JSONObject myObject = new JSONObject(myStr);
					String retcode = myObject.optString("retcode");
					if ("1".equals(retcode)) {
						JSONObject dataObj = myObject.optJSONObject("data");
						JSONArray jsonArray = dataObj.optJSONArray("data");
						// Page 1 or the first load replaces the list instead of appending; a tab
						// switch resets the page to 1, so the new tab starts from empty.
						if (firstLoad || currentPage == 1) {
							// 第一次请求，清空原来的数据
							currentData.clear();
							firstLoad = false;
						}
						if (null != jsonArray && jsonArray.length() > 0) {
							// 加载数据
							for (int i = 0, j = jsonArray.length(); i < j; i++) {
								UserInfo dc = new UserInfo();
								JSONObject jsonObject = jsonArray
										.optJSONObject(i);
								dc.avatar = jsonObject.getString("avatar");
								dc.age = jsonObject.optString("age");
								// distance 成一位小数点
								String distance = String
										.format("%.1f", jsonObject
												.optDouble("distance"));
								
								// The distance is rounded to one decimal and then adjusted: 123.46
								// formats as "123.5", which is over 100, so it is hidden and
								// stored as "124"; 0.04 formats as "0.0", under 0.1, so it shows
								// as "0.1"; a negative value is hidden.
								Double temp = CommonUtils.toDouble(distance);
								if(temp >= 0){
									// 不小于0
									if(temp > 100){
										dc.showDistance = false;
										distance = "" + Math.round(temp);
									} else if(temp < 0.1){
										// 小于0.1，手机上显示为0.1
										distance = "0.1";
									}

								} else {
									dc.showDistance = false;
								}
								
								dc.distance = distance;
								dc.uid = jsonObject.optString("uid");
								dc.nick = jsonObject.optString("nick");
								dc.sex = jsonObject.optString("sex");
								dc.loginTime = jsonObject.optString("login_time");
								dc.isNew = false;
								// Users whose uid is already in the list are skipped, so a page
								// that overlaps the previous one adds only unseen users; the check
								// is a linear scan per user.
								boolean flag = false;
								for (int a = 0; a < currentData.size(); a++) {
									UserInfo userinfo = currentData.get(a);
									if (dc.uid.equals(userinfo.uid)) {
										flag = true;
										break;
									}
								}
								if (!flag) {
									currentData.add(dc);
								}
							}

							// 显示一次，给新手指示
							SharedPreferences spDefault = PreferenceManager
									.getDefaultSharedPreferences(HePai.this);
							// The flag is stored as the string "false" or "true"; the first page
							// with users opens the guide activity with request code 100 and shows
							// the overlay, then writes "true" so neither appears again.
							String guide_hepai = spDefault.getString(
									"guide_hepai", "false");
							if ("false".equals(guide_hepai)) {
								startActivityForResult(new Intent(HePai.this, HepaiGuideActivity.class), 100);
								guideView = findViewById(R.id.hepai_guide_bg);
								TextView textView = (TextView) findViewById(R.id.header_btn_guide);
								textView.setOnClickListener(HePai.this);
								guideView.setVisibility(View.VISIBLE);
								guideView
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												guideView
														.setVisibility(View.GONE);
											}

										});
								SharedPreferences.Editor editor = spDefault.edit();
								editor.putString("guide_hepai", "true");
								editor.commit();
							}
							// 加载数据完毕后
							if (currentData.size() > 0) {
								setListMode(0);
							}
							adapter.notifyDataSetChanged();
							listView.onRefreshComplete();
							if (currentPage == 1) {
								// 第一次请求，回到顶部
								listView.getRefreshableView()
										.setSelection(0);
							}
							// Only network pages advance the page. For example, the cached page 1
							// leaves the counter at 1, so the network page 1 that follows clears
							// and refills the list and moves the counter to 2 for the next pull.
							if (msg.arg2 == 0) {
								currentPage = currentPage + 1;
							}
						} else {

							// An empty page after the first only ends the pull; an empty first
							// page disables pulling, shows the empty image and a toast.
							if (currentPage > 1) {
								adapter.notifyDataSetChanged();
								listView.onRefreshComplete();
							} else {
								adapter.notifyDataSetChanged();
								// 没有数据
								setListMode(1);
								// 没有数据进行提示
								AppUtils.showToast(
										HePai.this,
										" 亲爱的小伙伴，暂时还没有发现你的有缘人，不如先去答几道题吧？");
							}
						}
					} else {
						// A retcode other than "1" only ends the pull and keeps the current list.
						listView.onRefreshComplete();
					}
				} catch (JSONException e) {
				}

				// Runs even when parsing threw; the page was only changed as the last step of a
				// successful parse, so it is stored unchanged then.
				if (curItem == 0) {
					nearHotPage = currentPage;
				} else if (curItem == 1) {
					hotPage = currentPage;
				} else {
					nearPage = currentPage;
				}
			}
				break;
			case 2:
				adapter.notifyDataSetChanged();
				// 数据显示
				if (currentData.size() > 0) {
					setListMode(0);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_hepai);

		context = this;
		userConfig = upu.getUserConfig();
		// Starts on tab 0's list, matching the first request made at the end of this method.
		currentData = allData;
		AgentApplication xxAgentApplication = (AgentApplication) getApplication();
		xxAgentApplication.addActivity(this);
		requestService = AppServices.getInstance(getApplicationContext()).getRequestSender();
		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		TextView header_text_center = (TextView) findViewById(R.id.header_text_center);
		emptyView = (ImageView) findViewById(R.id.hepai_empty_data_show);
		leftButton = (ImageButton) findViewById(R.id.header_btn_left);
		progressView = (FrameLayout) findViewById(R.id.profile_hepai_progress);
		header_text_center.setText(getResources().getString(
				R.string.recom_hepai_title));
		leftButton.setImageResource(R.drawable.button_globaltop_search);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		
		listView = (PullToRefreshListView) findViewById(R.id.recom_hepai_gridview);
		adapter = new HePaiAdapter();
		// HePaiAdapter is wrapped in a ColumnAdapter set to columnCount, the same count getView
		// uses to size each cell.
		ColumnAdapter<BaseAdapter> mAdapter = new ColumnAdapter<BaseAdapter>(context, adapter);
		mAdapter.setColumnCount(columnCount);
		// A pull refresh fetches the next page of the tab in currentTab, using that tab's own page
		// counter.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (currentTab == 0) {
					requestNearHotList();
				} else if (currentTab == 1) {
					requestHotList();
				} else {
					requestNearList();
				}
			}
		});
		listView.setAdapter(mAdapter);
		// firstLoad is still true here, so this call also plays back the cached first page.
		requestNearHotList();
		registerAddUserReceiver();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editorDefault = sp.edit();
		editorDefault.putString("position", "203011");
		editorDefault.commit();
	}

	/**
	 * Registers for ACTION_ADD_USER; the registration must stay paired with the unregisterReceiver
	 * call in onDestroy.
	 */
	private void registerAddUserReceiver() {
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.ACTION_ADD_USER);
		registerReceiver(receiver, intentFilter);
		
		Intent timerIntent = new Intent(AppConstants.ACTION_TIMER);
		timerIntent.putExtra("action", "startHepaiService" );
		sendBroadcast(timerIntent);
	}

	/**
	 * Mode 0 allows pulling from the end to load more and hides the empty image and spinner; mode
	 * 1 disables pulling and shows the empty image; any other value changes nothing.
	 */
	public void setListMode(int type) {
		switch (type) {
		case 0:
			// 有数据，可以上拉加载更多
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			emptyView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			break;
		case 1:
			// 没有数据，没有拉取功能
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			emptyView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			break;
		}
	}
	
	// 最活跃人
	public void requestHotList() {
		MobclickAgent.onEvent(context, "fate_refresh_hot");
		SharedPreferences share = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Location comes from the userinfo preferences; a missing value is sent as an empty lng or
		// lat parameter.
		String lngParam = "&lng="+share.getString("location_lng", "");
		String latParam = "&lat="+share.getString("location_lat", "");
		String request = "mod=recommend&func=get_recommend_userlist_hot" + lngParam + latParam + "&page="
				+ hotPage + "&pageSize=" + pageSize + "&uid="
				+ um.getCurrentUser().uid;
		hotRequestId = requestService.request(this, new String[] { "cmiajax/?", request }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	//附近的人
	public void requestNearList() {
		MobclickAgent.onEvent(context, "fate_refresh_hot");
		SharedPreferences share = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String lngParam = "&lng="+share.getString("location_lng", "");
		String latParam = "&lat="+share.getString("location_lat", "");
		// Same query shape as requestHotList, but with the near function and the nearPage counter.
		String request = "mod=recommend&func=get_recommend_userlist_near" + lngParam + latParam + "&page="
				+ nearPage + "&pageSize=" + pageSize + "&uid="
				+ um.getCurrentUser().uid;
		nearRequestId = requestService.request(this, new String[] { "cmiajax/?", request }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	//附近最活跃的人
	public void requestNearHotList() {
		MobclickAgent.onEvent(context, "fate_refresh_near_hot");
		SharedPreferences share = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// The query is built without location first so that sb2 works as a cache key that does not
		// depend on the device position; lng and lat are added only to the sent request.
		StringBuilder sb = new StringBuilder();
		sb.append("mod=recommend&func=get_recommend_userlist_nearhot");
		sb.append("&page=");
		sb.append(nearHotPage);
		sb.append("&pageSize=");
		sb.append(pageSize);
		sb.append("&uid=");
		sb.append(um.getCurrentUser().uid);
		// 不含位置参数的请求串，用于读取缓存
		StringBuilder sb2 = new StringBuilder(sb);
		sb.append("&lng=" + share.getString("location_lng", ""));
		sb.append("&lat=" + share.getString("location_lat", ""));
		nearHotRequestId = requestService.request(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		
		// While firstLoad is true, any cached copy is fed through onReponse under the network
		// request's id, so it takes the tab-0 path. showingCache marks that message with arg2 1,
		// and it is reset even when reading the cache throws.
		if(firstLoad){
			try {
				showingCache = true;
				onReponse(nearHotRequestId, CommonUtils.readCache(this, sb2.toString()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			showingCache = false;
		}
	}

	/**
	 * getCount reads currentData directly, so the adapter follows whichever tab list the handler
	 * selected; getItem returns the position itself, not a user.
	 */
	public class HePaiAdapter extends BaseAdapter {
		public int count;

		public HePaiAdapter() {
			count = 0;
		}

		public int getCount() {
			count = currentData.size();
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view already carries its ViewHolder in its tag, so the child views are
			// looked up only when a cell is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.profile_hepai_tpl, null);
				holder = new ViewHolder();
				holder.distanceView = (TextView) convertView
						.findViewById(R.id.gv_tpl_howfar);
				holder.ageView = (TextView) convertView
						.findViewById(R.id.gv_tpl_age);
				holder.avatarView = (RoundAngleImageView) convertView
						.findViewById(R.id.gv_tpl_image);
				holder.newFlag = (ImageView) convertView
						.findViewById(R.id.newUserFlag);
				holder.boxLayout = (FrameLayout) convertView
						.findViewById(R.id.hepai_tpl_box);
				holder.bottomLayout = (RelativeLayout)convertView
						.findViewById(R.id.gv_tpl_bottominfo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 赋值
			UserInfo userinfo = currentData.get(position);
			String tempDistance = userinfo.distance;
			if(!userinfo.showDistance){
				holder.distanceView.setText("");
				holder.distanceView.setVisibility(View.GONE);
			} else {
				holder.distanceView.setVisibility(View.VISIBLE);
				holder.distanceView.setText(tempDistance + "km");
			}
			holder.ageView.setText(userinfo.age + "岁");
			holder.uid = userinfo.uid;
			holder.position = position;
			// 控件大小
			int item_width = (JD_SCREEN_WIDTH - 40) / columnCount;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(item_width,
					item_width);
			holder.avatarView.setLayoutParams(lp);
			FrameLayout.LayoutParams lpBottom = new FrameLayout.LayoutParams(item_width,
					getResources().getDimensionPixelSize(R.dimen.global_px30dp));
			lpBottom.gravity = Gravity.BOTTOM;
			holder.bottomLayout.setLayoutParams(lpBottom);
			android.widget.RelativeLayout.LayoutParams lpBox = new android.widget.RelativeLayout.LayoutParams(
					item_width, item_width);
			lpBox.leftMargin = 8;
			lpBox.topMargin = 8;
			holder.boxLayout.setLayoutParams(lpBox);

			if (userinfo.isNew) {
				holder.newFlag.setVisibility(View.VISIBLE);
			} else {
				holder.newFlag.setVisibility(View.GONE);
			}
			String avatarUrl = userinfo.avatar;
			// Only the exact string "女" maps to 0; any other value maps to 1 for the image load
			// listener.
			int sex = userinfo.sex.equals("女") ? 0 : 1;
			imageLoader.displayImage(avatarUrl,
					holder.avatarView, new ImageLoadListener(context, sex));
			// The holder is stored on the avatar so onClick can read the uid of the tapped cell.
			holder.avatarView.setTag(holder);
			holder.avatarView.setOnClickListener(HePai.this);

			return convertView;
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		if (id.equals(nearHotRequestId)) {
			String str = new String(CommonUtils.readBytes(data));

			// 向UI线程发送加载结果
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg1 = 0; // 0 附近最活跃
			msg.arg2 = showingCache ? 1 : 0;
			msg.obj = str;
			handler.sendMessage(msg);
			// While firstLoad is true the stream is closed instead of the request being removed;
			// the cached body also takes this path.
			if(!firstLoad){
				requestService.removeRequest(id);
			} else {
				CommonUtils.closeQuietly(data);
			}
		} else if (id.equals(hotRequestId)) {
			requestService.removeRequest(id);
			String str = new String(CommonUtils.readBytes(data));
			// 向UI线程发送加载结果
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			msg.arg1 = 1; // 1 最活跃
			handler.sendMessage(msg);
		} else if (id.equals(nearRequestId)) {
			requestService.removeRequest(id);
			// 附近的人
			String str = new String(CommonUtils.readBytes(data));
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			msg.arg1 = 2; // 2最附近
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data)
			throws IOException {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 100 sets needRefresh; onResume clears it.
		if (resultCode == 100) {
			needRefresh = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume also broadcasts newUserHide so the main tab screen hides its new-user dot.
		if (needRefresh) {
			needRefresh = false;
		}
		// 通知主界面隐藏新用户红点
		Bundle myBundle = new Bundle();
		myBundle.putString("action", "newUserHide");
		SocketUtils.sendBroadcast(context, "com.belvinix.activity.maintab.newmsg", myBundle);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * The action is read from the extra named "cation". Each branch edits currentData in place and
	 * posts message 2 to redraw.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cation = intent.getStringExtra("cation");
			// Only the first user with a matching uid is removed; if none matches, nothing is
			// redrawn.
			if ("delUser".equals(cation)) {
				String delID = intent.getStringExtra("delID");
				for (int i = 0; i < currentData.size(); i++) {
					UserInfo userinfo = currentData.get(i);
					if (delID.equals(userinfo.uid)) {
						currentData.remove(i);
						handler.sendEmptyMessage(2);
						return;
					}
				}
				return;
			} else if (cation.equals("updateUser")) {
				ArrayList<UserInfo> newData = null;
				if (intent.hasExtra("userinfo")) {
					newData = (ArrayList<UserInfo>) intent
							.getSerializableExtra("userinfo");
				}
				// Unseen users are prepended as one block in incoming order. They are flagged new
				// only if the list already had users, and then every existing user loses its flag
				// and the main tab is told to show its dot. For example, list A,B with incoming
				// B,C gives C (new), A, B. A redraw is posted whenever the incoming list is
				// non-empty, even if nothing was added.
				if (null != newData && newData.size() > 0) {
					ArrayList<UserInfo> tempDataCells = new ArrayList<UserInfo>();
					for (int i = 0; i < newData.size(); i++) {
						UserInfo currDc = newData.get(i);
						boolean isHave = false;
						for (int m = 0; m < currentData.size(); m++) {
							UserInfo oldDc = currentData.get(m);
							if (oldDc.uid.equals(currDc.uid)) {
								isHave = true;
								break;
							}
						}
						if (!isHave) {
							if (currentData.size() > 0) {
								currDc.isNew = true;
							}
							tempDataCells.add(currDc);
						}
					}
					if (tempDataCells.size() > 0) {
						boolean isShowMaintabPoint = false;
						if (currentData.size() > 0) {
							// 需要显示底部发现栏红点
							isShowMaintabPoint = true;
							// 把原有的数据都标记为已查看
							for (int n = 0; n < currentData.size(); n++) {
								UserInfo allOldDc = currentData.get(n);
								allOldDc.isNew = false;
								currentData.set(n, allOldDc);
							}
						}
						currentData.addAll(0, tempDataCells);
						if (isShowMaintabPoint) {
							Bundle myBundle = new Bundle();
							myBundle.putString("action", "newUserShow");
							SocketUtils.sendBroadcast(HePai.this.context, "com.belvinix.activity.maintab.newmsg", myBundle);
						}
					}
					handler.sendEmptyMessage(2);
				}
			} else if (cation.equals("addUser11111111")) {
				UserInfo tempinfo = new UserInfo();
				tempinfo.avatar = intent.getStringExtra("avatar");
				tempinfo.age = intent.getStringExtra("age");
				String distance = intent.getStringExtra("distance");
				if("".equals(distance) || distance == null || "0".equals(distance)){
					distance = "0.1";
				}
				tempinfo.distance = distance;
				tempinfo.uid = intent.getStringExtra("uid");
				tempinfo.nick = intent.getStringExtra("nick");
				tempinfo.sex = intent.getStringExtra("sex");
				tempinfo.qid = intent.getStringExtra("qid");
				tempinfo.questionContent = intent.getStringExtra("q_content");

				boolean flag = false;
				for (int i = 0; i < currentData.size(); i++) {
					UserInfo userinfo = currentData.get(i);
					if (tempinfo.uid.equals(userinfo.uid)) {
						flag = true;
						break;
					}
				}
				String answer_value = intent.getStringExtra("q_answer");
				if (!CommonUtils.isEmpty(answer_value)) {
					tempinfo.answer = answer_value;
				} else {
					flag = true;
				}
				if (!flag) {
					currentData.add(0, tempinfo);
					handler.sendEmptyMessage(2);
				}
				return;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The guide button and the header button both hide the guide overlay, if one was shown,
		// and open the tab chooser.
		case R.id.header_btn_guide:
		case R.id.header_btn_left:
			MobclickAgent.onEvent(context, "hepai_qiehuan");
			if(guideView != null){
				guideView.setVisibility(View.GONE);
			}
			showTabDialog();
			break;
		// Opens the tapped user's profile, clears the new flag on every entry with that uid, and
		// redraws.
		case R.id.gv_tpl_image:
			MobclickAgent.onEvent(context, "hepai_biaoge_touxiang");
			ViewHolder vh = (ViewHolder) v.getTag();
			Intent profileInten = new Intent(context,
					ShowProfileNewActivity.class);
			profileInten.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			profileInten.putExtra("uid", vh.uid);
			profileInten.putExtra("from", "1");
			startActivity(profileInten);
			if (currentData != null && currentData.size() > 0) {
				for (int m = 0; m < currentData.size(); m++) {
					UserInfo oldDc = currentData.get(m);
					if (oldDc.uid.equals(vh.uid)) {
						oldDc.isNew = false;
						currentData.set(m, oldDc);
					}
				}
			}
			handler.sendEmptyMessage(2);
			break;
		}
	}

	static class ViewHolder {
		TextView distanceView;
		TextView ageView;
		ImageView avatarView;
		ImageView newFlag;
		FrameLayout boxLayout;
		RelativeLayout bottomLayout;
		String uid;
		public int position;
	}

	/**
	 * 0 means no back press is pending.
	 */
	private long lastBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back公共动作，toast提示
		long currentTime = System.currentTimeMillis();
		// Home is sent only for two back presses within 2000 ms. A press at T records T and shows
		// a toast; a press at T+1500 sends home; a press at T+2500 first resets the time to 0 and
		// so counts as a first press again. The activity is never finished here.
		if (currentTime - lastBackTime > 2 * 1000) {
			lastBackTime = 0;
		}
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lastBackTime == 0) {
				lastBackTime = currentTime;
				AppUtils.showToast(this, "再按一次返回到桌面");
			} else if (currentTime - lastBackTime <= 2 * 1000) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void showTabDialog() {
		// Label indexes match the tab numbers; the dialog reports the choice as message 1 carrying
		// a HashMap with a keyid string.
		final String[] arrayClick = new String[] { "所有有缘人", "最活跃的TA", "附近的有缘人"};
		Handler questionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int keyId = CommonUtils.toInt((String) ((HashMap<?, ?>) msg.obj).get("keyid"));
				switch (msg.what) {
				case 1:
					// Choosing the current tab does nothing. Otherwise the activity's pending
					// requests are cancelled and queued type-1 messages dropped, so a late page of
					// the old tab cannot be parsed into the new one. The new tab's page resets to
					// 1 so its first response replaces its list, and the handler dismisses the
					// progress dialog shown here.
					if (currentTab != keyId) {
						// 不在一个TAB
						listView.onRefreshComplete();
						requestService.cancelRequests(HePai.this);
						handler.removeMessages(1);
						if (keyId == 0) {
							nearHotPage = 1;
							showDialog(0);
							requestNearHotList();
						} else if (keyId == 1) {
							hotPage = 1;
							showDialog(0);
							requestHotList();
						} else {
							showDialog(0);
							nearPage = 1;
							requestNearList();
						}
						currentTab = keyId;
					}
					break;
				}
			}
		};
		AppUtils.showListDialogWithCancel(this, "推荐", 1, arrayClick,
				questionHandler,  1, null);
	}

}
