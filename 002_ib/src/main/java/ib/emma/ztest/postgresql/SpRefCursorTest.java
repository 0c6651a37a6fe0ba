/*
 * Calls a PostgreSQL function that returns a ref cursor and prints the "content" column of each
 * row. It opens a JDBC connection with autocommit off, registers the first placeholder as an
 * OTHER-typed return value, binds the second, executes the call, then reads the cursor before
 * committing.
 */
package ib.emma.ztest.postgresql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SpRefCursorTest {

	public static void main(String[] args) {

		Connection conn = null;
		CallableStatement upperProc = null;
		ResultSet rset = null;

		String dbDriver = null;
		String dbUrl = null;
		String dbUser = null;
		String dbPass = null;
		String sql = null;

		try {

			dbDriver = "org.postgresql.Driver";
			dbUrl    = "jdbc:postgresql://203.0.113.10/test_db";
			dbUser   = "postgres";
			dbPass   = "";

			// DB 연결
			Class.forName( dbDriver );
			conn = DriverManager.getConnection( dbUrl, dbUser, dbPass );
			// Autocommit must be off because a ref cursor stays open only within the current
			// transaction.
			conn.setAutoCommit( false );

			// SQL문 생성. plpgsql
			sql = "{ ? = call sp_em_mmt_tran_select( ?, 2880, 'E1', 'Y' ) }";

			upperProc = conn.prepareCall( sql );

			// 프로시저 파라미터 및 리턴값의 정보를 입력받는다.
			upperProc.registerOutParameter( 1, Types.OTHER );

			// SQL문 실행
			upperProc.setString( 2, "S" );
			upperProc.execute();

			// The driver hands back the ref cursor as a ResultSet.
			ResultSet results = (ResultSet) upperProc.getObject( 1 );

		    while( results.next() ) {
		        System.out.println( results.getString( "content" ) );
		    }

		    results.close();
			upperProc.close();
			// Committing after reading ends the transaction that kept the cursor open.
			conn.commit();

		} catch( SQLException se ) {
			System.out.println( "se db연결에러....."+ se.getMessage() );
			se.printStackTrace();
		} catch( Exception ex ) {
			System.out.println( "db연결에러....."+ ex.getMessage() );
			ex.printStackTrace();
		} finally {
			try {
				upperProc.close();

				if( !conn.isClosed() )
					conn.close();
			}
			catch( Exception e ) { System.out.println( "db연결해제 에러....."+ e.getMessage() ); }
		}
	}
}
