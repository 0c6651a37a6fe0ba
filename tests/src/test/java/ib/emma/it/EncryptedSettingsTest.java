package ib.emma.it;

import static org.junit.Assert.assertArrayEquals;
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
 * (DB type 3, as README shows) and sends the rows: each gets the gateway's result 1000. TestMT's MMS rows name
 * test.jpg under file.path.mmsmt, which the gateway asks for (1006) for the stepped recipient numbers of -c=2.
 */
public class EncryptedSettingsTest {

	@Test
	public void agentRunsWithEncryptedSettingsAndSendsTestMtRows() throws Exception {
		// The id is "ec" plus at most eight clock digits. It is unique per run, so only this run's
		// rows are claimed and cleaned up.
		String id = "ec" + System.currentTimeMillis() % 100000000;
		try (AgentHarness h = new AgentHarness("--mt-res", "0..[29]0000001=1006");
				Connection c = DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"),
						h.dbCf.getProperty("db0.password"));
				Statement st = c.createStatement()) {
			h.emmaCf.setProperty("ha.emma.id", id);
			for (String p : new String[] { "smoreceiver", "mmoreceiver", "modistributor" }) {
				h.emmaCf.setProperty("process.use." + p, "0");
			}
			// The type, driver and URL must be set before the files are stored, because the tools
			// and the agent read them from conf. The connection c was opened before this and keeps
			// the harness's own URL.
			h.dbCf.setProperty("db0.type", "3");
			h.dbCf.setProperty("db0.driver", AgentHarness.MYSQL_DRIVER);
			h.dbCf.setProperty("db0.url", AgentHarness.MYSQL_URL);
			ChildJvm.workDir(h.dir);
			// Both files must be in conf before AuthCipher and DBCipher run, since the tools
			// rewrite them in place.
			store(h, h.emmaCf, "emma.cf");
			store(h, h.dbCf, "db.cf");

			ChildJvm auth = ChildJvm.run(h.dir, null, "ib.emma.main.AuthCipher");
			assertTrue(auth.out, auth.out.contains("successfully encrypted"));
			ChildJvm db = ChildJvm.run(h.dir, null, "ib.emma.main.DBCipher");
			assertTrue(db.out, db.out.contains("successfully encrypted"));
			// Read before the reload, because load clears the settings and brings back the
			// encrypted value.
			String plainId = h.emmaCf.getProperty("auth.id").trim();
			load(h, h.emmaCf, "emma.cf");
			load(h, h.dbCf, "db.cf");
			// A changed auth.id shows that AuthCipher rewrote the file.
			assertNotEquals(plainId, h.emmaCf.getProperty("auth.id"));
			// the harness names the key file after the auth.id it writes, now the encrypted one; the agent looks for
			// the key of the id it has decrypted
			File cert = new File(h.dir, "cert");
			cert.mkdirs();
			// The link target is relative, so it resolves inside cert next to the link.
			Files.createSymbolicLink(new File(cert, plainId + "_pri.der").toPath(),
					Paths.get(h.emmaCf.getProperty("auth.id").trim() + "_pri.der"));
			// A changed db0.user shows that DBCipher encrypted the DB credentials too.
			assertNotEquals("emma", h.dbCf.getProperty("db0.user"));

			// These are the highest keys before TestMT runs, or 0 on empty tables. The updates
			// below then touch only rows inserted after this point.
			ResultSet rs = st.executeQuery("select coalesce(max(mt_pr), 0), (select coalesce(max(mt_pr), 0) from em_mmt_tran) from em_smt_tran");
			rs.next();
			long before = rs.getLong(1), beforeMms = rs.getLong(2);
			byte[] jpg = { 1, 2, 3 };
			new File(h.dir, "attach_file/mmsmt").mkdirs();
			Files.write(new File(h.dir, "attach_file/mmsmt/test.jpg").toPath(), jpg);
			try {
				ChildJvm mt = ChildJvm.run(h.dir, null, "ib.emma.main.TestMT", "-s=0", "-c=1");
				assertTrue(mt.out, mt.out.contains("SMT insert is completed."));
				ChildJvm mms = ChildJvm.run(h.dir, null, "ib.emma.main.TestMT", "-s=2", "-c=2");
				assertTrue(mms.out, mms.out.contains("MMT insert is completed."));
				// the rows are this agent's only, so no other EMMA on the database takes them
				assertEquals(4, st.executeUpdate("update em_smt_tran set emma_id = '" + id + "' where mt_pr > " + before
						+ " and content like 'Message %'"));
				// The subject filter keeps out MMS rows that others insert after the snapshot. The
				// count must be exactly 8.
				assertEquals(8, st.executeUpdate("update em_mmt_tran set emma_id = '" + id + "' where mt_pr > " + beforeMms
						+ " and subject = 'test subject'"));

				h.start();
				// Polls every 500 ms for at most 60 s. The asserts after the loop print the agent
				// log if it timed out.
				long end = System.currentTimeMillis() + 60000;
				while ((done(st, "em_smt_tran", id) < 4 || done(st, "em_mmt_tran", id) < 8) && System.currentTimeMillis() < end) {
					Thread.sleep(500);
				}
				assertEquals(h.log(), 4, done(st, "em_smt_tran", id));
				assertEquals(h.log(), 8, done(st, "em_mmt_tran", id));
				// Each 1006 answer gives one file request, so this counts the rows whose
				// recipients match the --mt-res pattern.
				assertEquals(h.log(), 4, h.gateway.count("< MT_FILE_REQ "));
				// The upload key is the file sequence, the subpath, '@' and the file name. Here
				// the subpath is empty.
				assertArrayEquals(jpg, h.gateway.uploads.get("1_@test.jpg"));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				st.executeUpdate("delete from em_smt_tran where emma_id = '" + id + "'");
				// File rows go first, because the join finds them through the tran rows' emma_id.
				st.executeUpdate("delete f from em_mmt_file f join em_mmt_tran t using (attach_file_group_key) where t.emma_id = '" + id + "'");
				st.executeUpdate("delete from em_mmt_tran where emma_id = '" + id + "'");
			}
		}
	}

	/**
	 * Writes into the agent folder's conf with no header comment line.
	 */
	private static void store(AgentHarness h, Properties p, String name) throws Exception {
		try (OutputStream o = new FileOutputStream(new File(h.dir, "conf/" + name))) {
			p.store(o, null);
		}
	}

	private static void load(AgentHarness h, Properties p, String name) throws Exception {
		// Cleared first, so no key left out of the rewritten file stays from before.
		p.clear();
		try (InputStream in = new FileInputStream(new File(h.dir, "conf/" + name))) {
			p.load(in);
		}
	}

	/**
	 * Counts this run's final rows, status 3 with the gateway's 1000.
	 */
	private static int done(Statement st, String table, String id) throws Exception {
		ResultSet rs = st.executeQuery("select count(*) from " + table + " where emma_id = '" + id
				+ "' and msg_status = '3' and mt_report_code_ib = '1000'");
		rs.next();
		return rs.getInt(1);
	}
}
