/*
 * Connects to a CUBRID database over JDBC, queries the db_class catalog and prints each row's
 * class_name. SQL and other errors are printed to standard output, and the finally block then
 * closes the statement and the connection.
 */
package ib.emma.ztest.cubrid;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConnTest {

	public static void main(String[] args) {
		Connection conn = null;
		PreparedStatement pstmt = null;
        ResultSet rset = null;

		String dbDriver = null;
		String dbUrl 	= null;
		String dbUser 	= null;
		String dbPass 	= null;
		String sql 		= null;
		
		try {
			dbDriver = "cubrid.jdbc.driver.CUBRIDDriver";
			dbUrl = "jdbc:CUBRID:203.0.113.10:33000:demodb:::";
			dbUser = "dba";
			dbPass = "";
			
			// Loading the driver class by name registers it with DriverManager, so the jdbc:CUBRID
			// URL can be resolved by getConnection.
			Class.forName(dbDriver);
			
			conn  = DriverManager.getConnection(dbUrl, dbUser, dbPass);	
	       
			sql = " select * from db_class ";
			
			pstmt = conn.prepareStatement(sql);
			
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				System.out.println(rset.getString("class_name"));
			}

		}catch(SQLException se) {
			System.out.println("se db연결에러....."+se.getMessage());
			se.printStackTrace();
		}catch(Exception ex) {
			System.out.println("db연결에러....."+ex.getMessage());
			ex.printStackTrace();
		}finally {
			// If setup stopped early, pstmt or conn is still null, so the call on it throws; that
			// exception lands in the catch below and is printed.
			try {
				pstmt.close();
				if(!conn.isClosed())
					conn.close();
			} catch(Exception ex) {
				System.out.println("db연결해제 에러....."+ex.getMessage());
			}
		}
	}
}
