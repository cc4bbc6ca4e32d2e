/*
 * Finds the highest local id among chat items; it returns 0 for a null or empty list, and also
 * when no id is above 0.
 */
package com.belvinix.activity.message;

import com.belvinix.service.chat.ChatItem;

import java.util.List;

/**
 * 聊天列表的小工具.
 */
public class MessageUtils {

	/**
	 * 已显示的消息里最大的本地id；列表为空时为0.
	 */
	public static int getMaxId(List<ChatItem> items) {
		int maxId = 0;
		if (items != null) {
			for (ChatItem item : items) {
				if (item.getId() > maxId) {
					maxId = item.getId();
				}
			}
		}
		return maxId;
	}
}
