/*
 * Singleton holding one MsgHistory per message type under the keys SMT, MMT and URL. The same
 * instance is handed out through both interfaces, so the send and report sides share state. Each
 * call looks up the type's history and delegates to it. Add and arrange calls catch any exception,
 * log it at info, retry once and swallow a second failure. The rate getters retry once but let a
 * second failure out, and the has methods catch nothing. A type outside the three keys gives a
 * null history and so a NullPointerException on these paths.
 */
package ib.emma.logdata.history;

import ib.frame.exception.IBException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgHistoryManager implements IMsgSendHistoryManager, IMsgReportHistoryManager {
	static final Logger logger = LoggerFactory.getLogger(MsgHistoryManager.class);

	private static Object lock = new Object();
	
	private HashMap<String, MsgHistory> mapMsgHistory;

    private static MsgHistoryManager msgHistoryManager;

    private MsgHistoryManager() throws IBException {
    	mapMsgHistory = new HashMap<String, MsgHistory>();
		init();
    }

	/**
	 * Calling it again replaces each type's history with a new empty one, discarding its buckets
	 * and daily counters.
	 */
	public void init() throws IBException {
		mapMsgHistory.put("SMT", new MsgHistory());
		mapMsgHistory.put("MMT", new MsgHistory());
		mapMsgHistory.put("URL", new MsgHistory());
	}

	/**
	 * Creation happens under the class lock, so concurrent first callers get one instance; the
	 * constructor's IBException passes to the caller.
	 */
	private static MsgHistoryManager getInstance() throws IBException {
		synchronized (lock) {
			if(msgHistoryManager == null) {
				msgHistoryManager = new MsgHistoryManager();
			}
		}
	    return msgHistoryManager;
	}

	/**
	 * Both accessors return the same object, each typed to one interface.
	 */
	public static IMsgSendHistoryManager getSendHistoryManagerInstance() throws IBException {
		return MsgHistoryManager.getInstance();
	}
	
	public static IMsgReportHistoryManager getReportHistoryManagerInstance() throws IBException {
		return MsgHistoryManager.getInstance();
	}
	
	/**
	 * Returns the number of buckets removed, or 0 when both attempts fail.
	 */
	@Override
	public int arrangeSendHistory(String mtType, long date) {
		int arrangeCount = 0;
		MsgHistory history = mapMsgHistory.get(mtType);

		try {
			arrangeCount = history.arrangeSendHistoryList(date);
		} catch (Exception e) {
			logger.info("Exception occured: {}/{}/{}, retry one more.", e.getClass().getSimpleName(), e.getMessage(), mtType);
			try {
				arrangeCount = history.arrangeSendHistoryList(date);
			}  catch (Exception e1) {
			}
		}

		return arrangeCount;
	}

	@Override
	public int arrangeReportHistory(String mtType, long date) {
		int arrangeCount = 0;
		MsgHistory history = mapMsgHistory.get(mtType);

		try {
			arrangeCount = history.arrangeReportHistoryList(date);
		} catch (Exception e) {
			logger.info("Exception occured: {}/{}/{}, retry one more.", e.getClass().getSimpleName(), e.getMessage(), mtType);
			try {
				arrangeCount = history.arrangeReportHistoryList(date);
			}  catch (Exception e1) {
			}
		}

		return arrangeCount;
	}	
	
	@Override
	public void addSendHistory(String mtType, int id, String mtPr, int mtSeq, long date) {
		MsgHistory history = mapMsgHistory.get(mtType);

		try {
			history.addSendInfo(id, mtPr, mtSeq, date);
		}catch (Exception e) {
			logger.info("Exception occured: {}/{}/{}, retry one more.", e.getClass().getSimpleName(), e.getMessage(), mtType);
			try {
				history.addSendInfo(id, mtPr, mtSeq, date);
			}catch (Exception e1) {
			}
		}		
	}

	@Override
	public void addReportHistory(String mtType, int id, String mtPr, int mtSeq, long date, boolean rsltSuccess) {
		MsgHistory history = mapMsgHistory.get(mtType);
		
		// The send key is cleared before the report is counted. If the first pass got that far,
		// the key is already gone on a retry, so seek fails and the send bucket's report count is
		// not raised twice.
		try {
			history.updateSendInfo(id, mtPr, mtSeq);
			history.addReportInfo(id, mtPr, mtSeq, date, rsltSuccess);			
		}catch (Exception e) {
			logger.info("Exception occured: {}/{}/{}, retry one more.", e.getClass().getSimpleName(), e.getMessage(), mtType);
			try {
				history.updateSendInfo(id, mtPr, mtSeq);
				history.addReportInfo(id, mtPr, mtSeq, date, rsltSuccess);
			}catch (Exception e1) {
			}
		}
	}

	@Override
	public boolean hasSendHistory(String mtType, long date) {
		// There is no try/catch here, so a type outside the three keys throws NullPointerException
		// to the caller.
		return (mapMsgHistory.get(mtType).hasSendInfo(date));
	}

	@Override
	public boolean hasReportHistory(String mtType, long date) {
		return (mapMsgHistory.get(mtType).hasReportInfo(date));
	}
	
	@Override
	public MsgRate getMsgReceiveRate(String mtType, long date) {
		MsgHistory history = mapMsgHistory.get(mtType);
		MsgRate rate = null;
		
		// The retry sits unguarded in the catch block, so a second failure propagates instead of
		// returning null.
		try {
			rate = history.getMsgReceiveRate(date);
		}catch (Exception e) {
			logger.info("Exception occured: {}/{}/{}, retry one more.", e.getClass().getSimpleName(), e.getMessage(), mtType);
			rate = history.getMsgReceiveRate(date);	
		}
		
		return rate;
	}

	@Override
	public MsgRate getMsgSuccessRate(String mtType, long date) {
		MsgHistory history = mapMsgHistory.get(mtType);
		MsgRate rate = null;
		
		try {
			rate = history.getMsgSuccessRate(date);
		}catch (Exception e) {
			logger.info("Exception occured: {}/{}/{}, retry one more.", e.getClass().getSimpleName(), e.getMessage(), mtType);
			rate = history.getMsgSuccessRate(date);	
		}
		
		return rate;
	}
	
	@Override
	public String printHistory() {
		// Sends come first, then reports, each in the fixed order SMT, MMT, URL; each bucket's
		// text begins with its own newline.
		String str = "";
		String mtType = null;
		
		str += "Send History\n";
		
		mtType = "SMT";
		str += mtType + ":" + mapMsgHistory.get(mtType).printSendList() + "\n";
		
		mtType = "MMT";
		str += mtType + ":" + mapMsgHistory.get(mtType).printSendList() + "\n";

		mtType = "URL";
		str += mtType + ":" + mapMsgHistory.get(mtType).printSendList() + "\n";

		str += "Report History\n";

		mtType = "SMT";
		str += mtType + ":" + mapMsgHistory.get(mtType).printReportList() + "\n";
		
		mtType = "MMT";
		str += mtType + ":" + mapMsgHistory.get(mtType).printReportList() + "\n";
		
		mtType = "URL";
		str += mtType + ":" + mapMsgHistory.get(mtType).printReportList() + "\n";

		return str;
	}
}
