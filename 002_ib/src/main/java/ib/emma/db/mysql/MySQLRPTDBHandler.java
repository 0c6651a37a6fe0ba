/*
 * Records message-delivery results and maintains result and log tables in a MySQL database, mostly
 * by calling stored procedures. Each procedure name is the shared prefix cfDbSpPrefix followed by
 * a configured name, wrapped as " call <prefix><name>(...); ". Each such call runs on the
 * inherited connection with auto-commit off and is committed right after it executes. On failure
 * the method rolls back and turns a SQLException into DBException or SysException, based on
 * sqlStateCodeCheck of its SQL state. Report updates choose a per-message or broadcast procedure
 * from the recipient order, then run an optional callback; the move methods commit each procedure
 * separately.
 */
package ib.emma.db.mysql;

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
 * MySQL form of RPTDBHandler. The connection, configuration names, logger and callbacks used below
 * are all inherited, so this class holds no state of its own.
 */
public class MySQLRPTDBHandler extends RPTDBHandler
{
	public MySQLRPTDBHandler ()
	{
		super ();
	}

	/**
	 * dbIndex is passed to the base class; updateMtResult later hands it to the callbacks.
	 */
	public MySQLRPTDBHandler (int dbIndex)
	{
		super (dbIndex);
	}


	public void init () throws IBException
	{
		super.init();
	}

	public void init (SessionManager _sessManager) throws IBException
	{
		super.init(_sessManager);
	}


	/**
	 * Runs the SMT table-creation procedure, which takes no arguments. It returns true whenever no
	 * exception escapes, so callers learn of failure only through the thrown exception.
	 */
	public boolean createSmtTable () throws IBException
	{
		CallableStatement cstmt = null;

		// SMT 테이블 생성 Stored Procedure 호출
		String strQuery =
			new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpSmtCreate)
			.append("(); ")
			.toString();

		// This check comes before the try, so a missing connection raises DBException directly,
		// with no rollback attempt.
		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			// SMT 테이블 새로 생성
			conn.setAutoCommit(false);

			// prepareCall with the " call ...; " text goes through the driver's escape handling
			// for stored procedures; nothing is concatenated from caller input here.
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			// Commit
			conn.commit();
		}
		catch (SQLException e) {
			// Rollback errors are swallowed so that the original failure, not a rollback problem,
			// reaches the caller.
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			// sqlStateCodeCheck picks the exception type from the SQL state alone. When it returns
			// true the error surfaces as DBException; otherwise it surfaces as SysException.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			// Any non-SQL failure, such as a RuntimeException from the driver, is wrapped as a
			// generic IBException after the rollback.
			throw new IBException(e);
		}
		finally {
			// If prepareCall failed, cstmt is still null; the NullPointerException from close() is
			// caught here and ignored, so the finally block never masks the real error.
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 이달치 SMT LOG Table 생성 프로시저 호출
	 */
	public boolean createSmtLogTable (String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;

		// Same connection precondition as createSmtTable, checked before the query text is built.
		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		// SMT 테이블 생성 Stored Procedure 호출
		String strQuery =
			new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpSmtLogCreate)
			.append("( ? ); ")
			.toString();

		try {
			// SMT 테이블 새로 생성
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// yearMonth is bound unchanged as the single argument. Its format is whatever the
			// procedure expects, and this method does not validate it.
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();

			// Commit
			conn.commit();

		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}


	/**
	 * MMT 테이블 생성 프로시저 호출
	 */
	public boolean createMmtTable () throws IBException
	{
		// Mirrors createSmtTable but calls the MMT creation procedure.
		CallableStatement cstmt = null;

		// MMT 테이블 생성 Stored Procedure 호출
		String strQuery =
			new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpMmtCreate)
			.append("(); ")
			.toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			// MMT 테이블 새로 생성
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			// Commit
			conn.commit();
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 이달치 MMT LOG Table 생성 프로시저 호출
	 */
	public boolean createMmtLogTable (String yearMonth) throws IBException
	{
		// Mirrors createSmtLogTable for the MMT log table, again passing yearMonth as the only
		// argument.
		CallableStatement cstmt = null;

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		// MMT 테이블 생성 Stored Procedure 호출
		String strQuery =
			new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpMmtLogCreate)
			.append("( ? ); ")
			.toString();

		try {
			// MMT 테이블 새로 생성
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();

			// Commit
			conn.commit();

		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}


	/**
	 * MT 전송 결과 업데이트 (SMT, URL, MMT)
	 */
	public int updateMtResult (IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
	{
		// Returns the row count reported by the procedure call. The callback step after the commit
		// cannot change that count or make the method fail.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		String logHead = null;
		// 1001 is only the initial value; the value from the report PDU replaces it before it is
		// used.
		int reportType = 1001;		// 1001:SMT, 1002:URL, 1003:MMT
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;
		long startTime = 0L;
		long endTime = 0L;

		try {
			// Checked inside the try, unlike the create methods. The DBException raised here is
			// therefore caught below, a rollback is attempted, and the same exception is rethrown.
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);

			reportType = pMtReportReq.getReportType();
			// The client key and recipient number are run through StringUtil.nvl before being
			// bound and logged.
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			//0:브로드캐스팅 아님
			recipientOrder = pMtReportReq.getRecipientOrder();
			// A recipient order of 0 marks an ordinary message; any other value marks a broadcast
			// entry. For example, order 0 selects the Tran procedure below and order 3 selects the
			// Client procedure.
			chBroadcastYn = (recipientOrder == 0 ? 'N' : 'Y');

			// Types 1001 and 1002 call the same SMT procedures and differ only in the log prefix;
			// type 1003 uses the MMT procedures. All branches take eight arguments.
			if (reportType == 1001) {		// SMT (SMS+LMS)
				logHead = "SMT";

				if (chBroadcastYn == 'N')
					strQuery =
						new StringBuilder()
						.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); ")
						.toString();
				else
					strQuery =
						new StringBuilder()
						.append(" call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); ")
						.toString();
			} else if (reportType == 1002) {		// SMT (URL)
				logHead = "URL";

				if (chBroadcastYn == 'N')
					strQuery =
						new StringBuilder()
						.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); ")
						.toString();
				else
					strQuery =
						new StringBuilder()
						.append(" call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); ")
						.toString();
			} else if (reportType == 1003) {		// MMT (MMS)
				logHead = "MMT";

				if (chBroadcastYn == 'N')
					strQuery =
						new StringBuilder()
						.append(" call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); ")
						.toString();
				else
					strQuery =
						new StringBuilder()
						.append(" call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?, ?, ?); ")
						.toString();
			}

			// The eight placeholders must match the order of the bindings below for both the Tran
			// and Client procedures.
			cstmt = conn.prepareCall(strQuery);

			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());							// 결과 코드
			// The carrier result code is always sent as an empty string; the report code from the
			// PDU goes in the first slot instead.
			cstmt.setString(2, "");															// 이통사 결과코드 CHAR(10)
			cstmt.setString(3, pMtReportReq.getRsId());										// 발송 API RS ID
			cstmt.setString(4, clientMsgKey);												// 클라이언트 Message Key
			cstmt.setInt(5, pMtReportReq.getRecipientOrder());								// 메시지 순번
			cstmt.setInt(6, pMtReportReq.getCarrier());										// 이통사 Identifier
			// new Timestamp(long) takes epoch milliseconds, so getDateRslt is read as a
			// millisecond value.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));				// 결과 수신 일시
			cstmt.setInt(8, pMtReportReq.getMtResCnt());									// IBPduMtReportRes Count

			// The timing covers both executeUpdate and commit, so the logged figure includes
			// commit time.
			startTime = System.currentTimeMillis();

			updatedCount = cstmt.executeUpdate();

			conn.commit();

			endTime = System.currentTimeMillis();
			// The recipient number goes through hidePersonalInfo_r before it is logged. The log
			// line reads prefix RPT: key/order/recipient/updated rows/elapsed ms.
			logger.info("{} RPT: {}/{}/{}/{}/{}ms", new Object[] {logHead,
					clientMsgKey,
					pMtReportReq.getRecipientOrder(),
					this.hidePersonalInfo_r(recipientNum),
					updatedCount,
					(endTime-startTime)});

			// 콜백처리 추가
			try {
				// The callback runs only after the commit and only if it is switched on for that
				// message family. Because 1001 and 1002 share the SMT callback, URL reports reach
				// smtCallback too.
				if (reportType == 1001 || reportType == 1002) {
					if (callbackManager.getUseSmtCallback())
						smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				} else if (reportType == 1003) {
					if (callbackManager.getUseMmtCallback())
						mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
			}
			catch (Exception e) {
				// Callback failures are logged and swallowed, so the committed update stays in
				// place and the method still returns updatedCount.
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}
		}
		catch (DBException e) {
			// This catch comes before the SQLException and general handlers, so the connection
			// DBException keeps its own type instead of being wrapped as IBException.
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw e;
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			// A failed executeUpdate or commit ends up here, after the rollback, as DBException or
			// SysException.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			// This also covers a statement that could not be built, for example when the report
			// type is none of the three values and no query text was chosen.
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		// Zero is never returned early; a zero here means the procedure ran and reported no
		// affected rows.
		return updatedCount;
	}

	/**
	 * SMT Delivery Report 업데이트
	 */
	public int updateDlrResult (IBPduDlrReportReq pDlrReportReq) throws DBException, SysException, IBException
	{
		// Applies a delivery report to SMT rows only; no MMT path exists here, and no callback
		// runs after the commit.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		int recipientOrder = 0;
		long startTime = 0L;
		long endTime = 0L;

		try {
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);

			clientMsgKey = StringUtil.nvl(pDlrReportReq.getClientMsgKey().getString(true));
			//0:브로드캐스팅 아님
			recipientOrder = pDlrReportReq.getRecipientOrder();
			// Same broadcast rule as updateMtResult: order 0 selects the Tran DLR procedure and
			// any other order selects the Client DLR procedure.
			chBroadcastYn = (recipientOrder == 0 ? 'N' : 'Y');

			if (chBroadcastYn == 'N')
				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranDlrRsltUpdate)
					.append("(?, ?, ?, ?); ")
					.toString();
			else
				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpSmtClientDlrRsltUpdate)
					.append("(?, ?, ?, ?); ")
					.toString();


			cstmt = conn.prepareCall(strQuery);

			// The four bindings follow a different order from the MT update: key, result time,
			// result code, then recipient order.
			cstmt.setString(1, clientMsgKey);									// 클라이언트 Message Key
			cstmt.setTimestamp(2, new Timestamp(pDlrReportReq.getDateRslt()));	// 결과 수신 일시
			cstmt.setString(3, pDlrReportReq.getMtReportCodeIB());				// 결과 코드
			cstmt.setInt(4, pDlrReportReq.getRecipientOrder());					// 메시지 순번

			startTime = System.currentTimeMillis();

			updatedCount = cstmt.executeUpdate();

			conn.commit();

			endTime = System.currentTimeMillis();
			// The log line reads DLR RPT: key/updated rows/elapsed ms; no recipient number is
			// logged on this path.
			logger.info("{} RPT: {}/{}/{}ms", new Object[] {"DLR",
					clientMsgKey,
					updatedCount,
					(endTime-startTime)});
		}
		catch (DBException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw e;
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}

	/**
	 * SMT 전송 결과 이동
	 */
	public int moveSmtToLog () throws SysException
	{
		// Moves finished SMT results to the log tables and then clears the result table. It runs
		// three procedure calls, and updatedCount adds up the rows each one reports.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// cfDbUseFastMove chooses between the plain move procedures, which take only the EMMA
			// ID, and the fast ones, which also take cfTTL as their first argument.
			if (!cfDbUseFastMove) {
				// SMT 결과를 SMT LOG 테이블로 이동시키는 Stored Procedure 호출
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranLogMove)
					.append("(?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);							// EMMA ID

				// Each step is committed on its own. If the Client move fails after the Tran move
				// has committed, the rollback undoes only the failing step.
				updatedCount += cstmt.executeUpdate();
				// The statement is closed here because cstmt is reassigned next; the finally block
				// can close only the last one.
				cstmt.close();

				// COMMIT
				conn.commit();

				// SMT Direct 메시지 결과를 SMT LOG 테이블로 이동시키는 Stored Procedure 호출
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpSmtClientLogMove)
					.append("(?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();
			} else {
				// SMT 결과를 SMT LOG 테이블로 이동시키는 Stored Procedure 호출 - TTL 사용
				conn.setAutoCommit(false);

				// Fast variant: cfTTL is bound first and cfEmmaId second, matching the two
				// placeholders.
				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranLogMoveFast)
					.append("(?, ?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setInt(1, cfTTL);									// TTL
				cstmt.setString(2, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();

				// SMT Direct 메시지 결과를 SMT LOG 테이블로 이동시키는 Stored Procedure 호출
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpSmtClientLogMoveFast)
					.append("(?, ?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setInt(1, cfTTL);									// TTL
				cstmt.setString(2, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();
			}

			// SMT 전송 결과 테이블 삭제 Stored Procedure 호출
			conn.setAutoCommit(false);

			// The result-table delete runs after either move branch and takes no arguments. It
			// commits separately, so if it fails the moved rows stay committed.
			strQuery =
				new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltDelete)
				.append("(); ")
				.toString();

			cstmt = conn.prepareCall(strQuery);

			updatedCount += cstmt.executeUpdate();
			cstmt.close();

			// COMMIT
			conn.commit();
		}
		catch (SQLException e) {
			// SQLException is caught before DBException here, so a DBException thrown by the
			// connection check skips this block.
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (DBException e) {
			// Rethrown unchanged after rollback. If conn was null, rollback throws a
			// NullPointerException, which is swallowed.
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw e;
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			// Unlike the update methods, other failures here are wrapped as SysException rather
			// than IBException.
			throw new SysException(e);
		}
		finally {
			// Closing a statement that was already closed in the try is a no-op under JDBC, so
			// this extra close is harmless.
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}

	/**
	 * MMT 전송 결과 이동
	 */
	public int moveMmtToLog () throws SysException
	{
		// Same three-step flow as moveSmtToLog, using the MMT move and delete procedures.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// The flag and TTL are the same ones moveSmtToLog uses, so SMT and MMT always move in
			// the same mode.
			if (!cfDbUseFastMove) {
				// MMT 결과를 MMT LOG 테이블로 이동시키는 Stored Procedure 호출
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMove)
					.append("(?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();

				// MMT Direct 메시지 결과를 MMT LOG 테이블로 이동시키는 Stored Procedure 호출
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpMmtClientLogMove)
					.append("(?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();
			} else {
				// MMT 결과를 MMT LOG 테이블로 이동시키는 Stored Procedure 호출 - TTL 사용
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMoveFast)
					.append("(?, ?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setInt(1, cfTTL);									// TTL
				cstmt.setString(2, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();

				// MMT Direct 메시지 결과를 MMT LOG 테이블로 이동시키는 Stored Procedure 호출
				conn.setAutoCommit(false);

				strQuery =
					new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpMmtClientLogMoveFast)
					.append("(?, ?); ")
					.toString();

				cstmt = conn.prepareCall(strQuery);
				cstmt.setInt(1, cfTTL);									// TTL
				cstmt.setString(2, cfEmmaId);							// EMMA ID

				updatedCount += cstmt.executeUpdate();
				cstmt.close();

				// COMMIT
				conn.commit();
			}

			// MMT 전송 결과 테이블 삭제 Stored Procedure 호출
			conn.setAutoCommit(false);

			// Clears the MMT result table after the two moves; its row count is also added to
			// updatedCount.
			strQuery =
				new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltDelete)
				.append("(); ")
				.toString();

			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();

			// COMMIT
			conn.commit();
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (DBException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw e;
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw new SysException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}


	/**
	 * "select 1" 을 pstmt 로 실행하는 DB 연결 확인 함수
	 * select 1 을 실행해서 오류가 나지 않으면, 제대로 실행된 것으로 간주한다.
	 * @return 0 : query 가 성공할 경우
	 * @throws SysException query 실패 시
	 */

	public int validationQuery() throws SysException
	{
		// Tests the connection with a plain statement rather than a procedure. It does not check
		// for a null connection and does not change auto-commit or commit.
		PreparedStatement pstmt = null;
		String validation = "select 1";
		try {
			pstmt = conn.prepareStatement(validation);
			// The result set is never read; success means only that the query ran without an
			// exception. Closing the statement in finally also closes the result set.
			pstmt.executeQuery();

			logger.debug("SELECT query is completed..");
		}

		catch (SQLException e) {
			// The SQL error message is logged at info level before it is converted, since the
			// caller may see only the wrapped exception.
			logger.info(e.getMessage());
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		finally {
			try { pstmt.close(); } catch (Exception e) {}
		}
		// Always 0 on success; every failure leaves as an exception.
		return 0;
	}


	/**
	 * SMT 전송 결과가 남아있는 테이블 데이터 삭제
	 */
	public int deleteSmtTranRslt () throws SysException
	{
		// Runs only the SMT result-table delete procedure from moveSmtToLog's last step, with the
		// same connection check and exception mapping.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// SMT 전송 결과 테이블 삭제 Stored Procedure 호출
			conn.setAutoCommit(false);

			strQuery =
				new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltDelete)
				.append("(); ")
				.toString();

			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();

			// COMMIT
			conn.commit();
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (DBException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw e;
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw new SysException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}

	/**
	 * MMT 전송 결과가 남아있는 테이블 데이터 삭제
	 */
	public int deleteMmtTranRslt () throws SysException
	{
		// MMT counterpart of deleteSmtTranRslt, calling the same delete procedure that
		// moveMmtToLog ends with.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if (conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// MMT 전송 결과 테이블 삭제 Stored Procedure 호출
			conn.setAutoCommit(false);

			strQuery =
				new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltDelete)
				.append("(); ")
				.toString();

			cstmt = conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();

			// COMMIT
			conn.commit();
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (DBException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw e;
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw new SysException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}


	/**
	 * DB Privileges Test
	 */
	public boolean testDBPrivileges () throws IBException
	{
		// Calls the privilege-check procedure and commits. A lack of rights is reported only
		// through the thrown exception, never through a false result.
		CallableStatement cstmt = null;

		// DB 권한 확인 Stored Procedure 호출
		String strQuery =
			new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv)
			.append("(); ")
			.toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			// Commit
			conn.commit();
		}
		catch (SQLException e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e) {
			try {
				conn.rollback();
			}
			catch (Exception ex2) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		// Reached only if the procedure and the commit both succeeded.
		return true;
	}
}
