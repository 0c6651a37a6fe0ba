/*
 * A worker thread that polls the database through MMTDBHandler and hands pending MMS MT work to
 * file-backed queues in priority order: very fast, then fast, then normal. init must run before
 * run: it reads the attachment path, optionally registers a session monitor, builds the DB handler
 * and picks the queues. When distribution is on, all priorities share the distribution queue;
 * otherwise each priority has its own queue. run then loops: it connects, creates tables and loads
 * ban and DB info once, then calls enqueMMSMT, sleeping for the polling interval whenever a pass
 * produced nothing. Each queue write is refused once the queue file grows past LIMIT_QUE_SIZE.
 */
package ib.emma.worker;

import ib.emma.block.DupMsgChecker;
import ib.emma.block.DupMsgCheckerFactory;
import ib.emma.db.MMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMSMTCollector extends IBDBThread {

	static final Logger logger = LoggerFactory.getLogger(MMSMTCollector.class);

	private boolean useMmsMt;
	private String cfMmsMtFilePath; 
	private MMTDBHandler dbHandler;
	// Queue
	private IBQue mmsMtSlowQue = null;
	private IBQue mmsMtFastQue = null;
	private IBQue mmsMtRealQue = null;
	private IBQue distQueue = null;
	private SessionManager sessManager = null;
	/**
	 * Millisecond timestamps used only by removeRecentCache to throttle cache cleanup; lastTime
	 * starts at 0, so the first call always cleans.
	 */
	private long lastTime = 0;
	private long currTime = 0;
	// cache
	DupMsgChecker dupChecker = null;
	// queue file size limit, about 1.8GB
	private static final long LIMIT_QUE_SIZE = 1932735283L;

	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public boolean getUseMmsMt() {
		return this.useMmsMt;
	}

	public MMSMTCollector() {
		super();
		
	}

	public MMSMTCollector(ThreadGroup tg, String name) {
		super(tg, name);
		
	}

	@Override
	public void init() throws IBException {

		super.init();

		readEMMACF();

		// The session manager must exist before readDBMSCF, because the handler is built with it;
		// it stays null when monitoring is off.
		if (cfUseSessMonitor) {
			sessManager =
					new SessionManager(cfSessMonitorInterval);			
			sessManager.setEmmaId(cfEmmaId);
			sessManager.setServiceType("0");
			sessManager.setPrcName("mmsmtcollector");
			sessManager.setPrcPid(threadName);
			sessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			sessManager.setConnGwInfo("");
			sessManager.insert();
		}

		readDBMSCF();

		if(cfUseDist) {
			// All four fields get the factory's queue for the same DB index, so every priority
			// writes to the same distribution queue.
			distQueue = EmmaQueFactory.getDistQueMMSInstance(cfDbIndex);
			mmsMtSlowQue = EmmaQueFactory.getDistQueMMSInstance(cfDbIndex);
			mmsMtFastQue = EmmaQueFactory.getDistQueMMSInstance(cfDbIndex);
			mmsMtRealQue = EmmaQueFactory.getDistQueMMSInstance(cfDbIndex);
		} else {
			mmsMtSlowQue = EmmaQueFactory.getMmsMtSlowQueInstance(cfDbIndex);
			// A disabled fast or very fast queue stays null; enqueMMSMT checks the same flags
			// before using it.
			if (cfUseMmsFast) {
				mmsMtFastQue = EmmaQueFactory.getMmsMtFastQueInstance(cfDbIndex);
			} 
	
			if (cfUseMmsVeryFast) {
				mmsMtRealQue = EmmaQueFactory.getMmsMtRealQueInstance(cfDbIndex);
			}
		}
		// Duplicated Cache
		dupChecker = DupMsgCheckerFactory.getMmsInstance();		
		
	}

	private void readEMMACF() throws IBException {

		try {
			// The default path applies when the key is absent; any exception while reading is
			// rewrapped as a ConfigurationException.
			this.cfMmsMtFilePath = emmaConf.get("file.path.mmsmt",
					"./attach_file/mmsmt/")
					.trim();
		} catch (Exception e) {
			throw new ConfigurationException(
					e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {

		dbHandler = MMTDBHandler.getDBHander(cfDbIndex, 
				sessManager, cfMmsMtFilePath);
	}

	public void shutdown() {

		if (dbHandler != null) {
			dbHandler.close();
		}
		
		logger.info("showdown is ok.");
	}

	/**
	 * Records the handler's connect result in isConnectedDB; after an exception it closes the
	 * handler and clears the flag, so run retries after cfRetryInterval.
	 */
	public boolean connectDB() {

		try {
			logger.debug("Trying DB connection...");
			
			isConnectedDB = dbHandler.connect();		
			
			if (!isConnectedDB) {
				return false;
			} else {
				logger.debug("DB connection established.");
				return true;
			}
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
		} catch (Exception e) {			
			logger.error("Exception occurred when connecting database.", e);
		}

		if(dbHandler != null) {
			dbHandler.close();
		}
		
		isConnectedDB = false;
		
		return false;
	}

	/**
	 * run calls this only until it first succeeds; on failure isFirstRun stays true and the whole
	 * setup repeats on the next pass.
	 */
	public boolean initializeDB() {

		try {
			dbHandler.createCommonTable();

			logger.debug("common table creation ok.");

			if (useMmsMt) {
				dbHandler.createMmtTable();
				logger.debug("sms mt table check ok.");
			}
			
			dbHandler.selectBanList();
			dbHandler.selectDbInfo();	
			
			logger.info("DB connection established successfully.");
			return true;
			
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
		} catch (IBException e) {			
			logger.error("IBException occurred when initializing database.", e.getRootCause());
		}

		if(dbHandler != null) {
			dbHandler.close();
		}

		isConnectedDB = false;
		
		return false;
	}

	@Override
	public void run() {

		int iCnt = 0;
		long term = 0;
		boolean isFirstRun = true;

		// Each outer pass exits on interrupt or shutdown, idles while this node is not the working
		// HA side, reconnects if needed, and initializes once.
		for(logger.debug("running normally...");;) {

			if (this.isInterrupted()) {
				break;
			}

			this.refresLasthWorkTime();
			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			if (!EMMA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			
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
				} else {
					isFirstRun = false;
				}
			}

			// Polls while connected; a dropped or closed connection clears isConnectedDB and
			// returns control to the outer loop, which reconnects.
			while (isConnectedDB && EMMA.doWork) {

				this.refresLasthWorkTime();
				if (EMMA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				iCnt = 0;

				try {
					
					// Duplicated MSG Sync
					if(dupChecker.checkDo()) 
					{
						removeRecentCache();		
					}
					StopWatch sw = new StopWatch();
					term = 0;

					// A polling interval of 0 disables enqueuing; iCnt stays 0, and the finally
					// block then sleeps for that same zero interval.
					if (dbHandler.getDbPollingInterval() != 0) {
						iCnt += enqueMMSMT();
						term = sw.getEllapsed();
					}
				} catch (DBException e) {
					if (!EMMA.isShutdown) {
						logger.error("DBException occurred when running.", e.getRootCause());
					}

					if(dbHandler != null) {
						dbHandler.close();
					}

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
					// Unless the DB is shared or kept alive, the connection is closed after every
					// poll, so each cycle reconnects through the outer loop.
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						dbHandler.close();
						isConnectedDB = false;
					}

					// iCnt is reset before the try and set only when enqueMMSMT returns, so a
					// failed pass also takes this polling sleep on top of the retry sleep.
					if (iCnt <= 0) {
						logger.debug("no data, sleep during polling interval.");
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					} else {
						logger.debug(new StringBuilder()
								.append("make record count: ").append(iCnt)
								.append(", working time: ").append(term).toString());
					}
				}
			}
		}
	}
	
	/**
	 * Returns true both when cleanup succeeds and when it is skipped; e.g. with lastTime at 50000,
	 * a call at 59999 skips and one at 60000 cleans.
	 */
	private boolean removeRecentCache() 
	{
		boolean ret = false;
		
		try 
		{
			currTime = System.currentTimeMillis();
			if((currTime-lastTime) >= 10000) 
			{	
				ret = dupChecker.removeRecentMsg();
				lastTime = System.currentTimeMillis();
			}else
			{
				ret = true;
			}
		} catch (Exception e) 
		{	
			ret = false;
			logger.error("Exception occurred when removing recent cache message", e);
		}
		
		return ret;
	}

	/**
	 * Sums the counts from every processMmt call. The normal pass runs even when the faster passes
	 * moved data, so one call can serve all three priorities.
	 */
	public int enqueMMSMT() throws IBException {

		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		int i = 0;
		
		if (cfUseMmsVeryFast) {
			// 999999 means no limit: keep calling until a call returns 0. Any other value allows
			// at most that many calls.
			if (cfMmsVeryFastCnt == 999999) {
				// 무한반복 처리                  
				i = 0;                      
				while (true) {
					prcVFCnt = callStoredProcedure(3);
					totalPrcCnt += prcVFCnt;

					if (prcVFCnt == 0) {
						break;
					}
					i++;
				}
			} else {
				// 설정값만큼만 처리
				for (i = 0; i < cfMmsVeryFastCnt; i++) {              
					prcVFCnt = callStoredProcedure(3);
					totalPrcCnt += prcVFCnt;

					if (prcVFCnt == 0) {
						break;
					}
				}             
			}
		}

		if (cfUseMmsFast) {

			// The bound uses <=, so cfMmsFastCnt = 3 allows up to 4 calls, while the very fast
			// loop above allows exactly its configured count.
			for (i = 0; i <= cfMmsFastCnt; i++) {
				prcFCnt = callStoredProcedure(2);
				totalPrcCnt += prcFCnt;

				if (prcFCnt == 0) {
					break;
				}
			}
		}

		// The normal priority runs on every poll regardless of the fast flags, with up to
		// cfMmsNormalCnt + 1 calls.
		for (i = 0; i <= cfMmsNormalCnt; i++) {

			prcNCnt = callStoredProcedure(1);
			totalPrcCnt += prcNCnt;

			if (prcNCnt == 0) {
				break;
			}
		}

		return totalPrcCnt;
	}

	/**
	 * Maps priority 1, 2 and 3 to the slow, fast and real queues with the labels S, F and VF; any
	 * other value returns 0 without touching a queue.
	 */
	private int callStoredProcedure(int priority) throws IBException {

		int ret = 0;
		IBQue mmsMtQue = null;
		long queSize = 0;
		String queName = null;
		
		try {
			switch (priority) {
			case 1: // normal
				mmsMtQue = mmsMtSlowQue;
				queSize = mmsMtQue.getFileLength();
				queName = mmsMtQue.getQueName();
				// The size check runs before each processMmt call, so a full queue stops all
				// writes at this priority until its file shrinks.
				if(queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					// Queue Max Size Exceeced Error 발생
					throw new MaxQueSizeExceededException(
							"an error occurred because real sender queue limit size exceeded.");
				}
				ret = dbHandler.processMmt(mmsMtQue, useMmsMt, "S", cfEmmaId);
				break;
			case 2: // fast
				mmsMtQue = mmsMtFastQue;
				queSize = mmsMtQue.getFileLength();
				queName = mmsMtQue.getQueName();
				if(queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					// Queue Max Size Exceeced Error 발생
					throw new MaxQueSizeExceededException(
							"an error occurred because real sender queue limit size exceeded.");
				}
				ret = dbHandler.processMmt(mmsMtQue, useMmsMt, "F", cfEmmaId);				
				break;
			case 3: // very fast
				mmsMtQue = mmsMtRealQue;
				queSize = mmsMtQue.getFileLength();
				queName = mmsMtQue.getQueName();
				if(queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					// Queue Max Size Exceeced Error 발생
					throw new MaxQueSizeExceededException(
							"an error occurred because real sender queue limit size exceeded.");
				}
				ret = dbHandler.processMmt(mmsMtQue, useMmsMt, "VF", cfEmmaId);
				break;
			}

			return ret;
		} catch (IBException e) {
			// The failure is logged through enqueDBExceptionLog under the label selectMmtTable,
			// then rethrown so run decides whether to reconnect or wait.
			enqueDBExceptionLog(dbHandler, "selectMmtTable", e);

			throw e;
		}
	}
	
	@Override
	protected long getLastWorkTime() {
		// Reports the later of the thread's own and the handler's last work time, so activity
		// recorded inside the handler also counts.
		return lastWorkTime > dbHandler.getLastWorkTime() ? lastWorkTime : dbHandler.getLastWorkTime();
	}
}
