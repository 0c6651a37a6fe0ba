/*
 * Runs a single agent over many SMS MT branches at once, then checks each outcome in its own test.
 * run() writes a ban file, sets the harness and gateway options, seeds em_banlist and inserts one
 * em_smt_tran row per case plus two broadcasts. It then starts the agent and polls until the rows
 * it counts (this emma_id's non-broadcast rows and the client rows of both broadcasts) all reach
 * msg_status 3. The tests only read the shared static keys through result() and sent(), so they
 * count on run() having finished. end() stops the agent and removes the ban rows, the test rows
 * and the ban file.
 */
package ib.emma.it;

import static ib.emma.it.SmsMtJobTest.one;
import static ib.emma.it.SmsMtJobTest.smt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ib.emma.callback.IBMTTCallback;
import ib.frame.collection.IBRefObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Branches of the SMS MT job, in one agent run: priority queues, TTL, the gateway's ban file (smt:/cb: lines, E916),
 * the DB ban list em_banlist (E917; send_yn=Y only logs), the duplicate check (E915), a gateway result code other
 * than 1000 (MTFailProcessor), a report code other than 1000 on one broadcast recipient and a broadcast the MT
 * transform callback refuses (E918 on the master and its recipients).
 */
public class SmsMtBranchesTest {

	/**
	 * Each tuple is service_type, ban_type, content, send_yn; the same four contents appear in the
	 * deletes in run() and end(), so a change here must be made there too. The tests expect the
	 * 'C' pattern ^0106888 to catch dbC by its callback 01068880000, and 't7-forbidden' to catch
	 * dbT, whose content holds that text.
	 */
	static final String BANS = "('0','R','01063330001','N'),('0','R','01063330002','Y'),('0','C','^0106888','N'),('0','T','t7-forbidden','N')";

	static File ban;
	static AgentHarness h;
	static Connection c;
	static String id;
	/**
	 * mt_pr keys of the rows, one per case; run() sets them and the tests read them.
	 */
	static long vf, f, s, ttlOld, ttlYoung, banSmt, banCb, dbR, dbRSend, dbC, dbT, dup1, dup2, mtRes, bc, bcRefused;

	@BeforeClass
	public static void run() throws Exception {
		ban = Files.createTempDirectory("emma-ban").toFile();
		File block = new File(ban, "emmatest.block.t7");
		// smt: bans the recipient 01062220001 (banSmt), and cb:^0106999 bans callbacks such as
		// banCb's 01069990000.
		Files.write(block.toPath(), "# ban file\nsmt:01062220001\ncb:^0106999\n".getBytes(StandardCharsets.UTF_8));
		// The gateway answers 3001 for 01065550001 (mtRes) and reports 2000 for the broadcast's
		// second recipient, which is why the broadcast test expects 1:1000,2:2000,3:1000.
		h = SmsMtJobTest.harness("--block", block.getPath(), "--mt-res", "01065550001=3001", "--report", "01066660002=2000");
		h.emmaCf.setProperty("priority.use.sms.fast", "1");
		h.emmaCf.setProperty("priority.use.sms.veryfast", "1");
		// One sender session; the priority test compares the gateway's send order of rows queued
		// together.
		h.emmaCf.setProperty("session.cnt.mtsender", "1");
		// With the duplicate check on, dup2 (same content, callback and recipient as dup1) is
		// expected to fail with E915.
		h.emmaCf.setProperty("dupcheck.smsmt", "1");
		h.emmaCf.setProperty("callback.use.mtt", "1");
		h.emmaCf.setProperty("callback.class.mtt", RefusingMttCallback.class.getName());
		id = h.emmaCf.getProperty("ha.emma.id");
		c = SmsMtJobTest.db(h);
		try (Statement st = c.createStatement()) {
			// Clears rows left by a run that never reached end(), so they are not inserted a
			// second time.
			st.executeUpdate("delete from em_banlist where content in ('01063330001', '01063330002', '^0106888', 't7-forbidden')");
			st.executeUpdate("insert into em_banlist (service_type, ban_type, content, send_yn) values " + BANS);
		}
		String cb = "0212345678";
		s = smt(c, id, "0", "S", "prio S", cb, "01061110001", 0, null);
		f = smt(c, id, "0", "F", "prio F", cb, "01061110002", 0, null);
		vf = smt(c, id, "0", "VF", "prio VF", cb, "01061110003", 0, null);
		// Requested 10 minutes ago with a TTL of 5, so it is past its TTL; ttlYoung (2 minutes
		// ago, TTL 5) is not.
		ttlOld = smt(c, id, "0", "S", "ttl old", cb, "01067770001", 10, 5);
		ttlYoung = smt(c, id, "0", "S", "ttl young", cb, "01067770002", 2, 5);
		banSmt = smt(c, id, "0", "S", "ban smt", cb, "01062220001", 0, null);
		banCb = smt(c, id, "0", "S", "ban cb", "01069990000", "01062220002", 0, null);
		dbR = smt(c, id, "0", "S", "db ban R", cb, "01063330001", 0, null);
		dbRSend = smt(c, id, "0", "S", "db ban R send", cb, "01063330002", 0, null);
		dbC = smt(c, id, "0", "S", "db ban C", "01068880000", "01063330003", 0, null);
		dbT = smt(c, id, "0", "S", "db ban t7-forbidden", cb, "01063330004", 0, null);
		dup1 = smt(c, id, "0", "S", "dup", cb, "01064440001", 0, null);
		dup2 = smt(c, id, "0", "S", "dup", cb, "01064440001", 0, null);
		mtRes = smt(c, id, "0", "S", "mt res", cb, "01065550001", 0, null);
		// Content "report" is kept by RefusingMttCallback; content "refuse" below is refused.
		bc = SmsMtJobTest.broadcast(c, id, "report", "01066660001", "01066660002", "01066660003");
		bcRefused = SmsMtJobTest.broadcast(c, id, "refuse", "01066670001", "01066670002");
		// The agent is given the test classes' location on emma.jar so it can load
		// RefusingMttCallback by the name set in callback.class.mtt; the finally restores the old
		// value for other tests.
		String jar = System.getProperty("emma.jar");
		System.setProperty("emma.jar", jar + File.pathSeparator
				+ new File(RefusingMttCallback.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		try {
			h.start();
		} finally {
			System.setProperty("emma.jar", jar);
		}
		// Counts rows not yet at status 3, waiting up to 60 s for 0; broadcast masters are not
		// counted, and on timeout the tests fail on their own asserts.
		SmsMtJobTest.await(c, "0", 60000, "select (select count(*) from em_smt_tran where emma_id = ? and broadcast_yn = 'N' and msg_status <> '3')"
				+ " + (select count(*) from em_smt_client where mt_pr in (?, ?) and msg_status <> '3')", id, bc, bcRefused);
	}

	@AfterClass
	public static void end() throws Exception {
		try {
			// h is null if run() failed before the harness was built.
			if (h != null) h.stop();
		} finally {
			try (Statement st = c.createStatement()) {
				st.executeUpdate("delete from em_banlist where content in ('01063330001', '01063330002', '^0106888', 't7-forbidden')");
			}
			SmsMtJobTest.clean(c, id);
			c.close();
			h.close();
			// The file goes first because File.delete does not remove a folder that still holds
			// files.
			new File(ban, "emmatest.block.t7").delete();
			ban.delete();
		}
	}

	/** msg_status and result code of a row */
	static String result(long pr) throws Exception {
		// Gives text such as "3 1000" or "3 E916".
		return one(c, "select concat(msg_status, ' ', mt_report_code_ib) from em_smt_tran where mt_pr = ?", pr);
	}

	/** the gateway's order of a row's send (sequence in its rs_id) */
	static int sent(long pr) throws Exception {
		String rsId = one(c, "select rs_id from em_smt_tran where mt_pr = ?", pr);
		// Takes what follows the first '_' of rs_id: "x_12" gives 12.
		return Integer.parseInt(rsId.substring(rsId.indexOf('_') + 1));
	}

	@Test
	public void veryFastGoesBeforeFastBeforeNormal() throws Exception {
		for (long pr : new long[] { vf, f, s }) {
			assertEquals(h.log(), "3 1000", result(pr));
		}
		assertTrue(sent(vf) < sent(f));
		assertTrue(sent(f) < sent(s));
		// Both the normal and the fast send queue files were created.
		assertTrue(new File(h.dir, "que/send_smsmt_real0.que").exists() && new File(h.dir, "que/send_smsmt_fast0.que").exists());
	}

	@Test
	public void rowsPastTheirTtlFinishWith2000Unsent() throws Exception {
		assertEquals("3 2000", result(ttlOld));
		// The old row never reached the gateway.
		assertFalse(h.gateway.await("to=01067770001", 0));
		assertEquals("3 1000", result(ttlYoung));
	}

	@Test
	public void banFileRecipientAndCallbackFailWithE916() throws Exception {
		assertTrue(h.gateway.await("RUN_INFO_RES 1000 .* block=emmatest.block.t7", 0));
		assertEquals(h.log(), "3 E916", result(banSmt));
		assertEquals(h.log(), "3 E916", result(banCb));
		// The prefix 0106222000 covers both banned numbers, 01062220001 and 01062220002.
		assertFalse(h.gateway.await("to=0106222000", 0));
	}

	@Test
	public void dbBanListFailsWithE917UnlessSendYnIsY() throws Exception {
		assertEquals("3 E917", result(dbR));
		assertEquals("3 E917", result(dbC));
		assertEquals("3 E917", result(dbT));
		assertEquals("3 1000", result(dbRSend));
		// send_yn=Y sends the message with 1000 and only logs the match.
		assertTrue(h.log().contains("SPAM DB recipient: 01063330002"));
	}

	@Test
	public void duplicateFailsWithE915() throws Exception {
		assertEquals("3 1000", result(dup1));
		assertEquals("3 E915", result(dup2));
	}

	@Test
	public void gatewayResultCodeIsWrittenOntoTheRow() throws Exception {
		// The gateway's 3001 answer for mtRes, matched at the end of its log line by the key.
		assertTrue(h.gateway.await("MT_SMS_RES 3001 .* key=" + mtRes + "$", 0));
		assertEquals("3 3001", result(mtRes));
	}

	@Test
	public void reportCodeOfOneRecipientIsWrittenOntoItsClientRow() throws Exception {
		// One seq:code pair per client row, in mt_seq order.
		assertEquals("1:1000,2:2000,3:1000", one(c, "select group_concat(mt_seq, ':', mt_report_code_ib order by mt_seq) from em_smt_client where mt_pr = ?", bc));
	}

	/** The MT transform callback of this run: refuses the message whose text is "refuse", keeps the others as they are. */
	public static class RefusingMttCallback implements IBMTTCallback {
		@Override
		public boolean doSmtTransform(IBRefObject smtObject) {
			// false refuses the message; any other content passes unchanged.
			return !"refuse".equals(smtObject.getContent());
		}

		@Override
		public boolean doMmtTransform(IBRefObject mmtObject) {
			return true;
		}
	}

	@Test
	public void broadcastRefusedByTheMtCallbackFailsWithE918OnMasterAndRecipients() throws Exception {
		assertEquals(h.log(), "3 E918", result(bcRefused));
		assertEquals("1:3 E918,2:3 E918", one(c, "select group_concat(mt_seq, ':', msg_status, ' ', mt_report_code_ib order by mt_seq) from em_smt_client where mt_pr = ?", bcRefused));
		// The prefix 0106667 covers both refused recipients.
		assertFalse(h.gateway.await("to=0106667", 0));
	}
}
