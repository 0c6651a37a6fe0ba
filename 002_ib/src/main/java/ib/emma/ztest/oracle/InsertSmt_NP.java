/*
 * Inserts 10,000 rows into em_smt_tran over the Oracle thin JDBC driver, reusing one prepared
 * statement that has two placeholders: a fixed message body and a recipient number. Each pass
 * replaces the recipient number with the value StringUtil.addStr returns for the previous one,
 * binds both values, runs the insert and prints the number used. The driver class is loaded before
 * getConnection, and the statement is prepared once before the loop. The finally block closes the
 * statement, then closes the connection if it is still open.
 */
package ib.emma.ztest.oracle;

import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
 * oracle jdbc driver를 이용한 insert script test
 * 
 */
public class InsertSmt_NP {

	public static void main(String[] args) throws Exception {

		Connection conn = null;
		PreparedStatement pstmt = null;

		// database info..
		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		String sql = null;
    
    String phoneNum1 = "01110000000";
    String phoneNum2 = "01610000000";
    String phoneNum3 = "01910000000";
    
    String content = "abcdefghigabcdefghigabcdefghigabcdefghigabcdefghigabcdefghigabcdefghigabcdefghig";
    
		try {

			//oracle jdbc -thin
			dbDriver = "oracle.jdbc.driver.OracleDriver";
			dbUrl = "jdbc:oracle:thin:@203.0.113.49:1521:ora920";
			dbUser = "imds";
			dbPass = "<DB_PASSWORD>";

			Class.forName(dbDriver);

			//connection 생성..
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);


			// mt_pr takes sq_em_smt_tran_01.nextval, so each execution gets a fresh key. Only
			// content (placeholder 1) and recipient_num (placeholder 2) vary; every other column
			// is a literal, NULL or sysdate.
			sql = " insert into em_smt_tran (mt_pr, mt_refkey, mt_id, priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn) values(sq_em_smt_tran_01.nextval, NULL,'user1','S',sysdate,? ,'01012345678','0','N','9', ? ,NULL,NULL,'82',NULL,NULL,'N') ";
			
			pstmt = conn.prepareStatement(sql);
			
			for(int i=0; i < 10000; i++)
			{
	      // The number is updated before it is bound, so the first row gets the result of addStr
	      // on "01110000000", not that starting value itself.
	      phoneNum1 = StringUtil.addStr(phoneNum1);

			  pstmt.setString(1, content);
			  pstmt.setString(2, phoneNum1);
			  pstmt.executeUpdate();
	      
	      System.out.println("recipient num: " +  phoneNum1);
      }
		} catch ( SQLException se ) {
			System.out.println("se db연결에러....." + se.getMessage());
			se.printStackTrace();
		} catch ( Exception ex ) {
			System.out.println("db연결에러....." + ex.getMessage());
			ex.printStackTrace();
		} finally {
			//최악의경우라도..connection은 반드시 끊어지도록..
			try{
				pstmt.close();
				if (!conn.isClosed()) conn.close();
			}catch(Exception e){
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
		}


	}//main()

}
