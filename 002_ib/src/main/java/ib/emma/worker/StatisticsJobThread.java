/*
 * Runs one statistics pass against the database chosen by the index given at construction. Each
 * run first loops until connectDB succeeds, retrying every cfRetryInterval and giving up if
 * EMMA.isShutdown is set. It then calls executeStatistics once with the five message-type flags.
 * The finally block closes the handler and clears isConnectedDB every time, so a scheduler can run
 * the same instance again and it will reconnect.
 */
package ib.emma.worker;

import ib.emma.db.JSCDBHandler;
import ib.emma.main.EMMA;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatisticsJobThread extends IBThread {

	static final Logger logger = LoggerFactory.getLogger(StatisticsJobThread.class);

	private JSCDBHandler dbHandler = null;

	private boolean isConnectedDB = false;

	/**
	 * Passed to JSCDBHandler.getDBHander in readDBMSCF and never changed afterwards.
	 */
	private int cfDbIndex = 0;

	/**
	 * These five flags go unchanged to executeStatistics and choose which message kinds are
	 * counted.
	 */
	private boolean useSmsMt = false;
	private boolean useUrlMt = false;
	private boolean useMmsMt = false;
	private boolean useSmsMo = false;
	private boolean useMmsMo = false;

	public StatisticsJobThread(int dbIndex, boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		cfDbIndex = dbIndex;
		this.useSmsMt = useSmsMt;
		this.useUrlMt = useUrlMt;
		this.useMmsMt = useMmsMt;
		this.useSmsMo = useSmsMo;
		this.useMmsMo = useMmsMo;
		init();
	}

	public void init() throws IBException {
		super.init();
		emmaConf = IBConfiguration.getInstance("emma.cf");
		readDBMSCF();
		logger.debug("statistics thread is initiated.");
	}

	private void readDBMSCF() throws IBException {
		dbHandler = JSCDBHandler.getDBHander(cfDbIndex);
	}

	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}
		isConnectedDB = false;
		logger.info("statistics thread shutdown is ok.");
	}

	/**
	 * Returns true only after both connect and createStatisticsTable succeed. On either exception
	 * the handler is closed and isConnectedDB is set to false, so the next pass in run starts
	 * again from scratch.
	 */
	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			isConnectedDB = dbHandler.connect();
			if (!isConnectedDB) {
				return false;
			}
			logger.debug("DB connection established.");
			dbHandler.createStatisticsTable();
			logger.info("DB connection established successfully.");
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null) { dbHandler.close(); }
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null) { dbHandler.close(); }
			isConnectedDB = false;
			return false;
		}
		return true;
	}

	public void run() {

		while (true) {

			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			if (!isConnectedDB) {
				if (!connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}

			if (isConnectedDB) {
				logger.info("disconnected db...");
				break;
			}
		}
		
		try {
			dbHandler.executeStatistics(useSmsMt, useUrlMt, useMmsMt, useSmsMo, useMmsMo);
			logger.info("Daily statistics data has been made successfully.");
		} catch (DBException e) {
			logger.error("DBException occurred when procesing statistics job thread.", e.getRootCause());
		} catch (IBException e) {
			logger.error("IBException occurred when procesing statistics job thread.", e.getRootCause());
		} catch (Exception e) {
			logger.error("Exception occurred when procesing statistics job thread.", e);
		} finally {
			// Closing here on success and failure alike leaves the object ready for the next
			// scheduled run, which reconnects.
			shutdown();
			isConnectedDB = false;
		}
	}
}
