/*
 * Polls the database for pending SMS MT messages and moves them into file-backed queues by
 * priority, running as a DB worker thread. init sets up the optional session monitor, the DB
 * handler and up to three queues. run then loops: it idles while EMMA.doWork is false, connects,
 * initializes the tables and ban list once, and calls enqueSMSMT repeatedly. enqueSMSMT drains
 * very fast, fast and normal priorities in that order through callStoredProcedure, which refuses
 * to feed a queue whose file has grown past LIMIT_QUE_SIZE bytes. The flag isConnectedDB is shared
 * by run, connectDB and initializeDB, and it is cleared whenever the handler is closed.
 */
package ib.emma.worker;

import ib.emma.block.DupMsgChecker;
import ib.emma.block.DupMsgCheckerFactory;
import ib.emma.db.SMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sms mt message collector<br>
 * 
 */
public class SMSMTCollector extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(SMSMTCollector.class);

	// onOFF setting
	private boolean useSmsMt;
	/**
	 * useSmsMt and useCallback are passed to processSmt on every call, and together they decide
	 * whether initializeDB creates the SMT table.
	 */
	private boolean useCallback;

	private SMTDBHandler dbHandler;

	/**
	 * One queue per priority: slow for normal ("S"), fast ("F") and real for very fast ("VF"). In
	 * non-distributed mode, fast and real stay null unless their option is on.
	 */
	private IBQue smsMtSlowQue = null;
	private IBQue smsMtFastQue = null;
	private IBQue smsMtRealQue = null;

	// session
	private SessionManager sessManager = null;

	// duplicated message checker
	private long lastTime = 0;
	/**
	 * lastTime marks the last recent-cache purge and is reset at the start of each outer loop
	 * pass; currTime only holds the current time for the elapsed check in removeRecentCache.
	 */
	private long currTime = 0;
	DupMsgChecker dupChecker = null;

	// queue size
	private static final long LIMIT_QUE_SIZE = 1932735283L;

	// setters
	public void setUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public boolean getUseSmsMt() {
		return useSmsMt;
	}

	public void setUseCallback(boolean useCallback) {
		this.useCallback = useCallback;
	}

	public boolean getUseCallback() {
		return useCallback;
	}

	public SMSMTCollector(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void init() throws IBException {

		super.init();

		readEMMACF(); // emma configuration file.
		
		// setting session monitor
		if(cfUseSessMonitor) {
			// The session manager is built before readDBMSCF because the DB handler receives it;
			// when the monitor is off, the handler gets null.
			sessManager = new SessionManager(cfSessMonitorInterval);
			sessManager.setEmmaId(cfEmmaId);
			sessManager.setServiceType("0");
			sessManager.setPrcName("smsmtcollector");
			sessManager.setPrcPid(threadName);
			sessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			sessManager.setConnGwInfo(""); // smsmtcollector does not have gateway info
			sessManager.insert();
		}

		// dbms configuration file
		readDBMSCF();

		// Queue
		if(cfUseDist) {
			// distribution type
			smsMtSlowQue = EmmaQueFactory.getDistQueSMSInstance(cfDbIndex);
			// In distributed mode, every priority slot is filled from getDistQueSMSInstance with
			// the same db index.
			smsMtFastQue = EmmaQueFactory.getDistQueSMSInstance(cfDbIndex);
			smsMtRealQue = EmmaQueFactory.getDistQueSMSInstance(cfDbIndex);
		} else {
			smsMtSlowQue = EmmaQueFactory.getSmsMtSlowQueInstance(cfDbIndex);
			if(cfUseSmsFast) {
				smsMtFastQue = EmmaQueFactory.getSmsMtFastQueInstance(cfDbIndex);
			}
			if(cfUseSmsVeryFast) {
				smsMtRealQue = EmmaQueFactory.getSmsMtRealQueInstance(cfDbIndex);
			}
		}

		// duplicate checker
		dupChecker = DupMsgCheckerFactory.getSmsInstance();
	}

	private void readEMMACF() throws IBException {
	}

	private void readDBMSCF() throws IBException {
		// Binds the handler to cfDbIndex and to the session manager that init creates just before
		// this call, so init must keep that order.
		dbHandler = SMTDBHandler.getDBHander(cfDbIndex, sessManager);
	}

	public void shutdown() {
		if (dbHandler != null)
			dbHandler.close();

		logger.info("showdown is ok.");
	}

	/**
	 * Returns false on any failure rather than throwing. After an exception the handler is closed,
	 * so the next attempt starts from a fresh connection.
	 */
	public boolean connectDB() {
		try {
			// connection settling
			isConnectedDB = dbHandler.connect();
			if (!isConnectedDB)
				return false;

			logger.debug("DB connection established.");

			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
	}

	/**
	 * run calls this only until it first succeeds after a connection (see isFirstRun), so later
	 * reconnects skip table creation and the ban list reload. Any failure closes the handler and
	 * clears isConnectedDB, so run reconnects before retrying.
	 */
	public boolean initializeDB() {
		try {
			// common table creation
			dbHandler.createCommonTable();
			logger.debug("common table creation ok.");

			// table for sender and callback messages
			if (useSmsMt || useCallback) {
				dbHandler.createSmtTable();
				logger.debug("sms mt table check ok.");
			}

			// ban list
			dbHandler.selectBanList();

			dbHandler.selectDbInfo();
			
			logger.info("DB connection established successfully.");

			// returns true
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
	}

	// run thread
	public void run() {
		int iCnt = 0;
		long term = 0;
		boolean isFirstRun = true;

		logger.debug("running normally...");

		LOOP: while (!this.isInterrupted()) {
			// check activity
			refresLasthWorkTime();
			
			// shutdown?
			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			
			// While this node is told not to work, the thread idles for cfRetryInterval without
			// touching the database.
			if (!EMMA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue LOOP;
			}

			// connect database
			if (!isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}

			// initialize message queue table and ban list
			if (isFirstRun) {
				// A failed initialization leaves isFirstRun true, so it is retried after the next
				// connection.
				if (!initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				} // if
				
				isFirstRun = false;
			} // if

			// Starts the 10-second purge window for removeRecentCache afresh after each connect.
			lastTime = System.currentTimeMillis();

			SUBLOOP: while (isConnectedDB && EMMA.doWork) {
				// check activity
				refresLasthWorkTime();
				
				// shutdown?
				if (EMMA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				// check connection
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				iCnt = 0;

				try {
					// remove duplicated messages
					if (dupChecker.checkDo()) {
						removeRecentCache();
					}

					// get message queue table, and put to message queue
					StopWatch sw = new StopWatch();
					term = 0;
					// A polling interval of 0 skips collection entirely: iCnt stays 0 and the
					// finally block sleeps 0 ms.
					if (dbHandler.getDbPollingInterval() != 0) {
						iCnt = enqueSMSMT();
						term = sw.getEllapsed();
					}
				} catch (DBException e) {
					if (!EMMA.isShutdown) {
						logger.error("DBException occurred when running.", e.getRootCause());
					}
					
					if (dbHandler != null)
						dbHandler.close();
					// A DBException drops the connection, which ends the sub loop. The other
					// exceptions keep the connection and only wait cfRetryInterval.
					isConnectedDB = false;
				} catch (SysException e) {
					if (!EMMA.isShutdown) {
						logger.error("SysException occurred when running.", e.getRootCause());
					}
					
					ThreadUtil.sleep(cfRetryInterval);
				} catch (IBException e) {
					if (!EMMA.isShutdown) {
						logger.error("IBException occurred when running.", e.getRootCause());
					}
					
					ThreadUtil.sleep(cfRetryInterval);
				} catch (Exception e) {
					if (!EMMA.isShutdown) {
						logger.error("Exception occurred when running.", e);
					}
					
					ThreadUtil.sleep(cfRetryInterval);
				} finally {
					// Without a shared DB or keep-alive, the connection is closed after every
					// pass, so the sub loop exits and the outer loop reconnects each time.
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						// unable to reuse dbms connection, reconnect is needed
						dbHandler.close();
						isConnectedDB = false;
					}
					
					// iCnt is 0 after any exception or empty poll, so in those cases the thread
					// also sleeps the polling interval.
					if (iCnt <= 0) {
						logger.debug("no data, sleep during polling interval.");
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					} else {
						logger.debug(("make record count: " + iCnt + ", working time: " + term));
					}
				}
			}
		}
	}

	/**
	 * Purges the duplicate checker's recent messages at most once every 10000 ms. With lastTime at
	 * 1000, a call at 10999 returns true without purging, and a call at 11000 purges and restarts
	 * the window. Exceptions are logged and reported as false.
	 */
	private boolean removeRecentCache() {
		boolean ret = false;

		try {
			currTime = System.currentTimeMillis();
			if (currTime - lastTime >= 10000) {
				ret = dupChecker.removeRecentMsg();
				lastTime = System.currentTimeMillis();
			} else {
				ret = true;
			}
		} catch (Exception e) {
			ret = false;
			logger.error("Exception occurred when removing recent cache message", e);
		}

		return ret;
	}
	
	/**
	 * Returns the total rows moved across all priorities in one pass. An exception from any
	 * procedure call aborts the rest of the pass.
	 */
	public int enqueSMSMT() throws IBException {
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		int i = 0;
		
		// Very Fast
		if (cfUseSmsVeryFast) {
			// 999999 is the no-limit marker: calls repeat until the procedure reports 0 rows.
			if (cfSmsVeryFastCnt == 999999) { // no limit, loop until no record
				for (i = 0; ; i++) {
					prcVFCnt = callStoredProcedure(3);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) {
						break; // no record, return.
					}
				}
			} else { // integer
				for (i = 0; i < cfSmsVeryFastCnt; i++) {
					prcVFCnt = callStoredProcedure(3);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) {
						break; // no record, return.
					}
				}
			}
		}

		// Fast
		if (cfUseSmsFast) {
			// The bound is inclusive, so a cfSmsFastCnt of 2 permits up to 3 calls; the normal
			// loop below behaves the same way.
			for (i = 0; i <= cfSmsFastCnt; i++) {
				prcFCnt = callStoredProcedure(2);
				totalPrcCnt += prcFCnt;
				if (prcFCnt == 0) {
					break; // no record, return.
				}
			}
		}

		// Normal
		for (i = 0; i <= cfSmsNormalCnt; i++) {
			prcNCnt = callStoredProcedure(1);
			totalPrcCnt += prcNCnt;
			if (prcNCnt == 0) {
				break; // no record, return.
			}
		}
		
		return totalPrcCnt;
	}
	
	/**
	 * Maps priority 1, 2 and 3 to the slow, fast and real queue, with type codes S, F and VF. Any
	 * other value returns 0 without touching a queue.
	 */
	private int callStoredProcedure(int priority) throws IBException {
		int ret = 0;
		IBQue smsMtQue = null;
		long queSize = 0;
		String queName = null;
		
		try {
			switch(priority) {
			case 1: // normal
				smsMtQue = smsMtSlowQue;
				queSize = smsMtQue.getFileLength();
				queName = smsMtQue.getQueName();
				// The file length is checked before processing, so once a queue file passes the
				// limit, no further rows are moved into it.
				if(queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					throw new MaxQueSizeExceededException("an error occurred because normal sender queue limit size exceeded.");
				}
				ret = dbHandler.processSmt(smsMtQue, useSmsMt, useCallback, "S", cfEmmaId);
				break;
			case 2: // fast
				smsMtQue = smsMtFastQue;
				queSize = smsMtQue.getFileLength();
				queName = smsMtQue.getQueName();
				if(queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					throw new MaxQueSizeExceededException("an error occurred because fast sender queue limit size exceeded.");
				}
				ret = dbHandler.processSmt(smsMtQue, useSmsMt, useCallback, "F", cfEmmaId);
				break;
			case 3:
				smsMtQue = smsMtRealQue;
				queSize = smsMtQue.getFileLength();
				queName = smsMtQue.getQueName();
				if(queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					throw new MaxQueSizeExceededException("an error occurred because real sender queue limit size exceeded.");
				}
				ret = dbHandler.processSmt(smsMtQue, useSmsMt, useCallback, "VF", cfEmmaId);
				break;
			} // end of switch
		} catch(MaxQueSizeExceededException e) {
			// The size error is rethrown without the DB exception log. Other IBExceptions are
			// first logged under selectSmtTable and then rethrown.
			throw e;
		} catch (IBException e) {
			enqueDBExceptionLog(dbHandler, "selectSmtTable", e);
			// DBException
			throw e;
		}
		
		return ret;
	}

	@Override
	protected long getLastWorkTime() {
		// Reports the later of this thread's and the DB handler's last activity, so time spent
		// inside handler calls still counts as work.
		return lastWorkTime > dbHandler.getLastWorkTime() ? lastWorkTime : dbHandler.getLastWorkTime();
	}
}
