package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

/**
 * Job LogData (logdata.use=1): the agent sends its log records over an LDS session to log.host:log.port (the
 * gateway stand-in): the start record, the queue records and, after SMS MT traffic, the report rate records.
 */
public class LogDataTest {

	/** The SMS MT harness with LogData on, the log server at the stand-in and the analyzer every second. */
	static AgentHarness harness(String... gatewayArgs) throws Exception {
		// Builds on the SMS MT harness, so real MT traffic produces report records.
		AgentHarness h = SmsMtJobTest.harness(gatewayArgs);
		h.emmaCf.setProperty("logdata.use", "1");
		h.emmaCf.setProperty("log.port", String.valueOf(h.gateway.getPort()));
		h.emmaCf.setProperty("logdata.interval", "1");
		// the distributor polls every 5 s, so the gateway's report waits in recv_rslt0 for the analyzer's queue records
		h.emmaCf.setProperty("que.pollinginterval", "5");
		return h;
	}

	@Test
	public void theLogServerGetsStartQueueAndReportRateRecords() throws Exception {
		try (AgentHarness h = harness(); Connection c = SmsMtJobTest.db(h)) {
			String id = h.emmaCf.getProperty("ha.emma.id");
			String auth = h.emmaCf.getProperty("auth.id").trim();
			try {
				long pr = SmsMtJobTest.smt(c, id, "0", "S", "logged", "0212345678", "01061110001", 0, null);
				h.start();
				assertEquals(h.log(), "3 1000", SmsMtJobTest.await(c, "3 1000", 60000,
						"select concat(msg_status, ' ', mt_report_code_ib) from em_smt_tran where mt_pr = ?", pr));
				// The braces are escaped for the regex. Interval must echo logdata.interval=1, and
				// Emma ID is the plain auth.id.
				assertTrue(h.log(), h.gateway.await("LDS < LOG_SND_REQ severity=6 format=0 type=Start data=\\{\"Fault\":true,.*\"Interval\":1,\"Hangup\":180,"
						+ "\"Emma ID\":\"" + auth + "\",\"Type\":\"Start\"", 10000));
				// The counts must be at least 1, because the report is still waiting in the queue
				// when the analyzer looks.
				assertTrue(h.gateway.await("LDS < LOG_SND_REQ severity=5 .*type=Queue count data=\\{\"Count\":[1-9]", 10000));
				assertTrue(h.gateway.await("LDS < LOG_SND_REQ severity=5 .*type=Queue size data=\\{\"Size\":[1-9]", 10000));
				// "Recent 1min" is the current clock minute only, so the record is checked on the last 10 minutes
				assertTrue(h.gateway.await("LDS < LOG_SND_REQ .*type=Report receive rate data=\\{\"Recent 1min\":[0-9.]+,\"Recent 10min\":100\\.0,"
						+ "\"Recent 1min send count\":[01],\"Recent 10min send count\":1,\"Message Type\":\"SMT\"", 10000));
				assertTrue(h.gateway.await("LDS < LOG_SND_REQ .*type=Report success rate data=\\{\"Recent 1min\":[0-9.]+,\"Recent 10min\":100\\.0,"
						+ "\"Today\":100\\.0,\"Recent 1min report count\":[01],\"Recent 10min report count\":1,\"Message Type\":\"SMT\"", 10000));
				// A timeout of 0 checks only lines already received.
				assertTrue(h.gateway.await("LDS > LOG_SND_RES 1000", 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				SmsMtJobTest.clean(c, id);
			}
		}
	}

	@Test
	public void aRecordTheLogServerRefusesWith1001IsQueuedAgainAndSentLater() throws Exception {
		try (AgentHarness h = harness()) {
			// Queue and report records are off, so the Start record is the only one sent.
			h.emmaCf.setProperty("logdata.use.que", "0");
			h.emmaCf.setProperty("logdata.use.rpt", "0");
			h.gateway.logRes = 1001;
			h.start();
			assertTrue(h.log(), h.gateway.await("LDS < LOG_SND_REQ severity=6 format=0 type=Start ", 30000));
			assertTrue(h.gateway.await("LDS > LOG_SND_RES 1001", 5000));
			h.gateway.logRes = 1000;
			// the sender waits 30 s, then sends the record it put back in que/send_log.que
			assertTrue(h.log(), h.gateway.await("LDS > LOG_SND_RES 1000", 45000));
			// Exactly two Start requests arrive: the refused one and its resend from the queue.
			assertEquals(2, h.gateway.count("LDS < LOG_SND_REQ severity=6 format=0 type=Start "));
			// The split count is the number of occurrences. One means the resend did not restart
			// the service.
			assertEquals(h.log(), 1, h.log().split("Send Service Start LogData").length - 1);
			assertEquals(h.log(), 0, h.stop());
		}
	}
}
