/*
 * Runs one client connection on its own thread. After the CONNECT handshake it loops, sending at
 * most one queued result at a time and polling the socket for the next PDU every 100 ms. Incoming
 * SMS, URL or MMS requests are decoded, stored through the DB index 0 handler and placed on the
 * slow send queue; failures become report records in the client's result queue instead. The fields
 * unacked and sentTime track the single report awaiting REPORT_RES, and lastReceivedTime drives
 * the idle timeout. On exit, close puts any unacknowledged report back on the result queue.
 */
package ib.emma.sockserver.worker;

import ib.emma.constant.EmmaConst;
import ib.emma.db.SSDBHandler;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.collection.factory.EmmaSockServerQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.file.FileUtil;
import ib.frame.net.TcpUtil;
import ib.frame.pool.IBService;
import ib.frame.pool.IBServicePool;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduMtSmsReq;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Socket Server 클라이언트 접속 하나를 처리하는 쓰레드.
 * 첫 PDU 는 CONNECT_REQ (body: client id), 응답 CONNECT_RES (body: 결과코드 int, 1000 성공).
 * SMT 포트: SMS/URL 요청을 SSDBHandler 로 저장하고 SMS 발송 큐에 넣는다. 결과는 que/smt_&lt;client id&gt;_rslt.que 에서 보낸다.
 * MMT 포트: MMS 요청의 첨부를 file.path.mmsmt 아래 저장한 후 저장/MMS 발송 큐에 넣고 MMS_RES 로 답한다. 결과는 que/mmt_&lt;client id&gt;_rslt.que.
 * 결과는 REPORT_REQ (IBPduMtReportReq 의 body) 로 하나씩 보내고 REPORT_RES 를 받으면 다음을 보낸다.
 * 저장에 실패한 요청은 Handler 가 준 오류코드(없으면 E999)의 결과로 클라이언트 결과 큐에 넣는다.
 * LINK_REQ 에는 LINK_RES 로 답하고, link interval 의 3배 동안 아무것도 받지 못하면 접속을 끊는다.
 * </pre>
 */
public class SockServerService extends Thread implements IBService {

	static final Logger logger = LoggerFactory.getLogger(SockServerService.class);

	/** 받을 수 있는 PDU body 의 최대 길이 */
	private static final int MAX_BODY_LEN = 64 * 1024 * 1024;

	private IBServicePool<SockServerService> pool = null;
	private Socket socket = null;
	private DataInputStream dis = null;
	private DataOutputStream dos = null;

	private boolean isMmt = false;
	private int linkInterval = -1;
	private String mmtFilePath = null;
	private volatile boolean isShutdown = false;

	private String clientId = null;
	private SSDBHandler dbHandler = null;
	private IBQue sendQue = null;
	private IBQue oldQue = null;
	private IBQue rsltQue = null;

	/** 보냈으나 REPORT_RES 를 받지 못한 결과 */
	private byte[] unacked = null;
	private long sentTime = 0;
	/**
	 * Time of the last complete PDU read; the loop drops the connection when nothing arrives for
	 * three link intervals.
	 */
	private long lastReceivedTime = 0;

	public SockServerService(IBServicePool<SockServerService> pool, Socket socket, boolean isMmt, int linkInterval, String mmtFilePath) {
		super("SockServer" + (isMmt ? "MMT-" : "SMT-") + socket.getPort());
		this.pool = pool;
		this.socket = socket;
		this.isMmt = isMmt;
		this.linkInterval = linkInterval;
		this.mmtFilePath = mmtFilePath;
	}

	@Override
	public void run() {
		try {
			// The long read timeout covers the CONNECT handshake, which uses blocking reads.
			socket.setSoTimeout(EmmaConst.SOCKET_READ_TIMEOUT);
			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());

			if (!acceptClient()) {
				return;
			}

			dbHandler = SSDBHandler.getDBHander(0);
			sendQue = isMmt ? EmmaQueFactory.getMmsMtSlowQueInstance(0) : EmmaQueFactory.getSmsMtSlowQueInstance(0);
			oldQue = EmmaSockServerQueFactory.getOldMtQueInstance();
			// The result queue is chosen by client id, which is why acceptClient limits the
			// characters the id may contain.
			rsltQue = isMmt ? EmmaSockServerQueFactory.getMmtRptQueInstance(clientId) : EmmaSockServerQueFactory.getSmtRptQueInstance(clientId);
			lastReceivedTime = System.currentTimeMillis();

			while (!isShutdown) {
				long now = System.currentTimeMillis();

				// Only one report is in flight: a new one is taken from the queue only after
				// REPORT_RES has cleared unacked.
				if (unacked == null) {
					sendReport();
				} else if (now - sentTime > EmmaConst.SOCKET_READ_TIMEOUT) {
					throw new NetException("no report response for " + (now - sentTime) + " ms.");
				}

				// The 3L makes the product a long; with the default 60000 ms interval, the limit
				// is 180000 ms.
				if (now - lastReceivedTime > linkInterval * 3L) {
					throw new NetException("no request or link for " + (now - lastReceivedTime) + " ms.");
				}

				int first = -1;
				try {
					// A 100 ms timeout on the first byte keeps the loop turning, so results are
					// sent and timeouts checked even when the client is silent.
					socket.setSoTimeout(100);
					first = dis.read();
				} catch (SocketTimeoutException e) {
					continue;
				}

				if (first < 0) {
					logger.info("client closed the connection. [clientId={}]", clientId);
					break;
				}

				// Once a PDU has started, the rest of its header and body are read under the long
				// timeout.
				socket.setSoTimeout(EmmaConst.SOCKET_READ_TIMEOUT);
				byte[] head = new byte[8];
				head[0] = (byte) first;
				dis.readFully(head, 1, 7);

				// The 8-byte header holds the PDU type at offset 0 and the body length at offset
				// 4.
				int pduType = ByteUtil.getInt(head, 0);
				int bodyLen = ByteUtil.getInt(head, 4);
				// Negative lengths and lengths above 64 MiB (67108864 bytes) end the session
				// instead of allocating the buffer.
				if (bodyLen < 0 || bodyLen > MAX_BODY_LEN) {
					throw new PduException("invalid body length: " + bodyLen);
				}

				byte[] body = (bodyLen == 0) ? new byte[0] : TcpUtil.readPacket(dis, bodyLen);
				lastReceivedTime = System.currentTimeMillis();

				processPdu(pduType, body);
			}
		} catch (Exception e) {
			if (!isShutdown) {
				logger.error("Exception occurred in socket client session. Shutdown service. [clientId={}]", clientId, e);
			}
		} finally {
			close();
			if (!isShutdown) {
				pool.shutdownService(this);
			}
		}
	}

	/**
	 * CONNECT_REQ 를 받아 client id 를 확인하고 CONNECT_RES 로 답한다.
	 */
	private boolean acceptClient() throws IOException, IBException {
		byte[] head = TcpUtil.readPacket(dis, 8);
		int pduType = ByteUtil.getInt(head, 0);
		int bodyLen = ByteUtil.getInt(head, 4);
		// 1001 is the refusal code sent unless the type, the length (1 to 64 bytes) and the id
		// pattern all pass.
		int resCode = 1001;

		if (pduType == PduConst.PT_SOCKET_MT_CONNECT_REQ && bodyLen > 0 && bodyLen <= 64) {
			// NUL bytes are removed before the pattern check, so "abc" followed by zero bytes
			// becomes "abc".
			clientId = StringUtil.nvl(new String(TcpUtil.readPacket(dis, bodyLen)).replace("\0", ""));
			// client id 는 결과 큐 파일 이름에 쓰인다.
			if (clientId.matches("[0-9A-Za-z_-]{1,20}")) {
				resCode = 1000;
			}
		}

		write(PduConst.PT_SOCKET_MT_CONNECT_RES, ByteUtil.intToByte(resCode));
		logger.info("socket client connect {}. [clientId={}/service={}/ip={}/port={}]", (resCode == 1000) ? "accepted" : "refused",
				clientId, isMmt ? "MMT" : "SMT", socket.getInetAddress().getHostAddress(), socket.getPort());

		return resCode == 1000;
	}

	private void processPdu(int pduType, byte[] body) throws IBException, IOException {
		switch (pduType) {
		case PduConst.PT_SOCKET_MT_LINK_REQ:
			write(PduConst.PT_SOCKET_MT_LINK_RES, new byte[0]);
			break;
		case PduConst.PT_SOCKET_MT_REPORT_RES:
			// Any REPORT_RES clears the pending report; its body is not compared with what was
			// sent.
			unacked = null;
			break;
		case PduConst.PT_SOCKET_MT_SMS_REQ:
		case PduConst.PT_SOCKET_MT_URL_REQ:
			// A request of the wrong kind for this port ends the session through the exception.
			if (isMmt) throw new PduException("SMS/URL request on the MMT port.");
			processMtReq(pduType, body);
			break;
		case PduConst.PT_SOCKET_MT_MMS_REQ:
			if (!isMmt) throw new PduException("MMS request on the SMT port.");
			processMtReq(pduType, body);
			break;
		default:
			throw new PduException("unexpected pdu type: " + ByteUtil.intToHex(pduType));
		}
	}

	/**
	 * MT 요청을 저장하고 발송 큐에 넣는다. 실패하면 오류코드의 결과를 클라이언트 결과 큐에 넣는다.
	 */
	private void processMtReq(int pduType, byte[] body) throws IBException, IOException {
		IBPduSocketMtSmsReq req = null;
		String code = PduConst.RSLT_SUCCESS;

		// URL and MMS request objects are held in an IBPduSocketMtSmsReq variable, so the later
		// casts rely on pduType matching the class chosen here.
		if (pduType == PduConst.PT_SOCKET_MT_MMS_REQ) req = new IBPduSocketMtMmsReq();
		else if (pduType == PduConst.PT_SOCKET_MT_URL_REQ) req = new IBPduSocketMtUrlReq();
		else req = new IBPduSocketMtSmsReq();

		try {
			req.setHeader(pduType, body.length);
			req.setBodyBuf(body);
			req.decodePacket();

			// A request without a user id takes the session's client id.
			if (StringUtil.nvl(req.getUserId()).length() == 0) {
				req.setUserId(clientId);
			}

			if (!dbHandler.isConnected()) {
				dbHandler.connect();
				// After a fresh connect, the callable statements are prepared for SMS on the SMT
				// port or for MMS on the MMT port.
				dbHandler.createCallableStatement(!isMmt, isMmt);
			}

			if (pduType == PduConst.PT_SOCKET_MT_MMS_REQ) {
				// Attachments are written before the insert, so a file error fails the request
				// before anything is stored or queued.
				saveAttachFiles((IBPduSocketMtMmsReq) req);
				dbHandler.execSockMmtInsert(sendQue, (IBPduSocketMtMmsReq) req, new IBPduMtMmsReq());
			} else if (pduType == PduConst.PT_SOCKET_MT_URL_REQ) {
				dbHandler.execSockUrlInsert(sendQue, oldQue, (IBPduSocketMtUrlReq) req, new IBPduMtSmsReq());
			} else {
				dbHandler.execSockSmtInsert(sendQue, oldQue, req, new IBPduMtSmsReq());
			}
		} catch (Exception e) {
			code = getErrorCode(e);
			logger.error("socket MT request failed. [clientId={}/clientKey={}/code={}]", clientId, req.getClientMsgKey(), code, e);

			// Closing the handler after a DB error makes the isConnected check reconnect on the
			// next request.
			if (e instanceof DBException) {
				dbHandler.close();	// 다음 요청에서 다시 접속한다.
			}

			putFailReport(pduType, req, code);
		}

		// MMS requests always get MMS_RES, with 1000 on success and 1001 on any failure; SMS and
		// URL requests get no direct reply.
		if (pduType == PduConst.PT_SOCKET_MT_MMS_REQ) {
			IBPduMtReportRes res = new IBPduMtReportRes();
			res.setMtResCode(PduConst.RSLT_SUCCESS.equals(code) ? 1000 : 1001);
			res.setRsId("");
			res.setClientMsgKey(StringUtil.nvl(req.getClientMsgKey()));
			byte[] buf = res.encodePacket();
			// The encodePacket output starts with an 8-byte header; it is cut off because write
			// adds its own type and length.
			write(PduConst.PT_SOCKET_MT_MMS_RES, java.util.Arrays.copyOfRange(buf, 8, buf.length));
		}
	}

	/**
	 * 첨부 컨텐츠를 file.path.mmsmt + 하위 경로 + 이름 으로 저장한다. (MTSender 가 같은 경로에서 읽는다)
	 */
	private void saveAttachFiles(IBPduSocketMtMmsReq req) throws Exception {
		// Each attachment's canonical path must start with this canonical base path plus a
		// separator; a sub path or name using .. that resolves outside it is rejected.
		String basePath = new File(mmtFilePath).getCanonicalPath() + File.separator;

		for (IBPduSocketAttachContentInfo info : req.getAttachContentInfoList()) {
			String dir = mmtFilePath + StringUtil.nvl(info.getSubPath());

			if (!new File(dir + info.getContentName()).getCanonicalPath().startsWith(basePath)) {
				throw new IOException("attach file path is outside of base path. [" + dir + info.getContentName() + "]");
			}
			FileUtil.saveFile(dir, info.getContentName(), info.getContent());
		}
	}

	/**
	 * 예외와 그 원인 중 처음 나오는 IBException 오류코드, 없으면 E999
	 */
	static String getErrorCode(Throwable e) {
		// Walks the cause chain, so an IBException with a code wrapped inside another exception
		// still supplies its code; with no coded IBException anywhere, the result is
		// RSLT_EMMA_ETC.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof IBException && ((IBException) t).getCode() != null) {
				return ((IBException) t).getCode();
			}
		}
		return PduConst.RSLT_EMMA_ETC;
	}

	private void putFailReport(int pduType, IBPduSocketMtSmsReq req, String code) throws IBException {
		IBPduMtReportReq report = new IBPduMtReportReq();

		// The report type follows the request: 1003 for MMS, 1002 for URL, 1001 for SMS.
		report.setReportType((pduType == PduConst.PT_SOCKET_MT_MMS_REQ) ? 1003 : (pduType == PduConst.PT_SOCKET_MT_URL_REQ) ? 1002 : 1001);
		report.setMtReportCodeIB(code);
		report.setRsId("");
		report.setClientMsgKey(StringUtil.nvl(req.getClientMsgKey()));
		report.setRecipientOrder(0);
		// Only the first recipient is reported, with an empty string when the list is empty.
		report.setRecipientNum(req.getRecipientInfoList().isEmpty() ? "" : StringUtil.nvl(req.getRecipientInfoList().get(0).getRecipientNum()));
		report.setCarrier(0);
		// The result time is in seconds since the epoch.
		report.setDateRslt(System.currentTimeMillis() / 1000L);

		byte[] buf = report.encodePacket();
		rsltQue.putToTail(buf, buf.length);
	}

	/**
	 * 결과 큐의 결과 하나를 REPORT_REQ 로 보낸다.
	 */
	private void sendReport() throws IBException, IOException {
		byte[] buf = rsltQue.getFromHead(0);

		// A null buffer means no result is waiting, and unacked stays null.
		if (buf == null) {
			return;
		}

		unacked = buf;
		sentTime = System.currentTimeMillis();

		// Overwrites the first four bytes of the stored record with the REPORT_REQ type; the
		// length field and body are sent as stored.
		System.arraycopy(ByteUtil.intToByte(PduConst.PT_SOCKET_MT_REPORT_REQ), 0, buf, 0, 4);
		dos.write(buf);
		dos.flush();
	}

	private void write(int pduType, byte[] body) throws IOException {
		dos.write(ByteUtil.intToByte(pduType));
		dos.write(ByteUtil.intToByte(body.length));
		dos.write(body);
		dos.flush();
	}

	@Override
	public boolean startService() throws IBException {
		this.start();
		return true;
	}

	@Override
	public boolean checkService() {
		return this.isAlive();
	}

	@Override
	public boolean shutdownService() {
		// Closing the socket ends any blocked read so run exits; because isShutdown is set, run
		// then skips pool.shutdownService.
		isShutdown = true;
		try { socket.close(); } catch (IOException e) { }	// 읽기 대기를 끝낸다.
		return true;
	}

	/**
	 * 접속을 닫고, 응답 받지 못한 결과는 다시 큐에 넣는다.
	 */
	private void close() {
		try { socket.close(); } catch (IOException e) { }

		// An unacknowledged report goes back to the tail of the result queue, so a later session
		// can send it again, after the reports already queued.
		if (unacked != null) {
			try {
				rsltQue.putToTail(unacked, unacked.length);
			} catch (IBException e) {
				logger.error("report enque failed. [clientId={}]", clientId, e);
			}
			unacked = null;
		}
		if (dbHandler != null) {
			dbHandler.close();
		}
		logger.info("socket client closed. [clientId={}/service={}]", clientId, isMmt ? "MMT" : "SMT");
	}
}
