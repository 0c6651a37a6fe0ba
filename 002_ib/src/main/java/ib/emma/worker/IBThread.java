/*
 * Base worker thread that loads the emma.cf, logback.xml and db.cf configurations and turns
 * emma.cf into the protected cf* settings its subclasses read. A subclass calls init() before
 * using any of these fields. init() also takes the delay queue from its factory, starts the idle
 * clock and creates a log-data handler when logging is on. After each unit of work the subclass
 * calls refresLasthWorkTime(), and it calls checkHanUp() from time to time so that long idle
 * periods are reported. The enqueue helpers send exception records to the log-data queue only when
 * both log-data flags are set.
 */
package ib.emma.worker;

import ib.emma.logdata.handler.LogDataQueHandler;
import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.bouncycastle.util.encoders.Base64;

public class IBThread extends Thread {
	/** EMMA Configuration */
	protected IBConfiguration emmaConf = null;
	/** DB(Database) Configuration */
	protected IBConfiguration dbConf = null;
	/** logback Configuration */
	protected IBConfiguration log4jConf = null;

	/** 이엠엠에이 ID */
	protected String cfEmmaId;
	/** 사용자 ID(기관ID) */
	protected String cfAuthId;
	/** 게이트웨이 캐릭터셋 */
	protected String cfGwCharset;
	/** 세션 모니터시 사용여부(1: 사용, 그외: 미사용) */
	protected boolean cfUseSessMonitor = false;
	/** 세션 모니터 주기(밀리초) */
	protected int cfSessMonitorInterval = 0;
	/** 서비스 장애시 검증주기 */
	protected int cfRetryInterval = 0;
	/** SMS VERY FAST. 1: 사용 */
	protected boolean cfUseSmsVeryFast;
	/** MMS VERY FAST. 1: 사용 */
	protected boolean cfUseMmsVeryFast;
	/** SMS FAST. 1: 사용 */
	protected boolean cfUseSmsFast;
	/** MMS FAST. 1: 사용 */
	protected boolean cfUseMmsFast;
	/** DB 데이터 읽어들이기시 큐 분산처리 모드 사용여부 */
	protected boolean cfUseDist;
	/** SMS 우선순위별 처리건수 */
	protected int cfSmsVeryFastCnt;
	/**
	 * Fast and normal counts default to 1 each, while very-fast counts default to 999999;
	 * readEMMACF sets every count from either the shared or the per-type keys.
	 */
	protected int cfSmsFastCnt;
	protected int cfSmsNormalCnt;
	/** MMS 우선순위별 처리건수 */
	protected int cfMmsVeryFastCnt;
	protected int cfMmsFastCnt;
	protected int cfMmsNormalCnt;
	/** Thread 이름 */
	protected String threadName = null;

	/** 중계서비스(Bridge) 사용여부 */
	protected boolean cfUseBridge;

	/** 사용자ID 암호화여부 */
	private boolean authCipher = false;

	/** 이전 emma.cf Properties 설정정보 사용여부 */
	private boolean oldProperties = false;

	//----------------------------------------------------------------
	/** 로그데이터사용여부 */
	protected boolean cfUseLogData = false;
	/** 로그데이터사용여부-ShortMessageQueue */
	protected boolean cfUseLogDataQue;
	/** 로그데이터사용여부-MessageReport */
	protected boolean cfUseLogDataRpt;
	/** 로그데이터사용여부-FaultLog */
	protected boolean cfUseLogDataFault;
	/** 로그데이터사용여부-PastDbResultLog */
	protected boolean cfUseLogDataDbRslt;
	/** 로그데이터전송주기 */
	protected int cfLogDataInterval;
	/** 서비스장애시간 */
	protected int cfLogDataHangup;

	/** 마지막 작업수행시간 */
	protected long lastWorkTime;
	/** Hangup 로그전송시간 */
	protected long lastHangupSendTime = 0L;
	/** 로그데이터 큐 핸들러 */
	protected LogDataQueHandler logDataQueHandler;
	//----------------------------------------------------------------

	/** 지연된 결과 Queue */
	protected IBDelayQueue<FaultDelayed> faultQue = null;

	protected IBThread() {
	}

	protected IBThread(String name) {
		super(name);
	}

	/**
	 * Only this constructor records threadName. With any other constructor the field stays null,
	 * and every log-data record built from it carries null.
	 */
	protected IBThread(ThreadGroup tg, String name) {
		super(tg, name);
		this.threadName = name;
	}

	protected IBThread(Runnable target) {
		super(target);
	}

	/**
	 * 
	 * <pre>
	 * EMMA Configuration(IBConfiguration) 객체를 생성한다.
	 * </pre>
	 * 
	 * @throws IBException
	 */
	protected void init() throws IBException {
		emmaConf = IBConfiguration.getInstance("emma.cf");
		log4jConf = IBConfiguration.getInstance("logback.xml");
		dbConf = IBConfiguration.getInstance("db.cf");
		// readEMMACF reads emmaConf, so it must come after the getInstance calls. The cfUseLogData
		// test below also depends on the value it sets.
		readEMMACF();

		faultQue = EmmaDelayQueueFactory.getInstance();

		// Starting the idle clock here makes the hang-up check measure from initialisation; left
		// at 0, the first checkHanUp would see a huge idle time.
		this.lastWorkTime = System.currentTimeMillis();

		// The handler exists only when logdata.use is "1". Every method that uses it first checks
		// cfUseLogData, so it never touches a null handler.
		if (cfUseLogData) {
			logDataQueHandler = new LogDataQueHandler();
		}
	}

	private void readEMMACF() throws IBException {
		try {
			// A missing ha.emma.id gives a single space, not null.
			cfEmmaId = emmaConf.get("ha.emma.id", " ");
			cfAuthId = StringUtil.nvl(emmaConf.get("auth.id"));
			// Decryption happens only when auth.encrypted is exactly "1"; any other value leaves
			// auth.id as read.
			this.authCipher = emmaConf.get("auth.encrypted", "0").equals("1");

			if (this.authCipher) {
				String sk = "CHANGE_ME";
				sk = StringUtil.fillChar(sk, 32, 0, '0'); // 32byte key setting
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				// auth.id is Base64-decoded and then run through the cipher. If doFinal throws
				// SysException, cfAuthId keeps the still-encoded Base64 text and only a console
				// line is printed.
				byte[] unbase64AuthId = Base64.decode(cfAuthId);
				try {
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					// String.trim drops leading and trailing characters up to U+0020, and that
					// range includes zero bytes left at the end of the decrypted block.
					cfAuthId = new String(byteAuthId).trim();
				} catch (SysException e) {
					System.out.println("Exception occurred when encryping emma.cf, " + e.getMessage());
				}
			}

			cfGwCharset = StringUtil.nvl(emmaConf.get("gw.charset", ""));

			// Seconds are converted to milliseconds here: the default 10 becomes 10000.
			cfRetryInterval = emmaConf.getInt("retry.interval", 10) * 1000;
			cfUseSessMonitor = emmaConf.get("process.use.sessionmonitor", "0").equals("1");
			// The default 60 seconds becomes 60000 ms.
			cfSessMonitorInterval = emmaConf.getInt("sessionmonitor.interval", 60) * 1000;

			// Processing Priority Setting
			Properties props = new Properties();
			// Reading conf/emma.cf directly shows whether a key is present at all, which the
			// default-taking getters cannot reveal. The path is resolved against the process
			// working directory.
			props.load(new FileInputStream("conf/emma.cf"));

			// 이전 방식의 우선순위 설정키가 모두 있으면 이전 설정정보를 사용한다.
			if (props != null
					&& !props.isEmpty()
					&& props.getProperty("priority.use.veryfast") != null
					&& props.getProperty("priority.use.fast") != null
					&& props.getProperty("priority.cnt.veryfast") != null
					&& props.getProperty("priority.cnt.fast") != null
					&& props.getProperty("priority.cnt.normal") != null) {
				// The shared-key scheme is chosen only when all five old priority keys exist. If
				// even one is missing, the per-type sms/mms keys are read instead.
				this.oldProperties = true;
			}
			if (this.oldProperties) {
				// In the shared scheme SMS and MMS read the same keys, so they always get
				// identical flags and counts. For example, priority.cnt.fast=3 gives both
				// cfSmsFastCnt and cfMmsFastCnt the value 3.
				cfUseSmsVeryFast = emmaConf.get("priority.use.veryfast", "0").equals("1");
				cfUseMmsVeryFast = emmaConf.get("priority.use.veryfast", "0").equals("1");
				cfUseSmsFast = emmaConf.get("priority.use.fast", "0").equals("1");
				cfUseMmsFast = emmaConf.get("priority.use.fast", "0").equals("1");
				cfSmsVeryFastCnt = emmaConf.getInt("priority.cnt.veryfast", 999999);
				cfSmsFastCnt = emmaConf.getInt("priority.cnt.fast", 1);
				cfSmsNormalCnt = emmaConf.getInt("priority.cnt.normal", 1);
				cfMmsVeryFastCnt = emmaConf.getInt("priority.cnt.veryfast", 999999);
				cfMmsFastCnt = emmaConf.getInt("priority.cnt.fast", 1);
				cfMmsNormalCnt = emmaConf.getInt("priority.cnt.normal", 1);
			}
			else {
				// With per-type keys absent, both fast flags are off and the counts fall back to
				// 999999, 1 and 1.
				cfUseSmsVeryFast = emmaConf.get("priority.use.sms.veryfast", "0").equals("1");
				cfUseMmsVeryFast = emmaConf.get("priority.use.mms.veryfast", "0").equals("1");
				cfUseSmsFast = emmaConf.get("priority.use.sms.fast", "0").equals("1");
				cfUseMmsFast = emmaConf.get("priority.use.mms.fast", "0").equals("1");
				cfSmsVeryFastCnt = emmaConf.getInt("priority.cnt.sms.veryfast", 999999);
				cfSmsFastCnt = emmaConf.getInt("priority.cnt.sms.fast", 1);
				cfSmsNormalCnt = emmaConf.getInt("priority.cnt.sms.normal", 1);
				cfMmsVeryFastCnt = emmaConf.getInt("priority.cnt.mms.veryfast", 999999);
				cfMmsFastCnt = emmaConf.getInt("priority.cnt.mms.fast", 1);
				cfMmsNormalCnt = emmaConf.getInt("priority.cnt.mms.normal", 1);
			}

			cfUseBridge = emmaConf.get("service.bridge.use", "0").equals("1");
			cfUseDist = emmaConf.get("que.use.distribute", "0").equals("1");

			cfUseLogData = emmaConf.get("logdata.use", "0").equals("1");
			// 60 seconds becomes 60000 ms, the minimum gap between repeated hang-up records.
			cfLogDataInterval = emmaConf.getInt("logdata.interval", 60) * 1000;
			// 180 seconds becomes 180000 ms of idle time before the thread counts as hung.
			cfLogDataHangup = emmaConf.getInt("logdata.hangup", 180) * 1000;
			// These sub-flags default to on, but they only matter when logdata.use, which defaults
			// to off, is "1".
			cfUseLogDataQue = emmaConf.get("logdata.use.que", "1").equals("1");
			cfUseLogDataRpt = emmaConf.get("logdata.use.rpt", "1").equals("1");
			cfUseLogDataFault = emmaConf.get("logdata.use.fault", "1").equals("1");
			cfUseLogDataDbRslt = emmaConf.get("logdata.use.fault", "1").equals("1");
		} catch (Exception e) {
			// Any failure, including a missing conf/emma.cf or a bad number, is rethrown as
			// IBException with the original as its cause.
			throw new IBException(e.getMessage(), e);
		}
	}

	/**
	 * <pre>
	 * 마지막 작업시간을 갱신한다.
	 * </pre>
	 */
	protected void refresLasthWorkTime() {
		// Subclasses call this after each unit of work. That resets the idle time checkHanUp
		// measures, but not lastHangupSendTime.
		this.lastWorkTime = System.currentTimeMillis();
	}

	/**
	 * <pre>
	 * 마지막 작업시간을 구한다.
	 * </pre>
	 * 
	 * @return
	 */
	protected long getLastWorkTime() {
		return this.lastWorkTime;
	}

	/**
	 * <pre>
	 * 장애발생유무 Hangup 여부를 확인하고 오랫동안 작업을 하지 않을 경우 일정주기별로 로그데이터 큐에 오류데이터 내역을 전송한다.
	 * </pre>
	 */
	public void checkHanUp() {
		// Both flags are needed, and cfUseLogData is also the condition under which init creates
		// logDataQueHandler.
		if (this.cfUseLogDataFault && this.cfUseLogData) {
			long currTime = System.currentTimeMillis();
			long lastWorkTime = this.getLastWorkTime();

			// getSimpleName is taken on the runtime class, so the record names the concrete
			// subclass rather than IBThread.
			String serviceName = this.getClass().getSimpleName();

			// The outer test compares the time since lastWorkTime with cfLogDataHangup. The inner
			// test compares the time since the last hang-up record with cfLogDataInterval, so an
			// idle thread sends repeats at that interval instead of on every call.
			if (DateUtil.isPassedInterval(currTime, lastWorkTime, this.cfLogDataHangup)) {
				if (DateUtil.isPassedInterval(currTime, this.lastHangupSendTime, this.cfLogDataInterval)) {

					this.logDataQueHandler.enqueLogData(LogDataQueHandler.createServiceHangupLogData(this.cfAuthId,
							currTime, serviceName, this.threadName, lastWorkTime));

					// Storing the send time is what throttles the next record; leaving it out
					// would re-send on every check while the thread stays idle.
					this.lastHangupSendTime = currTime;
				}
			}
		}
	}

	/**
	 * <pre>
	 * Queue 액션시 발생한 예외로그를 로그데이터 큐에 전송한다.
	 * </pre>
	 * 
	 * @param que
	 * @param action
	 * @param e
	 */
	protected void enqueQueExceptionLog(IBQue que, String action, Throwable e) {
		if (this.cfUseLogDataFault && this.cfUseLogData) {
			// que must not be null: its name is read without a check.
			String queName = que.getQueName();
			// The whole stack trace is sent as one string.
			String exceptionStack = ExceptionUtils.getStackTrace(e);
			String serviceName = this.getClass().getSimpleName();

			this.logDataQueHandler.enqueLogData(LogDataQueHandler.createQueExceptionLogData(this.cfAuthId,
					System.currentTimeMillis(), serviceName, this.threadName, queName, action, exceptionStack));
		}
	}

	/**
	 * <pre>
	 * Pdu 액션시 발생한 예외로그를 로그데이터 큐에 전송한다.
	 * </pre>
	 * 
	 * @param e
	 */
	protected void enquePduExceptionLog(Throwable e) {
		if (this.cfUseLogDataFault && this.cfUseLogData) {
			String exceptionStack = ExceptionUtils.getStackTrace(e);
			String serviceName = this.getClass().getSimpleName();

			this.logDataQueHandler.enqueLogData(LogDataQueHandler.createPduExceptionLogData(this.cfAuthId,
					System.currentTimeMillis(), serviceName, this.threadName, exceptionStack));
		}
	}
}
