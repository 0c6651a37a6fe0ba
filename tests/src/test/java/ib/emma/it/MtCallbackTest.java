package ib.emma.it;

import static ib.emma.it.SchedulersTest.agent;
import static ib.emma.it.SchedulersTest.await;
import static ib.emma.it.SchedulersTest.db;
import static ib.emma.it.SchedulersTest.exec;
import static ib.emma.it.SchedulersTest.insertMt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.Test;

/**
 * Job 7, user callbacks: the MT transform callback named in emma.cf (callback.use.mtt, callback.class.mtt; a class
 * of this module, on the agent's classpath) is called on the SMS MT path: what it changes is what the gateway gets,
 * and a message it refuses fails with E918 without being sent.
 */
public class MtCallbackTest {

	@Test
	public void mtTransformCallbackChangesOrRejectsTheMessage() throws Exception {
		// The suffix keeps this run's emma_id distinct from earlier runs, so the cleanup in the
		// finally block deletes only this run's rows.
		String id = "cb" + System.currentTimeMillis() % 100000000;
		String jar = System.getProperty("emma.jar");
		// The agent picks up emma.jar when it starts, so the directory or jar holding
		// MarkingMttCallback must be appended before h.start(). The old value is put back in the
		// outer finally so later tests see the plain classpath.
		System.setProperty("emma.jar", jar + File.pathSeparator
				+ new File(MarkingMttCallback.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		try (AgentHarness h = agent(id, "smtcollector", "mtsender", "mtreceiver", "mtdistributor"); Connection c = db(h)) {
			h.emmaCf.setProperty("callback.use.mtt", "1");
			h.emmaCf.setProperty("callback.class.mtt", MarkingMttCallback.class.getName());
			long kept = insertMt(c, id, "01011112222", "keep " + id, "1", "now()");
			long refused = insertMt(c, id, "01011113333", "reject " + id, "1", "now()");
			try {
				h.start();
				String result = "select count(*) from em_smt_tran where mt_pr = ? and msg_status = '3' and mt_report_code_ib = ?";
				await(h, c, result, kept, "1000");
				await(h, c, result, refused, "E918");
				// A timeout of 0 only checks what the gateway has already seen. That is enough
				// here because both rows are already final.
				assertTrue(h.gateway.await("MT_SMS_REQ .*text=\\[marked\\] keep " + id, 0));
				// The refused text must never reach the gateway at all, not even unchanged.
				assertFalse(h.gateway.await("reject " + id, 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				exec(c, "delete from em_smt_tran where emma_id = ?", id);
			}
		} finally {
			System.setProperty("emma.jar", jar);
		}
	}
}
