/*
 * Runs the agent against MariaDB in two scenarios and holds the helpers that SmsMtBranchesTest
 * imports. Each test builds a harness with harness(), opens its own JDBC connection with db(), and
 * inserts waiting rows through smt() or broadcast() before h.start(). It then polls the database
 * with await() until the agent has handled them, and in finally deletes its rows with clean() by
 * the fresh emma_id. one() and await() return strings, so checks compare text such as "3 1000".
 */
package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

/**
 * Job SMS/URL MT on MariaDB with the gateway stand-in: rows inserted in em_smt_tran (single SMS, callback URL,
 * broadcast with em_smt_client) get the gateway's results and LogTransfer moves them to the monthly log tables;
 * outside the collector's run time rows fail with E919 and TranDeleter deletes finished rows.
 */
public class SmsMtJobTest {

	@Test
	public void rowsGetTheGatewayResultsAndMoveToTheLogTables() throws Exception {
		try (AgentHarness h = harness(); Connection c = db(h)) {
			String id = h.emmaCf.getProperty("ha.emma.id");
			// LogTransfer on, with interval 1, so finished rows reach the monthly log tables
			// within the wait.
			h.emmaCf.setProperty("process.use.logtransfer", "1");
			h.emmaCf.setProperty("logtransfer.interval", "1");
			// Six-digit year-month suffix of this month's log tables.
			String month = one(c, "select date_format(now(), '%Y%m')");
			try {
				long sms = smt(c, id, "0", "S", "hello", "0212345678", "01081110001", 0, null);
				// Service type "1" is the URL message; its content is the link.
				long url = smt(c, id, "1", "S", "http://localhost/7", "0212345678", "01081110002", 0, null);
				long bc = broadcast(c, id, "to many", "01081110011", "01081110012");
				h.start();
				// While the log table is missing one() gives null, so await keeps polling instead
				// of failing.
				assertEquals(h.log(), "2", await(c, "2", 60000, "select count(*) from em_smt_client_log_" + month + " where mt_pr = ?", bc));
				// Three master rows: the SMS, the URL and the broadcast.
				assertEquals("3", await(c, "3", 10000, "select count(*) from em_smt_log_" + month + " where emma_id = ?", id));
				assertEquals("0", one(c, "select count(*) from em_smt_tran where emma_id = ?", id));
				// The last term is 1 only when both rs_id and date_rslt were set.
				String result = "select concat(msg_status, ' ', mt_report_code_ib, ' ', rs_id is not null and date_rslt is not null) from em_smt_log_"
						+ month + " where mt_pr = ?";
				assertEquals("3 1000 1", one(c, result, sms));
				assertEquals("3 1000 1", one(c, result, url));
				assertEquals("1:1000,2:1000", one(c, "select group_concat(mt_seq, ':', mt_report_code_ib order by mt_seq) from em_smt_client_log_"
						+ month + " where mt_pr = ?", bc));
				// The trailing space stops the number from matching a longer one.
				assertTrue(h.gateway.await("MT_SMS_REQ.* key=" + sms + " to=01081110001 ", 0));
				assertTrue(h.gateway.await("MT_URL_REQ.* key=" + url + " to=01081110002 ", 0));
				// The broadcast goes as one request with its recipients joined by commas.
				assertTrue(h.gateway.await("MT_SMS_REQ.* key=" + bc + " to=01081110011,01081110012 ", 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				clean(c, id);
			}
		}
	}

	@Test
	public void outsideTheRunTimeRowsFailWithE919AndTranDeleterDeletesThem() throws Exception {
		try (AgentHarness h = harness(); Connection c = db(h)) {
			String id = h.emmaCf.getProperty("ha.emma.id");
			DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
			// The run window opens 60 minutes from now and closes at 120, so the row is requested
			// outside it; overtimefail=1 makes it fail with E919.
			h.emmaCf.setProperty("runtime.collector.start", LocalTime.now().plusMinutes(60).format(hhmm));
			h.emmaCf.setProperty("runtime.collector.end", LocalTime.now().plusMinutes(120).format(hhmm));
			h.emmaCf.setProperty("runtime.collector.overtimefail", "1");
			h.emmaCf.setProperty("process.use.trandeleter", "1");
			// TranDeleter runs every 10 units, and the test waits up to 40 s for the row to go.
			h.emmaCf.setProperty("trandeleter.interval", "10");
			try {
				long pr = smt(c, id, "0", "S", "at night", "0212345678", "01071110001", 0, null);
				h.start();
				assertEquals(h.log(), "3 E919", await(c, "3 E919", 30000, "select concat(msg_status, ' ', mt_report_code_ib) from em_smt_tran where mt_pr = ?", pr));
				assertEquals(h.log(), "0", await(c, "0", 40000, "select count(*) from em_smt_tran where mt_pr = ?", pr));
				assertFalse(h.gateway.await("to=01071110001", 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				clean(c, id);
			}
		}
	}

	/** The harness for SMS/URL MT only; its rows are the ones stamped with its fresh ha.emma.id. */
	static AgentHarness harness(String... gatewayArgs) throws Exception {
		AgentHarness h = new AgentHarness(gatewayArgs);
		// nanoTime modulo 100000000 keeps at most eight digits: 123456789012 gives "t756789012".
		h.emmaCf.setProperty("ha.emma.id", "t7" + System.nanoTime() % 100000000);
		// Turns off the MMS collector and the MO processes, leaving SMS MT and the rest as
		// configured.
		for (String p : new String[] { "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
			h.emmaCf.setProperty("process.use." + p, "0");
		}
		return h;
	}

	static Connection db(AgentHarness h) throws SQLException {
		return DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"), h.dbCf.getProperty("db0.password"));
	}

	/** A waiting row as a customer inserts it (ttl null: db.ttl), requested minutesAgo; its mt_pr. */
	static long smt(Connection c, String id, String serviceType, String priority, String content, String callback, String to,
			int minutesAgo, Integer ttl) throws SQLException {
		// A null ttl is bound as SQL NULL; date_client_req is set minutesAgo before the database's
		// now().
		return insert(c, "insert into em_smt_tran (priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status,"
				+ " recipient_num, country_code, ttl, emma_id) values (?, now() - interval ? minute, ?, ?, ?, 'N', '1', ?, '82', ?, ?)",
				priority, minutesAgo, content, callback, serviceType, to, ttl, id);
	}

	/** A broadcast SMS: the master on hold, its recipients in em_smt_client, then the master waiting; its mt_pr. */
	static long broadcast(Connection c, String id, String content, String... to) throws SQLException {
		// The master starts on hold (status 9) with the first recipient, so it is not taken before
		// its client rows exist; only then is it set to 1.
		long pr = insert(c, "insert into em_smt_tran (content, callback, service_type, broadcast_yn, msg_status, recipient_num, emma_id)"
				+ " values (?, '0212345678', '0', 'Y', '9', ?, ?)", content, to[0], id);
		for (int i = 0; i < to.length; i++) {
			insert(c, "insert into em_smt_client (mt_pr, mt_seq, msg_status, recipient_num, country_code) values (?, ?, '1', ?, '82')", pr, i + 1, to[i]);
		}
		// insert() also runs this update; with no generated key it returns 0, which is ignored.
		insert(c, "update em_smt_tran set msg_status = '1' where mt_pr = ?", pr);
		return pr;
	}

	static long insert(Connection c, String sql, Object... args) throws SQLException {
		// Returns the first generated key (the new mt_pr), or 0 when there is none.
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	/** The first column of the first row (null if none or the table is missing). */
	static String one(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			// MariaDB error 1146 is a missing table; a monthly log table that does not exist yet
			// reads as no row.
			if (e.getErrorCode() == 1146) return null;
			throw e;
		}
	}

	/** Polls sql until it gives expected or ms pass; its last value. */
	static String await(Connection c, String expected, long ms, String sql, Object... args) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String v;
		// Queries at least once even with ms 0, then every 200 ms; the last value is returned even
		// on timeout, so a failing assert shows it.
		while (!expected.equals(v = one(c, sql, args)) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		return v;
	}

	/** Deletes the rows of this EMMA from the tran tables and this and last month's log tables. */
	static void clean(Connection c, String id) throws SQLException {
		// Last month's tables too, for rows moved to a log table before the month changed.
		String month = one(c, "select date_format(now(), '%Y%m')"), last = one(c, "select date_format(now() - interval 1 month, '%Y%m')");
		for (String[] t : new String[][] { { "em_smt_client", "em_smt_tran" }, { "em_smt_client_log_" + month, "em_smt_log_" + month },
				{ "em_smt_client_log_" + last, "em_smt_log_" + last } }) {
			try (Statement s = c.createStatement()) {
				// Client rows are deleted first, through a join on their master's emma_id, because
				// they carry no emma_id of their own.
				s.executeUpdate("delete d from " + t[0] + " d join " + t[1] + " m using (mt_pr) where m.emma_id = '" + id + "'");
				s.executeUpdate("delete from " + t[1] + " where emma_id = '" + id + "'");
			} catch (SQLException e) {
				// A missing log table is skipped; any other error is raised.
				if (e.getErrorCode() != 1146) throw e;
			}
		}
	}
}
