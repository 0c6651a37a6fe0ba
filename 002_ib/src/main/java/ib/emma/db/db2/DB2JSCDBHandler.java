/*
 * Runs DB2 stored procedures for statistics and for moving SMS and MMS records to past logs. Each
 * method builds a " call <prefix><name>(...) " string, checks the connection, turns autocommit off
 * and commits after executing. On failure it rolls back and reports an SQLException as a
 * DBException or a SysException, depending on sqlStateCodeCheck for its SQL state. The move
 * methods run two procedures in sequence and commit each one on its own.
 */
package ib.emma.db.db2;

import ib.emma.db.JSCDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class DB2JSCDBHandler extends JSCDBHandler {

	public DB2JSCDBHandler(){
	}

	public DB2JSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	public void init() throws IBException {
		super.init();
	}

	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
	}

	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpStatCreate).append("() ").toString();
		
		// This check comes before the try, so the DBException is thrown without any rollback.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// Autocommit is off so that the commit or rollback below decides the procedure's
			// effect.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			
			conn.commit();
			
		} catch(SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new IBException(e);
		} finally {
			// cstmt is still null if prepareCall failed; the resulting exception is ignored.
			try {cstmt.close();} catch(Exception ignore) {}
		}		
		
		// Success always returns true; every failure throws instead.
		return true;
	}
	
	public boolean executeStatistics(
			boolean useSmsMt,
			boolean useUrlMt,
			boolean useMmsMt,
			boolean useSmsMo,
			boolean useMmsMo) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpStatExecute)
				.append("(?, ?, ?, ?, ?) ").toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Each flag is passed as "Y" or "N" in fixed order; for example, only useSmsMt true
			// gives "Y","N","N","N","N".
			cstmt.setString(1, useSmsMt ? "Y" : "N");
			cstmt.setString(2, useUrlMt ? "Y" : "N");	
			cstmt.setString(3, useMmsMt ? "Y" : "N");
			cstmt.setString(4, useSmsMo ? "Y" : "N");
			cstmt.setString(5, useMmsMo ? "Y" : "N");
			
			cstmt.executeUpdate();
			
			conn.commit();
			
		} catch(SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception ignore) {}
		}		
		
		return true;
	}

	public int moveSmtToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			// Here the check is inside the try, so its DBException reaches the catch below, which
			// rolls back and rethrows it unchanged.
			if((conn == null) || (conn.isClosed())) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpSmtTranLogMovePast)
			.append("(?) ").toString();
			
			cstmt = conn.prepareCall(strQuery);
			// The procedure receives only cfEmmaId.
			cstmt.setString(1, cfEmmaId);
			
			// Counts from both procedures are added; if the first reports 3 rows and the second 5,
			// the method returns 8.
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			// The first procedure is committed before the second starts, so a later failure rolls
			// back only the second and leaves the first move in place.
			conn.commit();
			
			
			    // 프로시저 수행

			    conn.setAutoCommit(false);
			    
				strQuery = new StringBuilder()
				.append(" call ").append(cfDbSpPrefix).append(cfSpSmtClientLogMovePast).append("(?) ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				
				updatedCount += cstmt.executeUpdate();
				
				cstmt.close();
				
				conn.commit();
			    
		} catch(SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(DBException e) {
			try{conn.rollback();} catch(Exception e1){}
			throw e;
		} catch(Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new SysException(e);
		} finally {
			// Releases the second statement if an error left it open; any exception from close is
			// ignored.
			try {cstmt.close();} catch(Exception ignore) {}
		}
		
		return updatedCount;
	}
	
	/**
	 * Uses the same two-step sequence as moveSmtToLogPast, with the MMS transaction-log and
	 * client-log procedure names.
	 */
	public int moveMmtToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			if((conn == null) || (conn.isClosed())) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMovePast).append("(?) ").toString();
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			// Committing here means a failure in the client-log procedure does not undo the
			// transaction-log move.
			conn.commit();
			
			// 프로시저 수행
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
			.append(" call ").append(cfDbSpPrefix).append(cfSpMmtClientLogMovePast)
			.append("(?) ").toString();
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			
			conn.commit();
			
		} catch(SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(DBException e) {
			try{conn.rollback();} catch(Exception e1){}
			throw e;
		} catch(Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new SysException(e);
		} finally {
			try {cstmt.close();} catch(Exception ignore) {}
		}
		
		return updatedCount;
	}
}
