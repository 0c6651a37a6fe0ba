package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * DB type 5 (the local PostgreSQL loaded with 002_ib/sql/postgresql.sql): an SMS MT row gets the gateway's result,
 * SMS and MMS MO land in the MO tables; with two databases (db0 the sample MariaDB, db1 PostgreSQL) each row gets its
 * result in its own database (the emma tag carries the DB index) and an MO for db1.monum lands in PostgreSQL.
 */
public class PostgreSqlTest {

	/**
	 * MoJobTest also reads this URL, together with the emma/emma login, to reach the same
	 * database.
	 */
	static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/emma";

	/**
	 * Sets all five connection keys for database index i. With i=0 it replaces the sample MariaDB.
	 * With i=1 it adds a second database, which also needs db.count=2 from the caller.
	 */
	private static void postgres(AgentHarness h, int i) {
		h.dbCf.setProperty("db" + i + ".type", "5");
		h.dbCf.setProperty("db" + i + ".driver", "org.postgresql.Driver");
		h.dbCf.setProperty("db" + i + ".url", PG_URL);
		h.dbCf.setProperty("db" + i + ".user", "emma");
		h.dbCf.setProperty("db" + i + ".password", "emma");
	}

	/**
	 * Switches off only the named workers; every other process.use key keeps the harness's value.
	 */
	private static void off(AgentHarness h, String... processes) {
		for (String p : processes) {
			h.emmaCf.setProperty("process.use." + p, "0");
		}
	}

	/**
	 * Gives only content, callback, recipient and emma_id, so every other column takes its table
	 * default. The generated key it returns is the mt_pr that tests look up and that the gateway
	 * reports as key=.
	 */
	private static long insertSmt(Connection c, String id, String text) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("insert into em_smt_tran (content, callback, recipient_num, emma_id)"
				+ " values (?, '0212345678', '01011112222', ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, text);
			ps.setString(2, id);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Waits (at most 60 s) for the row to be final; "msg_status/mt_report_code_ib/rs_id given". */
	private static String awaitResult(Connection c, long mtPr) throws Exception {
		// Polls every 300 ms and stops early only once msg_status is 3. Otherwise it returns the
		// last value read, so a timed-out row shows its state in the assert message, or null if it
		// never appeared.
		String r = null;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			try (PreparedStatement ps = c.prepareStatement("select msg_status, mt_report_code_ib, rs_id from em_smt_tran where mt_pr = ?")) {
				ps.setLong(1, mtPr);
				ResultSet rs = ps.executeQuery();
				// The third field only says whether rs_id is set: a finished row with code 1000
				// and an rs_id reads "3/1000/true".
				r = rs.next() ? rs.getString(1) + "/" + rs.getString(2) + "/" + (rs.getString(3) != null) : null;
			}
			if (r != null && r.startsWith("3/")) break;
		}
		return r;
	}

	/** Waits (at most 60 s) for a row of the query (one parameter) and gives its first column. */
	private static String awaitRow(Connection c, String sql, String param) throws Exception {
		// Returns the first column of the first matching row. A row whose first column is SQL null
		// also returns null, at once and without waiting further.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setString(1, param);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) return rs.getString(1);
			}
		}
		return null;
	}

	/**
	 * Expects a one-row aggregate such as count(*); rs.next() is not checked.
	 */
	private static int count(Connection c, String sql, String param) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void delete(Connection c, String sql, String param) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			ps.executeUpdate();
		}
	}

	@Test
	public void smsMtRowGetsTheGatewayResult() throws Exception {
		// The id goes into ha.emma.id and emma_id, so only this agent picks up the row and the
		// finally block deletes only it.
		String id = "p" + System.currentTimeMillis() % 100000000;
		try (AgentHarness h = new AgentHarness(); Connection pg = DriverManager.getConnection(PG_URL, "emma", "emma")) {
			postgres(h, 0);
			h.emmaCf.setProperty("ha.emma.id", id);
			// With the MMS collector and all MO workers off, only the SMS MT path runs.
			off(h, "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor");
			try {
				long mtPr = insertSmt(pg, id, "postgres sms");
				h.start();
				assertEquals(h.log(), "3/1000/true", awaitResult(pg, mtPr));
				// Checks that the key the gateway received is this row's mt_pr.
				assertTrue(h.gateway.await("MT_SMS_REQ key=" + mtPr + " ", 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				delete(pg, "delete from em_smt_tran where emma_id = ?", id);
			}
		}
	}

	@Test
	public void smsAndMmsMoLandInTheMoTables() throws Exception {
		// The same text serves as SMS content and MMS body, so every lookup and cleanup below goes
		// by it.
		String text = "pg mo " + System.nanoTime();
		try (AgentHarness h = new AgentHarness(); Connection pg = DriverManager.getConnection(PG_URL, "emma", "emma")) {
			postgres(h, 0);
			off(h, "smtcollector", "mmtcollector", "mtsender", "mtreceiver", "mtdistributor");
			File pic = new File(h.dir, "pic.jpg");
			Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
			try {
				h.start();
				h.gateway.pushMoSms("15881234", "01099990000", "01099990000", text);
				h.gateway.pushMoMms("15881234", "01099990000", "01099990000", "pg subject", text, pic);
				assertEquals(h.log(), "15881234/01099990000/3", awaitRow(pg,
						"select mo_num || '/' || originator || '/' || msg_status from em_smo_tran where content = ?", text));
				String key = awaitRow(pg, "select client_msg_key from em_mmo_tran where content = ?", text);
				assertTrue(h.log(), key != null);
				// Subpath and file name joined give the saved file's path under
				// attach_file/mmsmo/.
				String file = awaitRow(pg, "select attach_file_subpath || attach_file_name from em_mmo_file where client_msg_key = ?", key);
				assertTrue(file, new File(h.dir, "attach_file/mmsmo/" + file).isFile());
				assertEquals(h.log(), 0, h.stop());
			} finally {
				delete(pg, "delete from em_smo_tran where content = ?", text);
				// File rows go before their em_mmo_tran rows, because the subquery finds them
				// through those rows.
				delete(pg, "delete from em_mmo_file where client_msg_key in (select client_msg_key from em_mmo_tran where content = ?)", text);
				delete(pg, "delete from em_mmo_tran where content = ?", text);
			}
		}
	}

	@Test
	public void moThatTheDatabaseRefusesIsStoredOnceItIsAccepted() throws Exception {
		String text = "pg mo refused " + System.nanoTime();
		try (AgentHarness h = new AgentHarness(); Connection pg = DriverManager.getConnection(PG_URL, "emma", "emma");
				Statement st = pg.createStatement()) {
			postgres(h, 0);
			off(h, "smtcollector", "mmtcollector", "mtsender", "mtreceiver", "mtdistributor");
			File pic = new File(h.dir, "pic.jpg");
			Files.write(pic.toPath(), new byte[7]);
			st.execute("select sp_em_smo_create(), sp_em_mmo_create()");
			// The check refuses only this run's text, so no other SMS MO is affected.
			st.execute("alter table em_smo_tran add constraint it_refused check (content <> '" + text + "')");
			// The size 7 matches the 7-byte pic written above, so every attachment of this MMS MO
			// is refused.
			st.execute("alter table em_mmo_file add constraint it_refused check (attach_file_size <> 7)");
			try {
				h.start();
				h.gateway.pushMoSms("15881234", "01099990000", "01099990000", text);
				h.gateway.pushMoMms("15881234", "01099990000", "01099990000", "pg subject", text, pic);
				// Both insert errors must be logged before the constraints are dropped. A row
				// found afterwards then proves the MO was kept and retried.
				assertTrue(h.log(), h.awaitLog("SMS MO insert error", 60000) && h.awaitLog("MMS MO File insert error", 60000));
				st.execute("alter table em_smo_tran drop constraint it_refused");
				st.execute("alter table em_mmo_file drop constraint it_refused");
				// both went back to the queue instead of being lost, and are stored now
				assertEquals(h.log(), "3", awaitRow(pg, "select msg_status from em_smo_tran where content = ?", text));
				String key = awaitRow(pg, "select client_msg_key from em_mmo_tran where content = ?", text);
				assertTrue(h.log(), key != null);
				assertEquals("7", awaitRow(pg, "select attach_file_size from em_mmo_file where client_msg_key = ?", key));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				// "if exists" is needed because the try body may already have dropped the
				// constraints, or may have failed before dropping them.
				st.execute("alter table em_smo_tran drop constraint if exists it_refused");
				st.execute("alter table em_mmo_file drop constraint if exists it_refused");
				delete(pg, "delete from em_smo_tran where content = ?", text);
				delete(pg, "delete from em_mmo_file where client_msg_key in (select client_msg_key from em_mmo_tran where content = ?)", text);
				delete(pg, "delete from em_mmo_tran where content = ?", text);
			}
		}
	}

	@Test
	public void twoDatabasesKeepTheirRowsAndMoGoesByServiceNumber() throws Exception {
		String id = "q" + System.currentTimeMillis() % 100000000;
		// For example, a clock ending in 4321 gives "15774321". The MO below is pushed to exactly
		// this number, which db1.monum routes to PostgreSQL.
		String monum = "1577" + System.currentTimeMillis() % 10000;
		String text = "db1 mo " + System.nanoTime();
		try (AgentHarness h = new AgentHarness(); Connection pg = DriverManager.getConnection(PG_URL, "emma", "emma");
				Connection maria = DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"),
						h.dbCf.getProperty("db0.password"))) {
			h.dbCf.setProperty("db.count", "2");
			postgres(h, 1);
			h.dbCf.setProperty("db1.monum", monum);
			h.emmaCf.setProperty("ha.emma.id", id);
			// Leaves the SMS MT and SMS MO workers on, so MT results and MO routing run in one
			// agent.
			off(h, "mmtcollector", "mmoreceiver");
			try {
				// One MT row per database, both with the same emma_id; each must be finished in
				// the database it came from.
				long inMaria = insertSmt(maria, id, "to db0");
				long inPg = insertSmt(pg, id, "to db1");
				h.start();
				h.gateway.pushMoSms(monum, "01099990000", "01099990000", text);
				assertEquals(h.log(), "3/1000/true", awaitResult(maria, inMaria));
				assertEquals(h.log(), "3/1000/true", awaitResult(pg, inPg));
				// emmaTag carries the database index: 0 for the MariaDB row, 1 for the PostgreSQL
				// row.
				assertTrue(h.gateway.await("key=" + inMaria + " order=0 .* emmaTag=0 ", 0));
				assertTrue(h.gateway.await("key=" + inPg + " order=0 .* emmaTag=1 ", 0));
				assertEquals(h.log(), monum, awaitRow(pg, "select mo_num from em_smo_tran where content = ?", text));
				// The routed MO must not also appear in db0.
				assertEquals(0, count(maria, "select count(*) from em_smo_tran where content = ?", text));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				// Each database is cleaned by the same id, and PostgreSQL also loses the routed MO
				// row.
				delete(maria, "delete from em_smt_tran where emma_id = ?", id);
				delete(pg, "delete from em_smt_tran where emma_id = ?", id);
				delete(pg, "delete from em_smo_tran where content = ?", text);
			}
		}
	}
}
