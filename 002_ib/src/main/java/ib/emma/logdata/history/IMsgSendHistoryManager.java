/*
 * Contract for recording sent messages per type, querying receive rates and recent send activity,
 * pruning old entries and printing the history.
 */
package ib.emma.logdata.history;

public interface IMsgSendHistoryManager {
    Object lock = null;

	public abstract void addSendHistory(String mtType, int id, String mtPr,int mtSeq,long currTime);
	public abstract boolean hasSendHistory(String mtType, long currTime);
	public abstract MsgRate getMsgReceiveRate(String mtType, long currTime);
    public abstract int arrangeSendHistory(String mtType, long currTime);
	public abstract String printHistory();
}
