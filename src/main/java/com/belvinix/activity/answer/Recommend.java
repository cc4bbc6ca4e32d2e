/*
 * Shows two swipeable lists of questions, a user-posted list on page 0 and an editor-picked list
 * on page 1, each loaded page by page from the same server endpoint, plus an optional advert
 * banner and an app-update prompt. Each request's returned handle is stored in a field, and
 * onReponse matches an incoming response against those fields. It then posts a Message with a
 * `what` code for the kind of response and an `arg1` code for the load mode to the main-thread
 * handler. The handler parses the JSON and merges items into lists taken from the current user
 * object, which the adapters read. A broadcast receiver and the page-change listener decide when a
 * tab refreshes or runs a cheap update check that only lights the red marker.
 */
package com.belvinix.activity.answer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.VideoGuideDialog;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.activity.register.ScrollPicker;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.update.UpdateService;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.DeviceInfo;
import com.belvinix.util.NetworkUtil;
import com.belvinix.widget.CircleAvatarImageView;
import com.belvinix.widget.RecommendMyImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同城话题 主页
 */
public class Recommend extends BaseActivity implements View.OnClickListener,
        ResponseListener {
    /**
     * Items per page for the user list; sent as pageSize by loadUserList and checkUserListUpdate.
     */
    private final int userPageSize = 24;
    /**
     * Items per page for the editor list; sent as pageSize by loadSysList and checkSysListUpdate.
     */
    private final int sysPageSize = 10;
    /**
     * Request code passed to startActivityForResult when the age picker is opened from onClick.
     */
    private final int ageRequestCode = 101;
    private final int detailRequestCode = 207;
    private VideoGuideDialog guideDialog;

    /**
     * Fixed two-page adapter; page 0 is the user list and page 1 is the editor list.
     */
    private HomePagerAdapter pagerAdapter;

    /**
     * Set only when the first-run overlay is shown on a page; the user overlay is hidden again as
     * soon as page 1 is selected.
     */
    private RelativeLayout userGuideLayout;
    private RelativeLayout sysGuideLayout;

    private FrameLayout progressView; // 全局读取进度指示图标
    private View advertView;
    private TextView titleText;
    private ViewPager viewPager;
    private ImageView headerLine;
    private ImageView headerLine2;
    /**
     * A single red dot shared by both tabs; it reflects hasNewUserQuestion on tab 0 and
     * hasNewSysQuestion on tab 1.
     */
    private ImageView newMarker;

    /**
     * Next page number to request on a load-more. It starts at 1 and the handler increments it
     * only after a network load-more returns items (arg1 0), never after a refresh or a cached
     * response.
     */
    private int sysPage = 1;
    private int userPage = 1;
    /**
     * Current age filter index, handed to the picker as its starting index.
     */
    private int filterAge = 0;
    /**
     * Pixel size read from a dimension resource and passed to the image loader for the pictures in
     * user rows.
     */
    private int imageSize;
    /**
     * Count of items that sit at the head of the list from the last refresh, or from the first
     * page. A later refresh removes this many from the front before inserting the new page, so the
     * head is replaced rather than duplicated. Example: the first page brings 10 items, so this is
     * 10; a pull-down returning 10 removes 10 and inserts 10.
     */
    private int sysNewCount = 0;
    private int userNewCount = 0;
    private boolean loading = false;
    /**
     * 0 while the user tab is shown and 1 for the editor tab. The receiver, the update checks and
     * onResume use it to act only on the visible tab.
     */
    private int currentTab = 0;

    /**
     * When a tab is selected while its flag is false, it scrolls to the top, reloads page 1 and
     * sets the flag back to true. Both start true, so the first visit relies on the page's own
     * initial load. The receiver sets the hidden tab's flag to false to force that reload on the
     * next switch.
     */
    private boolean sysNeedsRefresh = true;
    private boolean userNeedsRefresh = true;
    /**
     * True until the first response arrives on the load handle. While true, a load-more also reads
     * a cached copy and feeds it through onReponse, which consumes the flag.
     */
    private boolean userFirstLoad = true;
    private boolean sysFirstLoad = true;
    /**
     * Set by the update check (what 51) and cleared when a refresh response arrives (arg1 1).
     */
    private boolean hasNewUserQuestion;
    private boolean hasNewSysQuestion;

    private LayoutInflater inflater;
    /**
     * Each handle field holds the object returned when that request was issued; onReponse routes a
     * response by comparing its handle against these fields.
     */
    private Object sysLoadRequest;
    private Object advertRequest;
    private Object userLoadRequest;
    private Object sysRefreshRequest;
    private Object updateRequest;
    private Object userCheckRequest;
    private Object sysCheckRequest;
    private Object userRefreshRequest;

    /**
     * Created when the pager builds each page, so it is null until that page exists.
     */
    private UserListAdapter userAdapter;
    private SysListAdapter sysAdapter;

    private BroadcastReceiver resumeReceiver;

    private SharedPreferences prefs;
    private PullToRefreshListView userListView;
    private PullToRefreshListView sysListView;
    private UserConfig userConfig;
    private ImageLoader imageLoader;

    /**
     * Prefixes for answer options in share text; the option at index i gets the letter at index i.
     */
    private final String[] letterLabels = new String[]{"A", "B", "C", "D",
            "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * The same list object held by the current user object, not a copy, so clearing or adding here
     * changes that shared list.
     */
    protected ArrayList<JSONObject> userQuestions;
    /**
     * Maps question id to author uid for every parsed user item. The update check treats an id
     * whose uid differs, or is absent from the map, as new.
     */
    protected HashMap<String, String> userQuestionAuthors;
    protected HashMap<String, String> sysQuestionAuthors;
    protected ArrayList<JSONObject> sysQuestions;

    /**
     * Message and download address for the update dialog, filled from the update response (what
     * 4).
     */
    private String updateContent;
    private String updateUrl;
    /**
     * Set true only when the update response reports a higher version code than the installed one;
     * onCreate checks it before requesting an update check.
     */
    private Boolean upgradeNeeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lists and author maps are assigned before initHeaderAndPager, because the pages it
        // builds create adapters and start loads that use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_third);

        imageSize = getResources().getDimensionPixelSize(
                R.dimen.global_px120dp);
        imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
        inflater = LayoutInflater.from(this);
        upu = AppServices.getInstance(getApplicationContext()).getSettingsManager();
        userConfig = upu.getUserConfig();
        AgentApplication agentApplication = (AgentApplication) this
                .getApplication();
        agentApplication.addActivity(this);

        // The user and editor collections are bound here by reference, so items loaded earlier
        // into the current user object are shown again without waiting for the network.
        userQuestions = um.getCurrentUser().recommendUserQuestions;
        userQuestionAuthors = um.getCurrentUser().recommendUserAuthors;

        sysQuestions = um.getCurrentUser().recommendSysQuestions;
        sysQuestionAuthors = um.getCurrentUser().recommendSysAuthors;

        registerResumeReceiver();

        initHeaderAndPager();

        loadUserPage();

        // The banner stays hidden until the advert response yields an unexpired entry and its
        // image response arrives.
        loadAdvert();

        SharedPreferences spDefault = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The flag is stored as a string. A missing key reads as "false", so the guide video
        // dialog shows on the first run and never after "true" is committed.
        String guide_video = spDefault.getString("guide_video", "false");
        if ("false".equals(guide_video)) {
            guideDialog = new VideoGuideDialog(this);
            guideDialog.show();
            // 记录用户第一次进入标志
            SharedPreferences.Editor edit = spDefault.edit();
            edit.putString("guide_video", "true");
            edit.commit();
        }

        // The update check is skipped when the launching intent carries the extra "login" with the
        // value "login".
        if (!upgradeNeeded) {
            // 检测更新
            if (!"login".equals(getIntent().getStringExtra("login"))) {
                checkAppUpdate();
            }
        }
    }

    /**
     * Creates the receiver once, on first call, and registers it for
     * AppConstants.ACTION_RECOMMEND. The action extra "resume" refreshes the visible tab from page
     * 1 after scrolling it to the top. Any other value, including none, runs both update checks,
     * which only set the new-item flags and marker.
     */
    private void registerResumeReceiver() {
        if (resumeReceiver == null) {
            resumeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("resume".equals(intent.getStringExtra("action"))) {
                        if (currentTab == 0) {
                            userNeedsRefresh = true;
                            // Marking the hidden tab as not refreshed makes onPageSelected reload
                            // it the next time the user switches to it.
                            sysNeedsRefresh = false;
                            userListView.getRefreshableView().setSelection(0);
                            loadUserList(true);
                        } else {
                            sysNeedsRefresh = true;
                            userNeedsRefresh = false;
                            sysListView.getRefreshableView().setSelection(0);
                            loadSysList(true);
                        }
                    } else {
                        // 检查列表是否有更新
                        checkSysListUpdate();
                        checkUserListUpdate();
                    }
                }
            };
        }
        // Registration happens on every call; this method is called only from onCreate, and the
        // receiver is unregistered in onDestroy.
        registerReceiver(resumeReceiver, new IntentFilter(AppConstants.ACTION_RECOMMEND));
    }

    /**
     * Does nothing when the receiver was never created.
     */
    private void unregisterResumeReceiver() {
        if (resumeReceiver != null) {
            unregisterReceiver(resumeReceiver);
        }
    }

    /**
     * Wires the header views and the pager. The page-change listener swaps the title, the tab
     * underline and the red marker, and refreshes a tab whose needs-refresh flag was cleared.
     */
    private void initHeaderAndPager() {
        titleText = (TextView) findViewById(R.id.header_text_center);
        // 设置加载提示和红点
        newMarker = (ImageView) findViewById(R.id.header_text_new);

        Button recommand_adver_close = (Button) findViewById(R.id.recommand_adver_close);
        progressView = (FrameLayout) findViewById(R.id.profile_recommend_progress);
        advertView = findViewById(R.id.recommand_adver_include);
        headerLine = (ImageView) findViewById(R.id.header_text_line);
        headerLine2 = (ImageView) findViewById(R.id.header_text_line2);

        titleText.setText("同城话题");
        recommand_adver_close.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.profile_show_qas_viewpager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The user-tab first-run overlay is dismissed by leaving the tab; the editor
                // overlay is dismissed by tapping it instead.
                if (position == 1 && userGuideLayout != null) {
                    userGuideLayout.setVisibility(View.GONE);
                }
                if (position == 0) {
                    // The reload runs only once per cleared flag, because the flag is set back to
                    // true before loading.
                    if (!userNeedsRefresh) {
                        userNeedsRefresh = true;
                        userListView.getRefreshableView().setSelection(0);
                        loadUserList(true);
                    }
                    // The marker is re-evaluated on every switch because one view serves both
                    // tabs.
                    if (hasNewUserQuestion) {
                        newMarker.setVisibility(View.VISIBLE);
                    } else {
                        newMarker.setVisibility(View.INVISIBLE);
                    }
                    titleText.setText("同城话题");
                    // On tab 0 headerLine2 turns green and headerLine white; tab 1 uses the
                    // reverse.
                    headerLine2.setImageResource(R.drawable.question_tab_green);
                    headerLine.setImageResource(R.drawable.question_tab_white);
                } else {
                    if (!sysNeedsRefresh) {
                        sysNeedsRefresh = true;
                        sysListView.getRefreshableView().setSelection(0);
                        loadSysList(true);
                    }
                    if (hasNewSysQuestion) {
                        newMarker.setVisibility(View.VISIBLE);
                    } else {
                        newMarker.setVisibility(View.INVISIBLE);
                    }
                    titleText.setText("小编牵线");
                    headerLine.setImageResource(R.drawable.question_tab_green);
                    headerLine2.setImageResource(R.drawable.question_tab_white);
                }
                // Stored after the UI switch; the receiver, the update handlers and onResume read
                // it to decide which tab to act on.
                currentTab = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Two fixed pages whose objects are the page views themselves, hence the identity test in
     * isViewFromObject.
     */
    class HomePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager to treat every page as changed, so a data-set change
            // rebuilds the pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == 0) {
                view = createUserPage();
                container.addView(view);
            } else {
                view = createSysPage();
                container.addView(view);
            }
            return view;
        }
    }

    /**
     * Calls loadUserList(false) before the list view exists. A cached response goes through
     * onReponse, which only queues a message on the handler, so the list and adapter are set
     * before handleMessage runs on this same thread. The page then wires pull-down to a page-1
     * refresh and pull-up to the next page.
     */
    private View createUserPage() {

        loadUserList(false);

        View view = inflater.inflate(R.layout.recommand_pager_listview, null);
        userListView = (PullToRefreshListView) view
                .findViewById(R.id.recommand_pager_mylistview);
        userListView.setBackgroundColor(getResources().getColor(R.color.recommand_content_bg));
        // BOTH lets the list be pulled at the top for a refresh and at the bottom for the next
        // page.
        userListView.setMode(PullToRefreshBase.Mode.BOTH);

        userAdapter = new UserListAdapter();
        userListView.setAdapter(userAdapter);

        userListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadUserList(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadUserList(false);
            }

        });

        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Rows without a UserItemHolder tag, such as the list's own header or footer, are
                // ignored by the null check.
                UserItemHolder vh = (UserItemHolder) view.getTag();
                if (vh != null) {
                    MobclickAgent.onEvent(Recommend.this, "tuijian_wenti");
                    openQuestionDetail(vh.questionId, vh.pageNo, vh.position,
                            vh.userId);
                }
            }

        });

        // The overlay shows only while the stored value is "false" or missing; "true" is written
        // at once, so it appears at most once.
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String is_guide_recommand = prefs.getString("guide_recommand_user",
                "false");
        if ("false".equals(is_guide_recommand)) {
            userGuideLayout = (RelativeLayout) view
                    .findViewById(R.id.recommand_pager_mylistview_guide);
            view.findViewById(R.id.recommand_pager_mylistview_guide_image1)
                    .setVisibility(View.VISIBLE);
            userGuideLayout.setVisibility(View.VISIBLE);

            SharedPreferences.Editor edit2 = prefs.edit();
            edit2.putString("guide_recommand_user", "true");
            edit2.commit();
        }

        return view;
    }

    /**
     * Mirror of createUserPage for the editor list, with its own first-run key. Item clicks are
     * handled through the question image and avatar listeners inside each row rather than a list
     * item listener.
     */
    private View createSysPage() {

        loadSysList(false);

        View view = inflater.inflate(R.layout.recommand_pager_listview, null);
        sysListView = (PullToRefreshListView) view
                .findViewById(R.id.recommand_pager_mylistview);
        sysListView.setBackgroundColor(getResources().getColor(R.color.recommand_content_bg));
        sysListView.setMode(PullToRefreshBase.Mode.BOTH);

        sysAdapter = new SysListAdapter();
        sysListView.setAdapter(sysAdapter);

        sysListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadSysList(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadSysList(false);
            }

        });

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String is_guide_recommand = prefs.getString("guide_recommand_sys",
                "false");
        if ("false".equals(is_guide_recommand)) {
            sysGuideLayout = (RelativeLayout) view
                    .findViewById(R.id.recommand_pager_mylistview_guide);
            // Tapping the overlay hides it; the clicked view here is the overlay itself.
            sysGuideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                }
            });
            view.findViewById(R.id.recommand_pager_mylistview_guide2)
                    .setVisibility(View.VISIBLE);
            sysGuideLayout.setVisibility(View.VISIBLE);

            SharedPreferences.Editor edit2 = prefs.edit();
            edit2.putString("guide_recommand_sys", "true");
            edit2.commit();
        }

        return view;
    }

    /**
     * Binds rows from userQuestions; getItem and getItemId both return the position. A recycled
     * row keeps its holder, and its pending image loads are cancelled before new ones start, so an
     * old picture cannot land on the new item.
     */
    protected class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userQuestions.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            UserItemHolder holder = null;
            if (convertView != null) {
                holder = (UserItemHolder) convertView.getTag();
            } else {
                holder = new UserItemHolder();
                convertView = inflater.inflate(
                        R.layout.answer_recommend_third_list_tpl, null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.recom_user_avatar);
                holder.ageText = (TextView) convertView.findViewById(R.id.recom_user_age);
                holder.nameText = (TextView) convertView.findViewById(R.id.recom_user_name);
                holder.sexBackground = (ImageView) convertView.findViewById(R.id.recom_user_sex_bg);
                holder.distanceText = (TextView) convertView.findViewById(R.id.recom_user_discount);
                holder.contentText = (TextView) convertView.findViewById(R.id.wf_cont);
                holder.videoIcon = (ImageView) convertView.findViewById(R.id.wf_cont_img);
                holder.cityText = (TextView) convertView.findViewById(R.id.recom_user_city);
                holder.shareButton = (ImageView) convertView.findViewById(R.id.wf_cont_share_img);

            }

            final JSONObject currentItem = userQuestions.get(position);

            holder.position = position;

            // Cancelling the previous picture and avatar loads matters for recycled views, whose
            // earlier requests may still be in flight.
            if (holder.picLoad != null) {
                holder.picLoad.cancel();
            }

            if (holder.avatarLoad != null) {
                holder.avatarLoad.cancel();
            }

            // Flag "4" sets the small video drawable and any other flag clears the resource. The
            // question picture load below targets this same view.
            if ("4".equals(currentItem.optString("flag"))) {
                holder.videoIcon.setImageResource(R.drawable.icn_video_small);
            } else {
                holder.videoIcon.setImageResource(0);
            }
            // With the saveFlow setting "true" the row uses "pic_url"; otherwise it uses
            // "pic_url400".
            boolean isSaveSpaceSize = "true".equals(userConfig.saveFlow);
            String pic_url400 = null;
            if (isSaveSpaceSize) {
                pic_url400 = currentItem.optString("pic_url");
            } else {
                pic_url400 = currentItem.optString("pic_url400");
            }

            holder.picLoad = imageLoader.load(pic_url400,
                    ImageLoader.forImage(holder.videoIcon, imageSize));
            String sex = currentItem.optString("sex");
            int sexInt;
            // Sex "0" passes 1 to the avatar loader and every other value, including empty, passes
            // 2.
            if (sex.equals("0")) {
                sexInt = 1;
            } else {
                sexInt = 2;
            }

            holder.avatarLoad = imageLoader.load(currentItem.optString("avatar"),
                    ImageLoader.forAvatar(holder.avatarView, sexInt));
            // The uid in the tag is what onClick reads to open the author's profile.
            holder.avatarView.setTag(currentItem.optString("uid"));
            holder.avatarView.setOnClickListener(Recommend.this);

            holder.nameText.setText(currentItem.optString("nick", "匿名"));
            // "page" was stamped onto the item by the handler when it was parsed.
            holder.pageNo = CommonUtils.toInt(currentItem.optString("page"));
            holder.questionId = currentItem.optString("id");
            holder.userId = currentItem.optString("uid");

            holder.cityText.setText(currentItem.optString("city"));
            holder.ageText.setText(currentItem.optString("age")
                    + "岁");
            // A distance of exactly "0" is shown as "0.1km"; any other value is shown as given, so
            // "2.5" becomes "2.5km".
            String distance = currentItem.optString("distance");
            if ("0".equals(distance)) {
                distance = "0.1";
            }
            holder.distanceText.setText(distance + "km");
            // Only "1" gets the male background and colour; every other value, including missing,
            // gets the female ones.
            if (currentItem.optString("sex").equals("1")) { // 男
                holder.sexBackground.setImageDrawable(getResources()
                        .getDrawable(R.drawable.nan));
                holder.ageText.setTextColor(getResources().getColor(
                        R.color.text_man));
            } else { // 女
                holder.sexBackground.setImageDrawable(getResources()
                        .getDrawable(R.drawable.nv));
                holder.ageText.setTextColor(getResources().getColor(
                        R.color.text_woman));
            }
            // The text is set only for dy_type "1" or "2", and both use the description.
            if (currentItem.optString("dy_type").equals("1")) {
                holder.contentText.setText(currentItem.optString("description"));
            } else if (currentItem.optString("dy_type").equals("2")) {
                holder.contentText.setText(currentItem.optString("description"));
            }

            // "0" means not yet answered and uses font_color2; any other value uses font_color3.
            // onResume writes "1" for answered questions.
            if (currentItem.optString("is_answerd").equals("0")) {
                // 未答过该问题的文本颜色
                holder.contentText.setTextColor(getResources().getColor(
                        R.color.font_color2));
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.font_color2));
            } else {
                holder.contentText.setTextColor(getResources().getColor(
                        R.color.font_color3));
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.font_color3));
            }

            // 分享按钮
            holder.shareButton.setOnClickListener(Recommend.this);
            // The share click reads this position to index userQuestions.
            holder.shareButton.setTag(position);

            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Cached row views plus the bound item's ids, and the two pending image loads so they can be
     * cancelled when the row is reused.
     */
    class UserItemHolder {
        int pageNo;
        int position;
        ImageLoader.ImageResponse avatarLoad;
        ImageLoader.ImageResponse picLoad;
        ImageView avatarView;
        TextView ageText;
        TextView nameText;
        ImageView sexBackground;
        TextView distanceText;
        TextView contentText;
        ImageView videoIcon;
        String questionId;
        String userId;
        TextView cityText;
        ImageView shareButton;
    }

    /**
     * Cached row views for an editor question. avatarList is a fixed pool of avatar slots built
     * once per row view.
     */
    class SysItemHolder {
        RecommendMyImageView questionImage;
        TextView contentText;
        LinearLayout avatarsLayout;
        TextView answerNumText;
        int position;

        ImageLoader.ImageResponse picLoad;
        ImageView todayIcon;
        ArrayList<AvatarHolder> avatarList;
        ImageView videoIcon;
        public ImageView shareButton;
    }

    /**
     * One avatar slot in an editor row, paired with its pending load so it can be cancelled.
     */
    class AvatarHolder {
        ImageView avatarView;
        ImageLoader.ImageResponse avatarLoad;
    }

    /**
     * A refresh always asks for page 1 and stores its handle in sysRefreshRequest. Otherwise the
     * current sysPage is requested under sysLoadRequest, and while sysFirstLoad is true a cached
     * copy keyed by the same query string is handed to onReponse with that handle. If the cache
     * read throws, the flag stays true, so the network response is the one handled as cached (arg1
     * 2) and sysPage does not advance.
     */
    public void loadSysList(boolean refresh) {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=recommend&func=get_recommend_systemlist");
        sb.append("&page=").append(refresh ? 1 : sysPage);
        sb.append("&pageSize=").append(sysPageSize);
        sb.append("&uid=").append(um.getCurrentUser().uid);
        // The copy has the same contents as the query and serves as the cache key.
        StringBuilder sb2 = new StringBuilder(sb);
        if (!refresh) {
            sysLoadRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            if (sysFirstLoad) {
                //读取缓存
                try {
                    InputStream in = CommonUtils.readCache(Recommend.this, sb2.toString());
                    onReponse(sysLoadRequest, in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sysRefreshRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        }
    }

    public void loadUserPage() {
        int curUserPage = userPage;
        hs.request(this, new String[]{"cmiajax/?", "mod=recommend&func=get_recommend_userlist_lasttime&page=" + curUserPage + "&pageSize=24"}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Asks for page 1 without a uid. The handler (what 50) only compares ids and authors with the
     * loaded list and never changes the list.
     */
    public void checkSysListUpdate() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=recommend&func=get_recommend_systemlist");
        sb.append("&page=").append(1);
        sb.append("&pageSize=").append(sysPageSize);
        sysCheckRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Same as checkSysListUpdate for the user list; its response is handled as what 50's
     * counterpart, what 51.
     */
    public void checkUserListUpdate() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=recommend&func=get_recommend_userlist_lasttime");
        sb.append("&page=").append(1);
        sb.append("&pageSize=").append(userPageSize);
        userCheckRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Same flow as loadSysList, using userPage, userFirstLoad and the user handles; the handler
     * receives what 1.
     */
    public void loadUserList(boolean refresh) {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=recommend&func=get_recommend_userlist_lasttime");
        sb.append("&page=").append(refresh ? 1 : userPage);
        sb.append("&pageSize=").append(userPageSize);
        sb.append("&uid=").append(um.getCurrentUser().uid);
        StringBuilder sb2 = new StringBuilder(sb);
        if (!refresh) {
            userLoadRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            if (userFirstLoad) {
                //读取缓存
                try {
                    InputStream in = CommonUtils.readCache(Recommend.this, sb2.toString());
                    onReponse(userLoadRequest, in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            userRefreshRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        }
    }

    /**
     * Asks for one advert; the handler (what 3) decides whether the banner is shown.
     */
    private void loadAdvert() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=").append("cms&func=get_app_advert&num=1");
        advertRequest = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * avatarCount is computed once, when the first row view is created. It is the number of avatar
     * slots that fit in maxWidth at itemSpacing each, by integer division. Example: a maxWidth of
     * 500 and an itemSpacing of 45 give 11 slots.
     */
    protected class SysListAdapter extends BaseAdapter {
        int avatarCount = 0;
        int itemSpacing = getResources().getDimensionPixelSize(R.dimen.global_px43dp);
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.global_px40dp);
        int maxWidth = CommonUtils.getScreenWidth(Recommend.this) - getResources().getDimensionPixelSize(R.dimen.global_px185dp);

        @Override
        public int getCount() {
            return sysQuestions.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            SysItemHolder holder = null;
            if (convertView != null) {
                holder = (SysItemHolder) convertView.getTag();
            } else {
                holder = new SysItemHolder();
                convertView = inflater.inflate(R.layout.recommend_everyday_tpl,
                        null);
                holder.questionImage = (RecommendMyImageView) convertView
                        .findViewById(R.id.everyday_question_image);
                holder.todayIcon = (ImageView) convertView
                        .findViewById(R.id.everyday_question_todayimg);
                holder.answerNumText = (TextView) convertView
                        .findViewById(R.id.everyday_answer_num);
                holder.contentText = (TextView) convertView
                        .findViewById(R.id.everyday_question_content);
                holder.videoIcon = (ImageView) convertView
                        .findViewById(R.id.everyday_question_video);
                holder.avatarsLayout = (LinearLayout) convertView.findViewById(R.id.everyday_answer_avatars);
                holder.shareButton = (ImageView) convertView.findViewById(R.id.everyday_answer_share);

                holder.avatarList = new ArrayList<AvatarHolder>();

                holder.questionImage.setLight(true);

                if (avatarCount == 0) {
                    // 按可用宽度计算一行能放下的头像数
                    avatarCount = maxWidth / itemSpacing;
                }

                LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                // The margin makes each avatar plus its gap take exactly itemSpacing; an avatar
                // size of 40 and a spacing of 45 give a 5px margin.
                cParams.rightMargin = itemSpacing - avatarSize;
                cParams.gravity = Gravity.CENTER_VERTICAL;
                for (int i = 0; i < avatarCount; i++) {
                    CircleAvatarImageView avatarView = new CircleAvatarImageView(Recommend.this, avatarSize, avatarSize);
                    // All slots share one id, so onClick treats an avatar tap like a
                    // question-image tap and opens the question at the tagged row position.
                    avatarView.setId(R.id.recommand_item_circlevatar);
                    avatarView.setOnClickListener(Recommend.this);
                    AvatarHolder cHolder = new AvatarHolder();
                    cHolder.avatarView = avatarView;
                    holder.avatarList.add(cHolder);
                    holder.avatarsLayout.addView(avatarView, cParams);
                }
            }

            JSONObject qJson = sysQuestions.get(position);
            // The first min(length, avatarCount) answerers fill the slots, and the remaining slots
            // are hidden. When "answered_users" is absent or not an array, every slot is hidden.
            JSONArray avatarArray = qJson.optJSONArray("answered_users");
            if (avatarArray != null) {
                int avatarNums = avatarArray.length();
                avatarNums = Math.min(avatarNums, avatarCount);

                for (int i = 0; i < avatarNums; i++) {
                    AvatarHolder cHolder = holder.avatarList.get(i);
                    cHolder.avatarView.setVisibility(View.VISIBLE);
                    if (cHolder.avatarLoad != null) {
                        cHolder.avatarLoad.cancel();
                    }

                    // An element that is not an object leaves userObj null; the slot then loads an
                    // empty url with sex 0, which maps to placeholder 1.
                    JSONObject userObj = null;
                    try {
                        userObj = avatarArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String imgUrl = "";
                    int sex = 0;
                    if (userObj != null) {
                        imgUrl = userObj.optString("avatar");
                        String uid = userObj.optString("uid");
                        sex = userObj.optInt("sex");
                    }

                    // The row position in the tag lets onClick open the question this avatar
                    // belongs to.
                    cHolder.avatarView.setTag(position);
                    cHolder.avatarLoad = imageLoader.load(imgUrl, ImageLoader.forAvatar
                            (cHolder.avatarView, sex == 0 ? 1 : 2));
                }

                // Hiding the unused slots and cancelling their loads keeps a recycled row from
                // showing the previous question's answerers.
                for (int i = avatarNums; i < avatarCount; i++) {
                    AvatarHolder cHolder = holder.avatarList.get(i);
                    cHolder.avatarView.setVisibility(View.INVISIBLE);
                    if (cHolder.avatarLoad != null) {
                        cHolder.avatarLoad.cancel();
                    }
                }

            } else {
                for (int i = 0; i < avatarCount; i++) {
                    AvatarHolder cHolder = holder.avatarList.get(i);
                    cHolder.avatarView.setVisibility(View.INVISIBLE);
                    if (cHolder.avatarLoad != null) {
                        cHolder.avatarLoad.cancel();
                    }
                }
            }

            // Only "1" shows the today badge; the badge is removed from layout otherwise.
            String isTodayQ = qJson.optString("is_today_question");
            if ("1".equals(isTodayQ)) {
                holder.todayIcon.setVisibility(View.VISIBLE);
            } else {
                holder.todayIcon.setVisibility(View.GONE);
            }
            if ("4".equals(qJson.optString("flag"))) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.INVISIBLE);
            }

            holder.position = position;

            if (holder.picLoad != null) {
                holder.picLoad.cancel();
            }
            // The saveFlow setting picks the smaller "pic_url", as in the user rows.
            boolean isSaveSpaceSize = "true".equals(userConfig.saveFlow);
            String pic_url400 = null;
            if (isSaveSpaceSize) {
                pic_url400 = qJson.optString("pic_url");
            } else {
                pic_url400 = qJson.optString("pic_url400");
            }

            holder.picLoad = imageLoader.load(pic_url400, ImageLoader.forImage(holder.questionImage));
            holder.contentText.setText(qJson.optString("description"));

            // Counts of 99 or more show as "99+", so "150" shows "99+" and "98" shows "98". An
            // unparsable count is shown as the raw string unless toInt yields 99 or more.
            int answerNums = CommonUtils.toInt(qJson.optString("answer_num"));
            String answerStr = qJson.optString("answer_num");
            if (answerNums >= 99) {
                answerStr = "99+";
            }
            holder.answerNumText.setText(answerStr);
            holder.shareButton.setTag(position);
            holder.shareButton.setOnClickListener(Recommend.this);

            // The tag carries the row position that onClick converts back to an index.
            holder.questionImage.setTag(position);
            holder.questionImage.setOnClickListener(Recommend.this);

            convertView.setTag(holder);

            return convertView;
        }

    }

    /**
     * Picks the advert image field by screen width in pixels: up to 320 gives "thumb", up to 480
     * "pic2", up to 800 "pic3", and anything wider "pic4". Example: 720 gives "pic3" and 1080
     * gives "pic4".
     */
    public String getAdvertImageKey() {
        int screenWidth = CommonUtils.getScreenWidth(this);
        String resultKey = "thumb";
        if (screenWidth <= 320) {
            resultKey = "thumb";
        } else if (screenWidth <= 480) {
            resultKey = "pic2";
        } else if (screenWidth <= 800) {
            resultKey = "pic3";
        } else {
            resultKey = "pic4";
        }

        return resultKey;
    }

    /**
     * Opens the question detail for a user question, sending the row position and the current
     * userPage with isSystem "false".
     */
    public void openQuestionDetail(String id, int page, int qPosition,
                                   String userId) {
        Intent myIntent = new Intent(mContext, DetailQuestionActivity.class);
        myIntent.putExtra("from", "detail");
        myIntent.putExtra("isSystem", "false");
        myIntent.putExtra("position", qPosition);
        myIntent.putExtra("page", userPage);
        startActivity(myIntent);
    }

    /**
     * Routes every click by view id. Editor images and avatars open the editor question detail,
     * user avatars open a profile, and the two share buttons build share text. The filter button
     * opens the age picker and the close button hides the banner.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recommand_item_circlevatar:
            case R.id.everyday_question_image:
                // The tag is the row position set by SysListAdapter, converted back with toInt.
                String sysPosition = v.getTag().toString();
                MobclickAgent.onEvent(this, "shouye_meiriyiti");
                Intent myIntent = new Intent(mContext,
                        DetailQuestionActivity.class);
                myIntent.putExtra("from", "detail");
                myIntent.putExtra("isSystem", "true");
                // Sends sysPage, the next page to load, together with the tapped row position.
                myIntent.putExtra("page", sysPage);
                myIntent.putExtra("position", CommonUtils.toInt(sysPosition));
                startActivity(myIntent);
                break;
            case R.id.recom_user_avatar:
                String userId = v.getTag().toString();
                Intent profileInten = new Intent(mContext,
                        ShowProfileNewActivity.class);
                profileInten.putExtra("uid", userId);
                profileInten.putExtra("from", "1");
                startActivity(profileInten);
                break;
            // The share text is the description followed by lettered options. Example: "Q?" with
            // options ["x","y"] gives "Q? A、x; B、y;".
            case R.id.everyday_answer_share:
                //分享，同推荐用户
                int sysPos = CommonUtils.toInt(v.getTag().toString());
                JSONObject sysQues = sysQuestions.get(sysPos);
                Intent intent = new Intent(this, OpenMainLayer.class);
                String description = sysQues.optString("description");
                StringBuilder builder = new StringBuilder();
                builder.append(description);
                try {
                    // Editor items keep "options" as a JSON array; any exception while appending
                    // is swallowed, leaving the text built so far.
                    JSONArray optionsArray = sysQues.optJSONArray("options");
                    if (optionsArray != null && optionsArray.length() > 0) {
                        for (int i = 0; i < optionsArray.length(); i++) {
                            builder.append(" ").append(letterLabels[i] + "、").append(optionsArray.optString(i)).append(";");
                        }
                    }
                } catch (Exception e) {
                }
                intent.putExtra("from", 3);
                intent.putExtra("qid", sysQues.optString("id"));//id
                intent.putExtra("content", builder.toString());//问题
                intent.putExtra("pic", sysQues.optString("pic_url400"));//图片
                startActivity(intent);
                break;
            case R.id.wf_cont_share_img:
                int pos = CommonUtils.toInt(v.getTag().toString());
                JSONObject user = userQuestions.get(pos);
                //分享
                Intent shareIntent = new Intent(this, OpenMainLayer.class);
                String description1 = user.optString("description");
                StringBuilder builder1 = new StringBuilder();
                builder1.append(description1);
                try {
                    // User items have "options" parsed from its string form. A value that is not
                    // an array text throws, and the catch leaves just the description.
                    JSONArray optionsArray = new JSONArray(user.optString("options"));
                    if (optionsArray != null && optionsArray.length() > 0) {
                        for (int i = 0; i < optionsArray.length(); i++) {
                            builder1.append(" ").append(letterLabels[i] + "、").append(optionsArray.optString(i)).append(";");
                        }
                    }
                } catch (Exception e) {
                }
                shareIntent.putExtra("from", 3);
                shareIntent.putExtra("qid", user.optString("id"));//id
                shareIntent.putExtra("content", builder1.toString());//问题
                shareIntent.putExtra("pic", user.optString("pic_url400"));//图片
                startActivity(shareIntent);

                break;
            // The picker starts at the current filterAge and reports back under ageRequestCode.
            case R.id.header_btn_right2:
                MobclickAgent.onEvent(Recommend.this, "tuijian_shuaixuan");
                Intent ageIntent = new Intent(Recommend.this, ScrollPicker.class);
                ageIntent.putExtra("type", "searchAge");
                ageIntent.putExtra("index", filterAge);
                startActivityForResult(ageIntent, ageRequestCode);
                break;
            case R.id.recommand_adver_close:
                advertView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onReponse(Object reqId, InputStream response) throws IOException {
        String data = new String(CommonUtils.readBytes(response));
        if (reqId != null && reqId.equals(userLoadRequest)) {
            Message msg = handler.obtainMessage();
            // The first response on the load handle, normally the cached copy fed in by
            // loadUserList, is marked 2 and clears the flag. Its stream is closed here, while
            // network responses are instead passed to removeRequest.
            if (!userFirstLoad) {
                msg.arg1 = 0;
                hs.removeRequest(reqId);
            } else {
                msg.arg1 = 2;
                userFirstLoad = false;
                CommonUtils.closeQuietly(response);
            }
            msg.what = 1;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(userRefreshRequest)) {
            hs.removeRequest(reqId);
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.arg1 = 1;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(sysLoadRequest)) {
            Message msg = handler.obtainMessage();
            if (!sysFirstLoad) {
                msg.arg1 = 0;
                hs.removeRequest(reqId);
            } else {
                msg.arg1 = 2;
                sysFirstLoad = false;
                CommonUtils.closeQuietly(response);
            }
            msg.what = 2;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(sysRefreshRequest)) {
            hs.removeRequest(reqId);
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = 1;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(advertRequest)) {
            hs.removeRequest(reqId);
            Message msg = handler.obtainMessage();
            msg.what = 3;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(updateRequest)) {
            hs.removeRequest(reqId);
            Message msg = handler.obtainMessage();
            msg.what = 4;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(sysCheckRequest)) {
            hs.removeRequest(reqId);
            Message msg = handler.obtainMessage();
            msg.what = 50;
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (reqId != null && reqId.equals(userCheckRequest)) {
            hs.removeRequest(reqId);
            Message msg = handler.obtainMessage();
            msg.what = 51;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFileDownloaded(Object reqId, InputStream inputStream)
            throws IOException {

    }

    /**
     * Runs on the thread that created the activity, so all parsing results and view changes are
     * applied there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String allresultinfo = "";
            switch (msg.what) {
                case 1:
                    // A refresh response, even an empty one, clears the new-item flag and hides
                    // the marker.
                    if (msg.arg1 == 1) { // refresh
                        hasNewUserQuestion = false;
                        newMarker.setVisibility(View.INVISIBLE);
                    }
                    boolean noData = true;
                    ArrayList<JSONObject> tempcontent = new ArrayList<JSONObject>();
                    allresultinfo = msg.obj.toString();
                    if (allresultinfo != null && !"".equals(allresultinfo)) {
                        try {
                            JSONObject allresultJsonObjects = new JSONObject(
                                    allresultinfo);
                            JSONObject dataJson = allresultJsonObjects
                                    .optJSONObject("data");
                            // Expects {"data":{"data":[...]}}. A missing outer "data" makes
                            // dataJson null and throws; the catch swallows it and the response
                            // counts as no data.
                            if (dataJson.has("data")) {
                                JSONArray myArrayData = dataJson
                                        .optJSONArray("data");  // 全部数据
                                if (myArrayData.length() > 0) { // 有数据
                                    // While userPage is still 1, every non-refresh response with
                                    // items first empties the list and author map. A cached page
                                    // is then replaced by the first network page instead of being
                                    // followed by it.
                                    if (userPage == 1
                                            && msg.arg1 != 1) {// 第一页的数据
                                        userQuestionAuthors.clear();
                                        userQuestions.clear();
                                    }
                                    for (int i = 0; i < myArrayData.length(); i++) {
                                        JSONObject tempJsonArray = myArrayData
                                                .getJSONObject(i);
                                        if (tempJsonArray != null) {
                                            String qid = tempJsonArray.optString("id");
                                            // Each item is stamped with userPage as it stands now,
                                            // before the increment below.
                                            tempJsonArray.put("page", "" + userPage);
                                            tempcontent.add(tempJsonArray);
                                            userQuestionAuthors.put(qid, tempJsonArray.optString("uid"));
                                        }
                                    }
                                    noData = false;

                                    // Only a network load-more advances the page. Example: the
                                    // cached page and the first network page both leave or bring
                                    // userPage to 2, and the next pull-up asks for page 2.
                                    if (msg.arg1 == 0) {
                                        userPage++;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (!noData) {
                        if (msg.arg1 == 1) {  // refresh
                            // A refresh drops the userNewCount items at the head and inserts the
                            // fresh page in their place. Example: a first page of 24 sets
                            // userNewCount to 24, and a refresh returning 24 removes 24 and adds
                            // 24 at index 0.
                            if (userNewCount > 0 && tempcontent.size() > 0) {
                                // 删除旧数据
                                for (int i = 0; i < userNewCount; i++) {
                                    userQuestions.remove(0);
                                }
                            }
                            userQuestions.addAll(0, tempcontent);
                            userAdapter.notifyDataSetChanged();
                            userListView.onRefreshComplete();
                        } else {  // 加载数据
                            userQuestions.addAll(tempcontent);
                            userAdapter.notifyDataSetChanged();
                            userListView.onRefreshComplete();
                        }
                    } else {
                        // Without usable data, tempcontent holds whatever was parsed before a
                        // failure, usually nothing. It is appended without notifying the adapter,
                        // and the pull indicator is stopped.
                        userQuestions.addAll(tempcontent);
                        userListView.onRefreshComplete();
                    }
                    // Records the size of the batch now at the head: after a refresh or cached
                    // page (arg1 not 0), or after the first network load-more, which leaves
                    // userPage at 2. Later load-mores leave it unchanged.
                    if (tempcontent.size() > 0 && (msg.arg1 != 0 || userPage == 2)) {
                        userNewCount = tempcontent.size();
                    }

                    // The global progress view is hidden only here, after any user-list response.
                    progressView.setVisibility(View.GONE);
                    break;
                // Same parsing and merging rules as case 1, for the editor list, but without
                // touching the progress view.
                case 2:
                    if (msg.arg1 == 1) { // refresh
                        hasNewSysQuestion = false;
                        newMarker.setVisibility(View.INVISIBLE);
                    }
                    boolean nodata = true;
                    ArrayList<JSONObject> xbQues = new ArrayList<JSONObject>();
                    try {
                        allresultinfo = msg.obj.toString();
                        JSONObject allresultJsonObjects = new JSONObject(allresultinfo);
                        JSONObject dataJson = allresultJsonObjects
                                .optJSONObject("data");
                        if (dataJson.has("data")) {
                            JSONArray myArrayData = dataJson.optJSONArray("data");
                            if (myArrayData.length() > 0) { // 有数据
                                if (sysPage == 1 && msg.arg1 != 1) {// 第一页的数据
                                    sysQuestions.clear();
                                    sysQuestionAuthors.clear();
                                }

                                for (int i = 0; i < myArrayData.length(); i++) {
                                    JSONObject tempJsonObject = myArrayData
                                            .getJSONObject(i);
                                    if (tempJsonObject != null) {
                                        String qid = tempJsonObject.optString("id");
                                        // While sysPage is 1, today's questions are moved to the
                                        // front of the batch. Several of them end up in reverse
                                        // order, so [a, b(today), c(today)] becomes [c, b, a].
                                        if (sysPage == 1 && "1".equals(tempJsonObject.optString("is_today_question"))) {
                                            xbQues.add(0, tempJsonObject);
                                        } else {
                                            xbQues.add(tempJsonObject);
                                        }
                                        sysQuestionAuthors.put(qid, tempJsonObject.optString("uid"));
                                    }
                                }
                                if (msg.arg1 == 0) {
                                    sysPage++;
                                }
                                nodata = false;
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (!nodata) {
                        if (msg.arg1 == 1) {  // refresh
                            if (sysNewCount > 0 && xbQues.size() > 0) {
                                // 删除旧数据
                                for (int i = 0; i < sysNewCount; i++) {
                                    sysQuestions.remove(0);
                                }
                            }
                            sysQuestions.addAll(0, xbQues);
                            sysListView.onRefreshComplete();
                            sysAdapter.notifyDataSetChanged();
                        } else {  // 加载数据
                            sysQuestions.addAll(xbQues);
                            sysAdapter.notifyDataSetChanged();
                            sysListView.onRefreshComplete();
                        }
                    } else {
                        sysQuestions.addAll(xbQues);
                        sysListView.onRefreshComplete();
                    }
                    if (xbQues.size() > 0 && (msg.arg1 != 0 || sysPage == 2)) {
                        sysNewCount = xbQues.size();
                    }
                    break;
                // Shows the banner only when retcode is "1", the data array is non-empty and the
                // first entry's end_time is not in the past. The image field is chosen by
                // getAdvertImageKey.
                case 3:
                    try {
                        allresultinfo = msg.obj.toString();
                        JSONObject allresultJsonObjects = new JSONObject(allresultinfo);
                        String retCode = allresultJsonObjects.optString("retcode");
                        if ("1".equals(retCode)) {
                            JSONArray allDatas = allresultJsonObjects.optJSONArray("data");
                            if (allDatas == null || allDatas.length() == 0) {// 无广告
                                // Returning leaves handleMessage directly, so nothing after the
                                // switch runs for an empty advert list.
                                return;
                            }
                            final JSONObject onedata = allDatas.getJSONObject(0);

                            long endTime = AppUtils.parseDateToMillis(onedata.optString("end_time"));
                            if (endTime >= System.currentTimeMillis()) {
                                String pic_url400 = onedata.optString(getAdvertImageKey());
                                final String questionId = onedata.optString("question_id");
                                final ImageView imageView = (ImageView) findViewById(R.id.recommand_adver_image);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A non-empty question_id opens that question; otherwise
                                        // the entry's "url" is opened with ACTION_VIEW. Both paths
                                        // hide the banner afterwards.
                                        if (questionId != null && !questionId.equals("")) {
                                            Intent myIntent = new Intent(mContext, Detail.class);
                                            myIntent.putExtra("id", questionId);
                                            myIntent.putExtra("from", "adver");
                                            startActivity(myIntent);
                                            advertView.setVisibility(View.GONE);
                                        } else {
                                            MobclickAgent.onEvent(mContext, "recommand_guanggao");
                                            Intent intent = new Intent();
                                            intent.setAction("android.intent.action.VIEW");
                                            Uri content_url = Uri.parse(onedata.optString("url"));
                                            intent.setData(content_url);
                                            startActivity(intent);
                                            advertView.setVisibility(View.GONE);
                                        }
                                    }
                                });

                                imageLoader.load(pic_url400, new ImageLoader.ImageLoadListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onResponse(
                                            ImageLoader.ImageResponse response, boolean isImmediate) {
                                        // The banner is sized and made visible whenever a response
                                        // arrives, even one without a bitmap.
                                        if (response.getBitmap() != null)
                                            imageView.setImageBitmap(response.getBitmap());

                                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) advertView.getLayoutParams();
                                        rl.height = AppUtils.getIconSizeForScreen(Recommend.this);
                                        advertView.setLayoutParams(rl);
                                        advertView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Prompts for an update when retcode is "1" and the response has "vername" and a
                // "vercode" above the installed version code. Any exception, such as a missing
                // "retcode", is swallowed and no dialog appears.
                case 4:
                    try {
                        allresultinfo = msg.obj.toString();
                        JSONObject jo = new JSONObject(allresultinfo);
                        String curVerName = jo.getString("retcode");
                        int curVer = AppUtils.getVersionCode(mContext);
                        if ("1".equals(curVerName)) {
                            if (jo.has("vername") && jo.has("vercode")
                                    && jo.getInt("vercode") > curVer) {
                                upgradeNeeded = true;
                                // An absent or empty "content" falls back to the built-in upgrade
                                // message.
                                if (jo.has("content") && !"".equals(jo.getString("content"))) {
                                    updateContent = jo.getString("content");
                                } else {
                                    updateContent = getResources().getString(R.string.if_upgrade_message);
                                }
                                updateUrl = jo.getString("url");
                                AppUtils.showTitledDialog(Recommend.this, "更新提示",
                                        updateContent, 2, new Handler() {
                                            @Override
                                            public void dispatchMessage(Message msg) {
                                                switch (msg.what) {
                                                    // Only `what` 1 from the dialog starts the download
                                                    // service with updateUrl and reports a stat event;
                                                    // other results do nothing.
                                                    case 1:
                                                        Intent upIntent = new Intent(mContext,
                                                                UpdateService.class);
                                                        upIntent.putExtra("url", updateUrl);
                                                        mContext.startService(upIntent);
                                                        AppServices.getInstance(mContext).getStatManager().report("201000");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Scans the first page from the check request. The first item whose uid differs
                // from the uid stored for its id, including an id not in the map (null), sets the
                // flag and stops the scan. The marker is shown only when the editor tab is
                // visible.
                case 50: //检测小编题更新
                    allresultinfo = msg.obj.toString();
                    try {
                        JSONObject allresultJsonObjects = new JSONObject(allresultinfo);
                        JSONObject dataJson = allresultJsonObjects
                                .optJSONObject("data");
                        if (dataJson != null && dataJson.has("data")) {
                            JSONArray myArrayData = dataJson
                                    .optJSONArray("data");
                            if (myArrayData != null && myArrayData.length() > 0) { // 有数据
                                Log.i("dali", "检测小编题");
                                for (int i = 0; i < myArrayData.length(); i++) {
                                    JSONObject tempJsonObject = myArrayData.getJSONObject(i);
                                    String authorName = tempJsonObject.optString("uid");
                                    String author = sysQuestionAuthors.get(tempJsonObject
                                            .optString("id"));

                                    if (!authorName.equals(author)) {
                                        Log.i("dali", "有新的小编题");
                                        hasNewSysQuestion = true;
                                        if (currentTab == 1) {
                                            newMarker.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Same comparison as case 50 for user questions, but the scan continues after a
                // match; the outcome is the same flag and marker.
                case 51: // 检测用户题更新
                    allresultinfo = msg.obj.toString();
                    try {
                        JSONObject allresultJsonObjects = new JSONObject(
                                allresultinfo);
                        JSONObject dataJson = allresultJsonObjects
                                .optJSONObject("data");
                        if (dataJson != null && dataJson.has("data")) {
                            JSONArray myArrayData = dataJson
                                    .optJSONArray("data");
                            if (myArrayData != null && myArrayData.length() > 0) { // 有数据
                                Log.i("dali", "检测用户题");
                                for (int i = 0; i < myArrayData.length(); i++) {
                                    JSONObject tempJsonObject = myArrayData.getJSONObject(i);
                                    String authorName = tempJsonObject.optString("uid");
                                    String author = userQuestionAuthors.get(tempJsonObject
                                            .optString("id"));

                                    if (!authorName.equals(author)) {
                                        Log.i("dali", "有新的用户题");
                                        hasNewUserQuestion = true;
                                        if (currentTab == 0) {
                                            newMarker.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs only when a network is available. It sends the version name, device id and the channel
     * and client values from channel config, and its response is handled as what 4.
     */
    public void checkAppUpdate() {
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            String curVerName = AppUtils.getVersionName(this);
            String deviceString = DeviceInfo.getDeviceId(this);
            String channelID = AppServices.getInstance(getApplicationContext()).getChannelConfig().getValue("channelID");
            String clientID = AppServices.getInstance(getApplicationContext()).getChannelConfig().getValue("clientID");
            updateRequest = hs.request(this,
                    new String[]{"update_client.php?",
                            "version=" + curVerName + "&deviceid="
                                    + deviceString + "&channelid=" + channelID + "&clientid="
                                    + clientID}, null,
                    "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        }
    }

    /**
     * Marks questions whose ids appear in the current user's answeredQids as answered ("1"). The
     * user adapter is refreshed only if something changed, tab 0 is visible and the adapter
     * exists. Editor items are marked too but not redrawn, since SysListAdapter does not read
     * "is_answerd".
     */
    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> alreadyAnswerQ = um.getCurrentUser().answeredQids;

        if (alreadyAnswerQ != null && alreadyAnswerQ.size() > 0) {
            // 更新用户回答过的题目
            boolean isRefreshList = false;
            for (int i = 0; i < userQuestions.size(); i++) {
                JSONObject currQ = userQuestions.get(i);
                String val = currQ.optString("id");
                // Empty ids are skipped in the user list; the editor loop below has no such check.
                if (!CommonUtils.isEmpty(val)) {
                    // 检测是否回答过
                    if (AppUtils.containsString(val, alreadyAnswerQ)) {
                        try {
                            // 标注已回答
                            currQ.put("is_answerd", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        isRefreshList = true;
                    }
                }
            }
            if (isRefreshList && currentTab == 0 && userAdapter != null) {
                // 根据回答状态,更新字体颜色
                userAdapter.notifyDataSetChanged();
            }

            // 每日一题
            for (int i = 0; i < sysQuestions.size(); i++) {
                JSONObject currQ = sysQuestions.get(i);
                String val = currQ.optString("id");
                if (AppUtils.containsString(val, alreadyAnswerQ)) {
                    try {
                        currQ.put("is_answerd", "1");// 标注已回答
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 0 means no first back press is pending; otherwise it holds the time of that press in
     * milliseconds.
     */
    private long lastBackPressTime = 0;

    /**
     * A second back press within 2000 ms of the first sends the user to the home screen without
     * finishing this activity. Example: a press at 1000 shows the toast, and a press at 2500 goes
     * home; a press at 4000 would first reset the window and show the toast again. The back key is
     * always consumed, and other keys fall through after the reset check.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long currTime = System.currentTimeMillis();
        if (currTime - lastBackPressTime > 2000) {
            lastBackPressTime = 0;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lastBackPressTime == 0) {
                lastBackPressTime = currTime;
                AppUtils.showToast(Recommend.this, "再按一次返回到桌面");
            } else if (currTime - lastBackPressTime <= 2000) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the base class tears the activity down.
        unregisterResumeReceiver();
        super.onDestroy();
    }

}
