/*
 * Runs the MySQL stored procedures behind the monitoring tables: creating them, writing, updating
 * and deleting one session's status row, and clearing every row for an ID. Each method builds a
 * "call <prefix><procedure>(...)" string from inherited configuration fields and uses the shared
 * inherited connection. It turns auto-commit off, binds the parameters, executes, and commits. On
 * failure it rolls back and rethrows, choosing the exception type from the SQL state. The
 * statement is closed in every case.
 */
package ib.emma.db.mysql;

import ib.emma.db.MONDBHandler;
import ib.emma.session.SessionInfo;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MySQLMONDBHandler extends MONDBHandler {

	public MySQLMONDBHandler() {
	}

	public MySQLMONDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException{
		super.init();
	}

	@Override
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
	}

	@Override
	public boolean createMonTable() throws IBException{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpMonCreate).append("(); ")
				.toString();

		// The check sits outside the try, so a missing connection reaches the caller as this
		// DBException rather than being rolled back and rewrapped.
		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// With auto-commit off, each procedure call is one transaction that the commit or
			// rollback below ends.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch(SQLException e) {
			// A failing rollback is ignored so the original SQL error is the one that gets
			// reported.
			try { conn.rollback(); } catch(Exception e1) { }
			// sqlStateCodeCheck decides the class. A matching SQL state becomes a DBException that
			// keeps the driver message, and any other state becomes a SysException.
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else		throw new SysException(e);
		}
		catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) { }
			throw new IBException(e);
		}
		finally {
			try{ cstmt.close(); } catch(Exception e){}
		}

		// Every failure path throws, so this method returns true or raises an exception, never
		// false.
		return true;
	}

	@Override
	public boolean deleteStatusAll(String emmaId) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpmonStatusDeleteAll).append("( ? ); ")
				.toString();

		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// A null or empty ID is replaced by a single space, so the procedure always receives a
		// non-empty string. The same rule is applied in the per-session methods below.
		if(StringUtil.nvl(emmaId).length() <= 0) {
			emmaId=" ";
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, emmaId);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch(SQLException e) {
			try { conn.rollback(); } catch(Exception e1) { }
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else		throw new SysException(e);
		}
		catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) { }
			throw new IBException(e);
		}
		finally {
			try{ cstmt.close(); } catch(Exception e){}
		}

		return true;
	}

	@Override
    public int insertStatus(SessionInfo sessInfo) throws SysException {
		CallableStatement cstmt = null;
		int updatedCount = 0;
		String strQuery = null;

		try {
			// Unlike the methods above, this check runs inside the try. Its DBException is
			// therefore caught by the handlers below, which attempt a rollback and rethrow a
			// wrapped exception.
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);
			strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpMonStatusInsert).append("(?, ?, ?, ?, ?, ? ); ")
					.toString();
			cstmt = conn.prepareCall(strQuery);

			String emmaId = StringUtil.nvl(sessInfo.getEmmaId());
			if(emmaId.length() <=0) emmaId=" ";

			// The first four parameters are ID, process name, process ID and service type. The
			// update and delete calls bind them in the same order, so those four values are what
			// tie a row to its session.
			cstmt.setString(1, emmaId);
			cstmt.setString(2, sessInfo.getPrcName());
			cstmt.setString(3, sessInfo.getPrcPid());
			cstmt.setString(4, sessInfo.getServiceType());
			cstmt.setString(5, sessInfo.getConnTime());
			cstmt.setString(6, sessInfo.getConnGwInfo());

			// The count reported by the driver for the procedure call is logged and returned as
			// is. Failures never reach the return and are thrown instead.
			updatedCount = cstmt.executeUpdate();
			conn.commit();

			logger.debug("Session Information insert count: {}", updatedCount);
		}
		catch(SQLException e) {
			try { conn.rollback(); } catch(Exception e1) { }
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else		throw new SysException(e);
		}
		catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) { }
			throw new SysException(e);
		}
		finally {
			try{ cstmt.close(); } catch(Exception e){}
		}

		return updatedCount;
    }

	@Override
    public int updateStatus(SessionInfo sessInfo) throws SysException {
		CallableStatement cstmt = null;
		int updatedCount = 0;
		String strQuery = null;

		try {
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);
			strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpMonStatusUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?, ?); ")
					.toString();
			cstmt = conn.prepareCall(strQuery);


			String emmaId = StringUtil.nvl(sessInfo.getEmmaId());
			if(emmaId.length() <=0) emmaId=" ";

			cstmt.setString(1, emmaId);
			cstmt.setString(2, sessInfo.getPrcName());
			cstmt.setString(3, sessInfo.getPrcPid());
			cstmt.setString(4, sessInfo.getServiceType());
			// Parameters five to nine are the session's counters and queue size, bound as ints.
			// Connect time and gateway info are set only at insert.
			cstmt.setInt(5, sessInfo.getCntToday());
			cstmt.setInt(6, sessInfo.getCntTotal());
			cstmt.setInt(7, sessInfo.getCntRecent1());
			cstmt.setInt(8, sessInfo.getCntRecent10());
			cstmt.setInt(9, sessInfo.getQueSize());

			updatedCount = cstmt.executeUpdate();
			conn.commit();

			logger.debug("Session Information update count: {}", updatedCount);
		}
		catch(SQLException e) {
			try { conn.rollback(); } catch(Exception e1) { }
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else		throw new SysException(e);
		}
		catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) { }
			throw new SysException(e);
		}
		finally {
			try{ cstmt.close(); } catch(Exception e){}
		}

		return updatedCount;
    }

	/**
	 * Binds only the four session keys. It follows the same connection check, transaction, error
	 * mapping and close pattern as insertStatus.
	 */
	public int deleteStatus(SessionInfo sessInfo) throws SysException {
		CallableStatement cstmt = null;
		int updatedCount = 0;
		String strQuery = null;

		try {
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);
			strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpmonStatusDelete).append("(?, ?, ?, ?); ")
					.toString();
			cstmt = conn.prepareCall(strQuery);


			String emmaId = StringUtil.nvl(sessInfo.getEmmaId());
			if(emmaId.length() <=0) emmaId=" ";

			cstmt.setString(1, emmaId);
			cstmt.setString(2, sessInfo.getPrcName());
			cstmt.setString(3, sessInfo.getPrcPid());
			cstmt.setString(4, sessInfo.getServiceType());

			updatedCount = cstmt.executeUpdate();
			conn.commit();

			logger.debug("Session Information update count: {}", updatedCount);
		}
		catch(SQLException e) {
			try { conn.rollback(); } catch(Exception e1) { }
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else		throw new SysException(e);
		}
		catch(Exception e) {
			try { conn.rollback(); } catch(Exception e1) { }
			throw new SysException(e);
		}
		finally {
			try{ cstmt.close(); } catch(Exception e){}
		}

		return updatedCount;
    }

}
