/*
 * Connects to a PostgreSQL database through JDBC, runs a select of one constant string literal and
 * prints the first column of each returned row. Any failure is printed with its message and stack
 * trace, and the finally block closes the statement and then the connection if it is still open.
 */
package ib.emma.ztest.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConnTest {

	public static void main(String[] args) {

		Connection conn = null;
		PreparedStatement pstmt = null;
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
			// Class.forName just above loads the PostgreSQL driver class, so DriverManager can
			// match the jdbc:postgresql URL to it here.
			conn = DriverManager.getConnection( dbUrl, dbUser, dbPass );

			// SQL문 생성.
			sql = "  select '홍길동';";

			// SQL문 실행
			pstmt = conn.prepareStatement( sql );
			rset = pstmt.executeQuery();

			// 결과값 확인
			while( rset.next() ) {
				// JDBC column indexes start at 1, so this reads the only selected column.
				System.out.println(  rset.getString( 1 ) );
			}

		}
		catch( SQLException se ) {
			System.out.println( "se db연결에러....."+ se.getMessage() );
			se.printStackTrace();
		}
		catch( Exception ex ) {
			System.out.println( "db연결에러....."+ ex.getMessage() );
			ex.printStackTrace();
		}
		finally {
			try {
				pstmt.close();

				if( !conn.isClosed() )
					conn.close();
			}
			catch( Exception e ) { System.out.println( "db연결해제 에러....."+ e.getMessage() ); }
		}
	}
}
