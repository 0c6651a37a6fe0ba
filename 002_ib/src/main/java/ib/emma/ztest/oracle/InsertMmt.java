/*
 * Reads database settings from db.cf and inserts test rows into em_mmt_tran through one prepared
 * statement. It takes four arguments: H or E to pick the content, a request time in
 * yyyymmddhh24miss form, a row count and a file key. Count rows are inserted for each of four
 * starting phone numbers, and each number is advanced with StringUtil.addStr before every row. In
 * total this gives four times count inserts, timed with StopWatch and executed one at a time. SQL
 * and other errors are printed, and the statement and connection are closed in finally.
 */
package ib.emma.ztest.oracle;

import ib.frame.conf.IBConfiguration;
import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
* Insert Test Class 
*/
public class InsertMmt { 
	public static void main(String[] args) throws Exception {
		//db 연결 정보를 담고 있는 configuration 
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");			

		// 데이터베이스 관련 변수들 정의
		Connection conn = null;
		PreparedStatement pstmt = null;
		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		String sql = null;
		String phoneNum1 = "01190000000";
		String phoneNum2 = "01690000000";
		String phoneNum3 = "01990000000";
		String phoneNum4 = "01020000000";
		String content =  "한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~";
			
		try {
			// Fewer than four arguments stops the program with exit status 1, before any database
			// access.
			if(args.length < 4) {
                System.out.println("invalid parameter, H/E, yyyymmddhh24miss, count, filekey ");
                System.exit(1);
            }

            try {
            	// Only E, in any letter case, swaps in the ASCII-only content; any other first
            	// argument keeps the default content.
            	if(args[0].equalsIgnoreCase("E") ) content = "abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~";
			} catch(Exception e) {
            }	
			String dateClientReq = args[1];
			// A non-numeric count throws NumberFormatException, which lands in the generic
			// Exception handler below.
			int count = Integer.parseInt(args[2]);
			String fileKey = args[3];
			dbDriver = dbConf.get("db.driver");
			dbUrl = dbConf.get("db.url");
			dbUser = dbConf.get("db.user");
			dbPass = dbConf.get("db.password");

			// 데이터 베이스 연결
			Class.forName(dbDriver);
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);

			StopWatch sw=null;
			sw=new StopWatch();
			long term=0;
			
			System.out.println("sms mt single message insert started...");

			// Only four values vary: request time, content, file key and recipient number. mt_pr
			// comes from the sequence's nextval, and every other column is a literal.
			sql = " insert into em_mmt_tran (mt_pr, priority, msg_class, date_client_req, subject, content, attach_file_group_key, callback, service_type, broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn) values(sq_em_mmt_tran_01.nextval, 'S','1',to_date(?, 'yyyymmddhh24miss'),'subject', ?, ?, '01100001234', '2', 'N', '1', ?, NULL, NULL, '82', NULL, NULL, 'N' ) ";
			// The statement is prepared once and reused by all four loops; every parameter is
			// rebound before each execution.
			pstmt = conn.prepareStatement(sql);

            //수신번호 011
            for (int i=0; i < count; i++) {
				// The number is advanced before it is bound, so the first row stores the value
				// after one addStr step, not the seed itself.
				phoneNum1 = StringUtil.addStr(phoneNum1);
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
	            pstmt.setString(3,fileKey);
	            pstmt.setString(4,phoneNum1);
				// Each row is sent with its own executeUpdate call, so count 10 means ten round
				// trips in this loop alone.
				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum1);                 
            }    
			//수신번호 016
			for (int i=0; i < count; i++) {
				// This loop repeats the one above for the second starting number, with the same
				// content and file key.
				phoneNum2 = StringUtil.addStr(phoneNum2);
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
	            pstmt.setString(3,fileKey);
	            pstmt.setString(4,phoneNum2);
				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum2);                 
            }    
			//수신번호 019
            for (int i=0; i < count; i++) {
				phoneNum3 = StringUtil.addStr(phoneNum3);
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
	            pstmt.setString(3,fileKey);
	            pstmt.setString(4,phoneNum3);
				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum3);                 
            }    
			//수신번호 010
            for (int i=0; i < count; i++) {
				phoneNum4 = StringUtil.addStr(phoneNum4);
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
	            pstmt.setString(3,fileKey);
	            pstmt.setString(4,phoneNum4);
				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum4);                 
            }    
			// The elapsed value covers all four loops; count 10 gives 40 inserts.
			term=sw.getEllapsed();
            System.out.println("ellapsed time: " + term + " : ");
		} catch (SQLException se) {
			System.out.println("SQLException: " + se.getMessage());
	    	se.printStackTrace();
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
	    	ex.printStackTrace();
		} finally {
			try {
				// The statement is closed before the connection, and the connection only if it
				// still reports as open.
				pstmt.close();
				if(!conn.isClosed()) conn.close();
			} catch (Exception ex) {
				System.out.println("Finally Exception: " + ex.getMessage());
			}
		}
	}
	
}
