/*
 * Public-field record of one contact row. It has no accessors, so callers read and write the
 * fields directly.
 */
package com.belvinix.service.chat;

/**
 * 联系人列表中的一项，交给ChatContactManager打开或保存联系人.
 */
public class ChatListItem {
	public String uid;
	public String nick;
	public String title; // 没有昵称时显示的标题（系统通知）
	public String avatar; // 头像url
	public int avatarStatus;
	public int sex;
	public int unreadCount;
	public String lastMsg;
}
