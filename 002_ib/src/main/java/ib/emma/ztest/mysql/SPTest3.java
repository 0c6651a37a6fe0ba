/*
 * Calls a MySQL stored procedure with four parameters and prints the content column of every row
 * it returns. It then rewinds the result set and prints the same rows a second time. The
 * connection, statement and result set are closed in the finally block, and any error is printed
 * to the console.
 */
package ib.emma.ztest.mysql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* procedure 호출 테스트에 대한 예제입니다.
*/
public class SPTest3  {
	
	public static void main(String[] args) {
		Connection			conn = null;
		CallableStatement	cstmt = null;
		ResultSet			rs = null;
		
		String dburl = "jdbc:mysql://203.0.113.10:3306/imds?useUnicode=true";
		String dbuser = "dbuser";
		String dbpass = "<DB_PASSWORD>";
		
		StringBuffer sb_query = new StringBuffer();
		try{
			Class.forName("org.gjt.mm.mysql.Driver"); 
			conn	= DriverManager.getConnection(dburl, dbuser, dbpass);
			boolean ret;

			System.out.println("Hello");
            sb_query.append("call sp_em_smt_tran_select( ?, ?, ?, ? ) ");

			// The scroll-insensitive result set type is what allows beforeFirst to be called
			// later; a forward-only result set would throw SQLException at that call.
			cstmt	= conn.prepareCall(sb_query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			cstmt.setString(1,"");
			cstmt.setString(2,"S");
			cstmt.setInt(3,1440);
			cstmt.setString(4,"");
			
			// The four values bound above fill the four placeholders in order.
			rs		= cstmt.executeQuery();
			
			int i=0;

			while(rs.next()) {
				System.out.println(rs.getString("content"));
				i++;
			}
			
			// 첫 행으로 되돌린 뒤 다시 읽음
			rs.beforeFirst();
			// After the rewind this reads true, confirming the cursor is back before the first
			// row.
			ret = rs.isBeforeFirst();
			System.out.println(ret);
			
			while(rs.next()) {
				System.out.println(rs.getString("content"));
				// i keeps counting across both passes, so three returned rows leave it at 6; the
				// value is never printed.
				i++;
			}
		
		}catch(SQLException se) {
			System.out.println("se db연결에러....." + se.getMessage());
			se.printStackTrace();
		}catch(Exception ex) {
			System.out.println("db연결에러....." + ex.getMessage());
			ex.printStackTrace();
		}finally {
			try {
				// The result set is closed first, then the statement, then the connection, all
				// inside one try.
				rs.close();
				cstmt.close();
				if(!conn.isClosed()) conn.close();
			}catch(Exception e) {
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
		}
	}
}
