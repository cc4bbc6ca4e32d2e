/*
 * Lists phone contacts with check boxes and sends the checked numbers to ShareMain, along with the
 * sharing extras from the starting intent, then closes. names, mobiles and checked are parallel
 * lists, so index i in each describes the same row; the adapter, the row tap and the send button
 * all rely on that. Contacts load in onCreate when the device is below API 23 or permission is
 * already granted, otherwise after onRequestPermissionsResult.
 */
package com.belvinix.activity.setting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.open.ShareMain;
import com.belvinix.util.AppUtils;

import java.util.ArrayList;

/**
 * 通讯录好友：勾选联系人，用短信邀请(type 0，设置页)或分享问题(type 1，分享页)，短信由ShareMain发送
 */
public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Only loadContacts adds to these three lists, one entry to each per row, so their lengths
	 * stay equal.
	 */
	protected ArrayList<String> names = new ArrayList<String>();
	protected ArrayList<String> mobiles = new ArrayList<String>();
	protected ArrayList<Boolean> checked = new ArrayList<Boolean>();
	protected ContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_invite_friends);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		Button sendButton = (Button) findViewById(R.id.header_btn_right1);
		ListView listView = (ListView) findViewById(R.id.invite_friends_list);

		backButton.setVisibility(View.VISIBLE);
		// type 0 gives the invite title and any other value the share title; a missing extra
		// counts as 0.
		titleText.setText(getIntent().getIntExtra("type", 0) == 0 ? "邀请好友" : "分享给通讯录好友");
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		adapter = new ContactAdapter();
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.invite_friends_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the row's flag and redraws; the check box only mirrors checked when
				// getView runs.
				checked.set(position, !checked.get(position));
				adapter.notifyDataSetChanged();
			}
		});

		// 读通讯录和发短信都要运行时授权
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Only READ_CONTACTS is checked, but SEND_SMS is asked for in the same prompt.
			// onRequestPermissionsResult does not look at request code 1.
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS }, 1);
		} else {
			loadContacts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults[0] is READ_CONTACTS, the first permission requested, so it alone decides
		// whether contacts load. A denied SEND_SMS does not stop loading.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		} else {
			AppUtils.showToast(this, "没有读取通讯录的权限");
		}
	}

	/**
	 * 读出有电话号码的联系人，按名字排序
	 */
	protected void loadContacts() {
		// Queries phone-number rows rather than contacts, so a contact with two numbers gives two
		// rows. Rows come back ordered by display name.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Keeps only digits and '+': "+86 138-0000-0000" becomes "+8613800000000". A null
				// or all-symbol number becomes empty and its row is skipped.
				String mobile = cursor.getString(1) == null ? "" : cursor.getString(1).replaceAll("[^0-9+]", "");
				if (mobile.length() > 0) {
					names.add(cursor.getString(0));
					mobiles.add(mobile);
					checked.add(false);
				}
			}
			cursor.close();
		}
		// Runs even when the query returned null, so the list stays empty and the empty view
		// shows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.header_btn_right1:
			// Collects numbers in list order from every row whose flag is set.
			ArrayList<String> allMobile = new ArrayList<String>();
			for (int i = 0; i < mobiles.size(); i++) {
				if (checked.get(i)) {
					allMobile.add(mobiles.get(i));
				}
			}
			// With nothing checked, the screen stays open and shows a toast.
			if (allMobile.isEmpty()) {
				AppUtils.showToast(this, "请选择联系人");
				break;
			}
			Intent intent = getIntent();
			Intent shareIntent = new Intent(this, ShareMain.class);
			// pf and from fall back to 8 and 5 when the starting intent lacks them. qid, pic and
			// myoption_value pass through as given, possibly null.
			shareIntent.putExtra("pf", intent.getIntExtra("pf", 8));
			shareIntent.putExtra("from", intent.getIntExtra("from", 5));
			shareIntent.putExtra("qid", intent.getStringExtra("qid"));
			// 邀请好友没有内容，用默认邀请语
			shareIntent.putExtra("content", intent.getIntExtra("type", 0) == 0
					? getString(R.string.default_share) : intent.getStringExtra("content"));
			shareIntent.putExtra("pic", intent.getStringExtra("pic"));
			shareIntent.putExtra("myoption_value", intent.getStringExtra("myoption_value"));
			shareIntent.putStringArrayListExtra("allMobile", allMobile);
			startActivity(shareIntent);
			finish();
			break;
		}
	}

	/**
	 * Caches one row's views on its tag, so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		TextView name;
		TextView mobile;
		CheckBox check;
	}

	public class ContactAdapter extends BaseAdapter {

		public int getCount() {
			return names.size();
		}

		/**
		 * Returns only the display name; the number is at the same index in mobiles.
		 */
		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(InviteFriendsActivity.this).inflate(R.layout.setting_phone_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.phone_list_name);
				holder.mobile = (TextView) view.findViewById(R.id.phone_list_number);
				holder.check = (CheckBox) view.findViewById(R.id.phone_list_check);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.name.setText(names.get(position));
			holder.mobile.setText(mobiles.get(position));
			holder.check.setChecked(checked.get(position));
			return view;
		}
	}
}
