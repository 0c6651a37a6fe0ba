/*
 * Inserts 10,000 single-recipient rows into em_smt_tran, each with broadcast_yn 'N'. One prepared
 * statement is reused for every row. Each row gets the same content and a new recipient number,
 * and that number is printed.
 */
package ib.emma.ztest.mysql;

import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertSmt_NP
{
	public static void main(String args[]) throws Exception
	{
	    Connection conn   = null;  
	    PreparedStatement pstmt = null;  
	    String dbDriver = null;
	    String dbUrl = null;
	    String dbUser = null;
	    String dbPass = null;
		String sql = null;

		String phoneNum1 = "01110000000";
		String content = "http://www.mobile.example 연결하시겠습까?";

		try
		{
			dbDriver = "org.gjt.mm.mysql.Driver";
			dbUrl = "jdbc:mysql://192.168.20.59:3306/tb_emma32?useUnicode=true&characterEncoding=euc_kr";
			dbUser = "db_user";
			dbPass = "DB_PASSWORD";

			Class.forName(dbDriver);
           
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);

			// The two placeholders are content and recipient_num. date_client_req comes from
			// MySQL's sysdate() at insert time.
			sql = " insert into em_smt_tran ("
			    + "mt_refkey, priority, date_client_req, content, callback, service_type, broadcast_yn"
				+ ", msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn"
				+ ") values(NULL,'S',sysdate(),? ,'01000000006','1','N','1', ? ,NULL,NULL,'82',NULL,NULL,'N') ";

			pstmt = conn.prepareStatement(sql);

			for (int i = 0; i < 10000; i++)
			{
				// The number is changed before the first insert, so the first row holds
				// StringUtil.addStr applied to the starting value, not the starting value itself.
				phoneNum1 = StringUtil.addStr(phoneNum1);
				
				pstmt.setString(1, content);
				pstmt.setString(2, phoneNum1);
				pstmt.executeUpdate();

				System.out.println("recipient num: " + phoneNum1);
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
			// The connection is closed only if isClosed reports it still open.
			try
			{
				pstmt.close();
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
