package ib.emma.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ib.emma.ChildJvm;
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
 */
public class SmtCollectDbTest {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/emma";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child side: one collector poll (priority S, SMS only) for db0, as SMSMTCollector does it. */
	public static void main(String[] args) throws Exception {
		SMTDBHandler h = SMTDBHandler.getDBHander(0, null);
		h.connect();
		h.createCommonTable();
		h.createSmtTable();
		h.selectBanList();
		IBQue que = EmmaQueFactory.getSmsMtSlowQueInstance(0);
		int n = h.processSmt(que, true, false, "S", args[0]);
		System.out.println("enqueued=" + n + " que=" + que.getSize());
		que.close();
		h.close();
		System.exit(0);
	}

	private void collect(int type, String driver, String url, String emmaId) throws Exception {
		File dir = ChildJvm.workDir(tmp.newFolder());
		String cf = new String(Files.readAllBytes(new File(System.getProperty("emma.home"), "conf/db.cf").toPath()), StandardCharsets.UTF_8);
		cf = cf.replaceAll("(?m)^db0\\.type=.*$", "db0.type=" + type).replaceAll("(?m)^db0\\.driver=.*$", "db0.driver=" + driver)
				.replaceAll("(?m)^db0\\.url=.*$", "db0.url=" + url);
		Files.write(new File(dir, "conf/db.cf").toPath(), cf.getBytes(StandardCharsets.UTF_8));
		String emma = new String(Files.readAllBytes(new File(System.getProperty("emma.home"), "conf/emma.cf").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(dir, "conf/emma.cf").toPath(), (emma + "\nha.emma.id=" + emmaId + "\n").getBytes(StandardCharsets.UTF_8));
		new File(dir, "que").mkdirs();

		try (Connection c = DriverManager.getConnection(URL, "emma", "emma")) {
			long mtPr;
			try (PreparedStatement ps = c.prepareStatement("insert into em_smt_tran (priority, content, callback, service_type, recipient_num, emma_id)"
					+ " values ('S', 'db test', '0212345678', '0', '01012345678', ?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, emmaId);
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				mtPr = rs.getLong(1);
			}

			File out = new File(dir, "child.out");
			String cp = System.getProperty("emma.jar") + File.pathSeparator + System.getProperty("emma.lib") + "/*" + File.pathSeparator
					+ new File(SmtCollectDbTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, SmtCollectDbTest.class.getName(), emmaId)
					.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertEquals(text, 0, p.exitValue());
			assertTrue(text, text.contains("que=1"));

			try (PreparedStatement ps = c.prepareStatement("select msg_status, msg_key, date_mt_sent from em_smt_tran where mt_pr = ?")) {
				ps.setLong(1, mtPr);
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals("2", rs.getString(1));
				assertEquals(String.valueOf(mtPr), rs.getString(2));
				assertTrue(rs.getTimestamp(3) != null);
			}
		}
	}

	@Test
	public void mariadbHandlersCollectAndMarkSent() throws Exception {
		collect(8, "org.mariadb.jdbc.Driver", URL, "T8");
	}

	@Test
	public void mysqlHandlersCollectAndMarkSent() throws Exception {
		collect(3, "com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/emma?useSSL=false&allowPublicKeyRetrieval=true", "T3");
	}
}
