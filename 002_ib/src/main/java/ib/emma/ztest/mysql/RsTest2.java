/*
 * Times a loop that calls four stored procedures in a fixed order on each pass: test_insert1,
 * test_update1, test_update2 and test_update3. The pass count comes from the single command-line
 * argument, and the connection settings come from db.cf, as in RsTest1. Only the test_insert1 call
 * gets values that change per pass: the message key, the order number and the recipient number.
 * The three update calls get the same keys each time, apart from clock readings. The value from
 * sw.getEllapsed is printed at the end.
 */
package ib.emma.ztest.mysql;

import ib.frame.conf.IBConfiguration;
import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RsTest2
{
	/**
	 * <code>main</code>
	 * 
	 * @param args String[]
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception
	{
            IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");

			Connection conn = null;  
	    CallableStatement cstmt = null;  
	    CallableStatement cstmt2 = null;  
	    CallableStatement cstmt3 = null;  
	    CallableStatement cstmt4 = null;  
	    String dbDriver = null;
	    String dbUrl = null;
	    String dbUser = null;
	    String dbPass = null;

	    String phoneNum1 = "01110000000";

	  try
	  {
	    // Any argument count other than one exits with status 1 before connecting.
	    if (args.length != 1)
	    {
	      System.out.println("no parameter, input insert count per carrier");
	      System.exit(1);
	    }
	    int count = Integer.parseInt(args[0]);
	    dbDriver = dbConf.get("db.driver");
	    dbUrl = dbConf.get("db.url");
	    dbUser = dbConf.get("db.user");
	    dbPass = dbConf.get("db.password");
	    Class.forName(dbDriver);
	    conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
     
		StopWatch sw = null;
		sw = new StopWatch();
		long term = 0;
		System.out.println("insert started..."); 

			// The placeholder counts are 14, 9, 14 and 3, matching the setter calls made on each
			// statement below.
			String strQuery = " call test_insert1(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); "; 
			String strQuery2 = " call test_update1(?, ?, ?, ?, ?, ?, ?, ?, ?); "; 
			String strQuery3 = " call test_update2(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); "; 
			String strQuery4 = " call test_update3(?, ?, ?); "; 

	      cstmt = conn.prepareCall(strQuery);
	      cstmt2 = conn.prepareCall(strQuery2);
	      cstmt3 = conn.prepareCall(strQuery3);
	      cstmt4 = conn.prepareCall(strQuery4);
	      for (int i = 0; i < count; i++)
	      {
			// The recipient number advances once per pass and is bound only as test_insert1's
			// tenth parameter.
			phoneNum1 = StringUtil.addStr(phoneNum1);

			cstmt.setString(1, "rs01");
			cstmt.setInt(2, 1000);
			cstmt.setInt(3, 1000);
			cstmt.setString(4, "rskey00001");
			// For i = 0 this builds N_2000801_1_user1, the same literal the three update calls
			// use; at i = 1 it becomes N_2000801_2_user1.
			cstmt.setString(5, "N_2000801_" + (i + 1) + "_" + "user1");
			cstmt.setInt(6, i + 1);
			cstmt.setString(7, "1");
			cstmt.setString(8, "1000");
			cstmt.setString(9, "82");
			cstmt.setString(10, phoneNum1);
			cstmt.setString(11, "01000000006");
			cstmt.setInt(12, 0);
			// Timestamps are whole seconds since the epoch. Each parameter reads the clock
			// separately, so values in one call can differ by a second.
			cstmt.setLong(13, System.currentTimeMillis() / 1000);
			cstmt.setLong(14, System.currentTimeMillis() / 1000);
	
			cstmt.executeUpdate();

			// All test_update1 arguments are literals, including recipient 01110000001, so every
			// pass sends the same values apart from the timestamp.
			cstmt2.setString(1, "rskey00001");
			cstmt2.setString(2, "1");
			cstmt2.setInt(3, 1000);
			cstmt2.setLong(4, System.currentTimeMillis() / 1000);
			cstmt2.setString(5, "1");
			cstmt2.setString(6, "N_2000801_1_user1");
			cstmt2.setString(7, "1000");
			cstmt2.setInt(8, 1);
			cstmt2.setString(9, "01110000001");
	
			cstmt2.executeUpdate();

			// Parameters 3 through 8 are six separate clock readings in seconds.
			cstmt3.setString(1, "1");
			cstmt3.setString(2, "tran_netkey");
			cstmt3.setLong(3, System.currentTimeMillis() / 1000);
			cstmt3.setLong(4, System.currentTimeMillis() / 1000);
			cstmt3.setLong(5, System.currentTimeMillis() / 1000);
			cstmt3.setLong(6, System.currentTimeMillis() / 1000);
			cstmt3.setLong(7, System.currentTimeMillis() / 1000);
			cstmt3.setLong(8, System.currentTimeMillis() / 1000);
			cstmt3.setString(9, "1");
			cstmt3.setString(10, "1000");
			cstmt3.setString(11, "1000");
			cstmt3.setInt(12, 1000);
			cstmt3.setString(13, "rskey00001");
			cstmt3.setString(14, "N_2000801_1_user1");

			cstmt3.executeUpdate();

			// test_update3 receives status "1", the current second and the fixed message key.
			cstmt4.setString(1, "1");
			cstmt4.setLong(2, System.currentTimeMillis() / 1000);
			cstmt4.setString(3, "N_2000801_1_user1");

			cstmt4.executeUpdate();
	      }
	      term = sw.getEllapsed();
	      System.out.println("ellapsed time: " + term + " : ");
	    }
	    catch (SQLException se)
	    {
	      System.out.println("se db error....." + se.getMessage());
	      se.printStackTrace();
	    }
	    catch (Exception ex)
	    {
	      System.out.println("db error....." + ex.getMessage());
	      ex.printStackTrace();
	    }
	    finally
	    {
	      // Each statement gets its own try block, so a failed close does not skip the later ones.
	      // Once the first block closes the connection, isClosed reports true in the later blocks
	      // and they leave it alone.
	      try
	      {
	        cstmt.close();
	        if (conn.isClosed()) {
	        }
	        else
	          conn.close();
	      }
	      catch (Exception e)
	      {
	        System.out.println("db error....." + e.getMessage());
	      }
	      try
	      {
	        cstmt2.close();
	        if (conn.isClosed()) {
	        }
	        else
	          conn.close();
	      }
	      catch (Exception e)
	      {
	        System.out.println("db error....." + e.getMessage());
	      }
	      try
	      {
	        cstmt3.close();
	        if (conn.isClosed()) {
	        }
	        else
	          conn.close();
	      }
	      catch (Exception e)
	      {
	        System.out.println("db error....." + e.getMessage());
	      }
	      try
	      {
	        cstmt4.close();
	        if (conn.isClosed()) {
	        }
	        else
	          conn.close();
	      }
	      catch (Exception e)
	      {
	        System.out.println("db error....." + e.getMessage());
	      }
	    }
	}
}
