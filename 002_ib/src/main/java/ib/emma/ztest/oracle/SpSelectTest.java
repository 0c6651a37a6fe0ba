/*
 * Connects to a DB2 database, calls a stored procedure with one input argument, and prints column
 * AA for each row the procedure returns. Unlike an OUT cursor parameter, the rows arrive as the
 * statement's own result set, obtained through getResultSet after execute.
 */
package ib.emma.ztest.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class SpSelectTest
{
  public static void main(String[] args)
  {
    Connection conn       = null;
    CallableStatement cstmt = null;
    ResultSet   rs        = null;

    String dburl        = "jdbc:db2://203.0.113.20:50000/testdb";
    String dbuser       = "administrator";
    String dbpass       = "<DB_PASSWORD>";
    StringBuffer sb_query = new StringBuffer();

    try
    {
      Class.forName("com.ibm.db2.jcc.DB2Driver");
      
      conn = DriverManager.getConnection(dburl,dbuser,dbpass);
      System.out.println("Hello");

      sb_query.append("call SP_TEST_SELECT( ? ) ");
      cstmt    = conn.prepareCall(sb_query.toString());
      // The single placeholder is the only argument; the procedure receives the fixed string
      // "aaa".
      cstmt.setString(1, "aaa");
      cstmt.execute();
      // getResultSet returns the first result set the call opened, or null if the call produced
      // none.
      rs      = cstmt.getResultSet();
      int i = 0;
      while (rs.next())
      {
        System.out.println( rs.getString("AA") );
        i++;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        // Each close has its own try, so a failure or null reference in one still lets the later
        // closes run; these exceptions are dropped silently.
        rs.close();
      }
      catch (Exception e) {}
      try
      {
        cstmt.close();
      }
      catch (Exception e) {}
      try
      {
        conn.close();
      }
      catch (Exception e) {}
    }
  }
}
