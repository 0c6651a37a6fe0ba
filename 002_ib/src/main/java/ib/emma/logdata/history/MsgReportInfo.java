/*
 * One-minute bucket counting reports and how many succeeded; MsgHistory appends these and sums
 * them over time windows.
 */
package ib.emma.logdata.history;

import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgReportInfo {
	static final Logger logger = LoggerFactory.getLogger(MsgReportInfo.class);

    private long date;
	private int  reportCount;
	private int  successCount;

	public MsgReportInfo(long date) {
		this.date = cutByMinute(date);
		reportCount = 0;
		successCount = 0;
	}
	
	public void add(boolean rsltSuccess) {
		reportCount++;
		if(rsltSuccess) {
			successCount++;
		}
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getReportCount() {
		return reportCount;
	}

	public long getDate() {
		return date;
	}
	
	public boolean isSameTime(long date) {
		if(this.date == cutByMinute(date)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The window is (currMinute - term, currMinute]. At 12:05:30, a term of 60000 matches only the
	 * 12:05 bucket, and 600000 matches 11:56 through 12:05.
	 */
	public boolean isInTerm(long currDate, long term) {
		if((((cutByMinute(currDate) - term) < date) 
		&& (date <= cutByMinute(currDate)))) {
			return true;
		}
		return false;
	}
	
	public String getTimeString() {
		return DateUtil.convertToString(date, "yyyyMMdd HH:mm:ss");
	}
	
	/**
	 * Truncates to the minute by formatting and reparsing with DateUtil; on SysException it logs
	 * and returns 0.
	 */
	private long cutByMinute(long currDate) {
		long date = 0;
		String pattern = "yyyyMMdd HH:mm";
		try {
			date = DateUtil.getLongTime(DateUtil.convertToString(currDate, pattern), pattern);
		} catch (SysException e) {
			logger.error("SysException occurred.", e);
		}
		return date;
	}

	public String print() {
		// Each entry starts with a newline: time/reports/successes.
		String print = String.format("\n%s/%6d/%6d", getTimeString(), reportCount, successCount);
		return print;
	}
}
