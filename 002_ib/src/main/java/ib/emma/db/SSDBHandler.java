package ib.emma.db;

import ib.frame.collection.IBQue;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;

import java.sql.CallableStatement;

public abstract class SSDBHandler extends DBHandler {

	protected String cfSpSockSmtInsert = null;
	protected String cfSpSockSmtRsltSelect = null;
	protected String cfSpSockSmtRsltUpdate = null;
	protected String cfSpSockSmtPrSelect = null;
	
	protected String cfSpSockMmtInsert = null;
	protected String cfSpSockMmtRsltSelect = null;
	protected String cfSpSockMmtRsltUpdate = null;
	protected String cfSpSockMmtPrSelect = null;
	
	protected CallableStatement cstmtSmt = null;
	protected CallableStatement cstmtMmt = null;
	
	protected String cfMmsMtFilePath;
	protected boolean cfUseOldGateway = false;
	
	public SSDBHandler() {
	}
	
	public SSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	public void init() throws IBException {
		super.init();
		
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
    		cfMmsMtFilePath = emmaConf.get("file.path.mmsmt", "./attach_file/mmsmt/");
    	} catch (Exception e) {
    		throw new ConfigurationException(e.getMessage(), e);
    	}
    	
	}
	
	public void close() {
		try {cstmtSmt.close(); cstmtSmt=null;} catch(Exception ignore) {}
		try {cstmtMmt.close(); cstmtMmt=null;} catch(Exception ignore) {}
		
		super.close();
	}
	
	
	public abstract boolean createCallableStatement(boolean createSmt, boolean createMmt) throws IBException;

	public abstract int execSockSmtInsert(IBQue smtQue, IBQue smtRsltQue, IBPduSocketMtSmsReq reqPdu, IBPduMtSmsReq reqSmt) throws IBException;
	public abstract int execSockSmtInsert(IBPduSocketMtSmsReq reqPdu) throws IBException;
	public abstract int execSockUrlInsert(IBQue smtQue, IBQue smtRsltQue, IBPduSocketMtUrlReq reqPdu, IBPduMtSmsReq reqSmt) throws IBException;
	public abstract int execSockUrlInsert(IBPduSocketMtUrlReq reqPdu) throws IBException;
	public abstract int execSockSmtRsltSelect() throws IBException;
	
	public abstract int execSockMmtInsert(IBQue smtQue, IBPduSocketMtMmsReq reqPdu, IBPduMtMmsReq reqSmt) throws IBException;
	public abstract int execSockMmtRsltSelect() throws IBException;
	
	
}
