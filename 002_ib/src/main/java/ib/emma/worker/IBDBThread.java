/*
 * Base class for database worker threads. It keeps the database index, set with setDbIndex and -1
 * until then, and connection flags for subclasses. Its init adds the collector working hours and
 * the queue polling interval read from emma.cf to IBThread's own initialisation.
 * enqueDBExceptionLog turns a database exception into a log record on the log-data queue, using
 * fields inherited from IBThread. run() is empty, so subclasses supply the work.
 */
package ib.emma.worker;

import ib.emma.db.DBHandler;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Description: interface thread
 */

public class IBDBThread extends IBThread {
	/** The isConnectedDB. */
	protected boolean isConnectedDB = false;
	
	/** The isFirstConnect. */
	protected boolean isFirstConnect = true;
	
	protected String cfWorkingStartTime;
	protected String cfWorkingEndTime;
	protected boolean isWorkingTime = false;
	protected int cfQuePollingInterval = 0;
	
	protected int cfDbIndex = -1;

	/**
	 * constructor
	 */
	protected IBDBThread() {
	}

	/**
	 * constructor
	 * @param	tg		thread group
	 * @param	name	thread name
	 */
	protected IBDBThread(ThreadGroup tg, String name) {
		super(tg, name);
	}

	/**
	 * set DB Index
	 * 
	 * @param dbIndex
	 */
	public void setDbIndex(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}

	/**
	 * get DB Index
	 * 
	 * @return dbIndex
	 */
	public int getDbIndex() {
		return this.cfDbIndex;
	}

	/**
	 * initializer
	 * @throws IBException 
	 */
	protected void init() throws IBException {
		super.init();
		
		readEMMACF();
	}

	private void readEMMACF() throws IBException{
		try {
			cfWorkingStartTime = emmaConf.get("runtime.collector.start", "00:00").trim();
			// Defaults "00:00" to "24:00" cover the whole day; both values are kept as trimmed
			// strings.
			cfWorkingEndTime = emmaConf.get("runtime.collector.end", "24:00").trim();
			// que.pollinginterval is a fractional number of seconds converted to ms: the default
			// 2.0 gives 2000, and 0.5 gives 500.
			cfQuePollingInterval = (int) (emmaConf.getFloat("que.pollinginterval", (float) 2.0) * 1000); // second
																											// ->
																											// millisecond
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
	}
	
	protected void enqueDBExceptionLog(DBHandler dbHandler, String methodName, Throwable e) {
		// A record is queued only when both log-data switches are on and a handler is given;
		// otherwise the exception is dropped here.
		if (cfUseLogDataFault && cfUseLogData) {
			if (dbHandler != null) {
				String exceptionStack = ExceptionUtils.getStackTrace(e);
				// Records the name of the handler class's direct superclass, not the concrete
				// class.
				String dbHandlerName = dbHandler.getClass().getSuperclass().getSimpleName();
				String dbVersion = dbHandler.getDbVersion();

				logDataQueHandler
					.enqueLogData(
						LogDataQueHandler
							.createDbExceptionLogData(cfAuthId, System
								.currentTimeMillis(), dbVersion, cfDbIndex, dbHandlerName, methodName, exceptionStack)
					);
			}
		}
	}
}
