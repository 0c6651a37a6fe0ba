/*
 * Oracle-backed handler that stores SMS, URL and MMS send requests received over a socket by
 * calling stored procedures. It turns each request into an internal request packet and puts that
 * packet on a queue. It also reads delivery results back out and turns them into report packets.
 * The insert methods bind the request to callable statements prepared in createCallableStatement,
 * run them with auto-commit off, take the message key from the procedure's result, encode the
 * packet, queue it and then commit. The result-select methods open a cursor and pass each row to
 * selectSockRslt, which enqueues a report on the client's queue from EmmaSockServerQueFactory and
 * marks the row through an update procedure. Call an init overload and createCallableStatement
 * before the insert methods, because those methods use PreFixList, cstmtSmt and cstmtMmt.
 */
package ib.emma.db.oracle;

import ib.emma.controller.EmmaController;
import ib.emma.db.SSDBHandler;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaSockServerQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;
import ib.pdu.emma.IBPduSocketAttachContentInfo;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;
import ib.pdu.emma.IBPduSocketRecipientInfo;
import ib.pdu.emma.PduConst;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class OracleSSDBHandler extends SSDBHandler {
	/**
	 * Three-character recipient prefixes. When cfUseOldGateway is set, execSockSmtInsert and
	 * execSockUrlInsert send a recipient whose first three characters match an entry to the main
	 * queue and any other recipient to the old queue. Each init overload fills the list and close
	 * empties it.
	 */
	private Vector<String> PreFixList;

	public OracleSSDBHandler() {
	}

	/**
	 * The index is kept by the superclass as dbIndex, which the insert methods write into each
	 * packet's EMMA tag.
	 */
	public OracleSSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	public void init() throws IBException {
		super.init();

		PreFixList = new Vector<String>();

		PreFixList.add("010");
		PreFixList.add("011");
		PreFixList.add("016");
		PreFixList.add("017");
		PreFixList.add("018");
		PreFixList.add("019");
	}

	/**
	 * Works like init(), but also sets cfUseOldGateway from the argument, which turns on the
	 * prefix check that picks the SMS/URL queue.
	 */
	public void init(boolean bOldGW) throws IBException {
		super.init();
		cfUseOldGateway = bOldGW;
		PreFixList = new Vector<String>();
		PreFixList.add("010");
		PreFixList.add("011");
		PreFixList.add("016");
		PreFixList.add("017");
		PreFixList.add("018");
		PreFixList.add("019");
	}

	/**
	 * Initializes the superclass with the session manager, then builds the same prefix list as the
	 * other overloads.
	 */
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);

		PreFixList = new Vector<String>();

		PreFixList.add("010");
		PreFixList.add("011");
		PreFixList.add("016");
		PreFixList.add("017");
		PreFixList.add("018");
		PreFixList.add("019");
	}

	/**
	 * Prepares the SMS/URL insert statement, the MMS insert statement, or both, and closes any
	 * earlier statement first so that repeated calls replace it. Returns false if prepareCall gave
	 * null. Throws DBException when the connection is unavailable. On SQLException it closes both
	 * statements and rethrows as DBException when sqlStateCodeCheck accepts the SQL state,
	 * otherwise as SysException.
	 */
	public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws IBException {
		String strQuery = null;
		boolean ret = true;

		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		} // end if

		try {
			if (useSmt) {

				// Any exception from closing is ignored, including the one thrown when no
				// statement exists yet, so that preparation still goes ahead.
				try {
					cstmtSmt.close();
					cstmtSmt = null;
				} catch (Exception ignore) {
				} // end try

				// Anonymous PL/SQL block calling prefix + package + "." + procedure with eight
				// placeholders. Placeholder 1 is the cursor out-parameter and 2 to 8 are the
				// inputs bound by the SMS and URL insert methods.
				strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".")
						.append(cfSpSockSmtInsert).append("(?, ?, ?, ?, ?, ? , ?, ?); \n").append(" end; \n")
						.toString();

				cstmtSmt = conn.prepareCall(strQuery);

				if (cstmtSmt == null) {
					ret = false;
				}
			}

			if (useMmt) {
				try {
					cstmtMmt.close();
					cstmtMmt = null;
				} catch (Exception ignore) {
				} // end try

				// The MMS insert procedure is reached through cfPkgSmt as well. Its eleven
				// placeholders are all bound as inputs in execSockMmtInsert, where no
				// out-parameter is registered.
				strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".")
						.append(cfSpSockMmtInsert).append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); \n").append(" end; \n")
						.toString();

				cstmtMmt = conn.prepareCall(strQuery);

				if (cstmtMmt == null) {
					ret = false;
				}
			}

		} catch (SQLException e) {
			try {
				cstmtSmt.close();
			} catch (Exception ignore) {
			} // end try

			try {
				cstmtMmt.close();
			} catch (Exception ignore) {
			} // end try

			// sqlStateCodeCheck decides whether the failure surfaces as a DBException or as a
			// SysException.
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			} // end if
		} // end try

		return ret;
	}

	/**
	 * Copies a socket SMS request into pMtSmsReq, stores it through cstmtSmt and enqueues the
	 * encoded packet, returning 1 on success. Service type "0" goes both to the procedure and into
	 * the packet. Every recipient is added to the packet, but only the last one's number is bound
	 * to the procedure and used to choose the queue. Any failure rolls back before the exception
	 * is thrown.
	 */
	public int execSockSmtInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtSmsReq pSockMtSmsReq,
			IBPduMtSmsReq pMtSmsReq) throws SysException {
		int updatedCount = 0;
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;
		String callback = null;
		ResultSet rset = null;

		try {
			if ((conn == null) || (conn.isClosed()) == true) {
				throw new DBException("DB Connection is not available.");
			} // end if

			// With auto-commit off, the procedure's insert becomes permanent only at the commit
			// after the packet has been queued. Failures before that point are rolled back.
			conn.setAutoCommit(false);

			// -10 is the Oracle REF CURSOR type
			cstmtSmt.registerOutParameter(1, -10);

			cstmtSmt.setString(2, "0");
			pMtSmsReq.setServiceType("0");
			clientkey = StringUtil.nvl(pSockMtSmsReq.getClientMsgKey());
			pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));

			content = StringUtil.nvl(pSockMtSmsReq.getContent());

			pMtSmsReq.setContent(StringUtil.addNull(content));

			callback = pSockMtSmsReq.getCallback();

			pMtSmsReq.setCallback(StringUtil.addNull(callback));

			int iRNet = -1;
			String strNpSend = null;
			String strCountryCode = null;
			String replaceWord = null;

			// Each socket recipient becomes an IBPduRecipientInfo. A net of -1, a null
			// number-portability value and a null country code are treated as absent and are not
			// copied, and null replace words are skipped.
			for (int i = 0; i < pSockMtSmsReq.getRecipientCnt(); i++) {

				iRNet = -1;
				strNpSend = null;
				strCountryCode = null;
				replaceWord = null;

				IBPduSocketRecipientInfo pRecipient = pSockMtSmsReq.getRecipientInfoList()
						.get(i);

				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();

				pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

				recipient = pRecipient.getRecipientNum();
				pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));

				iRNet = pRecipient.getRecipientNet();
				if (iRNet != -1)
					pRecipientInfo.setRecipientNet(iRNet);

				strNpSend = pRecipient.getRecipientNpsend();
				if (strNpSend != null) {
					pRecipientInfo.setRecipientNpsend(strNpSend);
				}

				strCountryCode = pRecipient.getCountryCode();
				if (strCountryCode != null) {
					pRecipientInfo.setCountryCode(strCountryCode);
				}

				for (int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
					replaceWord = pRecipient.getReplaceWords().get(n);
					if (replaceWord != null) {
						pRecipientInfo.addReplaceWords(replaceWord);
					}
				}

				pMtSmsReq.addRecipient(pRecipientInfo);

				logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
			}

			// -1 means no TTL was given, and the packet's TTL is then left unset.
			int ttl = pSockMtSmsReq.getTtl();
			if (ttl != -1) {
				pMtSmsReq.setTtl(ttl);
			}

			clientid = StringUtil.nvl(pSockMtSmsReq.getUserId());

			mtrefkey = StringUtil.nvl(pSockMtSmsReq.getPaymentCode());
			if (mtrefkey != "") {
				mtrefkey = StringUtil.addNull(mtrefkey);
				pMtSmsReq.setPaymentCode(
						new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
			}
			logger.debug(" clientkey {}, clientid {}, recipient {}", clientkey, clientid,
					hidePersonalInfo_r(recipient));

			// Procedure inputs 3 to 8 are the last recipient, the callback, the content, the user
			// id, the client key and the trimmed payment code.
			cstmtSmt.setString(3, recipient);

			cstmtSmt.setString(4, callback);

			// Empty content is bound to the procedure as a single space, while the packet content
			// was already set from the original value.
			if (content.equals("")) {
				cstmtSmt.setString(5, " ");
			} else {
				cstmtSmt.setString(5, content);
			}

			cstmtSmt.setString(6, StringUtil.nvl(clientid));
			cstmtSmt.setString(7, StringUtil.nvl(clientkey));
			cstmtSmt.setString(8, StringUtil.nvl(mtrefkey.trim()));

			// The query timeout is applied only when cfDbQueryTimeoutCheck is exactly "Y". The
			// same check guards every statement in this class.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtSmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmtSmt.execute();

			// The cursor from out-parameter 1 supplies mt_pr, which replaces the packet's client
			// message key. With several rows the last one wins. With no rows the packet keeps the
			// client key set earlier, and clientMsgKey stays null in the log.
			rset = (ResultSet) cstmtSmt.getObject(1);

			if (rset != null) {
				while (rset.next()) {
					clientMsgKey = rset.getString("mt_pr");
					logger.debug(" mt_pr {}", clientMsgKey);
					pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
				}
			}
			// Tags the packet with this handler's dbIndex as a decimal string, so index 2 gives
			// "2".
			pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));

			// Encoding happens after mt_pr and the tag are set, so the queued bytes carry the key
			// returned by the database.
			byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);

			// inPrefix starts true, so the main queue is used unless cfUseOldGateway is on and the
			// recipient is longer than three characters with a first three not in PreFixList. For
			// example, with the old gateway on, "0101234567" matches "010" and goes to queue,
			// "0501234567" goes to oldqueue, and "010" alone skips the check and goes to queue.
			boolean inPrefix = true;

			if (recipient.length() > 3) {
				String strPrefix = recipient.substring(0, 3);
				if (cfUseOldGateway) {
					inPrefix = false;
					for (int i = 0; i < this.PreFixList.size(); i++) {
						if (this.PreFixList.get(i).equals(strPrefix)) {
							inPrefix = true;
							break;
						}

					}

				}

			}

			if (inPrefix) {
				queue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid,
						clientkey);
			} else {
				oldqueue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid,
						clientkey);
			}

			conn.commit();

			// Counts the one stored request. Errors throw instead of returning, so the method
			// returns 1 whenever it returns at all.
			updatedCount++;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}

			if (pSockMtSmsReq != null) {
				pSockMtSmsReq.printError();
			}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (DBException e) {
			// DBException, including the one from the connection check above, is rethrown
			// unchanged after rollback rather than wrapped.
			try {
				conn.rollback();
			} catch (Exception ignore) {
				// do nothing
			}
			throw e;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			if (pSockMtSmsReq != null) {
				pSockMtSmsReq.printError();
			}
			throw new SysException(e);
		} finally {
			// rset is still null if the call failed before getObject, and the resulting close
			// error is ignored.
			try {
				rset.close();
			} catch (Exception ignore) {
			}
		}

		return updatedCount;
	}

	/**
	 * Follows the same flow as execSockSmtInsert on the same cstmtSmt statement, but with service
	 * type "1" and a content made of the URL, a space, then the message text. For example, URL "u"
	 * and text "hi" give "u hi". That content is bound as is, because the separator space means it
	 * is never empty.
	 */
	public int execSockUrlInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtUrlReq pSockMtUrlReq,
			IBPduMtSmsReq pMtSmsReq) throws SysException {
		int updatedCount = 0;
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;
		String callback = null;
		ResultSet rset = null;

		try {
			if ((conn == null) || (conn.isClosed()) == true) {
				throw new DBException("DB Connection is not available.");
			} // end if

			conn.setAutoCommit(false);

			cstmtSmt.registerOutParameter(1, -10);

			cstmtSmt.setString(2, "1");
			pMtSmsReq.setServiceType("1");

			clientkey = StringUtil.nvl(pSockMtUrlReq.getClientMsgKey());
			pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));
			logger.debug(" clientkey{}", clientkey);

			String strURL = pSockMtUrlReq.getUrl();

			// Java string concatenation turns a null URL or null text into the word "null" inside
			// the content rather than throwing.
			content = strURL + " " + pSockMtUrlReq.getContent();

			pMtSmsReq.setContent(StringUtil.addNull(content));

			callback = pSockMtUrlReq.getCallback();
			pMtSmsReq.setCallback(StringUtil.addNull(callback));
			logger.debug(" callback {}", hidePersonalInfo_c(callback));

			int iRNet = -1;
			String strNpSend = null;
			String strCountryCode = null;
			String replaceWord = null;

			for (int i = 0; i < pSockMtUrlReq.getRecipientCnt(); i++) {
				iRNet = -1;
				strNpSend = null;
				strCountryCode = null;
				replaceWord = null;

				IBPduSocketRecipientInfo pRecipient = pSockMtUrlReq.getRecipientInfoList()
						.get(i);
				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();

				pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
				recipient = pRecipient.getRecipientNum();
				pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
				logger.debug(" recipient{}", hidePersonalInfo_r(recipient));

				iRNet = pRecipient.getRecipientNet();
				if (iRNet != -1) {
					pRecipientInfo.setRecipientNet(iRNet);
				}

				strNpSend = pRecipient.getRecipientNpsend();
				if (strNpSend != null) {
					pRecipientInfo.setRecipientNpsend(strNpSend);
				}

				strCountryCode = pRecipient.getCountryCode();
				if (strCountryCode != null) {
					pRecipientInfo.setCountryCode(strCountryCode);
				}

				for (int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
					replaceWord = pRecipient.getReplaceWords().get(n);
					if (replaceWord != null) {
						pRecipientInfo.addReplaceWords(replaceWord);
					}

				}

				pMtSmsReq.addRecipient(pRecipientInfo);
				logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
			}

			int ttl = pSockMtUrlReq.getTtl();
			if (ttl != -1) {
				pMtSmsReq.setTtl(ttl);
			}

			clientid = StringUtil.nvl(pSockMtUrlReq.getUserId());
			logger.debug(" clientid{}", clientid);

			mtrefkey = StringUtil.nvl(pSockMtUrlReq.getPaymentCode());
			if (mtrefkey != "") {
				mtrefkey = StringUtil.addNull(mtrefkey);
				pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
			}

			logger.debug(" clientkey {}, clientid {}, recipient {} ", clientkey, clientid, hidePersonalInfo_r(recipient));

			cstmtSmt.setString(3, recipient);

			cstmtSmt.setString(4, callback);

			cstmtSmt.setString(5, content);

			cstmtSmt.setString(6, StringUtil.nvl(clientid));
			cstmtSmt.setString(7, StringUtil.nvl(clientkey));
			cstmtSmt.setString(8, StringUtil.nvl(mtrefkey.trim()));
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtSmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmtSmt.execute();

			rset = (ResultSet) cstmtSmt.getObject(1);
			if (rset != null) {
				while (rset.next()) {
					clientMsgKey = rset.getString("mt_pr");
					logger.debug(" mt_pr {}", clientMsgKey);
					pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
				}
			}
			pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));

			byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);
			boolean inPrefix = true;
			if (recipient.length() > 3) {
				String strPrefix = recipient.substring(0, 3);
				if (cfUseOldGateway) {

					inPrefix = false;
					for (int i = 0; i < this.PreFixList.size(); i++) {
						if (this.PreFixList.get(i).equals(strPrefix)) {
							inPrefix = true;
							break;
						}
					}
				}

			}

			if (inPrefix) {
				queue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid,
						clientkey);
			} else {
				oldqueue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid,
						clientkey);
			}

			conn.commit();

			updatedCount++;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}

			if (pSockMtUrlReq != null) {
				pSockMtUrlReq.printError();
			}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (DBException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}

			throw e;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}

			if (pSockMtUrlReq != null) {
				pSockMtUrlReq.printError();
			}

			throw new SysException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception ignore) {
			}
		}

		return updatedCount;
	}

	/**
	 * Opens the SMS result cursor and passes each row to selectSockRslt, together with one update
	 * statement prepared here and reused for every row. Commits are left to selectSockRslt, which
	 * commits after each row. The return value comes from the last row's call, so it is 1 when any
	 * row was processed and 0 for an empty or null cursor.
	 */
	public int execSockSmtRsltSelect() throws IBException {

		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;

		int enqueCnt = 0;

		if (!this.isConnected()) {
			throw new DBException("DB connection is not available.");
		} // end if

		try {
			logger.debug("select before ");
			strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".")
					.append(cfSpSockSmtRsltSelect).append("( ? ); \n").append(" end; \n").toString();

			cstmt = conn.prepareCall(strQuery);

			cstmt.registerOutParameter(1, -10);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			// The update procedure takes mt_pr, client key and client id in that order, as bound
			// in execSockRsltUpdate.
			String sqlUpdate = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".")
					.append(cfSpSockSmtRsltUpdate).append("(?, ?, ?); \n").append(" end; \n").toString();

			cstmtUp = conn.prepareCall(sqlUpdate);

			if (rset != null) {
				while (rset.next()) {
					logger.debug("in rset  ");
					enqueCnt = selectSockRslt(rset, cstmtUp);
				}
			}

		} catch (SQLException e) {

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			throw new IBException(e);
		} finally {
			// Closes the cursor and both statements independently, so a failure or null in one
			// does not stop the others from closing.
			try {
				rset.close();
			} catch (Exception ignore) {
			}

			try {
				cstmt.close();
			} catch (Exception ignore) {
			}

			try {
				cstmtUp.close();
			} catch (Exception ignore) {
			}
		}
		return enqueCnt;
	}

	/**
	 * Builds an MMS packet from the socket request, registers the attachments as one file group,
	 * stores the message through cstmtMmt and enqueues the packet on the single queue given, with
	 * no prefix check. Any failure rolls back before the exception is thrown.
	 */
	public int execSockMmtInsert(IBQue queue, IBPduSocketMtMmsReq pSockMtMmsReq, IBPduMtMmsReq pMtMmsReq)
			throws SysException {
		int updatedCount = 0;
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;

		String subject = null;
		String callback = null;
		CallableStatement cstmt = null;
		String strQuery = null;
		ResultSet rset = null;

		try {
			if ((conn == null) || (conn.isClosed()) == true) {
				throw new DBException("DB Connection is not available.");
			} // end if

			conn.setAutoCommit(false);

			// The subject is trimmed before addNull, but the content is not. The lengths of both
			// fields come from StringUtil.getByteLength, while the callback length uses the
			// character count.
			subject = StringUtil.addNull(pSockMtMmsReq.getSubject().trim());

			pMtMmsReq.setSubject(new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(subject),
					subject.getBytes()));

			logger.debug(" subject {} / {}", subject, pSockMtMmsReq.getSubject());

			content = StringUtil.addNull(pSockMtMmsReq.getContent());

			pMtMmsReq.setContent(
					new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content), content.getBytes()));

			logger.debug(" content {} / {}", content, pSockMtMmsReq.getContent());

			callback = StringUtil.addNull(pSockMtMmsReq.getCallback());

			pMtMmsReq.setCallback(new IBField(PduConst.TC_CALLBACK, callback.length(), callback.getBytes()));

			// After the loop, iRNet holds the last recipient's net and is bound as procedure input
			// 10. It stays -1 if that recipient had no net or if there were no recipients.
			int iRNet = -1;
			String strNpSend = null;
			String strCountryCode = null;
			String replaceWord = null;

			for (int i = 0; i < pSockMtMmsReq.getRecipientCnt(); i++) {

				iRNet = -1;
				strNpSend = null;
				strCountryCode = null;
				replaceWord = null;

				IBPduSocketRecipientInfo pRecipient = pSockMtMmsReq.getRecipientInfoList()
						.get(i);
				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();

				pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

				recipient = pRecipient.getRecipientNum();
				pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));

				iRNet = pRecipient.getRecipientNet();
				if (iRNet != -1) {
					pRecipientInfo.setRecipientNet(iRNet);
				}

				strNpSend = pRecipient.getRecipientNpsend();
				if (strNpSend != null) {
					pRecipientInfo.setRecipientNpsend(strNpSend);
				}

				strCountryCode = pRecipient.getCountryCode();
				if (strCountryCode != null) {
					pRecipientInfo.setCountryCode(strCountryCode);
				}

				for (int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
					replaceWord = pRecipient.getReplaceWords().get(n);
					if (replaceWord != null) {
						pRecipientInfo.addReplaceWords(replaceWord);
					}
				}

				pMtMmsReq.addRecipient(pRecipientInfo);

				logger.info(" recipient {}", hidePersonalInfo_r(recipient));
			}

			// TTL and client request time are each written as a 4-byte field from
			// ByteUtil.intToByte, and only when they differ from -1.
			int ttl = pSockMtMmsReq.getTtl();
			if (ttl != -1) {
				pMtMmsReq.setTtl(new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl)));
			}

			int clntreq = pSockMtMmsReq.getRequestDateTime();
			if (clntreq != -1) {
				pMtMmsReq.setDateClientReq(new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte(clntreq)));
				logger.info(" client req {}", Integer.valueOf(clntreq));
			}

			clientkey = StringUtil.nvl(pSockMtMmsReq.getClientMsgKey());
			clientid = StringUtil.nvl(pSockMtMmsReq.getUserId());

			// Each attachment is registered through sp_em_sock_mmt_file_grp_insert with its
			// 1-based position. The first call passes group key 0, and the key read from each
			// call's cursor is passed to the next call, so the attachments share the group the
			// procedure returns. For example, if the first call returns 57, the second and third
			// calls use group 57 with positions 2 and 3. A null cursor resets the key to 0.
			String strAttachFileKey = null;
			String attName = null;
			int attCarrier = -1;
			String subPath = null;
			int GroupKey = 0;
			for (int i = 0; i < pSockMtMmsReq.getAttachContentCnt(); i++) {
				IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq
						.getAttachContentInfoList().get(i);
				attName = attinfo.getContentName();
				attCarrier = attinfo.getCarrier();
				strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
						.append(" sp_em_sock_mmt_file_grp_insert ( ?, ?, ?, ?, ?, ? ); \n").append(" end; \n")
						.toString();
				// Closes the previous iteration's statement before preparing a new one. On the
				// first pass cstmt is null, and the exception from closing it is ignored.
				try {
					cstmt.close();
				} catch (Exception ignore) {
				}
				cstmt = conn.prepareCall(strQuery);
				subPath = attinfo.getSubPath();
				cstmt.registerOutParameter(1, -10);
				cstmt.setInt(2, GroupKey);
				cstmt.setInt(3, i + 1);
				cstmt.setString(4, subPath);
				cstmt.setString(5, attName);
				cstmt.setInt(6, attCarrier);

				logger.info(" call {} {} {} {} {} ", Integer.valueOf(GroupKey), Integer.valueOf(i + 1), subPath,
						attName, Integer.valueOf(attCarrier));

				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}

				cstmt.execute();
				rset = (ResultSet) cstmt.getObject(1);
				if (rset != null) {
					while (rset.next()) {
						GroupKey = rset.getInt("attach_file_group_key");

					}
				} else {
					GroupKey = 0;
				}

			}

			// Reads the group's files back and builds one attach key per row. When there are no
			// attachments this still runs, with group key 0.
			strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
					.append(" sp_em_sock_mmt_file_grp_select ( ?, ?  ); \n").append(" end; \n").toString();
			try {
				cstmt.close();
			} catch (Exception ignore) {
			}
			cstmt = conn.prepareCall(strQuery);

			cstmt.registerOutParameter(1, -10);
			cstmt.setInt(2, GroupKey);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);
			if (rset != null) {
				while (rset.next()) {
					// attach_file_seq is 1-based, so subtracting 1 indexes the request's
					// attachment list to recover its sub path and carrier.
					IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq
							.getAttachContentInfoList().get(rset.getInt("attach_file_seq") - 1);
					subPath = StringUtil.replace(attinfo.getSubPath(), "/", "?");
					strAttachFileKey = rset.getString("attach_file_seq") + "_";

					strAttachFileKey = strAttachFileKey + subPath + "@";

					strAttachFileKey = strAttachFileKey + rset.getString("attach_file_name");

					pMtMmsReq.addAttachFileKey(attinfo.getCarrier(), StringUtil.addNull(strAttachFileKey));
				}

			}

			// A message type other than -1 is copied as a 2-byte TC_MSG_TYPE field.
			int msgtype = pSockMtMmsReq.getMsgType();
			if (msgtype != -1) {
				pMtMmsReq.setMsgType(new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.intToByte(msgtype)));
			}

			mtrefkey = StringUtil.nvl(pSockMtMmsReq.getPaymentCode());
			if (mtrefkey != "") {
				mtrefkey = StringUtil.addNull(mtrefkey);
				pMtMmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(mtrefkey), mtrefkey.getBytes()));
			}

			logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid,
					hidePersonalInfo_r(recipient));
			// Service type is "2" when the message has attachments and "3" when it has none.
			// selectSockRslt maps both values to report type 1003.
			if (pSockMtMmsReq.getAttachContentCnt() > 0) {
				cstmtMmt.setString(1, "2");
			} else {
				cstmtMmt.setString(1, "3");
			}

			// Inputs 2 to 11 are the last recipient, the callback, the subject and content (all
			// trimmed), the constant "1", the user id, the client key, the trimmed payment code,
			// the last recipient's net and the attachment group key.
			cstmtMmt.setString(2, recipient);

			cstmtMmt.setString(3, callback.trim());

			cstmtMmt.setString(4, StringUtil.nvl(subject.trim()));

			cstmtMmt.setString(5, StringUtil.nvl(content.trim()));

			cstmtMmt.setString(6, "1");

			cstmtMmt.setString(7, StringUtil.nvl(clientid));

			cstmtMmt.setString(8, StringUtil.nvl(clientkey));

			cstmtMmt.setString(9, StringUtil.nvl(mtrefkey.trim()));
			cstmtMmt.setInt(10, iRNet);
			cstmtMmt.setInt(11, GroupKey);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtMmt.setQueryTimeout(cfDbQueryTimeout);
			}

			// The MMS procedure returns its rows through executeQuery rather than through an
			// out-parameter cursor. mt_pr from the last row becomes the packet's client message
			// key.
			rset = cstmtMmt.executeQuery();
			if (rset != null) {
				while (rset.next()) {
					clientMsgKey = rset.getString("mt_pr");

					logger.info(" mt_pr {}", clientMsgKey);

					pMtMmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
				}

			}

			pMtMmsReq.setEmmaTag(Integer.toString(dbIndex));
			logger.info("dbindex {}", Integer.valueOf(dbIndex));

			byte[] smtbuf = pMtMmsReq.encodePacket(EmmaController.auCryptoMethod);

			queue.putToTail(smtbuf, smtbuf.length);
			logger.info("SOCK MMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);

			// Commits the file-group inserts and the message insert together, after the packet has
			// been queued.
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (DBException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw e;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw new SysException(e);
		} finally {

			// Only the local attachment statement is closed here. cstmtMmt is a field and stays
			// open for the next call.
			try {
				cstmt.close();
			} catch (Exception ignore) {
			}
		}

		return updatedCount;
	}

	/**
	 * MMS counterpart of execSockSmtRsltSelect that uses the MMT package and procedure names. It
	 * also turns off auto-commit itself and commits, or rolls back, around the whole loop, in
	 * addition to the per-row commits in selectSockRslt. Returns 1 when at least one row was
	 * handled, otherwise 0.
	 */
	public int execSockMmtRsltSelect() throws IBException {

		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;

		int enqueCnt = 0;

		if (!this.isConnected()) {
			throw new DBException("DB connection is not available.");
		} // end if

		try {
			conn.setAutoCommit(false);

			logger.debug("mmt select before ");
			strQuery = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
					.append(cfSpSockMmtRsltSelect).append("( ? ); \n").append(" end; \n").toString();

			cstmt = conn.prepareCall(strQuery);

			cstmt.registerOutParameter(1, -10);
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			String sqlUpdate = new StringBuilder(" begin ").append(cfDbSpPrefix).append(cfPkgMmt).append(".")
					.append(cfSpSockMmtRsltUpdate).append("(?, ?, ?); \n").append(" end; \n").toString();

			cstmtUp = conn.prepareCall(sqlUpdate);

			logger.debug("in query{}  ", strQuery);
			logger.debug("in update query{}  ", sqlUpdate);

			if (rset != null) {
				while (rset.next()) {
					logger.debug("in rset  ");
					enqueCnt = selectSockRslt(rset, cstmtUp);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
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

			try {
				cstmtUp.close();
			} catch (Exception ignore) {
			}
		}
		return enqueCnt;
	}

	/**
	 * Turns the cursor's current row into a report packet, enqueues it on the client's SMS or MMS
	 * report queue, marks the row through cstmtUp and commits. It does not advance the cursor,
	 * because callers loop on next(). Returns 1, or rolls back and throws.
	 */
	public int selectSockRslt(ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtReportReq pMtReptReq = null;
		IBQue queue = null;
		int enqueCnt = 0;
		String recipientNum = null;
		String clientMsgKey = null;
		String ibcode = null;
		int carrier = 0;
		String clientid = null;
		String clientkey = null;
		String rsId = null;
		String rsltmsg = null;
		String serviceType = null;
		int reportType = -1;
		long lDateRslt = 0L;

		try {
			conn.setAutoCommit(false);

			clientMsgKey = rset.getString("mt_pr");
			serviceType = StringUtil.nvl(rset.getString("service_type"));

			recipientNum = StringUtil.phoneFormat(rset.getString("recipient_num"));

			ibcode = StringUtil.nvl(rset.getString("mt_report_code_client"));
			carrier = rset.getInt("carrier");

			// A null date_rslt leaves the time at 0. Otherwise the milliseconds are divided by
			// 1000 below, so the report carries whole seconds since the epoch.
			Timestamp dateRslt = rset.getTimestamp("date_rslt");
			if (dateRslt != null) {
				lDateRslt = dateRslt.getTime();
			}

			clientid = StringUtil.nvl(rset.getString("client_id"));
			clientkey = StringUtil.nvl(rset.getString("client_key"));
			rsId = StringUtil.nvl(rset.getString("rs_id"));
			rsltmsg = StringUtil.nvl(rset.getString("mt_report_msg"));

			pMtReptReq = new IBPduMtReportReq();

			// The report's client-message-key field is built from the row's client_key. mt_pr is
			// used only for logging and for the update call.
			IBField fClientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, StringUtil.getByteLength(clientkey),
					clientkey.getBytes());

			IBField fRecipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, StringUtil.getByteLength(recipientNum),
					recipientNum.getBytes());

			// Service type "0" gives report type 1001, "1" gives 1002, "2" and "3" give 1003, and
			// any other value gives 1001.
			if (serviceType.equals("0")) {
				pMtReptReq.setReportType(1001);
			} else if (serviceType.equals("1")) {
				pMtReptReq.setReportType(1002);
			} else if (serviceType.equals("2")) {
				pMtReptReq.setReportType(1003);
			} else if (serviceType.equals("3")) {
				pMtReptReq.setReportType(1003);
			} else {
				pMtReptReq.setReportType(1001);
			}

			logger.info("service type: {}", serviceType);

			pMtReptReq.setClientMsgKey(fClientMsgKey);
			pMtReptReq.setRecipientOrder(0);

			pMtReptReq.setRecipientNum(fRecipientNum);

			pMtReptReq.setCarrier(carrier);
			pMtReptReq.setEmmaTag(clientid);
			pMtReptReq.setDateRslt(lDateRslt / 1000L);
			pMtReptReq.setMtReportCodeIB(ibcode);
			pMtReptReq.setRsId(rsId);

			reportType = pMtReptReq.getReportType();
			logger.info("reporttype type: {}", Integer.valueOf(reportType));

			byte[] buf = null;

			// Type 1003 goes to the MMS report queue for the row's client_id, and every other type
			// goes to the SMS report queue. The SMS path replaces the EMMA tag, set to client_id
			// above, with mt_report_msg before encoding, while the MMS path keeps client_id.
			switch (reportType) {
			case 1003:
				queue = EmmaSockServerQueFactory.getMmtRptQueInstance(clientid);

				buf = pMtReptReq.encodePacket();
				queue.putToTail(buf, buf.length);
				logger.info("MMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid, clientMsgKey,
						hidePersonalInfo_r(recipientNum), clientid, clientkey, ibcode, rsltmsg);
				break;
			default:
				queue = EmmaSockServerQueFactory.getSmtRptQueInstance(clientid);

				pMtReptReq.setEmmaTag(rsltmsg);
				buf = pMtReptReq.encodePacket();
				queue.putToTail(buf, buf.length);
				logger.info("SMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid, clientMsgKey,
						hidePersonalInfo_r(recipientNum), clientid, clientkey, ibcode, rsltmsg);
			}

			// The update runs after the packet is queued, and the commit that follows covers only
			// the database change.
			execSockRsltUpdate(cstmtUp, clientMsgKey, clientkey, clientid);

			conn.commit();

			enqueCnt++;
		} catch (IBException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw new SysException(e);
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw new IBException(e);
		}
		return enqueCnt;
	}

	/**
	 * Binds mt_pr, client key and client id to the prepared update procedure and runs it. Always
	 * returns true, and failures surface as SQLException.
	 */
	private boolean execSockRsltUpdate(CallableStatement cstmt, String clientmsgkey, String clientkey, String clientid)
			throws SQLException {
		cstmt.setString(1, clientmsgkey);
		cstmt.setString(2, clientkey);
		cstmt.setString(3, clientid);
		if (cfDbQueryTimeoutCheck.equals("Y")) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}
		cstmt.executeUpdate();
		return true;
	}

	/**
	 * Closes the socket-server queue factory and the superclass resources, then empties
	 * PreFixList. While the list is empty and the old gateway is on, any recipient longer than
	 * three characters would go to the old queue.
	 */
	public void close() {
		EmmaSockServerQueFactory.close();
		super.close();
		this.PreFixList.clear();
	}

	/**
	 * Overrides the SSDBHandler form that takes no queues. It stores and enqueues nothing and
	 * returns 0.
	 */
	@Override
	public int execSockSmtInsert(IBPduSocketMtSmsReq sockMtSmsReq) throws IBException {
		return 0;
	}

	/**
	 * Overrides the SSDBHandler URL form that takes no queues. It stores and enqueues nothing and
	 * returns 0.
	 */
	@Override
	public int execSockUrlInsert(IBPduSocketMtUrlReq sockMtUrlReq) throws IBException {
		return 0;
	}
}
