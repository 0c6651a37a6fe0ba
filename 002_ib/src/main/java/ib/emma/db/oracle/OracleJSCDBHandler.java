/*
 * Runs statistics and log-moving stored procedures on Oracle. Each procedure name is built from
 * the prefix, package and procedure settings inherited from JSCDBHandler, wrapped in an anonymous
 * PL/SQL begin/end block, and called through a CallableStatement on the shared conn. Every call
 * switches auto-commit off, applies the query timeout only when cfDbQueryTimeoutCheck is "Y",
 * executes, then commits, and rolls back on any failure. SQLExceptions become DBException when
 * sqlStateCodeCheck accepts their SQL state, and SysException otherwise.
 */
package ib.emma.db.oracle;

import ib.emma.db.JSCDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class OracleJSCDBHandler extends JSCDBHandler {
	
	public OracleJSCDBHandler() {
	}
	
	public OracleJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	public void init() throws IBException{
		super.init();
	}
	
	public void init(SessionManager _sessManager) throws IBException{
		super.init(_sessManager);
	}

	/**
	 * 통계 테이블 생성 Stored Procedure 를 autoCommit 해제 상태로 호출한 뒤 COMMIT 한다.
	 */
	@Override
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null; 
		
		// The procedure takes no arguments; its qualified name is the prefix and package joined
		// directly, then a dot, then the procedure name.
		String strQuery = 
				new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSjs).append(".").append(cfSpStatCreate).append("; \n ")
											.append(" end; \n ")
											.toString();	
		
		// This check sits before the try, so an unavailable connection throws DBException without
		// any rollback attempt.
		if( ! isConnected() ) throw new DBException("DB Connection is not available.");
		
		try {
			// With auto-commit off, the procedure's work becomes durable only through the explicit
			// commit below, so the catch blocks can still undo it.
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			
			// The flag comparison is case-sensitive, so only "Y" enables the timeout; JDBC
			// setQueryTimeout takes seconds.
			if( cfDbQueryTimeoutCheck.equals("Y") ) cstmt.setQueryTimeout( cfDbQueryTimeout);
			
			cstmt.executeUpdate();
			
			conn.commit();

		} catch (SQLException e) {
			// A failing rollback is swallowed so that the original SQLException is the one
			// reported.
			try{conn.rollback();} catch(Exception e1){}
			// 3.1 SQLException → DBException, SysException 처리 
			if( sqlStateCodeCheck ( e.getSQLState() ) ){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException( e );
			}
		} catch (Exception e) {
			// Any non-SQL failure, including one from setAutoCommit or prepareCall, is wrapped in
			// IBException after the rollback.
			try{conn.rollback();} catch(Exception e1){}
			throw new IBException( e );
			
		} finally {
			// Errors from close are ignored so they cannot replace an exception already in flight.
			try{cstmt.close();} catch(Exception e){}
		}
		
		// This line is reached only after the commit; every failure leaves by exception, so false
		// is never returned.
		return true;
	}
	
	 
	/**
	 * 1. Stored Procedure Parameter 설정  
	 *   : 각 boolean 파라미터는 "Y" / "N" 문자열로 다음 순서에 따라 전달된다. <br>
	 *     1 : useSmsMt<br>
	 *     2 : useUrlMt<br>
	 *     3 : useMmsMt<br>
	 *     4 : useSmsMo<br>
	 *     5 : useMmsMo<br>
	 */
	@Override
	public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		CallableStatement cstmt = null; 
		
		// The five positional placeholders receive the five flags in the order of the method
		// signature.
		String strQuery = 
				new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSjs).append(".").append(cfSpStatExecute).append("(?, ?, ?, ?, ?); \n ")
											.append(" end; \n ")
											.toString();	
		  
		if( ! isConnected() ) throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			 
			// For example, arguments (true, false, true, false, false) bind "Y", "N", "Y", "N",
			// "N".
			cstmt.setString(1, useSmsMt?"Y":"N" );
			cstmt.setString(2, useUrlMt?"Y":"N" );
			cstmt.setString(3, useMmsMt?"Y":"N" );
			cstmt.setString(4, useSmsMo?"Y":"N" );
			cstmt.setString(5, useMmsMo?"Y":"N" ); 
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) cstmt.setQueryTimeout( cfDbQueryTimeout);
			
			cstmt.executeUpdate();
			
			conn.commit();

		} catch (SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			// 3.1 SQLException → DBException, SysException 처리 
			if( sqlStateCodeCheck ( e.getSQLState() ) ){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException( e );
			}
		} catch (Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new IBException( e ); 
		} finally {
			try{cstmt.close();} catch(Exception e){} 
		}
		
		return true;
	}
	
	
	/**
	 * Runs the SMT transmit-log move procedure, then the client-log one, passing cfEmmaId to each
	 * and committing after each. If the second call fails, the rollback undoes only the second,
	 * because the first is already committed.
	 */
	public int moveSmtToLogPast() throws SysException {
		CallableStatement cstmt = null; 
		String strQuery = null;
		
		int updatedCount = 0;
		 
		try {
			// This check sits inside the try, so its DBException reaches the DBException handler,
			// which rolls back and rethrows it unchanged.
			if( conn == null || conn.isClosed() ) throw new DBException("DB Connection is not available."); 

			// 1.auto-commit 해제
			conn.setAutoCommit(false);
			
			
			strQuery =  
				new StringBuilder(" begin ").append(cfDbSpPrefix).append( cfPkgSmt ).append(".").append( cfSpSmtTranLogMovePast ).append("(?); \n ")
											.append(" end; \n ")
											.toString();
			
			cstmt = conn.prepareCall(strQuery); 
			cstmt.setString(1, cfEmmaId );  
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) cstmt.setQueryTimeout( cfDbQueryTimeout);
			
			updatedCount += cstmt.executeUpdate();
			
			// The first statement is closed here because the variable is reassigned below, and the
			// finally block closes only the last statement.
			cstmt.close();
			
			// 1.실행 COMMIT
			conn.commit();
			
			// Auto-commit is set off again before the second procedure runs as its own
			// transaction.
			conn.setAutoCommit(false);
			
			strQuery =  
				new StringBuilder(" begin ").append(cfDbSpPrefix).append( cfPkgSmt ).append(".").append( cfSpSmtClientLogMovePast ).append("(?); \n ")
											.append(" end; \n ")
											.toString();
			
			cstmt = conn.prepareCall(strQuery); 
			cstmt.setString(1, cfEmmaId );  
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) cstmt.setQueryTimeout( cfDbQueryTimeout);
			
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			
			// 1.실행 COMMIT
			conn.commit();
			
			
		} catch (SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			// 3.1 SQLException → DBException, SysException 처리 
			if( sqlStateCodeCheck ( e.getSQLState() ) ){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException( e );
			}
		} catch (DBException e) {
			try{conn.rollback();} catch(Exception e1){}
			throw e;
			
		} catch (Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new SysException( e); 
		} finally {
			try{cstmt.close();} catch(Exception e){} 
		} 
		 
		// The result is the sum of the two executeUpdate results.
		return updatedCount;
	}
	
	
	/**
	 * Follows the same two-step, separately committed sequence as moveSmtToLogPast, using the MMT
	 * package and its transmit-log and client-log procedures.
	 */
	public int moveMmtToLogPast() throws SysException {
		CallableStatement cstmt = null; 
		String strQuery = null;
		
		int updatedCount = 0;
		 
		try {
			if( conn == null || conn.isClosed() ) throw new DBException("DB Connection is not available."); 

			// 1.auto-commit 해제
			conn.setAutoCommit(false);
			
			
			strQuery =  
				new StringBuilder(" begin ").append(cfDbSpPrefix).append( cfPkgMmt ).append(".").append( cfSpMmtTranLogMovePast ).append("(?); \n ")
											.append(" end; \n ")
											.toString();
			
			cstmt = conn.prepareCall(strQuery); 
			cstmt.setString(1, cfEmmaId );  
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) cstmt.setQueryTimeout( cfDbQueryTimeout);
			
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			
			// 1.실행 COMMIT
			conn.commit();
			
			conn.setAutoCommit(false);
			
			strQuery =  
				new StringBuilder(" begin ").append(cfDbSpPrefix).append( cfPkgMmt ).append(".").append( cfSpMmtClientLogMovePast ).append("(?); \n ")
											.append(" end; \n ")
											.toString();
			
			cstmt = conn.prepareCall(strQuery); 
			cstmt.setString(1, cfEmmaId );  
			
			if( cfDbQueryTimeoutCheck.equals("Y") ) cstmt.setQueryTimeout( cfDbQueryTimeout);
			
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			
			// 1.실행 COMMIT
			conn.commit();
			
			
		} catch (SQLException e) {
			try{conn.rollback();} catch(Exception e1){}
			// 3.1 SQLException → DBException, SysException 처리 
			if( sqlStateCodeCheck ( e.getSQLState() ) ){
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException( e );
			}
		} catch (DBException e) {
			try{conn.rollback();} catch(Exception e1){}
			throw e;
			
		} catch (Exception e) {
			try{conn.rollback();} catch(Exception e1){}
			throw new SysException( e); 
		} finally {
			try{cstmt.close();} catch(Exception e){} 
		} 
		 
		return updatedCount;
	}
	
	 
}
