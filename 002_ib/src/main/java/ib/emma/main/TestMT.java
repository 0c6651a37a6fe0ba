/*
 * Command-line load generator that fills message tables through stored procedures. main turns each
 * -x=value option into a setter call. init then loads the procedure prefix from db.cf and fixes
 * the request date and text. connect opens the connection for the chosen index and records the
 * database type, and one of four insert methods runs. Each insert method builds a call string for
 * the recorded type and executes it count times for each of four base numbers. The order matters:
 * setters before init, and connect before any insert, because each step reads fields set by the
 * one before.
 */
package ib.emma.main;

import ib.emma.db.GDBConnector;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Random;

/**
 * Holds one connection and the send options as instance state shared by all four insert methods;
 * strQuery, priority and the number parts are overwritten on every row and every call rather than
 * kept per call.
 */
public class TestMT {

	private IBConfiguration dbConf = null;
	private Connection conn = null;
	private String strQuery = null;
	private String spPrefix = null;

	/**
	 * Starts at 1 but connect overwrites it with GDBConnector.getType(); each insert method
	 * compares it against 1 to 5 to choose the call syntax.
	 */
	private int dbType = 1;
	/**
	 * Passed both to GDBConnector.getConnection and to GDBConnector.close, so connect and
	 * disconnect act on the same index.
	 */
	private int dbIndex = 0;

    /**
     * The four base numbers feed the outer loop in this order; each insert method copies one into
     * a local and advances the copy on odd rows, so these fields themselves never change.
     */
    private String phoneNum1 = "01190000000";
    private String phoneNum2 = "01690000000";
    private String phoneNum3 = "01990000000";
    private String phoneNum4 = "01020000000";
	/**
	 * "1" makes init swap in the link text; main keeps its own copy of this option and sends "2"
	 * to the MMS methods instead of checking this field.
	 */
	private String serviceType = "0";
	/**
	 * Bound as parameter 4 by insertSmt and insertSmtBroad only; init replaces it when the service
	 * type is "1".
	 */
	private String content = "Message 대용량 발송 테스트입니다\r\n이 메시지는 Acme Relay V.3에서 전송합니다";

	/**
	 * Bound unchanged as parameter 4 by insertMmt and insertMmtBroad only.
	 */
	private String contentMms = "<?xml version='1.0' encoding='euc-kr'?>"
				+ "<IBML xmlns='http://www.acme-relay.example/IBML' "
				+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
				+ "xsi:schemaLocation='http://www.acme-relay.example/IBML IBML.xsd' version='1.0'>"
				+ "<head><subject>희망과행복</subject></head>"
				+ "<body bgcolor='#808080'><text align='center'><font color='blue'>2009년 "
				+ " 기축년!</font></text></body></IBML>";

	/**
	 * Bound as given as parameter 6 on every row; main does not check it against Y or N.
	 */
	private String cryptYn = "N";

	/**
	 * Empty means init fills in the current time as yyyy-MM-dd HH:mm:ss; a -d value is stored
	 * without any format check.
	 */
	private String dateClientReq = "";
	/**
	 * Rows per base number, so each insert method executes 4 * count calls; with 10 that is 40
	 * calls.
	 */
	private int count = 10;

	/** 우선순위 사용여부 **/
	private String priorityYn = "N";

	/**
	 * Stays "S" for the whole run unless priorityYn is exactly "Y", in which case each row draws a
	 * new value.
	 */
	private String priority = "S";

	/**
	 * Scratch parts of the random recipient number, rewritten on every even row.
	 */
	private String preNum = null;
	private String middleNum = null;
	private String postNum = null;
	/**
	 * Unseeded, so recipients, priorities and the broad seventh parameter differ from run to run.
	 */
	Random random = new Random();

	public TestMT() {	}

	/**
	 * The connection must come first; getType is read after it so dbType matches that connection.
	 */
	public void connect() throws DBException, SQLException {
		conn = GDBConnector.getConnection(dbIndex);
		dbType = GDBConnector.getType();
	}

	/**
	 * Closes by index rather than through the conn field; main calls this in its finally block
	 * even when connect threw.
	 */
	public void disconnect() {
		GDBConnector.close(dbIndex);
	}

	public void setDbIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDateClientReq(String dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	public void setCryptoYn(String cryptYn) {
		this.cryptYn = cryptYn;
	}

	public void setPriorityUseYn(String priorityYn) {
		this.priorityYn = priorityYn;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Must run after the setters, because it reads dateClientReq and serviceType. Any exception is
	 * printed and swallowed, so main goes on to connect.
	 */
	public void init() {

		try {

			dbConf = IBConfiguration.getInstance("db.cf");
			// A missing key gives an empty prefix, so procedure names are used without one.
			spPrefix = dbConf.get("db.spprefix", "");
			if (dateClientReq.length() == 0) dateClientReq = DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"); // -d 가 없을 때만

			// URL service sends a link message instead of plain text
			if (serviceType.equals("1")) {
				content = "http://www.wap.co.kr URL 대용량 발송 테스트입니다\r\n연결하시겠습니까?";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts SMS or URL test rows through sp_em_test_smt with six parameters. One prepared call
	 * is reused for all 4 * count executions, and the first failure stops the loops.
	 */
	public void insertSmt() {

		CallableStatement cstmt = null;

		String phoneNum = null;
		String rphoneNum = null;

		try {

			// Each type needs its own call syntax. Type 1 wraps the prefixed package call in a
			// begin/end block, types 2 and 5 use the JDBC escape form, and type 3 uses a bare
			// call. If dbType matches none of these, cstmt stays null.
			if (dbType == 1) {
				strQuery = new StringBuilder(" begin ")
							.append(spPrefix)
							.append("emma_pkg_tmt.sp_em_test_smt(?, ?, ?, ?, ?, ?); \n ")
							.append(" end; \n ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 2) {
				strQuery = new StringBuilder(" { call ")
							.append(spPrefix)
							.append("sp_em_test_smt(?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 3) {
				strQuery = new StringBuilder(" call ")
							.append(spPrefix)
							.append("sp_em_test_smt(?, ?, ?, ?, ?, ?); ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 4) {
				// Type 4 ignores spPrefix and names the procedure's class in the call string
				// instead.
				strQuery = " call sp_em_test_smt(?, ?, ?, ?, ?, ?) on class emma_sp_tmt; ";
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 5) {

				strQuery = new StringBuilder(" { call ")
				.append(spPrefix)
				.append("sp_em_test_smt(?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			}


			// Index i picks the base number; i == 3 also selects the narrower middle part in the
			// random branch.
			for (int i = 0; i < 4; i ++) {

				if (i == 0 ) {
					phoneNum = phoneNum1;
				} else if (i == 1) {
					phoneNum = phoneNum2;
				} else if (i == 2) {
					phoneNum = phoneNum3;
				} else if (i == 3) {
					phoneNum = phoneNum4;
				}

				for (int j = 0; j < count; j ++) {

					/** 우선순위 사용여부 **/
					if (priorityYn.equals("Y")) {
						// nextInt(3) yields 0, 1 or 2, so S, F and VF each come up about a third
						// of the time.
						int iPriority = random.nextInt(3);
						if (iPriority == 0)	priority = "S";
						else if (iPriority == 1) priority = "F";
						else priority = "VF";
					}

					cstmt.setString(1, this.serviceType);
					cstmt.setString(2, priority);
					cstmt.setString(3, this.dateClientReq);
					cstmt.setString(4, this.content);

					// even rows get a random recipient, odd rows step from the base number
					if (j % 2 == 0) {
						// nextInt(99) yields 0 to 98, which is passed to StringUtil.intToString
						// with width argument 3. The middle and last parts use the bounds 9999 or
						// 999 with widths 4 or 3.
						preNum = StringUtil.intToString(random.nextInt(99), 3);
						if ( i == 3 ) {
							middleNum = StringUtil.intToString(random.nextInt(999), 3);
						} else {
							middleNum = StringUtil.intToString(random.nextInt(9999), 4);
						}
						postNum = StringUtil.intToString(random.nextInt(9999), 4);

						// The recipient is the three parts joined without separators.
						rphoneNum = new StringBuilder(String.valueOf(preNum))
											.append(middleNum)
											.append(postNum).toString();

						cstmt.setString(5, rphoneNum);

						System.out.println(new StringBuilder("recipient num: ")
											.append(rphoneNum).toString());
					} else {
						// On odd rows StringUtil.addStr is applied to the value from the previous
						// odd row, not to the base field. For j = 1 it works on the base number,
						// and for j = 3 on the result of j = 1. The chain restarts from the next
						// base field when i advances.
						phoneNum = StringUtil.addStr(phoneNum);
						cstmt.setString(5, phoneNum);

						System.out.println(new StringBuilder("recipient num: ")
										.append(phoneNum).toString());
					}

					cstmt.setString(6, this.cryptYn);

					// One round trip per row with no batching; this method issues no commit or
					// rollback of its own.
					cstmt.executeUpdate();
				}
			}

			// Any service type other than "0" is reported as a URL insert.
			if (serviceType.equals("0")){
				System.out.println("SMT insert is completed.");
			} else {
				System.out.println("URL insert is completed.");
			}

		} catch (SQLException e) {
			// Errors are printed rather than rethrown, so main still prints elapsed time and
			// disconnects; rows executed before the failure are not undone here.
			System.err.println(new StringBuilder("insertSmt() SQLException: ")
									.append(e.getMessage()).toString());
		} catch (Exception e) {
			System.err.println(new StringBuilder("insertSmt() Exception: ")
									.append(e.getMessage()).toString());
		} finally {
			try {
				// Closing happens whether or not the loops finished; errors from close are
				// ignored.
				if (cstmt != null) cstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same flow as insertSmt, but against sp_em_test_smt_broad with a seventh random integer
	 * parameter; odd rows pass 1000 as the second argument to StringUtil.addStr.
	 */
	public void insertSmtBroad() {

		CallableStatement cstmt = null;

		String phoneNum = null;
		String rphoneNum = null;

		try {

			if (dbType == 1) {
				strQuery = new StringBuilder(" begin ")
							.append(spPrefix)
							.append("emma_pkg_tmt.sp_em_test_smt_broad(?, ?, ?, ?, ?, ?, ?); \n ")
							.append(" end; \n ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 2) {
				strQuery = new StringBuilder(" { call ")
							.append(spPrefix)
							.append("sp_em_test_smt_broad(?, ?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 3) {
				strQuery = new StringBuilder(" call ")
							.append(spPrefix)
							.append("sp_em_test_smt_broad(?, ?, ?, ?, ?, ?, ?); ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 4) {
				strQuery = " call sp_em_test_smt_broad(?, ?, ?, ?, ?, ?, ?) on class emma_sp_tmt; ";
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 5) {

				strQuery = new StringBuilder(" { call ")
				.append(spPrefix)
				.append("sp_em_test_smt_broad(?, ?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			}


			for (int i = 0; i < 4; i ++) {

				if (i == 0 ) {
					phoneNum = phoneNum1;
				} else if (i == 1) {
					phoneNum = phoneNum2;
				} else if (i == 2) {
					phoneNum = phoneNum3;
				} else if (i == 3) {
					phoneNum = phoneNum4;
				}

				for (int j = 0; j < count; j ++) {

					/** 우선순위 사용여부 **/
					if (priorityYn.equals("Y")) {
						int iPriority = random.nextInt(3);
						if (iPriority == 0)	priority = "S";
						else if (iPriority == 1) priority = "F";
						else priority = "VF";
					}

					cstmt.setString(1, this.serviceType);
					cstmt.setString(2, priority);
					cstmt.setString(3, this.dateClientReq);
					cstmt.setString(4, this.content);

					// even rows get a random recipient, odd rows step from the base number
					if (j % 2 == 0) {
						preNum = StringUtil.intToString(random.nextInt(99), 3);
						if ( i == 3 ) {
							middleNum = StringUtil.intToString(random.nextInt(999), 3);
						} else {
							middleNum = StringUtil.intToString(random.nextInt(9999), 4);
						}
						postNum = StringUtil.intToString(random.nextInt(9999), 4);

						rphoneNum = new StringBuilder(String.valueOf(preNum))
											.append(middleNum)
											.append(postNum).toString();

						cstmt.setString(5, rphoneNum);

						System.out.println(new StringBuilder("recipient num: ")
											.append(rphoneNum).toString());
					} else {
						// Same chaining as in insertSmt, but the two-argument form of addStr is
						// used with 1000.
						phoneNum = StringUtil.addStr(phoneNum, 1000);
						cstmt.setString(5, phoneNum);

						System.out.println(new StringBuilder("recipient num: ")
										.append(phoneNum).toString());
					}

					cstmt.setString(6, this.cryptYn);
					// nextInt(999) yields 0 to 998, drawn fresh for each row.
					cstmt.setInt(7, random.nextInt(999));

					cstmt.executeUpdate();
				}
			}

			if (serviceType.equals("0")){
				System.out.println("SMT broad insert is completed.");
			} else {
				System.out.println("URL broad insert is completed.");
			}

		} catch (SQLException e) {
			System.err.println(new StringBuilder("insertSmtBroad() SQLException: ")
									.append(e.getMessage()).toString());
		} catch (Exception e) {
			System.err.println(new StringBuilder("insertSmtBroad() Exception: ")
									.append(e.getMessage()).toString());
		} finally {
			try {
				if (cstmt != null) cstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same flow as insertSmt against sp_em_test_mmt, binding the XML body in place of the text
	 * content.
	 */
	public void insertMmt() {

		CallableStatement cstmt = null;

		String phoneNum = null;
		String rphoneNum = null;

		try {

			if (dbType == 1) {
				strQuery = new StringBuilder(" begin ")
							.append(spPrefix)
							.append("emma_pkg_tmt.sp_em_test_mmt(?, ?, ?, ?, ?, ?); \n ")
							.append(" end; \n ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 2) {
				strQuery = new StringBuilder(" { call ")
							.append(spPrefix)
							.append("sp_em_test_mmt(?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 3) {
				strQuery = new StringBuilder(" call ")
							.append(spPrefix)
							.append("sp_em_test_mmt(?, ?, ?, ?, ?, ?); ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 4) {
				strQuery = " call sp_em_test_mmt(?, ?, ?, ?, ?, ?) on class emma_sp_tmt; ";
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 5) {

				strQuery = new StringBuilder(" { call ")
				.append(spPrefix)
				.append("sp_em_test_mmt(?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			}


			for (int i = 0; i < 4; i ++) {

				if (i == 0 ) {
					phoneNum = phoneNum1;
				} else if (i == 1) {
					phoneNum = phoneNum2;
				} else if (i == 2) {
					phoneNum = phoneNum3;
				} else if (i == 3) {
					phoneNum = phoneNum4;
				}

				for (int j = 0; j < count; j ++) {

					/** 우선순위 사용여부 **/
					if (priorityYn.equals("Y")) {
						int iPriority = random.nextInt(3);
						if (iPriority == 0)	priority = "S";
						else if (iPriority == 1) priority = "F";
						else priority = "VF";
					}

					cstmt.setString(1, this.serviceType);
					cstmt.setString(2, priority);
					cstmt.setString(3, this.dateClientReq);
					// The XML body does not depend on the service type, so init's URL swap has no
					// effect here.
					cstmt.setString(4, this.contentMms);

					// even rows get a random recipient, odd rows step from the base number
					if (j % 2 == 0) {
						preNum = StringUtil.intToString(random.nextInt(99), 3);
						if ( i == 3 ) {
							middleNum = StringUtil.intToString(random.nextInt(999), 3);
						} else {
							middleNum = StringUtil.intToString(random.nextInt(9999), 4);
						}
						postNum = StringUtil.intToString(random.nextInt(9999), 4);

						rphoneNum = new StringBuilder(String.valueOf(preNum))
											.append(middleNum)
											.append(postNum).toString();

						cstmt.setString(5, rphoneNum);

						System.out.println(new StringBuilder("recipient num: ")
											.append(rphoneNum).toString());
					} else {
						phoneNum = StringUtil.addStr(phoneNum);
						cstmt.setString(5, phoneNum);

						System.out.println(new StringBuilder("recipient num: ")
										.append(phoneNum).toString());
					}

					cstmt.setString(6, this.cryptYn);

					cstmt.executeUpdate();
				}
			}

			// A single completion message is printed, whatever the service type.
			System.out.println("MMT insert is completed.");

		} catch (SQLException e) {
			System.err.println(new StringBuilder("insertMmt() SQLException: ")
									.append(e.getMessage()).toString());
		} catch (Exception e) {
			System.err.println(new StringBuilder("insertMmt() Exception: ")
									.append(e.getMessage()).toString());
		} finally {
			try {
				if (cstmt != null) cstmt.close();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * MMS counterpart of insertSmtBroad: seven parameters, the XML body, addStr with 1000 and a
	 * random seventh value.
	 */
	public void insertMmtBroad() {

		CallableStatement cstmt = null;

		String phoneNum = null;
		String rphoneNum = null;

		try {

			if (dbType == 1) {
				strQuery = new StringBuilder(" begin ")
							.append(spPrefix)
							.append("emma_pkg_tmt.sp_em_test_mmt_broad(?, ?, ?, ?, ?, ?, ?); \n ")
							.append(" end; \n ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 2) {
				strQuery = new StringBuilder(" { call ")
							.append(spPrefix)
							.append("sp_em_test_mmt_broad(?, ?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 3) {
				strQuery = new StringBuilder(" call ")
							.append(spPrefix)
							.append("sp_em_test_mmt_broad(?, ?, ?, ?, ?, ?, ?); ").toString();
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 4) {
				strQuery = " call sp_em_test_mmt_broad(?, ?, ?, ?, ?, ?, ?) on class emma_sp_tmt; ";
				cstmt = conn.prepareCall(strQuery);
			} else if (dbType == 5) {

				strQuery = new StringBuilder(" { call ")
				.append(spPrefix)
				.append("sp_em_test_mmt_broad(?, ?, ?, ?, ?, ?, ?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
			}


			for (int i = 0; i < 4; i ++) {

				if (i == 0 ) {
					phoneNum = phoneNum1;
				} else if (i == 1) {
					phoneNum = phoneNum2;
				} else if (i == 2) {
					phoneNum = phoneNum3;
				} else if (i == 3) {
					phoneNum = phoneNum4;
				}

				for (int j = 0; j < count; j ++) {

					/** 우선순위 사용여부 **/
					if (priorityYn.equals("Y")) {
						int iPriority = random.nextInt(3);
						if (iPriority == 0)	priority = "S";
						else if (iPriority == 1) priority = "F";
						else priority = "VF";
					}

					cstmt.setString(1, this.serviceType);
					cstmt.setString(2, priority);
					cstmt.setString(3, this.dateClientReq);
					// contentMms is used here as in insertMmt.
					cstmt.setString(4, this.contentMms);

					// even rows get a random recipient, odd rows step from the base number
					if (j % 2 == 0) {
						preNum = StringUtil.intToString(random.nextInt(99), 3);
						if ( i == 3 ) {
							middleNum = StringUtil.intToString(random.nextInt(999), 3);
						} else {
							middleNum = StringUtil.intToString(random.nextInt(9999), 4);
						}
						postNum = StringUtil.intToString(random.nextInt(9999), 4);

						rphoneNum = new StringBuilder(String.valueOf(preNum))
											.append(middleNum)
											.append(postNum).toString();

						cstmt.setString(5, rphoneNum);

						System.out.println(new StringBuilder("recipient num: ")
											.append(rphoneNum).toString());
					} else {
						phoneNum = StringUtil.addStr(phoneNum, 1000);
						cstmt.setString(5, phoneNum);

						System.out.println(new StringBuilder("recipient num: ")
										.append(phoneNum).toString());
					}

					cstmt.setString(6, this.cryptYn);
					// The seventh parameter is drawn fresh from 0 to 998 on every row, as in
					// insertSmtBroad.
					cstmt.setInt(7, random.nextInt(999));

					cstmt.executeUpdate();
				}
			}

			System.out.println("MMT broad insert is completed.");

		} catch (SQLException e) {
			System.err.println(new StringBuilder("insertMmtBroad() SQLException: ")
									.append(e.getMessage()).toString());
		} catch (Exception e) {
			System.err.println(new StringBuilder("insertMmtBroad() Exception: ")
									.append(e.getMessage()).toString());
		} finally {
			try {
				if (cstmt != null) cstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Prints usage every run, then applies the options, runs init and connect, times one insert
	 * method and always disconnects. Exceptions are printed, not rethrown.
	 */
	public static void main(String[] args) throws Exception {

		System.out.println("Usage: tsmt [OPTIONS]");
		System.out.println("\t-i=db index[0]                          default 0");
		System.out.println("\t-s=service type[0(SMS)/1(URL)/2(MMS)]   default 0");
		System.out.println("\t-c=count[1000]                          default 1000");
		System.out.println("\t-e=encrypt[Y/N]                         default N");
		System.out.println("\t-p=priority[Y/N]                        default N");
		System.out.println("\t-d=date[yyyy-mm-dd hh24:mi:ss]          default today");
		System.out.println("\t-b=broadcast[Y/N]                       default N");
		System.out.println("");
		System.out.println("");

		boolean broadCastYn = false;
		String serviceType = "0";

		TestMT smt = new TestMT();

		try {

			// The first two characters pick the option and the value starts at index 3, so
			// "-c=500" gives "500"; the character at index 2 is never checked. Unknown options are
			// skipped, and a repeated option overrides the earlier one. An argument shorter than
			// two characters throws, which ends parsing through the outer catch.
			for (int i = 0; i < args.length; i ++) {
				if(args[i].substring(0,2).equals("-i")){
					smt.setDbIndex(Integer.parseInt(args[i].substring(3, args[i].length())));
					System.out.println(new StringBuilder("db Index: ")
										.append(Integer.parseInt(args[i].substring(3, args[i].length()))).toString());
				} else if (args[i].substring(0, 2).equals("-s")) {
					smt.setServiceType(args[i].substring(3, args[i].length()));
					// Kept locally because the choice between MMS and SMS methods below reads this
					// copy.
					serviceType = args[i].substring(3, args[i].length());
					System.out.println(new StringBuilder("service type: ")
										.append(args[i].substring(3, args[i].length())).toString());
				} else if(args[i].substring(0, 2).equals("-c")){
					smt.setCount(Integer.parseInt(args[i].substring(3, args[i].length())));
					System.out.println(new StringBuilder("insert count: ")
										.append(Integer.parseInt(args[i].substring(3, args[i].length()))).toString());
				} else if (args[i].substring(0, 2).equals("-e")) {
					smt.setCryptoYn(args[i].substring(3, args[i].length()));
					System.out.println(new StringBuilder("encrypt: ")
										.append(args[i].substring(3, args[i].length())).toString());
				} else if(args[i].substring(0, 2).equals("-p")){
					smt.setPriorityUseYn(args[i].substring(3, args[i].length()));
					System.out.println(new StringBuilder("priority: ")
										.append(args[i].substring(3, args[i].length())).toString());
				} else if(args[i].substring(0, 2).equals("-d")){
					smt.setDateClientReq(args[i].substring(3, args[i].length()));
					System.out.println(new StringBuilder("date: ")
										.append(args[i].substring(3, args[i].length())).toString());
				} else if(args[i].substring(0, 2).equals("-b")){
					// Only the exact value "Y" turns broadcast on; any other value leaves it
					// false.
					if ("Y".equals(args[i].substring(3, args[i].length()))) {
						broadCastYn = true;
					}
					System.out.println(new StringBuilder("broadcast: ")
										.append(broadCastYn).toString());
				}
			}

			// init must come before connect, since connect does not read the configuration that
			// init loads.
			smt.init();
			smt.connect();

			StopWatch sw = null;
			// The stopwatch starts after init and connect, so the elapsed time covers only the
			// insert method.
			sw = new StopWatch();
			long term = 0;

			System.out.println("main() started...");

			// "2" selects the MMS methods; every other value, including "1", goes to the SMS
			// methods.
			if (serviceType.equals("2")) {
				if (!broadCastYn) {
					smt.insertMmt();
				} else {
					smt.insertMmtBroad();
				}
			} else {
				if (!broadCastYn) {
					smt.insertSmt();
				} else {
					smt.insertSmtBroad();
				}
			}

			term = sw.getEllapsed();
			System.out.println(new StringBuilder("main() completed, ellapsed time: ")
								.append(term).append(" : ").toString());

		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when parsing, init or connect failed, so close is attempted on that index.
			smt.disconnect();
		}
	}
}
