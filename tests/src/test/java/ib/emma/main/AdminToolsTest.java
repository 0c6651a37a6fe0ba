package ib.emma.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ib.emma.ChildJvm;
import ib.emma.it.AgentHarness;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AuthCipher, DBCipher, DBCheck and TestMT through their main, in a working folder whose
 * conf/ holds the sample emma.cf and the sample db.cf in its type 3 form (MySQL Connector/J on
 * the local MariaDB loaded with sql/mariadb.sql) or type 5 form (PostgreSQL, sql/postgresql.sql).
 */
public class AdminToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/emma";
	private static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/emma";

	private File dir;
	private final File home = new File(System.getProperty("emma.home"), "conf");
	private final Properties emma = new Properties();

	@Before
	public void setUp() throws Exception {
		dir = ChildJvm.workDir(tmp.getRoot());
		// The sample is also loaded as properties so that the plain auth.id can be looked for
		// after encryption.
		Files.copy(new File(home, "emma.cf").toPath(), new File(dir, "conf/emma.cf").toPath());
		try (FileInputStream in = new FileInputStream(new File(home, "emma.cf"))) {
			emma.load(in);
		}
		// Every test starts on type 3. The PostgreSQL test rewrites db.cf again.
		dbCf(3, AgentHarness.MYSQL_DRIVER, AgentHarness.MYSQL_URL);
	}

	/** conf/db.cf: the sample one with another type, driver and url (the test user emma/emma). */
	private void dbCf(int type, String driver, String url) throws Exception {
		// (?m) makes ^ and $ match at each line. Only the first db0.type, db0.driver and db0.url
		// lines change.
		String cf = new String(Files.readAllBytes(new File(home, "db.cf").toPath()), StandardCharsets.UTF_8)
				.replaceFirst("(?m)^db0.type=.*$", "db0.type=" + type)
				.replaceFirst("(?m)^db0.driver=.*$", "db0.driver=" + driver)
				.replaceFirst("(?m)^db0.url=.*$", "db0.url=" + url);
		Files.write(new File(dir, "conf/db.cf").toPath(), cf.getBytes(StandardCharsets.UTF_8));
	}

	private String conf(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, "conf/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void ciphersEncryptTheSettingsOnceAndDbCheckConnectsWithThem() throws Exception {
		ChildJvm auth = ChildJvm.run(dir, null, "ib.emma.main.AuthCipher");
		assertTrue(auth.out, auth.out.contains("Authentication information has been successfully encrypted"));
		String emmaCf = conf("emma.cf");
		assertTrue(emmaCf, emmaCf.contains("auth.encrypted = 1"));
		// The plain "auth.id=value" line must be gone once the file is encrypted.
		assertFalse(emmaCf, emmaCf.contains("auth.id=" + emma.getProperty("auth.id") + "\n"));

		ChildJvm cipher = ChildJvm.run(dir, null, "ib.emma.main.DBCipher");
		assertTrue(cipher.out, cipher.out.contains("Database information has been successfully encrypted"));
		String dbCf = conf("db.cf");
		assertTrue(dbCf, dbCf.contains("db.encrypted = 1"));
		assertFalse(dbCf, dbCf.contains("db0.user=emma\n"));

		// GDBConnector reads auth.id and the credentials back with the agent's keys
		ChildJvm check = ChildJvm.run(dir, null, "ib.emma.main.DBCheck", "0");
		assertTrue(check.out, check.out.contains("DB connection check is completed."));
		assertTrue(check.out, check.out.contains("DB privileges check is completed."));

		// run again on the encrypted files: each says so and changes nothing
		auth = ChildJvm.run(dir, null, "ib.emma.main.AuthCipher");
		assertTrue(auth.out, auth.out.contains("Already Encrypted."));
		cipher = ChildJvm.run(dir, null, "ib.emma.main.DBCipher");
		assertTrue(cipher.out, cipher.out.contains("Already Encrypted."));
		// The second runs must leave both files byte for byte as they were.
		assertEquals(emmaCf, conf("emma.cf"));
		assertEquals(dbCf, conf("db.cf"));
	}

	@Test
	public void testMtInsertsRowsThatDbCheckSelectsOnType3() throws Exception {
		testMtThenDbCheck(MARIADB);
	}

	/** Also TestMT's MMS rows (-s=2) on PostgreSQL: each names test.jpg in an attachment group of its own (else E921). */
	@Test
	public void testMtInsertsRowsThatDbCheckSelectsOnType5() throws Exception {
		dbCf(5, "org.postgresql.Driver", POSTGRESQL);
		testMtThenDbCheck(POSTGRESQL);
		// A fixed date far in the past, so these rows and their files can be found and deleted
		// exactly.
		String date = "2000-01-02 03:04:05";
		try (Connection c = DriverManager.getConnection(POSTGRESQL, "emma", "emma"); Statement st = c.createStatement()) {
			try {
				ChildJvm mt = ChildJvm.run(dir, null, "ib.emma.main.TestMT", "-i=0", "-s=2", "-c=1", "-d=" + date);
				assertTrue(mt.out, mt.out.contains("MMT insert is completed."));
				ResultSet rs = st.executeQuery("select count(distinct t.attach_file_group_key) from em_mmt_tran t join em_mmt_file f"
						+ " using (attach_file_group_key) where t.date_client_req = '" + date + "' and f.attach_file_name = 'test.jpg'");
				rs.next();
				// -c=1 gives four MMS rows, and each must have its own attachment group.
				assertEquals(4, rs.getInt(1));
			} finally {
				// Files are found through their tran rows, so they are deleted before those rows.
				st.executeUpdate("delete from em_mmt_file f using em_mmt_tran t where t.attach_file_group_key = f.attach_file_group_key"
						+ " and t.date_client_req = '" + date + "'");
				st.executeUpdate("delete from em_mmt_tran where date_client_req = '" + date + "'");
			}
		}
	}

	private void testMtThenDbCheck(String jdbcUrl) throws Exception {
		// One minute back on the JVM clock. The same string is passed as -d and used to select
		// TestMT's rows.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
		try (Connection c = DriverManager.getConnection(jdbcUrl, "emma", "emma"); Statement st = c.createStatement()) {
			// The highest mt_pr before the run bounds the new rows. coalesce gives 0 on an empty
			// table.
			ResultSet rs = st.executeQuery("select coalesce(max(mt_pr), 0) from em_smt_tran");
			rs.next();
			long before = rs.getLong(1);
			try {
				ChildJvm mt = ChildJvm.run(dir, null, "ib.emma.main.TestMT", "-i=0", "-s=0", "-c=1", "-d=" + date);
				assertTrue(mt.out, mt.out.contains("SMT insert is completed."));
				// one row per test number range; given to DBCheck's emma id E1 at once, so that no agent on the
				// database takes them first
				assertEquals(4, st.executeUpdate("update em_smt_tran set emma_id = 'E1' where mt_pr > " + before
						+ " and service_type = '0' and msg_status = '1' and date_client_req = '" + date + "'"));
				// DBCheck prints the first claimed row as "<mt_pr> / ".
				rs = st.executeQuery("select min(mt_pr) from em_smt_tran where mt_pr > " + before + " and emma_id = 'E1'");
				rs.next();
				long first = rs.getLong(1);

				ChildJvm check = ChildJvm.run(dir, null, "ib.emma.main.DBCheck");
				assertTrue(check.out, check.out.contains("DB privileges check is completed."));
				// The leading newline anchors the match at a line start, so e.g. 12 does not match
				// within 112.
				assertTrue(check.out, check.out.contains("\n" + first + " / "));
				assertTrue(check.out, check.out.contains("SMSMT check is completed."));
			} finally {
				// DBCheck claims waiting rows for emma id E1 (type 3): give them back, and drop the test rows
				st.executeUpdate("delete from em_smt_tran where mt_pr > " + before + " and content like 'Message %'");
				st.executeUpdate("update em_smt_tran set emma_id = null where emma_id = 'E1' and msg_status = '1'");
			}
		}
	}
}
