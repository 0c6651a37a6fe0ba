/*
 * Stand-in for the provider's message gateway: one connection of GatewayStub (public key, then sign-in on the
 * auth server or a relay session MTS/MTR/SMOR/MMOR/LDS), answered as the real gateway would for the client key
 * it was given.
 */
package ib.stub.gateway;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEED256Cipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.pdu.emma.AttachFileKey;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBHeader;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduDlrReportRes;
import ib.pdu.emma.IBPduMoMmsRes;
import ib.pdu.emma.IBPduMoSmsRes;
import ib.pdu.emma.IBPduMtFileReq;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;
import ib.pdu.emma.IBPduSesChkReq;
import ib.pdu.emma3.MMGPdu;
import ib.pdu.emma3.MMGPduAuthClientReq;
import ib.pdu.emma3.MMGPduAuthClientRes;
import ib.pdu.emma3.MMGPduMtFileRes;
import ib.pdu.emma3.MMGPduMtMmsRes;
import ib.pdu.emma3.MMGPduMtRes;
import ib.pdu.emma3.MMGPduMtSmsRes;
import ib.pdu.emma3.MMGPduMtUrlRes;
import ib.pdu.emma3.MMGPduPublicKeyRes;
import ib.pdu.emma3.MMGPduRunInfoReq;
import ib.pdu.emma3.MMGPduRunInfoRes;
import ib.pdu.emma3.MMGPduSesChkRes;
import ib.pdu.emma3.MMGPStructAttachFileKey;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 게이트웨이 대역의 연결 하나
 * </pre>
 */
class GatewaySession implements Runnable {

	static final int PUBLIC_KEY_REQ = 0x01010001, RUN_INFO_REQ = 0x01010003, AUTH_CLIENT_REQ = 0x01010005,
			BLOCK_INFO_REQ = 0x01010009, BLOCK_INFO_RES = 0x0101000A, MT_SMS_REQ = 0x01020001, MT_URL_REQ = 0x01020003,
			MT_MMS_REQ = 0x01020005, MT_FILE_REQ = 0x01020007, MT_REPORT_RES = 0x0102000A, DLR_REPORT_RES = 0x01020030,
			MO_SMS_RES = 0x0102000C, MO_MMS_RES = 0x0102000E, SESSION_CHECK_REQ = 0x0102000F, LOG_SND_REQ = 0x01090003,
			LOG_SND_RES = 0x01090004, PT_CRYPTO = 0x01040001;

	private final GatewayStub gw;
	private final Socket sock;
	private final int no;
	private DataInputStream in;
	private OutputStream out;
	private String type = "?";
	private int random;
	private int time;
	private int method = 1000;
	private IBSymmAESCipher aesDec = null;
	private IBSymmSEEDCipher seedDec = null;

	/** push 세션: 대기열, 응답을 기다리는 push, 종료 여부 */
	private LinkedBlockingDeque<GatewayStub.Push> queue = null;
	private GatewayStub.Push outstanding = null;
	private boolean closed = false;

	/** 받은 PDU: 유형, 본문, 암호화 여부 */
	private record Pdu(int type, byte[] body, boolean crypto) {
		ByteBuffer whole() {
			return ByteBuffer.allocate(8 + body.length).putInt(type).putInt(body.length).put(body).flip();
		}
	}

	GatewaySession(GatewayStub gw, Socket sock, int no) {
		this.gw = gw;
		this.sock = sock;
		this.no = no;
	}

	private void print(String s) {
		gw.print("#" + no + " " + type + " " + s);
	}

	@Override
	public void run() {
		try {
			in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			out = sock.getOutputStream();
			Pdu p = read();
			if (p.type() != PUBLIC_KEY_REQ) throw new IOException("expected PUBLIC_KEY_REQ, got " + Integer.toHexString(p.type()));
			random = new SecureRandom().nextInt();
			time = (int) (System.currentTimeMillis() / 1000);
			MMGPduPublicKeyRes key = new MMGPduPublicKeyRes();
			key.setPublicKey(gw.serverPub);
			key.setRandomValue(random);
			key.setServerTime(time);
			write(bytes(key));
			print("< PUBLIC_KEY_REQ > PUBLIC_KEY_RES random=" + random + " time=" + time);

			p = read();
			if (p.type() == RUN_INFO_REQ || p.type() == BLOCK_INFO_REQ) {
				type = "AUTH";
				signIn(p);
			} else if (p.type() == AUTH_CLIENT_REQ) {
				if (authClient(p)) {
					queue = gw.pushes.get(type);
					if (queue != null) {
						Thread t = new Thread(this::pushLoop, "gw-push");
						t.setDaemon(true);
						t.start();
					}
					while (true) dispatch(read());
				}
			} else {
				throw new IOException("unexpected pdu " + Integer.toHexString(p.type()));
			}
		} catch (EOFException e) {
			print("closed by client");
		} catch (Exception e) {
			print("closed: " + e);
		} finally {
			synchronized (this) {
				closed = true;
				if (outstanding != null) queue.addFirst(outstanding);
				outstanding = null;
				notifyAll();
			}
			try {
				sock.close();
			} catch (IOException e) {
			}
			gw.closed(sock);
		}
	}

	/** RUN_INFO_REQ / BLOCK_INFO_REQ: 봉투를 풀고, id 와 서명을 확인하고, 세션키(AES)로 암호화해 답한다. */
	private void signIn(Pdu p) throws Exception {
		MMGPduRunInfoReq req = new MMGPduRunInfoReq();
		req.decode(p.whole(), gw.serverPri);
		byte[] sk = req.getSymmKey(gw.serverPri);
		int code = verify(req.getClientId(), () -> req.getCI_RV_ST(gw.clientPub));
		String block = gw.blockFile == null ? null : gw.blockFile.getName();
		boolean change = code == 1000 && block != null && !block.equals(req.getLastBlock().trim());
		byte[] content = change ? Files.readAllBytes(gw.blockFile.toPath()) : null;
		byte[] res;
		if (p.type() == RUN_INFO_REQ) {
			print("< RUN_INFO_REQ id=" + req.getClientId() + " lastBlock=" + req.getLastBlock().trim() + " ip=" + req.getIpAddress()
					+ " version=" + String.valueOf(req.getEmmaVersion()).trim());
			MMGPduRunInfoRes r = new MMGPduRunInfoRes();
			r.setAuthResCode(code);
			r.setCryptoMethod(gw.cryptoMethod);
			r.setCryptoKeySize(gw.keySize);
			if (code == 1000) {
				r.addRsAddress("127.0.0.1:" + gw.port);
				r.setUseSmsMt(gw.services.contains("smsmt") ? 'Y' : 'N');
				r.setUseCallbackUrl(gw.services.contains("url") ? 'Y' : 'N');
				r.setUseMmsMt(gw.services.contains("mmsmt") ? 'Y' : 'N');
				r.setUseSmsMo(gw.services.contains("smsmo") ? 'Y' : 'N');
				r.setUseMmsMo(gw.services.contains("mmsmo") ? 'Y' : 'N');
				r.setCntSessionMt(gw.sessions[0]);
				r.setCntSessionReport(gw.sessions[1]);
				r.setCntSessionSmsMo(gw.sessions[2]);
				r.setCntSessionMmsMo(gw.sessions[3]);
				if (change) {
					r.setChangeBlockInfo('Y');
					r.setBlockFileName(block);
					r.setBlockContent(content);
				}
			}
			res = bytes(r);
		} else {
			print("< BLOCK_INFO_REQ id=" + req.getClientId() + " lastBlock=" + req.getLastBlock().trim());
			ByteBuffer b = ByteBuffer.allocate(8 + 5 + (change ? 40 + 8 + content.length : 0));
			b.putInt(BLOCK_INFO_RES).putInt(b.capacity() - 8).putInt(code).put((byte) (change ? 'Y' : 'N'));
			if (change) {
				b.putInt(0x01810015).put(java.util.Arrays.copyOf(block.getBytes(), 36));
				b.putInt(0x01810016).putInt(content.length).put(content);
			}
			res = b.array();
		}
		IBSymmAESCipher aes = new IBSymmAESCipher();
		aes.init(true, sk);
		byte[] enc = aes.doFinal(res, 0);
		write(concat(new IBHeader(PT_CRYPTO, enc.length).getHeader(), enc));
		print("> " + (p.type() == RUN_INFO_REQ ? "RUN_INFO_RES" : "BLOCK_INFO_RES") + " " + code
				+ (code == 1000 && p.type() == RUN_INFO_REQ ? " rs=127.0.0.1:" + gw.port + " crypto=" + gw.cryptoMethod + "/" + gw.keySize : "")
				+ (change ? " block=" + block : ""));
	}

	/** 모르는 id 1001, 서명 불일치 1002, 그 외 1000 */
	private int verify(String id, Callable<byte[]> signed) {
		if (!gw.clientId.equals(id)) return 1001;
		try {
			return (id + "_" + random + "_" + time).equals(new String(signed.call())) ? 1000 : 1002;
		} catch (Exception e) {
			return 1002;
		}
	}

	/** AUTH_CLIENT_REQ: 세션 인증, 성공하면 세션 복호화기를 준비한다. */
	private boolean authClient(Pdu p) throws Exception {
		MMGPduAuthClientReq req = new MMGPduAuthClientReq();
		req.decode(p.whole(), gw.serverPri);
		byte[] sk = req.getSymmKey(gw.serverPri);
		type = req.getSessionType().trim();
		int code = verify(req.getClientId(), () -> req.getCI_RV_ST(gw.clientPub));
		if (code == 1000 && (req.getCryptoMethod() != gw.cryptoMethod || req.getCryptoKeySize() != gw.keySize)) code = 1003;
		String cs = req.getSessionCharset() == null ? "" : req.getSessionCharset().trim();
		print("< AUTH_CLIENT_REQ id=" + req.getClientId() + " crypto=" + req.getCryptoMethod() + "/" + req.getCryptoKeySize()
				+ " charset=" + cs + " version=" + String.valueOf(req.getEmmaVersion()).trim());
		MMGPduAuthClientRes r = new MMGPduAuthClientRes();
		r.setAuthResCode(code);
		write(bytes(r));
		print("> AUTH_CLIENT_RES " + code);
		if (code != 1000) return false;

		if (!cs.isEmpty()) gw.charset = cs;
		method = req.getCryptoMethod();
		boolean k32 = req.getCryptoKeySize() == 32;
		if (method == 1001) {
			aesDec = k32 ? new IBSymmAES256Cipher() : new IBSymmAESCipher();
			if (k32 && type.equals("MTR")) aesDec.init(false, sk, "NoPadding");
			else aesDec.init(false, sk);
		} else if (method == 1002) {
			seedDec = k32 ? new IBSymmSEED256Cipher() : new IBSymmSEEDCipher();
			seedDec.init(false, sk);
		}
		return true;
	}

	private void dispatch(Pdu p) throws Exception {
		String c = p.crypto() ? " (crypto)" : "";
		switch (p.type()) {
		case SESSION_CHECK_REQ: {
			IBPduSesChkReq q = decode(new IBPduSesChkReq(), p);
			print("< SESSION_CHECK_REQ key=" + gw.str(q.getClientMsgKey())
					+ (q.getFaultSrc() != null ? " fault=" + q.getFaultType() + "/" + q.getFaultValue() + "/" + q.getFaultSrc() : ""));
			MMGPduSesChkRes r = new MMGPduSesChkRes();
			r.setClientMsgKey(gw.str(q.getClientMsgKey()));
			write(bytes(r));
			print("> SESSION_CHECK_RES");
			break;
		}
		case MT_SMS_REQ:
		case MT_URL_REQ: {
			IBPduMtSmsReq q = decode(new IBPduMtSmsReq(), p);
			boolean sms = p.type() == MT_SMS_REQ;
			print("< " + (sms ? "MT_SMS_REQ" : "MT_URL_REQ") + c + " key=" + gw.str(q.getClientMsgKey()) + " to=" + nums(q.getRecipientInfoList())
					+ " callback=" + gw.str(q.getCallback()) + " text=" + gw.str(q.getContent()));
			GatewayStub.Mt mt = new GatewayStub.Mt(q.getRecipientInfoList(), q.getClientMsgKey(), q.getEmmaTag(), q.getBridgeTag());
			answerMt(sms ? new MMGPduMtSmsRes() : new MMGPduMtUrlRes(), sms ? 1001 : 1002, mt, null);
			break;
		}
		case MT_MMS_REQ: {
			IBPduMtMmsReq q = decode(new IBPduMtMmsReq(), p);
			StringBuilder keys = new StringBuilder();
			for (AttachFileKey k : q.getAttachFileKeyList()) keys.append(k.getAttachFileKey()).append(' ');
			print("< MT_MMS_REQ" + c + " key=" + gw.str(q.getClientMsgKey()) + " to=" + nums(q.getRecipientInfoList())
					+ " subject=" + gw.str(q.getSubject()) + " files=" + keys.toString().trim());
			GatewayStub.Mt mt = new GatewayStub.Mt(q.getRecipientInfoList(), q.getClientMsgKey(), q.getEmmaTag(), q.getBridgeTag());
			answerMt(new MMGPduMtMmsRes(), 1003, mt, q.getAttachFileKeyList());
			break;
		}
		case MT_FILE_REQ: {
			IBPduMtFileReq q = decode(new IBPduMtFileReq(), p);
			String key = gw.str(q.getClientMsgKey());
			print("< MT_FILE_REQ key=" + key + " files=" + q.getAttachFileInfoSize());
			for (IBPduAttachFileInfo f : q.getAttachFileInfoList()) {
				print("  file key=" + gw.str(f.getAttachFileKey()) + " name=" + gw.str(f.getAttachFileName()) + " size=" + f.getAttachFileSize());
				gw.uploads.put(gw.str(f.getAttachFileKey()), f.getAttachFileContent().getValue());
			}
			GatewayStub.Parked m = gw.parked.remove(key);
			MMGPduMtFileRes r = new MMGPduMtFileRes();
			r.setMtResCode(1000);
			r.setRsId(m == null ? "" : m.rsId());
			r.setClientMsgKey(key);
			write(bytes(r));
			print("> MT_FILE_RES 1000 rsId=" + r.getRsId());
			if (m != null) gw.report(1003, m.rsId(), m.mt());
			break;
		}
		case MT_REPORT_RES: {
			IBPduMtReportRes q = decode(new IBPduMtReportRes(), p);
			acked("MT_REPORT_RES", q.getMtResCode(), q.getRsId(), q.getClientMsgKey(), c);
			break;
		}
		case DLR_REPORT_RES: {
			IBPduDlrReportRes q = decode(new IBPduDlrReportRes(), p);
			acked("DLR_REPORT_RES", q.getMtResCode(), q.getRsId(), q.getClientMsgKey(), c);
			break;
		}
		case MO_SMS_RES: {
			IBPduMoSmsRes q = decode(new IBPduMoSmsRes(), p);
			acked("MO_SMS_RES", q.getMtResCode(), q.getRsId(), q.getClientMsgKey(), c);
			break;
		}
		case MO_MMS_RES: {
			IBPduMoMmsRes q = decode(new IBPduMoMmsRes(), p);
			acked("MO_MMS_RES", q.getMtResCode(), q.getRsId(), q.getClientMsgKey(), c);
			break;
		}
		case LOG_SND_REQ: {
			ByteBuffer b = ByteBuffer.wrap(p.body());
			short severity = b.getShort(4);
			short format = b.getShort(10);
			b.position(16);
			byte[] t = new byte[b.getShort() & 0xFFFF];
			b.get(t).getInt();
			byte[] d = new byte[b.getShort() & 0xFFFF];
			b.get(d);
			print("< LOG_SND_REQ severity=" + severity + " format=" + format + " type=" + gw.str(new IBField(0, t.length, t))
					+ " data=" + gw.str(new IBField(0, d.length, d)));
			int code = gw.logRes;
			write(ByteBuffer.allocate(12).putInt(LOG_SND_RES).putInt(4).putInt(code).array());
			print("> LOG_SND_RES " + code);
			break;
		}
		default:
			throw new IOException("unexpected pdu " + Integer.toHexString(p.type()));
		}
	}

	/** MT 응답: 규칙의 코드, 1000 이면 리포트 예약, MMS 1006 이면 첨부파일 키 목록을 주고 보류 */
	private void answerMt(MMGPduMtRes r, int reportType, GatewayStub.Mt mt, List<AttachFileKey> files) throws Exception {
		String rsId = gw.nextId();
		int code = gw.mtCode(mt.rcpts());
		r.setMtResCode(code);
		r.setRsId(rsId);
		r.setClientMsgKey(gw.str(mt.key()));
		if (code == 1006 && files != null) {
			for (AttachFileKey k : files) {
				MMGPStructAttachFileKey s = new MMGPStructAttachFileKey();
				s.setAttachFileCarrier(k.getCarrier());
				s.setAttachFileKey(k.getAttachFileKey());
				((MMGPduMtMmsRes) r).addAttachFileKey(s);
			}
			gw.parked.put(gw.str(mt.key()), new GatewayStub.Parked(rsId, mt));
		}
		write(bytes(r));
		print("> " + (reportType == 1001 ? "MT_SMS_RES " : reportType == 1002 ? "MT_URL_RES " : "MT_MMS_RES ") + code + " rsId=" + rsId
				+ " key=" + gw.str(mt.key()));
		if (code == 1000) gw.report(reportType, rsId, mt);
	}

	private String nums(List<IBPduRecipientInfo> rcpts) {
		StringBuilder s = new StringBuilder();
		for (IBPduRecipientInfo r : rcpts) s.append(s.length() > 0 ? "," : "").append(gw.str(r.getRecipientNum()));
		return s.toString();
	}

	/** push 에 대한 응답: 기다리던 push 와 rsId 가 같으면 끝낸다. */
	private synchronized void acked(String name, int code, String rsId, IBField key, String c) {
		rsId = rsId.trim();
		boolean match = outstanding != null && outstanding.rsId().equals(rsId);
		print("< " + name + c + " " + code + " rsId=" + rsId + " key=" + gw.str(key) + (match ? "" : " (not waited for)"));
		if (match) {
			outstanding = null;
			notifyAll();
		}
	}

	/** push 세션: 대기열의 PDU 를 하나씩 보내고 응답을 기다린다. 응답 없이 끊기면 다음 세션으로 넘긴다. */
	private void pushLoop() {
		try {
			while (true) {
				GatewayStub.Push x = queue.poll(500, TimeUnit.MILLISECONDS);
				synchronized (this) {
					if (closed) {
						if (x != null) queue.addFirst(x);
						return;
					}
					if (x == null) continue;
					outstanding = x;
				}
				write(x.pdu());
				print("> " + x.line());
				long end = System.currentTimeMillis() + 30000;
				synchronized (this) {
					while (outstanding == x && !closed && System.currentTimeMillis() < end) wait(1000);
					if (outstanding == x) {
						print("no answer for " + x.rsId() + ", closing");
						sock.close();
						return;
					}
				}
			}
		} catch (Exception e) {
			try {
				sock.close();
			} catch (IOException e1) {
			}
		}
	}

	private Pdu read() throws Exception {
		int t = in.readInt();
		int len = in.readInt();
		byte[] body = new byte[len];
		in.readFully(body);
		if (t != PT_CRYPTO) return new Pdu(t, body, false);
		byte[] dec = method == 1002 ? seedDec.doFinal(body, 0) : aesDec.doFinal(body, 0);
		ByteBuffer b = ByteBuffer.wrap(dec);
		t = b.getInt();
		len = b.getInt();
		return new Pdu(t, java.util.Arrays.copyOfRange(dec, 8, 8 + len), true);
	}

	private <T extends ib.pdu.emma.IBPdu> T decode(T q, Pdu p) throws Exception {
		q.setHeader(p.type(), p.body().length);
		q.setBodyBuf(p.body());
		q.decodePacket();
		return q;
	}

	/** PDU 하나를 한 번의 write 로 보낸다. */
	private void write(byte[] b) throws IOException {
		synchronized (out) {
			out.write(b);
			out.flush();
		}
	}

	private static byte[] bytes(MMGPdu pdu) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(pdu.getLength());
		pdu.encode(b);
		return b.array();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
