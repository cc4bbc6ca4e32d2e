/*
 * Shows how another user's answer to a question compares with the viewer's own answer, and offers
 * comment, chat, share and next-question actions. onCreate reads intent extras and sets up the
 * header and the main-thread handler. Each onResume starts a chain: requestInstepDetail asks for
 * the question's options, and onReponse posts that reply as message 5. The handler builds
 * allAnswers and then calls requestResult, whose reply comes back as message 400. The first
 * successful 400 fills the fields and inflates one of three layouts into container; later ones
 * only refresh the comment count. onDestroy recycles the bitmaps and drops queued messages.
 */
package com.belvinix.activity.answer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.message.ChatMain;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.ThreadUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the click listener for every button it wires up and as the network callback whose
 * replies are handed to handler.
 */
public class UserResultActivity extends BaseActivity implements View.OnClickListener, ResponseListener {

    /**
     * The other user's option key. It comes from "own_option", or on the ProfileAnswerDialog path
     * from the "key" extra plus one. It is compared with answerOption to decide whether the two
     * answers match.
     */
    private int optionKey;// 对方答案的key
    private String ownOptionValue; // 对方答案的value值
    private String content; // 题目内容
    private String uid; // 用户ID
    private String qid; // 问题ID
    private String nick; // 用户昵称
    /**
     * Kept as the raw string from "comment_num" and passed through AppUtils.formatBadgeCount for
     * the comment button label. It is refreshed on every later result load.
     */
    private String commentNum;
    private String picBig;
    /**
     * Comes from the "visiable" key or is forced to 1. When the answers differ it picks layout 1
     * (value 1) or layout 2 (anything else), and it also picks the analytics event in
     * openChatMessage.
     */
    private int visible; // 是否可见

    private String sex; // 用户性别
    /**
     * The viewer's own option key from "answer_option"; a match with optionKey selects the
     * same-answer layout.
     */
    private int answerOption;
    private String answerOptionValue;
    private String avatar200;

    private String avatar70;
    private String avatar50b;
    /**
     * Defaults to 0 when the extra is missing; only 1 together with matching answers sends the
     * ACTION_ADD_USER broadcast.
     */
    private int isFirst;
    /**
     * Origin tag. "detail" switches the header icon. "ProfileAnswerDialog" makes the handler take
     * the other user's data from the intent extras and makes a tap on the picture finish this
     * screen.
     */
    private String from;
    private LayoutInflater inflater;
    private RelativeLayout container;
    /**
     * Token returned by hs.request for the result call; onReponse compares incoming ids against it
     * with equals to route the reply to message 400.
     */
    private Object requestId;
    /**
     * Stays true until a result has been laid out. Afterwards a 400 message only touches the
     * comment button, so no layout is inflated into container a second time.
     */
    private boolean firstLoad = true;

    /**
     * Built in onCreate on the main thread, so replies that arrive through onReponse update views
     * on the UI thread.
     */
    private Handler handler;

    /**
     * Null until layout 1 or the same-answer layout is inflated; layout 2 has no comment button,
     * which is why the refresh path checks for null.
     */
    private Button commentButton;
    private ImageView pictureView;
    private ImageView secondaryPictureView;
    /**
     * Holds the most recently rotated avatar; onDestroy recycles it together with the other bitmap
     * fields.
     */
    protected Bitmap avatarBitmap;
    protected Bitmap decorBitmap;
    private Bitmap resultBitmap;
    private Bitmap centerBitmap;
    private ImageLoader imageLoader;
    private FrameLayout loadingProgress;
    /**
     * Written from the worker thread in requestInstepDetail and read in onReponse to route the
     * reply to message 5.
     */
    private Object instepRequestId;
    /**
     * Starts from the "allAnswers" extra when one is given and is overwritten by a successful
     * options reply. It is passed on to the share screen.
     */
    private String allAnswers = ""; // 题目的所有回答
    /**
     * Maps a zero-based option index to its label, so index 0 gives "A" and index 2 gives "C".
     */
    private final String[] letters = new String[] { "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z" };
    private final boolean initialFlag = false;
    /**
     * Keeps the "already greeted" toast to one showing per instance, even though onResume runs on
     * every return to this screen.
     */
    private boolean answeredToastShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_result);
        inflater = LayoutInflater.from(this);
        imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        qid = intent.getStringExtra("qid");
        isFirst = intent.getIntExtra("isFirst", 0);
        from = intent.getStringExtra("from");

        // Checking hasExtra first keeps the "" default, because getStringExtra would otherwise
        // return null for a missing key.
        if (intent.hasExtra("allAnswers")) {
            allAnswers = intent.getStringExtra("allAnswers");
        }

        firstLoad = true;
        loadingProgress = (FrameLayout) findViewById(R.id.loading_progress);
        // 初始化控件
        initViews();
        // 初始化handler
        initHandler();
        // Records "position" in the default preferences; commit writes synchronously before
        // onCreate returns.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editorDefault = sp.edit();
        editorDefault.putString("position", "201041");
        editorDefault.commit();

    }

    /**
     * 初始化控件.
     */
    private void initViews() {

        ImageButton homeButton = (ImageButton) findViewById(R.id.header_btn_left);

        // Only the icon differs between the two origins; in both cases a tap goes to onClick and
        // finishes this screen.
        if ("detail".equals(from)) {
            homeButton.setImageResource(R.drawable.button_globaltop_home);
        } else {
            homeButton.setImageResource(R.drawable.button_globaltop_back);
        }

        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.header_text_center);
        titleTextView.setText("话题搭讪");

        // The share button can be tapped before the result arrives, and in that case the question
        // fields it forwards are still null.
        ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right2);
        shareButton.setImageResource(R.drawable.button_globaltop_share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(this);

        // All three result layouts are inflated into this container.
        container = (RelativeLayout) findViewById(R.id.user_result_contain);

    }

    /**
     * 初始化handler.
     */
    private void initHandler() {

        // Overriding dispatchMessage means every message is handled here directly, by its what
        // code: 5 for the options reply and 400 for the result reply.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                // Expects {"retcode":"1","data":{"data":[{"options":[...]}]}}. For example,
                // options ["Yes","No"] give " A、Yes; B、No;". Any parse failure is swallowed and
                // leaves allAnswers as it was.
                case 5:

                    try {
                        String str = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(str);
                        String retcode = jsonObject.optString("retcode");
                        if (retcode.equals("1")) {

                            JSONObject jsonObj = jsonObject.optJSONObject("data");
                            JSONArray jsonArray = jsonObj.optJSONArray("data");
                            JSONObject result = jsonArray.optJSONObject(0);
                            JSONArray answerArray = result.optJSONArray("options");
                            if (answerArray.length() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < answerArray.length(); i++) {
                                    sb.append(" ");
                                    sb.append(letters[i] + "、");
                                    sb.append(answerArray.get(i));
                                    sb.append(";");
                                }
                                allAnswers = sb.toString();

                            }
                        }
                    } catch (Exception e) {
                    }
                    // Runs whether or not parsing succeeded, so the result request always follows
                    // an options reply; this is the only place requestResult is called.
                    requestResult();
                    break;
                // The reply to requestResult. It is only handled when msg.obj is present and
                // retcode is "1".
                case 400:
                    if (msg.obj != null) {

                        try {
                            JSONObject json = new JSONObject(msg.obj.toString());
                            String ret = json.optString("retcode");
                            if ("1".equals(ret)) {
                                JSONObject jsonObject = json.getJSONObject("data");

                                commentNum = jsonObject.optString("comment_num");

                                // 非首次加载时只刷新评论数
                                if (!firstLoad) {
                                    if (commentButton != null) {
                                        commentButton.setText(AppUtils.formatBadgeCount(commentNum)
                                                + " 评论");
                                    }
                                    // Leaves dispatchMessage at once; firstLoad is already false
                                    // here.
                                    return;
                                }

                                answerOption = jsonObject.optInt("answer_option");
                                answerOptionValue = jsonObject.optString("answer_option_value");
                                picBig = jsonObject.optString("pic_big");
                                content = jsonObject.optString("content");
                                // The key string "visiable" is read exactly as the server field is
                                // named.
                                visible = jsonObject.optInt("visiable");
                                int isLast = jsonObject.optInt("option_latest");

                                // On this path the other user's details come from the intent
                                // extras rather than the reply, and visible is forced to 1.
                                if ("ProfileAnswerDialog".equals(from)) {
                                    visible = 1;

                                    Bundle bundle = getIntent().getExtras();

                                    // A missing "option_latest" or "key" extra reads as 0.
                                    isLast = bundle.getInt("option_latest");
                                    optionKey = bundle.getInt("key");
                                    ownOptionValue = bundle.getString("option");
                                    // Example: key 2 and option "Tea" give "C Tea", and optionKey
                                    // becomes 3 before it is compared with answerOption.
                                    ownOptionValue = letters[optionKey] + " " + ownOptionValue;
                                    optionKey++;

                                    sex = bundle.getString("sex");
                                    nick = bundle.getString("nick");
                                    avatar70 = bundle.getString("avatar_70");
                                    avatar50b = bundle.getString("avatar_50b");
                                    avatar200 = bundle.getString("avatar_200");

                                } else {
                                    optionKey = jsonObject.optInt("own_option");
                                    ownOptionValue = jsonObject.optString("own_option_value");
                                    sex = jsonObject.optString("sex");
                                    nick = jsonObject.optString("nick");
                                    // JSONObject.optString returns the text "null" for a JSON
                                    // null, so both cases become an empty nickname.
                                    if (nick == null || "null".equals(nick)) {
                                        nick = "";
                                    }
                                    avatar70 = jsonObject.optString("avatar_70");
                                    avatar50b = jsonObject.optString("avatar_50b");
                                    // On this path avatar200 is filled from "avatar_130", while
                                    // the dialog path reads the "avatar_200" extra.
                                    avatar200 = jsonObject.optString("avatar_130");
                                }

                                // When option_latest is 1, the first two characters of the
                                // viewer's answer are dropped. The stripped text is kept only if
                                // it equals "我有其它答案"; for example "D 我有其它答案" becomes "我有其它答案". Any
                                // other value stays as received.
                                if (isLast == 1 && answerOptionValue != null && answerOptionValue.length() > 2) {
                                    String tempString = answerOptionValue.substring(2, answerOptionValue.length());

                                    if ("我有其它答案".equals(tempString)) {
                                        answerOptionValue = tempString;
                                    }
                                }

                                // Sent only when the screen was opened with isFirst 1 and both
                                // users chose the same option. The broadcast carries the profile
                                // and question data for receivers of ACTION_ADD_USER.
                                if (isFirst == 1 && optionKey == answerOption) {
                                    // 答案相同时广播添加该用户
                                    Intent intent = new Intent(AppConstants.ACTION_ADD_USER);
                                    intent.putExtra("cation", "addUser");
                                    intent.putExtra("uid", uid);
                                    intent.putExtra("qid", qid);
                                    intent.putExtra("avatar", avatar200);
                                    intent.putExtra("age", jsonObject.optString("age"));
                                    intent.putExtra("distance", jsonObject.optString("distance"));
                                    intent.putExtra("sex", sex);
                                    intent.putExtra("nick", nick);
                                    intent.putExtra("q_content", content);
                                    intent.putExtra("q_answer", answerOptionValue);
                                    sendBroadcast(intent);
                                }

                                // Equal keys show the same-answer layout. Otherwise visible picks
                                // layout 1 when it is 1 and layout 2 for any other value.
                                if (optionKey == answerOption) {
                                    showNewResultLayout();

                                } else if (visible == 1) {
                                    showNormalResult();
                                } else {
                                    showNormalResultSecondLayout();
                                }

                                // Reached only after a full successful parse. If the reply fails,
                                // firstLoad stays true and the next onResume tries the whole
                                // layout again.
                                firstLoad = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        };
    }

    /**
     * 答案不同页面展示1.
     */
    @SuppressWarnings("deprecation")
    private void showNormalResult() {

        // Layout for different answers when visible is 1: the other user's large avatar, both
        // choices, and comment and message buttons.
        inflater.inflate(R.layout.activity_result_normal_activity1, container);

        // A sex of "1" picks the first image; any other value, including null, picks the "_f"
        // variant.
        if ("1".equals(sex)) {
            decorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xx2);
        } else {
            decorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xx2_f);
        }
        TextView otherTextView = (TextView) findViewById(R.id.answer_result_normal_other_answer);
        TextView yourTextView = (TextView) findViewById(R.id.answer_result_normal_your_answer);

        // Only the label is coloured through Html.fromHtml; the label reads 他选 for sex "1" and 她选
        // otherwise. Both answers are shortened by AppUtils.truncateToTenChars.
        otherTextView.setText(Html.fromHtml("<font color='#12A899'>"
                + ((sex != null && sex.equals("1")) ? "他选" : "她选") + "：</font>"
                + AppUtils.truncateToTenChars(ownOptionValue)));
        yourTextView.setText(Html.fromHtml("<font color='#12A899'>你选：</font>"
                + AppUtils.truncateToTenChars(answerOptionValue)));

        pictureView = (ImageView) findViewById(R.id.answer_result_normal_pic);
        pictureView.setOnClickListener(this);
        // The avatar is drawn square, using the global_px200dp dimension for both sides.
        final int imageW = getResources().getDimensionPixelSize(R.dimen.global_px200dp);
        final int imageH = imageW;
        imageLoader.load(avatar200, new ImageLoader.ImageLoadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(VolleyError error) {
                // On a load error the fallback avatar goes through the same showAvatar path, so
                // the staged animation still plays.
                int fallbackAvatar = R.drawable.default_m_200;
                if ("1".equals(sex)) {
                    fallbackAvatar = R.drawable.default_m_200;
                } else {
                    fallbackAvatar = R.drawable.default_f_200;
                }
                avatarBitmap = BitmapFactory.decodeResource(getResources(), fallbackAvatar);
                showAvatar(avatarBitmap);
            }

            @Override
            public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
                Bitmap loadedImage = response.getBitmap();
                // Only a non-null bitmap reaches showAvatar; the progress overlay is hidden inside
                // showAvatar.
                if (loadedImage != null) {
                    showAvatar(loadedImage);
                }
            }

            // Stages the reveal. The avatar is rotated 5 degrees and animates at once, the block
            // holding the decor image animates after an 800 ms offset, and the message button and
            // both answers appear after 1300 ms.
            public void showAvatar(Bitmap loadedImage) {
                loadingProgress.setVisibility(View.GONE);
                avatarBitmap = AppUtils.rotateBitmap(imageW, imageH, loadedImage, 5);
                pictureView.setImageBitmap(avatarBitmap);
                View avatarParent = findViewById(R.id.answer_result_normal_photos);
                Animation animation = AnimationUtils.loadAnimation(UserResultActivity.this,
                        R.anim.rotate_scale_trans_in_normal);
                avatarParent.startAnimation(animation);
                avatarParent.setVisibility(View.VISIBLE);

                ImageView text = (ImageView) findViewById(R.id.answer_result_normal_text2);
                text.setImageBitmap(decorBitmap);

                RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.answer_result_normal_not_rela);
                Animation animation8 = AnimationUtils.loadAnimation(UserResultActivity.this,
                        R.anim.answer_trans_anim);
                animation8.setStartOffset(800);
                relativeLayout2.startAnimation(animation8);
                relativeLayout2.setVisibility(View.VISIBLE);
                // A new Handler created in this callback posts the final reveal step to the thread
                // the callback runs on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.answer_result_normal_messageBtn);
                        linearLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.answer_result_normal_other_answer).setVisibility(View.VISIBLE);
                        findViewById(R.id.answer_result_normal_your_answer).setVisibility(View.VISIBLE);
                    }
                }, 1300);

            }

        });

        // The label uses the count known when the layout is inflated; later counts arrive through
        // the 400 refresh path.
        commentButton = (Button) findViewById(R.id.answer_result_normal_comment);
        commentButton.setText(AppUtils.formatBadgeCount(commentNum) + " 评论");
        commentButton.setOnClickListener(this);

        findViewById(R.id.answer_result_normal_msg).setOnClickListener(this);
    }

    /**
     * 答案不同页面展示2.
     */
    @SuppressWarnings("deprecation")
    private void showNormalResultSecondLayout() {
        // Layout for different answers when visible is not 1: two small tilted avatars around a
        // fixed centre image and a next-question button.
        inflater.inflate(R.layout.activity_result_normal_activity2, container);
        Button nextBtn = (Button) findViewById(R.id.answer_result_normal_next);
        nextBtn.setOnClickListener(this);
        ImageView answer_result_normal2_center = (ImageView) findViewById(R.id.answer_result_normal2_center);
        // Kept in a field so onDestroy can recycle it.
        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jg8);
        answer_result_normal2_center.setImageBitmap(centerBitmap);
        TextView myTextView = (TextView) findViewById(R.id.answer_result_normal_other_answer);
        TextView yourTextView = (TextView) findViewById(R.id.answer_result_normal_your_answer);
        myTextView.setText(Html.fromHtml("<font color='#12A899'>"
                + (sex != null && sex.equals("1") ? "他选" : "她选") + "：</font>"
                + AppUtils.truncateToTenChars(ownOptionValue)));
        yourTextView.setText(Html.fromHtml("<font color='#12A899'>你选：</font>"
                + AppUtils.truncateToTenChars(answerOptionValue)));

        final ImageView image = (ImageView) findViewById(R.id.answer_result_normal_pic);

        // Both avatars share a square size taken from global_px68dp.
        final int imageW = getResources().getDimensionPixelSize(R.dimen.global_px68dp);
        final int imageH = imageW;
        final ImageView image2 = (ImageView) findViewById(R.id.answer_result_normal_backpic);
        // Loads the avatar of um.getCurrentUser(), rotated +10 degrees; on error it uses a 130
        // fallback chosen by that user's sex.
        imageLoader.load(um.getCurrentUser().avatar, new ImageLoader.ImageLoadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(VolleyError error) {
                int fallbackAvatar = R.drawable.default_m_130;
                if ("1".equals(um.getCurrentUser().sex)) {
                    fallbackAvatar = R.drawable.default_m_130;
                } else {
                    fallbackAvatar = R.drawable.default_f_130;
                }
                Bitmap map = BitmapFactory.decodeResource(getResources(), fallbackAvatar);
                avatarBitmap = AppUtils.rotateBitmap(imageW, imageH, map, 10);
                image.setImageBitmap(avatarBitmap);
            }

            @Override
            public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
                Bitmap loadedImage = response.getBitmap();
                if (loadedImage != null) {
                    avatarBitmap = AppUtils.rotateBitmap(imageW, imageH, loadedImage, 10);
                    image.setImageBitmap(avatarBitmap);
                }
            }
        });

        // Loads the other user's avatar50b, rotated −10 degrees. Only this load hides the progress
        // overlay, on both success and error.
        imageLoader.load(avatar50b, new ImageLoader.ImageLoadListener() {
            @Override
            public void onStart() {
            }
            @Override
            public void onError(VolleyError error) {
                loadingProgress.setVisibility(View.GONE);
                // Starts from the female fallback and switches to the male one only for sex "1".
                int fallbackAvatar = R.drawable.default_f_130;
                if ("1".equals(sex)) {
                    fallbackAvatar = R.drawable.default_m_130;
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), fallbackAvatar);
                image2.setImageBitmap(bitmap);
            }

            @Override
            public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
                loadingProgress.setVisibility(View.GONE);
                Bitmap loadedImage = response.getBitmap();
                if (loadedImage != null) {
                    resultBitmap = AppUtils.rotateBitmap(imageW, imageH, loadedImage, -10);
                    image2.setImageBitmap(resultBitmap);
                }
            }
        });
        findViewById(R.id.answer_result_normal_next).setOnClickListener(this);
    }

    /**
     * 答案相同页面展示.
     */
    @SuppressWarnings("deprecation")
    private void showNewResultLayout() {

        // The same-answer layout uses the xx1 decor images, chosen by the other user's sex as in
        // layout 1.
        if ("1".equals(sex)) {
            decorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xx1);
        } else {
            decorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xx1_f);
        }
        inflater.inflate(R.layout.answer_result_nomal_new1, container);

        final TextView textView = (TextView) findViewById(R.id.answer_result_normal_result);

        // Only one choice is shown, since both users picked the same option.
        textView.setText(Html.fromHtml("<font color='#12A899'>你们选：</font>"
                + AppUtils.truncateToTenChars(answerOptionValue)));

        final LinearLayout answer_result_normal_messageBtn = (LinearLayout) findViewById(R.id.answer_result_normal_messageBtn);

        pictureView = (ImageView) findViewById(R.id.answer_result_normal_pic);
        pictureView.setOnClickListener(this);
        final int imageW = getResources().getDimensionPixelSize(R.dimen.global_px200dp);
        final int imageH = imageW;
        // Same avatar flow as layout 1, except the fallback images are the 130 variants.
        imageLoader.load(avatar200, new ImageLoader.ImageLoadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(VolleyError error) {
                int fallbackAvatar = R.drawable.default_m_130;
                if ("1".equals(sex)) {
                    fallbackAvatar = R.drawable.default_m_130;
                } else {
                    fallbackAvatar = R.drawable.default_f_130;
                }
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), fallbackAvatar);
                showAvatar(bitmap);
            }

            @Override
            public void onResponse(ImageLoader.ImageResponse response, boolean isImmediate) {
                Bitmap loadedImage = response.getBitmap();
                if (loadedImage != null) {
                    showAvatar(loadedImage);
                }
            }

            // Uses setAnimation and startNow rather than startAnimation. The decor image's 500 ms
            // offset is set before startNow, so it still delays that animation. At 1300 ms the
            // result text, the message button and answer_result_normal_jg2 appear.
            public void showAvatar(Bitmap loadedImage) {
                loadingProgress.setVisibility(View.GONE);
                avatarBitmap = AppUtils.rotateBitmap(imageW, imageH, loadedImage, 5);
                pictureView.setImageBitmap(avatarBitmap);
                View avatarParent = findViewById(R.id.answer_result_normal_photos);
                Animation animation = AnimationUtils.loadAnimation(UserResultActivity.this,
                        R.anim.rotate_scale_trans_in_normal);
                avatarParent.setAnimation(animation);
                animation.startNow();
                avatarParent.setVisibility(View.VISIBLE);
                final ImageView text = (ImageView) findViewById(R.id.answer_result_normal_text2);
                text.setImageBitmap(decorBitmap);
                Animation animation3 = AnimationUtils.loadAnimation(UserResultActivity.this,
                        R.anim.answer_trans_anim);
                text.setAnimation(animation3);
                animation3.setStartOffset(500);
                animation3.startNow();
                text.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.answer_result_normal_jg2).setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        answer_result_normal_messageBtn.setVisibility(View.VISIBLE);
                    }
                }, 1300);
            }
        });

        commentButton = (Button) findViewById(R.id.answer_result_normal_comment);
        commentButton.setText(AppUtils.formatBadgeCount(commentNum) + " 评论");
        commentButton.setOnClickListener(this);

        findViewById(R.id.answer_result_normal_msg).setOnClickListener(this);
    }

    /**
     * 请求情景详情数据.
     */
    public void requestInstepDetail() {
        // Without a qid neither request is sent, because requestResult is only reached through the
        // options reply.
        if (qid == null || CommonUtils.isEmpty(qid)) {
            return;
        }

        // The request is issued from a worker thread; its reply still reaches the UI through
        // handler.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder sBuilder = new StringBuilder();
                // Example query for qid 42: "mod=relation&func=get_instep_detail&qids=42".
                sBuilder.append("mod=relation&func=get_instep_detail&qids=").append(qid);
                instepRequestId = hs.request(UserResultActivity.this, new String[] { "cmiajax/?",
                                sBuilder.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            }
        });
    }

    /**
     * 请求答案结果数据.
     */
    private void requestResult() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("mod=question&func=user_question_result");
        sBuilder.append("&qid=");
        sBuilder.append(qid);
        // uid is appended only when the "hasUid" extra is the exact string "true".
        if ("true".equals(getIntent().getStringExtra("hasUid"))) {
            sBuilder.append("&uid=").append(uid);
        }

        // Unlike the options request, this one is issued on the thread running the handler.
        requestId = hs.request(this,
                new String[] { "cmiajax/?", sBuilder.toString() }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        // The whole stream is read into one string using the platform default charset before it is
        // routed.
        String str = new String(CommonUtils.readBytes(data));
        // The two id checks are independent, and each one posts the reply text to handler under
        // its own message code.
        if (id.equals(requestId)) {
            hs.removeRequest(id);
            Message msg = handler.obtainMessage();
            msg.what = 400;
            msg.obj = str;
            handler.sendMessage(msg);
        }
        if (id.equals(instepRequestId)) {
            hs.removeRequest(id);
            Message msg = handler.obtainMessage();
            msg.what = 5;
            msg.obj = str;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        // Back or home simply closes this screen.
        case R.id.header_btn_left:
            MobclickAgent.onEvent(mContext, "answer_user_result_back");
            finish();
            break;
        // Forwards the question, the viewer's answer and the options text to the share screen,
        // with "from" set to 4.
        case R.id.header_btn_right2:
            MobclickAgent.onEvent(mContext, "answer_complete_share");
            Intent intent = new Intent(this, OpenMainLayer.class);
            intent.putExtra("from", 4);
            intent.putExtra("qid", qid);
            intent.putExtra("content", content);
            intent.putExtra("pic", picBig);
            intent.putExtra("myoption_value", answerOptionValue);
            intent.putExtra("allAnswers", allAnswers);
            startActivity(intent);
            break;

        // On the ProfileAnswerDialog path finish() does not stop this case, so the profile screen
        // still opens after this screen is closed.
        case R.id.answer_result_normal_pic:
            if ("ProfileAnswerDialog".equals(from)) {
                finish();
            }
            Intent profileInten = new Intent(mContext, ShowProfileNewActivity.class);
            profileInten.putExtra("uid", uid);
            profileInten.putExtra("from", "1");
            startActivity(profileInten);
            break;

        // Opened with request code 1000. When the user returns, onResume reloads the result, which
        // refreshes the comment count.
        case R.id.answer_result_normal_comment:
            MobclickAgent.onEvent(mContext, "answer_result_comment");
            Intent commentIntent = new Intent(this, CommentListActivity.class);
            commentIntent.putExtra("qid", qid);
            commentIntent.putExtra("uid", uid);
            startActivityForResult(commentIntent, 1000);
            break;
        case R.id.answer_result_normal_msg:
            openChatMessage();
            break;
        // Opens Detail for the same qid, forwarding the "to" marker and any age range, then closes
        // this screen.
        case R.id.answer_result_normal_next:
            MobclickAgent.onEvent(mContext, "answer_question_next");
            Intent intent2 = new Intent();
            intent2.setClass(this, Detail.class);
            intent2.putExtra("from", "result");
            if ("callToAnswer".equals(getIntent().getStringExtra("to"))) {
                intent2.putExtra("to", "callToAnswer");
            }
            intent2.putExtra("id", qid);
            // endAge is forwarded only together with startAge and reads as 0 when it is missing.
            if (getIntent().hasExtra("startAge")) {
                intent2.putExtra("startAge", getIntent().getIntExtra("startAge", 0));
                intent2.putExtra("endAge", getIntent().getIntExtra("endAge", 0));
            }
            startActivity(intent2);
            finish();
            break;
        default:
            break;
        }
    }

    private void openChatMessage() {
        // The analytics event name depends on visible; the stat report and the chat launch are the
        // same in both cases.
        if (visible == 1) {
            MobclickAgent.onEvent(mContext, "answer_different_message");

        } else {
            MobclickAgent.onEvent(mContext, "answer_message");

        }

        AppServices.getInstance(this).getStatManager().report("206030,206031");
        Intent chatIntent = new Intent(this, ChatMain.class);
        chatIntent.putExtra("chatUid", uid);
        chatIntent.putExtra("nickName", nick);
        chatIntent.putExtra("from", 2);
        chatIntent.putExtra("qids", qid);
        // Option keys are passed as strings. The other user's key and value go under "option_*",
        // and the viewer's under "myoption_*".
        chatIntent.putExtra("option_key", optionKey + "");
        chatIntent.putExtra("option_value", ownOptionValue);
        chatIntent.putExtra("myoption_key", answerOption + "");
        chatIntent.putExtra("myoption_value", answerOptionValue);
        chatIntent.putExtra("content", content);
        startActivity(chatIntent);
    }

    @Override
    protected void onResume() {
        // Runs on every resume. After the first layout the chained result reply only refreshes the
        // comment count.
        requestInstepDetail();
        // 已搭讪提示只显示一次
        if (!answeredToastShown && "2".equals(getIntent().getStringExtra("is_answerd"))) {
            answeredToastShown = true;
            AppUtils.showToast(this, "亲爱的小伙伴，我们已经帮你向TA搭讪啦！期待TA的回复吧！");
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Each bitmap is recycled only if it is present and not yet recycled, so a layout that
        // never created it is skipped.
        if (decorBitmap != null && !decorBitmap.isRecycled()) {
            decorBitmap.recycle();
            decorBitmap = null;
        }
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (centerBitmap != null && !centerBitmap.isRecycled()) {
            centerBitmap.recycle();
            centerBitmap = null;
        }
        if (pictureView != null) {
            pictureView.clearAnimation();
        }
        if (secondaryPictureView != null) {
            secondaryPictureView.clearAnimation();
        }

        // Drops replies still queued for the handler so neither message code is processed after
        // the screen is gone.
        if (handler != null) {
            handler.removeMessages(400);
            handler.removeMessages(5);
        }

        super.onDestroy();
    }

}
