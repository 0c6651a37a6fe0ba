/*
 * For each enabled MT type (SMT, URL, MMT), prunes the shared send and report histories, then
 * turns them into receive-rate and success-rate log records. Each kind of record is enqueued only
 * when recent history exists for that type. init must run before checkReportRate, because it
 * creates the handler and fetches both history managers from MsgHistoryManager.
 */
package ib.emma.logdata.helper;

import ib.emma.logdata.data.LogData;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.emma.logdata.history.IMsgReportHistoryManager;
import ib.emma.logdata.history.IMsgSendHistoryManager;
import ib.emma.logdata.history.MsgHistoryManager;
import ib.emma.logdata.history.MsgRate;
import ib.frame.exception.IBException;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLogDataHelper {
	protected static final Logger logger = LoggerFactory.getLogger(ReportLogDataHelper.class);

	private LogDataQueHandler logDataQueHandler;
	private IMsgSendHistoryManager sendHistoryManager = null;
	private IMsgReportHistoryManager reportHistoryManager = null;

	private String cfAuthId;
	private boolean useSmsMt;
	private boolean useUrlMt;
	private boolean useMmsMt;

	public ReportLogDataHelper(String cfAuthId, boolean useSmsMt, boolean useUrlMt, boolean useMmsMt) throws IBException {
		this.cfAuthId = cfAuthId;
		this.useSmsMt = useSmsMt;
		this.useUrlMt = useUrlMt;
		this.useMmsMt = useMmsMt;

		init();
	}

	public void init() throws IBException {
		logDataQueHandler = new LogDataQueHandler();
		sendHistoryManager = MsgHistoryManager.getSendHistoryManagerInstance();
		reportHistoryManager = MsgHistoryManager.getReportHistoryManagerInstance();
	}

	// 1분 10분 성공율, 1분 10분 수신율 로그 쌓음
	public void checkReportRate() {
		// One timestamp is taken for all three types, so records from a single call share the same
		// date, and history pruning uses the same reference time.
		long date = System.currentTimeMillis();

		if( useSmsMt ) checkReportRate("SMT", date);
		if( useUrlMt ) checkReportRate("URL", date);
		if( useMmsMt ) checkReportRate("MMT", date);
	}

	private void checkReportRate(String mtType, long date) {
		boolean hasInfo = false;
		MsgRate rate = null;
		LogData logData = null;

		// Pruning runs before the existence check and the rate query, so both see only what
		// remains after pruning for this date.
		sendHistoryManager.arrangeSendHistory(mtType, date);	// 오래된 정보 정리
		hasInfo = sendHistoryManager.hasSendHistory(mtType, date);	// 최근 데이터 있으면 로그 쌓음
		if (hasInfo) {
			// rate is read only inside the hasInfo branch, where history for this type exists.
			rate = sendHistoryManager.getMsgReceiveRate(mtType, date);

			// The receive-rate record has no today figure, unlike the success-rate record below.
			logData = LogDataQueHandler.createReportReceiveRateLogData(cfAuthId, date, mtType
					, rate.getRateRecent1min()
					, rate.getRateRecent10min()
					, rate.getRecentCount1min()
					, rate.getRecentCount10min());
			logDataQueHandler.enqueLogData(logData);
			logger.debug("Report Receive Rate {}: {}/{}/{}%/{}%", mtType
					, rate.getRecentCount1min()
					, rate.getRecentCount10min()
					, rate.getRateRecent1min()
					, rate.getRateRecent10min()
					);
		}

		// The report side is checked independently of the send side, so one call may enqueue
		// neither, either or both records for a type.
		reportHistoryManager.arrangeReportHistory(mtType, date);
		hasInfo = reportHistoryManager.hasReportHistory(mtType, date);
		if (hasInfo) {
			rate = reportHistoryManager.getMsgSuccessRate(mtType, date);

			logData = LogDataQueHandler.createReportSuccessRateLogData(cfAuthId, date, mtType
					, rate.getRateRecent1min()
					, rate.getRateRecent10min()
					, rate.getRateToday()
					, rate.getRecentCount1min()
					, rate.getRecentCount10min());
			logDataQueHandler.enqueLogData(logData);
			logger.debug("Report Success Rate {}: {}/{}/{}%/{}%/{}%", mtType
					, rate.getRecentCount1min()
					, rate.getRecentCount10min()
					, rate.getRateRecent1min()
					, rate.getRateRecent10min()
					, rate.getRateToday()
					);
		}
	}

	// 메모리 사용량(MB) 문자열 생성
	private String printMemory() {
		String memoryInfo = "";
		Runtime runtime = Runtime.getRuntime();
		// The pattern adds thousands grouping and a literal MB suffix. The values are whole longs,
		// so no fraction digits appear: 2048 formats as "2,048MB".
		DecimalFormat format = new DecimalFormat("###,###,###.##MB");

		// Each figure is truncated to whole megabytes by long division, so 1.9 MB becomes 1.
		long max = runtime.maxMemory() / 1024 / 1024;
		long total = runtime.totalMemory() / 1024 / 1024;
		long free = runtime.freeMemory() / 1024 / 1024;
		long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

		memoryInfo += "\nMemory:\n";
		memoryInfo += "Max: "+ format.format(max)
				+", Total: "+ format.format(total)
				+", Free: "+ format.format(free)
				+", Used: "+ format.format(used)
				+ "("+ (used * 100) / total +"%)\n";

		return memoryInfo;
	}
}
