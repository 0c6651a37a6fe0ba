/*
 * Runs the SMT (message send) database work against MySQL by calling stored procedures whose names
 * are built from a configured prefix plus a configured procedure name. The calls cover privilege
 * checks, creating tables, loading ban lists into the shared block store, reading the server
 * version, fetching pending messages and their per-recipient rows, and updating message status.
 * The one-shot methods open, run and close their own statement on the inherited connection. The
 * getStatement methods instead hand back prepared calls that the caller reuses across the
 * selectSmtClient, updateSmtBatch and result-update steps.
 */
package ib.emma.db.mysql;

import ib.emma.block.IBBlockDB;
import ib.emma.block.IBBlockDBFactory;
import ib.emma.db.EmSmtClient;
import ib.emma.db.EmSmtTran;
import ib.emma.db.SMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SMT 작업 처리 클래스
 * 
 *
 */
public class MySQLSMTDBHandler extends SMTDBHandler {
	
	/**
	 * 생성자
	 */
	public MySQLSMTDBHandler() {
	}
	
	/**
	 * 생성자
	 * @param dbIndex DB index
	 */
	public MySQLSMTDBHandler(int dbIndex) {
		// Passes the DB index up to the parent handler, which owns the connection and
		// configuration fields used below.
		super(dbIndex);
	}
	
	/**
	* SQL Handler를 초기화 한다.
	* @throws IBException
	*/
	@Override
	public void init() throws IBException {
		
		super.init();
	}
	
	/**
	* SQL Handler를 초기화 한다.
	* @throws IBException
	*/
	@Override
	public void init(SessionManager _sessManager) throws IBException {
		
		super.init(_sessManager);
	}

	/**
	 * Calls the privilege-check procedure in its own transaction and returns true only when it
	 * runs without error; every failure surfaces as an exception rather than a false result.
	 */
	public boolean testDBPrivileges() throws IBException {
		
		CallableStatement cstmt  = null;
		// For example, a prefix "sp_" and a name "check" give " call sp_check(); ", a call with no
		// arguments.
		String strQuery = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpCommonCheckPriv)).append("(); ").toString();
		
		if(!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// Manual commit lets a failed call be rolled back before the exception is rethrown;
			// the connection stays in manual-commit mode afterwards.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch(SQLException e) {
			// Rollback errors are swallowed so the original SQL failure is the one reported.
			try {
				conn.rollback();
			}
			catch(Exception e2) {}
			
			// The parent's SQL-state check decides the exception type: a matching state becomes a
			// DBException, and any other state becomes a SysException.
			if(this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		catch(Exception e) {
			try {
				conn.rollback();
			}
			catch(Exception e2) {}
			
			// Non-SQL failures, such as a runtime error while preparing the call, are wrapped as
			// IBException after the rollback.
			throw new IBException(e);
		}
		finally {
			// The close is guarded because cstmt is still null if prepareCall failed, and any
			// close error is ignored.
			try {
				cstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return true;
	}
	
	/**
	 * Creates the common tables through their procedure, using the same transaction, rollback and
	 * exception mapping as testDBPrivileges.
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		
		CallableStatement cstmt  = null;

		String strQuery = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpCommonCreate)).append("(); ").toString();
		
		if(!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch(SQLException e) {
			try {
				conn.rollback();
			}
			catch(Exception e2) {}
			
			if(this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		catch(Exception e) {
			try {
				conn.rollback();
			}
			catch(Exception e2) {}
			
			throw new IBException(e);
		}
		finally {
			try {
				cstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return true;
	}

	/**
	 * Creates the SMT tables through their procedure, with the same commit and rollback handling
	 * as createCommonTable.
	 */
	@Override
	public boolean createSmtTable() throws IBException {
		
		CallableStatement cstmt  = null;

		String strQuery = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpSmtCreate)).append("(); ").toString();
		
		if(!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch(SQLException e) {
			try {
				 conn.rollback();
			}
			catch(Exception e2) {}
			
			if(this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		catch(Exception e) {
			try {
				conn.rollback();
			}
			catch(Exception e2) {}
			
			throw new IBException(e);
		}
		finally {
			try {
				cstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return true;
	}

	/**
	 * Loads ban entries into the shared block store with two runs of one procedure: argument "0"
	 * fetches the SMS list and "1" fetches the URL list. Type C rows go to the callback-block
	 * lists and type T rows go to the message-block lists. The return value counts every row read
	 * from both runs, including rows that were not registered.
	 */
	@Override
	public int selectBanList() throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;

		String banType = null;
		String content = null;
		String send_yn = null;
		
		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
	
		String strQuery = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpCommonBanlist)).append("( ? ); ").toString();
		
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, "0"); // SMS 차단 목록
			cstmt.execute();
			
			rs = cstmt.getResultSet();
			
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if(rs != null) {
				while(rs.next()) {
					
					banType	= rs.getString("ban_type");
					content = rs.getString("content");
					send_yn	= rs.getString("send_yn");
					
					// Rows of type R, and of any type other than C or T, are skipped but still
					// counted. A null ban_type would throw a NullPointerException here, which this
					// method does not catch.
					if(!banType.equals("R")) { // R 유형은 등록하지 않음
						if(banType.equals("C")) {
							blockDB.addSmtCbBlock(content, send_yn);
						} 
						else if(banType.equals("T")) {
							blockDB.addSmtMsgBlock(content, send_yn);
						} 
					}
					count++;
				}
				
				rs.close();
			}
			
			// The same prepared call is reused for the URL list, so the old argument is cleared
			// before "1" is bound.
			cstmt.clearParameters();
			cstmt.setString(1, "1"); // URL 차단 목록
			cstmt.execute();
			rs = cstmt.getResultSet();
			
			if(rs != null) {
				while(rs.next()) {
					
					banType	= rs.getString("ban_type");
					content	= rs.getString("content");
					send_yn	= rs.getString("send_yn");
					
					if(!banType.equals("R")) { // R 유형은 등록하지 않음
						if(banType.equals("C")) {
							blockDB.addUrlCbBlock(content, send_yn);
						} 
						else if(banType.equals("T")) {
							blockDB.addUrlMsgBlock(content, send_yn);
						} 
					}
					count++;
				}
			}
		}
		catch(SQLException e) {
			
			if(this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		finally {
			
			// This close may repeat the close of the first result set when the second run returned
			// none; the error is ignored either way.
			try {
				rs.close();
			}
			catch(Exception ignore){}
			
			try {
				cstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return count;
	}
	
	/**
	 * Stores "MySQL " plus the server version string in dbVersion. For example, a version of
	 * 8.0.30 gives "MySQL 8.0.30". With several rows the last one wins, and it always returns true
	 * on success.
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		String sql = " SELECT version(), current_date ";
		
		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				dbVersion = new StringBuilder("MySQL ").append(rset.getString(1)).toString();
			}
		}
		catch(SQLException e) {
			if(this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		finally {
			try {
				rset.close();
			}
			catch(Exception ignore){}
			
			try {
				pstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return true;
	}
	
	/**
	 * Sends one status update through the SMT update procedure, passing SQLException straight to
	 * the caller. There is no connection check or commit here, so the result depends on the
	 * connection's current commit mode.
	 */
	@Override
	public boolean updateSmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException {
		
		CallableStatement cstmt  = null;
		
		try {

			String sqlUpdate = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpSmtUpdate)).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
			cstmt = conn.prepareCall(sqlUpdate);
			cstmt.setString(1, tableDivi);
			// The second argument is always "N" and the seventh is always empty; only the
			// remaining six come from the caller.
			cstmt.setString(2, "N");
			cstmt.setString(3, mtPr);
			cstmt.setInt(4, mtSeq);
			cstmt.setString(5, msgStatus);
			cstmt.setString(6, reportCode);
			cstmt.setString(7, "");
			cstmt.setString(8, msgKey);
			
			// The timeout is applied only when the flag is exactly "Y"; any other value leaves the
			// driver default in place.
			if(this.cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(this.cfDbQueryTimeout);
			}
			
			cstmt.executeUpdate();
		}
		finally {
			try {
				cstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return true;
	}
	
	/**
	 * Fetches pending messages for the chosen service type and priority and maps each row to an
	 * EmSmtTran. A non-empty emmaId runs the select inside a transaction, which is committed on
	 * success and rolled back on failure. emmaId must not be null, because the equals call below
	 * would fail and be rethrown as IBException without a rollback.
	 */
	@Override
	public List<EmSmtTran> selectSmtTran(boolean useSmsMt, boolean useUrlMt, String priority, String emmaId) throws IBException {
		
		CallableStatement cstmt  = null;
		ResultSet rset = null;
		
		String inServiceType = null;
		
		if(!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		List<EmSmtTran> emSmtTranList = new ArrayList<EmSmtTran>();
		
		try {
			
			if(!emmaId.equals("")) {
				conn.setAutoCommit(false);	
			}
			
			// The service-type argument is derived by the parent from the SMS and URL flags.
			inServiceType = getServiceType(useSmsMt, useUrlMt);
			
			String strQuery = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpSmtTranSelect)).append("(?, ?, ?, ?, ?); ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, inServiceType);
			cstmt.setString(2, priority);
			// The configured TTL and ban-check flag are passed with each fetch, alongside the
			// service type, priority and emmaId.
			cstmt.setInt(3, this.cfTTL);
			cstmt.setString(4, emmaId);
			cstmt.setString(5, this.cfDbBanCheck);
						
			if(logger.isDebugEnabled()) {
				logger.debug("inservicetype: {}", inServiceType);
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", this.cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", this.cfDbBanCheck);
			}
			
			if(this.cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(this.cfDbQueryTimeout);
			}
			
			rset = cstmt.executeQuery();
			
			while(rset.next()) {
				
				// On shutdown the loop stops early and returns the rows gathered so far; with a
				// non-empty emmaId the commit below still runs.
				if(EMMA.isShutdown) {
					break;
				}
				
				String mtPr 					= rset.getString("mt_pr");										// SMSC Message ID
				String strPaymentCode 			= StringUtil.nvl(rset.getString("mt_refkey"));					// Payment Code
				String content 					= StringUtil.nvlNoTrim(rset.getString("content"));			// 메시지 내용
				String broadCastYn 				= StringUtil.nvl(rset.getString("broadcast_yn"));				// 	Broadcast Message flag (Y/N)
				String callback 				= StringUtil.nvl(rset.getString("callback"));					// 	Callback URL 또는 발신번호
				String recipientNum 			= StringUtil.nvl(rset.getString("recipient_num"));				// 	수신자 번호
				// Short columns are read into ints and cast back to short for the setters, so
				// values keep the short range.
				int    recipientNet 			= rset.getShort("recipient_net");								// 	통신사업자
				String strRecipientNpsend 		= StringUtil.nvl(rset.getString("recipient_npsend"));
				String countryCode 				= StringUtil.nvl(rset.getString("country_code"));				//  국가코드
				Timestamp tsDateClientReq 		= rset.getTimestamp("date_client_req");							// 발송요청시간
				Timestamp tsRegDate 			= rset.getTimestamp("reg_date");								// 최초 입력된 시간
				String strCharset 				= StringUtil.nvl(rset.getString("charset"));					//  문자셋
				int msgType 					= rset.getShort("msg_type");									// 메시지 유형
				String cryptoYn 				= StringUtil.nvl(rset.getString("crypto_yn"));					// 	Message encryption flag (Y/N)
				String serviceType 				= StringUtil.nvl(rset.getString("service_type"));				// 	서비스 유형
				int ttl 						= rset.getShort("ttl");											// 	전달 유효 시간
				String clientSubId 				= rset.getString("client_sub_id");								// 	sub client id
				String banType 					= rset.getString("ban_type");
				String sendYn 					= rset.getString("send_yn");
				String originCid 				= rset.getString("origin_cid");
				
				EmSmtTran emSmtTran = new EmSmtTran();
				emSmtTran.setMtPr(mtPr);
				emSmtTran.setMtRefkey(strPaymentCode);
				emSmtTran.setContent(content);
				// Priority is copied from the argument, not from the row, so every item in the
				// list carries the requested priority.
				emSmtTran.setPriority(priority);
				emSmtTran.setBroadcastYn(broadCastYn);
				emSmtTran.setCallback(callback);
				emSmtTran.setRecipientNum(recipientNum);
				emSmtTran.setRecipientNet((short)recipientNet);
				emSmtTran.setRecipientNpsend(strRecipientNpsend);
				emSmtTran.setCountryCode(countryCode);
				emSmtTran.setDateClientReq(tsDateClientReq);
				emSmtTran.setRegDate(tsRegDate);
				emSmtTran.setCharset(strCharset);
				emSmtTran.setMsgType(msgType);
				emSmtTran.setCryptoYn(cryptoYn);
				emSmtTran.setServiceType(serviceType);
				emSmtTran.setTtl((short)ttl);
				emSmtTran.setClientSubId(clientSubId);
				emSmtTran.setBanType(banType);
				emSmtTran.setSendYn(sendYn);
				emSmtTran.setOriginCid(originCid);
				
				emSmtTranList.add(emSmtTran);
			}

			if(!emmaId.equals("")) {
				conn.commit();
			}
		}
		catch(SQLException e) {
			
			// The null check keeps the rollback path from throwing again before the exception is
			// mapped.
			if(emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				}
				catch(Exception e2) {}
			}
			
			if(this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		catch(Exception e) {
			
			if(emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				}
				catch(Exception e2) {}
			}
			
			throw new IBException(e);
		}
		finally {
			
			try {
				rset.close();
			}
			catch(Exception ignore){}
			
			try {
				cstmt.close();
			}
			catch(Exception ignore){}
		}
		
		return emSmtTranList;
	}

	/**
	 * Prepares the recipient-select call with three placeholders that selectSmtClient binds; the
	 * caller owns the statement and must close it.
	 */
	@Override
	public CallableStatement getStatementSmtClientSelect() throws SQLException {
		
		String sqlSelect = null;
		
		sqlSelect = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpSmtClientSelect)).append("(?, ?, ?); ").toString();
		return conn.prepareCall(sqlSelect);
	}
	
	/**
	 * Binds the message ID, service type and ban-check flag to the caller's prepared call, runs
	 * it, and maps each row to an EmSmtClient. It switches the connection to manual commit but
	 * does not commit here. It closes only the result set, because the statement belongs to the
	 * caller.
	 */
	@Override
	public List<EmSmtClient> selectSmtClient(CallableStatement cstmtSmtClientSelect, EmSmtTran emSmtTran) throws SQLException, DBException {
		
		ResultSet rsDetail = null;
		List<EmSmtClient> emSmtClientList = new ArrayList<EmSmtClient>();
		
		try {
			if(!isConnected()) {
				throw new DBException("DB connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			// The statement is reused for each message, so the previous message's arguments are
			// cleared first.
			cstmtSmtClientSelect.clearParameters();
			// Null message IDs and service types are bound as empty strings through nvl.
			cstmtSmtClientSelect.setString(1, StringUtil.nvl(emSmtTran.getMtPr()));
			cstmtSmtClientSelect.setString(2, StringUtil.nvl(emSmtTran.getServiceType()));
			cstmtSmtClientSelect.setString(3, this.cfDbBanCheck);
			
			if(cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtSmtClientSelect.setQueryTimeout(cfDbQueryTimeout);
			}
			
			rsDetail = cstmtSmtClientSelect.executeQuery();

			while(rsDetail.next()) {
				
				// Shutdown cuts the recipient list short, and the partial list is still returned.
				if(EMMA.isShutdown) {
					break;
				}
				
				String mtPr 				= rsDetail.getString("mt_pr");
				int mtSeq 					= rsDetail.getInt("mt_seq");								//  Sequence Number
				String recipientNum 		= StringUtil.nvl(rsDetail.getString("recipient_num"));		// 	수신자 번호
				int recipientNet 			= rsDetail.getInt("recipient_net");							//  통신사업자
				String recipientNpsend 		= rsDetail.getString("recipient_npsend");
				String countryCode 			= rsDetail.getString("country_code");
				String changeWord1 			= rsDetail.getString("change_word1");						// 	치환할 내용1
				String changeWord2 			= rsDetail.getString("change_word2");						// 	치환할 내용2
				String changeWord3 			= rsDetail.getString("change_word3");						// 	치환할 내용3
				String changeWord4 			= rsDetail.getString("change_word4");						// 	치환할 내용4
				String changeWord5 			= rsDetail.getString("change_word5");						// 	치환할 내용5
				String banType 				= rsDetail.getString("ban_type");
				String sendYn 				= rsDetail.getString("send_yn");
				
				EmSmtClient emSmtClient = new EmSmtClient();
				emSmtClient.setMtPr(mtPr);
				emSmtClient.setMtSeq(mtSeq);
				emSmtClient.setRecipientNum(recipientNum);
				emSmtClient.setRecipientNet((short)recipientNet);
				emSmtClient.setRecipientNpsend(recipientNpsend);
				emSmtClient.setCountryCode(countryCode);
				emSmtClient.setChangeWord1(changeWord1);
				emSmtClient.setChangeWord2(changeWord2);
				emSmtClient.setChangeWord3(changeWord3);
				emSmtClient.setChangeWord4(changeWord4);
				emSmtClient.setChangeWord5(changeWord5);
				emSmtClient.setBanType(banType);
				emSmtClient.setSendYn(sendYn);

				emSmtClientList.add(emSmtClient);
			}
		}
		finally {
		
			try {
				rsDetail.close();
			}
			catch(Exception ignore){}
		}
		
		return emSmtClientList;
	}

	/**
	 * Prepares the same eight-argument update call that updateSmt uses, so it can be reused and
	 * batched by updateSmtBatch.
	 */
	@Override
	public CallableStatement getStatementSmtUpdate() throws SQLException {
		
		String sqlUpdate = (new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpSmtUpdate)).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * Binds the same eight arguments as updateSmt and queues them with addBatch. Nothing is
	 * executed until the caller runs the batch on this statement.
	 */
	@Override
	public boolean updateSmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException {

		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.setString(8, msgKey);
		
		if(cfDbQueryTimeoutCheck.equals("Y")) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}
		
		cstmt.addBatch();
		
		return true;
	
	}

	/**
	 * Prepares the eight-placeholder call to the message result-update procedure for the caller to
	 * bind and run.
	 */
	@Override
	public CallableStatement getStatementSmtRsltUpdate() throws SQLException {

		String sqlUpdate = (new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate)).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * Prepares the eight-placeholder call to the recipient result-update procedure; the caller
	 * binds, runs and closes it.
	 */
	@Override
	public CallableStatement getStatementSmtClientRsltUpdate() throws SQLException {

		String sqlUpdate = (new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate)).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
		return conn.prepareCall(sqlUpdate);
	}
}
