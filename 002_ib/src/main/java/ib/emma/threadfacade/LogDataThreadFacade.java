/*
 * Starts and supervises two worker threads, a log data analyzer and a log data sender, kept in one
 * map under fixed integer keys and placed in one thread group. The constructor stores five
 * message-type flags and reads the DB count and the logdata.use switch, and the analyzer receives
 * all six of these values. Each run method configures, initialises, starts and registers its
 * worker. Each check method builds a replacement when the map has no worker or the thread has
 * ended. Each shutdown method interrupts and then shuts down its worker, and closeLogDataQueue
 * closes the shared log queue only when logdata.use is enabled.
 */
package ib.emma.threadfacade;

import ib.emma.logdata.worker.LogDataAnalyzer;
import ib.emma.logdata.worker.LogDataSender;
import ib.emma.worker.IBThread;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogDataThreadFacade
{
	static final Logger logger = LoggerFactory.getLogger(LogDataThreadFacade.class);

	/**
	 * The keys also form the thread names, so the sender is "Thread-0" and the analyzer is
	 * "Thread-1".
	 */
	private final int		KEY_SENDER		=	0;
	private final int		KEY_ANALYZER	=	1;
	
	/**
	 * Keeps the default of 1 when db.count is absent from db.cf.
	 */
	private int				cfDbCount		=	1;
	
	private boolean			useSmsMt;
	private boolean			useUrlMt;
	private boolean			useMmsMt;
	private boolean			useSmsMo;
	private boolean			useMmsMo;
	/**
	 * True only when logdata.use is exactly "1". A missing key falls back to "0", which means
	 * false.
	 */
	private boolean			cfUseLogData;
	
	private	HashMap<Integer, IBThread>	mapLogDataThread	=	new HashMap<Integer, IBThread>();

	private	ThreadGroup	tgLogDataThread	=	new ThreadGroup("TG_LOGDATATHREAD");
	
	/**
	 * Constructor
	 * 
	 * @throws ConfigurationException
	 */
	public LogDataThreadFacade(boolean useSmsMt, boolean useCallback, boolean useMmsMt, 
			boolean useSmsMo, boolean useMmsMo) throws ConfigurationException
	{
		this.useSmsMt	=	useSmsMt;
		// The useCallback argument is stored here and later reaches the analyzer through
		// setUseUrlMt.
		this.useUrlMt	=	useCallback;
		this.useMmsMt	=	useMmsMt;
		this.useSmsMo	=	useSmsMo;
		this.useMmsMo	=	useMmsMo;
		
		IBConfiguration	dbConf	=	IBConfiguration.getInstance("db.cf");
        
		cfDbCount		=	dbConf.getInt("db.count", 1);
		
		IBConfiguration	emmaConf	=	IBConfiguration.getInstance("emma.cf");
		
		cfUseLogData		=	emmaConf.get("logdata.use", "0").equals("1");
	}
	
	/**
	 * LogData Analyzer Create
	 * 
	 * @throws IBException
	 */
	public boolean runLogDataAnalyzer() throws IBException
	{
		LogDataAnalyzer	newLogDataAnalyzer;
		
		newLogDataAnalyzer	=	new LogDataAnalyzer(tgLogDataThread, "Thread-" + KEY_ANALYZER);
		
		newLogDataAnalyzer.setDbCount(cfDbCount);
		
		newLogDataAnalyzer.setUseSmsMt(useSmsMt);
		
		newLogDataAnalyzer.setUseUrlMt(useUrlMt);
		
		newLogDataAnalyzer.setUseMmsMt(useMmsMt);
		
		newLogDataAnalyzer.setUseSmsMo(useSmsMo);
		
		newLogDataAnalyzer.setUseMmsMo(useMmsMo);
		
		// All setters run before init and init runs before start, so the thread begins with its
		// full configuration.
		newLogDataAnalyzer.init();

		newLogDataAnalyzer.start();
		
		// Registering under the fixed key lets the check and shutdown methods find this thread.
		// Calling run again replaces the earlier entry.
		mapLogDataThread.put(KEY_ANALYZER, newLogDataAnalyzer);
		
		// Pauses 300 ms after starting before returning.
		ThreadUtil.sleep(300L);
		
		return	true;
	}
	
	/**
	 * LogData Analyzer Check
	 * 
	 * @throws IBException
	 */
	public boolean checkLogDataAnalyzer() throws IBException
	{
		LogDataAnalyzer	oldLogDataAnalyzer	=	(LogDataAnalyzer)mapLogDataThread.get(KEY_ANALYZER);
		
		LogDataAnalyzer	newLogDataAnalyzer;
		
		String			strName	=	"";
		
		// A null entry means the worker never ran; a thread that is not alive has ended. A live
		// thread is left alone, and the method returns true either way.
		if(oldLogDataAnalyzer == null || !oldLogDataAnalyzer.isAlive())
		{
			logger.error("LogDataAnalyzer is not alived, now recreate");

			strName 	= 	"Thread-" + KEY_ANALYZER;
			
			// A fresh object is required because Java cannot restart a Thread once it has ended.
			// It gets the same name and settings as in runLogDataAnalyzer.
			newLogDataAnalyzer	=	new LogDataAnalyzer(tgLogDataThread, strName);
			
			newLogDataAnalyzer.setDbCount(cfDbCount);
			newLogDataAnalyzer.setUseSmsMt(useSmsMt);
			newLogDataAnalyzer.setUseUrlMt(useUrlMt);
			newLogDataAnalyzer.setUseMmsMt(useMmsMt);
			newLogDataAnalyzer.setUseSmsMo(useSmsMo);
			newLogDataAnalyzer.setUseMmsMo(useMmsMo);

			newLogDataAnalyzer.init();
			
			newLogDataAnalyzer.start();
			
			mapLogDataThread.put(KEY_ANALYZER, newLogDataAnalyzer);
		}
		return true;
	}
	
	/**
	 * LogDataAnalyzer Process Stop
	 */
	public	void shutdownLogDataAnalyzer()
	{
		LogDataAnalyzer	oldLogDataAnalyzer	=	(LogDataAnalyzer)mapLogDataThread.get(KEY_ANALYZER);
		
		if(oldLogDataAnalyzer != null)
		{
			// Interrupt comes first so a thread blocked in sleep or wait wakes before shutdown is
			// requested.
			oldLogDataAnalyzer.interrupt();
			oldLogDataAnalyzer.shutdown();
			oldLogDataAnalyzer	=	null;
		}
	}
	
	/**
	 * LogDataSender Process Create
	 * 
	 * @throws IBException
	 */
	public	boolean runLogDataSender() throws IBException
	{
		// The sender gets no configuration setters, only init before start.
		LogDataSender	newLogDataSender	=	new LogDataSender(tgLogDataThread, "Thread-" + KEY_SENDER);
		
		newLogDataSender.init();
		
		newLogDataSender.start();
		
		mapLogDataThread.put(KEY_SENDER, newLogDataSender);
		
		ThreadUtil.sleep(300L);
		return true;
	}
	
	/**
	 * LogDataSender Process Check
	 * 
	 * @throws IBException
	 */
	public	boolean checkLogDataSender() throws IBException
	{
		LogDataSender	oldLogDataSender	=	(LogDataSender)mapLogDataThread.get(KEY_SENDER);
		
		LogDataSender	newLogDataSender;
		
		String			strName	=	"";
		
		// Same recreation rule as the analyzer check: the worker is rebuilt only when missing or
		// no longer alive.
		if(oldLogDataSender == null || !oldLogDataSender.isAlive())
		{
			logger.error("LogDataSender is not alived, now recreate");

			strName 	= 	"Thread-" + KEY_SENDER;
			
			newLogDataSender	=	new LogDataSender(tgLogDataThread, strName);
			
			newLogDataSender.init();
			
			newLogDataSender.start();
			
			mapLogDataThread.put(KEY_SENDER, newLogDataSender);
		}
		return true;
	}
	
	/**
	 * LogDataSender Process Stop
	 */
	public	void shutdownLogDataSender()
	{
		LogDataSender	oldLogDataSender	=	(LogDataSender)mapLogDataThread.get(KEY_SENDER);
		
		if(oldLogDataSender != null)
		{
			oldLogDataSender.interrupt();
			oldLogDataSender.shutdown();
			oldLogDataSender	=	null;
		}
	}
	
	public void closeLogDataQueue() 
	{
		if (cfUseLogData) {
			// LogDataQueue Close
			try {
				// The factory may return null, and that case is skipped. Any exception while
				// closing is logged and not rethrown.
				IBQue queue = EmmaQueFactory.getLogQueInstance();
				
				if (queue != null) {
					queue.close();					
				}
			} catch (Exception e) { 
				logger.error("Exception occurred.", e);
			}
		}
	}
}
