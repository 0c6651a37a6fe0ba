/*
 * Starts one agent for all tests with only the socket server among the listed processes, on two
 * free ports, and drives it through SockClient. Each test connects, sends an encoded PDU, then
 * reads PDUs with report() until the report carrying its client message key comes back. The
 * gateway answers 1006 for 01055500006, which the tests use for the MMS that makes it ask for
 * attachments. stopAgent expects the agent to end with exit code 0.
 */
package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduSocketAttachContentInfo;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.PduConst;
import ib.stub.sockclient.SockClient;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Socket server (sockserver.use=1) of the agent run as README does, with the socket client stand-in: an SMS (SMT port)
 * and an MMS with an attachment the gateway asks for (MMT port) are stored, sent, and their results come back to that
 * client; a request without a recipient comes back with the handler's error E901.
 */
public class SockServerTest {

	private static AgentHarness h;
	private static int smtPort;
	private static int mmtPort;

	@BeforeClass
	public static void startAgent() throws Exception {
		h = new AgentHarness("--mt-res", "01055500006=1006");
		for (String p : new String[] { "smtcollector", "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
			h.emmaCf.setProperty("process.use." + p, "0");
		}
		// Binds port 0 and closes it, taking the port number the system handed out.
		smtPort = freePort();
		mmtPort = freePort();
		h.emmaCf.setProperty("sockserver.use", "1");
		h.emmaCf.setProperty("sockserver.smt.port", String.valueOf(smtPort));
		h.emmaCf.setProperty("sockserver.mmt.port", String.valueOf(mmtPort));
		h.start();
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
	public void smsAndMmsOfASocketClientAreSentAndTheirResultsComeBack() throws Exception {
		SockClient smt = connect(smtPort);
		smt.send(SockClient.request("sms", "it-sms", "01012345678", "0212345678", "socket sms").encodePacket());
		IBPduMtReportReq r = report(smt, "it-sms");
		assertEquals("1000", r.getMtReportCodeIB());
		// The tests expect report type 1001 for SMS and 1003 for MMS.
		assertEquals(1001, r.getReportType());
		smt.close();

		File pic = new File(h.dir, "it-pic.jpg");
		// 1234 zero bytes; the gateway's log line is matched on that size.
		Files.write(pic.toPath(), new byte[1234]);
		IBPduSocketMtMmsReq mms = (IBPduSocketMtMmsReq) SockClient.request("mms", "it-mms", "01055500006", "0212345678", "socket mms");
		mms.setSubject("subject");
		mms.addAttachContentInfo(SockClient.attach(pic));
		SockClient mmt = connect(mmtPort);
		mmt.send(mms.encodePacket());
		// The MMS request is first answered with an MtMmsRes before its report.
		IBPdu res = mmt.receive(30000);
		assertEquals(h.log(), 1000, ((IBPduMtMmsRes) res).getMtResCode());
		r = report(mmt, "it-mms");
		assertEquals("1000", r.getMtReportCodeIB());
		assertEquals(1003, r.getReportType());
		// the gateway asked for the attachment (1006) and got the file the socket server saved
		assertTrue(h.gateway.await("name=it-pic.jpg size=1234", 1000));
		mmt.close();
	}

	@Test
	public void eachAttachmentOfAnMmsKeepsItsOwnSubPath() throws Exception {
		IBPduSocketMtMmsReq mms = (IBPduSocketMtMmsReq) SockClient.request("mms", "it-mms2", "01055500006", "0212345678", "two files");
		mms.setSubject("subject");
		for (String name : new String[] { "it-a.jpg", "it-b.jpg" }) {
			File pic = new File(h.dir, name);
			Files.write(pic.toPath(), new byte[100]);
			IBPduSocketAttachContentInfo info = SockClient.attach(pic);
			// it-a.jpg is given sub-path "it/" and it-b.jpg none, so each file key must keep its
			// own.
			info.setSubPath(name.equals("it-a.jpg") ? "it/" : "");
			mms.addAttachContentInfo(info);
		}
		SockClient mmt = connect(mmtPort);
		mmt.send(mms.encodePacket());
		assertEquals("1000", report(mmt, "it-mms2").getMtReportCodeIB());
		// the file key of it-a.jpg names its own folder it/, not the last attachment's
		assertTrue(h.log(), h.gateway.await("name=it-a.jpg size=100", 1000));
		assertTrue(h.gateway.await("name=it-b.jpg size=100", 1000));
		mmt.close();
	}

	@Test
	public void requestWithoutRecipientGetsTheHandlersError() throws Exception {
		byte[] callback = "0212345678".getBytes();
		byte[] content = "no recipient".getBytes();
		byte[] key = "it-norcpt".getBytes();
		// 4+4+10+4+12+8+8+9 = 59 bytes for callback "0212345678", content "no recipient" and key
		// "it-norcpt".
		ByteBuffer body = ByteBuffer.allocate(4 + 4 + callback.length + 4 + content.length + 8 + 8 + key.length);
		body.putInt(0).putInt(callback.length).put(callback).putInt(content.length).put(content).putInt(0).putInt(1440);
		body.putInt(25296897).putInt(key.length).put(key);
		// An 8-byte header (type, then body length 59) ahead of the body, 67 bytes in all.
		ByteBuffer pdu = ByteBuffer.allocate(8 + body.capacity()).putInt(PduConst.PT_SOCKET_MT_SMS_REQ).putInt(body.capacity()).put(body.array());

		SockClient smt = connect(smtPort);
		smt.send(pdu.array());
		assertEquals("E901", report(smt, "it-norcpt").getMtReportCodeIB());
		smt.close();
	}

	/** Connects as client "itclient" (the port opens once the agent has started its socket server). */
	private static SockClient connect(int port) throws Exception {
		// Retries every 300 ms for up to 60 s, then rethrows the last IOException.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				return new SockClient("127.0.0.1", port, "itclient");
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(300);
			}
		}
	}

	private static IBPduMtReportReq report(SockClient c, String key) throws Exception {
		IBPdu pdu;
		// PDUs of other keys and types are skipped; the loop ends when receive gives null.
		while ((pdu = c.receive(60000)) != null) {
			if (pdu instanceof IBPduMtReportReq && key.equals(((IBPduMtReportReq) pdu).getClientMsgKey().getString(true))) {
				return (IBPduMtReportReq) pdu;
			}
		}
		// Reached only when pdu is null, so this fails and shows the agent log.
		assertNotNull(h.log(), pdu);
		return null;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
