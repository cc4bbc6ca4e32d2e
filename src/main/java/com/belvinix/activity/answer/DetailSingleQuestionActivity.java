/*
 * Shows one question with its options, cover picture or video and asker profile, and lets the user
 * answer it, report it or share it. onCreate reads the intent extras, sets up the header and
 * views, creates the handler, then asks for the question. Responses arrive in onReponse or in the
 * listeners made by submitAnswer and submitOtherAnswer. These turn each response into a Message
 * with what 100 (question data), 200 (report result) or 300 (answer result) and post it to the
 * handler, which updates the screen on the UI thread. questionJson is filled by the 100 case and
 * then read by binding, option building, sharing, reporting and the result screens, so those
 * features act on an empty object until the load succeeds.
 */
package com.belvinix.activity.answer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.ShowLargePhotoActivity;
import com.belvinix.activity.guide.DetailGuideActivity;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.recorder.CircleProgressView;
import com.belvinix.recorder.DownloadTask;
import com.belvinix.recorder.PlayerView;
import com.belvinix.recorder.SurfaceVideoPlayer;
import com.belvinix.recorder.TextureVideoPlayer;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.RecommendMyImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题详情
 */
public class DetailSingleQuestionActivity extends BaseActivity implements View.OnClickListener, ResponseListener {

    /**
     * Labels option rows by position; addOptionViews, shareQuestion and the 300 handler all index
     * it with the option index, so option 0 shows "A" and option 2 shows "C".
     */
    private final String[] listIdTitle = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Set only when a report response carries retcode "1"; showReportDialog reads it to refuse a
     * second report from this activity instance.
     */
    protected boolean hasReported = false;
    /**
     * Assigned once in initViews to a texture-backed or surface-backed player depending on the SDK
     * level; every playback call goes through this PlayerView reference.
     */
    PlayerView videoView = null;
    //提交答案的请求id
    protected Object addAnswerRequestId;
    private Context context;
    /**
     * From the "id" extra; sent as qid in the load request and in answer requests, and forwarded
     * to the result screens.
     */
    private String questionId;
    /**
     * From the "uid" extra and possibly null; the 100 handler then fills it from the loaded
     * question's uid before it is forwarded to result screens.
     */
    private String uid;
    private LayoutInflater inflater;
    /**
     * True only when the "from" extra equals "system"; loadQuestion then leaves uid out of the
     * request.
     */
    private boolean fromSystem = false;
    /**
     * Starts as an empty object so optString calls made before the load return empty strings;
     * replaced by the first element of the response "data" array.
     */
    private JSONObject questionJson = new JSONObject();
    private RecommendMyImageView picImage;
    private ImageView avatarImage;
    private TextView ageText, nameText, loginTimeText, contentText, signText;
    private ImageView sexImage, distanceImage;
    private LinearLayout optionContainer;
    //其他答案对话框
    private Dialog otherAnswerDialog;
    private String username;
    //获取数据的id
    private Object dataRequestId;
    //其他答案和举报的请求id
    private Object answerRequestId, complainRequestId;
    //用于记录缓存的视频数据
    private HashMap<String, String> videoPathCache = new HashMap<String, String>();
    // 用户配置
    protected SettingsManager settingsManager;
    protected UserConfig userConfig;
    private Handler handler;
    private PullToRefreshScrollView pullToRefreshView;

    //图片加载器
    private ImageLoader imageLoader;
    private FrameLayout progressLayout;

    /**
     * 视频播放控件
     */
    private ImageView playButton;
    private CircleProgressView progressView;
    /**
     * Sent as the flag query parameter when loading: 1 by default, 2 when the activity was opened
     * with "from" = "system".
     */
    private int flag = 1;
    private TextView distanceText;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_detail_video);
        inflater = LayoutInflater.from(this);
        imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
        context = this;
        settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
        userConfig = settingsManager.getUserConfig();


        // Runs before the extras are read and before any request, so the guide screen is launched
        // on top while this screen is still empty.
        showGuideIfFirst();

        Intent intent = getIntent();
        questionId = intent.getStringExtra("id");
        uid = intent.getStringExtra("uid");
        if ("system".equals(getIntent().getStringExtra("from"))) {
            fromSystem = true;
            flag = 2;
        } else {
            fromSystem = false;
        }
        // Order matters: initViews creates the views and videoView that the handler touches, and
        // the handler must exist before loadQuestion because its response is posted to it.
        initHeader();
        initViews();
        initHandler();
        loadQuestion(questionId);

    }

    /**
     * 初始化头部
     */
    private void initHeader() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.header_btn_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.header_text_center);
        titleText.setText("话题搭讪");

        ImageButton shareBtn = (ImageButton) findViewById(R.id.header_btn_right2);
        shareBtn.setImageResource(R.drawable.button_globaltop_share);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(this);

        // Shown while the question loads; the 100 case hides it as soon as a response arrives,
        // even one with no data.
        progressLayout = (FrameLayout) findViewById(R.id.profile_detail_progress);
    }

    /**
     * 第一次进入展示答题的引导界面
     */
    private void showGuideIfFirst() {
        // The guide opens only when detailGuideShown is exactly "false". The flag is saved as
        // "true" before starting it, so it shows once. A null userConfig or null flag never shows
        // it.
        if (userConfig != null && userConfig.detailGuideShown != null && "false".equals(userConfig.detailGuideShown)) {
            userConfig.detailGuideShown = "true";
            settingsManager.saveConfig(userConfig);
            Intent mIntent = new Intent(this, DetailGuideActivity.class);
            startActivity(mIntent);
        }
    }

    /**
     * 初始化问题
     *
     * @param questionId 问题id
     */
    private void loadQuestion(String questionId) {
        // Builds a query such as "mod=question&func=answer_user_3&uid=U&qid=Q&flag=1"; for a
        // system question it becomes "mod=question&func=answer_user_3&qid=Q&flag=2" with no uid.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("mod=question&func=answer_user_3");
        if (!fromSystem) {
            sBuilder.append("&uid=");
            sBuilder.append(uid);
        }
        sBuilder.append("&qid=");
        sBuilder.append(questionId);
        sBuilder.append("&flag=");
        sBuilder.append(flag);
        // The returned id is kept in dataRequestId so onReponse can recognise this response and
        // tag it with what 100.
        dataRequestId = hs.request(this, new String[]{"cmiajax/?", sBuilder.toString()}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    private void initHandler() {
        // Created in onCreate on the main thread, so the overridden dispatchMessage runs on the UI
        // thread even though responses are read elsewhere.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                // Messages whose obj is null are dropped. The response listeners send such an
                // empty message when the request id matches none they know, so stray responses do
                // nothing.
                if (msg.obj != null) {
                    switch (msg.what) {
                        case 100:
                            JSONArray arrQuestion;
                            JSONObject objQuestion;
                            try {
                                progressLayout.setVisibility(View.GONE);
                                objQuestion = new JSONObject(msg.obj.toString());
                                // Expects a body like {"data":[{...}]}; only element 0 is bound,
                                // and a missing or empty array leaves the views unfilled.
                                arrQuestion = objQuestion.optJSONArray("data");
                                if (arrQuestion != null && arrQuestion.length() > 0) {
                                    questionJson = arrQuestion.getJSONObject(0);
                                    // A question link carries no uid: the asker is the loaded question's.
                                    if (uid == null) uid = questionJson.optString("uid");
                                    bindQuestionData();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 200:
                            //举报的返回结果
                            try {
                                // retcode "1" means success; any other value, including a missing
                                // one, shows the failure toast and leaves hasReported false.
                                String retcode = new JSONObject(msg.obj.toString()).optString("retcode");
                                if ("1".equals(retcode)) {
                                    hasReported = true;
                                    AppUtils.showToast(context, "举报成功");
                                } else {
                                    AppUtils.showToast(context, "举报失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Placed after the try so the waiting dialog opened before
                            // reportQuestion is closed even when the body is not valid JSON.
                            dismissMyDialog(2);
                            break;
                        case 300:
                            //提交答案的返回结果
                            dismissMyDialog(2);
                            String str3 = msg.obj.toString();

                            try {
                                JSONObject json = new JSONObject(str3);
                                String retCode = json.optString("retcode");
                                // Codes -1, -3 and -4 show a reason and keep the user here; every
                                // other code, including -2 (already answered), goes on to the
                                // result screen, and -2 only changes isFirst to 0.
                                if ("-1".equals(retCode)) {
                                    AppUtils.showToast(context, "答题失败：不能回答自己的问题");
                                } else if ("-3".equals(retCode)) {
                                    AppUtils.showToast(context, "答题失败：您与该用户的交友取向不匹配");
                                } else if ("-4".equals(retCode)) {
                                    AppUtils.showToast(context, "答题失败：这道题目已经被删除");
                                } else {

                                    int isFirst = 1;
                                    if ("-2".equals(retCode)) {
                                        AppUtils.showToast(context, "已经回答过这道题");
                                        isFirst = 0;
                                    }


                                    // Filled by submitAnswer or submitOtherAnswer with the chosen
                                    // option index and text.
                                    Bundle bundle = msg.getData();
                                    String listAnswerValueTemp = bundle.getString("listAnswerValueTemp");
                                    int listAnswerKeyTemp = bundle.getInt("listAnswerKeyTemp");

                                    //如果是系统的
                                    if ("2".equals(questionJson.optString("flag"))) {
                                        Intent intent = new Intent(DetailSingleQuestionActivity.this, ResultSystemActivity.class);
                                        Bundle data = new Bundle();
                                        data.putString("myoption_value", listAnswerValueTemp);
                                        // The key is sent 1-based, so index 0 ("A") is sent as
                                        // "1".
                                        data.putString("myoption_key", "" + (listAnswerKeyTemp + 1));
                                        data.putString("content", questionJson.optString("content"));
                                        data.putString("qid", questionId);
                                        data.putString("uid", uid);
                                        data.putString("pic", questionJson.optString("pic_big"));

                                        // The "to" extra is forwarded only when it equals
                                        // "callToAnswer".
                                        String to = getIntent().getStringExtra("to");
                                        if ("callToAnswer".equals(to)) {
                                            data.putString("to", "callToAnswer");
                                        }

                                        // Produces text like " A、Yes; B、No;" from every entry in
                                        // options, including a trailing other-answer entry that
                                        // addOptionViews did not draw.
                                        StringBuilder sb = new StringBuilder();
                                        JSONArray options = questionJson
                                                .optJSONArray("options");
                                        if (options.length() > 0) {
                                            for (int i = 0; i < options.length(); i++) {
                                                sb.append(" ");
                                                sb.append(listIdTitle[i] + "、");
                                                sb.append(options.optJSONObject(i).optString("value"));
                                                sb.append(";");
                                            }

                                            // 加上其他答案
                                            if (msg.arg1 == 100 && listAnswerKeyTemp >= options.length()) {
                                                sb.append(" ");
                                                sb.append(listIdTitle[options.length()]
                                                        + "、");
                                                sb.append("我有其它答案");
                                                sb.append(";");
                                            }
                                        }

                                        data.putString("allAnswers", sb.toString());

                                        intent.putExtras(data);
                                        startActivity(intent);
                                    } else {

                                        // Result intent for a user question: hasUid "true", the
                                        // resolved uid and isFirst (0 only for retcode -2).
                                        Intent intent = new Intent();
                                        intent.putExtra("qid", questionId);
                                        intent.putExtra("hasUid", "true");
                                        intent.putExtra("uid", uid);
                                        intent.putExtra("isFirst", isFirst);
                                        String to = getIntent().getStringExtra("to");
                                        // Non-"callToAnswer" entries get from="detail";
                                        // "callToAnswer" entries get the "to" extra back instead.
                                        if (!"callToAnswer".equals(to)) {
                                            intent.putExtra("from", "detail");
                                        } else {
                                            intent.putExtra("to", "callToAnswer");
                                        }

                                        StringBuilder sb = new StringBuilder();
                                        JSONArray options = questionJson
                                                .optJSONArray("options");
                                        if (options.length() > 0) {
                                            for (int i = 0; i < options.length(); i++) {
                                                sb.append(" ");
                                                sb.append(listIdTitle[i] + "、");
                                                sb.append(options.optJSONObject(i).optString("value"));
                                                sb.append(";");
                                            }

                                            // 加上其他答案
                                            if (msg.arg1 == 100 && listAnswerKeyTemp >= options.length()) {
                                                sb.append(" ");
                                                sb.append(listIdTitle[options.length()]
                                                        + "、");
                                                sb.append("我有其它答案");
                                                sb.append(";");
                                            }
                                        }
                                        intent.putExtra("allAnswers", sb.toString());
                                        intent.setClass(context, UserResultActivity.class);
                                        startActivity(intent);
                                    }

                                    // Closes this screen after starting the result screen, so Back
                                    // from the result does not return here.
                                    finish();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * 初始化views
     */
    private void initViews() {
        signText = (TextView) findViewById(R.id.editor_sign_show);
        contentText = (TextView) findViewById(R.id.detail_content);//问题详情
        ageText = (TextView) findViewById(R.id.detail_age);
        avatarImage = (ImageView) findViewById(R.id.detail_avatar);
        distanceText = (TextView) findViewById(R.id.detail_distance);
        loginTimeText = (TextView) findViewById(R.id.detail_login_time);
        nameText = (TextView) findViewById(R.id.detail_name);
        sexImage = (ImageView) findViewById(R.id.detail_sex);
        optionContainer = (LinearLayout) findViewById(R.id.answer_option);
        picImage = (RecommendMyImageView) findViewById(R.id.recommand_item_image);
        distanceImage = (ImageView) findViewById(R.id.detail_distance_image);


        //隐藏引导
        findViewById(R.id.answer_option_guide).setVisibility(View.GONE);

        avatarImage.setOnClickListener(this);

        pullToRefreshView = (PullToRefreshScrollView) findViewById(R.id.mylayout);
        // A tap on the scroll content first ends any pull state, then opens the report dialog.
        pullToRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pullToRefreshView.onRefreshComplete();
                // 举报
                showReportDialog();
            }

        });

        // The pull label reads as a report prompt, but onRefresh below is empty, so reporting
        // starts only from the tap listener.
        pullToRefreshView.getLoadingLayoutProxy().setRefreshingLabel("举报提问");
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

        });


        FrameLayout playLayout = (FrameLayout) findViewById(R.id.recommand_item_video_parent);
        playButton = (ImageView) findViewById(R.id.recommand_item_start);
        progressView = (CircleProgressView) findViewById(R.id.recommand_item_progress);

        // TextureView-based playback needs API 14; older devices get a SurfaceView-based player
        // with the same id and PlayerView interface.
        if (Build.VERSION.SDK_INT >= 14) {
            //只支持4.0以上的
            TextureVideoPlayer playTexture = new TextureVideoPlayer(this);
            playTexture.setId(R.id.recommand_item_videoview);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            playTexture.setLayoutParams(layoutParams);
            // Index 0 makes the player the first child, so the play button and progress ring from
            // the layout are drawn over it.
            playLayout.addView(playTexture, 0);
            videoView = playTexture;
        } else {
            //因为TextureView是4.0之后才有的，因此这里做一层适配
            SurfaceVideoPlayer playSurface = new SurfaceVideoPlayer(this);
            playSurface.setId(R.id.recommand_item_videoview);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            playSurface.setLayoutParams(layoutParams);
            playLayout.addView(playSurface, 0);
            videoView = playSurface;
        }

        //设置控件的监听器
        videoView.setMediaStateListener(new PlayerView.PlayerListener() {
            @Override
            public void onResult(boolean isSuccess) {
                Log.i("video", "OnDownLoadingListener");
                //如果下载成功
                if (isSuccess) {
                    videoView.setReady(false);
                    playButton.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    picImage.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRelease() {
                picImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStart() {
                //通知播放
                Log.i("video", "OnPlayListener");
                playButton.setVisibility(View.GONE);
                // Fades the cover out only on the first start; later starts after a pause find it
                // already gone and skip the animation.
                if (picImage.getVisibility() == View.VISIBLE) {
                    picImage.startAnimation(AnimationUtils.loadAnimation(DetailSingleQuestionActivity.this, R.anim.video_alpha_anim));
                    picImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompletion() {
                playButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPause() {
                playButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReady() {

            }

            @Override
            public void onFileError(String path) {

            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both controls hidden means the video is playing, so a tap pauses it; while
                // either is visible a tap on the video does nothing here.
                if (playButton.getVisibility() != View.VISIBLE &&
                        progressView.getVisibility() != View.VISIBLE) {
                    videoView.pause();
                }
            }

        });
        // The ring stays hidden until a download result or playback state shows it.
        progressView.setVisibility(View.GONE);
    }

    /**
     * Fills the screen from questionJson; called from the 100 case only when data exists.
     */
    private void bindQuestionData() {
        final String videoPath = questionJson.optString("video");
        // The listener captures the video URL of this load, so playButton always plays the
        // question that was bound.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playVideo(videoView, progressView, playButton, videoPath);
            }

        });
        // Video mode needs flag "4" and API 14; an empty video path leaves the player and play
        // button as the layout set them. All other cases hide the player and make the picture open
        // the large view through onClick.
        if ("4".equals(questionJson.optString("flag")) && Build.VERSION.SDK_INT >= 14) {
            //有视频和图片
            if (videoPath == null || "".equals(videoPath)) {
            } else {
                playButton.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
            }
        } else {
            //只有图
            picImage.setLight(true);
            videoView.setVisibility(View.GONE);
            picImage.setOnClickListener(this);
        }
        contentText.setText(questionJson.optString("content"));
        String flag = questionJson.optString("flag");
        String sex = questionJson.optString("sex");
        //系统的问题
        if ("2".equals(flag)) {
            signText.setVisibility(View.VISIBLE);
            signText.setText("小柚子的官方帐号");
            // 统计系统问题
            MobclickAgent.onEvent(context, "answer_sys");
            sexImage.setVisibility(View.GONE);
            ageText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            loginTimeText.setVisibility(View.GONE);
            distanceImage.setVisibility(View.GONE);
        } else {
            // 统计用户问题
            MobclickAgent.onEvent(context, "answer_normal");
            // 年龄

            String age = questionJson.optString("age") + "岁";

            // sex "1" gets the male icon and blue age text; any other value, including empty, gets
            // the female icon and pink text.
            if ("1".equals(sex)) {
                sexImage.setImageResource(R.drawable.nan);
                ageText.setText(Html.fromHtml("<font color='#4cbbcd'>" + age + "</font>"));
            } else {
                sexImage.setImageResource(R.drawable.nv);
                ageText.setText(Html.fromHtml("<font color='#e6639a'>" + age + "</font>"));
            }

            //1小时前登录
            loginTimeText.setText(questionJson.optString("login_time") + "登录");
            //0.1km
            String distance = questionJson.optString("distance");
            // "0" is shown as "0.1km"; other values get "km" appended, so "2.5" shows "2.5km".
            if ("0".equals(distance)) distance = "0.1km";
            else distance += "km";
            distanceText.setText(distance);
        }
        username = questionJson.optString("username");
        nameText.setText(username);

        //头像
        String avatarString50 = questionJson.optString("avatar_70");
        // The second argument to forAvatar is 2 when sex is "1" and 1 otherwise.
        imageLoader.load(avatarString50, (ImageLoader.forAvatar(avatarImage, "1".equals(sex) ? 2 : 1)));


        // 原图
        boolean isSaveFlow = "true".equals(userConfig.saveFlow);
        String picString = questionJson.optString("pic_big");
        if (isSaveFlow) {
            //如果省流量
            picString = questionJson.optString("pic_400");
        }
        imageLoader.load(picString, new ImageLoader.ImageLoadListener() {
            public void onError(VolleyError error) {
            }

            public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
                Bitmap loadedImage = response.getBitmap();
                if (loadedImage != null) {
                    int width = loadedImage.getWidth();
                    int height = loadedImage.getHeight();
                    int maxWidth = CommonUtils.getScreenWidth(context);
                    // Scales to screen width keeping the aspect ratio: a 600x400 bitmap on a
                    // 1080-pixel-wide screen becomes 1080x720.
                    int showHeight = height * maxWidth / width;
                    picImage.setImageBitmap(loadedImage);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) picImage.getLayoutParams();
                    params.width = maxWidth;
                    params.height = showHeight;
                    picImage.setLayoutParams(params);
                }
            }

            public void onStart() {
            }
        });

        // onClick reads this tag to open the full-size picture in ShowLargePhotoActivity.
        picImage.setTag(questionJson.optString("pic_big"));

        //动态添加所有节点
        try {
            addOptionViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 动态添加所有的选项视图
     *
     * @throws JSONException
     */
    private void addOptionViews() throws JSONException {
        // One row per option plus a final other-answer row, each 70dp high with a 4px bottom
        // margin.
        JSONArray mJsonArray = questionJson.optJSONArray("options");
        if (mJsonArray.length() > 0) {
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                    (ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.global_px70dp)));
            mParams.setMargins(0, 0, 0, 4);
            int shownCount = mJsonArray.length();
            for (int i = 0; i < mJsonArray.length(); i++) {

                final String listAnswerValueTemp = mJsonArray.optJSONObject(i).optString("value");
                final int listAnswerKeyTemp = i;
                // A last entry reading "我有其它答案" at index 2 or above is not drawn, because the
                // other-answer button added below stands for it; shownCount then becomes its
                // index.
                if (i > 1 && i == mJsonArray.length() - 1 && "我有其它答案".equals(listAnswerValueTemp)) {
                    shownCount = i;
                    break;
                } else {
                    View myView = inflater.inflate(R.layout.answer_detail_list_items, null);
                    final TextView itemTitle = (TextView) myView.findViewById(R.id.ItemTitle);
                    final TextView itemText = (TextView) myView.findViewById(R.id.ItemText);
                    final ImageView ItemImage = (ImageView) myView.findViewById(R.id.ItemImage);
                    itemTitle.setText(listIdTitle[i]);
                    // Long option text is shortened to 20 through AppUtils.truncateToLength before
                    // display.
                    itemText.setText(AppUtils.truncateToLength(listAnswerValueTemp, 20));
                    optionContainer.addView(myView, mParams);
                    // Returning true consumes every event, so the row handles presses itself:
                    // pressed look on DOWN, restore and submit on UP, restore without submitting
                    // on CANCEL.
                    myView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // 改变背景图片
                                view.setBackgroundResource(R.drawable.btn_answer_bg_pressed);
                                itemTitle.setTextColor(Color.WHITE);
                                itemText.setTextColor(Color.WHITE);
                                ItemImage.setImageResource(R.drawable.dt2);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // 统计点击答题
                                MobclickAgent.onEvent(context, "dati_huida");
                                // 监听后复原背景图片
                                view.setBackgroundResource(R.drawable.btn_answer_bg);
                                itemTitle.setTextColor(getResources().getColor(R.color.select_title));
                                itemText.setTextColor(getResources().getColor(R.color.font_color2));
                                ItemImage.setImageResource(R.drawable.dt1);
                                //记录答题数据
                                submitAnswer(listAnswerKeyTemp, listAnswerValueTemp);
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                view.setBackgroundResource(R.drawable.btn_answer_bg);
                                itemTitle.setTextColor(getResources().getColor(R.color.select_title));
                                itemText.setTextColor(getResources().getColor(R.color.font_color2));
                                ItemImage.setImageResource(R.drawable.dt1);
                            }
                            return true;
                        }
                    });
                }
            }
            // Added after the options with the same layout params, so it sits last in
            // optionContainer.
            View otherView = inflater.inflate(R.layout.answer_detail_list_other_items, null);
            Button otherBtn = (Button) otherView.findViewById(R.id.other_answer);
            // The tag holds the number of option rows shown, leaving out a skipped trailing "other"
            // entry. onClick reads it back as keyLength, so 4 entries ending in that entry give 3.
            otherBtn.setTag(shownCount);
            otherBtn.setOnClickListener(this);
            optionContainer.addView(otherView, mParams);
        }
    }

    private void playVideo(PlayerView videoPlayTextureView,
                           CircleProgressView circleProgressView,
                           ImageView startImageView,
                           String respondResultString) {
        // An empty, null or literal "null" URL does nothing, which covers optString returning
        // "null" text.
        if (respondResultString == null || "".equals(respondResultString) || "null".equals(respondResultString)) {
            return;
        }
        // Only the RESET state loads a file: the in-memory map first, then fs.getCachedFile
        // (stored in the map when found), and otherwise a new DownloadTask. Any other state
        // toggles play and pause.
        if (videoPlayTextureView.getPlayState() == PlayerView.PlayState.RESET) {
            String tempFile = videoPathCache.get(respondResultString);
            if (tempFile != null) {
                videoPlayTextureView.play(tempFile);
            } else {
                tempFile = fs.getCachedFile(respondResultString, null);
                if (tempFile != null) {
                    videoPathCache.put(respondResultString, tempFile);
                    videoPlayTextureView.play(tempFile);
                } else {
                    //开始下载的回调
                    DownloadTask asyncTask = new DownloadTask(videoPlayTextureView, circleProgressView, fs, videoPathCache);
                    if (Build.VERSION.SDK_INT >= 14) {
                        // On API 14 and above the thread-pool executor lets this download run
                        // alongside other AsyncTasks instead of queueing behind them.
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, respondResultString);
                    } else {
                        asyncTask.execute(respondResultString);
                    }
                    // The running task is kept as the play button's tag.
                    startImageView.setTag(asyncTask);
                }
            }
        } else {
            videoPlayTextureView.togglePlayback();
        }
    }

    /**
     * 提交答案
     */

    public void submitAnswer(final int listAnswerKeyTemp, final String listAnswerValueTemp) {
        // Sends the option 1-based, so tapping row "B" (index 1) sends option=2.
        final String qid = questionId;

        // Uses its own listener rather than the activity's, so the 300 message can carry this
        // tap's index and text in its bundle.
        addAnswerRequestId = hs.request(new ResponseListener() {
            @Override
            public void onReponse(Object id, InputStream data) throws IOException {
                String myresponse = new String(CommonUtils.readBytes(data));
                hs.removeRequest(id);
                Message msg = handler.obtainMessage();
                // An id that is not the latest addAnswerRequestId leaves obj null, and the handler
                // drops that message.
                if (id.equals(addAnswerRequestId)) {
                    msg.what = 300;
                    Bundle bundle = new Bundle();
                    bundle.putInt("listAnswerKeyTemp", listAnswerKeyTemp);
                    bundle.putString("listAnswerValueTemp", listAnswerValueTemp);
                    msg.setData(bundle);
                    msg.obj = myresponse;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onFileDownloaded(Object id, InputStream data) throws IOException {
            }
        }, new String[]{"cmiajax/?", "mod=question&func=add_answer&qid=" + qid
                + "&option=" + (listAnswerKeyTemp + 1)}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        // The waiting dialog opens after the request starts; the 300 case dismisses it first
        // thing.
        showDialog(2);

    }

    /**
     * 分享话题
     */
    private void shareQuestion() {
        try {
            Intent mIntent = new Intent(this, OpenMainLayer.class);
            // The shared content is the question text followed by every labelled option, e.g. "Q
            // A、Yes; B、No;".
            String title = questionJson.optString("content");
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            JSONArray options = questionJson
                    .optJSONArray("options");
            if (options.length() > 0) {
                for (int i = 0; i < options.length(); i++) {
                    sb.append(" ");
                    sb.append(listIdTitle[i] + "、");
                    sb.append(options.getJSONObject(i).optString("value"));
                    sb.append(";");
                }
            }

            mIntent.putExtra("from", 3);
            mIntent.putExtra("qid", questionJson.optString("qid"));
            mIntent.putExtra("content", new String(sb.toString()));
            mIntent.putExtra("pic", questionJson.optString("pic_small"));
            startActivity(mIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.recommand_item_image:
                //大图
                MobclickAgent.onEvent(context, "answer_large_pic");
                Intent mIntent = new Intent(this, ShowLargePhotoActivity.class);
                // The tag is pic_big set in bindQuestionData, never the smaller pic_400.
                mIntent.putExtra("pic_large", paramView.getTag().toString());
                startActivity(mIntent);
                break;
            case R.id.header_btn_left:
                finish();
                break;
            case R.id.header_btn_right2:
                // 分享问题
                MobclickAgent.onEvent(context, "answer_detail_share");
                shareQuestion();
                break;

            case R.id.other_answer:
                // The tag is the shown row count set in addOptionViews.
                int keyLength = CommonUtils.toInt(paramView.getTag().toString());
                showOtherAnswerDialog(keyLength);
                break;
        }
    }

    /**
     * 显示其他答案对话框
     *
     * @param keyLength 选项个数
     */
    private void showOtherAnswerDialog(final int keyLength) {
        // The dialog is built once and then reused, so keyLength and any typed text from the first
        // opening stay in effect on later openings.
        if (otherAnswerDialog != null) {
            otherAnswerDialog.show();
        } else {
            otherAnswerDialog = new Dialog(this, R.style.Dialog_loading);

            View view = LayoutInflater.from(this).inflate(
                    R.layout.answer_other_dialog, null);

            Button confirmButton = (Button) view
                    .findViewById(R.id.setting_account_bind_confirm);
            Button cancelButton = (Button) view
                    .findViewById(R.id.setting_account_bind_cancel);
            final EditText textView = (EditText) view
                    .findViewById(R.id.setting_account_bind_text);
            Window dialogWindow = otherAnswerDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Fixes the dialog width to the 432dp dimension while the height follows the content.
            lp.width = getResources().getDimensionPixelSize(
                    R.dimen.global_px432dp);
            dialogWindow.setAttributes(lp);

            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String content = textView.getText().toString().trim();
                    // Trimmed empty input shows a toast and keeps the dialog open; otherwise the
                    // answer is sent and the dialog closed.
                    if ("".equals(content)) {
                        AppUtils.showToast(context, "请输入你的答案");
                    } else {
                        submitOtherAnswer(content, keyLength);
                        otherAnswerDialog.dismiss();
                    }

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    otherAnswerDialog.dismiss();
                }
            });

            otherAnswerDialog.addContentView(view,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            otherAnswerDialog.setCancelable(true);
            otherAnswerDialog.setCanceledOnTouchOutside(true);
            otherAnswerDialog.show();
        }
    }

    /**
     * 提交其他答案
     *
     * @param content   答案内容
     * @param keyLength 选项个数
     */
    private void submitOtherAnswer(final String content, final int keyLength) {
        // The waiting dialog opens before the request and is dismissed in the 300 case.
        showDialog(2);

        // uid and qid come from the loaded question, not from the intent fields, so this needs
        // questionJson to be bound.
        String uidValue = questionJson.optString("uid");
        String qidValue = questionJson.optString("qid");

        answerRequestId = hs.request(new ResponseListener() {

            @Override
            public void onReponse(Object id, InputStream data) throws IOException {
                String myresponse = new String(CommonUtils.readBytes(data));
                hs.removeRequest(id);

                Message msg = handler.obtainMessage();
                if (id.equals(answerRequestId)) {
                    msg.what = 300;
                    Bundle bundle = new Bundle();
                    // keyLength is the shown row count, so the result screen shows key keyLength + 1;
                    // with 3 rows that is "4".
                    bundle.putInt("listAnswerKeyTemp", keyLength);
                    bundle.putString("listAnswerValueTemp", "我有其它答案");
                    msg.setData(bundle);
                    msg.obj = myresponse;
                    // arg1 100 tells the 300 case this was a free-text answer, which decides
                    // whether the other-answer line is added.
                    msg.arg1 = 100;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onFileDownloaded(Object id, InputStream data) throws IOException {

            }

        }, new String[]{
                "cmiajax/?",
                "mod=question&func=add_answer&option=10&uid=" + uidValue + "&qid="
                        + qidValue + "&content=" + Uri.encode(content)}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

    }

    /**
     * 举报问题
     *
     * @param listAnswerKeyTemp 举报原因的序号
     */
    private void reportQuestion(int listAnswerKeyTemp) {
        String uidValue = questionJson.optString("uid");
        String qidValue = questionJson.optString("qid");
        // Passes this activity as listener, so the reply reaches onReponse, is matched against
        // complainRequestId and becomes what 200. sort_key is fixed at 20, and detail_sort_key is
        // the reason index plus one, so the first reason sends 1.
        complainRequestId = hs.request(this, new String[]{"cmiajax/?",
                "mod=police&func=add_complain&target_uid=" + uidValue
                        + "&target_id=" + qidValue + "&sort_key=" + 20
                        + "&detail_sort_key=" + ((listAnswerKeyTemp) + 1)}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * 问题举报Diallog
     */
    public void showReportDialog() {
        // Reasons in list order; the chosen row index comes back as keyid.
        String[] arrayClick = new String[]{"包含政治内容", "包含色情内容",
                "包含辱骂内容", "涉及知识产权", "包含广告或欺诈内容"};
        Handler questionHandler = new Handler() {
            public void handleMessage(Message msg) {
                // keyid arrives as a String in the HashMap carried by msg.obj and is parsed before
                // the switch.
                int keyId = CommonUtils.toInt((String) ((HashMap) msg.obj).get("keyid"));
                switch (msg.what) {
                    case 1:
                        // Returns before the wait dialog is shown, so a repeat attempt only shows
                        // the toast and sends nothing.
                        if (hasReported) {
                            AppUtils.showToast(context, "已经举报过该问题了");
                            return;
                        } else {
                            showDialog(2);
                            reportQuestion(keyId);
                        }
                        break;
                }

            }
        };
        AppUtils.showListDialogWithCancel(this, "举报提问", 1, arrayClick,
                questionHandler, 1, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("test", this.getComponentName() + "onDestroy");
        // Drops pending messages so no response is handled after destroy, which would touch
        // finished views or start result screens.
        if (handler != null) {
            handler.removeMessages(100);
            handler.removeMessages(200);
            handler.removeMessages(300);
            handler.removeMessages(400);
        }
    }

    @Override
    public void onReponse(Object id, InputStream inputStream) throws IOException {
        String responseContent = new String(CommonUtils.readBytes(inputStream));
        hs.removeRequest(id);
        Message msg = handler.obtainMessage();
        // An id matching neither field leaves obj null, and the handler ignores that message.
        if (id.equals(dataRequestId)) {//获取数据
            msg.what = 100;
            msg.obj = responseContent;
        } else if (id.equals(complainRequestId)) {
            msg.what = 200;
            msg.obj = responseContent;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onFileDownloaded(Object id, InputStream inputStream) throws IOException {
    }

}
