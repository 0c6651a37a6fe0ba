/*
 * TimerTask that, on each run, uses the handler for one DB index to move past SMS/URL and MMS MT
 * data into log tables. init reads emma.cf and obtains the handler for the configured index,
 * without connecting. run skips any run that is 30 minutes or more behind its scheduled time.
 * Otherwise it retries the connection every cfRetryInterval until it connects or EMMA.isShutdown
 * is set, logs system details, performs the moves the flags select, and always closes the
 * connection so the next run reconnects. IBException failures from a move are also queued as log
 * data when that is enabled.
 */
package ib.emma.worker;

import ib.emma.db.DBHandler;
import ib.emma.db.JSCDBHandler;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.emma.main.EMMA;
import ib.emma.main.NetworkInfo;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JobTimerTask extends TimerTask {
	final static Logger logger = LoggerFactory.getLogger(JobTimerTask.class);

	protected IBConfiguration emmaConf = null;

	//DB Handler
	private JSCDBHandler dbHandler = null;
	/**
	 * Set by connectDB and reset to false both on a failed connect and after every run.
	 */
	private boolean isConnectedDB = false;

	/** 서비스 장애시 검증주기 */
	protected int cfRetryInterval = 0;
	/**
	 * Selects the handler in readDBMSCF and is copied into each DB exception record.
	 */
	private int cfDbIndex= 0;

	private boolean useSmsMt = false;
	private boolean useUrlMt = false;
	private boolean useMmsMt = false;

	//----------------------------------------------------------------
	private LogDataQueHandler logDataQueHandler = null;
	private boolean cfUseLogData = false;
	private boolean cfUseLogDataFault;
	private String cfAuthId;
	//----------------------------------------------------------------

	public JobTimerTask(int dbIndex) {
		super();
		this.cfDbIndex = dbIndex;
	}

	public void setAuUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public void setAuUseUrlMt(boolean useUrlMt) {
		this.useUrlMt = useUrlMt;
	}

	public void setAuUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public void init() throws IBException {

		emmaConf = IBConfiguration.getInstance("emma.cf");

		readEMMACF();
		readDBMSCF();

		// The handler exists only when logdata.use is "1"; enqueDBExceptionLog checks the same
		// flag first.
		if (cfUseLogData) {
			this.logDataQueHandler = new LogDataQueHandler();
		}

		logger.info("job timertask is initiated.");
	}

	/**
	 * 
	 * <pre>
	 * EMMA.cf 설정값을 읽어들인다.
	 * </pre>
	 * 
	 * @throws IBException
	 */
	private void readEMMACF() throws IBException {
		try {
			this.cfAuthId = StringUtil.nvl(emmaConf.get("auth.id"));
			// The default 10 seconds becomes a 10000 ms sleep between connection attempts.
			this.cfRetryInterval = emmaConf.getInt("retry.interval", 10) * 1000;

			//----------------------------------------------------------------
			this.cfUseLogData = emmaConf.get("logdata.use", "0").equals("1");
			this.cfUseLogDataFault = emmaConf.get("logdata.use.fault", "1").equals("1");
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <pre>
	 * DB 인덱스에 해당하는 DB 핸들러를 구한다.
	 * </pre>
	 * 
	 * @throws IBException
	 */
	private void readDBMSCF() throws IBException {
		// Only looks up the handler; the connection is opened later by connectDB inside run.
		dbHandler = JSCDBHandler.getDBHander(this.cfDbIndex);
	}

	/**
	 * <pre>
	 * Database 연결을 Close 한다.
	 * </pre>
	 */
	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}
		logger.info("job timertask shutdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			// A false result without an exception also returns false, and run's loop then sleeps
			// and tries again.
			isConnectedDB = dbHandler.connect();

			if (!isConnectedDB) {
				return false;
			} else {
				logger.info("DB connection established successfully.");
				return true;
			}
		} catch (DBException e) {
			// The handler is closed on failure, so the next attempt starts from a closed state.
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("IBException occurred when connecting database.", e);
			if (dbHandler != null) {
				dbHandler.close();
			}
			isConnectedDB = false;
			return false;
		}
	}

	@Override
	public void run() {
		// scheduledExecutionTime is when the Timer meant to start this run. With a start time of
		// 04:00 and a process that began at 09:00, the first run is 5 hours late and is skipped,
		// so the first real move happens the next day.
		long interval = System.currentTimeMillis() - scheduledExecutionTime();
		if (interval >= 1000 * 60 * 30) {
			logger.debug("Too late, skip this execution, {}", interval);
			return;
		}

		// This loop blocks the Timer's thread until it connects or shutdown is flagged.
		while (true) {
			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			} else if (isConnectedDB || connectDB()) break;

			ThreadUtil.sleep(this.cfRetryInterval);
		}

		// Placed after connecting because it asks dbHandler for the database version and product.
		getSystemInfo();

		try {
			// SMS and URL messages share one move call, so either flag triggers it.
			if (useSmsMt || useUrlMt) {
				try {
					dbHandler.moveSmtToLogPast();
					logger.info("Moving of Past SMSMT has been performed successfully.");
				} catch (DBException e) {
					logger.error("DBException occurred when moving past SMSMT.", e.getRootCause());
				} catch (IBException e) {
					this.enqueDBExceptionLog(dbHandler, "moveSmtToLogPast", e);
					logger.error("IBException occurred when moving past SMSMT.", e.getRootCause());
				} catch (Exception e) {
					logger.error("Exception occurred when moving past SMSMT.", e);
				}
			}

			if (useMmsMt) {
				try {
					dbHandler.moveMmtToLogPast();
					logger.info("Moving of Past MMSMT has been performed successfully.");
				} catch (DBException e) {
					logger.error("DBException occurred when moving past MMSMT.", e.getRootCause());
				} catch (IBException e) {
					this.enqueDBExceptionLog(dbHandler, "moveMmtToLogPast", e);
					logger.error("IBException occurred when moving past MMSMT.", e.getRootCause());
				} catch (Exception e) {
					logger.error("Exception occurred when moving past MMSMT.", e);
				}
			}
		} catch (Exception e) {
			logger.error("Master Exception occurred when procesing job timertask.", e);
		} finally {
			// Closing here and clearing the flag means every scheduled run reconnects from
			// scratch, even after a successful one.
			dbHandler.close();
			isConnectedDB = false;
		}
	}

	/**
	 * <pre>
	 * DB 액션시 발생한 예외로그를 로그데이터 큐에 전송한다.
	 * </pre>
	 * 
	 * @param dbHandler
	 * @param methodName
	 * @param e
	 */
	protected void enqueDBExceptionLog(DBHandler dbHandler, String methodName, Throwable e) {
		// Both log-data flags are required, and a null handler sends nothing.
		if (this.cfUseLogDataFault && this.cfUseLogData && dbHandler != null) {
			String exceptionStack = ExceptionUtils.getStackTrace(e);
			// Uses the simple name of the class one level above the handler's runtime class.
			String dbHandlerName = dbHandler.getClass().getSuperclass().getSimpleName();
			String dbVersion = dbHandler.getDbVersion();

			this.logDataQueHandler.enqueLogData(LogDataQueHandler.createDbExceptionLogData(this.cfAuthId,
					System.currentTimeMillis(), dbVersion, this.cfDbIndex, dbHandlerName, methodName, exceptionStack));
		}
	}

	/**
	 * <pre>
	 * 시스템 정보를 추출하여 로그파일에 기록한다.
	 * </pre>
	 */
	private void getSystemInfo() {
		try {
			//호스트 IP주소
			InetAddress addr = InetAddress.getLocalHost();
			String auth_ip_addr = addr.getHostAddress();

			//네트워크 카드 물리주소(MAC주소)
			String auth_mac_addr = NetworkInfo.getMacAddress();

			//JVM버전(Java Virtual Machine Information)
			java.util.Properties properties = System.getProperties();
			String jreInfo = properties.getProperty("java.version");

			//운영체제 정보(Operating System Information)
			String osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");

			//이엠엠에이 설치경로
			File f = new File(".");
			String emmaInstallPath = f.getAbsolutePath();

			//이엠엠에이 Configuration 정보
			IBConfiguration emmaConf = IBConfiguration.getInstance("emma.cf");
			// Every emma.cf entry is logged in key=value form, the format of the entries'
			// toString.
			Properties emmaProperties = emmaConf.getProperties();
			for (Map.Entry<Object, Object> entry : emmaProperties.entrySet()) {
				logger.info("[emma.cf] [" + entry.toString() + "]");
			}

			//이엠엠에이 DBMS Configuration 정보
			IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
			@SuppressWarnings("unused")
			int cfUseDbCount = dbConf.getInt("db.count", 1);

			StringBuffer sb = new StringBuffer();

			String dbVersion = this.dbHandler.getDbVersion();
			String dbProduct = this.dbHandler.getDbProduecInfo();

			logger.info("auth_ip_addr : " + auth_ip_addr);
			logger.info("auth_mac_addr : " + auth_mac_addr);
			logger.info("jreInfo : " + jreInfo);
			logger.info("osInfo : " + osInfo);
			logger.info("agentInstallPath : " + emmaInstallPath);
			logger.info("dbProduct : " + dbProduct);
			logger.info("dbVersion : " + dbVersion);

		}
		catch (Exception e) {
			logger.error("Fail get systemInfo : ", e);
		}
	}

}
