/*
 * Runs the SMT (text message) database work against Oracle by wrapping stored procedures in PL/SQL
 * anonymous blocks of the form " begin <prefix><package>.<procedure>(...); \n  end; \n ", built
 * from configuration fields and the connection `conn` inherited from SMTDBHandler. One-shot
 * methods check the connection, run a call, and map a SQLException to DBException when
 * sqlStateCodeCheck accepts its SQL state, or to SysException otherwise. The ban-list loader reads
 * two Oracle REF CURSORs into the shared IBBlockDB instance, and selectSmtTran turns a cursor of
 * pending messages into EmSmtTran objects. The getStatement* methods return prepared calls that
 * the caller owns and reuses: selectSmtClient runs one per message, and updateSmtBatch only queues
 * calls, so the caller must execute the batch, commit and close.
 */
package ib.emma.db.oracle;

import ib.emma.block.IBBlockDB;
import ib.emma.block.IBBlockDBFactory;
import ib.emma.db.EmSmtClient;
import ib.emma.db.EmSmtTran;
import ib.emma.db.SMTDBHandler;
import ib.emma.main.EMMA;
import ib.emma.session.SessionManager;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Oracle DB를 이용한 SMT DB 핸들러
 */
public class OracleSMTDBHandler extends SMTDBHandler
{
    /**
     * 기본 생성자
     */    
    public OracleSMTDBHandler()
    {
        // Only delegates, so the connection and configuration fields used below are whatever the
        // superclass sets up.
        super();
    }
    
    /**
     * 데이터베이스 인덱스를 직접 설정하는 생성자.
     * 
     * @param dbIndex  다중 데이터베이스의 순차
     */
    public OracleSMTDBHandler(int dbIndex)
    {
        // The index is passed to the superclass unchanged; this class never reads it itself.
        super(dbIndex);
    }
    
    /**
     * 기반 데이터베이스 핸들러들의 초기화를 수행한다.
     */
    @Override
    public void init() throws IBException
    {
        // No Oracle-specific setup is added; overriding keeps the subclass's init contract
        // identical to the parent's.
        super.init();
    }
    
    /**
     * 기반 데이터베이스 핸들러들의 초기화를 수행한다.
     */
    @Override
    public void init(SessionManager _sessManager) throws IBException
    {
        // The session manager is only passed through to the superclass initialisation.
        super.init(_sessManager);
    }
    
    /**
     * SMT 발송에 필요한 DB 권한을 Test 한다.
     * 
     * @return boolean
     * @throws IBException
     */
    public boolean testDBPrivileges() throws IBException
    {
        CallableStatement cstmt = null;

        // The procedure takes no arguments. With prefix X, package P and procedure C the text
        // becomes " begin XP.C; \n  end; \n ", so the prefix is concatenated directly to the
        // package name with no separator.
        String strQuery = new StringBuilder()
                .append(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv).append("; \n ")
                .append(" end; \n ").toString();

        // Checked before any statement is prepared, so a dropped connection surfaces as
        // DBException rather than a SQLException from prepareCall.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false); // 로직관리에 대한 책임을 명시적 commit/rollback 으로 한정

            cstmt = conn.prepareCall(strQuery);
            // The timeout is applied only when the flag equals the exact upper-case string "Y";
            // JDBC interprets the value in seconds.
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);
           
            // The update count of an anonymous block carries no meaning here and is ignored;
            // success is judged only by the absence of an exception.
            cstmt.executeUpdate();

            // Required because auto-commit was just turned off; without it the procedure's work
            // would stay pending on the shared connection.
            conn.commit();
        }
        catch (SQLException e) {
            // A rollback failure is swallowed so that the original SQL error, not the rollback
            // error, is what the caller sees.
            try {
                conn.rollback();
            }
            catch (Exception rex) {
            }

            // The SQL state decides the exception type: accepted states become DBException
            // carrying the driver message, all others become SysException.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (Exception e) {
            // Any non-SQL failure, for example a runtime exception during preparation, also rolls
            // back and is wrapped as IBException.
            try {
                conn.rollback();
            }
            catch (Exception rex) {
            }

            throw new IBException(e);
        }
        finally {
            // cstmt is still null if prepareCall threw; the resulting exception is swallowed like
            // any close failure.
            try { cstmt.close(); } catch(Exception ex) {}
        }

        // The method never returns false; every failure leaves through an exception.
        return true;
    }
    
    /**
     * 공통 테이블을 생성한다.
     * 
     * @return boolean
     * @throws IBException
     */    
    @Override
    public boolean createCommonTable() throws IBException
    {
        CallableStatement cstmt = null;

        // Same anonymous-block shape as the privilege test, calling the common-table creation
        // procedure in the common package.
        String strQuery = new StringBuilder()
                .append(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCreate).append("; \n ")
                .append(" end; \n ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Commit and rollback below depend on this; a DDL procedure may still commit
            // implicitly inside Oracle regardless.
            conn.setAutoCommit(false); // 로직관리에 대한 책임을 명시적 commit/rollback 으로 한정

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);
           
            cstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e) {
            try {
                conn.rollback();
            }
            catch (Exception rex) {
            }

            // Same SQL-state mapping as the other one-shot procedure calls.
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
            catch (Exception rex) {
            }

            throw new IBException(e);
        }
        finally {
            try { cstmt.close(); } catch(Exception ex) {}
        }

        // Returns true on every normal path; errors are reported only by exception.
        return true;
    }
    
    /**
     * SMT 테이블을 생성한다.
     * 
     * @return boolean
     * @throws IBException
     */        
    @Override
    public boolean createSmtTable() throws IBException
    {
        CallableStatement cstmt = null;

        // Uses the SMT package and its create procedure rather than the common package used by
        // createCommonTable.
        String strQuery = new StringBuilder()
                .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtCreate).append("; \n ")
                .append(" end; \n ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false); // 로직관리에 대한 책임을 명시적 commit/rollback 으로 한정

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);
           
            cstmt.executeUpdate();

            // Ends the manual transaction opened by the auto-commit switch above.
            conn.commit();
        }
        catch (SQLException e) {
            try {
                conn.rollback();
            }
            catch (Exception rex) {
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
            catch (Exception rex) {
            }

            throw new IBException(e);
        }
        finally {
            try { cstmt.close(); } catch(Exception ex) {}
        }

        // As with the other create call, true means only that no exception occurred.
        return true;        
    }
    
    /**
     * 차단단어 리스트를 DB로 부터 로딩 <br>
     * SMS 차단 리스트와 URL 차단 리스트를 차례로 읽어 차단 DB에 등록한다.
     * 
     * @return 리스트 수
     * @throws IBException
     */    
    @Override
    public int selectBanList() throws IBException
    {
        CallableStatement cstmt = null;
        ResultSet rs = null;
        
        // Counts every row read from both cursors, including rows whose ban type is skipped below.
        int count = 0; //반환값
        String banType = null;
        
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }
        
        // Two placeholders: parameter 1 is an OUT cursor, parameter 2 selects which list the
        // procedure returns.
        String strQuery = new StringBuilder()
          .append(" begin ").append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonBanlist).append("( ?, ?  ); \n ")
          .append(" end; \n ").toString();
        
        // Unlike the create calls, auto-commit is left as is and nothing is committed; this is a
        // read-only load.
        try {
            
            // oracle 프로시저 호출 (첫번째)
            cstmt = conn.prepareCall(strQuery);
            // The procedure returns its rows through an Oracle REF CURSOR, so the driver-specific
            // CURSOR type is needed; a standard java.sql.Types value would not map it.
            cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.setString(2, "0"); // SMS 차단 리스트를 요청
            
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            
            cstmt.execute();
            
            // The cursor comes back as the OUT parameter object and is cast to a ResultSet; it can
            // be null, hence the check below.
            rs = (ResultSet) cstmt.getObject(1);        
            // Entries go into the process-wide block DB returned by the factory, so loading twice
            // adds the rows again to the same instance.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();
            
            if(rs != null)
            {
                while(rs.next())
                {
                    banType = rs.getString("ban_type");
                    
                    if(!banType.equals("R")) // 'R' 유형은 제외
                    {
                        // "C" rows are added as callback-number blocks and "T" rows as
                        // message-body blocks, each with its send_yn flag; any other type is
                        // counted but ignored.
                        if(banType.equals("C")) //제한 콜백 (콜백)
                            blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
                        else if(banType.equals("T")) //제한 단어 (본문)
                            blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    
                    // Placed outside the type checks, so skipped "R" rows still increase the
                    // returned total.
                    count++;
                }
                
                // Closed here because rs is reassigned to the second cursor; only the second
                // cursor is closed in the finally block.
                rs.close();
            }            
            
            // oracle 프로시저 호출 (두번째)
            cstmt.clearParameters();
            // The OUT registration is repeated after clearParameters so that the same call object
            // can be executed a second time.
            cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.setString(2, "1"); // URL 차단 리스트를 요청
            
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            
            cstmt.execute();
            
            // The second cursor holds the URL list and feeds the URL-specific block methods
            // instead of the SMT ones.
            rs = (ResultSet) cstmt.getObject(1);
            
            if(rs != null)
            {
                while(rs.next())
                {
                    banType = rs.getString("ban_type");
                    
                    if(!banType.equals("R")) // 'R' 유형은 제외
                    {
                        if(banType.equals("C")) //제한 콜백 (콜백)
                            blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
                        else if(banType.equals("T")) //제한 단어 (본문)
                            blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    
                    // Continues the same running total. Example: 3 SMS rows (one of type "R") and
                    // 2 URL rows return 5.
                    count++;
                }
                
            }

        }catch (SQLException e) {
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally{
            // Closes whichever cursor rs last referenced; null or already-closed handles fail
            // silently.
            try { rs.close(); } catch(Exception ex) {}
            try { cstmt.close(); } catch(Exception ex) {}
        }
   
        // The value is a row count, not the number of entries actually added to the block DB.
        return count;
    }
    
    /**
     * 디비 버전 정보를 얻는다.<br>
     *
     * @return boolean
     * @throws IBException 
     */
    @Override
    public boolean selectDbInfo() throws IBException
    {
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        // Reads the first row of Oracle's v$version view, which requires the connected user to be
        // able to select from it.
        String sql = " select * from v$version where rownum = 1 ";

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            pstmt = conn.prepareStatement(sql);

            rset = pstmt.executeQuery();

            // The loop overwrites dbVersion with column 1 of each row; with rownum = 1 that is at
            // most one row, and with no rows dbVersion keeps its previous value.
            while (rset.next()) {
                dbVersion = rset.getString(1);
            }

            // Returning inside try still runs the finally block, so both handles are closed before
            // the caller gets true.
            return true;
        }
        catch (SQLException e) {
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        finally {
            try {
                rset.close();
            }
            catch (Exception ex) {
            }
            try {
                pstmt.close();
            }
            catch (Exception ex) {
            }
        }
    }
    
    /**
     * SMT 전송 결과를 관련 테이블에 UPDATE 한다.
     * 
     * @param tableDivi  업데이트 대상 테이블 구분
     * @param mtPr  문자 메시지 관리번호
     * @param mtSeq  문자 메시지 일련번호
     * @param msgStatus  메시지 처리상태
     * @param reportCode  결과코드
     * @param msgKey  업체별 응답 키값
     * @return boolean
     * @throws SQLException
     */    
    @Override
    public boolean updateSmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException
    {
        CallableStatement cstmt = null;
        
        try {
            // The same eight-placeholder call text that getStatementSmtUpdate prepares, here
            // prepared and closed for a single use.
            String sqlUpdate = new StringBuilder()
                    .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?, ? ); \n ")
                    .append(" end; \n ").toString();

            cstmt = conn.prepareCall(sqlUpdate);

            // Argument order is fixed by the procedure: table division, a constant "N", message
            // id, sequence, status, report code, an empty string, then the message key.
            cstmt.setString(1, tableDivi);
            cstmt.setString(2, "N");
            cstmt.setString(3, mtPr);
            cstmt.setInt(4, mtSeq);
            cstmt.setString(5, msgStatus);
            cstmt.setString(6, reportCode);
            // Oracle stores an empty VARCHAR2 as NULL, so the procedure receives NULL for argument
            // 7.
            cstmt.setString(7, "");
            cstmt.setString(8, msgKey);
            
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);

            // No commit or connection check here: the effect becomes permanent only according to
            // the connection's current auto-commit state or a later commit by the caller.
            cstmt.executeUpdate();
        }
        finally {
            // Only the statement is closed; a SQLException from preparing or executing propagates
            // unchanged, as the signature declares.
            try { cstmt.close(); } catch(Exception ex) {}
        }
        
        return true;
    }
    
    /**
     * 발송 대상 SMT 메시지를 조회한다.<p>
     * 
     * @param useSmsMt  SMS 자원 사용 여부
     * @param useUrlMt  URL 자원 사용 여부
     * @param priority  메시지 우선순위
     * @param emmaId  접속 중인 EMMA ID
     * @return 조회된 EmSmtTran 목록
     * @throws IBException
     */
    @Override
    public List<EmSmtTran> selectSmtTran(boolean useSmsMt, boolean useUrlMt, String priority, String emmaId) throws IBException
    {
        CallableStatement cstmt = null;
        ResultSet rset = null;
        
        String inServiceType = null;
        
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }
        
        // Created before the call, so a cursor with no rows yields an empty list rather than null.
        List<EmSmtTran> emSmtTranList = new ArrayList<EmSmtTran>();

        try {
            // Manual transaction mode is used only when an EMMA ID is given; the commit after the
            // cursor is read is guarded by the same condition.
            if (!emmaId.equals("")) {
                conn.setAutoCommit(false); // commit 을 거부하고 수동 실행한다.
            }

            // service_type 결정
            inServiceType = getServiceType(useSmsMt, useUrlMt);
            
            // Six placeholders: an OUT cursor, then service type, priority, TTL, EMMA ID and the
            // ban-check flag.
            String strQuery = new StringBuilder()
              .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtTranSelect).append("( ?, ?, ?, ?, ?, ? ); \n ")
              .append(" end; \n ").toString();
            
            cstmt = conn.prepareCall(strQuery);
            cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.setString(2, inServiceType);
            cstmt.setString(3, priority);
            // The TTL comes from configuration, not from the caller, and is passed as an integer.
            cstmt.setInt(4, cfTTL);
            cstmt.setString(5, emmaId);
            cstmt.setString(6, cfDbBanCheck);
            // The guard avoids building the five debug messages when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("inservicetype: {}", inServiceType);
                logger.debug("PRIORITY: {}", priority);
                logger.debug("cfTTL: {}", cfTTL);
                logger.debug("EMMA_ID: {}", emmaId);
                logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
            }
            
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            
            cstmt.execute();
            
            // Rows are read through the returned REF CURSOR; the procedure's own DML is not
            // committed until the commit below.
            rset = (ResultSet) cstmt.getObject(1);

            // A shutdown stops reading mid-cursor; rows already read are still returned, and the
            // commit below still runs for a non-empty ID.
            while (rset.next() && (EMMA.isShutdown == false)) {
                String mtPr = rset.getString("mt_pr");
                // Most text columns are wrapped with StringUtil helpers, while client_sub_id,
                // ban_type, send_yn and origin_cid are stored exactly as returned and may be null.
                String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
                String content = StringUtil.nvlNoTrim(rset.getString("content"));
                String broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                String callback = StringUtil.nvl(rset.getString("callback"));
                String recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
                // getShort returns 0 for an SQL NULL, so a missing network code, message type or
                // TTL arrives as 0.
                short recipientNet = rset.getShort("recipient_net");
                String strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
                String countryCode = StringUtil.nvl(rset.getString("country_code"));
                Timestamp tsDateClientReq = rset.getTimestamp("date_client_req");
                Timestamp tsRegDate = rset.getTimestamp("reg_date");
                String strCharset = StringUtil.nvl(rset.getString("charset"));
                short msgType = rset.getShort("msg_type");
                String cryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));
                String serviceType = StringUtil.nvl(rset.getString("service_type"));
                short ttl = rset.getShort("ttl");
                String clientSubId = rset.getString("client_sub_id");
                String banType = rset.getString("ban_type");
                String sendYn = rset.getString("send_yn");
                String originCid = rset.getString("origin_cid");
                
                EmSmtTran emSmtTran = new EmSmtTran();
                emSmtTran.setMtPr(mtPr);
                emSmtTran.setMtRefkey(strPaymentCode);
                emSmtTran.setContent(content);
                // Priority is taken from the method argument, not from the row, so every message
                // in the list carries the requested priority.
                emSmtTran.setPriority(priority);
                emSmtTran.setBroadcastYn(broadCastYn);
                emSmtTran.setCallback(callback);
                emSmtTran.setRecipientNum(recipientNum);
                emSmtTran.setRecipientNet(recipientNet);
                emSmtTran.setRecipientNpsend(strRecipientNpsend);
                emSmtTran.setCountryCode(countryCode);
                emSmtTran.setDateClientReq(tsDateClientReq);
                emSmtTran.setRegDate(tsRegDate);
                emSmtTran.setCharset(strCharset);
                // The short column value is widened to the int the setter expects; no range is
                // lost.
                emSmtTran.setMsgType((int) msgType);
                emSmtTran.setCryptoYn(cryptoYn);
                emSmtTran.setServiceType(serviceType);
                emSmtTran.setTtl(ttl);
                emSmtTran.setClientSubId(clientSubId);
                emSmtTran.setBanType(banType);
                emSmtTran.setSendYn(sendYn);
                emSmtTran.setOriginCid(originCid);
                
                emSmtTranList.add(emSmtTran);
            }

            if (!emmaId.equals("")) {
                // Commits whatever the selection procedure changed for this EMMA ID, after all
                // rows have been copied out.
                conn.commit();
            }
        }
        catch (SQLException e) {
            // The rollback mirrors the commit condition; the extra null test means a null ID skips
            // the rollback here.
            if (emmaId != null && !emmaId.equals("")) {
                try { conn.rollback(); } catch (Exception rex) {}
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (Exception e) {
            // Non-SQL failures, including runtime errors while mapping rows, roll back under the
            // same condition and are wrapped as IBException.
            if (emmaId != null && !emmaId.equals("")) {
                try { conn.rollback(); } catch (Exception rex) {}
            }

            throw new IBException(e);
        }
        finally {
            // rset is null if execution failed before the cursor was fetched; that close failure
            // is swallowed.
            try {
                rset.close();
            }
            catch (Exception ex) {
            }
            try {
                cstmt.close();
            }
            catch (Exception ex) {
            }
        }
                
        // Rows are returned in cursor order, which the procedure decides.
        return emSmtTranList;
    }
    
    /**
     * SMT 클라이언트 조회 프로시저 호출문을 준비한다.
     */
    @Override
    public CallableStatement getStatementSmtClientSelect() throws SQLException
    {
        CallableStatement cstmtSmtClientSelect = null;
        String sqlSelect = null;
        
        // Four placeholders: an OUT cursor, message id, service type and the ban-check flag, bound
        // later by selectSmtClient.
        sqlSelect = new StringBuilder()
                .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtClientSelect).append("( ?, ?, ?, ? ); \n ")
                .append(" end; \n ").toString();
        
        // The statement is returned open; the caller owns it and must close it after its last
        // selectSmtClient call.
        cstmtSmtClientSelect = conn.prepareCall(sqlSelect);
        
        return cstmtSmtClientSelect;
    }
    
    /**
     * EM_SMT_CLIENT 테이블의 Select 작업을 위한 프로시저 호출<p>
     * 
     * @param cstmtSmtClientSelect  getStatementSmtClientSelect()로 준비한 호출문
     * @param emSmtTran
     * @return List<EmSmtClient>
     * @throws SQLException
     * @throws DBException
     */
    @Override
    public List<EmSmtClient> selectSmtClient(CallableStatement cstmtSmtClientSelect, EmSmtTran emSmtTran) throws SQLException, DBException
    {
        // Only this cursor is closed here; the statement passed in stays open for reuse.
        ResultSet rsDetail = null;
        
        List<EmSmtClient> emSmtClientList = new ArrayList<EmSmtClient>();
        try {
            // Checked inside try so that the finally block still runs, though rsDetail is still
            // null at this point.
            if (!isConnected()) {
                throw new DBException("DB connection is not available.");
            }
            
            // Auto-commit is switched off but nothing is committed or rolled back here; the caller
            // must end the transaction.
            conn.setAutoCommit(false); // commit 을 거부하고 수동 실행한다.

            // Required because the same statement is reused for each message; old bindings must
            // not carry over.
            cstmtSmtClientSelect.clearParameters();
            cstmtSmtClientSelect.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            // Message id and service type come from the parent EmSmtTran, so the recipients
            // returned belong to that one message.
            cstmtSmtClientSelect.setString(2, StringUtil.nvl(emSmtTran.getMtPr()));
            cstmtSmtClientSelect.setString(3, StringUtil.nvl(emSmtTran.getServiceType()));
            cstmtSmtClientSelect.setString(4, cfDbBanCheck);
            
            if (cfDbQueryTimeoutCheck.equals("Y"))
                cstmtSmtClientSelect.setQueryTimeout(cfDbQueryTimeout);

            cstmtSmtClientSelect.execute();

            rsDetail = (ResultSet) cstmtSmtClientSelect.getObject(1);

            // A shutdown stops reading recipients early and returns only those read so far.
            while (rsDetail.next() && (EMMA.isShutdown == false)) {
                String mtPr = rsDetail.getString("mt_pr");
                int mtSeq = rsDetail.getInt("mt_seq");
                String recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
                // Read as int and narrowed to short when set below, matching the short recipient
                // net used in EmSmtTran.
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

                EmSmtClient emSmtClient = new EmSmtClient();
                emSmtClient.setMtPr(mtPr);
                emSmtClient.setMtSeq(mtSeq);
                emSmtClient.setRecipientNum(recipientNum);
                emSmtClient.setRecipientNet((short) recipientNet);
                emSmtClient.setRecipientNpsend(recipientNpsend);
                emSmtClient.setCountryCode(countryCode);
                emSmtClient.setChangeWord1(changeWord1);
                emSmtClient.setChangeWord2(changeWord2);
                emSmtClient.setChangeWord3(changeWord3);
                emSmtClient.setChangeWord4(changeWord4);
                emSmtClient.setChangeWord5(changeWord5);
                emSmtClient.setBanType(banType);
                emSmtClient.setSendYn(sendYn);

                emSmtClientList.add(emSmtClient);
            }
        }
        finally {
            try {
                rsDetail.close();
            }
            catch (Exception ex) {
            }
        }
        
        // The list is empty, not null, when the cursor has no rows.
        return emSmtClientList;
    }
    
    /**
     * SMT 업데이트 프로시저 호출문을 준비한다.
     */
    @Override
    public CallableStatement getStatementSmtUpdate() throws SQLException
    {
        CallableStatement cstmtUpdate = null;
        String sqlUpdate = null;

        // Same call text that updateSmt builds; the caller binds it through updateSmtBatch.
        sqlUpdate = new StringBuilder()
                .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?, ? ); \n ")
                .append(" end; \n ").toString();

        // The caller owns this statement and must execute its batch and close it.
        cstmtUpdate = conn.prepareCall(sqlUpdate);
        
        return cstmtUpdate;
    }
    
    /**
     * SMT 업데이트 프로시저 호출을 배치에 추가한다.<br> 
     * 
     * @param cstmt  getStatementSmtUpdate()로 준비한 호출문
     * @param tableDivi 업데이트 대상 테이블 구분
     * @param mtPr 메시지 관리번호 
     * @param mtSeq 메시지 일련번호
     * @param msgStatus 메시지 처리상태
     * @param reportCode 결과코드
     * @param msgKey 메시지 키값
     * @return boolean
     * @throws SQLException
     */ 
    @Override
    public boolean updateSmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException
    {
        // Parameter order and the fixed values "N" and "" match updateSmt, so both paths send the
        // same procedure arguments.
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");
        cstmt.setString(8, msgKey);
        
        // The timeout is set on the shared statement on every call; the last value set applies
        // when the batch runs.
        if (cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        // Only queues the call; nothing reaches the database until the caller runs executeBatch,
        // and committing is also left to the caller.
        cstmt.addBatch();
        
        // Always true; binding errors are thrown as SQLException.
        return true;
    }
    
    /**
     * SMT 전송 결과 업데이트 프로시저 호출문을 준비한다.
     */
    @Override
    public CallableStatement getStatementSmtRsltUpdate() throws SQLException
    {
        CallableStatement cstmtUpdate = null;
        String sqlUpdate = null;

        // Eight placeholders for the transaction-result procedure; no method here binds them, so
        // the caller must set all eight before executing.
        sqlUpdate = new StringBuilder()
          .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
          .append(" end; \n").toString();
        
        cstmtUpdate = conn.prepareCall(sqlUpdate);
        
        return cstmtUpdate;
    }
    
    /**
     * SMT 클라이언트 결과 업데이트 프로시저 호출문을 준비한다.
     */
    @Override
    public CallableStatement getStatementSmtClientRsltUpdate() throws SQLException
    {
        CallableStatement cstmtUpdate = null;
        String sqlUpdate = null;

        // Same eight-placeholder shape for the client-result procedure; binding, execution, commit
        // and closing are all the caller's responsibility.
        sqlUpdate = new StringBuilder()
                .append(" begin ").append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
                .append(" end; \n").toString();

        // Prepared on the shared connection, so its transaction state follows whatever auto-commit
        // mode earlier calls left behind.
        cstmtUpdate = conn.prepareCall(sqlUpdate);
        
        return cstmtUpdate;
    }
}
