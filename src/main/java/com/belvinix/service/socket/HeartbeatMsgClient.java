/*
 * Keeps the socket alive with a heartbeat every two minutes and forces a reconnect when replies
 * stop. start schedules a daemon Timer only while none exists, and stop cancels it. Each tick
 * either sends a heartbeat or, once heartFlag shows three unanswered ticks, calls
 * onConnectionError. Each reply clears heartFlag, lowers heartBeatTime, and may save a notice
 * built from the answer counter that PushNewmsgAnswerClient keeps.
 */
package com.belvinix.service.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.socket.protocol.HeartbeatProtocol;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.util.CommonUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatMsgClient implements SocketListener {
	Context mContext;

	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * 1000*60*2 = 120000 ms, used both as the first delay and as the period.
	 */
	private final long periodTime = 1000 * 60 * 2;// 120秒发一次心跳
	/******** 全局变量标志用于检查心跳阻塞 *********/
	private int heartFlag = 0;
	/**
	 * Rises by one per send and falls by one per reply, floored at 0. When it reaches 4 net
	 * unanswered sends, sendData calls onConnectionError and resets it.
	 */
	private int heartBeatTime = 0;

	protected HeartbeatProtocol pro = new HeartbeatProtocol();

	public HeartbeatMsgClient() {

	}

	public void init(Context ctx) {
		mContext = ctx;

		SocketService socketService = AppServices.getInstance(ctx)
				.getSocketService();
		if (!socketService.listeners.containsListener(SocketUtils.JUEDUI100_HEART_BEAT, this)) {
			socketService.registerListener(SocketUtils.JUEDUI100_HEART_BEAT, this);
		}
	}

	public void executeHeartbeat(long setExcuteTime) {

		// The true argument runs the timer thread as a daemon.
		mTimer = new Timer(true);

		mTimerTask = new TimerTask() {
			@Override
			public void run() {

				if (heartFlag >= 3) {// 连续发了3次心跳请求都没有收到后台回复，判断为后台服务出现问题，立即断开连接重新连接
					Log.i("dev-test", "heartbeatMsgClient-executeHeartbeat");
					AppServices.getInstance(mContext).getSocketService()
							.onConnectionError();
					heartFlag = 0;
				} else {

					 heartFlag++;
					 sendData();
				}

			}
		};

		mTimer.schedule(mTimerTask, setExcuteTime, setExcuteTime);

	}

	public void sendData() {

		Log.i("dev-test", "HeartBeatMsgClient-send time: "+Calendar.getInstance().getTime().toGMTString());
		
		SocketService socketService = AppServices.getInstance(mContext)
				.getSocketService();
		socketService.addRequest(pro);

		heartBeatTime++;
	
		if (heartBeatTime > 3) {
			Log.i("dev-test", "heartbeatMsgClient-sendData");
			AppServices.getInstance(mContext).getSocketService()
					.onConnectionError();
			heartBeatTime = 0;
			

		}
		// Pending statistics are flushed once per heartbeat send.
		AppServices.getInstance(mContext).getStatManager().flush();

	}

	@Override
	public void onDataReceived(Protocol protocol) {

		Log.i("dev-test", "HeartBeatMsgClient-recv time: "+Calendar.getInstance().getTime().toGMTString());
		
		  heartBeatTime--;
		  heartBeatTime = heartBeatTime <= 0 ? 0 : heartBeatTime;
		  heartFlag = 0;
		
		// 检查有无未接收的推送消息,收到后台的应答后触发热点需要用到
		
		  SharedPreferences sharedPreferencesDefault = PreferenceManager
		  .getDefaultSharedPreferences(mContext);
		  
		  UserManager um = AppServices.getInstance(mContext).getUserManager();
		  String uid = um.getCurrentUser().uid;
		  // Without a current uid there is no per-user key to read, so the reply handling ends
		  // here.
		  if (CommonUtils.isEmpty(uid)) {return;} SettingsManager upu =
		  AppServices.getInstance(mContext).getSettingsManager(); UserConfig up =
		  upu.getUserConfig();
		  
		  if (up.answerPushEnabled.equals("true")) { // 判断热点推送消息是否开启
		  // Reads the same pushWarmNum_<uid> counter that PushNewmsgAnswerClient increments. Any
		  // value above 0 saves one item with cmd "305".
		  String pushWarmNum = "pushWarmNum_"+uid; int answerNum =
		  sharedPreferencesDefault.getInt(pushWarmNum, 0);
		  
		  if (answerNum > 0) { PushMsgItem item = new PushMsgItem();
		  item.cmd= "305"; item.uid = uid; item.nick="系统通知";
		  SocketUtils.savePushMsg(mContext, item); } }
		 

	}

	@Override
	public void onConnectionStatusChanged(String newStatus) {

	}

	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Nulling mTimer is what lets start schedule again. heartBeatTime is not reset here.
		mTimer = null;
		heartFlag = 0;
	}

	public synchronized void start() {

		if (mTimer == null) {
			executeHeartbeat(periodTime);
		}

	}

}
