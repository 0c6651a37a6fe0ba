/*
 * Calls an insert stored procedure once with twelve fixed parameters and times the call with
 * StopWatch. It then prints the elapsed value and the count that executeUpdate returns. The
 * statement and connection are closed in the finally block, each only if it was created.
 */
package ib.emma.ztest.mysql;

import ib.frame.util.DateUtil;
import ib.frame.util.StopWatch;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
* procedure insert 기능 테스트 예제입니다.
*/
public class spinsert {

	public static void main(String[] args) {

		Connection			conn	= null;
		CallableStatement	cstmt	= null;

		String dburl = "jdbc:mysql://203.0.113.10:3306/misyoo?useUnicode=true&characterEncoding=euckr";
		String dbuser = "dbuser";
		String dbpass = "<DB_PASSWORD>";
		int						updatedCount	= 0;
		// The twelve placeholders are filled by setters 1 through 12 below, in order; parameter 11
		// takes the current timestamp and 12 an int.
		String	strQuery = " call sp_em_mmo_tran_insert(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ";

		try{
			Class.forName("org.gjt.mm.mysql.Driver"); 
			conn	= DriverManager.getConnection(dburl, dbuser, dbpass);

			StopWatch sw=null;
			// The stopwatch is created before prepareCall, so the span it reports at getEllapsed
			// starts before the statement is prepared and bound, not just at execution.
			sw=new StopWatch();
			long term=0;

			cstmt	= conn.prepareCall(strQuery);
			cstmt.setString(1,"Y");
			cstmt.setString(2,"rs1");
			cstmt.setString(3,"0000000100002481");
			cstmt.setString(4,"#1234");
			cstmt.setString(5,"#1234");
			cstmt.setString(6,"01012341234");
			cstmt.setString(7,"01012341234");
			cstmt.setString(8,"3");
			cstmt.setString(9,"한글");
			cstmt.setString(10,"aa");
			cstmt.setTimestamp(11,DateUtil.getCurrentTimeStamp());
			cstmt.setInt(12,10000);

            updatedCount 		= cstmt.executeUpdate();
            term=sw.getEllapsed();
			// Prints the stopwatch value followed by the update count.
			System.out.println("exec time: " + term+ " : " + updatedCount);

        } catch (SQLException e) {
	    	System.out.println(e.getMessage());
        } catch (Exception e) {
	    	System.out.println(e.getMessage());
        } finally {
			// Each close sits in its own try, so a failure closing the statement still lets the
			// connection close.
			try { if(cstmt != null) cstmt.close(); }	catch(Exception e){}
			try { if(conn  != null) conn.close(); }		catch(Exception e){}
		}
	}

}
