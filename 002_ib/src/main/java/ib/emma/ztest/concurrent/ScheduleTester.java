/*
 * Runs a TimePrinter writing to System.out on one scheduler thread, first at once and then every
 * second, for about four seconds.
 */
package ib.emma.ztest.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduleTester {

	public static void main(String[] args) throws Exception {
		// 36500 days (100 years of 365 days) from now, in milliseconds
		long delay = System.currentTimeMillis() + 3153600000000L;

		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new TimePrinter(System.out), 0, 1, TimeUnit.SECONDS);
		Thread.sleep(4000);
		// Shutting down stops further periodic runs; without it the scheduler's non-daemon thread
		// would keep the program running.
		scheduler.shutdown();
	}
}
