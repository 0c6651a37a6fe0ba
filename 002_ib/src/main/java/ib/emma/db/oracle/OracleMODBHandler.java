/*
 * Stores incoming SMS and MMS MO messages in Oracle and prepares the schema they need, all through
 * PL/SQL anonymous blocks that call stored procedures whose names come from configured prefix,
 * package and procedure fields. The setup calls (privilege check, table and monthly log table
 * creation, version lookup) each run one block in their own transaction. createCallableStatement
 * must run before insertSmsMo or insertMmsMo, because those reuse the cstmtSMO and cstmtMMO
 * statements it prepares. Each insert decodes a raw packet, may rewrite fields through the MOT
 * transform callback, binds twelve parameters, commits, and then fires the after-deque callback
 * outside the transaction. For MMS, attachment files are saved and their rows are written through
 * insertMmsMoFile on the same connection before the single commit.
 */
package ib.emma.db.oracle;

import ib.emma.db.MODBHandler;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.CodeUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.MMSContentParser;
import ib.frame.util.StringUtil;
import ib.frame.util.ValidationUtil;
import ib.frame.vo.ValueObject;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduMoMmsReq;
import ib.pdu.emma.IBPduMoSmsReq;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

/**
 * MO handler for Oracle DB: stores SMS/MMS MO messages through stored procedures.
 */
public class OracleMODBHandler extends MODBHandler {

	public OracleMODBHandler() {
		
	}

	/**
	 * dbIndex goes to the superclass and is later handed to the SMO and MMO after-deque callbacks
	 * as this.dbIndex.
	 */
	public OracleMODBHandler(int dbIndex) {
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
	 * Any failure surfaces as an exception, so the method returns true whenever it returns at all.
	 * sqlStateCodeCheck decides the wrapper: codes it accepts become DBException and all other
	 * codes become SysException.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException
	{
		CallableStatement cstmt = null;
		// The prefix is appended straight onto the package name. With prefix "P_", package "PKG"
		// and procedure "CHK", the block reads " begin P_PKG.CHK; \n  end; \n ", so any separator
		// must already be part of cfDbSpPrefix.
		String strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv).append("; \n ").append(" end; \n ").toString();

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// Autocommit is switched off so the following commit or rollback bounds exactly this
			// procedure call.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// The timeout is applied only when the flag is exactly "Y", and the match is
			// case-sensitive; JDBC reads the value in seconds.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			// A failed rollback is swallowed so that the original SQLException is the one that
			// propagates.
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			// cstmt is still null if prepareCall threw; the empty catch absorbs the resulting
			// NullPointerException.
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Follows the same single-call transaction pattern as testDBPrivileges, with the SMO package
	 * and its create procedure.
	 */
	@Override
	public boolean createSmoTable() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmo).append(".").append(cfSpSmoCreate).append("; \n ").append(" end; \n ").toString();

		if (isConnected() == false) {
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
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * yearMonth is passed unchanged as the procedure's only bind parameter.
	 */
	@Override
	public boolean createSmoLogTable(String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmo).append(".").append(cfSpSmoLogCreate).append("( ? ); \n ").append(" end; \n ").toString();

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Same pattern as createSmoTable, using the MMO package and procedure names.
	 */
	@Override
	public boolean createMmoTable() throws IBException
	{
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmo).append(".").append(cfSpMmoCreate).append("; \n ").append(" end; \n ").toString();

		if (isConnected() == false) {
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
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Same as createSmoLogTable, but runs the MMO log-create procedure.
	 */
	@Override
	public boolean createMmoLogTable(String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmo).append(".").append(cfSpMmoLogCreate).append("( ? ); \n ").append(" end; \n ").toString();

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	@Override
	public boolean selectDbInfo() throws IBException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// rownum = 1 limits the query to the first row of v$version, and only its first column is
		// kept in dbVersion. If no row comes back, dbVersion keeps its previous value.
		String sql = " select * from v$version where rownum = 1 ";

		if (isConnected() == false) {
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
			// The query is read-only, so there is no rollback and no commit, and every
			// SQLException is wrapped as SysException regardless of its SQL state.
			throw new SysException(e);
		} finally {
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The two statements stay open across calls and are reused by the insert methods, so this must
	 * be called again whenever conn is replaced. It returns false only if prepareCall gave back
	 * null.
	 */
	@Override
	public boolean createCallableStatement(boolean useSmo, boolean useMmo) throws IBException
	{
		String strQuery = null;
		boolean ret = true;

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// smo
			if (useSmo) {
				// Closes the old statement before replacing it. On the first call the field is
				// null, and the absorbed NullPointerException skips the null assignment, which is
				// harmless because the field is already null.
				try { cstmtSMO.close(); cstmtSMO = null; } catch (Exception e) {}
				// The twelve placeholders must match, in order, the setString, setInt and
				// setTimestamp calls in insertSmsMo.
				strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmo).append(".").append(cfSpSmoTranInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); \n ").append(" end; \n ").toString();
				cstmtSMO = conn.prepareCall(strQuery);
				if (cstmtSMO == null) {
					ret = false;
				}
			}

			// mmo
			if (useMmo) {
				try { cstmtMMO.close(); cstmtMMO = null; } catch (Exception e) {}
				// These twelve placeholders line up with the binds in insertMmsMo, where position
				// 8 is the subject rather than the SMS EMS value.
				strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmo).append(".").append(cfSpMmoTranInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); \n ").append(" end; \n ").toString();
				cstmtMMO = conn.prepareCall(strQuery);
				if (cstmtMMO == null) {
					ret = false;
				}
			}
		} catch (SQLException e) {
			try { cstmtSMO.close(); } catch (Exception e1) {}
			try { cstmtMMO.close(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		}

		return ret;
	}
	
	
	@Override
	public int insertSmsMo(byte buf[]) throws SysException
	{
		int updatedCount = 0;
		// The status is "3" by default and becomes "E" when the packet's RMDF flag is 'Y'.
		String msgStatus = "3";
		String moNum = "";
		String emoNum = "";
		int extraValue = 0;
		String extraStr = null;
		boolean isEms = false;
		int emsValue = 0;
		String strContent = null;
		byte bufContent[] = null;
		String moCallback = null;
		String moOriginator = null;

		try {
			pMoSmsReq = new IBPduMoSmsReq();
			// The first two 4-byte ints of buf form the header, and the body is handed over from
			// offset 8, so buf.length - 8 is the body length.
			pMoSmsReq.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
			pMoSmsReq.setBodyBuf(buf, 8, buf.length - 8);	// strip header
			pMoSmsReq.decodePacket();

			// refine rmdf
			if (pMoSmsReq.getRMDF() == 'Y') {
				msgStatus = "E";
			}

			// 기존 계약과 과금방식이 틀린 사업자에 대하여 emma에서 mono와, emono를 판단.
			moNum = StringUtil.getMoNum(pMoSmsReq.getMoRecipient().getString(true), pMoSmsReq.getCarrier());
			emoNum = StringUtil.getEmoNum(pMoSmsReq.getMoRecipient().getString(true), pMoSmsReq.getCarrier());

			// key
			String clientMsgKey = new StringBuilder(String.valueOf(pMoSmsReq.getRsId())).append("_").append(pMoSmsReq.getClientMsgKey().getString(true)).toString();

			// emono 80byte 초과시 쇼트커트 및 로깅
			if (emoNum.length() > 80) {
				logger.info(new StringBuilder("Data too long for column emoNum ").append(clientMsgKey).append("/").append(emoNum).toString());
				emoNum = StringUtil.shortCutString(emoNum, 80);
			}

			// ems checking
			strContent = pMoSmsReq.getContent().getString(false);
			bufContent = pMoSmsReq.getContent().getValue();
			extraValue = pMoSmsReq.getExtraValue();
			if (extraValue != 0) {
				extraStr = ByteUtil.intToHex(extraValue);
				// The tenth character of the hex text from ByteUtil.intToHex marks the message as
				// EMS when it is "1".
				isEms = extraStr.substring(9, 10).equals("1");
				if (isEms && bufContent.length > 2) {
					// & binds tighter than |, so this is a big-endian 16-bit value: leading bytes
					// 0x01 and 0x05 give 261. The length > 2 guard leaves at least one content
					// byte after the two header bytes are removed.
					emsValue = (bufContent[0] & 0xff) << 8 | bufContent[1] & 0xff;	// ems sms concat, ems udhi len
					// The remaining bytes are decoded with the platform default charset, not the
					// charset getString uses.
					strContent = new String(StringUtil.subbytes(bufContent, 2, bufContent.length));	// strip udh					
					logger.info("EMS INFO: {}/{}/{}/{}", extraValue, extraStr, emsValue, ByteUtil.byteToHexNoCRSP(bufContent, 0, 2));
				}
			}
			strContent = StringUtil.nvl(strContent);

			// The connection check comes after decoding, so a dead connection still reaches the
			// DBException catch, which attempts a rollback and rethrows.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}


			// callback and originator from the request
			moCallback = pMoSmsReq.getMoCallback().getString(true);
			moOriginator = pMoSmsReq.getMoOriginator().getString(true);

			// The MOT transform reads refObjMO and writes its results back into it. Only the
			// recipient number, callback, content and originator are replaced afterwards; emoNum,
			// msgStatus and emsValue keep their values from before the transform.
			refObjMO.setData(moNum, pMoSmsReq.getMoCallback().getString(true), strContent, pMoSmsReq.getMoOriginator().getString(true));

			// mot callback processing
			if (callbackManager.getUseMotCallback()) {

				refObjMO.setData(moNum, pMoSmsReq.getMoCallback().getString(true), strContent, pMoSmsReq.getMoOriginator().getString(true));

				boolean callRet = motCallback.doSmoTransform(refObjMO);

				if (!callRet)
					throw new SysException(new StringBuilder("sms mo data transform fail: ").append(clientMsgKey).toString());

				moNum = refObjMO.getRecipientNum();
				moCallback = refObjMO.getCallback();
				strContent = refObjMO.getContent();
				moOriginator = refObjMO.getOriginator();
			}


			// auto commit disable
			conn.setAutoCommit(false);
			// The statement is reused across messages, so the previous message's parameters are
			// cleared before rebinding.
			cstmtSMO.clearParameters();
			cstmtSMO.setString(1, pMoSmsReq.getRsId());// rs_id
			cstmtSMO.setString(2, clientMsgKey);	// client_msg_key
			cstmtSMO.setString(3, moNum);			// mo_num
			cstmtSMO.setString(4, emoNum);			// emo_num
			cstmtSMO.setString(5, moOriginator);	// originator
			cstmtSMO.setString(6, moCallback);		// callback
			cstmtSMO.setString(7, msgStatus);		// message_status
			cstmtSMO.setString(8, strContent);		// content
			// getDateMo is passed to Timestamp(long), so it is an epoch time in milliseconds.
			cstmtSMO.setTimestamp(9, new Timestamp(pMoSmsReq.getDateMo())); // date_mo
			cstmtSMO.setInt(10, pMoSmsReq.getCarrier());						// carrier
			cstmtSMO.setInt(11, emsValue);
			cstmtSMO.setString(12, cfEmmaId);

			try {
				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmtSMO.setQueryTimeout(cfDbQueryTimeout);
				}
				updatedCount = cstmtSMO.executeUpdate();
				logger.info("SMSMO insert ok... : {}", clientMsgKey);
				
			} catch (Exception e) {
				// Originator and callback are masked before logging, and the exception is rethrown
				// so the outer handler rolls the transaction back.
				logger.error("SMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}",
									pMoSmsReq.getRsId(), clientMsgKey, moNum, emoNum, hidePersonalInfo_r(moOriginator),
									hidePersonalInfo_c(moCallback), msgStatus, strContent, pMoSmsReq.getDateMo(), pMoSmsReq.getCarrier(), cfEmmaId);
				logger.error(e.getMessage());
				throw e;
			}


			// The commit comes before the SMO callback, so a callback failure cannot undo the
			// stored row; such failures are only logged.
			conn.commit();

			// smo callback processing
			try {
				if (callbackManager.getUseSmoCallback()) {
					// The callback receives the values as decoded from the packet: the raw
					// recipient, untransformed originator, callback and content, and the original
					// extra value, not the processed ones that were stored.
					smoCallback.doAfterDeque(this.dbIndex, new StringBuilder(String.valueOf(pMoSmsReq.getRsId())).append("_").append(pMoSmsReq.getClientMsgKey().getString(true)).toString(),
												pMoSmsReq.getMoRecipient().getString(true),
												pMoSmsReq.getMoOriginator().getString(true),
												pMoSmsReq.getMoCallback().getString(true), 
												pMoSmsReq.getContent().getString(false), 
												pMoSmsReq.getCarrier(),
												pMoSmsReq.getDateMo(),
												pMoSmsReq.getExtraValue());
				}
			} catch (Exception e) {
				logger.error("Exception occurred when processing SMSMO callback doAfterDeque()", e);
			}
		} catch (SQLException e) {
			// The catch order matters: SQL failures are classified by state, DBException is
			// rethrown as it is, and everything else is rolled back and logged.
			try { conn.rollback(); } catch (Exception e1) {}
			errorLogWhenInsertSmsMo();
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			errorLogWhenInsertSmsMo();
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			errorLogWhenInsertSmsMo();
		}

		return updatedCount;
	}

	@Override
	public int insertMmsMo(byte buf[]) throws SysException, IOException
	{

		int updatedCount = 0;
		String msgStatus =  "3";
		ValueObject vo = new ValueObject();
		String fullPath = null;
		String subPath = null;
		String uniqueFileName = null;
		String moNum = "";
		String emoNum = "";
		String subject = null;
		String content = null;
		ArrayList<String> attachFileList = new ArrayList<String>();
		String moCallback = null;
		String moOriginator = null;

		try {
			// The connection is checked before decoding here; the else branch's DBException is
			// caught by the DBException handler below.
			if (conn != null && !conn.isClosed()) {
				pMoMmsReq = new IBPduMoMmsReq();
				pMoMmsReq.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
				pMoMmsReq.setBodyBuf(buf, 8, buf.length - 8);	// strip header
				pMoMmsReq.decodePacket();

				// refine rmdf
				if (pMoMmsReq.getRMDF() == 'Y') {
					msgStatus = "E";
				}

				// 기존 계약과 과금방식이 틀린 사업자에 대하여 과금에 필요한 emma에서 mono 또는 emono를 판단
				moNum = StringUtil.getMoNum(pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getCarrier());
				Timestamp dateMo = new Timestamp(pMoMmsReq.getDateMo());
				String clientMsgKey = new StringBuilder(String.valueOf(pMoMmsReq.getRsId())).append("_").append(pMoMmsReq.getClientMsgKey().getString(true)).toString();
				emoNum = StringUtil.getEmoNum(pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getCarrier());

			    // Unlike the SMS path, emoNum is checked by byte length, and then trimmed to 80
			    // with the same shortCutString call.
			    if (ValidationUtil.isExceedByte(80, emoNum)) {
					logger.info(new StringBuilder("Data too long for column emoNum ").append(clientMsgKey).append("/").append(emoNum).toString());
					emoNum = StringUtil.shortCutString(emoNum, 80);
				}


				try {
					// With tag stripping on, the content is converted to text by MMSContentParser
					// according to carrier. A null result or any parser exception falls back to
					// the raw content.
					if (cfTagStrip) {
						content = MMSContentParser.mms2string(pMoMmsReq.getContent().getString(true), pMoMmsReq.getCarrier());
						if (content == null)
							content = pMoMmsReq.getContent().getString(true);
					} else {
						content = pMoMmsReq.getContent().getString(true);
					}
				} catch (Exception e) {
					logger.error("Exception occurred when removing xml tag of MMSMO, {}", e.getMessage());
					content = pMoMmsReq.getContent().getString(true);
				}

				moCallback = pMoMmsReq.getMoCallback().getString(true);
				moOriginator = pMoMmsReq.getMoOriginator().getString(true);
				subject = pMoMmsReq.getSubject().getString(true);

				
				// The subject gets the same 80-byte limit as emoNum.
				if (ValidationUtil.isExceedByte(80, subject)) {
					logger.info(new StringBuilder("Data too long for column subject ").append(clientMsgKey).append("/").append(subject).toString());
					subject = StringUtil.shortCutString(subject, 80);
				}

				// mot callback
				refObjMO.setData(moNum, pMoMmsReq.getMoCallback().getString(true), content, pMoMmsReq.getMoOriginator().getString(true), subject);

				// mot callback processing
				if (callbackManager.getUseMotCallback()) {
					// msgState, extraValue 필요 없음.
					refObjMO.setData(moNum, pMoMmsReq.getMoCallback().getString(true), content, pMoMmsReq.getMoOriginator().getString(true), subject);

					boolean callRet = motCallback.doMmoTransform(refObjMO);

					if (!callRet)
						throw new SysException(new StringBuilder("mms mo data transform fail: ").append(clientMsgKey).toString());

					// TODO check msgState, extraValue
					moNum = refObjMO.getRecipientNum();
					moCallback = refObjMO.getCallback();
					content = refObjMO.getContent();
					moOriginator = refObjMO.getOriginator();
					subject = refObjMO.getSubject();
				}

				// auto commit disable
				conn.setAutoCommit(false);
				// Uses the statement prepared by createCallableStatement; its parameters are
				// cleared because it is reused for every message.
				cstmtMMO.clearParameters();
				cstmtMMO.setString(1, pMoMmsReq.getRsId());// rs_id

				cstmtMMO.setString(2, clientMsgKey);	// client_msg_key
				cstmtMMO.setString(3, moNum);			// mo_num
				cstmtMMO.setString(4, emoNum);			// emo_num
				cstmtMMO.setString(5, moOriginator);	// originator
				cstmtMMO.setString(6, moCallback);		// callback
				cstmtMMO.setString(7, msgStatus);		// message_status
				cstmtMMO.setString(8, subject);			// subject
				cstmtMMO.setString(9, content);			// content
				cstmtMMO.setTimestamp(10, dateMo);		// date_mo
				cstmtMMO.setInt(11, pMoMmsReq.getCarrier());						// carrier
				cstmtMMO.setString(12, cfEmmaId);

				try {
					if (cfDbQueryTimeoutCheck.equals("Y")) {
						cstmtMMO.setQueryTimeout(cfDbQueryTimeout);
					}
					updatedCount = cstmtMMO.executeUpdate();
					logger.info("MMSMO insert ok... : {}", clientMsgKey);
					
				} catch (Exception e) {
					logger.error("MMS MO insert error : {}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}",
														pMoMmsReq.getRsId(), clientMsgKey, moNum, emoNum, hidePersonalInfo_r(moOriginator), 
														hidePersonalInfo_c(moCallback), msgStatus, subject, content, dateMo, pMoMmsReq.getCarrier(), cfEmmaId);
					logger.error(e.getMessage());
					throw e;
				}

				// The message row, every attachment row and the file saves all happen before the
				// single commit, so a failing file row also rolls back the message row.
				Vector<IBPduAttachFileInfo> fileInfoList = pMoMmsReq.getAttachFileInfoList();
				int size = fileInfoList.size();

				for (int i = 0; i < size; i++) {
					IBPduAttachFileInfo fileInfo = null;
					fileInfo = fileInfoList.elementAt(i);
					// Files are grouped in a per-day sub-directory named in yyyyMMdd form,
					// followed by a slash, taken from the MO date.
					subPath = new StringBuilder(String.valueOf(DateUtil.convertToString(dateMo, "yyyyMMdd"))).append("/").toString();
					StringBuilder builder = new StringBuilder();
					// The name joins carrier code, optional EMMA id, MO time in milliseconds,
					// 1-based index and original name with "_". For example, "X", "E1", 1000,
					// first file and "a.jpg" give "X_E1_1000_1_a.jpg"; the index keeps names
					// distinct within one message.
					builder.append(CodeUtil.ptdCarrier(pMoMmsReq.getCarrier()));
					if (cfEmmaId.trim().length() > 0)
						builder.append(new StringBuilder("_").append(cfEmmaId).toString());
				    builder.append(new StringBuilder("_").append(dateMo.getTime()).toString());
					builder.append(new StringBuilder("_").append(i + 1).toString());
					builder.append(new StringBuilder("_").append(fileInfo.getAttachFileName().getString(true)).toString());
					uniqueFileName = StringUtil.getFileNameStrip(builder.toString());
					// The length is measured in default-charset bytes and the name is cut to 255
					// when it is longer.
					if (uniqueFileName.getBytes().length > 255) {
						uniqueFileName = StringUtil.shortCutString(uniqueFileName, 255);
					}

					fullPath = saveMmsMOAttachFileAndGetFilePath(subPath, uniqueFileName, fileInfo);
					// The returned path is joined directly with the name, so each list entry is
					// the full stored file location handed to the MMO callback.
					attachFileList.add(new StringBuilder(String.valueOf(fullPath)).append(uniqueFileName).toString());
					
					// Formatting to seconds drops the milliseconds, so attachment rows carry a
					// coarser DATE_MO than the message row.
					String dateMoTimeStampFormatStr = DateUtil.convertToString(dateMo, "yyyyMMddHHmmss");

					int moSeq = i+1;
					String attachFileKey = fileInfo.getAttachFileKey().getString(true);
					int attachFileSize = fileInfo.getAttachFileSize();
					String attachFileType = FileUtil.getExtName(fileInfo.getAttachFileName().getString(true));
					
					// A single vo is reused for every attachment; each key is overwritten on each
					// pass, so nothing carries over from the previous file.
					vo.setString("DATE_MO", dateMoTimeStampFormatStr);
					vo.setString("CLIENT_MSG_KEY", clientMsgKey);
					vo.setInt("MO_SEQ", moSeq);
					vo.setString("ATTACH_FILE_KEY", attachFileKey);
					vo.setString("ATTACH_FILE_SUBPATH", subPath);
					vo.setString("ATTACH_FILE_NAME", uniqueFileName);
					vo.setInt("ATTACH_FILE_SIZE", attachFileSize);
					vo.setString("ATTACH_FILE_TYPE", attachFileType);

					try {
						// This runs on the same connection with autocommit already off, so the
						// file rows join the open transaction.
						insertMmsMoFile(vo, fileInfo);
						logger.info("MMSMO File insert ok... : {}/{}/{}", clientMsgKey, moSeq, attachFileKey);
						
					} catch (Exception e) {
						logger.error("MMS MO File insert error : {}/{}/{}/{}/{}/{}/{}/{}", dateMoTimeStampFormatStr, clientMsgKey, moSeq, attachFileKey, 
																							subPath, uniqueFileName, attachFileSize, attachFileType);
						logger.error(e.getMessage());
						throw e;
					}
				}

				conn.commit();

				// mmo callback processing
				try {
					if (callbackManager.getUseMmoCallback()) {
						// The callback receives the packet's original subject, before truncation
						// or transform, but the processed content and the collected file paths.
						this.mmoCallback.doAfterDeque(this.dbIndex, new StringBuilder(String.valueOf(pMoMmsReq.getRsId())).append("_").append(pMoMmsReq.getClientMsgKey().getString(true))
														.toString(), pMoMmsReq.getMoRecipient().getString(true), pMoMmsReq.getMoOriginator().getString(true), pMoMmsReq
														.getMoCallback().getString(true), pMoMmsReq.getSubject().getString(true), content, pMoMmsReq.getCarrier(), pMoMmsReq.getDateMo(),
														attachFileList);
					}
				} catch (Exception e) {
					logger.error("Exception occurred when processing MMSMO callback doAfterDeque()", e);
				}
			} else {
				throw new DBException("DB Connection is not available.");
			}
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}

			errorLogWhenInsertMmsMo();
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (DBException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}

			errorLogWhenInsertMmsMo();
			throw e;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}

			errorLogWhenInsertMmsMo();
			// Any other failure, including IOException, is rolled back and rethrown wrapped in
			// SysException, unlike the SMS path.
			throw new SysException(e);
		}

		return updatedCount;
	}


	/**
	 * Prepares and closes its own statement on each call and never commits or changes autocommit,
	 * so the caller owns the transaction. SQLException is rethrown unwrapped so the caller's
	 * SQL-state handling still applies.
	 */
	@Override
	public int insertMmsMoFile(ValueObject vo, IBPduAttachFileInfo fileInfo) throws SQLException, IBException
	{
		CallableStatement cstmt = null;
		int updatedCount = 0;
		// The eight placeholders take, in order, the vo values DATE_MO, CLIENT_MSG_KEY, MO_SEQ,
		// ATTACH_FILE_KEY, ATTACH_FILE_SUBPATH, ATTACH_FILE_NAME, ATTACH_FILE_SIZE and
		// ATTACH_FILE_TYPE.
		String strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmo).append(".").append(cfSpMmoFileInsert).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ").append(
				" end; \n ").toString();

		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			cstmt = conn.prepareCall(strQuery);
			// DATE_MO arrives as yyyyMMddHHmmss text and is turned back into a Timestamp here.
			cstmt.setTimestamp(1, DateUtil.convertToTimestamp(vo.getString("DATE_MO")));
			cstmt.setString(2, vo.getString("CLIENT_MSG_KEY"));
			cstmt.setInt(3, vo.getInt("MO_SEQ"));
			cstmt.setString(4, vo.getString("ATTACH_FILE_KEY"));
			cstmt.setString(5, vo.getString("ATTACH_FILE_SUBPATH"));
			cstmt.setString(6, vo.getString("ATTACH_FILE_NAME"));
			cstmt.setInt(7, vo.getInt("ATTACH_FILE_SIZE"));
			cstmt.setString(8, vo.getString("ATTACH_FILE_TYPE"));
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			updatedCount = cstmt.executeUpdate();
		} catch (SQLException e) {
			if (fileInfo != null) fileInfo.printError();
			throw e;
		} catch (DBException e) {
			throw e;
		} catch (Exception e) {
			if (fileInfo != null) fileInfo.printError();
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}

		/**
		 * Acts as a liveness probe: the result set is never read, and 0 is returned whenever the
		 * query succeeds.
		 */
		@Override
		public int validationQuery() throws DBException, SysException
		{
			PreparedStatement pstmt = null;
			String validation = "select 1 from dual";
			try {
				pstmt = conn.prepareStatement(validation);
				pstmt.executeQuery();
				logger.debug("SELECT query is completed..");
			} catch (SQLException e) {
				logger.info(e.getMessage());
				if (sqlStateCodeCheck(e.getSQLState())) {
					throw new DBException(e.getMessage(), e);
				} 

				throw new SysException(e);
			} finally {
				// Closing the statement also closes the unread result set it produced, as JDBC
				// requires.
				try { pstmt.close(); } catch (Exception e) {}
			}

			return 0;
		}
}
