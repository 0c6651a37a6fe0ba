/*
 * Loads test SMS rows into the em_smt_tran table over JDBC, reading the connection settings from
 * db.cf. Command-line arguments choose the message text, the request time, the row count, the
 * crypto flag and whether priority is randomised. One prepared insert is reused by four loops, and
 * each loop writes count rows. In each loop, even-indexed rows get a random recipient number and
 * odd-indexed rows take the next value from that loop's own seeded number series. The loops run in
 * order and share one Random instance.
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

public class InsertSmt {
	public static void main(String[] args) throws Exception {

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

		String content ="한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~";
		String cryptYn = "N";
		String dateClientReq = "";

		int count = 0;

		String priorityYn = "N";
		String priority = "S";
		String preNum = null;
		String middleNum = null;
		String postNum = null;

		try {
			if (args.length < 1) {
				System.out.println("invalid parameter, H/E, yyyy-mm-dd hh24:mi:ss, count, crypto, priority_yn,  ");
				System.exit(1);
			}
			
			try {
				// H keeps the default mixed Korean and ASCII text, and E switches to ASCII-only
				// text with the same layout. Any other value keeps the default.
				if (args[0].equalsIgnoreCase("E")) {
					content ="abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~@#$$%ABCDEabcde~~@#$$%abcedfghij~~";
				}

			} catch (Exception e) {

			}
 
			// The argument count picks the layout. With four arguments ("E 10 N Y") the request
			// time is the current time, count is 10, crypto is N and priority_yn is Y. In any
			// other case the date and the time are separate arguments joined by a space, and
			// count, crypto and priority_yn follow at indexes 3 to 5.
			if (args.length == 4) {
				long sTime = System.currentTimeMillis(); 
				long ret = DateUtil.addMinutes (sTime, 0);
				Timestamp result = new Timestamp(ret);
				// The pattern gives the same shape that the STR_TO_DATE format in the insert
				// expects, so the date and time given as two arguments must follow it too.
				dateClientReq = DateUtil.convertToString (result, "yyyy-MM-dd HH:mm:ss");
				count = Integer.parseInt(args[1]);
				cryptYn = args[2];
				priorityYn = args[3];
			} else {
				dateClientReq = args[1] + " " + args[2];
				count = Integer.parseInt(args[3]);
				cryptYn = args[4];
				priorityYn = args[5];
			}

			Random r = new Random();

			// Connection settings come from the db0.* keys, while the broadcast loader reads db.*
			// keys.
			dbDriver = dbConf.get("db0.driver");
			dbUrl = dbConf.get("db0.url");
			dbUser = dbConf.get("db0.user");
			dbPass = dbConf.get("db0.password");

			Class.forName(dbDriver);

			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);

			 StopWatch sw =null;
			 // Timing starts after the connection is open, so the elapsed time covers preparing
			 // the statement and running every insert, but not connecting.
			 sw = new StopWatch();
			 long term = 0L;
			System.out.println ("sms mt single message insert started...");

			// R 수신 번호
			sql = " insert into em_smt_tran (mt_refkey, priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn) values(NULL,? ,STR_TO_DATE(? , '%Y-%m-%d %H:%i:%s'),? ,'01000000001','0','N','1', ? ,NULL,NULL,'82',NULL,NULL,?) ";

			// Callback, service type, broadcast flag N, status 1 and country code 82 are fixed in
			// the SQL. Only priority, request time, content, recipient and crypto flag are bound,
			// as parameters 1 to 5.
			pstmt = conn.prepareStatement(sql);

			// Four loops of count rows each follow, so one run writes 4 × count rows. Every
			// parameter is set again on each pass, because the reused statement keeps its earlier
			// bindings.
			int i = 0;
			for (i=0; i<count; i++)	{
				// With priority_yn Y, each row gets S, F or VF with equal chance. With any other
				// value, priority never changes and keeps its initial S.
				if (priorityYn.equals("Y")) {
					int iPriority = r.nextInt(3);
					if (iPriority == 0) {
						priority = "S";
					} else if (iPriority == 1) {
						priority = "F";
					} else {
						priority = "VF";
					}
				}

				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);

				// Even indexes build a random recipient from three StringUtil.intToString parts of
				// widths 3, 4 and 4, drawn from 0..98, 0..9998 and 0..9998. Odd indexes pass this
				// loop's series value through StringUtil.addStr and keep the result, so the next
				// odd row starts from it. With count 5, rows 0, 2 and 4 are random, and rows 1 and
				// 3 come from the series.
				if ((i%2) == 0) {
					preNum = StringUtil.intToString(r.nextInt(99), 3);
					middleNum = StringUtil.intToString (r.nextInt(9999), 4);
					postNum = StringUtil.intToString (r.nextInt(9999), 4);
					rphoneNum1 = preNum + middleNum + postNum;

					pstmt.setString (4, rphoneNum1);
					System.out.println ("recipient num: "+ rphoneNum1);
				} else {
					phoneNum1 = StringUtil.addStr(phoneNum1);
					pstmt.setString (4, phoneNum1);
					System.out.println ("recipient num: "+ phoneNum1);
				}

				pstmt.setString(5, cryptYn);

				pstmt.executeUpdate();
			}

			int j = 0;
			for (j=0; j<count; j++)	{
				if (priorityYn.equals("Y")) {
					int iPriority = r.nextInt(3);
					if (iPriority == 0) {
						priority = "S";
					} else if (iPriority == 1) {
						priority = "F";
					} else {
						priority = "VF";
					}
				}

				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);

				if ((j%2) == 0) {
					preNum = StringUtil.intToString(r.nextInt(99), 3);
					// In this loop the middle part uses bound 999 and width 3, which makes its
					// random numbers one digit shorter than in the other three loops.
					middleNum = StringUtil.intToString (r.nextInt(999), 3);
					postNum = StringUtil.intToString (r.nextInt(9999), 4);
					rphoneNum2 = preNum + middleNum + postNum;
	
					pstmt.setString (4, rphoneNum2);
					System.out.println ("recipient num: "+ rphoneNum2);
				} else {
					phoneNum2 = StringUtil.addStr(phoneNum2);
					pstmt.setString (4, phoneNum2);
					System.out.println ("recipient num: "+ phoneNum2);
				}

				pstmt.setString(5, cryptYn);

				pstmt.executeUpdate(); 
			}

			int k = 0;
			for (k=0; k<count; k++)	{
				if (priorityYn.equals("Y")) {
					int iPriority = r.nextInt(3);
					if (iPriority == 0) {
						priority = "S";
					} else if (iPriority == 1) {
						priority = "F";
					} else {
						priority = "VF";
					}
				}

				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);

				if ((k%2) == 0) {
					preNum = StringUtil.intToString(r.nextInt(99), 3);
					middleNum = StringUtil.intToString (r.nextInt(9999), 4);
					postNum = StringUtil.intToString (r.nextInt(9999), 4);
					rphoneNum3 = preNum + middleNum + postNum;

					pstmt.setString (4, rphoneNum3);
					System.out.println ("recipient num: "+ rphoneNum3);
				} else {
					phoneNum3 = StringUtil.addStr(phoneNum3);
					pstmt.setString (4, phoneNum3);
					System.out.println ("recipient num: "+ phoneNum3);
				}

				pstmt.setString(5, cryptYn);

				pstmt.executeUpdate();
			}

			int m = 0;
			for (m=0; m<count; m++)	{
				if (priorityYn.equals("Y")) {
					int iPriority = r.nextInt(3);
					if (iPriority == 0) {
						priority = "S";
					} else if (iPriority == 1) {
						priority = "F";
					} else {
						priority = "VF";
					}
				}

				pstmt.setString(1, priority);
				pstmt.setString(2, dateClientReq);
				pstmt.setString(3, content);

				if ((m%2) == 0) {
					preNum = StringUtil.intToString(r.nextInt(99), 3);
					middleNum = StringUtil.intToString (r.nextInt(9999), 4);
					postNum = StringUtil.intToString (r.nextInt(9999), 4);
					rphoneNum4 = preNum + middleNum + postNum;

					pstmt.setString (4, rphoneNum4);
					System.out.println ("recipient num: "+ rphoneNum4);
				} else {
					phoneNum4 = StringUtil.addStr(phoneNum4);
					pstmt.setString (4, phoneNum4);
					System.out.println ("recipient num: "+ phoneNum4);
				}

				pstmt.setString(5, cryptYn);

				pstmt.executeUpdate();
			}

		 	// The reading covers every insert from all four loops, since the StopWatch was started
		 	// before the first one.
		 	term = sw.getEllapsed();
			System.out.println("ellapsed time: " + term + " : ");
		} catch (SQLException se) {
			System.out.println("SQLException: "+se.getMessage());
			se.printStackTrace();
		} catch (Exception ex) {
			System.out.println("Exception: "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			try 
			{
				// The statement is closed before the connection. Any exception raised while
				// closing is printed and goes no further.
				pstmt.close();
				if (conn.isClosed() == false) conn.close();
			} 
			catch (Exception ignored) 
			{
				System.out.println("Finally Exception: "+ignored.getMessage());
			}         
		}
	}
}
