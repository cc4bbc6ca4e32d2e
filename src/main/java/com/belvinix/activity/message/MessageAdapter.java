/*
 * Adapter for a chat message list. Its items list is the caller's own list, so positions match one
 * to one, and setItems and setItemsAndAvatar do not refresh the list; the caller must call
 * notifyDataSetChanged. Each row shows a time line when needed, then either the own-message bubble
 * with the current user's avatar and a send status, or the contact's bubble with the contact's
 * avatar. Long press, resend and tap are not handled here: they go to the handler from setHandler
 * as messages 300, 301 and 302, so the handler must be set before rows are touched.
 */
package com.belvinix.activity.message;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.widget.FaceConversionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ChatMain的消息列表. 显示的就是ChatMain的chatItems本身，位置一一对应；
 * 长按、重发和点按都发给ChatMain的handler：300 长按菜单（keyid 0删除 1复制 2举报），301 重发，302 点按.
 */
public class MessageAdapter extends BaseAdapter {
	/** 相邻两条消息相隔超过5分钟才再显示时间 */
	private static final long TIMELINE_GAP = 5 * 60 * 1000;

	private Context context;
	private Handler handler;
	private List<ChatItem> items = new ArrayList<ChatItem>();
	private String contactAvatar;
	/**
	 * Contact's sex; getView passes placeholder kind 1 to the avatar loader for 0 and kind 2 for
	 * any other value.
	 */
	private int contactSex = 0;
	/**
	 * Shared loader from AppServices, fetched once in the constructor.
	 */
	private ImageLoader imageLoader;

	public MessageAdapter(Context context) {
		this.context = context;
		imageLoader = AppServices.getInstance(context.getApplicationContext()).getImageLoader();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setItems(List<ChatItem> items) {
		this.items = items;
	}

	public void setItemsAndAvatar(List<ChatItem> items, String avatar) {
		this.items = items;
		this.contactAvatar = avatar;
	}

	/** 0 女，其他为男，与ChatMain的chatSex相同 */
	public void setContactSex(int sex) {
		this.contactSex = sex;
	}

	/**
	 * Replaces the list instead of emptying the shared one, so the caller's list is untouched and
	 * the adapter stops following it.
	 */
	public void clear() {
		items = new ArrayList<ChatItem>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		View timeline;
		TextView time;
		View receiver;
		ImageView receiverAvatar;
		TextView receiverText;
		View sender;
		ImageView senderAvatar;
		TextView senderText;
		TextView status;
		/**
		 * Pending avatar load for this recycled row. It is cancelled before a new load so a late
		 * response cannot draw another message's avatar.
		 */
		ImageLoader.ImageResponse avatarTask;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_list_cell, null);
			holder = new ViewHolder();
			holder.timeline = convertView.findViewById(R.id.chatTimeline);
			holder.time = (TextView) convertView.findViewById(R.id.chat_time_show);
			holder.receiver = convertView.findViewById(R.id.chat_reciver);
			holder.receiverAvatar = (ImageView) convertView.findViewById(R.id.chat_image_recever);
			holder.receiverText = (TextView) convertView.findViewById(R.id.chat_text_recever);
			holder.sender = convertView.findViewById(R.id.chat_sender);
			holder.senderAvatar = (ImageView) convertView.findViewById(R.id.chat_image_sender);
			holder.senderText = (TextView) convertView.findViewById(R.id.chat_text_sender);
			holder.status = (TextView) convertView.findViewById(R.id.chat_msg_status_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ChatItem item = items.get(position);

		// 第一条，或与上一条相隔较久时显示时间
		long time = toMillis(item.getTime());
		// The label shows at position 0 or when more than five minutes passed since the previous
		// item. For example, 1000000 ms then 1400000 ms differ by 400000, which is over 300000, so
		// the label shows. A time of 0 (unreadable) hides the label, while a previous item that
		// reads 0 makes the gap large, so the label shows.
		if (time > 0 && (position == 0 || time - toMillis(items.get(position - 1).getTime()) > TIMELINE_GAP)) {
			holder.timeline.setVisibility(View.VISIBLE);
			holder.time.setText(AppUtils.formatTimeLabel(String.valueOf(time), 0));
		} else {
			holder.timeline.setVisibility(View.GONE);
		}

		CharSequence content = FaceConversionUtil.getInstace().getExpressionStringAll(context, item.getContent(), null, 0, 0);
		// Stops any avatar load still running for the message this row showed before.
		if (holder.avatarTask != null) {
			holder.avatarTask.cancel();
		}
		TextView textView;
		// Direction 2 is the user's own message; every other value is drawn as a message from the
		// contact.
		if (item.getDirection() == 2) {
			holder.receiver.setVisibility(View.GONE);
			holder.sender.setVisibility(View.VISIBLE);
			textView = holder.senderText;
			// If there is no current user, a null URL is passed to the loader.
			UserInfo self = AppServices.getInstance(context.getApplicationContext()).getUserManager().getCurrentUser();
			holder.avatarTask = imageLoader.load(self == null ? null : self.avatar, ImageLoader.forAvatar(holder.senderAvatar));
			showStatus(holder.status, item, position);
		} else {
			holder.sender.setVisibility(View.GONE);
			holder.receiver.setVisibility(View.VISIBLE);
			textView = holder.receiverText;
			holder.avatarTask = imageLoader.load(contactAvatar, ImageLoader.forAvatar(holder.receiverAvatar, contactSex == 0 ? 1 : 2));
		}
		textView.setText(content);
		// The listener is replaced on every bind, so it holds this row's item and position, not
		// those of the message the recycled row held before.
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 只能举报对方发来的消息
				String[] menu = item.getDirection() == 1 ? new String[] { "删除", "复制", "举报" } : new String[] { "删除", "复制" };
				// The chosen entry goes to the handler as message 300 with the position map; the
				// report entry, keyid 2, appears only for direction 1.
				AppUtils.showListDialog(context, "消息", menu, handler, 300, positionMap(position, item));
				return true;
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the row sends a bare 302 with no position.
				handler.sendEmptyMessage(302);
			}
		});
		return convertView;
	}

	/** 自己发的消息：1000 发送中，1001 发送失败（点击重发），2001-2004 被拒收 */
	private void showStatus(TextView status, final ChatItem item, final int position) {
		// Clears any resend listener left from the earlier message in this recycled row.
		status.setOnClickListener(null);
		if (item.getStatus() == 1000) {
			status.setVisibility(View.VISIBLE);
			status.setText("发送中…");
		} else if (item.getStatus() == 1001) {
			status.setVisibility(View.VISIBLE);
			status.setText("发送失败，点击重发");
			status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Message 301 carries the position map so the handler can find the item in its
					// own list and resend it.
					Message msg = handler.obtainMessage(301);
					msg.obj = positionMap(position, item);
					handler.sendMessage(msg);
				}
			});
		} else if (item.getStatus() >= 2001 && item.getStatus() <= 2005) {
			status.setVisibility(View.VISIBLE);
			status.setText("发送失败");
		} else {
			status.setVisibility(View.GONE);
		}
	}

	/** position是chatItems里的位置，type是消息方向（1 对方发来，2 自己发的） */
	private HashMap<String, String> positionMap(int position, ChatItem item) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("position", String.valueOf(position));
		map.put("type", String.valueOf(item.getDirection()));
		return map;
	}

	/** 消息时间是毫秒串（10位的按秒算）；读不出时为0 */
	private static long toMillis(String time) {
		try {
			long t = Long.parseLong(time);
			// Ten-digit values count as seconds, so "1400000000" becomes 1400000000000 ms, while a
			// 13-digit value is returned as it is. Null or non-numeric text throws and gives 0.
			return time.length() == 10 ? t * 1000 : t;
		} catch (Exception e) {
			return 0;
		}
	}
}
