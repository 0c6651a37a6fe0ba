/*
 * Tracks one message type as two lists of per-minute buckets. Send buckets hold the keys of
 * messages still awaiting a report, and report buckets count results. Each add goes into the last
 * bucket, and a new bucket is appended when the minute changes. A report is matched against the
 * send buckets through updateSendInfo before addReportInfo runs. Rate queries sum the buckets
 * within the last 1 and 10 minutes. The arrange methods drop buckets older than 10 minutes and
 * roll the daily counters over.
 */
package ib.emma.logdata.history;

import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;

import java.util.LinkedList;

public class MsgHistory {
	/**
	 * Buckets are only appended at the tail and only the last one is checked on add, so the lists
	 * stay ordered by minute only while callers pass non-decreasing times.
	 */
	private LinkedList<MsgSendInfo> sendHistoryList;
	private LinkedList<MsgReportInfo> reportHistoryList;
	
    private long     lastSendTime;
    private long     lastReceiveTime;
	/**
	 * Daily totals for the success rate; only setToday resets them, so a new day takes effect once
	 * the constructor or an arrange method has run.
	 */
	private int      todayReportCount;
	private int      todaySuccessCount;
	private long today = 0;


	public MsgHistory() {
		sendHistoryList = new LinkedList<MsgSendInfo>();
		reportHistoryList = new LinkedList<MsgReportInfo>();
		
		setToday(System.currentTimeMillis());
		lastSendTime = 0L;
		lastReceiveTime = 0L;
	}

	/**
	 * Removes each send bucket that DateUtil.isPassedInterval judges older than 10 minutes,
	 * returns how many went, then rolls the day.
	 */
	public int arrangeSendHistoryList(long currTime) {
		int removeCnt = 0;
		for (int i = 0; i < sendHistoryList.size(); i++) {
			if(DateUtil.isPassedInterval(currTime, sendHistoryList.get(i).getDate(), 10 * 60 * 1000)) {
				sendHistoryList.remove(i);
				// remove shifts the next bucket into index i, so stepping back keeps it from being
				// skipped.
				i--;
				removeCnt++;
			}
		}

		setToday(currTime);
		return removeCnt;
	}

	public int arrangeReportHistoryList(long currTime) {
		int removeCnt = 0;
		for (int i = 0; i < reportHistoryList.size(); i++) {
			if(DateUtil.isPassedInterval(currTime, reportHistoryList.get(i).getDate(), 10 * 60 * 1000)) {
				reportHistoryList.remove(i);
				i--;
				removeCnt++;
			}
		}

		setToday(currTime);
		return removeCnt;	
	}
	
	public void addSendInfo(int dbIndex, String mtPr, int mtSeq, long currTime) {
		if(!hasSendNode(currTime)) {
			createSendNode(currTime);
		}
		sendHistoryList.getLast().add(dbIndex, mtPr, mtSeq);	
		lastSendTime = currTime;
	}

	public void addReportInfo(int id, String mtPr, int mtSeq, long currTime,boolean rsltSuccess) {
		if(!hasReportNode(currTime)) {
			createReportNode(currTime);
		}
		reportHistoryList.getLast().add(rsltSuccess);
		todayReportCount++;
		if(rsltSuccess) {
			todaySuccessCount++;
		}
		lastReceiveTime = currTime;
	}
	
	/**
	 * Clears the key from the first send bucket holding it and raises that bucket's report count;
	 * a key found nowhere, already reported or expired, changes nothing.
	 */
	public void updateSendInfo(int id, String mtPr, int mtSeq) {
		for (MsgSendInfo sendNode : sendHistoryList) {
			if(sendNode.seek(id, mtPr, mtSeq)) {
				sendNode.remove(id, mtPr, mtSeq);
				break;
			}
		}
	}
	
	public boolean hasSendNode(long currTime) {
		if(!sendHistoryList.isEmpty()) {
			return sendHistoryList.getLast().isSameTime(currTime);
		}
		return false;
	}

	public boolean hasReportNode(long currTime) {
		if(!reportHistoryList.isEmpty()) {
			return reportHistoryList.getLast().isSameTime(currTime);
		}
		return false;
	}

	public boolean hasSendInfo(long currTime) {
		return !DateUtil.isPassedInterval(currTime, lastSendTime, 10 * 60 * 1000);
	}

	public boolean hasReportInfo(long currTime) {
		return !DateUtil.isPassedInterval(currTime, lastReceiveTime, 10 * 60 * 1000);
	}

	/**
	 * Counts buckets from the current and previous nine minutes, and separately the current minute
	 * alone. For example, a current-minute bucket with 40 sends of which 30 got reports gives a 1
	 * minute rate of 75.0.
	 */
	public MsgRate getMsgReceiveRate(long currTime) {
		int sendCnt1min = 0, sendCnt10min = 0;
		int reportCnt1min = 0, reportCnt10min = 0;
		
		for (MsgSendInfo sendNode : sendHistoryList) {
			if(sendNode.isInTerm(currTime, 10 * 60 * 1000)) {
				sendCnt10min += sendNode.getSendCount();
				reportCnt10min += sendNode.getReportCount();
				
				if(sendNode.isInTerm(currTime, 1 * 60 * 1000)) {
					sendCnt1min += sendNode.getSendCount();
					reportCnt1min += sendNode.getReportCount();
				}
			}
		}
		
		// No daily figure exists for sends, so the today rate is 0.0 and the counts carried are
		// send counts.
		MsgRate rate = new MsgRate(calculateRate(reportCnt1min, sendCnt1min),
								   calculateRate(reportCnt10min, sendCnt10min),
								   0.0,
								   sendCnt1min, sendCnt10min);
		
		return rate;
	}

	public MsgRate getMsgSuccessRate(long currTime) {
		int reportCnt1min = 0, reportCnt10min = 0;
		int successCnt1min = 0, successCnt10min = 0;
		for (MsgReportInfo reportNode : reportHistoryList) {
			if(reportNode.isInTerm(currTime, 10 * 60 * 1000)) {
				reportCnt10min += reportNode.getReportCount();
				successCnt10min += reportNode.getSuccessCount();
				if(reportNode.isInTerm(currTime, 1 * 60 * 1000)) {
					reportCnt1min += reportNode.getReportCount();
					successCnt1min += reportNode.getSuccessCount();
				}
			}
		}
		
		MsgRate rate = new MsgRate(calculateRate(successCnt1min, reportCnt1min),
								   calculateRate(successCnt10min, reportCnt10min),
								   calculateRate(todaySuccessCount, todayReportCount),
								   reportCnt1min, reportCnt10min);
		
		return rate;
	}

	/**
	 * A zero denominator gives 0.0 instead of NaN; for example, 3 and 4 give 75.0.
	 */
	public double calculateRate(int numerator, int denomnaitor) {
		return ( denomnaitor==0 ? 0.0 : ((double)numerator)*100/denomnaitor);
	}

	public void createSendNode(long currTime) {
		sendHistoryList.addLast(new MsgSendInfo(currTime));
	}

	public void createReportNode(long currTime) {
		reportHistoryList.addLast(new MsgReportInfo(currTime));
	}

	/**
	 * today only moves forward: an earlier day leaves the counters alone, and a later one resets
	 * both.
	 */
	private void setToday(long currTime) {
		long currDay = convertYYYYMMDD(currTime);
		if(today < currDay) {
			today = currDay;
			todayReportCount = 0;
			todaySuccessCount = 0;			
		}
	}
	
	private long convertYYYYMMDD(long currTime) {
		String pattern = "yyyyMMdd";
		long currDay = 0;		
		try {
			currDay = DateUtil.getLongTime(DateUtil.convertToString(currTime, pattern), pattern);
		} catch (SysException e) {
			return System.currentTimeMillis();
		}
		return currDay;
	}
	
	public String printSendList() {
		String str = "";
		for (MsgSendInfo sendNode : sendHistoryList) {
			str += sendNode.print();
		}
		return str;
	}
	
	public String printReportList() {
		String str = "";
		for (MsgReportInfo reportNode : reportHistoryList) {
			str += reportNode.print();
		}
		return str;
	}	
}
