/*
 * Service that deletes all cached files and then stops itself. On creation it cancels any pending
 * alarm for itself. If the user manager reports a current user, it sets a wakeup alarm at
 * TimeUtils.nextTime(1) to start itself again, so clearing repeats while a user is present. The
 * clear runs on a worker thread, which then sends message 1 to stopHandler to end the service.
 */
package com.belvinix.service.file;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.TimeUtils;

public class FileRemoveService extends Service {

	Context context = this;
	
	protected UserManager userManager;
	
	/**
	 * Built on the looper of the thread that constructs the service, so stopSelf runs there and
	 * not on the worker thread.
	 */
	protected Handler stopHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				FileRemoveService.this.stopSelf();
			}
		};
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		cancelAlarm();
		userManager = AppServices.getInstance(getApplicationContext()).getUserManager();

		if(userManager != null && userManager.getCurrentUser() != null){
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);  
				Intent startIntent = new Intent(this, FileRemoveService.class);	
				PendingIntent pi = PendingIntent.getService(this, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);
				am.set(AlarmManager.RTC_WAKEUP, TimeUtils.nextTime(1), pi);
		}
		Log.i("juedui100-test", "FileRemoveService has run......");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AppServices.getInstance(context).getFileManager().clear(null);
				stopHandler.sendEmptyMessage(1);
			}
		}).start();
	}
	
	public void cancelAlarm() {
		Intent startIntent = new Intent(this, FileRemoveService.class);
		// Must match the PendingIntent built in onCreate (same target, request code 0, FLAG_IMMUTABLE) or
		// the alarm is not cancelled.
		PendingIntent pi = PendingIntent.getService(this, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }
}
