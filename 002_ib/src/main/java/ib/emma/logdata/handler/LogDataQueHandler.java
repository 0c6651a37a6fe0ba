/*
 * Builds monitoring log records and appends them, encoded as log-send PDUs, to a shared log queue.
 * Construction fetches the queue from EmmaQueFactory and reads the gateway charset from emma.cf.
 * Callers build a record with one of the static factory methods and pass it to enqueLogData.
 * enqueLogData encodes it through makePacket and retries the queue put up to three times. Each
 * factory sets a fixed severity level for its kind of record: 6 for start and stop, 2 for hangup,
 * 3 for exceptions, 5 for queue and rate figures, and 4 for report warnings.
 */
package ib.emma.logdata.handler;

import ib.emma.logdata.data.AttachFileExceptionLogData;
import ib.emma.logdata.data.DbExceptionLogData;
import ib.emma.logdata.data.LogData;
import ib.emma.logdata.data.PduExceptionLogData;
import ib.emma.logdata.data.QueCountLogData;
import ib.emma.logdata.data.QueExceptionLogData;
import ib.emma.logdata.data.QueSizeLogData;
import ib.emma.logdata.data.ReportReceiveRateLogData;
import ib.emma.logdata.data.ReportSuccessRateLogData;
import ib.emma.logdata.data.ReportWarnLogData;
import ib.emma.logdata.data.ServiceHangupLogData;
import ib.emma.logdata.data.StartSignalLogData;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduLogSndReq;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogDataQueHandler {
	static final Logger logger = LoggerFactory.getLogger(LogDataQueHandler.class);

	/**
	 * Static, so all instances share one queue, and each construction reassigns it from the
	 * factory.
	 */
	private static IBQue logQue;

	private IBConfiguration emmaConf = null;		// emma.cf

	/**
	 * Charset used by the overloads that take no charset argument, read from the gw.charset key of
	 * emma.cf.
	 */
	private String cfGwCharset;

	public LogDataQueHandler() throws IBException {
		init();
	}

	public void init() throws IBException {
		logQue = EmmaQueFactory.getLogQueInstance();
		readEMMACF();
	}

	private void readEMMACF() throws IBException {
		try {
			emmaConf = IBConfiguration.getInstance("emma.cf");

			cfGwCharset = StringUtil.nvl(emmaConf.get("gw.charset", ""));
		}
		catch (Exception e) {
			// Any failure while loading emma.cf is wrapped as a ConfigurationException, so the
			// constructor throws and no handler is returned.
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	public void enqueLogData(LogData logData) {
		enqueLogData(logData, cfGwCharset);
	}

	public void enqueLogData(LogData logData, String charset) {
		// Trace: attempts 1 and 2 failing with SysException each log a warning and sleep 10 ms.
		// Attempt 3 failing logs an error, and the loop ends because retry is no longer below 3.
		// The record is then dropped, and no exception reaches the caller.
		int retry = 0;
		do {
			++retry;
			try {
				byte[] sendBuf = makePacket(logData, charset);
				// A null packet means encoding failed and makePacket has already logged why;
				// retrying would fail the same way, so the record is dropped.
				if (sendBuf == null)
					return;

				logQue.putToTail(sendBuf, sendBuf.length);
				// Logged only after the put succeeds, so the info line shows what actually reached
				// the queue.
				logger.info("LOG QUE: {}", logData.getLogMessage());
				return;
			} catch (SysException e) {
				if( retry >= 3 )
					logger.error("SysException occurred when insert to logQue.", e);
				else {
					logger.warn("logData enque failed.");
					ThreadUtil.sleepWithInterrupt(10L);
				}
			}
		} while (retry < 3);
	}

	public byte[] makePacket(LogData logData) {
		return makePacket(logData, cfGwCharset);
	}

	public byte[] makePacket(LogData logData, String charset) {
		// Severity is cast to short and the data format is fixed at 0. The type and the JSON body
		// are encoded with the given charset, and the body gets StringUtil.addNull applied before
		// encoding.
		IBPduLogSndReq	logSndReq = new IBPduLogSndReq();
		byte[] sendPacket = null;
		try {
			logSndReq.setSeverityLevel((short)logData.getSeverityLevel());
			logSndReq.setLogDataFormat((short)0);
			// An unknown charset name throws UnsupportedEncodingException here, which is caught
			// below, so the method returns null instead of throwing.
			logSndReq.setLogDataType(logData.getLogType().getBytes(charset));
			logSndReq.setLogData(StringUtil.addNull(logData.toJson()).getBytes(charset));

			sendPacket = logSndReq.encodePacket(1000);
		}
		catch( UnsupportedEncodingException e) {
			logger.error("{}", e.getMessage());
		}
		catch (PduException e) {
			logger.error("PduException occurred when make logdata Packet.", e);
		}

		// Still null if either exception was caught, and enqueLogData relies on this to skip the
		// record.
		return sendPacket;
	}

	public static LogData createServiceStartSignalLogData(String emmaId, long date
			, boolean cfUseLogDataFault
			, boolean cfUseLogDataDbRslt
			, boolean cfUseLogDataQue
			, boolean cfUseLogDataRpt
			, int cfLogDataInterval
			, int cfLogDataHangup
			) {
		// Start signal carries the log-data feature flags and interval settings at severity 6.
		LogData logData = new StartSignalLogData(6, emmaId, date
				, cfUseLogDataFault
				, cfUseLogDataDbRslt
				, cfUseLogDataQue
				, cfUseLogDataRpt
				, cfLogDataInterval
				, cfLogDataHangup
				);
		return logData;
	}

	public static LogData createServiceStopSignalLogData(String emmaId, long date) {
		// Stop signal is a plain LogData at the same level 6 as start, with no extra fields.
		LogData logData = new LogData(6, emmaId, date);
		return logData;
	}

	public static LogData createServiceHangupLogData(String emmaId, long date
			, String serviceName
			, String threadName
			, long lastWorkingTime
			) {
		// Hangup records use level 2.
		LogData logData = new ServiceHangupLogData(2, emmaId, date
				, serviceName
				, threadName
				, lastWorkingTime
				);
		return logData;
	}

	public static LogData createDbExceptionLogData(String emmaId, long date
			, String dbVersion
			, int dbIndex
			, String dbHandlerName
			, String methodName
			, String exceptionStack
			) {
		// The database, queue, PDU and attach-file exception factories all use level 3.
		LogData logData = new DbExceptionLogData(3, emmaId, date
				, dbVersion
				, dbIndex
				, dbHandlerName
				, methodName
				, exceptionStack
				);
		return logData;
	}

	public static LogData createQueExceptionLogData(String emmaId, long date
			, String serviceName
			, String threadName
			, String queName
			, String action
			, String exceptionStack
			) {
		LogData logData = new QueExceptionLogData(3, emmaId, date
				, serviceName
				, threadName
				, queName
				, action
				, exceptionStack
				);
		return logData;
	}

	public static LogData createPduExceptionLogData(String emmaId, long date
			, String serviceName
			, String threadName
			, String exceptionStack
			) {
		LogData logData = new PduExceptionLogData(3, emmaId, date
				, serviceName
				, threadName
				, exceptionStack
				);
		return logData;
	}

	public static LogData createAttachFileExceptionLogData(String emmaId, long date
			, String serviceName
			, String threadName
			, String fullFilePath
			, String exceptionStack
			) {
		LogData logData = new AttachFileExceptionLogData(3, emmaId, date
				, serviceName
				, threadName
				, fullFilePath
				, exceptionStack
				);
		return logData;
	}

	public static LogData createQueCountLogData(String emmaId, long date
			, String queName
			, int queCount
			) {
		// Queue count, queue size and both report-rate factories use level 5.
		LogData logData = new QueCountLogData(5, emmaId, date
				, queName
				, queCount
				);
		return logData;
	}

	public static LogData createQueSizeLogData(String emmaId, long date
			, String queName
			, long queSize
			) {
		LogData logData = new QueSizeLogData(5, emmaId, date
				, queName
				, queSize
				);
		return logData;
	}

	public static LogData createReportSuccessRateLogData(String emmaId, long date
			, String mtType
			, double rateRecent1min
			, double rateRecent10min
			, double rateToday
			, int recentReportCount1min
			, int recentReportCount10min
			) {
		LogData logData = new ReportSuccessRateLogData(5, emmaId, date
				, mtType
				, rateRecent1min
				, rateRecent10min
				, rateToday
				, recentReportCount1min
				, recentReportCount10min
				);
		return logData;
	}

	public static LogData createReportReceiveRateLogData(String emmaId, long date
			, String mtType
			, double rateRecent1min
			, double rateRecent10min
			, int recentSendCount1min
			, int recentSendCount10min
			) {
		LogData logData = new ReportReceiveRateLogData(5, emmaId, date
				, mtType
				, rateRecent1min
				, rateRecent10min
				, recentSendCount1min
				, recentSendCount10min
				);
		return logData;
	}

	public static LogData createReportWarnLogData(String emmaId, long date
			, String mtType
			, String mtPr
			) {
		// Report warnings use level 4.
		LogData logData = new ReportWarnLogData(4, emmaId, date
				, mtType
				, mtPr
				);
		return logData;
	}

}
