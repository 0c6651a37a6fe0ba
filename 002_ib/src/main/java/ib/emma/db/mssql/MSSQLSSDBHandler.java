/*
 * Stores MT SMS and URL message requests received over a socket in an MSSQL database through one
 * stored procedure, running it once per recipient inside a single transaction.
 * createCallableStatement must run first, on a live connection, to prepare the shared cstmtSmt
 * statement from the configured procedure prefix and name. Both insert methods then reuse that
 * statement, differing in the value of parameter 1 and in how the content is built. The
 * connection, statement fields, logger, configuration values and helper methods come from
 * SSDBHandler. The queue-taking overloads and the result-select methods only return fixed values.
 */
package ib.emma.db.mssql;

import ib.emma.db.SSDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;
import ib.pdu.emma.IBPduSocketRecipientInfo;

import java.sql.SQLException;
import java.sql.Timestamp;

public class MSSQLSSDBHandler extends SSDBHandler {
    // Constructor
    public MSSQLSSDBHandler() { }
    /**
     * Passes the index on to SSDBHandler, which decides what it selects.
     */
    public MSSQLSSDBHandler(int dbIndex) { super(dbIndex); }

    public void init() throws IBException {
    	super.init();
    }

    public void init(SessionManager _sessManager) throws IBException
    {
        super.init(_sessManager);
    }

    /**
     * Builds "{ call <prefix><name>(?, ?, ?, ?, ?, ? , ?) }", whose seven placeholders match the
     * seven parameters set by the insert methods. Returns true without preparing anything when
     * useSmt is false.
     */
    public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws IBException {
        String strQuery = null;

        boolean ret = true;

        // Thrown before any statement is touched, so the existing cstmtSmt is left as it was.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            if(useSmt) {
                // Closes the earlier statement before preparing a new one; any error, including a
                // NullPointerException on a null field, is ignored.
                try{ cstmtSmt.close(); cstmtSmt = null;} catch(Exception e) { ; }
                strQuery = new StringBuilder().append("{ call ").append(this.cfDbSpPrefix).append(this.cfSpSockSmtInsert).append("(?, ?, ?, ?, ?, ? , ?) } ").toString();
                cstmtSmt = conn.prepareCall(strQuery);
                if(cstmtSmt == null) ret = false;
            }
            
            return ret;
        } catch(SQLException e) {
        	// On a prepare failure both statement fields are closed; close errors are ignored so
        	// that the original SQLException is the one reported.
        	try { cstmtSmt.close(); } catch(Exception ignore) { ; }
			try { cstmtMmt.close(); } catch(Exception ignore) { ; }        	
            // sqlStateCodeCheck in SSDBHandler decides from the SQL state whether the failure
            // surfaces as a DBException or a SysException.
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        }
    }
 
	/**
	 * Returns the number of rows inserted, which on success equals getRecipientCnt(). Needs
	 * cstmtSmt to have been prepared by createCallableStatement(true, ...).
	 */
	public int execSockSmtInsert(IBPduSocketMtSmsReq pSockMtSmsReq) throws SysException {    
        int insertCount = 0;
        String clientMsgKey = null;
        String clientid = null;
        String clientkey = null;
        String recipient = null;
        String content = null;
        String mtrefkey = null;
        String callback = null;
	    try {
	        if((conn == null) || conn.isClosed()) throw new DBException("DB Connection is not available.");

    		// With auto-commit off, the rows for all recipients are committed together or rolled
    		// back together.
    		conn.setAutoCommit(false);
    		
			// Parameter 1 is "0" on this path and "1" on the URL path; it is set once because it
			// stays the same for every recipient.
			cstmtSmt.setString(1, "0");

			clientkey = pSockMtSmsReq.getClientMsgKey();
			
			content = pSockMtSmsReq.getContent();

			callback = pSockMtSmsReq.getCallback();
			
			// Parameters 2 to 7 are set again on each pass; the recipient number is the only value
			// taken from the current list entry.
			for (int i = 0; i < pSockMtSmsReq.getRecipientCnt(); i++) {
				IBPduSocketRecipientInfo pRecipient = pSockMtSmsReq.getRecipientInfoList().get(i);

				recipient = StringUtil.addNull(pRecipient.getRecipientNum());
				logger.info(" recipient {}", hidePersonalInfo_r(recipient));

				int date_clntreq = pSockMtSmsReq.getRequestDateTime();
				clientid = pSockMtSmsReq.getUserId();

				mtrefkey = StringUtil.addNull(pSockMtSmsReq.getPaymentCode());
				logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

			
				cstmtSmt.setString(2, recipient);				//recipient
			
				cstmtSmt.setString(3, callback);				//callback
			
				cstmtSmt.setString(4, mtrefkey);		        //mtrefkey
			
				cstmtSmt.setString(5, content);  				//contents
			
				cstmtSmt.setString(6, clientid);				//clientid
			
				// Treats the request time as epoch seconds; the 1000L operand makes the
				// multiplication long, so 1700000000 becomes 1,700,000,000,000 ms without int
				// overflow.
				cstmtSmt.setTimestamp(7, new Timestamp(date_clntreq * 1000L));  		//datetimereq
			
                // The timeout is applied only when the flag is exactly "Y".
                if (cfDbQueryTimeoutCheck.equals("Y")) cstmtSmt.setQueryTimeout(cfDbQueryTimeout);
            
                cstmtSmt.executeUpdate();

                logger.info("SOCK SMT DB : {}/{}/{}/{}/{}/{} ", clientMsgKey, "0", hidePersonalInfo_r(recipient), clientid, clientkey, new Timestamp(date_clntreq * 1000L));
                insertCount++;
			}

            // Commits after every recipient has been inserted; with zero recipients nothing is
            // executed and 0 is returned.
            conn.commit();

        } catch(SQLException e) {
            // Rolling back discards the rows already inserted for earlier recipients in this
            // request.
            try { conn.rollback(); } catch(Exception ignore) { ; }

            if(pSockMtSmsReq != null) pSockMtSmsReq.printError();
            
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch(DBException e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            throw e;
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }

            if(pSockMtSmsReq != null) pSockMtSmsReq.printError();

            throw new SysException(e);
        }
        return insertCount;
    }	
	
	/**
	 * Works like execSockSmtInsert, but writes "1" into parameter 1 and stores the URL text
	 * followed by the message content as the contents.
	 */
	public int execSockUrlInsert(IBPduSocketMtUrlReq pSockMtUrlReq) throws SysException {
        int insertCount = 0;
        String clientMsgKey = null;
        String clientid = null;
        String clientkey = null;
        String recipient = null;
        String content = null;
        String mtrefkey = null;
        String callback = null;
	    try {
	        if((conn == null) || conn.isClosed()) throw new DBException("DB Connection is not available.");

    		conn.setAutoCommit(false);
    		
			cstmtSmt.setString(1, "1");

			clientkey = pSockMtUrlReq.getClientMsgKey();
			logger.info(" clientkey{}", clientkey);
        	String strURL = StringUtil.addNull(pSockMtUrlReq.getUrl());
        	// For example, a URL "u" and content "abc" give the stored contents "uabc".
        	content = (new StringBuilder()).append(strURL).append(pSockMtUrlReq.getContent()).toString();
		    logger.info(" content{}", content);
        	
        	callback = pSockMtUrlReq.getCallback();
        	logger.info(" callback{}", hidePersonalInfo_c(callback));
            
			for (int i = 0; i < pSockMtUrlReq.getRecipientCnt(); i++) {
				IBPduSocketRecipientInfo pRecipient = pSockMtUrlReq.getRecipientInfoList().get(i);

				recipient = StringUtil.addNull(pRecipient.getRecipientNum());
        		logger.info(" recipient{}", hidePersonalInfo_r(recipient));
				logger.info(" recipient {}", hidePersonalInfo_r(recipient));
			
				// Read again for each recipient; every row gets the same request time.
				int date_clntreq = pSockMtUrlReq.getRequestDateTime();
			
				clientid = pSockMtUrlReq.getUserId();
				logger.info(" clientid{}", clientid);
			
				mtrefkey = StringUtil.addNull(pSockMtUrlReq.getPaymentCode());
			
				logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));
		
			
				cstmtSmt.setString(2, recipient);				//recipient
			
				cstmtSmt.setString(3, callback);				//callback
			
				cstmtSmt.setString(4, mtrefkey);		        //mtrefkey
			
				cstmtSmt.setString(5, content);  				//contents
			
				cstmtSmt.setString(6, clientid);				//clientid
			
				cstmtSmt.setTimestamp(7, new Timestamp(date_clntreq * 1000L));  		//datetimereq
			
                if (cfDbQueryTimeoutCheck.equals("Y")) cstmtSmt.setQueryTimeout(cfDbQueryTimeout);
            
                cstmtSmt.executeUpdate();

                logger.info("SOCK SMT DB : {}/{}/{}/{}/{}/{} ", clientMsgKey, "0", hidePersonalInfo_r(recipient), clientid, clientkey, new Timestamp(date_clntreq * 1000L));
                insertCount++;
			}

            // Commits all recipient rows of this URL request as one transaction.
            conn.commit();

        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }

            if(pSockMtUrlReq != null) pSockMtUrlReq.printError();
            
            // The same SQL-state check as on the SMS path chooses the exception type.
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch(DBException e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            throw e;
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }

            if(pSockMtUrlReq != null) pSockMtUrlReq.printError();

            throw new SysException(e);
        }
        return insertCount;
    }

	/**
	 * Does no database work and returns 0.
	 */
	@Override
	public int execSockMmtInsert(IBQue ibQue, IBPduSocketMtMmsReq pSockMtMmsReq, IBPduMtMmsReq pMtMmsReq)
			throws IBException {
		return 0;
	}

	/**
	 * Returns 1 with no query, unlike the other select method, which returns 0.
	 */
	@Override
	public int execSockMmtRsltSelect() throws IBException {
		return 1;
	}

	@Override
	public int execSockSmtRsltSelect() throws IBException {
		return 0;
	}

	/**
	 * The queue-based SMS overload does nothing here and returns 0; inserts on this handler go
	 * through the single-argument execSockSmtInsert.
	 */
	@Override
	public int execSockSmtInsert(IBQue ibQue, IBQue ibQueALT, IBPduSocketMtSmsReq pSockMtSmsReq,
			IBPduMtSmsReq pMtSmsReq) throws IBException {
		return 0;
	}

	/**
	 * The queue-based URL overload likewise returns 0 without inserting anything.
	 */
	@Override
	public int execSockUrlInsert(IBQue ibQue, IBQue ibQueALT, IBPduSocketMtUrlReq pSockMtUrlReq, IBPduMtSmsReq pMtSmsReq)
			throws IBException {
		return 0;
	}
	
}
