/*
 * One-minute bucket for sends. It remembers each sent message's key until its report arrives, and
 * counts sends and matched reports. MsgHistory adds to the newest bucket and looks keys up across
 * all buckets.
 */
package ib.emma.logdata.history;

import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgSendInfo {
	static final Logger logger = LoggerFactory.getLogger(MsgSendInfo.class);

	/**
	 * Cap on the keys held; once it is reached, add ignores new sends entirely, sendCount
	 * included.
	 */
	private final int maxSendCount = 50000;
	
	private long date;
	private int  sendCount;
	private int  reportCount;
	private HashSet<String> infoSet;
	
	public MsgSendInfo(long date) {
		this.date = cutByMinute(date);
		sendCount = 0;
		reportCount = 0; 
		infoSet = new HashSet<String>();
		infoSet.clear();		
	}
	
	public int getSendCount() {
		return sendCount;
	}

	public int getReportCount() {
		return reportCount;
	}

	public long getDate() {
		return date;
	}

	/**
	 * A duplicate key leaves the set unchanged but still raises sendCount.
	 */
	public void add(int dbIndex, String mtPr, int mtSeq) {
		if(infoSet.size() < maxSendCount) {
			infoSet.add(makeInfoKey(dbIndex, mtPr, mtSeq));
			sendCount++;
		}
	}

	/**
	 * reportCount rises even when the key is absent, so callers check seek first, as
	 * MsgHistory.updateSendInfo does.
	 */
	public void remove(int dbIndex, String mtPr, int mtSeq) {
		infoSet.remove(makeInfoKey(dbIndex, mtPr, mtSeq));
		reportCount++;
	}

	public boolean seek(int dbIndex, String mtPr, int mtSeq) {
		return infoSet.contains(makeInfoKey(dbIndex, mtPr, mtSeq)); 
	}
	
	/**
	 * Joins the three parts with underscores; for example, 3, "A", 17 gives "3_A_17".
	 */
	private String makeInfoKey(int dbIndex, String mtPr, int mtSeq) {
		return new String(Integer.toString(dbIndex) + "_" + mtPr + "_" + Integer.toString(mtSeq));
	}
	
	public boolean isSameTime(long date) {
		if(this.date == cutByMinute(date)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same window rule as MsgReportInfo.isInTerm.
	 */
	public boolean isInTerm(long currDate, long term) {
		if(
			(((cutByMinute(currDate) - term) < date) 
		&& (date <= cutByMinute(currDate)))) {
			return true;
		}
		return false;
	}
	
	private long cutByMinute(long date) {
		long cutDate = 0;
		String pattern = "yyyyMMdd HH:mm";
		try {
			cutDate = DateUtil.getLongTime(DateUtil.convertToString(date, pattern), pattern);
		} catch (SysException e) {
			logger.error("SysException occurred.", e);
		}
		return cutDate;
	}

	public String print() {
		// exists shows the keys still awaiting a report.
		String print = String.format("\n%s/%6d/%6d/exists:%d", getTimeString(), sendCount, reportCount, infoSet.size());
		return print;
	}

	private String getTimeString() {
		return DateUtil.convertToString(date, "yyyy/MM/dd HH:mm:ss");
	}
}
