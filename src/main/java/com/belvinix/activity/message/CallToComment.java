/*
 * Shows the current user's incoming reply and comment messages in a paged pull-to-refresh list,
 * and opens the matching photo or question screen when a row is tapped. `onCreate` builds the list
 * and calls `refresh`, which resets the page counter and list, then requests the first page and
 * marks the messages read on the server. `onReponse` passes the raw list response to the handler
 * as message 4. The handler parses the JSON into string maps appended to `items` and advances
 * `page`, and `CommentAdapter` draws and routes each row by its `type` value. Opening the screen
 * also zeroes two per-user unread counters in the default shared preferences and sends a
 * broadcast.
 */
package com.belvinix.activity.message;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.Enter;
import com.belvinix.activity.answer.CommentListActivity;
import com.belvinix.activity.profile.PhotoCommentActivity;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.ThreadUtils;
import com.belvinix.widget.FaceConversionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallToComment extends BaseActivity implements View.OnClickListener, EventListener, ResponseListener {

    private Context context;
    private FrameLayout progressView;
    private PullToRefreshListView listView;
    /**
     * One map per row, with every value stored as a string. The handler appends to it, the adapter
     * reads it by position, and only `refresh` clears it.
     */
    private final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    /**
     * Next page number to request. It starts at 1 and is incremented only after a non-empty page
     * parses without error, so an empty or failed response makes the next pull ask for the same
     * page again.
     */
    private int page = 1;
    private CommentAdapter adapter;
    private final String replyType = "reply";
    /**
     * Tag returned by the latest list request. `onReponse` compares it with each response's tag,
     * and since `loadPage` overwrites it, a response to an earlier list request no longer matches
     * and is not parsed.
     */
    private Object requestId;
    private Object readRequestId;
    /**
     * Read from the "from" extra on every `refresh`; only the value 2 makes `returnToMain` start
     * `Enter`.
     */
    private int fromType = 0;

    /**
     * View references for one row, cached as the row view's tag so that recycled rows skip the
     * `findViewById` lookups.
     */
    public static class ItemHolder {
        String userId;
        ImageView avatar;
        TextView nickname;
        TextView time;
        TextView content;
        RelativeLayout callBox;
        TextView question;
        ImageView questionImage;
        LinearLayout questionBox;
        LinearLayout zanBox;
        ImageView myCommentImage;
        TextView myCommentText;
        TextView bottomLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_calltoanswer);
        context = this;
        progressView = (FrameLayout) findViewById(R.id.profile_call_progress);

        ImageButton header_btn_left = (ImageButton) findViewById(R.id.header_btn_left);
        TextView header_text_center = (TextView) findViewById(R.id.header_text_center);
        // The editor is kept until after `refresh` has been called, and the counter resets below
        // use it.
        SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editorDefault = sharedPreferencesDefault.edit();
        header_btn_left.setVisibility(View.VISIBLE);
        header_text_center.setText("评论");

        header_btn_left.setOnClickListener(this);
        listView = (PullToRefreshListView) findViewById(R.id.message_rc_listview);
        adapter = new CommentAdapter(this);
        listView.setAdapter(adapter);

        // A pull calls `loadPage` with the current `page`, not page 1, so pulling appends the next
        // page instead of reloading the list.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage();
            }
        });

        refresh();
        // Both counter keys end with the current user's uid, so only this account's counters are
        // zeroed; `commit` writes them synchronously.
        String myKeyPhoto = "unreadNewCommentMsg_photo" + "_" + um.getCurrentUser().uid;
        String myKey = "unreadNewReplyMsg" + "_" + um.getCurrentUser().uid;
        editorDefault.putInt(myKeyPhoto, 0);
        editorDefault.putInt(myKey, 0);
        editorDefault.commit();

        // Broadcast with action 2 on the newchat action name; the receivers are elsewhere.
        Bundle myBundle = new Bundle();
        myBundle.putInt("action", 2);
        SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", myBundle);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.header_btn_left:
            returnToMain();
            finish();
            break;
        // The avatar's tag holds the row's "oid", set in `getView`, and it is passed on as the
        // profile uid.
        case R.id.cts_avatar:
            Intent profileIntent = new Intent(this, ShowProfileNewActivity.class);
            profileIntent.putExtra("uid", v.getTag().toString());
            profileIntent.putExtra("from", "1");
            startActivity(profileIntent);
            break;
        }

    }

    /**
     * 设置空页面是否显示
     * 
     * @param isShow
     */
    public void showEmptyView(boolean isShow) {
        ImageView messageEmptyImg = (ImageView) findViewById(R.id.messageEmptyImg);
        ImageView messageEmptyImg1 = (ImageView) findViewById(R.id.messageEmptyImg1);
        if (isShow) {
            // A new image is chosen only when neither empty image is already visible, so repeated
            // calls keep the first choice. `Math.random() * 2` truncated to int gives 0 or 1,
            // picking one of the two images.
            if (messageEmptyImg.getVisibility() == View.GONE && messageEmptyImg1.getVisibility() == View.GONE) {
                int bgi = (int) (Math.random() * 2);
                if (bgi == 0) {
                    messageEmptyImg.setVisibility(View.VISIBLE);
                } else {
                    messageEmptyImg1.setVisibility(View.VISIBLE);

                }
                listView.setVisibility(View.GONE);
            }
        } else {
            // Restores the list only if it was hidden, and hides both empty images whichever one
            // was shown.
            if (listView.getVisibility() == View.GONE) {
                messageEmptyImg.setVisibility(View.GONE);
                messageEmptyImg1.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void loadPage() {

        // Asks for reply-type messages, ten per page; with page 3 the query is
        // "mod=msg&func=listsys&type=reply&page=3&pageSize=10".
        int currentPage = page;
        requestId = hs.request(this, new String[] { "cmiajax/?", "mod=msg&func=listsys&type=reply&page=" + currentPage + "&pageSize=10"}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * 标记站内信已读
     */
    public void markAsRead() {
        // The mark-read request is issued from a `ThreadUtils` task, so `readRequestId` is
        // assigned on that task rather than on the calling thread.
        ThreadUtils.execute(new Runnable() {

            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                // The resulting query is "mod=msg&func=set_onread&type=reply".
                sb.append("mod=msg&func=set_onread");
                sb.append("&type=").append(replyType);

                readRequestId = hs.request(CallToComment.this, new String[] { "cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA",
                        "SERVER_TYPE_NORMAL");
            }
        });
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, and every list and view change below runs there. Codes: 1 shows the network
     * tip, 2 redraws rows and ends the pull, 3 only ends the pull, 4 parses a list response.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 1:
                AppUtils.showNetworkErrorTip(CallToComment.this);
                break;
            case 2: {
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                break;
            }
            case 3: {
                listView.onRefreshComplete();
                break;
            }
            case 4:
            	// `msg.obj` is the whole response body read in `onReponse`.
            	String myString = msg.obj.toString();
				JSONObject myJson;
				try {
					myJson = new JSONObject(myString);
					// The "data" value is read as a string and parsed again as an array, so it
					// works whether the server sends an array or array text.
					JSONArray alldataArray = new JSONArray(myJson.getString("data"));
					if (alldataArray.length()>0) {
						showEmptyView(false);
					for (int i = 0; i < alldataArray.length(); i++) {
						String dataStr = alldataArray.getString(i);
						JSONObject result = new JSONObject(dataStr);
						HashMap<String, String> tempInfo = new HashMap<String, String>();
						// `getString` throws `JSONException` when a key is missing. That ends the
						// loop, and the rows already added in this page stay in `items` while
						// `page` is not advanced.
						tempInfo.put("iid", result.getString("iid"));
	    				tempInfo.put("oid", result.getString("oid"));
	    				String time = result.getString("sendtime");
                        tempInfo.put("sendtime", time);
                        tempInfo.put("avatar", result.getString("avatar"));
                        tempInfo.put("nickname", result.getString("nick"));
                        // "time" repeats "sendtime" and is the key the adapter displays.
                        tempInfo.put("time", result.getString("sendtime"));
                        tempInfo.put("status", result.getString("status"));

                        tempInfo.put("miaoshu", result.getString("reply"));
                        tempInfo.put("miaoshu_type", result.getString("type"));
                        // For type "12", the stored content is replaced by the deleted-question
                        // text when the target is not type "2" and the target id is empty or the
                        // literal "null". For example, targettype "1" with targetid "" stores that
                        // text.
                        if ("12".equals(result.getString("type"))) {//回复
                            String targetid=result.getString("targetid");
                            String type = result.getString("targettype");
                            if(!"2".equals(type)&&("".equals(targetid)||"null".equals(targetid))){
                            	  tempInfo.put("content", "该题目已被删除");
                            }else{
                            	  tempInfo.put("content", result.getString("content"));
                            }
                          
                            tempInfo.put("targettype", result.getString("targettype"));
                            tempInfo.put("targetid", result.getString("targetid"));
                            tempInfo.put("targetuid", result.getString("targetuid"));
                        } else if ("15".equals(result.getString("type"))) {//问题
                            tempInfo.put("question_img", result.getString("photo_img"));
                            tempInfo.put("title", result.getString("title"));
                            tempInfo.put("qid", result.getString("qid"));
                            tempInfo.put("flag", result.optString("flag"));
                        } else {//评论
                            tempInfo.put("question_img", result.getString("photo_img"));
                            tempInfo.put("pid", result.getString("pid"));
                        }
						items.add(tempInfo);
					}
					// The page counter moves on only after the whole page has parsed; message 2
					// then redraws the rows and ends the pull animation.
					page++;
					handler.sendEmptyMessage(2);
					} else if(page==1){
						showEmptyView(true);
					}else{
						handler.sendEmptyMessage(3);
					}
				} catch (JSONException e1) {
					// On a parse error, any rows added before the failure are still drawn and the
					// pull is ended.
					handler.sendEmptyMessage(2);
				}
				// The loading overlay is hidden after every list response, whether it parsed or
				// not.
				progressView.setVisibility(View.GONE);
				break;

            }
        };
    };

    /**
     * Reads the outer `items` list directly, so `notifyDataSetChanged` after changing `items` is
     * the only step needed for it to redraw.
     */
    public class CommentAdapter extends BaseAdapter {
        public Context context;

        public CommentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map; row data is looked up in `items`.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(CallToComment.this).inflate(R.layout.message_calltoanswer_tpl, null);
                holder = new ItemHolder();
                holder.callBox = (RelativeLayout) convertView.findViewById(R.id.callBox);
                holder.avatar = (ImageView) convertView.findViewById(R.id.cts_avatar);
                holder.nickname = (TextView) convertView.findViewById(R.id.cts_nickname);
                holder.time = (TextView) convertView.findViewById(R.id.cts_time);
                holder.question = (TextView) convertView.findViewById(R.id.cts_question);
                holder.questionImage = (ImageView) convertView.findViewById(R.id.cts_question_img);

                holder.content = (TextView) convertView.findViewById(R.id.cts_miaoshu);
                holder.questionBox = (LinearLayout) convertView.findViewById(R.id.questionBox);
                holder.myCommentImage = (ImageView) convertView.findViewById(R.id.cts_myComment_img);
                holder.zanBox = (LinearLayout) convertView.findViewById(R.id.cts_plZan_box);
                holder.myCommentText = (TextView) convertView.findViewById(R.id.cts_myComment_txt);
                holder.bottomLine = (TextView) convertView.findViewById(R.id.line_bottom);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            final HashMap<String, String> userinfo = items.get(position);
            // Every view state below is rewritten on each call, because a recycled row still shows
            // the previous row's values.
            holder.userId = userinfo.get("oid");
            // 昵称
            holder.nickname.setText(userinfo.get("nickname"));
            holder.time.setText(userinfo.get("time"));
            // The message text goes through the emoji converter before display.
            SpannableString content = FaceConversionUtil.getInstace().getExpressionStringAll(CallToComment.this, userinfo.get("miaoshu"),
                    null, 0, 0);
            holder.content.setText(content);
            final String miaoshu_type = userinfo.get("miaoshu_type");
            imageLoader.displayImage(userinfo.get("avatar"), holder.avatar);

            // `onClick` reads this tag to open the sender's profile.
            holder.avatar.setTag(userinfo.get("oid"));
            holder.avatar.setOnClickListener(CallToComment.this);

            // A new listener is set on each bind, and it captures this row's final `userinfo` and
            // type, so a recycled view always opens its current entry.
            holder.callBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "msg_comment_detail");
                    if (miaoshu_type.equals("12")) {//回复
                        // Replies whose target type is "2" open the photo comment screen, with no
                        // deleted check.
                        if ("2".equals(userinfo.get("targettype"))) {
                            Intent commentIntent = new Intent(CallToComment.this, PhotoCommentActivity.class);
                            commentIntent.putExtra("pid", userinfo.get("targetid"));
                            commentIntent.putExtra("target_uid", userinfo.get("targetuid"));
                            startActivity(commentIntent);
                        } else {
                            // For other reply targets, an empty or "null" target id shows the
                            // deleted-question dialog; otherwise the comment list opens with
                            // `targetid` as qid and `targetuid` as uid.
                            if("该题目已被删除".equals(userinfo.get("title"))||"".equals(userinfo.get("targetid"))
                            		||"null".equals(userinfo.get("targetid"))){
                            	AppUtils.showConfirmDialog(CallToComment.this, "该题目已被删除", 1, null);
                            }else{
                            	   Intent commentIntent = new Intent(CallToComment.this, CommentListActivity.class);
                                   commentIntent.putExtra("qid", userinfo.get("targetid"));
                                   commentIntent.putExtra("uid", userinfo.get("targetuid"));
                                   startActivity(commentIntent);
                            }
                         
                        }


                    } else if (miaoshu_type.equals("14")) {//照片评论
                        // A photo comment whose image field is null, empty or "null" shows the
                        // deleted-photo dialog. Otherwise the photo comment screen opens with the
                        // stored pid, and the current user as target uid.
                        String queImage = userinfo.get("question_img");
                        if (queImage == null || queImage.equals("null") || queImage.equals("")) {
                            AppUtils.showConfirmDialog(CallToComment.this, "该照片已被删除", 1, null);
                        } else {
                            Intent commentIntent = new Intent(CallToComment.this, PhotoCommentActivity.class);
                            commentIntent.putExtra("pid", userinfo.get("pid"));
                            commentIntent.putExtra("target_uid", um.getCurrentUser().uid);
                            startActivity(commentIntent);
                        }
                    } else if (miaoshu_type.equals("15")) {//问题评论
                        // Question comments open the comment list for the stored qid, with the
                        // current user's uid, unless the title equals the deleted-question text.
                        if("该题目已被删除".equals(userinfo.get("title"))){
                        	AppUtils.showConfirmDialog(CallToComment.this, "该题目已被删除", 1, null);
                        }else{
                        	 Intent commentIntent = new Intent(CallToComment.this, CommentListActivity.class);
                             commentIntent.putExtra("qid", userinfo.get("qid"));
                             commentIntent.putExtra("uid", um.getCurrentUser().uid);
                             startActivity(commentIntent);
                        }
                       
                    }

                }
            });
            // Every optional view is hidden first, then only the ones for this row's type are
            // shown, so views from a recycled row of another type do not linger.
            holder.questionBox.setVisibility(View.GONE);
            holder.question.setVisibility(View.GONE);
            holder.questionImage.setVisibility(View.GONE);
            holder.myCommentText.setVisibility(View.GONE);
            holder.zanBox.setVisibility(View.GONE);
            holder.myCommentImage.setVisibility(View.GONE);
            // This view is not cached in the holder and is looked up on each bind.
            convertView.findViewById(R.id.cts_myComment_zan).setVisibility(View.GONE);
            // Reply rows show the question box and the replied-to content, which goes through the
            // emoji converter.
            if ("12".equals(miaoshu_type)) {//回复
                holder.questionBox.setVisibility(View.VISIBLE);
                holder.myCommentText.setVisibility(View.VISIBLE);
                SpannableString contentReply = FaceConversionUtil.getInstace().getExpressionStringAll(CallToComment.this,
                        userinfo.get("content"), null, 0, 0);
                holder.myCommentText.setText(contentReply);
            } else if ("15".equals(miaoshu_type)) {//问题评论图片
                // 显示提问图片
                holder.questionBox.setVisibility(View.VISIBLE);
                holder.question.setVisibility(View.VISIBLE);
                String queImage = userinfo.get("question_img");
                if (queImage == null || queImage.equals("null") || queImage.equals("")) {
                    // 如果图片没了，不要留下原图片的残影
                } else {
                    holder.questionImage.setVisibility(View.VISIBLE);
                    // The image's background is cleared when loading starts, so a recycled view
                    // drops an earlier video thumbnail. When the flag is "4", the loaded bitmap
                    // becomes the background and a small video icon is drawn over it as the image.
                    imageLoader.displayImage(userinfo.get("question_img"), holder.questionImage, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            view.setBackgroundDrawable(null);
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            
                            if ("4".equals(userinfo.get("flag")) && loadedImage != null) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(loadedImage);
                                view.setBackgroundDrawable(bitmapDrawable);
                                ((ImageView) view).setImageResource(R.drawable.icn_video_small);
                            }
                        }
                    });
                }
                holder.question.setText(userinfo.get("title"));
            } else {//照片评论
                // 显示提问图片
                holder.zanBox.setVisibility(View.VISIBLE);
                String queImage = userinfo.get("question_img");
                if (queImage == null || queImage.equals("null") || queImage.equals("")) {
                    // 如果图片没了，不要留下原图片的残影
                    convertView.findViewById(R.id.cts_myComment_zan).setVisibility(View.VISIBLE);
                } else {
                    holder.myCommentImage.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(userinfo.get("question_img"), holder.myCommentImage);
                }

            }
            // 底部直线显示隐藏
            if (position == items.size() - 1) {
                holder.bottomLine.setVisibility(View.INVISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    @Override
    public void onEvent(Object obj, String ev) {
        super.onEvent(obj, ev);

        // Connection errors are passed to the handler, so the network tip is shown on the
        // handler's thread.
        if (TextUtils.equals(ev, "com.belvinix.http.ConnectionError")) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onReponse(Object tag, InputStream stream) throws IOException {
        // The whole body is read into a string with the platform default charset before the tag is
        // checked.
        String str = new String(CommonUtils.readBytes(stream));
        if (tag.equals(requestId)) {
            hs.removeRequest(tag);

            // Parsing is deferred to the handler so that `items` and the views change only on the
            // handler's thread.
            Message msg=handler.obtainMessage();
            msg.what=4;
            msg.obj=str;
            handler.sendMessage(msg);
        }

        // The mark-read response only releases its request; its body is not used.
        if (tag.equals(readRequestId)) {
            hs.removeRequest(tag);

        }

    }

    @Override
    public void onFileDownloaded(Object tag, InputStream stream) throws IOException {
    }

    /***
     * 返回键处理
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key behaves like the header back button: it may open the main tab, then closes this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    /**
     * Resets to page 1 and clears the rows before the new request, so the first response fills an
     * empty list.
     */
    private void refresh() {
        page = 1;
        items.clear();
        adapter.notifyDataSetChanged();
        Intent intent = getIntent();
        if (intent != null) {
            // Read again on each `refresh`, so a new intent can change where back navigation
            // leads.
            fromType = intent.getIntExtra("from", 0);
        }
        loadPage();
        markAsRead();
        progressView.setVisibility(View.VISIBLE);

        NotificationManager ntfMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0.
        ntfMgr.cancel(0);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` must come first, so that `refresh` reads the new intent's "from" extra and
        // not the one that started the screen.
        setIntent(intent);
        refresh();

    }

    /**
     * fromType=2 时 定向到MainTab
     */

    public void returnToMain() {
        // Only when the screen was opened with "from" 2 does it start `Enter` with "MainTab" and
        // 3; both callers then finish this activity.
        if (fromType == 2) {
            Intent intent = new Intent(context, Enter.class);
            intent.putExtra("pushName", "MainTab");
            intent.putExtra("which", 3);
            startActivity(intent);
        }

    }

}
