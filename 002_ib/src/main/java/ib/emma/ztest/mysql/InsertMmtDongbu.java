/*
 * Reads recipient numbers from a fixed CSV file in the working directory and inserts one
 * em_mmt_tran row per line, using driver, URL and login values from db.cf. The subject, empty
 * content and attach-file group key are bound the same way for every row, so only recipient_num
 * changes. One prepared statement is built before the loop and re-bound and executed for each
 * line. The elapsed time is printed after the last row.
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

public class InsertMmtDongbu {
	
	public static void main(String[] args) throws Exception {
		// db info                  
		IBConfiguration dbConf = null;
		// This call sits outside the try, so a failure to load db.cf leaves main by its throws
		// clause and not through the catch blocks below.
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

	    phoneNum1 = "01000000000";
		subject = "고대 78학번 등산모임";

	    // Nothing but an empty string is appended, so the content bound for every row is empty.
	    StringBuffer sb = new StringBuffer();
	    sb.append("");

		BufferedReader fread = null;
		String strline = "";
		
		try{
    		// System.exit does not run the finally block, so on this path nothing needs closing
    		// because nothing has been opened yet.
    		if(args.length < 2) {
    			System.out.println("invalid parameter, mt_pr, [H/E]");
    			System.exit(1);
    		} 
    		try {
				if(args[0].equalsIgnoreCase("E")) {
				}
			} catch(Exception e) {
				
			}
			// args[1] is bound as attach_file_group_key for every row; args[0] does not affect the
			// rows.
			String fileKey = args[1];
			
			// import data file name
			String fileName = "dongbu3_20080822.csv";
			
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

			// The four placeholders are subject, content, attach_file_group_key and recipient_num,
			// in that order. sysdate() is evaluated by the server at each insert, so rows carry
			// their own request times.
			sql = " insert into em_mmt_tran " +
		    	"(mt_refkey, priority, msg_class, date_client_req, subject, content, attach_file_group_key, callback, service_type, " +
			    "broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, " +
			    "country_code, charset, msg_type, crypto_yn) " +
			    "values('AMA.Comm', 'S','1',sysdate(),? , ?, ?,'0200000000','2','N','1',?,NULL,NULL,'82',NULL,NULL,'N') ";

			pstmt = conn.prepareStatement(sql);
			int i=0;
			
			fread = new BufferedReader(new InputStreamReader
					(new FileInputStream(fileName)));
			
			// Every line becomes a row, including a first line, because nothing is skipped.
			while((strline = fread.readLine()) != null){
				// the recipient number is the first column
				delimStr = StringUtil.split(strline, ",", true);
				
				
				// Only the first comma-separated field is used; any other columns are ignored.
				phoneNum1 = StringUtil.nvl(delimStr[0]);

					
				pstmt.setString(1, subject);
				pstmt.setString(2, sb.toString());
				pstmt.setString(3, fileKey);
				pstmt.setString(4, phoneNum1);

				// Auto-commit is left at the JDBC default, so each row is committed on its own. If
				// a later line fails, the rows already inserted stay in the table.
				pstmt.executeUpdate();
				i++;
				System.out.println("index: " + i + " recipient num: " + phoneNum1);
			}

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
			// The reader is closed apart from the JDBC objects so that a failure there cannot keep
			// the file open; close errors are ignored.
			if (fread != null)
				try {
					fread.close();
				} catch (Exception e) {
				}
		}
	}
}
