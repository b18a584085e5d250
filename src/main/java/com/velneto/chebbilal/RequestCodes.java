/*
 * Hands out increasing codes from one atomic counter that threads can share without locks; the
 * first call returns 1001.
 */
package com.velneto.chebbilal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within the process.
 */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
