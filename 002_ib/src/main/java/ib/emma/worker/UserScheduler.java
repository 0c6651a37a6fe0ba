/*
 * Runs the user-scheduled callback for one database index once per configured interval, starting
 * at a configured time of day, using a java.util.Timer. Call setDbIdx and setDbCount before init,
 * because init builds the UserTimerTask with the values current at that moment; later changes
 * never reach the task. run only works out today's start time, hands the task to the timer and
 * returns.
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

public class UserScheduler extends IBThread {

	static final Logger logger = LoggerFactory.getLogger(UserScheduler.class);

	private UserTimerTask userTimerTask = null;
	private IBConfiguration emmaConf = null;

	/**
	 * Held in seconds. userscheduler.interval is read in minutes and multiplied by 60, so the
	 * default 1440 becomes 86400.
	 */
	private int cfInterval = 0; // second
	private String cfRuntime = null; // HH:MM
	
	/**
	 * Both stay -1 unless the setters are called before init.
	 */
	private int cfDbIndex = -1;
	private int cfDbCount = -1;

	public UserScheduler() throws IBException {
		super();
	}

	public UserScheduler(ThreadGroup tg, String name) throws IBException {
		super(tg, name);
	}

	public void init() throws IBException {
		super.init();
		userTimerTask = new UserTimerTask(cfDbIndex, cfDbCount);
		emmaConf = IBConfiguration.getInstance("emma.cf");
		cfInterval = emmaConf.getInt("userscheduler.interval", 1440) * 60;
		cfRuntime = emmaConf.get("runtime.userscheduler.start", "02:00");
		logger.info("User scheduler is initiated.");
	}

	public void setDbIdx(int dbIndex) {
		cfDbIndex = dbIndex;
	}
	
	public void setDbCount(int dbCount) {
		cfDbCount = dbCount;
	}
	
	public int getDbIdx() {
		return cfDbIndex;
	}
	
	public void shutdown() {
		userTimerTask.shutdown();
	}

	public void run() {
		String firstTime = null;
		try {
			// The first eight characters are read as year, month and day, followed by HHMM from
			// cfRuntime and "00" for the seconds.
			firstTime = DateUtil.getCurrentDateString();
			firstTime += cfRuntime.substring(0, 2);
			firstTime += cfRuntime.substring(3, 5);
			firstTime += "00";
		} catch (IBException e) {
			logger.error("IBException occurred when running daily statistics scheduler.", e.getRootCause());
		}

		String yearString = firstTime.substring(0, 4);
		String monthString = firstTime.substring(4, 6);
		String dayString = firstTime.substring(6, 8);
		String hourString = firstTime.substring(8, 10);
		String minString = firstTime.substring(10, 12);
		String secString = firstTime.substring(12, 14);

		int year = Integer.parseInt(yearString);
		int month = Integer.parseInt(monthString) - 1;
		int day = Integer.parseInt(dayString);
		int hour = Integer.parseInt(hourString);
		int min = Integer.parseInt(minString);
		int sec = Integer.parseInt(secString);

		Timer timer = new Timer();
		Calendar date = new GregorianCalendar();
		date.set(year, month, day, hour, min, sec);
		// If today's start time has already passed, Timer runs the task at once with that past
		// time as its scheduled time, and UserTimerTask skips it if it is 30 minutes or more late.
		// The period is 86400 × 1000 = 86,400,000 ms, which fits in an int.
		timer.scheduleAtFixedRate(userTimerTask, date.getTime(), cfInterval * 1000);
	}
}
