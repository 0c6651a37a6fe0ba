/*
 * Runs one insert into eb_client and prints the row count that executeUpdate returns. The SQL is
 * built in a StringBuffer from literal fragments; the tabs only pad the text and do not change the
 * statement. Fifteen columns are listed, and the values follow in the same order, numbered 1 to 15
 * in the trailing comments; only public_key, value 6, is a placeholder.
 */
package ib.emma.ztest.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * 
 *  sms db에 앵간히 복잡하지 않은 query 테스트..
 * 
 */
public class JdbcTest {

	public static void main(String[] args) {
		Connection         conn        = null;
		PreparedStatement  pstmt       = null;
		
		//database info..
		String dburl  = "jdbc:oracle:thin:@203.0.113.113:1523:orcl";
		String dbuser = "dbuser";
		String dbpass = "<DB_PASSWORD>";
		
		StringBuffer sbSql = new StringBuffer();
		
		System.out.println("Hello");
		
		try {
			Class.forName( "oracle.jdbc.driver.OracleDriver" );
			conn = DriverManager.getConnection(dburl, dbuser, dbpass);
			
			System.out.println("connect is success, " + conn );
		
			// The fragments are concatenated with no separators of their own, so each one must end
			// in whitespace, a comma or a parenthesis to keep the words apart in the final SQL.
			sbSql.append("\tinsert into eb_client(\t"); // 시작
			sbSql.append("\tclient_code,\t\t\t" ); // 1
			sbSql.append("\tgroup_code,\t\t\t\t" );
			sbSql.append("\tclient_id,\t\t\t\t" );
			sbSql.append("\tclient_pwd,\t\t\t\t" );
			sbSql.append("\tclient_name,\t\t\t" );
			sbSql.append("\tpublic_key,\t\t\t\t" );
			sbSql.append("\tmax_sendline,\t\t\t" );
			sbSql.append("\tmax_reportline,\t\t\t" );
			sbSql.append("\tmax_smsmoline,\t\t\t" );
			sbSql.append("\tmax_mmsmoline,\t\t\t" );
			sbSql.append("\tallow_yn,\t\t\t\t" );
			sbSql.append("\treg_user,\t\t\t\t" );
			sbSql.append("\treg_date,\t\t\t\t" );
			sbSql.append("\tupdate_user,\t\t\t" );
			sbSql.append("\tupdate_date\t\t\t\t" );
			sbSql.append(")values (\t\t\t\t\t" );
			// client_code and group_code are fixed literals, so every run inserts the same codes.
			sbSql.append("    '99999998',\t\t\t" ); // 1
			sbSql.append("\t'99999999',\t\t\t\t" ); // 2
			sbSql.append("\t'testclient02',\t\t\t\t" ); // 3
			sbSql.append("\t'CLIENT_PASSWORD',\t\t\t" ); // 4
			sbSql.append("\t'testclient02',\t\t\t\t" ); // 5
			sbSql.append("\t?,\t\t\t\t\t\t" ); // 6
			sbSql.append("\t2,\t\t\t\t\t\t" ); // 7
			sbSql.append("\t2,\t\t\t\t\t\t" ); // 8
			sbSql.append("\t2,\t\t\t\t\t\t" ); // 9
			sbSql.append("\t2,\t\t\t\t\t\t" ); // 10
			sbSql.append("\t'Y',\t\t\t\t\t" ); // 11
			sbSql.append("\t'tester',\t\t\t\t" ); // 12 
			// Values 13 and 15 use sysdate, so reg_date and update_date take the database server's
			// clock, not the client's.
			sbSql.append("  sysdate," ); // 13 
			sbSql.append("  'tester',\t\t" ); // 14 
			sbSql.append("  sysdate " ); // 15 
			sbSql.append(") " ); // 끝 
			
			pstmt = conn.prepareStatement(sbSql.toString());
			
			//Returns the number of rows affected by the execution of the SQL statement...
			int ret  = pstmt.executeUpdate();
			
			// For a single-row insert with a VALUES clause, the printed count is 1 on success.
			System.out.println(ret);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			//최악의경우라도..connection은 반드시 끊어지도록..
			try{
				// The statement and the connection are closed in separate try blocks, so a failure
				// while closing the statement does not stop the connection from closing.
				pstmt.close();
			}catch(Exception e){
			}
			try{
				conn.close();
			}catch(Exception e){
			}
		}		
	}
}
