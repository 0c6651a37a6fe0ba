package ib.emma.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 4, MMS/LMS MT on MariaDB with the gateway stand-in: rows of em_mmt_tran (2 MMS with an attachment group in
 * em_mmt_file, 3 LMS; broadcast recipients in em_mmt_client) are collected, checked, sent as MT_MMS_REQ; when the
 * gateway answers 1006 the files under file.path.mmsmt (or fetched over HTTP) are uploaded with MT_FILE_REQ and the
 * reports come back onto the rows; LogTransfer and TranDeleter take the MMS tables too.
 */
public class MmsMtTest {

	/** Recipients the stand-in answers with 1006 (send the attachments). */
	static final String ASKS_FILES = "0107777.*=1006";

	/**
	 * The group lies between 1,000,000,000 and 1,999,999,999, so group+9 still fits in an int. For
	 * example, millis % 1e9 = 234567890 gives 1234567890.
	 */
	private final int group = 1000000000 + (int) (System.currentTimeMillis() % 1000000000L);

	static Connection db(AgentHarness h) throws Exception {
		return DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"), h.dbCf.getProperty("db0.password"));
	}

	static void exec(Connection c, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1.
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	/** The first column of the first row (null if none or the table, a month's log table, is missing yet). */
	static String string(Connection c, String sql, Object... params) throws Exception {
		return SmsMtJobTest.one(c, sql, params);
	}

	/** Waits (at most 60 s) until the query's first column is want (null: no row); the last value seen. */
	static String await(Connection c, String want, String sql, Object... params) throws Exception {
		String v = null;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			v = string(c, sql, params);
			// Objects.equals lets a want of null match "no row".
			if (Objects.equals(want, v)) break;
		}
		return v;
	}

	/** An em_mmt_tran row of this EMMA; its mt_pr. */
	static long insertMmt(Connection c, String id, String serviceType, String to, String content, int group, String broadcast) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("insert into em_mmt_tran (subject, content, callback, recipient_num, service_type,"
				+ " broadcast_yn, attach_file_group_key, emma_id) values ('it subject', ?, '0212345678', ?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, content);
			ps.setString(2, to);
			ps.setString(3, serviceType);
			ps.setString(4, broadcast);
			ps.setInt(5, group);
			ps.setString(6, id);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	static String result(long mtPr) {
		// ifnull keeps the concat from becoming null while the code is unset, so a pending row
		// reads like "1/".
		return "select concat(msg_status, '/', ifnull(mt_report_code_ib, '')) from em_mmt_tran where mt_pr = " + mtPr;
	}

	private AgentHarness agent(String id, String... gatewayArgs) throws Exception {
		AgentHarness h = new AgentHarness(gatewayArgs);
		h.emmaCf.setProperty("ha.emma.id", id);
		// The SMS collector and the MO processes are off, so only MMS MT runs.
		for (String p : new String[] { "smtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
			h.emmaCf.setProperty("process.use." + p, "0");
		}
		return h;
	}

	private void cleanUp(Connection c, String id, String month) throws Exception {
		exec(c, "delete from em_mmt_client where mt_pr in (select mt_pr from em_mmt_tran where emma_id = ?)", id);
		exec(c, "delete from em_mmt_tran where emma_id = ?", id);
		// The range group..group+9 covers the groups group+1 to group+3 that the refusal test
		// uses.
		exec(c, "delete from em_mmt_file where attach_file_group_key between ? and ?", group, group + 9);
		if (month != null) {
			try {
				// Client log rows go first, because their subquery needs the log master rows.
				exec(c, "delete from em_mmt_client_log_" + month + " where mt_pr in (select mt_pr from em_mmt_log_" + month + " where emma_id = ?)", id);
				exec(c, "delete from em_mmt_log_" + month + " where emma_id = ?", id);
			} catch (SQLException e) {
				// 1146 means the month's log table does not exist yet, and that is ignored.
				if (e.getErrorCode() != 1146) throw e;
			}
		}
	}

	/**
	 * A broadcast MMS (two recipients in em_mmt_client) with two files, one in a sub folder, and an LMS: the gateway asks
	 * for the files, gets their bytes, and reports; each recipient and the LMS get 1000, and LogTransfer moves the rows
	 * (the master once its recipients are final) to the month's MMS log tables.
	 */
	@Test
	public void mmsWithTwoFilesAndLmsGetTheirResults() throws Exception {
		String id = "mm" + System.currentTimeMillis() % 100000000;
		try (AgentHarness h = agent(id, "--mt-res", ASKS_FILES); Connection c = db(h)) {
			h.emmaCf.setProperty("process.use.logtransfer", "1");
			h.emmaCf.setProperty("logtransfer.interval", "2");
			// 3000 bytes with the first and last byte marked, so a cut or shifted upload fails the
			// compare.
			byte[] jpg = "jpeg bytes".getBytes(StandardCharsets.UTF_8), png = new byte[3000];
			png[0] = 1;
			png[2999] = 2;
			File dir = new File(h.dir, "attach_file/mmsmt/img");
			dir.mkdirs();
			// a.jpg sits directly in mmsmt and b.png under img/, matching the subpaths '' and
			// 'img/'.
			Files.write(new File(dir.getParentFile(), "a.jpg").toPath(), jpg);
			Files.write(new File(dir, "b.png").toPath(), png);
			// The month comes from the database clock and names the log tables.
			String month = string(c, "select date_format(now(), '%Y%m')");
			exec(c, "insert into em_mmt_file (attach_file_group_key, attach_file_seq, attach_file_subpath, attach_file_name)"
					+ " values (?, 1, '', 'a.jpg'), (?, 2, 'img/', 'b.png')", group, group);
			// A broadcast master has no recipient of its own. Its recipients are the em_mmt_client
			// rows.
			long mms = insertMmt(c, id, "2", null, "mms " + id, group, "Y");
			exec(c, "insert into em_mmt_client (mt_pr, mt_seq, recipient_num) values (?, 1, '01077770001'), (?, 2, '01077770002')", mms, mms);
			long lms = insertMmt(c, id, "3", "01033334444", "lms " + id, 0, "N");
			try {
				h.start();
				String log = "select concat(msg_status, '/', ifnull(mt_report_code_ib, '')) from em_mmt_log_" + month + " where mt_pr = ?";
				assertEquals(h.log(), "3/1000", await(c, "3/1000", log, lms));
				// The master row in the log reads status 2, while its recipients carry 3/1000.
				assertEquals(h.log(), "2", await(c, "2", "select msg_status from em_mmt_log_" + month + " where mt_pr = ?", mms));
				String clients = "select group_concat(mt_seq, '/', msg_status, '/', mt_report_code_ib order by mt_seq) from em_mmt_client_log_"
						+ month + " where mt_pr = ?";
				assertEquals(h.log(), "1/3/1000,2/3/1000", await(c, "1/3/1000,2/3/1000", clients, mms));
				// null means neither row is left in em_mmt_tran.
				assertEquals(null, string(c, "select mt_pr from em_mmt_tran where mt_pr in (?, ?)", mms, lms));
				assertTrue(h.gateway.await("< MT_MMS_REQ .*key=" + mms + " to=01077770001,01077770002 .*files=1_@a.jpg 2_img\\?@b.png", 0));
				// The LMS is sent with an empty file list.
				assertTrue(h.gateway.await("< MT_MMS_REQ .*key=" + lms + " to=01033334444 .*files=$", 0));
				assertArrayEquals(jpg, h.gateway.uploads.get("1_@a.jpg"));
				assertArrayEquals(png, h.gateway.uploads.get("2_img?@b.png"));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				cleanUp(c, id, month);
			}
		}
	}

	/**
	 * What the collector refuses (E914 MMS group without files, E920 LMS with a group, E921 MMS without a group, also a
	 * broadcast one with its recipient, E917 a
	 * recipient on the DB ban list, E916 one in the gateway's ban file, E915 the same recipient and text again) and what
	 * the sender cannot upload when the gateway asks for it (a file missing on disk, a path leaving file.path.mmsmt):
	 * each row gets its code, nothing refused reaches the gateway.
	 */
	@Test
	public void refusedRowsAndFilesGetTheirCodes() throws Exception {
		String id = "mr" + System.currentTimeMillis() % 100000000;
		File ban = Files.createTempDirectory("emma-ban").toFile();
		File block = new File(ban, "emmatest.block.20991231");
		// One banned MMS MT recipient per line, prefixed with "mmt:".
		Files.write(block.toPath(), "mmt:01055550001\n".getBytes(StandardCharsets.UTF_8));
		try (AgentHarness h = agent(id, "--mt-res", ASKS_FILES, "--block", block.getPath()); Connection c = db(h)) {
			// Duplicate checking must be on for the second "twice" row to get E915.
			h.emmaCf.setProperty("dupcheck.mmsmt", "1");
			// secret.jpg lies outside attach_file/mmsmt. The subpath '../../' from there reaches
			// it.
			Files.write(new File(h.dir, "secret.jpg").toPath(), new byte[] { 9 });
			new File(h.dir, "attach_file/mmsmt").mkdirs();
			Files.write(new File(h.dir, "attach_file/mmsmt/ok.jpg").toPath(), new byte[] { 1 });
			exec(c, "insert into em_mmt_file (attach_file_group_key, attach_file_seq, attach_file_subpath, attach_file_name) values"
					+ " (?, 1, '', 'ok.jpg'), (?, 1, '', 'gone.jpg'), (?, 1, '../../', 'secret.jpg')", group, group + 2, group + 3);
			exec(c, "insert into em_banlist (service_type, ban_type, content) values ('2', 'R', '01055550002')");
			long noFiles = insertMmt(c, id, "2", "01055550010", "no files " + id, group + 1, "N");
			long lmsGroup = insertMmt(c, id, "3", "01055550011", "lms group " + id, group, "N");
			long noGroup = insertMmt(c, id, "2", "01055550012", "no group " + id, 0, "N");
			long broadcast = insertMmt(c, id, "2", null, "broadcast no group " + id, 0, "Y");
			exec(c, "insert into em_mmt_client (mt_pr, mt_seq, recipient_num) values (?, 1, '01055550014')", broadcast);
			long dbBan = insertMmt(c, id, "2", "01055550002", "db ban " + id, group, "N");
			long fileBan = insertMmt(c, id, "2", "01055550001", "file ban " + id, group, "N");
			long first = insertMmt(c, id, "2", "01055550013", "twice " + id, group, "N");
			// Same recipient and same text as first, so only first is sent.
			long again = insertMmt(c, id, "2", "01055550013", "twice " + id, group, "N");
			// Recipients 0107777… get 1006, so the sender has to find the file and fails.
			long missing = insertMmt(c, id, "2", "01077770010", "missing " + id, group + 2, "N");
			long outside = insertMmt(c, id, "2", "01077770011", "outside " + id, group + 3, "N");
			try {
				h.start();
				assertEquals(h.log(), "3/1000", await(c, "3/1000", result(first)));
				assertEquals(h.log(), "3/E915", await(c, "3/E915", result(again)));
				assertEquals(h.log(), "3/E914", await(c, "3/E914", result(noFiles)));
				assertEquals(h.log(), "3/E920", await(c, "3/E920", result(lmsGroup)));
				assertEquals(h.log(), "3/E921", await(c, "3/E921", result(noGroup)));
				assertEquals(h.log(), "3/E921", await(c, "3/E921", result(broadcast)));
				assertEquals("3/E921", string(c, "select concat(msg_status, '/', mt_report_code_ib) from em_mmt_client where mt_pr = ?", broadcast));
				assertEquals(h.log(), "3/E917", await(c, "3/E917", result(dbBan)));
				assertEquals(h.log(), "3/E916", await(c, "3/E916", result(fileBan)));
				assertEquals(h.log(), "3/E912", await(c, "3/E912", result(missing)));
				assertEquals(h.log(), "3/E912", await(c, "3/E912", result(outside)));
				for (long refused : new long[] { again, noFiles, lmsGroup, noGroup, broadcast, dbBan, fileBan }) {
					assertFalse(h.gateway.await("MT_MMS_REQ .*key=" + refused + " ", 0));
				}
				// A file that cannot be read or lies outside the folder is never uploaded.
				assertFalse(h.gateway.await("< MT_FILE_REQ key=(" + missing + "|" + outside + ") ", 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				exec(c, "delete from em_banlist where content = '01055550002'");
				cleanUp(c, id, null);
				block.delete();
				ban.delete();
			}
		}
	}

	/**
	 * file.type.mmsmt=http: the sender fetches the attachment from file.path.mmsmt as a URL (a loopback HTTP server) and
	 * uploads its bytes; the final row is then deleted by TranDeleter.
	 */
	@Test
	public void httpAttachmentIsFetchedAndFinalRowDeleted() throws Exception {
		String id = "mh" + System.currentTimeMillis() % 100000000;
		byte[] gif = "GIF89a http bytes".getBytes(StandardCharsets.UTF_8);
		// Port 0 on loopback picks a free port. The handler below always answers 200 with the
		// bytes.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/mms/x.gif", e -> {
			e.sendResponseHeaders(200, gif.length);
			e.getResponseBody().write(gif);
			e.close();
		});
		http.start();
		try (AgentHarness h = agent(id, "--mt-res", ASKS_FILES); Connection c = db(h)) {
			h.emmaCf.setProperty("file.type.mmsmt", "http");
			// The trailing slash matters: the attachment name is appended to this URL.
			h.emmaCf.setProperty("file.path.mmsmt", "http://127.0.0.1:" + http.getAddress().getPort() + "/mms/");
			h.emmaCf.setProperty("process.use.trandeleter", "1");
			h.emmaCf.setProperty("trandeleter.interval", "2");
			exec(c, "insert into em_mmt_file (attach_file_group_key, attach_file_seq, attach_file_name) values (?, 1, 'x.gif')", group);
			long mms = insertMmt(c, id, "2", "01077770020", "http " + id, group, "N");
			try {
				h.start();
				// The report answer must come first. The loop after it then waits for TranDeleter
				// to remove the row.
				assertTrue(h.log(), h.gateway.await("< MT_REPORT_RES .*key=" + mms + "$", 60000));
				assertEquals(h.log(), null, await(c, null, "select 'still there' from em_mmt_tran where mt_pr = ?", mms));
				assertArrayEquals(gif, h.gateway.uploads.get("1_@x.gif"));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				cleanUp(c, id, null);
			}
		} finally {
			// Stopped only after the agent and connection are closed.
			http.stop(0);
		}
	}
}
