/*
 * Declares the database work for processing MT and delivery report PDUs on one configured
 * database, and builds the DBMS-specific handler that implements it. getDBHander reads
 * db{index}.type from db.cf, constructs the matching subclass and calls init(). Both init variants
 * run the base init, load the spname.* names from db.cf, and then fetch the SMT and MMT callback
 * instances from the IBCallbackManager singleton. Subclasses supply the abstract table creation,
 * result update, move-to-log, delete, validation and privilege operations. The name and callback
 * fields are null until an init variant completes.
 */
package ib.emma.db;

import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBMMTCallback;
import ib.emma.callback.IBSMTCallback;
import ib.emma.db.db2.DB2RPTDBHandler;
import ib.emma.db.mariadb.MariaDBRPTDBHandler;
import ib.emma.db.mssql.MSSQLRPTDBHandler;
import ib.emma.db.mysql.MySQLRPTDBHandler;
import ib.emma.db.oracle.OracleRPTDBHandler;
import ib.emma.db.postgresql.PostgreSQLRPTDBHandler;
import ib.emma.db.sybase.SYBASERPTDBHandler;
import ib.emma.db.tibero.TiberoRPTDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduDlrReportReq;
import ib.pdu.emma.IBPduMtReportReq;

public abstract class RPTDBHandler extends DBHandler {

    /**
     * These names share their db.cf keys and defaults with the MT handler's common, SMT and MMT
     * names, so one spname.* entry changes both handlers.
     */
    protected String cfSpCommonCreate   		= null;
	protected String cfSpCommonBanlist  		= null;
    protected String cfSpCommonCheckPriv		= null;
    
    protected String cfSpSmtCreate   			= null;
	protected String cfSpSmtLogCreate   		= null;
	protected String cfSpSmtTranRsltUpdate   	= null;
	/**
	 * The delivery-report update names have their own keys, separate from the plain result
	 * updates, so each can be renamed on its own.
	 */
	protected String cfSpSmtTranDlrRsltUpdate   = null;
    protected String cfSpSmtClientRsltUpdate   	= null;
	protected String cfSpSmtClientDlrRsltUpdate = null;
	protected String cfSpSmtTranLogMove   		= null;
	protected String cfSpSmtClientLogMove   	= null;
    /**
     * The fast log-move variants are read from keys ending in _log_move_fast, with sp_em_*_fast
     * defaults. They sit beside the regular move names for both the tran and client tables.
     */
    protected String cfSpSmtTranLogMoveFast		= null;
    protected String cfSpSmtClientLogMoveFast	= null;
    protected String cfSpSmtTranRsltDelete   	= null;
    
    protected String cfSpMmtCreate   			= null;
	protected String cfSpMmtLogCreate   		= null;
	protected String cfSpMmtTranRsltUpdate   	= null;
    protected String cfSpMmtClientRsltUpdate   	= null;
	protected String cfSpMmtTranLogMove   		= null;
	protected String cfSpMmtClientLogMove   	= null;
    protected String cfSpMmtTranLogMoveFast		= null;
    protected String cfSpMmtClientLogMoveFast	= null;
    protected String cfSpMmtTranRsltDelete   	= null;
    
    /**
     * Filled at the end of either init variant, after the names are read. They stay null if init
     * fails or has not run.
     */
    protected IBCallbackManager callbackManager	= null;
    protected IBSMTCallback smtCallback			= null;
	protected IBMMTCallback mmtCallback			= null;

    public RPTDBHandler() {
    }
    
    public RPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    /**
     * Returns a handler already initialised through init() rather than init(SessionManager). Its
     * names and callbacks are therefore set, and it is ready for the abstract operations without a
     * further init call.
     */
    public static RPTDBHandler getDBHander(int _dbIndex) throws IBException {

            RPTDBHandler dbHandler	= null;

        	// Assigns the shared static config field, so later readDBMSCF() calls on any handler
        	// read this db.cf instance. A missing db{index}.type key yields 1, so index 0 with no
        	// db0.type gives the Oracle handler.
        	dbConf	= IBConfiguration.getInstance("db.cf");    
        	
        	// 1:Oracle 2:MSSQL 3:MySQL 5:PostgreSQL 6:DB2 7:Tibero 8:MariaDB 9:Sybase
        	int dbType	= dbConf.getInt("db"+_dbIndex+".type", 1);
            
            // Type 4, and any value not listed, lands in the default branch and gets a MySQL
            // handler. Every branch calls init() itself, so the caller must not initialise the
            // handler a second time.
            switch(dbType) {
               case 1:
                    dbHandler	= new OracleRPTDBHandler(_dbIndex);
                    dbHandler.init();
                    break;
               case 2:
                    dbHandler	= new MSSQLRPTDBHandler(_dbIndex);
                    dbHandler.init();
                    break;
               case 3:
                    dbHandler	= new MySQLRPTDBHandler(_dbIndex);
                    dbHandler.init();
                    break;
               case 5:
                    dbHandler	= new PostgreSQLRPTDBHandler(_dbIndex);
                    dbHandler.init();
            	   break;
               case 6:
                    dbHandler	= new DB2RPTDBHandler(_dbIndex);
                    dbHandler.init();
            	   break;
               case 7:
                    dbHandler	= new TiberoRPTDBHandler(_dbIndex);
                    dbHandler.init();
            	   break;
               case 8:
                    dbHandler	= new MariaDBRPTDBHandler(_dbIndex);
                    dbHandler.init();
            	   break;
               case 9:
               	   dbHandler = new SYBASERPTDBHandler(_dbIndex);
            	   dbHandler.init();
            	   break;
               default:
                    dbHandler	= new MySQLRPTDBHandler(_dbIndex);
                    dbHandler.init();
            }
        
            return dbHandler;        
    }    
    
    public void init() throws IBException {
        super.init();
        readDBMSCF();        
        
        // The callbacks are fetched after readDBMSCF(), so a configuration failure leaves them
        // null. Both init variants repeat these three steps in the same order.
        callbackManager	= IBCallbackManager.getInstance();
        smtCallback		= callbackManager.getSmtCallbackInstance();
        mmtCallback		= callbackManager.getMmtCallbackInstance();
    }
    
    public void init(SessionManager _sessManager) throws IBException {
        super.init(_sessManager);
        readDBMSCF();
        
        callbackManager	= IBCallbackManager.getInstance();
        smtCallback		= callbackManager.getSmtCallbackInstance();
        mmtCallback		= callbackManager.getMmtCallbackInstance();
    }
    
    private void readDBMSCF() throws IBException {
    
		// Unlike the MT handler, values are used exactly as read, without trimming, so any spaces
		// in db.cf stay in the names. A missing key takes the sp_em_* default shown beside it.
		cfSpCommonCreate   			= dbConf.get("spname.common_create", "sp_em_common_create");
		cfSpCommonBanlist  			= dbConf.get("spname.common_banlist", "sp_em_common_banlist");
		cfSpCommonCheckPriv 		= dbConf.get("spname.common_checkprivilege", "sp_em_common_checkprivilege");
			
		cfSpSmtCreate				= dbConf.get("spname.smt_create", "sp_em_smt_create");
		cfSpSmtLogCreate			= dbConf.get("spname.smt_log_create", "sp_em_smt_log_create");
		cfSpSmtTranRsltUpdate    	= dbConf.get("spname.smt_tran_rslt_update", "sp_em_smt_tran_rslt_update");
		cfSpSmtTranDlrRsltUpdate 	= dbConf.get("spname.smt_tran_dlr_rslt_update", "sp_em_smt_tran_dlr_rslt_update");
		cfSpSmtClientRsltUpdate    	= dbConf.get("spname.smt_client_rslt_update", "sp_em_smt_client_rslt_update");
		cfSpSmtClientDlrRsltUpdate 	= dbConf.get("spname.smt_client_dlr_rslt_update", "sp_em_smt_client_dlr_rslt_upd");
		cfSpSmtTranLogMove			= dbConf.get("spname.smt_tran_log_move", "sp_em_smt_tran_log_move");

		// The client log-move names follow the tran ones. Their order here does not matter,
		// because each assignment reads an independent key.
		cfSpSmtClientLogMove		= dbConf.get("spname.smt_client_log_move", "sp_em_smt_client_log_move");
		cfSpSmtTranLogMoveFast		= dbConf.get("spname.smt_tran_log_move_fast", "sp_em_smt_tran_log_move_fast");
		cfSpSmtClientLogMoveFast	= dbConf.get("spname.smt_client_log_move_fast", "sp_em_smt_client_log_move_fast");
		cfSpSmtTranRsltDelete		= dbConf.get("spname.smt_tran_rslt_delete", "sp_em_smt_tran_rslt_delete");
		
		cfSpMmtCreate				= dbConf.get("spname.mmt_create", "sp_em_mmt_create");
		cfSpMmtLogCreate			= dbConf.get("spname.mmt_log_create", "sp_em_mmt_log_create");
		cfSpMmtTranRsltUpdate		= dbConf.get("spname.mmt_tran_rslt_update", "sp_em_mmt_tran_rslt_update");
		cfSpMmtClientRsltUpdate		= dbConf.get("spname.mmt_client_rslt_update", "sp_em_mmt_client_rslt_update");

		// The MMT move and fast-move names are read in a different order from the SMT ones. Each
		// assignment is independent, so the order has no effect.
		cfSpMmtTranLogMove			= dbConf.get("spname.mmt_tran_log_move", "sp_em_mmt_tran_log_move");
		cfSpMmtTranLogMoveFast		= dbConf.get("spname.mmt_tran_log_move_fast", "sp_em_mmt_tran_log_move_fast");
		cfSpMmtClientLogMoveFast	= dbConf.get("spname.mmt_client_log_move_fast", "sp_em_mmt_client_log_move_fast");
		cfSpMmtClientLogMove		= dbConf.get("spname.mmt_client_log_move", "sp_em_mmt_client_log_move");
		cfSpMmtTranRsltDelete		= dbConf.get("spname.mmt_tran_rslt_delete", "sp_em_mmt_tran_rslt_delete");

    }

    
    /***********************************************************************
     * ## SMT 관련 추상 메쏘드
     **********************************************************************/
    //문자 전송 MIN테이블을 만들거나 연결된 DB노드가 없으면 생성한다.
    public abstract boolean createSmtTable() throws IBException;

    //문자 전송 LOG 테이블을 만들거나 연결된 DB노드가 없으면 생성한다.
    public abstract boolean createSmtLogTable(String recvMonth) throws IBException;

    //리포트(SMT) 수신 정보 UPDATE처리에 사용
    public abstract int updateMtResult(IBPduMtReportReq reportReq) throws DBException, SysException, IBException;
    
    //도착리포트(SMT) 수신 정보 UPDATE
    public abstract int updateDlrResult(IBPduDlrReportReq dlrReportReq) throws DBException, SysException, IBException;

    //MIN에서 LOG테이블로 데이터 이전하는데 사용 (중단점 방식)
    public abstract int moveSmtToLog() throws SysException;

    //SMT 결과 데이터 삭제
    public abstract int deleteSmtTranRslt() throws SysException;


    /***********************************************************************
     * ## DAL에 Notice / Query 메시지를 읽어서 처리시 사용 (운영) 
     **********************************************************************/
    //평시에 DB에서 실제 DB CHECK용	- 운영 -
    public abstract int validationQuery() throws SysException;


    
    /***********************************************************************
     * ## MMT 관련 추상 메쏘드
     **********************************************************************/
    //MMT테이블을 만들거나 연결된 DB노드가 없으면 생성한다.
    public abstract boolean createMmtTable() throws IBException;

    //MMT monthly 테이블을 만들거나 연결된 DB노드가 없으면 생성한다.
    public abstract boolean createMmtLogTable(String recvMonth) throws IBException;

    //MMT 데이터를 LOG테이블로 이전
    public abstract int moveMmtToLog() throws SysException;

    //MMT 결과 데이터 삭제
    public abstract int deleteMmtTranRslt() throws SysException;



    /***********************************************************************
     * ## SMT/URL/MMT 공통으로 사용한다
     **********************************************************************/
    
    //DB권한 체크
    public abstract boolean testDBPrivileges() throws IBException ;

}
