package ib.emma.db.mssql;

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
 * <table>
 *   <tr><th>상 속 페 이 지 : </th><td>{@link ib.emma.db.SMTDBHandler SMTDBHandler}</td></tr>
 *   <tr><th>동 일 패 키 지 : </th><td>{@link ib.emma.db.mssql MSSQL}</td></tr>
 * </table>
 *
 */
public class MSSQLSMTDBHandler extends SMTDBHandler
{
	/**
	 * 
	 * ------------ Emma short message transmit class constructor ------------
	 *
	 */
	public MSSQLSMTDBHandler()
	{
		super();
	}

	/**
	 * 
	 * ------------ Emma short message transmit class constructor ------------
	 *
	 * @param	dbIndex		emma.db.index에서 지정한 번호
	 */
	public MSSQLSMTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	/**
	 * 
	 * 설 명 :  DB connection을 초기화하고 connect한다.
	 *
	 * @throws	IBException
	 *
	 */
	@Override
	public void init() throws IBException
	{
		super.init();
	}

	/**
	 *
	 * 설 명 : 		DB connection을 초기화하고 connect한다.
	 *
	 * @param	_sessManager
	 * @throws	IBException
	 */
	@Override
	public void init(SessionManager _sessManager) throws IBException
	{
		super.init(_sessManager);
	}

	/**
	 *
	 * <blockquote>
	 * <li>목    적 : MT DB의 권한확인</li>
	 * <li>기    능 : 권한확인 프로시저 호출</li>
	 * </blockquote>
	 * @return 				성공하면 true 반환
	 * @throws	DBException	DB Connection is not available.
	 * @throws	IBException 	DB statement 처리 중 오류
	 */
	public boolean testDBPrivileges() throws IBException
	{
		CallableStatement cstmt = null;

		// JDBC call escape syntax; the procedure name is the configured prefix plus the configured
		// procedure name, with no arguments.
		String strQuery = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv)
			.append("() }").toString();

		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		try
		{
			// Autocommit is turned off so the procedure runs in its own transaction, committed on
			// success and rolled back on any failure.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y"))
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e)
		{
			try
			{
				// Rollback failures are ignored so that the original SQLException is the one
				// reported.
				conn.rollback();
			}
			catch (Exception e1)
			{

			}
			// The SQLState decides the wrapper: codes recognised by sqlStateCodeCheck become
			// DBException, the rest SysException.
			if (super.sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{
				throw new SysException(e);
			}
		}
		catch (Exception e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{

			}
			throw new IBException(e);
		}
		finally
		{
			try
			{
				// If prepareCall failed, cstmt is still null; the empty catch absorbs the
				// resulting exception so the original error propagates.
				cstmt.close();
			}
			catch (Exception e)
			{

			}
		}

		return true;
	}

	/**
	 *
	 * <blockquote>
	 * <li>목    적 : 공통 테이블 생성</li>
	 * <li>기    능 : 공통 테이블 생성 프로시저 호출</li>
	 * </blockquote>
	 * @return 					성공하면 true 반환
	 * @throws	DBException (DB Connection is not available.)
	 * @throws	IBException 	DB statement 처리 중 오류
	 */
	@Override
	public boolean createCommonTable() throws IBException
	{
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpCommonCreate)
			.append("() }").toString();

		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		try
		{
			// Same transaction pattern as testDBPrivileges: autocommit off, commit on success,
			// rollback before rethrowing.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y"))
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{

			}
			if (super.sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{
				throw new SysException(e);
			}
		}
		catch (Exception e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{

			}
			throw new IBException(e);
		}
		finally
		{
			try
			{
				cstmt.close();
			}
			catch (Exception e)
			{

			}
		}

		return true;
	}

	/**
	 *
	 * <blockquote>
	 * <li>목    적 : SMT 테이블 생성</li>
	 * <li>기    능 : SMT 테이블 생성 프로시저 호출</li>
	 * </blockquote>
	 * @return 					성공하면 true 반환
	 * @throws	DBException (DB Connection is not available.)
	 * @throws	IBException 	DB statement 처리 중 오류
	 */
	@Override
	public boolean createSmtTable() throws IBException
	{
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpSmtCreate)
			.append("() }").toString();

		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		try
		{
			// Same transaction pattern as testDBPrivileges: autocommit off, commit on success,
			// rollback before rethrowing.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y"))
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{

			}
			if (super.sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{
				throw new SysException(e);
			}
		}
		catch (Exception e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{

			}
			throw new IBException(e);
		}
		finally
		{
			try
			{
				cstmt.close();
			}
			catch (Exception e)
			{

			}
		}

		return true;
	}

	/**
	 *
	 * <blockquote>
	 * <li>목    적 : 설정된 SMT(0) 및 URL(1) 차단 목록을 읽어 차단 DB에 등록한다.</li>
	 * <li>기    능 : 차단 목록 프로시저 호출</li>
	 * </blockquote>
	 * @return				읽은 차단 항목 수
	 * @throws IBException
	 */
	@Override
	public int selectBanList() throws IBException
	{
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType = null;

		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpCommonBanlist)
			.append("(?) }").toString();

		try
		{
			cstmt = conn.prepareCall(strQuery);
			// "0" selects the SMT ban list; the second pass below uses "1" for the URL list on the
			// same statement.
			cstmt.setString(1, "0");

			if (cfDbQueryTimeoutCheck.equals("Y"))
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rs = cstmt.getResultSet();

			// Both passes add into the shared block DB instance, so SMT and URL entries from one
			// call end up in the same store.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			if (rs != null)
			{
				while (rs.next())
				{
					banType = rs.getString("ban_type");
					// Rows of type R are skipped, and types other than C and T are ignored, but
					// every row still adds to count; the return value is rows read, not entries
					// registered.
					if (!banType.equals("R")) //R 유형은 제외
					{
						if (banType.equals("C"))
						{
							blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
						}
						else if (banType.equals("T"))
						{
							blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
						}
					}
					count++;
				}

				rs.close();
			}

			// The same CallableStatement is reused for the URL pass, so the first binding is
			// cleared before "1" is set.
			cstmt.clearParameters();
			cstmt.setString(1, "1");

			cstmt.execute();
			if (cfDbQueryTimeoutCheck.equals("Y"))
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			rs = cstmt.getResultSet();

			if (rs != null)
			{
				while (rs.next())
				{
					banType = rs.getString("ban_type");
					if (!banType.equals("R")) //R 유형은 제외
					{
						if (banType.equals("C"))
						{
							blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
						}
						else if (banType.equals("T"))
						{
							blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
						}
					}
					count++;
				}
			}
		}
		catch (SQLException e)
		{
			if (super.sqlStateCodeCheck(e.getSQLState()))
			{
				throw new DBException(e.getMessage(), e);
			}
			else
			{
				throw new SysException(e);
			}
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{

			}
			try
			{
				cstmt.close();
			}
			catch (Exception e)
			{

			}
		}

		return count;
	}

	/**
	 * 
	 * 설 명 : <blockquote>
	 * 접속한  DB Version 정보를 획득하여 dbVersion에 저장하는 함수.<br>
	 * </blockquote>
	 *
	 * @return						true
	 * @throws IBException 
	 *
	 */
	@Override
	public boolean selectDbInfo() throws IBException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		String sql = " select @@version ";

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			// dbVersion keeps the value of the last row and is left unchanged when no row comes
			// back.
			while(rset.next()) {
				this.dbVersion = rset.getString(1);
			}

			return true; 
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} finally {
			try {
				// rset or pstmt may be null if preparing or executing failed; the empty catches
				// absorb that so the SQLException handling above is what the caller sees.
				rset.close();
			} catch (Exception e) {
			}

			try {
				pstmt.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 *
	 * 설 명 : 		메세지전송 후 SMT테이블의 MESSAGE_STATUS를 업데이트 처리 하는 메소드
	 *
	 * @param p_tableDivi	실패순번 구분자
	 * @param p_mtPr		mt_pr
	 * @param p_mtSeq		mt_seq
	 * @param p_msgStatus	메시지상태
	 * @param p_reportCode	결과코드
	 * @param p_msgKey		메시지 키
	 * @return true
	 * @throws SQLException
	 */
	@Override
	public boolean updateSmt(String p_tableDivi, String p_mtPr, int p_mtSeq, String p_msgStatus, String p_reportCode, String p_msgKey) throws SQLException
	{
		// This method neither checks the connection nor commits; SQLExceptions reach the caller
		// unwrapped, and the caller owns the transaction.
		CallableStatement cstmt = null;

		try
		{
			String sqlUpdate = new StringBuilder(128).append("{ call ").append(cfDbSpPrefix).append(cfSpSmtUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

			cstmt = conn.prepareCall(sqlUpdate);

			cstmt.setString(1, p_tableDivi);
			// Parameters 2 and 7 are fixed values; the order must match getStatementSmtUpdate and
			// updateSmtBatch, which bind the same eight slots.
			cstmt.setString(2, "N");
			cstmt.setString(3, p_mtPr);
			cstmt.setInt(4, p_mtSeq);
			cstmt.setString(5, p_msgStatus);
			cstmt.setString(6, p_reportCode);
			cstmt.setString(7, "");
			cstmt.setString(8, p_msgKey);

			if (cfDbQueryTimeoutCheck.equals("Y") )
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();
		}
		finally
		{
			try
			{
				cstmt.close();
			}
			catch (Exception e)
			{
			}
		}

		return true;
	}

	/**
	 * 설 명 : <blockquote>
	 * SMT 전송 대상 조회 프로시저 호출
	 * (
	 *      서비스 유형,
	 *      priority,
	 *      ttl,
	 *      emma id, ban check
	 * )
	 * </blockquote>
	 *
	 * @param useSmsMt
	 * @param useUrlMt
	 * @param priority
	 * @param emmaId
	 * @return						List of {@link EmSmtTran EmSmtTran}
	 * @throws IBException
	 */
	@Override
	public List<EmSmtTran> selectSmtTran(boolean useSmsMt, boolean useUrlMt, String priority, String emmaId) throws IBException
	{
		CallableStatement cstmt = null;
		ResultSet rset = null;
		String inServiceType = null;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		List<EmSmtTran> emSmtTranList = new ArrayList<EmSmtTran>();

		try {
			// A transaction is opened only when an emmaId is given, and commit and rollback below
			// follow the same rule; with an empty emmaId the connection keeps its current
			// autocommit mode.
			if (!emmaId.equals("")) {
				conn.setAutoCommit(false);
			}

			// getServiceType turns the SMS and URL flags into the service type argument passed as
			// the first procedure parameter.
			inServiceType = getServiceType(useSmsMt, useUrlMt);

			String strQuery = new StringBuilder(128).append("{ call ")
				.append(cfDbSpPrefix).append(cfSpSmtTranSelect)
				.append("(?, ?, ?, ?, ?) }").toString();

			cstmt = conn.prepareCall(strQuery);

			// The five parameters are bound in the procedure's order: service type, priority, TTL,
			// emma id and ban check.
			cstmt.setString(1, inServiceType);
			cstmt.setString(2, priority);
			cstmt.setInt(3, cfTTL);       
			cstmt.setString(4, emmaId);
			cstmt.setString(5, cfDbBanCheck);

			if (logger.isDebugEnabled()) {
				logger.debug("inservicetype: {}", inServiceType);
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			rset = cstmt.executeQuery();
			String mtPr = null;
			String strPaymentCode = null;     
			String content = null;           
			String broadCastYn = null;        
			String callback = null;           
			String recipientNum = null;       
			short recipientNet = 0;      
			String strRecipientNpsend = null; 
			String countryCode = null;        
			Timestamp tsDateClientReq = null;   
			Timestamp tsRegDate = null;         
			String strCharset = null;         
			short msgType = 0;     
			String cryptoYn = null;           
			String serviceType = null;        
			short ttl = 0;     
			String clientSubId = null;        
			String banType = null;            
			String sendYn = null;            
			String originCid = null;        

			EmSmtTran emSmtTran = null;

			// On shutdown the loop stops early and returns the rows read so far; the commit below
			// still runs for them when emmaId is non-empty.
			while (rset.next() && !EMMA.isShutdown)
			{
				mtPr = rset.getString("mt_pr");

				strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
				// Content goes through nvlNoTrim, unlike the other text columns, which use nvl.
				content = StringUtil.nvlNoTrim(rset.getString("content"));
				broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
				callback = StringUtil.nvl(rset.getString("callback"));
				recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
				recipientNet = rset.getShort("recipient_net");
				strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
				countryCode = StringUtil.nvl(rset.getString("country_code"));
				tsDateClientReq = rset.getTimestamp("date_client_req");
				tsRegDate = rset.getTimestamp("reg_date");

				strCharset = StringUtil.nvl(rset.getString("charset"));
				msgType = rset.getShort("msg_type");
				cryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));
				serviceType = StringUtil.nvl(rset.getString("service_type"));			
				ttl =  rset.getShort("ttl");
				// These four columns skip nvl and may therefore be null on the returned object.
				clientSubId = rset.getString("client_sub_id");

				banType = rset.getString("ban_type");
				sendYn = rset.getString("send_yn");
				originCid = rset.getString("origin_cid");

				emSmtTran = new EmSmtTran();

				emSmtTran.setMtPr(mtPr);
				emSmtTran.setMtRefkey(strPaymentCode);
				emSmtTran.setContent(content);
				// Priority comes from the caller's argument, not from the row, so every entry in
				// one result carries the same priority.
				emSmtTran.setPriority(priority);
				emSmtTran.setBroadcastYn(broadCastYn);
				emSmtTran.setCallback(callback);
				emSmtTran.setRecipientNum(recipientNum);
				emSmtTran.setRecipientNet(recipientNet);
				emSmtTran.setRecipientNpsend(strRecipientNpsend);
				emSmtTran.setCountryCode(countryCode);
				emSmtTran.setDateClientReq(tsDateClientReq);
				emSmtTran.setRegDate(tsRegDate);
				emSmtTran.setCharset(strCharset);
				emSmtTran.setMsgType(msgType);
				emSmtTran.setCryptoYn(cryptoYn);
				emSmtTran.setServiceType(serviceType);
				emSmtTran.setTtl(ttl);
				emSmtTran.setClientSubId(clientSubId);
				emSmtTran.setBanType(banType);
				emSmtTran.setSendYn(sendYn);
				emSmtTran.setOriginCid(originCid);

				emSmtTranList.add(emSmtTran);
			}

			if (!emmaId.equals("")) {
				conn.commit();
			}
		}
		catch (SQLException e) {
			// The rollback guard repeats the condition used when opening the transaction, so no
			// rollback is issued when autocommit was left as it was.
			if (emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception e1) {

				}
			}

			if (super.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}
		catch (Exception e) {
			// Non-SQL failures, including those from getServiceType, are wrapped in IBException
			// after the same conditional rollback.
			if (emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception e1) {}
			}

			throw new IBException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception e) {
			}

			try {
				cstmt.close();
			} catch (Exception e) {}
		}

		return emSmtTranList;
	}

	/**
	 * 설 명 :  SMT의 CLIENT정보를 가져오는 프로시저의 cstmt 반환<br>
	 *
	 * <blockquote>
	 * 파라미터 :<br>
	 *			   ///   1.	mt_pr	<br>
	 * 			   ///   2.	service_type <br>
	 * 			   ///   3. ban check <br>
	 * </blockquote>
	 *
	 * @return					cstmt
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementSmtClientSelect() throws SQLException{
		// The returned statement belongs to the caller, who reuses it in selectSmtClient and must
		// close it.
		String sqlSelect = new StringBuilder(128)
			.append(" { call ").append(cfDbSpPrefix).append(cfSpSmtClientSelect)
			.append("(?, ?, ?) } ").toString();

		return conn.prepareCall(sqlSelect);
	}

	/**
	 * 설 명 :  		SMT의 CLIENT정보를 가져오는 프로시저 파라미터를 설정하고 실행하여 결과 목록 반환<br>
	 *
	 * <blockquote>
	 * 파라미터 :<br>
	 *			   ///   1. mt_pr	<br>
	 * 			   ///   2. service_type <br>
	 * 			   ///   3. ban check <br>
	 * </blockquote>
	 *
	 * @param cstmtSmtClientSelect
	 * @param p_emSmtTran
	 * @return List of {@link EmSmtClient EmSmtClient}
	 * @throws SQLException
	 * @throws DBException
	 */
	@Override
	public List<EmSmtClient> selectSmtClient(CallableStatement cstmtSmtClientSelect, EmSmtTran p_emSmtTran) throws SQLException, DBException
	{
		ResultSet rsDetail = null;
		List<EmSmtClient> emSmtClientList = new ArrayList<EmSmtClient>();

		try {
			if (!isConnected()) {
				throw new DBException("DB connection is not available.");
			}
			// Autocommit is switched off but nothing is committed here; the caller's later commit
			// or rollback on the same connection ends the transaction.
			conn.setAutoCommit(false);

			// The statement is owned and reused by the caller across messages, so earlier bindings
			// are cleared first; it is not closed here, only the result set is.
			cstmtSmtClientSelect.clearParameters();

			cstmtSmtClientSelect.setString(1, StringUtil.nvl(p_emSmtTran.getMtPr()));
			cstmtSmtClientSelect.setString(2, StringUtil.nvl(p_emSmtTran.getServiceType()));
			cstmtSmtClientSelect.setString(3, cfDbBanCheck);

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtSmtClientSelect.setQueryTimeout(cfDbQueryTimeout);
			}

			rsDetail = cstmtSmtClientSelect.executeQuery();

			String mtPr = null;
			int mtSeq = 0;       
			String recipientNum = null;       
			int recipientNet = 0;      
			String recipientNpsend = null; 
			String countryCode = null;        
			String changeWord1 = null;           
			String changeWord2 = null;           
			String changeWord3 = null;           
			String changeWord4 = null;           
			String changeWord5 = null;        
			String banType = null;            
			String sendYn = null;     		

			EmSmtClient emSmtClient = null;

			// The loop stops early once EMMA.isShutdown is set, so the list may hold only part of
			// the rows for this mt_pr.
			while (rsDetail.next() && !EMMA.isShutdown) {
				mtPr = rsDetail.getString("mt_pr");
				mtSeq = rsDetail.getInt("mt_seq"); 
				recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num")); 
				recipientNet = rsDetail.getInt("recipient_net"); 
				recipientNpsend = rsDetail.getString("recipient_npsend"); 
				countryCode = rsDetail.getString("country_code");         
				changeWord1 = rsDetail.getString("change_word1");     
				changeWord2 = rsDetail.getString("change_word2");   
				changeWord3 = rsDetail.getString("change_word3"); 
				changeWord4 = rsDetail.getString("change_word4");             
				changeWord5 = rsDetail.getString("change_word5");
				banType = rsDetail.getString("ban_type");
				sendYn = rsDetail.getString("send_yn");

				emSmtClient = new EmSmtClient();

				emSmtClient.setMtPr(mtPr);	
				emSmtClient.setMtSeq(mtSeq);	
				emSmtClient.setRecipientNum(recipientNum);	
				// The column is read as an int but stored as a short, so values outside
				// -32768..32767 wrap; 40000, for example, becomes -25536.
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
		} finally {
			try {
				rsDetail.close();
			} catch (Exception e) {

			}
		}

		return emSmtClientList;
	}

	/**
	 * 설 명 : SMT상태 테이블 업데이트용 프로시저의 cstmt 반환<br>
	 *
	 * <blockquote>
	 * 파라미터 :<br>
	 *			   ///   1.	tableDivi
	 *			   ///   2.	"N"
	 * 			   ///   3.	mtPr
	 * 			   ///   4.	mtSeq
	 *  		   ///   5.	msgStatus
	 *  		   ///   6.    reportCode
	 *  		   ///   7.    ""
	 *  		   ///   8.    msgKey
	 * </blockquote>
	 *
	 * @return					cstmt
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementSmtUpdate() throws SQLException{
		// The caller reuses this statement for updateSmtBatch and must run the batch and close it.
		String sqlUpdate = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpSmtUpdate)
			.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

		return conn.prepareCall(sqlUpdate);
	}

	/**
	 *
	 * 설 명 : 		batch로 메세지전송 후 SMT테이블의 MESSAGE_STATUS를 업데이트 처리 하는 메소드
	 *
	 * @param p_cstmt			cstmt
	 * @param p_tableDivi		실패순번 구분자
	 * @param p_mtPr			mt_pr
	 * @param p_mtSeq			mt_seq
	 * @param p_msgStatus		메시지상태
	 * @param p_reportCode		결과코드
	 * @param p_msgKey			메시지 키
	 * @return true
	 * @throws SQLException
	 */
	@Override
	public boolean updateSmtBatch(CallableStatement p_cstmt, String p_tableDivi, String p_mtPr, int p_mtSeq, String p_msgStatus, String p_reportCode, String p_msgKey) throws SQLException
	{
		// The binding order and fixed values match updateSmt, so both paths call the procedure the
		// same way.
		p_cstmt.setString(1, p_tableDivi);
		p_cstmt.setString(2, "N");
		p_cstmt.setString(3, p_mtPr);
		p_cstmt.setInt(4, p_mtSeq);
		p_cstmt.setString(5, p_msgStatus);
		p_cstmt.setString(6, p_reportCode);
		p_cstmt.setString(7, "");
		p_cstmt.setString(8, p_msgKey);

		if (cfDbQueryTimeoutCheck.equals("Y") )
		{
			p_cstmt.setQueryTimeout(cfDbQueryTimeout);
		}

		// Only queues the call; the caller must run executeBatch, commit and close the statement.
		p_cstmt.addBatch();

		return true;
	}

	/**
	 *
	 * 설 명 : 		SMT_TRAN rslt 테이블을 업데이트 처리 하는 프로시저의 cstmt 반환
	 *
	 * @return					cstmt
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementSmtRsltUpdate() throws SQLException
	{
		// The caller owns and closes this statement.
		String sqlUpdate = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate)
			.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

		return conn.prepareCall(sqlUpdate);
	}

	/**
	 *
	 * 설 명 : 		SMT_CLIENT rslt 테이블을 업데이트 처리 하는 프로시저의 cstmt 반환
	 *
	 * @return					cstmt
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementSmtClientRsltUpdate() throws SQLException
	{
		// The caller owns and closes this statement.
		String sqlUpdate = new StringBuilder(128)
			.append("{ call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate)
			.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

		return conn.prepareCall(sqlUpdate);
	}
}
