/*
 * Implements the MO callback so that each dequeued MO inserts a reply row into em_smt_tran, and
 * main fires one call with sample values. Receiving does nothing; only doAfterDeque reaches the
 * database, through connection index 0 from DBConnector.
 */
package ib.emma.ztest;

import ib.emma.callback.IBSMOCallback;
import ib.emma.db.DBConnector;
import ib.frame.exception.DBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSInsertSampleCallback implements IBSMOCallback {

	final static Logger logger = LoggerFactory.getLogger(SMSInsertSampleCallback.class);
			
	/**
	 * Has no body, so receiving an MO has no effect here; work starts only after dequeue.
	 */
	@Override
    public void doAfterReceive(String key, String moRecipient, 
    		String moOriginator, String moCallback, String msg, int carrier,
            long date, int extraValue) {
    }

    @Override
    public void doAfterDeque(int dbIndex, String key, String moRecipient, String moOriginator, String moCallback, String msg, int carrier, long date, int extraValue) {

		insertSmsMT(key, msg, moCallback, moRecipient, moOriginator);
    }
    
    /**
     * Inserts one row whose content and callback are fixed literals and whose recipient is the MO
     * originator; request date, service type, broadcast flag and status are set in the SQL itself.
     * SQL and DB errors are logged with key and numbers, not rethrown.
     */
    private void insertSmsMT(String key, String msg, String moCallback, String moRecipient, String moOriginator){

		DBConnector dbConnector = new DBConnector();
		Connection conn = null;
		PreparedStatement pstmt = null;
		String strQuery = null;
		strQuery  = " insert into em_smt_tran (date_client_req, content, callback, service_type, broadcast_yn, msg_status, recipient_num) ";
		strQuery += " values(sysdate(), ?, ?, '0', 'N', '1', ?)";
		
		try {
			
			conn = dbConnector.getConnection(0);
			pstmt = conn.prepareStatement(strQuery);

			pstmt = conn.prepareStatement(strQuery);
			pstmt.setString(1, "CBS노컷뉴스 이벤트에 응모되셨습니다. 오늘도 즐거운 하루 되세요~ ^-^");
			pstmt.setString(2, "15880000");
			pstmt.setString(3, moOriginator);

			pstmt.executeUpdate();
		} catch (SQLException e) {

			logger.error("SQLException occurred when insert smsmt. {}/{}/{}",key,moOriginator,moRecipient);
			logger.error("SQLException occurred when insert smsmt.",e);

		} catch (DBException e) {

			logger.error("DBException occurred when insert smsmt. {}/{}/{}",key,moOriginator,moRecipient);
			logger.error("DBException occurred when insert smsmt.",e);
			
		} finally {

			// Each close has its own catch, so a null statement or connection left by a failed
			// getConnection does not stop the other close.
			try { pstmt.close(); } catch (Exception e) { }
			try { conn.close(); } catch (Exception e) { }
		}
    }

	public static void main(String args[]) throws Exception{

		SMSInsertSampleCallback callback = new SMSInsertSampleCallback();
		// Runs a single insert with sample values through the dequeue path.
		callback.doAfterDeque(0,"newrs_0000123123124123","#2189",
				"01000000001","01000000002","MSG",1000,System.currentTimeMillis(),0);
	}

}
