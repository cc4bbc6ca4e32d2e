// Stand-in for the Umeng analytics SDK, written for development and tests. Nothing is sent;
// event ids are kept in memory so a test can read them (events(), clearEvents()).
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	private static final List<String> EVENTS = new ArrayList<String>();

	public static synchronized void onEvent(Context context, String eventId) {
		EVENTS.add(eventId);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static synchronized List<String> events() {
		return new ArrayList<String>(EVENTS);
	}

	public static synchronized void clearEvents() {
		EVENTS.clear();
	}
}
