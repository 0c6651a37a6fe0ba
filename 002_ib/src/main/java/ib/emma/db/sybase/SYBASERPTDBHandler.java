/*
 * Writes message report results and housekeeping changes to a database by calling stored
 * procedures, each named by the inherited prefix cfDbSpPrefix plus a per-procedure name. Most
 * methods follow one pattern: check the connection, build a JDBC call escape string, bind
 * parameters, set a query timeout when cfDbQueryTimeoutCheck equals "Y", execute, then commit. On
 * failure they roll back and map SQLExceptions, using sqlStateCodeCheck on the SQL state, to
 * DBException or SysException. All methods share the inherited connection conn, and each sets its
 * own auto-commit mode before executing. The report updates choose a procedure by whether
 * recipientOrder is zero, and the MT update then notifies the configured callbacks.
 */
package ib.emma.db.sybase;

import ib.emma.db.RPTDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduDlrReportReq;
import ib.pdu.emma.IBPduMtReportReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SYBASERPTDBHandler extends RPTDBHandler {

public SYBASERPTDBHandler()
{
}

/**
 * Hands the index to the base class; updateMtResult later passes the inherited dbIndex to the SMT
 * and MMT callbacks.
 */
public SYBASERPTDBHandler(int _dbIndex)
{
    super(_dbIndex);
}

public void init() throws IBException
{
    super.init();
}


public void init(SessionManager _sessManager) throws IBException
{
    super.init(_sessManager);
}


/**
 * Runs the SMT create procedure with no arguments inside one transaction; it returns true on
 * success, and every failure is thrown rather than returned as false.
 */
public boolean createSmtTable() throws IBException
{
    CallableStatement cstmt = null;
    String strQuery = " { call " + cfDbSpPrefix + cfSpSmtCreate + "() } ";

    // The check sits outside the try, so this DBException reaches the caller without a rollback
    // attempt.
    if(!isConnected())
    	throw new DBException("DB Connection is not available.");

        try {
            // Auto-commit is turned off so that the commit below, or the rollback in the catch
            // blocks, decides the outcome.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            // The comparison is exact and case-sensitive, so a value such as "y" leaves the
            // statement without a timeout.
            if(cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            // A failing rollback is ignored so that the original SQLException is the one that gets
            // mapped and thrown.
            try { conn.rollback(); } catch(Exception ee) {}
            // sqlStateCodeCheck decides the exception type: a true result gives a DBException
            // carrying the driver message, a false one a SysException wrapping the SQLException.
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception ee) {}
            throw new IBException(e);
        } finally {
          // cstmt is still null if prepareCall failed; the resulting NullPointerException is
          // swallowed here like any other close error.
          try { cstmt.close(); } catch(Exception e) {}
        }

    return true;
}


/**
 * Same flow as createSmtTable, but yearMonth is bound as the procedure's only parameter and passed
 * on unchecked, so its format is left to the procedure.
 */
public boolean createSmtLogTable(String yearMonth) throws IBException
{
    CallableStatement cstmt = null;

    if(!isConnected())
    	throw new DBException("DB Connection is not available.");

    String strQuery = " { call " + cfDbSpPrefix + cfSpSmtLogCreate + "( ? ) } ";

    try {
        conn.setAutoCommit(false);
        cstmt = conn.prepareCall(strQuery);

        cstmt.setString(1, yearMonth);

        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        cstmt.executeUpdate();
        conn.commit();

    } catch (SQLException e) {
        try { conn.rollback(); } catch(Exception ee) {}
        if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
        else throw new SysException(e);
    } catch (Exception e) {
        try { conn.rollback(); } catch(Exception ee) {}
        throw new IBException(e);
    } finally {
      try { cstmt.close(); } catch(Exception e) {}
    }

    return true;
}


/**
 * MMT counterpart of createSmtTable, calling cfSpMmtCreate with no arguments.
 */
public boolean createMmtTable() throws IBException
{
    CallableStatement cstmt = null;
    String strQuery = " { call " + cfDbSpPrefix + cfSpMmtCreate + "() } ";

    if(!isConnected())
    	throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            if(cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            try { conn.rollback(); } catch(Exception ee) {}
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception ee) {}
            throw new IBException(e);
        } finally {
          try { cstmt.close(); } catch(Exception e) {}
        }

    return true;
}


/**
 * MMT counterpart of createSmtLogTable, binding yearMonth as the only argument to
 * cfSpMmtLogCreate.
 */
public boolean createMmtLogTable(String yearMonth) throws IBException
{
    CallableStatement cstmt = null;

    if(!isConnected())
    	throw new DBException("DB Connection is not available.");

    String strQuery = " { call " + cfDbSpPrefix + cfSpMmtLogCreate + "( ? ) } ";

    try {
        conn.setAutoCommit(false);
        cstmt = conn.prepareCall(strQuery);

        cstmt.setString(1, yearMonth);

        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        cstmt.executeUpdate();
        conn.commit();

    } catch (SQLException e) {
        try { conn.rollback(); } catch(Exception ee) {}
        if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
        else throw new SysException(e);
    } catch (Exception e) {
        try { conn.rollback(); } catch(Exception ee) {}
        throw new IBException(e);
    } finally {
      try { cstmt.close(); } catch(Exception e) {}
    }

    return true;
}




/**
 * Records one MT report: it picks a result-update procedure from the report type and recipient
 * order, binds eight values, commits, logs the timing, then runs the SMT or MMT callback when
 * enabled. It returns the executeUpdate count.
 */
public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
{
	CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;
	int reportType = 1001;
	char chBroadcastYn = 'N';
	String clientMsgKey = null;
	String recipientNum = null;
	String logHead = null;
	int recipientOrder = 0;
        long startTime = 0;
        long endTime = 0;

	try
	{
	    // This DBException is thrown inside the try, so the DBException catch below tries a
	    // rollback before rethrowing it unchanged.
	    if(conn == null || conn.isClosed())
		throw new DBException("DB Connection is not available.");
	        conn.setAutoCommit(false);

	    // Report type check
	    reportType = pMtReportReq.getReportType();
	    clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
	    recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
	    recipientOrder = pMtReportReq.getRecipientOrder();
	    // A recipientOrder of 0 selects the Tran procedure and any other value selects the Client
	    // one; for example, order 3 gives 'Y', so an SMT report calls cfSpSmtClientRsltUpdate.
	    chBroadcastYn = (recipientOrder==0) ?  'N' :  'Y';

	    if (logger.isTraceEnabled()) {
	        logger.trace("reportType: {}", reportType);
	        logger.trace("ClientMsgKey: {}", clientMsgKey);
	        // The recipient number is logged only after passing through hidePersonalInfo_r, both
	        // here and in the info line after the update.
	        logger.trace("recipientNum: {}", hidePersonalInfo_r(recipientNum));
	        logger.trace("recipientOrder: {}", recipientOrder);
	        logger.trace("chBroadcastYn: {}", chBroadcastYn);
	    }

	    // 1001: SMT, 1002: URL, 1003: MMT
	    if(reportType == 1001) {
	        logHead = "SMT";
	        if(chBroadcastYn == 'N')
	            strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) } ";
	        else
	            strQuery = " { call " + cfDbSpPrefix + cfSpSmtClientRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) }";
	    } else if(reportType == 1002) {
	        // Type 1002 calls the same SMT procedures as 1001 and differs only in its log label.
	        // Any type other than 1001, 1002 or 1003 leaves strQuery and logHead null when
	        // prepareCall runs.
	        logHead = "URL";
	        if(chBroadcastYn == 'N')
	            strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) }";
	        else
	            strQuery = " { call " + cfDbSpPrefix + cfSpSmtClientRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) }";
	    } else if(reportType == 1003) {
	        logHead = "MMT";
	        if(chBroadcastYn == 'N')
	            strQuery = " { call " + cfDbSpPrefix + cfSpMmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) } ";
	        else
	            strQuery = " { call " + cfDbSpPrefix + cfSpMmtClientRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) }";
	    }


	    cstmt = conn.prepareCall(strQuery);
	    // The eight placeholders are bound by position in this order, which must match the
	    // procedure's parameter list.
	    cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
	    // The second parameter is always an empty string, whatever the report.
	    cstmt.setString(2, "");
	    cstmt.setString(3, pMtReportReq.getRsId());
	    cstmt.setString(4, clientMsgKey);
	    cstmt.setInt(5, pMtReportReq.getRecipientOrder());
	    cstmt.setInt(6, pMtReportReq.getCarrier());
	    // getDateRslt is passed to the Timestamp constructor, which treats the long as
	    // milliseconds since the epoch.
	    cstmt.setTimestamp(7, new java.sql.Timestamp(pMtReportReq.getDateRslt()));
	    cstmt.setInt(8, pMtReportReq.getMtResCnt());

            if(cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);

           // The measured time spans both executeUpdate and the commit, and it appears as the
           // final ms value in the info log.
           startTime = System.currentTimeMillis();
	    updatedCount = cstmt.executeUpdate();
	    conn.commit();
           endTime = System.currentTimeMillis();

	    // Logs label, message key, recipient order, masked number, updated count and elapsed ms,
	    // separated by slashes.
	    logger.info("{} RPT: {}/{}/{}/{}/{}ms", logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfo_r(recipientNum), updatedCount, (endTime-startTime));

	    // Report Type Check
	    try
	    {
	        // Callbacks run only after the commit and inside their own try, so a callback failure
	        // is logged but neither rolls back the update nor changes the returned count.
	        if(reportType == 1001 || reportType == 1002)
	        {
                // The SMT callback serves both type 1001 and type 1002 reports.
                if (callbackManager.getUseSmtCallback()) {
                    smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                }
	        } else if(reportType == 1003) {
                if (callbackManager.getUseMmtCallback()) {
                    mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                }
	        }

	    }
	    catch(Exception e)
	    {
	        logger.error("Exception occurred when processing MTREPORT callback doAfterDeque()", e);
	    }

	}
	catch(DBException e)
	{
	    // Reached when the connection check fails; if conn is null, the rollback's own exception
	    // is swallowed and the original DBException is rethrown.
	    try { conn.rollback(); } catch(Exception ee) {}
	    throw e;
	}
	catch(SQLException e)
	{
	    try { conn.rollback(); } catch(Exception ee) {}
	    if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
	    else throw new SysException(e);
	}
	catch(Exception e)
	{
	    try { conn.rollback(); } catch(Exception ee) {}
	    throw new IBException(e);
	}
	finally
	{
	    try { cstmt.close(); } catch(Exception e) {}
	}

	return updatedCount;
}


/**
 * Records a delivery report through the SMT procedures only, choosing Tran or Client by
 * recipientOrder as updateMtResult does, with four bound values and no callback.
 */
public int updateDlrResult(IBPduDlrReportReq pDlrReportReq) throws DBException, SysException, IBException
{
	CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;
	char chBroadcastYn = 'N';
	String clientMsgKey = null;
	int recipientOrder = 0;
        long startTime = 0;
        long endTime = 0;

	try
	{
	    if(conn == null || conn.isClosed())
		throw new DBException("DB Connection is not available.");
	        conn.setAutoCommit(false);

	    clientMsgKey = StringUtil.nvl(pDlrReportReq.getClientMsgKey().getString(true));
	    recipientOrder = pDlrReportReq.getRecipientOrder();
	    // For example, recipientOrder 0 gives 'N' and calls cfSpSmtTranDlrRsltUpdate; any other
	    // order calls cfSpSmtClientDlrRsltUpdate.
	    chBroadcastYn = (recipientOrder==0) ?  'N' :  'Y';

	    if(chBroadcastYn == 'N')
            strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranDlrRsltUpdate + "(?, ?, ?, ?) } ";
        else
            strQuery = " { call " + cfDbSpPrefix + cfSpSmtClientDlrRsltUpdate + "(?, ?, ?, ?) } ";

        // Unlike the other calls, this statement gets no query timeout, whatever
        // cfDbQueryTimeoutCheck holds.
        cstmt = conn.prepareCall(strQuery);
        cstmt.setString(1, clientMsgKey);
        cstmt.setTimestamp(2, new java.sql.Timestamp(pDlrReportReq.getDateRslt()));
        cstmt.setString(3, pDlrReportReq.getMtReportCodeIB());
        cstmt.setInt(4, pDlrReportReq.getRecipientOrder());

        startTime = System.currentTimeMillis();
	    updatedCount = cstmt.executeUpdate();
	    conn.commit();
        endTime = System.currentTimeMillis();

	    // The log line carries only the fixed label, message key, updated count and elapsed ms; it
	    // omits the recipient number.
	    logger.info("{} RPT: {}/{}/{}ms", "DLR", clientMsgKey, updatedCount, (endTime-startTime));
	}
	catch(DBException e)
	{
	    try { conn.rollback(); } catch(Exception ee) {}
	    throw e;
	}
	catch(SQLException e)
	{
	    try { conn.rollback(); } catch(Exception ee) {}
	    if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
	    else throw new SysException(e);
	}
	catch(Exception e)
	{
	    try { conn.rollback(); } catch(Exception ee) {}
	    throw new IBException(e);
	}
	finally
	{
	    try { cstmt.close(); } catch(Exception e) {}
	}
	return updatedCount;
}


/**
 * Moves SMT rows to the log tables in three calls. The two moves run with auto-commit on, so each
 * is committed as soon as it completes and a later rollback cannot undo them. The closing delete
 * runs with auto-commit off and is committed on its own.
 */
public int moveSmtToLog() throws SysException
{
    CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;

    try
    {
        if(conn == null || conn.isClosed())
        throw new DBException("DB Connection is not available.");

        conn.setAutoCommit(true);

        strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranLogMove + "(?) } ";

        cstmt = conn.prepareCall(strQuery);
        // Both move procedures receive cfEmmaId as their only argument; the delete procedure takes
        // none.
        cstmt.setString(1, cfEmmaId);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        // updatedCount adds up all three calls; for example, moves of 5 and 2 rows and a delete of
        // 7 return 14.
        updatedCount += cstmt.executeUpdate();
        // Each statement is closed before cstmt is reassigned; the finally block closes only the
        // last one, and a repeated close error is swallowed.
        cstmt.close();

        // The count logged after each step is the running total, not that step's own count.
        logger.debug("Done {} : cnt={}", cfSpSmtTranLogMove, updatedCount);

        conn.setAutoCommit(true);
        strQuery = " { call " + cfDbSpPrefix + cfSpSmtClientLogMove + "(?) } ";
        cstmt = conn.prepareCall(strQuery);
        cstmt.setString(1, cfEmmaId);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        logger.debug("Done {} : cnt={}", cfSpSmtClientLogMove, updatedCount);

        // Auto-commit is turned off only for the delete, so the commit below and the rollback in
        // the catch blocks cover just this step.
        conn.setAutoCommit(false);
        strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranRsltDelete + "() } ";
        cstmt = conn.prepareCall(strQuery);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        conn.commit();
        logger.debug("Done {} : cnt={}", cfSpSmtTranRsltDelete, updatedCount);

    }
    catch(SQLException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
        else throw new SysException(e);
    }
    catch(DBException e)
    {
        // DBException is caught here for the connection check; a DBException created in the
        // SQLException handler above is not caught by this sibling block.
        try { conn.rollback(); } catch(Exception ee) {}
        throw e;
    }
    catch(Exception e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        // Other exceptions become SysException here, whereas the create methods wrap them in
        // IBException.
        throw new SysException(e);
    }
    finally {
        try { cstmt.close(); } catch(Exception e) {}
    }

    return  updatedCount;
}


/**
 * MMT counterpart of moveSmtToLog: two auto-committed moves keyed by cfEmmaId, then a committed
 * delete, returning the sum of the three counts.
 */
public int moveMmtToLog() throws SysException
{
    CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;

    try
    {
        if(conn == null || conn.isClosed())
        throw new DBException("DB Connection is not available.");

        conn.setAutoCommit(true);

        strQuery = " { call " + cfDbSpPrefix + cfSpMmtTranLogMove + "(?) } ";

        cstmt = conn.prepareCall(strQuery);
        cstmt.setString(1, cfEmmaId);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        logger.debug("Done {} : cnt={}", cfSpMmtTranLogMove, updatedCount);

        conn.setAutoCommit(true);
        strQuery = " { call " + cfDbSpPrefix + cfSpMmtClientLogMove + "(?) } ";
        cstmt = conn.prepareCall(strQuery);
        cstmt.setString(1, cfEmmaId);

        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        logger.debug("Done {} : cnt={}", cfSpMmtClientLogMove, updatedCount);

        // As in the SMT version, only this delete step takes part in the transaction that commit
        // or rollback controls.
        conn.setAutoCommit(false);
        strQuery = " { call " + cfDbSpPrefix + cfSpMmtTranRsltDelete + "() } ";
        cstmt = conn.prepareCall(strQuery);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        conn.commit();
        logger.debug("Done {} : cnt={}", cfSpMmtTranRsltDelete, updatedCount);

    }
    catch(SQLException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
        else throw new SysException(e);
    }
    catch(DBException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        throw e;
    }
    catch(Exception e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        throw new SysException(e);
    }
    finally {
        try { cstmt.close(); } catch(Exception e) {}
    }

    return  updatedCount;
}


/**
 * Checks the connection by running "select 1" and discarding the result. It returns 0 whenever no
 * exception is thrown, and it sets no timeout and no auto-commit mode.
 */
public int validationQuery() throws SysException
{
    PreparedStatement pstmt = null;
    String validation = "select 1";
    try {
         pstmt = conn.prepareStatement(validation);
         pstmt.executeQuery();
         logger.debug("SELECT query is completed..");
    }
    catch(SQLException e){
      // The driver message is logged at info level before the exception is mapped by SQL state.
      logger.info(e.getMessage());
      if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
      else throw new SysException(e);
    }
    finally {
        try { pstmt.close(); } catch(Exception e) {}
    }

    return 0;
}



/**
 * Runs on its own the same delete that ends moveSmtToLog, in one transaction, and returns its
 * executeUpdate count.
 */
public int deleteSmtTranRslt() throws SysException
{
    CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;

    try
    {
        if(conn == null || conn.isClosed())
        throw new DBException("DB Connection is not available.");

        conn.setAutoCommit(false);

        strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranRsltDelete + "() } ";
        cstmt = conn.prepareCall(strQuery);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        conn.commit();
        logger.debug("Done {} : cnt={}", cfSpSmtTranRsltDelete, updatedCount);

    }
    catch(SQLException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
        else throw new SysException(e);
    }
    catch(DBException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        throw e;
    }
    catch(Exception e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        throw new SysException(e);
    }
    finally {
        try { cstmt.close(); } catch(Exception e) {}
    }

    return  updatedCount;
}


/**
 * MMT counterpart of deleteSmtTranRslt, calling cfSpMmtTranRsltDelete in one committed
 * transaction.
 */
public int deleteMmtTranRslt() throws SysException
{
    CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;

    try
    {
        if(conn == null || conn.isClosed())
        throw new DBException("DB Connection is not available.");

        conn.setAutoCommit(false);

        strQuery = " { call " + cfDbSpPrefix + cfSpMmtTranRsltDelete + "() } ";
        cstmt = conn.prepareCall(strQuery);
        if(cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        updatedCount += cstmt.executeUpdate();
        cstmt.close();

        conn.commit();
        logger.debug("Done {} : cnt={}", cfSpMmtTranRsltDelete, updatedCount);

    }
    catch(SQLException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
        else throw new SysException(e);
    }
    catch(DBException e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        throw e;
    }
    catch(Exception e)
    {
        try { conn.rollback(); } catch(Exception ee) {}
        throw new SysException(e);
    }
    finally {
        try { cstmt.close(); } catch(Exception e) {}
    }

    return  updatedCount;
}


/**
 * Calls the common privilege-check procedure inside a transaction. Success means the call ran
 * without an exception, so true is the only value returned and any failure is thrown.
 */
public boolean testDBPrivileges() throws IBException
{
    CallableStatement cstmt = null;
    String strQuery = "{ call " + cfDbSpPrefix + cfSpCommonCheckPriv + "() }";

    if(!isConnected())
    	throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            if(cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            try { conn.rollback(); } catch(Exception ee) {}
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception ee) {}
            throw new IBException(e);
        } finally {
          try { cstmt.close(); } catch(Exception e) {}
        }

    return true;
}


}
