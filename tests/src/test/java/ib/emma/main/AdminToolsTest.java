package ib.emma.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ib.emma.ChildJvm;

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
 * conf/ holds the sample emma.cf and the sample db.cf in its type 3 (MySQL Connector/J) form,
 * against the local MariaDB loaded with sql/mariadb.sql.
 */
public class AdminToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private Properties db = new Properties();
	private Properties emma = new Properties();

	@Before
	public void setUp() throws Exception {
		dir = ChildJvm.workDir(tmp.getRoot());
		File home = new File(System.getProperty("emma.home"), "conf");
		Files.copy(new File(home, "emma.cf").toPath(), new File(dir, "conf/emma.cf").toPath());
		String dbCf = new String(Files.readAllBytes(new File(home, "db.cf").toPath()), StandardCharsets.UTF_8)
				.replace("db0.type=8", "db0.type=3")
				.replace("org.mariadb.jdbc.Driver", "com.mysql.cj.jdbc.Driver")
				.replace("jdbc:mariadb:", "jdbc:mysql:");
		Files.write(new File(dir, "conf/db.cf").toPath(), dbCf.getBytes(StandardCharsets.UTF_8));
		try (FileInputStream in = new FileInputStream(new File(home, "db.cf")); FileInputStream in2 = new FileInputStream(new File(home, "emma.cf"))) {
			db.load(in);
			emma.load(in2);
		}
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(db.getProperty("db0.url"), db.getProperty("db0.user"), db.getProperty("db0.password"));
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
		assertFalse(emmaCf, emmaCf.contains("auth.id=" + emma.getProperty("auth.id") + "\n"));

		ChildJvm cipher = ChildJvm.run(dir, null, "ib.emma.main.DBCipher");
		assertTrue(cipher.out, cipher.out.contains("Database information has been successfully encrypted"));
		String dbCf = conf("db.cf");
		assertTrue(dbCf, dbCf.contains("db.encrypted = 1"));
		assertFalse(dbCf, dbCf.contains("db0.user=" + db.getProperty("db0.user") + "\n"));

		// GDBConnector reads auth.id and the credentials back with the agent's keys
		ChildJvm check = ChildJvm.run(dir, null, "ib.emma.main.DBCheck", "0");
		assertTrue(check.out, check.out.contains("DB connection check is completed."));
		assertTrue(check.out, check.out.contains("DB privileges check is completed."));

		// run again on the encrypted files: each says so and changes nothing
		auth = ChildJvm.run(dir, null, "ib.emma.main.AuthCipher");
		assertTrue(auth.out, auth.out.contains("Already Encrypted."));
		cipher = ChildJvm.run(dir, null, "ib.emma.main.DBCipher");
		assertTrue(cipher.out, cipher.out.contains("Already Encrypted."));
		assertEquals(emmaCf, conf("emma.cf"));
		assertEquals(dbCf, conf("db.cf"));
	}

	@Test
	public void testMtInsertsRowsThatDbCheckSelects() throws Exception {
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
		try (Connection c = connect(); Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("select coalesce(max(mt_pr), 0) from em_smt_tran");
			rs.next();
			long before = rs.getLong(1);
			try {
				ChildJvm mt = ChildJvm.run(dir, null, "ib.emma.main.TestMT", "-i=0", "-s=0", "-c=1", "-d=" + date);
				assertTrue(mt.out, mt.out.contains("SMT insert is completed."));
				rs = st.executeQuery("select count(*), min(mt_pr) from em_smt_tran where mt_pr > " + before
						+ " and service_type = '0' and msg_status = '1' and date_client_req = '" + date + "'");
				rs.next();
				assertEquals(4, rs.getInt(1)); // one row per test number range
				long first = rs.getLong(2);

				ChildJvm check = ChildJvm.run(dir, null, "ib.emma.main.DBCheck");
				assertTrue(check.out, check.out.contains("DB privileges check is completed."));
				assertTrue(check.out, check.out.contains("\n" + first + " / "));
				assertTrue(check.out, check.out.contains("SMSMT check is completed."));
			} finally {
				// DBCheck claims waiting rows for emma id E1: give them back, and drop the test rows
				st.executeUpdate("delete from em_smt_tran where mt_pr > " + before + " and content like 'Message %'");
				st.executeUpdate("update em_smt_tran set emma_id = null where emma_id = 'E1' and msg_status = '1'");
			}
		}
	}
}
