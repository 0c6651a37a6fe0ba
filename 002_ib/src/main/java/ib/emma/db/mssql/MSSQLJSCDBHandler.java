/*
 * Runs the database-specific maintenance stored procedures through JDBC escape-syntax calls. These
 * procedures create the statistics table, build message statistics from five Y/N flags, and move
 * SMT and MMT log rows into their past tables for cfEmmaId. Every method uses the connection and
 * config fields inherited from JSCDBHandler. Each checks the connection, turns auto-commit off,
 * executes, commits, and rolls back on failure. SQLExceptions become DBException or SysException
 * depending on sqlStateCodeCheck.
 */
package ib.emma.db.mssql;

import ib.emma.db.JSCDBHandler;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MSSQLJSCDBHandler extends JSCDBHandler {

	public MSSQLJSCDBHandler() {
		super();
	}
	
	/**
	 * Passes dbIndex to the superclass unchanged.
	 */
	public MSSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	/**
	 * Adds no setup of its own beyond the superclass init.
	 */
	@Override
	public void init() throws IBException {
		super.init();
	}
	
	/* DB에 종속적 쿼리 (this is db-connector specific queries) */
	
	/**
	 * Creates the statistics table through a stored procedure
	 * @throws IBException
	 */
	@Override
	public boolean createStatisticsTable() throws IBException
	{
		CallableStatement	cstmt = null;
		// With prefix "dbo." and name "SP_STAT", this gives " { call dbo.SP_STAT() } ", which the
		// driver translates into a native procedure call.
		String 				strQuery = " { call " + cfDbSpPrefix + cfSpStatCreate + "() } ";
		
		// 연결 여부 판단
		if ( isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			// With auto-commit off, the procedure's changes are committed together by the commit
			// below or undone together by the rollback.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Only the exact string "Y" enables the limit; any other value, including "y", leaves
			// the driver's default.
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); // 제한시간(초)
			cstmt.executeUpdate();	
			conn.commit();		
				
		} catch (SQLException e) {
			// A failing rollback is ignored so that the original SQLException is the one reported.
			try { conn.rollback(); } catch (Exception e1) {}
			// 사용자 에러
			if (sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{   // 이 외는 시스템에러.
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);	
		} finally {
			// If prepareCall failed, cstmt is still null, and the empty catch absorbs the
			// resulting NullPointerException.
			try { cstmt.close(); } catch (Exception esub) { }
		}
		
		// Failures always throw, so this method never returns false.
		return true;
	}
	
	/* 메시지 통계 데이터 생성 쿼리 (PROCEDURE) */
	
	// Parameter Summary
	// - each flag is passed to the procedure as true : "Y", false : "N"
	@Override
	public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException
	{
		CallableStatement	cstmt = null;
		// The five placeholders are filled in order: SMS MT, URL MT, MMS MT, SMS MO, MMS MO.
		String				strQuery = " { call " + cfDbSpPrefix + cfSpStatExecute + "(?, ?, ?, ?, ?) } ";
		
		// 연결 여부 판단
		if ( isConnected() == false) {
			throw new DBException("deleteStatusAll() DB Connection is not available.");
		}
		try {
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			// For example, useSmsMt=true with all other flags false sends "Y","N","N","N","N".
			cstmt.setString(1, useSmsMt ? "Y" : "N");
			cstmt.setString(2, useUrlMt ? "Y" : "N");
			cstmt.setString(3, useMmsMt ? "Y" : "N");
			cstmt.setString(4, useSmsMo ? "Y" : "N");
			cstmt.setString(5, useMmsMo ? "Y" : "N");
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); // 제한시간(초)
			cstmt.executeUpdate();	
			
			conn.commit();			
			
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			// 사용자 에러
			if (sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{   // 이 외는 시스템에러.
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);	
		} finally {
			try { cstmt.close(); } catch (Exception esub) { }
		}		
		
		return true;
	}		
	
	@Override
	public int moveSmtToLogPast() throws SysException {
		
		CallableStatement	cstmt    = null;
		String				strQuery = null;
		int					updatedCount = 0;

		try {
			
			// Tests conn directly; a null or closed connection raises DBException, which the
			// DBException handler below rethrows.
			if (conn==null || conn.isClosed() == true) { 
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			/** SMT_TRAN_LOG 를 SMT_TRAN_LOG_PAST 로 보낸다 */
			strQuery = " { call " + cfDbSpPrefix + cfSpSmtTranLogMovePast + "(?) } ";
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); // 제한시간(초)
			// The value added is whatever update count the procedure reports to the driver.
			updatedCount += cstmt.executeUpdate();	
			cstmt.close();
			
			// The first move is committed before the second starts. If the client-log move fails,
			// only that step is rolled back, the tran-log move stays, and its count is lost
			// because the method throws.
			conn.commit();
			
			conn.setAutoCommit(false);
			
			/** SMT_CLIENT_LOG 를 SMT_CLIENT_LOG_PAST 로 보낸다 */
			strQuery = " { call " + cfDbSpPrefix + cfSpSmtClientLogMovePast + "(?) } ";
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); // 제한시간(초)
			updatedCount += cstmt.executeUpdate();	
			cstmt.close();
			
			conn.commit();
			
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			// 사용자 에러
			if (sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{   // 이 외는 시스템에러.
				throw new SysException(e);
			}
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e1) {}			
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new SysException(e);	
		} finally {
			try { cstmt.close(); } catch (Exception esub) { }
		}		
		
		// The result is the sum of both moves; for example, 120 tran-log rows and 30 client-log
		// rows return 150.
		return updatedCount;
	}
	
	@Override
	public int moveMmtToLogPast() throws SysException {
		
		CallableStatement	cstmt    = null;
		String				strQuery = null;
		int updatedCount             = 0;

		try {
			
			if (conn==null || conn.isClosed() == true) { 
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			/** MMT_TRAN_LOG 를 MMT_TRAN_LOG_PAST 로 보낸다 */
			strQuery = " { call " + cfDbSpPrefix + cfSpMmtTranLogMovePast + "(?) } ";
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); // 제한시간(초)
			updatedCount += cstmt.executeUpdate();	
			cstmt.close();
			
			conn.commit();
			
			conn.setAutoCommit(false);

			/** MMT_CLIENT_LOG 를 MMT_CLIENT_LOG_PAST 로 보낸다 */
			strQuery = " { call " + cfDbSpPrefix + cfSpMmtClientLogMovePast + "(?) } ";
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); // 제한시간(초)
			updatedCount += cstmt.executeUpdate();	
			cstmt.close();
			
			conn.commit();
			
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			// 사용자 에러
			if (sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{   // 이 외는 시스템에러.
				throw new SysException(e);
			}
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e1) {}			
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new SysException(e);	
		} finally {
			try { cstmt.close(); } catch (Exception esub) { }
		}		
		
		return updatedCount;
	}	
	
}
