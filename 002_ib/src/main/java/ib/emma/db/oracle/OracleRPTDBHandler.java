/*
 * Runs the report-side database work on Oracle by building anonymous PL/SQL blocks of the form "
 * begin <prefix><package>.<procedure>(...); end; " and executing them through a CallableStatement
 * on the inherited conn field. The prefix, package and procedure names all come from inherited
 * configuration fields, so the SQL text depends on how the base class was configured. Every write
 * turns auto-commit off, executes, commits explicitly, and on failure rolls back and rethrows. An
 * SQLException becomes a DBException or a SysException depending on sqlStateCodeCheck of its
 * SQLState. The MT and DLR report updates choose a procedure from the report type and the
 * recipient order, and the log moves chain three separately committed procedure calls.
 */
package ib.emma.db.oracle;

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
 * All operations share the inherited conn, together with its auto-commit setting, and read the cf*
 * configuration fields. Those fields must be populated before any operation is called, because a
 * null prefix, package or procedure name is appended into the call text as is.
 */
public class OracleRPTDBHandler extends RPTDBHandler {

	//------[Constructors]---------------------------------------------
	public OracleRPTDBHandler() {
		
		super();
	}
	
	/**
	 * The index goes to the base constructor; updateMtResult later passes the inherited dbIndex
	 * field to the after-dequeue callbacks.
	 */
	public OracleRPTDBHandler(int dbIndex) {
		
		super(dbIndex);
	}
	
	//------[Environment]----------------------------------------------
	@Override
	public void init() throws IBException {
		
		// Both init overloads only delegate to the base class; no Oracle-specific setup happens
		// here.
		super.init();
	}
	
	@Override
	public void init(SessionManager _sessManager) throws IBException {
		
		super.init(_sessManager);
	}
	
	//------[Operation]------------------------------------------------
	@Override
	public boolean createSmtTable() throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		// No parameter list is appended, so the procedure is called with no arguments. The
		// semicolon after the call is required inside the PL/SQL begin/end block.
		strQuery =
			new StringBuilder	(" begin ")
				.append			(cfDbSpPrefix)
				.append			(cfPkgSmt)
				.append			(".")
				.append			(cfSpSmtCreate)
				.append			("; \n ")
				.append			(" end; \n ")
				.toString		();
		
		// Checked before the try, so an unavailable connection throws DBException straight to the
		// caller without any rollback attempt.
		if( ! isConnected() )
			throw new DBException("DB Connection is not available.");
		
		try {
			
			// Auto-commit is switched off so the explicit commit below decides when the
			// procedure's work is kept, and so the rollbacks in the catch blocks can undo it. The
			// setting stays off on conn after the method returns.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			// The timeout is applied only when the flag equals exactly "Y", which is
			// case-sensitive; any other value leaves the driver's default. JDBC setQueryTimeout
			// takes seconds.
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			// The update count is discarded here; success is reported only by returning true, and
			// failure only by an exception.
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {
			
			// Rollback failures are swallowed so that the original SQLException is the one that is
			// reported.
			try { conn.rollback(); } catch (Exception ignored) { }
			
			// If sqlStateCodeCheck accepts the SQLState, a DBException carrying the driver message
			// is thrown; otherwise the SQLException is wrapped in a SysException.
			if( sqlStateCodeCheck(e.getSQLState()) )
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
			
		} catch (Exception e) {
			
			// Non-SQL failures, such as a runtime exception raised while preparing or executing,
			// are rolled back and wrapped in IBException.
			try { conn.rollback(); } catch (Exception ignored) { }
			throw new IBException(e);
			
		} finally {
			
			// cstmt is still null if prepareCall failed; the resulting exception from close is
			// caught and ignored, as is any close failure.
			try { cstmt.close(); } catch (Exception ignored) { }
			
		}
		
		return true;
	}
	
	@Override
	public boolean createSmtLogTable(String yearMonth) throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		// Here the connection check comes before the query text is built; either way, nothing
		// touches the database until the check passes.
		if( ! isConnected() )
			throw new DBException("DB Connection is not available.");
		
		strQuery =
			new StringBuilder	(" begin ")
				.append			(cfDbSpPrefix)
				.append			(cfPkgSmt)
				.append			(".")
				.append			(cfSpSmtLogCreate)
				.append			("( ? ); \n ")
				.append			(" end; \n ")
				.toString		();
		
		try {
			
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// yearMonth is bound as parameter 1 and must be set before executeUpdate. Binding it
			// after prepareCall is what lets the same call text serve any month.
			cstmt.setString(1, yearMonth);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if( sqlStateCodeCheck(e.getSQLState()) )
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
			
		}
		
		return true;
	}
	
	public boolean createSmtTempTable() throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		strQuery =
			new StringBuilder	(" begin ")
				.append			(cfDbSpPrefix)
				.append			(cfPkgSmt)
				.append			(".")
				.append			(cfSpSmtCreate)
				.append			("; \n ")
				.append			(" end; \n ")
				.toString		();
		
		if( ! isConnected() )
			throw new DBException("DB Connection is not available.");
		
		try {
			
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if( sqlStateCodeCheck(e.getSQLState()) )
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
			
		}
		
		// Returns true only after both the execute and the commit succeeded.
		return true;
		
	} // End of createSmtTempTable()
	
	/**
	 * Same flow as the SMT create, but the call uses the MMT package and the MMT create procedure
	 * names.
	 */
	@Override
	public boolean createMmtTable() throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		strQuery =
			new StringBuilder	(" begin ")
				.append			(cfDbSpPrefix)
				.append			(cfPkgMmt)
				.append			(".")
				.append			(cfSpMmtCreate)
				.append			("; \n ")
				.append			(" end; \n ")
				.toString		();
		
		if( ! isConnected() )
			throw new DBException("DB Connection is not available.");
		
		try {
			
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if( sqlStateCodeCheck(e.getSQLState()) )
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
			
		}
		
		return true;
		
	} // End of createMmtTable();
	
	@Override
	public boolean createMmtLogTable(String yearMonth) throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		if( ! isConnected() )
			throw new DBException("DB Connection is not available.");
		
		// yearMonth fills the one placeholder, as in createSmtLogTable, but the call targets the
		// MMT package's log-create procedure.
		strQuery =
			new StringBuilder	(" begin ")
				.append			(cfDbSpPrefix)
				.append			(cfPkgMmt)
				.append			(".")
				.append			(cfSpMmtLogCreate)
				.append			("( ? ); \n ")
				.append			(" end; \n ")
				.toString		();
		
		try {
			
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if( sqlStateCodeCheck(e.getSQLState()) )
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
			
		}
		
		return true;
	}
	
	/**
	 * Returns the update count from the chosen result procedure. The after-dequeue callback runs
	 * only once that count has been committed.
	 */
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		// The initial 1001 is overwritten from the PDU before it is ever read.
		int reportType = 1001;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;
		String logHead = null;
		
		long startTime = 0;
		long endTime = 0;
		
		try {
			
			// Unlike the create methods, this check sits inside the try. Its DBException therefore
			// reaches the DBException catch below, which attempts a rollback (ignored if conn is
			// null) and rethrows the exception unchanged.
			if( conn == null || conn.isClosed() ) {
				
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			reportType = pMtReportReq.getReportType();
			
			// Both the client message key and the recipient number pass through StringUtil.nvl.
			// The resulting values are used in the call, in the log line and in the callback.
			clientMsgKey = StringUtil.nvl(
				pMtReportReq.getClientMsgKey().getString(true));
			
			recipientNum = StringUtil.nvl(
				pMtReportReq.getRecipientNum().getString(true));
					
			recipientOrder = pMtReportReq.getRecipientOrder();
			
			// A recipient order of 0 selects the individual procedure; any other value, including
			// a negative one, selects the broadcast procedure. For example, an order of 3 gives
			// 'Y' and the client result-update procedure.
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';
			
			// Types 1001 and 1002 build identical SMT-package calls and differ only in the log
			// head, while 1003 uses the MMT package. Any other report type leaves strQuery and
			// logHead null, and strQuery is what prepareCall then receives.
			if (reportType == 1001) { // Report Type: SMT
				
				logHead = "SMT";
				
				if (chBroadcastYn == 'N') { // Individual MT
					
					strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix).append(cfPkgSmt).append(".")
						.append(cfSpSmtTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
					
				} else { // Broadcast MT
					
					strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix).append(cfPkgSmt).append(".")
						.append(cfSpSmtClientRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
				}
				
			} else if (reportType == 1002) { // Report Type: URL
				
				logHead = "URL";
				
				if(chBroadcastYn == 'N') { // Individual MT
					
					strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix).append(cfPkgSmt).append(".")
						.append(cfSpSmtTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
					
				} else { // Broadcast MT
					
					strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix).append(cfPkgSmt).append(".")
						.append(cfSpSmtClientRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
				}
				
			} else if (reportType == 1003) { // Report Type: MMT
				
				logHead = "MMT";
				
				if (chBroadcastYn == 'N') { // Individual MT
					
					strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
						.append(cfSpMmtTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
					
				} else { // Broadcast MT
					
					strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
						.append(cfSpMmtClientRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
				}
			}
			
			cstmt = conn.prepareCall(strQuery);
			
			// The binding order must match the procedure's eight arguments: report code, a fixed
			// empty string, rsId, client key, recipient order, carrier, result time and result
			// count.
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			cstmt.setString(2, "");
			cstmt.setString(3, pMtReportReq.getRsId());
			cstmt.setString(4, clientMsgKey);
			cstmt.setInt(   5, pMtReportReq.getRecipientOrder());
			cstmt.setInt(   6, pMtReportReq.getCarrier());
			// getDateRslt is treated as epoch milliseconds. For example, 0 would bind as the Unix
			// epoch instant.
			cstmt.setTimestamp(7, new java.sql.Timestamp(pMtReportReq.getDateRslt()));
			cstmt.setInt(   8, pMtReportReq.getMtResCnt());
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			// The measured time covers both executeUpdate and commit, and is logged as the last
			// field in milliseconds.
			startTime = System.currentTimeMillis();
			
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			
			endTime = System.currentTimeMillis();
			
			// The log line has the form "<head> RPT: key/order/number/count/elapsed ms". The
			// recipient number is passed through hidePersonalInfo_r before it reaches the log.
			logger.info("{} RPT: {}/{}/{}/{}/{}ms", logHead, clientMsgKey, pMtReportReq.getRecipientOrder(),
				hidePersonalInfo_r(recipientNum), updatedCount, endTime-startTime);
			
			// After deque callback
			try {
				
				// This runs only after the commit, and even when the update count is 0. Callback
				// failures are logged and swallowed, so they neither roll back the update nor
				// change the returned count.
				if ((reportType == 1001) || (reportType == 1002)) { // SMT/URL
					
					if (callbackManager.getUseSmtCallback()) {
						
						// Each callback runs only when callbackManager enables it for its message
						// kind. SMT and URL reports share smtCallback, and MMT reports use
						// mmtCallback.
						smtCallback.doAfterDeque(dbIndex,
							clientMsgKey, recipientOrder, recipientNum,
							pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
					
				} else if (reportType == 1003) { // MMT
					
					if (callbackManager.getUseMmtCallback()) {
						
						mmtCallback.doAfterDeque(dbIndex,
							clientMsgKey, recipientOrder, recipientNum,
							pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				}
				
			} catch (Exception e) {
				
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}
			
		} catch (DBException e) {
			
			// Covers the connection-unavailable case thrown at the top of the try; the same
			// exception object is rethrown.
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw e;
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				
				throw new DBException(e.getMessage(), e);
				
			} else {
				
				throw new SysException(e);
			}
			
		} catch (Exception e) {
			
			// Any other failure, including a runtime exception from reading the PDU fields, is
			// rolled back and wrapped in IBException.
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
		}
		
		// The same count that was logged above is returned to the caller.
		return updatedCount;
		
	} // updateMtResult();
	
	/**
	 * DLR reports always use the SMT package; no report type is read, and no callback is run.
	 */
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
			
			if( conn == null || conn.isClosed() ) {
				
				throw new DBException("DB Connection is not available.");
			}
		
			conn.setAutoCommit(false);
			
			clientMsgKey = StringUtil.nvl(
					pDlrReportReq.getClientMsgKey().getString(true));
				
			recipientOrder = pDlrReportReq.getRecipientOrder();
			
			// As in updateMtResult, a recipient order of 0 selects the individual procedure and
			// any other order selects the broadcast one.
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';
			
			if (chBroadcastYn == 'N') { // Individual MT
				
				strQuery = new StringBuilder()
					.append(" begin ")
					.append(cfDbSpPrefix).append(cfPkgSmt).append(".")
					.append(cfSpSmtTranDlrRsltUpdate)
					.append("(?, ?, ?, ?); \n ")
					.append(" end; \n ")
					.toString();
				
			} else { // Broadcast MT
				
				strQuery = new StringBuilder()
					.append(" begin ")
					.append(cfDbSpPrefix).append(cfPkgSmt).append(".")
					.append(cfSpSmtClientDlrRsltUpdate)
					.append("(?, ?, ?, ?); \n ")
					.append(" end; \n ")
					.toString();
			}
			
			cstmt = conn.prepareCall(strQuery);
			
			// The four arguments are bound in a different order from the MT call: client key,
			// result time, report code, recipient order.
			cstmt.setString(   1, clientMsgKey);
			cstmt.setTimestamp(2, new Timestamp(pDlrReportReq.getDateRslt()));
			cstmt.setString(   3, pDlrReportReq.getMtReportCodeIB());
			cstmt.setInt(   4, pDlrReportReq.getRecipientOrder());
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			startTime = System.currentTimeMillis();
			
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			
			endTime = System.currentTimeMillis();
			
			// The DLR log line holds only the key, the count and the elapsed time; no recipient
			// number is logged.
			logger.info("{} RPT: {}/{}/{}ms", "DLR", clientMsgKey, updatedCount, endTime-startTime);
			
		} catch (DBException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw e;
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				
				throw new DBException(e.getMessage(), e);
				
			} else {
			
				throw new SysException(e);
			}
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
		}
		
		return updatedCount;
		
	} // End of updateDlrResult()
	
	/**
	 * Runs three procedures in order: individual move, broadcast move, then result delete. Each is
	 * committed on its own, so a failure in a later step rolls back only that step while earlier
	 * moves stay committed. The return value is the sum of the three update counts.
	 */
	@Override
	public int moveSmtToLog() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			// SMT
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgSmt).append(".")
				.append(cfSpSmtTranLogMove)
				.append("(?); \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
			
			// The first two procedures receive cfEmmaId as their only argument, while the delete
			// step takes none.
			cstmt.setString(1, cfEmmaId);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			// Each statement is closed before cstmt is reassigned, so only the last one is left
			// for the finally block.
			cstmt.close();
			
			conn.commit();
			
			// Broadcast SMT
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgSmt).append(".")
				.append(cfSpSmtClientLogMove)
				.append("(?); \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
			
			cstmt.setString(1, cfEmmaId);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
			
			// Result
			conn.setAutoCommit(false);
			
			// This is the same result-delete procedure that deleteSmtTranRslt runs on its own.
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgSmt).append(".")
				.append(cfSpSmtTranRsltDelete)
				.append("; \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
	
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
	
			conn.commit();
			
		} catch (SQLException e) {
		
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				
				throw new DBException(e.getMessage(), e);
				
			} else {
				
				throw new SysException(e);
			}
			
		} catch (DBException e) { // Keep this DBException
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw e;
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw new SysException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
		}
		
		return updatedCount;
		
	} // End of moveSmtToLog()
	
	/**
	 * Mirrors moveSmtToLog using the MMT package: the client-key move, the broadcast move, then
	 * the result delete. Each step is committed separately, and the three update counts are
	 * summed.
	 */
	@Override
	public int moveMmtToLog() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			
			if (conn == null || conn.isClosed() ) {
				
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			// MMT
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgMmt).append(".")
				.append(cfSpMmtTranLogMove)
				.append("(?); \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
			
			// cfEmmaId is bound for each move step; the delete step below binds nothing.
			cstmt.setString(1, cfEmmaId);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
			
			// Broadcast MMT
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgMmt).append(".")
				.append(cfSpMmtClientLogMove)
				.append("(?); \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
			
			cstmt.setString(1, cfEmmaId);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
			
			// Result
			conn.setAutoCommit(false);
			
			// Runs the same MMT result delete that deleteMmtTranRslt performs alone.
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgMmt).append(".")
				.append(cfSpMmtTranRsltDelete)
				.append("; \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				
				throw new DBException(e.getMessage(), e);
				
			} else {
				
				throw new SysException(e);
			}
			
		} catch (DBException e) { // Keep this DBException
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw e;
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw new SysException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
		}
		
		return updatedCount;
		
	} // End of moveMmtToLog()
	
	/**
	 * Checks that the connection can answer a trivial query against Oracle's one-row dual table.
	 * There is no connection check, no auto-commit change and no timeout. On success it always
	 * returns 0.
	 */
	@Override
	public int validationQuery() throws DBException, SysException {
		 
		PreparedStatement pstmt = null;
		String validation = "select 1 from dual";
		
		try {
			pstmt = conn.prepareStatement(validation);
			
			// The result set is not read; only the absence of an exception matters.
			pstmt.executeQuery();
			
			logger.debug("SELECT query is completed..");
		} catch (SQLException e) {
			
			// The SQL error message is logged at info level before being mapped to DBException or
			// SysException. Runtime exceptions, such as one from a null conn, are not caught here
			// and pass through unwrapped.
			logger.info(e.getMessage());
			
			if(sqlStateCodeCheck(e.getSQLState())) {
	
				throw new DBException(e.getMessage(), e);
			}else { 
				
				throw new SysException(e);
			}
		} finally {
			
			try { pstmt.close(); } catch (Exception ignored) { }
		}
		
		return 0;
	}
	
	/**
	 * A single-step version of the result delete used in moveSmtToLog, committed on its own. The
	 * returned value is that step's update count.
	 */
	@Override
	public int deleteSmtTranRslt() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			// SMT Result
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgSmt).append(".")
				.append(cfSpSmtTranRsltDelete)
				.append("; \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
			
		} catch (SQLException e) {
		
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				
				throw new DBException(e.getMessage(), e);
				
			} else {
				
				throw new SysException(e);
			}
			
		} catch (DBException e) { // Keep this DBException
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw e;
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw new SysException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
		}
		
		return updatedCount;
		
	} // End of deleteSmtTranRslt()
	
	/**
	 * A single-step MMT result delete, with the same commit and exception mapping as
	 * deleteSmtTranRslt.
	 */
	@Override
	public int deleteMmtTranRslt() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			// MMT Result
			strQuery = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgMmt).append(".")
				.append(cfSpMmtTranRsltDelete)
				.append("; \n ")
				.append(" end; \n ")
				.toString();
			
			cstmt = conn.prepareCall(strQuery);
	
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
	
			conn.commit();
	
		} catch (SQLException e) {
		
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				
				throw new DBException(e.getMessage(), e);
				
			} else {
				
				throw new SysException(e);
			}
			
		} catch (DBException e) { // Keep this DBException
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw e;
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			throw new SysException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
		}
		
		return updatedCount;
		
	} // End of deleteMmtTranRslt
	
	/**
	 * Calls the common package's privilege-check procedure with no arguments. Success means only
	 * that the call and the commit raised no exception; a failing check surfaces as an
	 * SQLException and is mapped through sqlStateCodeCheck like the other calls.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		strQuery =
			new StringBuilder	(" begin ")
				.append			(cfDbSpPrefix)
				.append			(cfPkgCom)
				.append			(".")
				.append			(cfSpCommonCheckPriv)
				.append			("; \n ")
				.append			(" end; \n ")
				.toString		();
		
		// As in the create methods, this check is outside the try, so a missing connection throws
		// DBException without a rollback attempt.
		if( ! isConnected() )
			throw new DBException("DB Connection is not available.");
		
		try {
			
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			
			if( sqlStateCodeCheck(e.getSQLState()) )
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
			
		} catch (Exception e) {
			
			try { conn.rollback(); } catch (Exception ignored) { }
			throw new IBException(e);
			
		} finally {
			
			try { cstmt.close(); } catch (Exception ignored) { }
			
		}
		
		return true;
	}
	
} // End of OracleRPTDBHandler
