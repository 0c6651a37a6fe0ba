/*
 * Runs the reporting database's stored procedures through JDBC callable statements. Every method
 * uses the connection, configuration values, logger and callbacks inherited from RPTDBHandler.
 * Each operation builds a call string from cfDbSpPrefix and a configured procedure name, turns
 * auto-commit off, applies the query timeout when enabled, executes the call and commits. On
 * failure it attempts a rollback and rethrows: an SQLException becomes a DBException or a
 * SysException depending on sqlStateCodeCheck. Report updates pick a procedure from the report
 * type and the recipient order, then fire a callback after the commit. Housekeeping methods create
 * tables, move rows to log tables and delete result rows.
 */
package ib.emma.db.mssql;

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
 * Declares no fields of its own; conn, dbIndex, logger, callbackManager, smtCallback, mmtCallback
 * and every cf* value come from the parent, so all methods share one connection and its
 * auto-commit setting.
 */
public class MSSQLRPTDBHandler extends RPTDBHandler {

    public MSSQLRPTDBHandler() {
        super();
    }

    public MSSQLRPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }

    @Override
    public void init(SessionManager _sessManager) throws IBException {
        super.init(_sessManager);
    }

    /**
     * Calls the SMT table-creation procedure with no arguments and returns true when it completes;
     * every failure leaves as an exception, so false is never returned.
     */
    @Override
    public boolean createSmtTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = null;

        // With prefix P and procedure name N this yields " { call PN() } ", the JDBC escape form
        // for a procedure call with no parameters.
        strQuery = new StringBuilder(100).append(" { call ").append(cfDbSpPrefix).append(cfSpSmtCreate).append("() } ").toString();

        // This check sits outside the try, so this DBException propagates directly with no
        // rollback attempt.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // With auto-commit off, the explicit commit or rollback below decides whether the
            // procedure's work is kept.
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);

            // Only the exact string "Y" enables the timeout, so "y" or "YES" leave it unset;
            // setQueryTimeout takes seconds.
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // The update count is not used; reaching the commit without an exception is what
            // counts as success.
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // The SQLState picks the exception type: when sqlStateCodeCheck accepts it, a
            // DBException carrying the driver message and cause is thrown, otherwise a
            // SysException wraps the original.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // Any non-SQL failure after the connection check is rolled back like an SQL one and
            // wrapped in IBException.
            throw new IBException(e);
        } finally {
            try {
                // cstmt is still null if prepareCall was never reached; the resulting exception is
                // swallowed here like any other close failure.
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return true;
    }

    @Override
    public boolean createSmtLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;
        String strQuery;

        // Here the connection is checked before the call text is built; the order makes no
        // difference because building the string does not touch the database.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        strQuery = new StringBuilder(100).append(" { call ").append(cfDbSpPrefix).append(cfSpSmtLogCreate).append("( ? ) } ").toString();

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return true;
    }

    @Override
    public boolean createMmtTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery;

        strQuery = new StringBuilder(100).append(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return true;
    }

    @Override
    public boolean createMmtLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;
        String strQuery;

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        strQuery = new StringBuilder(100).append(" { call ").append(cfDbSpPrefix).append(cfSpMmtLogCreate).append("( ? ) } ").toString();

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return true;
    }

    @Override
    public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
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

        try {
            // This check is inside the try, so the DBException is caught below, a rollback is
            // attempted and the same exception is rethrown.
            if ((conn == null) || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            conn.setAutoCommit(false);

            reportType = pMtReportReq.getReportType();
            clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
            recipientOrder = pMtReportReq.getRecipientOrder();
            // A recipient order of 0 selects the Tran procedure and any other order selects the
            // Client procedure; for example order 0 gives 'N' and order 3 gives 'Y'.
            chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';

            if (logger.isTraceEnabled()) {
                logger.trace("reportType: {}", reportType);
                logger.trace("ClientMsgKey: {}", clientMsgKey);
                // The recipient number only appears in logs after hidePersonalInfo_r masking; none
                // of the eight bound parameters uses it.
                logger.trace("recipientNum: {}", hidePersonalInfo_r(recipientNum));
                logger.trace("recipientOrder: {}", recipientOrder);
                logger.trace("chBroadcastYn: {}", chBroadcastYn);
            }

            // Types 1001 and 1002 share the SMT procedures and differ only in the log label; 1003
            // uses the MMT procedures. Example: 1001 with order 0 builds " { call " + prefix +
            // cfSpSmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?) } " and logs under SMT.
            if (reportType == 1001) {
                logHead = "SMT";
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(100)
                        .append(" { call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpSmtTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) } ")
                        .toString();
                } else {
                    strQuery = new StringBuilder(100)
                        .append(" { call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpSmtClientRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) }")
                        .toString();
                }
            } else if (reportType == 1002) {
                logHead = "URL";
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(100)
                        .append(" { call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpSmtTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) }")
                        .toString();
                } else {
                    strQuery = new StringBuilder(100)
                        .append(" { call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpSmtClientRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) }")
                        .toString();
                }
            } else if (reportType == 1003){
                logHead = "MMT";
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(100)
                        .append(" { call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpMmtTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) } ")
                        .toString();
                } else {
                    strQuery = new StringBuilder(100)
                        .append(" { call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpMmtClientRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) }")
                        .toString();
                }
            }

            // All four procedure variants take the same eight parameters in the same order, so one
            // set of bindings serves whichever was chosen; parameter 2 is always an empty string.
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            cstmt.setString(2, "");
            cstmt.setString(3, pMtReportReq.getRsId());
            cstmt.setString(4, clientMsgKey);
            cstmt.setInt(5, pMtReportReq.getRecipientOrder());
            cstmt.setInt(6, pMtReportReq.getCarrier());
            // getDateRslt is passed to the Timestamp(long) constructor, which reads its argument
            // as epoch milliseconds.
            cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
            cstmt.setInt(8, pMtReportReq.getMtResCnt());

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // The measured time covers both the execute and the commit; it ends the info line
            // after the label, key, order, masked number and update count.
            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();

            logger.info("{} RPT: {}/{}/{}/{}/{}ms", logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfo_r(recipientNum), updatedCount, (endTime - startTime));

            // MTREPORT 처리 작업이 끝난 다음 Callback doAfterDeque() 호출
            try {
                // Types 1001 and 1002 go to smtCallback and 1003 to mmtCallback, each only when
                // callbackManager enables it; both get the same seven arguments, including the
                // unmasked recipient number.
                if ((reportType == 1001)
                        || (reportType == 1002)) {
                    if (callbackManager.getUseSmtCallback()) {
                        smtCallback.doAfterDeque(
                            dbIndex,
                            clientMsgKey,
                            recipientOrder,
                            recipientNum,
                            pMtReportReq.getMtReportCodeIB(),
                            pMtReportReq.getCarrier(),
                            pMtReportReq.getDateRslt()
                        );
                    }
                } else if (reportType == 1003) {
                    if (callbackManager.getUseMmtCallback()) {
                        mmtCallback.doAfterDeque(
                            dbIndex,
                            clientMsgKey,
                            recipientOrder,
                            recipientNum,
                            pMtReportReq.getMtReportCodeIB(),
                            pMtReportReq.getCarrier(),
                            pMtReportReq.getDateRslt()
                        );
                    }
                }
            } catch (Exception e2) {
                // A callback failure is logged and swallowed, so the committed update stands and
                // the caller still receives updatedCount.
                logger.error("Exception occurred when processing MTREPORT callback doAfterDeque()", e2);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // The connection-check DBException is rethrown unchanged after the rollback attempt,
            // instead of being wrapped like the cases below.
            throw e;
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // Mapped by SQLState as in the table-creation methods, after the rollback attempt.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // Anything else, including runtime exceptions thrown while reading the request, is
            // rolled back and wrapped in IBException.
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return updatedCount;
    }

    @Override
    public int updateDlrResult(IBPduDlrReportReq pDlrReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
        char chBroadcastYn = 'N';
        String clientMsgKey = null;
        int recipientOrder = 0;
        long startTime = 0;
        long endTime = 0;

        try {
            if ((conn == null) || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            conn.setAutoCommit(false);

            clientMsgKey = StringUtil.nvl(pDlrReportReq.getClientMsgKey().getString(true));
            recipientOrder = pDlrReportReq.getRecipientOrder();
            // Example: recipientOrder 0 selects cfSpSmtTranDlrRsltUpdate; any non-zero order, such
            // as 2, selects cfSpSmtClientDlrRsltUpdate.
            chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';

            if (chBroadcastYn == 'N') {
                strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtTranDlrRsltUpdate)
                    .append("(?, ?, ?, ?) } ")
                    .toString();
            } else {
                strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtClientDlrRsltUpdate)
                    .append("(?, ?, ?, ?) } ")
                    .toString();
            }

            // The parameter order differs from the MT procedures: key, result time, report code,
            // then recipient order.
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, clientMsgKey);   //clientMsgKey
            cstmt.setTimestamp(2, new Timestamp(pDlrReportReq.getDateRslt()));
            cstmt.setString(3, pDlrReportReq.getMtReportCodeIB());
            cstmt.setInt(4, pDlrReportReq.getRecipientOrder());

            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();

            // The label is fixed to DLR, and the line omits the recipient number and order that
            // the MT log line carries.
            logger.info("{} RPT: {}/{}/{}ms", "DLR", clientMsgKey, updatedCount, (endTime - startTime));
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw e;
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return updatedCount;
    }

    @Override
    public int moveSmtToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if ((conn == null) || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            conn.setAutoCommit(false);


            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtTranLogMove)
                    .append("(?) } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            // cfEmmaId is the only argument of both move procedures.
            cstmt.setString(1, cfEmmaId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            // The statement is closed before cstmt is reassigned because the finally block can
            // only reach the last statement assigned.
            cstmt.close();
            conn.commit();

            // Starts the second step's transaction on the same connection; the first step is
            // already committed at this point.
            conn.setAutoCommit(false);

            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtClientLogMove)
                    .append("(?) } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            cstmt.close();
            conn.commit();

            conn.setAutoCommit(false);

            // This is the procedure deleteSmtTranRslt also runs; unlike the two moves, it receives
            // no cfEmmaId.
            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtTranRsltDelete)
                    .append("() } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // SQLException is caught before DBException; a DBException from the connection check
            // is rethrown as is, and any other exception becomes SysException rather than
            // IBException.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return updatedCount;
    }

    @Override
    public int moveMmtToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if ((conn == null) || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            conn.setAutoCommit(false);


            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtTranLogMove)
                    .append("(?) } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            // As in the SMT version, both move steps are bound to cfEmmaId and the delete step
            // takes no argument.
            cstmt.setString(1, cfEmmaId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            cstmt.close();
            conn.commit();

            conn.setAutoCommit(false);
            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtClientLogMove)
                    .append("(?) } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            cstmt.close();
            conn.commit();


            conn.setAutoCommit(false);

            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtTranRsltDelete)
                    .append("() } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }

        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return updatedCount;
    }

    @Override
    public int validationQuery() throws SysException {
        PreparedStatement pstmt = null;

        String validation = "select 1";

        try {
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();

            logger.debug("SELECT query is completed..");
        } catch (SQLException e) {
            logger.info(e.getMessage());

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally {
            try {
                pstmt.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return 0;
    }

    @Override
    public int deleteSmtTranRslt() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if ((conn == null) || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            conn.setAutoCommit(false);

            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtTranRsltDelete)
                    .append("() } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            // Closed before the commit; the finally block closes it again and ignores any
            // exception from that second close.
            cstmt.close();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            // Same exception mapping as moveSmtToLog: mapped by SQLState here, DBException
            // rethrown, anything else wrapped in SysException.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return updatedCount;
    }

    @Override
    public int deleteMmtTranRslt() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if ((conn == null) || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            strQuery = new StringBuilder(100)
                    .append(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtTranRsltDelete)
                    .append("() } ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
                // ignore
            }

            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e2) {
                // ignore
            }
        }

        return updatedCount;
    }

    @Override
    public boolean testDBPrivileges() throws IBException {
        CallableStatement cstmt = null;
        // 37 is only the builder's initial capacity; a longer prefix or procedure name still fits
        // because StringBuilder grows as needed.
        String strQuery = new StringBuilder(37)
                .append("{ call ")
                .append(cfDbSpPrefix)
                .append(cfSpCommonCheckPriv)
                .append("() }")
                .toString();

        // As in the table-creation methods, this check is outside the try, so a missing connection
        // skips the rollback attempt.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception te) {
                // ignore
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception ex) {
            try {
                conn.rollback();
            } catch (Exception te) {
                // ignore
            }

            // Non-SQL failures become IBException, as in the create methods, not SysException as
            // in the move and delete methods.
            throw new IBException(ex);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ee) {
                // ignore
            }
        }

        return true;
    }
}
