package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Job HA (ha.mode=active-standby): two agents in their own working folders on one database and one stand-in.
 * A row inserted while the primary runs is sent by the primary; after EMMA -stop of the primary the standby
 * misses three polls, takes over and sends the row inserted then.
 */
public class HaActiveStandbyTest {

	@Test
	public void standbyTakesOverWhenThePrimaryStops() throws Exception {
		// Current time modulo 10^8, e.g. "ha12345678", keeps this run's rows apart from other runs
		// on the same database.
		String id = "ha" + System.currentTimeMillis() % 100000000;
		int port;
		// The port is found by binding a server socket to port 0 and closing it; the primary later
		// listens on that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try (AgentHarness primary = new AgentHarness();
				AgentHarness standby = new AgentHarness(primary);
				Connection c = DriverManager.getConnection(primary.dbCf.getProperty("db0.url"),
						primary.dbCf.getProperty("db0.user"), primary.dbCf.getProperty("db0.password"))) {
			for (AgentHarness h : new AgentHarness[] { primary, standby }) {
				h.emmaCf.setProperty("ha.mode", "active-standby");
				h.emmaCf.setProperty("ha.primary.host", "127.0.0.1");
				h.emmaCf.setProperty("ha.primary.port", String.valueOf(port));
				h.emmaCf.setProperty("ha.emma.id", id);
				// The MMS collector and MO processes are off on both agents, so only SMS MT rows
				// are handled.
				for (String p : new String[] { "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
					h.emmaCf.setProperty("process.use." + p, "0");
				}
			}
			// Only the standby is marked; the primary keeps the harness's ha.status.
			standby.emmaCf.setProperty("ha.status", "standby");
			try {
				long first = insert(c, id, "01044440001");
				primary.start();
				// The standby starts only once the primary logs its listen port.
				assertTrue(primary.log(), primary.awaitLog("listen port : " + port, 30000));
				standby.start();
				assertTrue(primary.log(), await(c, first, 60000));
				assertTrue(primary.log(), primary.log().contains("SMT SEND: " + first + "/1000/"));
				assertFalse(standby.log(), standby.log().contains("SMT SEND"));

				assertEquals(0, primary.stop());
				// The second row is inserted after the primary has exited, so only the standby can
				// send it.
				long second = insert(c, id, "01044440002");
				assertTrue(standby.log(), await(c, second, 60000));
				assertTrue(standby.log(), standby.log().contains("SMT SEND: " + second + "/1000/"));
				assertEquals(standby.log(), 0, standby.stop());
			} finally {
				try (Statement s = c.createStatement()) {
					s.executeUpdate("delete from em_smt_tran where emma_id = '" + id + "'");
				}
			}
		}
	}

	/** Inserts an SMS row for this pair; its mt_pr. */
	private static long insert(Connection c, String id, String to) throws Exception {
		// mt_pr is generated by the database and read back through the generated keys.
		try (PreparedStatement ps = c.prepareStatement("insert into em_smt_tran (content, callback, recipient_num, emma_id)"
				+ " values ('ha', '0212345678', ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, to);
			ps.setString(2, id);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Waits until the row carries the gateway's result 1000. */
	private static boolean await(Connection c, long mtPr, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		try (PreparedStatement ps = c.prepareStatement(
				"select count(*) from em_smt_tran where mt_pr = ? and msg_status = '3' and mt_report_code_ib = '1000'")) {
			ps.setLong(1, mtPr);
			// Polls every 500 ms; returns false if the row has not reached status 3 with 1000 by
			// the deadline.
			while (System.currentTimeMillis() < end) {
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && rs.getInt(1) == 1) return true;
				}
				Thread.sleep(500);
			}
		}
		return false;
	}
}
