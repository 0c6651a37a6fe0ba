/*
 * Times 1000 consecutive calls of emma_pkg_smt.sp_em_smt_create on one connection and prints the
 * elapsed value from StopWatch. Both parameters are OUT values, registered as VARCHAR once before
 * the loop, and every iteration executes the call and prints them. The StopWatch is created just
 * before the loop, so connecting and preparing are not measured, but the printing inside the loop
 * is.
 */
package ib.emma.ztest.oracle;

import ib.frame.util.StopWatch;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * oracle에 정의된 stored procedure을 실행한다. 
 * sp_em_smt_create 에 대한 테스트를 진행한다.
 */
public class OracleSpTest {

	public static void main(String[] args) {
		
		Connection             conn      = null;
		CallableStatement cstmt    = null;
		ResultSet                  rs        = null;
		
		//database info..
		String dburl  = "jdbc:oracle:thin:@203.0.113.49:1521:ora920";
		String dbuser = "imds";
		String dbpass = "<DB_PASSWORD>";		
		
		StringBuffer sb_query = new StringBuffer();
		
		try {
			Class.forName( "oracle.jdbc.driver.OracleDriver" );
			
			conn = DriverManager.getConnection(dburl, dbuser, dbpass);
			System.out.println("Hello");
			
			sb_query.append("call emma_pkg_smt.sp_em_smt_create( ?, ? ) ");
			
			cstmt = conn.prepareCall(sb_query.toString());
			
			//register.
			cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);			
			cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
			
			// 1000회 실행 시간 측정
			StopWatch sw = new StopWatch();
			//execute sp.
			for(int i = 0; i < 1000; i++) {
				// Re-executing the same CallableStatement reuses the parsed call, and the OUT
				// values are read fresh after each execute.
				cstmt.execute();

				// getting result
				String retCode = cstmt.getString(1);
				String retMsg  = cstmt.getString(2);
				System.out.println(retCode);
				System.out.println(retMsg);
			}

			// This is read once after all iterations, so it covers all 1000 calls together, not
			// one call.
			System.out.println(sw.getEllapsed() );

		} catch ( SQLException se ) {
			System.out.println("se db연결에러....." + se.getMessage());
			se.printStackTrace();
		} catch ( Exception ex ) {
			System.out.println("db연결에러....." + ex.getMessage());
			ex.printStackTrace();
		} finally {
			
			//최악의경우라도..connection은 반드시 끊어지도록..
			try{
				cstmt.close();
				if (!conn.isClosed()) conn.close();
			}catch(Exception e){
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
			
		}		

	}
}
