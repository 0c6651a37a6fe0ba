/*
 * Stand-in for the provider's message gateway that EMMA signs in to: the auth server (RUN_INFO, BLOCK_INFO)
 * and the relay sessions (MTS, MTR, SMOR, MMOR, LDS), all on one loopback port. The real gateway can't be had
 * here. It prints one line per PDU received and sent; MO pushes come from its control input (stdin) or from
 * pushMoSms/pushMoMms when a test drives it in-process.
 */
package ib.stub.gateway;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduMoMmsReq;
import ib.pdu.emma.IBPduMoSmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * <pre>
 * 게이트웨이 대역 (인증서버 + 중계 세션)
 *
 * java -cp "emma-stubs.jar:emma.jar:lib/*" ib.stub.gateway.GatewayStub --port 12001 --client-id ID --client-pub ID_pub.der
 *   [--crypto 1001] [--key-size 16] [--sessions mt,rpt,smo,mmo] [--services smsmt,url,mmsmt,smsmo,mmsmo]
 *   [--mt-res REGEX=CODE]... [--report REGEX=CODE]... [--block FILE]
 * stdin: mo-sms TO FROM CALLBACK TEXT... | mo-mms TO FROM CALLBACK SUBJECT TEXT [FILE...] | stop
 * </pre>
 */
public class GatewayStub {

	static final String USAGE = "options: --port N --client-id ID --client-pub DER [--crypto 1000|1001|1002] [--key-size 16|32]"
			+ " [--sessions mt,rpt,smo,mmo] [--services smsmt,url,mmsmt,smsmo,mmsmo] [--mt-res REGEX=CODE]... [--report REGEX=CODE]... [--block FILE]";

	/** 세션 유형별 push 대기열 (MTR 리포트, SMOR/MMOR MO) */
	final Map<String, LinkedBlockingDeque<Push>> pushes = Map.of("MTR", new LinkedBlockingDeque<>(),
			"SMOR", new LinkedBlockingDeque<>(), "MMOR", new LinkedBlockingDeque<>());
	/** 첨부파일을 기다리는 MMS (client key -> MT) */
	final Map<String, Parked> parked = new ConcurrentHashMap<>();
	/** MT_FILE_REQ 로 받은 첨부파일 (attach file key -> 내용) */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

	int port = 0;
	String clientId = null;
	byte[] clientPub = null;
	byte[] serverPri = null;
	byte[] serverPub = null;
	short cryptoMethod = 1001;
	short keySize = 16;
	short[] sessions = { 2, 2, 1, 1 };
	Set<String> services = new HashSet<>(Arrays.asList("smsmt", "url", "mmsmt", "smsmo", "mmsmo"));
	List<String[]> mtRules = new ArrayList<>();
	List<String[]> reportRules = new ArrayList<>();
	File blockFile = null;
	volatile String charset = "UTF-8";
	/** LOG_SND_REQ 에 답할 코드 (1001: 로그를 받지 못함) */
	public volatile int logRes = 1000;

	private final AtomicInteger seq = new AtomicInteger();
	private final List<String> lines = new ArrayList<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private ServerSocket server = null;

	/** push 한 건: 출력 문구, PDU, 응답 매칭용 rsId */
	record Push(String line, byte[] pdu, String rsId) {}

	/** 리포트에 되돌려 줄 MT 정보 */
	record Mt(List<IBPduRecipientInfo> rcpts, IBField key, IBField emmaTag, IBField bridgeTag) {}

	/** 첨부파일 요청(1006)으로 보류된 MMS */
	record Parked(String rsId, Mt mt) {}

	/**
	 * 명령행과 같은 옵션으로 대역을 시작한다.
	 */
	public static GatewayStub start(String... args) throws Exception {
		GatewayStub g = new GatewayStub();
		for (int i = 0; i < args.length; i += 2) {
			String v = i + 1 < args.length ? args[i + 1] : "";
			switch (args[i]) {
			case "--port": g.port = Integer.parseInt(v); break;
			case "--client-id": g.clientId = v; break;
			case "--client-pub": g.clientPub = Files.readAllBytes(new File(v).toPath()); break;
			case "--crypto": g.cryptoMethod = Short.parseShort(v); break;
			case "--key-size": g.keySize = Short.parseShort(v); break;
			case "--sessions":
				String[] s = v.split(",");
				for (int k = 0; k < 4; k++) g.sessions[k] = Short.parseShort(s[k].trim());
				break;
			case "--services": g.services = new HashSet<>(Arrays.asList(v.split(","))); break;
			case "--mt-res": g.mtRules.add(rule(v)); break;
			case "--report": g.reportRules.add(rule(v)); break;
			case "--block": g.blockFile = new File(v); break;
			default: throw new IllegalArgumentException("unknown option " + args[i] + "\n" + USAGE);
			}
		}
		if (g.clientId == null || g.clientPub == null) throw new IllegalArgumentException(USAGE);
		g.listen();
		return g;
	}

	private static String[] rule(String v) {
		int i = v.lastIndexOf('=');
		if (i < 0) throw new IllegalArgumentException("rule must be REGEX=CODE: " + v);
		return new String[] { v.substring(0, i), v.substring(i + 1) };
	}

	private void listen() throws Exception {
		IBKeyPairGenerator gen = new IBKeyPairGenerator();
		gen.generateKeyPair();
		serverPri = gen.getPrivate();
		serverPub = gen.getPublic();

		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					sockets.add(s);
					new Thread(new GatewaySession(this, s, seq.incrementAndGet()), "gw-session").start();
				} catch (Exception e) {
					if (!server.isClosed()) print("accept error: " + e);
				}
			}
		}, "gw-accept");
		t.setDaemon(true);
		t.start();
		print("LISTEN 127.0.0.1:" + port + " client-id=" + clientId + " crypto=" + cryptoMethod + "/" + keySize);
	}

	public int getPort() {
		return port;
	}

	/** 대역을 멈추고 열린 세션을 모두 닫는다. */
	public void stop() {
		try {
			server.close();
		} catch (Exception e) {
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
		print("STOPPED");
	}

	void closed(Socket s) {
		sockets.remove(s);
	}

	/** 한 줄 출력 (await 으로 기다릴 수 있게 보관) */
	void print(String line) {
		synchronized (lines) {
			lines.add(line);
			lines.notifyAll();
		}
		System.out.println(line);
	}

	/**
	 * 지금까지 또는 timeoutMs 안에 출력된 줄 중 regex 를 포함하는 줄이 있는지 기다린다.
	 */
	public boolean await(String regex, long timeoutMs) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lines) {
			for (int i = 0;; i++) {
				while (i >= lines.size()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) return false;
					lines.wait(left);
				}
				if (p.matcher(lines.get(i)).find()) return true;
			}
		}
	}

	/** 지금까지 출력된 줄 중 regex 를 포함하는 줄의 수 */
	public int count(String regex) {
		Pattern p = Pattern.compile(regex);
		synchronized (lines) {
			return (int) lines.stream().filter(l -> p.matcher(l).find()).count();
		}
	}

	String nextId() {
		return "GW" + System.currentTimeMillis() % 100000000L + "_" + seq.incrementAndGet();
	}

	/** 수신번호 규칙에 맞는 코드 (없으면 dflt) */
	static String ruleCode(List<String[]> rules, String num, String dflt) {
		for (String[] r : rules) {
			if (Pattern.compile(r[0]).matcher(num).matches()) return r[1];
		}
		return dflt;
	}

	/** MT 응답 코드: 수신번호 중 하나라도 규칙에 맞으면 그 코드 */
	int mtCode(List<IBPduRecipientInfo> rcpts) {
		for (IBPduRecipientInfo r : rcpts) {
			String c = ruleCode(mtRules, str(r.getRecipientNum()), null);
			if (c != null) return Integer.parseInt(c);
		}
		return 1000;
	}

	/** 받아들인 MT 의 수신자마다 리포트 한 건을 MTR 대기열에 넣는다. */
	void report(int reportType, String rsId, Mt mt) throws Exception {
		for (IBPduRecipientInfo r : mt.rcpts()) {
			String num = str(r.getRecipientNum());
			String code = ruleCode(reportRules, num, "1000");
			IBPduMtReportReq q = new IBPduMtReportReq();
			q.setReportType(reportType);
			q.setMtReportCodeIB(code);
			q.setRsId(rsId);
			q.setClientMsgKey(mt.key());
			q.setRecipientOrder(r.getRecipientOrder());
			q.setRecipientNum(r.getRecipientNum());
			q.setCarrier(10001);
			q.setDateRslt(System.currentTimeMillis() / 1000);
			if (mt.emmaTag() != null) q.setEmmaTag(mt.emmaTag());
			if (mt.bridgeTag() != null) q.setBridgeTag(mt.bridgeTag());
			pushes.get("MTR").add(new Push("MT_REPORT_REQ type=" + reportType + " code=" + code + " rsId=" + rsId + " key="
					+ str(mt.key()) + " order=" + r.getRecipientOrder() + " to=" + num + " emmaTag=" + str(mt.emmaTag())
					+ " bridgeTag=" + str(mt.bridgeTag()), q.encodePacket(), rsId));
		}
	}

	/** MO SMS 를 SMOR 세션으로 보낸다. */
	public void pushMoSms(String to, String from, String callback, String text) throws Exception {
		String rsId = nextId();
		IBPduMoSmsReq q = new IBPduMoSmsReq();
		q.setRsId(rsId);
		q.setClientMsgKey(field(25296897, rsId));
		q.setMoRecipient(field(25296919, to));
		q.setMoOriginator(field(25296920, from));
		q.setMoCallback(field(25296921, callback));
		q.setContent(field(25296899, text));
		q.setDateMo(System.currentTimeMillis());
		q.setCarrier(10001);
		pushes.get("SMOR").add(new Push("MO_SMS_REQ rsId=" + rsId + " to=" + to + " from=" + from + " text=" + text, q.encodePacket(), rsId));
	}

	/** MO MMS (첨부파일 포함) 를 MMOR 세션으로 보낸다. */
	public void pushMoMms(String to, String from, String callback, String subject, String text, File... files) throws Exception {
		String rsId = nextId();
		IBPduMoMmsReq q = new IBPduMoMmsReq();
		q.setRsId(rsId);
		q.setClientMsgKey(field(25296897, rsId));
		q.setMoRecipient(field(25296919, to));
		q.setMoOriginator(field(25296920, from));
		q.setMoCallback(field(25296921, callback));
		q.setSubject(field(25296898, subject));
		q.setContent(field(25296899, text));
		q.setDateMo(System.currentTimeMillis());
		q.setCarrier(10001);
		for (int i = 0; i < files.length; i++) {
			byte[] b = Files.readAllBytes(files[i].toPath());
			IBPduAttachFileInfo f = new IBPduAttachFileInfo();
			f.setAttachFileCarrier(10001);
			f.setAttachFileKey(rsId + "_" + i);
			f.setAttachFileName(files[i].getName());
			f.setAttachFileSize(b.length);
			f.setAttachFileContent(b);
			q.addAttachFileInfo(f);
		}
		pushes.get("MMOR").add(new Push("MO_MMS_REQ rsId=" + rsId + " to=" + to + " from=" + from + " subject=" + subject
				+ " files=" + files.length, q.encodePacket(), rsId));
	}

	private IBField field(int tag, String s) throws Exception {
		byte[] b = s.getBytes(charset);
		return new IBField(tag, b.length, b);
	}

	/** 필드 값을 세션 문자셋의 문자열로 (첫 NUL 까지) */
	String str(IBField f) {
		if (f == null || f.getValue() == null) return "";
		try {
			String s = new String(f.getValue(), charset);
			int i = s.indexOf(0);
			return i < 0 ? s : s.substring(0, i);
		} catch (Exception e) {
			return f.getString(true);
		}
	}

	/** 제어 명령 한 줄 */
	public void control(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			if (w[0].equals("mo-sms") && w.length >= 5) {
				pushMoSms(w[1], w[2], w[3], line.trim().split("\\s+", 5)[4]);
			} else if (w[0].equals("mo-mms") && w.length >= 6) {
				File[] files = new File[w.length - 6];
				for (int i = 6; i < w.length; i++) files[i - 6] = new File(w[i]);
				pushMoMms(w[1], w[2], w[3], w[4], w[5], files);
			} else if (w[0].equals("stop")) {
				stop();
			} else if (!w[0].isEmpty()) {
				print("? mo-sms TO FROM CALLBACK TEXT... | mo-mms TO FROM CALLBACK SUBJECT TEXT [FILE...] | stop");
			}
		} catch (Exception e) {
			print("control error: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		GatewayStub g = start(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (!g.server.isClosed() && (line = in.readLine()) != null) {
			g.control(line);
		}
		while (!g.server.isClosed()) {
			Thread.sleep(1000);
		}
	}
}
