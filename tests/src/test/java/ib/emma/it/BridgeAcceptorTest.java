package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ib.pdu.bridge.internal.EBCPduClientRes;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtReq;
import ib.pdu.util.EMBPduBuilder;
import ib.stub.bridge.BridgeClient;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bridge acceptor (bridge.acceptor.use=1) of the agent run as README does, with the Bridge client stand-in: an SMS, an
 * MMS whose attachment (sent inline) the gateway asks for, and a URL the gateway refuses reach the gateway stand-in, and
 * their reports (1000, the gateway's report code, the refusal code) come back on the Bridge's report session. The
 * acceptor refuses an unknown session type and an attachment whose path leaves the attachment folder.
 */
public class BridgeAcceptorTest {

	private static AgentHarness h;
	private static int port;

	@BeforeClass
	public static void startAgent() throws Exception {
		h = new AgentHarness("--mt-res", "01055500006=1006", "--report", "01055500006=2003", "--mt-res", "01055500007=2007");
		port = freePort();
		startBridgeAcceptor(h, port);
	}

	private static void startBridgeAcceptor(AgentHarness a, int acceptorPort) throws Exception {
		for (String p : new String[] { "smtcollector", "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
			a.emmaCf.setProperty("process.use." + p, "0");
		}
		a.emmaCf.setProperty("bridge.acceptor.use", "1");
		a.emmaCf.setProperty("bridge.acceptor.port", String.valueOf(acceptorPort));
		new File(a.dir, "conf").mkdirs();
		Files.copy(new File(System.getProperty("emma.home"), "conf/bridge.cf").toPath(), new File(a.dir, "conf/bridge.cf").toPath());
		a.start();
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		try {
			assertEquals(h.log(), 0, h.stop());
		} finally {
			h.close();
		}
	}

	@Test
	public void smsMmsAndUrlOfABridgeAreSentAndTheirReportsComeBack() throws Exception {
		BridgeClient c = open();
		File pic = new File(h.dir, "it-pic.jpg");
		Files.write(pic.toPath(), new byte[1234]);
		long start = System.currentTimeMillis();
		EMBPduMtReq sms = c.sms("01012345678", "0212345678", "bridge sms", false);
		EMBPduMtMmsReq mms = c.mms("01055500006", "0212345678", "subject", "bridge mms", Arrays.asList(pic));
		EMBPduMtReq url = c.sms("01055500007", "0212345678", "http://example.com/", true);
		assertEquals(1000, c.send(sms));
		assertEquals(1000, c.send(mms));
		assertEquals(1000, c.send(url));

		Map<String, String> codes = new HashMap<String, String>();
		for (EMBPduMtReportReq r : c.reports(3, 60000)) {
			codes.put(r.getClientMsgKey(), r.getMtReportcode());
			// the result date, also of the refusal's report that the agent makes itself (MTFailProcessor), is now's
			long dateRslt = new SimpleDateFormat("yyyyMMddHHmmss").parse(r.getDateRslt()).getTime();
			assertTrue(r.getDateRslt(), dateRslt > start - 1000 && dateRslt <= System.currentTimeMillis());
		}
		c.close();
		assertEquals(h.log(), "1000", codes.get(sms.getClientMsgKey()));
		assertEquals("2003", codes.get(mms.getClientMsgKey()));
		assertEquals("2007", codes.get(url.getClientMsgKey()));
		assertTrue(h.gateway.await("MT_SMS_REQ.* to=01012345678.* text=bridge sms", 1000));
		// the gateway asked for the attachment (1006) and got the file the acceptor saved
		assertTrue(h.gateway.await("name=\\S*it-pic.jpg size=1234", 1000));
	}

	@Test
	public void unknownSessionTypeIsRefused() throws Exception {
		open().close();
		try (Socket s = new Socket("127.0.0.1", port)) {
			// EBCPduClientReq with session type 1003 (the class itself won't encode it)
			s.getOutputStream().write(String.format("9000%04d%012d%04d%-30s", 101, 34, 1003, "BR1").getBytes());
			EBCPduClientRes res = (EBCPduClientRes) new EMBPduBuilder().decodePdu(s.getInputStream());
			assertEquals(1002, res.getResCode());
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void attachmentWhosePathLeavesTheFolderIsRefused() throws Exception {
		BridgeClient c = open();
		File pic = new File(h.dir, "it-esc.jpg");
		Files.write(pic.toPath(), new byte[10]);
		EMBPduMtMmsReq mms = c.mms("01012345678", "0212345678", "subject", "escape", Arrays.asList(pic));
		// key BR1_seq_client_CODE?@name is saved under attach_file/mmsmt/client_CODE/<date>/: this CODE climbs from an
		// existing client folder up to the working folder
		new File(h.dir, "attach_file/mmsmt/client_BR1").mkdirs();
		mms.getAttachFileInfos().get(0).setAttachFileKey("BR1_1_client_BR1/../../..?@escaped.jpg");
		assertEquals(1001, c.send(mms));
		c.close();
		try (Stream<Path> s = Files.walk(h.dir.toPath())) {
			assertFalse(s.anyMatch(f -> f.toString().endsWith("escaped.jpg")));
		}

		// a folder set without its trailing '/': BR1's files go to attach_file/mmsmtclient_BR1/<date>/, and this key climbs
		// from there to attach_file/mmsmt2, a folder whose name starts as the set folder's does
		try (AgentHarness a = new AgentHarness()) {
			int aPort = freePort();
			a.emmaCf.setProperty("bridge.file.path.mmsmt", "./attach_file/mmsmt");
			startBridgeAcceptor(a, aPort);
			new File(a.dir, "attach_file/mmsmtclient_BR1").mkdirs();
			BridgeClient ac = open(aPort);
			mms = ac.mms("01012345678", "0212345678", "subject", "escape", Arrays.asList(pic));
			mms.getAttachFileInfos().get(0).setAttachFileKey("BR1_1_client_BR1/../mmsmt2?@escaped.jpg");
			assertEquals(1001, ac.send(mms));
			ac.close();
			try (Stream<Path> s = Files.walk(a.dir.toPath())) {
				assertFalse(s.anyMatch(f -> f.toString().endsWith("escaped.jpg")));
			}
			assertEquals(a.log(), 0, a.stop());
		}
	}

	/** Opens both sessions as bridge BR1 (the port opens once the agent has started its acceptor). */
	private static BridgeClient open() throws Exception {
		return open(port);
	}

	private static BridgeClient open(int acceptorPort) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			BridgeClient c = new BridgeClient("127.0.0.1", acceptorPort, "BR1");
			try {
				c.open();
				return c;
			} catch (IOException e) {
				c.close();
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(300);
			}
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
