/*
 * Plain data holder for one chat message, with a getter and setter per field and no checks on the
 * values.
 */
package com.belvinix.service.chat;

/**
 * 一条聊天消息：本地数据库的一行，也是界面上显示的一项.
 */
public class ChatItem {
	protected int id; // 本地数据库id
	/**
	 * Starts null, like every String field here, until its setter is called.
	 */
	protected String msgId; // 服务器消息id
	protected String contactUid; // 对方uid
	protected String content;
	/**
	 * Kept as a string of milliseconds, so callers must parse it before comparing or sorting by
	 * time.
	 */
	protected String time; // 毫秒时间戳
	protected String mimeType;
	/**
	 * The codes are plain ints: setStatus accepts any value, so callers must keep to the codes
	 * listed.
	 */
	protected int status; // 0成功, 1000发送中, 1001失败, 2001-2004服务器拒绝
	/**
	 * Like every int field here, it stays 0 until a setter runs, and 0 is neither received nor
	 * sent.
	 */
	protected int direction; // 1收到, 2发出
	protected int msgType; // 1系统通知, 2资料页邀请
	protected int readFlag;
	protected int showState;
	protected boolean fromServer;
	protected int templateFlag;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getMsgId() { return msgId; }
	public void setMsgId(String msgId) { this.msgId = msgId; }
	public String getContactUid() { return contactUid; }
	public void setContactUid(String contactUid) { this.contactUid = contactUid; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getDirection() { return direction; }
	public void setDirection(int direction) { this.direction = direction; }
	public int getMsgType() { return msgType; }
	public void setMsgType(int msgType) { this.msgType = msgType; }
	public int getReadFlag() { return readFlag; }
	public void setReadFlag(int readFlag) { this.readFlag = readFlag; }
	public int getShowState() { return showState; }
	public void setShowState(int showState) { this.showState = showState; }
	public boolean isFromServer() { return fromServer; }
	public void setFromServer(boolean fromServer) { this.fromServer = fromServer; }
	public int getTemplateFlag() { return templateFlag; }
	public void setTemplateFlag(int templateFlag) { this.templateFlag = templateFlag; }
}
