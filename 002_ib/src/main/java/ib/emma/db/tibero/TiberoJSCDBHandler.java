/*
 * Runs the statistics and log-archiving stored procedures of a Tibero database, each wrapped in an
 * anonymous begin/end block built from the configured prefix and package names. Every method
 * checks the connection, turns off auto-commit, prepares a fresh CallableStatement, executes,
 * commits, and closes the statement in finally. createStatisticsTable and executeStatistics return
 * true on success and raise on any failure. The two move methods call a tran-log procedure and
 * then a client-log procedure, commit after each, and return the summed update counts.
 */
package ib.emma.db.tibero;

import ib.emma.db.JSCDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class TiberoJSCDBHandler extends JSCDBHandler
{
	public TiberoJSCDBHandler()
	{
	}

	public TiberoJSCDBHandler(int dbIndex)
	{
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException
	{
		super.init();
	}

	@Override
	public void init(SessionManager _sessManager) throws IBException
	{
		super.init(_sessManager);
	}
	
	@Override
	public boolean createStatisticsTable() throws IBException
	{
	    CallableStatement cstmt = null;
		// The block reads " begin " + prefix + package + "." + procedure + "; \n  end; \n ", a
		// PL/SQL call with no arguments.
		String strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgSjs)
						.append(".")
						.append(cfSpStatCreate)
						.append("; \n ")
						.append(" end; \n ").toString();

		// The check sits outside the try, so this DBException reaches the caller without a
		// rollback attempt.
		if(!isConnected())
			throw new DBException("DB Connection is not available.");
		
	    try 
	    {
	    	conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
	    	conn.commit();
	    } 
	    catch(SQLException e) 
	    {
	    	try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	if(sqlStateCodeCheck(e.getSQLState()))
	    		throw new DBException(e.getMessage(), e);
	    	else
	    		throw new SysException(e);
	    } 
	    catch(Exception e) 
	    {
	    	try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	// Non-SQL failures become a plain IBException here, while the move methods below use
	    	// SysException.
	    	throw new IBException(e);
	    } 
	    finally 
	    {
	    	// cstmt is still null if prepareCall failed, and the swallowed exception covers that
	    	// case.
	    	try	{	cstmt.close();	}	catch (Exception ignored)	{}
	    }

		return true;
	}
	
	@Override
	public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgSjs)
						.append(".")
						.append(cfSpStatExecute)
						.append("(?, ?, ?, ?, ?); \n ")
						.append(" end; \n ").toString();

		if(!isConnected())
			throw new DBException("DB Connection is not available.");
		
	    try 
	    {
	    	conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Each flag is sent as "Y" or "N". For example, with only SMS MT and SMS MO enabled
			// the five arguments are Y, N, N, Y, N.
			cstmt.setString(1, useSmsMt ? "Y" : "N");
			cstmt.setString(2, useUrlMt ? "Y" : "N");
			cstmt.setString(3, useMmsMt ? "Y" : "N");
			cstmt.setString(4, useSmsMo ? "Y" : "N");
			cstmt.setString(5, useMmsMo ? "Y" : "N");
			cstmt.executeUpdate();
	    	conn.commit();
	    } 
	    catch(SQLException e) 
	    {
	    	try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	if(sqlStateCodeCheck(e.getSQLState()))
	    		throw new DBException(e.getMessage(), e);
	    	else
	    		throw new SysException(e);
	    } 
	    catch(Exception e) 
	    {
	    	try	{	conn.rollback();	}	catch (Exception ignored)	{}
	    	throw new IBException(e);
	    } 
	    finally 
	    {
	    	try	{	cstmt.close();	}	catch (Exception ignored)	{}
	    }

		return true;
	}

	@Override
	public int moveSmtToLogPast() throws SysException
	{
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try 
		{
			// This check sits inside the try, so its DBException is caught by its own handler
			// below and rethrown after a rollback.
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");
	
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgSmt)
						.append(".")
						.append(cfSpSmtTranLogMovePast)
						.append("(?); \n ")
						.append(" end; \n ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			// The counts from both procedure calls are summed into the method's result.
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			// Committed before the second call, so if the client-log move fails, the tran-log move
			// stays committed and only the second step is rolled back.
			conn.commit();
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
							.append(" begin ")
							.append(cfDbSpPrefix)
							.append(cfPkgSmt)
							.append(".")
							.append(cfSpSmtClientLogMovePast)
							.append("(?); \n ")
							.append(" end; \n ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
		}
		catch(SQLException e)
		{
			try	{	conn.rollback();	}	catch (Exception ignored)	{}
			if(sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch(DBException e)
		{
			try	{	conn.rollback();	}	catch (Exception ignored)	{}
			throw e;
		}
		catch(Exception e)
		{
			try	{	conn.rollback();	}	catch (Exception ignored)	{}
			throw new SysException(e);
		}
		finally
		{
			// On success the statement was already closed, and closing a closed JDBC statement has
			// no effect. A null left by a failed prepare is ignored.
			try {	cstmt.close();	}	catch (Exception ignored)	{}
		}
		return updatedCount;
	}

	/**
	 * Follows the same two-step pattern as moveSmtToLogPast, using the MMT package and procedures
	 * with cfEmmaId as the only argument.
	 */
	@Override
	public int moveMmtToLogPast() throws SysException
	{
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try 
		{
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");
	
			conn.setAutoCommit(false);

			strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgMmt)
						.append(".")
						.append(cfSpMmtTranLogMovePast)
						.append("(?); \n ")
						.append(" end; \n ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			// This separate commit means a failure in the client-log step leaves the tran-log move
			// in place.
			conn.commit();
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
						.append(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgMmt)
						.append(".")
						.append(cfSpMmtClientLogMovePast)
						.append("(?); \n ")
						.append(" end; \n ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfEmmaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
		}
		catch(SQLException e)
		{
			try	{	conn.rollback();	}	catch (Exception ignored)	{}
			if(sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch(DBException e)
		{
			try	{	conn.rollback();	}	catch (Exception ignored)	{}
			throw e;
		}
		catch(Exception e)
		{
			// Any other failure is rolled back and wrapped in SysException.
			try	{	conn.rollback();	}	catch (Exception ignored)	{}
			throw new SysException(e);
		}
		finally
		{
			try {	cstmt.close();	}	catch (Exception ignored)	{}
		}
		return updatedCount;
	}
}
