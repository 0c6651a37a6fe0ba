/*
 * Inserts nine em_mmt_tran rows without reading any file: three for each of three starting
 * recipient numbers. Before each insert the number is replaced by StringUtil.addStr applied to its
 * previous value. All rows share one fixed subject and a content made of that subject repeated
 * nine times. The connection URL asks for euc_kr character encoding, which the driver uses when
 * sending these Korean strings.
 */
package ib.emma.ztest.mysql;

import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertMmt_NP {
	
	public static void main(String[] args) throws Exception {

		Connection conn = null;            
		PreparedStatement pstmt = null;    
		
		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		
		String sql = null;
		String phoneNum1 = null;
		String phoneNum2 = null;
		String phoneNum3 = null;
		String subject = null;
		String content = null;

	    // These starting values are never inserted themselves, because each loop calls addStr
	    // before binding the number.
	    phoneNum1 = "01110000000";
	    phoneNum2 = "01610000000";
	    phoneNum3 = "01910000000";

		subject   = "한글테스트~~@#$$%";
		content   = "한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%" +
	                "한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%" +
	                "한글테스트~~@#$$%";

		try{
			// db info                  
			dbDriver = "org.gjt.mm.mysql.Driver";
			// useUnicode with characterEncoding=euc_kr makes the MySQL driver encode the Korean
			// subject and content as EUC-KR.
			dbUrl = "jdbc:mysql://203.0.113.10:3306/sampledb?useUnicode=true&characterEncoding=euc_kr";
			dbUser = "sampleuser";
			dbPass = "DB_PASSWORD_PLACEHOLDER";
			
			Class.forName(dbDriver);
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
			
			// The placeholders are subject, content and recipient_num. attach_file_group_key is
			// the literal '0', and mt_id is the same literal for every row.
			sql = " insert into em_mmt_tran " +
							"(mt_id, priority, msg_class, date_client_req, subject, content, attach_file_group_key, callback, service_type, " +
							"broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, " +
							"country_code, charset, msg_type, crypto_yn) " +
							"values('userid1','S','1',sysdate(),? , ?,'0','01199990000','2','N','1',?,NULL,NULL,'82',NULL,NULL,'N') ";

			pstmt = conn.prepareStatement(sql);

			// Three iterations, each feeding the last addStr result back in, so the three rows get
			// successive derived numbers from the same start.
			for(int i=0; i<3; i++){
				phoneNum1 = StringUtil.addStr(phoneNum1);

				pstmt.setString(1, subject);
				pstmt.setString(2, content);
				pstmt.setString(3, phoneNum1);

				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum1);
			}
			// Same pattern as the first loop, continuing from the second start value with the same
			// statement and bindings.
			for(int j=0; j<3; j++){
				phoneNum2 = StringUtil.addStr(phoneNum2);

				pstmt.setString(1, subject);
				pstmt.setString(2, content);
				pstmt.setString(3, phoneNum2);

				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum2);
			}
			// The third loop ends the run, so 3 × 3 = 9 executeUpdate calls are made in total.
			for(int k=0; k<3; k++){
				phoneNum3 = StringUtil.addStr(phoneNum3);

				pstmt.setString(1, subject);
				pstmt.setString(2, content);
				pstmt.setString(3, phoneNum3);

				pstmt.executeUpdate();
				System.out.println("recipient num: " + phoneNum3);
			}
		}catch(SQLException se){
			System.out.println("se db연결에러....." + se.getMessage());
		    se.printStackTrace();
		}catch(Exception ex){
			System.out.println("db연결에러....." + ex.getMessage());
		    ex.printStackTrace();
		}finally{
			// The statement is closed before the connection. Any error here is only printed, so
			// main still returns normally.
			try{
			 pstmt.close();
			 if(!conn.isClosed()){
				 conn.close();  
			 }
			}catch(Exception e){
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
		}
	}
}
