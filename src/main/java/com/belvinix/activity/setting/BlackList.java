/*
 * Shows the users the current account has blocked and lets the user unblock one. onCreate sends
 * the list request and keeps its id. Tapping a row stores that user in removingUser and opens a
 * dialog whose answer reaches confirmHandler, which sends the removal request. onReponse matches
 * each reply id against listRequestId or removeRequestId and hands the body to replyHandler, which
 * updates users and refreshes the adapter. removingUser must stay set from the tap until the
 * removal reply arrives.
 */
package com.belvinix.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 黑名单：我屏蔽的用户，点一行可移出黑名单
 */
public class BlackList extends BaseActivity implements View.OnClickListener {

	/**
	 * Backing data for the adapter and the tap handler. Each entry is a user object from the
	 * server, read through its nick, sex, age, avatar and uid fields.
	 */
	protected ArrayList<JSONObject> users = new ArrayList<JSONObject>();
	protected BlackListAdapter adapter;
	protected Object listRequestId;
	protected Object removeRequestId;
	protected JSONObject removingUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_black_list);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		ListView listView = (ListView) findViewById(R.id.blacklist_listbox);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("黑名单");
		backButton.setOnClickListener(this);
		adapter = new BlackListAdapter();
		listView.setAdapter(adapter);
		// While users is empty, the list view shows the blacklist_empty view in place of rows.
		listView.setEmptyView(findViewById(R.id.blacklist_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept in a field because the dialog answer arrives later in confirmHandler, and
				// the reply later still in replyHandler.
				removingUser = users.get(position);
				AppUtils.showTitledDialog(BlackList.this, "移出黑名单",
						"确定将" + removingUser.optString("nick") + "移出黑名单吗？", 2, confirmHandler);
			}
		});

		showDialog(0);
		listRequestId = hs.request(this, new String[] { "cmiajax/?", "mod=relation&func=get_black_list" },
				null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_btn_left) {
			finish();
		}
	}

	protected Handler confirmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a message with what == 1 sends the removal; any other answer leaves the list
			// untouched.
			if (msg.what == 1) {
				showDialog(2);
				removeRequestId = hs.request(BlackList.this, new String[] { "cmiajax/?",
						"mod=relation&func=del_black_list&to_uid=" + removingUser.optString("uid") },
						null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		}
	};

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data), "utf-8");
		Message msg = replyHandler.obtainMessage();
		// A reply to any other id returns before hs.removeRequest. what is 1 for the list reply
		// and 2 for the removal reply, which is how replyHandler tells them apart.
		if (id.equals(listRequestId)) {
			msg.what = 1;
		} else if (id.equals(removeRequestId)) {
			msg.what = 2;
		} else {
			return;
		}
		hs.removeRequest(id);
		msg.obj = str;
		replyHandler.sendMessage(msg);
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch the views and the
	 * adapter.
	 */
	protected Handler replyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissMyDialog(-1);
			try {
				JSONObject jo = new JSONObject(msg.obj.toString());
				// Success needs retcode "1". Any other value, an unparsable body or a JSON error
				// ends in the request_error toast.
				boolean ok = "1".equals(jo.optString("retcode"));
				if (msg.what == 1 && ok) {
					JSONArray list = jo.optJSONArray("data");
					users.clear();
					// The list is replaced, not merged. A missing data array leaves users empty,
					// so the empty view shows.
					for (int i = 0; list != null && i < list.length(); i++) {
						users.add(list.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				} else if (msg.what == 2 && ok) {
					// Removes the same object that was tapped, so the row disappears without
					// reloading the list.
					users.remove(removingUser);
					adapter.notifyDataSetChanged();
					AppUtils.showToast(BlackList.this, "已移出黑名单");
				} else {
					AppUtils.showToast(BlackList.this, getString(R.string.request_error));
				}
			} catch (Exception e) {
				AppUtils.showToast(BlackList.this, getString(R.string.request_error));
			}
		}
	};

	/**
	 * Holds one row's views on its tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView username;
		TextView age;
	}

	public class BlackListAdapter extends BaseAdapter {

		public int getCount() {
			return users.size();
		}

		public Object getItem(int position) {
			return users.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(BlackList.this).inflate(R.layout.black_list_tpl, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView) view.findViewById(R.id.black_list_avatar);
				holder.username = (TextView) view.findViewById(R.id.black_list_username);
				holder.age = (TextView) view.findViewById(R.id.black_list_age);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			JSONObject user = users.get(position);
			holder.username.setText(user.optString("nick"));
			// sex "1" gives 男; anything else, including a missing field, gives 女. For example, sex
			// "1" with age "25" shows "男 25岁".
			holder.age.setText(("1".equals(user.optString("sex")) ? "男 " : "女 ") + user.optString("age") + "岁");
			// The second forAvatar argument follows the same sex test: 2 when sex is "1", 1
			// otherwise.
			imageLoader.load(user.optString("avatar"), ImageLoader.forAvatar(holder.avatar, "1".equals(user.optString("sex")) ? 2 : 1));
			return view;
		}
	}
}
