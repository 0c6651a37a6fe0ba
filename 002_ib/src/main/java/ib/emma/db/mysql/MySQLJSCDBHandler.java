/*
 * Runs MySQL stored procedures that build statistics and move sent-message records into past-log
 * tables, using the inherited connection and configured procedure names. Each method builds a call
 * string from the prefix and name, prepares it, runs it inside a manual transaction and commits.
 * On an SQL error it rolls back and raises DBException or SysException depending on
 * sqlStateCodeCheck. Every method closes its statement in a finally block.
 */
package ib.emma.db.mysql;

import ib.emma.db.JSCDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MySQLJSCDBHandler extends JSCDBHandler {
    // Constructor
    public MySQLJSCDBHandler()
    {
       
    }
    
    public MySQLJSCDBHandler(int dbIndex)
    {
        super(dbIndex);
    }

    public void init() throws IBException 
    {
    	super.init();
    }

    public void init(SessionManager _sessManager) throws IBException
    {
        super.init(_sessManager);
    }
    
    public boolean createStatisticsTable() throws IBException {
    	CallableStatement cstmt = null;
        // MySQL accepts the plain call form without JDBC braces; the empty parentheses mean the
        // procedure takes no arguments.
        String strQuery = " call " + this.cfDbSpPrefix + this.cfSpStatCreate + "(); ";
        
        // This check sits outside the try, so a missing connection throws before any rollback or
        // close is attempted.
        if(!isConnected()) throw new DBException("DB Connection is not available.");
        
        try {
            conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            
            conn.commit();
        } catch (SQLException e) {
            try {
				conn.rollback();
			} catch (Exception ignore) {}
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
		} catch (Exception e2) {
            try {
				conn.rollback();
			} catch (Exception ignore) {}
            throw new IBException(e2);
		}finally{
			// If prepareCall failed, cstmt is still null and the close throws into the ignored
			// catch, so the first exception is the one that escapes.
			try { cstmt.close(); } catch(Exception ignore) { }
		}
        return true;
    }
    
    /**
     * Passes one Y or N flag per message kind in the fixed order SMS MT, URL MT, MMS MT, SMS MO,
     * MMS MO, which must match the procedure's parameter order; for example, only useSmsMt true
     * sends Y, N, N, N, N. It returns true whenever no exception is thrown.
     */
    public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException { 
    	CallableStatement cstmt = null;
        String strQuery = " call " + this.cfDbSpPrefix + this.cfSpStatExecute + "(?, ?, ?, ?, ?); ";
        
        if(!isConnected()) throw new DBException("DB Connection is not available.");
        
        try {
            conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, useSmsMt ? "Y" : "N");
            cstmt.setString(2, useUrlMt ? "Y" : "N");
            cstmt.setString(3, useMmsMt ? "Y" : "N");
            cstmt.setString(4, useSmsMo ? "Y" : "N");
            cstmt.setString(5, useMmsMo ? "Y" : "N");
            cstmt.executeUpdate();
            
            conn.commit();
        } catch (SQLException e) {
            try {
				conn.rollback();
			} catch (Exception ignore) {}
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
		} catch (Exception e2) {
            try {
				conn.rollback();
			} catch (Exception ignore) {}
            throw new IBException(e2);
		}finally{
			try { cstmt.close(); } catch(Exception ignore) { }
		}
        return true;
    }
    
    /**
     * Calls two procedures in turn, each with cfEmmaId as its only argument and each committed on
     * its own. If the second fails, only its work is rolled back and the first stays committed.
     * The result adds both update counts, so 3 from the first and 2 from the second return 5.
     */
    public int moveSmtToLogPast() throws SysException {
		CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
        
	    try {
	        if((conn == null) || conn.isClosed()) throw new DBException("DB Connection is not available.");
	        
            conn.setAutoCommit(false);
            strQuery = " call " + this.cfDbSpPrefix + this.cfSpSmtTranLogMovePast + "(?); ";
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            
            // The first statement is closed before cstmt is reused for the second call; the
            // finally block covers whichever statement is open when an exception hits, and closing
            // an already closed JDBC statement has no effect.
            cstmt.close();
            conn.commit();
            
            conn.setAutoCommit(false);
            strQuery = " call " + this.cfDbSpPrefix + this.cfSpSmtClientLogMovePast + "(?); ";
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            
            cstmt.close();
            conn.commit();
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch(DBException e) {
            // The connection check throws DBException inside the try, so it lands here; a rollback
            // on a null conn fails inside the wrapped call and the same exception is rethrown.
            try { conn.rollback(); } catch(Exception ignore) { ; }
            throw e;
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            throw new SysException(e);
        }finally{
        	try { cstmt.close(); } catch(Exception ignore) { }
        }
        return updatedCount;
    }
	
    /**
     * Same two-step transfer as moveSmtToLogPast, using the MMS transaction-log and client-log
     * procedure names; the returned count is again the sum of both updates.
     */
    public int moveMmtToLogPast() throws SysException {
		CallableStatement cstmt = null; 
        String strQuery = null;
        int updatedCount = 0;
        
	    try {
	        if((conn == null) || conn.isClosed()) throw new DBException("DB Connection is not available.");
	        
            conn.setAutoCommit(false);
            strQuery = " call " + this.cfDbSpPrefix + this.cfSpMmtTranLogMovePast + "(?); ";
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            
            cstmt.close();
            conn.commit();
            
            conn.setAutoCommit(false);
            strQuery = " call " + this.cfDbSpPrefix + this.cfSpMmtClientLogMovePast + "(?); ";
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfEmmaId);
            updatedCount += cstmt.executeUpdate();
            
            cstmt.close();
            conn.commit();
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            
            if(sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        } catch(DBException e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            throw e;
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception ignore) { ; }
            throw new SysException(e);
        }finally{
        	try { cstmt.close(); } catch(Exception ignore) { }
        }
        return updatedCount;
    }
	
 
}
