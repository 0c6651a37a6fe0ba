/*
 * Runs the statistics and log-move stored procedures through JDBC call escape strings, built from
 * a procedure prefix and procedure names inherited from JSCDBHandler along with the shared
 * connection conn. Each operation checks the connection, switches off auto-commit, executes,
 * commits, and on failure rolls back before throwing. Failures from the driver become DBException
 * when sqlStateCodeCheck accepts their SQL state, otherwise SysException. Each move method runs
 * two procedures in order, each committed separately, and returns the sum of their update counts.
 */
package ib.emma.db.postgresql;

import ib.emma.db.JSCDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class PostgreSQLJSCDBHandler extends JSCDBHandler {
	
	public PostgreSQLJSCDBHandler (){
		super ();
	}
    /**
     * The index is only handed to the superclass constructor.
     */
    public PostgreSQLJSCDBHandler (int dbIndex){
		super(dbIndex);
	}

    @Override
    public void init() throws IBException {
        super.init();
    }
    @Override
    public void init(SessionManager _sessManager) throws IBException{
        super.init(_sessManager);
    }

    @Override
    public boolean createStatisticsTable() throws IBException {
    	CallableStatement cstmt = null;   	
		
    	// The result has the form " { call <prefix><name>() } " with no parameters, so the
    	// procedure must take none.
    	String strQuery = new StringBuilder(" { call ")
		.append(cfDbSpPrefix)
		.append(cfSpStatCreate)
    	.append("() } ").toString();
		
		// This check sits outside the try, so its DBException reaches the caller unwrapped and
		// without a rollback.
		if( ! isConnected() ){
			throw new DBException ("DB Connection is not available.");
		}
		
		try{
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);

			cstmt.executeUpdate();
			
			conn.commit();
            return true;
			
		}catch( SQLException e ){
			// A failing rollback is ignored so the original SQL error is the one reported.
			try {conn.rollback();}catch(Exception e2){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException( e );
			}
		}catch( Exception e ){
			try {conn.rollback();}catch(Exception e2){}
			throw new IBException( e );
		}finally{
			// cstmt is still null if prepareCall failed; the resulting exception is swallowed
			// here.
			try {cstmt.close();}catch(Exception e){}
		}		
	}

    @Override
    public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
    	CallableStatement cstmt = null;   	
		
    	String strQuery = new StringBuilder(" { call ")
		.append(cfDbSpPrefix)
		.append(cfSpStatExecute)
    	.append("(?, ?, ?, ?, ?) } ").toString();
		
		if( ! isConnected() ){
			throw new DBException ("DB Connection is not available.");
		}
		
		try{
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			
			// Each flag becomes "Y" or "N" in fixed positions 1 to 5, so the procedure's parameter
			// order must match SMS MT, URL MT, MMS MT, SMS MO, MMS MO.
			cstmt.setString(1, (useSmsMt)? "Y" : "N");
			cstmt.setString(2, (useUrlMt)? "Y" : "N");
			cstmt.setString(3, (useMmsMt)? "Y" : "N");
			cstmt.setString(4, (useSmsMo)? "Y" : "N");
			cstmt.setString(5, (useMmsMo)? "Y" : "N");
			
			cstmt.executeUpdate();
			
			conn.commit();
            return true;
			
		}catch( SQLException e ){
			try {conn.rollback();}catch(Exception e2){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException( e );
			}
		}catch( Exception e ){
			try {conn.rollback();}catch(Exception e2){}
			throw new IBException( e );
		}finally{
			try {cstmt.close();}catch(Exception e){}
		}		
	}

    @Override
    public int moveSmtToLogPast() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
    	int updatedCount = 0;
    	try {
    		// Unlike the statistics methods, this check is inside the try, so its DBException goes
    		// to the DBException handler, which attempts a rollback and rethrows it.
    		if (conn == null || conn.isClosed()) {
    			throw new DBException ("DB Connection is not available.");
    		}
    		
        	conn.setAutoCommit(false);

        	strQuery = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtTranLogMovePast)
    		.append("(?) } ").toString();
    		cstmt = conn.prepareCall(strQuery);

    		// INPUT PARAMETER 
    		cstmt.setString(1, cfEmmaId );   //EMMA_ID

    		// 실행결과 업데이트 건수 리턴
    		updatedCount += cstmt.executeUpdate();

    		cstmt.close();
    		// The first move is committed before the second starts, so if the second procedure
    		// fails, the rollback undoes only the second and the first stays applied.
    		conn.commit();
    		

        	conn.setAutoCommit(false);

        	strQuery = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtClientLogMovePast)
                    		.append("(?) } ").toString();
            cstmt = conn.prepareCall(strQuery);

    		// INPUT PARAMETER
    		cstmt.setString(1, cfEmmaId);   //EMMA_ID
    		// 실행결과 업데이트 건수 리턴
    		updatedCount += cstmt.executeUpdate();

    		cstmt.close();
    		conn.commit();
    		
    	}catch (SQLException e) {
    		try{conn.rollback();}catch(Exception e2){}
    		if (sqlStateCodeCheck(e.getSQLState())) {
    			throw new DBException(e.getMessage(), e);
    		}
    		else {
    			throw new SysException(e);
    		}
    	}catch (DBException e ) {
    	       try{conn.rollback();}catch(Exception e2){}
	           throw e;
    	}catch (Exception e) {
    		try{conn.rollback();}catch(Exception e2){}
    		throw new SysException(e);
    	}finally{
    		// The statement was already closed in the try on success; closing it again does
    		// nothing.
    		try{cstmt.close();}catch(Exception e1){}
    	}
    	return updatedCount;
    }

    @Override
    public int moveMmtToLogPast() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException ("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            strQuery = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtTranLogMovePast)
                            .append("(?) } ").toString();
            cstmt = conn.prepareCall(strQuery);

            // INPUT PARAMETER 
            cstmt.setString(1, cfEmmaId );   //EMMA_ID

            // 실행결과 업데이트 건수 리턴
            updatedCount += cstmt.executeUpdate();

            cstmt.close();
            conn.commit();
            

            conn.setAutoCommit(false);

            strQuery = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtClientLogMovePast)
                            .append("(?) } ").toString();
            cstmt = conn.prepareCall(strQuery);

            // INPUT PARAMETER 
            cstmt.setString(1, cfEmmaId );   //EMMA_ID

            // 실행결과 업데이트 건수 리턴
            updatedCount += cstmt.executeUpdate();

            cstmt.close();
            conn.commit();

        }catch (SQLException e) {
            try {conn.rollback();}catch(Exception e1){}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }catch (DBException e) {
               try{conn.rollback();}catch(Exception e2){}
               throw e;
        }catch (Exception e) {
            try {conn.rollback();}catch(Exception e1){}
            throw new SysException(e);
        }finally{
            try{cstmt.close();}catch(Exception e){}
        }

        // Reached only when both procedures committed; any failure throws instead of returning a
        // partial count.
        return updatedCount;
    }

}
