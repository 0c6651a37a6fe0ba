/*
 * Runs the MariaDB side of report storage through stored procedures, on the inherited connection
 * conn. Each procedure name is cfDbSpPrefix plus a configured name. The create methods make the
 * SMT and MMT tables and their per-month log tables. The update methods write MT and DLR results
 * for one message, and the move and delete methods shift finished rows into log tables and purge
 * result rows. Every write turns off auto-commit, commits after its call, and on failure rolls
 * back and maps a SQLException to DBException or SysException by sqlStateCodeCheck.
 */
package ib.emma.db.mariadb;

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
 * <h1>MariaDBRPTDBHandler</h1>
 * Class of MariaDB database handler for DR and MT record table.
 * inherit RPTDBHandler
 *
 */

public class MariaDBRPTDBHandler extends RPTDBHandler{
	public MariaDBRPTDBHandler(){}
	
	/**
	 * Passes dbIndex to the base class; updateMtResult later hands this same dbIndex to the SMT
	 * and MMT callbacks.
	 */
	public MariaDBRPTDBHandler(int dbIndex){
		super(dbIndex);
	}
	
	/**
	 * Delegates unchanged to the base init, as does the SessionManager form below.
	 */
	@Override
	public void init() throws IBException {
		super.init();	
	}
	
	@Override
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);	
	}
	
	@Override
	public boolean createSmtTable() throws IBException{
		
		CallableStatement			cstmt					= null;	
		String						strQuery				= " {call "  + cfDbSpPrefix + cfSpSmtCreate + "()} ";	
			
		// Check Connection Status 		
		if( isConnected()==false ){
			// This check sits outside the try, so a missing connection surfaces as a plain
			// DBException instead of being rolled back and wrapped in IBException by the generic
			// catch.
			throw new DBException("DB Connection is not available.");
		}		
		
		try {
			
			// Auto-commit is switched off so the procedure's work persists only at the explicit
			// commit below and can be undone by the rollback in the catch blocks.
			conn.setAutoCommit(false);
						
			cstmt=conn.prepareCall(strQuery);
			
			cstmt.executeUpdate();

			conn.commit();
					
		}catch(SQLException e){
						
			try{conn.rollback();}catch(Exception e1){}
			
			// A state accepted by sqlStateCodeCheck becomes a DBException carrying the driver
			// message; any other SQL failure becomes a SysException.
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}else{			
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			// If prepareCall never ran, cstmt is still null and the empty catch swallows the
			// failed close.
			try{cstmt.close();}catch(Exception e){}
		}
		
		// Returns true on every path that does not throw, so the boolean carries no failure
		// information; callers must rely on the exceptions.
		return true;
	}
	
	@Override
	public boolean createSmtLogTable(String yearMonth) throws IBException{
		
		CallableStatement			cstmt					= null;	
		
		// Check Connection Status 		
		if( isConnected()==false ){
			throw new DBException("DB Connection is not available.");
		}		
		
		// yearMonth is bound as the single procedure argument with no format check here, so its
		// shape is whatever the procedure expects.
		String		strQuery		= " {call "  + cfDbSpPrefix + cfSpSmtLogCreate + "( ? )} ";
				
		try {
			
			conn.setAutoCommit(false);
						
			cstmt=conn.prepareCall(strQuery);
			
			cstmt.setString(1, yearMonth);

			cstmt.executeUpdate();

			conn.commit();
					
		}catch(SQLException e){
			
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}		
		
		return true;
	}

	@Override
	public boolean createMmtTable() throws IBException{
		
		CallableStatement			cstmt					= null;	
		// Same sequence as createSmtTable, calling cfSpMmtCreate instead.
		String						strQuery				= " {call "  + cfDbSpPrefix + cfSpMmtCreate + "()} ";	
	
		// Check Connection Status 		
		if( isConnected()==false ){
			throw new DBException("DB Connection is not available.");
		}		
		
		try {
			
			conn.setAutoCommit(false);
						
			cstmt=conn.prepareCall(strQuery);
			
			cstmt.executeUpdate();

			conn.commit();
					
		}catch(SQLException e){
			
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}	
			else {			
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}
		
		return true;
	}
	
	@Override
	public boolean createMmtLogTable(String yearMonth) throws IBException{
		
		CallableStatement			cstmt					= null;	

		// Check Connection Status 		
		if( isConnected()==false ){
			throw new DBException("DB Connection is not available.");
		}		
		
		String		strQuery		= " {call "  + cfDbSpPrefix + cfSpMmtLogCreate + "( ? )} ";	
		
		try {
			
			conn.setAutoCommit(false);
						
			cstmt=conn.prepareCall(strQuery);
			
			// Same as createSmtLogTable but for the MMT log procedure; yearMonth again passes
			// through unchecked.
			cstmt.setString(1, yearMonth);
			
			cstmt.executeUpdate();

			conn.commit();
					
		}catch(SQLException e){
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}
		
		return true;
	}
	
	/**
	 * MT 결과를 갱신하고 갱신 건수와 처리시간을 로그로 남긴다.
	 * 1001: SMT, 1002: URL, 1003: MMT
	 */

	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		
		CallableStatement			cstmt					= null;									
		
		String						strQuery				= null;
		String						logHead					= null;
		int							updatedCount			= 0;
		int							reportType				= 1001;
		char						chBroadcastYn			= 'N'; 
		String						clientMsgKey			= null;
		String						recipientNum			= null;
		int							recipientOrder			= 0;
		long 						startTime 				= 0;
		long 						endTime 				= 0;						

		try{
			
			// This check is inside the try, so its DBException reaches the DBException catch,
			// which attempts a rollback and rethrows it unchanged rather than letting the generic
			// catch wrap it in IBException.
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}else{
				conn.setAutoCommit(false);			
			}
					

			reportType = pMtReportReq.getReportType();		
			clientMsgKey = StringUtil.nvl( pMtReportReq.getClientMsgKey().getString(true) );
			recipientNum = StringUtil.nvl( pMtReportReq.getRecipientNum().getString(true) );
			recipientOrder = pMtReportReq.getRecipientOrder();
				
			// Recipient order 0 selects the Tran result procedure and any other order the Client
			// one; for example an SMT report with order 0 calls cfSpSmtTranRsltUpdate, and with
			// order 2 calls cfSpSmtClientRsltUpdate.
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';   
			
			if( reportType == 1001 ){				
				logHead = "SMT";
				if( chBroadcastYn == 'N') {					
					strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?)} ";
				} else {					
					strQuery = " {call " + cfDbSpPrefix + cfSpSmtClientRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?)} ";
				}
				
			} else if( reportType == 1002 ){	
				// URL reports use the same SMT procedures and the same SMT callback as 1001; only
				// the log label differs.
				logHead = "URL";
				if( chBroadcastYn == 'N') {
					strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?)} ";
				} else {					
					strQuery = " {call " + cfDbSpPrefix + cfSpSmtClientRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?)} ";
				}				
			} else if( reportType == 1003 ) {		
				logHead = "MMT";
				if( chBroadcastYn == 'N') {					
					strQuery = " {call " + cfDbSpPrefix + cfSpMmtTranRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?)} ";
				} else {					
					strQuery = " {call " + cfDbSpPrefix + cfSpMmtClientRsltUpdate + "(?, ?, ?, ?, ?, ?, ?, ?)} ";
				}
			}		
				
			// All three report types bind the same eight parameters in the same order, so each of
			// these procedures takes this argument list.
			cstmt=conn.prepareCall(strQuery);
		
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			// The second argument is always bound as an empty string.
			cstmt.setString(2, "");
			cstmt.setString(3, pMtReportReq.getRsId());
			cstmt.setString(4, clientMsgKey);
			cstmt.setInt(5, pMtReportReq.getRecipientOrder());
			cstmt.setInt(6, pMtReportReq.getCarrier());
			// getDateRslt is read as epoch milliseconds for the Timestamp, and the same raw value
			// is passed to the callbacks below.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
			cstmt.setInt(8, pMtReportReq.getMtResCnt());
		
			// The timing brackets both executeUpdate and commit, so the logged milliseconds
			// include commit time.
			startTime = System.currentTimeMillis();
			updatedCount=cstmt.executeUpdate();
				
			conn.commit();
			
			endTime = System.currentTimeMillis();
			
			logger.info("{} RPT: {}/{}/{}/{}/{}ms", 
					new Object[] {logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfo_r(recipientNum), updatedCount, endTime - startTime });
			
			// Callbacks run only after the commit, and their exceptions are logged here instead of
			// propagating, so a failing callback neither rolls back the update nor changes the
			// returned count.
			try {
				// Types 1001 and 1002 both go to smtCallback and 1003 to mmtCallback, each only
				// when callbackManager enables that callback.
				if(reportType==1001 || reportType==1002) {
					if (callbackManager.getUseSmtCallback()) 
						smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt()); 
				} else if(reportType==1003) {
					if (callbackManager.getUseMmtCallback()) 
						mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt()); 
				}
			} catch(Exception e) {
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}
		} catch(DBException e) {
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}catch(SQLException e){
			
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}
		
		// The returned value is the count the driver reported for the single procedure call.
		return updatedCount;			
	}

	@Override
	public int updateDlrResult(IBPduDlrReportReq pDlrReportReq) throws DBException, SysException, IBException {		
		CallableStatement			cstmt					= null;									
		
		String						strQuery				= null;
		int							updatedCount			= 0;
		char						chBroadcastYn			= 'N';
		String						clientMsgKey			= null;
		int							recipientOrder			= 0;
		long 						startTime 				= 0;
		long 						endTime 				= 0;
		
		
		try{
			
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}else{
				conn.setAutoCommit(false);			
			}
				
			clientMsgKey = StringUtil.nvl( pDlrReportReq.getClientMsgKey().getString(true) );
			recipientOrder = pDlrReportReq.getRecipientOrder();
			
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';   
		
			// Unlike updateMtResult, DLR reports always use the SMT procedures; order 0 picks the
			// Tran DLR procedure and any other order the Client one.
			if( chBroadcastYn == 'N') {
				
				strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranDlrRsltUpdate + "(?, ?, ?, ?)} ";
			} else {
				
				strQuery = " {call " + cfDbSpPrefix + cfSpSmtClientDlrRsltUpdate + "(?, ?, ?, ?)} ";
			}
		
			cstmt=conn.prepareCall(strQuery);		
			// The parameter order here (key, time, code, order) differs from the MT update, so the
			// two argument lists are not interchangeable.
			cstmt.setString(1, clientMsgKey);			
			cstmt.setTimestamp(2, new Timestamp(pDlrReportReq.getDateRslt()));
			cstmt.setString(3, pDlrReportReq.getMtReportCodeIB());
			cstmt.setInt(4, pDlrReportReq.getRecipientOrder());			
		
			startTime = System.currentTimeMillis();
			updatedCount=cstmt.executeUpdate();
				
			conn.commit();
			
			endTime = System.currentTimeMillis();
			
			// Only the key, count and time are logged; no recipient number is read from the DLR
			// request.
			logger.info("{} RPT: {}/{}/{}ms", 
					new Object[] {"DLR", clientMsgKey, updatedCount, endTime - startTime });
			
		} catch(DBException e) {
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}catch(SQLException e){
			
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}
		
		return updatedCount;			
	}	
	
	@Override
	public int moveSmtToLog() throws SysException {
		
		CallableStatement			cstmt					= null;
		String						strQuery				= null;
		int							updatedCount			= 0;

		try{
			
			// A DBException thrown here is caught by the DBException catch below, which rolls back
			// and rethrows it unchanged.
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}		

			// cfDbUseFastMove picks the variant: the plain procedures take only cfEmmaId, the fast
			// ones take cfTTL followed by cfEmmaId.
			if(!cfDbUseFastMove) {			
				// Tran 이력 Log Table 로 이동
				conn.setAutoCommit(false);
				strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranLogMove + "(?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setString(1, cfEmmaId);
				// Each step commits on its own, so if a later step fails only that step is rolled
				// back and the earlier moves stay committed.
				updatedCount += cstmt.executeUpdate();				
				// Each statement is closed before cstmt is reassigned; the finally block only
				// reaches the last one.
				cstmt.close();
				conn.commit();				
				
				// Client 이력 Log Table 로 이동
				conn.setAutoCommit(false);				
				strQuery = " {call " + cfDbSpPrefix + cfSpSmtClientLogMove + "(?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setString(1, cfEmmaId);				
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();				
				conn.commit();
				
			} else {	
				
				// Tran 이력 Log Table 로 이동
				conn.setAutoCommit(false);
				strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranLogMoveFast + "(?, ?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setInt(1, cfTTL);
				cstmt.setString(2, cfEmmaId);
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();
				conn.commit();				
				
				// Client 이력 Log Table 로 이동
				conn.setAutoCommit(false);				
				strQuery = " {call " + cfDbSpPrefix + cfSpSmtClientLogMoveFast + "(?, ?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setInt(1, cfTTL);
				cstmt.setString(2, cfEmmaId);
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();				
				conn.commit();
			}
			
			// Tran 결과 삭제
			conn.setAutoCommit(false);			
			// The Tran result purge runs after both moves on either path and its count is added
			// too; for example calls reporting 5, 3 and 5 give a return value of 13.
			strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranRsltDelete + "()} ";
			cstmt=conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();		
			cstmt.close();		
			conn.commit();
					
		}catch(SQLException e){
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
		}catch(DBException e){
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			// Non-SQL failures are wrapped as SysException here, matching the throws clause,
			// whereas the create and update methods wrap them as IBException.
			throw new SysException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}		
		return updatedCount;
	}

	@Override
	public int moveMmtToLog() throws SysException{
		
		CallableStatement			cstmt					= null;
		String						strQuery				= null;
		int							updatedCount			= 0;

		try{
			
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}		

			// Mirrors moveSmtToLog step for step, using the MMT procedure names with the same
			// cfDbUseFastMove choice and separate commits.
			if(!cfDbUseFastMove) {			
				// Tran 이력 Log Table 로 이동
				conn.setAutoCommit(false);
				strQuery = " {call " + cfDbSpPrefix + cfSpMmtTranLogMove + "(?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setString(1, cfEmmaId);
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();
				conn.commit();				
				
				// Client 이력 Log Table 로 이동
				conn.setAutoCommit(false);				
				strQuery = " {call " + cfDbSpPrefix + cfSpMmtClientLogMove + "(?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setString(1, cfEmmaId);
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();				
				conn.commit();
				
			} else {	
				
				// Tran 이력 Log Table 로 이동
				conn.setAutoCommit(false);
				strQuery = " {call " + cfDbSpPrefix + cfSpMmtTranLogMoveFast + "(?, ?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setInt(1, cfTTL);
				cstmt.setString(2, cfEmmaId);
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();
				conn.commit();				
				
				// Client 이력 Log Table 로 이동
				conn.setAutoCommit(false);				
				strQuery = " {call " + cfDbSpPrefix + cfSpMmtClientLogMoveFast + "(?, ?)} ";
				cstmt=conn.prepareCall(strQuery);		
				cstmt.setInt(1, cfTTL);
				cstmt.setString(2, cfEmmaId);
				updatedCount += cstmt.executeUpdate();				
				cstmt.close();				
				conn.commit();
			}
			
			// Tran 결과 삭제
			conn.setAutoCommit(false);			
			// As in the SMT move, the purge of Tran results is its own committed step after the
			// log moves.
			strQuery = " {call " + cfDbSpPrefix + cfSpMmtTranRsltDelete + "()} ";
			cstmt=conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();		
			cstmt.close();		
			conn.commit();
					
		}catch(SQLException e){
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
		}catch(DBException e){
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new SysException(e);
		}finally{
			try{cstmt.close();}catch(Exception e){}
		}		
		return updatedCount;
	}
	
	@Override
	public int validationQuery() throws SysException {
		PreparedStatement pstmt     = null;    
		String validation = "select 1";
		try{	
			// No connection check or auto-commit change precedes this, since the query writes
			// nothing; the result set is never read.
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		}catch(SQLException e){
			
			// The failure message is logged at info level before being mapped to DBException or
			// SysException like the other methods.
			logger.info(e.getMessage());
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
			
		}finally{
			try{pstmt.close();}catch(Exception e){}
		}
		// Returns 0 whenever the query succeeds; failure is signalled only by the exceptions.
		return 0;
	}
	
	@Override
	public int deleteSmtTranRslt() throws SysException{
		
		CallableStatement			cstmt					= null;
		String						strQuery				= null;
		int							updatedCount			= 0;

		try{
			
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}		
			
			// Tran 결과 삭제
			conn.setAutoCommit(false);			
			// Runs on its own the same Tran result purge that ends moveSmtToLog, committed as one
			// step.
			strQuery = " {call " + cfDbSpPrefix + cfSpSmtTranRsltDelete + "()} ";
			cstmt=conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();		
			cstmt.close();		
			conn.commit();
					
		}catch(SQLException e){
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
		}catch(DBException e){
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new SysException(e);
		}finally{
			try { cstmt.close();} catch (Exception e) {}
		}		
		return updatedCount;
	}
	
	@Override
	public int deleteMmtTranRslt() throws SysException{
		CallableStatement			cstmt					= null;
		String						strQuery				= null;
		int							updatedCount			= 0;

		try{
			
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}		
			
			// Tran 결과 삭제
			conn.setAutoCommit(false);			
			// MMT counterpart of deleteSmtTranRslt, calling cfSpMmtTranRsltDelete.
			strQuery = " {call " + cfDbSpPrefix + cfSpMmtTranRsltDelete + "()} ";
			cstmt=conn.prepareCall(strQuery);
			updatedCount += cstmt.executeUpdate();		
			cstmt.close();		
			conn.commit();
					
		}catch(SQLException e){
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {				
				throw new SysException(e);
			}
		}catch(DBException e){
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new SysException(e);
		}finally{
			try { cstmt.close();} catch (Exception e) {}
		}		
		return updatedCount;
	}
	
	@Override
	public boolean testDBPrivileges() throws IBException {
				
		CallableStatement			cstmt					= null;									
		String						strQuery				= null;		
		
		// The privilege check runs as a write inside a transaction and passes simply if the call
		// and commit complete without throwing.
		strQuery = " {call " + cfDbSpPrefix + cfSpCommonCheckPriv + "()} ";
		
		// Check Connection Status 		
		if( isConnected()==false ){
			
			throw new DBException("DB Connection is not available.");
		}		
		
		try {
			
			conn.setAutoCommit(false);
			cstmt=conn.prepareCall(strQuery);			
			cstmt.executeUpdate();
			conn.commit();
			
		}catch(SQLException e){
			try{conn.rollback();}catch(Exception e1){}
			if( sqlStateCodeCheck(e.getSQLState()) ){
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
			
		}catch(Exception e){
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}finally{
			try { cstmt.close();} catch (Exception e) {}
		}		
		// true means the procedure ran; a privilege failure shows up only as DBException,
		// SysException or IBException.
		return true;
	}

}
