/*
 * Inserts one em_mmt_tran row per line of a fixed CSV file, taking the recipient from the fourth
 * field and binding a fixed multi-line subject and content to each row. Database settings come
 * from db.cf. The attach-file group key comes from args[1]. A single prepared statement is
 * re-bound and executed per line, then the elapsed time is printed.
 */
package ib.emma.ztest.mysql;

import ib.frame.conf.IBConfiguration;
import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertMmtELand {
	
	public static void main(String[] args) throws Exception {
		// db info                  
		IBConfiguration dbConf = null;
		// Loaded before the try, so a configuration failure propagates out of main without the
		// messages printed by the catch blocks.
		dbConf = IBConfiguration.getInstance("db.cf");
		Connection conn = null;            
		PreparedStatement pstmt = null;    
		
		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		
		String sql = null;		
		String phoneNum1 = null;		
		String subject = null;
		String content = null;

	    phoneNum1 = "01000000000";
		subject = "한빛마트 리뉴얼 오픈";
	    // Lines are joined with CRLF pairs, and a blank line is written as a doubled CRLF. This
	    // exact text is stored as content in every row.
	    content = "한빛마트 리뉴얼 OPEN 고객초대\r\n\r\n"+
	    		  "본 문자를 받으신 고객님께" +
					"상품을 할인해 드립니다\r\n\r\n" +
					"엠보싱기획\r\n"+
					"화장지(50M*24R)\r\n\r\n"+
					"4,980원 -> 3,980원\r\n"+
					"1,000원 할인\r\n\r\n"+
					"행사기간 : \r\n"+
					"7.31일(목) 단하루\r\n" +
					"(1인, 1개 선착순 1,000명 한정)\r\n\r\n" +
					"본 문자메시지를 계산시 제시하여주십시오.\r\n";
	    
		BufferedReader fread = null;
		String strline = "";
		
		try{
    		// With fewer than two arguments the process exits with status 1; finally does not run,
    		// and nothing has been opened at that point.
    		if(args.length < 2) {
    			System.out.println("invalid parameter, mt_pr, [H/E]");
    			System.exit(1);
    		} 
    		try {
				if(args[0].equalsIgnoreCase("E")) {
				}
			} catch(Exception e) {
				
			}
			// Used only as attach_file_group_key; args[0] has no effect on what is inserted.
			String fileKey = args[1];
			
			// import data file name
			String fileName = "embosing.csv";
			
			// read DB settings from config
			dbDriver = dbConf.get("db.driver"); 
			dbUrl = dbConf.get("db.url");
			dbUser = dbConf.get("db.user");
			dbPass = dbConf.get("db.password");
			
			Class.forName(dbDriver);
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
			
			StopWatch sw = null;
			sw = new StopWatch();
			long term = 0;
			
			String[] delimStr;
			
			System.out.println("sms mt single message insert started...");

			// mt_id and mt_refkey are literals here, so all rows share them. The placeholders are
			// subject, content, attach_file_group_key and recipient_num; server-side sysdate()
			// stamps each insert.
			sql = " insert into em_mmt_tran " +
			"(mt_id, mt_refkey, priority, msg_class, date_client_req, subject, content, attach_file_group_key, callback, service_type, " +
			"broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, " +
			"country_code, charset, msg_type, crypto_yn) " +
			"values('linux', 'newcore','S','1',sysdate(),? , ?, ?,'0800000000','2','N','1',?,NULL,NULL,'82',NULL,NULL,'N') ";

			pstmt = conn.prepareStatement(sql);
			int i=0;
			
			fread = new BufferedReader(new InputStreamReader
					(new FileInputStream(fileName)));
			
			// No line is skipped, so a header line would be inserted like any other.
			while((strline = fread.readLine()) != null){
				// the recipient number is the fourth column
				delimStr = StringUtil.split(strline, ",", true);
				
				// Index 3 is the fourth field. If split returns fewer than four elements, an
				// ArrayIndexOutOfBoundsException reaches the generic catch and ends the run; rows
				// inserted before it stay committed.
				phoneNum1 = StringUtil.nvl(((((delimStr[3])))));

					
				pstmt.setString(1, subject);
				pstmt.setString(2, content);
				pstmt.setString(3, fileKey);
				pstmt.setString(4, phoneNum1);

				// Under JDBC's default auto-commit each executeUpdate commits one row.
				pstmt.executeUpdate();
				i++;
				System.out.println("index: " + i + " recipient num: " + phoneNum1);
			}

			// Reports whatever sw.getEllapsed returns, measured from the StopWatch built just
			// before the inserts.
			term = sw.getEllapsed();
			System.out.println("ellapsed time: " + term + " : ");
			
		}catch(SQLException se){
			System.out.println("SQLException: " + se.getMessage());
			se.printStackTrace();
		}catch(Exception ex){
			System.out.println("Exception: " + ex.getMessage());
			ex.printStackTrace();
		}finally{
			try{
				pstmt.close();
				if(!conn.isClosed()){
					conn.close();  
				}
			}catch(Exception e){
				System.out.println("Finally Exception: " + e.getMessage());
			}
			// Closed on its own so that a failure closing the statement or connection still lets
			// the file handle be released.
			if (fread != null)
				try {
					fread.close();
				} catch (Exception e) {
				}
		}
	}
}
