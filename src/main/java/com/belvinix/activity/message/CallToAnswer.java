/*
 * Shows the "call" type messages from the server in a pull-to-refresh list, ten rows per page.
 * onCreate builds the views and calls refresh, which resets to page 1, requests it, marks these
 * messages read on a worker thread and cancels notification 0. onReponse passes the page response
 * body to the handler as message 4, which parses the JSON rows into items, advances page and
 * redraws through QuestionAdapter. Each pull requests the current page number, appending rather
 * than reloading, and tapping a row opens Detail. The back key and the header button both go
 * through goBackToMain before finishing.
 */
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
import com.belvinix.activity.answer.Detail;
import com.belvinix.service.AppServices;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.ThreadUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点名搭讪
 */
public class CallToAnswer extends BaseActivity implements View.OnClickListener, EventListener, ResponseListener {
	/**
	 * Page to request next. refresh sets it to 1, and it is incremented only after a page that
	 * returned rows, so after pages 1 and 2 both return data it is 3.
	 */
	private int page = 1;

	private Context activity;

	private PullToRefreshListView listView;

	private QuestionAdapter adapter;

	private FrameLayout loadingLayout;

	private ImageView emptyImage;
	
	private ImageView emptyImageAlt;

	/**
	 * Id returned by hs.request for the latest page request; onReponse compares against it, so a
	 * response to an older page request no longer matches once a newer one is issued.
	 */
	private Object dataRequestId;

	private Object readRequestId;

	/**
	 * Rows read by the adapter, one map of string fields per JSON object; refresh clears it and
	 * handler case 4 appends to it.
	 */
	private final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

	private final String type = "call";

	/**
	 * Value of the "from" intent extra, re-read on each refresh; only 2 makes goBackToMain open
	 * Enter.
	 */
	private int fromSource = 0;

	private ImageLoader imageLoader;

	/**
	 * Loaded from the msg_hint string array; only the first entry is used, as every row's
	 * description text.
	 */
	private String[] hints;


	/**
	 * Message codes: 1 shows the network error tip, 2 redraws and ends the refresh indicator, 3
	 * only ends it, 4 parses a page response held in obj.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// net error
					AppUtils.showNetworkErrorTip(CallToAnswer.this);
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
						String str = msg.obj.toString();
						JSONObject myJson = new JSONObject(str);
						// getString throws JSONException when "data" is missing, so such a
						// response takes the catch branch below.
						JSONArray alldataArray = new JSONArray(myJson.getString("data"));
						// An empty array does not advance page; on page 1 it shows the empty
						// image, on later pages it only stops the pull indicator.
						if (alldataArray.length() > 0) {
							showEmptyState(false);
							for (int i = 0; i < alldataArray.length(); i++) {
								String dataStr = alldataArray.optString(i);
								JSONObject result = new JSONObject(dataStr);
								HashMap<String, String> tempInfo = new HashMap<String, String>();
								tempInfo.put("iid", result.optString("iid"));
								tempInfo.put("oid", result.optString("oid"));
								tempInfo.put("qid", result.optString("qid"));
								String time = (result.optString("sendtime"));
								tempInfo.put("sendtime", time);
								tempInfo.put("avatar", result.optString("avatar"));
								tempInfo.put("question_img", result.optString("photo_img"));
								tempInfo.put("nickname", result.optString("nick"));
								tempInfo.put("title", result.optString("title"));
								tempInfo.put("status", result.optString("status"));
								tempInfo.put("miaoshu", hints[0]);
								tempInfo.put("flag", result.optString("flag"));
								items.add(tempInfo);
							}
							// page is incremented before the redraw message is queued, so the next
							// pull requests the following page.
							page++;
							handler.sendEmptyMessage(2);
						} else {
							if (page == 1) {
								showEmptyState(true);
							} else {
								handler.sendEmptyMessage(3);
							}
						}
					} catch (JSONException e) {
						// malformed response ends the refresh and shows the error tip
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
						AppUtils.showNetworkErrorTip(CallToAnswer.this);
					}
					// Runs after both the parse and the catch branch, so the loading overlay is
					// hidden for every data response.
					loadingLayout.setVisibility(View.GONE);
					break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_calltoanswer);
		activity = this;

		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		loadingLayout = (FrameLayout) findViewById(R.id.profile_call_progress);

		ImageButton header_btn_left = (ImageButton) findViewById(R.id.header_btn_left);
		TextView header_text_center = (TextView) findViewById(R.id.header_text_center);
		emptyImage = (ImageView) findViewById(R.id.messageEmptyImg);
		emptyImageAlt = (ImageView) findViewById(R.id.messageEmptyImg1);

		hints = getResources().getStringArray(R.array.msg_hint);

		SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editorDefault = sharedPreferencesDefault.edit();

		header_btn_left.setVisibility(View.VISIBLE);
		header_text_center.setText("点名搭讪");

		header_btn_left.setOnClickListener(this);

		// listview

		listView = (PullToRefreshListView) findViewById(R.id.message_rc_listview);
		adapter = new QuestionAdapter(this);
		// With FOCUS_AFTER_DESCENDANTS the list takes focus only when no row child wants it.
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		listView.setAdapter(adapter);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses the current page value, so a pull appends the next page instead of
				// reloading page 1.
				requestPage();
			}

		});

		refresh();

		// 设置未读消息
		String myKey = "unreadNewQuesMsg_" + um.getCurrentUser().uid;
		editorDefault.putInt(myKey, 0);

		editorDefault.commit();

		Bundle myBundle = new Bundle();
		myBundle.putInt("action", 2);
		SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.MessageBox.newchat", myBundle);

	}

	/**
	 * Clears items and redraws before requesting, so rows from a previous intent disappear at
	 * once; the "from" extra is read again because onNewIntent may have replaced the intent.
	 */
	private void refresh() {
		page = 1;
		items.clear();
		adapter.notifyDataSetChanged();
		Intent intent = getIntent();
		if (intent != null) {
			fromSource = intent.getIntExtra("from", 0);
		}
		requestPage();
		loadingLayout.setVisibility(View.VISIBLE);
		markAsRead();
		
		// 取消通知
		NotificationManager ntfMgr = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        ntfMgr.cancel(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);	// 必须要设置下，不然还是取到的原来的intent
		refresh();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.header_btn_left:
				goBackToMain();
				this.finish();
				break;
			default:
				break;
		}

	}

	/**
	 * task keeps the pending question image load of the view, so a recycled row can cancel it
	 * before loading a new one.
	 */
	public static class ViewHolder {

		ImageView avatar;
		
		RelativeLayout callBox;

		TextView nickname;

		String oid;

		TextView time;

		ImageView questionImage;

		TextView question;
		
		TextView description;
		
		LinearLayout questionBox;
		
		TextView bottomLine;

		ImageLoader.ImageResponse task;

	}

	/**
	 * Math.random() * 2 truncated gives 0 or 1, choosing one of two empty images; the choice is
	 * made only when both are hidden, so repeated calls keep the same image. Hiding acts only
	 * while the list is gone.
	 */
	public void showEmptyState(boolean isShow) {
		if (isShow) {
			if (emptyImage.getVisibility() == View.GONE && emptyImageAlt.getVisibility() == View.GONE) {
				int bgIndex = (int)(Math.random() * 2);
				if (bgIndex == 0) {
					emptyImage.setVisibility(View.VISIBLE);
				} else {
					emptyImageAlt.setVisibility(View.VISIBLE);
				}
				listView.setVisibility(View.GONE);
			}
		} else {
			if (listView.getVisibility() == View.GONE) {
				emptyImage.setVisibility(View.GONE);
				emptyImageAlt.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void requestPage() {
		StringBuilder sb = new StringBuilder();
		// For page 2 this builds "mod=msg&func=listsys&type=call&page=2&pageSize=10".
		sb.append("mod=msg&func=listsys&type=" + this.type);
		sb.append("&page=" + page);
		sb.append("&pageSize=10");
		dataRequestId = hs.request(this, new String[] { "cmiajax/?", sb.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	public void markAsRead() {

		// The read request is issued from a worker thread; its id is stored in readRequestId only
		// so onReponse can remove it.
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {

				StringBuilder sb = new StringBuilder();
				sb.append("mod=msg&func=set_onread");
				sb.append("&type=" + type);

				readRequestId = hs.request(CallToAnswer.this, new String[] { "cmiajax/?", sb.toString() }, null,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}

		});
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// The body is read before the id check, so the read request's body is also read and then
		// ignored.
		String str = new String(CommonUtils.readBytes(data));
		// A page response goes to the handler as message 4 rather than being parsed here.
		if (id.equals(dataRequestId)) {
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

	public class QuestionAdapter extends BaseAdapter {
		public Context context;
		
		/**
		 * Pixel size of global_px150dp, passed to forImage for every question image.
		 */
		int imageSize = 0;

		public QuestionAdapter(Context context) {
			this.context = context;
			imageSize = getResources().getDimensionPixelSize(R.dimen.global_px150dp);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; getView reads items directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(CallToAnswer.this).inflate(R.layout.message_calltoanswer_tpl, null);
				holder = new ViewHolder();
				holder.callBox = (RelativeLayout) convertView.findViewById(R.id.callBox);
				holder.avatar = (ImageView) convertView.findViewById(R.id.cts_avatar);
				holder.nickname = (TextView) convertView.findViewById(R.id.cts_nickname);
				holder.time = (TextView) convertView.findViewById(R.id.cts_time);
				holder.question = (TextView) convertView.findViewById(R.id.cts_question);
				holder.questionImage = (ImageView) convertView.findViewById(R.id.cts_question_img);
				holder.description = (TextView) convertView.findViewById(R.id.cts_miaoshu);
				holder.questionBox = (LinearLayout) convertView.findViewById(R.id.questionBox);
				holder.bottomLine = (TextView) convertView.findViewById(R.id.line_bottom);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, String> userinfo = items.get(position);

			// Reset to VISIBLE first because a recycled view may have been hidden for a deleted
			// question.
			holder.questionImage.setVisibility(View.VISIBLE);
			// 已经被删除的题目没有图片
			if ("该题目已被删除".equals(userinfo.get("title"))) {
				holder.questionImage.setVisibility(View.GONE);
			}
			holder.oid = userinfo.get("oid");
			holder.nickname.setText(userinfo.get("nickname"));
			holder.time.setText(userinfo.get("sendtime"));
			holder.description.setText(userinfo.get("miaoshu"));
			imageLoader.load(userinfo.get("avatar"), ImageLoader.forAvatar(holder.avatar));

			holder.callBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(mContext, "msg_special_detail");
					// 已经被删除的题目无法跳转到详情
					if ("该题目已被删除".equals(userinfo.get("title"))) {
						AppUtils.showConfirmDialog(CallToAnswer.this, "该题目已被删除", 1, null);
					} else {
						Intent quesIntent = new Intent(CallToAnswer.this, Detail.class);
						quesIntent.putExtra("id", userinfo.get("qid"));
						quesIntent.putExtra("uid", userinfo.get("oid"));
						quesIntent.putExtra("to", "callToAnswer");
						// 判断是否是系统账号
						if (CommonUtils.toInt(userinfo.get("oid")) >= 1000000) {
							quesIntent.putExtra("systemCall", "false");
						} else {
							quesIntent.putExtra("systemCall", "true");
						}
						startActivity(quesIntent);
					}
				}

			});

			// Flag "4" sets the video icon, other flags clear the image, before the question image
			// load below starts.
			if ("4".equals(userinfo.get("flag"))) { // 视频问题
				holder.questionImage.setImageResource(R.drawable.icn_video_small);
			} else {
				holder.questionImage.setImageResource(0);
			}

			// 加入问题文字
			holder.question.setText(userinfo.get("title"));

			// Cancels the load started when this recycled view last showed another row, before
			// starting this row's load.
			if (holder.task != null) {
				holder.task.cancel();
			}
			holder.task = imageLoader.load(userinfo.get("question_img"), ImageLoader.forImage(holder.questionImage, imageSize));
			
			// 最后一项没有分割线
			if (position == items.size() - 1) {
				holder.bottomLine.setVisibility(View.INVISIBLE);
			} else {
				holder.bottomLine.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	@Override
	public void onEvent(Object source, String event) {
		super.onEvent(source, event);
		// The tip is shown by the handler through message 1 rather than from this callback.
		if (TextUtils.equals(event, "com.belvinix.http.ConnectionError")) {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the header button and returns true so the default back handling does
		// not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackToMain();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Only fromSource 2 starts Enter with pushName "MainTab" and which 3; for any other value
	 * nothing is started and the caller's finish just closes this screen.
	 */
	public void goBackToMain() {
		if (fromSource == 2) {
			Intent intent = new Intent(activity, Enter.class);
			intent.putExtra("pushName", "MainTab");
			intent.putExtra("which", 3);
			startActivity(intent);
		}
	}
}
