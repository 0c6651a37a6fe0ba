/*
 * Runs the Oracle side of the MMT message handler: every database operation wraps a stored
 * procedure call in an anonymous PL/SQL block built from the configured prefix, package and
 * procedure names. The setup calls (privilege check, table creation) and the ban-list and version
 * reads run and close their own statements. selectMmtTran reads the pending tran rows.
 * selectMmtClient and the result-update calls use statements that the getStatement methods prepare
 * and the caller keeps, rebinds and closes. Cursor results come back through out-parameter 1 and
 * are read with getObject cast to ResultSet.
 */
package ib.emma.db.oracle;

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

public class OracleMMTDBHandler extends MMTDBHandler {
	private String serviceType;

	public OracleMMTDBHandler() {
	}

	public OracleMMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * DB 핸들러를 초기화한다.<br>
	 *
	 * @exception IBException
	 */
	@Override
	public void init() throws IBException {
		super.init();

	}

	@Override
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
	}

	/**
	 * DB 권한을 확인한다.<br>
	 *
	 * @return boolean
	 * @exception IBException
	 */
	public boolean testDBPrivileges() throws IBException {
		// Returns true only when the procedure call commits; every failure leaves by an exception
		// instead of a false result. The connection check sits before the try, so its DBException
		// is not wrapped or rolled back.
		CallableStatement cstmt = null;
		String strQuery = (new StringBuilder()).append(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".")
				.append(cfSpCommonCheckPriv).append("; \n ").append(" end; \n ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// Auto-commit is turned off so the explicit commit and the rollbacks in the handlers
			// decide the outcome of the call.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			// sqlStateCodeCheck chooses the error type: a matching SQL state becomes a DBException
			// with the driver message, and any other state becomes a SysException.
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw new IBException(e);
		} finally {
			try {
				// If prepareCall failed, cstmt is still null here; the resulting
				// NullPointerException is swallowed with the other close errors.
				cstmt.close();
			} catch (Exception ignore) {
			}
		}

		return true;
	}

	/**
	 * 공통 테이블을 생성한다.<br>
	 *
	 * @return boolean
	 * @exception IBException
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		// Follows the same call, commit and rollback pattern as testDBPrivileges, but runs the
		// common-package create procedure.
		CallableStatement cstmt = null;
		String strQuery = (new StringBuilder()).append(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".")
				.append(cfSpCommonCreate).append("; \n ").append(" end; \n ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignore) {
			}
		}
		return true;
	}

	/**
	 * MMT 테이블을 생성한다.<br>
	 *
	 * @return boolean
	 * @exception IBException
	 */
	@Override
	public boolean createMmtTable() throws IBException {
		// Same pattern again, but against the MMT package, so the MMT tables can be created
		// separately from the common ones.
		CallableStatement cstmt = null;
		String strQuery = (new StringBuilder()).append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpMmtCreate).append("; \n ").append(" end; \n ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignore) {
			}
		}
		return true;

	}

	/**
	 * DB에서 금지 목록을 선택한다.<br>
	 *
	 * @return int
	 * @exception IBException
	 */
	@Override
	public int selectBanList() throws IBException {
		// Loads both ban lists into the shared IBBlockDB instance and returns the total number of
		// rows read. For example, three MMT rows and two LMS rows return 5. Rows of type R, and of
		// any type other than C or T, are counted but not loaded. No transaction handling is done
		// here, and failures do not roll back.
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType = null;
		String content = null;
		String send_yn = null;

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder().append(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".")
				.append(cfSpCommonBanlist).append("(?, ?); \n ").append(" end; \n ").toString();

		try {
			// MMT Ban 목록 집어넣기
			cstmt = conn.prepareCall(strQuery);
			// -10: Oracle 커서 타입
			cstmt.registerOutParameter(1, -10);
			// Argument "2" selects the list that goes into the MMT block sets. The second call
			// below passes "3" for the LMS sets.
			cstmt.setString(2, "2");

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rs = (ResultSet) cstmt.getObject(1);
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// C rows go to the callback block set and T rows to the message-content block
					// set, each with its send_yn flag.
					if (banType.equals("R")) {
						// do nothing
					} else if (banType.equals("C")) { // 콜백
						blockDB.addMmtCbBlock(content, send_yn);

					} else if (banType.equals("T")) { // MSG CONTENT
						blockDB.addMmtMsgBlock(content, send_yn);
					}
					count++;
				}
				rs.close();
			}

			// LMS Ban 목록 집어넣기
			cstmt.clearParameters();
			cstmt.registerOutParameter(1, -10);

			cstmt.setString(2, "3");

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rs = (ResultSet) cstmt.getObject(1);
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					if (banType.equals("R")) {
						// do nothing
					} else if (banType.equals("C")) { // 콜백
						blockDB.addLmsCbBlock(content, send_yn);

					} else if (banType.equals("T")) { // MSG CONTENT
						blockDB.addLmsMsgBlock(content, send_yn);
					}
					count++;
				}
				rs.close();
			}
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} finally {
			try {
				// rs may already be closed by the loop above; closing a closed JDBC ResultSet has
				// no effect, and a null rs only raises an ignored exception.
				rs.close();
			} catch (Exception ignored) {
			}
			try {
				cstmt.close();
			} catch (Exception ignored) {
			}
		}
		return count;
	}

	/**
	 * DB 버전 정보를 가져온다.<br>
	 *
	 * @return boolean
	 * @exception IBException
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		// Stores the first column of the first v$version row in the inherited dbVersion field. If
		// no row comes back, dbVersion keeps its old value and true is still returned.
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " select * from v$version where rownum = 1 ";

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			while (rset.next()) {
				dbVersion = rset.getString(1);
			}
			return true;
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * 결과를 업데이트한다.<br>
	 *
	 * @param tableDivi-테이블 구분,mtPr-고유한 결과
	 *            코드,mtSeq-array순번,msgStatus-결과상태,reportCode-리포트
	 *            코드,msgKey-msg_key
	 * @return boolean
	 * @exception SQLException
	 */
	@Override
	public boolean updateMmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode,
			String msgKey) throws SQLException {

		// Prepares and closes a fresh statement on each call; getStatementMmtUpdate with
		// updateMmtBatch does the same update as a reusable batch. There is no connection check
		// and no commit here, so whether the update is kept depends on the connection's current
		// auto-commit mode and on the caller. SQLExceptions reach the caller unwrapped.
		CallableStatement cstmt = null;
		try {
			String sqlUpdate = new StringBuilder().append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt)
					.append(".").append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?, ? ); \n ").append(" end; \n ")
					.toString();
			cstmt = conn.prepareCall(sqlUpdate);
			cstmt.setString(1, tableDivi);
			// Parameter 2 is always "N" and parameter 7 is always an empty string; updateMmtBatch
			// binds the same fixed values.
			cstmt.setString(2, "N");
			cstmt.setString(3, mtPr);
			cstmt.setInt(4, mtSeq);
			cstmt.setString(5, msgStatus);
			cstmt.setString(6, reportCode);
			cstmt.setString(7, "");
			cstmt.setString(8, msgKey);
			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.executeUpdate();

		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return true;

	}

	/**
	 * mt_tran 테이블을 조회한다.
	 *
	 * @return List<EmMmtTran>
	 * @exception IBException
	 */
	@Override
	public List<EmMmtTran> selectMmtTran(boolean useMmsMt, String priority, String emmaId) throws IBException {
		// Returns one EmMmtTran per cursor row, with the priority taken from the argument rather
		// than from the row. When EMMA.isShutdown becomes true, the loop stops early and only the
		// rows already read are returned. With a non-empty emmaId, the call is committed after the
		// read, even if the loop stopped early.
		CallableStatement cstmt = null;
		ResultSet rset = null;
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		List<EmMmtTran> emSmtTranList = new ArrayList<>();

		try {
			// A null emmaId throws here; the catch-all below turns that into an IBException, and
			// its null check skips the rollback.
			if (!emmaId.equals("")) {
				conn.setAutoCommit(false);
			}

			String strQuery = (new StringBuilder()).append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt)
					.append(".").append(cfSpMmtTranSelect).append("(?, ?, ?, ?, ?); \n ").append(" end; \n ")
					.toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, -10);
			cstmt.setString(2, priority);
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, emmaId);
			cstmt.setString(5, cfDbBanCheck);

			if (logger.isDebugEnabled()) {
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			// rset is used without a null check; if the procedure returned no cursor, the
			// exception that follows is wrapped as an IBException.
			while (rset.next() && !EMMA.isShutdown) {
				String mtPr = rset.getString("mt_pr");
				String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
				String subject = rset.getString("subject");
				// getShort and getInt return 0 for SQL NULL, so a missing content_type,
				// recipient_net, msg_type, ttl or attach_file_group_key arrives as 0.
				short contentType = rset.getShort("content_type");
				// content is read with nvlNoTrim, while the other defaulted text columns use nvl.
				String content = StringUtil.nvlNoTrim(rset.getString("content"));
				String broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
				String callback = StringUtil.nvl(rset.getString("callback"));
				String recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
				short recipientNet = rset.getShort("recipient_net");
				String strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
				String countryCode = StringUtil.nvl(rset.getString("country_code"));
				Timestamp tsDateClientReq = rset.getTimestamp("date_client_req");
				Timestamp tsRegDate = rset.getTimestamp("reg_date");
				String strCharset = StringUtil.nvl(rset.getString("charset"));
				String msgClass = rset.getString("msg_class");
				int attachFileGroupKey = rset.getInt("attach_file_group_key");
				short msgType = rset.getShort("msg_type");
				String cryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));
				// This local shadows the serviceType field, so each row's value is set only on the
				// EmMmtTran, never on the handler.
				String serviceType = StringUtil.nvl(rset.getString("service_type"));
				short ttl = rset.getShort("ttl");
				String clientSubId = rset.getString("client_sub_id");
				String banType = rset.getString("ban_type");
				String sendYn = rset.getString("send_yn");
				String originCid = rset.getString("origin_cid");
				EmMmtTran emMmtTran = new EmMmtTran();
				emMmtTran.setMtPr(mtPr);
				emMmtTran.setMtRefkey(strPaymentCode);
				emMmtTran.setContent(content);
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
				emMmtTran.setMsgType((int) msgType);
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
			// Commits only when auto-commit was turned off above. The catch blocks use the same
			// emmaId test to decide whether to roll back.
			if (!emmaId.equals("")) {
				conn.commit();
			}
		} catch (SQLException e) {
			if (emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception e2) {
				}
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			if (emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception e2) {
				}
			}
			throw new IBException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception ignore) {
			}
			try {
				cstmt.close();
			} catch (Exception ignore) {
			}
		}
		return emSmtTranList;
	}

	/**
	 * mt_client 테이블 조회용 statement를 만든다.
	 *
	 * @return CallableStatement
	 * @exception SQLException
	 */
	@Override
	public CallableStatement getStatementMmtClientSelect() throws SQLException {
		// The caller owns the returned statement; selectMmtClient clears and rebinds it, so one
		// instance can serve many tran rows before the caller closes it.
		String sqlSelect = new StringBuilder().append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpMmtClientSelect).append("( ?, ?, ?, ? ); \n ").append(" end; \n ").toString();

		return conn.prepareCall(sqlSelect);
	}

	@Override
	public List<EmMmtClient> selectMmtClient(CallableStatement cstmtMmtClientSelect, EmMmtTran emMmtTran)
			throws SQLException, DBException {

		// Reads the per-recipient client rows for one tran row through the caller's reusable
		// statement. Only the result set is closed here; the statement is left open for reuse.
		// Auto-commit is switched off but nothing is committed, so ending the transaction is up to
		// the caller. SQLExceptions propagate unwrapped.
		ResultSet rsDetail = null;

		List<EmMmtClient> emMmtClientList = new ArrayList<>();

		try {
			if (!isConnected()) {
				throw new DBException("DB connection is not available.");
			}

			conn.setAutoCommit(false);
			cstmtMmtClientSelect.clearParameters();
			cstmtMmtClientSelect.registerOutParameter(1, -10);
			// mtPr and serviceType are defaulted with nvl, so a tran row without them still binds
			// instead of failing.
			cstmtMmtClientSelect.setString(2, StringUtil.nvl(emMmtTran.getMtPr()));
			cstmtMmtClientSelect.setString(3, StringUtil.nvl(emMmtTran.getServiceType()));
			cstmtMmtClientSelect.setString(4, cfDbBanCheck);

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmtMmtClientSelect.setQueryTimeout(cfDbQueryTimeout);

			cstmtMmtClientSelect.execute();

			rsDetail = (ResultSet) cstmtMmtClientSelect.getObject(1);

			// As in selectMmtTran, a shutdown stops the read and returns the recipients gathered
			// so far.
			while (rsDetail.next() && !EMMA.isShutdown) {
				String mtPr = rsDetail.getString("mt_pr");
				int mtSeq = rsDetail.getInt("mt_seq");
				String recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
				int recipientNet = rsDetail.getInt("recipient_net");
				String recipientNpsend = rsDetail.getString("recipient_npsend");
				String countryCode = rsDetail.getString("country_code");
				String changeWord1 = rsDetail.getString("change_word1");
				String changeWord2 = rsDetail.getString("change_word2");
				String changeWord3 = rsDetail.getString("change_word3");
				String changeWord4 = rsDetail.getString("change_word4");
				String changeWord5 = rsDetail.getString("change_word5");
				String banType = rsDetail.getString("ban_type");
				String sendYn = rsDetail.getString("send_yn");
				EmMmtClient emMmtClient = new EmMmtClient();
				emMmtClient.setMtPr(mtPr);
				emMmtClient.setMtSeq(mtSeq);
				emMmtClient.setRecipientNum(recipientNum);
				// recipient_net is read as an int and narrowed to short, which wraps values
				// outside the short range. For example, 70000 becomes 4464.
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
		} finally {
			try {
				rsDetail.close();
			} catch (Exception ignore) {
			}
		}

		return emMmtClientList;
	}

	/**
	 * 결과 업데이트용 statement를 만든다. <br>
	 *
	 * @return CallableStatement
	 * @exception SQLException
	 */
	@Override
	public CallableStatement getStatementMmtUpdate() throws SQLException {
		// Same procedure and eight placeholders as updateMmt; the statement is meant for
		// updateMmtBatch, and the caller executes the batch and closes it.
		String sqlUpdate = new StringBuilder().append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?, ? ); \n ").append(" end; \n ").toString();

		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * 결과 업데이트를 배치에 추가한다.<br>
	 *
	 * @return boolean
	 * @exception SQLException
	 */
	@Override
	public boolean updateMmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,
			String reportCode, String msgKey) throws SQLException {
		// The binding order must match the placeholder order in the prepared call. Parameters 2
		// and 7 carry the same fixed values as in updateMmt.
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.setString(8, msgKey);

		// The timeout is a statement-level setting, so setting it again on each batch entry only
		// repeats the same value.
		if (cfDbQueryTimeoutCheck.equals("Y"))
			cstmt.setQueryTimeout(cfDbQueryTimeout);

		// Nothing runs until the caller calls executeBatch on this statement; true only means the
		// entry was queued.
		cstmt.addBatch();
		return true;
	}

	/**
	 * mt_file테이블의 결과를 선택한다.<br>
	 *
	 * @return ArrayList<AttachFileKey>
	 * @exception IBException
	 */
	@Override
	public ArrayList<AttachFileKey> selectMmtFile(int fileGroupKey, String bridgeKey, String clientCode)
			throws SQLException, IBException {

		// Builds one AttachFileKey per file row of the group. The carrier comes from
		// attach_file_carrier, and the key string depends on whether a bridge is used. Rollbacks
		// are issued on failure, though nothing here changes auto-commit or commits.
		CallableStatement cstmt = null;
		ResultSet rset = null;
		ArrayList<AttachFileKey> attachFileKeyList = new ArrayList<>();

		String subPath = null;
		String fileName = null;

		String strQuery = (new StringBuilder()).append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpMmtFileSelect).append("(?, ?); \n ").append(" end; \n ").toString();

		try {
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}

			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, -10);
			cstmt.setInt(2, fileGroupKey);

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			while (rset.next()) {
				int iCarrier = rset.getInt("attach_file_carrier");
				// A carrier of 0, which includes a NULL column because getInt returns 0, is passed
				// on as -1.
				if (iCarrier == 0) {
					iCarrier = -1;
				}

				subPath = StringUtil.nvl(rset.getString("attach_file_subpath"));
				// Slashes in the sub path are replaced with '?' before the path goes into the key.
				// For example, "a/b" becomes "a?b".
				subPath = StringUtil.replace(subPath, "/", "?");
				fileName = StringUtil.nvl(rset.getString("attach_file_name"));

				String strAttachFileKey;
				if (bridgeKey == null) { // Not use bridge
					strAttachFileKey = (new StringBuilder()).append(rset.getString("attach_file_seq")).append("_")
							.toString();
					strAttachFileKey = (new StringBuilder()).append(strAttachFileKey).append(subPath).append("@")
							.toString();
					strAttachFileKey = (new StringBuilder()).append(strAttachFileKey).append(fileName).toString();

				} else {
					BridgeFileKey brfk = new BridgeFileKey(fileName, clientCode);
					strAttachFileKey = brfk.getKey();
				}
				attachFileKeyList.add(new AttachFileKey(iCarrier, StringUtil.addNull(strAttachFileKey)));
			}

			return attachFileKeyList;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			// SQL states that sqlStateCodeCheck does not match are rethrown as the original
			// SQLException, unlike the other methods, which wrap them in SysException.
			throw e;
		} catch (IBException e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw e;
		} finally {
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 결과 테이블의 tran 결과 업데이트용 statement를 만든다. <br>
	 *
	 * @return CallableStatement
	 * @exception SQLException
	 */
	@Override
	public CallableStatement getStatementMmtRsltUpdate() throws SQLException {

		// Prepares the tran-row result update with eight placeholders; the caller binds, executes
		// and closes it.
		String sqlUpdate = new StringBuilder().append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ").append(" end; \n").toString();

		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * 결과 테이블의 client 결과 업데이트용 statement를 만든다. <br>
	 *
	 * @return CallableStatement
	 * @exception SQLException
	 */
	@Override
	public CallableStatement getStatementMmtClientRsltUpdate() throws SQLException {

		// Counterpart of getStatementMmtRsltUpdate for client rows, also with eight placeholders
		// that the caller binds and a statement the caller closes.
		String sqlUpdate = new StringBuilder().append(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ").append(" end; \n")
				.toString();

		return conn.prepareCall(sqlUpdate);
	}

}
