/*
 * Thread that hands JobTimerTask to a java.util.Timer. setDbIdx and the setAuUse* setters must be
 * called before init(), because init copies their values into the task it builds and then
 * initialises it. init also reads the repeat interval and the daily start time. run() builds
 * today's start time from those settings, schedules the task at a fixed rate and returns, leaving
 * the Timer's own thread to do the work. shutdown() cancels the timer and closes the task's
 * database handler.
 */
package ib.emma.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobScheduler extends IBThread {
	final static Logger logger = LoggerFactory.getLogger(JobScheduler.class);

	private JobTimerTask jobTimerTask = null;
	/**
	 * This field hides the inherited emmaConf; both are loaded from the same "emma.cf" name during
	 * init.
	 */
	private IBConfiguration emmaConf = null;

	private int cfInterval = 0;
	private String cfRuntime = null;
	private int cfDbIndex = -1;
	private boolean useSmsMt = false;
	private boolean useUrlMt = false;
	private boolean useMmsMt = false;

	/**
	 * java.util.Timer starts its non-daemon worker thread in its constructor, so the thread exists
	 * from construction even if nothing is ever scheduled.
	 */
	Timer timer =  new Timer();

	public JobScheduler() throws IBException {
		super();
	}

	public JobScheduler(ThreadGroup tg, String name) throws IBException {
		super(tg, name);
	}

	@Override
	public void init() throws IBException {
		super.init();

		// The task receives the DB index and flags as they stand now, so setters called after init
		// do not reach it.
		jobTimerTask = new JobTimerTask(this.cfDbIndex);
		jobTimerTask.setAuUseSmsMt(this.useSmsMt);
		jobTimerTask.setAuUseUrlMt(this.useUrlMt);
		jobTimerTask.setAuUseMmsMt(this.useMmsMt);
		jobTimerTask.init();

		emmaConf = IBConfiguration.getInstance("emma.cf");
		// Minutes are converted to seconds: the default 1440 becomes 86400, and run multiplies by
		// 1000 again to get 86,400,000 ms, one day.
		cfInterval = emmaConf.getInt("jobscheduler.interval", 1440) * 60;
		// The value must be in HH:mm form, since run takes characters 0–2 as the hour and 3–5 as
		// the minute.
		cfRuntime  = emmaConf.get("runtime.jobscheduler.start", "04:00");

		logger.info("job scheduler is initiated.");
	}

	public void setDbIdx(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}

	public int getDbIdx() {
		return this.cfDbIndex;
	}

	public void setAuUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public void setAuUseUrlMt(boolean useUrlMt) {
		this.useUrlMt = useUrlMt;
	}

	public void setAuUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public void shutdown() {
		timer.cancel();
		// This needs init to have run, because jobTimerTask is created there.
		jobTimerTask.shutdown();
	}

	@Override
	public void run() {
		// When all three flags are false nothing is scheduled and the thread simply ends.
		if (!useSmsMt && !useUrlMt && !useMmsMt) {
			logger.info("No job is scheduled.");
			return;
		}

		String firstTime = null;

		try {
			// The parsing below needs an eight-digit yyyyMMdd date here. With "04:00" the string
			// then gains "04", "00" and "00" seconds, making 14 digits.
			firstTime = DateUtil.getCurrentDateString();
			firstTime += cfRuntime.substring(0, 2);
			firstTime += cfRuntime.substring(3, 5);
			firstTime += "00";
		} catch (IBException e) {
			logger.error("IBException occurred when running job scheduler.", e.getRootCause());
		}

		String yearString  = firstTime.substring( 0, 4);
		String monthString = firstTime.substring( 4, 6);
		String dayString   = firstTime.substring( 6, 8);
		String hourString  = firstTime.substring( 8,10);
		String minString   = firstTime.substring(10,12);
		String secString   = firstTime.substring(12,14);

		int year  = Integer.parseInt(yearString);
		int month = Integer.parseInt(monthString) - 1;	// January is 0
		int day   = Integer.parseInt(dayString);
		int hour  = Integer.parseInt(hourString);
		int min   = Integer.parseInt(minString);
		int sec   = Integer.parseInt(secString);

		Calendar date = new GregorianCalendar();
		// set() leaves the calendar's current milliseconds untouched. If the start time has
		// already passed today, fixed-rate scheduling runs the task at once, and JobTimerTask
		// skips runs that are 30 minutes or more late.
		date.set(year, month, day, hour, min, sec);

		// first execution at today's configured runtime, then every cfInterval seconds
		timer.scheduleAtFixedRate(jobTimerTask, date.getTime(), this.cfInterval * 1000);
	}
}
