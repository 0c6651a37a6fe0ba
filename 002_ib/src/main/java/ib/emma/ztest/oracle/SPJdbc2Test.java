/*
 * Runs sp_em_smt_tran_select once and prints the content column of every row in the returned
 * cursor twice, rewinding between the two passes. Parameter 1 is the OUT cursor; inputs 2 to 5 are
 * bound after it is registered, and two of them are empty strings. The counter i is not reset
 * between the passes, so it ends at twice the row count.
 */
package ib.emma.ztest.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * jdbc 전송예약 sp select 부분을 테스트.
 * 
 */
public class SPJdbc2Test {

	public static void main(String[] args) {
		
		Connection conn             = null;
		CallableStatement   cstmt    = null;
		ResultSet                       rs        = null;
		
		//database info..
		String dburl  = "jdbc:oracle:thin:@203.0.113.49:1521:ora920";
		String dbuser = "imds";
		String dbpass = "<DB_PASSWORD>";		
		
		StringBuffer sb_query = new StringBuffer();
		
		try {
			Class.forName( "oracle.jdbc.driver.OracleDriver" );
			
			conn = DriverManager.getConnection(dburl, dbuser, dbpass);
			System.out.println("Hello");
			
			sb_query.append("begin emma_pkg_smt.sp_em_smt_tran_select( ?, ?, ?, ?, ? ); \n");
			sb_query.append("end; \n");
			
			cstmt = conn.prepareCall(sb_query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE
                                                                , ResultSet.CONCUR_UPDATABLE );
			
			// oracle cursor
			cstmt.registerOutParameter(1, -10);
			cstmt.setString(2, "" );
			cstmt.setString(3, "S" );
			cstmt.setInt(   4, 1440 );
			cstmt.setString(5, "" );
						
			//execute sp.
			cstmt.execute();
			
			// The cursor registered at parameter 1 comes back from getObject as a ResultSet, so
			// the cast is needed, and the value can only be read after execute.
			rs  = (ResultSet)cstmt.getObject(1);

			int i = 0;
			while ( rs.next())
			{
				System.out.println(rs.getString("content"));
				i++;
			}
			// Rewinds to before the first row so the second loop prints the same content values
			// again.
			rs.beforeFirst();
			while ( rs.next())
			{
				System.out.println(rs.getString("content"));
				i++;
			}

		} catch ( SQLException se ) {
			System.out.println("se db연결에러....." + se.getMessage());
			se.printStackTrace();
		} catch ( Exception ex ) {
			System.out.println("db연결에러....." + ex.getMessage());
			ex.printStackTrace();
		} finally {
			
			//최악의경우라도..connection은 반드시 끊어지도록..
			try{
				rs.close();
				cstmt.close();
				if (!conn.isClosed()) conn.close();
			}catch(Exception e){
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
			
		}		

	}
}
