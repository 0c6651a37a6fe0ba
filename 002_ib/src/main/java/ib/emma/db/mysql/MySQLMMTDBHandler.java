/*
 * Runs the MMT message-store database work on MySQL, where each operation is a call to a stored
 * procedure whose name is built from a configured prefix plus a per-operation name. The setup
 * calls check privileges and create the common and MMT tables. Pending messages are read with
 * selectMmtTran, their recipients with selectMmtClient and their attachment keys with
 * selectMmtFile, and results are written back either one at a time (updateMmt) or through
 * statements from the getStatement methods, which the caller keeps, binds, batches and closes.
 * Block rules read by selectBanList go into the shared IBBlockDB instance.
 */
package ib.emma.db.mysql;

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

public class MySQLMMTDBHandler extends MMTDBHandler {
	private String serviceType;
	public MySQLMMTDBHandler() {
	}

	public MySQLMMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
	}

	/**
	 * verify DB user privileges
	 *
	 * @return boolean
	 * @throws IBException
	 */
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("(); ")
				.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new IBException(e);
		} finally {
			try {
				// If prepareCall failed, cstmt is still null here; the resulting exception is
				// swallowed so the original error is the one thrown.
				cstmt.close();
			} catch (Exception ignored) {
			}
		}
		return true;
	}

	/**
	 * create DB common table
	 *
	 * @return boolean
	 * @throws IBException
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("(); ")
				.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignored) {
			}
		}
		return true;
	}

	/**
	 * create MMT table
	 *
	 * @return boolean
	 * @throws IBException
	 */
	@Override
	public boolean createMmtTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("(); ")
				.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignored) {
			}
		}
		return true;
	}

	/**
	 * get DB block from DB, and add
	 *
	 * @return int result count
	 * @throws IBException
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType = null;
		String content = null;
		String send_yn = null;

		// connection check
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ); ")
				.toString();

		try {
			cstmt = conn.prepareCall(strQuery);

			// LMT/MMT 공통으로 사용하는 차단정보 조회
			cstmt.setString(1, "2"); // LMT/MMT 공통
			cstmt.execute();
			// Rows are read with getResultSet after execute, so a null result set simply skips
			// that pass.
			rs = cstmt.getResultSet();
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			// LMT/MMT 공통차단 조회
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					if (banType.equals("R")) {
						// 수신거부는 DB로만 처리
					} else if (banType.equals("C")) {
						// add CB Block
						blockDB.addMmtCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						// add Message Block
						blockDB.addMmtMsgBlock(content, send_yn);
					}
					count++;
				}
				// The first result set is closed here because rs is reassigned below; the finally
				// block closes only the second one.
				rs.close();
			}

			// LMT 차단정보 조회
			cstmt.clearParameters();
			cstmt.setString(1, "3"); // LMT 전용
			cstmt.execute();
			rs = cstmt.getResultSet();

			// LMT 차단 조회
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					if (banType.equals("R")) {
						// 수신거부는 DB로만 처리
					} else if (banType.equals("C")) {
						// add CB Block
						blockDB.addLmsCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						// add Message Block
						blockDB.addLmsMsgBlock(content, send_yn);
					}
					count++;
				}
			}
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} finally {
			try {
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
	 * get DB version and date from DB
	 *
	 * @return boolean
	 * @throws IBException
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		String sql = " SELECT version(), current_date ";

		// connection check
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);

			rset = pstmt.executeQuery();

			// MySQL version
			while (rset.next()) {
				// Built from column index 1, so the column order of the SELECT above must stay as
				// it is.
				this.dbVersion = new StringBuilder("MySQL ").append(rset.getString(1)).toString();
			}

		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception ignored) {
			}
			try {
				pstmt.close();
			} catch (Exception ignored) {
			}
		}

		return true;
	}

	/**
	 * update MMT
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
	public boolean updateMmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode,
			String msgKey) throws SQLException {

		CallableStatement cstmt = null;

		try {
			String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtUpdate)
					.append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
			cstmt = conn.prepareCall(sqlUpdate);
			cstmt.setString(1, tableDivi);
			// Parameter 2 is always "N" and parameter 7 is always the empty string; updateMmtBatch
			// binds the same values in the same order.
			cstmt.setString(2, "N");
			cstmt.setString(3, mtPr);
			cstmt.setInt(4, mtSeq);
			cstmt.setString(5, msgStatus);
			cstmt.setString(6, reportCode);
			cstmt.setString(7, "");
			cstmt.setString(8, msgKey);
			// The timeout is applied only when the flag is exactly "Y"; any other value leaves the
			// driver default.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignored) {
			}
		}

		return true;
	}

	@Override
	public List<EmMmtTran> selectMmtTran(boolean useMmsMt, String priority, String emmaId) throws IBException {
		CallableStatement cstmt = null;
		ResultSet rset = null;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		List<EmMmtTran> emSmtTranList = new ArrayList<>();

		try {

			// EMMA_ID가 있는 경우 transaction 처리
			if (!emmaId.equals("")) {
				conn.setAutoCommit(false);
			}

			String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtTranSelect)
					.append("(?, ?, ?, ?); ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, emmaId);
			cstmt.setString(4, cfDbBanCheck);

			if (logger.isDebugEnabled()) {
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			rset = cstmt.executeQuery();

			// The shutdown flag is checked before each row is mapped. On shutdown the loop ends
			// early, and the rows read so far are still returned and committed.
			while (rset.next() && !EMMA.isShutdown) {
				String mtPr = rset.getString("mt_pr");
				String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
				String subject = rset.getString("subject");
				short contentType = rset.getShort("content_type");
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

			if (!emmaId.equals("")) {
				conn.commit();
			}

		} catch (SQLException e) {
			// A null emmaId makes the equals call above throw; the null check here means no
			// rollback is attempted in that case, and the error is rethrown as IBException.
			if (emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception ignored) {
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
				} catch (Exception ignored) {
				}
			}

			throw new IBException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception ignored) {
			}
			try {
				cstmt.close();
			} catch (Exception ignored) {
			}
		}

		return emSmtTranList;
	}

	@Override
	public CallableStatement getStatementMmtClientSelect() throws SQLException {

		String sqlSelect = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtClientSelect)
				.append("(?, ?, ?); ").toString();

		return conn.prepareCall(sqlSelect);
	}

	@Override
	public List<EmMmtClient> selectMmtClient(CallableStatement cstmtMmtClientSelect, EmMmtTran emMmtTran)
			throws SQLException, DBException {
		ResultSet rsDetail = null;
		List<EmMmtClient> emMmtClientList = new ArrayList<>();

		try {
			if (!isConnected()) {
				throw new DBException("DB connection is not available.");
			}

			conn.setAutoCommit(false);

			// Clearing first stops values from the previous message being reused if the binding
			// below changes.
			cstmtMmtClientSelect.clearParameters();
			cstmtMmtClientSelect.setString(1, StringUtil.nvl(emMmtTran.getMtPr()));
			cstmtMmtClientSelect.setString(2, StringUtil.nvl(emMmtTran.getServiceType()));
			cstmtMmtClientSelect.setString(3, cfDbBanCheck);

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtMmtClientSelect.setQueryTimeout(cfDbQueryTimeout);
			}

			rsDetail = cstmtMmtClientSelect.executeQuery();

			EmMmtClient emMmtClient = null;
			while (rsDetail.next() && !EMMA.isShutdown) {
				String mtPr = rsDetail.getString("mt_pr");
				int mtSeq = rsDetail.getInt("mt_seq");

				String recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
				// Read as int and narrowed to short when stored, so values outside the short range
				// would wrap.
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

				emMmtClient = new EmMmtClient();
				emMmtClient.setMtPr(mtPr);
				emMmtClient.setMtSeq(mtSeq);
				emMmtClient.setRecipientNum(recipientNum);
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
			} catch (Exception ignored) {
			}
		}

		return emMmtClientList;
	}

	@Override
	public CallableStatement getStatementMmtUpdate() throws SQLException {

		String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();

		return conn.prepareCall(sqlUpdate);
	}

	@Override
	public boolean updateMmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,
			String reportCode, String msgKey) throws SQLException {

		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.setString(8, msgKey);
		if (cfDbQueryTimeoutCheck.equals("Y")) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}

		cstmt.addBatch();

		return true;
	}

	@Override
	public ArrayList<AttachFileKey> selectMmtFile(int fileGroupKey, String bridgeKey, String clientCode)
			throws SQLException, IBException {
		CallableStatement cstmt = null;
		ResultSet rset = null;

		ArrayList<AttachFileKey> attachFileKeyList = new ArrayList<>();

		String subPath = null;
		String fileName = null;

		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtFileSelect).append("(?); ")
				.toString();

		try {
			// connection check
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}

			cstmt = conn.prepareCall(strQuery);

			cstmt.setInt(1, fileGroupKey);

			rset = cstmt.executeQuery();

			while (rset.next()) {
				int iCarrier = rset.getInt("attach_file_carrier");
				// A carrier value of 0, which is also what getInt returns for SQL NULL, is passed
				// on as -1.
				if (iCarrier == 0) {
					// carrier 0 is passed on as -1
					iCarrier = -1;
				}
				subPath = StringUtil.nvl(rset.getString("attach_file_subpath"));
				// Slashes in the sub-path become "?" so the key has no path separators; for
				// example, "a/b" becomes "a?b".
				subPath = StringUtil.replace(subPath, "/", "?");
				fileName = StringUtil.nvl(rset.getString("attach_file_name"));

				String strAttachFileKey;

				// Bridge 사용하지 않는 경우
				if (bridgeKey == null) {
					strAttachFileKey = new StringBuilder(String.valueOf(rset.getString("attach_file_seq"))).append("_")
							.toString();
					strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(subPath).append("@")
							.toString();
					strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(fileName).toString();
				}
				// Bridge 사용하는 경우
				else {
					BridgeFileKey brfk = new BridgeFileKey(fileName, clientCode);
					strAttachFileKey = brfk.getKey();
				}
				attachFileKeyList.add(new AttachFileKey(iCarrier, StringUtil.addNull(strAttachFileKey)));
			}
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			// SQLExceptions whose state is not accepted are rethrown as they are, not wrapped in
			// SysException as the other methods do.
			throw e;
		} catch (IBException e) {
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw e;
		} finally {
			try {
				rset.close();
			} catch (Exception ignored) {
			}
			try {
				cstmt.close();
			} catch (Exception ignored) {
			}
		}

		return attachFileKeyList;
	}

	@Override
	public CallableStatement getStatementMmtRsltUpdate() throws SQLException {

		String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();

		return conn.prepareCall(sqlUpdate);
	}

	@Override
	public CallableStatement getStatementMmtClientRsltUpdate() throws SQLException {

		String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();

		return conn.prepareCall(sqlUpdate);
	}

}
