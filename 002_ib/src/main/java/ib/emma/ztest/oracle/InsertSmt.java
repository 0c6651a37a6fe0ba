/*
 * Reads database settings from db.cf and inserts test rows into em_smt_tran through one prepared
 * statement. Each of four number groups gets count rows. Within each group, even iterations use a
 * number built from three random parts, and odd iterations use a seed number advanced with
 * StringUtil.addStr. The arguments come in two forms. With exactly three, the request time is set
 * to now plus 60 minutes, followed by count and crypto flag. Otherwise a date and a time come as
 * separate arguments, followed by count and flag. Inserts run one at a time, timed with StopWatch,
 * and the statement and connection are closed in finally.
 */
package ib.emma.ztest.oracle;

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

/**
* Insert Test Class 
*/
public class InsertSmt { 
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
		// The rphoneNum variables only hold the last random number built in each loop; their
		// initial values are overwritten before use.
		String rphoneNum1 = "01190000000";
		String rphoneNum2 = "01690000000";
		String rphoneNum3 = "01990000000";
		String rphoneNum4 = "01020000000";
		String content =  "한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~";
		String cryptYn = "N";	
		String dateClientReq = "";
		int count = 0;
			
		try {
			// Only an empty argument list is rejected here; the branch below needs exactly three
			// values, or at least five.
			if(args.length < 1) {
                System.out.println("invalid parameter, H/E, yyyy-mm-dd hh24:mi:ss, count, crypto ");
                System.exit(1);
            }

            try {
            	if(args[0].equalsIgnoreCase("E") ) content = "abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~";
			} catch(Exception e) {
            }	
            // For example, arguments E 100 Y give ASCII content, count 100, crypto flag Y and a
            // request time 60 minutes from now.
            if(args.length ==3) {
	            // 요청 시각은 현재부터 60분 뒤
	            long sTime = System.currentTimeMillis();
	            long ret = DateUtil.addMinutes(sTime, 60);
	            Timestamp result = new Timestamp(ret);
	            // The pattern yyyy-MM-dd HH:mm:ss matches the to_date mask 'yyyy-mm-dd hh24:mi:ss'
	            // used in the insert.
	            dateClientReq = DateUtil.convertToString(result, "yyyy-MM-dd HH:mm:ss");
				count = Integer.parseInt(args[1]);
				cryptYn = args[2];
			} else {
	            // Date and time arrive as two arguments because of the space between them, and are
	            // rejoined here into the same pattern the SQL mask expects.
	            dateClientReq = args[1] + " " + args[2];
				count = Integer.parseInt(args[3]);
				cryptYn = args[4];
			}	
			// Random is unseeded, so the random recipient numbers differ from run to run.
			Random r = new Random();   		
			String pre = null;
			String middle = null;
			String post = null;
			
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
			// The placeholders are request time, content, recipient number and crypto flag; mt_pr
			// comes from the sequence's nextval, and the other columns are literals.
			sql = " insert into em_smt_tran (mt_pr, mt_refkey, priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn) values(sq_em_smt_tran_01.nextval, NULL,'S',to_date(?, 'yyyy-mm-dd hh24:mi:ss'), ? ,'01100001234','0','N','1', ? ,NULL,NULL,'82',NULL,NULL,?) ";
			pstmt = conn.prepareStatement(sql);

            //수신번호 011
            for (int i=0; i < count; i++) {
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
				// With count 5, iterations 0, 2 and 4 use random numbers and 1 and 3 use the
				// sequence, so the sequential number advances only on odd rows.
				if(i % 2 == 0) {//짝수 번째는 임의 수신번호
					// nextInt(99) yields 0 to 98 and nextInt(9999) yields 0 to 9998. Each value is
					// passed to intToString with 3 or 4 as its second argument, and the three
					// results are concatenated.
					pre = StringUtil.intToString(r.nextInt(99), 3);
					middle = StringUtil.intToString(r.nextInt(9999), 4);
					post = StringUtil.intToString(r.nextInt(9999), 4);
		            rphoneNum1 = pre + middle + post;
		            pstmt.setString(3,rphoneNum1);
					System.out.println("recipient num: " + rphoneNum1);
				} else {
					phoneNum1 = StringUtil.addStr(phoneNum1);
		            pstmt.setString(3,phoneNum1);
					System.out.println("recipient num: " + phoneNum1);
				}
	            // The crypto flag is stored exactly as given on the command line, on every row.
	            pstmt.setString(4,cryptYn);
				pstmt.executeUpdate();
            }    
			//수신번호 016
			for (int i=0; i < count; i++) {
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
				if(i % 2 == 0) {//짝수 번째는 임의 수신번호
					pre = StringUtil.intToString(r.nextInt(99), 3);
					// This group alone draws the middle part with nextInt(999) and 3; the other
					// three groups use 9999 and 4.
					middle = StringUtil.intToString(r.nextInt(999), 3);
					post = StringUtil.intToString(r.nextInt(9999), 4);
		            rphoneNum2 = pre + middle + post;
		            pstmt.setString(3,rphoneNum2);
					System.out.println("recipient num: " + rphoneNum2);
				} else {
					// The odd rows of this group advance their own seed, separate from the first
					// group's sequence.
					phoneNum2 = StringUtil.addStr(phoneNum2);
		            pstmt.setString(3,phoneNum2);
					System.out.println("recipient num: " + phoneNum2);
				}
	            pstmt.setString(4,cryptYn);
				pstmt.executeUpdate();
            }    
			//수신번호 019
            for (int i=0; i < count; i++) {
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
				if(i % 2 == 0) {//짝수 번째는 임의 수신번호
					pre = StringUtil.intToString(r.nextInt(99), 3);
					middle = StringUtil.intToString(r.nextInt(9999), 4);
					post = StringUtil.intToString(r.nextInt(9999), 4);
		            rphoneNum3 = pre + middle + post;
		            pstmt.setString(3,rphoneNum3);
					System.out.println("recipient num: " + rphoneNum3);
				} else {
					// As in the other groups, the sequential number is advanced before being
					// bound.
					phoneNum3 = StringUtil.addStr(phoneNum3);
		            pstmt.setString(3,phoneNum3);
					System.out.println("recipient num: " + phoneNum3);
				}
	            pstmt.setString(4,cryptYn);	            
				pstmt.executeUpdate();
            }    
			//수신번호 010
            for (int i=0; i < count; i++) {
	            pstmt.setString(1,dateClientReq);
	            pstmt.setString(2,content);
				if(i % 2 == 0) {//짝수 번째는 임의 수신번호
					pre = StringUtil.intToString(r.nextInt(99), 3);
					middle = StringUtil.intToString(r.nextInt(9999), 4);
					post = StringUtil.intToString(r.nextInt(9999), 4);
		            rphoneNum4 = pre + middle + post;
		            pstmt.setString(3,rphoneNum4);
					System.out.println("recipient num: " + rphoneNum4);
				} else {
					phoneNum4 = StringUtil.addStr(phoneNum4);
		            pstmt.setString(3,phoneNum4);
					System.out.println("recipient num: " + phoneNum4);
				}
	            pstmt.setString(4,cryptYn);			
				pstmt.executeUpdate();
            }    
			// The elapsed value covers all four loops, four times count inserts in total.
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
