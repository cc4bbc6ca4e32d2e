package com.belvinix.activity.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.Enter;
import com.belvinix.activity.answer.CommentListActivity;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallToQuestion extends BaseActivity implements View.OnClickListener, ResponseListener, EventListener {
	
	private  Context activityContext ;
	private  PullToRefreshListView listView;
	private final ArrayList<HashMap<String, String>> questionItems = new ArrayList<HashMap<String, String>>();
	private  FrameLayout progressView;
	private QuestionAdapter adapter;
	private Object dataRequestId;                                                                                      
	private Object readRequestId;
	private ImageLoader imageLoader;
	private int page = 1;
	private final String type = "answer";
	private String[] hints;
	private int fromSource = 0;   //来源标记，为2时返回需要回到主界面
	
	public class QuestionAdapter extends BaseAdapter {
		public Context context;
		
		public QuestionAdapter(Context context) {
			super();
			this.context = context;
			imageSize = getResources().getDimensionPixelSize(R.dimen.global_px150dp);
		}
		
		@Override
		public int getCount() {
			return questionItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		int imageSize = 0;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(CallToQuestion.this).inflate(R.layout.message_calltoanswer_tpl, null);
				holder = new ViewHolder();
				holder.callBox = (RelativeLayout) convertView.findViewById(R.id.callBox);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.cts_avatar);
				holder.nicknameView = (TextView) convertView.findViewById(R.id.cts_nickname);
				holder.timeView = (TextView) convertView.findViewById(R.id.cts_time);
				holder.questionView = (TextView) convertView.findViewById(R.id.cts_question);
				holder.questionImageView = (ImageView)convertView.findViewById(R.id.cts_question_img);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.cts_miaoshu);
				holder.questionBox = (LinearLayout) convertView.findViewById(R.id.questionBox);
				holder.answerView = (TextView) convertView.findViewById(R.id.cts_myAnswer);
				holder.dividerView = (TextView)convertView.findViewById(R.id.line_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//将队列中的数据，一项项拿出来
			holder.questionImageView.setVisibility(View.VISIBLE);
			final HashMap<String, String> userinfo = questionItems.get(position);
			holder.userId = userinfo.get("oid");
			holder.nicknameView.setText(userinfo.get("nickname"));
			holder.timeView.setText(userinfo.get("time"));
			holder.descriptionView.setText(userinfo.get("miaoshu"));
			holder.answerView.setText(userinfo.get("answer"));
			holder.answerView.setVisibility(View.VISIBLE);
			
			// 取消复用视图上尚未完成的图片加载
			if (holder.questionImageTask != null) {
				holder.questionImageTask.cancel();
			}
			if (holder.avatarTask != null) {
				holder.avatarTask.cancel();
			}
			
			holder.avatarTask = imageLoader.load(userinfo.get("avatar"), ImageLoader.forImage(holder.avatarView));
			holder.callBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A deleted question is recognised only by this exact title text.
					if("该题目已被删除".equals(userinfo.get("question"))){
						AppUtils.showConfirmDialog(CallToQuestion.this, "该题目已被删除", 1,null);
					}else{
						MobclickAgent.onEvent(mContext, "msg_my_question_detail");
						// Type 15 (a reply) opens the comment list for the question; any other
						// type opens the profile of the user in "oid".
						if("15".equals(userinfo.get("miaoshu_type"))){
							Intent commentIntent = new Intent(CallToQuestion.this,CommentListActivity.class);
							commentIntent.putExtra("qid", userinfo.get("qid"));
							commentIntent.putExtra("uid", um.getCurrentUser().uid);
							startActivity(commentIntent);
						}else{
							Intent profileInten = new Intent(mContext, ShowProfileNewActivity.class);
                            profileInten.putExtra("uid", userinfo.get("oid"));
                            profileInten.putExtra("from", "1");
                            startActivity(profileInten);
						}
					}
				}
			});
			holder.questionView.setText(userinfo.get("question"));

            if("4".equals(userinfo.get("flag"))){//视频的flag是4
                holder.questionImageView.setImageResource(R.drawable.icn_video_small);
            }else{
                // Resource 0 clears the video icon a recycled row may still hold from a flag-4
                // item.
                holder.questionImageView.setImageResource(0);
            }
			
			String queImage = userinfo.get("question_img"); 
			// getString turns a JSON null into the text "null", so that is treated like a missing
			// image.
			if (queImage != null && !queImage.equals("null") && !queImage.equals("")) {
				holder.questionImageTask = imageLoader.load(queImage, ImageLoader.forImage(holder.questionImageView, imageSize));
			} else {
				holder.questionImageView.setVisibility(View.GONE);
			}
			
			//最后一项隐藏分割线
			if(position==questionItems.size()-1){
				holder.dividerView.setVisibility(View.INVISIBLE);
			}else{
				holder.dividerView.setVisibility(View.VISIBLE);
			}

            return convertView;
		}
    }

	public static class ViewHolder {
		RelativeLayout callBox;
		ImageLoader.ImageResponse avatarTask;
		ImageLoader.ImageResponse questionImageTask;
		ImageView avatarView;
		String userId; 
		TextView nicknameView;
		TextView timeView;
		TextView questionView;
		ImageView questionImageView;
		TextView descriptionView;
		LinearLayout questionBox;
		TextView answerView;
		TextView dividerView;
	}
	
	/**
	 * The Handler binds to the looper of the thread that builds the activity, so parsing and
	 * adapter updates run there and questionItems is changed only on that thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 网络连接错误
				AppUtils.showNetworkErrorTip(CallToQuestion.this);
				break;
			case 2: // 数据已加载，刷新列表
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				break;
			case 3: // 没有更多数据
				listView.onRefreshComplete();
				break;
			case 4: // 解析服务器返回的列表数据
				String str = msg.obj.toString();
				try {
					JSONObject myJson = new JSONObject(str);
					JSONArray alldataArray = new JSONArray(myJson.getString("data"));
					if( alldataArray.length()>0){
						setEmptyViewShown(false);
						for(int i=0;i<alldataArray.length();i++){
							String dataStr = alldataArray.getString(i);
							JSONObject result = new JSONObject(dataStr);
							HashMap<String, String> tempInfo = new HashMap<String, String>();
							tempInfo.put("iid",result.getString("iid"));
							tempInfo.put("oid", result.getString("oid"));
							tempInfo.put("qid", result.getString("qid"));
							String time = result.getString("readtime");
							tempInfo.put("sendtime", time);
							tempInfo.put("avatar", result.getString("avatar"));
							tempInfo.put("question_img", result.getString("photo_img"));
							tempInfo.put("nickname", result.getString("nick"));
							tempInfo.put("question", result.getString("title"));
							tempInfo.put("time", result.getString("sendtime"));
							tempInfo.put("status", result.getString("status"));
                            tempInfo.put("flag", result.optString("flag"));
							// optInt gives 0 when "type" is missing, but the getString call just
							// below throws then.
							tempInfo.put("miaoshu_type", String.valueOf(result.optInt("type")));
							// A type other than 15 or 11 leaves "miaoshu" and "answer" unset, so
							// those rows show empty text.
							if ("15".equals(result.getString("type"))) {
								tempInfo.put("miaoshu", "回复了你的提问，TA说");
								tempInfo.put("answer", " “" + result.optString("reply") + "”");
							} else if ("11".equals(result.getString("type"))){
								tempInfo.put("miaoshu", hints[1]);
								tempInfo.put("answer", " “" + result.getString("answer") + "”");
							}
							questionItems.add(tempInfo);
						}
						// The page advances only after a non-empty batch, so the next pull asks
						// for the following page.
						page++;
						handler.sendEmptyMessage(2);
					} else{
						// An empty first page shows the empty view; an empty later page only
						// reports that there is no more data.
						if(page==1){
							setEmptyViewShown(true);
						}else{
							handler.sendEmptyMessage(3);
						}
						
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(2);
				}
				
				// Runs whether parsing succeeded or failed, so the spinner never stays up after a
				// reply.
				progressView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_calltoanswer);
		
		activityContext = this ;
		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		progressView = (FrameLayout) findViewById(R.id.profile_call_progress);
		
		ImageButton header_btn_left = (ImageButton) findViewById(R.id.header_btn_left);
		TextView header_text_center = (TextView) findViewById(R.id.header_text_center);
		hints = getResources().getStringArray(R.array.msg_hint);
		
		header_btn_left.setVisibility(View.VISIBLE);//显示左按钮
		header_text_center.setText("我的话题");
		header_btn_left.setOnClickListener(this);
		
		listView = (PullToRefreshListView) findViewById(R.id.message_rc_listview);
		
		adapter = new QuestionAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<android.widget.ListView> refreshView) {
				requestQuestions();
			}
		});
		reload();
	}

	/***
	 * 清空列表并从第一页重新请求数据，同时清除未读计数和通知
	 */
	private void reload (){
		// The page must be reset and the list cleared before the request, or fresh results would
		// be appended to stale ones.
		page = 1;
		questionItems.clear();
		adapter.notifyDataSetChanged();
		Intent intent = getIntent();
		// fromSource is read again on each reload, so an intent from onNewIntent can change where
		// back leads.
		if (intent != null) {
			fromSource = intent.getIntExtra("from", 0);
		}
		requestQuestions();
		
		SharedPreferences sharedPreferences_default = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor_default = sharedPreferences_default.edit();
		String currUid = um.getCurrentUser().uid;
		// Both unread counters are kept per user and zeroed together.
		String pushWarmNum = "pushWarmNum_" + currUid;
		String myKeyComment = "unreadNewCommentMsg_comment_" + um.getCurrentUser().uid;
		editor_default.putInt(pushWarmNum, 0);
		editor_default.putInt(myKeyComment, 0);
		editor_default.commit();
		markAsRead();
		progressView.setVisibility(View.VISIBLE);
		
		// 清空通知
		NotificationManager ntfMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification with id 0 is cleared.
		ntfMgr.cancel(0);
		Bundle myBundle = new Bundle();
		myBundle.putInt("action", 2);
		SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", myBundle);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			returnToMainTab();
			finish();
			break;
		}
	}
	
	//消息为空时的显示
	public void setEmptyViewShown(boolean isShow) {
		ImageView messageEmptyImg =(ImageView) findViewById(R.id.messageEmptyImg);
		ImageView messageEmptyImg1 =(ImageView) findViewById(R.id.messageEmptyImg1);
		if (isShow) {
			// Acts only while the list is shown, so repeated empty results do not pick the image
			// again.
			if (messageEmptyImg.getVisibility() == View.GONE && messageEmptyImg1.getVisibility() == View.GONE) {
				// Gives 0 or 1, choosing one of the two empty-state images at random.
				int bgi = (int) (Math.random()*2);
				if(bgi==0){
					messageEmptyImg.setVisibility(View.VISIBLE);
				}else{
					messageEmptyImg1.setVisibility(View.VISIBLE);
				}
				listView.setVisibility(View.GONE);
			}
		} else {
			// Acts only when the empty view is up; otherwise the views are left as they are.
			if (listView.getVisibility() == View.GONE) {
				messageEmptyImg.setVisibility(View.GONE);
				messageEmptyImg1.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Requests page `page` of the "answer" messages, 10 per page; page counts from 1.
	 */
	public void requestQuestions() {
		dataRequestId = hs.request(this, new String[] { "cmiajax/?",
				"mod=msg&func=listsys&type=" + type + "&page=" + page
						+ "&pageSize=10" }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}
	
	public void markAsRead(){
		StringBuilder sb = new StringBuilder();
		sb.append("mod=msg&func=set_onread");
		sb.append("&type=" + this.type);
		readRequestId = hs.request(this, new String[]{"cmiajax/?", sb.toString()},null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// Only the list request's reply is parsed; the mark-as-read reply is just removed.
		if (id.equals(dataRequestId)) {
			String str = new String(CommonUtils.readBytes(data));
			hs.removeRequest(id);
			Message msg = handler.obtainMessage();
			msg.what = 4;
			msg.obj = str;
			handler.sendMessage(msg);
		}
		
		if (id.equals(readRequestId)) {
			hs.removeRequest(id);
		}
	}
	
	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		
	}
	
	@Override
	public void onEvent(Object source, String event) {
		super.onEvent(source, event);
		if (TextUtils.equals(event,"com.belvinix.http.ConnectionError")) {
			handler.sendEmptyMessage(1);
		} 
	}
	
	@Override
	public boolean onKeyDown(int keyCode ,KeyEvent event) {
		boolean isEventProcessed = false;  
		// Back behaves like the header's left button, going to the main tab first when fromSource
		// is 2.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			returnToMainTab();
			finish();
			isEventProcessed = true;
		}else{
			isEventProcessed = super.onKeyDown(keyCode, event);
		}
		return isEventProcessed;
	}
	
	@Override 
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);            
		// setIntent must come before reload, which reads "from" from getIntent().
		setIntent(intent);
		//用新的intent重新加载数据
		reload();     
		
	}
	
	public void returnToMainTab(){
		if(fromSource == 2){
			// Goes back to the main screen with "MainTab" and tab index 3.
			Intent intent = new Intent(activityContext, Enter.class);
			intent.putExtra("pushName", "MainTab");
			intent.putExtra("which", 3);
			startActivity(intent);
		}
	}
}
