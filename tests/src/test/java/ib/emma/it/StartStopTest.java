package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs Start and Stop: EMMA.main in a working folder signs in to the gateway stand-in, opens its relay sessions
 * and ends on EMMA -stop; an auth.id the gateway does not know ends the agent with exit code 1.
 */
public class StartStopTest {

	@Test
	public void startOpensTheSessionsAndStopEndsTheAgent() throws Exception {
		try (AgentHarness h = new AgentHarness()) {
			h.start();
			// Each of the four relay sessions must get auth result 1000. 60 s covers the agent's
			// startup.
			for (String session : new String[] { "MTS", "MTR", "SMOR", "MMOR" }) {
				assertTrue(session, h.gateway.await(" " + session + " > AUTH_CLIENT_RES 1000", 60000));
			}
			assertTrue(h.log(), h.awaitLog("EMMA is normally started", 30000));
			assertEquals(h.log(), 0, h.stop());
			assertTrue(h.log().contains("EMMA daemon is normally terminated"));
		}
	}

	@Test
	public void unknownIdIsRefusedAndTheAgentExits() throws Exception {
		try (AgentHarness h = new AgentHarness()) {
			h.emmaCf.setProperty("auth.id", "nobody");
			h.start();
			// The agent must exit on its own with code 1. The gateway check after it only reads
			// what is already logged.
			assertEquals(h.log(), 1, h.waitExit(60000));
			assertTrue(h.gateway.await("AUTH > RUN_INFO_RES 1001", 0));
			assertTrue(h.log(), h.log().contains("authentication fail[no id], code: 1001"));
		}
	}
}
