/*
 * Contract for recording per-type report results, querying success rates and recent report
 * activity, pruning old entries and printing the history.
 */
package ib.emma.logdata.history;

public interface IMsgReportHistoryManager {
    Object lock = null;

	public abstract void addReportHistory(String mtType, int id, String mtPr,int mtSeq,long currTime,boolean rsltSuccess);
	public abstract boolean hasReportHistory(String mtType, long currTime);
	public abstract MsgRate getMsgSuccessRate(String mtType, long currTime);
	public abstract int arrangeReportHistory(String mtType, long currTime);
	public abstract String printHistory();
}
