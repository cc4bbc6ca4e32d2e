/*
 * Gives the app one shared cached thread pool: it reuses idle threads and starts new ones when all
 * are busy.
 */
package com.belvinix.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的后台线程池
 */
public final class ThreadUtils {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private ThreadUtils() {
	}

	public static void execute(Runnable task) {
		EXECUTOR.execute(task);
	}
}
