package com.belvinix.activity.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.Enter;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.FaceConversionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallToLaud extends BaseActivity implements View.OnClickListener, EventListener, ResponseListener {
	private final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private PullToRefreshListView listView;
	private CallToLaudAdapter adapter;
	private Object dataRequestId;
	private Object readRequestId;
	private int page = 1;
	private String[] hints;
	private FrameLayout progressBar;
	
	private Context context;
	private final String likeType = "photo";

	private int from = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_calltoanswer);
		context = this;
		progressBar = (FrameLayout)findViewById(R.id.profile_call_progress);
		ImageButton header_btn_left = (ImageButton)findViewById(R.id.header_btn_left);
		TextView header_text_center = (TextView)findViewById(R.id.header_text_center);
		
		SharedPreferences sharedPreferencesDefault = PreferenceManager
                .getDefaultSharedPreferences(this.mContext);
		SharedPreferences.Editor editorDefault = sharedPreferencesDefault.edit();
		
		hints = this.getResources().getStringArray(R.array.msg_hint);
		
		header_btn_left.setVisibility(View.VISIBLE);
		header_text_center.setText( "\u8d5e" );		
		header_btn_left.setOnClickListener(this);
		listView = (PullToRefreshListView) this.findViewById(R.id.message_rc_listview);
		adapter = new CallToLaudAdapter(this);
	    listView.setAdapter(adapter);
	    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
	    refresh();	
		
		// The per-user unread counters for photo and comment likes are cleared, for example the
		// key "unreadNewLike_photo_42" for uid 42.
		String myKeyPhoto = "unreadNewLike_" +  likeType + "_" + um.getCurrentUser().uid;
		String myKeyComment = "unreadNewLike_comment" + "_" + um.getCurrentUser().uid;
		editorDefault.putInt(myKeyPhoto, 0);	
		editorDefault.putInt(myKeyComment, 0);	
		editorDefault.commit();
		
		// The broadcast carries action 2 so that MessageBox receivers can update their state.
		Bundle myBundle = new Bundle();
	    myBundle.putInt("action", 2);
		SocketUtils.sendBroadcast(this.mContext,
				"com.belvinix.activity.MessageBox.newchat",myBundle);
	}

	/**
	 * Paging and the list are reset before loadData, so the first response lands at page 1 in an
	 * empty list.
	 */
	private void refresh() {
	    page = 1;
        items.clear();
        adapter.notifyDataSetChanged();
	    Intent intent = getIntent();
		if (intent != null) {
			// The value is read from the current intent; onNewIntent calls setIntent first so that
			// a reused activity sees the new extras.
			from = intent.getIntExtra("from", 0);
		}
        loadData();
        SharedPreferences sp = PreferenceManager
		.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editorDefault = sp.edit();
		editorDefault.putString("position", "202012");
		editorDefault.commit();

        markAsRead();
		progressBar.setVisibility(View.VISIBLE);
		
		NotificationManager ntfMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);      
		// This cancels the notification posted with id 0.
		ntfMgr.cancel(0);
	}
	
	/**
	 * When the activity is reused, the list is reloaded from the start for the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		refresh();
	}

	@Override
	public void onClick(View v) {
	    switch(v.getId()){
	    case R.id.header_btn_left:
	    	goBack();
            finish();
	    	break;
	    }
	}
	
	// 1: connection error, 2: page loaded, 3: no more pages, 4: list response to parse
	private final Handler handler = new Handler() {	    
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                AppUtils.showNetworkErrorTip(CallToLaud.this);
                break;
            case 2:
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                break;
            case 3:
                listView.onRefreshComplete();
                break;
            case 4:
                try {
                    String jsonText = msg.obj.toString();                    
                    JSONObject myJson  = new JSONObject(jsonText);
                    // The "data" field is read as a string and parsed again, so it must hold the
                    // list as JSON text or as an array; getString throws JSONException if it is
                    // absent, and the catch drops the whole response.
                    JSONArray alldataArray = new JSONArray(myJson.getString("data") );
                    if(alldataArray.length() > 0){
                        CallToLaud.this.updateEmptyView(false);
                        for(int i = 0; i < alldataArray.length(); i++) {
                            String dataStr = alldataArray.getString(i);
                            JSONObject result = new JSONObject(dataStr);
                            HashMap<String, String> tempInfo = new HashMap<String, String>();
                            tempInfo.put("iid", result.getString("iid"));
                            tempInfo.put("oid", result.getString("oid"));
                            String time =  result.getString("sendtime");
                            tempInfo.put("sendtime", time);
                            tempInfo.put("avatar", result.getString("avatar"));
                            tempInfo.put("nickname", result.getString("nick"));
                            tempInfo.put("time", result.getString("sendtime"));
                            tempInfo.put("status", result.getString("status"));
                            tempInfo.put("miaoshu_type", result.getString("type"));
                            // Type "13" rows carry pid and photo_img; every other type carries cid
                            // and content instead. A missing key throws and stops the loop, and
                            // rows already added stay in items.
                            if (result.getString("type").equals("13")) {
                                tempInfo.put("pid", result.getString("pid"));
                                tempInfo.put("miaoshu", hints[3]);
                                tempInfo.put("question_img", result.getString("photo_img"));
                            }else{
                                tempInfo.put("cid", result.getString("cid"));
                                tempInfo.put("miaoshu", hints[4]);
                                tempInfo.put("question", result.getString("content"));
                            }
                            CallToLaud.this.items.add(tempInfo); 
                        }
                        // The page only advances after a non-empty page has been added, so the
                        // next pull asks for the following page; for example, after pages 1 and 2
                        // arrive, page is 3.
                        page = page + 1;
                        handler.sendEmptyMessage(2);
                    }else{
                        // An empty first page means there is nothing at all, so the empty images
                        // replace the list; an empty later page means the end of the list has been
                        // reached.
                        if (page <= 1)
                            CallToLaud.this.updateEmptyView(true);
                        else
                            handler.sendEmptyMessage(3);
                    }                
                } catch (JSONException e) {
                    handler.sendEmptyMessage(2);
                }
                // This runs after the catch, so the spinner is hidden even when parsing fails.
                progressBar.setVisibility(View.GONE);
            }
        };
	};
	
	/**
	 * This caches the row's views so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
	    RelativeLayout callBox;
        ImageView avatar;
        TextView nickname;
        TextView time;
        TextView question;
        ImageView questionImg;;
        TextView miaoshu;
        String oid;
        LinearLayout questionBox,plZanBox;
        TextView lineBottom, myCommentTxt;
        ImageView myCommentImg;
	}
	
	
	public class CallToLaudAdapter extends BaseAdapter {
        public Context context;
        
        public CallToLaudAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final HashMap<String, String> userinfo = items.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(CallToLaud.this).inflate(R.layout.message_calltoanswer_tpl, null);
                holder = new ViewHolder();
                holder.callBox = (RelativeLayout)convertView.findViewById(R.id.callBox);
                holder.avatar = (ImageView)convertView.findViewById(R.id.cts_avatar);
                holder.nickname = (TextView)convertView.findViewById(R.id.cts_nickname);
                holder.time = (TextView)convertView.findViewById(R.id.cts_time);
                
                holder.question = (TextView)convertView.findViewById(R.id.cts_question);
                holder.questionImg = (ImageView)convertView.findViewById(R.id.cts_question_img);
                holder.miaoshu = (TextView)convertView.findViewById(R.id.cts_miaoshu);
                holder.questionBox = (LinearLayout)convertView.findViewById(R.id.questionBox);
                holder.myCommentImg = (ImageView)convertView.findViewById(R.id.cts_myComment_img);
                holder.plZanBox = (LinearLayout)convertView.findViewById(R.id.cts_plZan_box);
                
                holder.myCommentTxt = (TextView)convertView.findViewById(R.id.cts_myComment_txt);
                holder.lineBottom= (TextView)convertView.findViewById(R.id.line_bottom);
                
                
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.oid = userinfo.get("oid");
            holder.nickname.setText(userinfo.get("nickname"));
            holder.time.setText(userinfo.get("time"));
            
            holder.miaoshu.setText(userinfo.get("miaoshu"));
            
            imageLoader.displayImage(userinfo.get("avatar"), holder.avatar);
            // A new listener is set on every bind, so the click always opens the profile for this
            // row's oid rather than a recycled row's.
            holder.callBox.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(CallToLaud.this.mContext, "msg_laud_detail");
                    Intent profiletIntent = new Intent(CallToLaud.this,
                            ShowProfileNewActivity.class);
                    
                    profiletIntent.putExtra("uid", userinfo.get("oid"));
                    profiletIntent.putExtra("from", "1");
                    CallToLaud.this.startActivity(profiletIntent);                
                }
                
            });
            
            // Rows are recycled, so every optional view is reset here before the type branch;
            // without this a row would keep the visibility set for a different type it showed
            // earlier.
            holder.questionBox.setVisibility(View.GONE);
            holder.question.setVisibility(View.GONE);
            holder.questionImg.setVisibility(View.GONE);
            
            holder.myCommentTxt.setVisibility(View.GONE);
            holder.plZanBox.setVisibility(View.GONE);
            convertView.findViewById(R.id.cts_myComment_zan).setVisibility(View.GONE);
            holder.myCommentImg.setVisibility(View.VISIBLE);
            
            if("13".equals(userinfo.get("miaoshu_type"))){
                holder.plZanBox.setVisibility(View.VISIBLE);
                String queImage = userinfo.get("question_img");
                // An absent value, the literal text "null" and an empty string all mean there is
                // no photo, so the placeholder view is shown in place of the image.
                if( null == queImage || queImage.equals("null") || queImage.equals("")){
                    convertView.findViewById(R.id.cts_myComment_zan).setVisibility(View.VISIBLE);
                    holder.myCommentImg.setVisibility(View.GONE);
                }else{
                    imageLoader.displayImage(userinfo.get("question_img"), holder.myCommentImg);
                }
            }else{
                holder.questionBox.setVisibility(View.VISIBLE);
                holder.myCommentTxt.setVisibility(View.VISIBLE);
                SpannableString content = FaceConversionUtil.getInstace().getExpressionStringAll(CallToLaud.this, userinfo.get("question"), null, 0, 0);
                holder.myCommentTxt.setText(content);
            }
            
            // The last row hides its bottom divider.
            if( position == items.size() - 1 ){
                holder.lineBottom.setVisibility(View.INVISIBLE);
            }else{
                holder.lineBottom.setVisibility(View.VISIBLE);
            }
            return convertView; 
        }   
        
    } 
	
	/**
	 * The visibility checks keep repeated calls with the same flag from picking a new image or
	 * toggling views again.
	 */
	public void updateEmptyView(boolean isShow) {
	    ImageView messageEmptyImg = (ImageView)findViewById(R.id.messageEmptyImg); 
	    ImageView messageEmptyImg1 = (ImageView)findViewById(R.id.messageEmptyImg1); 
	    if(isShow) {
	        if(messageEmptyImg.getVisibility() == View.GONE && messageEmptyImg1.getVisibility() == View.GONE ){
	        	// pick one of the two empty-state images at random
	        	int bgi = (int) (Math.random() * 2);
				if(bgi==0){
					messageEmptyImg.setVisibility(View.VISIBLE);
				}else{
					messageEmptyImg1.setVisibility(View.VISIBLE);
				}
	            
	            listView.setVisibility(View.GONE);
	        }
	    } else {
	        if(listView.getVisibility() == View.GONE ){
	            messageEmptyImg.setVisibility(View.GONE);
	            messageEmptyImg1.setVisibility(View.GONE);
	            listView.setVisibility(View.VISIBLE);
	        }
	    }
	}
	
	public void loadData() {
        // The page is captured now; it only advances when the response is parsed. For example,
        // page 3 sends "&page=3&pageSize=10".
        int currentPage = page;
        dataRequestId = this.hs.request(this, new String[] { "cmiajax/?", "mod=msg&func=listsys&type=" + likeType + "&page=" + currentPage + "&pageSize=10"},
                null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");       
    }
	
	public void markAsRead() 
	{
        readRequestId = this.hs.request(this, new String[] { "cmiajax/?", "mod=msg&func=set_onread" + "&type=" + likeType},
                null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
        
    }

    /**
     * Both requests report here, and the stored ids tell them apart. Only the list response is
     * passed to the handler, which does the parsing and view updates on the looper the activity
     * was created on.
     */
    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        if (id.equals(dataRequestId)) {
            String jsonText = new String(CommonUtils.readBytes(data));
            this.hs.removeRequest(id);
            Message msg = handler.obtainMessage();
            msg.what = 4;
            msg.obj = jsonText;
            handler.sendMessage(msg);
        }
        
        if(id.equals(readRequestId)){
            this.hs.removeRequest(id);
        }
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data)
            throws IOException {
    }
    @Override
    public void onEvent(Object source, String event) {
        super.onEvent(source, event);
        // A connection error from the HTTP layer is shown as a network tip through the handler.
        if (TextUtils.equals(event, "com.belvinix.http.ConnectionError")) {
            handler.sendEmptyMessage(1);
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Back is consumed here so that goBack runs before finish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			goBack();
            finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);			
	}
	
	/**
	 * Only an entry with from == 2 opens Enter on the main tab with which = 3; otherwise the
	 * callers just finish.
	 */
	public void goBack(){
		if(from == 2){
			Intent intent = new Intent(context, Enter.class);
			intent.putExtra("pushName", "MainTab");
		    intent.putExtra("which", 3);
			startActivity(intent);
		}
	}
}
