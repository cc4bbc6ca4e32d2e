package com.belvinix.util;

/**
 * 定时任务时间计算
 */
public final class TimeUtils {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private TimeUtils() {
	}

	/** 从现在起 days 天后的时间 (毫秒, 用于 AlarmManager) */
	public static long nextTime(int days) {
		return System.currentTimeMillis() + days * DAY;
	}
}
