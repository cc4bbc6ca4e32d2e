/*
 * Downloads one update package on a worker thread to the file from UpdateFileProvider.apkFile,
 * with progress in a custom notification. The thread only moves bytes; every notification and flag
 * change is posted to the main thread through mainHandler. On success the notification turns into
 * a tap-to-install entry and the installer opens on the provider URI; on failure the partial file
 * is deleted and the notification shows the error. The downloading flag, set when a download
 * starts and cleared on either outcome, makes later start requests do nothing meanwhile.
 */
package com.belvinix.service.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.belvinix.R;
import com.belvinix.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：通知栏显示进度，下载完成后打开安装界面（通知也可点击安装）。由启动它的Intent的"url"给出下载地址
 */
public class UpdateService extends Service {

	/**
	 * One fixed id, so each progress, success and failure notify replaces the same notification.
	 */
	private static final int NOTIFY_ID = 1024;
	private static final String CHANNEL_ID = "update";

	protected NotificationManager notificationManager;
	protected Notification.Builder builder;
	protected RemoteViews progressViews;
	protected Handler mainHandler = new Handler(Looper.getMainLooper());
	/** 正在下载时不再开始新的下载 */
	protected boolean downloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent == null ? null : intent.getStringExtra("url");
		// Returns without stopping the service, so a running download carries on.
		if (url == null || downloading) {
			return START_NOT_STICKY;
		}
		downloading = true;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26; low importance keeps the repeated progress
		// updates silent.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		progressViews = new RemoteViews(getPackageName(), R.layout.ntf_progress);
		progressViews.setTextViewText(R.id.ntf_title, getString(R.string.app_name) + " 正在下载新版本");
		builder.setSmallIcon(R.drawable.icon_status_bar).setContent(progressViews).setOngoing(true);
		showProgress(0);
		new Thread() {
			public void run() {
				download(url);
			}
		}.start();
		return START_NOT_STICKY;
	}

	protected void download(String url) {
		File apk = UpdateFileProvider.apkFile(this);
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// getContentLength gives -1 when the size is unknown; percent then stays 0 and only
			// the initial 0% notification shows.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				// Computed in long so done*100 cannot overflow, e.g. 30,000,000 of 60,000,000
				// bytes gives 50.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				// 进度每变5%才刷新通知
				if (percent >= lastPercent + 5) {
					// Updates only on a rise of at least 5 points, e.g. from 0 a reading of 3 is
					// skipped, 7 is shown and the next threshold becomes 12.
					lastPercent = percent;
					showProgress(percent);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			finishDownload(apk);
		} catch (Exception e) {
			// Any exception, including a bad URL or an HTTP error status thrown by getInputStream,
			// deletes the partial file.
			apk.delete();
			mainHandler.post(new Runnable() {
				public void run() {
					progressViews.setTextViewText(R.id.ntf_title, "新版本下载失败");
					builder.setOngoing(false);
					notificationManager.notify(NOTIFY_ID, builder.getNotification());
					downloading = false;
					stopSelf();
				}
			});
		} finally {
			CommonUtils.closeQuietly(out);
			CommonUtils.closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	protected void showProgress(final int percent) {
		mainHandler.post(new Runnable() {
			public void run() {
				progressViews.setProgressBar(R.id.ntf_progressbar, 100, percent, false);
				progressViews.setTextViewText(R.id.ntf_percent, percent + "%");
				notificationManager.notify(NOTIFY_ID, builder.getNotification());
			}
		});
	}

	protected void finishDownload(final File apk) {
		mainHandler.post(new Runnable() {
			public void run() {
				downloading = false;
				// 安装界面通过本应用的 UpdateFileProvider 读这个文件
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(UpdateFileProvider.APK_URI, "application/vnd.android.package-archive");
				// READ_URI_PERMISSION lets the installer read the provider URI; NEW_TASK is needed
				// to start an activity from a service context.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// 通知改为“点击安装”，应用在后台时也能从通知栏安装
				progressViews.setTextViewText(R.id.ntf_title, "新版本下载完成，点击安装");
				progressViews.setProgressBar(R.id.ntf_progressbar, 100, 100, false);
				progressViews.setTextViewText(R.id.ntf_percent, "100%");
				// The notification reuses the same install intent, so tapping it later opens the
				// installer again; auto-cancel removes it on tap.
				builder.setOngoing(false).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(UpdateService.this, 0,
						install, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				notificationManager.notify(NOTIFY_ID, builder.getNotification());
				startActivity(install);
				stopSelf();
			}
		});
	}
}
