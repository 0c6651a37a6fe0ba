/*
 * Runs database-side statistics and log-archiving jobs by calling stored procedures over the JDBC
 * connection inherited from JSCDBHandler, with an optional per-statement query timeout. Each
 * method builds a JDBC escape call string from the inherited prefix and a configured procedure
 * name, checks the connection, and applies cfDbQueryTimeout only when cfDbQueryTimeoutCheck is Y.
 * On failure it attempts a rollback and maps the error to a framework exception. The statistics
 * methods commit once under manual commit. The log-move methods use auto-commit, run a server-log
 * procedure and then a client-log procedure, and sum the two update counts.
 */
package ib.emma.db.sybase;

import ib.emma.db.JSCDBHandler;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * JSC/SC Sybase DBHandler. 예외처리 및 작업들을 모두 저장 프로시저화 시킨다.
 */
public class SYBASEJSCDBHandler extends JSCDBHandler {

    public SYBASEJSCDBHandler() {
    }
    
	/**
	 * 생성자
	 * @param dbConnectionNo	사용 할 DB 커넥션넘버.
	 */
	public SYBASEJSCDBHandler(int dbConnectionNo){
		// Passes the connection number through unchanged; the superclass decides which connection
		// it selects.
		super(dbConnectionNo);
	}
	
	public void init() throws IBException {
		super.init();
	}
	
    /**
     * 일일 통계 생성 프로시저 실행.
     * @return True/False
     * @throws IBException
     */
    public boolean createStatisticsTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = null;

        // Produces " { call <prefix><name>() } ", the JDBC escape syntax for a procedure with no
        // arguments.
        strQuery = new StringBuilder()
                .append(" { call ").append(cfDbSpPrefix).append(cfSpStatCreate).append("() } ")
                .toString();

        // This check is outside the try block, so this DBException reaches the caller directly and
        // no rollback is attempted.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Manual commit makes the procedure's work one transaction, ended by the commit below
            // or by a rollback in a catch block.
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // The timeout is applied only when the flag is exactly the string Y, since equals is
            // case-sensitive; otherwise the statement keeps the driver default. JDBC takes the
            // value in seconds.
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();

            // The update count is ignored; success means reaching this commit.
            conn.commit();
        } catch (SQLException e) {
            try {
                // A failed rollback is swallowed so that the original SQLException is the one
                // reported.
                conn.rollback();
            } catch (Exception ex) {
            }

            // A matching SQLSTATE becomes a DBException with the driver message, and anything else
            // becomes a SysException; the catch (Exception) below cannot catch either of these,
            // because sibling catch blocks never see exceptions thrown from one another.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            // Non-SQL failures, including runtime exceptions during preparation, are wrapped in
            // the base IBException.
            throw new IBException(e);
        } finally {
            try {
                // If prepareCall failed, cstmt is null, and the NullPointerException is absorbed
                // by the empty catch.
                cstmt.close();
            } catch (Exception ex) {
            }
        }
        // Always true on normal return; failures surface only as exceptions.
        return true;
    }

    /**
     * 일일 통계 프로시저 실행.
     * @param useSmsMt 프로시저(Y/N)
     * @param useUrlMt 프로시저(Y/N)
     * @param useMmsMt 프로시저(Y/N)
     * @param useSmsMo 프로시저(Y/N)
     * @param useMmsMo 프로시저(Y/N)
     * @return True/False
     * @throws IBException
     */
    public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
        CallableStatement cstmt = null;
        String strQuery = null;

        // Five placeholders, one per message-type flag, bound in parameter order.
        strQuery = new StringBuilder()
                .append(" { call ").append(cfDbSpPrefix).append(cfSpStatExecute).append("(?, ?, ?, ?, ?) } ")
                .toString();

        if (!isConnected()) {
            throw new DBException("deleteStatusAll() DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // Each boolean becomes Y or N; for example, (false, true, false, false, true) binds N,
            // Y, N, N, Y to positions 1 through 5.
            cstmt.setString(1, (useSmsMt ? "Y" : "N"));
            cstmt.setString(2, (useUrlMt ? "Y" : "N"));
            cstmt.setString(3, (useMmsMt ? "Y" : "N"));
            cstmt.setString(4, (useSmsMo ? "Y" : "N"));
            cstmt.setString(5, (useMmsMo ? "Y" : "N"));
            // The timeout only has to be set before executeUpdate; its order relative to the
            // parameter bindings does not matter.
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * SMT 로그 스케줄링. Smt Log 이전 스케줄링.
     * @return updatedCount (이전된 Count)
     * @throws SysException
     */
    public int moveSmtToLogPast() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        // Starts at 0 so that the result is the sum of both procedure calls.
        int updatedCount = 0;

        try {
            // This check is inside the try block, so its DBException goes through the DBException
            // catch, which attempts a rollback and rethrows it unchanged.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // Server smt_tran_log
            conn.setAutoCommit(true);
            // Auto-commit commits each procedure when its call returns, so a failure in the
            // client-log call leaves the server-log move already applied.
            strQuery = new StringBuilder()
                    .append(" { call ").append(cfDbSpPrefix).append(cfSpSmtTranLogMovePast).append("(?) } ")
                    .toString();
            cstmt = conn.prepareCall(strQuery);
            // cfEmmaId is the single argument passed to each procedure.
            cstmt.setString(1, cfEmmaId);
            // The timeout is set per statement, so it limits each call separately; with a limit of
            // 30, the two calls together could take up to 60 seconds.
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            // Example: counts of 3 from the server-log call and 5 from the client-log call make
            // the method return 8.
            updatedCount += cstmt.executeUpdate();
            // Closed before cstmt is reassigned; the finally block closes the second statement
            // again, and the empty catch absorbs any error from that.
            cstmt.close();
            
            // Client smt_tran_log
            conn.setAutoCommit(true);
            strQuery = new StringBuilder()
                    .append(" { call ").append(cfDbSpPrefix).append(cfSpSmtClientLogMovePast).append("(?) } ")
                    .toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            // Any other failure becomes a SysException, in line with the declared throws clause.
            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }
        return updatedCount;
    }

    /**
     * MMT 로그 스케줄링. Mmt Log 이전 스케줄링.
     * @return updatedCount (이전된 Count)
     * @throws SysException
     */
    public int moveMmtToLogPast() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // Server mmt_tran_log
            conn.setAutoCommit(true);
            // Same pattern as moveSmtToLogPast with the MMT procedure names: server log, then
            // client log, each keyed by cfEmmaId and each given the optional timeout.
            strQuery = new StringBuilder()
                    .append(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMovePast).append("(?) } ")
                    .toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            updatedCount += cstmt.executeUpdate();
            cstmt.close();
            
            // Client mmt_tran_log
            conn.setAutoCommit(true);
            strQuery = new StringBuilder()
                    .append(" { call ").append(cfDbSpPrefix).append(cfSpMmtClientLogMovePast).append("(?) } ")
                    .toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            // The returned total is the sum of the counts reported by the two calls.
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }
        return updatedCount;
    }
}
