/*
 * Message tab screen. A header holds four entry rows, each opening its list screen and showing an
 * unread count summed from preferences, above a list of up to 100 recent chat contacts. While
 * resumed with a logged-in user it listens for the new-chat broadcast and marks the application as
 * registered. Action 1 reloads contacts, action 2 reloads entry counts, and both recompute the
 * total badge sent to the main tab. entryNums links loadEntryCounts to updateTabBadge, so the
 * badge uses the last counts loaded; onPause undoes the registration.
 */
package com.belvinix.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.ChatContact;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.FaceConversionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息（MainTab的第4个标签）：四个消息列表（点名搭讪、我的话题、评论、赞）及其未读数，下面是最近联系人.
 * 显示着的时候注册广播com.belvinix.activity.MessageBox.newchat，并把AgentApplication.isRegistered置为true，
 * 推送就直接发到这里：action 1 有新的聊天或系统消息，2 四个列表的未读数变了.
 */
public class MessageBox extends BaseActivity implements AdapterView.OnItemClickListener {
	/** 四个列表的名称、页面和未读数在偏好里的键（后接_uid），键与各页面清零的相同 */
	private static final String[] ENTRY_TITLES = { "点名搭讪", "我的话题", "评论", "赞" };
	/**
	 * Parallel to ENTRY_TITLES: tapping entry i opens class i.
	 */
	private static final Class<?>[] ENTRY_CLASSES = { CallToAnswer.class, CallToQuestion.class, CallToComment.class, CallToLaud.class };
	/**
	 * Row i lists the preference keys summed for entry i. Each key gets the current uid appended,
	 * so "pushWarmNum_" for uid 42 reads "pushWarmNum_42".
	 */
	private static final String[][] ENTRY_KEYS = { { "unreadNewQuesMsg_" }, { "pushWarmNum_", "unreadNewCommentMsg_comment_" },
			{ "unreadNewCommentMsg_photo_", "unreadNewReplyMsg_" }, { "unreadNewLike_photo_", "unreadNewLike_comment_" } };

	private ListView listView;
	private TextView emptyView;
	private final TextView[] entryCounts = new TextView[ENTRY_TITLES.length];
	/**
	 * Last unread count per entry; every slot is 0 until loadEntryCounts runs.
	 */
	private final int[] entryNums = new int[ENTRY_TITLES.length];
	private List<ChatContact> contacts = new ArrayList<ChatContact>();
	private ContactAdapter adapter;
	private ChatContactManager chatRepository;
	private SharedPreferences prefs;
	/**
	 * Lets onPause unregister only a receiver that onResume registered; Android throws
	 * IllegalArgumentException when unregistering one that is not registered.
	 */
	private boolean receiverRegistered = false;

	private final BroadcastReceiver newChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("action", 0);
			if (action == 1) {
				loadContacts();
			} else if (action == 2) {
				loadEntryCounts();
			}
			// Runs for every action, including an unknown one or a missing one, which reads as 0.
			updateTabBadge();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_message_box);
		chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		listView = (ListView) findViewById(R.id.message_box_listview);
		View header = LayoutInflater.from(this).inflate(R.layout.message_recent_contacts, null);
		LinearLayout entryBox = (LinearLayout) header.findViewById(R.id.message_box_entries);
		for (int i = 0; i < ENTRY_TITLES.length; i++) {
			// Inflated with entryBox for layout params but not attached, so the addView below
			// attaches it once.
			View entry = LayoutInflater.from(this).inflate(R.layout.message_box_listitem_tpl, entryBox, false);
			((TextView) entry.findViewById(R.id.message_box_item_title)).setText(ENTRY_TITLES[i]);
			entryCounts[i] = (TextView) entry.findViewById(R.id.message_box_item_count);
			// Copied into a final local so each listener keeps its own target class.
			final Class<?> target = ENTRY_CLASSES[i];
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MessageBox.this, target));
				}
			});
			entryBox.addView(entry);
		}
		emptyView = (TextView) header.findViewById(R.id.message_recent_empty);
		// The header is added before setAdapter and cannot be selected. List positions count the
		// header, so onItemClick uses getItemAtPosition, not contacts.get(position).
		listView.addHeaderView(header, null, false);
		adapter = new ContactAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a current user nothing is registered and nothing is loaded, since
		// loadEntryCounts needs the uid.
		if (um.getCurrentUser() == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(SocketUtils.JUEDUI100_BROADCAST_NEWCHAT);
		registerReceiver(newChatReceiver, filter);
		receiverRegistered = true;
		((AgentApplication) getApplication()).setRegistered(true);
		loadEntryCounts();
		loadContacts();
		updateTabBadge();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered) {
			unregisterReceiver(newChatReceiver);
			receiverRegistered = false;
		}
		((AgentApplication) getApplication()).setRegistered(false);
	}

	/** 四个列表的未读数：各自偏好计数之和 */
	private void loadEntryCounts() {
		// Assumes a current user: onResume checks this, and the receiver only runs while
		// registered after that check.
		String uid = um.getCurrentUser().uid;
		for (int i = 0; i < ENTRY_KEYS.length; i++) {
			int num = 0;
			for (String key : ENTRY_KEYS[i]) {
				// Missing keys read as 0. With "unreadNewCommentMsg_photo_" at 3 and
				// "unreadNewReplyMsg_" at 2, the comment entry shows 5.
				num += prefs.getInt(key + uid, 0);
			}
			entryNums[i] = num;
			showCount(entryCounts[i], num);
		}
	}

	private void loadContacts() {
		// Takes the first 100 contacts; a null result counts as empty, so the empty hint shows.
		List<ChatContact> list = chatRepository.listChatContacts(0, 100);
		contacts = list == null ? new ArrayList<ChatContact>() : list;
		emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	/** 标签上的数字：聊天未读加四个列表的未读 */
	private void updateTabBadge() {
		// Example: 4 unread chats and entry counts 1, 0, 5, 0 give 10, sent as show, set, 10; a
		// total of 0 sends hide with no number.
		int total = chatRepository.getTotalUnreadCount();
		for (int num : entryNums) {
			total += num;
		}
		Bundle bundle = new Bundle();
		if (total > 0) {
			bundle.putString("action", "show");
			bundle.putString("doType", "set");
			bundle.putInt("newNum", total);
		} else {
			bundle.putString("action", "hide");
		}
		SocketUtils.sendBroadcast(mContext, "com.belvinix.activity.maintab.newmsg", bundle);
	}

	private static void showCount(TextView view, int num) {
		if (num > 0) {
			view.setText(AppUtils.formatBadgeCountInt(num));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatContact contact = (ChatContact) parent.getItemAtPosition(position);
		Intent chatIntent = new Intent(this, ChatMain.class);
		chatIntent.putExtra("chatUid", contact.getContactUid());
		// Adds the nickname only when it is known.
		if (contact.getNickName() != null) {
			chatIntent.putExtra("nickName", contact.getNickName());
		}
		startActivity(chatIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在MainTab里时，返回键交给MainTab（连按两次回桌面）
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	static class ContactHolder {
		ImageView avatar;
		TextView nick;
		TextView lastMsg;
		TextView time;
		TextView unread;
		ImageLoader.ImageResponse avatarTask;
	}

	class ContactAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageBox.this).inflate(R.layout.message_recent_contacts_tpl, null);
				holder = new ContactHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.message_recent_avatar);
				holder.nick = (TextView) convertView.findViewById(R.id.message_recent_nick);
				holder.lastMsg = (TextView) convertView.findViewById(R.id.message_recent_lastmsg);
				holder.time = (TextView) convertView.findViewById(R.id.message_recent_time);
				holder.unread = (TextView) convertView.findViewById(R.id.message_recent_unread);
				convertView.setTag(holder);
			} else {
				holder = (ContactHolder) convertView.getTag();
			}
			ChatContact contact = contacts.get(position);
			// A null or empty nickname shows a placeholder name.
			holder.nick.setText(CommonUtils.isEmpty(contact.getNickName()) ? "火星人" : contact.getNickName());
			String lastMsg = contact.getLastMsg() == null ? "" : contact.getLastMsg();
			holder.lastMsg.setText(FaceConversionUtil.getInstace().getExpressionStringAll(MessageBox.this, lastMsg, null, 0, 0));
			String time = "";
			try {
				time = AppUtils.formatTimeLabel(contact.getCtime(), 1);
			} catch (Exception e) {
				// 没有时间或时间不是数字
			}
			holder.time.setText(time);
			showCount(holder.unread, contact.getUnreadCount());
			// Stops the avatar load left from the contact this recycled row showed before.
			if (holder.avatarTask != null) {
				holder.avatarTask.cancel();
			}
			// Sex 0 passes placeholder kind 1 to the loader and any other value kind 2, matching
			// MessageAdapter.
			holder.avatarTask = imageLoader.load(contact.getThumbnailUrl(), ImageLoader.forAvatar(holder.avatar, contact.getUserSex() == 0 ? 1 : 2));
			return convertView;
		}
	}
}
