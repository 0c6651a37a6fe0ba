/*
 * Reads pending MMS send rows from the database and runs each through transform, spam, duplicate,
 * working-hour and TPS checks. It builds MMS request PDUs from the rows and puts them on a send
 * queue, or puts report PDUs on a per-database report queue when a row fails. processMmt splits
 * the selected rows by broadcast flag. Plain rows go to processMmtTran, which batches status
 * updates and flushes every 100 records; each broadcast row goes to processMmtClient, which keeps
 * selecting its recipient rows and sends one shared PDU per pass. Queues are filled only after the
 * batched status update is committed on the shared connection. Subclasses supply the
 * database-specific SQL.
 */
package ib.emma.db;

import ib.emma.block.BlockFacade;
import ib.emma.block.DupMsgChecker;
import ib.emma.block.DupMsgCheckerFactory;
import ib.emma.block.LmsMmsChecker;
import ib.emma.block.TpsController;
import ib.emma.block.TpsControllerFactory;
import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBMMTCallback;
import ib.emma.callback.IBMTTCallback;
import ib.emma.controller.EmmaController;
import ib.emma.db.db2.DB2MMTDBHandler;
import ib.emma.db.mariadb.MariaDBMMTDBHandler;
import ib.emma.db.mssql.MSSQLMMTDBHandler;
import ib.emma.db.mysql.MySQLMMTDBHandler;
import ib.emma.db.oracle.OracleMMTDBHandler;
import ib.emma.db.postgresql.PostgreSQLMMTDBHandler;
import ib.emma.db.sybase.SYBASEMMTDBHandler;
import ib.emma.db.tibero.TiberoMMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.emma.worker.helper.MTFailProcessor;
import ib.frame.collection.IBQue;
import ib.frame.collection.IBRefObject;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.AttachFileKey;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduRecipientInfo;
import ib.pdu.emma.PduConst;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the database-independent send flow. Subclasses implement the abstract select, update and
 * statement methods for one database type, and every method here runs on the inherited connection
 * conn with auto-commit turned off.
 */
public abstract class MMTDBHandler extends MTDBHandler {

    /////////////////////////////////////////////////////////////////////////////////
    //----------------------------------
    // config
    //----------------------------------
	
	// callback variable
	protected IBCallbackManager callbackManager	= null;
	/**
	 * Both callbacks come from the singleton callback manager in init. mttCallback rewrites
	 * recipient, callback and content before the checks, and mmtCallback is told about each record
	 * after it is handled.
	 */
	protected IBMMTCallback 	mmtCallback		= null;
	protected IBMTTCallback		mttCallback		= null;
	
	/**
	 * Set up together in init and shared by every record. blockFacade does the spam check,
	 * dupChecker the recent-message check, tpsController the rate control, and refObj carries the
	 * values being transformed.
	 */
	protected BlockFacade		blockFacade		= null;
	protected DupMsgChecker		dupChecker		= null;
	protected TpsController 	tpsController	= null;
	/**
	 * refObj is reused for every record and every recipient, so after a loop it holds the values
	 * of the last record processed. The enqueue methods later read its callback.
	 */
	protected IBRefObject		refObj			= null;
	
	protected String attachFilePath;
	
	
	
	/////////////////////////////////////////////////////////////////////////////////
    //----------------------------------
    // process
    //----------------------------------
    
	// 성능 측정 변수 : for debugging
	private long selectTime;
	/**
	 * selectTime is the duration in ms of the latest selectMmtTran call, and selectCnt is the
	 * number of non-broadcast rows it returned. Both appear only in the batch-update log lines.
	 */
	private long selectCnt;
	
	
	/****************************************************************************
	 * Constructor
	 ****************************************************************************/
	public MMTDBHandler() {
		super();
		
		// Counters start at zero. The index constructor below leaves them at the Java default,
		// which is also zero.
		selectTime = 0L;
		selectCnt  = 0;
	}
	
	
	/**
	* constructor: 다중 DB를 위해서 index를 이용한다.
	*/
	public MMTDBHandler(int dbIndex) {
		// The index tells the superclass which dbN entries of db.cf this handler uses.
		super(dbIndex);
	}
	
	/* private/protected - end */
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create factory-method: db.cf의 type에 해당하는 DBHandler instance를 생성하여 반환한다.
	 * 
	 * @param	_dbIndex db index
	 * @param	sessManager session manager
	 * @param	cfMmsMtFilePath MMS MT file path
	 * @return	MMTDBHandler instance
	 * @throws	IBException
	 */
	public static MMTDBHandler getDBHander(int _dbIndex, SessionManager sessManager, String cfMmsMtFilePath) 
		throws IBException {

		// Every branch builds the subclass, gives it the MMS MT file path and then calls
		// init(sessManager), so the returned handler is ready to process.
		MMTDBHandler dbHandler = null;
		
		// Assigns the dbConf field this static method shares with the rest of the class.
		dbConf = IBConfiguration.getInstance("db.cf");

		// Reads key "db<index>.type". For example, index 0 with db0.type=8 builds a MariaDB
		// handler, and a missing key yields 1, which is Oracle.
		int dbType = dbConf.getInt("db" + _dbIndex + ".type"
				, 1);
		
		switch(dbType) {
	        case 1: // Oracle
	        	dbHandler = new OracleMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 2: // MSSQL
	        	dbHandler = new MSSQLMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 3: // MySQL
	        	dbHandler = new MySQLMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 5: // PostgreSQL
	        	dbHandler = new PostgreSQLMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 6: // DB2
	        	dbHandler = new DB2MMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 7: // Tibero
	        	dbHandler = new TiberoMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 8: // MariaDB
	        	dbHandler = new MariaDBMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	        case 9: // Sybase
	        	dbHandler = new SYBASEMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
	            
	        // Any value without a case, including 4, falls back to MySQL.
	        default: // default - MySQL
	        	dbHandler = new MySQLMMTDBHandler(_dbIndex);
	        	dbHandler.setMtFilePath(cfMmsMtFilePath);
	        	dbHandler.init(sessManager);
	            break;
		}

		return dbHandler;
	}
	
	
	/**
	 * super의 기능 수행 후 자신의 기능을 수행한다.
	 */
	public void init() throws IBException {
		
		// Runs the superclass setup first, then wires the MMS-specific collaborators in the same
		// order as init(SessionManager) below.
		super.init();
		
		readEMMACF();
		readDBMSCF();
		
		callbackManager = IBCallbackManager.getInstance();
		mmtCallback 	= callbackManager.getMmtCallbackInstance();
		mttCallback 	= callbackManager.getMttCallbackInstance();
		refObj			= new IBRefObject();
		blockFacade 	= new BlockFacade();
		// Both factories return their MMS instances, so duplicate and TPS state are those the
		// factories keep for MMS, not state created per handler.
		dupChecker		= DupMsgCheckerFactory.getMmsInstance();
		tpsController	= TpsControllerFactory.getMmsInstance(); 
		
		// Fills limittedChangeWords. processMmtClient rejects any change word found in it with
		// code E922.
		setLimittedChangeWord();	// Set reserved words that cannot be used in changeword1/2/...
	}
	
	
	/**
	 * super의 기능 수행 후 자신의 기능을 수행한다.
	 */
	public void init(SessionManager _sessManager) throws IBException {
		
		// Same wiring as init(), but the superclass also receives the session manager used for
		// queue-size and count updates. This is the version getDBHander calls.
		super.init(_sessManager);
		
		readEMMACF();
		readDBMSCF();
		
		callbackManager = IBCallbackManager.getInstance();
		mmtCallback 	= callbackManager.getMmtCallbackInstance();
		mttCallback 	= callbackManager.getMttCallbackInstance();
		refObj			= new IBRefObject();
		blockFacade 	= new BlockFacade();
		dupChecker		= DupMsgCheckerFactory.getMmsInstance();
		tpsController	= TpsControllerFactory.getMmsInstance();
		
		setLimittedChangeWord();	// Set reserved words that cannot be used in changeword1/2/...
	}
	
	/**
	 * read EMMA.CF
	 */
	private void readEMMACF() throws IBException {
	}
	
	/**
	 * read DB related properties from db.cf
	 */
	private void readDBMSCF() throws IBException {
	}
	
	/* private - end */
	////////////////////////////////////////////////////////////////////////////////////
	
	/* abstract - start: db별로 다르기 때문에 상속받은 class에서 구현해야 한다 */
	////////////////////////////////////////////////////////////////////////////////////
	
	public abstract boolean createMmtTable() throws IBException;
	/**
	 * Returns the batch of rows to send. processMmt splits it by getBroadcastYn, so each returned
	 * row must have that flag set, or the split fails on it.
	 */
	public abstract List<EmMmtTran> selectMmtTran(
			boolean useMmsMt, String priority, String emmaId) throws IBException;
	
	/* broadcast CLIENT 전송에 사용 */
	public abstract CallableStatement  getStatementMmtClientSelect() throws SQLException;
	/**
	 * Called repeatedly inside processMmtClient's loop, which ends only on an empty result or on
	 * shutdown. Rows already handled in one call therefore must not be returned again by the next.
	 */
	public abstract List<EmMmtClient>  selectMmtClient(CallableStatement cstmtSelect, EmMmtTran emMmtTran) throws SQLException, DBException;
	/* broadcast CLIENT 전송에 사용 - end */
	
	public abstract boolean updateMmt(
			String tableType, String mtPr, int mtSeq, String sendStatus,
			String mtReportCodeIb, String mmsKey) throws SQLException;
	/**
	 * Returns the statement that updateMmtBatch fills. The callers run executeBatch and clearBatch
	 * on it themselves and commit on conn.
	 */
	public abstract CallableStatement	getStatementMmtUpdate() throws SQLException;
	/**
	 * Callers pass tableType "M" with mtSeq 0 for a master row and "D" with the recipient sequence
	 * for a client row. sendStatus is "1" while a broadcast is in progress and "2" when a row is
	 * done; an empty mtReportCodeIb means success.
	 */
	public abstract boolean updateMmtBatch(CallableStatement cstmt,
			String tableType, String mtPr, int mtSeq, String sendStatus,
			String mtReportCodeIb, String mmsKey) throws SQLException;

	/**
	 * processMmt-related callers always pass null for bridgeKey and clientCode; only the group key
	 * is filled.
	 */
	public abstract ArrayList<AttachFileKey> selectMmtFile(int attachFileGroupKey, String bridgeKey, String clientCode) throws SQLException, IBException;
	
	/**
	 * enqueFail binds eight parameters to this statement: report code, an empty string, rsId,
	 * message key, recipient order 0, carrier, result time and 0.
	 */
	public abstract CallableStatement  getStatementMmtRsltUpdate() throws SQLException;
	
	/**
	 * Same eight parameters as the master result update, except that parameter 5 carries the
	 * client row's sequence number.
	 */
	public abstract CallableStatement  getStatementMmtClientRsltUpdate() throws SQLException;

	/* abstract - end: db별로 다르기 때문에 상속받은 class에서 구현해야 한다 */
    ////////////////////////////////////////////////////////////////////////////////////

    
	/**
     * callback point: select mmt table and enque into send queue
     *
     * @param queue : sendQueue
     * @param useMmsMt
     * @param priority
     * @param emmaId
     * @return number of processed items
     */
	public int processMmt(IBQue queue, boolean useMmsMt, String priority, String emmaId)
		throws IBException {

		// Sum of the counts returned by processMmtTran and processMmtClient for this cycle.
		int enqueCnt = 0;
		
		if (!isConnected())
    		throw new DBException("DB connection is not available.");
		
		// Check working hour
		if(cfRuntimeCheck) {
			// checkRuntime refreshes isWorkingTime. Outside working hours the cycle selects
			// nothing unless cfOvertimeFail is set; in that case rows are still selected and each
			// one then fails with E919 in the per-record runtime check.
			checkRuntime();
			if(!isWorkingTime && !cfOvertimeFail)	return 0;
		}
		
		// Check TPS
		if(tpsController.useTps()) {
			// Only the TPS runtime window is refreshed here. The per-message throttling happens in
			// tpsController.execute inside the record loops.
			tpsController.checkRuntime();
		}
		
		try {
			// SELECT
			conn.setAutoCommit(false);
			
			// SELECT SQL 호출 시간 체크
			long startTime = System.currentTimeMillis();
			// The whole batch is selected inside the transaction opened by setAutoCommit(false)
			// above, and the batch flushes commit it.
			List<EmMmtTran> emMmtTranList = selectMmtTran(useMmsMt, priority, emmaId);
			long endTime = System.currentTimeMillis();
			selectTime = (endTime-startTime);
			// SELECT SQL 호출 시간 체크 - end
			
			// Seperate into broadcast and no broadcast
			List<EmMmtTran> broadcastNList = new ArrayList<EmMmtTran>();
			List<EmMmtTran> broadcastYList = new ArrayList<EmMmtTran>();
			
			for(EmMmtTran emMmtTran : emMmtTranList) {
				// Only the exact value "N" counts as non-broadcast. Any other value, "Y" included,
				// sends the row through processMmtClient, and a null flag throws and rolls back
				// the cycle through the generic catch.
				if(emMmtTran.getBroadcastYn().equals("N"))	{
					
					broadcastNList.add(emMmtTran);
				}
				else	{
					broadcastYList.add(emMmtTran);
				}
			}
			
			// 성능 측정 : for debugging
			selectCnt = broadcastNList.size();
			
			// SELECT: No broadcast
			enqueCnt += processMmtTran(queue, broadcastNList);

			// SELECT: broadcast
			for(EmMmtTran emMmtTran : broadcastYList) {
				// Each broadcast master row is expanded separately, with its own statements and
				// its own loop over client rows.
				enqueCnt += processMmtClient(queue, emMmtTran);
			}

			// Refreshes the session's queue size only when nothing was counted. processMmtTran
			// already updates the session on every call.
			if(enqueCnt < 1) {
				// update session
				if(sessManager != null) {
				    sessManager.setQueSize(queue.getSizeByAsync());
				    sessManager.update();
				}
			}
			
			// Commits whatever the per-record processing left uncommitted. Rows updated through
			// the batch flushes were committed earlier.
			conn.commit();
			
		} catch(IBException e) {
			// Each failure rolls back, ignoring any rollback error, before reporting. IBException
			// is rethrown unchanged.
			try {conn.rollback();} catch(Exception e1) {}
			throw e;
		} catch(SQLException e) {
			try {conn.rollback();} catch(Exception e1) {}
			// sqlStateCodeCheck decides by SQL state whether the error is a database connection
			// problem (DBException) or a system error (SysException).
			if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e);
			throw new SysException(e);
		} catch(Exception e) {
			try {conn.rollback();} catch(Exception e1) {}
			// Anything else, such as a null broadcast flag, is wrapped as IBException.
			throw new IBException(e);
		}

		return enqueCnt;
	}
	
	
	/**
     * process non-broadcast EM_MMT_TRAN records
     *
     * @param queue : sendQueue
     * @param broadcastNList : EmMmtTran list
     * @return number of processed items
     */
    public int processMmtTran(IBQue queue, List<EmMmtTran> broadcastNList) {
    	
    	CallableStatement	cstmtUp = null;
    	IBPduMtMmsReq		pMtMmsReq	= null;
		IBPduRecipientInfo	pRecipientInfo	= null;
		
		int		enqueCnt	= 0;

		String recipientNum			= null;
		String clientMsgKey   		= null;
		String callback				= null;
		String content				= null;
		String serviceType      	= null;
		String sendYn		    	= null;
		String pduCharset			= null;
		int 	ttl 				= 0;
		
		// Turns false as soon as one record enters the loop. The final flush then still runs when
		// the lists are empty because a 100-record flush just emptied them.
		boolean isFirst					= true;
		
		// BATCH UPDATE시 동적 필드 추가를 위함
        List<IBPduMtMmsReq> successList = new ArrayList<IBPduMtMmsReq>();
        List<EmMmtTran> failList = new ArrayList<EmMmtTran>();
        
        try {
            
        	// Keeps the batched status updates in a transaction that only flushBatchDBAndQue
        	// commits.
        	conn.setAutoCommit(false);
        	
        	// Statement
			cstmtUp = getStatementMmtUpdate();

			for(EmMmtTran emMmtTran : broadcastNList) {
			
				// check shutting-down state
				if(EMMA.isShutdown==true) {
					// Stops taking new rows at shutdown. Rows already collected in the lists are
					// still flushed after the loop.
					break;
				}
				
				isFirst	= false;
				
				String resultCode	= null;
				
				//////////////////////////////////////////////////////////////////////////
				//
				// Initialize variables - start
				//
				//////////////////////////////////////////////////////////////////////////
				clientMsgKey = emMmtTran.getMtPr();
				recipientNum = StringUtil.nvl(emMmtTran.getRecipientNum());
				callback	 = StringUtil.nvl(emMmtTran.getCallback());
				// Content is not trimmed, unlike recipient and callback, so leading and trailing
				// spaces in the message survive.
				content 	 = StringUtil.nvlNoTrim(emMmtTran.getContent());
				
				serviceType	 = StringUtil.nvl(emMmtTran.getServiceType());
				sendYn 		 = emMmtTran.getSendYn();
				pduCharset	 = pickEncoding(emMmtTran.getCharset());
				// A TTL of zero or below takes the configured cfTTL. For example, a row TTL of 0
				// with cfTTL 86400 sends 86400.
				ttl			 = emMmtTran.getTtl().shortValue();
				if(ttl<=0) ttl = cfTTL;
				//////////////////////////////////////////////////////////////////////////
				//
				// Initialize variables - end
				//
				//////////////////////////////////////////////////////////////////////////
				try {
					//////////////////////////////////////////////////////////////////////////
					// block processing - start
					//////////////////////////////////////////////////////////////////////////
					
					// do transform
					refObj.setData(recipientNum, callback, content);
					// mt callback transform
					if(callbackManager.getUseMttCallback()) {
						
						// The refObj passed to the transform carries the values read from the row.
						// When doMmtTransform returns false the record fails with E918, and
						// otherwise its output replaces the three values used by every check
						// below.
						refObj.setData(recipientNum, callback, content);
						
						boolean callRet = mttCallback.doMmtTransform(refObj);
						
						if(!callRet) {
							throw new SysException("E918"
									, "mt data transform fail: " + clientMsgKey);
						}
						recipientNum = refObj.getRecipientNum();
						callback 	 = refObj.getCallback();
						content 	 = refObj.getContent();
					}
					// set serviceType
					blockFacade.setServiceType(serviceType);
					
					// SPAM
					blockFacade.checkSpamMmt(recipientNum, callback, content, sendYn);
					
					// Duplicate message
					if(dupChecker.checkDo()) {
						dupChecker.checkDupMsg(recipientNum, content);
					}
					
					// RUNTIME control
					if(cfRuntimeCheck && isWorkingTime==false)
						throw new SysException("E919"
								, "BLOCK RUNTIME CK=" + clientMsgKey);
					
					//////////////////////////////////////////////////////////////////////////
					// block processing - end
					//////////////////////////////////////////////////////////////////////////
					
					// pdu message 생성
					pMtMmsReq = new IBPduMtMmsReq();
					
			        // pdu recipientInfo
			        pRecipientInfo = new IBPduRecipientInfo(pduCharset);
			        // true marks a master-table recipient. The broadcast path passes false
			        // together with the change words.
			        pRecipientInfo.makePacket(emMmtTran, refObj, cfDbEncodingYn, true);
			        pMtMmsReq.addRecipient(pRecipientInfo);
			        // The tag is built from the database index and the row's client sub-id.
			        pMtMmsReq.setEmmaTag(makeEmmaTag(Integer.toString(dbIndex)
			        		, emMmtTran.getClientSubId()));		// TAG
			        
			        // mt originCid
			     	String originCid = emMmtTran.getOriginCid();
			      	// The origin CID comes from the row when it is non-blank, else from the
			      	// configured cfOriginCid when that is non-empty; otherwise none is set.
			      	if(originCid!=null && originCid.trim().length()>0) {
			      		pMtMmsReq.setOrginCid(originCid);
			      	} else if(cfOriginCid!=null && cfOriginCid.length()>0) {
			      		pMtMmsReq.setOrginCid(cfOriginCid);
			      	}
			      	
			      	// pdu message 생성 - cont'd
			        pMtMmsReq.makePacket(emMmtTran, refObj, cfDbEncodingYn, ttl, pduCharset);
			        
			        // Set fileKey and Check File Infomation(LMS/MMS)
			        setAndCheckFileInfo(pMtMmsReq, emMmtTran);
			        
			        // add duplicate cache
			        if(dupChecker.checkDo()) {
						// Runs only after the PDU and its attachment check succeeded, so failed
						// records are not added to the duplicate cache.
						dupChecker.putRecentMsg(recipientNum, content);
					}
					
				} catch(IBException e) {
				    resultCode = e.getCode();
				    logger.error("IBException occurred. {}/[{}]/{} ", new Object[]{clientMsgKey, resultCode, e.getMessage()});
					logger.error("Exception occurred.", e);
				} catch(Exception e) {
				    resultCode = "E999";
				    logger.error("Exception occurred. {}/[{}]/{} ", new Object[]{clientMsgKey, resultCode, e.getMessage()});
				    logger.error("Exception occurred.", e);
				}
				
				if(resultCode != null) {
					// Both outcomes mark the master row done with status "2"; a failure carries
					// its code and a success an empty code. getMsgKeyFromPDU returns null while
					// pMtMmsReq is still null.
					updateMmtBatch(cstmtUp, "M", clientMsgKey, 0, "2", resultCode
							, getMsgKeyFromPDU(pMtMmsReq));
					// callback
					emMmtTran.setMtReportCodeIb(resultCode);
					// The report code stored on the row is what enqueFail later puts in the report
					// PDU.
					failList.add(emMmtTran);
					
				} else {
					// 성공: flush 시 send queue에 추가된다.
					updateMmtBatch(cstmtUp, "M", clientMsgKey, 0, "2", ""
							, getMsgKeyFromPDU(pMtMmsReq));
					// Successful PDUs wait here and reach the send queue only after the batch
					// containing their status update has been committed.
					successList.add(pMtMmsReq);
				}

				//////////////////////////////////////////////////////////////////////////
				// Batch update: 대기중인 리스트가 100건 이상일 경우에만 처리한다.
				//////////////////////////////////////////////////////////////////////////
				if(successList.size()+failList.size() >= 100) {
					// Flushes once successes and failures together reach 100. For example, 60 sent
					// and 40 failed trigger a flush that clears both lists. The TPS execute call
					// below then throttles every record, failed or not.
					enqueCnt += flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
				}
				/////////////////////////////////////////////////////////////////////////////

				// TPS check
				if(tpsController.useTps())	tpsController.execute();

				// add callback point
				try {
					// The after-enqueue callback fires for every record, including failed ones,
					// and its errors are logged without affecting the record.
					if(callbackManager.getUseMmtCallback()) {
						mmtCallback.doAfterEnque(dbIndex
								, clientMsgKey, 0
								, recipientNum, callback, content);
					}
				} catch(Exception e) {
					logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e);
				}
				
			} // for END
			
			// 남아있는 batch 처리 (한 건이라도 처리했으면 flush)
			if(successList.size() > 0 || failList.size() > 0 || !isFirst) {
				// Handles the remainder, such as the last 37 of 237 records.
				enqueCnt += flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
			}
			//////////////////////////////////////////////////////////////////////////

		} catch(SQLException e) {
		    // Errors are logged and rolled back here rather than thrown. The method then still
		    // updates the session and returns the count reached so far.
		    logger.error("Exception occurred.", e);
		    try {conn.rollback();} catch(Exception e1) {}
		} catch(Exception e) {
		    logger.error("Exception occurred.", e);
		    try {conn.rollback();} catch(Exception e1) {}
		} finally {
		    // If the statement was never created, the resulting exception is ignored.
		    try {cstmtUp.close();} catch(Exception e) {}
		}

		if(sessManager != null) {
			// Adds 1 to the session count per call, not per record.
			sessManager.addCnt(1);
		    sessManager.setQueSize(queue.getSizeByAsync());
		    sessManager.update();
		}
		
		return enqueCnt;
    }

    
    /**
     * 첨부파일 키를 PDU에 설정하고 LMS/MMS 첨부파일 정합성을 체크한다.
     * 
     * @param pMtMmsReq
     * @param emMmtTran
     * @throws SQLException 
     * @throws IBException 
     */
    private void setAndCheckFileInfo(IBPduMtMmsReq pMtMmsReq, EmMmtTran emMmtTran) throws SQLException, IBException {
    	
    	// get fileGroupKey
		int iFileKey = emMmtTran.getAttachFileGroupKey();
		// get serviceType
		String serviceType = StringUtil.nvl(emMmtTran.getServiceType());
		// get Bridge Key
		String bridgeKey = null;
		
		// Both stay null, so selectMmtFile receives only the group key.
		String clientCode = null;
		
		// Stays null when the row has no attachment group (key 0). The checker below then receives
		// null.
		ArrayList<AttachFileKey> attachFileKeyList = null;

		// multi attach: get attachFileKeyList
		if(iFileKey != 0) {
			
			// Each attachment key is added to the PDU with its carrier, in the order selectMmtFile
			// returns them.
			attachFileKeyList = selectMmtFile(iFileKey, bridgeKey, clientCode);
			for(int i=0; i<attachFileKeyList.size(); i++) {
				AttachFileKey afk = attachFileKeyList.get(i);
				pMtMmsReq.addAttachFileKey(afk.getCarrier()	, afk.getAttachFileKey());
			} // for
			
		} // if
		
		// LMS MMS 첨부파일 정합성 체크
		LmsMmsChecker lmsMmsChecker = new LmsMmsChecker();
		// Checks that the service type agrees with the attachment key and list. Any exception it
		// raises propagates to the caller, where it becomes the record's result code.
		lmsMmsChecker.checkLMSMMS(serviceType, iFileKey, attachFileKeyList);
	}
    
    
    /**
     * @param queue
     * @param cstmtUp
     * @param enqueCnt
     * @param successList
     * @param failList
     * @return
     */
    private int flushBatchDBAndQue(IBQue queue, CallableStatement cstmtUp, int enqueCnt,
    		List<IBPduMtMmsReq> successList, List<EmMmtTran> failList)
    		throws SQLException, SysException, PduException {
        // Returns the enqueCnt passed in plus the items this flush put on the send and report
        // queues.
        int enqueSuccCnt = 0;
        int enqueFailCnt = 0;
        
        try {
            try {
                long startTime = System.currentTimeMillis();
                // The status updates are executed and committed before anything is queued, so no
                // PDU is queued before its row is marked done.
                cstmtUp.executeBatch();
                conn.commit();
                cstmtUp.clearBatch();
                long endTime = System.currentTimeMillis();
                
                // Log AnalyzeMonitor
                logger.info("BATCH UPDATE (SUCC_CNT={}/FAIL_CNT={}/{}ms), (SELECT_CNT={}/{}ms)"
            			, new Object[]{successList.size()
            			, failList.size()
            			, (endTime - startTime)
            			, selectCnt
            			, selectTime
            			});
                
            } catch (Exception e) {
                // When the batch fails it is rolled back and the count returned unchanged. The
                // finally block still clears both lists, so that batch's records are neither sent
                // nor reported here.
                logger.error("Exception occurred when executing update batch.", e);
                conn.rollback();
                return enqueCnt;
            }
            
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update SUCCESS - start: sendQueue enque
            //////////////////////////////////////////////////////////////////////////////////////////////
            if (successList != null && successList.size() > 0) {
            	enqueSuccCnt += enqueSuccess(queue, successList);
            }
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update SUCCESS - end
            //////////////////////////////////////////////////////////////////////////////////////////////
            
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update FAIL - start: S_QUE_REPORT enque
            //////////////////////////////////////////////////////////////////////////////////////////////
            if (failList != null && failList.size() > 0) {
            	// Looks up the report queue of every configured database and then uses the one at
            	// dbIndex. dbIndex therefore has to be below cfDbCount, or the outer catch logs
            	// the error and no failures are reported.
            	List<IBQue> reportQueList = new ArrayList<IBQue>();
    			for(int i=0; i<cfDbCount; i++) {
    				IBQue reportQue = EmmaQueFactory.getMtRptQueInstance(i);
    				reportQueList.add(reportQue);
    			}
    			enqueFailCnt += enqueFail(reportQueList.get(dbIndex), failList);
            }
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update FAIL - end
            //////////////////////////////////////////////////////////////////////////////////////////////
            
        } catch (Exception e1) {
            // Enqueue errors after the commit are logged, and the passed-in count is returned
            // without this flush's additions.
            logger.error("Exception occurred.", e1);
            return enqueCnt;
        } finally {
        	// initialize sendList and failList
            successList.clear();
            // The lists are cleared in every outcome so the caller can keep filling the same list
            // objects.
            failList.clear();
        }
        
        // send queue와 report queue 추가된 record count를 합산한다.
        enqueCnt += enqueSuccCnt;
        // Successes and report entries count alike. For example, 95 sent and 5 reported add 100.
        enqueCnt += enqueFailCnt;
        
        return enqueCnt;
    }
    
    
    /**
     * SEND_QUEUE enque
     * 
     * @param queue
     * @param ibPduMtMmsReqList
     * @return
     */
    private int enqueSuccess(IBQue queue, List<IBPduMtMmsReq> ibPduMtMmsReqList) {
    	
    	int enqueCnt = 0;
 
        for(IBPduMtMmsReq ibPduMtMmsReq : ibPduMtMmsReqList) {
			
			String callback = null;
			
			// Log AnalyzeMonitor
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		    // The request-time field holds seconds in an int at offset 0. It is widened to long
		    // before multiplying, because a value like 1,700,000,000 times 1000 would overflow an
		    // int.
		    String formattedTimeDCR = formatter.format(new Timestamp((long)ByteUtil.getInt(ibPduMtMmsReq.getDateClientReq().getValue(), 0) * 1000));
			String formattedTimeRD = formatter.format(ibPduMtMmsReq.getRegDate());

		    try {
		    	// PDU를 전송 가능한 byte array로 encode한다.
		    	byte[] buf = ibPduMtMmsReq.encodePacket(EmmaController.auCryptoMethod);
		    	
		    	// sendQueue에 추가한다.(성공)
		    	queue.putToTail(buf, buf.length);
				
				// refObj is shared across records, so this logs the callback value last set on it,
				// not one read from this PDU.
				if(refObj.getCallback() != null && refObj.getCallback().length() != 0)
				    callback = refObj.getCallback();
				
				// Log AnalyzeMonitor
			    logger.info("MMT QUE: SQ={}/{}/RD={}/DCR={}/CB={}"
			            	, new Object[]{ibPduMtMmsReq.getClientMsgKey().getString(true)
			            		, hidePersonalInfo_r(ibPduMtMmsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true))
			            		, formattedTimeRD, formattedTimeDCR, callback});
			    
			    // One count per PDU placed on the send queue.
			    enqueCnt++;
			    
			} catch(Exception e) { // sendQueue에 추가하는 도중 예외 발생(실패)
				// Log error
				try {
					logger.error("Exception occurred when enqueing send queue. {}/SQ={}", e, ibPduMtMmsReq.getClientMsgKey().getString(true));
				    
					// When encoding or queueing fails, MTFailProcessor handles the PDU with code
					// E923, and the PDU still counts as processed.
					MTFailProcessor failProcessor = new MTFailProcessor(cfDbCount, cfUseBridge);
					failProcessor.processFail(ibPduMtMmsReq, "E923", "");
					
					logger.info("MMT QUE FAIL: SQ={}/{}/{}/RD={}/DCR={}/CB={}"
				        	, new Object[]{ibPduMtMmsReq.getClientMsgKey().getString(true)
				        		, hidePersonalInfo_r(ibPduMtMmsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true))
				        		, "E923"
				        		, formattedTimeRD, formattedTimeDCR, callback});
					
					enqueCnt++;
			        
				} catch(IBException e1) {
					// Only when the fail processor itself throws does the PDU go uncounted.
					logger.error("IBException occurred when processing Failure. {}/SQ={}", e1.getRootCause(), ibPduMtMmsReq.getClientMsgKey().getString(true));
				}
			}
	    }//for(IBPduMtMmsReq ibPduMtMmsReq : ibPduMtMmsReqList)
       
        return enqueCnt;
    }
    
    
    /**
     * REPORT_QUEUE enque
     * 
     * @param queue
     * @param emMmtTranList
     * @return
     * @throws IBException 
     * @throws SQLException 
     */
    private int enqueFail(IBQue queue, List<EmMmtTran> emMmtTranList) throws IBException, SQLException {

    	IBPduMtReportReq pMtReportReq = null;
        String rcsReportCode = null;
        String rsId = null;
        String clientMsgKey = null;
        int recipientOrder = 0;
        String recipientNum = null;
        int carrier = 0;
        long dateRslt = 0;
        String emmaTag = null;
        
        int enqueCnt = 0;
        
       // Log AnalyzeMonitor
    	String logmsgkey;
    	String recipientnum; 
    	String mtreportcode;
    	int mttagnum;
    	String mttag;
    	
        for(EmMmtTran mmtTran : emMmtTranList) {
    		
        	// Each row carries the code set in processMmtTran, or by processMmtClient for a master
        	// row whose PDU could not be built.
        	rcsReportCode	= mmtTran.getMtReportCodeIb();
        	rsId 			= "";
        	clientMsgKey 	= mmtTran.getMtPr();
        	recipientOrder 	= 0;
        	recipientNum 	= mmtTran.getRecipientNum();
        	carrier			= 0;
        	// Result time in whole seconds, multiplied back to ms for the timestamps below.
        	dateRslt 		= System.currentTimeMillis() / 1000;
        	// Unlike the send PDU, the tag here has no client sub-id.
        	emmaTag			= makeEmmaTag(Integer.toString(dbIndex), null);
	    	
	    	// Mobile에 메시지가 전송되기 이전에 ReportCode가 결정된 경우 Report Queue에 Record를 추가하게 된다.
			try {	
				
				pMtReportReq = new IBPduMtReportReq();
				// set report type & message
				pMtReportReq.setReportType(1003);
				// Report type 1003 is used with a recipient order of 0, carrier 0 and an empty
				// rsId, because these results are decided before anything reaches a carrier.
				pMtReportReq.setMtReportCodeIB(rcsReportCode);
				pMtReportReq.setRsId(rsId);
				pMtReportReq.setClientMsgKey(clientMsgKey);
				pMtReportReq.setRecipientOrder(recipientOrder);
				pMtReportReq.setRecipientNum(recipientNum);
				pMtReportReq.setCarrier(carrier);
				pMtReportReq.setDateRslt(dateRslt);
				pMtReportReq.setEmmaTag(emmaTag);
				
				// PDU를 전송 가능한 byte array로 encode한다.
				byte[] sendBuf = pMtReportReq.encodePacket();
				
				// rptQueue에 추가한다.(성공)
				queue.putToTail(sendBuf, sendBuf.length);
				
				logmsgkey 		= clientMsgKey;
		    	// An empty recipient is logged as "null". A null recipient throws here and sends
		    	// the row to the database fallback below.
		    	recipientnum 	= (recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum));
		    	mtreportcode 	= rcsReportCode;
		    	// Negative indexes are logged as 0.
		    	mttagnum  		= (dbIndex > 0 ? dbIndex : 0);
		    	mttag  			= "";
		    	
				// Log AnalyzeMonitor
				logger.info("MMT RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/FO_SENT={}/RSID={}/ETAG={}/BTAG={}/{}"
	            		, new Object[]{logmsgkey
	            		, recipientOrder
	                	, rcsReportCode
	                	, recipientnum
	                	, carrier
	                	, new Timestamp(dateRslt * 1000)
	                	, ""
	                	, rsId
	                	, emmaTag
	                	, mttag
	                	, mttagnum});
				
				enqueCnt++;
				
			} catch(Exception e) { // report queue에 추가하는 도중 예외 발생(실패)
				// Log error
				try {
				 
					logger.error("Exception occurred when enqueing report queue. {}/SQ={}", e, clientMsgKey);
				    
					// When the report cannot be queued, the result is written straight to the
					// table and committed. The row then still counts as processed.
					CallableStatement cstmt = getStatementMmtRsltUpdate();
					
					conn.setAutoCommit(false);
	                
	                cstmt.setString(1,  rcsReportCode);
	                cstmt.setString(2,  "");
	                cstmt.setString(3,  rsId);
	                cstmt.setString(4,  clientMsgKey);
	                // Recipient order 0 marks the master row.
	                cstmt.setInt   (5,  0);
	                cstmt.setInt   (6,  carrier);
	                cstmt.setTimestamp(7, new Timestamp(dateRslt * 1000));
	                cstmt.setInt	(8, 0);
	                
	                cstmt.executeUpdate();
	                conn.commit();
	                
	                // Log
	                
	                logger.info("MMT RPT: SQ={}/{}"
	                		, new Object[]{clientMsgKey
	    	            		, (recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum))});
	                
	                enqueCnt++;
			        
				} catch(Exception e1) {
					// When the direct update fails as well, the row is only logged and not
					// counted.
					logger.error("Exception occurred when processing Failure. {}/SQ={}", e1, clientMsgKey);
				}
			}
        }// for(EmMmtTran mmtTran : emMmtTranList)
        
        return enqueCnt;
    }
    
    
    /**
     * callback point: select mmt client table and enque into send queue
     * 
     * @param queue
     * @param emMmtTran
     * @return
     * @throws DBException 
     */
    private int processMmtClient(IBQue queue, EmMmtTran emMmtTran) throws DBException {
    	
    	// Statement
        CallableStatement			cstmtMmtClientSelect = null;
        CallableStatement			cstmtMmtClientUpate  = null;
		IBPduMtMmsReq 				pMtMmsReq 			 = null;
		IBPduRecipientInfo			pRecipientInfo 		 = null;

		// cntEnque is what this method returns. The flush calls in the loop do not add to it.
		int		cntEnque	 = 0;
		int		cntSuccess = 0;
		int		cntFail	   = 0;
		
		int 	mtSeq		= 0;

		String recipientNum		= null;
		String clientMsgKey   	= null;
		String callback			= null;
		String sendYn		    = null;
		String content			= null;
		String pduCharset		= null;
		Timestamp dateClientReq = null;
		Timestamp regDate 		= null;
		int 	ttl 			= 0;
		// One list reused for every recipient. It is cleared and rebuilt from the five change-word
		// columns each time.
		List<String> changeWords = new ArrayList<String>();
		
		// DB 연결 상태 체크
		if(!isConnected())
    		throw new DBException("DB connection is not available.");
		
		
		try {

			// Everything up to the final updateMmt runs in one transaction per pass, committed by
			// each pass's flush.
			conn.setAutoCommit(false);
			
			try {
				////////////////////////////////////////////////////////////////////////////////////////
				// Create PDU base and store attachfile IID
				////////////////////////////////////////////////////////////////////////////////////////
				
				// step0. initialize : partial NULL VALUE일 경우를 대비해서
				clientMsgKey   = emMmtTran.getMtPr();
				callback  	 	= StringUtil.nvl(emMmtTran.getCallback());
				// CONTENT는 트리밍 처리를 하면 안되는 필드
				content 	 	= StringUtil.nvlNoTrim(emMmtTran.getContent());
				// TIME
				dateClientReq 	= new Timestamp(emMmtTran.getDateClientReq().getTime());
		        regDate 		= new Timestamp(emMmtTran.getRegDate().getTime());		
				// charset
				pduCharset		= pickEncoding(emMmtTran.getCharset());
				// ttl
				ttl 			= emMmtTran.getTtl().shortValue();
				if(ttl<=0) ttl = cfTTL;
				
		        // step1. data transform
				// do mmt transform
				refObj.setData(recipientNum, callback, content);
				// mt callback transform
				if(callbackManager.getUseMttCallback()) {
					
					// set recipientNum to null just in case
					refObj.setData(null, callback, content);
					// The recipient is nulled because recipients come later from client rows; this
					// transform only adjusts the shared callback and content.
					boolean callRet = mttCallback.doMmtTransform(refObj);
					
					if(!callRet) {
						throw new SysException("E918"
								, "mt data transform fail: " + clientMsgKey);
					}
					
					callback 	 = refObj.getCallback();
					content 	 = refObj.getContent();
				}

	            // step2. PDU MMS REQ
		        pMtMmsReq = new IBPduMtMmsReq();
		        
		       	// pdu header
				clientMsgKey   = emMmtTran.getMtPr();
				// The shared PDU gets the same tag, origin CID and body rules as a non-broadcast
				// request, built once for all recipients.
				pMtMmsReq.setEmmaTag(makeEmmaTag(Integer.toString(dbIndex)
						, emMmtTran.getClientSubId()));		// TAG
				// mt originCid
		     	String originCid = emMmtTran.getOriginCid();
		      	if(originCid!=null && originCid.trim().length()>0) {
		      		pMtMmsReq.setOrginCid(originCid);
		      	} else if(cfOriginCid!=null && cfOriginCid.length()>0) {
		      		pMtMmsReq.setOrginCid(cfOriginCid);
		      	}
		      	// pdu header - end
		      	
				// pdu body
			    pMtMmsReq.makePacket(emMmtTran, refObj, cfDbEncodingYn, ttl, pduCharset);
			    
		        // set fileKey and check file info
			    setAndCheckFileInfo(pMtMmsReq, emMmtTran);
			    ////////////////////////////////////////////////////////////////////////////////
			    
			} catch(IBException e) {
				// If the shared PDU cannot be built, no client rows are read at all.
				logger.error("IBException occurred when enqueing MMSMT CLIENT.", e);
				
				// The master row is marked done with the error code and committed, and a single
				// master-level report is queued. The method then returns 0.
				updateMmt("M", clientMsgKey, 0, "2", e.getCode()
						, getMsgKeyFromPDU(pMtMmsReq));
				conn.commit();
				
				List<EmMmtTran> emMmtTranList = new ArrayList<EmMmtTran>();
				emMmtTran.setMtReportCodeIb(e.getCode());
				emMmtTranList.add(emMmtTran);
				
				enqueFail(EmmaQueFactory.getMtRptQueInstance(dbIndex), emMmtTranList);
				
				logger.error("ALL CLIENT TRAN Failed. [SQ={}/{}]"
						, new Object[]{emMmtTran.getMtPr()
							, emMmtTran.getMtReportCodeIb()});
				return 0;
			}
			
			// finally에서 close할 Statement
			cstmtMmtClientSelect = getStatementMmtClientSelect();
			// Both statements are created once and reused by every pass. They are closed in
			// finally.
			cstmtMmtClientUpate  = getStatementMmtUpdate();
			
			// Each pass selects a chunk of client rows, adds the ones that pass to the shared PDU,
			// flushes, and repeats until a select returns no rows.
			while(true) {
				
				// check shutting-down state
				if(EMMA.isShutdown==true) {
					break;
				}
				
				cntSuccess	= 0;
				cntFail		= 0;
				
				// Drops the previous pass's recipients so each queued PDU carries only its own
				// chunk.
				pMtMmsReq.clearRecipient();
				
				conn.setAutoCommit(false); 

				////////////////////////////////////////////////////////////////////////////////////////
			    // Select record
				////////////////////////////////////////////////////////////////////////////////////////
				long time1 = System.currentTimeMillis();
				List<EmMmtClient> mmtClientList = selectMmtClient(cstmtMmtClientSelect, emMmtTran);
				long time2 = System.currentTimeMillis();
				// Marks the master row in progress ("1") at every pass and executes that at once,
				// before the recipients of the pass are processed.
				updateMmtBatch(cstmtMmtClientUpate, "M", clientMsgKey, 0, "1", ""
						, getMsgKeyFromPDU(pMtMmsReq));
				cstmtMmtClientUpate.executeBatch();
				cstmtMmtClientUpate.clearBatch();
				
				long time3 = System.currentTimeMillis();
				logger.info("selecMmtClient[{}] updateMmt[{}]", new Object[] { (time2 - time1)
						, (time3 - time2) });
				////////////////////////////////////////////////////////////////////////////////////////
				boolean needChange = true;
				// The content check runs once per pass, on its first record. needChange keeps the
				// content from being rewritten twice within a pass.
				boolean checkContent = false;
				int chNumber = 0;
				// chNumber is 0 for the pass's first record, so its words are read in natural
				// order; later records read them in the swapped order.
				int index = 1;
				
				List<EmMmtClient> failList = new ArrayList<EmMmtClient>();
				
				for(EmMmtClient emMmtClient : mmtClientList) {
					
					// check shutting-down state
					if(EMMA.isShutdown==true) {
						break;
					}
					
					String errorCode	= null;
					
					// Each client row supplies its own recipient, send flag and sequence number.
					// The content and callback come from the master row.
					recipientNum = StringUtil.nvl(emMmtClient.getRecipientNum());
					sendYn		 = emMmtClient.getSendYn();
					mtSeq		 = emMmtClient.getMtSeq();
					
					// TIME
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					String formattedTime1 = formatter.format(dateClientReq);
					String formattedTime2 = formatter.format(regDate);

					////////////////////////////////////////////////////////////////////////////////////////////////
					// Processing Records
					////////////////////////////////////////////////////////////////////////////////////////////////
					
					changeWords.clear();
					
					try {
						
						// insert changeWords
						int cntNull = 0;
						// Reads the five change words, swapping slot 1 with slot chNumber. With
						// chNumber 3 the read order is words 3, 2, 1, 4, 5.
						for(int i=1; i<6; i++) {
							
							if(chNumber > 0) {
								if(i == 1) {
									index = chNumber;
								} else if(i == chNumber) {
									index = 1;
								} else {
									index = i;
								}
							} else {
								index = i;
							}
							
							String strChangeWordOrg	= null;
						
							switch(index) {
							
							case(1) : 
								strChangeWordOrg = emMmtClient.getChangeWord1();
								break;
							case(2) : 
								strChangeWordOrg = emMmtClient.getChangeWord2();
								break;
							case(3) : 
								strChangeWordOrg = emMmtClient.getChangeWord3();
								break;
							case(4) : 
								strChangeWordOrg = emMmtClient.getChangeWord4();
								break;
							case(5) : 
								strChangeWordOrg = emMmtClient.getChangeWord5();
								break;
							}
							
							// Only real nulls count here. An empty or blank word becomes a single
							// space, so four nulls and one "" give cntNull 4 and a list of five
							// spaces.
							if(strChangeWordOrg == null)	cntNull++;
							
							String strChangeWord = StringUtil.nvl(strChangeWordOrg);
							
							if(strChangeWord.equals("")) {
								strChangeWord = " ";
							} else {
								
								// changeword contain check
								if(limittedChangeWords.contains(strChangeWord)) {
									// A reserved word fails this recipient with E922. The message
									// names the loop position i, not the swapped column index.
									throw new SysException("E922"
											, "Insert reserved word of ChangeWord" + Integer.toString(i) 
											+ " " + "CK=" + clientMsgKey + ", seq=" + mtSeq);
								}
							} // if
							
							changeWords.add(strChangeWord);
							
						} // for
						
						// changeWord1~5가 모두 NULL이면 changeWords를 비운다.
						if(cntNull == 5) {
							// With all five words null the list is empty, so no substitutions are
							// passed to the recipient.
							changeWords.clear();
						}
						// content 기준으로 changeWordN swap 및 content 치환 (최초 1회)
						if(!checkContent) {
							
							// On the first record of a pass, swapClientChangewordN returns the
							// change-word number the content refers to. When it is above 1, the
							// content is rebuilt with replaceContentChangewordN, given a
							// terminating null by addNull, and stored as the PDU content field
							// with its byte length in pduCharset.
							if(checkContentChangeword1(content)) {
								// 현재 변경 대상 changeWord 번호
								chNumber = swapClientChangewordN(changeWords, content);
								if(chNumber > 1 && needChange) {
								
									content = replaceContentChangewordN(refObj.getContent(), chNumber);
									content = StringUtil.addNull(content);
									
									// set content
									IBField ifContent = new IBField(PduConst.TC_CONTENT
											, StringUtil.getByteLength(content, pduCharset)
											, content.getBytes(pduCharset));
									pMtMmsReq.setContent(ifContent);
									
									// change flag
									needChange = false;
								}
							}
							checkContent = true;
						} // if
						
						// blocking or converting
						// do mmt transform
						refObj.setData(recipientNum, callback, content, changeWords);
						// mt callback transform
						if(callbackManager.getUseMttCallback()) {
							
							// set callback and content null just in case
							refObj.setData(recipientNum, null, null, changeWords);
							// Callback and content are nulled here, so the transform can only
							// change the recipient and the change words; the shared PDU content is
							// left alone.
							boolean callRet = mttCallback.doMmtTransform(refObj);
							
							if(!callRet) {
								throw new SysException("E918"
									, "broad mt data transform fail: " + clientMsgKey + "/" + Integer.toString(mtSeq));
							}
							
							recipientNum = refObj.getRecipientNum();
							changeWords = refObj.getChangeWords();
						}
						// set servicetype
						blockFacade.setServiceType(emMmtTran.getServiceType());
						
						// SPAM
						blockFacade.checkSpamMmt(recipientNum, callback, content, sendYn);
						
						// Duplicate message
						if(dupChecker.checkDo()) {
							// Spam and duplicate checks use the shared content with this
							// recipient's number.
							dupChecker.checkDupMsg(recipientNum, content);
						}
						
						// RUNTIME control
						if(cfRuntimeCheck && isWorkingTime==false)
							throw new SysException("E919"
									, "BLOCK RUNTIME CK=" + clientMsgKey + ", seq=" + mtSeq);
						
						/* set pdu recipientInfo(send) */
						pRecipientInfo = new IBPduRecipientInfo(pduCharset);
				        // A recipient is added only after every check passed, so the shared PDU
				        // never holds a failed recipient. TPS throttling below runs per recipient.
				        pRecipientInfo.makePacket(emMmtClient, refObj, cfDbEncodingYn, false, changeWords);
				        pMtMmsReq.addRecipient(pRecipientInfo);

				        // add duplicate cache
				        if(dupChecker.checkDo()) {
							dupChecker.putRecentMsg(recipientNum, content);
						}

						// TPS check
						if(tpsController.useTps())	tpsController.execute();
						
						// mmt client Callback process
						try {
							if(callbackManager.getUseMmtCallback()) {
								mmtCallback.doAfterEnque(dbIndex
										, clientMsgKey, mtSeq
										, recipientNum, callback, content);
							}
						} catch(Exception e) {
							// Callback errors are logged and do not mark the recipient as failed.
							logger.error("Exception occurred when processing MMSMT client callback doAfterEnque()", e);
						}
						
						////////////////////////////////////////////////////////////////////////////////////////////////
						// Processing Records - end
						////////////////////////////////////////////////////////////////////////////////////////////////
						
						
					} catch(IBException e) {
						logger.error("IBException occurred when enqueing MMSMT CLIENT, {}/{}/{}"
									, new Object[]{e.getMessage(), clientMsgKey, mtSeq});
						errorCode	= e.getCode();
					} catch(Exception e) {
						logger.error("Exception occurred when enqueing MMSMT CLIENT", e);
						errorCode	= "E999";
					} 
					
					if(errorCode != null) {
						// Client rows are marked done ("2") under table type "D" with their own
						// sequence. A failed row also carries its code and goes to failList for
						// the report queue.
						updateMmtBatch(cstmtMmtClientUpate, "D", clientMsgKey, mtSeq, "2", errorCode
							, getMsgKeyFromPDU(pMtMmsReq));
						emMmtClient.setMtReportCodeIb(errorCode);
						failList.add(emMmtClient);
					} else {
						updateMmtBatch(cstmtMmtClientUpate, "D", clientMsgKey, mtSeq, "2", ""
								, getMsgKeyFromPDU(pMtMmsReq));
					}

					/////////////////////////////////////////////////////////////////////////////
					// session - add Cnt
					////////////////////////////////////////////////////////////////////////
					if(sessManager != null) {
						// The session is updated per recipient here, unlike the once-per-call
						// update in processMmtTran.
						sessManager.addCnt(1);
						sessManager.setQueSize(queue.getSizeByAsync());
						sessManager.update();
					}
				
				} //  for(EmMmtClient emMmtClient : mmtClientList)
					
                // Reached only after a select returns no rows, so the last pass queues nothing and
                // ends the loop.
                if(mmtClientList == null || mmtClientList.size() <= 0 ) {
                	
                	logger.info("MMT[GROUP]: {} / client is empty.", clientMsgKey);
                	break;
                }
      	
                // batch update 후 send queue / report queue에 추가한다.
                if(mmtClientList != null && mmtClientList.size() > 0) {
                    // Commits the pass's batched updates, then queues the shared PDU and the
                    // failure reports.
                    flushBatchDBAndQueMmtClient(queue, cstmtMmtClientUpate, cntEnque, pMtMmsReq, failList);
			    }
			} // while(true)
                   
			if(EMMA.isShutdown==false) {
				// The master row is marked done only when the loop ended without shutdown.
				// Otherwise it keeps the status written at the start of the last pass.
				updateMmt("M", clientMsgKey, 0, "2", "", getMsgKeyFromPDU(pMtMmsReq));
				conn.commit();
			}
			
		} catch(IBException e) {
			 logger.error("Exception occurred.", e);
			 try {conn.rollback();} catch(Exception e1) {}
		} catch(SQLException e) {
			 logger.error("Exception occurred.", e);
			 try {conn.rollback();} catch(Exception e1) {}
			 // A connection-class SQL error is rethrown as DBException. Other SQL errors, like
			 // every other failure here, are only logged and rolled back.
			 if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
		} catch(Exception e) {
			 logger.error("Exception occurred.", e);
			 try {conn.rollback();} catch(Exception e1) {}
		} finally {
			 try {cstmtMmtClientSelect.close();} catch(Exception e1) {}
			 try {cstmtMmtClientUpate.close();} catch(Exception e1) {}
		}
    	
    	return cntEnque;
    	
    }
    

    private int flushBatchDBAndQueMmtClient(IBQue queue, CallableStatement cstmtUp, int enqueCnt,
    		IBPduMtMmsReq ibPduMtMmsReq, List<EmMmtClient> failList)
    		throws SQLException, SysException, PduException {
    	// Mirrors flushBatchDBAndQue for one broadcast pass: commit the batch first, then queue.
    	int enqueSuccCnt = 0;
        int enqueFailCnt = 0;
        
        try {
            try {
                long startTime = System.currentTimeMillis();
                // If the batch fails it is rolled back, and neither the PDU nor the reports of
                // this pass are queued.
                cstmtUp.executeBatch();
                conn.commit();
                cstmtUp.clearBatch();
                long endTime = System.currentTimeMillis();
                
                // Log AnalyzeMonitor
                logger.info("BATCH UPDATE (SUCC_CNT={}/FAIL_CNT={}/{}ms), (SELECT_CNT={}/{}ms)"
            			, new Object[]{1
            			, failList.size()
            			, (endTime - startTime)
            			, selectCnt
            			, selectTime
            			});
                
            } catch (Exception e) {
                logger.error("Exception occurred when executing update batch.", e);
                conn.rollback();
                return enqueCnt;
            }
            
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update SUCCESS - start: sendQueue enque
            //////////////////////////////////////////////////////////////////////////////////////////////
            enqueSuccessMmtClient(queue, ibPduMtMmsReq);
            // The count added is the PDU's recipient number, not the value enqueueing returns. For
            // example, 50 rows with 3 failures add 47, plus 3 for the reports.
            enqueSuccCnt = ibPduMtMmsReq.getRecipientSize();
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update SUCCESS - end
            //////////////////////////////////////////////////////////////////////////////////////////////
            
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update FAIL - start: S_QUE_REPORT enque
            //////////////////////////////////////////////////////////////////////////////////////////////
            if (failList != null && failList.size() > 0) {
            	List<IBQue> reportQueList = new ArrayList<IBQue>();
    			for(int i=0; i<cfDbCount; i++) {
    				IBQue reportQue = EmmaQueFactory.getMtRptQueInstance(i);
    				reportQueList.add(reportQue);
    			}
    			// Failures go to the report queue at dbIndex, which has to be below cfDbCount.
    			enqueFailCnt += enqueFailMmtClient(reportQueList.get(dbIndex), failList);
            }
            //////////////////////////////////////////////////////////////////////////////////////////////
            // Batch Update FAIL - end
            //////////////////////////////////////////////////////////////////////////////////////////////
            
        } catch (Exception e1) {
            logger.error("Exception occurred.", e1);
            return enqueCnt;
        } finally {
        	// initialize failList
            failList.clear();
        }
        
        // send queue와 report queue 추가된 record count를 합산한다.
        enqueCnt += enqueSuccCnt;
        // Only failList is cleared here; processMmtClient clears the PDU's recipients at the start
        // of the next pass.
        enqueCnt += enqueFailCnt;
        
        return enqueCnt;
    }
    
    
    /**
     * SEND_QUEUE enque
     * 
     * @param queue
     * @param ibPduMtMmsReq
     * @return
     */
    private int enqueSuccessMmtClient(IBQue queue, IBPduMtMmsReq ibPduMtMmsReq) {
    	
    	int enqueCnt = 0;
    	String callback = null;
		
        // Log AnalyzeMonitor
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        // Seconds from the PDU's request-time field, widened to long before conversion to ms to
        // avoid int overflow.
        String formattedTimeDCR = formatter.format(new Timestamp((long)ByteUtil.getInt(ibPduMtMmsReq.getDateClientReq().getValue(), 0) * 1000));
		String formattedTimeRD = formatter.format(ibPduMtMmsReq.getRegDate());

        try {
        	// PDU를 전송 가능한 byte array로 encode한다.
        	byte[] buf = ibPduMtMmsReq.encodePacket(EmmaController.auCryptoMethod);
        	
        	// sendQueue에 추가한다.(성공)
        	queue.putToTail(buf, buf.length);
			
			// refObj holds whatever callback the last transform left on it.
			if(refObj.getCallback() != null && refObj.getCallback().length() != 0)
				callback = refObj.getCallback();
			
			// Log AnalyzeMonitor
            logger.info("MMT QUE: SQ={}/RNSize={}/RD={}/DCR={}/CB={}"
            		, new Object[]{ibPduMtMmsReq.getClientMsgKey().getString(true)
            		, ibPduMtMmsReq.getRecipientSize()
            		, formattedTimeRD, formattedTimeDCR, callback});
            
            // The whole pass counts as one queued item, whatever its recipient count.
            enqueCnt++;
            
        } catch(Exception e) { // sendQueue에 추가하는 도중 예외 발생(실패)
        	// Log error
        	try {
        		logger.error("Exception occurred when enqueing send queue. {}/SQ={}"
        				, e, ibPduMtMmsReq.getClientMsgKey().getString(true));
            	
            	// On an encoding or queue failure, the whole PDU, with all its recipients, is
            	// handed to MTFailProcessor under E923.
            	MTFailProcessor failProcessor = new MTFailProcessor(cfDbCount, cfUseBridge);
        		failProcessor.processFail(ibPduMtMmsReq, "E923", "");
				
				logger.info("MMT QUE FAIL: SQ={}/RNSize={}/{}/RD={}/DCR={}/CB={}"
			        	, new Object[]{ibPduMtMmsReq.getClientMsgKey().getString(true)
			        		, ibPduMtMmsReq.getRecipientSize()
			        		, "E923"
			        		, formattedTimeRD, formattedTimeDCR, callback});
			
	        	enqueCnt++;
	        
        	} catch(IBException e1) {
        		logger.error("IBException occurred when processing Failure. {}/SQ={}", e1.getRootCause(), ibPduMtMmsReq.getClientMsgKey().getString(true));
        	}
        }
    
        return enqueCnt;
    }

    /**
     * REPORT_QUEUE enque
     * 
     * @param queue
     * @param emMmtClientList
     * @return
     * @throws IBException 
     * @throws SQLException 
     */
    private int enqueFailMmtClient(IBQue queue, List<EmMmtClient> emMmtClientList) 
    	throws IBException, SQLException {

    	IBPduMtReportReq pMtReportReq = null;
    	String reportCode	= null;
        String rsId = null;
        String clientMsgKey = null;
        int recipientOrder = 0;
        String recipientNum = null;
        int carrier = 0;
        long dateRslt = 0;
        String emmaTag = null;
        
        int enqueCnt = 0;
        
        for(EmMmtClient mmtClient : emMmtClientList) {
	        // Set ReportCode
	        reportCode = mmtClient.getMtReportCodeIb();
	    	rsId 			= "";
        	clientMsgKey 	= mmtClient.getMtPr();
        	// The client row's sequence serves as the recipient order, so each report points at
        	// one recipient of the broadcast.
        	recipientOrder 	= mmtClient.getMtSeq();
        	recipientNum 	= mmtClient.getRecipientNum();
        	carrier			= 0;
        	dateRslt 		= System.currentTimeMillis() / 1000;
        	// Report time and tag are built per row, as in enqueFail.
        	emmaTag			= makeEmmaTag(Integer.toString(dbIndex), null);
	    	
	    	// Mobile에 메시지가 전송되기 이전에 ReportCode가 결정된 경우 Report Queue에 Record를 추가하게 된다.
			try {	
				
				pMtReportReq = new IBPduMtReportReq();
				// set report type & message
				pMtReportReq.setReportType(1003);
				pMtReportReq.setMtReportCodeIB(reportCode);
				pMtReportReq.setRsId(rsId);
				pMtReportReq.setClientMsgKey(clientMsgKey);
				pMtReportReq.setRecipientOrder(recipientOrder);
				pMtReportReq.setRecipientNum(recipientNum);
				pMtReportReq.setCarrier(carrier);
				pMtReportReq.setDateRslt(dateRslt);
				pMtReportReq.setEmmaTag(emmaTag);
				
				// PDU를 전송 가능한 byte array로 encode한다.
				byte[] sendBuf = pMtReportReq.encodePacket();
				
				// rptQueue에 추가한다.(성공)
				queue.putToTail(sendBuf, sendBuf.length);
				
				// Log AnalyzeMonitor
				logger.info("MMT RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/FO_SENT={}/RSID={}/ETAG={}/BTAG={}/{}"
	            		, new Object[]{clientMsgKey
	            		, recipientOrder
	                	, reportCode
	                	, (recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum))
	                	, carrier
	                	, new Timestamp(dateRslt * 1000)
	                	, ""
	                	, rsId
	                	, emmaTag
	                	, ""
	                	, (dbIndex > 0 ? dbIndex : 0)});
				
				enqueCnt++;
				
			} catch(Exception e) { // report queue에 추가하는 도중 예외 발생(실패)
				// Log error
				try {
				 
					logger.error("Exception occurred when enqueing report queue. {}/SQ={}", e, clientMsgKey);
				    
					// If the report cannot be queued, the client result is written and committed
					// directly, keyed by message key and sequence.
					CallableStatement cstmt = getStatementMmtClientRsltUpdate();
					
					conn.setAutoCommit(false);
	                
	                cstmt.setString(1,  reportCode);
	                cstmt.setString(2,  "");
	                cstmt.setString(3,  rsId);
	                cstmt.setString(4,  clientMsgKey);
	                // The client sequence here replaces the 0 used for master rows.
	                cstmt.setInt   (5,  recipientOrder);
	                cstmt.setInt   (6,  carrier);
	                cstmt.setTimestamp(7, new Timestamp(dateRslt * 1000));
	                cstmt.setInt	(8, 0);
	                
	                cstmt.executeUpdate();
	                conn.commit();
	                
	                // Log
	                
	                logger.info("MMT RPT: SQ={}/{}"
	                		, new Object[]{clientMsgKey
	    	            		, (recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum))});
	                
	                enqueCnt++;
			        
				} catch(Exception e1) {
					logger.error("Exception occurred when processing Failure. {}/SQ={}", e1, clientMsgKey);
				}
			}
        }
        
        return enqueCnt;
    }
      
    /**
     * Gives the message key used in status updates, or null when there is no PDU or no key field.
     */
    String getMsgKeyFromPDU(IBPduMtMmsReq pdu) {    
        if (pdu == null)   return null;
        if (pdu.getClientMsgKey() == null)  return null;
        
        // Decodes the raw key bytes with the platform default charset. trim removes trailing
        // padding, so "ABC" followed by two NUL bytes becomes "ABC".
        return new String(pdu.getClientMsgKey().getValue()).trim();
    }
}
