package ib.emma.db.mariadb;

import ib.emma.block.IBBlockDB;
import ib.emma.block.IBBlockDBFactory;
import ib.emma.db.EmMmtClient;
import ib.emma.db.EmMmtTran;
import ib.emma.db.MMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.BridgeFileKey;
import ib.frame.util.StringUtil;
import ib.pdu.emma.AttachFileKey;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * MariaDB에 접속하여 sp를 이용하여 데이터를 처리하는 핸들러 클래스
 * <pre>
 * 메소드명		설명
 * init				상위 핸들러의 초기화를 수행한다.
 * init(SessionManager)	DB 접속 및 각종 변수설정 등을 Session 정보에 따라서 처리한다.
 * selectBanList		금지조건 리스트를 조회한다.
 * </pre>
 */
public class MariaDBMMTDBHandler extends MMTDBHandler {

	private String serviceType;

	/**
	 * DB 인스턴스를 생성할 때 사용한다.
	 */
	public MariaDBMMTDBHandler() {
		super();
	}
	
	/**
	 * DB 인스턴스를 생성할 때 사용한다.
	 */
	public MariaDBMMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * 상위 핸들러의 초기화를 수행한다.
	 * @throws IBException
	 */
	@Override
	public void init() throws IBException {
		super.init();
	}

	/**
	 * DB 접속 및 각종 변수설정 등을 Session 정보에 따라서 처리한다.
	 * @param _sessManager
	 * @throws IBException
	 */
	@Override
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
	}

	/**
	 * sp가 정상 접근이 되는지 체크한다.
	 * @return
	 * @throws IBException
	 */
	public boolean testDBPrivileges() throws IBException {

		CallableStatement cstmt = null;

		String strQuery = new StringBuilder().append(" {call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("()} ").toString();

		if( !isConnected() ) throw new DBException("DB Connection is not available.");

		try {
			// The privilege check runs in its own transaction, and auto-commit stays off
			// afterwards. The method either returns true or throws, never returns false.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException e) {
			// A rollback failure is ignored so that the original error is the one thrown.
			try { conn.rollback(); } catch(Exception e1) {}
			// SQL states accepted by sqlStateCodeCheck are raised as DBException, and all other
			// SQL errors as SysException.
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 관련테이블을 최초에 생성한다.(loading 프로세스)
	 * @return
	 * @throws IBException
	 */
	@Override
	public boolean createCommonTable() throws IBException {

		CallableStatement cstmt = null;

		String strQuery = new StringBuilder().append(" {call ").append(cfDbSpPrefix)
									.append(cfSpCommonCreate).append("()} ").toString();

		if( !isConnected() ) throw new DBException("DB Connection is not available.");

		try {
			// Same pattern as testDBPrivileges: the create procedure is committed on success,
			// rolled back on any failure, and auto-commit is left off.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 이동통신사별 정보 관련테이블을 최초에 생성한다.(loading 프로세스)
	 * @return
	 * @throws IBException
	 */
	@Override
	public boolean createMmtTable() throws IBException {

		CallableStatement cstmt = null;

		String strQuery = new StringBuilder().append(" {call ").append(cfDbSpPrefix)
									.append(cfSpMmtCreate).append("()} ").toString();

		if( !isConnected() ) throw new DBException("DB Connection is not available.");

		try {
			// Same pattern as createCommonTable, applied to the carrier-specific tables.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 금지조건 리스트를 조회하여 각각 해당 블럭 객체에 저장한다.
	 * @return 금지조건 리스트 갯수
	 */
	@Override
	public int selectBanList() throws IBException {

		CallableStatement cstmt = null;
		ResultSet rs = null;

		int count = 0;
		String strQuery;

		String banType = null;
		String content = null;
		String send_yn = null;

		if( !isConnected() ) throw new DBException("DB Connection is not available.");

		strQuery = new StringBuilder().append(" {call ").append(cfDbSpPrefix).append(cfSpCommonBanlist)
										.append("( ? )} ").toString();

		try {
			cstmt = conn.prepareCall(strQuery);

			// 1. MT 금지조건 리스트 가져오기
			cstmt.setString(1, "2");	// list_type '2' : MT
			cstmt.execute();

			rs = cstmt.getResultSet();

			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if( rs != null ) {
				while(rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// ban_type must not be null, since equals is called on it. Rows of type "R" or
					// any unknown type are ignored but are still counted below.
					if( banType.equals("R") ) {	// 이동통신사이면...
						// 이동통신사 정보는 사용하지 않는다.
					} else if( banType.equals("C") ) {	// 콜백이면...
						blockDB.addMmtCbBlock(content, send_yn);
					} else if( banType.equals("T") ) {	// 메시지이면...
						blockDB.addMmtMsgBlock(content, send_yn);
					}

					// The count covers every MT row read, including the ignored ones.
					count++;
				}

				// The MT result set is closed here because rs is reassigned below. The finally
				// block only closes the LMS result set.
				rs.close();
			}

			// The same statement is reused for the LMS list, so the MT parameter is cleared before
			// list type "3" is bound.
			cstmt.clearParameters();

			// 2. 장문메시지 리스트 가져오기
			cstmt.setString(1, "3");	// list_type '3' : LMS
			cstmt.execute();

			rs = cstmt.getResultSet();

			if( rs != null ) {
				while(rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					if( banType.equals("R") ) {	// 이동통신사이면...
						// 이동통신사 정보는 사용하지 않는다.
					} else if( banType.equals("C") ) {	// 콜백이면...
						blockDB.addLmsCbBlock(content, send_yn);
					} else if( banType.equals("T") ) {	// 메시지이면...
						blockDB.addLmsMsgBlock(content, send_yn);
					}

					count++;
				}
			}

			return count;
		}
		catch (SQLException e) {
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		finally {
			// rs or cstmt may still be null if prepareCall or execute failed. The exception from
			// closing a null is swallowed.
			try { rs.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
	}

	/**
	 * DB 버전정보를 조회하여 dbVersion에 설정한다.
	 * @return
	 */
	@Override
	public boolean selectDbInfo() throws IBException {

		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " SELECT version(), current_date ";

		if( !isConnected() ) throw new DBException("DB Connection is not available.");

		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			// If several rows came back, the last one wins. If no row comes back, dbVersion keeps
			// its previous value and true is still returned.
			while( rset.next() ) {
				dbVersion = new StringBuilder("MariaDB ").append(rset.getString(1)).toString();
	        }
			return true;
		}
		catch (SQLException e) {
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		finally {
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}
	}

	/**
	 * 이동통신사별 기본정보 관련테이블을 갱신한다.
	 *
	 * @param tableDivi
	 * @param mtPr
	 * @param mtSeq
	 * @param msgStatus
	 * @param reportCode
	 * @param msgKey
	 * @return
	 * @throws SQLException
	 */
	@Override
	public boolean updateMmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException {

		CallableStatement cstmt = null;

		try {
			// 메시지 MT 테이블의 상태값 UPDATE
			String sqlUpdate = new StringBuilder().append(" {call ").append(cfDbSpPrefix).append(cfSpMmtUpdate)
										.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();

			cstmt = conn.prepareCall(sqlUpdate);

			cstmt.setString(1, tableDivi);		//  table_div
			// Parameters 2 and 7 are fixed ("N" and an empty send_date). Their positions must
			// match the procedure's eight parameters, as in updateMmtBatch.
			cstmt.setString(2, "N");
			cstmt.setString(3, mtPr);			//  mt_pr
			cstmt.setInt(4, mtSeq);				//  mt_seq
			cstmt.setString(5, msgStatus);		//  send_status
			cstmt.setString(6, reportCode);		//  msg_status
			cstmt.setString(7, "");				//  send_date
			cstmt.setString(8, msgKey);			//  msg_key

			// 쿼리타임아웃 설정.
			if(cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

			// No connection check, commit or rollback is done here. Whether the update is
			// committed depends on the connection's auto-commit state, and SQLException goes
			// straight to the caller.
			cstmt.executeUpdate();	// 실행
		}
		finally {
			// Statement 객체 반환.
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 이동통신사 MMT_TRAN 테이블에서 메시지를 추출한다.
	 * @param useMmsMt 이동통신사 MMT_TRAN 테이블 사용유무
	 * @param priority 우선순위
	 * @param emmaId EmmaId 값. 테이블에서 메시지를 select할 때 update되는데 EmmaId를 구별자로 사용한다.
	 * @return 추출한 메시지(객체) 리스트
	 */
	@Override
	public List<EmMmtTran> selectMmtTran(boolean useMmsMt, String priority, String emmaId) throws IBException {

		CallableStatement cstmt = null;
		ResultSet rset = null;

		if( !isConnected() ) throw new DBException("DB connection is not available.");

		List<EmMmtTran> emSmtTranList = new ArrayList<EmMmtTran>();

		try {
			// Only a non-empty emmaId opens a transaction, because the procedure marks the rows it
			// selects with that id. With an empty id the call runs under the connection's current
			// auto-commit mode. emmaId must not be null: equals on null throws, and the general
			// catch wraps that in an IBException.
			if( !emmaId.equals("") ) conn.setAutoCommit(false);

			String strQuery = new StringBuilder().append(" {call ").append(cfDbSpPrefix)
										.append(cfSpMmtTranSelect).append("(?, ?, ?, ?)} ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, emmaId);
			// The ban-check setting is passed through to the procedure, which uses it to decide
			// how ban_type and send_yn are filled for each row.
			cstmt.setString(4, cfDbBanCheck);	// Ban 체크

			if( logger.isDebugEnabled() ) {
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}

			// 쿼리타임아웃 설정.
			if(cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			rset = cstmt.executeQuery();	// 실행
			// The shutdown flag is checked before each row, so a shutdown cuts the list short
			// instead of failing the call.
			while(rset.next() && !EMMA.isShutdown) {

				String mtPr						= rset.getString("mt_pr");					//  MT_PR
				// Columns wrapped in nvl are normalized. The unwrapped ones, such as mt_pr,
				// subject, msg_class, client_sub_id, ban_type, send_yn and origin_cid, may be
				// null.
				String strPaymentCode			= StringUtil.nvl(rset.getString("mt_refkey"));	//  MT_REFKEY
				String subject					= rset.getString("subject");				//  SUBJECT
				short contentType				= rset.getShort("content_type");			//  CONTENT_TYPE
				String content					= StringUtil.nvlNoTrim(rset.getString("content")); //  CONTENT
				String broadCastYn				= StringUtil.nvl(rset.getString("broadcast_yn"));	//  BROADCAST_YN
				String callback					= StringUtil.nvl(rset.getString("callback"));		//  CALLBACK
				String recipientNum				= StringUtil.nvl(rset.getString("recipient_num"));	//  RECIPIENT_NUM
				short recipientNet				= rset.getShort("recipient_net");					//  RECIPIENT_NET
				String strRecipientNpsend		= StringUtil.nvl(rset.getString("recipient_npsend"));	//  RECIPIENT_NPSEND
				String countryCode				= StringUtil.nvl(rset.getString("country_code"));		//  COUNTRY_CODE
				Timestamp tsDateClientReq		= rset.getTimestamp("date_client_req");		//  DATE_CLIENT_REQ
				Timestamp tsRegDate				= rset.getTimestamp("reg_date");			//  REG_DATE
				String strCharset				= StringUtil.nvl(rset.getString("charset"));	//  CHARSET
				String msgClass					= rset.getString("msg_class");				//  MSG CLASS
				int attachFileGroupKey			= rset.getInt("attach_file_group_key");		//  ATTACH_FILE_GROUP_KEY
				short msgType					= rset.getShort("msg_type");				//  MSG_TYPE
				String cryptoYn					= StringUtil.nvl(rset.getString("crypto_yn"));		//  CRYPTO_YN
				String serviceType				= StringUtil.nvl(rset.getString("service_type"));		//  SERVICE_TYPE
				short ttl						= rset.getShort("ttl");						//  TTL
				String clientSubId				= rset.getString("client_sub_id");			//  CLIENT_SUB_ID
				String banType					= rset.getString("ban_type");
				String sendYn					= rset.getString("send_yn");

				// 로밍분리컬럼
				String originCid				= rset.getString("origin_cid");

				EmMmtTran emMmtTran = new EmMmtTran();

				emMmtTran.setMtPr(mtPr);
				emMmtTran.setMtRefkey(strPaymentCode);
				emMmtTran.setContent(content);
				// Priority is the caller's argument, not a column, so every message in one call
				// gets the same priority.
				emMmtTran.setPriority(priority);
				emMmtTran.setBroadcastYn(broadCastYn);
				emMmtTran.setCallback(callback);
				emMmtTran.setRecipientNum(recipientNum);
				emMmtTran.setRecipientNet(recipientNet);
				emMmtTran.setRecipientNpsend(strRecipientNpsend);
				emMmtTran.setCountryCode(countryCode);
				emMmtTran.setDateClientReq(tsDateClientReq);
				emMmtTran.setRegDate(tsRegDate);
				emMmtTran.setCharset(strCharset);
				emMmtTran.setMsgType((int)msgType);
				emMmtTran.setCryptoYn(cryptoYn);
				emMmtTran.setServiceType(serviceType);
				emMmtTran.setTtl(ttl);
				emMmtTran.setClientSubId(clientSubId);
				emMmtTran.setBanType(banType);
				emMmtTran.setSendYn(sendYn);

				emMmtTran.setSubject(subject);
				emMmtTran.setContentType(contentType);

				emMmtTran.setMsgClass(msgClass);

				emMmtTran.setAttachFileGroupKey(attachFileGroupKey);

				emMmtTran.setOriginCid(originCid);

				emSmtTranList.add(emMmtTran);
			}

			// The commit comes after the whole result set has been read, so the marking done by
			// the procedure and the rows handed back are settled together. It also runs when the
			// loop ended early on shutdown, and then the list holds only the rows read so far.
			if( !emmaId.equals("") ) conn.commit();
		}
		catch (SQLException e) {
			// emmaId가 있을 때(트랜잭션을 연 경우)에만 rollback
			if( emmaId != null && !emmaId.equals("") ) {
				try { conn.rollback(); } catch(Exception e1) {}
			}
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			// emmaId가 있을 때(트랜잭션을 연 경우)에만 rollback
			if( emmaId != null && !emmaId.equals("") ) {
				try { conn.rollback(); } catch(Exception e1) {}
			}
			throw new IBException(e);
		}
		finally {
			// ResultSet 객체 반환.
			try { rset.close(); } catch (Exception e) {}
			// Statement 객체 반환.
			try { cstmt.close(); } catch (Exception e) {}
		}

		return emSmtTranList;

	}

	/**
	 * 이동통신사 MMT_CLIENT 조회용 CallableStatement 제작.
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtClientSelect() throws SQLException {

		String sqlSelect = new StringBuilder().append(" {call ").append(cfDbSpPrefix)
									.append(cfSpMmtClientSelect).append("(?, ?, ?)} ").toString();

		// The caller owns the returned statement and must close it. It is meant to be reused
		// across selectMmtClient calls.
		return conn.prepareCall(sqlSelect);
	}

	/**
	 * 이동통신사 MMT_CLIENT 테이블에서 반송용 메시지를 추출한다.
	 * @param cstmtMmtClientSelect
	 * @param emMmtTran
	 * @return
	 */
	@Override
	public List<EmMmtClient> selectMmtClient(CallableStatement cstmtMmtClientSelect, EmMmtTran emMmtTran) throws SQLException, DBException {

		ResultSet rsDetail = null;

		List<EmMmtClient> emMmtClientList = new ArrayList<EmMmtClient>();

		try {
			if( !isConnected() ) throw new DBException("DB connection is not available.");
			// Auto-commit is turned off but nothing is committed here, so committing or rolling
			// back is left to the caller.
			conn.setAutoCommit(false);

			// The statement comes from the caller and is reused across calls. Old parameters are
			// cleared before binding, and the statement is never closed here, only the result set.
			cstmtMmtClientSelect.clearParameters();
			cstmtMmtClientSelect.setString(1, StringUtil.nvl(emMmtTran.getMtPr()) );
			cstmtMmtClientSelect.setString(2, StringUtil.nvl(emMmtTran.getServiceType()) );// SERVICE_TYPE
			cstmtMmtClientSelect.setString(3, cfDbBanCheck);	// Ban 체크

			// 쿼리타임아웃 설정.
			if(cfDbQueryTimeoutCheck.equals("Y")) cstmtMmtClientSelect.setQueryTimeout(cfDbQueryTimeout);
			rsDetail = cstmtMmtClientSelect.executeQuery();	// 실행

			while( rsDetail.next() && !EMMA.isShutdown ) {

				String mtPr				= rsDetail.getString("mt_pr");				//  MT_PR
				int mtSeq				= rsDetail.getInt("mt_seq");				//  MT_SEQ
				String recipientNum		= StringUtil.nvl(rsDetail.getString("recipient_num"));	//  RECIPIENT_NUM
				int recipientNet    	= rsDetail.getInt("recipient_net");		//  RECIPIENT_NET
				String recipientNpsend  = rsDetail.getString("recipient_npsend");	//  RECIPIENT_NPSEND
				String countryCode  	= rsDetail.getString("country_code");		//  COUNTRY_CODE
				String changeWord1		= rsDetail.getString("change_word1");		//  CHANGE_WORD1 ([1차 치환어])
				String changeWord2		= rsDetail.getString("change_word2");		//  CHANGE_WORD2 ([2차 치환어])
				String changeWord3		= rsDetail.getString("change_word3");		//  CHANGE_WORD3 ([3차 치환어])
				String changeWord4		= rsDetail.getString("change_word4");		//  CHANGE_WORD4 ([4차 치환어])
				String changeWord5		= rsDetail.getString("change_word5");		//  CHANGE_WORD5
				String banType			= rsDetail.getString("ban_type");
				String sendYn			= rsDetail.getString("send_yn");

				EmMmtClient emMmtClient = new EmMmtClient();
				emMmtClient.setMtPr(mtPr);
				emMmtClient.setMtSeq(mtSeq);
				emMmtClient.setRecipientNum(recipientNum);
				// The column is read as an int and narrowed to short. Values outside the short
				// range wrap; for example 70000 becomes 4464 (70000 - 65536).
				emMmtClient.setRecipientNet((short) recipientNet);
				emMmtClient.setRecipientNpsend(recipientNpsend);
				emMmtClient.setCountryCode(countryCode);
				emMmtClient.setChangeWord1(changeWord1);
				emMmtClient.setChangeWord2(changeWord2);
				emMmtClient.setChangeWord3(changeWord3);
				emMmtClient.setChangeWord4(changeWord4);
				emMmtClient.setChangeWord5(changeWord5);
				emMmtClient.setBanType(banType);
				emMmtClient.setSendYn(sendYn);

				emMmtClientList.add(emMmtClient);
			}
		}
		finally {
			// ResultSet 객체 반환.
			try { rsDetail.close(); } catch (Exception e) {}
		}

		return emMmtClientList;
	}

	/**
	 * 이동통신사 Update용 CallableStatement 제작.
	 * @return
	 */
	@Override
	public CallableStatement getStatementMmtUpdate() throws SQLException {

		// 메시지 MT 테이블의 상태값 UPDATE
		String sqlUpdate = new StringBuilder().append(" {call ").append(cfDbSpPrefix).append(cfSpMmtUpdate)
										.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();

		// Eight placeholders, bound by updateMmtBatch in the same order as updateMmt. The caller
		// closes the statement.
		return conn.prepareCall(sqlUpdate);

	}

	/**
	 * 이동통신사 CallableStatement에 Batch를 추가.
	 * @param cstmt
	 * @param tableDivi Table 구분자. 요청, MO 등을 구분하기 위한..
	 * @param mtPr Recipient PR
	 * @param mtSeq Recipient Seq
	 * @param msgStatus 전송상태
	 * @param reportCode 전송결과
	 * @param msgKey 이동통신사 고유번호
	 * @return
	 * @throws SQLException
	 */
	@Override
	public boolean updateMmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException{

		// The parameter layout must stay the same as in updateMmt. The statement comes from
		// getStatementMmtUpdate, and the caller runs executeBatch.
		cstmt.setString(1, tableDivi);		//  table_div
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);			//  mt_pr
		cstmt.setInt(4, mtSeq);				//  mt_seq
		cstmt.setString(5, msgStatus);		//  send_status
		cstmt.setString(6, reportCode);		//  msg_status
		cstmt.setString(7, "");		// send_date
		cstmt.setString(8, msgKey);		// msg_key

		// 쿼리타임아웃 설정.
		if(cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

		// The query timeout is set again on every added row. That is harmless, since it is a
		// statement-level setting.
		cstmt.addBatch();

		return true;
	}

	/**
	 * 첨부파일 정보 조회.
	 * @param fileGroupKey
	 * @param bridgeKey
	 * @param clientCode
	 * @return
	 */
	@Override
	public ArrayList<AttachFileKey> selectMmtFile(int fileGroupKey, String bridgeKey, String clientCode) throws SQLException, IBException {

		CallableStatement cstmt = null;
		ResultSet rset = null;

		ArrayList<AttachFileKey> attachFileKeyList = new ArrayList<AttachFileKey>();

		String subPath = null;
		String fileName = null;
		String strAttachFileKey;

		String strQuery = new StringBuilder().append(" {call ").append(cfDbSpPrefix)
									.append(cfSpMmtFileSelect).append("(?)} ").toString();

		try {
			// The connection check sits inside the try, so its DBException is caught by the
			// IBException branch and rethrown after a rollback attempt.
			if( !isConnected() ) throw new DBException("DB Connection is not available.");

			cstmt = conn.prepareCall(strQuery);
			cstmt.setInt(1, fileGroupKey);

			rset = cstmt.executeQuery();

			int iCarrier;
			while( rset.next() ) {

				// carrier 번호가 0이면 -1(공통값)로 설정한다.
				iCarrier = rset.getInt("attach_file_carrier");
				// Carrier values other than 0 pass through unchanged.
				if( iCarrier == 0 ) iCarrier = -1;

				subPath = StringUtil.nvl(rset.getString("attach_file_subpath"));
				subPath = StringUtil.replace(subPath, "/", "?");
				fileName = StringUtil.nvl(rset.getString("attach_file_name"));

				// Only whether bridgeKey is null matters here. A non-null value switches to a key
				// built from the file name and clientCode.
				if (bridgeKey == null) {
					strAttachFileKey = new StringBuilder().append(rset.getString("attach_file_seq")).append("_").toString();
					strAttachFileKey = new StringBuilder().append(strAttachFileKey).append(subPath).append("@").toString();
					strAttachFileKey = new StringBuilder(strAttachFileKey).append(fileName).toString();
				} else {
					BridgeFileKey brfk = new BridgeFileKey(fileName, clientCode);
					strAttachFileKey = brfk.getKey();
				}

				attachFileKeyList.add(new AttachFileKey(iCarrier, StringUtil.addNull(strAttachFileKey)));
			}

			return attachFileKeyList;
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			if( sqlStateCodeCheck(e.getSQLState()) ) throw new DBException(e.getMessage(), e);
			else throw e;
		}
		catch (IBException e) {
			try { conn.rollback(); } catch(Exception e1) {}
			throw e;
		}
		finally {
			// ResultSet 객체 반환.
			try { rset.close(); } catch (Exception e) {}
			// Statement 객체 반환.
			try { cstmt.close(); } catch (Exception e) {}
		}
	}

	/**
	 * EmMmtTran 결과처리용 Update용 Statement Getter
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtRsltUpdate() throws SQLException {

		String sqlUpdate = new StringBuilder().append(" {call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
		// The caller owns the returned statement and must close it. The eight placeholders must
		// match the result-update procedure.
		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * EmMmtClient 결과처리용 Update용 Statement Getter
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtClientRsltUpdate() throws SQLException {

		String sqlUpdate = new StringBuilder().append(" {call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
		// The caller owns the returned statement and must close it. The eight placeholders must
		// match the client result-update procedure.
		return conn.prepareCall(sqlUpdate);
	}

}
