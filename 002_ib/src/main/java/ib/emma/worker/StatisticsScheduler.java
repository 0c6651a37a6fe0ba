/*
 * Schedules one StatisticsJobThread per database index, from 0 to dbCount-1, on a single-threaded
 * executor. Each job first runs at the configured HH:MM time and then once per configured
 * interval. Call activate once after construction. All jobs share the one executor thread, so runs
 * for different indexes happen one after another rather than in parallel. deactivate stops further
 * runs.
 */
package ib.emma.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsScheduler {

	static final Logger logger = LoggerFactory.getLogger(StatisticsScheduler.class);

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private int dbCount = 0;
	private boolean useSmsMt = false;
	private boolean useUrlMt = false;
	private boolean useMmsMt = false;
	private boolean useSmsMo = false;
	private boolean useMmsMo = false;

	private IBConfiguration emmaConf = null;
	/**
	 * Held in seconds. statscheduler.interval is read in minutes and multiplied by 60, so the
	 * default 1440 becomes 86400.
	 */
	private int cfInterval = 0; // second
	/**
	 * Must have at least five characters, with the hour at positions 0-1 and the minute at 3-4,
	 * because activate reads them by position. A shorter value makes substring throw.
	 */
	private String cfRuntime = null; // HH:MM

	public StatisticsScheduler(int dbCount, boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		this.dbCount = dbCount;
		this.useSmsMt = useSmsMt;
		this.useUrlMt = useUrlMt;
		this.useMmsMt = useMmsMt;
		this.useSmsMo = useSmsMo;
		this.useMmsMo = useMmsMo;
		init();
	}

	public void init() throws IBException {
		emmaConf = IBConfiguration.getInstance("emma.cf");
		cfInterval = emmaConf.getInt("statscheduler.interval", 1440) * 60;
		cfRuntime = emmaConf.get("runtime.statscheduler.start", "04:00");
	}

	public void activate() throws IBException {
		String firstTime = null;
		try {
			// The date string's first eight characters are read below as year, month and day.
			// Appending HHMM and "00" gives a fourteen-digit timestamp.
			firstTime = DateUtil.getCurrentDateString();
			firstTime += cfRuntime.substring(0, 2);
			firstTime += cfRuntime.substring(3, 5);
			firstTime += "00";
		} catch (IBException e) {
			logger.error("IBException occurred when running statistics scheduler.", e.getRootCause());
		}

		String yearString = firstTime.substring(0, 4);
		String monthString = firstTime.substring(4, 6);
		String dayString = firstTime.substring(6, 8);
		String hourString = firstTime.substring(8, 10);
		String minString = firstTime.substring(10, 12);
		String secString = firstTime.substring(12, 14);

		int year = Integer.parseInt(yearString);
		// Calendar months are zero-based, so a parsed "05" becomes 4.
		int month = Integer.parseInt(monthString) - 1;
		int day = Integer.parseInt(dayString);
		int hour = Integer.parseInt(hourString);
		int min = Integer.parseInt(minString);
		int sec = Integer.parseInt(secString);

		Calendar date = new GregorianCalendar();
		date.set(year, month, day, hour, min, sec);
		
		long currTime = System.currentTimeMillis();
		long scheduledTime = date.getTimeInMillis();
		if (scheduledTime < currTime) { // next run at the configured time plus whole intervals
			// Example: the runtime is 04:00, the time now is 10:30 and the interval is 86400 s.
			// The start is 6.5 hours in the past, which divided by 24 hours gives 0. Adding 1
			// moves the start to 04:00 tomorrow.
			scheduledTime += ((currTime - scheduledTime) / (cfInterval * 1000L) + 1) * cfInterval * 1000L;
		}
		// With that example the delay is 17.5 hours, which is 63000 seconds.
		long initialDelay = (scheduledTime - currTime) / 1000; // second, as scheduleAtFixedRate below
		logger.debug("initialDelay: {}", initialDelay);
		for (int i = 0; i < dbCount; i++) {
			StatisticsJobThread statJob = new StatisticsJobThread(i, useSmsMt, useUrlMt, useMmsMt, useSmsMo, useMmsMo);
			// Every index gets the same initial delay and period.
			scheduler.scheduleAtFixedRate(statJob, initialDelay, cfInterval, TimeUnit.SECONDS);
		}
	}

	public void deactivate() {
		scheduler.shutdown();
	}
}
