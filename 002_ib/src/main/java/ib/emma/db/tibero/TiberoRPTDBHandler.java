/*
 * Implements the report database operations for a Tibero database by wrapping each stored
 * procedure call in an anonymous PL/SQL block of the form begin
 * <cfDbSpPrefix><package>.<procedure>(args); end;, with the package and procedure names taken from
 * configuration fields inherited from RPTDBHandler. Every method works on the inherited connection
 * conn: it turns auto-commit off, runs the call, commits on success and rolls back on failure. SQL
 * failures become DBException or SysException depending on sqlStateCodeCheck, and other failures
 * are wrapped. Report updates choose a procedure by report type and recipient order, while the log
 * moves run three separately committed steps.
 */
package ib.emma.db.tibero;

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
import java.sql.Timestamp;

/**
 * Declares no fields of its own; the connection, configuration names, logger, callbacks and
 * dbIndex used below are all inherited, so this class only supplies the Tibero call text and the
 * commit and rollback handling around it.
 */
public class TiberoRPTDBHandler extends RPTDBHandler
{
    public TiberoRPTDBHandler()
    {
        super();
    }

    /**
     * The index is handed to the superclass unchanged; updateMtResult later passes the inherited
     * dbIndex to the SMT and MMT callbacks.
     */
    public TiberoRPTDBHandler(int dbIndex)
    {
        super(dbIndex);
    }

    /**
     * Method Name  : init
     * Description  : initialization TiberoRPTDBHandler
     */
    public void init() throws IBException
    {
        // Adds no Tibero-specific setup; all initialisation is done by the superclass.
        super.init();
    }

    public void init(SessionManager _sessManager) throws IBException
    {
        // Passes the session manager to the superclass unchanged.
        super.init(_sessManager);
    }

    /**
     * Method Name  : createSmtTable
     * Description  : Create SMT table if it not exist
     */
    public boolean createSmtTable() throws IBException
    {
        CallableStatement cstmt = null;
        // Builds a call with no arguments; with prefix SP_, package PKG and procedure CREATE the
        // text becomes " begin SP_PKG.CREATE; \n  end; \n ", since the prefix is appended with no
        // separator and the semicolon inside the block is required by PL/SQL.
        String strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgSmt).append(".")
                .append(cfSpSmtCreate).append("; \n ")
                .append(" end; \n ")
                .toString();

        // The connection check sits before the try block, so this DBException reaches the caller
        // directly, with no rollback attempt.
        if(!isConnected())
        {
            throw new DBException("DB Connection is not available.");
        }

        try
        {
            // Auto-commit is switched off so the explicit commit and rollback decide the outcome;
            // the connection is left in manual-commit mode afterwards.
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // executeUpdate only runs the block; its count is ignored and success is reported by
            // returning true.
            cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            // Rollback errors are swallowed so the original SQL failure is the one reported.
            try { conn.rollback(); } catch (Exception e1) { }

            // When sqlStateCodeCheck accepts the SQL state the failure becomes a DBException
            // carrying the driver message; otherwise it is wrapped in SysException.
            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            // Any other exception is rolled back and wrapped in IBException.
            try { conn.rollback(); } catch (Exception e1) { }

            throw new IBException(e);
        }
        finally
        {
            // If prepareCall was never reached or failed, cstmt is still null and the exception
            // from close is swallowed together with any real close failure.
            try { cstmt.close(); } catch (Exception e) { }
        }

        // Reached only after the procedure ran and was committed; every failure path throws
        // instead of returning false.
        return true;
    }

    /**
     * Method Name  : createSmtLogTable
     * Description  : Create SMT Log table if it not exist
     */
    public boolean createSmtLogTable(String yearMonth) throws IBException
    {
        CallableStatement cstmt = null;

        if(!isConnected())
        {
            throw new DBException("DB Connection is not available.");
        }

        // yearMonth is bound as the only IN argument rather than concatenated into the block, so
        // its value never becomes part of the PL/SQL text.
        String strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgSmt).append(".")
                .append(cfSpSmtLogCreate).append("( ? ); \n ")
                .append(" end; \n ")
                .toString();

        try
        {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // A null yearMonth is sent to the procedure as SQL NULL, as JDBC setString defines.
            cstmt.setString(1, yearMonth);
            cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;
    }


    /**
     * Method Name  : createSmtTempTable
     * Description  : Calls the SMT table create procedure
     */
    public boolean createSmtTempTable() throws IBException
    {
        CallableStatement cstmt = null;
        // Calls the procedure named by cfSpSmtCreate in the SMT package, the same call
        // createSmtTable builds.
        String strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgSmt).append(".")
                .append(cfSpSmtCreate).append("; \n ")
                .append(" end; \n ")
                .toString();

        if(!isConnected())
        {
            throw new DBException("DB Connection is not available.");
        }

        try
        {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;
    }

    /**
     * Method Name  : createMmtTable
     * Description  : Create MMT table if it not exist
     */
    public boolean createMmtTable() throws IBException
    {
        CallableStatement cstmt = null;
        // Follows the createSmtTable pattern, but against the MMT package name and the MMT create
        // procedure.
        String strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgMmt).append(".")
                .append(cfSpMmtCreate).append("; \n ")
                .append(" end; \n ")
                .toString();

        if(!isConnected())
        {
            throw new DBException("DB Connection is not available.");
        }

        try
        {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;
    }

    /**
     * Method Name  : createMmtLogTable
     * Description  : Create MMT Log table if it not exist
     */
    public boolean createMmtLogTable(String yearMonth) throws IBException
    {
        CallableStatement cstmt = null;

        if(!isConnected())
        {
            throw new DBException("DB Connection is not available.");
        }

        // yearMonth reaches the MMT log-table procedure the same way createSmtLogTable passes it
        // to the SMT one.
        String strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgMmt).append(".")
                .append(cfSpMmtLogCreate).append("( ? ); \n ")
                .append(" end; \n ")
                .toString();

        try
        {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);
            cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;
    }

    /**
     * Method Name  : updateMtResult
     * Description  : update MT report result for SMT, URL or MMT
     */
    public int updateMtResult(IBPduMtReportReq pMtReportReq)throws DBException, SysException, IBException
    {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        // report types: 1001 = SMT, 1002 = URL, 1003 = MMT
        int reportType = 1001;
        // Placeholders only: each is reassigned from the request before it is used.
        char chBroadcastYn = 'N';
        String clientMsgKey = null;
        String recipientNum = null;

        int recipientOrder = 0;

        // Labels the log line and is set only for report types 1001, 1002 and 1003.
        String logHead = null;

        long startTime = 0;
        long endTime = 0;

        try
        {
            // Checked inside the try, so this DBException passes through the DBException catch
            // below, which attempts a rollback and rethrows it unchanged.
            if ((conn == null) || conn.isClosed())
            {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            reportType = pMtReportReq.getReportType();

            // The client message key is used three ways: as procedure argument 4, in the log line
            // and in the callbacks.
            clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));

            // recipientNum is never bound to the procedure; it is used only for the log line and
            // the callbacks.
            recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));

            recipientOrder = pMtReportReq.getRecipientOrder();
            // A recipient order of 0 selects the tran procedures and any other value the client
            // procedures; e.g. recipientOrder 3 gives 'Y' and, for report type 1001, a call to
            // cfSpSmtClientRsltUpdate.
            chBroadcastYn = ((recipientOrder == 0) ? 'N' : 'Y');

            // Each branch builds an eight-placeholder call, and the count must match the eight
            // parameters bound after the branches.
            if (reportType == 1001)
            {
                logHead = "SMT";

                if (chBroadcastYn == 'N')
                {
                    strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgSmt).append(".")
                            .append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                            .append(" end; \n ")
                            .toString();
                }
                else
                {
                    strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgSmt).append(".")
                            .append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                            .append(" end; \n ")
                            .toString();
                }
            }
            else if (reportType == 1002)
            {
                // URL reports use the SMT package and the same tran and client procedures as SMT,
                // differing only in the log label.
                logHead = "URL";

                if (chBroadcastYn == 'N')
                {
                    strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgSmt).append(".")
                            .append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                            .append(" end; \n ")
                            .toString();
                }
                else
                {
                    strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgSmt).append(".")
                            .append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                            .append(" end; \n ")
                            .toString();
                }
            }
            else if (reportType == 1003)
            {
                // MMT reports switch to the MMT package and its own tran and client result
                // procedures.
                logHead = "MMT";

                if (chBroadcastYn == 'N')
                {
                    strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgMmt).append(".")
                            .append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                            .append(" end; \n ")
                            .toString();
                }
                else
                {
                    strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgMmt).append(".")
                            .append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                            .append(" end; \n ")
                            .toString();
                }
            }

            cstmt = conn.prepareCall(strQuery);

            // Positions must match the procedure signature: 1 IB result code, 2 an empty string, 3
            // rsId, 4 client message key, 5 recipient order, 6 carrier, 7 result time, 8 result
            // count.
            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            // Position 2 always receives an empty string, never a value from the request.
            cstmt.setString(2, "");
            cstmt.setString(3, pMtReportReq.getRsId());
            cstmt.setString(4, clientMsgKey);
            // Binds the same recipient order that chose between the tran and client procedure.
            cstmt.setInt(5, pMtReportReq.getRecipientOrder());
            cstmt.setInt(6, pMtReportReq.getCarrier());
            // The Timestamp(long) constructor treats getDateRslt as epoch milliseconds; the raw
            // long value is what the callbacks receive.
            cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));

            cstmt.setInt(8, pMtReportReq.getMtResCnt());

            // Timing starts after binding, so the logged milliseconds cover only execution and
            // commit.
            startTime = System.currentTimeMillis();

            updatedCount = cstmt.executeUpdate();
            // The commit comes before logging and callbacks, so the stored result stays even if a
            // later step fails.
            conn.commit();

            endTime = System.currentTimeMillis();

            // recipientNum passes through hidePersonalInfo_r before logging, while the callbacks
            // get it unmodified; a line reads like "SMT RPT: key/0/<number>/1/12ms".
            logger.info("{} RPT: {}/{}/{}/{}/{}ms", new Object[] { logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfo_r(recipientNum), updatedCount, (endTime - startTime) });

            // Callbacks run in their own try, so a callback exception is only logged: the update
            // is already committed and updatedCount is still returned.
            try
            {
                // Both SMT and URL reports go to the SMT callback, and only when callbackManager
                // enables it.
                if ((reportType == 1001) || (reportType == 1002))
                {
                    if (callbackManager.getUseSmtCallback())
                    {
                        smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                    }
                }
                else if (reportType == 1003)
                {
                    // MMT reports use the separate MMT callback switch.
                    if (callbackManager.getUseMmtCallback())
                    {
                        mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
            }
        }
        catch (DBException e)
        {
            // Reached from the connection check; if conn is null the rollback throws and that is
            // swallowed.
            try { conn.rollback(); } catch (Exception e1) { }

            throw e;
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            // Same SQL-state mapping as the create methods, applied after rollback.
            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as a null key or number object in the request, is rolled
            // back and wrapped in IBException.
            try { conn.rollback(); } catch (Exception e1) { }

            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        // Returned only after a successful commit; it holds the count the driver reported for the
        // block.
        return updatedCount;
    }

    /**
     * Method Name  : updateDlrResult
     * Description  : update DLR report result for SMT
     */
    public int updateDlrResult(IBPduDlrReportReq pDlrReportReq)throws DBException, SysException, IBException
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
            if ((conn == null) || conn.isClosed())
            {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            clientMsgKey = StringUtil.nvl(pDlrReportReq.getClientMsgKey().getString(true));

            recipientOrder = pDlrReportReq.getRecipientOrder();
            // Same broadcast rule as updateMtResult, but DLR reports always use the SMT package:
            // order 0 picks the tran DLR procedure, any other value the client one.
            chBroadcastYn = ((recipientOrder == 0) ? 'N' : 'Y');

            if (chBroadcastYn == 'N')
            {
                // DLR calls take four placeholders, in an order different from the MT result
                // calls.
                strQuery = new StringBuilder().append(" begin ")
                        .append(cfDbSpPrefix)
                        .append(cfPkgSmt).append(".")
                        .append(cfSpSmtTranDlrRsltUpdate).append("(?, ?, ?, ?); \n ")
                        .append(" end; \n ")
                        .toString();
            }
            else
            {
                strQuery = new StringBuilder().append(" begin ")
                        .append(cfDbSpPrefix)
                        .append(cfPkgSmt).append(".")
                        .append(cfSpSmtClientDlrRsltUpdate).append("(?, ?, ?, ?); \n ")
                        .append(" end; \n ")
                        .toString();
            }

            cstmt = conn.prepareCall(strQuery);

            // Order here is key, result time, IB result code, recipient order; it must match the
            // DLR procedures' parameters.
            cstmt.setString(1, clientMsgKey);
            cstmt.setTimestamp(2, new Timestamp(pDlrReportReq.getDateRslt()));
            cstmt.setString(3, pDlrReportReq.getMtReportCodeIB());
            cstmt.setInt(4, pDlrReportReq.getRecipientOrder());

            // The timeout is applied only when the flag equals "Y" exactly, case included; this is
            // the only call in the class that sets one, and JDBC reads cfDbQueryTimeout as
            // seconds.
            if (cfDbQueryTimeoutCheck.equals("Y")){
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            
            startTime = System.currentTimeMillis();

            updatedCount = cstmt.executeUpdate();
            conn.commit();

            endTime = System.currentTimeMillis();

            // The DLR log line carries only key, count and elapsed time, with no recipient number
            // or order.
            logger.info("{} RPT: {}/{}/{}ms", new Object[] { "DLR", clientMsgKey, updatedCount, (endTime - startTime) });
        }
        catch (DBException e)
        {
            // Same rollback-and-rethrow path as updateMtResult for the connection check.
            try { conn.rollback(); } catch (Exception e1) { }

            throw e;
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            // Non-SQL failures, including a null client key object, are wrapped in IBException.
            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }

    /**
     * Method Name  : moveSmtToLog
     * Description  : Move SMT tran and client results to log, then delete SMT tran results
     */
    public int moveSmtToLog() throws SysException
    {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try
        {
            if ((conn == null) || conn.isClosed())
            {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // Step 1 calls the SMT tran log-move procedure with cfEmmaId as its single argument.
            strQuery = new StringBuilder().append(" begin ")
                    .append(cfDbSpPrefix)
                    .append(cfPkgSmt).append(".")
                    .append(cfSpSmtTranLogMove).append("(?); \n ")
                    .append(" end; \n ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            // Closed before the variable is reused, so the finally block only handles whichever
            // statement is current when it runs.
            cstmt.close();

            // Each step commits on its own: if step 2 or 3 fails, only that step is rolled back
            // and earlier moves stay committed.
            conn.commit();

            conn.setAutoCommit(false);

            // Step 2 calls the SMT client log-move procedure, again with cfEmmaId.
            strQuery = new StringBuilder().append(" begin ")
                    .append(cfDbSpPrefix)
                    .append(cfPkgSmt).append(".")
                    .append(cfSpSmtClientLogMove).append("(?); \n ")
                    .append(" end; \n ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            // updatedCount adds up the three steps; counts of 5, 2 and 5 return 12.
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();

            conn.setAutoCommit(false);

            // Step 3 calls the SMT tran result delete, which takes no argument; it is the same
            // call deleteSmtTranRslt makes.
            strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgSmt).append(".")
                .append(cfSpSmtTranRsltDelete).append("; \n ")
                .append(" end; \n ")
                .toString();
            cstmt = conn.prepareCall(strQuery);
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();
        }
        catch (SQLException e)
        {
            // SQLException is caught first; the DBException produced here is not caught by the
            // later DBException clause and goes straight to the caller.
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (DBException e)
        {
            // Catches the DBException from the connection check, rolls back and rethrows it
            // unchanged.
            try { conn.rollback(); } catch (Exception e1) { }

            throw e;
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            // Other failures here are wrapped in SysException, the only type this method declares,
            // instead of IBException.
            throw new SysException(e);
        }
        finally
        {
            // Closing the already-closed last statement again is allowed by JDBC and has no
            // effect.
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }

    /**
     * Method Name  : moveMmtToLog
     * Description  : Move MMT tran and client results to log, then delete MMT tran results
     */
    public int moveMmtToLog() throws SysException
    {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try
        {
            if ((conn == null) || conn.isClosed())
            {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // Mirrors moveSmtToLog step for step, with the MMT package and procedures.
            strQuery = new StringBuilder().append(" begin ")
                    .append(cfDbSpPrefix)
                    .append(cfPkgMmt).append(".")
                    .append(cfSpMmtTranLogMove).append("(?); \n ")
                    .append(" end; \n ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            // Committed separately, so a later MMT step failing leaves this move in place.
            conn.commit();

            conn.setAutoCommit(false);

            strQuery = new StringBuilder().append(" begin ")
                    .append(cfDbSpPrefix)
                    .append(cfPkgMmt).append(".")
                    .append(cfSpMmtClientLogMove).append("(?); \n ")
                    .append(" end; \n ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();

            conn.setAutoCommit(false);

            strQuery = new StringBuilder().append(" begin ")
                .append(cfDbSpPrefix)
                .append(cfPkgMmt).append(".")
                .append(cfSpMmtTranRsltDelete).append("; \n ")
                .append(" end; \n ")
                .toString();
            cstmt = conn.prepareCall(strQuery);
            // This last statement is not closed in the try; the finally block closes it.
            updatedCount += cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (DBException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw e;
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new SysException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        // Sum of the counts reported by all three MMT steps.
        return updatedCount;
    }

    /**
     * Method Name  : validationQuery
     * Description  : DB Connection Validation Query
     */
    public int validationQuery() throws SysException
    {
        PreparedStatement pstmt = null;
        // A minimal query against dual; only success or failure matters, so the result set is
        // never read.
        String validation = "select 1 from dual";

        try
        {
            // No connection check, auto-commit change or rollback here because the query only
            // reads.
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();

            logger.debug("SELECT query is completed..");
        }
        catch (SQLException e)
        {
            // The driver message is logged at info level before the failure is mapped to an
            // exception.
            logger.info(e.getMessage());

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        finally
        {
            try { pstmt.close(); } catch (Exception e) { }
        }

        // Always 0 on success; failure is signalled only by an exception.
        return 0;
    }

    /**
     * Method Name  : deleteSmtTranRslt
     * Description  : Delete SMT tran results
     */
    public int deleteSmtTranRslt() throws SysException
    {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try
        {
            if ((conn == null) || conn.isClosed())
            {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // The same tran result delete that step 3 of moveSmtToLog runs, committed here as a
            // transaction of its own.
            strQuery = new StringBuilder().append(" begin ")
                    .append(cfDbSpPrefix)
                    .append(cfPkgSmt).append(".")
                    .append(cfSpSmtTranRsltDelete).append("; \n ")
                    .append(" end; \n ")
                    .toString();
            cstmt = conn.prepareCall(strQuery);
            updatedCount += cstmt.executeUpdate();
            // Closed early; the finally block closes it again, which JDBC treats as a no-op.
            cstmt.close();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (DBException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw e;
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new SysException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }

    /**
     * Method Name  : deleteMmtTranRslt
     * Description  : Delete MMT tran results
     */
    public int deleteMmtTranRslt() throws SysException
    {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try
        {
            if ((conn == null) || conn.isClosed())
            {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // MMT counterpart of deleteSmtTranRslt, using the MMT package and delete procedure.
            strQuery = new StringBuilder().append(" begin ")
                    .append(cfDbSpPrefix)
                    .append(cfPkgMmt).append(".")
                    .append(cfSpMmtTranRsltDelete).append("; \n ")
                    .append(" end; \n ")
                    .toString();
            cstmt = conn.prepareCall(strQuery);
            // The statement stays open until the finally block closes it.
            updatedCount += cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (DBException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw e;
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            throw new SysException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }

    /**
     * Runs the common package privilege-check procedure with no arguments; success returns true,
     * and any failure of the call surfaces as an exception, never as false.
     */
    public boolean testDBPrivileges() throws IBException
    {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder().append(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgCom).append(".")
                            .append(cfSpCommonCheckPriv).append("; \n ")
                            .append(" end; \n ")
                            .toString();

        // As in the create methods, this check is outside the try, so no rollback is attempted.
        if(!isConnected())
        {
            throw new DBException("DB Connection is not available.");
        }

        try
        {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();

            // Committed even though the call is only a check, keeping the same pattern as the
            // other procedure calls.
            conn.commit();
        }
        catch (SQLException e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            if (sqlStateCodeCheck(e.getSQLState()))
            {
                throw new DBException(e.getMessage(), e);
            }
            else
            {
                throw new SysException(e);
            }
        }
        catch (Exception e)
        {
            try { conn.rollback(); } catch (Exception e1) { }

            // Non-SQL failures are wrapped in IBException, matching the declared throws clause.
            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;

    }

}
