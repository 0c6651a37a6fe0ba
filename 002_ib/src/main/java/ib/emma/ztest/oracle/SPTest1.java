/*
 * Connects to an Oracle database over JDBC, calls one stored procedure wrapped in an anonymous
 * PL/SQL block, and prints the two string OUT values it returns. It then prints the mt_id column
 * of every row in the cursor the procedure hands back. All work happens in main inside one try
 * block, so the first failure skips every later step and goes to the matching catch.
 */
package ib.emma.ztest.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SPTest1
{
  public static void main(String[] args)
  {
    Connection conn       = null;
    CallableStatement cstmt = null;
    ResultSet   rs        = null;

    String dburl        = "jdbc:oracle:thin:@203.0.113.10:1521:ora920";
    String dbuser       = "appuser1";
    String dbpass       = "<DB_PASSWORD>";
    StringBuffer sb_query = new StringBuffer();

    try
    {
      Class.forName("oracle.jdbc.driver.OracleDriver");
      
      conn = DriverManager.getConnection(dburl,dbuser,dbpass);
      System.out.println("Hello");

      sb_query.append("begin pkg_emma_dml.sp_sel_em_smt_tran" + "\t");
      // The three placeholders are OUT parameters registered below, while the last two arguments
      // are fixed literals inside the SQL text and can only be changed by editing this string.
      sb_query.append("( ?, ?, ?, 'SMSMT', 'S' ); \n");

      sb_query.append("end; \n");

      cstmt    = conn.prepareCall(sb_query.toString());
      // Every OUT slot must be registered before execute; slot 3 uses the Oracle-specific CURSOR
      // type so getObject can later return it as a ResultSet.
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
      cstmt.registerOutParameter(3, oracle.jdbc.OracleTypes.CURSOR);

      cstmt.execute();

      String retCode = cstmt.getString(1);
      String retMsg  = cstmt.getString(2);
      System.out.println(retCode);
      System.out.println(retMsg);
      // The cast works only because slot 3 was registered as a cursor, and the cursor is readable
      // only after execute.
      rs      = (ResultSet)cstmt.getObject(3);
      int i = 0;
      while (rs.next())
      {
        System.out.println( rs.getString("mt_id") );
        i++;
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
      try
      {
        cstmt.close();
        if(!conn.isClosed()) conn.close();
      }
      catch (Exception e) { System.out.println("db연결해제 에러....." + e.getMessage());}
    }
  }
}
