/*
 * A Timer task that calls the user-scheduled callback with its database index and count, skipping
 * any execution that starts 30 minutes or more after its scheduled time.
 */
package ib.emma.worker;

import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBUSCCallback;
import ib.frame.exception.IBException;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자 스케줄러 작업
 * 
 * 
 */
class UserTimerTask extends TimerTask {

	static final Logger logger = LoggerFactory.getLogger(UserTimerTask.class);

	private int cfDbIndex = 0;
	private int cfDbCount = 1;

	private IBCallbackManager callbackManager = null;
	private IBUSCCallback uscCallback = null;

	public UserTimerTask(int dbIndex, int dbCount) throws IBException {
		cfDbIndex = dbIndex;
		cfDbCount = dbCount;
		callbackManager = IBCallbackManager.getInstance();
		// The callback is fetched once here and reused by every run.
		uscCallback = callbackManager.getUscCallbackInstance();
	}

	public void shutdown() {
		logger.info("showdown is ok.");
	}

	public void run() {
		logger.debug("running normally...{}", cfDbIndex);
		
		// Lateness in milliseconds; 1800000 ms is 30 minutes. For example, starting at 10:30 with
		// a 02:00 start gives 8.5 hours late, so this run is skipped and the next one comes one
		// interval later.
		long interval = System.currentTimeMillis() - scheduledExecutionTime();
        if (interval >= 1800000) {         // in millis
            logger.debug("Too late, skip this execution, {}", interval);
            return;
        }
        
		try {
			uscCallback.run(cfDbIndex, cfDbCount);
			logger.info("user timertask has been performed successfully.");
		} catch (Exception e) {
			// Catching every exception keeps the Timer thread alive, since an exception escaping a
			// TimerTask ends its Timer.
			logger.error("Exception occurred when procesing user scheduler.", e);
		}
	}
}
