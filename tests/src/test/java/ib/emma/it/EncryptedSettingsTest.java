package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ib.emma.ChildJvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * Tools AuthCipher, DBCipher and TestMT with the agent: the settings encrypted by the tools, test rows inserted
 * by TestMT with them, then EMMA signs in with the encrypted auth.id, connects with the encrypted DB credentials
 * (DB type 3, as README shows) and sends the rows: each gets the gateway's result 1000.
 */
public class EncryptedSettingsTest {

	@Test
	public void agentRunsWithEncryptedSettingsAndSendsTestMtRows() throws Exception {
		String id = "ec" + System.currentTimeMillis() % 100000000;
		try (AgentHarness h = new AgentHarness();
				Connection c = DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"),
						h.dbCf.getProperty("db0.password"));
				Statement st = c.createStatement()) {
			h.emmaCf.setProperty("ha.emma.id", id);
			for (String p : new String[] { "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
				h.emmaCf.setProperty("process.use." + p, "0");
			}
			h.dbCf.setProperty("db0.type", "3");
			h.dbCf.setProperty("db0.driver", AgentHarness.MYSQL_DRIVER);
			h.dbCf.setProperty("db0.url", AgentHarness.MYSQL_URL);
			ChildJvm.workDir(h.dir);
			store(h, h.emmaCf, "emma.cf");
			store(h, h.dbCf, "db.cf");

			ChildJvm auth = ChildJvm.run(h.dir, null, "ib.emma.main.AuthCipher");
			assertTrue(auth.out, auth.out.contains("successfully encrypted"));
			ChildJvm db = ChildJvm.run(h.dir, null, "ib.emma.main.DBCipher");
			assertTrue(db.out, db.out.contains("successfully encrypted"));
			String plainId = h.emmaCf.getProperty("auth.id").trim();
			load(h, h.emmaCf, "emma.cf");
			load(h, h.dbCf, "db.cf");
			assertNotEquals(plainId, h.emmaCf.getProperty("auth.id"));
			// the harness names the key file after the auth.id it writes, now the encrypted one; the agent looks for
			// the key of the id it has decrypted
			File cert = new File(h.dir, "cert");
			cert.mkdirs();
			Files.createSymbolicLink(new File(cert, plainId + "_pri.der").toPath(),
					Paths.get(h.emmaCf.getProperty("auth.id").trim() + "_pri.der"));
			assertNotEquals("emma", h.dbCf.getProperty("db0.user"));

			ResultSet rs = st.executeQuery("select coalesce(max(mt_pr), 0) from em_smt_tran");
			rs.next();
			long before = rs.getLong(1);
			try {
				ChildJvm mt = ChildJvm.run(h.dir, null, "ib.emma.main.TestMT", "-s=0", "-c=1");
				assertTrue(mt.out, mt.out.contains("SMT insert is completed."));
				// the rows are this agent's only, so no other EMMA on the database takes them
				assertEquals(4, st.executeUpdate("update em_smt_tran set emma_id = '" + id + "' where mt_pr > " + before
						+ " and content like 'Message %'"));

				h.start();
				long end = System.currentTimeMillis() + 60000;
				while (done(st, id) < 4 && System.currentTimeMillis() < end) {
					Thread.sleep(500);
				}
				assertEquals(h.log(), 4, done(st, id));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				st.executeUpdate("delete from em_smt_tran where emma_id = '" + id + "'");
			}
		}
	}

	private static void store(AgentHarness h, Properties p, String name) throws Exception {
		try (OutputStream o = new FileOutputStream(new File(h.dir, "conf/" + name))) {
			p.store(o, null);
		}
	}

	private static void load(AgentHarness h, Properties p, String name) throws Exception {
		p.clear();
		try (InputStream in = new FileInputStream(new File(h.dir, "conf/" + name))) {
			p.load(in);
		}
	}

	private static int done(Statement st, String id) throws Exception {
		ResultSet rs = st.executeQuery("select count(*) from em_smt_tran where emma_id = '" + id
				+ "' and msg_status = '3' and mt_report_code_ib = '1000'");
		rs.next();
		return rs.getInt(1);
	}
}
