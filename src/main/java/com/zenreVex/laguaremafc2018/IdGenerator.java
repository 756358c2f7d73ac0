package com.zenreVex.laguaremafc2018;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// Starts at 1 and counts up for the life of the process.
		return last.incrementAndGet();
	}
}
