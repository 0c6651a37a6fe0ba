/*
 * Sybase-specific access layer for the message engine: each method builds a JDBC call string "{
 * call " + cfDbSpPrefix + procedure name + "(...) }" from inherited configuration and runs it on
 * the inherited connection conn. Setup calls check privileges, rebuild tables, read the server
 * version and load block lists into the shared IBBlockDB. The message methods fetch pending
 * messages, their recipients and attachment keys, and write status updates. The getStatement
 * methods only prepare calls, which callers bind, reuse and close. Several methods switch conn to
 * manual commit and leave it there. SQL errors are usually mapped through sqlStateCodeCheck to
 * DBException or SysException.
 */
package ib.emma.db.sybase;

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
 * Database MMS Handler for Sybase
 * 
 */
public class SYBASEMMTDBHandler extends MMTDBHandler {
	
	/**
	 * Instance field. selectMmtTran declares a local of the same name, so rows read there do not
	 * set this field.
	 */
	private String serviceType;
	
	public SYBASEMMTDBHandler() {

	}

	public SYBASEMMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Both init overrides only delegate to the superclass and add no Sybase-specific setup.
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
	 * DB Connection 정보가 있는 계정으로 접속 후 EMMA 접속 유저정보를 이용해 계정권한이 있는지 검사
	 * 
	 * @return
	 * @throws IBException
	 */
	public boolean testDBPrivileges() throws IBException {
		
		// Runs the privilege-check procedure, which takes no arguments, in its own transaction.
		// Success means the call raised no exception, so the method returns true or throws and
		// never returns false.
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder().append("{ call ")
				.append(cfDbSpPrefix).append(cfSpCommonCheckPriv)
				.append("() }").toString();

		// Checked before any statement is prepared, so a dropped connection fails with DBException
		// rather than a driver error.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {

			// Auto-commit is turned off and not restored, so the connection stays in manual-commit
			// mode for later calls on this handler.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);

			// The timeout is set only when the flag equals exactly "Y"; any other value leaves the
			// driver default.
			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			// The procedure is called only for its effect; no result is read.
			cstmt.executeUpdate();			

			conn.commit();

		} catch (SQLException e) {
			try {
				// Rollback failures are swallowed so that the original SQL error is the one
				// reported.
				conn.rollback();
			} catch (Exception e1) {
			}
			// sqlStateCodeCheck decides from the SQLState whether the failure becomes a
			// DBException carrying the driver message or a SysException wrapping the cause.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			// Failures other than SQLException also roll back and are wrapped as a generic
			// IBException.
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				// Close errors are ignored, so a cleanup problem cannot replace the result or the
				// exception already thrown.
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * ib_comm_jokeup rebuild
	 * 
	 * @return
	 * @throws IBException
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		
		// Same flow as testDBPrivileges, but it calls the common-table create procedure named by
		// cfSpCommonCreate.
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder().append(" { call ")
				.append(cfDbSpPrefix).append(cfSpCommonCreate)
				.append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {

			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.executeUpdate();			

			// The commit is explicit because auto-commit was disabled; without it the procedure's
			// work would stay pending on the connection.
			conn.commit();

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * iembfcd_em_mmt rebuild
	 * 
	 * @return
	 * @throws IBException
	 */
	@Override
	public boolean createMmtTable() throws IBException {
		
		// Identical flow to createCommonTable; only the procedure name, cfSpMmtCreate, differs.
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder().append(" { call ")
				.append(cfDbSpPrefix).append(cfSpMmtCreate)
				.append("( ) } ").toString();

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
			} catch (Exception e1) {
			}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * ib_comm_jokeup_em에서 차단번호 리스트를 select
	 * 
	 * MMS, LMS(MO) 차단번호 리스트 조회 후 blockList에 저장
	 * 
	 * @return
	 * @throws IBException
	 */
	@Override
	public int selectBanList() throws IBException {
		
		// Loads block entries into the shared IBBlockDB from two runs of one procedure and returns
		// the number of rows read. Rows whose ban_type is "R" are counted but not stored.
		CallableStatement cstmt = null;
		ResultSet rs = null;

		int count = 0;
		
		/* 
		 * BAN_TYPE : 차단고객번호(C)/차단내용(T)/차단요청번호(R)
		 * CONTENT : 차단고객번호 / 차단내용 / 차단요청번호
		 * SEND_YN : 발송여부(Y/N)
		 */
		String banType = null;
		String content = null;
		String send_yn = null;
		
		if(!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		// MMT에 대한 차단 리스트 조회
		String strQuery = new StringBuilder()
				.append(" { call ").append(cfDbSpPrefix)
				.append(cfSpCommonBanlist).append("( ? ) } ").toString();
		
		try {
			// 차단 번호와 차단 내용에 대한 쿼리 수행
			cstmt = conn.prepareCall(strQuery);
			// The first run passes "2", and its rows go to the Mmt block tables. The query timeout
			// is set only before the second run, not before this one.
			cstmt.setString(1, "2");
			cstmt.execute();
			// getResultSet can return null when no result set was produced; the loop is then
			// skipped and nothing is counted for this run.
			rs = cstmt.getResultSet();
			
			// Entries are added to the store from the factory; this method does not clear it
			// first.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type"); // 'R','C','T'
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					
					// 차단요청번호(R)는 등록하지 않지만 건수에는 포함
					if (!banType.equals("R")) {
						// C rows go to addMmtCbBlock and T rows to addMmtMsgBlock, each with the
						// row's send_yn. For example, rows typed R, C, T and X give a count of 4,
						// and only two of them are stored.
						if (banType.equals("C")) {
							blockDB.addMmtCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addMmtMsgBlock(content, send_yn);
						}
					}
					count++;
				}
				// The first result set is closed here because rs is reassigned for the second run;
				// the finally block closes only the last one.
				rs.close();
			}
			
			// LMS(MO)에 대한 차단 리스트 조회
			cstmt.clearParameters();
			// The same statement is reused with cleared parameters. Argument "3" fetches the rows
			// that go to the Lms block tables.
			cstmt.setString(1, "3");

			if(cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);
							
			cstmt.execute();
			rs = cstmt.getResultSet();

			// 차단 번호와 차단 내용에 대한 쿼리 수행
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					
					if (!banType.equals("R")) {
						if (banType.equals("C")) {
							blockDB.addLmsCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addLmsMsgBlock(content, send_yn);
						}
					}
					count++;
				}
				// Returned here when the second run gives a result set; the finally block still
				// closes rs and the statement.
				return count;
			}
			
		} catch (SQLException e) {
			// No rollback is needed here because this method never turns auto-commit off.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
		// Reached only when the second run returned no result set; count then holds the rows from
		// the first run alone.
		return count;
	}

	/**
	 * DB 정보 변수 설정
	 * 
	 * @return
	 * @throws IBException
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		// @@version is Sybase's server version string. The loop keeps the first column of the last
		// row in the inherited dbVersion field.
		String sql = " select @@version ";
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {

			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			while (rset.next()) {
				dbVersion = rset.getString(1);
			}

			// Returns true even when no row came back, which leaves dbVersion unchanged.
			return true;

		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} finally {
			try {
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
	 * 단일 메시지 Send, Report Update
	 * 
	 * @param tableDivi
	 *            - TRAN / RSLT
	 * @param mtPr
	 *            - mt_pr
	 * @param mtSeq
	 *            - mt_seq
	 * @param msgStatus
	 *            - Y, H, N, etc
	 * @param reportCode
	 *            - 1000, 2000, etc
	 * @param msgKey
	 *            - 메시지 키
	 * @return
	 * @throws SQLException
	 */
	@Override
	public boolean updateMmt(String tableDivi, String mtPr, int mtSeq,
			String msgStatus, String reportCode, String msgKey) throws SQLException {
		
		// Runs the update procedure once with no explicit commit. Whether the change persists
		// depends on the connection's current auto-commit mode, which other methods here switch
		// off.
		CallableStatement cstmt = null;

		try {
			// -------------------------------------------------------------------------------------------
			// tableDivi - TRAN or RSLT
			// MessageStatus - 'H','N'
			// -------------------------------------------------------------------------------------------

			String sqlUpdate = new StringBuilder().append(" { call ")
					.append(cfDbSpPrefix).append(cfSpMmtUpdate)
					.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
			
			cstmt = conn.prepareCall(sqlUpdate);

			// The procedure's eight positional slots are: table selector, a fixed "N", mtPr as an
			// int, mtSeq, status, report code, an empty string, and the message key.
			// updateMmtBatch binds the same layout.
			cstmt.setString(1, tableDivi);
			cstmt.setString(2, "N");
			// A non-numeric mtPr such as "12a" makes Integer.parseInt throw NumberFormatException
			// before anything runs, and that exception is not caught here.
			cstmt.setInt(3, Integer.parseInt(mtPr));
			cstmt.setInt(4, mtSeq);
			cstmt.setString(5, msgStatus);
			cstmt.setString(6, reportCode);
			cstmt.setString(7, "");
			cstmt.setString(8, msgKey);

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			// SQL errors reach the caller unconverted; only the statement is closed.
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
	 * 메시지 큐스탭테이블 모니터링 후 발송할 대기 연동 메시지 있으면 조회
	 * 
	 * @param priority - Priority
	 * @param emmaId - EMMA ID
	 * @return List<EmMmtTran> - 발송할 연동 메시지 목록
	 */
	@Override
	public List<EmMmtTran> selectMmtTran(boolean useMmsMt, String priority, String emmaId) throws IBException {
		
		// Fetches the pending messages for one priority and maps each row to an EmMmtTran,
		// stopping early once EMMA.isShutdown is set.
		CallableStatement cstmt = null;
		ResultSet rset = null;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		List<EmMmtTran> emSmtTranList = new ArrayList<EmMmtTran>();

		try {
			/*
			 * EMMA_ID가 있으면 트랜잭션으로 처리함
			 */
			if(!emmaId.equals("")) {
				// A non-empty emmaId opens a manual transaction, so whatever the procedure does is
				// committed only after the rows are read. An empty id keeps the connection's
				// current mode. emmaId must not be null, because equals is called on it.
				conn.setAutoCommit(false);
			}

			String strQuery = new StringBuilder().append(" { call ")
					.append(cfDbSpPrefix).append(cfSpMmtTranSelect)
					.append("(?, ?, ?, ?) } ").toString();

			cstmt = conn.prepareCall(strQuery);
			// The arguments, in order, are the priority, the configured TTL, the EMMA ID and the
			// ban-check flag.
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

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			rset = cstmt.executeQuery();

			// Shutdown is checked before each row. A shutdown therefore yields a partial list, and
			// with an EMMA ID that list is still committed below.
			while (rset.next() && !EMMA.isShutdown) {
				String mtPr = rset.getString("mt_pr");
				String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
				String subject = rset.getString("subject");
				// getShort and getInt return 0 for SQL NULL, so a missing content_type,
				// recipient_net, msg_type, ttl or attach_file_group_key reads as 0.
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
				// The priority comes from the argument, not from the row, so every item carries
				// the requested priority.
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

			if(!emmaId.equals("")) {
				// Commits only in the transactional case; without an EMMA ID this method started
				// nothing to commit.
				conn.commit();
			}

		} catch (SQLException e) {
			// Rolls back only when a transaction was opened above, then maps the SQLException as
			// the other methods do.
			if(emmaId != null && !emmaId.equals("")){
				try {
					conn.rollback();
				} catch (Exception e1) {
				}
			}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			if(emmaId != null && !emmaId.equals("")){
				try {
					conn.rollback();
				} catch (Exception e1) {
				}
			}
			throw new IBException(e);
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

		return emSmtTranList;
	}

	/**
	 * BulkSend시 MMT_CLIENT(end-user)의 정보를 수집하는 statement.
	 * 
	 * Statement close는 호출한 쪽에서 처리.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtClientSelect() throws SQLException {
		
		// Prepares the client-select call with three placeholders but does not execute it.
		// selectMmtClient binds them, and the caller closes the statement.
		String sqlSelect = new StringBuilder().append(" { call ")
				.append(cfDbSpPrefix).append(cfSpMmtClientSelect)
				.append("(?, ?, ?) } ").toString();
		
		return this.conn.prepareCall(sqlSelect);
	}

	/**
	 * MMT_CLIENT(end-user) select
	 * 
	 * @param cstmtMmtClientSelect
	 * @param emMmtTran
	 * @return
	 * @throws SQLException
	 * @throws DBException
	 */
	@Override
	public List<EmMmtClient> selectMmtClient(CallableStatement cstmtMmtClientSelect, EmMmtTran emMmtTran) throws SQLException, DBException {

		// Reads the recipient rows of one message through a caller-owned statement. The statement
		// can serve message after message because its parameters are cleared first; only the
		// result set is closed here.
		ResultSet rsDetail = null;

		List<EmMmtClient> emMmtClientList = new ArrayList<EmMmtClient>();

		try {
			if (!isConnected()) {
				throw new DBException("DB connection is not available.");
			}
			
			// Auto-commit is switched off, but this method neither commits nor rolls back, so the
			// caller must end the transaction.
			this.conn.setAutoCommit(false);

			cstmtMmtClientSelect.clearParameters();

			// Binds mt_pr parsed as an int, the service type and the ban-check flag. A non-numeric
			// mt_pr throws NumberFormatException.
			cstmtMmtClientSelect.setInt(1, Integer.parseInt(emMmtTran.getMtPr()));
			cstmtMmtClientSelect.setString(2, StringUtil.nvl(emMmtTran.getServiceType()));
			cstmtMmtClientSelect.setString(3, cfDbBanCheck);

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmtMmtClientSelect.setQueryTimeout(cfDbQueryTimeout);

			rsDetail = cstmtMmtClientSelect.executeQuery();

			// As in selectMmtTran, a shutdown returns the rows read so far.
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
				// recipient_net is read as an int and narrowed to a short, so values outside
				// -32768..32767 wrap; for example, 32768 becomes -32768.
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
			} catch (Exception e) {
			}
		}
			
		return emMmtClientList;
	}

	/**
	 * JOKEUP Table Update statement(Update all messages)
	 * 
	 * Statement close는 호출한 쪽에서 처리.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtUpdate() throws SQLException {
		// Builds the same call string as updateMmt but prepares it once, so updateMmtBatch can
		// queue many rows on it. Nothing in this class executes the batch or closes the statement.
		String sqlUpdate = new StringBuilder().append(" { call ")
				.append(this.cfDbSpPrefix).append(this.cfSpMmtUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

		return this.conn.prepareCall(sqlUpdate);
	}

	/**
	 * JOKEUP Table Update(Update all messages)
	 * 
	 * @return
	 * @throws SQLException
	 */
	@Override
	public boolean updateMmtBatch(CallableStatement cstmt, String tableDivi,
			String mtPr, int mtSeq, String msgStatus, String reportCode,
			String msgKey) throws SQLException {
		/*
		 * ----------------------------------------------------------------- -----
		 * tableDivi - TRAN or RSLT
		 * MessageStatus - 'H','N'
		 * ----------------------------------------------------------------- -----
		 */

		cstmt.setString(1, tableDivi);
		// Same eight-slot layout as updateMmt, with "N" in slot 2 and an empty string in slot 7.
		cstmt.setString(2, "N");
		cstmt.setInt(3, Integer.parseInt(mtPr));
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.setString(8, msgKey);

		// The timeout is set again for each queued row and applies when the batch runs.
		if (this.cfDbQueryTimeoutCheck.equals("Y"))
			cstmt.setQueryTimeout(this.cfDbQueryTimeout);

		// addBatch stores the current bindings, and nothing reaches the database until the caller
		// runs executeBatch. The true result only means that the row was queued.
		cstmt.addBatch(); // 배치에 추가

		return true;
	}

	/**
	 * iembfcd_em_mmt_file에서 파일 리스트 조회
	 * 
	 * @param fileGroupKey
	 * @param bridgeKey
	 * @param clientCode
	 * @return
	 * @throws SQLException
	 * @throws IBException
	 */
	@Override
	public ArrayList<AttachFileKey> selectMmtFile(int fileGroupKey, String bridgeKey, String clientCode)
			throws SQLException, IBException {

		// Lists the attachment files of one file group and turns each row into an AttachFileKey
		// holding a carrier code and a key string.
		CallableStatement cstmt = null;
		ResultSet rset = null;

		ArrayList<AttachFileKey> attachFileKeyList = new ArrayList<AttachFileKey>();
		String subPath = null;
		String fileName = null;

 		String strQuery = new StringBuilder().append(" { call ")				
 				.append(cfDbSpPrefix).append(cfSpMmtFileSelect)				
 				.append("( ? ) } ").toString(); 			
		
		try {
			
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}

			cstmt = conn.prepareCall(strQuery);
			cstmt.setInt(1, fileGroupKey);
			rset = cstmt.executeQuery();

			while (rset.next()) {

				int iCarrier = rset.getInt("attach_file_carrier");
				// A carrier of 0, which is also what getInt returns for NULL, is stored as -1.
				if (iCarrier == 0) {
					iCarrier = -1;
				}

				subPath = StringUtil.nvl(rset.getString("attach_file_subpath"));				
				// Each "/" in the sub-path becomes "?" before it goes into the key; for example,
				// "a/b" becomes "a?b".
				subPath = StringUtil.replace(subPath, "/", "?");
					
				fileName = StringUtil.nvl(rset.getString("attach_file_name"));
				
				String strAttachFileKey;
				
				if(bridgeKey == null) {
					strAttachFileKey = rset.getString("attach_file_seq")+"_";
					strAttachFileKey = strAttachFileKey + subPath + "@";
					strAttachFileKey = strAttachFileKey + fileName;
				}
				else {
					BridgeFileKey brfk = new BridgeFileKey(fileName, clientCode);
					strAttachFileKey = brfk.getKey();
				}	
				
				attachFileKeyList.add(new AttachFileKey(iCarrier, StringUtil.addNull(strAttachFileKey)));
			}

			return attachFileKeyList;			

		} catch (SQLException e) {			
			try {
				// This rolls back whatever transaction the connection has open, which can include
				// work from earlier calls when auto-commit is off.
				conn.rollback();
			} catch (Exception e1) {
			}

			// Unlike the other methods, SQL errors that sqlStateCodeCheck does not match are
			// rethrown unchanged rather than wrapped in SysException.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw e;
		} catch (IBException e) {			
			// An IBException raised inside the block also rolls back and is rethrown unchanged.
			try {
				conn.rollback();
			} catch (Exception e1) {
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
	 * MMT_RSLT_TRAN(message) Update statement
	 * 
	 * JOKEUP_RSLT_TRAN(message) Update statement
	 * 
	 * Statement close는 호출한 쪽에서 처리.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtRsltUpdate() throws SQLException {
		// Prepares the call to the procedure named by cfSpMmtTranRsltUpdate with eight
		// placeholders; binding, execution and closing are left to the caller.
		String sqlUpdate = new StringBuilder()
				.append("{ call ")
				.append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

		return this.conn.prepareCall(sqlUpdate);
	}

	/**
	 * MMT_RSLT_CLIENT(end-user) Update statement
	 * 
	 * JOKEUP_RSLT_CLIENT(end-user) Update statement
	 * 
	 * Statement close는 호출한 쪽에서 처리.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementMmtClientRsltUpdate()
			throws SQLException {

		// Counterpart for per-recipient result rows, calling the procedure named by
		// cfSpMmtClientRsltUpdate with the same eight placeholders.
		String sqlUpdate = new StringBuilder()
				.append("{ call ")
				.append(this.cfDbSpPrefix)
				.append(this.cfSpMmtClientRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

		return this.conn.prepareCall(sqlUpdate);
	}
}
