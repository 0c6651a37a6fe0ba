/*
 * Runs the SMT database work for a Sybase server by calling stored procedures on the shared conn
 * inherited from SMTDBHandler; each procedure name is cfDbSpPrefix followed by a configured
 * procedure name. The setup calls (privilege check and table creation) each run one procedure in a
 * manual transaction and then commit. selectBanList loads SMT and URL block rules into the
 * IBBlockDB instance. selectSmtTran reads pending transmission rows as EmSmtTran objects, and
 * selectSmtClient expands one such row into per-recipient EmSmtClient rows. Results are written
 * either one row at a time through updateSmt or queued on a statement from a getStatement* method,
 * and the caller executes and closes that statement. SQL failures become DBException or
 * SysException depending on sqlStateCodeCheck, other failures become IBException, and a query
 * timeout is set only when cfDbQueryTimeoutCheck equals "Y".
 */
package ib.emma.db.sybase;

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

public class SYBASESMTDBHandler extends SMTDBHandler {
    public SYBASESMTDBHandler() {
	}
	public SYBASESMTDBHandler(int dbIndex) {
	    super(dbIndex);
    }
    
    /**
     * Both init overrides only delegate to SMTDBHandler, so initialization behaves exactly as it
     * does in the base class.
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
     * Succeeds only if the privilege-check procedure runs without error; the return value is true
     * whenever the method returns at all, so callers learn of failure only through the thrown
     * exception.
     */
    public boolean testDBPrivileges() throws IBException 
    {
        CallableStatement cstmt = null;
        // For example, prefix "p_" and procedure name "chk" produce "{ call p_chk() }"; the
        // procedure takes no parameters.
        String strQuery = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpCommonCheckPriv)
                                .append("() }").toString();

        // The check runs before the try block, so a missing connection fails fast and never
        // reaches the rollback or close steps.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is switched off so the commit below, or the rollback on failure, decides
            // the outcome of the procedure's work.
            this.conn.setAutoCommit(false);
            
            cstmt = this.conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            cstmt.executeUpdate();
            this.conn.commit();
            
        } catch (SQLException e) {
            // Rollback errors are swallowed so the original SQLException is the one reported.
            try { conn.rollback(); } catch (Exception e2) { }
            // The SQLState decides the exception type: DBException when sqlStateCodeCheck accepts
            // it, SysException otherwise.
            if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e); // DB
            else throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e2) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e4) { }
        }
        
        return true;
    }
    
    /**
     * Follows the same connect-check, call, commit-or-rollback sequence as testDBPrivileges, using
     * the common-table creation procedure.
     */
    @Override
    public boolean createCommonTable() throws IBException 
    {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpCommonCreate)
                                .append("() }").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            this.conn.setAutoCommit(false);
            
            cstmt = this.conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            cstmt.executeUpdate();
            this.conn.commit();
            
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e2) { }
            if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e); // DB
            else throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e2) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e4) { }
        }
        
        return true;
    }
    
    /**
     * Same sequence as createCommonTable, but calls the SMT table creation procedure.
     */
    @Override
    public boolean createSmtTable() throws IBException 
    {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpSmtCreate)
                                .append("() }").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            this.conn.setAutoCommit(false);
            
            cstmt = this.conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            cstmt.executeUpdate();
            this.conn.commit();
            
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e2) { }
            if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e); // DB
            else throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e2) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e4) { }
        }
        
        return true;
    }
    
    /**
     * Calls the ban-list procedure twice on one statement, first with "0" for SMT rules and then
     * with "1" for URL rules, and feeds both result sets into the same IBBlockDB instance.
     */
    @Override
    public int selectBanList() throws IBException {
        CallableStatement cstmt = null;
        ResultSet rs = null;
        // Counts every row read from both passes, including "R" rows and rows with any other
        // ban_type that are not stored. For example, rows R, C, T in the first pass and C, T in
        // the second return 5 even though only 4 rules are added.
        int count = 0;
        String banType = null;
        
        if (!isConnected()) throw new DBException("DB Connection is not available.");

        String strQuery = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpCommonBanlist)
                                .append("(?) }").toString();

        try {
            cstmt = this.conn.prepareCall(strQuery);
            // No auto-commit change or commit is made here, so the read runs under whatever mode
            // the connection is already in.
            cstmt.setString(1, "0"); // SMT ban list
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            cstmt.execute();

            rs = cstmt.getResultSet();
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();
            
            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    // ban_type is compared as banType.equals(...), so it must be non-null for each
                    // row.
                    if (banType.equals("R")) {
                        // 전화번호 차단 reserved..
                    } else if (banType.equals("C")) { // 발췌처리 연결 callback
                        blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
                    } else if (banType.equals("T")) { // 발췌처리 연결  text
                        blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    count++;
                }
                // The first result set is closed here because rs is reassigned below, and the
                // finally block closes only the second one.
                rs.close();
            }
            
            // Clearing the parameters and setting the timeout again lets the same prepared call
            // run a second time with the new list type.
            cstmt.clearParameters();
            cstmt.setString(1, "1"); // URL ban list
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);            
            cstmt.execute();
            
            rs = cstmt.getResultSet();
            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    if (banType.equals("R")) {
                        // 전화번호 차단 reserved..
                    } else if (banType.equals("C")) { // 발췌처리 연결 callback
                        blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
                    } else if (banType.equals("T")) { // 발췌처리 연결  text
                        blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    count++;
                }
            }
            
        }catch (SQLException se) {
            if (sqlStateCodeCheck(se.getSQLState())) throw new DBException(se.getMessage(), se); // DB
            else throw new SysException(se);
        } finally {
            try { rs.close(); } catch (Exception e1) { }
            try { cstmt.close(); } catch (Exception e2) { }
        }

        // Returns the total row count of both passes; an empty or missing result set adds 0.
        return count;
    }
    
    /**
     * Runs a plain query for the server's version string instead of a stored procedure and stores
     * the result in the inherited dbVersion field.
     */
    @Override
    public boolean selectDbInfo() throws IBException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String sql = " select @@version ";

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();

            // When there are several rows, the last row's value wins. When there are no rows,
            // dbVersion keeps its previous value and the method still returns true.
            while(rset.next()) {
                dbVersion = rset.getString(1);
            }

            return true;
        }catch (SQLException e) {
            if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e); // DB
            else throw new SysException(e);
        } finally {
            try { rset.close(); } catch (Exception e1) { }
            try { pstmt.close(); } catch (Exception e2) { }
        }
    }
    
    /**
     * Updates the result of one message through the SMT update procedure. SQLException is passed
     * to the caller unmapped, and there is no commit here, so the effect follows the connection's
     * current auto-commit setting.
     */
    @Override
    public boolean updateSmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException 
    {
        CallableStatement cstmt = null;
        
        try {
            String sqlUpdate = new StringBuilder("{ call ")
                                    .append(this.cfDbSpPrefix)
                                    .append(this.cfSpSmtUpdate)
                                    .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
            
            cstmt = conn.prepareCall(sqlUpdate);
            cstmt.setString(1, tableDivi); // str_tablename{1}
            cstmt.setString(2, "N");          // str_status{2}
            // mtPr arrives as text and is parsed here, so a non-numeric value throws
            // NumberFormatException before the procedure is called.
            cstmt.setInt(3, Integer.parseInt(mtPr));    // int_mt_pr{3}
            cstmt.setInt(4, mtSeq);          // int_mt_seq{4}
            cstmt.setString(5, msgStatus); // str_resultstatus{5}
            cstmt.setString(6, reportCode); // str_resultcode{6}
            cstmt.setString(7, ""); // str_hlr_tx_key{7}
            cstmt.setString(8, msgKey); // str_msgkey{8}
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
                        
            cstmt.executeUpdate();
            
        } finally {
            try { cstmt.close(); } catch (Exception e4) { }
        }
        
        return true;
    }
    
    /**
     * Reads pending transmission rows for the given service switches and priority and turns each
     * row into an EmSmtTran. A non-empty emmaId makes the read a manual transaction that is
     * committed after the rows are read.
     */
    @Override
    public List<EmSmtTran> selectSmtTran(boolean useSmsMt, boolean useUrlMt, String priority, String emmaId) throws IBException 
    {
        CallableStatement cstmt = null;
        ResultSet rset = null;
        String inServiceType = null;

        if (!isConnected()) throw new DBException("DB connection is not available.");
        
        List<EmSmtTran> emSmtTranList = new ArrayList<EmSmtTran>();        
       
        try {
            // When emmaId is empty, auto-commit is left unchanged and neither commit nor rollback
            // is issued, so any locking or claiming done by the procedure follows the connection's
            // current mode.
            if (!emmaId.equals("")) this.conn.setAutoCommit(false);
            
            // The two booleans are reduced to one service-type code by getServiceType and passed
            // as the first procedure parameter.
            inServiceType = getServiceType(useSmsMt, useUrlMt);
            
            String strQuery = new StringBuilder("{ call ")
                                    .append(this.cfDbSpPrefix)
                                    .append(this.cfSpSmtTranSelect)
                                    .append("(?, ?, ?, ?, ?) }").toString();

            cstmt  = conn.prepareCall(strQuery);
            cstmt.setString(1, inServiceType);
            cstmt.setString(2, priority);
            // cfTTL and cfDbBanCheck come from the handler's configuration, so the procedure
            // receives the same TTL and ban-check setting on every call.
            cstmt.setInt(3, this.cfTTL);
            cstmt.setString(4, emmaId);
            cstmt.setString(5, cfDbBanCheck);

            if (logger.isDebugEnabled()) {
                logger.debug("inservicetype: {}", inServiceType);
                logger.debug("PRIORITY: {}", priority);
                logger.debug("cfTTL: {}", this.cfTTL);
                logger.debug("EMMA_ID: {}", emmaId);
                logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
            }

            if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            
            rset = cstmt.executeQuery();

            // The shutdown flag is checked before each row, so a shutdown stops reading early; the
            // rows gathered so far are still returned and, for a non-empty emmaId, still
            // committed.
            while(rset.next() && !EMMA.isShutdown) {
                String mtPr 				= rset.getString("mt_pr");
                // nvl is applied to most text columns, while nvlNoTrim is used for content so the
                // message body keeps its surrounding whitespace. client_sub_id, ban_type, send_yn
                // and origin_cid are taken as read and may be null.
                String strPaymentCode 		= StringUtil.nvl(rset.getString("mt_refkey"));
                String content 				= StringUtil.nvlNoTrim(rset.getString("content"));
                String broadCastYn 			= StringUtil.nvl(rset.getString("broadcast_yn"));
                String callback 			= StringUtil.nvl(rset.getString("callback"));
                String recipientNum 		= StringUtil.nvl(rset.getString("recipient_num"));
                short 	recipientNet 		= rset.getShort("recipient_net");
                String 	strRecipientNpsend 	= StringUtil.nvl(rset.getString("recipient_npsend"));
                String 	countryCode 		= StringUtil.nvl(rset.getString("country_code"));
                Timestamp tsDateClientReq 	= rset.getTimestamp("date_client_req");
                Timestamp tsRegDate 		= rset.getTimestamp("reg_date");
                String 	strCharset 			= StringUtil.nvl(rset.getString("charset"));
                short 	msgType 			= rset.getShort("msg_type");
                String 	cryptoYn 			= StringUtil.nvl(rset.getString("crypto_yn"));
                String 	serviceType 		= StringUtil.nvl(rset.getString("service_type"));
                short 	ttl 			    = rset.getShort("ttl");
                String 	clientSubId 		= rset.getString("client_sub_id");
                String 	banType 			= rset.getString("ban_type");
                String 	sendYn 		        = rset.getString("send_yn");
                String 	originCid 			= rset.getString("origin_cid");
                
                EmSmtTran emSmtTran = new EmSmtTran();
                emSmtTran.setMtPr(mtPr);
                emSmtTran.setMtRefkey(strPaymentCode);
                emSmtTran.setContent(content);
                // Priority is copied from the method argument, not read from the row, so every
                // object in the list carries the requested priority.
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
                // msg_type is read as a short and widened to int; the widening cannot change the
                // value.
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
            
            if (!emmaId.equals("")) this.conn.commit();
            
        }catch (SQLException se) {
            // Rollback is attempted only for the emmaId case, matching the only case in which
            // auto-commit was turned off.
            if (emmaId != null && !emmaId.equals("")) {
                try { conn.rollback(); } catch (Exception e3) { }
            }
            
            if (sqlStateCodeCheck(se.getSQLState())) throw new DBException(se.getMessage(), se); // DB
            else throw new SysException(se);
        } catch (Exception e) {
            if (emmaId != null && !emmaId.equals("")) {
                try { conn.rollback(); } catch (Exception e3) { }
            }
            
            throw new IBException(e);
        } finally {
            try { rset.close(); } catch (Exception e1) { }
            try { cstmt.close(); } catch (Exception e2) { }
        }

        return emSmtTranList;
    }
    
    /**
     * Builds the statement that selectSmtClient reuses for each EmSmtTran. The caller owns it and
     * must close it, because neither method closes it.
     */
    @Override
    public CallableStatement getStatementSmtClientSelect() throws SQLException 
    {
        String sqlSelect = new StringBuilder(" { call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpSmtClientSelect)
                                .append("(?, ?, ?) } ").toString();
        
        return this.conn.prepareCall(sqlSelect);
    }
    
    /**
     * Expands one transmission row into its recipient rows using a caller-supplied statement.
     * Auto-commit is turned off here and there is no commit, so ending the transaction is left to
     * the caller.
     */
    @Override
    public List<EmSmtClient> selectSmtClient(CallableStatement cstmtSmtClientSelect, EmSmtTran emSmtTran) throws SQLException, DBException 
    {
        ResultSet rsDetail = null;
        List<EmSmtClient> emSmtClientList = new ArrayList<EmSmtClient>();
        
        try {
            if (!isConnected()) throw new DBException("DB connection is not available.");

            this.conn.setAutoCommit(false);
            
            // The statement is shared across calls, so the earlier parameters are cleared before
            // binding the values for this row.
            cstmtSmtClientSelect.clearParameters();
            // getMtPr() must hold a numeric string, or Integer.parseInt throws
            // NumberFormatException before the query runs.
            cstmtSmtClientSelect.setInt(1, Integer.parseInt(emSmtTran.getMtPr()));  // 		mt_pr
            cstmtSmtClientSelect.setString(2, StringUtil.nvl(emSmtTran.getServiceType())); 		// ivt_service_type
            cstmtSmtClientSelect.setString(3, cfDbBanCheck);        // emma.db.bancheck
            if (cfDbQueryTimeoutCheck.equals("Y")) cstmtSmtClientSelect.setQueryTimeout(this.cfDbQueryTimeout);
            
            rsDetail = cstmtSmtClientSelect.executeQuery();
            
            // As in selectSmtTran, a shutdown stops the read early and returns the recipients
            // collected so far.
            while(rsDetail.next() && !EMMA.isShutdown) {
                String mtPr 				= rsDetail.getString("mt_pr");
                int mtSeq 					= rsDetail.getInt("mt_seq");
                String recipientNum 		= StringUtil.nvl(rsDetail.getString("recipient_num"));
                int recipientNet 			= rsDetail.getInt("recipient_net");
                String recipientNpsend 		= rsDetail.getString("recipient_npsend");
                String countryCode 			= rsDetail.getString("country_code");
                String changeWord1 			= rsDetail.getString("change_word1");
                String changeWord2 			= rsDetail.getString("change_word2");
                String changeWord3 			= rsDetail.getString("change_word3");
                String changeWord4 			= rsDetail.getString("change_word4");
                String changeWord5 			= rsDetail.getString("change_word5");
                String banType			    = rsDetail.getString("ban_type");
                String sendYn 				= rsDetail.getString("send_yn");
                
                EmSmtClient emSmtClient = new EmSmtClient();
                emSmtClient.setMtPr(mtPr);
                emSmtClient.setMtSeq(mtSeq);
                emSmtClient.setRecipientNum(recipientNum);
                // recipient_net is read as int and narrowed to short, so a value outside the short
                // range wraps; for example 40000 becomes -25536.
                emSmtClient.setRecipientNet((short)recipientNet);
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
        } finally {
            // Only the result set is closed here; the statement stays open for the next call.
            try { rsDetail.close(); } catch (Exception e1) { }
        }
        
        return emSmtClientList;
    }
    
    /**
     * Returns an unbound call to the same eight-parameter update procedure used by updateSmt, for
     * use with updateSmtBatch.
     */
    @Override
    public CallableStatement getStatementSmtUpdate() throws SQLException 
    {
        String sqlUpdate = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpSmtUpdate)
                                .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
        return conn.prepareCall(sqlUpdate);
    }
    
    /**
     * Binds the same eight values as updateSmt but only queues them with addBatch. Nothing is sent
     * to the database until the caller executes the batch on this statement.
     */
    @Override
    public boolean updateSmtBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException
    {
        cstmt.setString(1, tableDivi); // str_tablename{1}
        cstmt.setString(2, "N");          // str_status{2}
        cstmt.setInt(3, Integer.parseInt(mtPr));    // int_mt_pr{3}
        cstmt.setInt(4, mtSeq);          // int_mt_seq{4}
        cstmt.setString(5, msgStatus); // str_resultstatus{5}
        cstmt.setString(6, reportCode); // str_resultcode{6}
        cstmt.setString(7, ""); // str_hlr_tx_key{7}
        cstmt.setString(8, msgKey); // str_msgkey{8}
        // The timeout is set again for every queued row. Because it is a statement setting, the
        // value applies to the whole batch execution.
        if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(this.cfDbQueryTimeout);
        
        cstmt.addBatch();
        
        return true;
    }
    
    /**
     * Returns an unbound eight-parameter call to the transmission result update procedure; no
     * parameters are bound in this method, so the caller binds all eight.
     */
    @Override
    public CallableStatement getStatementSmtRsltUpdate() throws SQLException 
    {
        String sqlUpdate = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpSmtTranRsltUpdate)
                                .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
        return conn.prepareCall(sqlUpdate);
    }
    
    /**
     * Returns an unbound eight-parameter call to the client result update procedure, built the
     * same way as the statement above.
     */
    @Override
    public CallableStatement getStatementSmtClientRsltUpdate() throws SQLException 
    {
        String sqlUpdate = new StringBuilder("{ call ")
                                .append(this.cfDbSpPrefix)
                                .append(this.cfSpSmtClientRsltUpdate)
                                .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
        return conn.prepareCall(sqlUpdate);
    }
}
