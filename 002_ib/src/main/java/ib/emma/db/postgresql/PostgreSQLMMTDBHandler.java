/*
 * Runs the message-transfer database work against PostgreSQL, using the connection `conn` and the
 * `cf*` settings inherited from MMTDBHandler. Each operation builds a JDBC escape call from
 * `cfDbSpPrefix` plus a procedure name and runs it on that connection. SQLExceptions become
 * DBException when `sqlStateCodeCheck` accepts the SQL state, and SysException or the original
 * exception otherwise. Row-returning procedures register output 1 as Types.OTHER and cast
 * `getObject(1)` to a ResultSet, which is how the PostgreSQL driver hands back a refcursor. Reads
 * run in order: `selectMmtTran` fetches pending transactions, then `selectMmtClient` fetches their
 * recipients and `selectMmtFile` builds attachment keys. Writes go through `updateMmt`, or through
 * the prepared-statement factories with `updateMmtBatch`, which leave execution and commit to the
 * caller.
 */
package ib.emma.db.postgresql;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * PostgreSQL version of the handler; the methods share the single inherited connection, so their
 * autocommit changes carry over to later calls on it.
 */
public class PostgreSQLMMTDBHandler extends MMTDBHandler
{
	private String serviceType;

	public PostgreSQLMMTDBHandler()
	{
	}

	/**
	 * Passes the index to the base class, which picks the database configuration that the
	 * connection and `cf*` settings come from.
	 */
	public PostgreSQLMMTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	public void init() throws IBException
	{
		super.init();
	}

	public void init(SessionManager _sessManager) throws IBException
	{
		super.init(_sessManager);
	}

	/**
	 * Runs the privilege-check procedure in its own transaction. It returns true whenever the call
	 * succeeds and never returns false; a failure always arrives as an exception.
	 */
	public boolean testDBPrivileges() throws IBException
	{
		CallableStatement cstmt = null;
		// With prefix "p_" and name "chk", this builds " { call p_chk() } ".
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			// Autocommit is turned off so the commit or rollback below decides the outcome, and it
			// stays off on the connection afterwards.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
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

			// SQL states that `sqlStateCodeCheck` accepts become DBException; any other state is
			// wrapped as SysException.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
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
				// If `prepareCall` failed, `cstmt` is still null, and the resulting
				// NullPointerException is swallowed here.
				cstmt.close();
			}
			catch (Exception e)
			{
			}
		}

		return true;
	}

	/**
	 * Same transaction and error pattern as the privilege check, but it calls the common-table
	 * creation procedure; the result is true or an exception.
	 */
	public boolean createCommonTable() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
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

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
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
	 * Same pattern again for the MMT table creation procedure.
	 */
	public boolean createMmtTable() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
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

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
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
	 * Loads block rules by calling the ban-list procedure twice on one statement. The argument "2"
	 * feeds the Mmt block lists and "3" feeds the Lms lists. The returned count is the total
	 * number of rows from both calls, including rows that are not loaded.
	 */
	public int selectBanList() throws IBException
	{
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType = null;
		String content = null;
		String send_yn = null;

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		// Output 1 is the cursor result and parameter 2 is the list selector.
		String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ").toString();

		try
		{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, Types.OTHER);
			cstmt.setString(2, "2");
			cstmt.execute();
			rs = (ResultSet) cstmt.getObject(1);

			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null)
			{
				while (rs.next())
				{
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// Rows typed "R" are skipped; "C" rows go to the callback block list and "T"
					// rows to the message block list. Any other type is ignored but still counted.
					if (!banType.equals("R"))
					{
						if (banType.equals("C"))
							blockDB.addMmtCbBlock(content, send_yn);
						else if (banType.equals("T"))
							blockDB.addMmtMsgBlock(content, send_yn);
					}

					count++;
				}
				rs.close();
			}

			// Parameters are cleared and the output re-registered because the same statement is
			// executed a second time with a new selector.
			cstmt.clearParameters();
			cstmt.registerOutParameter(1, Types.OTHER);
			cstmt.setString(2, "3");
			cstmt.execute();
			rs = (ResultSet) cstmt.getObject(1);

			if (rs != null)
			{
				while (rs.next())
				{
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					if (!banType.equals("R"))
					{
						if (banType.equals("C"))
							blockDB.addLmsCbBlock(content, send_yn);
						else if (banType.equals("T"))
							blockDB.addLmsMsgBlock(content, send_yn);
					}

					count++;
				}
			}
		}
		catch (SQLException e)
		{
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		finally
		{
			// This closes the second result set; the first was already closed inside the loop.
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
	 * Queries the server version, storing the last row in `dbVersion` with "PostgreSQL " in front;
	 * a returned "X" becomes "PostgreSQL X". It does not touch autocommit and returns true unless
	 * it throws.
	 */
	public boolean selectDbInfo() throws IBException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " SELECT version() ";

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			while (rset.next())
			{
				dbVersion = new StringBuilder("PostgreSQL ").append(rset.getString(1)).toString();
			}
		}
		catch (SQLException e)
		{
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		finally
		{
			try
			{
				rset.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				pstmt.close();
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}

	/**
	 * Updates one message status with a freshly prepared statement. There is no connection check
	 * and no commit, so the caller owns the transaction and sees raw SQLExceptions.
	 */
	public boolean updateMmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException
	{
		CallableStatement cstmt = null;

		try
		{
			// Eight parameters in this order: table selector, fixed "N", mt_pr, sequence, status,
			// report code, empty string, message key. `updateMmtBatch` binds the same order.
			String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();

			cstmt = conn.prepareCall(sqlUpdate);
			cstmt.setString(1, tableDivi);
			cstmt.setString(2, "N");
			cstmt.setString(3, mtPr);
			cstmt.setInt(4, mtSeq);
			cstmt.setString(5, msgStatus);
			cstmt.setString(6, reportCode);
			cstmt.setString(7, "");
			cstmt.setString(8, msgKey);

			// The timeout applies only when the setting is exactly "Y", compared case-sensitively.
			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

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
	 * Fetches pending transactions of one priority into EmMmtTran objects. Their priority is
	 * copied from the argument, not read from the row.
	 */
	public List<EmMmtTran> selectMmtTran(boolean useMmsMt, String priority, String emmaId) throws IBException
	{
		CallableStatement cstmt = null;
		ResultSet rset = null;
		String strQuery = null;

		if (!isConnected())
			throw new DBException("DB connection is not available.");

		List<EmMmtTran> emSmtTranList = new ArrayList<EmMmtTran>();

		try
		{
			// With an empty `emmaId`, the connection's current autocommit mode is left as is and
			// no commit or rollback is issued. A non-empty id wraps the fetch in its own
			// transaction.
			if (!(emmaId.equals("")))
				conn.setAutoCommit(false);

			strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpMmtTranSelect).append("(?, ?, ?, ?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, Types.OTHER);
			cstmt.setString(2, priority);
			// The TTL setting and the ban-check flag are passed so the procedure can filter or
			// mark rows; `ban_type` and `send_yn` come back per row.
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, emmaId);
			cstmt.setString(5, cfDbBanCheck);

			if (logger.isDebugEnabled())
			{
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			while (rset.next())
			{
				// A shutdown stops reading early. The partial list is still returned, and still
				// committed when `emmaId` is non-empty.
				if (EMMA.isShutdown)
					break;

				String mtPr = rset.getString("mt_pr");
				String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
				String strMsgSubType = rset.getString("subject");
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
				emMmtTran.setMsgType(msgType);
				emMmtTran.setCryptoYn(cryptoYn);
				emMmtTran.setServiceType(serviceType);
				emMmtTran.setTtl(ttl);
				emMmtTran.setClientSubId(clientSubId);
				emMmtTran.setBanType(banType);
				emMmtTran.setSendYn(sendYn);
				emMmtTran.setSubject(strMsgSubType);
				emMmtTran.setContentType(contentType);
				emMmtTran.setMsgClass(msgClass);
				emMmtTran.setAttachFileGroupKey(attachFileGroupKey);
				emMmtTran.setOriginCid(originCid);

				emSmtTranList.add(emMmtTran);
			}

			if (!(emmaId.equals("")))
				conn.commit();
		}
		catch (SQLException e)
		{
			// The rollback repeats the null and empty checks on `emmaId` so it mirrors the
			// condition under which autocommit was turned off.
			if ((emmaId != null) && !(emmaId.equals("")))
				try
				{
					conn.rollback();
				}
				catch (Exception e1)
				{
				}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}
		catch (Exception e)
		{
			if ((emmaId != null) && !(emmaId.equals("")))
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
				rset.close();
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

		return emSmtTranList;
	}

	/**
	 * Prepares the client-select call once so `selectMmtClient` can reuse it for many
	 * transactions; the caller must close it.
	 */
	public CallableStatement getStatementMmtClientSelect() throws SQLException
	{
		String sqlSelect = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpMmtClientSelect).append("(?, ?, ?) } ").toString();
		return conn.prepareCall(sqlSelect);
	}

	/**
	 * Fetches the recipient rows of one transaction through the reusable statement. Only the
	 * result set is closed here. Autocommit is switched off but nothing is committed, so ending
	 * the transaction falls to the caller.
	 */
	public List<EmMmtClient> selectMmtClient(CallableStatement cstmtMmtClientSelect, EmMmtTran emMmtTran) throws SQLException, DBException
	{
		ResultSet rsDetail = null;
		List<EmMmtClient> emMmtClientList = new ArrayList<EmMmtClient>();

		try
		{
			if (!isConnected())
				throw new DBException("DB connection is not available.");

			conn.setAutoCommit(false);
			// Clearing first keeps bindings from a previous transaction from leaking into this
			// call.
			cstmtMmtClientSelect.clearParameters();
			cstmtMmtClientSelect.registerOutParameter(1, Types.OTHER);
			// Null `mt_pr` and service type go through `StringUtil.nvl` before binding, the same
			// helper used on row fields.
			cstmtMmtClientSelect.setString(2, StringUtil.nvl(emMmtTran.getMtPr()));
			cstmtMmtClientSelect.setString(3, StringUtil.nvl(emMmtTran.getServiceType()));
			cstmtMmtClientSelect.setString(4, cfDbBanCheck);

			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmtMmtClientSelect.setQueryTimeout(cfDbQueryTimeout);

			cstmtMmtClientSelect.execute();
			rsDetail = (ResultSet) cstmtMmtClientSelect.getObject(1);

			while (rsDetail.next())
			{
				if (EMMA.isShutdown)
					break;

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
				// `recipient_net` is read as an int and narrowed to short, so values outside
				// -32768..32767 wrap.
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
		finally
		{
			try
			{
				rsDetail.close();
			}
			catch (Exception e)
			{
			}
		}
		return emMmtClientList;
	}

	/**
	 * Prepares the same eight-parameter update used by `updateMmt`, for reuse with
	 * `updateMmtBatch`.
	 */
	public CallableStatement getStatementMmtUpdate() throws SQLException
	{
		String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * Binds one update and queues it with `addBatch`. Executing the batch, committing and closing
	 * the statement are left to the caller, and it always returns true.
	 */
	public boolean updateMmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException
	{
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.setString(8, msgKey);

		if (cfDbQueryTimeoutCheck.equals("Y"))
			cstmt.setQueryTimeout(cfDbQueryTimeout);

		cstmt.addBatch();

		return true;
	}

	/**
	 * Builds one AttachFileKey per attachment row in a file group. It does no commit and no
	 * autocommit change, but it rolls back on failure.
	 */
	public ArrayList<AttachFileKey> selectMmtFile(int fileGroupKey, String bridgeKey, String clientCode) throws SQLException, IBException
	{
		CallableStatement cstmt = null;
		ResultSet rset = null;
		String strQuery = null;
		ArrayList<AttachFileKey> attachFileKeyList = new ArrayList<AttachFileKey>();
		String subPath = null;
		String fileName = null;
		strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpMmtFileSelect).append("(?) } ").toString();

		try
		{
			if (!isConnected())
				throw new DBException("DB Connection is not available.");

			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, Types.OTHER);
			cstmt.setInt(2, fileGroupKey);

			if (cfDbQueryTimeoutCheck.equals("Y"))
			{
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			while (rset.next())
			{
				int iCarrier = rset.getInt("attach_file_carrier");

				// A carrier value of 0 is stored as -1.
				if (iCarrier == 0)
					iCarrier = -1;

				subPath = StringUtil.nvl(rset.getString("attach_file_subpath"));
				// Slashes in the subpath become "?", so "a/b" turns into "a?b".
				subPath = StringUtil.replace(subPath, "/", "?");
				fileName = StringUtil.nvl(rset.getString("attach_file_name"));

				String strAttachFileKey;

				if (bridgeKey == null)
				{
					strAttachFileKey = new StringBuilder(String.valueOf(rset.getString("attach_file_seq"))).append("_").toString();
					strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(subPath).append("@").toString();
					strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(fileName).toString();
				}
				else
				{
					// In the bridge case, the key is derived only from the file name and client
					// code.
					BridgeFileKey brfk = new BridgeFileKey(fileName, clientCode);
					strAttachFileKey = brfk.getKey();
				}

				attachFileKeyList.add(new AttachFileKey(iCarrier, StringUtil.addNull(strAttachFileKey)));
			}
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

			// Unaccepted SQL states rethrow the original SQLException instead of wrapping it,
			// which is why the method declares SQLException.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw e;
		}
		catch (IBException e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{
			}

			throw e;
		}
		finally
		{
			try
			{
				rset.close();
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

		return attachFileKeyList;
	}

	/**
	 * Prepares the transaction-result update call with eight placeholders; the caller binds,
	 * executes and closes it.
	 */
	public CallableStatement getStatementMmtRsltUpdate() throws SQLException
	{
		String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * The client-level counterpart of the result-update factory above, also with eight
	 * placeholders left for the caller.
	 */
	public CallableStatement getStatementMmtClientRsltUpdate() throws SQLException
	{
		String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}
}
