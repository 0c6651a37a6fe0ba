/*
 * Builds queue files in a fresh working folder with IBFlexNIOQue, runs each queue tool as a child
 * JVM through ChildJvm, and checks its console output, the files it writes under util/ and que/,
 * and the queue contents. report() and sms() encode the PDUs used as records; que() writes them to
 * que/<name> in order and closes the queue before the child opens it. today gives the yyyyMMdd
 * suffix the tools put on the files they write.
 */
package ib.emma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ib.emma.ChildJvm;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The queue tools through their main: RPTCopy, SendUpdate, QueCheck, QueMove, QueInspector.
 */
public class QueueToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Before
	public void setUp() throws Exception {
		dir = ChildJvm.workDir(tmp.getRoot());
		new File(dir, "que").mkdirs();
	}

	private static byte[] report(String key, String code) throws Exception {
		IBPduMtReportReq r = new IBPduMtReportReq();
		r.setReportType(1001);
		r.setMtReportCodeIB(code);
		r.setRsId("rs1");
		r.setClientMsgKey(key);
		r.setRecipientOrder(1);
		r.setRecipientNum("01012345678");
		r.setCarrier(10001);
		// Given in seconds; after the dump and rebuild the test expects 1765400000000, the same
		// value in milliseconds.
		r.setDateRslt(1765400000L); // seconds, as the gateway sends it
		r.setEmmaTag("0");
		return r.encodePacket();
	}

	private static byte[] sms(String key, String serviceType) throws Exception {
		IBPduMtSmsReq s = new IBPduMtSmsReq();
		s.setServiceType(serviceType);
		s.setClientMsgKey(key);
		s.setContent("test");
		s.setCallback("0212345678");
		IBPduRecipientInfo ri = new IBPduRecipientInfo();
		ri.setRecipientOrder(1);
		ri.setRecipientNum("01012345678");
		s.addRecipient(ri);
		return s.encodePacket(1000);
	}

	private File que(String name, byte[]... records) throws Exception {
		File f = new File(dir, "que/" + name);
		IBFlexNIOQue q = new IBFlexNIOQue(f.getPath());
		// Records go in at the tail in argument order, so the first argument is read first.
		for (byte[] b : records) q.putToTail(b, b.length);
		q.close();
		return f;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void rptCopyDumpsAReportQueueAndRebuildsIt() throws Exception {
		que("recv_rslt0.que", report("101", "1000"), report("102", "2001"));

		ChildJvm dec = ChildJvm.run(dir, null, "ib.emma.util.RPTCopy", "-dec", "recv_rslt0.que");
		assertTrue(dec.out, dec.out.contains("SUCC_CNT=2"));
		// One text line per report record.
		String[] lines = read("util/recv_rslt0_" + today + ".txt").split("\n");
		assertEquals(2, lines.length);
		// A line starts with the client key and a space, and the code follows a '|'.
		assertTrue(lines[1], lines[1].startsWith("102 ") && lines[1].contains("|2001 "));

		new File(dir, "que/recv_rslt0.que").delete();
		ChildJvm enc = ChildJvm.run(dir, null, "ib.emma.util.RPTCopy", "-enc", "recv_rslt0_" + today + ".txt");
		assertTrue(enc.out, enc.out.contains("SUCC_CNT=2"));
		IBFlexNIOQue q = new IBFlexNIOQue(new File(dir, "que/recv_rslt0.que").getPath());
		assertEquals(2, q.getSize());
		// Takes the first record off the head, leaving 1 of 2; the check after the bad file counts
		// on that.
		byte[] b = q.getFromHead(0);
		q.close();
		IBPduMtReportReq r = new IBPduMtReportReq();
		// The first 8 bytes hold two header ints; the body follows.
		r.setHeader(ByteUtil.getInt(b, 0), ByteUtil.getInt(b, 4));
		r.setBodyBuf(b, 8, b.length - 8);
		r.decodePacket();
		assertEquals("101", r.getClientMsgKey().getString(true));
		assertEquals("1000", r.getMtReportCodeIB().trim());
		assertEquals(1765400000000L, r.getDateRslt());

		// a line that does not convert leaves the queue as it was, with the report the read above left
		Files.write(new File(dir, "util/recv_rslt0_" + today + ".txt").toPath(), "101|x\n".getBytes(StandardCharsets.UTF_8));
		ChildJvm bad = ChildJvm.run(dir, null, "ib.emma.util.RPTCopy", "-enc", "recv_rslt0_" + today + ".txt");
		// No SUCC_CNT: the bad line converted nothing.
		assertFalse(bad.out, bad.out.contains("SUCC_CNT"));
		q = new IBFlexNIOQue(new File(dir, "que/recv_rslt0.que").getPath());
		assertEquals(1, q.getSize());
		q.close();
	}

	@Test
	public void sendUpdateTurnsASendQueueIntoAnUpdate() throws Exception {
		File send = que("send_smsmt0.que", sms("101", "0"), sms("102", "1")); // URL messages share the SMS queue

		ChildJvm dec = ChildJvm.run(dir, null, "ib.emma.util.SendUpdate", "-dec", "send_smsmt0.que");
		assertTrue(dec.out, dec.out.contains("SUCC_CNT=2"));
		// "SMS", a blank line, then one client key per line, both the SMS and the URL record.
		assertEquals("SMS\n\n101\n102\n", read("util/send_smsmt0_" + today + ".txt"));

		ChildJvm enc = ChildJvm.run(dir, null, "ib.emma.util.SendUpdate", "-enc", "send_smsmt0_" + today + ".txt");
		assertTrue(enc.out, enc.out.contains("SUCC_CNT=2"));
		assertEquals("update em_smt_tran set msg_status = '9' where msg_key in ('101','102');",
				read("util/send_smsmt0_" + today + "_update.txt"));
		// The send queue is moved to que/bak with the date added to its name.
		assertFalse(send.exists());
		assertTrue(new File(dir, "que/bak/send_smsmt0_" + today + ".que").exists());
	}

	@Test
	public void eachRefusesTheOthersQueue() throws Exception {
		que("recv_rslt0.que", report("101", "1000"));
		que("send_smsmt0.que", sms("101", "0"));

		ChildJvm rpt = ChildJvm.run(dir, null, "ib.emma.util.RPTCopy", "-dec", "send_smsmt0.que");
		// Each tool ends with exit code 1 on a queue of the other kind.
		assertEquals(rpt.out, 1, rpt.exit);
		assertTrue(rpt.out, rpt.out.contains("Please input result queue."));

		ChildJvm upd = ChildJvm.run(dir, null, "ib.emma.util.SendUpdate", "-dec", "recv_rslt0.que");
		assertEquals(upd.out, 1, upd.exit);
		assertTrue(upd.out, upd.out.contains("Please input send queue."));
	}

	@Test
	public void queCheckAndQueMove() throws Exception {
		que("a.que", report("1", "1000"), report("2", "1000"));
		File b = que("b.que", report("3", "1000"));

		ChildJvm check = ChildJvm.run(dir, null, "ib.frame.util.que.QueCheck", "que/a.que");
		assertTrue(check.out, check.out.contains("== que/a.que(2)"));

		// "y\n" is fed as input to confirm the move.
		ChildJvm move = ChildJvm.run(dir, "y\n", "ib.frame.util.que.QueMove", "que/a.que", "que/b.que");
		assertTrue(move.out, move.out.contains("MOVED : 2"));
		// b.que ends with 1 + 2 = 3 records and a.que with none.
		assertTrue(move.out, move.out.endsWith("que/a.que(0)=>que/b.que(3)"));
		IBFlexNIOQue q = new IBFlexNIOQue(b.getPath());
		assertEquals(3, q.getSize());
		q.close();
	}

	@Test
	public void queInspectorShowsTheBridgeQueues() throws Exception {
		que("eb_send_smsmt_slow.que", sms("1", "0"), sms("2", "0"));
		File out = new File(dir, "inspector.out");
		Process p = ChildJvm.start(dir, out, "ib.frame.util.que.QueInspector");
		try {
			String text = "";
			// Polls the output every 100 ms, up to 10 s, until the MMT_DBMS line is printed.
			for (int i = 0; i < 100 && !text.contains("MMT_DBMS"); i++) {
				Thread.sleep(100);
				text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(text, text.contains("MT QUEUE STATUS"));
			// The slow bridge queue's two records, given as 2/0/0.
			assertTrue(text, text.contains("2/0/0"));
		} finally {
			// The inspector keeps running, so it is ended here.
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
