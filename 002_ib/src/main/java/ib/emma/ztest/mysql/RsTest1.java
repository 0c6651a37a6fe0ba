/*
 * Times a loop that inserts the same fixed row into mt_tran count times. count is the single
 * command-line argument. Driver, URL, user and password come from the db.cf configuration under
 * the keys db.driver, db.url, db.user and db.password. The value sw.getEllapsed returns is printed
 * after the loop.
 */
package ib.emma.ztest.mysql;

import ib.frame.conf.IBConfiguration;
import ib.frame.util.StopWatch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RsTest1
{
	public static void main(String args[]) throws Exception
	{
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");

	    Connection conn = null;  
	    PreparedStatement pstmt = null;  

		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;

		String sql = null;

		try
		{
			// Exactly one argument is required, and any other count exits with status 1. A
			// non-numeric argument makes parseInt throw, which the generic catch reports.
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
			// The stopwatch is created only after the connection is open and before the statement
			// is prepared.
			sw = new StopWatch();
			long term = 0;
			System.out.println("insert started..."); 

			// The statement has no placeholders, so every inserted row is identical; the tab runs
			// are only whitespace. Both date columns take MySQL's sysdate() at insert time.
			sql = " \t\tINSERT INTO mt_tran \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t( tran_rsid, tran_pdutype, tran_msgtype, tran_rskey, tran_emmakey, \t\t\t\t\t\t\t  tran_recipientorder, tran_status,  client_code, country_code, tran_recipient, \t\t\t  tran_callback, file_groupkey, tran_recvdate, tran_emmadate ) VALUES \t\t\t\t\t\t( 'rs1', 1, 1, 'rskey', 'emma1', \t\t\t\t\t\t\t\t\t\t\t\t\t         1, '1', '1', '82', '01000000001', \t\t\t\t\t\t\t\t\t\t\t\t         '01000000006', '0', sysdate(), sysdate() )  \t\t\t\t\t\t\t\t\t\t";

			pstmt = conn.prepareStatement(sql);

			// A count of zero or less inserts nothing, but the elapsed time is still printed.
			for (int i = 0; i < count; i++)
			{
				pstmt.executeUpdate();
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
			try
			{
				// The statement is closed before the connection, which is closed only when
				// isClosed reports it open.
				pstmt.close();
				if( conn.isClosed() ) {}
				else conn.close();
			}
			catch (Exception e)
			{
				System.out.println("db error....." + e.getMessage());
			}
		}
	}
}
