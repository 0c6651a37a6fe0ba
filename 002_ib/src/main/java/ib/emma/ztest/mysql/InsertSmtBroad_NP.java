/*
 * Loads a broadcast test set into MySQL over JDBC. For each of count1 broadcast messages it
 * inserts one em_smt_tran row with broadcast_yn 'Y', then count2 recipient rows into
 * em_smt_client. Each recipient row's mt_pr is the outer loop index plus one and its mt_seq is the
 * inner index plus one. Every insert is printed to standard output.
 */
package ib.emma.ztest.mysql;

import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertSmtBroad_NP
{
	public static void main(String args[]) throws Exception
	{
	    Connection conn = null;
	    PreparedStatement pstmt1 = null;
	    PreparedStatement pstmt2 = null;

		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;

		String sql1 = null;
		String sql2 = null;

		String phoneNum1 = "01110000000";
		String content = "한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~@#$$%한글테스트~~";

		try
		{
			// With 10 and 10000 the run inserts 10 message rows and 100,000 recipient rows.
			int count1 = 10;
			int count2 = 10000;
		
			dbDriver = "org.gjt.mm.mysql.Driver";
			dbUrl = "jdbc:mysql://192.168.20.59:3306/tb_emma32?useUnicode=true&characterEncoding=euc_kr";
			dbUser = "db_user";
			dbPass = "DB_PASSWORD";

			// Loading the driver class lets DriverManager find a driver for the jdbc:mysql URL.
			Class.forName(dbDriver);
           
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
          
			// one broadcast message, then its recipients in em_smt_client
			sql1 = "insert into em_smt_tran ("
				  + "mt_refkey, mt_id, priority, date_client_req, content"
				  + ", callback, service_type, broadcast_yn, msg_status, recipient_num"
				  + ", recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn"
				  + ") values("
				  + "NULL,'user1','S',sysdate(),?"
				  + ",'01000000006','0','Y','9','01188880001'"
				  + ",NULL,NULL,'82',NULL,NULL,'N');";

			// Only mt_pr, mt_seq and recipient_num are bound; msg_status is fixed at '1' and
			// country_code at '82'.
			sql2 = "insert into em_smt_client ("
				 + "mt_pr, mt_seq, msg_status, recipient_num, change_word1, change_word2, change_word3, change_word4, change_word5"
				 + ", recipient_net, recipient_npsend, country_code"
				 + ") values(?,?,'1',?,NULL,NULL,NULL,NULL,NULL,NULL,NULL,'82'); ";
			
			// Both statements are prepared once and reused for every row, with their parameters
			// rebound on each pass.
			pstmt1 = conn.prepareStatement(sql1);
			pstmt2 = conn.prepareStatement(sql2);

			for (int i = 0; i < count1; i++)
			{
				pstmt1.setString(1, content);	
				pstmt1.executeUpdate();

				System.out.println("mt_pr: " + (i + 1));

				for (int j = 0; j < count2; j++)
				{
					// phoneNum1 is never reset between messages, so all recipient numbers come
					// from one unbroken chain of StringUtil.addStr calls.
					phoneNum1 = StringUtil.addStr(phoneNum1);

					// For example, i = 2 and j = 0 bind mt_pr 3 and mt_seq 1.
					pstmt2.setInt(1, i + 1);
					pstmt2.setInt(2, j + 1);
					pstmt2.setString(3, phoneNum1);
					pstmt2.executeUpdate();

					System.out.println("mt_pr: " + (i + 1) + ", mt_seq: " + (j + 1) + ", number: " + phoneNum1);
				}
			}
		}
		catch (SQLException se)
		{
			System.out.println("se db연결에러....." + se.getMessage());
			se.printStackTrace();
		}
		catch (Exception ex)
		{
			System.out.println("db연결에러....." + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			// The statements are closed before the connection, and the connection is closed only
			// when isClosed reports it open.
			try
			{
				pstmt1.close();
				pstmt2.close();
				if( conn.isClosed() ) {}
				else conn.close();
			}
			catch (Exception e)
			{
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
		}
	}
}
