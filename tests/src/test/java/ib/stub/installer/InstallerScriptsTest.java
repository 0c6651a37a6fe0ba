/*
 * Drives the installer scripts through InstallerExample and reads back the installer variables
 * they set. The tests cover the charset choice, which also fills the gateway address and port, and
 * the module check boxes, which become eight 0/1 switch variables. They also cover the DB choice,
 * which sets a type code and port, and leaving the DB screen, which builds the driver and JDBC URL
 * from host, database name and the stored type.
 */
package ib.stub.installer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** the five install4j scripts of 001_part, called as InstallerExample (the installer's part) calls them */
public class InstallerScriptsTest {

	/**
	 * JUnit makes a new test object for each test method, so the variables set in one test do not
	 * reach another.
	 */
	private final InstallerExample i = new InstallerExample();

	@Test
	public void charsetChoiceSetsCharsetAndGatewayFields() throws Exception {
		i.chooseCharset("International Message(UTF-8)");
		assertEquals("UTF-8", i.getVariable("edtGwCharset"));
		assertEquals("auth.msggw.example", i.getVariable("edtGwIP"));
		assertEquals("12001", i.getVariable("edtGwPort"));
		i.chooseCharset("Korean(EUC-KR)");
		assertEquals("EUC-KR", i.getVariable("edtGwCharset"));
	}

	@Test
	public void moduleCheckBoxesGiveSwitches12() throws Exception {
		// Mode 12 with the first and fourth boxes checked turns on every switch except SMOReceiver
		// and MMTCollector.
		assertEquals(Boolean.TRUE, i.checkModules(12, true, false, false, true));
		assertEquals("1 1 0 1 1 0 1 1", switches());
	}

	@Test
	public void moduleCheckBoxesGiveSwitches14() throws Exception {
		assertEquals(Boolean.TRUE, i.checkModules(14, false, false, true, false));
		// Mode 14 with only the third box checked turns on SMOReceiver and MODistributor alone.
		assertEquals("0 0 1 0 0 0 0 1", switches());
	}

	@Test
	public void dbChoiceGivesTypeAndPort() throws Exception {
		i.chooseDB("PostgreSQL");
		assertEquals("5", i.getVariable("hdnDBType"));
		assertEquals("5432", i.getVariable("edtDBPort"));
		i.chooseDB("MSSQL2005");
		assertEquals("25", i.getVariable("hdnDBType"));
		assertEquals("1433", i.getVariable("edtDBPort"));
	}

	@Test
	public void dbScreenGivesDriverAndUrl() throws Exception {
		i.chooseDB("Maria");
		// The URL takes the host and database name given here and the MariaDB port 3306.
		i.leaveDBScreen("localhost", "emma");
		assertEquals("org.mariadb.jdbc.Driver", i.getVariable("edtDBDriver"));
		assertEquals("jdbc:mariadb://localhost:3306/emma?useUnicode=true&noAccessToProcedureBodies=true&connectTimeout=3000&socketTimeout=60000", i.getVariable("edtDBUrl"));
		i.chooseDB("MSSQL2005");	// 15 turns type 25 into 2 with the 2005 driver
		i.leaveDBScreen("localhost", "emma");
		assertEquals("2", i.getVariable("hdnDBType"));
		assertEquals("jdbc:sqlserver://localhost:1433;SelectMethod=cursor;DatabaseName=emma", i.getVariable("edtDBUrl"));
	}

	/** hdnMTSender, MTReceiver, SMOReceiver, MMOReceiver, SMTCollector, MMTCollector, MTDistributor, MODistributor */
	private String switches() {
		// Joins the eight switch variables in the fixed order of the comment above, so a single
		// string compares them all.
		return String.join(" ", (String) i.getVariable("hdnMTSender"), (String) i.getVariable("hdnMTReceiver"), (String) i.getVariable("hdnSMOReceiver"),
				(String) i.getVariable("hdnMMOReceiver"), (String) i.getVariable("hdnSMTCollector"), (String) i.getVariable("hdnMMTCollector"),
				(String) i.getVariable("hdnMTDistributor"), (String) i.getVariable("hdnMODistributor"));
	}
}
