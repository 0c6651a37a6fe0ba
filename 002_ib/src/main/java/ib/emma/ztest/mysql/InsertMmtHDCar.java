/*
 * Inserts one em_mmt_tran row per line of the file named by args[0]. Each whole line is taken as
 * the recipient number. The connection settings are written into the code instead of being read
 * from a configuration file. Subject and content are bound as empty strings, and the attach-file
 * group key is the integer 11 for every row.
 */
package ib.emma.ztest.mysql;

import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertMmtHDCar {
	
	public static void main(String[] args) throws Exception {
		// db info                  
		Connection conn = null;            
		PreparedStatement pstmt = null;    
		
		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		
		String sql = null;		
		String phoneNum1 = null;		

	    phoneNum1 = "01000000000";

		BufferedReader fread = null;
		String strline = "";
		
		try{
    		// Only args[0] is read, although the usage text names two values.
    		if(args.length < 1) {
    			System.out.println("invalid parameter, filekey, fileName");
    			System.exit(1);
    		} 
    		
			String fileName = args[0];
			
			// DB connection settings
			dbDriver = "org.gjt.mm.mysql.Driver";
			dbUrl = "jdbc:mysql://203.0.113.10:3306/agent?useUnicode=true&noAccessToProcedureBodies=true";
			dbUser = "agent";
			dbPass = "DB_PASSWORD_PLACEHOLDER";
			
			// Loading the driver class registers it so that DriverManager.getConnection can
			// resolve the jdbc:mysql URL.
			Class.forName(dbDriver);
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
			
			StopWatch sw = null;
			sw = new StopWatch();
			long term = 0;
			
			System.out.println("mms mt single message insert started...");

			// There are four placeholders: subject, content, attach_file_group_key and
			// recipient_num. The callback and other flags are literals shared by every row.
			sql = " insert into em_mmt_tran " +
			"(priority, msg_class, date_client_req, subject, content, attach_file_group_key, callback, service_type, " +
			"broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, " +
			"country_code, charset, msg_type, crypto_yn) " +
			"values('S','1',sysdate(),?,?,?,'0800000001','2','N','1',?,NULL,NULL,'82',NULL,NULL,'N'); ";

			pstmt = conn.prepareStatement(sql);
			int i=0;
			
			fread = new BufferedReader(new InputStreamReader
					(new FileInputStream(fileName)));
			
			// The line is not split, so any extra text on a line becomes part of the recipient
			// number.
			while((strline = fread.readLine()) != null){
				// each line holds one recipient number
				phoneNum1 = StringUtil.nvl(strline);

				pstmt.setString(1, "");
				pstmt.setString(2, "");
				// setInt binds a number, not a string, so the database converts 11 to the type of
				// attach_file_group_key.
				pstmt.setInt(3, 11);
				pstmt.setString(4, phoneNum1);

				// Each row is committed separately under default auto-commit, so a failure partway
				// through keeps the rows before it.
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
			// Closed independently, and close errors are swallowed, so the process ends normally
			// after the loop.
			if (fread != null)
				try {
					fread.close();
				} catch (Exception e) {
				}
		}
	}
}
