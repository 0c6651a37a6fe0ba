/*
 * Command-line check that opens one configured database connection, prints driver and server
 * versions, then calls two stored procedures to confirm the account can run them. The constructor
 * reads db.cf for the procedure prefix, package names, procedure names and charset. connect must
 * run before checkPrivileges and checkSMT, because both use the connection and the database type
 * it records. Each check builds its call text in the dialect chosen by dbType, prints failures to
 * standard error instead of throwing, and closes its own statements. main runs the steps in that
 * order and calls disconnect in its finally block once the object was built.
 */
package ib.emma.main;

import ib.emma.db.GDBConnector;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.sql.SqlManagerXmlFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * <pre>
 *
 * 시스템 DB 연결 및 기본작업 확인 클래스
 *
 * </pre>
 */
public class DBCheck {

    /** 콘솔 출력 여부 */
    private boolean verbose = true;

    /**  DB설정 객체 */
    private IBConfiguration dbConf = null;

    /**  DB Connection 객체 */
    private Connection conn = null;

    /**  DatabaseMetaData 객체 */
    private DatabaseMetaData dbmd = null;

    /**  쿼리문 */
    private String strQuery = null;

    /**  SP Prefix */
    private String spPrefix = null;

    /**  한글 처리 여부 */
    private boolean encoding = false;

    /**  DB 타입 */
    private int dbType = 1;

    /**  DB 인덱스 */
    private int dbIndex = 0;

    /**  패키지 (COM) */
    private String cfPkgCom = null;

    /**  패키지 (SMT) */
    private String cfPkgSmt = null;

    /**  SP (COM) - 권한 체크 */
    private String cfSpCommonCheckPriv = null;

    /**  SP (SMT) - 전송할 데이터 조회 */
    private String cfSpSmtTranSelect = null;


    /**
     * <pre>
     * DBCheck 생성자
     * </pre>
     *
     * @param dbIndex DB 인덱스
     * @throws ConfigurationException
     */
    public DBCheck(int dbIndex) throws ConfigurationException {
        // Stored first because the per-database keys read below and in getUrl are built as "db" +
        // index, e.g. index 2 reads db2.charset and db2.url.
        this.dbIndex = dbIndex;

        dbConf = IBConfiguration.getInstance("db.cf");
        spPrefix = dbConf.get("db.spprefix", "");

        // With the empty default, a missing charset key falls into the else branch. Only EUC-KR or
        // EUC_KR, in any letter case, leave encoding false.
        String temp = dbConf.get("db" + dbIndex + ".charset", "");
        if (temp.equalsIgnoreCase("EUC-KR") || temp.equalsIgnoreCase("EUC_KR")) {
            encoding = false;
        } else {
            encoding = true;
        }

        // Each name falls back to its default when the key is absent. The package names are used
        // only in the Oracle branches, which qualify the procedure as package.procedure.
        cfPkgCom = dbConf.get("pkgname.com", "emma_pkg_com");
        cfPkgSmt = dbConf.get("pkgname.smt", "emma_pkg_smt");
        cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_em_common_checkprivilege");
        cfSpSmtTranSelect = dbConf.get("spname.smt_tran_select", "sp_em_smt_tran_select");
    }


    /**
     * <pre>
     * DB Connection 수립
     * </pre>
     *
     * @throws DBException
     * @throws SQLException
     */
    public void connect() throws DBException, SQLException {
        // dbmd is kept only to print versions. The connection is looked up by the same index that
        // disconnect later closes.
        conn = GDBConnector.getConnection(dbIndex);
        dbmd = conn.getMetaData();

        if (verbose) {
            System.out.println("Console 한글 테스트");
        }

        if (verbose) {
            System.out.println("Driver Version: " + dbmd.getDriverVersion());
        }

        if (verbose) {
            System.out.println("Server Version: " + dbmd.getDatabaseProductVersion());
        }

        if (verbose) {
            System.out.println("DB connection check is completed.");
        }

        // dbType is read only after a successful connection. Until then it stays at its initial 1,
        // and both checks choose their SQL dialect from it.
        dbType = GDBConnector.getType();
    }


    /**
     * <pre>
     * DB 접속 종료
     * </pre>
     *
     */
    public void disconnect() {
        // Closes through GDBConnector by index; the conn field is left set.
        GDBConnector.close(dbIndex);
    }


    /**
     * <pre>
     * 패지키별 기본권한 체크
     * </pre>
     *
     */
    public void checkPrivileges() {

        CallableStatement cstmt = null;
        try {
            // Oracle wraps the call in an anonymous PL/SQL block. With an empty prefix and the
            // defaults, this gives " begin emma_pkg_com.sp_em_common_checkprivilege; ... end;".
            if (dbType == 1) { // Oracle

                strQuery = " begin "
                        + spPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n "
                        + " end; \n ";

                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
            } else if (dbType == 2) { // MSSQL / SYBASE
                // JDBC call escape with no arguments and no package qualifier, e.g. " { call
                // sp_em_common_checkprivilege() } ".
                strQuery = " { call " + spPrefix + cfSpCommonCheckPriv + "() } ";
                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
            } else if (dbType == 3) { // MySQL
                strQuery = " call " + spPrefix + cfSpCommonCheckPriv + "(); ";
                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
            } else if (dbType == 4) {
                // Type 4 appends an "on class emma_sp_com" clause to the plain call.
                strQuery = " call " + spPrefix + cfSpCommonCheckPriv + "() on class emma_sp_com; ";
                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
            } else if (dbType == 5) {
                strQuery = " { call " + spPrefix + cfSpCommonCheckPriv + "() } ";
                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
            }

            // Printed after the branch chain, so it also appears when dbType matches none of the
            // five values and nothing was executed.
            if (verbose) {
                System.out.println("DB privileges check is completed.");
            }

        } catch (SQLException e) {
            // Errors are reported, not rethrown, so main still goes on to checkSMT.
            System.err.println("checkPrivileges() SQLException: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("checkPrivileges() Exception: " + e.getMessage());
        } finally {
            // A failure while closing is ignored so it cannot hide the outcome above.
            try { if (cstmt != null) cstmt.close(); } catch (Exception e) {}
        }
    }


    /**
     * <pre>
     * SMT SP(PROCESS_TRAN_SELECT) 테스트 조회
     * </pre>
     *
     */
    public void checkSMT() {

        CallableStatement cstmt = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        String content = null;

        try {
            // The Oracle procedure takes six parameters. The first is an out cursor registered
            // with type code -10, and the other five are fixed test inputs.
            if (dbType == 1) { // Oracle
                strQuery = " begin "
                        + spPrefix + cfPkgSmt + "." + cfSpSmtTranSelect + "( ?, ?, ?, ?, ?, ? ); \n "
                        + " end; \n ";
                cstmt = conn.prepareCall(strQuery);
                cstmt.registerOutParameter(1, -10); // result set (Oracle cursor)
                cstmt.setString(2, "SMT"); // server_name
                cstmt.setString(3, "S"); // service_type
                cstmt.setInt(4, 1440); // available_hours
                cstmt.setString(5, "E1"); // priority
                cstmt.setString(6, "Y"); // response

                cstmt.execute();

                // The cursor is read back as a ResultSet from out parameter 1, only after execute.
                rset = (ResultSet) cstmt.getObject(1);
            } else if (dbType == 2) { // MSSQL / SYBASE
                // Here the same five inputs are positions 1 to 5, and the rows come straight from
                // executeQuery.
                strQuery = " { call " + spPrefix + cfSpSmtTranSelect + "(?, ?, ?, ?, ?) } ";
                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, "SMT"); // server_name
                cstmt.setString(2, "S"); // service_type
                cstmt.setInt(3, 1440); // available_hours
                cstmt.setString(4, "E1"); // priority
                cstmt.setString(5, "Y"); // response

                rset = cstmt.executeQuery();
            } else if (dbType == 3) { // MySQL
                strQuery = " call " + spPrefix + cfSpSmtTranSelect + "(?, ?, ?, ?, ?); ";
                if (verbose) {
                    System.out.println("query : " + strQuery);
                }

                // For this branch auto-commit is turned off before the call and a commit follows
                // executeQuery. The connection stays in manual-commit mode afterwards.
                conn.setAutoCommit(false);
                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, "SMT"); // server_name
                cstmt.setString(2, "S"); // service_type
                cstmt.setInt(3, 1440); // available_hours
                cstmt.setString(4, "E1"); // priority
                cstmt.setString(5, "Y"); // response

                rset = cstmt.executeQuery();
                conn.commit();
            } else if (dbType == 4) {
                // Type 4 calls no procedure. It loads SQL text from emma_sql_smt.xml under the key
                // sp_em_smt_tran_select_smt and binds only two values; the second is 86400, not
                // the 1440 used by the other branches.
                SqlManagerXmlFactory sqlFactory = SqlManagerXmlFactory.getInstance();
                strQuery = sqlFactory.get("emma_sql_smt.xml", "sp_em_smt_tran_select_smt").getSql();
                pstmt = conn.prepareStatement(strQuery);
                pstmt.setString(1, "S"); // service_type
                pstmt.setInt(2, 86400); // available_hours
                rset = pstmt.executeQuery();
            } else if (dbType == 5) {
                // Function-call escape: out parameter 1, registered as Types.OTHER, carries the
                // result set, and the five inputs shift to positions 2 to 6.
                strQuery = " { ? = call " + spPrefix + cfSpSmtTranSelect + "(?, ?, ?, ?, ?) } ";
                conn.setAutoCommit(false);
                cstmt = conn.prepareCall(strQuery);
                cstmt.registerOutParameter(1, Types.OTHER); // result set
                cstmt.setString(2, "SMT"); // server_name
                cstmt.setString(3, "S"); // service_type
                cstmt.setInt(4, 1440); // available_hours
                cstmt.setString(5, "E1"); // priority
                cstmt.setString(6, "Y"); // response

                cstmt.execute();
                rset = (ResultSet) cstmt.getObject(1);
            }
            // rset is still null when dbType matched no branch, so the loop is skipped.
            if (rset != null) {
                while (rset.next()) { // 한 라인씩 읽는다.
                    // The result must have columns content, mt_pr and recipient_num. content is
                    // read on every row even when verbose is false.
                    content = rset.getString("content");

                    if (verbose) {
                        System.out.println(rset.getString("mt_pr") + " / " + rset.getString("recipient_num") + " / "
                                + content);
                    }
                }
            }

            if (verbose) {
                System.out.println("SMSMT check is completed.");
            }

        } catch (SQLException e) {
            System.err.println("checkSMT() SQLException: " + e.getMessage());
        } catch (IBException e) {
            System.err.println("checkSMT() LException: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("checkSMT() Exception: " + e.getMessage());
        } finally {
            // The result set is closed before the statements, each in its own guard so one failure
            // does not stop the rest.
            try { if (rset != null) rset.close(); } catch (Exception e) {}
            try { if (cstmt != null) cstmt.close(); } catch (Exception e) {}
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
        }
    }


    /**
     * <pre>
     * 콘솔 출력 여부 설정
     * </pre>
     *
     * @param verbose 콘솔 출력 여부
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }


    /**
     * <pre>
     * DB Connection URL 조회
     * </pre>
     *
     * @return String DB Connection URL
     * @throws ConfigurationException
     */
    public String getUrl() throws ConfigurationException {
        // Unlike the constructor's reads, this key has no default value.
        return dbConf.get("db" + dbIndex + ".url");
    }


    /**
     * <pre>
     * 메인 함수
     * </pre>
     *
     * @param args
     */
    public static void main(String[] args) {
        int dbIndex = 0;
        DBCheck dbCheck = null;

        // Only the first argument is used. A non-numeric value such as "abc" falls back to index
        // 0, while "2" selects db2.
        if (args.length > 0) {
            try {
                dbIndex = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                dbIndex = 0;
            }
        }

        // The order matters: connect sets conn and dbType before either check uses them.
        try {
            dbCheck = new DBCheck(dbIndex);
            dbCheck.connect();
            dbCheck.checkPrivileges();
            dbCheck.checkSMT();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        } catch (DBException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCheck != null) {
                dbCheck.disconnect();
            }
        }
    }
}
