/*
 * Polls one configured database for pending SMS send rows, turns each into a send PDU on a queue,
 * and writes each row's outcome back through batched statements. getDBHander reads the database
 * type for an index and returns an initialized vendor subclass, which supplies all SQL through the
 * abstract methods. processSmt is the per-poll entry point: it selects rows on the inherited
 * connection with auto-commit off and splits them into single rows and broadcast rows. Single rows
 * go through processSmtTran in update batches of up to 100, and each broadcast row expands through
 * processSmtClient into one multi-recipient PDU per client select. Rows that fail become report
 * PDUs on the report queue for this index, or direct result updates when that queue rejects them.
 */
package ib.emma.db;

import ib.emma.block.BlockFacade;
import ib.emma.block.DupMsgChecker;
import ib.emma.block.DupMsgCheckerFactory;
import ib.emma.block.TpsController;
import ib.emma.block.TpsControllerFactory;
import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBMTTCallback;
import ib.emma.callback.IBSMTCallback;
import ib.emma.controller.EmmaController;
import ib.emma.db.db2.DB2SMTDBHandler;
import ib.emma.db.mariadb.MariaDBSMTDBHandler;
import ib.emma.db.mssql.MSSQLSMTDBHandler;
import ib.emma.db.mysql.MySQLSMTDBHandler;
import ib.emma.db.oracle.OracleSMTDBHandler;
import ib.emma.db.postgresql.PostgreSQLSMTDBHandler;
import ib.emma.db.sybase.SYBASESMTDBHandler;
import ib.emma.db.tibero.TiberoSMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.emma.worker.helper.MTFailProcessor;
import ib.frame.collection.IBQue;
import ib.frame.collection.IBRefObject;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;
import ib.pdu.emma.PduConst;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the vendor handlers. The collaborator fields and the timing counters are per-instance
 * state that every processing call reuses, so values left by one record or poll are visible to the
 * next.
 */
public abstract class SMTDBHandler extends MTDBHandler
{
    // SENS CALLBACK AND TPS CONTROLLER
    protected IBCallbackManager callbackManager = null;
    /**
     * Both callbacks are obtained once in init; whether they run at all is decided per record by
     * callbackManager's getUseSmtCallback and getUseMttCallback flags.
     */
    protected IBSMTCallback smtCallback = null;
    protected IBMTTCallback mttCallback = null;
    /**
     * Runs the spam check for every record, after blockFacade.setServiceType has been given that
     * record's service type.
     */
    protected BlockFacade blockFacade = null;
    /**
     * Duplicate checker: checkDupMsg runs before a PDU is built, and putRecentMsg runs only after
     * the PDU was built successfully.
     */
    protected DupMsgChecker dupChecker = null;
    /**
     * When useTps() is true, checkRuntime is called once per poll and execute() once per processed
     * record.
     */
    protected TpsController tpsController = null;
    /**
     * Working holder for recipient, callback, content and change words. The MTT transform reads
     * and rewrites it, and PDU building reads it; it keeps the most recently set record's values
     * between records.
     */
    protected IBRefObject refObj = null;

    /**
     * Milliseconds taken by the last selectSmtTran call in processSmt; it is only printed in the
     * batch-flush log lines.
     */
    private long selectTime = 0;
    /**
     * Number of non-broadcast rows from the last processSmt select. Broadcast rows are not counted
     * here, although both flush methods log it.
     */
    private long selectCnt = 0;

    public SMTDBHandler() { }

    public SMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    /**
     * Reads "db<index>.type" from db.cf and builds the matching subclass, calling
     * init(sessManager) before returning it. For example, db0.type=5 yields a PostgreSQL handler
     * for index 0; a missing key defaults to 1 (Oracle).
     */
    public static SMTDBHandler getDBHander(int _dbIndex, SessionManager sessManager) throws IBException
    {
        SMTDBHandler dbHandler = null;

        dbConf = IBConfiguration.getInstance("db.cf");
        // The index is spliced into the key, so index 2 reads "db2.type".
        int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);

        switch (dbType) {
        case 1 :
            dbHandler = new OracleSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        case 2 :
            dbHandler = new MSSQLSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        case 3 :
            dbHandler = new MySQLSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;

        case 5:
            dbHandler = new PostgreSQLSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        case 6 :
            dbHandler = new DB2SMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        case 7 :
            dbHandler = new TiberoSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        case 8 :
            dbHandler = new MariaDBSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        case 9 :
            dbHandler = new SYBASESMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;

        // Type 4 and any unlisted value fall through to the MySQL handler instead of failing.
        default :
            dbHandler = new MySQLSMTDBHandler(_dbIndex);
            dbHandler.init(sessManager);
            break;
        }
        return dbHandler;
    }

    /**
     * Runs the inherited setup first, then the collaborators used by the processing methods.
     * setLimittedChangeWord runs last, after blockFacade and the checkers exist.
     */
    @Override
    public void init() throws IBException
    {
        super.init();
        readEMMACF();
        readDBMSCF();
        // SENS CALLBACK, DUP CHECK, TPS CHECK Initialization
        callbackManager = IBCallbackManager.getInstance();
        smtCallback = callbackManager.getSmtCallbackInstance();
        mttCallback = callbackManager.getMttCallbackInstance();

        refObj = new IBRefObject();
        blockFacade = new BlockFacade();
        dupChecker = DupMsgCheckerFactory.getSmsInstance();
        tpsController = TpsControllerFactory.getSmsInstance();
        setLimittedChangeWord();
    }

    /**
     * Same sequence as init(), except the inherited setup also receives the session manager, which
     * later receives the counts and queue sizes.
     */
    @Override
    public void init(SessionManager _sessManager) throws IBException
    {
        super.init(_sessManager);
        readEMMACF();
        readDBMSCF();
        // SENS CALLBACK, DUP CHECK, TPS CHECK Initialization
        callbackManager = IBCallbackManager.getInstance();
        smtCallback = callbackManager.getSmtCallbackInstance();
        mttCallback = callbackManager.getMttCallbackInstance();

        refObj = new IBRefObject();
        blockFacade = new BlockFacade();
        dupChecker = DupMsgCheckerFactory.getSmsInstance();
        tpsController = TpsControllerFactory.getSmsInstance();
        setLimittedChangeWord();
    }

    private void readEMMACF() throws IBException {
        //do nothing
    }

    private void readDBMSCF() throws IBException {
        //do nothing
    }

    /**
     * Maps the two enable flags to a service-type filter. (true, false) gives "SMT", (false, true)
     * gives "URL", and (true, true) gives "SMT|URL". When both are false the result is null.
     */
    protected String getServiceType(boolean useSmsMt, boolean useUrlMt) {
        String inServiceType = null;
        if (useSmsMt && !useUrlMt) {
            inServiceType = "SMT";
        } else if (!useSmsMt && useUrlMt) {
            inServiceType = "URL";
        } else if (useSmsMt && useUrlMt) {
            inServiceType = "SMT|URL";
        }
        return inServiceType;
    }

    public abstract boolean createSmtTable() throws IBException;
    /**
     * Called inside processSmt's transaction with auto-commit already off. Each returned row's
     * broadcast flag decides whether it goes to processSmtTran ("N") or processSmtClient (anything
     * else).
     */
    public abstract List<EmSmtTran> selectSmtTran(boolean useSmsMt, boolean useUrlMt, String priority, String emmaId) throws IBException;
    public abstract CallableStatement getStatementSmtClientSelect() throws SQLException;
    /**
     * Run repeatedly with the same statement for one broadcast master row. processSmtClient stops
     * calling it when it returns an empty list.
     */
    public abstract List<EmSmtClient> selectSmtClient(CallableStatement cstmtSelect, EmSmtTran emSmtTran) throws SQLException, DBException;
    /**
     * Immediate single update used for the broadcast master row. The caller commits right after
     * it.
     */
    public abstract boolean updateSmt(String broadcastYN, String clientMsgKey, int seq, String sendYN, String resultCode, String msgKey) throws SQLException;
    public abstract CallableStatement getStatementSmtUpdate() throws SQLException;
    /**
     * Adds one status update to the statement's batch. Nothing reaches the database until a flush
     * method or processSmtClient calls executeBatch.
     */
    public abstract boolean updateSmtBatch(CallableStatement cstmtUp, String broadcastYN, String clientMsgKey, int seq, String sendYN, String resultCode, String msgKey) throws SQLException;
    /**
     * Statement used by enqueFail when the report queue rejects a PDU. Parameters 1 to 8 are
     * filled there: code, empty, rsId, key, 0, carrier, result time and 0.
     */
    public abstract CallableStatement getStatementSmtRsltUpdate() throws SQLException;
    /**
     * Client-row counterpart of getStatementSmtRsltUpdate. Parameter 5 carries the client's
     * sequence instead of 0.
     */
    public abstract CallableStatement getStatementSmtClientRsltUpdate() throws SQLException;

    /**
     * One polling pass. It checks the connection and the working window, selects rows, and handles
     * single rows then each broadcast row. It commits at the end, and on any error rolls back and
     * rethrows. Returns the count reported by processSmtTran plus each processSmtClient result.
     */
    public int processSmt(IBQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String emmaId) throws IBException {
        int enqueCnt = 0;
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }
        // Outside working time the poll selects nothing, unless cfOvertimeFail is set; then rows
        // are still read so the block-time check inside the row loops can fail them with E919.
        if (cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) {
                return 0;
            }
        }
        // Only when TPS control is enabled. The per-record execute() calls happen later inside the
        // row loops.
        if (tpsController.useTps()) {
            tpsController.checkRuntime();
        }
        try {
            // The select and all later status updates share one transaction that the commit or
            // rollback below closes. The helper methods also commit on this same connection.
            conn.setAutoCommit(false);
            // timer start
            long startTime = System.currentTimeMillis();
            List<EmSmtTran> emSmtTranList = selectSmtTran(useSmsMt, useUrlMt, priority, emmaId);
            // timer end
            long endTime = System.currentTimeMillis();
            selectTime = endTime - startTime;

            // Rows are partitioned before any processing, so all single rows are handled before
            // any broadcast row regardless of select order.
            List<EmSmtTran> broadcastNList = new ArrayList<EmSmtTran>();
            List<EmSmtTran> broadcastYList = new ArrayList<EmSmtTran>();
            for (EmSmtTran emSmtTran: emSmtTranList) {

                // Compared against the literal, so a null broadcast flag throws here and the final
                // catch rolls back the whole poll.
                if (emSmtTran.getBroadcastYn().equals("N")) {
                    broadcastNList.add(emSmtTran);
                } else {
                    broadcastYList.add(emSmtTran);
                }
            }

            // non-broadcasting
            selectCnt = broadcastNList.size();
            // The whole non-broadcast list is handed over at once; processSmtTran does its own
            // batching and flushing.
            enqueCnt += processSmtTran(queue, broadcastNList);

            // broadcasting
            for (EmSmtTran emSmtTran: broadcastYList) {
                // Each broadcast master row is expanded separately and may loop over several
                // client selects before returning.
                enqueCnt += processSmtClient(queue, emSmtTran);
            }

            // When nothing was enqueued the session manager still gets the current queue size, so
            // idle polls are reported too.
            if (enqueCnt < 1 && sessManager != null) {
                sessManager.setQueSize(queue.getSizeByAsync());
                sessManager.update();
            }
            conn.commit();
            return enqueCnt;
        } catch (IBException e) {
            try { conn.rollback(); } catch (Exception e1) { }
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) { }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) { }
            throw new IBException(e);
        }
    }


    /**
     * Builds one single-recipient PDU per row and queues a status update for each row, successful
     * or not. Every 100 rows it flushes the updates and queues; any remainder is flushed after the
     * loop. Exceptions are logged and rolled back, not thrown, and the method returns the count
     * accumulated from the flushes.
     */
    public int processSmtTran(IBQue queue, List<EmSmtTran> broadcastNList) {

        CallableStatement cstmtUp = null;
        IBPduMtSmsReq pMtSmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;
        int enqueCnt = 0;
        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String content = null;
        String serviceType = null;
        String sendYn = null;
        String pduCharset = null;
        int ttl = 0;
        boolean isFirst = true;

        List<IBPduMtSmsReq> successList = new ArrayList<IBPduMtSmsReq>();
        List<EmSmtTran> failList = new ArrayList<EmSmtTran>();

        try {
            // Kept off so the batched updates are committed only by flushBatchDBAndQue together
            // with the queue writes.
            conn.setAutoCommit(false);
            cstmtUp = getStatementSmtUpdate();
            for (EmSmtTran emSmtTran: broadcastNList) {

                // A shutdown stops before the next row. Rows already handled are still flushed
                // after the loop.
                if (EMMA.isShutdown) {
                    break;
                }
                // Set only once a row is actually handled, so a shutdown before the first row
                // skips the final flush entirely.
                isFirst = false;

                String resultCode = null;
                clientMsgKey = emSmtTran.getMtPr();


                recipientNum = StringUtil.nvl(emSmtTran.getRecipientNum());
                callback = StringUtil.nvl(emSmtTran.getCallback());
                content = StringUtil.nvlNoTrim(emSmtTran.getContent());
                serviceType = StringUtil.nvl(emSmtTran.getServiceType());
                sendYn = emSmtTran.getSendYn();
                // The row's charset is resolved once and used both for the recipient info and for
                // the PDU body.
                pduCharset = pickEncoding(emSmtTran.getCharset());

                // TTL이 0 이하이면 설정값을 사용한다.
                ttl = emSmtTran.getTtl().shortValue();
                // shortValue keeps only the low 16 bits. A stored TTL of 70000 becomes 4464, and
                // 40000 becomes -25536, which is not positive and falls back to cfTTL.
                if (ttl <= 0) {
                    ttl = cfTTL;
                }

                try
                {
                    // Loaded before the optional transform so PDU building reads the row values
                    // when no transform runs.
                    refObj.setData(recipientNum,callback,content);

                    // When the MTT transform is enabled it may rewrite recipient, callback and
                    // content; the rewritten values are used for spam, duplicate and PDU building.
                    // A false return fails the row with E918.
                    if(callbackManager.getUseMttCallback())
                    {
                        refObj.setData(recipientNum,callback,content);
                        boolean callRet = mttCallback.doSmtTransform(refObj);
                        if(!callRet)
                            throw new SysException("E918", "mt data transform fail: " + clientMsgKey);

                        recipientNum = refObj.getRecipientNum();
                        callback = refObj.getCallback();
                        content = refObj.getContent();
                    }
                    // The spam check runs on the possibly transformed values; a rejection throws
                    // and lands in the catch with its code.
                    blockFacade.setServiceType(serviceType);
                    blockFacade.checkSpamSmt(recipientNum,callback,content,sendYn);
                    // The duplicate check follows the spam check. A duplicate throws and fails the
                    // row like any other check.
                    if(dupChecker.checkDo())
                    {
                        dupChecker.checkDupMsg(recipientNum,content);
                    }

                    /* ===========================================================
                     * BLOCK TIME을 고려한다.
                     * runtimeCheck=Y인 경우에만 블록타임에 따라 SENDFAIL할 수 있도록 한다.
                     ***************************************************************/
                    if(cfRuntimeCheck && !isWorkingTime)
                    {
                        // Reached only when the poll was allowed to run outside working time;
                        // every row then fails with E919 before any PDU is built.
                        throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
                    }

                    // A fresh PDU and recipient info per row; each single row becomes a PDU with
                    // exactly one recipient.
                    pMtSmsReq = new IBPduMtSmsReq();
                    pRecipientInfo = new IBPduRecipientInfo(pduCharset);
                    pRecipientInfo.makePacket(emSmtTran, refObj, cfDbEncodingYn, true);
                    pMtSmsReq.addRecipient(pRecipientInfo);
                    pMtSmsReq.setEmmaTag( makeEmmaTag(Integer.toString(dbIndex), emSmtTran.getClientSubId()));
                    String originCid = emSmtTran.getOriginCid();
                    // The row's own origin CID wins when it has non-blank text. Otherwise the
                    // configured cfOriginCid is used if non-empty; with neither, no origin CID is
                    // set.
                    if (originCid != null && originCid.trim().length() > 0) {
                        pMtSmsReq.setOrginCid(originCid);
                    } else if (cfOriginCid != null && cfOriginCid.length() > 0) {
                        pMtSmsReq.setOrginCid(cfOriginCid);
                    }
                    pMtSmsReq.makePacket(emSmtTran, refObj, cfDbEncodingYn, ttl, pduCharset);

                    // SPAM CHECK 본 후 DUPCHECK해야함
                    if ( dupChecker.checkDo() ) {
                        // Recorded only after every check and the packet build succeeded, so
                        // failed rows never enter the recent-message record.
                        dupChecker.putRecentMsg(recipientNum,content);
                    }

                } catch (IBException e) {
                    // Checked exceptions keep their own code; the next catch maps anything else to
                    // E999.
                    resultCode = e.getCode();
                    logger.error("IBException occurred. {}/[{}]/{} ", clientMsgKey, resultCode, e.getMessage());
                    logger.error("Exception occurred.", e);
                } catch (Exception e) {
                    resultCode = "E999";
                    logger.error("Exception occurred. {}/[{}]/{} ", clientMsgKey, resultCode, e.getMessage());
                    logger.error("Exception occurred.", e);
                }

                // make batch update
                if (resultCode != null) {
                    // Failed rows are still marked with send state "2", carrying the error code.
                    // They are kept, with that code stored on the row, for report PDUs at flush
                    // time.
                    updateSmtBatch(cstmtUp, "M", clientMsgKey, 0, "2", resultCode,
                            getMsgKeyFromPDU(pMtSmsReq));
                    emSmtTran.setMtReportCodeIb(resultCode);
                    failList.add(emSmtTran);
                } else {
                    // Successful rows get send state "2" with an empty code. Their PDU waits in
                    // successList and is not queued until the batch is committed.
                    updateSmtBatch(cstmtUp, "M", clientMsgKey, 0, "2", "",
                            getMsgKeyFromPDU(pMtSmsReq));
                    successList.add(pMtSmsReq);
                    addSendHistory(serviceType, clientMsgKey, 0);
                }

                // Flush threshold: once 100 rows of either kind are pending, the batch is executed
                // and committed, then the queues are written and both lists are cleared.
                if ( (successList.size() + failList.size()) >= 100) {
                    enqueCnt += flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
                }

                // Throttling runs for every handled row, including failed ones.
                if(tpsController.useTps()) {
                    tpsController.execute();
                }

                /* ===========================================================
                 * 콜백 클래스 수행
                 * 전후처리가 필요한 부분이 필요한 경우 추가
                 ***************************************************************/
                try {
                    // Runs after the row is decided, whatever the result. Its exceptions are
                    // logged and never affect the row's status or the count.
                    if(callbackManager.getUseSmtCallback()) {
                        smtCallback.doAfterEnque(dbIndex,clientMsgKey,0,serviceType,recipientNum,callback,content);
                    }
                } catch (Exception e) {
                    logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e);
                }
            } // for loop end

            // Flushes the remainder. The !isFirst term also runs an empty batch and commit when
            // the last 100-row flush left both lists empty.
            if (successList.size() > 0 || failList.size() > 0 || !isFirst) {
                enqueCnt += flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
            }

        } catch (SQLException e) {
            logger.error("Exception occurred.", e);
            // The error ends the loop; updates not yet flushed are rolled back and their rows stay
            // unqueued.
            try { conn.rollback(); } catch (Exception e1) { }
        } catch (Exception e) {
            logger.error("Exception occurred.", e);
            try { conn.rollback(); } catch (Exception e1) { }
        } finally {
            // Close errors, including a null statement when getStatementSmtUpdate failed, are
            // ignored.
            try { cstmtUp.close(); } catch (Exception e) { }
        }

        // The session counter grows by one per call, not per row.
        if (sessManager != null) {
            sessManager.addCnt(1);
            sessManager.setQueSize(queue.getSizeByAsync());
            sessManager.update();
        }
        return enqueCnt;
    }

    /**
     * Executes and commits the pending status batch, then queues successful PDUs and report PDUs
     * for failures. Returns the enqueCnt argument plus the new success and failure counts. Both
     * lists are cleared on every path through the finally block.
     */
    private int flushBatchDBAndQue(IBQue queue, CallableStatement cstmtUp, int enqueCnt
            , List<IBPduMtSmsReq> successList, List<EmSmtTran> failList) throws SQLException, SysException, PduException
    {
        int enqueSuccCnt = 0;
        int enqueFailCnt = 0;
        try {
            try {
                // timer start
                long startTime = System.currentTimeMillis();
                // The database update is committed before anything is queued. A queue failure
                // after this point is handled per PDU, not by undoing the update.
                cstmtUp.executeBatch();
                conn.commit();
                cstmtUp.clearBatch();
                // timer end
                long endTime = System.currentTimeMillis();
                logger.info("BATCH UPDATE (SUCC_CNT={}/FAIL_CNT={}/{}ms), (SELECT_CNT={}/{}ms)",
                        successList.size(), failList.size(),
                        endTime - startTime, selectCnt, selectTime);
            } catch (Exception e) {
                // When the batch fails it is rolled back and the incoming count is returned. The
                // finally block still clears both lists, so none of that batch's PDUs or reports
                // are queued.
                logger.error("Exception occurred when executing update batch.", e);
                conn.rollback();
                return enqueCnt;
            }

            // Successful PDUs go to the queue passed in by the caller.
            if (successList != null && successList.size() > 0) {
                enqueSuccCnt += enqueSuccess(queue, successList);
            }

            if (failList != null && failList.size() > 0) {
                // 실패한 경우 Report Queue로...
                List<IBQue> reportQueList = new ArrayList<IBQue>();
                // One report queue is fetched per configured database and only the one at dbIndex
                // is used. This needs dbIndex < cfDbCount, otherwise the lookup throws and the
                // outer catch only logs it.
                for (int i=0; i<cfDbCount; i++) {
                    IBQue reportQue = EmmaQueFactory.getMtRptQueInstance(i);
                    reportQueList.add(reportQue);
                }
                // Failures are reported on this handler's own report queue rather than on the send
                // queue.
                enqueFailCnt += enqueFail(reportQueList.get(dbIndex), failList);
            }

            enqueCnt += enqueSuccCnt + enqueFailCnt;
        } catch (Exception e) {
            logger.error("Exception occurred.", e);
        } finally {
            // Clearing here lets the caller keep appending to the same list objects for the next
            // batch.
            successList.clear();
            failList.clear();
        }
        return enqueCnt;
    }

    /**
     * Encodes each PDU with the controller's configured crypto method and appends it to the send
     * queue. If the append fails, the PDU goes to MTFailProcessor with E923. Both outcomes count
     * as one, so only PDUs whose failure handling also threw are left out of the count.
     */
    private int enqueSuccess(IBQue que, List<IBPduMtSmsReq> ibPduMtSmsReqList) {
        int enqueCnt = 0;
        for (IBPduMtSmsReq ibPduMtSmsReq : ibPduMtSmsReqList) {
            String callback = null;
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            // The request time field holds epoch seconds in its first four bytes. Multiplying by
            // 1000L widens to long before scaling, so a value of 3,000,000 gives 3,000,000,000 ms
            // instead of overflowing int.
            String formattedTimeDCR = formatter.format(new Timestamp(ByteUtil.getInt(ibPduMtSmsReq.getDateClientReq().getValue(), 0) * 1000L));
            String formattedTimeRD = formatter.format(ibPduMtSmsReq.getRegDate());

            try {
                byte[] buf = ibPduMtSmsReq.encodePacket(EmmaController.auCryptoMethod);
                // enque
                que.putToTail(buf, buf.length);
                // The logged callback comes from refObj, which holds the last record set before
                // the flush, not necessarily this PDU's own row.
                if(refObj.getCallback() != null && refObj.getCallback().length() != 0)
                    callback = refObj.getCallback();
                logger.info("SMT QUE: SQ={}/{}/RD={}/DCR={}/CB={}"
                        , ibPduMtSmsReq.getClientMsgKey().getString(true)
                        , hidePersonalInfo_r(ibPduMtSmsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true))
                        , formattedTimeRD, formattedTimeDCR
                        , callback);
                enqueCnt++;
            } catch (Exception e) {
                try {
                    logger.error("Exception occurred when enqueing send queue. {}/SQ={}", e
                            , ibPduMtSmsReq.getClientMsgKey().getString(true));
                    // enque 실패한 경우 바로 Report Queue로 Enque
                    MTFailProcessor failProcessor = new MTFailProcessor(cfDbCount, cfUseBridge);
                    // Failure handling is given the configured database count and bridge flag, and
                    // reports the PDU with code E923 and an empty extra value.
                    failProcessor.processFail(ibPduMtSmsReq, "E923", "");
                    logger.info("SMT QUE FAIL: SQ={}/{}/{}/RD={}/DCR={}/CB={}"
                            , ibPduMtSmsReq.getClientMsgKey().getString(true)
                            , hidePersonalInfo_r(ibPduMtSmsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true))
                            , "E923"
                            , formattedTimeRD, formattedTimeDCR
                            , callback);
                    enqueCnt++;
                } catch (IBException e1) {
                    logger.error("IBException occurred when processing Failure. {}/SQ={}", e1.getRootCause()
                            , ibPduMtSmsReq.getClientMsgKey().getString(true));
                }
            }
        } // for loop end
        return enqueCnt;
    }

    /**
     * Sends one report PDU per failed single row, using the code stored on the row. If the report
     * queue rejects it, the result is written straight to the database and committed. Each row
     * handled either way counts one.
     */
    private int enqueFail(IBQue que, List<EmSmtTran> emSmtTranList) throws IBException, SQLException
    {
        IBPduMtReportReq pMtReportReq = null;
        int enqueCnt = 0;
        for (EmSmtTran smtTran : emSmtTranList) {
            // Set by processSmtTran or processSmtClient when the row failed; it becomes the
            // report's result code.
            String rcsReportCode = smtTran.getMtReportCodeIb();
            String rsId = "";
            String clientMsgKey = smtTran.getMtPr();
            int recipientOrder = 0;
            String recipientNum = smtTran.getRecipientNum();
            int carrier = 0;
            // The result time is the current epoch seconds. The same value goes into the PDU and,
            // multiplied by 1000L, into the fallback update.
            long dateRslt = System.currentTimeMillis() / 1000L;
            String emmaTag = makeEmmaTag(Integer.toString(dbIndex), null);

            try {
                pMtReportReq = new IBPduMtReportReq();
                // Report type 1001 with recipient order 0, carrier 0 and an empty rsId; single
                // rows always have order 0.
                pMtReportReq.setReportType(1001);
                pMtReportReq.setMtReportCodeIB(rcsReportCode);
                pMtReportReq.setRsId(rsId);
                pMtReportReq.setClientMsgKey(clientMsgKey);
                pMtReportReq.setRecipientOrder(recipientOrder);
                pMtReportReq.setRecipientNum(recipientNum);
                pMtReportReq.setCarrier(carrier);
                pMtReportReq.setDateRslt(dateRslt);
                pMtReportReq.setEmmaTag(emmaTag);

                byte[] sendBuf = pMtReportReq.encodePacket();
                // The encoded report PDU is appended to the queue given by the caller.
                que.putToTail(sendBuf, sendBuf.length);

                // The empty number is logged as "null", others masked. A negative dbIndex is
                // logged as 0.
                logger.info("SMT RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/FO_SENT={}/RSID={}/ETAG={}/BTAG={}/{}"
                        , clientMsgKey, recipientOrder, rcsReportCode
                        , recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum), carrier, new Timestamp(dateRslt*1000L), ""
                        , rsId, emmaTag, ""
                        , (dbIndex > 0) ? dbIndex : 0);
                enqueCnt++;

            } catch (Exception e) {
                try {
                    logger.error("Exception occurred when enqueing report queue. {}/SQ={}", e, clientMsgKey);

                    // DB UPDATE
                    CallableStatement cstmt = getStatementSmtRsltUpdate();
                    conn.setAutoCommit(false);
                    cstmt.setString(1, rcsReportCode);
                    cstmt.setString(2, "");
                    cstmt.setString(3, rsId);
                    cstmt.setString(4, clientMsgKey);
                    cstmt.setInt(5, 0);
                    cstmt.setInt(6, carrier);
                    cstmt.setTimestamp(7, new Timestamp(dateRslt*1000L));
                    cstmt.setInt(8, 0);

                    // Runs outside any batch and is committed at once, so this row's result is
                    // stored even if the report queue stays unavailable.
                    cstmt.executeUpdate();
                    conn.commit();
                    logger.info("SMT RPT: SQ={}/{}", clientMsgKey
                            , recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum));
                    // A row stored through the fallback counts as handled, the same as a queued
                    // report.
                    enqueCnt++;
                } catch (Exception e1) {
                    logger.error("Exception occurred when processing Failure. {}/SQ={}", e1, clientMsgKey);
                }
            } // try chatch end
        } // for loop end

        return enqueCnt;
    }



    /**
     * SMT CLIENT 처리
     */
    private int processSmtClient(IBQue queue, EmSmtTran emSmtTran) throws DBException
    {
        // Expands one broadcast master row. A template PDU built from the master is filled with
        // recipients from repeated client selects, and each select batch is flushed as one
        // multi-recipient PDU. The loop repeats until a select returns nothing or shutdown is
        // flagged; then the master is marked done. Errors are logged and rolled back; only SQL
        // states accepted by sqlStateCodeCheck are rethrown, as DBException.
        CallableStatement cstmtSmtClientSelect = null;
        CallableStatement cstmtSmtClientUpate = null;
        IBPduMtSmsReq pMtSmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;
        int cntEnque = 0;
        int cntSuccess = 0;
        int cntFail = 0;
        int mtSeq = 0;
        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String sendYn = null;
        String content = null;
        String pduCharset = null;
        Timestamp dateClientReq = null;
        Timestamp regDate = null;
        int ttl = 0;

        List<String> changeWords = new ArrayList<String>();

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }
        try {
            // All status changes for this master share the inherited connection's transaction and
            // are committed by the flushes and the final update.
            conn.setAutoCommit(false);

            try
            {
                // Only master fields are read here; each recipient comes from the client rows
                // selected later.
                clientMsgKey = emSmtTran.getMtPr();
                callback = StringUtil.nvl(emSmtTran.getCallback());
                content = StringUtil.nvlNoTrim(emSmtTran.getContent());
                dateClientReq = new Timestamp(emSmtTran.getDateClientReq().getTime());
                regDate = new Timestamp(emSmtTran.getRegDate().getTime());
                pduCharset = pickEncoding(emSmtTran.getCharset());

                ttl = emSmtTran.getTtl().shortValue();
                if (ttl <= 0) {
                    ttl = cfTTL;
                }

                // recipientNum is still null at this point, so refObj holds no recipient while the
                // template PDU is built.
                refObj.setData(recipientNum,callback,content);

                if(callbackManager.getUseMttCallback())
                {
                     // The master transform gets a null recipient and only its callback and
                     // content are taken back; recipients are transformed later, one client at a
                     // time.
                     refObj.setData(null,callback,content);
                     boolean callRet = mttCallback.doSmtTransform(refObj);
                     if(!callRet)
                         throw new SysException("E918", "mt data transform fail: " + clientMsgKey);

                     callback = refObj.getCallback();
                     content = refObj.getContent();
                }

                /* ===========================================================
                 *  IBPduMtSmsReq 생성을 미리 생성한다.
                 ***************************************************************/
                pMtSmsReq = new IBPduMtSmsReq();
                // PDU에 세팅해야 하는 항목 세팅
                pMtSmsReq.setEmmaTag(makeEmmaTag( Integer.toString(dbIndex), emSmtTran.getClientSubId()));
                // Same origin CID rule as single rows: a non-blank row value wins over a non-empty
                // configured value.
                String originCid = emSmtTran.getOriginCid();
                if (originCid != null && originCid.trim().length() > 0) {
                    pMtSmsReq.setOrginCid(originCid);
                } else if (cfOriginCid != null && cfOriginCid.length() > 0) {
                    pMtSmsReq.setOrginCid(cfOriginCid);
                }
                pMtSmsReq.makePacket(emSmtTran, refObj, cfDbEncodingYn, ttl, pduCharset);

            } catch (IBException e) {
                // If the template cannot be built, the master fails as a whole: it is marked with
                // the error code and committed, a report goes out for it, and no client rows are
                // selected.
                logger.error("IBException occurred when enqueing SMSMT CLIENT.", e);
                updateSmt("M", clientMsgKey, 0, "2", e.getCode(), getMsgKeyFromPDU(pMtSmsReq));
                conn.commit();
                List<EmSmtTran> emSmtTranList = new ArrayList<EmSmtTran>();
                emSmtTran.setMtReportCodeIb(e.getCode());
                emSmtTranList.add(emSmtTran);
                // The master's report is queued on this index's report queue, with recipient order
                // 0.
                enqueFail(EmmaQueFactory.getMtRptQueInstance(dbIndex), emSmtTranList);

                logger.error("ALL CLIENT TRAN Failed. [SQ={}/{}]", emSmtTran.getMtPr(), emSmtTran.getMtReportCodeIb());
                return 0;
            }

            // Both statements are reused across all select passes for this master and closed in
            // the finally block.
            cstmtSmtClientSelect = getStatementSmtClientSelect();
            cstmtSmtClientUpate = getStatementSmtUpdate();
            // Each pass reads one client batch, adds its recipients to the template and flushes
            // it. An empty select ends the loop.
            for (;;) {
                if (EMMA.isShutdown) {
                    break;
                }
                // Reset per pass, like the flags and failList below.
                cntSuccess = 0;
                cntFail = 0;

                // 재사용하기 위해 RecipientInfo List를 Clear한다.
                pMtSmsReq.clearRecipient();
                // The template PDU is reused for each pass; its recipient list is emptied above so
                // each queued PDU carries only this pass's recipients.
                conn.setAutoCommit(false);

                long time1 = System.currentTimeMillis();
                // Time taken by the select and by the pending update is logged separately below.
                List<EmSmtClient> smtClientList = selectSmtClient(cstmtSmtClientSelect, emSmtTran);
                long time2 = System.currentTimeMillis();

                // 조회된 tran에 대한 Pending 처리를 한다.
                updateSmtBatch(cstmtSmtClientUpate, "M", clientMsgKey, 0, "1", "", getMsgKeyFromPDU(pMtSmsReq));

                // The pending update for the master (send state "1") is executed at once but left
                // uncommitted until the flush commits the pass.
                cstmtSmtClientUpate.executeBatch();
                cstmtSmtClientUpate.clearBatch();
                long time3 = System.currentTimeMillis();
                logger.info("selecSmtClient[{}] updateSmt[{}]", time2-time1, time3-time2);

                // needChange and checkContent restrict the content rewrite to the first client
                // handled in each pass.
                boolean needChange = true;
                boolean checkContent = false;

                // Change-word slot found by swapClientChangewordN. While it is 0 the words are
                // read in their natural order.
                int chNumber = 0;

                List<EmSmtClient> failList = new ArrayList<EmSmtClient>();
                for (EmSmtClient emSmtClient: smtClientList) {
                    if (EMMA.isShutdown) {
                        break;
                    }

                    // Null means the client succeeded. A code set by either catch marks it failed.
                    String errorCode = null;
                    recipientNum = StringUtil.nvl(emSmtClient.getRecipientNum());
                    sendYn = emSmtClient.getSendYn();
                    mtSeq = emSmtClient.getMtSeq();

                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                    formatter.format(dateClientReq);
                    formatter.format(regDate);

                    // The list object is reused for every client, so it must be emptied before the
                    // five words are read.
                    changeWords.clear();

                    try
                    {
                        /* ===========================================================
                         * CHANGEWORDS를 구한다.
                         ***************************************************************/
                        int cntNull = 0;
                        // Reads words 1 to 5. Once chNumber is set, slot 1 and slot chNumber are
                        // exchanged: with chNumber 3 the read order is 3, 2, 1, 4, 5. With
                        // chNumber 0 or 1 the order stays 1 to 5.
                        for (int i = 1; i<6; i++) {
                            int index = 1;
                            if (chNumber > 0) {
                                if (i == 1) {
                                    index = chNumber;
                                } else {
                                    if (i == chNumber) {
                                        index = 1;
                                    } else {
                                        index = i;
                                    }
                                }
                            } else {
                                index = i;
                            }
                            String strChangeWordOrg = null;
                            switch (index) {
                            case 1 : strChangeWordOrg = emSmtClient.getChangeWord1(); break;
                            case 2 : strChangeWordOrg = emSmtClient.getChangeWord2(); break;
                            case 3 : strChangeWordOrg = emSmtClient.getChangeWord3(); break;
                            case 4 : strChangeWordOrg = emSmtClient.getChangeWord4(); break;
                            case 5 : strChangeWordOrg = emSmtClient.getChangeWord5(); break;
                            }
                            // Null words are counted before nvl turns them into empty strings, so
                            // empty-but-present words do not count as missing.
                            if (strChangeWordOrg == null) {
                                cntNull++;
                            }
                            String strChangeWord = StringUtil.nvl(strChangeWordOrg);
                            // An empty word becomes a single space so its position in the list is
                            // kept. Non-empty words matching a reserved word fail the client with
                            // E922.
                            if (strChangeWord.equals("")) {
                                strChangeWord = " ";
                            } else {
                                if (limittedChangeWords.contains(strChangeWord)) {
                                    throw new SysException("E922", "Insert reserved word of ChangeWord" + Integer.toString(i)
                                            + " CK=" + clientMsgKey + ", seq=" + mtSeq);
                                }
                            }
                            changeWords.add(strChangeWord);
                        } // changeWords for end

                        // 5개 값이 모두 null일 때 changeWords를 빈 상태로 유지
                        if (cntNull == 5) {
                            // With all five words null the client carries no change words at all,
                            // instead of five spaces.
                            changeWords.clear();
                        }

                        // The content check runs once per pass, on the first client that reaches
                        // it; a client that failed earlier in the word loop does not consume it.
                        if(!checkContent) {
                            if(checkContentChangeword1(content)) {
                                // When the content uses change words, the returned slot number
                                // drives the exchange above for later clients.
                                chNumber = swapClientChangewordN(changeWords, content);
                                if (chNumber > 1) {
                                    if(needChange) {
                                        // For a slot above 1, the content held by refObj is
                                        // rewritten for that slot and null-terminated. It is set
                                        // on the template PDU as TC_CONTENT with its byte length
                                        // in the PDU charset, once per pass.
                                        content = replaceContentChangewordN(refObj.getContent(), chNumber);
                                        content = StringUtil.addNull(content);
                                        IBField ifContent = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content,pduCharset), content.getBytes(pduCharset));
                                        pMtSmsReq.setContent(ifContent);
                                        needChange = false;
                                    }
                                }
                            }
                            checkContent = true;
                        }

                        // Every client starts from the master's callback and content, with its own
                        // recipient and change words.
                        refObj.setData(recipientNum,callback,content, changeWords);

                        if(callbackManager.getUseMttCallback())
                        {
                             // The per-client transform sees only recipient and change words;
                             // callback and content stay as the master set them.
                             refObj.setData(recipientNum,null,null, changeWords);
                             boolean callRet = mttCallback.doSmtTransform(refObj);
                             if(!callRet)
                                 throw new SysException("E918", "broad mt data transform fail: " + clientMsgKey + "/" + mtSeq);
                             recipientNum = refObj.getRecipientNum();
                             changeWords = refObj.getChangeWords();
                        }

                        // Spam and duplicate checks use the master's service type and content with
                        // each client's recipient.
                        blockFacade.setServiceType(emSmtTran.getServiceType());
                        blockFacade.checkSpamSmt(recipientNum,callback,content,sendYn);

                        // SPAM CHECK 본 후 DUPCHECK해야함
                        if(dupChecker.checkDo())
                        {
                            dupChecker.checkDupMsg(recipientNum,content);
                        }

                        /* ===========================================================
                         * BLOCK TIME을 고려한다.
                         * runtimeCheck=Y인 경우에만 블록타임에 따라 SENDFAIL할 수 있도록 한다.
                         ***************************************************************/
                        if(cfRuntimeCheck && !isWorkingTime)
                        {
                            throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey + ", seq=" + mtSeq );
                        }

                        // Each client adds one recipient entry to the shared template instead of
                        // producing its own PDU.
                        pRecipientInfo = new IBPduRecipientInfo(pduCharset);
                        pRecipientInfo.makePacket(emSmtClient, refObj, cfDbEncodingYn, false, changeWords);
                        pMtSmsReq.addRecipient(pRecipientInfo);

                        // SPAM CHECK 본 후 DUPCHECK해야함
                        if ( dupChecker.checkDo() ) {
                            dupChecker.putRecentMsg(recipientNum,content);
                        }

                        // Throttling here runs only for clients that passed every check; failed
                        // clients skip it.
                        if(tpsController.useTps()) {
                            tpsController.execute();
                        }

                        /* ===========================================================
                         * 콜백 클래스 수행
                         * 전후처리가 필요한 부분이 필요한 경우 추가
                         ***************************************************************/
                        try {
                            // Callback errors are logged only; the client still counts as
                            // successful.
                            if(callbackManager.getUseSmtCallback()) {
                                smtCallback.doAfterEnque(dbIndex,clientMsgKey,mtSeq,emSmtTran.getServiceType(),recipientNum,callback,content);
                            }
                        } catch (Exception e) {
                            logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e);
                        }
                    } catch (IBException e) {
                        logger.error("IBException occurred when enqueing SMSMT CLIENT, {}/{}/{}", e.getMessage(), clientMsgKey, mtSeq);
                        errorCode = e.getCode();
                    } catch (Exception e) {
                        logger.error("Exception occurred when enqueing SMSMT CLIENT", e);
                        errorCode = "E999";
                    }

                    // make batch update
                    if (errorCode != null) {
                        // Client rows are updated under flag "D" with their own sequence. Failed
                        // clients are also kept with their code for per-recipient reports.
                        updateSmtBatch(cstmtSmtClientUpate, "D", clientMsgKey, mtSeq, "2", errorCode,
                                getMsgKeyFromPDU(pMtSmsReq));
                        emSmtClient.setMtReportCodeIb(errorCode);
                        failList.add(emSmtClient);
                    } else {
                        // Successful clients get send state "2" with an empty code and a
                        // send-history entry. Their recipient is already on the template PDU.
                        updateSmtBatch(cstmtSmtClientUpate, "D", clientMsgKey, mtSeq, "2", "",
                                getMsgKeyFromPDU(pMtSmsReq));
                        addSendHistory(emSmtTran.getServiceType(), clientMsgKey, mtSeq);
                    }

                    // The session manager is updated once per client, unlike processSmtTran which
                    // updates once per call.
                    if (sessManager != null) {
                        sessManager.addCnt(1);
                        sessManager.setQueSize(queue.getSizeByAsync());
                        sessManager.update();
                    }
                } // for loop end

                // A non-empty pass is committed and queued as one PDU. An empty select ends the
                // loop; the pending update executed for that pass is committed later by the final
                // master update.
                if (smtClientList != null && smtClientList.size() > 0) {
                    flushBatchDBAndQueSmtClient(queue, cstmtSmtClientUpate, cntEnque, pMtSmsReq,failList);
                } else {
                    logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);
                    break;
                }
            } // for loop end

            // On shutdown the master is left with the state last committed during the loop instead
            // of being marked done.
            if (!EMMA.isShutdown) {
                updateSmt("M", clientMsgKey, 0, "2", "", getMsgKeyFromPDU(pMtSmsReq));
                conn.commit();
            }
        } catch (IBException e) {
            logger.error("Exception occurred.", e);
            try { conn.rollback(); } catch (Exception e1) { }
        } catch (SQLException e) {
            logger.error("Exception occurred.", e);
            try { conn.rollback(); } catch (Exception e1) { }
            // SQL errors with other states are swallowed here after the rollback, so processSmt
            // continues with the next master.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error("Exception occurred.", e);
            try { conn.rollback(); } catch (Exception e1) { }
        } finally {
            // Close errors and null statements are ignored.
            try { cstmtSmtClientUpate.close(); } catch (Exception e) { }
            try { cstmtSmtClientSelect.close(); } catch (Exception e) { }
        }

        return cntEnque;
    }

    /**
     * Commits the pass's status batch, queues the template PDU once, and sends reports for failed
     * clients. Returns the enqueCnt argument plus the recipient count and the report count.
     * failList is cleared on every path.
     */
    private int flushBatchDBAndQueSmtClient(IBQue queue, CallableStatement cstmtUp, int enqueCnt, IBPduMtSmsReq ibPduMtSmsReq, List<EmSmtClient> failList) throws SQLException, SysException, PduException {
        int enqueSuccCnt = 0;
        int enqueFailCnt = 0;
        try {
            try {
                // timer start
                long startTime = System.currentTimeMillis();
                // As in flushBatchDBAndQue, the status commit comes before the queue write.
                cstmtUp.executeBatch();
                conn.commit();
                cstmtUp.clearBatch();
                // timer end
                long endTime = System.currentTimeMillis();
                logger.info("BATCH UPDATE (SUCC_CNT={}/FAIL_CNT={}/{}ms), (SELECT_CNT={}/{}ms)",
                        1, failList.size(),
                        endTime - startTime, selectCnt, selectTime);
            } catch (Exception e) {
                // On batch failure the pass is rolled back, its PDU is not queued, and failList is
                // still cleared by the finally block.
                logger.error("Exception occurred when executing update batch.", e);
                conn.rollback();
                return enqueCnt;
            }

            // The single PDU holds every successful recipient of this pass.
            enqueSuccessSmtClient(queue, ibPduMtSmsReq);
            // Every recipient on the PDU is counted as a success, taken from the PDU instead of
            // from enqueueSuccessSmtClient's return value.
            enqueSuccCnt = ibPduMtSmsReq.getRecipientSize();
            if (failList != null && failList.size() > 0) {
                // 실패한 경우 Report Queue로...
                List<IBQue> reportQueList = new ArrayList<IBQue>();
                // Same per-index report queue lookup as flushBatchDBAndQue, with the same
                // requirement that dbIndex < cfDbCount.
                for (int i=0; i<cfDbCount; i++) {
                    IBQue reportQue = EmmaQueFactory.getMtRptQueInstance(i);
                    reportQueList.add(reportQue);
                }
                enqueFailCnt += enqueFailSmtClient(reportQueList.get(dbIndex), failList);
            }

            enqueCnt += enqueSuccCnt + enqueFailCnt;
        } catch (Exception e) {
            logger.error("Exception occurred.", e);
        } finally {
            // Only failList needs clearing; the template PDU's recipients are cleared at the start
            // of the next pass.
            failList.clear();
        }
        return enqueCnt;
    }

    /**
     * Queues one multi-recipient PDU. If the append fails it is passed to MTFailProcessor with
     * E923. Returns 1 when either path completes and 0 when the failure handling also throws.
     */
    private int enqueSuccessSmtClient(IBQue que, IBPduMtSmsReq ibPduMtSmsReq) {
        int enqueCnt = 0;
        String callback = null;
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        // Same seconds-to-milliseconds conversion as enqueSuccess, widened to long before
        // multiplying.
        String formattedTimeDCR = formatter.format(new Timestamp(ByteUtil.getInt(ibPduMtSmsReq.getDateClientReq().getValue(), 0) * 1000L));
        String formattedTimeRD = formatter.format(ibPduMtSmsReq.getRegDate());

        try {
            // Encoded once for all recipients; the log line reports the recipient count instead of
            // a number.
            byte[] buf = ibPduMtSmsReq.encodePacket(EmmaController.auCryptoMethod);
            // enque
            que.putToTail(buf, buf.length);
            if(refObj.getCallback() != null && refObj.getCallback().length() != 0)
                callback = refObj.getCallback();
            logger.info("SMT QUE: SQ={}/RNSize={}/RD={}/DCR={}/CB={}"
                    , ibPduMtSmsReq.getClientMsgKey().getString(true)
                    , ibPduMtSmsReq.getRecipientSize()
                    , formattedTimeRD, formattedTimeDCR
                    , callback);
            enqueCnt++;
        } catch (Exception e) {
            try {
                logger.error("Exception occurred when enqueing send queue. {}/SQ={}", e
                        , ibPduMtSmsReq.getClientMsgKey().getString(true));
                // enque 실패한 경우 바로 Report Queue로 Enque
                MTFailProcessor failProcessor = new MTFailProcessor(cfDbCount, cfUseBridge);
                // Failure handling gets the whole multi-recipient PDU with code E923.
                failProcessor.processFail(ibPduMtSmsReq, "E923", "");
                logger.info("SMT QUE FAIL: SQ={}/RNSize={}/{}/RD={}/DCR={}/CB={}"
                        , ibPduMtSmsReq.getClientMsgKey().getString(true)
                        , ibPduMtSmsReq.getRecipientSize()
                        , "E923"
                        , formattedTimeRD, formattedTimeDCR
                        , callback);
                enqueCnt++;
            } catch (IBException e1) {
                logger.error("IBException occurred when processing Failure. {}/SQ={}", e1.getRootCause()
                        , ibPduMtSmsReq.getClientMsgKey().getString(true));
            }
        }
        return enqueCnt;
    }

    /**
     * Sends one report per failed client with that client's code and sequence. It writes straight
     * to the database through the client-result statement when the queue rejects it; each client
     * handled either way counts one.
     */
    private int enqueFailSmtClient(IBQue que, List<EmSmtClient> emSmtClientList) throws IBException, SQLException
    {
        IBPduMtReportReq pMtReportReq = null;
        int enqueCnt = 0;
        for (EmSmtClient smtClient : emSmtClientList) {
            String reportCode = smtClient.getMtReportCodeIb();
            String rsId = "";
            String clientMsgKey = smtClient.getMtPr();
            // Unlike master reports, the recipient order is the client's own sequence, so each
            // recipient's result can be told apart.
            int recipientOrder = smtClient.getMtSeq();
            String recipientNum = smtClient.getRecipientNum();
            int carrier = 0;
            long dateRslt = System.currentTimeMillis() / 1000L;
            String emmaTag = makeEmmaTag(Integer.toString(dbIndex), null);

            try {
                pMtReportReq = new IBPduMtReportReq();
                pMtReportReq.setReportType(1001);
                pMtReportReq.setMtReportCodeIB(reportCode);
                pMtReportReq.setRsId(rsId);
                pMtReportReq.setClientMsgKey(clientMsgKey);
                pMtReportReq.setRecipientOrder(recipientOrder);
                pMtReportReq.setRecipientNum(recipientNum);
                pMtReportReq.setCarrier(carrier);
                pMtReportReq.setDateRslt(dateRslt);
                pMtReportReq.setEmmaTag(emmaTag);

                byte[] sendBuf = pMtReportReq.encodePacket();
                que.putToTail(sendBuf, sendBuf.length);

                logger.info("SMT RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/FO_SENT={}/RSID={}/ETAG={}/BTAG={}/{}"
                        , clientMsgKey, recipientOrder, reportCode
                        , recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum), carrier, new Timestamp(dateRslt*1000L), ""
                        , rsId, emmaTag, ""
                        , (dbIndex > 0) ? dbIndex : 0);
                enqueCnt++;

            } catch (Exception e) {
                try {
                    logger.error("Exception occurred when enqueing report queue. {}/SQ={}", e, clientMsgKey);

                    // DB UPDATE
                    CallableStatement cstmt = getStatementSmtClientRsltUpdate();
                    // Fallback per failed client, committed at once and outside the pass's batch.
                    // Parameter 5 gets the client sequence.
                    conn.setAutoCommit(false);
                    cstmt.setString(1, reportCode);
                    cstmt.setString(2, "");
                    cstmt.setString(3, rsId);
                    cstmt.setString(4, clientMsgKey);
                    cstmt.setInt(5, recipientOrder);
                    cstmt.setInt(6, carrier);
                    cstmt.setTimestamp(7, new Timestamp(dateRslt*1000L));
                    cstmt.setInt(8, 0);

                    cstmt.executeUpdate();
                    conn.commit();
                    logger.info("SMT RPT: SQ={}/{}"
                            , clientMsgKey
                            , recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum));
                    enqueCnt++;
                } catch (Exception e1) {
                    logger.error("Exception occurred when processing Failure. {}/SQ={}", e1, clientMsgKey);
                }
            } // try chatch end
        } // for loop end

        return enqueCnt;
    }

    // PDU의 clientMsgKey를 문자열로 반환한다.
    String getMsgKeyFromPDU(IBPduMtSmsReq pdu) {
        // Returns null when no PDU exists yet, as when the master failed before its template was
        // built.
        if (pdu == null)
            return null;
        if (pdu.getClientMsgKey() == null)
            return null;
        // The key bytes are decoded with the platform default charset and trimmed, so a
        // space-padded key of "AB12  " becomes "AB12".
        return new String(pdu.getClientMsgKey().getValue()).trim();
    }
}
