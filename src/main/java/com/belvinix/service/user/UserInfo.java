/*
 * Holds one user's profile fields plus third-party account tokens as public fields so UserManager
 * can persist it by reflection. Only public non-static String and int fields survive a save and
 * reload; the list and map fields are in-memory session caches and start empty on a record rebuilt
 * from JSON.
 */
package com.belvinix.service.user;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import android.content.Context;

/**
 * 用户资料记录(get_user_info 的字段)，也用作第三方帐号记录(open user)。
 * UserManager 以 JSON 保存全部 String/int 字段；集合字段只在本次会话的内存里。
 */
public class UserInfo {

	/**
	 * The key UserManager stores this record under ("user_" + uid) and caches it by.
	 */
	public String uid;
	/** 登录名(手机号) */
	public String username;
	public String password;
	public String nick;
	public String sex;
	public String age;
	public String score;
	public String birthday;
	public String birthYear;
	public String birthMonth;
	public String birthDayOfMonth;
	public String birthpet;
	public String star;
	public String height;
	public String weight;
	public String body;
	public String liveLocation;
	public String liveSublocation;
	public String household;
	public String householdSub;
	public String hometown;
	public String hometownSub;
	public String marriage;
	public String education;
	/**
	 * One of the two int fields; fromJson reads these with getInt and the rest with getString.
	 */
	public int salary;
	public String house;
	public String car;
	public String status;
	/** 用户组，"0" 表示资料未完成 */
	public String gid;
	public String completed;
	public String modReason;
	public String mark;
	public String updateTime;
	public String template;
	public String photoCount;
	/** 本地保存时间 */
	public String saveTime;
	/** 登录后为 "true" */
	public String loginFlag;
	/** 头像状态(JSON "avatar") */
	public int hasAvatar;
	/** 头像地址(= avatar130) */
	public String avatar;
	public String avatar20;
	public String avatar50;
	public String avatar50b;
	public String avatar70;
	public String avatar100;
	public String avatar130;

	// 第三方平台: 1 QQ, 2 新浪微博, 3 人人, 4 QQ空间, 5 腾讯微博; ExpiresTime 为秒
	public String qqToken;
	public String qqOpenid;
	public String qqExpiresIn;
	public String qqExpiresTime;
	public String qqSecret;
	public String qqUserName;
	public String sinaToken;
	public String sinaOpenid;
	public String sinaExpiresIn;
	public String sinaExpiresTime;
	public String sinaSecret;
	public String sinaUserName;
	public String renrenToken;
	public String renrenOpenid;
	public String renrenExpiresIn;
	public String renrenExpiresTime;
	public String renrenSecret;
	public String renrenUserName;
	public String qzoneToken;
	public String qzoneOpenid;
	public String qzoneExpiresIn;
	public String qzoneExpiresTime;
	public String qzoneSecret;
	public String qzoneUserName;
	public String tencentWeiboToken;
	public String tencentWeiboOpenid;
	public String tencentWeiboExpiresIn;
	public String tencentWeiboExpiresTime;
	public String tencentWeiboSecret;

	// 会话缓存：已回答的问题和推荐列表
	public ArrayList<String> answeredQids = new ArrayList<String>();
	public ArrayList<JSONObject> recommendUserQuestions = new ArrayList<JSONObject>();
	public HashMap<String, String> recommendUserAuthors = new HashMap<String, String>();
	public ArrayList<JSONObject> recommendSysQuestions = new ArrayList<JSONObject>();
	public HashMap<String, String> recommendSysAuthors = new HashMap<String, String>();

	/**
	 * 登录时重新填充资料之前调用：开始新的会话，清掉上次会话的缓存
	 */
	public void init(Context context) {
		// Assigns new collections rather than clearing the old ones, so code still holding the
		// previous lists keeps their contents. Persisted fields are left as they are for the
		// caller to refill.
		answeredQids = new ArrayList<String>();
		recommendUserQuestions = new ArrayList<JSONObject>();
		recommendUserAuthors = new HashMap<String, String>();
		recommendSysQuestions = new ArrayList<JSONObject>();
		recommendSysAuthors = new HashMap<String, String>();
	}
}
