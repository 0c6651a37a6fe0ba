/*
 * Moves socket-server send requests for SMS, URL-SMS and MMS into a Tibero database through stored
 * procedures and hands each encoded request packet to a delivery queue. It also polls result rows
 * and pushes report packets to per-client report queues. createCallableStatement must run on an
 * open connection before any insert, because the SMS and URL inserts reuse the shared cstmtSmt and
 * the MMS insert reuses cstmtMmt. Each insert binds its fields, executes, copies the returned
 * mt_pr into the outgoing packet, enqueues the packet and commits. The result selects fetch
 * pending rows and pass each one to selectSockRslt, which enqueues a report and marks the row
 * through an update procedure.
 */
package ib.emma.db.tibero;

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

/**
 * ProFrom       : TiberoSSDBHandler
 * 설   명       : Tibero용 DB Handler
 *
 */
public class TiberoSSDBHandler extends SSDBHandler {

	/**
	 * Three-digit recipient prefixes that keep a message on the main queue when old gateway mode
	 * is on. Every init overload fills it with the same six entries, and close empties it.
	 */
	private Vector<String> PreFixList;

	public TiberoSSDBHandler() {
		super();
	}

	/**
	 * DBHandler 생성자
	 * @param dbIndex 연결된 DB Index
	 */
	public TiberoSSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * 객체 초기화
	 * @throws IBException
	 */
	@Override
	public void init() throws IBException {
		// The base initialization runs first, and the prefix list is rebuilt afterwards, so
		// calling init again replaces any earlier list.
		super.init();
		this.PreFixList = new Vector<String>();
		this.PreFixList.add("010");
		this.PreFixList.add("011");
		this.PreFixList.add("016");
		this.PreFixList.add("017");
		this.PreFixList.add("018");
		this.PreFixList.add("019");
	}

	/**
	 * 객체 초기화 for Old Gateway
	 * @param bOldGW
	 * @throws IBException
	 */
	@Override
	public void init(boolean bOldGW) throws IBException {
		super.init();
		// Turns on prefix-based routing in the SMS and URL inserts. With this flag set, a
		// recipient whose first three digits are not in PreFixList is sent to the old queue.
		cfUseOldGateway = bOldGW;
		this.PreFixList = new Vector<String>();
		this.PreFixList.add("010");
		this.PreFixList.add("011");
		this.PreFixList.add("016");
		this.PreFixList.add("017");
		this.PreFixList.add("018");
		this.PreFixList.add("019");
	}

	/**
	 * Uses the same prefix setup as the other init overloads, applied after the base class has
	 * taken the session manager.
	 */
	@Override
	public void init(SessionManager _sessManager) throws IBException {
		super.init(_sessManager);
		this.PreFixList = new Vector<String>();
		this.PreFixList.add("010");
		this.PreFixList.add("011");
		this.PreFixList.add("016");
		this.PreFixList.add("017");
		this.PreFixList.add("018");
		this.PreFixList.add("019");
	}

	/**
	 * 사용되는 Callable Statement 객체를 생성한다.
	 * @param useSmt Smt CallableStatement 객체를 생성할 것인지 여부
	 * @param useMmt Mmt CallableStatement 객체를 생성할 것인지 여부
	 * @throws IBException
	 */
	@Override
	public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws IBException
	{
		String strQuery = null;
		boolean ret = true;

		// Preparing calls needs a live connection, so a missing or closed one is reported as a
		// DBException before prepareCall is reached.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			if (useSmt) {
				// Closes any statement prepared earlier before it is replaced. The empty catch
				// absorbs any failure of that close, including a statement that is still null.
				try{
					cstmtSmt.close();
					cstmtSmt = null;
				}catch(Exception ee){}
				// Anonymous PL/SQL block around the SMT insert procedure. Its eight placeholders
				// are, in order: the cursor out parameter, service type, recipient, callback,
				// content, client id, client key and payment code. execSockSmtInsert and
				// execSockUrlInsert bind them in that order.
				strQuery =  " begin "
				+ cfDbSpPrefix + cfPkgSmt + "." + cfSpSockSmtInsert + "(?, ?, ?, ?, ?, ? , ?, ?); \n"
				+ " end; \n";
				cstmtSmt = conn.prepareCall(strQuery);
				if(cstmtSmt == null) ret = false;
			}
			if (useMmt) {
				try{
					cstmtMmt.close();
					cstmtMmt = null;
				}catch(Exception ee){}
				// Eleven placeholders for the MMT insert, matching the binds in execSockMmtInsert:
				// service type, recipient, callback, subject, content, a fixed "1", client id,
				// client key, payment code, recipient net and attachment group key.
				strQuery = " begin "
				+ cfDbSpPrefix + cfPkgSmt + "." + cfSpSockMmtInsert + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); \n"
				+ " end; \n";
				cstmtMmt = conn.prepareCall(strQuery);
				if(cstmtMmt == null) ret = false;
			}

			// Returns false only when a requested prepareCall returned null. With both flags false
			// it returns true without touching any statement.
			return ret;

		} catch (SQLException e) {
			// Both shared statements are closed on failure, so a later insert fails until this
			// method succeeds again. sqlStateCodeCheck then decides from the SQL state whether the
			// error surfaces as a DBException or is wrapped in a SysException.
			try{cstmtSmt.close();}catch(Exception ee){}
			try{cstmtMmt.close();}catch(Exception ee){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}
	}

	/**
	 * Socket Server로부터 수신한 SMT 요청을 DB에 적재한다.
	 *
	 * @param queue
	 * @param oldqueue
	 * @param pSockMtSmsReq SMT 정보가 저장된 객체
	 * @param pMtSmsReq
	 *
	 * @return 입력된 record 수
	 * @throws SysException
	 */
	@Override
	public int execSockSmtInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtSmsReq pSockMtSmsReq,  IBPduMtSmsReq pMtSmsReq) throws SysException {
		ResultSet rset = null;
		int updatedCount = 0;
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;
		String callback = null;

		try {
			// The connection is shared, so it is checked on every call. A missing or closed
			// connection becomes a DBException, which the DBException catch below rethrows after a
			// rollback attempt.
			if (conn != null && !conn.isClosed()) {
				// Manual commit ties the database insert to the queue push below. The commit
				// happens only after the packet is enqueued, and any exception rolls the insert
				// back.
				conn.setAutoCommit(false);

				// -17 : cursor type
				cstmtSmt.registerOutParameter(1, -17);
				// Service type "0" marks a plain SMT in both the database row and the packet.
				// selectSockRslt later maps it to report type 1001.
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
				// Copies every socket recipient into the packet. A net of -1, or a null NP-send or
				// country code, means the value was not supplied and the packet field is left
				// unset; null replace words are dropped. After the loop, recipient holds the last
				// entry's number, which is the one bound to the insert and used for routing.
				for (int i = 0; i < pSockMtSmsReq.getRecipientCnt(); i++) {
					iRNet = -1;
					strNpSend = null;
					strCountryCode = null;
					replaceWord = null;
					IBPduSocketRecipientInfo pRecipient = pSockMtSmsReq.getRecipientInfoList().get(i);
					IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
					pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
					recipient = pRecipient.getRecipientNum();
					pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
					iRNet = pRecipient.getRecipientNet();
					if(iRNet != -1) {
						pRecipientInfo.setRecipientNet(iRNet);
					}
					strNpSend = pRecipient.getRecipientNpsend();
					if(strNpSend != null) {
						pRecipientInfo.setRecipientNpsend(strNpSend);
					}
					strCountryCode = pRecipient.getCountryCode();
					if(strCountryCode != null) {
						pRecipientInfo.setCountryCode(strCountryCode);
					}
					for(int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
						replaceWord = pRecipient.getReplaceWords().get(n);
						if(replaceWord != null) {
							pRecipientInfo.addReplaceWords(replaceWord);
						}
					}
					pMtSmsReq.addRecipient(pRecipientInfo);
					logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
				}

				// A TTL of -1 means none was given, so the packet's TTL field is left unset.
				int ttl = pSockMtSmsReq.getTtl();
				if(ttl != -1) {
					pMtSmsReq.setTtl(ttl);
				}

				clientid = StringUtil.nvl(pSockMtSmsReq.getUserId());

				mtrefkey = StringUtil.nvl(pSockMtSmsReq.getPaymentCode());
				if (mtrefkey != "") {
					mtrefkey = StringUtil.addNull(mtrefkey);
					pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
				}


				logger.debug(" clientkey {}, clientid {}, recipient {}", clientkey, clientid,
						hidePersonalInfo_r(recipient));
				// bind data and execute query
				cstmtSmt.setString(3, recipient);
				cstmtSmt.setString(4, callback);
				// An empty content is bound as a single space rather than as an empty string.
				if (content.equals("")) {
					cstmtSmt.setString(5, " ");
				} else {
					cstmtSmt.setString(5, content);
				}
				cstmtSmt.setString(6, StringUtil.nvl(clientid));
				cstmtSmt.setString(7, StringUtil.nvl(clientkey));
				cstmtSmt.setString(8, StringUtil.nvl(mtrefkey.trim()));


				cstmtSmt.execute();
				// The procedure returns its result as a cursor in parameter 1. Each row's mt_pr
				// replaces the packet's client message key, so when there are several rows the
				// last one wins. A null cursor keeps the key supplied by the client and leaves
				// clientMsgKey null in the log.
				rset = (ResultSet) cstmtSmt.getObject(1);


				if (rset != null) {
					while (rset.next()) {
						clientMsgKey = rset.getString("mt_pr");
						logger.debug(" mt_pr {}", clientMsgKey);

						pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
					}
				}

				// The database index becomes the packet's emma tag. Encoding must follow every
				// setter above, because the buffer is built from the packet's current fields.
				pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
				byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);
				// Routing defaults to the main queue. Only when old gateway mode is on and the
				// number is longer than three characters must its first three digits match
				// PreFixList. For example, "01012345678" gives "010", which is found, so it goes
				// to queue; "0212345678" gives "021", which is not found, so it goes to oldqueue.
				// With no recipients, recipient is null and length() throws, which ends in a
				// rollback and a SysException.
				boolean inPrefix = true;
				int i = 0;
				if(recipient.length() > 3) {
					String strPrefix = recipient.substring(0, 3);
					if(cfUseOldGateway == true) {
						inPrefix = false;
						for(i = 0; i < this.PreFixList.size(); i++) {
							if(this.PreFixList.get(i).equals(strPrefix) == true) {
								inPrefix = true;
								break;
							}
						}
					}
				}
				if(inPrefix == true) {
					queue.putToTail(smtbuf, smtbuf.length);
					logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey,
							hidePersonalInfo_r(recipient), clientid, clientkey);
				} else {
					oldqueue.putToTail(smtbuf, smtbuf.length);
					logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey,
							hidePersonalInfo_r(recipient), clientid, clientkey);
				}

				// The commit follows the enqueue, so the row is kept only once the packet is
				// queued. updatedCount therefore becomes 1 on success; one call never reports more
				// than one record.
				conn.commit();
				updatedCount++;
			} else {
				throw new DBException("DB Connection is not available.");
			}
		} catch(SQLException e) {
			// Rollback failures are ignored so that the original SQL error is the one reported.
			try{conn.rollback();}catch(Exception ee){}
			if(pSockMtSmsReq!=null) pSockMtSmsReq.printError();

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(DBException e) {
			// A DBException, including the closed-connection case above, is rethrown unchanged
			// after the rollback instead of being rewrapped by the generic catch.
			try{conn.rollback();}catch(Exception ee){}
			throw e;
		} catch(Exception e) {
			try{conn.rollback();}catch(Exception ee){}
			if(pSockMtSmsReq!=null) pSockMtSmsReq.printError();

			throw new SysException(e);
		}finally{
			// rset is still null when an error happened before the cursor was fetched; the empty
			// catch absorbs that.
			try{rset.close();}catch(Exception ee){}
		}

		return updatedCount;
	}


	/**
	 * Socket Server로 부터 수신한 URL SMT 요청을 DB에 적재한다.
	 *
	 * @param queue
	 * @param oldqueue
	 * @param pSockMtUrlReq SMT 정보가 저장된 객체
	 * @param pMtSmsReq
	 *
	 * @return 입력된 record 수
	 * @throws SysException
	 */
	@Override
	public int execSockUrlInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtUrlReq pSockMtUrlReq,  IBPduMtSmsReq pMtSmsReq) throws SysException {
		ResultSet rset = null;
		int updatedCount = 0;
		String clientMsgKey = null;
		String clientid = null;
		String clientkey = null;
		String recipient = null;
		String content = null;
		String mtrefkey = null;
		String callback = null;

		try {
			if (conn != null && !conn.isClosed()) {
				conn.setAutoCommit(false);


				// -17 : cursor type
				cstmtSmt.registerOutParameter(1, -17);
				// Service type "1" marks a URL message, which selectSockRslt maps to report type
				// 1002.
				cstmtSmt.setString(2, "1");
				pMtSmsReq.setServiceType("1");

				clientkey = StringUtil.nvl(pSockMtUrlReq.getClientMsgKey());
				pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));
				logger.debug(" clientkey{}", clientkey);

				String strURL = pSockMtUrlReq.getUrl();
				// The URL and the text are joined with one space. For example, URL "U" and text
				// "T" give "U T". Unlike the SMT path, an empty content is not replaced with a
				// space, and a null text is concatenated as the word null.
				content = strURL + " " +  pSockMtUrlReq.getContent();
				pMtSmsReq.setContent(StringUtil.addNull(content));

				callback = pSockMtUrlReq.getCallback();
				pMtSmsReq.setCallback(StringUtil.addNull(callback));
				logger.debug(" callback {}",  hidePersonalInfo_c(callback));

				int iRNet = -1;
				String strNpSend = null;
				String strCountryCode = null;
				String replaceWord = null;
				// Uses the same recipient copy as execSockSmtInsert, and recipient again ends up
				// as the last entry's number.
				for (int i = 0; i < pSockMtUrlReq.getRecipientCnt(); i++) {
					iRNet = -1;
					strNpSend = null;
					strCountryCode = null;
					replaceWord = null;
					IBPduSocketRecipientInfo pRecipient = pSockMtUrlReq.getRecipientInfoList().get(i);
					IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
					pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
					recipient = pRecipient.getRecipientNum();
					pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
					logger.debug(" recipient{}", hidePersonalInfo_r(recipient));
					iRNet = pRecipient.getRecipientNet();
					if(iRNet != -1) {
						pRecipientInfo.setRecipientNet(iRNet);
					}
					strNpSend = pRecipient.getRecipientNpsend();
					if(strNpSend != null) {
						pRecipientInfo.setRecipientNpsend(strNpSend);
					}
					strCountryCode = pRecipient.getCountryCode();
					if(strCountryCode != null) {
						pRecipientInfo.setCountryCode(strCountryCode);
					}
					for(int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
						replaceWord = pRecipient.getReplaceWords().get(n);
						if(replaceWord != null) {
							pRecipientInfo.addReplaceWords(replaceWord);
						}
					}
					pMtSmsReq.addRecipient(pRecipientInfo);
					logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
				}

				int ttl = pSockMtUrlReq.getTtl();
				if(ttl != -1) {
					pMtSmsReq.setTtl(ttl);
				}

				clientid = StringUtil.nvl(pSockMtUrlReq.getUserId());
				logger.debug(" clientid{}", clientid);

				mtrefkey = StringUtil.nvl(pSockMtUrlReq.getPaymentCode());
				if (mtrefkey != "") {
					mtrefkey = StringUtil.addNull(mtrefkey);
					pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
				}

				logger.debug(" clientkey {}, clientid {}, recipient {} ", clientkey, clientid,
						hidePersonalInfo_r(recipient));
				// bind data and execute query

				cstmtSmt.setString(3, recipient);
				cstmtSmt.setString(4, callback);
				cstmtSmt.setString(5, content);
				cstmtSmt.setString(6, StringUtil.nvl(clientid));
				cstmtSmt.setString(7, StringUtil.nvl(clientkey));
				cstmtSmt.setString(8, StringUtil.nvl(mtrefkey.trim()));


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
				// Uses the same prefix routing as the SMT path; the log lines also reuse the SMT
				// QUE labels.
				boolean inPrefix = true;
				int i = 0;
				if(recipient.length() > 3) {
					String strPrefix = recipient.substring(0, 3);
					if(cfUseOldGateway == true) {
						inPrefix = false;
						for(i = 0; i < this.PreFixList.size(); i++) {
							if(this.PreFixList.get(i).equals(strPrefix) == true) {
								inPrefix = true;
								break;
							}
						}
					}
				}
				if(inPrefix == true) {
					queue.putToTail(smtbuf, smtbuf.length);
					logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey,
							hidePersonalInfo_r(recipient), clientid, clientkey);
				} else {
					oldqueue.putToTail(smtbuf, smtbuf.length);
					logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey,
							hidePersonalInfo_r(recipient), clientid, clientkey);
				}

				conn.commit();
				updatedCount++;
			} else {
				throw new DBException("DB Connection is not available.");
			}
		} catch(SQLException e) {
			try{conn.rollback();}catch(Exception ee){}
			if(pSockMtUrlReq!=null) pSockMtUrlReq.printError();

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(DBException e) {
			try{conn.rollback();}catch(Exception ee){}
			throw e;
		} catch(Exception e) {
			try{conn.rollback();}catch(Exception ee){}
			if(pSockMtUrlReq!=null) pSockMtUrlReq.printError();

			throw new SysException(e);
		}finally{
			try{rset.close();}catch(Exception ee){}
		}

		return updatedCount;
	}
	/**
	 * SOCKET SMT 전송 결과를 클라이언트로 전송하기 위해 DB로 부터 조회한다.
	 *
	 * @throws IBException
	 */
	@Override
	public int execSockSmtRsltSelect() throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;
		int enqueCnt = 0;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		try {
			logger.debug("select before ");

			// Fetches pending SMT results as a cursor. One update statement is then prepared and
			// reused by selectSockRslt for every row.
			strQuery =  " begin "
				+ cfDbSpPrefix + cfPkgSmt + "." + cfSpSockSmtRsltSelect + "( ? ); \n"
				+ " end; \n";

			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, -17);

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			String sqlUpdate = " begin "
				+ cfDbSpPrefix + cfPkgSmt + "." + cfSpSockSmtRsltUpdate + "(?, ?, ?); \n"
				+ " end; \n";

			cstmtUp = conn.prepareCall(sqlUpdate);


			// Each row is handled and committed by selectSockRslt. Its return value of 1 is
			// assigned rather than added, so the method returns 1 when at least one row was
			// processed, and 0 when none were or the cursor is null.
			if (rset != null) {
				while (rset.next()) {
					logger.debug("in rset  ");

					enqueCnt = this.selectSockRslt(rset, cstmtUp);
				}
				return enqueCnt;
			}
		} catch(SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e) {
			// Every non-SQL failure, including exceptions already raised by selectSockRslt, is
			// wrapped in an IBException. Rows committed before the failure stay committed.
			throw new IBException(e);
		} finally {
			// Closes the cursor and both statements whether or not a row failed.
			try{rset.close();}catch(Exception ee){}
			try{cstmt.close();}catch(Exception ee){}
			try{cstmtUp.close();}catch(Exception ee){}
		}
		return enqueCnt;
	}


	/**
	 * Socket Server로부터 수신한 MMT 요청을 DB에 적재한다.
	 *
	 * @param queue
	 * @param pSockMtMmsReq MMT 정보가 저장된 객체
	 * @param pMtMmsReq
	 *
	 * @return 입력된 레코드 수
	 * @throws SysException
	 */
	@Override
	public int execSockMmtInsert(IBQue queue, IBPduSocketMtMmsReq pSockMtMmsReq,  IBPduMtMmsReq pMtMmsReq) throws SysException{
		ResultSet rset = null;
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

		try {
			if (conn != null && !conn.isClosed()) {
				conn.setAutoCommit(false);

				// trim() is applied before addNull, so a null subject throws a
				// NullPointerException, which ends in a rollback and a SysException.
				subject = StringUtil.addNull(pSockMtMmsReq.getSubject().trim());
				pMtMmsReq.setSubject(new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(subject), subject.getBytes()));
				logger.debug(" subject {} / {}", subject, pSockMtMmsReq.getSubject());

				content = StringUtil.addNull(pSockMtMmsReq.getContent());
				pMtMmsReq.setContent(new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content), content.getBytes()));
				logger.debug(" content {} / {}", content, pSockMtMmsReq.getContent());

				callback = StringUtil.addNull(pSockMtMmsReq.getCallback());
				pMtMmsReq.setCallback(new IBField(PduConst.TC_CALLBACK, callback.length(), callback.getBytes()));

				int iRNet = -1;
				String strNpSend = null;
				String strCountryCode = null;
				String replaceWord = null;
				for (int i = 0; i < pSockMtMmsReq.getRecipientCnt(); i++) {
					iRNet = -1;
					strNpSend = null;
					strCountryCode = null;
					replaceWord = null;

					IBPduSocketRecipientInfo pRecipient = pSockMtMmsReq.getRecipientInfoList().get(i);
					IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
					pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
					recipient = pRecipient.getRecipientNum();
					pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
					iRNet = pRecipient.getRecipientNet();
					if(iRNet != -1) {
						pRecipientInfo.setRecipientNet(iRNet);
					}
					strNpSend = pRecipient.getRecipientNpsend();
					if(strNpSend != null) {
						pRecipientInfo.setRecipientNpsend(strNpSend);
					}
					strCountryCode = pRecipient.getCountryCode();
					if(strCountryCode != null) {
						pRecipientInfo.setCountryCode(strCountryCode);
					}
					for(int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
						replaceWord = pRecipient.getReplaceWords().get(n);
						if(replaceWord != null) {
							pRecipientInfo.addReplaceWords(replaceWord);
						}
					}
					pMtMmsReq.addRecipient(pRecipientInfo);
					logger.info(" recipient {}", hidePersonalInfo_r(recipient));
				}

				int ttl = pSockMtMmsReq.getTtl();
				if(ttl != -1) {
					// TTL and the client request time are encoded as 4-byte integer fields, and
					// only when the socket request carried a value other than -1.
					pMtMmsReq.setTtl(new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl)));
				}

				int clntreq = pSockMtMmsReq.getRequestDateTime();
				if(clntreq != -1) {
					pMtMmsReq.setDateClientReq(new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte(clntreq)));
					logger.info(" client req {}", clntreq);
				}

				clientkey = StringUtil.nvl(pSockMtMmsReq.getClientMsgKey());
				clientid = StringUtil.nvl(pSockMtMmsReq.getUserId());

				String attName = null;
				int attCarrier = -1;
				String strAttachFileKey = null;
				String subPath = null;
				// GroupKey starts at 0 and is replaced by the attach_file_group_key that the
				// procedure returns. Each later attachment is therefore inserted with the key
				// returned for the one before it.
				int GroupKey = 0; // tibero: start value 0
				// subPaths and carriers record each attachment's sub path and carrier by list
				// position, so rows read back later can be matched by their 1-based sequence.
				String[] subPaths = new String[pSockMtMmsReq.getAttachContentCnt()];
				int[] carriers = new int[pSockMtMmsReq.getAttachContentCnt()];
				for (int i = 0; i < pSockMtMmsReq.getAttachContentCnt(); i++) {
					IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq.getAttachContentInfoList().get(i);
					attName = attinfo.getContentName();
					attCarrier = attinfo.getCarrier();

					strQuery = " begin "
					+ cfDbSpPrefix + cfPkgMmt + "." + " sp_em_sock_mmt_file_grp_insert "
					+ "( ?, ?, ?, ?, ?, ? ); \n"
					+ " end; \n";

					// Closes the previous iteration's cursor and statement before a new call is
					// prepared for each attachment. On the first pass both are null, and the empty
					// catches absorb that.
					try{rset.close();}catch(Exception ee){}
					try{cstmt.close();}catch(Exception ee){}
					cstmt = conn.prepareCall(strQuery);

					subPath = attinfo.getSubPath();
					subPaths[i] = subPath;
					carriers[i] = attCarrier;
					cstmt.registerOutParameter(1, -17);
					// bind data and execute query
					cstmt.setInt(2, GroupKey);
					// Attachment sequence numbers are 1-based: the attachment at list index 0 is
					// stored as sequence 1.
					cstmt.setInt(3, i+1);
					cstmt.setString(4, subPath);
					cstmt.setString(5, attName);
					cstmt.setInt(6, attCarrier);

					logger.info(" call {} {} {} {} {} ", GroupKey, i+1, subPath, attName, attCarrier);
					cstmt.execute();

					rset = (ResultSet) cstmt.getObject(1);
					if (rset != null) {
						while (rset.next()) {
							GroupKey = rset.getInt("attach_file_group_key");
						}
					} else {
						// A null cursor resets the key to 0, which is then used by the next
						// attachment and by the group select below.
						GroupKey = 0;
					}
				}
				strQuery = " begin "
				+ cfDbSpPrefix + cfPkgMmt + "." + " sp_em_sock_mmt_file_grp_select "
				+ "( ?, ?  ); \n"
				+ " end; \n";
				try{rset.close();}catch(Exception ee){}
				try{cstmt.close();}catch(Exception ee){}
				cstmt = conn.prepareCall(strQuery);
				cstmt.registerOutParameter(1, -17);
				cstmt.setInt(2, GroupKey);
				cstmt.execute();
				rset = (ResultSet) cstmt.getObject(1);

				if (rset != null) {
					while (rset.next()) {
						int seq = rset.getInt("attach_file_seq");
						if (seq >= 1 && seq <= subPaths.length) {
							subPath = subPaths[seq - 1];
							attCarrier = carriers[seq - 1];
						}
						subPath = StringUtil.replace(subPath, "/", "?");

						strAttachFileKey = rset.getString("attach_file_seq") + "_";
						strAttachFileKey += subPath + "@";
						strAttachFileKey += rset.getString("attach_file_name");
						pMtMmsReq.addAttachFileKey( attCarrier, StringUtil.addNull(strAttachFileKey) );
					}
				}

				int msgtype = pSockMtMmsReq.getMsgType();
				if(msgtype != -1) {
					// The message type is written as a 2-byte field, and only when the request
					// supplied one.
					pMtMmsReq.setMsgType(new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.intToByte(msgtype)));
				}

				mtrefkey = StringUtil.nvl(pSockMtMmsReq.getPaymentCode());
				if (mtrefkey != "") {
					mtrefkey = StringUtil.addNull(mtrefkey);
					pMtMmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(mtrefkey), mtrefkey.getBytes()));
				}

				logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

				// Service type "2" marks an MMS with attachments and "3" one without.
				// selectSockRslt maps both to report type 1003 and the MMT report queue.
				if(pSockMtMmsReq.getAttachContentCnt() > 0) {
					cstmtMmt.setString(1, "2");
				} else {
					cstmtMmt.setString(1, "3");
				}
				// As in the SMS paths, only the last recipient's number is bound. Parameter 10
				// receives that recipient's net, or -1 when it had none.
				cstmtMmt.setString(2, recipient);
				cstmtMmt.setString(3, callback.trim());

				cstmtMmt.setString(4, StringUtil.nvl(subject.trim()));
				//content(LONG 문자열)
				cstmtMmt.setString(5, StringUtil.nvl(content.trim()));

				cstmtMmt.setString(6, "1");
				cstmtMmt.setString(7, StringUtil.nvl(clientid));
				cstmtMmt.setString(8, StringUtil.nvl(clientkey));
				cstmtMmt.setString(9, StringUtil.nvl(mtrefkey.trim()));
				cstmtMmt.setInt(10, iRNet);

				// The group key from the attachment loop links the message row to its files. With
				// no attachments it stays 0.
				cstmtMmt.setInt(11, GroupKey);

				try{rset.close();}catch(Exception ee){}
				// The MMT statement has no cursor out parameter, so its rows are read directly
				// from executeQuery. The last mt_pr becomes the packet's client message key.
				rset = cstmtMmt.executeQuery();

				if (rset != null) {
					while (rset.next()) {
						clientMsgKey = rset.getString("mt_pr");
						logger.info(" mt_pr {}", clientMsgKey);

						pMtMmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
					}
				}

				pMtMmsReq.setEmmaTag(Integer.toString(dbIndex));
				logger.info("dbindex {}", dbIndex);
				byte[] smtbuf = pMtMmsReq.encodePacket(EmmaController.auCryptoMethod);
				// MMS uses a single queue, so no old-gateway prefix routing applies here.
				queue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK MMT QUE: {}/0/{}/{}/{}", clientMsgKey,
						hidePersonalInfo_r(recipient), clientid, clientkey);

				conn.commit();
			} else {
				throw new DBException("DB Connection is not available.");
			}
		} catch(SQLException e) {
			try{conn.rollback();}catch(Exception ee){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(DBException e) {
			try{conn.rollback();}catch(Exception ee){}
			throw e;
		} catch(Exception e) {
			try{conn.rollback();}catch(Exception ee){}
			throw new SysException(e);
		}finally{
			try{rset.close();}catch(Exception ee){}
			try{cstmt.close();}catch(Exception ee){}
		}

		// updatedCount is never incremented in this method, so a successful call returns 0.
		return updatedCount;
	}


	/**
	 * SOCKET MMT 전송 결과를 클라이언트로 전송하기 위해 DB로 부터 조회한다.
	 *
	 * @throws IBException
	 */
	@Override
	public int execSockMmtRsltSelect() throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;
		int enqueCnt = 0;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		try {
			// Unlike the SMT variant, this method disables auto-commit itself and commits once
			// more after the loop, in addition to the per-row commits inside selectSockRslt.
			conn.setAutoCommit(false);

			logger.debug("mmt select before ");
			strQuery = " begin "
				+ cfDbSpPrefix + cfPkgMmt + "." + cfSpSockMmtRsltSelect + "( ? ); \n"
				+ " end; \n";

			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, -17);

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			String sqlUpdate = " begin "
				+ cfDbSpPrefix + cfPkgMmt + "." + cfSpSockMmtRsltUpdate + "(?, ?, ?); \n"
				+ " end; \n";

			cstmtUp = conn.prepareCall(sqlUpdate);
			logger.debug("in query{}  ", strQuery);
			logger.debug("in update query{}  ", sqlUpdate);

			if (rset != null) {
				while (rset.next()) {
					logger.debug("in rset  ");
					// enqueCnt is assigned each row's result rather than summed, so it ends as 1
					// after any processed row and 0 otherwise.
					enqueCnt = this.selectSockRslt(rset, cstmtUp);
				}
			}

			conn.commit();
		} catch(SQLException e) {
			try{conn.rollback();}catch(Exception ee){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e) {
			// Failures from selectSockRslt arrive here and are wrapped in IBException again. Only
			// work not yet committed is rolled back.
			try{conn.rollback();}catch(Exception ee){}
			throw new IBException(e);
		} finally {
			try{rset.close();}catch(Exception ee){}
			try{cstmt.close();}catch(Exception ee){}
			try{cstmtUp.close();}catch(Exception ee){}
		}

		return enqueCnt;
	}
	/**
	 * SOCKET SMT/MMT 조회된 결과를 사용자가 지정한 클라이언트 접속 큐로 put 한다.
	 *
	 * @throws IBException
	 */
	public int selectSockRslt(ResultSet rset, CallableStatement cstmtUp) throws IBException {
		// Handles only the current cursor row, since the caller advances the cursor. It builds a
		// report packet, enqueues it on the client's report queue, marks the row through cstmtUp
		// and commits, returning 1 on success.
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
		String rsltmsg = null ;
		String serviceType = null;

		int reportType = -1;
		long lDateRslt = 0;

		try {
			// Auto-commit is off, so the update and the commit below form one transaction per row.
			// A failure rolls back that row's update even though its packet may already be queued.
			conn.setAutoCommit(false);

			// from recored set
			clientMsgKey    = rset.getString("mt_pr");
			serviceType    = StringUtil.nvl(rset.getString("service_type"));
			recipientNum    = StringUtil.phoneFormat(rset.getString("recipient_num"));
			ibcode          = StringUtil.nvl(rset.getString("mt_report_code_client"));
			carrier         = rset.getInt("carrier");

			Timestamp dateRslt = rset.getTimestamp("date_rslt");
			if(dateRslt != null) {
				lDateRslt = dateRslt.getTime();
			}

			clientid            = StringUtil.nvl(rset.getString("client_id"));
			clientkey       = StringUtil.nvl(rset.getString("client_key"));
			rsId            = StringUtil.nvl(rset.getString("rs_id"));
			rsltmsg            = StringUtil.nvl(rset.getString("mt_report_msg"));
			pMtReptReq = new IBPduMtReportReq();
			// The report's client message key field is filled from client_key, not from mt_pr;
			// mt_pr is used only for logging and the update.
			IBField fClientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, StringUtil.getByteLength(clientkey), clientkey.getBytes());
			IBField fRecipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, StringUtil.getByteLength(recipientNum), recipientNum.getBytes());

			// Service type maps to report type as follows: "0" gives 1001, "1" gives 1002, "2" and
			// "3" give 1003, and anything else, including an empty value, falls back to 1001.
			if(serviceType.equals("0"))
				pMtReptReq.setReportType(1001);
			else if(serviceType.equals("1"))
				pMtReptReq.setReportType(1002);
			else if(serviceType.equals("2"))
				pMtReptReq.setReportType(1003);
			else if(serviceType.equals("3"))
				pMtReptReq.setReportType(1003);
			else
				pMtReptReq.setReportType(1001);

			logger.info("service type: {}", serviceType);

			pMtReptReq.setClientMsgKey(fClientMsgKey);
			pMtReptReq.setRecipientOrder(0);
			pMtReptReq.setRecipientNum(fRecipientNum);
			pMtReptReq.setCarrier(carrier);
			pMtReptReq.setEmmaTag(clientid);
			// date_rslt is converted from milliseconds to whole seconds; for example, 5,500 ms
			// becomes 5. A null timestamp sends 0.
			pMtReptReq.setDateRslt(lDateRslt / 1000);
			pMtReptReq.setMtReportCodeIB(ibcode);
			pMtReptReq.setRsId(rsId);

			reportType = pMtReptReq.getReportType();
			logger.info("reporttype type: {}", reportType);
			byte[] buf = null;
			// Reports of type 1003 go to the MMT report queue for client_id. Every other type goes
			// to the SMT queue, and before encoding its emma tag is replaced by mt_report_msg; MMT
			// reports keep client_id as the tag.
			switch(reportType) {
				case 1003:
					// Queue에 Report를 적재한다.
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
					break;
			}

			// Runs after the enqueue and before the commit, so a failed update rolls back the row
			// while the report stays queued.
			this.execSockRsltUpdate(cstmtUp, clientMsgKey, clientkey, clientid);

			conn.commit();
			enqueCnt++;
		} catch(IBException e) {
			// An IBException raised in the body is rolled back and rethrown as a SysException.
			try{conn.rollback();}catch(Exception ee){}
			throw new SysException(e);
		} catch(SQLException e) {
			try{conn.rollback();}catch(Exception ee){}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch(Exception e) {
			try{conn.rollback();}catch(Exception ee){}
			throw new IBException(e);
		}

		return enqueCnt;
	}

	/**
	 * 전송시작, 서비스 시작인 경우 RSLT UPDATE
	 */
	private boolean execSockRsltUpdate(CallableStatement cstmt, String clientmsgkey, String clientkey, String clientid)
			throws SQLException {

		//bind data and execute query
		cstmt.setString(1, clientmsgkey);
		cstmt.setString(2, clientkey);
		cstmt.setString(3, clientid);
		// Binds mt_pr, the client key and the client id, in that order, to the update procedure.
		// It always returns true, and SQL errors propagate to selectSockRslt, which rolls back.
		cstmt.executeUpdate();
		return true;
	}
	/**
	 * DB 연결을 해제하고, 객체를 해제한다.
	 * */
	@Override
	public void close() {
		// Closes the socket server queue factory before the base class releases its resources,
		// then empties the prefix list.
		EmmaSockServerQueFactory.close();
		super.close();
		this.PreFixList.clear();
	}

	/**
	 * This single-argument form does no work and reports 0 records; only the overloads that take
	 * queues perform an insert.
	 */
	@Override
	public int execSockSmtInsert(IBPduSocketMtSmsReq sockMtSmsReq)
			throws IBException {
		return 0;
	}

	/**
	 * Like the SMT single-argument form, this does no work and returns 0.
	 */
	@Override
	public int execSockUrlInsert(IBPduSocketMtUrlReq sockMtUrlReq)
			throws IBException {
		return 0;
	}

}
