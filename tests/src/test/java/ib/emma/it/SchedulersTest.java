package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ib.stub.gateway.GatewayStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Job 7, the schedulers, each run from the agent's start on MariaDB with the gateway stand-in. The daily ones
 * are set by emma.cf to start a minute ahead instead of at 04:00.
 */
public class SchedulersTest {

	/**
	 * JobScheduler: a row of this EMMA queued three days ago and never reported is finished (2000) and moved to the log;
	 * so is a broadcast of then, its two recipients and, in the same run, its master.
	 */
	@Test
	public void jobSchedulerMovesPastRowsToTheLog() throws Exception {
		String id = "js" + System.currentTimeMillis() % 100000000;
		try (AgentHarness h = agent(id, "jobscheduler"); Connection c = db(h)) {
			// Status 2 with a request three days back makes the row past and unreported for the
			// job scheduler.
			long pr = insertMt(c, id, "01011112222", "past", "2", "now() - interval 3 day");
			// A broadcast master has no recipient of its own. Its recipients are the em_smt_client
			// rows below.
			long bc = insertMt(c, id, null, "past broadcast", "2", "now() - interval 3 day");
			exec(c, "update em_smt_tran set broadcast_yn = 'Y' where mt_pr = ?", bc);
			exec(c, "insert into em_smt_client (mt_pr, mt_seq, msg_status, recipient_num) values (?, 1, '2', '01011113333'), (?, 2, '2', '01011114444')", bc, bc);
			// The log table is the one of the current month, not of the rows' request date.
			String month = new SimpleDateFormat("yyyyMM").format(new Date()), log = "em_smt_log_" + month;
			try {
				h.start();
				// 90 s because the scheduler starts up to a minute after the agent.
				awaitLog(h, "Moving of Past SMSMT has been performed successfully", 90000);
				assertEquals(0, count(c, "select count(*) from em_smt_tran where mt_pr in (?, ?)", pr, bc));
				assertEquals(1, count(c, "select count(*) from " + log + " where mt_pr = ? and msg_status = '3' and mt_report_code_ib = '2000'", pr));
				assertEquals(1, count(c, "select count(*) from " + log + " where mt_pr = ?", bc));
				assertEquals(2, count(c, "select count(*) from em_smt_client_log_" + month + " where mt_pr = ? and mt_report_code_ib = '2000'", bc));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				SmsMtJobTest.clean(c, id);
			}
		}
	}

	/** StatisticsScheduler: yesterday's SMS rows in the log table are counted per result code into em_statistics. */
	@Test
	public void statisticsSchedulerCountsYesterdaysLogRows() throws Exception {
		String id = "st" + System.currentTimeMillis() % 100000000;
		// Result codes derived from the id digits, so this run's em_statistics rows can be told
		// apart and deleted. Example: "st12345678" gives "X12345678" and "Y12345678".
		String ok = "X" + id.substring(2), bad = "Y" + id.substring(2);
		try (AgentHarness h = agent(id, "statscheduler"); Connection c = db(h)) {
			// Yesterday's month is taken from the database clock, the same clock curdate() uses in
			// the statistics query.
			String month = string(c, "select date_format(curdate() - interval 1 day, '%Y%m')");
			// Yesterday's month may not have a log table yet.
			exec(c, "create table if not exists em_smt_log_" + month + " like em_smt_tran");
			exec(c, "create table if not exists em_smt_client_log_" + month + " like em_smt_client");
			String insert = "insert into em_smt_log_" + month + " (content, callback, recipient_num, emma_id, msg_status, mt_report_code_ib,"
					+ " reg_date) values ('stat', '0212345678', '01011112222', ?, '3', ?, curdate() - interval 12 hour)";
			for (String code : new String[] { ok, ok, bad }) exec(c, insert, id, code);
			try {
				h.start();
				awaitLog(h, "Daily statistics data has been made successfully", 90000);
				String stat = "select cnt from em_statistics where stat_date = curdate() - interval 1 day and service_type = '0' and report_code = ?";
				assertEquals(2, count(c, stat, ok));
				assertEquals(1, count(c, stat, bad));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				exec(c, "delete from em_smt_log_" + month + " where emma_id = ?", id);
				exec(c, "delete from em_statistics where report_code in (?, ?)", ok, bad);
			}
		}
	}

	/** UserScheduler: callback.use.userscheduler without a class name runs the default SampleUSCCallback for db 0. */
	@Test
	public void userSchedulerRunsTheUserCallback() throws Exception {
		// No worker is switched on; only the user scheduler runs.
		try (AgentHarness h = agent(" ")) {
			h.emmaCf.setProperty("callback.use.userscheduler", "1");
			// A minute ahead, so the run can take up to about a minute; hence the 90 s wait.
			h.emmaCf.setProperty("runtime.userscheduler.start", aMinuteAhead());
			h.start();
			awaitLog(h, "SampleUSCCallback - USC run db=0 of 1", 90000);
			awaitLog(h, "user timertask has been performed successfully", 5000);
			assertEquals(h.log(), 0, h.stop());
		}
	}

	/**
	 * SessionMonitor: the SMS collector's session goes through que/sess_info.que into em_status, its count updated.
	 * The session record holds two bytes of ha.emma.id.
	 */
	@Test
	public void sessionMonitorWritesTheWorkersStatus() throws Exception {
		// Fixed, not time-suffixed, because the session record holds only two bytes of the id.
		// Earlier rows are deleted first instead.
		String id = "sm";
		try (AgentHarness h = agent(id, "sessionmonitor", "smtcollector"); Connection c = db(h)) {
			h.emmaCf.setProperty("sessionmonitor.interval", "1");
			// A leftover status row would satisfy the first await without this run writing
			// anything.
			exec(c, "delete from em_status where emma_id = ?", id);
			try {
				h.start();
				String status = "select count(*) from em_status where emma_id = ? and prc_name = 'smsmtcollector' and service_type = '0'"
						+ " and conn_time is not null and cnt_total >= ?";
				// cnt_total >= 0 waits only for the row to appear. The second await, >= 1, needs
				// the inserted message to be counted.
				await(h, c, status, id, 0);
				insertMt(c, id, "01011112222", "counted", "1", "now()");
				await(h, c, status, id, 1);
				assertEquals(h.log(), 0, h.stop());
			} finally {
				exec(c, "delete from em_smt_tran where emma_id = ?", id);
				exec(c, "delete from em_status where emma_id = ?", id);
			}
		}
	}

	/**
	 * BlockFileScheduler: after authban.interval the BLOCK_INFO exchange fetches the ban file the gateway now holds
	 * into ./ban/auth/ and its number is refused (E916); an em_banlist row added while running is reloaded (E917).
	 */
	@Test
	public void blockFileAndBanListAreReloadedWhileRunning() throws Exception {
		String id = "bf" + System.currentTimeMillis() % 100000000;
		try (AgentHarness h = agent(id, "smtcollector", "mtdistributor"); Connection c = db(h)) {
			h.emmaCf.setProperty("authban.interval", "1");
			h.dbCf.setProperty("db.bancheck.interval", "2");
			String banned = "banned " + id;
			try {
				h.start();
				// The ban row is added only after start, so it has to come in through the reload
				// and not the initial load.
				awaitLog(h, "EMMA is normally started", 60000);
				exec(c, "insert into em_banlist (service_type, ban_type, content, send_yn) values ('0', 'T', ?, 'N')", banned);
				File block = new File(h.dir, "gw/emmatest.block.20991231");
				block.getParentFile().mkdirs();
				Files.write(block.toPath(), "# test\nsmt:01099990001\n".getBytes(StandardCharsets.UTF_8));
				// The gateway stub keeps its ban file in a private field. Setting it by reflection
				// makes the stub serve the new file from now on.
				Field f = GatewayStub.class.getDeclaredField("blockFile");
				f.setAccessible(true);
				f.set(h.gateway, block);
				if (!h.gateway.await("BLOCK_INFO_RES 1000 .*block=emmatest.block.20991231", 90000)) fail(h.log());
				awaitLog(h, "blockfile was changed", 10000);
				assertTrue(new File(h.dir, "ban/auth/emmatest.block.20991231").isFile());
				long auth = insertMt(c, id, "01099990001", "hello", "1", "now()");
				long text = insertMt(c, id, "01011112222", banned + " text", "1", "now()");
				String result = "select count(*) from em_smt_tran where mt_pr = ? and msg_status = '3' and mt_report_code_ib = ?";
				await(h, c, result, auth, "E916");
				await(h, c, result, text, "E917");
				assertEquals(h.log(), 0, h.stop());
			} finally {
				exec(c, "delete from em_smt_tran where emma_id = ?", id);
				exec(c, "delete from em_banlist where content = ?", banned);
			}
		}
	}

	/** Waits for a line of the agent's output matching regex; else fails with that output. */
	static void awaitLog(AgentHarness h, String regex, long timeoutMs) throws Exception {
		// The regex leads the failure message, so the missing line is shown above the agent's
		// output.
		if (!h.awaitLog(regex, timeoutMs)) fail(regex + "\n" + h.log());
	}

	/** The harness with ha.emma.id and only the given workers switched on, the daily schedules at the current minute. */
	static AgentHarness agent(String id, String... workers) throws Exception {
		AgentHarness h = new AgentHarness();
		// Every worker is switched off first, so only the listed ones run.
		for (String k : h.emmaCf.stringPropertyNames()) {
			if (k.startsWith("process.use.")) h.emmaCf.setProperty(k, "0");
		}
		for (String w : workers) h.emmaCf.setProperty("process.use." + w, "1");
		h.emmaCf.setProperty("ha.emma.id", id);
		h.emmaCf.setProperty("runtime.jobscheduler.start", aMinuteAhead());
		h.emmaCf.setProperty("runtime.statscheduler.start", aMinuteAhead());
		return h;
	}

	/** HH:mm a minute from now (today's: not across midnight, the agent takes the time as today's). */
	static String aMinuteAhead() throws InterruptedException {
		while (new SimpleDateFormat("HH:mm").format(new Date()).equals("23:59")) Thread.sleep(1000);
		// Rounded to the minute: at 10:15:40 this gives "10:16", between 0 and 60 s away.
		return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 60000));
	}

	static Connection db(AgentHarness h) throws Exception {
		return DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"), h.dbCf.getProperty("db0.password"));
	}

	/** Inserts an SMS row of this EMMA; its mt_pr. */
	static long insertMt(Connection c, String id, String to, String text, String status, String reqDate) throws Exception {
		// reqDate is pasted into the SQL as an expression such as "now()" or "now() - interval 3
		// day". Only constants from the test code go there.
		try (PreparedStatement ps = c.prepareStatement("insert into em_smt_tran (content, callback, recipient_num, emma_id, msg_status,"
				+ " date_client_req) values (?, '0212345678', ?, ?, ?, " + reqDate + ")", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, text);
			ps.setString(2, to);
			ps.setString(3, id);
			ps.setString(4, status);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	static void exec(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement ps = prepare(c, sql, args)) {
			ps.executeUpdate();
		}
	}

	static int count(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
			// Gives 0 when the query returns no row.
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	static String string(Connection c, String sql) throws Exception {
		try (PreparedStatement ps = prepare(c, sql); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Waits (at most 60 s) until the count query gives at least 1; else fails with the agent's output. */
	static void await(AgentHarness h, Connection c, String sql, Object... args) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Polls every 500 ms and fails on the first poll after 60 s.
		while (count(c, sql, args) < 1) {
			if (System.currentTimeMillis() > end) fail(sql + "\n" + h.log());
			Thread.sleep(500);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		// JDBC parameters are 1-based.
		for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
		return ps;
	}
}
