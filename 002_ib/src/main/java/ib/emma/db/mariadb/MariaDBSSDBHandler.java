/*
 * Takes socket-level MT requests (SMS, URL, MMS), records each one through MariaDB stored
 * procedures, then encodes a gateway PDU and puts it on a queue. Result polling runs the other
 * way: a select procedure returns result rows, and selectSockRslt turns each row into a report
 * PDU, queues it for the owning client and marks the row with an update procedure. Both insert
 * statements (cstmtSmt, cstmtMmt) and the connection come from the superclass and are shared.
 * createCallableStatement must run before the SMT, URL or MMS inserts. The queue-taking insert
 * methods and selectSockRslt turn auto-commit off, so each request or result row becomes one
 * transaction. Every init variant fills PreFixList, and close clears it.
 */
package ib.emma.db.mariadb;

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

public class MariaDBSSDBHandler extends SSDBHandler {

	/**
	 * Three-character recipient prefixes. In old-gateway mode, a recipient that starts with one of
	 * these goes to the primary queue and any other goes to the old queue. Every init variant
	 * fills the list and close clears it.
	 */
	private Vector<String> PreFixList;
	
	public MariaDBSSDBHandler(){
		super();
	}

	
	/**
	 * The index goes to the superclass as dbIndex, which the insert methods later pad into the
	 * Emma tag of each outbound PDU.
	 */
	public MariaDBSSDBHandler(int _dbIndex){
		super(_dbIndex);
	}
	
	
	@Override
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

	
	@Override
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

	
	@Override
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

	
	@Override
	public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws IBException {

		String strQuery = null;
		boolean ret = true;

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}//if

		try {
			if (useSmt) {
				// The old statement is closed first, so a repeated call does not leave it open. On
				// the first call cstmtSmt is null, and the empty catch absorbs the resulting
				// exception.
				try { cstmtSmt.close(); cstmtSmt = null; } catch(Exception e){}
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSockSmtInsert).
						append("(?, ?, ?, ?, ?, ? , ?)} ").toString();
				cstmtSmt = conn.prepareCall(strQuery);
				if(cstmtSmt == null) ret = false;
			} //if
			
			if (useMmt) {
				try { cstmtMmt.close(); cstmtMmt = null;} catch(Exception e){}
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSockMmtInsert).
						append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				cstmtMmt = conn.prepareCall(strQuery);
				if(cstmtMmt == null) ret = false;
			} //if

			return ret;

		} catch(SQLException e){
			// On failure, both statements are closed, whichever was being prepared. The empty
			// catches cover statements that are still null.
			try { cstmtSmt.close(); } catch(Exception e1){}
			try { cstmtMmt.close(); } catch(Exception e1){}
			
			// sqlStateCodeCheck sorts the failure: states it accepts surface as DBException, all
			// others as SysException.
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}//if-else
		}
		
	}//createCallableStatement()

	
	@Override
	public int execSockSmtInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtSmsReq pSockMtSmsReq, IBPduMtSmsReq pMtSmsReq) throws SysException {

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
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}//if

			conn.setAutoCommit(false);

			// Parameter 1 and the PDU service type are both "0" here. The URL path uses "1" and
			// the MMS path "2" or "3", and selectSockRslt maps these back to report types.
			cstmtSmt.setString(1, "0");

			pMtSmsReq.setServiceType("0");
			
			clientkey = StringUtil.nvl(pSockMtSmsReq.getClientMsgKey());
			// The PDU gets the addNull form of each string, while the procedure parameters below
			// get the plain values.
			pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));
				
			content = StringUtil.nvl(pSockMtSmsReq.getContent());
			pMtSmsReq.setContent(StringUtil.addNull(content));			

			callback = pSockMtSmsReq.getCallback();
			pMtSmsReq.setCallback(StringUtil.addNull(callback));
			
			int iRNet = -1;
			String strNpSend = null;
			String strCountryCode = null;
			String replaceWord = null;
			
			// add each recipient to pMtSmsReq.
			for (int i=0; i<pSockMtSmsReq.getRecipientCnt(); i++) {

				// Resetting per iteration keeps one recipient's optional values from carrying into
				// the next.
				iRNet = -1;
				strNpSend = null;
				strCountryCode = null;
				replaceWord = null;
				
				IBPduSocketRecipientInfo pRecipient = pSockMtSmsReq.getRecipientInfoList().get(i);

				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
				pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
				
				recipient = pRecipient.getRecipientNum();
				pRecipientInfo.setRecipientNum( StringUtil.addNull(recipient) );

				iRNet = pRecipient.getRecipientNet();
				// A net of -1 and null NP-send or country code mean "not given", so the PDU keeps
				// its defaults for those fields. Null replace words are skipped.
				if (iRNet != -1) pRecipientInfo.setRecipientNet( iRNet );

				strNpSend = pRecipient.getRecipientNpsend();
				if (strNpSend != null) pRecipientInfo.setRecipientNpsend( strNpSend );

				strCountryCode = pRecipient.getCountryCode();
				if (strCountryCode != null) pRecipientInfo.setCountryCode( strCountryCode );
				
				for (int n=0; n<pRecipient.getReplaceWordsSize(); n++) {
					replaceWord = pRecipient.getReplaceWords().get(n);
					if (replaceWord != null) pRecipientInfo.addReplaceWords( replaceWord );
				}

				// After the loop, recipient holds the last recipient's number. That is the value
				// bound to the procedure and used for queue routing.
				pMtSmsReq.addRecipient(pRecipientInfo);

				logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
			}//for

			// Emma TTL.
			int ttl = pSockMtSmsReq.getTtl();
			// A TTL of -1 means none was sent, so the PDU TTL is left unset.
			if (ttl != -1) pMtSmsReq.setTtl(ttl);

			// Payment Code.
			clientid = StringUtil.nvl(pSockMtSmsReq.getUserId());
			mtrefkey = StringUtil.nvl(pSockMtSmsReq.getPaymentCode());
			if (mtrefkey != "") {
				mtrefkey = StringUtil.addNull(mtrefkey);
				// Here the field length is String.length() of the terminated value, whereas the
				// MMS path measures with StringUtil.getByteLength.
				pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
			}//if

			logger.debug(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

			// Set introw.
			cstmtSmt.setString(2, recipient);
			cstmtSmt.setString(3, callback);
			cstmtSmt.setString(4, content);
			// nvl turns null client id and key into non-null strings before binding. mtrefkey is
			// already non-null from the nvl above, so trim cannot throw.
			cstmtSmt.setString(5, StringUtil.nvl(clientid));
			cstmtSmt.setString(6, StringUtil.nvl(clientkey));
			cstmtSmt.setString(7, StringUtil.nvl(mtrefkey.trim()));
			
			// After with actual sp name in properties.
			rset = cstmtSmt.executeQuery();

			// The procedure returns the generated mt_pr key. With several rows the last one wins.
			// With none, the PDU keeps the client key set earlier and clientMsgKey stays null in
			// the logs.
			if (rset != null) {
				while (rset.next()) {
					clientMsgKey = rset.getString("mt_pr");		// Emma generated unique.
					logger.debug(" mt_pr {}", clientMsgKey);
					pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
				}//while
			}//if

			// Set DB Index into client message key.
			pMtSmsReq.setEmmaTag(StringUtil.fillChar(dbIndex,4,2,'0'));	// DB Index is set. ex) '0006'.
			// encode packet.
			byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);

			// how we use QUE depending on use prefix.
			boolean inPrefix = true;
			// inPrefix starts true, so routing only changes in old-gateway mode with a recipient
			// longer than 3 characters. Example: "0105551234" has prefix "010", which is in the
			// list, so it goes to queue; "0505551234" has prefix "050", which is not, so it goes
			// to oldqueue. If there were no recipients, recipient is null here and the resulting
			// exception ends in rollback and SysException.
			if (recipient.length() > 3) {
				String strPrefix = recipient.substring(0,3);				
				if (cfUseOldGateway) {
					inPrefix = false;
					for (int i=0; i<PreFixList.size(); i++) {
						if (PreFixList.get(i).equals(strPrefix)) {
							inPrefix = true;
							break;
						}//if
					}//for
				}//if
			}//if

			// new/old Queue put.
			if (inPrefix) {
				// The enqueue happens before commit, so a failure in encodePacket or putToTail
				// still rolls back the procedure insert.
				queue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
			} else {
				oldqueue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
			}//if-else

			conn.commit();
			updatedCount++;	// MT Client request count.

			return updatedCount;

		} catch(SQLException e) {
			// Rollback is best effort. printError reports the request before the exception is
			// translated by SQL state.
			try { conn.rollback(); } catch (Exception e1) { }

			if (pSockMtSmsReq != null) pSockMtSmsReq.printError();
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}//if-else

		} catch(DBException e1) {
			// DBException, including the "not available" check at the top, is rethrown unchanged
			// so callers can tell it apart from wrapped failures.
			try { conn.rollback(); } catch (Exception e2) { }
			throw e1;
			
		} catch(Exception e3){
			try { conn.rollback(); } catch (Exception e4) { }
			if (pSockMtSmsReq != null) pSockMtSmsReq.printError();

			throw new SysException(e3);

		} finally {
			// The empty catch absorbs a null rset when executeQuery never ran.
			try { rset.close(); } catch(Exception e) { }
		}//try
		
	}//execSockSmtInsert()

	
	@Override
	public int execSockUrlInsert(IBQue queue, IBQue oldqueue, IBPduSocketMtUrlReq pSockMtUrlReq, IBPduMtSmsReq pMtSmsReq) throws SysException {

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
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}//if

			conn.setAutoCommit(false);

			// The shared SMT statement is reused, so URL rows go through the same 7-parameter
			// procedure as SMS rows and differ only in this first parameter.
			cstmtSmt.setString(1, "1");

			pMtSmsReq.setServiceType("1");
			
			clientkey = StringUtil.nvl(pSockMtUrlReq.getClientMsgKey());
			pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));
			
			logger.debug(" clientkey{}", clientkey);
			
			String strURL = pSockMtUrlReq.getUrl();
			content = new StringBuilder(String.valueOf(strURL)).append(" ").append(pSockMtUrlReq.getContent()).toString();
			pMtSmsReq.setContent(StringUtil.addNull(content));			

			callback = pSockMtUrlReq.getCallback();
			pMtSmsReq.setCallback(StringUtil.addNull(callback));
			logger.debug(" callback {}", hidePersonalInfo_c(callback));
			
			int iRNet = -1;
			String strNpSend = null;
			String strCountryCode = null;
			String replaceWord = null;

			// add each recipient to pMtSmsReq.
			for (int i=0; i<pSockMtUrlReq.getRecipientCnt(); i++) {

				// Each recipient is copied exactly as in the SMS path. The last one's number ends
				// up bound and routed.
				iRNet = -1;
				strNpSend = null;
				strCountryCode = null;
				replaceWord = null;
				
				IBPduSocketRecipientInfo pRecipient = pSockMtUrlReq.getRecipientInfoList().get(i);

				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
				pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
				
				recipient = pRecipient.getRecipientNum();
				pRecipientInfo.setRecipientNum( StringUtil.addNull(recipient) );
				logger.debug(" recipient{}", hidePersonalInfo_r(recipient));

				iRNet = pRecipient.getRecipientNet();
				if (iRNet != -1) pRecipientInfo.setRecipientNet( iRNet );

				strNpSend = pRecipient.getRecipientNpsend();
				if (strNpSend != null) pRecipientInfo.setRecipientNpsend( strNpSend );

				strCountryCode = pRecipient.getCountryCode();
				if (strCountryCode != null) pRecipientInfo.setCountryCode( strCountryCode );
				
				for (int n=0; n<pRecipient.getReplaceWordsSize(); n++) {
					replaceWord = pRecipient.getReplaceWords().get(n);
					if (replaceWord != null) pRecipientInfo.addReplaceWords( replaceWord );
				}

				pMtSmsReq.addRecipient(pRecipientInfo);

				logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
			}//for

			// Emma TTL.
			int ttl = pSockMtUrlReq.getTtl();
			if (ttl != -1) pMtSmsReq.setTtl(ttl);

			// Payment Code.
			clientid = StringUtil.nvl(pSockMtUrlReq.getUserId());
			logger.debug(" clientid{}", clientid);
			mtrefkey = StringUtil.nvl(pSockMtUrlReq.getPaymentCode());
			if (mtrefkey != "") {
				mtrefkey = StringUtil.addNull(mtrefkey);
				pMtSmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, mtrefkey.length(), mtrefkey.getBytes()));
			}//if

			logger.debug(" clientkey {}, clientid {}, recipient {} ", clientkey, clientid, hidePersonalInfo_r(recipient));
			
			// Parameter order matches the SMS path: recipient, callback, combined content, client
			// id, client key, payment code.
			cstmtSmt.setString(2, recipient);
			cstmtSmt.setString(3, callback);
			cstmtSmt.setString(4, content);
			cstmtSmt.setString(5, StringUtil.nvl(clientid));
			cstmtSmt.setString(6, StringUtil.nvl(clientkey));
			cstmtSmt.setString(7, StringUtil.nvl(mtrefkey.trim()));
			
			// After with actual sp name in properties.
			rset = cstmtSmt.executeQuery();

			if (rset != null) {
				while (rset.next()) {
					clientMsgKey = rset.getString("mt_pr");
					logger.debug(" mt_pr {}", clientMsgKey);
					pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
				}//while
			}//if

			// Set DB Index into client message key.
			pMtSmsReq.setEmmaTag(StringUtil.fillChar(dbIndex,4,2,'0'));	// DB Index is set. ex) '0006'.
			// encode packet.
			byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);

			// how we use QUE depending on use prefix.
			boolean inPrefix = true;
			// Same routing rule as the SMS path: only old-gateway mode with a known
			// three-character prefix or a short recipient keeps the packet on the primary queue.
			if (recipient.length() > 3) {
				String strPrefix = recipient.substring(0,3);				
				if (cfUseOldGateway) {
					inPrefix = false;
					for (int i=0; i<PreFixList.size(); i++) {
						if (PreFixList.get(i).equals(strPrefix)) {
							inPrefix = true;
							break;
						}//if
					}//for
				}//if
			}//if

			// new/old Queue put.
			if (inPrefix) {
				queue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
			} else {
				oldqueue.putToTail(smtbuf, smtbuf.length);
				logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
			}//if-else
			
			conn.commit();
			// One request counts as one, whatever the recipient count.
			updatedCount++;	// Mt Client request count;

			return updatedCount;

		} catch(SQLException e) {
			try { conn.rollback(); } catch (Exception ex) { }

			if (pSockMtUrlReq != null) pSockMtUrlReq.printError();
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}//if-else

		} catch(DBException e1) {
			try { conn.rollback(); } catch (Exception e2) { }
			throw e1;
			
		} catch(Exception e3){
			try { conn.rollback(); } catch (Exception e4) { }
			if (pSockMtUrlReq != null) pSockMtUrlReq.printError();

			throw new SysException(e3);

		}//try
		
	}//execSockUrlInsert()


	@Override
	public int execSockSmtRsltSelect() throws IBException {

		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;

		int enqueCnt = 0;

		if (isConnected() == false) {
			throw new DBException("DB connection is not available.");
		}//if

		try {

			conn.setAutoCommit(false);
			logger.debug("select before ");

			strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSockSmtRsltSelect).append("()} ").toString();

			cstmt = conn.prepareCall(strQuery);

			rset = cstmt.executeQuery();

			String sqlUpdate = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSockSmtRsltUpdate).append("(?, ?, ?)} ").toString();
			cstmtUp = conn.prepareCall(sqlUpdate);
			

			if (rset != null) {
				while (rset.next()) {
					logger.debug("in rset  ");

					// selectSockRslt reads the current row without advancing it and commits per
					// row. A row that fails with IBException adds 0 and the loop continues, while
					// an SQL failure aborts the remaining rows.
					enqueCnt += selectSockRslt(rset,  cstmtUp);
				}//while
			}//if
			
			// DB Commit.
			conn.commit();

		} catch(SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}//if-else
			
		} catch(Exception e2){
			try { conn.rollback(); } catch (Exception e1) { }
			// Any non-SQL failure is rolled back and wrapped as IBException.
			throw new IBException(e2);
			
		} finally {
			try { rset.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			try { cstmtUp.close(); } catch (Exception e) { }
		}//try
			
		return enqueCnt;

	}//execSockSmtRsltSelect()

	
	/**
	 * Binds the mt_pr key, client key and client id in that order. It always returns true, and an
	 * SQLException reaches the caller, which rolls back.
	 */
	private boolean execSockRsltUpdate(CallableStatement cstmt,  String clientmsgkey, String clientkey, String clientid) throws SQLException {
		
		cstmt.setString(1, clientmsgkey);
		cstmt.setString(2, clientkey);
		cstmt.setString(3, clientid);
			
		cstmt.executeUpdate();
		
		return true;
	}//execSockRsltUpdate
	
	
	@Override
	public int execSockMmtInsert(IBQue queue, IBPduSocketMtMmsReq pSockMtMmsReq, IBPduMtMmsReq pMtMmsReq) throws SysException {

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
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}//if

			conn.setAutoCommit(false);

			// Subject.
			subject = StringUtil.addNull(pSockMtMmsReq.getSubject().trim());	// Check subject null-terminated.
			// Subject, content and payment-code lengths use StringUtil.getByteLength, while the
			// callback at 588 uses String.length().
			pMtMmsReq.setSubject(new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(subject), subject.getBytes()));
			logger.debug(" subject {} / {}", subject, pSockMtMmsReq.getSubject());

			// Content.
			content = StringUtil.addNull(pSockMtMmsReq.getContent());	// Check content null-terminated.
			pMtMmsReq.setContent(new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content), content.getBytes()));
			logger.debug(" content {} / {}", content, pSockMtMmsReq.getContent());

			// Callback.
			callback = StringUtil.addNull(pSockMtMmsReq.getCallback());
			pMtMmsReq.setCallback(new IBField(PduConst.TC_CALLBACK, callback.length(), callback.getBytes()));

			int iRNet = -1;
			String strNpSend = null;
			String strCountryCode = null;
			String replaceWord = null;
			
			// add each recipient to pMtMmsReq.
			for (int i=0; i<pSockMtMmsReq.getRecipientCnt(); i++) {

				// The recipient copy works as in the SMS path. After the loop, iRNet holds the
				// last recipient's net, or -1, and is bound as parameter 10.
				iRNet = -1;
				strNpSend = null;
				strCountryCode = null;
				replaceWord = null;
				
				IBPduSocketRecipientInfo pRecipient = pSockMtMmsReq.getRecipientInfoList().get(i);

				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
				pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());
				
				recipient = pRecipient.getRecipientNum();
				pRecipientInfo.setRecipientNum( StringUtil.addNull(recipient) );

				iRNet = pRecipient.getRecipientNet();
				if (iRNet != -1) pRecipientInfo.setRecipientNet( iRNet );

				strNpSend = pRecipient.getRecipientNpsend();
				if (strNpSend != null) pRecipientInfo.setRecipientNpsend( strNpSend );

				strCountryCode = pRecipient.getCountryCode();
				if (strCountryCode != null) pRecipientInfo.setCountryCode( strCountryCode );
				
				for (int n=0; n<pRecipient.getReplaceWordsSize(); n++) {
					replaceWord = pRecipient.getReplaceWords().get(n);
					if (replaceWord != null) pRecipientInfo.addReplaceWords( replaceWord );
				}

				pMtMmsReq.addRecipient(pRecipientInfo);

				logger.info(" recipient {}", hidePersonalInfo_r(recipient));
			}//for

			// Emma TTL.
			int ttl = pSockMtMmsReq.getTtl();
			// TTL and client request time are each encoded as a 4-byte field through intToByte. A
			// value of -1 omits the field.
			if (ttl != -1) pMtMmsReq.setTtl(new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl)));

			// Client request.
			int clntreq = pSockMtMmsReq.getRequestDateTime();
			if (clntreq != -1) {
				pMtMmsReq.setDateClientReq(new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte(clntreq)));
				logger.info(" client req {}", clntreq);
			}//if

			// Client Key.
			clientkey = StringUtil.nvl(pSockMtMmsReq.getClientMsgKey());

			// Client ID.
			clientid = StringUtil.nvl(pSockMtMmsReq.getUserId());

			String attName = null;
			int attCarrier = -1;
			String strAttachFileKey = null;
			String subPath = null;
			// GroupKey starts at 0. Each insert call returns attach_file_group_key, which feeds
			// the next call, so all attachments join the group the first call creates. With no
			// attachments it stays 0 for the select and for parameter 11.
			int GroupKey = 0; // 초기화			
			
			// Attach file info.
			for (int i=0; i<pSockMtMmsReq.getAttachContentCnt(); i++) {
				IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq.getAttachContentInfoList().get(i);
				attName = attinfo.getContentName();
				attCarrier = attinfo.getCarrier();
				
				// The statement is prepared anew per attachment after closing the previous result
				// set and statement. The empty catches cover the nulls on the first pass. Sequence
				// numbers are 1-based (i+1).
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(" sp_em_sock_mmt_file_group_insert ( ?, ?, ?, ?, ? )} ").toString();
				try { rset.close(); } catch (Exception e) { }
				try { cstmt.close(); } catch (Exception e) { }
				cstmt = conn.prepareCall(strQuery);
				
				subPath = attinfo.getSubPath();
				cstmt.setInt(1, GroupKey); // group key
				cstmt.setInt(2, i+1); // seq
				cstmt.setString(3, subPath);
				cstmt.setString(4, attName);
				cstmt.setInt(5, attCarrier);
				logger.info(" {call {} {} {} {} {} ", GroupKey, i+1, subPath, attName, attCarrier);
				rset = cstmt.executeQuery();
				// A result set with no rows leaves GroupKey at its previous value. Only a null
				// result set resets it to 0.
				if (rset != null) {
					while (rset.next()) {
						GroupKey = rset.getInt("attach_file_group_key");
					}//while
				} else {
					GroupKey = 0;
				}//if
			}//for
			
			// Attach file info.
			strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(" sp_em_sock_mmt_file_group_select ( ? )} ").toString();
			try { rset.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			cstmt = conn.prepareCall(strQuery);
			cstmt.setInt(1, GroupKey); // group key
			rset = cstmt.executeQuery();
			if (rset != null) {
				while (rset.next()) {
					IBPduSocketAttachContentInfo attinfo = pSockMtMmsReq.getAttachContentInfoList().get(rset.getInt("attach_file_seq") - 1);
					subPath = StringUtil.replace(attinfo.getSubPath(),"/","?"); //부모 db에서 / 값을 ?로 치환 처리 / -> ?
					strAttachFileKey = new StringBuilder(String.valueOf(rset.getString("attach_file_seq"))).append("_").toString();
					strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(subPath).append("@").toString();
					strAttachFileKey = new StringBuilder(String.valueOf(strAttachFileKey)).append(rset.getString("attach_file_name")).toString();
					// add to Packet.
					pMtMmsReq.addAttachFileKey(attinfo.getCarrier(), StringUtil.addNull(strAttachFileKey));
				}//while
			}//if

			// message type.
			int msgtype = pSockMtMmsReq.getMsgType();
			// The message type is encoded as a 2-byte field, omitted when it is -1.
			if (msgtype != -1) pMtMmsReq.setMsgType(new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.intToByte(msgtype)));

			// Payment Code.
			mtrefkey = StringUtil.nvl(pSockMtMmsReq.getPaymentCode());
			if (mtrefkey != "") {
				mtrefkey = StringUtil.addNull(mtrefkey);
				pMtMmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(mtrefkey), mtrefkey.getBytes()));
			}//if

			logger.info(" clientkey {}, clientid {}, recipient {}", clientkey, clientid, hidePersonalInfo_r(recipient));

			// set introw data.
			if(pSockMtMmsReq.getAttachContentCnt() > 0) cstmtMmt.setString(1, "2");
			else  cstmtMmt.setString(1, "3");
			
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

			// After with actual sp name in properties.
			try { rset.close(); } catch (Exception e) { }
			rset = cstmtMmt.executeQuery();

			if (rset != null) {
				while (rset.next()) {
					clientMsgKey = rset.getString("mt_pr");
					logger.info(" mt_pr {}", clientMsgKey);
					pMtMmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
				}//while
			}//if

			// Set DB Index into client message key.
			pMtMmsReq.setEmmaTag(StringUtil.fillChar(dbIndex,4,2,'0'));	// DB Index is set. ex) '0006'.
			logger.info("dbindex {}", dbIndex);
			
			// encode packet.
			byte[] smtbuf = pMtMmsReq.encodePacket(EmmaController.auCryptoMethod);
			
			// Queue put.
			queue.putToTail(smtbuf, smtbuf.length);
			// The MMS packet always goes to the single given queue, after encoding and before
			// commit, so an enqueue failure rolls back the row and group inserts.
			logger.info("SOCK MMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfo_r(recipient), clientid, clientkey);
			
			conn.commit();

			return updatedCount;

		} catch(SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}//if-else

		} catch(DBException e1) {
			try { conn.rollback(); } catch (Exception e2) { }
			throw e1;
			
		} catch(Exception e3){
			try { conn.rollback(); } catch (Exception e4) { }
			throw new SysException(e3);

		} finally {
			// finally closes the last result set and the last group statement. The empty catches
			// cover the nulls left when no query ran.
			try { rset.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
		}//try
			
	}//execSockMmtInsert()

	
	@Override
	public int execSockMmtRsltSelect() throws IBException {

		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		String strQuery = null;

		int enqueCnt = 0;

		if (isConnected() == false) {
			throw new DBException("DB connection is not available.");
		}//if

		try {

			conn.setAutoCommit(false);
			logger.debug("mmt select before ");

			strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSockMmtRsltSelect).append("()} ").toString();
			cstmt = conn.prepareCall(strQuery);

			rset = cstmt.executeQuery();

			String sqlUpdate = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSockMmtRsltUpdate).append("(?, ?, ?)} ").toString();
			cstmtUp = conn.prepareCall(sqlUpdate);
			
			logger.debug("in query{}  ", strQuery);
			logger.debug("in update query{}  ", sqlUpdate);
			
			if (rset != null) {
				while (rset.next()) {

					logger.debug("in rset  ");

					// Each successful row adds 1. A row that raises IBException inside
					// selectSockRslt adds 0 and the loop continues.
					enqueCnt += selectSockRslt(rset,  cstmtUp);
				}//while
			}//if
			
			// DB Commit.
			conn.commit();

		} catch(SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}//if-else
			
		} catch(Exception e2){
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e2);
			
		} finally {
			try { rset.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			try { cstmtUp.close(); } catch (Exception e) { }
		}//try
			
		return enqueCnt;

	}//execSockMmtRsltSelect()

	

	/**
	 * Reads the current row of rset, which the caller has already advanced, and builds a report
	 * PDU. It puts the PDU on this client's report queue, marks the row through cstmtUp and
	 * commits. It returns 1 on success and 0 when an IBException is caught and logged; that catch
	 * does no rollback.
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
			// The recipient number is passed through StringUtil.phoneFormat before it is encoded
			// into the report.
			recipientNum = StringUtil.phoneFormat( rset.getString("recipient_num") );
			
			ibcode = StringUtil.nvl(rset.getString("mt_report_code_client"));
			carrier = rset.getInt("carrier");
			
			Timestamp dateRslt = rset.getTimestamp("date_rslt");
			// A null date_rslt leaves 0. The milliseconds become whole seconds at 910; for
			// example, 5,999 ms becomes 5.
			if (dateRslt != null) lDateRslt = dateRslt.getTime();
			
			clientid = StringUtil.nvl(rset.getString("client_id"));
			clientkey = StringUtil.nvl(rset.getString("client_key"));
			
			rsId = StringUtil.nvl(rset.getString("rs_id"));
			rsltmsg = StringUtil.nvl(rset.getString("mt_report_msg"));

			pMtReptReq = new IBPduMtReportReq();
			
			// The report's client message key carries the client_key column. mt_pr is used only
			// for the update call and the logs. clientkey is non-null because of nvl.
			IBField fClientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, StringUtil.getByteLength(clientkey), clientkey.getBytes());
			IBField fRecipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, StringUtil.getByteLength(recipientNum), recipientNum.getBytes());

			// Report type.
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
			}//if-else
			logger.info("service type: {}", serviceType);

			pMtReptReq.setClientMsgKey(fClientMsgKey);
			pMtReptReq.setRecipientOrder(0);
			pMtReptReq.setRecipientNum(fRecipientNum);
			pMtReptReq.setCarrier(carrier);
			
			// The Emma tag starts as the client id. The default branch replaces it with the result
			// message before encoding, so SMS/URL reports carry rsltmsg while 1003 reports carry
			// the client id.
			pMtReptReq.setEmmaTag(clientid);
			
			pMtReptReq.setDateRslt(lDateRslt/1000L);
			pMtReptReq.setMtReportCodeIB(ibcode);
			pMtReptReq.setRsId(rsId);

			reportType = pMtReptReq.getReportType();
			logger.info("reporttype type: {}", reportType);
			
			byte[] buf = null;

			// Report type 1003 goes to this client id's MMT report queue. Every other type goes to
			// its SMT report queue.
			switch(reportType) {
			case 1003:

				// Enqueue each tables.
				queue = EmmaSockServerQueFactory.getMmtRptQueInstance(clientid);
				
				// encode packet.
				buf = pMtReptReq.encodePacket();
				
				queue.putToTail(buf, buf.length);
				logger.info("MMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid, clientMsgKey, hidePersonalInfo_r(recipientNum), clientid, clientkey, ibcode, rsltmsg);
				break;

			default:
				// Enqueue each tables.
				queue = EmmaSockServerQueFactory.getSmtRptQueInstance(clientid);
				pMtReptReq.setEmmaTag(rsltmsg);	// result message to emma tag.

				// encode packet.
				buf = pMtReptReq.encodePacket();

				queue.putToTail(buf, buf.length);
				logger.info("SMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid, clientMsgKey, hidePersonalInfo_r(recipientNum), clientid, clientkey, ibcode, rsltmsg);
				break;
			}//switch

			// The row is marked only after a successful enqueue. If encoding or the queue put
			// throws IBException, no update is issued for that row.
			execSockRsltUpdate(cstmtUp, clientMsgKey, clientkey, clientid);
			
			// Committing per row keeps reports that were already marked even if a later row fails.
			conn.commit();

			enqueCnt++;

		} catch (IBException e) {
			logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());
		} catch(SQLException e3) {
			// An SQL failure in the update rolls back this row and is rethrown, which stops the
			// caller's loop.
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e3.getSQLState())) {
				throw new DBException(e3.getMessage(), e3);
			} else {
				throw new SysException(e3);
			}//if-else

		} catch(Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e);
		}//try

		return enqueCnt;
		
	}//selectSockRslt()
	

	@Override
	public void close() {

		super.close();
		// Clears the list that the init variants filled. It assumes one of them ran, since
		// PreFixList is null before that.
		PreFixList.clear();
		
	}//close

	@Override
	public int execSockSmtInsert(IBPduSocketMtSmsReq sockMtSmsReq) throws IBException {
		return 0;
	}


	@Override
	public int execSockUrlInsert(IBPduSocketMtUrlReq sockMtUrlReq) throws IBException {
		return 0;
	}

}//MariaDBSSDBHandler
