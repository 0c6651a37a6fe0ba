/*
 * Calls the stored procedure sp_em_smt_tran_select with two output parameters and two input
 * parameters, then prints the content column of each row it returns. Errors are printed, and the
 * finally block then closes the result set, the statement and the connection.
 */
package ib.emma.ztest.mssql2000;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SPTest {

	public static void main(String[] args)
	{
		Connection conn = null;
		CallableStatement cstmt  = null;
        ResultSet rset = null;

		String dburl 	= "jdbc:microsoft:sqlserver://203.0.113.20:1433;DatabaseName=imds";
		String dbuser = "sa";
		String dbpass = "YOUR_DB_PASSWORD";
		
		try 
		{
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
			
			conn  = DriverManager.getConnection(dburl, dbuser, dbpass);	
	       
			String strQuery = "{ call sp_em_smt_tran_select(?, ?, ?, ?) }";
	        cstmt = conn.prepareCall(strQuery);

			// Type code 12 is java.sql.Types.VARCHAR. Output parameters 1 and 2 must be registered
			// before the call runs; their values are never read here.
			cstmt.registerOutParameter(1, 12);
			cstmt.registerOutParameter(2, 12);

			cstmt.setString(3, "SMT");
			cstmt.setString(4, "S");
     
		    // executeQuery needs the procedure to return a result set. Positions 3 and 4 carry the
		    // fixed inputs "SMT" and "S".
		    rset = cstmt.executeQuery();
		    
			while(rset.next()) 
			{
				System.out.println(rset.getString("content"));
			}

			
		}catch(SQLException se) {
			System.out.println("se db연결에러....."+se.getMessage());
			se.printStackTrace();
		}catch(Exception ex) {
			System.out.println("db연결에러....."+ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			try {
				rset.close();
				cstmt.close();
				if(!conn.isClosed())
					conn.close();
			}catch(Exception ex) {
				System.out.println("db연결해제 에러....."+ex.getMessage());
			}
		}
		
	}

}
