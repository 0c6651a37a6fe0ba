/*
 * Calls a stored procedure with eleven literal arguments inside a manually committed transaction.
 * Nothing is read back from the call, and errors are printed with their stack trace.
 */
package ib.emma.ztest.postgresql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SpInsertTest {

	public static void main(String[] args) {

		Connection conn = null;
		CallableStatement upperProc = null;

		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		String sql = null;

		try {

			dbDriver = "org.postgresql.Driver";
			dbUrl    = "jdbc:postgresql://203.0.113.10/sampledb";
			dbUser   = "postgres";
			dbPass   = "";

			// DB 연결
			Class.forName( dbDriver );
			conn = DriverManager.getConnection( dbUrl, dbUser, dbPass );
			// With auto-commit off, the procedure's changes stay pending until the explicit commit
			// after execute.
			conn.setAutoCommit( false );

			// SQL문 생성. plpgsql
			// insert, delete(select 제외 = return 값이 없는 경우) 저장프로시저 실행
			sql = "{ call sp_em_smo_tran_insert ( 'newrs1', '1', '0000', '001', '01000000001', '01000000002', '4', '한글', '2009-03-01 00:00:00', 10001, 7 ) }";

			// SQL문 실행
			upperProc = conn.prepareCall( sql );
			// The JDBC escape call syntax here has no output placeholder, so execute is used and
			// its boolean result is not inspected.
			upperProc.execute();
			conn.commit();

			// The finally block closes this statement again, and in JDBC closing an already closed
			// statement has no effect.
			upperProc.close();

		} catch( SQLException se ) {
			System.out.println( "se db연결에러....."+ se.getMessage() );
			se.printStackTrace();
		} catch( Exception ex ) {
			System.out.println( "db연결에러....."+ ex.getMessage() );
			ex.printStackTrace();
		}  finally {
			try {
				upperProc.close();

				if( !conn.isClosed() ) {
					conn.close();
				}
			}
			catch( Exception e ) { System.out.println( "db연결해제 에러....."+ e.getMessage() ); }
		}
	}
}
