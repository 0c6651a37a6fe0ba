/*
 * Stand-in for a customer's application that sends MT to EMMA's socket server (sockserver.use=1)
 * and receives the results; the real one is the customer's own program and can't be had here.
 * It uses the agent's own socket PDU classes.
 */
package ib.stub.sockclient;

import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduSocketAttachContentInfo;
import ib.pdu.emma.IBPduSocketMtMmsReq;
import ib.pdu.emma.IBPduSocketMtSmsReq;
import ib.pdu.emma.IBPduSocketMtUrlReq;
import ib.pdu.emma.PduConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * <pre>
 * 소켓 서버 클라이언트 대역
 *
 * java -cp "emma-stubs.jar:emma.jar:lib/*" ib.stub.sockclient.SockClient host port clientId
 *      sms|url|mms recipient callback content [url | subject [file ...]]
 *
 * SMS/URL 은 SMT 포트, MMS 는 MMT 포트로 보낸다. 보낸 메시지의 결과가 올 때까지 (sockclient.wait 초, 기본 60)
 * 받은 결과를 한 줄씩 출력하고 REPORT_RES 로 응답한다. 결과를 받으면 0, 못 받으면 1 로 끝난다.
 * </pre>
 */
public class SockClient {

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/** 접속하고 CONNECT_REQ 를 보낸다. 거절되면 IOException. */
	public SockClient(String host, int port, String clientId) throws Exception {
		socket = new Socket(host, port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());

		write(PduConst.PT_SOCKET_MT_CONNECT_REQ, clientId.getBytes());
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] body = new byte[ByteUtil.getInt(head, 4)];
		in.readFully(body);
		int code = ByteUtil.getInt(body, 0);
		System.out.println("CONNECT " + clientId + " " + code);
		if (ByteUtil.getInt(head, 0) != PduConst.PT_SOCKET_MT_CONNECT_RES || code != 1000) {
			close();
			throw new IOException("connect refused: " + code);
		}
	}

	/** 요청 하나를 만든다 (수신번호 하나, 즉시 발송, ttl 1440). */
	public static IBPduSocketMtSmsReq request(String kind, String clientKey, String recipient, String callback, String content) {
		IBPduSocketMtSmsReq req = kind.equals("mms") ? new IBPduSocketMtMmsReq() : kind.equals("url") ? new IBPduSocketMtUrlReq() : new IBPduSocketMtSmsReq();
		req.addRecipientInfo(0, recipient);
		req.setCallback(callback);
		req.setContent(content);
		req.setRequestDateTime(0);
		req.setTtl(1440);
		req.setClientMsgKey(clientKey);
		return req;
	}

	public static IBPduSocketAttachContentInfo attach(File file) throws IOException {
		IBPduSocketAttachContentInfo info = new IBPduSocketAttachContentInfo();
		info.setCarrier(0);
		info.setContentName(file.getName());
		info.setSubPath("");
		info.setContent(Files.readAllBytes(file.toPath()));
		return info;
	}

	/** 인코딩된 PDU 하나를 보낸다. */
	public void send(byte[] pdu) throws IOException {
		out.write(pdu);
		out.flush();
	}

	/**
	 * 다음 MMS_RES 또는 결과를 기다린다. 결과는 출력하고 REPORT_RES 로 응답한다. 시간이 지나면 null.
	 */
	public IBPdu receive(long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;

		while (System.currentTimeMillis() < end) {
			byte[] head = new byte[8];
			try {
				socket.setSoTimeout(200);
				head[0] = (byte) in.readUnsignedByte();
			} catch (SocketTimeoutException e) {
				continue;
			}
			socket.setSoTimeout(30000);
			in.readFully(head, 1, 7);
			int type = ByteUtil.getInt(head, 0);
			byte[] body = new byte[ByteUtil.getInt(head, 4)];
			in.readFully(body);

			if (type == PduConst.PT_SOCKET_MT_MMS_RES) {
				IBPduMtMmsRes res = new IBPduMtMmsRes();
				res.setBodyBuf(body);
				res.decodePacket();
				System.out.println("MMS_RES key=" + res.getClientMsgKey() + " code=" + res.getMtResCode());
				return res;
			}
			if (type == PduConst.PT_SOCKET_MT_REPORT_REQ) {
				IBPduMtReportReq rpt = new IBPduMtReportReq();
				rpt.setHeader(PduConst.PT_EMMA_MT_REPORT_REQ, body.length);
				rpt.setBodyBuf(body);
				rpt.decodePacket();
				String key = rpt.getClientMsgKey().getString(true);
				System.out.println("REPORT key=" + key + " type=" + rpt.getReportType() + " code=" + rpt.getMtReportCodeIB()
						+ " recipient=" + rpt.getRecipientNum().getString(true) + " carrier=" + rpt.getCarrier());

				IBPduMtReportRes ack = new IBPduMtReportRes();
				ack.setMtResCode(1000);
				ack.setRsId(StringUtil.nvl(rpt.getRsId()));
				ack.setClientMsgKey(key);
				byte[] buf = ack.encodePacket();
				write(PduConst.PT_SOCKET_MT_REPORT_RES, Arrays.copyOfRange(buf, 8, buf.length));
				return rpt;
			}
		}
		return null;
	}

	private void write(int type, byte[] body) throws IOException {
		out.write(ByteUtil.intToByte(type));
		out.write(ByteUtil.intToByte(body.length));
		out.write(body);
		out.flush();
	}

	public void close() {
		try { socket.close(); } catch (IOException e) { }
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 7) {
			System.err.println("usage: SockClient host port clientId sms|url|mms recipient callback content [url | subject [file ...]]");
			System.exit(2);
		}
		String kind = args[3];
		String key = "SC" + System.currentTimeMillis();
		IBPduSocketMtSmsReq req = request(kind, key, args[4], args[5], args[6]);

		if (kind.equals("url")) {
			((IBPduSocketMtUrlReq) req).setUrl(args.length > 7 ? args[7] : "");
		} else if (kind.equals("mms")) {
			((IBPduSocketMtMmsReq) req).setSubject(args.length > 7 ? args[7] : "");
			for (int i = 8; i < args.length; i++) {
				((IBPduSocketMtMmsReq) req).addAttachContentInfo(attach(new File(args[i])));
			}
		}

		SockClient client = new SockClient(args[0], Integer.parseInt(args[1]), args[2]);
		client.send(req.encodePacket());
		System.out.println("SENT " + kind + " key=" + key);

		long end = System.currentTimeMillis() + Long.getLong("sockclient.wait", 60) * 1000;
		int exit = 1;
		IBPdu pdu;
		while ((pdu = client.receive(end - System.currentTimeMillis())) != null) {
			if (pdu instanceof IBPduMtReportReq && key.equals(((IBPduMtReportReq) pdu).getClientMsgKey().getString(true))) {
				exit = 0;
				break;
			}
		}
		client.close();
		System.exit(exit);
	}
}
