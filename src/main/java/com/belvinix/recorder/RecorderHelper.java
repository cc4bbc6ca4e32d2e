/*
 * Empties the cached video directory on each init call and remembers which question screen was
 * paused last, for getQuestionScreen. The lifecycle watcher is registered only when the
 * Application differs from the one already watched, so repeated init calls add no duplicate
 * callbacks. For a new Application the remembered screen resets to QuestionActivity.
 */
package com.belvinix.recorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belvinix.activity.question.Question;
import com.belvinix.activity.question.QuestionActivity;
import com.belvinix.service.AppServices;

/**
 * 视频录制的文件目录：录像和缩略图存在缓存的 VIDEO_DIR 目录里，App 启动时清掉上次留下的文件。
 * 也记下用户最后离开的提问页（Question 或 QuestionActivity）：录像机录完回到它。
 */
public class RecorderHelper {
	public static final String VIDEO_DIR = "video";
	private static Application watched;
	private static Class<? extends Activity> questionScreen = QuestionActivity.class;

	public static void init(Context context) {
		// Runs on every call, even when the watcher is already registered.
		AppServices.getInstance(context).getFileManager().clear(VIDEO_DIR);
		Application app = (Application) context.getApplicationContext();
		if (watched != app) {
			watched = app;
			questionScreen = QuestionActivity.class;
			app.registerActivityLifecycleCallbacks(new QuestionScreenWatcher());
		}
	}

	/** The question screen that started the recorder: the last one paused (the ask tab if none was seen). */
	public static Class<? extends Activity> getQuestionScreen() {
		return questionScreen;
	}

	private static class QuestionScreenWatcher implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityPaused(Activity activity) {
			// Only these two classes are remembered. Pausing any other activity keeps the last
			// question screen.
			if (activity instanceof Question || activity instanceof QuestionActivity)
				questionScreen = activity.getClass();
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
