/*
 * Moves SMS and MMS MO messages, held as byte buffers, from in-memory queues into a database
 * through MODBHandler. init reads the configuration, builds the handler and gets the queues and
 * optional session monitors, and it must run before the thread starts. run waits for the global
 * work flag, connects, initializes once, and then calls fromQueToDB over and over, sleeping when a
 * pass moves nothing. A message taken from a queue stays in readSMOBuf or readMMOBuf until it is
 * inserted. If the insert fails, or shutdown finds it still held, it is put back at the queue
 * tail.
 */
package ib.emma.worker;

import ib.emma.db.MODBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread whose loop in run drains the MO queues into the database until EMMA.isShutdown is
 * set or the thread is interrupted.
 */
public class MODistributor extends IBDBThread{
	final static Logger logger = LoggerFactory.getLogger(MODistributor.class);

	//cfs
	private boolean auUseSmsMo;
	/**
	 * The au flags come from the setters and the cf flags from the configuration, and a message
	 * kind is processed only when both of its flags are true.
	 */
	private boolean auUseMmsMo;

	private boolean cfUseSmsMo;
	private boolean cfUseMmsMo;

	/**
	 * Upper bound on messages read from each queue in one fromQueToDB pass; the default is 1.
	 */
	private int cfSmsMoCount;
	private int cfMmsMoCount;
	
	private IBQue m_queSMSMO = null;
	private IBQue m_queMMSMO = null;
	
	private String cfMmsMoFilePath = null;
	/**
	 * Passed through unchanged to MODBHandler.getDBHander together with cfMmsMoFilePath.
	 */
	private String cfMmsMoFilePathUsingLogPath = null;

	private MODBHandler dbHandler = null;
	private SessionManager smoSessManager = null;
	private SessionManager mmoSessManager = null;
	
	/**
	 * Holds the message taken from the queue but not yet inserted, so that reEnqueToSmsMoQue can
	 * return it to the queue.
	 */
	private byte[] readSMOBuf = null;
	private byte[] readMMOBuf = null;

	/**
	 * Wall-clock milliseconds of the last validation query, first set in init.
	 */
	private long lastVaildateQueryTime;
	protected String cfValidationQueryCheck = "N";
	/**
	 * In seconds; validationQuery multiplies it by 1000.
	 */
	protected int cfValidationQueryInterval = 60;

	public MODistributor() {
		super();
	}

	public MODistributor(ThreadGroup tg, String name){
		super(tg, name);
	}

	public void setAuUseSmsMo(boolean auUseSmsMo) {
		this.auUseSmsMo = auUseSmsMo;
	}

	public void setAuUseMmsMo(boolean auUseMmsMo) {
		this.auUseMmsMo = auUseMmsMo;
	}

	@Override
	public void init() throws IBException {
		super.init();

		// The configuration must be read first because readDBMSCF hands cfMmsMoFilePath to the DB
		// handler.
		readEMMACF();

		readDBMSCF();
		
		//validationQuery
		lastVaildateQueryTime = System.currentTimeMillis();
		
		logger.debug("auUseSmsMo: {}", auUseSmsMo);	// class config
		logger.debug("cfUseSmsMo: {}", cfUseSmsMo);	// framework config
		logger.debug("auUseMmsMo: {}", auUseMmsMo);	// class config
		logger.debug("cfUseMmsMo: {}", cfUseMmsMo);	// framework config
		logger.debug("cfDbIndex : {}", cfDbIndex);
		
		// MO Queue 생성하고, 쓰레드에서 MO Queue polling

		if (auUseSmsMo && cfUseSmsMo) {
			// The queue instance is chosen by cfDbIndex, so it follows the configured database
			// index.
			m_queSMSMO = EmmaQueFactory.getSmsMoQueInstance(cfDbIndex);

			// SessionInfo
			if (cfUseSessMonitor) {
				smoSessManager = new SessionManager(cfSessMonitorInterval);
				smoSessManager.setEmmaId(cfEmmaId);
				// Service type "0" marks the SMS session record; the MMS record below uses "1".
				smoSessManager.setServiceType("0");
				smoSessManager.setPrcName("modistributor");
				smoSessManager.setPrcPid(threadName);
				smoSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
				smoSessManager.setConnGwInfo("");
				smoSessManager.insert();
			}
		}

		if (auUseMmsMo && cfUseMmsMo) {
			m_queMMSMO = EmmaQueFactory.getMmsMoQueInstance(cfDbIndex);
			// SessionInfo
			if (cfUseSessMonitor) {
				mmoSessManager = new SessionManager(cfSessMonitorInterval);
				mmoSessManager.setEmmaId(cfEmmaId);
				mmoSessManager.setServiceType("1");
				mmoSessManager.setPrcName("modistributor");
				mmoSessManager.setPrcPid(threadName);
				mmoSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
				mmoSessManager.setConnGwInfo("");
				mmoSessManager.insert();
			}
		}
	}

	private void readEMMACF() throws IBException{
		
		try {
			String temp = StringUtil.nvl(emmaConf.get("que.use.smsmo", "1"));	// 기본은 사용한다=1
			cfUseSmsMo = ConvertUtil.toBoolean(temp);
			
			temp = StringUtil.nvl(emmaConf.get("que.use.mmsmo", "1"));// 기본은 사용한다=1
			cfUseMmsMo = ConvertUtil.toBoolean(temp);
			
			cfSmsMoCount = emmaConf.getInt("que.cnt.smsmo", 1);		// 기본은 1 건
			cfMmsMoCount = emmaConf.getInt("que.cnt.mmsmo", 1);		// 기본은 1 건
			
			cfMmsMoFilePath = emmaConf.get("file.path.mmsmo", "./attach_file/mmsmo/").trim();
			
			/*
			 * 1. Validation Query를 사용할지의 유,무인 cfValidationQueryCheck 상태값 읽기
			 * 2. 기준시간 cfValidationQueryInterval을 지정하여 읽기
			 */
			temp = StringUtil.nvl(dbConf.get("db.validationquerycheck", "0")); // Default:0 사용 안함. {1:사용함}
			// Only the exact value "1" enables validation queries; any other value gives "N".
			this.cfValidationQueryCheck = (temp.equals("1") ? "Y" : "N");
			
			temp = StringUtil.nvl(dbConf.get("db.validationqueryinterval", "60"));	// 기본 60초 마다			
			// A non-numeric interval throws NumberFormatException, which the catch below wraps in
			// a SysException.
			this.cfValidationQueryInterval = Integer.parseInt(temp);
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException{

		// Runs after readEMMACF, so the attachment path passed here is already trimmed.
		dbHandler = MODBHandler.getDBHander(cfDbIndex, cfMmsMoFilePath, cfMmsMoFilePathUsingLogPath);
	}
	
	/**
	 * Returns the directory part of the path: "./attach_file/mmsmo/a.dat" gives
	 * "./attach_file/mmsmo/", and a path with no '/' gives "" because lastIndexOf returns -1 and
	 * adding 1 makes it 0.
	 */
	private String getLogPath(String inputPath){
		// directory part of the path, including the trailing '/'
		return inputPath.substring(0, inputPath.lastIndexOf("/")+1);
	}
	
	public void shutdown(){
		// The connection is closed first, and then any message still held in a buffer goes back to
		// its queue so it can be picked up later.
		if(dbHandler != null) dbHandler.close();

		// enque buf to que
		reEnqueToSmsMoQue();
		reEnqueToMmsMoQue();
		logger.info("showdown is ok.");
	}
	
	/**
	 * Makes up to three attempts. After a SysException it waits 10 ms before the next attempt. Any
	 * other exception is logged and the next attempt follows at once. If attempts 1, 2 and 3 all
	 * fail, an error is logged and the buffer is cleared anyway. It is synchronized on this
	 * instance so that calls from shutdown and from the insert-failure path run one at a time.
	 */
	private synchronized void reEnqueToSmsMoQue(){
		if(readSMOBuf != null){
			logger.info("readSMOBuf is left, enque to smsmo queue.");
			int retry = 0;
			do{
				retry++;
				try{
					m_queSMSMO.putToTail(readSMOBuf, readSMOBuf.length);
					break;
				}catch(SysException e1){
					enqueQueExceptionLog(m_queSMSMO, "putToTail", e1);
					if(retry >= 3){
						logger.error("Can't enque message while m_queSMSMO.");
					}else{
						logger.warn("message enque failed.");
						ThreadUtil.sleepWithInterrupt(10L);				
					}
				}catch(Exception e){
					enqueQueExceptionLog(m_queSMSMO, "putToTail", e);
				}
			}while(retry<3);
			
			// Clearing the buffer stops a later shutdown from putting the same message back a
			// second time.
			readSMOBuf=null;
		}

	}
	
	
	
	/**
	 * Same three-attempt put-back as reEnqueToSmsMoQue, applied to the MMS buffer and queue.
	 */
	private synchronized void reEnqueToMmsMoQue(){
		if(readMMOBuf != null){
			logger.info("readMMOBuf is left, enque to mmsmo queue.");
			int retry = 0;
			do{
				retry++;
				try{
					m_queMMSMO.putToTail(readMMOBuf, readMMOBuf.length);
					break;
				}catch(SysException e1){
					enqueQueExceptionLog(m_queMMSMO, "putToTail", e1);
					if(retry >= 3){
						logger.error("Can't enque message while m_queMMSMO.");
					}else{
						logger.warn("message enque failed.");
						ThreadUtil.sleepWithInterrupt(10L);				
					}
				}catch(Exception e){
					enqueQueExceptionLog(m_queMMSMO, "putToTail", e);
				}
			}while(retry<3);
			
			readMMOBuf=null;
		}

	}
	
	public boolean connectDB(){

		try {
			// Try DB Connection
			logger.debug("Trying DB connection...");
			isConnectedDB = dbHandler.connect();
			// Create callable statements
			boolean useSmo = (auUseSmsMo && cfUseSmsMo);
			boolean useMmo = (auUseMmsMo && cfUseMmsMo);
			dbHandler.createCallableStatement(useSmo, useMmo);	
			
			if(isConnectedDB == false){
				return false;
			}
			logger.debug("DB connection established.");

		} catch (DBException e) {
			// Any failure closes the handler and marks the thread disconnected; returning false
			// makes run sleep cfRetryInterval and try again.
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
		return true;
	}

	public boolean initializeDB(){

		try {
			// check DB Privileges
			if(dbHandler.getCheckPrivilege()){
				dbHandler.testDBPrivileges();
				logger.debug("DB privileges ok.");
			}else{
				logger.info("Skip DB privileges.");
			}
			if(auUseSmsMo){
			}
			if(auUseMmsMo){
			}
			logger.info("DB connection established successfully.");
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null)
				dbHandler.close();
			// A failure here keeps isFirstRun true in run, so initialization is tried again after
			// the next reconnect.
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e);
			if (dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}

		return true;
	}

	@Override
	public void run() {
		
		int iCnt=0;

		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		while (!isInterrupted()) {

			refresLasthWorkTime();

			if(EMMA.isShutdown){
				logger.info("shutdown now...");
				break;
			}

			// While doWork is false the thread only sleeps, without connecting or draining the
			// queues.
			if(EMMA.doWork==false){
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			
			// Short-circuit evaluation calls connectDB only when the thread is not already
			// connected.
			if(isConnectedDB==false && connectDB()==false){
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}

			// initializeDB runs only until it first succeeds; after that, later reconnects skip
			// it.
			if(isFirstRun){
				if(initializeDB()==false){
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
				isFirstRun=false;
			}
			
			while(isConnectedDB){

				refresLasthWorkTime();

				if(EMMA.isShutdown){
					logger.info("shutdown now...");
					// This only leaves the inner loop; the outer loop checks EMMA.isShutdown again
					// and then exits.
					break;
				}

				if(dbHandler.isConnected() == false){
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				iCnt = fromQueToDB();

				// A count of zero or less counts as idle. An idle pass may run the validation
				// query. It closes the connection when the handler is neither shared nor
				// keep-alive, which ends this inner loop and forces a reconnect on the next outer
				// pass.
				if(iCnt <= 0){
					logger.debug("no data, sleep during polling interval.");
					if (this.cfValidationQueryCheck.equals("Y")) {
						validationQuery();
					}
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						dbHandler.close();
						isConnectedDB = false;
					}
					ThreadUtil.sleep(cfQuePollingInterval);
					//main에 있는 doWork 값이 stop이면 일단 while문을 빠져나간다.
					if (!EMMA.doWork) 
						break;
				}
			}	// while (isConnectedDB) 끝
			
		}	// while (!isInterrupted()) 끝

	}

	/**
	 * Drains up to cfSmsMoCount SMS messages and then up to cfMmsMoCount MMS messages, and returns
	 * the combined count used by run to decide whether to sleep.
	 */
	private int fromQueToDB(){

		int smoCnt = 0;
		int mmoCnt = 0;
		// Read from SMSMO Que and insert to CMDataB
		if (auUseSmsMo && cfUseSmsMo) {
			
			// read from SMSMOqueue to buf
			for(int i=0; i<cfSmsMoCount; i++){

				try {
					readSMOBuf = m_queSMSMO.getFromHead(0);
				} catch (SysException e) {
					enqueQueExceptionLog(m_queSMSMO, "getFromHead", e);
					// A failed dequeue counts as an empty read, so the batch stops at the null
					// check below.
					readSMOBuf = null;
					
					logger
							.error(
									"SysException occurred when deque from queue.",
									e.getRootCause());
				}

				// insert to DB
				if (readSMOBuf != null) {
					
					try {
						dbHandler.insertSmsMo(readSMOBuf);
						smoCnt++;
						logger.debug("SMS MO INSERT: {}", smoCnt);
						if(cfUseSessMonitor) smoSessManager.addCnt(1);

					} catch (DBException e) {
						// reque bytebuf;
						enqueDBExceptionLog(dbHandler, "insertSmsMo", e);
						if(!EMMA.isShutdown){
							logger.error(
									"DBException occurred when inserting SMSMO to database from queue.",
									e.getRootCause());
						}
						// A DBException is treated as a lost connection: the message is put back,
						// and the handler is closed so run's inner loop ends and reconnects. Other
						// exceptions put the message back but keep the connection.
						reEnqueToSmsMoQue();
						// close dbHandler
						if (dbHandler != null)
							dbHandler.close();
						isConnectedDB = false;
					} catch (SysException e) {
						// reque bytebuf;
						enqueDBExceptionLog(dbHandler, "insertSmsMo", e);
						if(!EMMA.isShutdown){
							logger.error(
									"SysException occurred when inserting SMSMO to database from queue.",
									e.getRootCause());
						}
						reEnqueToSmsMoQue();
					} catch (Exception e) {
						// reque bytebuf;
						enqueDBExceptionLog(dbHandler, "insertSmsMo", e);
						if(!EMMA.isShutdown){
							logger
									.error(
											"Exception occurred when inserting SMSMO to database from queue.",
											e);
						}
						reEnqueToSmsMoQue();
					} finally{
						// Also clears the buffer after a successful insert, so shutdown never puts
						// an inserted message back.
						readSMOBuf = null;
					}

					if(cfUseSessMonitor){
						smoSessManager.setQueSize(m_queSMSMO.getSizeByAsync());
						smoSessManager.update();
					}

				}else{
					// The SMS count is reset on an empty read. With cfSmsMoCount 5, if two inserts
					// succeed and the third read is empty, smoCnt becomes 0 and those two are not
					// counted in the result.
					smoCnt = 0;	// 중요!!!!!!!!
					
					if(cfUseSessMonitor){
						smoSessManager.setQueSize(m_queSMSMO.getSizeByAsync());
						smoSessManager.update();
					}
					break;
				}

			}
		}

		// Read from MMSMO Que and insert to CMDataB
		if (auUseMmsMo && cfUseMmsMo) {
			
			// read from MMSMOqueue to buf
			for(int i=0; i<cfMmsMoCount; i++){

				try {
					readMMOBuf = m_queMMSMO.getFromHead(0);
				} catch (SysException e) {
					readMMOBuf = null;
					
					logger
							.error(
									"SysException occurred when deque from queue.",
									e.getRootCause());
				}

				// insert to DB
				if (readMMOBuf != null) {
					try {
						dbHandler.insertMmsMo(readMMOBuf);
						mmoCnt++;

						logger.debug("MMSMO INSERT: {}", mmoCnt);
						if(cfUseSessMonitor) mmoSessManager.addCnt(1);

					} catch (DBException e) {
						// reque bytebuf;
						if(!EMMA.isShutdown){
							logger.error(
									"DBException occurred when inserting MMSMO to database from queue.",
									e.getRootCause());
						}
						reEnqueToMmsMoQue();
						// close dbHandler
						if (dbHandler != null)
							dbHandler.close();
						isConnectedDB = false;
					}
					
					catch(IOException e){
						if(!EMMA.isShutdown){
							logger.error(
									"IOException occurred when inserting MMSMO Attach_File to FileSystem from queue.",
									e);
						}
						reEnqueToMmsMoQue();
					}
					
					catch (SysException e) {
						// reque bytebuf;
						if(!EMMA.isShutdown){
							logger.error(
									"SysException occurred when inserting MMSMO to database from queue.",
									e.getRootCause());
						}
						reEnqueToMmsMoQue();
					} catch (Exception e) {
						// reque bytebuf;
						if(!EMMA.isShutdown){
							logger
									.error(
											"Exception occurred when inserting MMSMO to database from queue.",
											e);
						}
						reEnqueToMmsMoQue();
					} finally{
						readMMOBuf = null;
					}

					if(cfUseSessMonitor){
						mmoSessManager.setQueSize(m_queMMSMO.getSizeByAsync());
						mmoSessManager.update();
					}

				}else{
					logger.debug("m_queMMSMO buf is null");
					// As with SMS, an empty read resets the MMS count to zero before the batch
					// ends.
					mmoCnt = 0;
					
					if(cfUseSessMonitor){
						mmoSessManager.setQueSize(m_queMMSMO.getSizeByAsync());
						mmoSessManager.update();
					}
					break;
				}

			}
		}

		return smoCnt + mmoCnt;
	}
	
	/*
	 * 정해진 delay time이 지날때마다, validationquery 수행
	 *  
	 */
	private void validationQuery() {
		
		try {
			// With the default of 60 seconds the query runs only when more than 60000 ms have
			// passed. The timestamp moves forward only after a successful query, so a SysException
			// makes the next idle pass try again.
			if ( (System.currentTimeMillis() - lastVaildateQueryTime) > (cfValidationQueryInterval*1000) ) {
				
				this.dbHandler.validationQuery();
				
				lastVaildateQueryTime = System.currentTimeMillis();
			}
		} catch (SysException e) {
			logger.debug(e.getMessage());
		}
		
	}

	
	/**
	 * The setters are not called here, so both au flags keep their default of false and neither
	 * queue is polled.
	 */
	public static void main(String[] args){
		try {

			MODistributor distributor = new MODistributor();

			distributor.init();

			distributor.start();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
