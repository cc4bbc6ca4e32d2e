/*
 * Holds a push message saved by the socket clients. equals and hashCode depend only on msgId.
 * compareTo orders by timelong, newest first.
 */
package com.belvinix.service.socket;

public class PushMsgItem implements Comparable {

	public String uid; // 推送人uid
	/**
	 * Defaults to "", so items that never set msgId are all equal to one another.
	 */
	public String msgId = ""; // 推送消息id
	public String title;
	public String desc;
	public int answerCount;
	public String cmd; // 传递过来的命令号
	public long timelong;
	public String date;
	public String avatar;
	public String nick;
	public String content;
	public int sex;
	public int type;
	public boolean isSystemMail = false; // 是否是系统通知

	public String getMsgId() {
		return msgId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PushMsgItem other = (PushMsgItem) obj;
		if (!this.getMsgId().equals(other.getMsgId())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return getMsgId() == null ? 0 : getMsgId().hashCode();
	}

	@Override
	public int compareTo(Object another) {
		int ret = 0;
		if (another instanceof PushMsgItem) {
			PushMsgItem item = (PushMsgItem) another;
			if (this.timelong > item.timelong) {
				ret = -1;
			} else if (this.timelong < item.timelong) {
				ret = 1;
			}
		}
		return ret;
	}
}
