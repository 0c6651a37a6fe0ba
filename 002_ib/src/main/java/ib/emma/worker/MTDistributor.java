/*
 * Moves message-report records from the MT report queue into the report database on a worker
 * thread. The setters must be called before init(), because init() reads config and uses the
 * service flags to decide whether to fetch the queue and register SMS and MMS session monitors.
 * run() connects and prepares the DB once, then polls with fromQueToDB(). Each dequeued buffer is
 * decoded as an MT report or a DLR report and written through dbHandler. If a write or queue step
 * fails, the buffer is put back at the queue tail, and shutdown() re-enqueues any buffer still
 * held in readBuf.
 */
package ib.emma.worker;

import ib.emma.db.RPTDBHandler;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.emma.logdata.history.IMsgReportHistoryManager;
import ib.emma.logdata.history.MsgHistoryManager;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduDlrReportReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.PduConst;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTDistributor extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(MTDistributor.class);

	/**
	 * Service flags set through the setters; together with cfUseMtRpt they gate queue access,
	 * session monitors and table creation.
	 */
	private boolean auUseSmsMt, auUseCallback, auUseMmsMt;
	private boolean cfUseMtRpt;
	
	/**
	 * Fetched only when at least one service flag and cfUseMtRpt are set; otherwise it stays null
	 * and fromQueToDB never touches it.
	 */
	private IBQue m_queMTRPT = null;

	/** DB 관련 */
	private RPTDBHandler dbHandler = null;
	private SessionManager smsSessManager = null;
	private SessionManager mmsSessManager = null;
	
	/**
	 * Both PDU objects are reused for every buffer and cleared before each decode, so they hold
	 * only the current record.
	 */
	private IBPduMtReportReq pMtReportReq = null;
	private IBPduDlrReportReq pDlrReportReq = null;
		
	/** Queue로 부터 데이터를 읽어 들인 버퍼 */
	private byte[] readBuf = null;
	
	private LogDataQueHandler logDataQueHandler;
	private IMsgReportHistoryManager msgHistoryManager;
	/**
	 * Wall-clock millis of the last validation query; seeded in init() so the first check waits a
	 * full interval.
	 */
	private long lastVaildateQueryTime;
	protected String cfValidationQueryCheck = "N";
	protected int cfValidationQueryInterval = 60;


	public MTDistributor() {
	}

	/**
	 * thread 초기화
	 * 
	 * @param tg
	 * @param name
	 */
	public MTDistributor(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	public void setAuUseSmsMt(boolean auUseSmsMt) {
		this.auUseSmsMt = auUseSmsMt;
	}

	public void setAuUseCallback(boolean auUseCallback) {
		this.auUseCallback = auUseCallback;
	}

	public void setAuUseMmsMt(boolean auuseMmsMt) {
		auUseMmsMt = auuseMmsMt;
	}

	public void init() throws IBException {
		super.init();
		
		// 설정 정보 읽기
		readEMMACF();

		readDBMSCF();
		
		pMtReportReq = new IBPduMtReportReq();
		pDlrReportReq = new IBPduDlrReportReq();

		// Starting the timer here means that, with the default 60 s interval, no validation query
		// runs during the first minute.
		lastVaildateQueryTime = System.currentTimeMillis();
		
		// Queue를 사용 가능하고 SMS 또는 MMS등 일 경우
		if( (auUseSmsMt || auUseCallback || auUseMmsMt) && cfUseMtRpt) {
			// Must happen before the session managers are created, because their update() calls
			// later read this queue's size.
			m_queMTRPT = EmmaQueFactory.getMtRptQueInstance(cfDbIndex);
		}
		
		if( (auUseSmsMt || auUseCallback) && cfUseMtRpt ) {
			if( cfUseSessMonitor ) {
				smsSessManager = new SessionManager(cfSessMonitorInterval);
				smsSessManager.setEmmaId(cfEmmaId);
				// Service type "0" marks the SMS/callback monitor and "1" the MMS one; each
				// registers itself with insert() once at startup.
				smsSessManager.setServiceType("0");
				smsSessManager.setPrcName("mtdistributor");
				smsSessManager.setPrcPid(this.threadName);
				smsSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
				smsSessManager.setConnGwInfo("");
				
				smsSessManager.insert();
			}
		}

		if( auUseMmsMt && cfUseMtRpt) {
			if( cfUseSessMonitor ) {
				mmsSessManager = new SessionManager(cfSessMonitorInterval);
				mmsSessManager.setEmmaId(cfEmmaId);
				mmsSessManager.setServiceType("1");
				mmsSessManager.setPrcName("mtdistributor");
				mmsSessManager.setPrcPid(this.threadName);
				mmsSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
				mmsSessManager.setConnGwInfo("");

				mmsSessManager.insert();
			}
		}
		
		if (cfUseLogData) {
			logDataQueHandler = new LogDataQueHandler();
		}
		
		msgHistoryManager = MsgHistoryManager.getReportHistoryManagerInstance();
	}
	
	/**
	 * 각 설정 파일로부터 설정값을 읽는다.
	 * @throws IBException
	 */
	private void readEMMACF() throws IBException {
		try {
			// The key defaults to "1", so report-queue use is on unless the config turns it off.
			String temp = StringUtil.nvl(emmaConf.get("que.use.mtrpt", "1"));
			cfUseMtRpt = ConvertUtil.toBoolean(temp);
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHander(cfDbIndex);

		String temp = null;
		try {
			
			temp = StringUtil.nvl(dbConf.get("db.validationquerycheck", "0"));
			// Only the exact value "1" turns validation on; any other value leaves it "N".
			cfValidationQueryCheck = temp.equals("1") ? "Y" : "N";
			
			temp = StringUtil.nvl(dbConf.get("db.validationqueryinterval", "60"));
			// A non-numeric value throws NumberFormatException, which is wrapped in SysException
			// and aborts init().
			cfValidationQueryInterval = Integer.parseInt(temp);
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}		
	}

	/**
	 * Closes the DB first, then saves any buffer that was dequeued but not finished, so that
	 * record is not lost when the thread stops.
	 */
	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}

		if( readBuf != null ) {
			logger.info("readBuf is left, enque to report queue.");
			
			int retry = 0;
			// retry is incremented at the top, so at most three attempts are made whichever
			// exception occurs, with a 10 ms pause after the first two SysException failures.
			do  {
				retry++;
				try {
					m_queMTRPT.putToTail(readBuf, readBuf.length);
					break;
				} catch (SysException e1) {
					enqueQueExceptionLog(m_queMTRPT, "putToTail", e1);
					if (retry >= 3) {
						logger.error("Can't enque message while m_queMTRPT.");
					} else {
						logger.warn("message enque failed.");
						ThreadUtil.sleepWithInterrupt(10L);
					}
				} catch (Exception e) {
					enqueQueExceptionLog(m_queMTRPT, "putToTail", e);
				}			
			} while (retry < 3);
			
			// Clearing readBuf keeps a second shutdown() call from enqueuing the same record
			// twice.
			readBuf = null;
		}
		logger.info("showdown is ok.");
	}

	/**
	 * Returns true only when dbHandler.connect() succeeds. On any exception it closes the handler
	 * and clears isConnectedDB, so run() sleeps cfRetryInterval and tries again.
	 */
	public boolean connectDB() {
		try {

			logger.debug("Trying DB connection...");

			isConnectedDB = dbHandler.connect();

			if (isConnectedDB) {
				logger.debug("DB connection established.");
			} else {
				return false;
			}
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		}
		return true;
	}

	/**
	 * Called once per thread after the first successful connect. It optionally checks privileges,
	 * then creates the SMT and/or MMT result tables for the enabled services. A failure closes the
	 * connection so run() reconnects and retries.
	 */
	public boolean initializeDB() {
		try {
			
			if( dbHandler.getCheckPrivilege()){
				dbHandler.testDBPrivileges();
				logger.debug("DB privileges ok.");
			} else {
				logger.info("Skip DB privileges.");
			}

			if((auUseSmsMt || auUseCallback) && cfUseMtRpt) {
				dbHandler.createSmtTable();
			}
			
			if(auUseMmsMt && cfUseMtRpt) {
				dbHandler.createMmtTable();
			}
			
			logger.info("DB connection established successfully.");
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		}		
		return true;
	}
	
	public void run() {
		int iCnt = 0;
		boolean isFirstRun = true;

		logger.debug("running normally...");

		// The outer loop reconnects. The inner loop keeps draining the queue while the connection
		// is marked up.
		while (!this.isInterrupted()) {
		    refresLasthWorkTime();

			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			// DB에 접속되지 않았다면 접속한다.
			if (!isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			
			// isFirstRun is cleared only after initializeDB succeeds, so table setup repeats on
			// later reconnects until it has succeeded once.
			if (isFirstRun) {
				if (!initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}				
				isFirstRun = false;
			}
			
			while (isConnectedDB) {
				refresLasthWorkTime();
				
				if (EMMA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				// If the handler reports a lost connection, control returns to the outer loop,
				// which reconnects before the next dequeue.
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				iCnt = fromQueToDB();
				// A positive count loops straight back to fetch the next record, so the queue
				// drains without sleeping. Only an empty or zero-result pass takes the idle path
				// below.
				if (iCnt <= 0) {
					logger.debug("no data, sleep during polling interval.");

					// Validation check
					if (cfValidationQueryCheck.equals("Y")) {
						validationQuery();
					}
					
					// KEEP_ALIVE가 해제되어 있는 경우에는 매번 접속을 끊는다.
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						dbHandler.close();
						isConnectedDB = false;
					}

					ThreadUtil.sleep(cfQuePollingInterval);
					// Leaving the inner loop when doWork is false returns to the outer loop, which
					// checks isShutdown and the connection again.
					if (!EMMA.doWork) {
						break;
					}
					continue;
				}
			}
		}
	}

	/**
	 * Handles at most one queue record per call. An MT report returns 1 after the update. A DLR
	 * report returns whatever updateDlrResult returns. Nothing dequeued returns 0.
	 */
	private int fromQueToDB() {
		int rptCnt = 0;
		int reportType = 1001;
		String strClientMsgKey="";
		String logHead = null;

		if( (auUseSmsMt || auUseCallback || auUseMmsMt) && cfUseMtRpt) {
			// Report Queue의 맨 앞에서 데이터를 읽는다.
			try {
				// Any SysException here is logged and treated as an empty queue for this pass.
				readBuf = m_queMTRPT.getFromHead(0);
			} catch (SysException e) {
				enqueQueExceptionLog(m_queMTRPT, "getFromHead", e);
				readBuf = null;
				logger.error("SysException occurred when deque from queue.", e.getRootCause());
			}

			if (readBuf != null) {
				try {
					// MTRPT:REPORT PDU 일때
					if (ByteUtil.getInt(readBuf, 0) == PduConst.PT_EMMA_MT_REPORT_REQ) {
						pMtReportReq.clear();
						pMtReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil
								.getInt(readBuf, 4));
						pMtReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
						try {
							pMtReportReq.decodePacket();
							strClientMsgKey = pMtReportReq.getClientMsgKey().getString(true);
							// Codes map to log labels: 1001 → "SMT", 1002 → "URL", 1003 → "MMT".
							// Any other code leaves logHead null.
							reportType = pMtReportReq.getReportType();
							if (reportType == 1001){
								logHead = "SMT";
							} else if (reportType == 1002) {
								logHead = "URL";
							} else if (reportType == 1003) {
								logHead = "MMT";
							}
						} catch(Exception e) {
							enquePduExceptionLog(e);
							logger.error("Exception occurred when pMtReportReq decodePacket : {}/Key={}", e, strClientMsgKey);
						}
						
						logger.info("{} BEFORE RPT: clientKey={}, QS={}", new Object[]{
								logHead, strClientMsgKey, m_queMTRPT.getSize()});
						
						// The DB result count decides which log path processLogData takes: 0 gives
						// a warning entry, anything else a history entry.
						rptCnt = dbHandler.updateMtResult(pMtReportReq);
						
						processLogData(rptCnt, reportType);
						// The return value is forced to 1 after an MT update, so run() keeps
						// draining even when no row matched.
						rptCnt = 1;
						
						if(cfUseSessMonitor) {
													
							// The per-service counters feed the session monitor. Codes 1001 and
							// 1002 both count against the SMS manager.
							if (reportType == 1001 || reportType == 1002) {
								smsSessManager.addCnt(1);
							} else if (reportType == 1003) {
								mmsSessManager.addCnt(1);
							}
						}
					} else if (ByteUtil.getInt(readBuf, 0) == PduConst.PT_EMMA_DLR_REPORT_REQ) {
						// DLR로 인한 Report 인 경우
						pDlrReportReq.clear();
						pDlrReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil
								.getInt(readBuf, 4));
						pDlrReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
						try {
							pDlrReportReq.decodePacket();
							strClientMsgKey = pDlrReportReq.getClientMsgKey().getString(true);
						} catch(Exception e) {
							enquePduExceptionLog(e);
							logger.error("Exception occurred when pMtReportReq decodePacket : {}/Key={}", e, strClientMsgKey);
						}
						
						logger.info("{} BEFORE RPT: clientKey={}, QS={}", new Object[]{
								"DLR", strClientMsgKey, m_queMTRPT.getSize()});
						
						// If this returns 0, run() treats the pass as idle and sleeps, even though
						// a record was consumed.
						rptCnt = dbHandler.updateDlrResult(pDlrReportReq);
					}
				} catch (DBException e) {
					enqueDBExceptionLog(dbHandler, "updateMtResult", e);
						if (!EMMA.isShutdown) {
							logger.error("DBException occurred when insert to database from queue.{}/Key={}", e.getRootCause(), strClientMsgKey);
						}

						// 에러가 발생한 경우 queue의 끝으로 다시 enque한다.
						
						int retry = 0;
						do  {
							retry++;
							try {
								m_queMTRPT.putToTail(readBuf, readBuf.length);
								break;
							} catch (SysException e1) {
								enqueQueExceptionLog(m_queMTRPT, "putToTail", e1);
								if (retry >= 3) {
									logger.error("Can't enque message while m_queMTRPT.{}/Key={}", e1.getRootCause(), strClientMsgKey);
								} else {
									logger.warn("message enque failed.{}/Key={}", e1.getRootCause(), strClientMsgKey);
									ThreadUtil.sleepWithInterrupt(10L);
								}
							} catch (Exception e2) {
								enqueQueExceptionLog(m_queMTRPT, "putToTail", e2);
								logger.error("Exception occurred when insert to database from queue.{}/Key={}", e2, strClientMsgKey);
							}			
						} while (retry < 3);

						// Only a DB error forces a disconnect. run() then sees isConnectedDB false
						// and reconnects before the requeued record comes round again.
						if (dbHandler != null) {
							dbHandler.close();
						}
						isConnectedDB = false;
				} catch (SysException e) {
					enqueDBExceptionLog(dbHandler, "updateMtResult", e);
						if (!EMMA.isShutdown) {
							logger.error("SysException occurred when insert to database from queue.{}/Key={}", e.getRootCause(), strClientMsgKey);
						}

						// 에러가 발생한 경우 queue의 끝으로 다시 enque한다.
						int retry = 0;
						do  {
							retry++;
							try {
								m_queMTRPT.putToTail(readBuf, readBuf.length);
								break;
							} catch (SysException e1) {
								if (retry >= 3) {
									logger.error("Can't enque message while m_queMTRPT.{}/Key={}", e1.getRootCause(), strClientMsgKey);
								} else {
									logger.warn("message enque failed.{}/Key={}", e1.getRootCause(), strClientMsgKey);
									ThreadUtil.sleepWithInterrupt(10L);
								}
							}			
						} while (retry < 3);
				} catch (IBException e) {
					enqueDBExceptionLog(dbHandler, "updateMtResult", e);
						if (!EMMA.isShutdown) {
							logger.error("IBException occurred when insert to database from queue.{}/Key={}", e.getRootCause(), strClientMsgKey);
						}

						// 에러가 발생한 경우 queue의 끝으로 다시 enque한다.
						int retry = 0;
						do  {
							retry++;
							try {
								m_queMTRPT.putToTail(readBuf, readBuf.length);
								break;
							} catch (SysException e1) {
								if (retry >= 3) {
									logger.error("Can't enque message while m_queMTRPT.{}/Key={}", e1.getRootCause(), strClientMsgKey);
								} else {
									logger.warn("message enque failed.{}/Key={}", e1.getRootCause(), strClientMsgKey);
									ThreadUtil.sleepWithInterrupt(10L);
								}
							}			
						} while (retry < 3);
				} finally {
					// Runs on every path, so after each call readBuf is null and shutdown() does
					// not enqueue a record that was already stored or requeued.
					readBuf = null;
				}
			} else {
				rptCnt = 0;
			}
			
			// Queue size is pushed to the monitors after every poll, including empty ones.
			// getSizeByAsync is used here, while the log lines above use getSize.
			if(cfUseSessMonitor) {

				if( auUseSmsMt || auUseCallback ){
					if(cfUseMtRpt) {
						smsSessManager.setQueSize(m_queMTRPT.getSizeByAsync());
						smsSessManager.update();
					}
				}

				if( auUseMmsMt ){
					if(cfUseMtRpt) {
						mmsSessManager.setQueSize(m_queMTRPT.getSizeByAsync());
						mmsSessManager.update();
					}
				}				
			}			
		}
		return rptCnt;
	}
	
	/**
	 * Only acts when log data is enabled. getMtType runs first, so an unknown report type throws
	 * PduException before anything is logged.
	 */
	private void processLogData(int rptCnt, int reportType) throws PduException {
		if (cfUseLogData) {
			String mtType = getMtType(reportType);
			if (rptCnt == 0) {
				processLogDataDbRslt(mtType);
			} else {
				processLogDataAddRpt(mtType);
			}			
		}
	}
	
	private void processLogDataDbRslt(String mtType) {
		if (cfUseLogDataDbRslt){
			// Records a warning entry with the auth id, the current time, the MT type and the
			// client key when a report matched no DB row.
			logDataQueHandler.enqueLogData(LogDataQueHandler.createReportWarnLogData(
					cfAuthId, System.currentTimeMillis(), mtType, pMtReportReq.getClientMsgKey().getString(true)));
		}
	}
	
	private void processLogDataAddRpt(String mtType) {
		if (cfUseLogDataRpt) {
			// The last argument marks success: true only when the IB report code is exactly
			// "1000".
			msgHistoryManager.addReportHistory(mtType, cfDbIndex, pMtReportReq.getClientMsgKey().getString(true),
					pMtReportReq.getRecipientOrder(), System.currentTimeMillis(),
					pMtReportReq.getMtReportCodeIB().equals("1000"));
		}
	}
	
	private String getMtType(int reportType) throws PduException {
		String mtType = null;
		switch (reportType) {
		case 1001:
			mtType = "SMT";
			break;
		case 1002:
			mtType = "URL";
			break;
		case 1003:
			mtType = "MMT";
			break;
		default:
			// Codes other than 1001–1003 are rejected here and not given a default type.
			throw new PduException(this.threadName + " invalid report type: " + reportType);
		}
		return mtType;
	}
	
	private void validationQuery() {
		try {
			// The interval is in seconds. For example, 60 × 1000 = 60000 ms must pass since the
			// last query before another runs.
			if (System.currentTimeMillis() - lastVaildateQueryTime > (cfValidationQueryInterval * 1000)) {
				dbHandler.validationQuery();
				lastVaildateQueryTime = System.currentTimeMillis();
			}
		}  catch (SysException e) {
			// A failed validation query is only logged at debug level. The timestamp is not
			// updated, so the query is tried again on the next idle pass.
			logger.debug(e.getMessage());
		}
	}
}
