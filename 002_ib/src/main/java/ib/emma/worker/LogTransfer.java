/*
 * Runs as a worker thread that, within a configured daily time window, periodically moves report
 * rows from the SMS and MMS report tables into their log tables. init reads settings and gets a DB
 * handler, then run loops until interrupted or shutdown. Each pass waits while the HA flag says
 * not to work, connects if needed and creates the tables once. It then calls checkWorkingTime and
 * moveToLogTable until the connection drops or work stops. The au* setters, called before run,
 * together with que.use.mtrpt, decide which tables are created and moved.
 */
package ib.emma.worker;

import ib.emma.db.RPTDBHandler;
import ib.emma.main.EMMA;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTransfer extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(LogTransfer.class);

	private RPTDBHandler dbHandler = null;

	private boolean auUseSmsMt;
	private boolean auUseCallback;
	private boolean auUseMmsMt;

	private boolean cfUseMtRpt;
	
	//For log transfer table moving
	private long lastWorkTime = 0;
	private long currWorkTime = 0;
	
	private String cfLogMoveStartTime;
	private String cfLogMoveEndTime;
	private int cfLogMoveInterval;
	/**
	 * Recomputed by checkWorkingTime on every inner-loop pass of run.
	 */
	private boolean isLogMoveWorkingTime = false;
	
	public LogTransfer() {
	}
	
	public LogTransfer(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	public void setAuUseSmsMt(boolean auUseSmsMt) {
		this.auUseSmsMt = auUseSmsMt;
	}

	public void setAuUseCallback(boolean auUseCallback) {
		this.auUseCallback = auUseCallback;
	}

	public void setAuUseMmsMt(boolean auuseMmsMt) {
		this.auUseMmsMt = auuseMmsMt;
	}

	// /////////////////////////////////////////////////////////////////////////
	// / Initialize
	// /////////////////////////////////////////////////////////////////////////
	@Override
	public void init() throws IBException {
		// Must run first, because emmaConf and cfDbIndex, which the read methods use, are not
		// assigned in this class.
		super.init();
		readEMMACF();
		readDBMSCF();
	}

	private void readEMMACF() throws IBException {
		try {
			String temp = StringUtil.nvl(emmaConf.get("que.use.mtrpt", "1"));
			cfUseMtRpt = ConvertUtil.toBoolean(temp);
			
			// Trimmed so that checkWorkingTime's length test sees exactly five characters for an
			// HH:MM value; the defaults cover the whole day.
			cfLogMoveStartTime = emmaConf.get("runtime.logtransfer.start", "00:00").trim();
			cfLogMoveEndTime   = emmaConf.get("runtime.logtransfer.end", "24:00").trim();
			// The setting is in seconds: the default 60 gives 60000 ms, used both as the sleep and
			// as the minimum gap between moves.
			cfLogMoveInterval  = emmaConf.getInt("logtransfer.interval",60) * 1000;
			
		} catch (Exception e) {
			// Any read or conversion failure is wrapped, so init fails instead of running with
			// partial settings.
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHander(cfDbIndex);
	}

	// /////////////////////////////////////////////////////////////////////////
	// / Shutdown
	// /////////////////////////////////////////////////////////////////////////
	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}

		logger.info("showdown is ok.");
	}

	// /////////////////////////////////////////////////////////////////////////
	// / Start Implementation
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * connect to DB
	 */
	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");

			isConnectedDB = dbHandler.connect();

			if (!isConnectedDB)
				return false;

			logger.debug("DB connection established.");

		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.",
					e.getRootCause());

			// Closing and clearing the flag makes run's next pass start a fresh connect after
			// cfRetryInterval.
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
	 * Initialize DB
	 */
	public boolean initializeDB() {
		try {
			// This same condition gates moveSmtToLog, so a table is only created when it will be
			// moved.
			if ((auUseSmsMt || auUseCallback) && cfUseMtRpt) {
				dbHandler.createSmtTable(); // create SMT

			}

			if (auUseMmsMt && cfUseMtRpt) {
				dbHandler.createMmtTable(); // create MMT
			}

			logger.info("DB connection established successfully.");

		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.",
					e.getRootCause());

			if (dbHandler != null) {
				dbHandler.close();
			}

			isConnectedDB = false;

			return false;
		} catch (IBException e) {
			logger.error("IBException ", e.getRootCause());

			if (dbHandler != null) {
				dbHandler.close();
			}

			isConnectedDB = false;

			return false;
		}

		return true;
	}

	/**
	 * main working thread
	 */
	@Override
	public void run() {

		// Stays true until table creation succeeds, so initializeDB runs once per thread rather
		// than after each reconnect.
		boolean isFirstRun = true;

		logger.debug("running normally...");
		
		// Seeding with the current time delays the first move by a full cfLogMoveInterval.
		lastWorkTime = System.currentTimeMillis();
				
		while (!isInterrupted()) {
			refresLasthWorkTime();
			
			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			if (!EMMA.doWork) { // HA
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}

			// DB Connect
			if (!isConnectedDB) {
				if (!connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}

			if (isFirstRun) {
				if (!initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
				
				isFirstRun = false;
			}

			// Exits on HA stop, on shutdown, when the handler reports disconnection, or after a
			// move clears isConnectedDB. The outer loop then reconnects or stops.
			while (isConnectedDB && EMMA.doWork) {
				refresLasthWorkTime();
				
				if (EMMA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				
				// check working hours.
				checkWorkingTime();
						
				// Move Rpt Table(RptTbl -> LogRptTbl)
				if (isLogMoveWorkingTime) {
					moveToLogTable();
				} else {
					logger.debug("this is not the time to run...");
					// Outside the window, an unshared connection without keep-alive is released.
					// Clearing the flag ends this loop so the outer loop reconnects later.
					if (dbHandler.getDbShareYn() == false && dbHandler.getKeepAlive() == false) {
				  		dbHandler.close();
						isConnectedDB = false;
				  	}
					ThreadUtil.sleep(cfLogMoveInterval);
				}
			}
		}

	}
	
	public void checkWorkingTime() {
		
		// For example, "09:00"/"18:00" goes to DateUtil, two empty strings mean always working,
		// and a shape like "9:00" disables moving.
		if (cfLogMoveStartTime.length() == 5 && cfLogMoveEndTime.length() == 5) {		
			isLogMoveWorkingTime = DateUtil.isWorkingTime(cfLogMoveStartTime, cfLogMoveEndTime);		
		} else if (cfLogMoveStartTime.equals("") && cfLogMoveEndTime.equals("")) {
			isLogMoveWorkingTime = true;
		} else {
			isLogMoveWorkingTime = false;
		}			
		
	}

	private int moveToLogTable() {
		int rptCnt = 0;

		// Mt rpt queue
		currWorkTime = System.currentTimeMillis(); 
		
		// With a 60000 ms interval, a call 59900 ms after the last move only sleeps. Because each
		// call ends with that sleep, the next call normally passes.
		if (currWorkTime - lastWorkTime >= cfLogMoveInterval){
			
			if ((auUseSmsMt || auUseCallback) && cfUseMtRpt) { // SmsMt
				try {
					
					rptCnt += dbHandler.moveSmtToLog();
					logger.debug("SMSMT move log table.");
					
	
				} catch (DBException e) {
					
					if(!EMMA.isShutdown)
						logger.error("DBException occurred when moving SMSMT log table.", e.getRootCause());
	
					if (dbHandler != null) {
						dbHandler.close();
					}
	
					// Dropping the connection makes run leave its inner loop and reconnect.
					isConnectedDB = false;					
					
				} catch (SysException e) {
	
					// A SysException keeps the connection open and is only recorded and logged.
					enqueDBExceptionLog(dbHandler, "moveSmtToLog", e);
					
					if(!EMMA.isShutdown)
						logger.error("SysException occurred when moving SMSMT log table.", e.getRootCause());
				}				
			}
	
			if (auUseMmsMt && cfUseMtRpt) { // MmsMt
				try {
					
					rptCnt += dbHandler.moveMmtToLog();
					logger.debug("MMSMT move log table.");
	
				} catch (DBException e) {
					
					if(!EMMA.isShutdown)
						logger.error("DBException occurred when moving MMSMT log table.", e.getRootCause());
	
					if (dbHandler != null) {
						dbHandler.close();
					}
	
					isConnectedDB = false;
					
				} catch (SysException e) {
	
					enqueDBExceptionLog(dbHandler, "moveMmtToLog", e);
					
					if(!EMMA.isShutdown)
						logger.error("SysException occurred when moving MMSMT log table.", e.getRootCause());
				}				
			}

			// Set even when a move failed, so a failed move is retried only after another full
			// interval.
			lastWorkTime = System.currentTimeMillis();

		}
		
		// Applies after every call, moved or not, so a non-shared, non-keep-alive connection is
		// reopened on each cycle.
		if (dbHandler.getDbShareYn() == false && dbHandler.getKeepAlive() == false) {
			dbHandler.close();
			isConnectedDB = false;
		}
		
		ThreadUtil.sleep(cfLogMoveInterval);
		
		// The sum of rows reported by both move calls; run ignores it.
		return rptCnt;
	}

}
