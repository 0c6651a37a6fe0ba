package ib.emma.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ib.frame.collection.IBFlexNIOQue;
import ib.pdu.bridge.socket.EMBPduMoMmsReq;
import ib.pdu.bridge.socket.EMBPduMoSmsReq;
import ib.pdu.util.EMBPduBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Jobs SMS MO and MMS MO on the sample MariaDB: the gateway stand-in pushes MO on its SMOR/MMOR sessions, the receivers
 * ack and queue them, MODistributor inserts the rows (em_smo_tran, em_mmo_tran, em_mmo_file) and saves the MMS MO
 * attachments under attach_file/mmsmo/&lt;yyyyMMdd&gt;/; then the branches: quotes and Korean text (UTF-8 and EUC-KR
 * gw.charset), mmsmo.tagstrip, the relay to the Bridge MO queues and a service number without a db&lt;i&gt;.monum match.
 */
public class MoJobTest {

	private static AgentHarness moAgent() throws Exception {
		AgentHarness h = new AgentHarness();
		// MT collection, sending and distribution are off, so only the MO path runs.
		for (String p : new String[] { "smtcollector", "mmtcollector", "mtsender", "mtreceiver", "mtdistributor" }) {
			h.emmaCf.setProperty("process.use." + p, "0");
		}
		return h;
	}

	/** Starts the agent and waits until its SMOR and MMOR sessions are open (the stand-in then speaks their charset). */
	private static void start(AgentHarness h) throws Exception {
		h.start();
		for (String session : new String[] { "SMOR", "MMOR" }) {
			// MO is pushed only after both sessions are authenticated.
			assertTrue(h.log(), h.gateway.await(" " + session + " > AUTH_CLIENT_RES 1000", 60000));
		}
	}

	private static Connection maria(AgentHarness h) throws Exception {
		return DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"), h.dbCf.getProperty("db0.password"));
	}

	/** Waits (at most 60 s) for a row of the query (one parameter) and gives its columns joined by '|'. */
	private static String awaitRow(Connection c, String sql, String param) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			String r = row(c, sql, param);
			if (r != null) return r;
		}
		return null;
	}

	private static String row(Connection c, String sql, String param) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) return null;
			StringBuilder b = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) b.append('|').append(rs.getString(i));
			return b.toString();
		}
	}

	/** Deletes the MO rows (and MMS MO file rows) whose text or subject holds the token. */
	private static void deleteMo(Connection c, String token) throws Exception {
		// File rows go first, because their subquery finds keys through em_mmo_tran.
		for (String sql : new String[] { "delete from em_smo_tran where content like ?",
				"delete from em_mmo_file where client_msg_key in (select client_msg_key from em_mmo_tran where subject like ?)",
				"delete from em_mmo_tran where subject like ?" }) {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setString(1, "%" + token + "%");
				ps.executeUpdate();
			}
		}
	}

	private static String token() {
		// nanoTime makes the token unique. Cleanup deletes by it with LIKE.
		return "t" + System.nanoTime();
	}

	@Test
	public void smsMoIsAckedAndLandsInEmSmoTran() throws Exception {
		String t = token();
		try (AgentHarness h = moAgent(); Connection db = maria(h)) {
			try {
				start(h);
				h.gateway.pushMoSms("15881234", "01099990000", "0212345678", "mo sms " + t);
				String r = awaitRow(db, "select rs_id, client_msg_key, mo_num, originator, callback, msg_status, carrier"
						+ " from em_smo_tran where content = ?", "mo sms " + t);
				assertNotNull(h.log(), r);
				// rs_id is the first column. client_msg_key repeats it as rs_id_rs_id.
				String id = r.substring(0, r.indexOf('|'));
				assertEquals(id + "|" + id + "_" + id + "|15881234|01099990000|0212345678|3|10001", r);
				assertTrue(h.gateway.await("< MO_SMS_RES.* 1000 rsId=" + id + " ", 0));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				deleteMo(db, t);
			}
		}
	}

	@Test
	public void mmsMoLandsInEmMmoTranWithItsFiles() throws Exception {
		String t = token();
		try (AgentHarness h = moAgent(); Connection db = maria(h)) {
			byte[][] bytes = { { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }, "note".getBytes("UTF-8") };
			File[] files = { new File(h.dir, "pic.jpg"), new File(h.dir, "note.txt") };
			for (int i = 0; i < 2; i++) Files.write(files[i].toPath(), bytes[i]);
			try {
				start(h);
				h.gateway.pushMoMms("15881234", "01099990000", "0212345678", "subject " + t, "mo mms text", files);
				String r = awaitRow(db, "select rs_id, client_msg_key, date_format(date_mo, '%Y%m%d'), mo_num, originator, callback,"
						+ " msg_status, content from em_mmo_tran where subject = ?", "subject " + t);
				assertNotNull(h.log(), r);
				String[] m = r.split("\\|");
				assertEquals(m[0] + "_" + m[0], m[1]);
				// Columns 3 to 7: mo_num, originator, callback, msg_status and content.
				assertEquals("15881234|01099990000|0212345678|3|mo mms text", String.join("|", Arrays.copyOfRange(m, 3, 8)));
				assertTrue(h.gateway.await("< MO_MMS_RES.* 1000 rsId=" + m[0] + " ", 0));
				for (int i = 0; i < 2; i++) {
					String f = row(db, "select attach_file_subpath, attach_file_name, attach_file_size, attach_file_type, attach_file_key"
							+ " from em_mmo_file where client_msg_key = ? and mo_seq = " + (i + 1), m[1]);
					assertNotNull(h.log(), f);
					String[] c = f.split("\\|");
					String name = files[i].getName();
					// The subpath is the MO's date_mo yyyyMMdd plus '/'. The type is the name
					// after its first '.'.
					assertEquals(m[2] + "/|" + bytes[i].length + "|" + name.substring(name.indexOf('.') + 1) + "|" + m[0] + "_" + i,
							c[0] + "|" + c[2] + "|" + c[3] + "|" + c[4]);
					assertTrue(c[1], c[1].matches("SKT_\\d+_" + (i + 1) + "_" + name));
					assertArrayEquals(bytes[i], Files.readAllBytes(new File(h.dir, "attach_file/mmsmo/" + c[0] + c[1]).toPath()));
				}
				assertEquals(h.log(), 0, h.stop());
			} finally {
				deleteMo(db, t);
			}
		}
	}

	/**
	 * One run: text with a quote and Korean text stored as sent (UTF-8), mmsmo.tagstrip=1 keeps the body text of IBML
	 * content, que.use.smorelay/mmorelay also put the MO into que/eb_recv_smsmo.que / eb_recv_mmsmo.que, and with
	 * db1.monum set (db1 PostgreSQL) an extended number of it goes to db1 while another service number goes to db0; each MO
	 * is acked once although it goes to two queues.
	 */
	@Test
	public void quotesKoreanTagStripRelayAndRouting() throws Exception {
		String t = token();
		// db1.monum is 1577 plus up to four clock digits. An MO to monum+"77" is an extended
		// number of it.
		String monum = "1577" + System.currentTimeMillis() % 10000;
		String sms = "it's 한글 \"MO\" " + t;
		String subject = "봄's " + t;
		String ibml = "<?xml version='1.0' encoding='utf-8'?><IBML><head><subject>s</subject></head>"
				+ "<body bgcolor='#808080'><text align='center'><font color='blue'>봄날 &amp; it's</font></text><br/><text>둘째 줄</text></body></IBML>";
		try (AgentHarness h = moAgent(); Connection db = maria(h);
				Connection pg = DriverManager.getConnection(PostgreSqlTest.PG_URL, "emma", "emma")) {
			h.emmaCf.setProperty("mmsmo.tagstrip", "1");
			h.emmaCf.setProperty("que.use.smorelay", "1");
			h.emmaCf.setProperty("que.use.mmorelay", "1");
			h.dbCf.setProperty("db.count", "2");
			h.dbCf.setProperty("db1.type", "5");
			h.dbCf.setProperty("db1.driver", "org.postgresql.Driver");
			h.dbCf.setProperty("db1.url", PostgreSqlTest.PG_URL);
			h.dbCf.setProperty("db1.user", "emma");
			h.dbCf.setProperty("db1.password", "emma");
			h.dbCf.setProperty("db1.monum", monum);
			File pic = new File(h.dir, "사진.jpg");
			Files.write(pic.toPath(), new byte[] { 7 });
			try {
				start(h);
				h.gateway.pushMoSms("15881234", "01099990000", "0212345678", sms);
				h.gateway.pushMoMms("15881234", "01099990000", "0212345678", subject, ibml, pic);
				h.gateway.pushMoSms(monum + "77", "01099990000", "0212345678", "to db1 " + t);
				assertEquals(h.log(), "15881234", awaitRow(db, "select mo_num from em_smo_tran where content = ?", sms));
				String r = awaitRow(db, "select content, client_msg_key from em_mmo_tran where subject = ?", subject);
				// Tag strip drops the tags, decodes &amp; and turns the break between texts into a
				// newline.
				assertEquals(h.log(), "봄날 & it's\n둘째 줄", r.substring(0, r.lastIndexOf('|')));
				String f = row(db, "select attach_file_subpath, attach_file_name from em_mmo_file where client_msg_key = ?", r.substring(r.lastIndexOf('|') + 1));
				// Removing '|' joins subpath and name into the path under attach_file/mmsmo.
				assertTrue(f, f.endsWith("_1_사진.jpg") && new File(h.dir, "attach_file/mmsmo/" + f.replace("|", "")).isFile());
				assertEquals(h.log(), monum + "77", awaitRow(pg, "select mo_num from em_smo_tran where content = ?", "to db1 " + t));
				assertEquals(null, row(db, "select mo_num from em_smo_tran where content = ?", "to db1 " + t));
				// Three MO were pushed. Relaying to a queue must not add acks.
				assertEquals("one ack per MO", 3, h.gateway.count("< MO_(SMS|MMS)_RES"));
				assertEquals(h.log(), 0, h.stop());

				// The queues are read after stop, so the agent no longer writes to them.
				IBFlexNIOQue smoRelay = new IBFlexNIOQue(new File(h.dir, "que/eb_recv_smsmo.que").getPath());
				List<String> relayed = new ArrayList<>();
				// Takes records from the head until null, which empties the queue.
				for (byte[] b; (b = smoRelay.getFromHead(0)) != null;) {
					EMBPduMoSmsReq q = (EMBPduMoSmsReq) new EMBPduBuilder().decodePdu(ByteBuffer.wrap(b));
					relayed.add(q.getMoRecipient() + "|" + q.getContent().substring(q.getContent().indexOf(t)));
				}
				smoRelay.close();
				// The MO routed to db1 is relayed as well, in push order.
				assertEquals(List.of("15881234|" + t, monum + "77|" + t), relayed);
				IBFlexNIOQue mmoRelay = new IBFlexNIOQue(new File(h.dir, "que/eb_recv_mmsmo.que").getPath());
				EMBPduMoMmsReq q = (EMBPduMoMmsReq) new EMBPduBuilder().decodePdu(ByteBuffer.wrap(mmoRelay.getFromHead(0)));
				mmoRelay.close();
				assertEquals(t + "|1", q.getSubject().substring(q.getSubject().indexOf(t)) + "|" + q.getAttachFileInfos().getAttachFileCnt());
			} finally {
				deleteMo(db, t);
				deleteMo(pg, t);
			}
		}
	}

	/** gw.charset=EUC-KR: the gateway sends Korean MO text in EUC-KR; the rows hold the same text. */
	@Test
	public void koreanMoOverAnEucKrSession() throws Exception {
		String t = token();
		try (AgentHarness h = moAgent(); Connection db = maria(h)) {
			// Set before start, so both sessions use EUC-KR.
			h.emmaCf.setProperty("gw.charset", "EUC-KR");
			try {
				start(h);
				h.gateway.pushMoSms("15881234", "01099990000", "0212345678", "안녕하세요 it's " + t);
				h.gateway.pushMoMms("15881234", "01099990000", "0212345678", "제목 " + t, "본문 내용");
				assertEquals(h.log(), "15881234", awaitRow(db, "select mo_num from em_smo_tran where content = ?", "안녕하세요 it's " + t));
				assertEquals(h.log(), "본문 내용", awaitRow(db, "select content from em_mmo_tran where subject = ?", "제목 " + t));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				deleteMo(db, t);
			}
		}
	}
}
