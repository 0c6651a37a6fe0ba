package ib.emma.db.postgresql;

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
 * PostgreSQL report handler. Every write calls a stored procedure named cfDbSpPrefix plus a
 * configured name through the JDBC call escape, and runs in a transaction with autocommit off.
 * Autocommit is never turned back on, so the shared connection stays in manual-commit mode
 * afterwards.
 */
public class PostgreSQLRPTDBHandler extends RPTDBHandler {
	public PostgreSQLRPTDBHandler() {
		super();
	}

	public PostgreSQLRPTDBHandler(int dbIndex) {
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

	// SMT 테이블 생성
	@Override
	public boolean createSmtTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtCreate).append("() } ").toString();

		// This check sits outside the try, so an unavailable connection throws without attempting
		// a rollback.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			// SQLException 인 경우.
			// SysException : IB 의 사용자 define exception 이 emma 에서 전달 될 수 있도록 한다.
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			// cstmt is still null if prepareCall failed; the resulting NullPointerException is
			// swallowed here together with any close error.
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	// 전달 받은 월의 SMT_LOG 테이블 생성
	@Override
	public boolean createSmtLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// yearMonth is passed to the procedure unchanged; no format check is made here.
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtLogCreate).append("( ? ) } ").toString();
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();
		} catch (java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			// SQLException 인 경우.
			// SysException : IB 의 사용자 define exception 이 emma 에서 전달 될 수 있도록 한다.
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	// MMT 테이블 생성
	@Override
	public boolean createMmtTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			// SQLException 인 경우.
			// SysException : IB 의 사용자 define exception 이 emma 에서 전달 될 수 있도록 한다.
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	// 전달 받은 월의 MMT_LOG 테이블 생성
	@Override
	public boolean createMmtLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// yearMonth is passed to the procedure unchanged; no format check is made here.
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtLogCreate).append("( ? ) } ").toString();
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();
		} catch (java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			// SQLException 인 경우.
			// SysException : IB 의 사용자 define exception 이 emma 에서 전달 될 수 있도록 한다.
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Returns the row count reported by the procedure. Connection-level SQL states become
	 * DBException so the caller can reconnect; other SQL errors become SysException.
	 */
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;
		int updatedCount = 0;
		int reportType = 1001;	//	EMMA 로부터 수신한 REPORT TYPE
		char chBroadcastYn = 'N';	// 수신번호 묶음 전송 여부
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;
		long startTime = 0L;
		long endTime = 0L;

		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			conn.setAutoCommit(false);

			reportType= pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			recipientOrder = pMtReportReq.getRecipientOrder();
			// A recipient order of 0 is a single-recipient send and uses the TRAN procedure; any
			// other value is a broadcast entry and uses the CLIENT procedure. For example, order 0
			// calls cfSpSmtTranRsltUpdate and order 3 calls cfSpSmtClientRsltUpdate.
			chBroadcastYn = (recipientOrder==0 ? 'N' : 'Y');

			// Types 1001 and 1002 call the same SMT procedures and differ only in the log prefix.
			// Only 1001, 1002 and 1003 assign strQuery; any other type leaves it null when it
			// reaches prepareCall.
			if (reportType == 1001) {
				logHead = "SMT";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder(" { call ")
										.append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				} else {
					strQuery = new StringBuilder("  { call ")
										.append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				}
			}
			else  if (reportType == 1002) {
				logHead = "URL";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder(" { call ")
										.append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				} else {
					strQuery = new StringBuilder(" { call ")
										.append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				}
			}
			else if (reportType == 1003) {
				logHead = "MMT";
				if ( chBroadcastYn == 'N' ) {
					strQuery = new StringBuilder(" { call ")
										.append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				} else {
					strQuery = new StringBuilder(" { call ")
										.append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				}
			}

			cstmt = conn.prepareCall(strQuery);

			// 전송 결과 코드
			cstmt.setString( 1, pMtReportReq.getMtReportCodeIB() );
			// Parameter 2 is always sent as an empty string.
			cstmt.setString(2, "");
			cstmt.setString(3, pMtReportReq.getRsId());
			cstmt.setString(4, clientMsgKey);
			cstmt.setInt(5, pMtReportReq.getRecipientOrder());
			cstmt.setInt(6, pMtReportReq.getCarrier());
			// getDateRslt() is taken as epoch milliseconds, which is what the Timestamp(long)
			// constructor expects.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
			cstmt.setInt( 8, pMtReportReq.getMtResCnt());

			// The timing covers both the procedure call and the commit.
			startTime = System.currentTimeMillis();
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			endTime = System.currentTimeMillis();

			// The recipient number is masked before logging; the message key and order are logged
			// as they are.
			logger.info("{} RPT: {}/{}/{}/{}/{}ms",
					new Object[] { logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfo_r(recipientNum), updatedCount, (endTime - startTime)});

			// MT REPORT 처리에따른 callback 을 호출한다.
			try {
				// Callbacks run only after the commit, so a callback that throws is logged and
				// swallowed; the update stays committed and the method still returns the row
				// count. The callback receives the unmasked recipient number.
				if (reportType == 1001
						|| reportType == 1002) {
					if (callbackManager.getUseSmtCallback()) {
						smtCallback.doAfterDeque(
								dbIndex,
								clientMsgKey,
								recipientOrder,
								recipientNum,
								pMtReportReq.getMtReportCodeIB(),
								pMtReportReq.getCarrier(),
								pMtReportReq.getDateRslt());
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
								pMtReportReq.getDateRslt());
					}
				}
			} catch(Exception et) {
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", et);
			}
		} catch(DBException e) {
			// A DBException from the connection check is rethrown unchanged; without this catch
			// the generic handler below would wrap it in IBException and hide the reconnect
			// signal.
			try { conn.rollback(); } catch (Exception e1) {}
			throw e;
		} catch (java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			// SQLException 인 경우.
			// SysException : IB 의 사용자 define exception 이 emma 에서 전달 될 수 있도록 한다.
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return updatedCount;
	}

	/**
	 * DLR reports always use the SMT procedures, whatever the message type, and trigger no
	 * callback. The TRAN or CLIENT procedure is chosen by recipient order exactly as for MT
	 * reports.
	 */
	@Override
	public int updateDlrResult(IBPduDlrReportReq pDlrReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		int recipientOrder = 0;
		long startTime = 0L;
		long endTime = 0L;

		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			conn.setAutoCommit(false);

			clientMsgKey = StringUtil.nvl(pDlrReportReq.getClientMsgKey().getString(true));
			recipientOrder = pDlrReportReq.getRecipientOrder();
			chBroadcastYn = (recipientOrder==0 ? 'N' : 'Y');

			if ( chBroadcastYn == 'N' ) {
				strQuery = new StringBuilder(" { call ")
									.append(cfDbSpPrefix).append(cfSpSmtTranDlrRsltUpdate).append("(?, ?, ?, ?) } ").toString();
			} else {
				strQuery = new StringBuilder(" { call ")
									.append(cfDbSpPrefix).append(cfSpSmtClientDlrRsltUpdate).append("(?, ?, ?, ?) } ").toString();
			}

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, clientMsgKey);
			cstmt.setTimestamp(2, new Timestamp(pDlrReportReq.getDateRslt()));
			cstmt.setString(3, pDlrReportReq.getMtReportCodeIB());
			cstmt.setInt(4, pDlrReportReq.getRecipientOrder());

			startTime = System.currentTimeMillis();
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			endTime = System.currentTimeMillis();

			logger.info("{} RPT: {}/{}/{}ms",
					new Object[] { "DLR", clientMsgKey, updatedCount, (endTime - startTime)});
		} catch(DBException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw e;
		} catch(java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			// SQLException 인 경우.
			// SysException : IB 의 사용자 define exception 이 emma 에서 전달 될 수 있도록 한다.
			throw new SysException(e);
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception e) {}
		}
		return updatedCount;
	}

	/**
	 * The three steps each commit on their own, so a failure in a later step rolls back only that
	 * step and leaves earlier moves committed. The return value is the sum of rows reported by all
	 * three calls.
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

			/////////////////////////////////////////////////////////////////////////////
			// SMT TRANSMISSION LOG 이동 : SMT_TRAN => SMT_LOG
			/////////////////////////////////////////////////////////////////////////////

			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpSmtTranLogMove).append("(?) } ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			// Closed before cstmt is reassigned, otherwise this statement would stay open. The
			// finally block closes only the last statement and ignores the error if it is already
			// closed.
			cstmt.close();
			conn.commit();

			/////////////////////////////////////////////////////////////////////////////
			// CLIENT별 SMT TRANSMISSION LOG 이동 : SMT_CLIENT_TRAN => SMT_CLIENT_LOG
			/////////////////////////////////////////////////////////////////////////////

			conn.setAutoCommit(false);

			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpSmtClientLogMove).append("(?) } ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();


			////////////////////////////////////////////////////////////////
			// SMT 전송결과 정리 : SMT_TRAN_RESULT 삭제
			////////////////////////////////////////////////////////////////

			conn.setAutoCommit(false);
			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpSmtTranRsltDelete).append("() } ").toString();

			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();
		} catch(java.sql.SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);	// SQLException 인 경우.
		} catch(DBException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw e;
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			// Failures that are not SQL errors are wrapped in SysException here, to match the
			// declared throws clause, whereas the update methods wrap them in IBException.
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch(Exception e) {}
		}
		return updatedCount;
	}

	/**
	 * This runs the same three-step sequence as moveSmtToLog on the MMT procedures, with the same
	 * per-step commits and summed count.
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
          
	      /////////////////////////////////////////////////////////////////////////////
	      // MMT 전송로그 이동 : MMT_TRAN => MMT_LOG
	      /////////////////////////////////////////////////////////////////////////////

			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpMmtTranLogMove).append("(?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();
			  
	      /////////////////////////////////////////////////////////////////////////////
	      // CLIENT별 MMT 전송로그 이동 : MMT_CLIENT_TRAN => MMT_CLIENT_LOG
	      /////////////////////////////////////////////////////////////////////////////

			conn.setAutoCommit(false);
			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpMmtClientLogMove).append("(?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();
				  
	      /////////////////////////////////////////////////////////////////////////////
	      // MMT 전송결과 정리 : MMT_TRAN_RESULT 삭제
	      /////////////////////////////////////////////////////////////////////////////

			conn.setAutoCommit(false);
			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpMmtTranRsltDelete).append("() } ").toString();
			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();				            
		} catch(java.sql.SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);	// SQLException 인 경우.
		} catch(DBException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw e;
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch(Exception e) {}
		}
		return updatedCount;
	}

	// DB Connection 유효성 체크용 쿼리
	@Override
	public int validationQuery() throws SysException {
		// Unlike the other methods, there is no connection check and autocommit is left alone.
		// Success means only that the statement executed; the result set is never read and the
		// return value is always 0.
		PreparedStatement pstmt = null;
		String validation = "select 1";

		try {
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		} catch (SQLException e) {
			// The message is logged before classification, so both connection errors and plain SQL
			// errors appear in the log.
			logger.info(e.getMessage());
			if(sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);	// SQLException 인 경우.
		} finally {
			try { pstmt.close(); } catch(Exception e) {}
		}
		return 0;
	}

	/**
	 * This calls the same procedure as the last step of moveSmtToLog, as a standalone transaction.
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

			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpSmtTranRsltDelete).append("() } ").toString();	

			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();		
			cstmt.close();
			conn.commit();
		} catch(java.sql.SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);	// SQLException 인 경우.
		} catch(DBException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw e;
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch(Exception e) {}
		}
		return updatedCount;
	}

	/**
	 * This calls the same procedure as the last step of moveMmtToLog, as a standalone transaction.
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

			strQuery = new StringBuilder(" { call ")
								.append(cfDbSpPrefix).append(cfSpMmtTranRsltDelete).append("() } ").toString();	

			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();		
			cstmt.close();
			conn.commit();
		} catch(java.sql.SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState())) {
				// DB Connection Error 인 경우
				// DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);	// SQLException 인 경우.
		} catch(DBException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw e;
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch(Exception e) {}
		}
		return updatedCount;
	}

	/**
	 * This never returns false. A missing privilege shows up as a DBException or SysException
	 * raised by the procedure call, and true means the procedure ran and committed.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (java.sql.SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				//	DB Connection Error 인 경우
				//	DBException : DB Connection 을 재 연결 할 수 있는 위치로 Exception 이 emma 까지 전달 되어야 한다.
				throw new DBException(e.getMessage(), e);
			}
			//	SQLException 인 경우.
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}
}
