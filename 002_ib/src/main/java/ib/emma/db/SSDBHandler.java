/*
 * Creates and configures the socket-server database handler for one numbered database entry, and
 * defines the stored-procedure operations each vendor subclass must supply. The static factory
 * reads the database type from "db.cf" into the shared configuration field, builds the matching
 * subclass and runs init() on it. Initialisation loads the procedure names and the MMS attachment
 * path that subclasses use to build their calls. close() releases the two callable statements
 * before the inherited connection cleanup.
 */
package ib.emma.db;

import ib.emma.db.db2.DB2SSDBHandler;
import ib.emma.db.mariadb.MariaDBSSDBHandler;
import ib.emma.db.mssql.MSSQLSSDBHandler;
import ib.emma.db.mysql.MySQLSSDBHandler;
import ib.emma.db.oracle.OracleSSDBHandler;
import ib.emma.db.sybase.SYBASESSDBHandler;
import ib.emma.db.tibero.TiberoSSDBHandler;
import ib.frame.collection.IBQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;

import java.sql.CallableStatement;

public abstract class SSDBHandler extends DBHandler {

	/**
	 * Procedure names for socket SMS insert and result handling. readDBMSCF fills them from
	 * "spname.*" keys, falling back to built-in names.
	 */
	protected String cfSpSockSmtInsert = null;
	protected String cfSpSockSmtRsltSelect = null;
	protected String cfSpSockSmtRsltUpdate = null;
	protected String cfSpSockSmtPrSelect = null;
	
	protected String cfSpSockMmtInsert = null;
	protected String cfSpSockMmtRsltSelect = null;
	protected String cfSpSockMmtRsltUpdate = null;
	protected String cfSpSockMmtPrSelect = null;
	
	/**
	 * Statements kept open across calls once createCallableStatement has prepared them; close()
	 * releases them.
	 */
	protected CallableStatement cstmtSmt = null;
	protected CallableStatement cstmtMmt = null;
	
	protected String cfMmsMtFilePath;
	/**
	 * Only init(boolean) sets this; the plain init() leaves it false.
	 */
	protected boolean cfUseOldGateway = false;
	
	public SSDBHandler() {
	}
	
	public SSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * db&lt;i&gt;.type 에 맞는 Socket Server DB Handler 를 생성하고 초기화한다.<br>
	 * PostgreSQL(5) 용 Handler 는 없다.
	 */
	public static SSDBHandler getDBHander(int _dbIndex) throws IBException {
		SSDBHandler dbHandler = null;

		dbConf = IBConfiguration.getInstance("db.cf");
		// A missing key yields 1, so Oracle is the default; for example "db2.type=8" gives a
		// MariaDB handler.
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);

		switch (dbType) {
		case 1 : dbHandler = new OracleSSDBHandler(_dbIndex); break;
		case 2 : dbHandler = new MSSQLSSDBHandler(_dbIndex); break;
		// Type 5 fails at once with a ConfigurationException instead of falling to the default
		// branch.
		case 5 : throw new ConfigurationException("db" + _dbIndex + ".type=5: the socket server has no PostgreSQL handler.");
		case 6 : dbHandler = new DB2SSDBHandler(_dbIndex); break;
		case 7 : dbHandler = new TiberoSSDBHandler(_dbIndex); break;
		case 8 : dbHandler = new MariaDBSSDBHandler(_dbIndex); break;
		case 9 : dbHandler = new SYBASESSDBHandler(_dbIndex); break;
		// Every unlisted value, such as 3, 4 or 10, gets the MySQL handler.
		default : dbHandler = new MySQLSSDBHandler(_dbIndex); break;
		}
		// The factory calls init() with no arguments, so handlers built here always have
		// cfUseOldGateway false.
		dbHandler.init();
		return dbHandler;
	}

	public void init() throws IBException {
		super.init();
		
		// Runs after super.init(), because it reads dbConf and emmaConf through the parent's
		// configuration.
		readDBMSCF();
	}
	
	public void init(boolean bOldGW) throws IBException {
		super.init();
		
		cfUseOldGateway = bOldGW;
		
		readDBMSCF();
	}
	
	private void readDBMSCF() throws IBException {
		
    	cfSpSockSmtInsert = dbConf.get("spname.sock_smt_insert", "sp_em_sock_smt_insert");
    	cfSpSockSmtRsltSelect = dbConf.get("spname.sock_smt_rslt_select", "sp_em_sock_smt_rslt_select");
    	cfSpSockSmtRsltUpdate = dbConf.get("spname.sock_smt_rslt_update", "sp_em_sock_smt_rslt_update");
    	
    	cfSpSockMmtInsert = dbConf.get("spname.sock_mmt_insert", "sp_em_sock_mmt_insert");
    	cfSpSockMmtRsltSelect = dbConf.get("spname.sock_mmt_rslt_select", "sp_em_sock_mmt_rslt_select");
    	cfSpSockMmtRsltUpdate = dbConf.get("spname.sock_mmt_rslt_update", "sp_em_sock_mmt_rslt_update");
    	
    	try {
    		// Any failure reading the path is rethrown as a ConfigurationException that keeps the
    		// original message and cause.
    		cfMmsMtFilePath = emmaConf.get("file.path.mmsmt", "./attach_file/mmsmt/");
    	} catch (Exception e) {
    		throw new ConfigurationException(e.getMessage(), e);
    	}
    	
	}
	
	public void close() {
		// Each close has its own try, so a null or failing statement is ignored and cannot stop
		// the other one or super.close() from running.
		try {cstmtSmt.close(); cstmtSmt=null;} catch(Exception ignore) {}
		try {cstmtMmt.close(); cstmtMmt=null;} catch(Exception ignore) {}
		
		super.close();
	}
	
	
	/**
	 * The two flags choose which of cstmtSmt and cstmtMmt the subclass prepares.
	 */
	public abstract boolean createCallableStatement(boolean createSmt, boolean createMmt) throws IBException;

	public abstract int execSockSmtInsert(IBQue smtQue, IBQue smtRsltQue, IBPduSocketMtSmsReq reqPdu, IBPduMtSmsReq reqSmt) throws IBException;
	public abstract int execSockSmtInsert(IBPduSocketMtSmsReq reqPdu) throws IBException;
	public abstract int execSockUrlInsert(IBQue smtQue, IBQue smtRsltQue, IBPduSocketMtUrlReq reqPdu, IBPduMtSmsReq reqSmt) throws IBException;
	public abstract int execSockUrlInsert(IBPduSocketMtUrlReq reqPdu) throws IBException;
	public abstract int execSockSmtRsltSelect() throws IBException;
	
	public abstract int execSockMmtInsert(IBQue smtQue, IBPduSocketMtMmsReq reqPdu, IBPduMtMmsReq reqSmt) throws IBException;
	public abstract int execSockMmtRsltSelect() throws IBException;
	
	
}
