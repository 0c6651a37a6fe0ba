/*
 * Loads database settings from db.cf and inserts test MMS rows into em_mmt_tran over a single JDBC
 * connection, using one prepared statement that is reused for every row. The command-line
 * arguments pick the Korean or English message body, the request time, the row count, the file
 * key, the crypto flag and whether priorities are random. Four loops follow, each inserting count
 * rows. In each loop, even iterations get a random recipient number and odd iterations step that
 * loop's own seed number forward with StringUtil.addStr. The elapsed insert time is printed at the
 * end.
 */
package ib.emma.ztest.mysql;

import ib.frame.conf.IBConfiguration;
import ib.frame.util.DateUtil;
import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Random;

public class InsertMmt{

	public static void main(String[] args) throws Exception{
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		
		Connection  conn = null;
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
		
		String rphoneNum1 = "01190000000";
		String rphoneNum2 = "01690000000";
		String rphoneNum3 = "01990000000";
		String rphoneNum4 = "01020000000";
		
		String content = "한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~";
		String cryptYn = "N";
		String fileKey = "0";
		String dateClientReq = "";
		int count = 0;
		String priorityYn = "N";
		String priority = "S";
		
		String preNum = null;
		String middleNum = null;
		String postNum = null;
		
		try{
			// args[0] is the only argument checked here; any later missing index throws an
			// ArrayIndexOutOfBoundsException, which the general catch below prints.
			if(args.length < 1){
				System.out.println("invalid parameter, H/E, yyyy-mm-dd hh24:mi:ss, count, filekey, crypto, priority_yn ");
				System.exit(1);
			}
			
			// Any value other than "E" (case-insensitive) keeps the Korean body; the empty catch
			// ignores failures of this check.
			try{
				//한글
				if(args[0].equalsIgnoreCase("E")){
					//영문
					content = "abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~";
				}
			}catch(Exception e){
				
			}

			// Exactly five arguments means "send now" with count, fileKey, cryptYn and priorityYn
			// at indexes 1 to 4. Any other count reads a date and a time as two separate arguments
			// (indexes 1 and 2) plus those same four values at indexes 3 to 6, so that form needs
			// seven arguments.
			if(args.length == 5){
				/* 예약문이 아닌 일반 FILE TYPE입력 */
				long sTime = System.currentTimeMillis();
				long ret = DateUtil.addMinutes(sTime, 0);
				Timestamp result = new Timestamp(ret);
				// The pattern produces the text that STR_TO_DATE in the insert parses with
				// '%Y-%m-%d %H:%i:%s'.
				dateClientReq = DateUtil.convertToString(result, "yyyy-MM-dd HH:mm:ss");
				count = Integer.parseInt(args[1]);
				fileKey = args[2];
				cryptYn = args[3];
				priorityYn = args[4];
			}else{
				//count, filekey, crypto, priority
				dateClientReq = args[1] + " " + args[2];
				count = Integer.parseInt(args[3]);
				fileKey = args[4];
				cryptYn = args[5];
				priorityYn = args[6];
			}
			
			Random r = new Random();
			
			dbDriver = dbConf.get("db.driver");
			dbUrl = dbConf.get("db.url");
			dbUser = dbConf.get("db.user");
			dbPass = dbConf.get("db.password");
			
			Class.forName(dbDriver);
			
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
		
			StopWatch sw = null;
		
			// The timer starts after the connection is open, so the printed time covers statement
			// preparation and the inserts only.
			sw = new StopWatch();
			
			long term = 0;
						
			System.out.println("sms mt single message insert started...");
			
			// Six placeholders are bound: priority, request time, content, attach file key,
			// recipient number and crypto flag. The other columns are fixed literals.
			sql = " insert into em_mmt_tran (priority, msg_class, date_client_req, subject, content, attach_file_group_key, callback, service_type, broadcast_yn, " +
					"msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn) " +
					"values(? ,'1', STR_TO_DATE(? , '%Y-%m-%d %H:%i:%s'),'test subject', ?, ?,'01000000001','2','N'," +
					"'1',?,NULL,NULL,'82',NULL,NULL,?) ";
			
			pstmt = conn.prepareStatement(sql );

			// Together the four loops insert 4 × count rows; for example, count 3 gives 12 rows,
			// and in each loop rows 0 and 2 get random numbers while row 1 gets a sequential one.
			for(int i = 0; i < count; i++){
				// With "Y", r.nextInt(3) maps 0 to S, 1 to F and 2 to VF for each row. With any
				// other value, priority stays at its initial "S".
				if(priorityYn.equals("Y")){
					int iPriority = r.nextInt(3);
					
					if(iPriority == 0){
						priority = "S";		//가중치 S
					}else if(iPriority == 1){
						priority = "F";		//가중치 F
					}else{
						priority = "VF";
					}
				}
				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);
				pstmt.setString(4, fileKey);

				// Even indexes build a random number from three parts, and odd indexes advance
				// phoneNum1, so the seeded sequence moves on only every second row.
				if(i % 2 == 0){
					preNum = StringUtil.intToString(r.nextInt(99), 3);			//3자리 랜덤수 생성 
					middleNum = StringUtil.intToString(r.nextInt(9999), 4);		//4자리 랜덤수 생성
					postNum = StringUtil.intToString(r.nextInt(9999), 4);		//4자리 랜덤수 생성
					
					rphoneNum1 = preNum + middleNum + postNum;
					
					pstmt.setString(5, rphoneNum1);
					System.out.println("recipient num: " + rphoneNum1);
				}else{
					phoneNum1 = StringUtil.addStr(phoneNum1);
				
					pstmt.setString(5, phoneNum1);
					System.out.println("recipient num: " + phoneNum1);
				}
				
				pstmt.setString(6, cryptYn);
				
				pstmt.executeUpdate();
			}
			
			for(int j = 0; j < count; j++){
				if(priorityYn.equals("Y")){
					int iPriority = r.nextInt(3);
					
					if(iPriority == 0){
						priority = "S";		//가중치 S
					}else if(iPriority == 1){
						priority = "F";		//가중치 F
					}else{
						priority = "VF";
					}
				}
				
				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);
				pstmt.setString(4, fileKey);

				// This loop draws its middle part from nextInt(999) with width 3, where the other
				// loops use nextInt(9999) with width 4.
				if(j % 2 == 0){
					preNum = StringUtil.intToString(r.nextInt(99), 3);		//3자리 랜덤수 생성 
					middleNum = StringUtil.intToString(r.nextInt(999), 3);	//3자리 랜덤수 생성
					postNum = StringUtil.intToString(r.nextInt(9999), 4);	//4자리 랜덤수 생성
					
					rphoneNum2 = preNum + middleNum + postNum;
					pstmt.setString(5, rphoneNum2);
					System.out.println("recipient num: " + rphoneNum2);
				}else{
					phoneNum2 = StringUtil.addStr(phoneNum2);
					pstmt.setString(5, phoneNum2);
					System.out.println("recipient num: " + phoneNum2);
				}
				
				pstmt.setString(6, cryptYn);
				
				pstmt.executeUpdate();
			}

			for(int k = 0; k < count; k++){
				if(priorityYn.equals("Y")){
					int iPriority = r.nextInt(3);
					
					if(iPriority == 0){
						priority = "S";		//가중치 S
					}else if(iPriority == 1){
						priority = "F";		//가중치 F
					}else{
						priority = "VF";
					}
				}

				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);
				pstmt.setString(4, fileKey);
				
				if(k % 2 == 0){
					preNum = StringUtil.intToString(r.nextInt(99), 3);			//3자리 랜덤수 생성 
					middleNum = StringUtil.intToString(r.nextInt(9999), 4);		//4자리 랜덤수 생성
					postNum = StringUtil.intToString(r.nextInt(9999), 4);		//4자리 랜덤수 생성
					
					rphoneNum3 = preNum + middleNum + postNum;
					pstmt.setString(5, rphoneNum3);
					System.out.println("recipient num: " + rphoneNum3);
				}else{
					phoneNum3 = StringUtil.addStr(phoneNum3);
					pstmt.setString(5, phoneNum3);

					System.out.println("recipient num: " + rphoneNum3);
				}

				pstmt.setString(6, cryptYn);
				pstmt.executeUpdate();
				
				System.out.println("recipient num: " + phoneNum3);
			}

			// The fourth loop uses the same pattern, with phoneNum4 and rphoneNum4.
			for(int n = 0; n < count; n++){
				if(priorityYn.equals("Y")){
					int iPriority = r.nextInt(3);
					
					if(iPriority == 0){
						priority = "S";		//가중치 S
					}else if(iPriority == 1){
						priority = "F";		//가중치 F
					}else{
						priority = "VF";
					}
				}
				
				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);
				pstmt.setString(4, fileKey);

				if(n % 2 == 0){
					preNum = StringUtil.intToString(r.nextInt(99), 3);			//3자리 랜덤수 생성 
					middleNum = StringUtil.intToString(r.nextInt(9999), 4);		//4자리 랜덤수 생성
					postNum = StringUtil.intToString(r.nextInt(9999), 4);		//4자리 랜덤수 생성
					
					rphoneNum4 = preNum + middleNum + postNum;
					pstmt.setString(5, rphoneNum4);
					System.out.println("recipient num: " + rphoneNum4);
				}else{
					phoneNum4 = StringUtil.addStr(phoneNum4);
					pstmt.setString(5, phoneNum4);
					System.out.println("recipient num: " + phoneNum4);
				}
				
				pstmt.setString(6, cryptYn);
				
				pstmt.executeUpdate();
			}

			// getEllapsed is read once, after all four loops have finished.
			term = sw.getEllapsed();
			
			System.out.println("ellapsed time: " + term + " : ");
			
			
		}catch(SQLException se){
            System.out.println("SQLException: " + se.getMessage());
            se.printStackTrace();
            
		} catch (Exception ex) {
            System.out.println("Exception: " + ex.getMessage());
            ex.printStackTrace();
            
		} finally{
			// The statement is closed before the connection, and the connection is closed only if
			// it reports that it is still open. Errors raised while closing are printed, not
			// rethrown.
			try {
				pstmt.close();  
				if( !conn.isClosed() ){
					conn.close();
				}          
			} catch (Exception e) {
				System.out.println("Finally Exception: " + e.getMessage());
			}
		}
	}
}
