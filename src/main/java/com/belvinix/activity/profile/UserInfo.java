package com.belvinix.activity.profile;

import java.io.Serializable;

/**
 * HePai 格子里的一个用户（附近/最活跃列表的一项）；随广播 ACTION_ADD_USER 的 "userinfo" 传递，所以可序列化。
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String uid;
	public String nick;
	/** "男" / "女" */
	public String sex;
	public String age;
	public String avatar;
	/** 距离，km，一位小数 */
	public String distance;
	/** 超过 100km 或距离无效时不显示距离 */
	public boolean showDistance = true;
	public String loginTime;
	/** 新出现的用户，格子上显示“新”标记 */
	public boolean isNew;
	public String qid;
	public String questionContent;
	public String answer;
}
