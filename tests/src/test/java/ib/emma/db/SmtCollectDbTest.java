/*
 * Checks the SMS collector's database claim on a live MariaDB. The JUnit side builds a working
 * folder whose db.cf points db0 at the chosen type, driver and URL and whose emma.cf sets
 * ha.emma.id, inserts three rows, then runs this class's main in a child JVM. The child makes one
 * processSmt poll into the slow SMS queue and prints the counts. The parent then reads each row
 * back to see which was claimed, expired or left alone, and deletes them.
 */
package ib.emma.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ib.emma.ChildJvm;
import ib.emma.it.AgentHarness;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SMS collector's DB path (SMTDBHandler.getDBHander, processSmt) on a real row of the local MariaDB
 * loaded with 002_ib/sql/mariadb.sql: DB type 8 (MariaDB handlers) and type 3 (MySQL handlers, MySQL Connector/J).
 * The collect procedure claims only its own or unclaimed rows and finishes rows past their TTL with 2000.
 */
public class SmtCollectDbTest {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/emma";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child side: one collector poll (priority S, SMS only) for db0, as SMSMTCollector does it. */
	public static void main(String[] args) throws Exception {
		// The child runs in the working folder, so it works with the db.cf and emma.cf written by
		// collect.
		SMTDBHandler h = SMTDBHandler.getDBHander(0, null);
		h.connect();
		h.createCommonTable();
		h.createSmtTable();
		h.selectBanList();
		IBQue que = EmmaQueFactory.getSmsMtSlowQueInstance(0);
		// args[0] is the emma id the parent passed, and "S" matches the priority that insert gives
		// each row.
		int n = h.processSmt(que, true, false, "S", args[0]);
		System.out.println("enqueued=" + n + " que=" + que.getSize());
		que.close();
		h.close();
		// An exception from any step above leaves main with a nonzero exit, which the parent's
		// exit-code assertion catches.
		System.exit(0);
	}

	private void collect(int type, String driver, String url, String emmaId) throws Exception {
		File dir = ChildJvm.workDir(tmp.newFolder());
		String cf = new String(Files.readAllBytes(new File(System.getProperty("emma.home"), "conf/db.cf").toPath()), StandardCharsets.UTF_8);
		// (?m) makes ^ and $ match at each line, so only the db0.type, db0.driver and db0.url
		// lines change and the rest of the sample stays.
		cf = cf.replaceAll("(?m)^db0\\.type=.*$", "db0.type=" + type).replaceAll("(?m)^db0\\.driver=.*$", "db0.driver=" + driver)
				.replaceAll("(?m)^db0\\.url=.*$", "db0.url=" + url);
		Files.write(new File(dir, "conf/db.cf").toPath(), cf.getBytes(StandardCharsets.UTF_8));
		String emma = new String(Files.readAllBytes(new File(System.getProperty("emma.home"), "conf/emma.cf").toPath()), StandardCharsets.UTF_8);
		// Appended at the end, so Properties.load keeps this value over any ha.emma.id line
		// earlier in the sample.
		Files.write(new File(dir, "conf/emma.cf").toPath(), (emma + "\nha.emma.id=" + emmaId + "\n").getBytes(StandardCharsets.UTF_8));
		new File(dir, "que").mkdirs();

		try (Connection c = DriverManager.getConnection(URL, "emma", "emma")) {
			// a waiting row of this EMMA, one past db.ttl (1440 minutes), one claimed by another EMMA
			long mtPr = insert(c, emmaId, 0);
			// 1441 minutes back is one minute past the 1440-minute TTL.
			long expired = insert(c, emmaId, 1441);
			// The "X" prefix gives another emma id, e.g. "XT8" for "T8".
			long other = insert(c, "X" + emmaId, 0);

			File out = new File(dir, "child.out");
			// The test classes' own location is added so the child can load SmtCollectDbTest.
			String cp = System.getProperty("emma.jar") + File.pathSeparator + System.getProperty("emma.lib") + "/*" + File.pathSeparator
					+ new File(SmtCollectDbTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, SmtCollectDbTest.class.getName(), emmaId)
					.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertEquals(text, 0, p.exitValue());
			// [1-9] requires the queue to hold at least one message after the poll.
			assertTrue(text, text.matches("(?s).*enqueued=\\d+ que=[1-9].*"));

			try (PreparedStatement ps = c.prepareStatement("select msg_status, msg_key, date_mt_sent from em_smt_tran where mt_pr = ?")) {
				ps.setLong(1, mtPr);
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals("2", rs.getString(1));
				assertEquals(String.valueOf(mtPr), rs.getString(2));
				assertTrue(rs.getTimestamp(3) != null);
			}
			assertEquals("3/2000", status(c, expired));
			assertEquals("1/null", status(c, other));
			// The rows are deleted only if every assertion passed.
			c.createStatement().executeUpdate("delete from em_smt_tran where mt_pr in (" + mtPr + ", " + expired + ", " + other + ")");
		}
	}

	private static long insert(Connection c, String emmaId, int minutesAgo) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("insert into em_smt_tran (priority, date_client_req, content, callback, service_type, recipient_num, emma_id)"
				+ " values ('S', now() - interval ? minute, 'db test', '0212345678', '0', '01012345678', ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, minutesAgo);
			ps.setString(2, emmaId);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	private static String status(Connection c, long mtPr) throws Exception {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select msg_status, mt_report_code_ib from em_smt_tran where mt_pr = " + mtPr)) {
			rs.next();
			// A null column comes back as null and joins as "null", so an untouched row reads
			// "1/null".
			return rs.getString(1) + "/" + rs.getString(2);
		}
	}

	@Test
	public void mariadbHandlersCollectAndMarkSent() throws Exception {
		collect(8, "org.mariadb.jdbc.Driver", URL, "T8");
	}

	@Test
	public void mysqlHandlersCollectAndMarkSent() throws Exception {
		// Type 3 uses the MySQL driver against the same MariaDB server, with its own emma id.
		collect(3, AgentHarness.MYSQL_DRIVER, AgentHarness.MYSQL_URL, "T3");
	}
}
