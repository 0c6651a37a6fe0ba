/*
 * Runs monitoring-table work on a Tibero database by calling stored procedures in a monitoring
 * package. Each call is built as an anonymous block, " begin <prefix><package>.<procedure>(...);
 * end; ", from configuration fields inherited from MONDBHandler. Every method needs the inherited
 * connection conn to be open. It then turns auto-commit off, executes the call and commits, or
 * rolls back and rethrows on failure. SQLExceptions are sorted by sqlStateCodeCheck into
 * DBException or SysException, and the statement is closed in finally.
 */
package ib.emma.db.tibero;

import ib.emma.db.MONDBHandler;
import ib.emma.session.SessionInfo;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * <pre>
 * PROJECT		:	EMMA
 * PRODUCT 		:	EMMA
 * PACKAGE		:	ib.emma.db.tibero
 * FILENAME		:	TiberoMONDBHandler.java
 * SYSTEM NAME	: 	EMMA
 * PROGRAM NAME	:	Emma 모니터링 DB 작업 클래스
 * </pre>
 */

public class TiberoMONDBHandler extends MONDBHandler {

	/**
	 * <pre>
	 * 0. 기능 : 생성자
	 * </pre>
	 */
	public TiberoMONDBHandler () {
		super();
	}
	 
	/**
	 * <pre>
	 * 0. 기능 : 생성자
	 * @param dbIndex
	 * </pre>
	 */
	public TiberoMONDBHandler ( int dbIndex ) {
		// dbIndex is handed unchanged to the parent constructor, which decides what it selects.
		super( dbIndex );
	}
	

	/**
	 * <pre>
	 * 0. 기능 : 초기 작업 (상위 클래스의 init() 호출)
	 * @throws IBException
	 * </pre>
	 */
	@Override
	public void init () throws IBException {
		super.init();
	}
	
	/**
	 * <pre>
	 * 0. 기능 : 초기 작업 (상위 클래스의 init( SessionManager ) 호출)
	 * @param _sessManager
	 * @throws IBException
	 * </pre>
	 */
	@Override
	public void init ( SessionManager _sessManager ) throws IBException {
		// Passes the session manager straight to the parent; no Tibero-specific setup is added.
		super.init( _sessManager );
	}	

	/**
	 * <pre>
	 * 0. 기능 : Mon 테이블 생성
	 * @return
	 * @throws IBException
	 * </pre>
	 */
	
	@Override
	public boolean createMonTable () throws IBException {

		CallableStatement cstmt = null;
		// No separator goes between prefix and package, only a dot before the procedure. With
		// prefix "P_", package "K" and procedure "C", the text reads " begin P_K.C; \n  end; \n ".
		// This call takes no arguments.
		String strQuery = 
			new StringBuilder( " begin " )
				.append( cfDbSpPrefix ).append( cfPkgMon).append( "." )
				.append( cfSpMonCreate ).append( "; \n " )
				.append( " end; \n " )
				.toString();
		
			 
		// This check sits before the try, so its DBException reaches the caller directly with no
		// rollback attempt.
		if ( !isConnected() )
			throw new DBException( "DB Connection is not available." );
						
		try {						
			// Auto-commit is off so the explicit commit or rollback below decides the outcome. The
			// connection stays in manual-commit mode afterwards.
			conn.setAutoCommit( false );							
			cstmt = conn.prepareCall( strQuery );
			// The update count is ignored, so the method returns true whenever no exception is
			// raised.
			cstmt.executeUpdate();
		
            conn.commit();
			
        } catch( SQLException e ) {
        	// Rollback failures are swallowed so that the translated original SQLException is what
        	// reaches the caller.
        	try { conn.rollback(); } catch( Exception e1 ){}
			// The inherited sqlStateCodeCheck picks the wrapper. True gives a DBException carrying
			// the message and cause, and false gives a SysException.
			if ( sqlStateCodeCheck( e.getSQLState() ) ) {
        		throw new DBException( e.getMessage(), e );
            } else {
            	throw new SysException( e );
            }
        } catch( Exception e ) {
       		try { conn.rollback(); } catch( Exception e1 ){}
			throw new IBException( e );
    	} finally {
            // If prepareCall threw, cstmt is still null, and the exception from close is swallowed
            // here as well.
            try { cstmt.close(); } catch( Exception e ) {}
    	}
		
		return true;
	}
   
	
	/**
	 * <pre>
	 * 0. 기능 : session status 정보 삭제
	 * @param emmaId
	 * @return
	 * @throws IBException
	 * </pre>
	 */
	
	@Override	
	public boolean deleteStatusAll ( String emmaId ) throws IBException {

		CallableStatement cstmt = null;
		String strQuery = 
			new StringBuilder( " begin " )
				.append( cfDbSpPrefix ).append( cfPkgMon).append( "." )
				.append( cfSpmonStatusDeleteAll ).append( "(?); \n " )
				.append( " end; \n " )
				.toString();
		 
		if ( !isConnected() )
			throw new DBException( "DB Connection is not available." );
		
		// A blank id is replaced by a single space, so "" (length 0) is bound as " ". Any
		// non-empty id passes through as given.
		if ( StringUtil.nvl( emmaId ).length() <= 0 ) {
			emmaId = " ";
		}
		
		try {						
			conn.setAutoCommit( false );

			cstmt = conn.prepareCall( strQuery );
			// Binds the only placeholder in "(?)".
			cstmt.setString( 1, emmaId );
			
			cstmt.executeUpdate();
		
            conn.commit();
			
        } catch( SQLException e ) {
        	try { conn.rollback(); } catch( Exception e1 ){}
			if ( sqlStateCodeCheck( e.getSQLState() ) ) {
        		throw new DBException( e.getMessage(), e );
            } else {
            	throw new SysException( e );
            }
        } catch( Exception e ) {
       		try { conn.rollback(); } catch( Exception e1 ){}
			throw new IBException( e );
    	} finally {
            try { cstmt.close(); } catch( Exception e ) {}
    	}
		
		return true;
	}
   
 
	   
	/**
	 * <pre>
	 * 0. 기능 : session status 정보 삽입
	 * @param sessInfo
	 * @return
	 * @throws SysException
	 * </pre>
	 */
	@Override
	public int insertStatus ( SessionInfo sessInfo ) throws SysException { 
		CallableStatement cstmt = null;
		
		int updatedCount = 0; 
		
		String strQuery = null;
		
		try {
			
			// This check runs inside the try, so its DBException passes through the catch blocks
			// below instead of leaving directly. With a null conn, the rollback there also fails
			// silently.
			if ( conn == null || conn.isClosed() ) {
				throw new DBException( "DB Connection is not available." );
			}
			
            conn.setAutoCommit( false );
            

			// Six placeholders are bound in positions 1 to 6. Their order must match the
			// procedure's parameter list.
			strQuery = 
					new StringBuilder( " begin " )
					.append( cfDbSpPrefix ).append( cfPkgMon).append( "." )
					.append( cfSpMonStatusInsert ).append( "(?, ?, ?, ?, ?, ? ); \n " )
					.append( " end; \n " )
					.toString();
					 
			
			cstmt = conn.prepareCall( strQuery );
			
			// Only the id gets blank substitution, in the same way as deleteStatusAll.
			String emmaId = StringUtil.nvl( sessInfo.getEmmaId() );
			
			if ( emmaId.length() <= 0 ) {
				emmaId = " ";
			}
			
			cstmt.setString( 1, emmaId );
			// The remaining fields are bound exactly as the session returns them, with no blank
			// substitution.
			cstmt.setString( 2, sessInfo.getPrcName() );
			cstmt.setString( 3, sessInfo.getPrcPid() );
			cstmt.setString( 4, sessInfo.getServiceType() );
			cstmt.setString( 5, sessInfo.getConnTime() );
			cstmt.setString( 6, sessInfo.getConnGwInfo() );
			
			// The driver's count is logged at debug level and returned. The initial 0 is never
			// returned after a failure, because every catch rethrows.
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			logger.debug( "Session Information insert count: {}", updatedCount );
			
		} catch( SQLException e ) {
			
			try { conn.rollback(); } catch( Exception e1 ){}
			if ( sqlStateCodeCheck( e.getSQLState() ) ) {
        		throw new DBException( e.getMessage(), e );
            } else {
            	throw new SysException( e );
            }
            
        } catch( Exception e ) {
           
       		try { conn.rollback(); } catch( Exception e1 ){}
			// Non-SQL failures are wrapped in SysException here, not IBException, matching this
			// method's throws clause.
			throw new SysException( e );
			
        } finally {
            
        	try { cstmt.close(); } catch( Exception e ) {}
        	
        }
		
		return updatedCount; 
	}

	
	/**
	 * <pre>
	 * 0. 기능 : session status 정보 갱신
	 * @param sessInfo
	 * @return
	 * @throws SysException
	 * </pre>
	 */
	@Override
	public int updateStatus(SessionInfo sessInfo) throws SysException { 
		CallableStatement cstmt = null;
		
		int updatedCount = 0; 
		String strQuery = null;
		
		try {
			
			if ( conn == null || conn.isClosed() ) {
				throw new DBException( "DB Connection is not available." );
			}
			
            conn.setAutoCommit( false );

			// Nine placeholders follow: four identifying strings, then five integer counters.
			strQuery = 
					new StringBuilder(" begin ")
					.append( cfDbSpPrefix ).append( cfPkgMon).append( "." )
					.append( cfSpMonStatusUpdate ).append( "(?, ?, ?, ?, ?, ?, ?, ?, ?); \n " )
					.append( " end; \n " )
					.toString();
			
			cstmt = conn.prepareCall( strQuery );
			
			String emmaId = StringUtil.nvl( sessInfo.getEmmaId() );
			
			if ( emmaId.length() <= 0 ) {
				emmaId = " ";
			}
			
			cstmt.setString( 1, emmaId );
			cstmt.setString( 2, sessInfo.getPrcName() );
			cstmt.setString( 3, sessInfo.getPrcPid() );
			cstmt.setString( 4, sessInfo.getServiceType() );
			
			// Counters from position 5 to 9 are bound with setInt, in the order today, total,
			// recent1, recent10 and queue size.
			cstmt.setInt( 5, sessInfo.getCntToday() );
			cstmt.setInt( 6, sessInfo.getCntTotal() );
			cstmt.setInt( 7, sessInfo.getCntRecent1() );
			cstmt.setInt( 8, sessInfo.getCntRecent10() );
			cstmt.setInt( 9, sessInfo.getQueSize() );
			
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			logger.debug( "Session Information update count: {}", updatedCount );
			
		} catch( SQLException e ) {
			
			try { conn.rollback(); } catch( Exception e1 ){}
			if ( sqlStateCodeCheck( e.getSQLState() ) ) {
        		throw new DBException( e.getMessage(), e );
            } else {
            	throw new SysException( e );
            }
            
        } catch( Exception e ) {
           
       		try { conn.rollback(); } catch( Exception e1 ){}
			throw new SysException( e );
			
        } finally {
            
        	try { cstmt.close(); } catch( Exception e ) {}
        	
        }
		
		return updatedCount; 
	}	
	

	
	/**
	 * <pre>
	 * 0. 기능 : session status 정보 삭제 
	 * 1. 처리내용 :
	 *  1.1 emmaId, prcName, prcPid, serviceType를 기준으로 삭제.
	 * @param sessInfo
	 * @return
	 * @throws SysException
	 * </pre>
	 */
	public int deleteStatus(SessionInfo sessInfo) throws SysException { 
		CallableStatement cstmt = null;
		
		int updatedCount = 0; 
		String strQuery = null;
		
		try {
			
			if ( conn == null || conn.isClosed() ) {
				throw new DBException( "DB Connection is not available." );
			}
			
            conn.setAutoCommit( false );

			// Four placeholders use the same four identifying values as insert and update, so the
			// procedure can locate the row by them.
			strQuery = 
					new StringBuilder( " begin " )
					.append( cfDbSpPrefix ).append( cfPkgMon).append( "." )
					.append( cfSpmonStatusDelete ).append( "(?, ?, ?, ?); \n " )
					.append( " end; \n ")
					.toString();
			
			cstmt = conn.prepareCall( strQuery );
			
			// The blank-id rule matches the other methods, so deletes target rows stored under the
			// same " " value.
			String emmaId = StringUtil.nvl( sessInfo.getEmmaId() );
			
			if ( emmaId.length() <= 0 ) {
				emmaId = " ";
			}
			
			cstmt.setString( 1, emmaId );
			cstmt.setString( 2, sessInfo.getPrcName() );
			cstmt.setString( 3, sessInfo.getPrcPid() );
			cstmt.setString( 4, sessInfo.getServiceType() );
			
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			logger.debug( "Session Information update count: {}", updatedCount );
			
		} catch( SQLException e ) {
			
			try { conn.rollback(); } catch( Exception e1 ){}
			if ( sqlStateCodeCheck( e.getSQLState() ) ) {
        		throw new DBException( e.getMessage(), e );
            } else {
            	throw new SysException( e );
            }
            
        } catch( Exception e ) {
           
       		try { conn.rollback(); } catch( Exception e1 ){}
			throw new SysException( e );
			
        } finally {
            
        	try { cstmt.close(); } catch( Exception e ) {}
        	
        }
		
		// Returns the count the driver reported for the call, and it is only reached after a
		// successful commit.
		return updatedCount; 
	}

}
