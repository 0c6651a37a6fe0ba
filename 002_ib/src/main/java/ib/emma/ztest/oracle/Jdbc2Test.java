/*
 * Reads every content value from em_smt_tran twice through one result set and prints each pass
 * with a different prefix, to show that a JDBC 2.0 cursor can be rewound. The statement is
 * prepared with TYPE_SCROLL_INSENSITIVE so the rewind between the passes is allowed. The finally
 * block closes the statement, then closes the connection if it is still open.
 */
package ib.emma.ztest.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * jdbc 2.0 규격을 테스트
 * 
 */
public class Jdbc2Test {

	public static void main(String[] args) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		// database info..
		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		
		//query
		String sql = null;
		
		
		String phoneNum1 = "01110000000";
		String phoneNum2 = "01610000000";
		String phoneNum3 = "01910000000";	
		
		try {

			//oracle jdbc -thin
			dbDriver = "oracle.jdbc.driver.OracleDriver";
			dbUrl    = "jdbc:oracle:thin:@203.0.113.113:1523:orcl";
			dbUser   = "imds";
			dbPass   = "<DB_PASSWORD>";
			
			Class.forName(dbDriver);
			
			//connection 생성..
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
			
			//select
			sql = " select content from em_smt_tran ";
			
			//커서준비
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE
					                                                       , ResultSet.CONCUR_UPDATABLE);			
			
			// Because the result set is scroll-insensitive, changes other sessions make after this
			// query are not seen in either pass.
			rset = pstmt.executeQuery();
			
		  while( rset.next())
		  {
		  	System.out.println("1111111111: " + rset.getString("content"));
		  }
		  // Moves the cursor back before the first row so the second loop reads the same rows
		  // again; on a forward-only result set this call throws SQLException.
		  rset.beforeFirst();
		  
		  while(rset.next())
		  {
		  	System.out.println("22222222222: " + rset.getString("content"));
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
				pstmt.close();
				if (!conn.isClosed()) conn.close();
			}catch(Exception e){
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
		}

	}
}
