package com.belvinix.service.socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.belvinix.R;
import com.belvinix.activity.Enter;
import com.belvinix.service.AppServices;
import com.belvinix.service.cache.CacheManager;
import com.belvinix.service.cache.CacheStore;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.protocol.ChatProtocol;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SocketUtils {
	public static long periodTime = 5000l;
	public static final String JUEDUI100_PUSH_NEW_CHAT_MSG = "302";
	public static final String JUEDUI100_PUSH_TIMER_GET = "10000";
	public static final String JUEDUI100_PUSH_NEW_QUESTION_MSG = "304";
	public static final String JUEDUI100_PUSH_NEW_ANSWER_MSG = "305";
	public static final String JUEDUI100_PUSH_NEW_COMMENT_MSG = "306";
	public static final String JUEDUI100_PUSH_NEW_LIKE_MSG = "307";
	public static final String JUEDUI100_PUSH_NEW_REPLY_MSG = "308";
	public static final String JUEDUI100_PUSH_NEW_SYS_MSG = "303";
	public static final String JUEDUI100_CHAT = "122";//二人聊天
	public static final String JUEDUI100_PUSH = "501";
	public static final String JUEDUI100_PUSH_NEW_COMMENT_QUESTION_MSG = "506";
	public static final String JUEDUI100_COUNT = "135";
	public static final String PUSH_MSG = "push_messages";
	public static final String JUEDUI100_HEART_BEAT = "14";
	public static final String MOREMSGTAG = "more_messages";
	public static final String JUEDUI100_BROADCAST_NEWMSG = "com.belvinix.activity.maintab.newmsg";
	public static final String JUEDUI100_BROADCAST_NEWCHAT = "com.belvinix.activity.MessageBox.newchat";
	public static final String JUEDUI100_BROADCAST_UPCHATMAIN = "com.belvinix.activity.message.chatmain";
	private static CacheStore pushMsgCache;
	public static final String ONLINE_STATES = "124";
	public static final String ONLINE = "1128";
	public static final String AD_PUSH = "1305";
	public static final String GUEST_PUSH = "1351";
	public static final String AUDIO_TYPE = "1";

	public static String getConnectUrl(Context context) {
		UserManager um = AppServices.getInstance(context).getUserManager();
		String mid = Settings.Secure.getString(context.getContentResolver(), "android_id");
		SharedPreferences sly = PreferenceManager.getDefaultSharedPreferences(context);
		return  "get /live?user=" + um.getCurrentUser().uid
					+ "&uid=" + um.getCurrentUser().uid
					+ "&hash=" + sly.getString("RAW_HASH",null)
					+ "&common_hash=" + sly.getString("COMMON_HASH", null)
					+ "&mid=" + "android_"+mid
					+ "&cid=123"
					+ "&ver=1.0"
					+ " HTTP/1.0\n\n";
	}

	public static String getNowTime(String dateformat){
		Date now=new Date();
		SimpleDateFormat dateFormat=new SimpleDateFormat(dateformat);//可以方便地修改日期格式
		String hehe = dateFormat.format(now);
		return hehe;
	}
	
	/**
	 * 创建通知title
	 * @param cmd
	 * @return
	 */
	public static String getNoticeTitle(Context mContext, String cmd){
		String rtn = "";
		if (cmd != null) {
			if(cmd.equals(SocketUtils.JUEDUI100_CHAT)){
				rtn = mContext.getResources().getString(R.string.app_name);
			}else if (cmd.equals(SocketUtils.JUEDUI100_COUNT)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_ANSWER_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_CHAT_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_QUESTION_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_LIKE_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_QUESTION_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_REPLY_MSG)
					|| cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_SYS_MSG)
					|| cmd.equals(JUEDUI100_PUSH_TIMER_GET)) {
				rtn = mContext.getResources().getString(R.string.app_name);
			}
		}
		return rtn;
	}
	
	/**
	 * 创建通知意图
	 * @param context
	 * @param cmd
	 * @return
	 */
	public static Intent getIntent(Context context, String cmd, String uid){
		Intent intent = new Intent();
		if (cmd != null) {
			if(cmd.equals(SocketUtils.JUEDUI100_CHAT)){
				intent.putExtra("pushName", "ChatMain");
				intent.putExtra("from", 4);
				intent.putExtra("chatUid", uid);
			}else if(cmd.equals(SocketUtils.JUEDUI100_COUNT)){
				intent.putExtra("pushName", "CallToAnswer");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_ANSWER_MSG)) {
				intent.putExtra("pushName", "CallToQuestion");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_MSG)) {
				intent.putExtra("pushName", "CallToComment");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_QUESTION_MSG)) {
				intent.putExtra("pushName", "CallToQuestion");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_LIKE_MSG)) {
				intent.putExtra("pushName", "CallToLaud");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_QUESTION_MSG)) {
				intent.putExtra("pushName", "CallToAnswer");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_REPLY_MSG)) {
				intent.putExtra("pushName", "CallToComment");
				intent.putExtra("from", 2);
			}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_SYS_MSG)) {
				intent.putExtra("pushName", "ChatMain");
				intent.putExtra("from", 4);
				intent.putExtra("chatUid", "10001");
			}else if (cmd.equals(JUEDUI100_PUSH_TIMER_GET)){
				intent.putExtra("pushName", "MainTab");
				intent.putExtra("which", 0);
			}else{
				intent.putExtra("pushName", "MainTab");
				intent.putExtra("which", 3);
			}
		}else {//默认跳转到MainTab
			intent.putExtra("pushName", "MainTab");
			intent.putExtra("which", 3);
		}
		intent.setClass(context, Enter.class);
		return intent;
	}
	
	/**
	 * 显示通知栏
	 * @param mContext
	 * @param args cmd, uid, desc, type
	 */
	public static void showNotification(Context mContext, String... args) {
		if (isSocketOn(mContext) && !checkSettingTime(mContext)){
			String cmd = args[0];
			String uid = "";
			String desc = "";
			if (args.length > 1) {
				uid = args[1];
				if ( args.length > 2 ) {
					desc = args[2];
				}
			}
			UserManager um = AppServices.getInstance(mContext).getUserManager();
			SettingsManager sm = AppServices.getInstance(mContext.getApplicationContext()).getSettingsManager();
			UserConfig config = sm.getUserConfig(um.getCurrentUser().uid);
			
					String title = getNoticeTitle(mContext, cmd);

					final Notification mNotification = new Notification(R.drawable.icon_status_bar, ""+ title, System.currentTimeMillis());
					
				 	if (!TextUtils.isEmpty(config.soundOn) && config.soundOn.equals("true") && !TextUtils.isEmpty(config.vibrateOn) && config.vibrateOn.equals("true")) {
						mNotification.defaults = Notification.DEFAULT_ALL;
						((Vibrator)mContext.getSystemService(mContext.VIBRATOR_SERVICE)).vibrate(1000);
				 	} else if (config.soundOn.equals("true")) {
		            	mNotification.defaults = Notification.DEFAULT_SOUND;
				    } else if (config.vibrateOn.equals("true")) {
				    	mNotification.defaults = Notification.DEFAULT_VIBRATE;
						((Vibrator)mContext.getSystemService(mContext.VIBRATOR_SERVICE)).vibrate(1000);
                    }
                    Intent notificationIntent = getIntent(mContext, cmd, uid);
                    if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_MSG)
                            || cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_QUESTION_MSG)
                                || cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_LIKE_MSG)
                                    || cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_REPLY_MSG))
                    	notificationIntent.putExtra("type", args[3]);

                    PendingIntent contentIntent = PendingIntent
                            .getActivity(mContext, CommonUtils.toInt(cmd), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    mNotification.contentIntent = contentIntent;
                    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    mNotification.icon = R.drawable.icon_status_bar;
                    mNotification.setLatestEventInfo(mContext, title,
                            desc, contentIntent);
                    // 发出状态栏通知
                    int notifyId = 0;
	                if (cmd.equals(JUEDUI100_PUSH_NEW_CHAT_MSG) || cmd.equals(JUEDUI100_PUSH_NEW_SYS_MSG) || cmd.equals(JUEDUI100_PUSH_NEW_QUESTION_MSG)
	                		|| cmd.equals(JUEDUI100_COUNT) || cmd.equals(JUEDUI100_PUSH_NEW_ANSWER_MSG)
	                		|| cmd.equals(JUEDUI100_PUSH_NEW_COMMENT_MSG) || cmd.equals(JUEDUI100_PUSH_NEW_COMMENT_QUESTION_MSG)//通知合并,指令相同
	                		|| cmd.equals(JUEDUI100_PUSH_NEW_LIKE_MSG) || cmd.equals(JUEDUI100_PUSH_NEW_REPLY_MSG)
	                		|| cmd.equals(JUEDUI100_PUSH_TIMER_GET)) {	                	
	                	notifyId = 0;
	                } else {
	                	notifyId = 1;
	                }
	                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	                mNotificationManager.notify(notifyId, mNotification);
		}
	}
	
	public static void showNotificationSp(Context mContext, String... args){
		String cmd = args[0];
		String uid = "";
		String desc = "";
		if (args.length > 1) {
			uid = args[1];
			if ( args.length > 2 ) {
				desc = args[2];
			}
		}
		String title = getNoticeTitle(mContext, cmd);
		final Notification mNotification = new Notification(R.drawable.icon_status_bar, ""+ title, System.currentTimeMillis());
		mNotification.defaults = Notification.DEFAULT_SOUND;
        Intent notificationIntent = getIntent(mContext, cmd, uid);
        PendingIntent contentIntent = PendingIntent
                .getActivity(mContext, CommonUtils.toInt(cmd), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNotification.contentIntent = contentIntent;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotification.icon = R.drawable.icon_status_bar;
        mNotification.setLatestEventInfo(mContext, title,
                desc, contentIntent);
        // 发出状态栏通知
        int notifyId = 0;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifyId, mNotification);	
	}
	
	/**
	 * 处理推送消息并显示通知
	 * @param mContext
	 * @param item
	 */
	public static void savePushMsg(Context mContext, PushMsgItem item) {
		UserManager um = AppServices.getInstance(mContext.getApplicationContext()).getUserManager();
		CacheManager cacheManager = AppServices.getInstance(mContext.getApplicationContext()).getCacheManager();
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor1 = defaultSharedPreferences.edit();
		
		pushMsgCache = cacheManager.getCache(SocketUtils.PUSH_MSG);
		
		String cmd = item.cmd;
		if(cmd.equals(SocketUtils.JUEDUI100_CHAT)){//聊天消息
			
			String key = "unreadPushMsgnum_" + um.getCurrentUser().uid;
			int n = defaultSharedPreferences.getInt(key, 0);;
			n++;
			
			editor1.putInt(key, n);
			editor1.commit();
			
			String str = "您有" + n + "条新消息";
			
			SocketUtils.showNotification(mContext, cmd, item.uid, "" + str);
		}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_SYS_MSG)){//系统消息
			StringBuilder sb = new StringBuilder();
			sb.append("您有新的系统消息");
			SocketUtils.showNotification(mContext, cmd, item.uid, sb.toString());
		}else if (cmd.equals(SocketUtils.JUEDUI100_PUSH_NEW_QUESTION_MSG)){
			String key = "unreadNewQuesMsg_" + um.getCurrentUser().uid;
			int n = defaultSharedPreferences.getInt(key, 0);
			n++;
			
			editor1.putInt(key, n);
			editor1.commit();
			StringBuilder sb = new StringBuilder();
			
			if (n == 1 && !CommonUtils.isEmpty(item.nick)) {
				sb.append(item.nick + "邀请你来回答问题，快来看看吧");
			}else {
				sb.append("有" + n + "人邀请你来回答问题，快来看看吧");
			}
			SocketUtils.showNotification(mContext, cmd, item.uid, sb.toString());
		}else if(cmd.equals(SocketUtils.JUEDUI100_COUNT)) {
			String str = "有" + item.answerCount + "人邀请你来回答问题，快来看看吧";
			SocketUtils.showNotification(mContext, cmd, null, "" + str);
		}else if(cmd.equals(JUEDUI100_PUSH_NEW_ANSWER_MSG)){
			String currUid = um.getCurrentUser().uid;
			String key = "pushWarmNum_" + currUid;
			int num = defaultSharedPreferences.getInt(key, 1);
					
			String str = "有" + num + "人回答过你的问题，快来看看吧";
			SocketUtils.showNotification(mContext, cmd, item.uid, "" + str);
			
			editor1.putInt(key, 0);
			editor1.commit();
		}else if (cmd.equals(JUEDUI100_PUSH_NEW_COMMENT_MSG)) {
			String key1 = "unreadNewCommentMsg_photo_" + um.getCurrentUser().uid;
			String key2 = "unreadNewCommentMsg_comment_" + um.getCurrentUser().uid;
			StringBuilder sb = new StringBuilder();
			switch (item.type) {
			case 1:
				int n = defaultSharedPreferences.getInt(key1, 0);
				n++;
				editor1.putInt(key1, n);
				editor1.commit();
				
				if (n == 1) {					
					sb.append(item.nick + "评论了你的照片");
				}else {
					sb.append("有" + n + "人评论了你的照片");
				}
				
				break;
			case 2:
				cmd = JUEDUI100_PUSH_NEW_COMMENT_QUESTION_MSG;
				int m = defaultSharedPreferences.getInt(key2, 0);
				m++;
				editor1.putInt(key2, m);
				editor1.commit();
				
				if (m == 1) {
					sb.append(item.nick + "评论了你的问题");
				}else {
					sb.append("有" + m + "人评论了你的问题");
				}
				
				break;
			}
			
			SocketUtils.showNotification(mContext, cmd, item.uid, sb.toString(), String.valueOf(item.type));
		}else if (cmd.equals(JUEDUI100_PUSH_NEW_LIKE_MSG)) {
			String key1 = "unreadNewLike_photo_" + um.getCurrentUser().uid;
			String key2 = "unreadNewLike_comment_" + um.getCurrentUser().uid;
			StringBuilder sb = new StringBuilder();
			switch (item.type) {
			case 1:
				int n = defaultSharedPreferences.getInt(key1, 0);
				n++;
				editor1.putInt(key1, n);
				editor1.commit();
				
				if (n == 1) {					
					sb.append(item.nick + "刚刚赞了你的照片");
				}else {
					sb.append("有" + n + "人赞了你的照片");
				}
				
				break;
			case 2:
				int m = defaultSharedPreferences.getInt(key2, 0);
				m++;
				editor1.putInt(key2, m);
				editor1.commit();
				
				if (m == 1) {
					sb.append(item.nick + "刚刚赞了你的评论");
				}else {
					sb.append("有" + m + "人赞了你的评论");
				}
				
				break;
			}
			SocketUtils.showNotification(mContext, cmd, item.uid, sb.toString(), String.valueOf(item.type));
		}else if (cmd.equals(JUEDUI100_PUSH_NEW_REPLY_MSG)) {
			String key = "unreadNewReplyMsg_" + um.getCurrentUser().uid;
			int n = defaultSharedPreferences.getInt(key, 0);
			n++;
			editor1.putInt(key, n);
			editor1.commit();
			StringBuilder sb = new StringBuilder();
			
			if (n == 1) {					
				sb.append(item.nick + "刚刚回复了你的评论");
			}else {
				sb.append("有" + n + "人回复了你的评论");
			}
			SocketUtils.showNotification(mContext, cmd, item.uid, sb.toString(), "2");
		}else if (cmd.equals(JUEDUI100_PUSH_TIMER_GET)){
			Log.i("debug-test","socketutils-定时拉取推送信息");
			String content = item.content;
			SocketUtils.showNotificationSp(mContext, cmd, item.uid, "" + content);
		}
	}
	
	/**
	 * 读取推送信息
	 * @param context
	 * @return
	 */
	public static List<PushMsgItem> getPushMsg(Context context) {
		pushMsgCache = AppServices.getInstance(context.getApplicationContext()).getCacheManager().getCache(SocketUtils.PUSH_MSG);
		List<PushMsgItem> data = new ArrayList<PushMsgItem>();
		if (pushMsgCache != null) {
			onlineData = (LinkedList<PushMsgItem>) pushMsgCache.get(SocketUtils.ONLINE);
			addAllPushData(data, onlineData);
		}
		return data;
	}
	public static LinkedList<PushMsgItem> onlineData = new LinkedList<PushMsgItem>();
	/**
	 * 将推送信息加入列表
	 * @param data
	 * @param linkData
	 */
	private static void addAllPushData(List<PushMsgItem> data,
		LinkedList<PushMsgItem> linkData) {
		if (linkData != null) {
			for (PushMsgItem pushMsgItem : linkData) {
				data.add(pushMsgItem);
			}
		}
	}
	
	/**
	 * 推送信息排序
	 * @param data
	 * @return
	 */
	public static List<PushMsgItem> sortData(List<PushMsgItem> data) {
		for ( int i = 0; i < data.size() - 1; i++ ) {
			for ( int j = 1; j < data.size() - i; j++ ) {
				if (data.get(j - 1).timelong < data.get(j).timelong) {
					PushMsgItem temItem = data.get(j - 1);
					data.set(j - 1, data.get(j));
					data.set(j, temItem);
				}
			}
		}
		return data;
	}
	
	/**
	 * 清空推送信息
	 * @param mContext
	 */
	public static void clearPushMsg(Context mContext) {
		pushMsgCache = AppServices.getInstance(mContext.getApplicationContext()).getCacheManager().getCache(SocketUtils.PUSH_MSG);
		if(pushMsgCache != null){
			pushMsgCache.clear();
		}
	}
	
	public static boolean isSocketOn(Context mContext){
		return true;
	}
	
	/**
	 * 设置免打扰
	 * @param mContext
	 * @return true when now lies outside the user's pushTimeRange ("HH:MM-HH:MM"; an end before
	 *         its start runs past midnight, 24:00 is the end of the day)
	 */
	public static boolean checkSettingTime(Context mContext){
		UserManager um = AppServices.getInstance(mContext).getUserManager();
		SettingsManager sm = AppServices.getInstance(mContext.getApplicationContext()).getSettingsManager();
		String[] range = sm.getUserConfig(um.getCurrentUser().uid).pushTimeRange.split("[-:]");
		int start = CommonUtils.toInt(range[0]) * 60 + CommonUtils.toInt(range[1]);
		int end = CommonUtils.toInt(range[2]) * 60 + CommonUtils.toInt(range[3]);
		Time time = new Time();
		time.setToNow();
		int now = time.hour * 60 + time.minute;
		boolean inside = start <= end ? now >= start && now < end : now >= start || now < end;
		return !inside;
	}
	
	/**
	 * 解析聊天消息
	 * @param cp
	 * @return
	 */
	public static ChatItem getChatItem(ChatProtocol cp){
		ChatItem ci = new ChatItem();
		ci.setContactUid(cp.getFromUid());
		ci.setTime(cp.getTime());
		ci.setContent(cp.getChatmsg());
		ci.setDirection(1);
		ci.setMsgId(cp.getMsgId());
		ci.setReadFlag(0);
		ci.setMimeType("text/plain");
		ci.setStatus(0);
		return ci;
	}
	
	public static void sendBroadcast(Context context, String intentName,
		Bundle bd) {
		Intent intent = new Intent(intentName);
		intent.putExtras(bd);
		context.sendBroadcast(intent);
	}
}
