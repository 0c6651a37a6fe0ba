/*
 * Runs two periodic jobs on one java.util.Timer. The constructor prepares the block-file task and
 * reads its interval from emma.cf, and reads the ban-list switch and interval from db.cf. run()
 * then schedules the block-file task and, when db.bancheck is "1", a DB ban-list task. Both tasks
 * share the Timer's single background thread, so a long run of one delays the other. shutdown()
 * cancels the timer that run() creates, so it expects run() to have been called first.
 */
package ib.emma.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

import java.util.Calendar;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockFileScheduler extends IBThread {
	static final Logger logger = LoggerFactory.getLogger(BlockFileScheduler.class);
	
	BlockFileTimerTask blockFileTimerTask = null;
	private DBBanListSelectTask dbBanListSelectTask = null;
	
	private IBConfiguration emmaConf = null;
	private IBConfiguration dbConf;
	
	// for emma.cf
	private int cfAuthbanInterval = 0;
	
	// for db.cf
	private boolean isUseBanListSelect;
	private int cfBanListSelectInterval = 0;
	
	private Timer timer;
	
	public BlockFileScheduler() throws IBException {
		blockFileTimerTask = new BlockFileTimerTask();
		blockFileTimerTask.init();
		
		emmaConf = IBConfiguration.getInstance("emma.cf");
		// authban.interval is given in minutes and converted to seconds: the default 60 becomes
		// 3600.
		cfAuthbanInterval =  emmaConf.getInt("authban.interval", 60) * 60; // minute -> second
		
		dbConf = IBConfiguration.getInstance("db.cf");
		String banCheck = dbConf.get("db.bancheck", "1");
		isUseBanListSelect = "1".equals(banCheck);
		cfBanListSelectInterval = dbConf.getInt("db.bancheck.interval", 60);
		
		logger.info("blockfile scheduler is initiated.");
	}
	
	@Override
	public void init() throws IBException {
		super.init();
	}
	
	public void shutdown() {
		timer.cancel();
		blockFileTimerTask.shutdown();
	}
	
	public void run(){
		timer = new Timer();
		
		Calendar date = Calendar.getInstance();
		// The first block-file run comes one full interval after now (3600 / 60 = 60 minutes),
		// then repeats every 3600 * 1000 = 3,600,000 ms.
		date.add(Calendar.MINUTE, cfAuthbanInterval / 60);
		// period in milliseconds
		timer.scheduleAtFixedRate(blockFileTimerTask, date.getTime(), cfAuthbanInterval * 1000);  
				
		if (isUseBanListSelect) {
			try{
				dbBanListSelectTask = new DBBanListSelectTask();
			}catch (IBException e) {
				logger.info("Can not banlist scheduler init.", e.getRootCause());
			}
			date = Calendar.getInstance();
			// The ban-list task starts 5 seconds after scheduling and repeats every
			// db.bancheck.interval seconds; the default 60 gives 60,000 ms.
			date.add(Calendar.SECOND, 5);
			timer.scheduleAtFixedRate(dbBanListSelectTask, date.getTime(), cfBanListSelectInterval * 1000);  
		}
	}

}
