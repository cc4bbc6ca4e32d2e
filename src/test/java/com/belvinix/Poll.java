package com.belvinix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waiting in tests for what the app's HTTP worker, socket threads and the stand-in do in real time. */
public final class Poll {
	private Poll() {
	}

	/**
	 * Runs the main looper until the condition holds, sleeping 20 ms between checks and moving the looper's
	 * clock on clockStepMillis each time (0: the clock stays); fails after timeoutMillis of real time.
	 */
	public static void until(long timeoutMillis, long clockStepMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			if (clockStepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
