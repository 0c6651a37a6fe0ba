/*
 * Runs the MariaDB stored procedures behind SMT message sending, reaching each one through a JDBC
 * escape string of the form " {call " + configured prefix + procedure name + "(?, ...)} " and
 * running it over the connection `conn` held by SMTDBHandler. The setup methods (privilege check,
 * common and SMT table creation) each run one procedure in its own transaction and commit it. On
 * failure they roll back, then map the SQLException by its SQL state to DBException or
 * SysException. selectBanList loads ban rules into the shared IBBlockDB. selectSmtTran reads
 * pending messages. The getStatement* factories hand out reusable CallableStatements that
 * selectSmtClient and updateSmtBatch fill per message, leaving execution and closing of those
 * statements to the caller.
 */
package ib.emma.db.mariadb;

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

public class MariaDBSMTDBHandler extends SMTDBHandler {
    public MariaDBSMTDBHandler() {
        super();
    }
    
    /**
     * The index is passed straight to the SMTDBHandler constructor and is not used in this class.
     */
    public MariaDBSMTDBHandler(int dbIndex) {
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
     * Returns true only when the procedure runs and commits without error; any failure arrives as
     * an exception, so callers never see false.
     */
    public boolean testDBPrivileges() throws IBException {
    		CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).
        			append(cfSpCommonCheckPriv).append("()} ").toString();
   			
        if(!isConnected()) {
        		throw new DBException("DB Connection is not available.");
        }
        try {    
        		// Auto-commit is switched off so that the commit and the rollbacks below enclose
        		// exactly this one procedure call.
        		conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();    
            conn.commit();
        } catch(SQLException e) {
        		try {
        				conn.rollback();
        		} catch (Exception _e) {
        		}
        		// sqlStateCodeCheck decides the exception type: a matching SQL state becomes
        		// DBException with the driver message, any other becomes SysException.
        		if(sqlStateCodeCheck(e.getSQLState())) {
        				throw new DBException(e.getMessage(), e);
        		} else {
        				throw new SysException(e);
        		}
        } catch(Exception e) {
        		try {
        				conn.rollback();
        		} catch (Exception _e) {
        		}
        		throw new IBException(e);
        } finally {
        		// If prepareCall failed, cstmt is still null; the resulting exception is swallowed
        		// here so it cannot hide the one already thrown.
        		try {cstmt.close();} catch(Exception e){}
        }
        return true;
    }
    
    @Override
    public boolean createCommonTable() throws IBException {
    		CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).
        			append(cfSpCommonCreate).append("()} ").toString();
   			
        if(!isConnected()) {
        		throw new DBException("DB Connection is not available.");
        }
        try {    
        		conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();    
            conn.commit();
        } catch(SQLException e) {
        		try {
        				conn.rollback();
        		} catch (Exception _e) {
        		}
        		if(sqlStateCodeCheck(e.getSQLState())) {
        				throw new DBException(e.getMessage(), e);
        		} else {
        				throw new SysException(e);
        		}
        } catch(Exception e) {
        		try {
        				conn.rollback();
        		} catch (Exception _e) {
        		}
        		throw new IBException(e);
        } finally {
        		try {cstmt.close();} catch(Exception e){}
        }
        return true;
    }
    
    @Override
    public boolean createSmtTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).
    			append(cfSpSmtCreate).append("()} ").toString();
    
        if(!isConnected()) {
    		throw new DBException("DB Connection is not available.");
        }
        try {    
    		conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();    
            conn.commit();
        } catch(SQLException e) {
    		try {
    				conn.rollback();
    		} catch (Exception _e) {
    		}
    		if(sqlStateCodeCheck(e.getSQLState())) {
    				throw new DBException(e.getMessage(), e);
    		} else {
    				throw new SysException(e);
    		}
        } catch(Exception e) {
    		try {
    				conn.rollback();
    		} catch (Exception _e) {
    		}
    		throw new IBException(e);
        } finally {
    		try {cstmt.close();} catch(Exception e){}
        }
        return true;
    }

    @Override
    public int selectBanList() throws IBException {
    	CallableStatement cstmt = null;
    	ResultSet rs = null;
    	int count = 0;
    	String banType = null;
		String content = null;
		String send_yn = null;
		
        if(!isConnected()) {
    		throw new DBException("DB Connection is not available.");
        }
    	String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).
    			append(cfSpCommonBanlist).append("( ? )} ").toString(); 
    	
        try {		
        	cstmt = conn.prepareCall(strQuery);
        	cstmt.setString(1, "0"); /* SMT : 0 */
        	cstmt.execute();
    		rs = cstmt.getResultSet();
    		
    		// Every rule goes into the shared block store returned by the factory; this method
    		// only adds rules and never clears earlier entries.
    		IBBlockDB blockDB = IBBlockDBFactory.getInstance();
    		if(rs != null){
        		while(rs.next()) {
        			banType = rs.getString("ban_type");
        			content = rs.getString("content");
        			send_yn = rs.getString("send_yn");
        			// Rows of type "R" are skipped for registration, and types other than "C" or
        			// "T" register nothing either, yet all still raise the count.
        			if(!banType.equals("R")) {
        				if(banType.equals("C")) {  /* Callback 금지  */
        					blockDB.addSmtCbBlock(content, send_yn);
        				} else if(banType.equals("T")) { /* Msg Text 금지 */
        					blockDB.addSmtMsgBlock(content, send_yn);
        				}
        			}
        			count++;
        		}
            	// The first result set is closed before the statement is reused; the second one is
            	// closed in the finally block.
            	rs.close();
        	}
        	
        	// Clearing parameters lets the same prepared call be run again with the URL selector.
        	cstmt.clearParameters();
        	cstmt.setString(1, "1"); /* URL : 1 */
        	cstmt.execute();
    		rs = cstmt.getResultSet();
    		if(rs != null){
        		while(rs.next()) {
        			banType = rs.getString("ban_type");
        			content = rs.getString("content");
        			send_yn = rs.getString("send_yn");
        			if(!banType.equals("R")) {
        				if(banType.equals("C")) {  /* Callback 금지  */
        					blockDB.addUrlCbBlock(content, send_yn);
        				} else if(banType.equals("T")) { /* Msg Text 금지 */
        					blockDB.addUrlMsgBlock(content, send_yn);
        				}
        			}
        			count++;
        		}
        		// Returns here when the URL call yields a result set; otherwise control falls to
        		// the final return with only the SMT count.
        		return count;
        	}
        } catch(SQLException e) {
        		if(sqlStateCodeCheck(e.getSQLState())) {
        			throw new DBException(e.getMessage(), e);
        		} else {
        			throw new SysException(e);
        		}
        } finally {
    		// Only SQLException is translated above; any other exception passes through unchanged
    		// after these closes.
    		try {rs.close();} catch(Exception e){}
    		try {cstmt.close();} catch(Exception e){}
        }
        return count;
    }
    
    @Override
    public boolean selectDbInfo() throws IBException {
    		PreparedStatement pstmt = null;
    		ResultSet rset = null;
    		String sql = " SELECT version(), current_date ";

    		if(!isConnected()) {
    				throw new DBException("DB Connection is not available.");
    		}
    		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			// If several rows came back, the last one would win; with no row dbVersion keeps its
			// earlier value.
			while(rset.next()) {
				dbVersion = new StringBuilder("MariaDB ").append(rset.getString(1)).toString();
			}
    		} catch(SQLException e) {
    			if(sqlStateCodeCheck(e.getSQLState())) {
    					throw new DBException(e.getMessage(), e);
    			} else {
    					throw new SysException(e);
    			}
    		} finally {
    			try {rset.close();} catch(Exception e){}
    			try {pstmt.close();} catch(Exception e){}
    		}
        return true;
    }
    
	@Override
	public boolean updateSmt(String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode
			, String msgKey) throws SQLException {
        
        CallableStatement cstmt = null;
        try {
        		String sqlUpdate = new StringBuilder(" {call ").append(cfDbSpPrefix).
        					append(cfSpSmtUpdate)
        					.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
            cstmt = conn.prepareCall(sqlUpdate);
            cstmt.setString(1, tableDivi);
            // Parameter 2 is always "N" and parameter 7 always an empty string; updateSmtBatch
            // fills the same eight slots in the same order.
            cstmt.setString(2, "N");
            cstmt.setString(3, mtPr);
            cstmt.setInt(4, mtSeq);
            cstmt.setString(5, msgStatus);
            cstmt.setString(6, reportCode);  
            cstmt.setString(7, "");
            cstmt.setString(8, msgKey);
            // The query timeout applies only when the configuration flag is exactly "Y"; in all
            // other cases the driver default stays.
            if(cfDbQueryTimeoutCheck.equals("Y")) {
            		cstmt.setQueryTimeout(cfDbQueryTimeout);
            	}
            cstmt.executeUpdate();
        } finally {
            try {cstmt.close();} catch(Exception e){}
        }
		return true;
	}

	@Override
	public List<EmSmtTran> selectSmtTran(boolean useSmsMt, boolean useUrlMt, String priority, String emmaId)
			throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rset = null;
		EmSmtTran emSmtTran;
		String inServiceType = null;
		String mtPr;
		String strPaymentCode;
		String content;
		String broadCastYn;
		String callback;
		String recipientNum;
		short recipientNet;
		String strRecipientNpsend;
		String countryCode;
		Timestamp tsDateClientReq;
		Timestamp tsRegDate;
		String strCharset;
		short msgType;
		String cryptoYn;
		String serviceType;
		short ttl;
		String clientSubId;
		String banType;
		String sendYn;
		String originCid;

	    if(!isConnected()) {
			throw new DBException("DB connection is not available.");
	    }
		List<EmSmtTran> emSmtTranList = new ArrayList<EmSmtTran>();
				
	    try {
	    	if(!emmaId.equals("")) {
	    		conn.setAutoCommit(false);
	    	}
	    	// getServiceType turns the two boolean switches into the single service-type value
	    	// that the procedure takes first.
	    	inServiceType = getServiceType(useSmsMt, useUrlMt);
	    	String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).
	    			append(cfSpSmtTranSelect)
	    			.append("(?, ?, ?, ?, ?)} ").toString();
	    	
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, inServiceType);
			cstmt.setString(2, priority);
			// The configured TTL, the emmaId and the ban-check flag are passed with the priority;
			// the procedure decides which rows qualify.
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, emmaId);
			cstmt.setString(5, cfDbBanCheck);
			if(logger.isDebugEnabled()) {
				logger.debug("inservicetype: {}", inServiceType);
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", emmaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}
			if(cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			rset = cstmt.executeQuery();
			while(rset.next()){
				// When the shutdown flag is raised mid-read, the loop stops and the rows already
				// mapped are returned and, with an emmaId, committed.
				if(EMMA.isShutdown) {
					break;
				} else {
					mtPr = rset.getString("mt_pr");
					// nvl is applied to most string columns, whereas client_sub_id, ban_type,
					// send_yn and origin_cid are stored exactly as read and may be null.
					strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
					content = StringUtil.nvlNoTrim(rset.getString("content"));
					broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
					callback = StringUtil.nvl(rset.getString("callback"));
					recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
					recipientNet = rset.getShort("recipient_net");
					strRecipientNpsend = StringUtil.nvl(rset.getString("recipient_npsend"));
					countryCode = StringUtil.nvl(rset.getString("country_code"));
					tsDateClientReq = rset.getTimestamp("date_client_req");
					tsRegDate = rset.getTimestamp("reg_date");
					strCharset = StringUtil.nvl(rset.getString("charset"));
					msgType = rset.getShort("msg_type");
					cryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));
					serviceType = StringUtil.nvl(rset.getString("service_type"));
					ttl = rset.getShort("ttl");
					clientSubId = rset.getString("client_sub_id");
					banType = rset.getString("ban_type");
					sendYn = rset.getString("send_yn");
					originCid  = rset.getString("origin_cid");
								
					emSmtTran = new EmSmtTran();
					emSmtTran.setMtPr(mtPr);
					emSmtTran.setMtRefkey(strPaymentCode);
					emSmtTran.setContent(content);
					// Priority comes from the argument, not from the row, so every message in the
					// returned list carries the requested priority.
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
					emSmtTran.setMsgType(msgType);
					emSmtTran.setCryptoYn(cryptoYn);
					emSmtTran.setServiceType(serviceType);
					emSmtTran.setTtl(ttl);
					emSmtTran.setClientSubId(clientSubId);
					emSmtTran.setBanType(banType);
					emSmtTran.setSendYn(sendYn);
					emSmtTran.setOriginCid(originCid);
					emSmtTranList.add(emSmtTran);
				}
			}
			if(!emmaId.equals("")) {
				conn.commit();
			} 
	    } catch(SQLException e) {
			// Rollback happens only when a transaction was opened, that is, when emmaId is
			// non-empty; the null test also keeps rollback from running when a null emmaId caused
			// the failure.
			if(emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception _e) {
				}
			}
	    	if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
	    } catch(Exception e) {
			if(emmaId != null && !emmaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception _e) {
				}
			}
	    	throw new IBException(e);
	    } finally {
			try {rset.close();} catch(Exception e){}
			try {cstmt.close();} catch(Exception e){}
	    }
		return emSmtTranList;
	}

	@Override
	public CallableStatement getStatementSmtClientSelect() throws SQLException {
		String sqlSelect = new StringBuilder(" {call ").append(cfDbSpPrefix).
				append(cfSpSmtClientSelect)
				.append("(?, ?, ?)} ").toString();
    	
    return conn.prepareCall(sqlSelect);
	}

	@Override
	public List<EmSmtClient> selectSmtClient(CallableStatement cstmtSmtClientSelect, EmSmtTran emSmtTran)
		throws SQLException
		, DBException{
		
		ResultSet rsDetail = null;
		EmSmtClient emSmtClient;
		String mtPr;
		int mtSeq;
		String recipientNum;
		int recipientNet;
		String recipientNpsend;
		String countryCode;
		String changeWord1;
		String changeWord2; 
		String changeWord3;
		String changeWord4;
		String changeWord5;
		String banType;
		String sendYn;
		
		List<EmSmtClient> emSmtClientList = new ArrayList<EmSmtClient>();
			
		try {
		    if(!isConnected()) {
				throw new DBException("DB connection is not available.");
		    }
		    // Auto-commit is turned off here, but this method issues no commit or rollback, so
		    // ending the transaction rests with the calling code.
		    conn.setAutoCommit(false);
	    	// Clearing parameters first keeps values from the previous message out of this run of
	    	// the shared statement.
	    	cstmtSmtClientSelect.clearParameters();
			cstmtSmtClientSelect.setString(1, StringUtil.nvl(emSmtTran.getMtPr()));
			cstmtSmtClientSelect.setString(2, StringUtil.nvl(emSmtTran.getServiceType()));
			cstmtSmtClientSelect.setString(3, cfDbBanCheck);
			if(cfDbQueryTimeoutCheck.equals("Y")) {
				cstmtSmtClientSelect.setQueryTimeout(cfDbQueryTimeout);
			}
			rsDetail = cstmtSmtClientSelect.executeQuery();
			while(rsDetail.next()){
				if(EMMA.isShutdown) {
					break;
				} else {
					mtPr = rsDetail.getString("mt_pr");
					mtSeq = rsDetail.getInt("mt_seq");
					recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
					recipientNet = rsDetail.getInt("recipient_net");
					recipientNpsend = rsDetail.getString("recipient_npsend");
					countryCode = rsDetail.getString("country_code");
					changeWord1 = rsDetail.getString("change_word1");
					changeWord2 = rsDetail.getString("change_word2");
					changeWord3 = rsDetail.getString("change_word3");
					changeWord4 = rsDetail.getString("change_word4");
					changeWord5 = rsDetail.getString("change_word5");
					banType = rsDetail.getString("ban_type");
					sendYn = rsDetail.getString("send_yn");
							
					emSmtClient = new EmSmtClient();
					emSmtClient.setMtPr(mtPr);
					emSmtClient.setMtSeq(mtSeq);
					emSmtClient.setRecipientNum(recipientNum);
					// recipient_net is read as an int and narrowed to short for the setter; values
					// outside the short range would wrap.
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
			}
		} finally {
			// Only the result set is closed; the statement passed in stays open for the next
			// message.
			try {rsDetail.close();} catch(Exception e){}
		}
		return emSmtClientList;
	}

	@Override
	public CallableStatement getStatementSmtUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" {call ").append(cfDbSpPrefix).
				append(cfSpSmtUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
        return conn.prepareCall(sqlUpdate);
	}
	
	@Override
	public boolean updateSmtBatch(CallableStatement cstmt, String tableDivi, String mtPr
			, int mtSeq, String msgStatus, String reportCode, String msgKey) throws SQLException {
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);  
        cstmt.setString(7, "");
        cstmt.setString(8, msgKey);
        if(cfDbQueryTimeoutCheck.equals("Y")) {
        		cstmt.setQueryTimeout(cfDbQueryTimeout);
        }   	
        cstmt.addBatch();
		return true;
	}

	@Override
	public CallableStatement getStatementSmtRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" {call ").append(cfDbSpPrefix).
				append(cfSpSmtTranRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
	    return conn.prepareCall(sqlUpdate);
	}

	@Override
	public CallableStatement getStatementSmtClientRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" {call ").append(cfDbSpPrefix).
				append(cfSpSmtClientRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
	    return conn.prepareCall(sqlUpdate);
	}

}
