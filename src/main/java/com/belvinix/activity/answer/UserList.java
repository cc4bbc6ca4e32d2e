/*
 * Shows a paged, pull-to-refresh list of users that the server returns for one question option,
 * and lets the viewer open a chat or a profile for anyone other than themselves. onCreate reads
 * the question id, option and title from the intent, builds the list and sends the first page
 * request. onReponse passes the response to the handler as message 100. showUsers then parses it,
 * appends the users to userItems and advances page. The adapter draws userItems, and the click
 * handlers find a row's user through the ViewHolder position and the avatar tag.
 */
package com.belvinix.activity.answer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.message.ChatMain;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoadListener;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserList extends BaseActivity implements View.OnClickListener,
		ResponseListener {

	private final Context context = this;
	/**
	 * Holds every user from every page loaded so far. It is only appended to, so each successful
	 * page adds rows below the earlier ones.
	 */
	private final ArrayList<JSONObject> userItems = new ArrayList<JSONObject>();
	private PullToRefreshListView listView;
	private UserListAdapter adapter;
	/**
	 * Tag returned by the latest request. onReponse compares against it, so only the latest list
	 * request is turned into message 100.
	 */
	private Object requestTag;
	/**
	 * Next page number to request. It starts at 1 and goes up only when a page arrives with at
	 * least one user.
	 */
	private int page = 1;
	/** 界面是查看自己还是其他人的选项*/
	private boolean isMine = false;
	private Handler handler;
	private FrameLayout progressLayout;
	private String qid;
	private String option;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		qid = bundle.getString("qid");
		option = bundle.getString("option");
		isMine = bundle.getBoolean("isMine");
		String enterFrom = bundle.getString("from");
		setContentView(R.layout.answer_user_list);
		progressLayout = (FrameLayout) findViewById(R.id.profile_userlist_progress);
		ImageButton homeButton = (ImageButton) findViewById(R.id.header_btn_left);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		TextView textVeiw = (TextView) findViewById(R.id.header_text_center);
		textVeiw.setText(bundle.getString("title"));
		// Created on the thread running onCreate, so showUsers and its view updates run there
		// whatever thread delivers the response. Messages other than 100 are ignored and leave the
		// progress layout visible.
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 100:
					showUsers(msg.obj.toString());
					progressLayout.setVisibility(View.GONE);
					break;
				}
			}
		};
		// The list and adapter must exist before the request is sent, because the response path
		// calls listView.onRefreshComplete and adapter.notifyDataSetChanged.
		initListView();
		requestUserList();
		// 数据统计
		if ("2".equals(enterFrom)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editorDefault = sp.edit();
			editorDefault.putString("position", "201061");
			editorDefault.commit();
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editorDefault = sp.edit();
			editorDefault.putString("position", "201021");
			editorDefault.commit();
		}
	}

	private void requestUserList() {
		String qid = this.qid;
		String option = this.option;
		int pageNum = this.page;
		// Asks for 10 users of the given option per page, so after two successful pages the query
		// ends with &page=3. The returned tag replaces the previous one, so a response to an older
		// request is no longer matched.
		requestTag = hs.request(this, new String[] {
				"cmiajax/?",
				"mod=question&func=option_users&count=10&qid=" + qid
						+ "&option=" + option
						+ "&page="
						+ pageNum
				}, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.answer_user_list_scrollview);
		// Pulling does not reload from the start. It requests the current page, so each pull
		// appends the next batch.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				requestUserList();
			};
		});
		adapter = new UserListAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Only a retcode of "1" with a non-empty data.users array changes state: the users are
	 * appended, page goes up by one and the adapter is notified. Null input, any other retcode, an
	 * empty array or a parse exception leave the list as it was. Every path ends the refresh
	 * indicator so the pull can be repeated.
	 */
	private void showUsers(String jsonString) {
		if (jsonString != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				String retcode = jsonObject.optString("retcode");
				if ("1".equals(retcode)) {
					JSONObject object = jsonObject.getJSONObject("data");
					if(object!=null){
						JSONArray mJsonArray = object.optJSONArray("users");
						if (mJsonArray != null && mJsonArray.length() > 0) {
							page++;// 解析成功加下一页
							for (int i = 0; i < mJsonArray.length(); i++) {
								JSONObject jsonObject2 = mJsonArray.getJSONObject(i);
								userItems.add(jsonObject2);
							}
							listView.onRefreshComplete();
							adapter.notifyDataSetChanged();
							return;
						}
					}
				}
			} catch (Exception e) {
				// empty
			}
		}
		listView.onRefreshComplete();
	}

	class UserListAdapter extends BaseAdapter {
		public Context context;

		public UserListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return userItems.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.answer_user_list_listview_tpl, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView
						.findViewById(R.id.answer_user_list_listview_uname);
				holder.ageText = (TextView) convertView
						.findViewById(R.id.answer_user_list_listview_age);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.answer_user_list_listview_avatar);
				holder.sexView = (ImageView) convertView
						.findViewById(R.id.answer_user_list_listview_sex);
				holder.locationText = (TextView) convertView
						.findViewById(R.id.answer_user_list_listview_location);
				holder.chatButton = (ImageView) convertView
						.findViewById(R.id.answer_user_list_listview_chat);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Stored on each bind because a recycled row keeps its holder. The row click listener
			// reads this index to find the user now shown in the row, not the one the row was
			// first built for.
			holder.position = position;

			JSONObject tempJson = userItems.get(position);
			holder.nameText.setText(tempJson.optString("uname"));
			holder.ageText.setText(tempJson.optString("age") + "岁");
			String distance = tempJson.optString("distance");
			// A distance of "0" is shown as 0.1km, and any other value gets km appended: "3"
			// becomes 3km, and a missing field gives just km.
			holder.locationText.setText("0".equals(distance) ? "0.1km" : distance + "km");
			String avatarString = tempJson.optString("avatar");
			if (avatarString != null && avatarString.length() > 0) {
				// The sex flag passed to the listener is 1 when sex is "1" and 0 otherwise.
				imageLoader.displayImage(avatarString, holder.avatarView,
						new ImageLoadListener(UserList.this.context,
								"1".equals(tempJson.optString("sex"))?1:0) {});
			} else {
				// Cancelling keeps a load started for an earlier user of this recycled row from
				// later replacing the default avatar.
				imageLoader.cancelDisplayTask(holder.avatarView);
				holder.avatarView.setImageResource(R.drawable.avatar_default);
			}
			// onClick reads this uid to open the user's profile.
			holder.avatarView.setTag(tempJson.optString("uid"));
			// 不是当前登录用户时显示聊天入口
			if (!um.getCurrentUser().uid.equals(tempJson.optString("uid"))) {
				holder.avatarView.setOnClickListener(UserList.this);
				holder.chatButton.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent chatIntent = new Intent(UserList.this,
								ChatMain.class);
						// v is the row view, whose tag is the ViewHolder set when the row was
						// inflated.
						ViewHolder holder = (ViewHolder) v.getTag();
						JSONObject jsonObject = userItems.get(holder.position);
						String uid = jsonObject.optString("uid");
						if (!um.getCurrentUser().uid.equals(uid)) {
							chatIntent.putExtra("chatUid", uid);
							chatIntent.putExtra("nickName",
									jsonObject.optString("uname"));
							chatIntent.putExtra("from", 2);
							// The option, title and content extras come from the intent that
							// opened this list, not from the clicked user.
							Bundle bundle = getIntent().getExtras();
							chatIntent.putExtra("option_key",
									bundle.getString("option"));
							chatIntent.putExtra("option_value",
									bundle.getString("title"));
							chatIntent.putExtra("myoption_value",
									bundle.getString("myoption_value"));
							chatIntent.putExtra("myoption_key",
									bundle.getString("myoption_key"));
							chatIntent.putExtra("content",
									bundle.getString("content"));
							startActivity(chatIntent);

							// 用户点击对话按钮
							AppServices.getInstance(UserList.this).getStatManager().report("206020,206021");
						}
					}
				});
			} else {
				// Listeners are cleared here because a recycled row may still carry the ones set
				// for another user.
				holder.chatButton.setVisibility(View.GONE);
				holder.avatarView.setOnClickListener(null);
				convertView.setOnClickListener(null);
			}
			// 性别
			if (!("1".equals(tempJson.optString("sex")))) {
				holder.sexView.setImageResource(R.drawable.per_5);
				holder.ageText.setTextColor(getResources().getColor(
						R.color.text_woman));
			} else {
				holder.sexView.setImageResource(R.drawable.per_1);
				holder.ageText.setTextColor(getResources().getColor(
						R.color.text_man));
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById, plus the adapter position
	 * last bound to the row.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView ageText;
		ImageView avatarView;
		ImageView sexView;
		TextView locationText;
		ImageView chatButton;
		int position;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.answer_user_list_listview_avatar:
			// getView set this tag to the user's uid.
			String uid = v.getTag().toString();
			// 点击的不是登录用户的uid时，跳转到其个人主页
			if (um.getCurrentUser().uid.equals(uid)) {
			} else {
				Intent profileIntent = new Intent(this,
						ShowProfileNewActivity.class);
				profileIntent.putExtra("uid", uid);
				profileIntent.putExtra("from","1");
				startActivity(profileIntent);
			}
			break;
		case R.id.header_btn_left:
			goBack();
			break;
		}
	}

	private void goBack() {
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// Reads the whole stream and decodes it with the platform default charset before the
		// request is removed from the service. If id is not the current requestTag, the message is
		// still sent with what 0, which the handler ignores.
		String str = new String(CommonUtils.readBytes(data));
		hs.removeRequest(id);
		Message msg = handler.obtainMessage();
		if (id.equals(requestTag)) {
			msg.what = 100;
			msg.obj = str;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data)
			throws IOException {
	}
}
