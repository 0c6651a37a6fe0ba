/*
 * Stores SMS, URL and MMS send requests that arrive over a socket by calling DB2 stored
 * procedures, and turns delivery results read back from the database into report packets on
 * per-client queues. Each insert method copies fields from the socket request PDU into a gateway
 * request PDU and binds the message values to an insert procedure prepared by
 * createCallableStatement. It takes the returned mt_pr as the message key, encodes the PDU,
 * enqueues it and only then commits. The two result-select methods run a select procedure and hand
 * each row to selectSockRslt, which enqueues a report, marks the row through an update procedure
 * and commits. All methods share the inherited connection conn and switch its auto-commit off.
 */
package ib.emma.db.db2;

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

public class DB2SSDBHandler extends SSDBHandler {

    /**
     * Three-digit recipient prefixes that keep an SMS or URL message on the main queue while
     * cfUseOldGateway is set. Each init overload fills it and close clears it, so it is null until
     * one of the init methods has run.
     */
    private Vector<String> PreFixList;

    public DB2SSDBHandler() {
    }

    /**
     *
     * @param dbIndex int
     */
    public DB2SSDBHandler(int dbIndex) {
        // dbIndex is kept by the parent and later stamped, as a decimal string, into the EMMA tag
        // of every SMS and MMS PDU this handler enqueues.
        super(dbIndex);
    }

    /**
     *
     * @throws IBException
     */
    public void init() throws IBException {
        super.init();
        // The list is rebuilt as a new Vector on every init call, so calling init twice does not
        // leave duplicate prefixes in it.
        PreFixList = new Vector<String>();
        PreFixList.add("010");
        PreFixList.add("011");
        PreFixList.add("016");
        PreFixList.add("017");
        PreFixList.add("018");
        PreFixList.add("019");
    }

    /**
     *
     * @param bOldGW boolean
     * @throws IBException
     */
    public void init(boolean bOldGW) throws IBException {
        super.init();
        // The flag is assigned after super.init(), so any value the parent's init gives it is
        // replaced by the argument. The insert methods read it to decide between the main queue
        // and the old queue.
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
     *
     * @param _sessManager SessionManager
     * @throws IBException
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
     *
     * @param useSmt boolean
     * @param useMmt boolean
     * @throws IBException
     * @return boolean
     */
    public boolean createCallableStatement(boolean useSmt, boolean useMmt) throws
            IBException {
        // Prepares the SMS insert call (seven placeholders) and the MMS insert call (eleven
        // placeholders) on the shared connection, each only when its flag is set. It must run
        // before execSockSmtInsert, execSockUrlInsert or execSockMmtInsert, because those bind
        // straight into cstmtSmt and cstmtMmt. It returns false when prepareCall yields null for a
        // requested statement.
        String strQuery = null;
        boolean ret = true;

        // DB 커넥션이 유효한지 확인
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }
        try {
            if (useSmt) {
                try {
                    // On the first call the statement is still null, so close throws. The
                    // exception is swallowed, which makes closing the old statement best-effort.
                    cstmtSmt.close();
                    cstmtSmt = null;
                }
                catch (Exception e) {
                }
                // With a prefix P and procedure name N this builds " call PN(?, ?, ?, ?, ?, ?, ?)
                // ", whose seven placeholders match the seven binds made by the SMS and URL insert
                // methods.
                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                        .append(cfSpSockSmtInsert).append("(?, ?, ?, ?, ?, ?, ?) ")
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
                }
                catch (Exception e) {
                }
                // The eleven placeholders match the eleven binds in execSockMmtInsert. Parameter 1
                // there carries the MMS type and parameter 11 the attachment group key.
                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                        .append(cfSpSockMmtInsert).append(
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString();
                cstmtMmt = conn.prepareCall(strQuery);
                if (cstmtMmt == null) {
                    ret = false;
                }
            }
            return ret;
        }
        catch (SQLException e) {
            // Both statements are closed whichever one failed, so this method has to run again
            // before another insert.
            try {
                cstmtSmt.close();
            }
            catch (Exception e1) {
            }
            try {
                cstmtMmt.close();
            }
            catch (Exception e1) {
            }
            // sqlStateCodeCheck in the parent classifies the SQLSTATE. A true result is surfaced
            // as DBException and anything else as SysException, the same mapping every method here
            // uses.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
    }

    /**
     *
     * @param queue IBQue
     * @param oldqueue IBQue
     * @param pSockMtSmsReq IBPduSocketMtSmsReq
     * @param pMtSmsReq IBPduMtSmsReq
     * @throws SysException
     * @return int
     */
    public int execSockSmtInsert(IBQue queue, IBQue oldqueue,
                                 IBPduSocketMtSmsReq pSockMtSmsReq,
                                 IBPduMtSmsReq pMtSmsReq) throws SysException {
        // Builds the gateway SMS PDU from the socket request, stores the message through the SMS
        // procedure with type "0", enqueues the encoded PDU and commits, returning 1. Every
        // recipient is copied into the PDU, but only the last one is bound to the procedure and
        // used for queue routing. With zero recipients, recipient stays null and the length check
        // further down throws, so the request is rolled back and reported as SysException.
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
            }

            // 각각 한개씩 처리하기 위해 auto commit을 사용하지 않는다
            conn.setAutoCommit(false);
            // sp's first parameter : smstype
            cstmtSmt.setString(1, "0"); //smstype

            // Because auto-commit is off, a failure after the procedure has run rolls back the
            // stored row. The same "0" is placed on the PDU, and in selectSockRslt a row whose
            // service_type is "0" becomes report type 1001.
            pMtSmsReq.setServiceType("0");

            String strNpSend = null;
            String strCountryCode = null;
            String replaceWord = null;

            // client_key
            clientkey = StringUtil.nvl(pSockMtSmsReq.getClientMsgKey());
            // The PDU gets the addNull form of the key, while the plain nvl value is kept for the
            // procedure's CLIENT_KEY parameter.
            pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));
            // Content
            content = StringUtil.nvl(pSockMtSmsReq.getContent());
            pMtSmsReq.setContent(StringUtil.addNull(content));

            callback = pSockMtSmsReq.getCallback();
            pMtSmsReq.setCallback(StringUtil.addNull(callback));
            // -1 marks a recipient that gave no network. It is reset for each recipient so that
            // one recipient's network never carries over to the next.
            int iRNet = -1;
            // Order and number are always copied. Network, NP-send and country code are copied
            // only when present, and null replace words are skipped.
            for (int i = 0; i < pSockMtSmsReq.getRecipientCnt(); i++) {
                iRNet = -1; // Network (초기화)
                strNpSend = null; // npsend yn
                strCountryCode = null; // Country Code
                replaceWord = null; // Replace word

                IBPduSocketRecipientInfo pRecipient =
                        pSockMtSmsReq.getRecipientInfoList().get(i); //Vector 리턴
                IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
                // Order
                pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

                // Recipient number
                recipient = pRecipient.getRecipientNum();
                pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
                // Network
                iRNet = pRecipient.getRecipientNet();
                if (iRNet != -1) {
                    pRecipientInfo.setRecipientNet(iRNet);
                }
                // NPsend
                strNpSend = pRecipient.getRecipientNpsend();
                if (strNpSend != null) {
                    pRecipientInfo.setRecipientNpsend(strNpSend);
                }
                // Country Code
                strCountryCode = pRecipient.getCountryCode();
                if (strCountryCode != null) {
                    pRecipientInfo.setCountryCode(strCountryCode);
                }
                // Replace Word
                for (int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
                    replaceWord = pRecipient.getReplaceWords().get
                            (n); //vector 리턴
                    if (replaceWord != null) {
                        pRecipientInfo.addReplaceWords(replaceWord);
                    }
                }
                // RecipientInfo 등록
                pMtSmsReq.addRecipient(pRecipientInfo);
                logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
            }
            // ttl
            int ttl = pSockMtSmsReq.getTtl();
            // -1 means the request gave no TTL, so the PDU keeps its own default.
            if (ttl != -1) {
                pMtSmsReq.setTtl(ttl);
            }
            // Client ID
            clientid = StringUtil.nvl(pSockMtSmsReq.getUserId());
            // mtref_key
            mtrefkey = StringUtil.nvl(pSockMtSmsReq.getPaymentCode());
            // When the check passes, the payment code is also carried in the PDU as a
            // TC_PAYMENT_CODE field, whose length is taken after addNull and so includes whatever
            // addNull appended.
            if (mtrefkey != "") {
                mtrefkey = StringUtil.addNull(mtrefkey);
                pMtSmsReq.setPaymentCode(new IBField(
                        PduConst.TC_PAYMENT_CODE,
                        mtrefkey.length(),
                        mtrefkey.getBytes()));
            }
            logger.debug(" clientkey {}, clientid {}, recipient {}", clientkey,
                             clientid, hidePersonalInfo_r(recipient));
            // MT_RECIPIENT
            cstmtSmt.setString(2, recipient);
            // MT_CALLBACK
            cstmtSmt.setString(3, callback);
            // MT_MSG
            cstmtSmt.setString(4, content);
            // CLIENT_ID
            cstmtSmt.setString(5, StringUtil.nvl(clientid));
            // CLIENT_KEY
            cstmtSmt.setString(6, StringUtil.nvl(clientkey));
            // MTREF_KEY
            cstmtSmt.setString(7, StringUtil.nvl(mtrefkey.trim()));
            // 실제 프로시져 실행
            rset = cstmtSmt.executeQuery();
            // The procedure returns the stored message's key in column mt_pr. If several rows come
            // back the last one wins, and if none do the PDU keeps the client key set earlier.
            if (rset != null) {
                while (rset.next()) {
                    clientMsgKey = rset.getString("mt_pr");
                    logger.debug(" mt_pr {}", clientMsgKey);
                    pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
                }
            }
            // Tags the PDU with this handler's database index, e.g. dbIndex 2 gives "2", so it can
            // be traced back to this database.
            pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
            // SMS and URL PDUs are encoded with the controller's crypto method, unlike the MMS
            // PDU.
            byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);
            // Routing rule: the main queue is used unless the old-gateway flag is set, the
            // recipient is longer than three characters, and its first three are not in
            // PreFixList. For example, with the flag set, "0101234567" stays on queue,
            // "0701234567" goes to oldqueue, and a three-character number always stays on queue.
            boolean inPrefix = true;
            /*----- 이전 gateway 번호 처리 start -----*/
            if (recipient.length() > 3) { //전화번호가 3자리를 넘을 때만 접두어 검사
                String strPrefix = recipient.substring(0, 3);
                if (cfUseOldGateway) {
                    inPrefix = false;
                    for(int i=0;i<PreFixList.size();i++) {
                        if(PreFixList.get(i).equals(strPrefix)) {
                            inPrefix = true;
                            break;
                        }
                    }
                }
            }
            if(inPrefix){
                queue.putToTail(smtbuf, smtbuf.length);
                logger.info("SOCK SMT QUE: {}/0/{}/{}/{}",
                            clientMsgKey, hidePersonalInfo_r(recipient), clientid,
                            clientkey);
            }
            else {
                oldqueue.putToTail(smtbuf, smtbuf.length);
                logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}",
                            clientMsgKey, hidePersonalInfo_r(recipient), clientid,
                            clientkey);
            }
            // The commit comes after the enqueue, so if encoding or enqueuing throws, the stored
            // row is rolled back rather than committed without a queued packet.
            conn.commit();
            updatedCount++;
            return updatedCount;
        }
        catch (SQLException e) {
            // Rollback errors are ignored so that the original SQLException is the one classified
            // and rethrown.
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            if (pSockMtSmsReq != null) {
                pSockMtSmsReq.printError();
            }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (DBException e) {
            // DBException, such as the closed-connection check above, is rethrown unchanged after
            // rollback rather than being wrapped.
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as a null recipient or a queue error, is wrapped in
            // SysException after rollback.
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            if (pSockMtSmsReq != null) {
                pSockMtSmsReq.printError();
            }
            throw new SysException(e);
        }
        finally {
            // rset is still null when the failure came before executeQuery. The resulting NPE is
            // swallowed.
            try {
                rset.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     *
     * @param queue IBQue
     * @param oldqueue IBQue
     * @param pSockMtUrlReq IBPduSocketMtUrlReq
     * @param pMtSmsReq IBPduMtSmsReq
     * @throws SysException
     * @return int
     */
    public int execSockUrlInsert(IBQue queue, IBQue oldqueue,
                                 IBPduSocketMtUrlReq pSockMtUrlReq,
                                 IBPduMtSmsReq pMtSmsReq) throws SysException {
        // Same flow as execSockSmtInsert, but with type "1" and content made of the URL, a space
        // and the text. For example, URL "U" and text "hi" give "U hi". A null URL or text is
        // written as "null" by String.valueOf and StringBuilder.append.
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
            }

            // 각각 한개씩 처리하기 위해 auto commit을 사용하지 않는다
            conn.setAutoCommit(false);
            // sp's first parameter : smstype
            cstmtSmt.setString(1, "1"); //smstype

            // In selectSockRslt a row whose service_type is "1" becomes report type 1002.
            pMtSmsReq.setServiceType("1");

            String strNpSend = null;
            String strCountryCode = null;
            String replaceWord = null;

            // client_key
            clientkey = StringUtil.nvl(pSockMtUrlReq.getClientMsgKey());
            pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientkey));
            logger.debug(" clientkey{}", clientkey);
            // Content
            String strURL = pSockMtUrlReq.getUrl();
            content = new StringBuilder(String.valueOf(strURL)).append(" ").
                      append(pSockMtUrlReq.getContent()).
                      toString();
            pMtSmsReq.setContent(StringUtil.addNull(content));

            callback = pSockMtUrlReq.getCallback();
            pMtSmsReq.setCallback(StringUtil.addNull(callback));
            logger.debug(" callback {}", hidePersonalInfo_c(callback));
            int iRNet = -1;
            // Copies recipients exactly as the SMS path does. Only the last recipient reaches the
            // procedure and the routing check.
            for (int i = 0; i < pSockMtUrlReq.getRecipientCnt(); i++) {
                iRNet = -1; // Network (초기화)
                strNpSend = null; // npsend yn
                strCountryCode = null; // Country Code
                replaceWord = null; // Replace word

                IBPduSocketRecipientInfo pRecipient =
                        pSockMtUrlReq.getRecipientInfoList().get(i); //Vector 리턴
                IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
                // Order
                pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

                // Recipient number
                recipient = pRecipient.getRecipientNum();
                pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
                logger.debug(" recipient{}", hidePersonalInfo_r(recipient));
                // Network
                iRNet = pRecipient.getRecipientNet();
                if (iRNet != -1) {
                    pRecipientInfo.setRecipientNet(iRNet);
                }
                // NPsend
                strNpSend = pRecipient.getRecipientNpsend();
                if (strNpSend != null) {
                    pRecipientInfo.setRecipientNpsend(strNpSend);
                }
                // Country Code
                strCountryCode = pRecipient.getCountryCode();
                if (strCountryCode != null) {
                    pRecipientInfo.setCountryCode(strCountryCode);
                }
                // Replace Word
                for (int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
                    replaceWord = pRecipient.getReplaceWords().get
                            (n); //vector 리턴
                    if (replaceWord != null) {
                        pRecipientInfo.addReplaceWords(replaceWord);
                    }
                }
                // RecipientInfo 등록
                pMtSmsReq.addRecipient(pRecipientInfo);
                logger.debug(" recipient {}", hidePersonalInfo_r(recipient));
            }
            // ttl
            int ttl = pSockMtUrlReq.getTtl();
            if (ttl != -1) {
                pMtSmsReq.setTtl(ttl);
            }
            // Client ID
            clientid = StringUtil.nvl(pSockMtUrlReq.getUserId());
            logger.debug(" clientid{}", clientid);
            // mtref_key
            mtrefkey = StringUtil.nvl(pSockMtUrlReq.getPaymentCode());
            // As in the SMS path, a payment code that passes the check is added to the PDU after
            // addNull.
            if (mtrefkey != "") {
                mtrefkey = StringUtil.addNull(mtrefkey);
                pMtSmsReq.setPaymentCode(new IBField(
                        PduConst.TC_PAYMENT_CODE,
                        mtrefkey.length(),
                        mtrefkey.getBytes()));
            }
            logger.debug(" clientkey {}, clientid {}, recipient {} ", clientkey,
                             clientid, hidePersonalInfo_r(recipient));
            // MT_RECIPIENT
            cstmtSmt.setString(2, recipient);
            // MT_CALLBACK
            cstmtSmt.setString(3, callback);
            // MT_MSG
            cstmtSmt.setString(4, content);
            // CLIENT_ID
            cstmtSmt.setString(5, StringUtil.nvl(clientid));
            // CLIENT_KEY
            cstmtSmt.setString(6, StringUtil.nvl(clientkey));
            // MTREF_KEY
            cstmtSmt.setString(7, StringUtil.nvl(mtrefkey.trim()));
            // 실제 프로시져 실행
            rset = cstmtSmt.executeQuery();
            // The last mt_pr row returned replaces the client key on the PDU.
            if (rset != null) {
                while (rset.next()) {
                    clientMsgKey = rset.getString("mt_pr");
                    logger.debug(" mt_pr {}", clientMsgKey);
                    pMtSmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
                }
            }
            pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
            byte[] smtbuf = pMtSmsReq.encodePacket(EmmaController.auCryptoMethod);
            // Uses the same prefix routing as execSockSmtInsert. The log lines below reuse the SMT
            // wording for URL messages.
            boolean inPrefix = true;
            /*----- 이전 gateway 번호 처리 start -----*/
            if (recipient.length() > 3) { //전화번호가 3자리를 넘을 때만 접두어 검사
                String strPrefix = recipient.substring(0, 3);
                if (cfUseOldGateway) {
                    inPrefix = false;
                    for(int i=0;i<PreFixList.size();i++) {
                        if(PreFixList.get(i).equals(strPrefix)) {
                            inPrefix = true;
                            break;
                        }
                    }
                }
            }
            if (inPrefix) {
                queue.putToTail(smtbuf, smtbuf.length);
                logger.info("SOCK SMT QUE: {}/0/{}/{}/{}",
                            clientMsgKey, hidePersonalInfo_r(recipient), clientid,
                            clientkey);
            }
            else {
                oldqueue.putToTail(smtbuf,smtbuf.length);
                logger.info("SOCK SMT OLDQUE: {}/0/{}/{}/{}",
                            clientMsgKey, hidePersonalInfo_r(recipient), clientid,
                            clientkey);
            }
            // The commit follows the enqueue, so a failed enqueue leaves no committed row.
            conn.commit();
            updatedCount++;
            return updatedCount;
        }
        catch (SQLException e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            if (pSockMtUrlReq != null) {
                pSockMtUrlReq.printError();
            }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (DBException e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw e;
        }
        catch (Exception e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            if (pSockMtUrlReq != null) {
                pSockMtUrlReq.printError();
            }
            throw new SysException(e);
        }
        finally {
            try {
                rset.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     *
     * @throws IBException
     * @return int
     */
    public int execSockSmtRsltSelect() throws IBException {
        // Runs the SMS result-select procedure and passes each returned row to selectSockRslt,
        // which enqueues one report and marks it through the update procedure. The return value
        // counts the reports that were enqueued and marked.
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        String strQuery = null;
        int enqueCnt = 0;

        // DB 커넥션이 유효한지 확인
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            logger.debug("select before ");
            strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                       .append(cfSpSockSmtRsltSelect).append("();").toString();
            cstmt = conn.prepareCall(strQuery);
            rset = cstmt.executeQuery();
            // The update call takes message key, client key and client id. It is prepared once and
            // reused for every row.
            String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix)
                               .append(cfSpSockSmtRsltUpdate).append(
                                       "(?, ?, ?); ").toString();
            cstmtUp = conn.prepareCall(sqlUpdate);
            if (rset != null) {
                while (rset.next() == true) {
                    logger.debug("in rset  ");
                    // selectSockRslt commits each row itself, so rows handled before a failure
                    // stay marked even when this method later rolls back.
                    enqueCnt += selectSockRslt(rset, cstmtUp);
                }
            }
            // The final commit covers whatever is still uncommitted after the loop, including the
            // case where the select returned no rows.
            conn.commit();
        }
        catch (SQLException e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (Exception e) {
            // Non-SQL failures, including exceptions thrown from selectSockRslt, are wrapped in
            // IBException after rollback.
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw new IBException(e);
        }
        finally {
            // Each close has its own try, so a failure or a null statement never skips the
            // remaining closes.
            try {
                rset.close();
            }
            catch (Exception e) {
            }
            try {
                cstmt.close();
            }
            catch (Exception e) {
            }
            try {
                cstmtUp.close();
            }
            catch (Exception e) {}
        }
        return enqueCnt;
    }

    /**
     *
     * @param cstmt CallableStatement
     * @param clientmsgkey String
     * @param clientkey String
     * @param clientid String
     * @throws SQLException
     * @return boolean
     */
    private boolean execSockRsltUpdate(CallableStatement cstmt,
                                       String clientmsgkey, String clientkey, String clientid) throws
            SQLException {
        // Marks one reported row by calling the update procedure with the message key, client key
        // and client id. It always returns true, and any SQLException goes to selectSockRslt,
        // which rolls back.
        cstmt.setString(1, clientmsgkey);
        cstmt.setString(2, clientkey);
        cstmt.setString(3, clientid);
        logger.debug(" clientmsgkey {}", clientmsgkey);
        logger.debug(" clientkey {}", clientkey);
        logger.debug(" clientid {}", clientid);
        cstmt.executeUpdate();

        return true;
    }

    /**
     *
     * @param queue IBQue
     * @param pSockMtMmsReq IBPduSocketMtMmsReq
     * @param pMtMmsReq IBPduMtMmsReq
     * @throws SysException
     * @return int
     */
    public int execSockMmtInsert(IBQue queue,
                                 IBPduSocketMtMmsReq pSockMtMmsReq,
                                 IBPduMtMmsReq pMtMmsReq) throws SysException {
        // Builds the gateway MMS PDU, registers attachments, stores the message through the MMS
        // procedure and enqueues the PDU on queue. Unlike the SMS path, it does no old-gateway
        // routing. As in the SMS path, every recipient goes into the PDU but only the last one is
        // bound, and with zero recipients recipient stays null when bound and logged.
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
            }
            conn.setAutoCommit(false);

            // subject
            subject = StringUtil.addNull(pSockMtMmsReq.getSubject().trim());
            // The subject is trimmed before addNull. A null subject throws, which ends in rollback
            // and SysException.
            pMtMmsReq.setSubject(new IBField(PduConst.TC_SUBJECT,
                                             StringUtil.getByteLength(subject), subject.getBytes()));
            logger.debug(" subject {} / {}", subject, pSockMtMmsReq.getSubject());
            // content
            content = StringUtil.addNull(pSockMtMmsReq.getContent());
            pMtMmsReq.setContent(new IBField(PduConst.TC_CONTENT,
                                             StringUtil.getByteLength(content), content.getBytes()));
            logger.debug(" content {} / {}", content, pSockMtMmsReq.getContent());

            // Caller
            callback = StringUtil.addNull(pSockMtMmsReq.getCallback());
            // The callback field length is the char length of the addNull form, while subject and
            // content use StringUtil.getByteLength.
            pMtMmsReq.setCallback(new IBField(PduConst.TC_CALLBACK,
                                              callback.length(), callback.getBytes()));
            String strNpSend = null;
            String strCountryCode = null;
            String replaceWord = null;

            // After the loop, iRNet holds the last recipient's network, or -1 if it gave none, and
            // that value is bound as procedure parameter 10.
            int iRNet = -1;
            // Recipient 정보
            for (int i = 0; i < pSockMtMmsReq.getRecipientCnt(); i++) {
                iRNet = -1; // Network (초기화)
                strNpSend = null; // npsend yn
                strCountryCode = null; // Country Code
                replaceWord = null; // Replace word

                IBPduSocketRecipientInfo pRecipient =
                        pSockMtMmsReq.getRecipientInfoList().get(i); //vector 리턴
                IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo();
                // Order
                pRecipientInfo.setRecipientOrder(pRecipient.getRecipientOrder());

                // Recipient number
                recipient = pRecipient.getRecipientNum();
                pRecipientInfo.setRecipientNum(StringUtil.addNull(recipient));
                // Network
                iRNet = pRecipient.getRecipientNet();
                if (iRNet != -1) {
                    pRecipientInfo.setRecipientNet(iRNet);
                }
                // NPsend
                strNpSend = pRecipient.getRecipientNpsend();
                if (strNpSend != null) {
                    pRecipientInfo.setRecipientNpsend(strNpSend);
                }
                // Country Code
                strCountryCode = pRecipient.getCountryCode();
                if (strCountryCode != null) {
                    pRecipientInfo.setCountryCode(strCountryCode);
                }
                // Replace Word
                for (int n = 0; n < pRecipient.getReplaceWordsSize(); n++) {
                    replaceWord = pRecipient.getReplaceWords().get
                            (n); //vector 리턴
                    if (replaceWord != null) {
                        pRecipientInfo.addReplaceWords(replaceWord);
                    }
                }
                // Recipient 정보 등록
                pMtMmsReq.addRecipient(pRecipientInfo);
                logger.info(" recipient {}", hidePersonalInfo_r(recipient));
            }
            // TTL
            int ttl = pSockMtMmsReq.getTtl();
            if (ttl != -1) {
                // TTL and the client request time are packed as 4-byte fields by
                // ByteUtil.intToByte, and each is sent only when it is not -1.
                pMtMmsReq.setTtl(new IBField(PduConst.TC_TTL, 4,
                                             ByteUtil.intToByte(ttl)));
            }

            // CLient REquest Time SETTING
            int clntreq = pSockMtMmsReq.getRequestDateTime();
            if (clntreq != -1) {
                pMtMmsReq.setDateClientReq(new IBField(PduConst.TC_DATE_CLIENT_REQ,
                        4,
                        ByteUtil.intToByte(clntreq)));
                logger.info(" client req {}", clntreq);
            }

            // CLient_Key, Client_ID 설정
            clientkey = StringUtil.nvl(pSockMtMmsReq.getClientMsgKey());
            // These stay as the plain nvl values. They are bound to procedure parameters 7 and 8
            // and written to the log, but never set on the PDU here.
            clientid = StringUtil.nvl(pSockMtMmsReq.getUserId());

            // 첨부파일 관련 하여 추가

            String attName = null;
            int attCarrier = -1;
            String strAttachFileKey = null;
            String subPath = null;
            // 0 tells the group insert procedure that no group exists yet. It stays 0 when there
            // are no attachments.
            int GroupKey = 0;
            // Registers attachments one at a time. The first call passes group key 0 and each
            // returned attach_file_group_key is passed to the next call, so all files share one
            // group. For example, with three files the calls are (0,1,…), then (K,2,…) and
            // (K,3,…), where K is the key returned by the first call.
            for (int i = 0; i < pSockMtMmsReq.getAttachContentCnt(); i++) {
                IBPduSocketAttachContentInfo attinfo =
                        pSockMtMmsReq.
                        getAttachContentInfoList().get(i);
                attName = attinfo.getContentName();
                attCarrier = attinfo.getCarrier();
                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).
                           append(
                                   " sp_em_sock_mmt_file_grp_insert ( ?, ?, ?, ?, ? );").
                           toString();
                // The previous iteration's statement is closed before a new one is prepared in its
                // place.
                if (cstmt != null) {
                    cstmt.close();
                }
                cstmt = conn.prepareCall(strQuery);
                subPath = attinfo.getSubPath();
                // ATTACH FILE GROUP KEY
                cstmt.setInt(1, GroupKey);
                // ATTACH SEQUENCE
                cstmt.setInt(2, (i + 1));
                // ATTACH SUB PARTH
                cstmt.setString(3, subPath);
                // ATTACH FILE NAME
                cstmt.setString(4, attName);
                // ATTACH_CARRIER
                cstmt.setInt(5, attCarrier);
                logger.info(" call {} {} {} {} {} ", GroupKey, (i + 1), subPath,
                         attName, attCarrier);

                rset = cstmt.executeQuery();
                if (rset != null) {
                    while (rset.next()) {
                        // If several rows come back, the last one's key is kept.
                        GroupKey = rset.getInt("attach_file_group_key");
                    }
                }
                else {
                    GroupKey = 0;
                }
            }

            // 파일이름 키 값 추출부분
            strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                       .append(" sp_em_sock_mmt_file_grp_select ( ? );").toString();
            // Reads back the registered files of the group. With no attachments this runs with
            // group key 0.
            if (cstmt != null) {
                cstmt.close();
            }
            cstmt = conn.prepareCall(strQuery);
            cstmt.setInt(1, GroupKey);
            rset = cstmt.executeQuery();
            if (rset != null) {
                while (rset.next()) {
                    // attach_file_seq is 1-based, matching the i + 1 sent at insert, so sequence 1
                    // maps to list element 0. A sequence outside the list throws and rolls back.
                    IBPduSocketAttachContentInfo keyinfo =
                            pSockMtMmsReq.
                            getAttachContentInfoList().get(
                            rset.getInt("attach_file_seq") - 1);
                    attCarrier = keyinfo.getCarrier();
                    subPath = StringUtil.replace(keyinfo.getSubPath(), "/", "?");
                    strAttachFileKey = rset.getString("attach_file_seq") + "_";
                    strAttachFileKey += (subPath + "@");
                    strAttachFileKey += rset.getString("attach_file_name");
                    pMtMmsReq.addAttachFileKey(attCarrier,
                                               StringUtil.addNull(strAttachFileKey));
                }
            }

            // MsgType SETTING
            int msgtype = pSockMtMmsReq.getMsgType();
            // The message type is sent as a 2-byte field only when the request gave one.
            if (msgtype != -1) {
                pMtMmsReq.setMsgType(new IBField(PduConst.TC_MSG_TYPE,
                                                 2,
                                                 ByteUtil.intToByte(msgtype)));
            }
            // MTREF_KEY
            mtrefkey = StringUtil.nvl(pSockMtMmsReq.getPaymentCode());
            if (mtrefkey != "") {
                mtrefkey = StringUtil.addNull(mtrefkey);
                pMtMmsReq.setPaymentCode(new IBField(PduConst.TC_PAYMENT_CODE,
                        StringUtil.getByteLength(mtrefkey), mtrefkey.getBytes()));
            }
            logger.info(" clientkey {}, clientid {}, recipient {}", clientkey,
                             clientid, hidePersonalInfo_r(recipient));
            // Msg Type 
            if (pSockMtMmsReq.getAttachContentCnt() > 0) {
                // "2" with attachments and "3" without. selectSockRslt maps both service types to
                // report 1003 and the MMS report queue.
                cstmtMmt.setString(1, "2");
            }
            else {
                cstmtMmt.setString(1, "3");
            }
            // MT_RECIPIENT
            cstmtMmt.setString(2, recipient);
            // MT_CALLBACK
            cstmtMmt.setString(3, callback.trim());
            // MT_SUBJECT
            cstmtMmt.setString(4, StringUtil.nvl(subject.trim()));
            // MT_CONTENT
            cstmtMmt.setString(5, StringUtil.nvl(content.trim()));
            cstmtMmt.setString(6, "1");
            // CLIENT_ID
            cstmtMmt.setString(7, StringUtil.nvl(clientid));
            // CLIENT_KEY
            cstmtMmt.setString(8, StringUtil.nvl(clientkey));
            // MTREF_KEY
            cstmtMmt.setString(9, StringUtil.nvl(mtrefkey.trim()));
            // Network of the last recipient
            cstmtMmt.setInt(10, iRNet);
            // ATTACH GROUP KEY
            cstmtMmt.setInt(11, GroupKey);
            // 실제 프로시져 실행
            rset = cstmtMmt.executeQuery();
            // The last mt_pr row returned becomes the PDU's message key.
            if (rset != null) {
                while (rset.next()) {
                    clientMsgKey = rset.getString("mt_pr");
                    logger.info(" mt_pr {}", clientMsgKey);
                    pMtMmsReq.setClientMsgKey(StringUtil.addNull(clientMsgKey));
                }
            }
            pMtMmsReq.setEmmaTag(Integer.toString(dbIndex));
            logger.info("dbindex {}", dbIndex);

            // The MMS PDU is encoded without the crypto method argument used by the SMS and URL
            // paths.
            byte[] smtbuf = pMtMmsReq.encodePacket();
            queue.putToTail(smtbuf, smtbuf.length);

            logger.info("SOCK MMT QUE: {}/0/{}/{}/{}",
                        clientMsgKey, hidePersonalInfo_r(recipient), clientid,
                        clientkey);
            // The commit follows the enqueue, so a failed enqueue rolls back the attachment group
            // rows and the message row together.
            conn.commit();

            return updatedCount;
        }
        catch (SQLException e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (DBException e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw e;
        }
        catch (Exception e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw new SysException(e);
        }
        finally {
            // Only the local attachment statement is closed here. cstmtMmt stays open for the next
            // request.
            try {
                cstmt.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     *
     * @throws IBException
     * @return int
     */
    public int execSockMmtRsltSelect() throws IBException {
        // MMS counterpart of execSockSmtRsltSelect. It uses the MMS select and update procedure
        // names, and it hands rows to the same selectSockRslt, which picks the queue from each
        // row's service_type.
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        String strQuery = null;
        int enqueCnt = 0;

        // DB 커넥션이 유효한지 확인
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            logger.debug("mmt select before ");
            strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).
                       append(cfSpSockMmtRsltSelect).append("();").
                       toString();
            cstmt = conn.prepareCall(strQuery);
            rset = cstmt.executeQuery();
            String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).
                               append(cfSpSockMmtRsltUpdate).append(
                                       "(?, ?, ?); ").toString();
            // One update statement is prepared and reused for every row.
            cstmtUp = conn.prepareCall(sqlUpdate);
            logger.debug("in query{}  ", strQuery);
            logger.debug("in update query{}  ", sqlUpdate);
            if (rset != null) {
                while (rset.next() == true) {
                    logger.debug("in rset  ");
                    enqueCnt += selectSockRslt(rset, cstmtUp);
                }
            }
            // Rows are already committed one by one in selectSockRslt. This commit covers anything
            // left over, including an empty result.
            conn.commit();
        }
        catch (SQLException e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (Exception e) {
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw new IBException(e);
        }
        finally {
            try {
                rset.close();
            }
            catch (Exception e) {
            }
            try {
                cstmt.close();
            }
            catch (Exception e) {
            }
            try {
                cstmtUp.close();
            }
            catch (Exception e) {
            }
        }
        return enqueCnt;
    }

    /**
     *
     * @param rset ResultSet
     * @param cstmtUp CallableStatement
     * @throws IBException
     * @return int
     */
    public int selectSockRslt(ResultSet rset, CallableStatement cstmtUp) throws
            IBException {
        // Turns the current result row into one report PDU, puts it on a report queue chosen by
        // client_id, marks the row through cstmtUp and commits, returning 1. An IBException while
        // building or enqueuing is only logged, so the method returns 0 without updating or
        // rolling back, and the row is left for a later select.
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
        Timestamp dateRslt = null;
        long lDateRslt = 0;
        try {
            // Auto-commit is switched off here as well, so the per-row commit holds even when this
            // method is called from outside the two select methods.
            conn.setAutoCommit(false);

            clientMsgKey = rset.getString("mt_pr");
            serviceType = StringUtil.nvl(rset.getString("service_type"));
            recipientNum = StringUtil.phoneFormat(rset.getString(
                    "recipient_num"));
            ibcode = StringUtil.nvl(rset.getString("mt_report_code_client"));
            carrier = rset.getInt("carrier");
            // A missing or unreadable date_rslt column is ignored, and the current time is used
            // instead.
            try {
                dateRslt = rset.getTimestamp("date_rslt");
            }
            catch (Exception e) {}
            if (dateRslt == null) {
                lDateRslt = System.currentTimeMillis();
            }
            else {
                lDateRslt = dateRslt.getTime();
            }
            // nvl is applied before getBytes because getBytes and getByteLength on a null column
            // value would throw.
            clientid = StringUtil.nvl(rset.getString("client_id"));
            clientkey = StringUtil.nvl(rset.getString("client_key"));
            rsId = StringUtil.nvl(rset.getString("rs_id"));
            rsltmsg = StringUtil.nvl(rset.getString("mt_report_msg"));

            pMtReptReq = new IBPduMtReportReq();
            // The report's client message key is built from the client_key column. mt_pr is used
            // only for logging and for the update call.
            IBField fClientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY,
                    StringUtil.getByteLength(clientkey), clientkey.getBytes());
            IBField fRecipientNum = new IBField(PduConst.TC_RECIPIENT_NUM,
                    StringUtil.getByteLength(recipientNum),
                    recipientNum.getBytes());

            // Service type mapping: "0" becomes 1001, "1" becomes 1002, and "2" or "3" becomes
            // 1003. Any other value, including an empty one after nvl, becomes 1001.
            if (serviceType.equals("0")) {
                pMtReptReq.setReportType(1001);
            }
            else if (serviceType.equals("1")) {
                pMtReptReq.setReportType(1002);
            }
            else if (serviceType.equals("2")) {
                pMtReptReq.setReportType(1003);
            }
            else if (serviceType.equals("3")) {
                pMtReptReq.setReportType(1003);
            }
            else {
                pMtReptReq.setReportType(1001);
            }
            logger.info("service type: {}", serviceType);

            pMtReptReq.setClientMsgKey(fClientMsgKey);
            // Reports always carry recipient order 0, whatever order the recipient had in the
            // request.
            pMtReptReq.setRecipientOrder(0);
            pMtReptReq.setRecipientNum(fRecipientNum);
            pMtReptReq.setCarrier(carrier);
            // The EMMA tag starts as the client id. The SMS branch below replaces it with the
            // report message before encoding, while MMS reports keep the client id.
            pMtReptReq.setEmmaTag(clientid);
            // The result time is sent in whole seconds, e.g. 5,250 ms becomes 5.
            pMtReptReq.setDateRslt(lDateRslt / 1000);
            pMtReptReq.setMtReportCodeIB(ibcode);
            pMtReptReq.setRsId(rsId);

            reportType = pMtReptReq.getReportType();
            logger.info("reporttype type: {}", reportType);
            byte[] buf = null;
            // 1003 goes to the client's MMS report queue. Every other type, 1001 and 1002, goes to
            // the client's SMS report queue, both looked up by client id.
            switch (reportType) {

            case 1003:
                queue = EmmaSockServerQueFactory.getMmtRptQueInstance(clientid);
                buf = pMtReptReq.encodePacket();
                queue.putToTail(buf, buf.length);
                logger.info("MMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid,
                            clientMsgKey, hidePersonalInfo_r(recipientNum),
                            clientid, clientkey, ibcode, rsltmsg);
                break;

            default:
                queue = EmmaSockServerQueFactory.getSmtRptQueInstance(clientid);
                pMtReptReq.setEmmaTag(rsltmsg);
                buf = pMtReptReq.encodePacket();
                queue.putToTail(buf, buf.length);
                logger.info("SMT {} RSLT QUE: {}/0/{}/{}/{}/{}/{}", clientid,
                            clientMsgKey, hidePersonalInfo_r(recipientNum),
                            clientid, clientkey, ibcode, rsltmsg);
                break;
            }
            // 레포트 전달 완료 처리
            execSockRsltUpdate(cstmtUp, clientMsgKey, clientkey, clientid);
            // The row is marked and committed only after the report is on a queue.
            conn.commit();
            enqueCnt++;
        }
        catch (IBException e) {
            // The method returns 0 here, so the caller's count skips this row.
            logger.error("IBException occurred when enqueing SMSMT CLIENT",
                           e);
        }
        catch (SQLException e) {
            // SQL failures roll back this row and are classified the same way as in every other
            // method.
            try {
                conn.rollback();
            }
            catch (Exception e1) {}

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (Exception e) {
            // Any other failure, such as a null recipient number, is rolled back and wrapped in
            // IBException.
            try {
                conn.rollback();
            }
            catch (Exception e1) {
            }
            throw new IBException(e);
        }
        return enqueCnt;
    }

    /**
     * 시스템 자원을 반납한다.
     */
    public void close() {
        // Parent resources are released first, and then the prefix list is emptied.
        super.close();
        PreFixList.clear();
    }

    /**
     *
     * @param sockMtSmsReq IBPduSocketMtSmsReq
     * @throws IBException
     * @return int
     */
    public int execSockSmtInsert(IBPduSocketMtSmsReq sockMtSmsReq) throws
            IBException {
        // This single-argument overload does no work and always returns 0.
        return 0;
    }

    /**
     *
     * @param sockMtUrlReq IBPduSocketMtUrlReq
     * @throws IBException
     * @return int
     */
    public int execSockUrlInsert(IBPduSocketMtUrlReq sockMtUrlReq) throws
            IBException {
        // This single-argument overload does no work and always returns 0.
        return 0;
    }
}
