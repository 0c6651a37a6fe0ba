/*
 * Opens a SQL Server connection with the com.microsoft.jdbc driver, runs a select over sysobjects
 * and prints column 1 of each row. Errors are printed, and cleanup then closes the result set, the
 * statement and the connection, in that order.
 */
package ib.emma.ztest.mssql2000;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SimpleConnection {

	public static void main(String[] args)
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
        ResultSet rs = null;

		String dburl 	= "jdbc:microsoft:sqlserver://203.0.113.20:1433;DatabaseName=imds";
		String dbuser = "sa";
		String dbpass = "YOUR_DB_PASSWORD";
		String sql 		= null;
		
		try
		{
			// Loading the class by name registers the driver, so DriverManager can match the
			// jdbc:microsoft:sqlserver URL.
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
			
			conn  = DriverManager.getConnection(dburl, dbuser, dbpass);	
	       
			sql = "select * from sysobjects ";
			
			pstmt = conn.prepareStatement(sql);
			
			rs = pstmt.executeQuery();
			
			while(rs.next()) 
			{
				System.out.println(rs.getString(1));
			}
		}
		catch(SQLException se) {
			System.out.println("se db연결에러....."+se.getMessage());
			se.printStackTrace();
		}
		catch(Exception ex) {
			System.out.println("db연결에러....."+ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			try {
				// If a null rs or pstmt is left from a failed setup, the call here throws, the
				// catch prints it, and the later closes do not run.
				rs.close();
				pstmt.close();
				if(!conn.isClosed())
					conn.close();
			}catch(Exception ex) {
				System.out.println("db연결해제 에러....."+ex.getMessage());
			}
		}

	}
}
