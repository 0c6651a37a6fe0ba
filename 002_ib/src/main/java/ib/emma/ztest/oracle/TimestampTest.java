/*
 * Inserts one row into em_test with a fixed id and a Timestamp taken from DateUtil, inside an
 * explicit transaction that is committed once after the insert. Failures are printed, skip the
 * commit, and leave only the cleanup in finally.
 */
package ib.emma.ztest.oracle;

import ib.frame.util.DateUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TimestampTest
{

  /**
   * 현재 시각의 Timestamp 값을 DB에 Insert 한다.
   */
	public static void main(String[] args)
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		String   dbDriver = null;
		String   dbUrl    = null;
    String   dbUser   = null;
    String   dbPass   = null;
		String   sql      = null;

		try
		{
			dbDriver = "oracle.jdbc.driver.OracleDriver";
			dbUrl    = "jdbc:oracle:thin:@203.0.113.30:1523:orcl";
			dbUser   = "appuser3";
			dbPass   = "<DB_PASSWORD>";
			sql      = " insert into em_test (id, rslt_pname) values ('aa', ?) ";

			Class.forName(dbDriver);
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);

			// With auto-commit off, the insert becomes permanent only at the commit below, so any
			// exception before that point skips the commit.
			conn.setAutoCommit(false);

      pstmt    = conn.prepareStatement(sql);
      // Binding through setTimestamp passes the value as a typed date and time instead of text in
      // the SQL; the id 'aa' is a literal, so each run inserts the same id.
      pstmt.setTimestamp(1, DateUtil.getCurrentTimeStamp());
			pstmt.executeUpdate();

      conn.commit();

			System.out.println("ok");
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
			try
			{
				// The statement is closed before its connection, and the connection is closed only
				// if it is still open.
				pstmt.close();
				if(!conn.isClosed()) conn.close();
			}
      catch (Exception e) { System.out.println("db연결해제 에러....." + e.getMessage());}
		}
	}
}
