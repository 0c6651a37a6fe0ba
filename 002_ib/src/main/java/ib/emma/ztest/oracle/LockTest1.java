/*
 * Calls emma_pkg_smt.sp_em_smt_tran_select once a second in an endless loop, printing its return
 * code, its message and the mt_pr of each row in the cursor it returns, then committing. The
 * emma_id comes from the first command-line argument, so copies started with different ids can run
 * side by side to watch row locking. Parameters are registered and bound once before the loop and
 * reused by every execute. An SQLException inside one pass is printed and the loop goes on after
 * the sleep.
 */
package ib.emma.ztest.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/*
 * 오라클에서 row lock을 구현하기 위한 테스트
 * 
 * sp_em_smt_tran_select 를 1초 간격으로 계속 호출하면서
 * 다른 프로세스가 접근했을 때의 상태를 테스트해보자. 
 */
public class LockTest1 {

	public static void main(String[] args) {
		
		Connection conn = null;
		CallableStatement   cstmt    = null;
		ResultSet                       rs        = null;
		
		//database info..
		String dburl  = "jdbc:oracle:thin:@203.0.113.49:1521:ora920";
		String dbuser = "imds";
		String dbpass = "<DB_PASSWORD>";		
		
		StringBuffer sb_query = new StringBuffer();
		
		// 첫번째 인자: emma_id
		String emma_id = args[0];
		
		try {
			Class.forName( "oracle.jdbc.driver.OracleDriver" );
			
			conn = DriverManager.getConnection(dburl, dbuser, dbpass);
			System.out.println("Hello");
			
			sb_query.append("begin emma_pkg_smt.sp_em_smt_tran_select( ?, ?, ?, ?, ?, ?, ? ); \n");
			sb_query.append("end; \n");
			
			cstmt = conn.prepareCall(sb_query.toString());
			
			//register. 3단계
			// java.sql.Types
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.registerOutParameter(2, Types.VARCHAR);
			// oracle cursor
			cstmt.registerOutParameter(3, -10);
			
			// logic.
			cstmt.setString(4, "SMT" );
			cstmt.setString(5, "S" );
			// Inputs 4 to 7 stay bound across executions, so every call in the loop sends the same
			// values.
			cstmt.setInt(   6, 2880 );
			cstmt.setString(7, emma_id );

			// 1초 간격으로 반복 실행
			while (true) {
				try {
					//execute sp.
					cstmt.execute();

					// getting result
					String retCode = cstmt.getString(1);
					String retMsg  = cstmt.getString(2);
					System.out.println(retCode);
					System.out.println(retMsg);
					
					// 결과 세트 얻기..
					rs  = (ResultSet)cstmt.getObject(3);

					// i counts the rows in this pass's cursor, so "no data" is printed when the
					// procedure returns an empty cursor.
					int i = 0;
					while ( rs.next())
					{
						System.out.println(rs.getString("mt_pr"));
						i++;
					}
					
					if(i < 1) 
					{
						System.out.println("no data");
					}
					
					// Committing ends this session's transaction on each pass, which releases the
					// row locks it holds, so another process can reach those rows during the
					// one-second sleep.
					conn.commit();
				} catch (SQLException eee) {
					System.out.println(eee.getMessage());
				} finally {
					// The cursor from this pass is closed before the next execute reassigns rs. An
					// exception thrown here or by the sleep leaves the loop and is handled by the
					// outer catch blocks.
					if (rs != null) rs.close();
				}
				Thread.sleep(1000);
			}

		} catch ( SQLException se ) {
			System.out.println("se db연결에러....." + se.getMessage());
			se.printStackTrace();
		} catch ( Exception ex ) {
			System.out.println("db연결에러....." + ex.getMessage());
			ex.printStackTrace();			
		} finally {
			
			//최악의경우라도..connection은 반드시 끊어지도록..
			try{
				rs.close();
				cstmt.close();
				if (!conn.isClosed()) conn.close();
			}catch(Exception e){
				System.out.println("db연결해제 에러....." + e.getMessage());
			}
			
		}		

	}
}
