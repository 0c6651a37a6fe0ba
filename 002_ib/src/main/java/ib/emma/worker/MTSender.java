/*
 * Takes queued outgoing SMS and MMS messages from per-database queues and sends them to a remote
 * server over one authenticated TCP session, one request and one response at a time. init builds
 * the queue lists and the network handler. run keeps the session up through connectMMG (TCP
 * connect, public key exchange, authentication) and then loops over doProcess, which drains
 * real-time, fast and normal priority queues in that order. Each dequeued buffer goes through
 * sendSmsPacket or sendMmsPacket, and the response code decides between success, requeue, failure
 * handling in processFail, or an attachment upload in sendAttachFile. The link state in
 * isConnectedMMG and lastPing is shared by the send paths, the ping check and both run loops, and
 * the global EMMA.isShutdown flag ends every loop.
 */
package ib.emma.worker;

import ib.emma.controller.EmmaController;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.emma.main.EMMA;
import ib.emma.net.IBNetSendHandler;
import ib.emma.session.SessionManager;
import ib.emma.worker.helper.MTFailProcessor;
import ib.emma.worker.helper.TPMControl;
import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.net.HttpUtil;
import ib.frame.util.BridgeFileKey;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.AttachFileKey;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduMtFileReq;
import ib.pdu.emma.IBPduMtFileRes;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduMtSmsRes;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as its own thread. The cf-prefixed configuration fields, rsIP/rsPort, isConnectedMMG,
 * faultQue and the callback objects used here are inherited from IBNetThread.
 */
public class MTSender extends IBNetThread
{
	static final Logger logger = LoggerFactory.getLogger(MTSender.class);

	/**
	 * One queue per database index 0..cfDbCount-1, filled in init. sendSmsMtByPrority maps
	 * priority 1 to this list, 2 to the fast list and 3 to the real list, and any other value back
	 * to this one.
	 */
	private ArrayList<IBQue> smsMtSlowQueList = new ArrayList<IBQue>();
	/**
	 * Stays empty unless cfUseSmsFast is set, so priority 2 may only be asked for when that flag
	 * holds, as sendSmsMt does; the real list is gated the same way by cfUseSmsVeryFast.
	 */
	private ArrayList<IBQue> smsMtFastQueList = new ArrayList<IBQue>();
	private ArrayList<IBQue> smsMtRealQueList = new ArrayList<IBQue>();

	/**
	 * MMS counterparts of the SMS lists, built and indexed the same way, with cfUseMmsFast and
	 * cfUseMmsVeryFast gating the fast and real lists.
	 */
	private ArrayList<IBQue> mmsMtSlowQueList = new ArrayList<IBQue>();
	private ArrayList<IBQue> mmsMtFastQueList = new ArrayList<IBQue>();
	private ArrayList<IBQue> mmsMtRealQueList = new ArrayList<IBQue>();

	/**
	 * Either useSmsMt or useCallback turns on the SMS queue path in init and doProcess, and both
	 * paths also need cfUseSmsMtQue.
	 */
	private boolean useSmsMt = false;
	private boolean useCallback = false;
	private boolean useMmsMt = false;

	/**
	 * Number of queue sets. Every per-priority loop walks indices 0 to cfDbCount-1 against the
	 * lists built in init; with 0 nothing is ever dequeued.
	 */
	private int cfDbCount = 0;

	private boolean cfUseSmsMtQue = false;
	private boolean cfUseMmsMtQue = false;

	/**
	 * Set to 1 for local files or 2 for HTTP by readEMMACF. Any other configured type leaves it at
	 * 0, so sendAttachFile reads no content and fails the message with E912.
	 */
	private int cfMmsMtFileType;
	private String cfMmsMtFilePath;

	/**
	 * When true, response code 1005 is handed to processFail and counted as handled. When false,
	 * the message is put back at the queue tail and the thread sleeps 30 seconds.
	 */
	private boolean cfExceedFail = true;

	private TPMControl tpmControll = null;

	/**
	 * Sent as the session type in the authentication request built by requestAuthority.
	 */
	protected String sessionType = "MTS";

	private IBPduPublicKeyRes pPublicKeyRes = null;

	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;

	private IBPduMtSmsReq pMtSmsReq = null;
	private IBPduMtSmsRes pMtSmsRes = null;

	/**
	 * pMtMmsRes is written by sendMmsPacket and read by sendAttachFile for the attachment key list
	 * and client message key, so sendAttachFile must run right after the MMS response it belongs
	 * to.
	 */
	private IBPduMtMmsReq pMtMmsReq = null;
	private IBPduMtMmsRes pMtMmsRes = null;

	private IBPduMtFileRes pMtFileRes = null;
	protected IBNetSendHandler netHandler = null;

	/**
	 * Session key taken from the digital envelope in requestAuthority; it is handed to netHandler
	 * before the auth request is sent.
	 */
	private byte[] sk = null;

	/**
	 * Time of the last ping, connect or dequeued message. sendPing only pings once cfPingInterval
	 * has passed since then, so a steady flow of messages keeps pings from being sent.
	 */
	protected long lastPing = 0;
	private long currPing = 0;

	private SessionManager smsSessManager = null;
	private SessionManager mmsSessManager = null;

	private MTFailProcessor failProcessor = null;

	/**
	 * Read only by checkSendRestrict, where it suppresses the start/stop log lines on the first
	 * check. run keeps its own local flag of the same name for doFirstRun.
	 */
	protected boolean isFirstRun = true;

	public MTSender() {
	}

	public MTSender(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setUseSmsMt(boolean useSmsMt)
	{
		this.useSmsMt = useSmsMt;
	}

	public void setUseCallback(boolean useCallback)
	{
		this.useCallback = useCallback;
	}

	public void setUseMmsMt(boolean useMmsMt)
	{
		this.useMmsMt = useMmsMt;
	}

	public void setDbCount(int dbCount)
	{
		this.cfDbCount = dbCount;
	}

	@Override
	public void init(String ipPort) throws IBException
	{
		super.init();

		// readEMMACF has to run before the queue flags below are tested, since cfUseSmsMtQue and
		// cfUseMmsMtQue stay false until it sets them.
		readEMMACF();
		
		// The TPM limit comes from tpm.count, which defaults to 0 when the key is absent.
		tpmControll = new TPMControl(emmaConf.getInt("tpm.count", 0));

		// ipPort is split on ':'. div[0] becomes the host and div[1] is parsed as the port, so a
		// non-numeric port makes init throw NumberFormatException.
		String[] div = StringUtil.split(ipPort, ":", true);
		createNetSendHandler(div[0], Integer.parseInt(div[1]));

		if ((useSmsMt || useCallback) && cfUseSmsMtQue)
		{
			// Each database index always gets a slow queue, and gets fast and real queues only
			// when their flags are on. For example, cfDbCount 2 with only cfUseSmsFast gives two
			// slow queues, two fast queues and no real queues.
			for (int i = 0; i < cfDbCount; i++)
			{
				smsMtSlowQueList.add(EmmaQueFactory.getSmsMtSlowQueInstance(i));

				if (cfUseSmsFast)
				{
					smsMtFastQueList.add(EmmaQueFactory.getSmsMtFastQueInstance(i));
				}

				if (cfUseSmsVeryFast)
				{
					smsMtRealQueList.add(EmmaQueFactory.getSmsMtRealQueInstance(i));
				}
			}

			// The session record is inserted once here and updated from sendSmsMtByPrority. It is
			// created only on this SMS path, the same path whose sends perform those updates.
			if (cfUseSessMonitor)
			{
				smsSessManager = new SessionManager(cfSessMonitorInterval);
				smsSessManager.setEmmaId(cfEmmaId);
				smsSessManager.setServiceType("0"); // 0: SMS, 1: MMS
				smsSessManager.setPrcName("mtsender");
				smsSessManager.setPrcPid(this.threadName);
				smsSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
				smsSessManager.setConnGwInfo(rsIP+":"+rsPort);

				smsSessManager.insert();
			}
		}

		// Same construction for MMS, with service type "1" in the session record.
		if (useMmsMt && cfUseMmsMtQue)
		{
			for (int i = 0; i < cfDbCount; i++)
			{
				mmsMtSlowQueList.add(EmmaQueFactory.getMmsMtSlowQueInstance(i));

				if (cfUseMmsFast)
				{
					mmsMtFastQueList.add(EmmaQueFactory.getMmsMtFastQueInstance(i));
				}

				if (cfUseMmsVeryFast)
				{
					mmsMtRealQueList.add(EmmaQueFactory.getMmsMtRealQueInstance(i));
				}
			}

			if (cfUseSessMonitor)
			{
				mmsSessManager = new SessionManager(cfSessMonitorInterval);
				mmsSessManager.setEmmaId(cfEmmaId);
				mmsSessManager.setServiceType("1"); // 0: SMS, 1: MMS
				mmsSessManager.setPrcName("mtsender");
				mmsSessManager.setPrcPid(this.threadName);
				mmsSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
				mmsSessManager.setConnGwInfo(rsIP+":"+rsPort);

				mmsSessManager.insert();
			}
		}

		// failProcessor is created on every init, whatever the flags, because processFail depends
		// on it for both message kinds.
		failProcessor = new MTFailProcessor(cfDbCount, cfUseBridge);
	}

	/**
	 * Stores the endpoint in rsIP and rsPort before building the handler, so error messages and
	 * session records report it. Any construction failure is turned into a NetException.
	 */
	protected void createNetSendHandler(String ip, int port) throws NetException
	{
		try
		{
			this.rsIP = ip;
			this.rsPort = port;

			netHandler = new IBNetSendHandler(rsIP, rsPort);
		}
		catch (IOException e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		}
		catch (Exception e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		}
	}

	private void readEMMACF() throws IBException
	{
		// Each flag is on when its key is "1" or missing, and off for any other value.
		cfUseSmsMtQue = emmaConf.get("que.use.smsmt", "1").equals("1");
		cfUseMmsMtQue = emmaConf.get("que.use.mmsmt", "1").equals("1");

		cfMmsMtFilePath = StringUtil.nvl(emmaConf.get("file.path.mmsmt", "./attach_file/mmsmt/"));
		// The file type is compared case-insensitively, so "HTTP" gives 2. A value such as "ftp"
		// matches neither test and leaves cfMmsMtFileType at 0 on the first read.
		String fileType = StringUtil.nvl(emmaConf.get("file.type.mmsmt", "local"));

		if (fileType.equalsIgnoreCase("local")) {
			cfMmsMtFileType = 1;
		}
		else if (fileType.equalsIgnoreCase("http")) {
			cfMmsMtFileType = 2;
		}

		cfExceedFail = emmaConf.get("mtsender.exceed.fail", "1").equals("1");
	}

	/**
	 * Recomputes isWorkingTime on every pass of run's inner loop. The time window is used only
	 * when both bounds are exactly five characters, and both empty means no restriction. Any other
	 * mix stops sending: for example, start "9:00" (four characters) with end "18:00" sets
	 * isWorkingTime to false on every pass.
	 */
	protected void checkSendRestrict()
	{
		if (cfWorkingStartTime.length() == 5 && cfWorkingEndTime.length() == 5)
		{
			// The two branches differ only in which change they log: working to idle here, idle to
			// working below, and neither on the first call.
			if (isWorkingTime)
			{
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if (!isWorkingTime && !isFirstRun)
				{
					logger.info("Sender is terminated. WorkingTime : [{} - {}]", cfWorkingStartTime, cfWorkingEndTime);
				}
			}
			else
			{
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if (isWorkingTime && !isFirstRun)
				{
					logger.info("Sender is started. WorkingTime : [{} - {}]", cfWorkingStartTime, cfWorkingEndTime);
				}
			}
		}
		else
		{
			if (cfWorkingStartTime.equals("") && cfWorkingEndTime.equals(""))
			{
				isWorkingTime = true;
			}
			else
			{
				isWorkingTime = false;
			}
		}

		isFirstRun = false;
	}

	/**
	 * First step of each handshake. The stored response supplies the key, random value and server
	 * time that requestAuthority reads, so this call must come first.
	 */
	protected boolean requestPublicKey() throws IBException
	{
		// 1. 공개키 요청
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		// 2. 공개키 응답 처리
		this.pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");

		return true;
	}

	private boolean requestAuthority() throws IBException
	{
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		// With random value 42 and server time 1000, the plain text is cfAuthId + "_42_1000". It
		// is then signed and sent as CI_RV_ST.
		String strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

//		3. 암호화정보생성
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		// netHandler receives the session key and crypto method before sendAuth is called.
		sk = cipherWrapper.getSK();
		netHandler.setCryptoInfo(sk, EmmaController.auCryptoMethod);
		logger.debug("plain sk length: {}", sk.length);

		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

//		4. 인증요청정보생성
		pAuthClientReq = new IBPduAuthClientReq(sk);
		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short)EmmaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short)EmmaController.auCryptoKeySize);
		pAuthClientReq.setSessionType(sessionType);
		pAuthClientReq.setPduVersion("1.49");
		pAuthClientReq.setEmmaVersion("Version 3.7.1");
		pAuthClientReq.setSessionCharset(cfGwCharset);

//		5. 인증요청 전송
		netHandler.setPAuthClientReq(pAuthClientReq);
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");

//		6. 인증응답 수신
		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");

		return true;
	}

	/**
	 * processing auth_client_res.
	 */
	private boolean checkResult() throws IBException
	{
		/* check result for connecting */
		boolean ret = false;
		pAuthClientRes = netHandler.getPAuthClientRes();
		// Only code 1000 returns true. Every other code throws SysException, which connectMMG
		// counts as a failed attempt.
		int iResCode = pAuthClientRes.getAuthClientRes();

		switch (iResCode)
		{
			case 1000 :
				logger.info("immg server[{}][{}] connection is established, code: {}", rsIP, rsPort, iResCode);
				ret = true;
				break;

			case 1001 :
				throw new SysException("immg server[" + rsIP + "][" + rsPort+ "] connection is fail[no id], code: " + iResCode);

			case 1002 :
				throw new SysException("immg server[" + rsIP + "][" + rsPort+ "] connection is fail[auth fail], code: " + iResCode);

			case 1003 :
				throw new SysException("immg server[" + rsIP + "][" + rsPort+ "] connection is fail[server fail], code: " + iResCode);

			default :
				throw new SysException("immg server[" + rsIP + "][" + rsPort+ "] connection is fail[etc fail], code: " + iResCode);
		}

		return ret;
	}

	/**
	 * IMMG server connect.
	 */
	public boolean connectMMG()
	{
		// rsCurRetryCount is kept between calls and reset only on success. Once failures reach
		// cfMmgpMaxRetryCnt, a later call skips the loop and returns false at once. For example,
		// with a maximum of 3, three failed attempts each sleep cfRetryInterval, and then the
		// shutdown flag is set.
		boolean ret = false;

		while (rsCurRetryCount < cfMmgpMaxRetryCnt)
		{
			logger.info("immg server connect try count current[{}], max[{}]", (rsCurRetryCount + 1), cfMmgpMaxRetryCnt);

			try
			{
				// Shutdown is checked before each attempt. The finally block still runs on this
				// return and closes the handler again, because ret is false.
				if (EMMA.isShutdown)
				{
					shutdown();
					ret = false;
					return false;
				}

				// 1. TCP 연결
				if (!isConnectedMMG)
				{
					// Waits up to 30 seconds for the TCP connect. isConnectedMMG can only be true
					// here after a success, because the finally block clears it on every failed
					// attempt.
					isConnectedMMG = netHandler.connect(30 * 1000);
				}
				logger.debug("immg server connect success.");

				requestPublicKey();

				requestAuthority();
				ret = checkResult();

				if (ret)
				{
					rsCurRetryCount = 0;
					break;
				}
				else
				{
					rsCurRetryCount++;
					continue;
				}
			}
			catch (NetException e)
			{
				ret = false;
				rsCurRetryCount++;

				logger.error("NetException occurred when processing connect IB G/W", e.getRootCause());

				ThreadUtil.sleep(cfRetryInterval);
			}
			catch (PduException e)
			{
				ret = false;
				rsCurRetryCount++;

				logger.error("PduException occurred when processing connect IB G/W", e.getRootCause());

				ThreadUtil.sleep(cfRetryInterval);
			}
			catch (SysException e)
			{
				ret = false;
				rsCurRetryCount++;

				logger.error("SysException occurred when processing connect IB G/W", e.getRootCause());

				ThreadUtil.sleep(cfRetryInterval);
			}
			catch (IBException e)
			{
				ret = false;
				rsCurRetryCount++;

				logger.error("IBException occurred when processing connect IB G/W", e.getRootCause());

				ThreadUtil.sleep(cfRetryInterval);
			}
			finally
			{
				// Every failed attempt drops the link, so the next attempt starts with a fresh TCP
				// connection and a full new handshake.
				if (!ret)
				{
					isConnectedMMG = false;
					netHandler.close();
				}
			}
		} // while

		// Running out of retries sets the global shutdown flag, which run checks on its next pass.
		if (!ret)
		{
			logger.error("connect to the immg server fails, The Emma will be terminated immediately.");
			EMMA.isShutdown = true;
		}

		return ret;
	}

	/**
	 * finalizing class.
	 */
	public void shutdown()
	{
		// Only closes the connection; queues and session records are not touched.
		if (netHandler != null)
		{
			netHandler.close();
		}

		logger.info("showdown is ok.");
	}

	@Override
	public void run()
	{
		// A local flag, separate from the field of the same name. It makes doFirstRun run once, on
		// the first inner-loop pass after the first successful connect.
		int iCnt = 0;
		boolean isFirstRun = true;
		
		logger.debug("running normally...");

		while(!isInterrupted())
		{
			refresLasthWorkTime();
			
			if (EMMA.isShutdown)
			{
				logger.info("shutdown now...");
				break;
			}
			
			// A failed connect ends the thread. By then connectMMG has either set EMMA.isShutdown
			// itself or stopped because it was already set.
			if (!isConnectedMMG)
			{
				if (!connectMMG()) {
					logger.info("disconnected NET...");
					break;
				}
			}

			// Resetting lastPing here delays the first ping by a full cfPingInterval after each
			// connect.
			lastPing = System.currentTimeMillis();

			while(isConnectedMMG)
			{
				refresLasthWorkTime();

				if (EMMA.isShutdown)
				{
					logger.info("shutdown now...");
					break;
				}

				// iCnt stays 0 outside working hours, so the idle path below still pings and
				// sleeps.
				iCnt = 0;

				// 해당 시점에 서비스를 중지할 필요가 있는지 판단
				checkSendRestrict();

				if (isFirstRun) {
					doFirstRun();
					isFirstRun = false;
				}

				if (isWorkingTime)
				{
					iCnt = doProcess();
				}

				// Pings only on a pass that handled nothing. A failed ping drops the link, so the
				// outer loop reconnects.
				if (iCnt == 0)
				{
					if (!sendPing())
					{
						isConnectedMMG = false;
						netHandler.close();
					}
				}

				// Sleeps only when nothing was handled, so a busy pass loops straight back.
				// Clearing EMMA.doWork breaks out to the outer loop, which reconnects only if the
				// link is down and otherwise re-enters this loop.
				if (iCnt <= 0)
				{
					ThreadUtil.sleep(cfQuePollInterval);
					if (!EMMA.doWork)
					{
						break;
					}
				}

			}   // isConnectedMMG while
		}       // isInterrupted while
	}

	/**
	 * Called once per thread before the first doProcess; it does nothing here.
	 */
	protected void doFirstRun()
	{
	}

	/**
	 * Adds up the counts from both paths. It uses the same configuration gates as init, so it only
	 * reaches queue lists that were built.
	 */
	protected int doProcess()
	{
		int iCnt = 0;

		if ((useSmsMt || useCallback) && cfUseSmsMtQue)
		{
			iCnt = sendSmsMt();
		}

		if (useMmsMt && cfUseMmsMtQue)
		{
			iCnt += sendMmsMt();
		}

		return iCnt;
	}

	/**
	 * Returns true without any network traffic while less than cfPingInterval has passed; for
	 * example, an interval of 30000 ms with the last activity 12000 ms ago gives true. Once a ping
	 * is due, lastPing is reset whether or not it succeeded, and a NetException gives false.
	 */
	private boolean sendPing()
	{
		boolean ret = false;

		try
		{
			currPing = System.currentTimeMillis();
			if (currPing - lastPing >= cfPingInterval)
			{
				ret = netHandler.ping();
				if (ret)
				{
					logger.debug("immg ping alived...");
				}

				lastPing = System.currentTimeMillis();
			}
			else
			{
				ret = true;
			}
		}
		catch (NetException e)
		{
			ret = false;

			logger.error("NetException occurred when processing ping", e.getRootCause());
		}

		return ret;
	}

	/**
	 * Drains priorities from highest to lowest in one call: real-time, then fast, then normal.
	 * Each pass visits every database queue once, and a stage stops early when a pass handles
	 * nothing.
	 */
	public int sendSmsMt()
	{
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;

		int i;

		if (cfUseSmsVeryFast)
		{
			// A count of 999999 removes the bound, so passes repeat until one handles nothing.
			// Otherwise at most cfSmsVeryFastCnt passes run.
			if (cfSmsVeryFastCnt == 999999)
			{
				for (i = 0; ; i++)
				{
					prcVFCnt = sendSmsMtByPrority(3);
					totalPrcCnt += prcVFCnt;

					if (prcVFCnt == 0)
						break;
				}
			}
			else
			{
				for (i = 0; i < cfSmsVeryFastCnt; i++)
				{
					prcVFCnt = sendSmsMtByPrority(3);
					totalPrcCnt += prcVFCnt;

					if (prcVFCnt == 0)
						break;
				}
			}
		}

		if (cfUseSmsFast)
		{
			// Because of <=, this stage allows cfSmsFastCnt + 1 passes, so a count of 3 gives up
			// to four. The normal stage below is bounded the same way by cfSmsNormalCnt.
			for (i = 0; i <= cfSmsFastCnt; i++)
			{
				prcFCnt = sendSmsMtByPrority(2);
				totalPrcCnt += prcFCnt;

				if (prcFCnt == 0)
					break;
			}

		}

		// Normal queues are polled on every call, whatever the fast flags are.
		for (i = 0; i <= cfSmsNormalCnt; i++)
		{
			prcNCnt = sendSmsMtByPrority(1);
			totalPrcCnt += prcNCnt;

			if (prcNCnt == 0)
				break;
		}

		// Counts buffers for which sendSmsPacket returned true, not every buffer dequeued.
		return totalPrcCnt;
	}

	/**
	 * Same pass structure and bounds as sendSmsMt, applied to the MMS lists and their own counts.
	 */
	public int sendMmsMt()
	{
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;

		int i;

		if (cfUseMmsVeryFast)
		{
			if (cfMmsVeryFastCnt == 999999)
			{
				for (i = 0; ; i++)
				{
					prcVFCnt = sendMmsMtByPrority(3);
					totalPrcCnt += prcVFCnt;

					if (prcVFCnt == 0)
						break;
				}
			}
			else
			{
				for (i = 0; i < cfMmsVeryFastCnt; i++)
				{
					prcVFCnt = sendMmsMtByPrority(3);
					totalPrcCnt += prcVFCnt;

					if (prcVFCnt == 0)
						break;
				}
			}
		}

		if (cfUseMmsFast)
		{
			for (i = 0; i <= cfMmsFastCnt; i++)
			{
				prcFCnt = sendMmsMtByPrority(2);
				totalPrcCnt += prcFCnt;

				if (prcFCnt == 0)
					break;
			}
		}

		for (i = 0; i <= cfMmsNormalCnt; i++)
		{
			prcNCnt = sendMmsMtByPrority(1);
			totalPrcCnt += prcNCnt;

			if (prcNCnt == 0)
				break;
		}

		return totalPrcCnt;
	}

	/**
	 * Takes at most one buffer from the head of each database queue of the given priority, so one
	 * call sends up to cfDbCount messages.
	 */
	private int sendSmsMtByPrority(int priority)
	{
		int iCnt = 0;
		boolean ret = false;

		byte[] sendBuf = null;
		IBQue sendQue = null;

		for (int i = 0; i < cfDbCount; i++)
		{
			switch (priority)
			{
				case 1 :
					sendQue = smsMtSlowQueList.get(i);
					break;
				case 2 :
					sendQue = smsMtFastQueList.get(i);
					break;
				case 3 :
					sendQue = smsMtRealQueList.get(i);
					break;
				default :
					sendQue = smsMtSlowQueList.get(i);
					break;
			}

			try
			{
				// A null buffer means this queue gave nothing this time. The session counters
				// below are still refreshed.
				sendBuf = sendQue.getFromHead(0);

				// The TPM pacing calls come before the null check, so they run on every queue
				// visit whether or not a message was taken.
				if (tpmControll.useTPM())
				{
					tpmControll.controlTPM();
					tpmControll.notifyStartTPM();
				}

				if (sendBuf != null)
				{
					ret = sendSmsPacket(sendBuf, sendQue);
					if (ret)
					{
						iCnt++;
					}

					if (tpmControll.useTPM())
					{
						// Commits the recipient count of the sent buffer as decoded by
						// getRecipientSize, which is 0 when decoding fails.
						tpmControll.notifyCommitTPM(getRecipientSize(sendBuf));
					}

					// Each dequeued message counts as activity and pushes back the next ping.
					lastPing = System.currentTimeMillis();

					if (cfUseSessMonitor)
					{
						smsSessManager.addCnt(1);
					}
				}

				if (cfUseSessMonitor)
				{
					// The reported queue size sums the slow queues only.
					smsSessManager.setQueSize(getSmsmtQueListSizeByAsync());
					smsSessManager.update();
				}
			}
			catch (SysException e)
			{
				// A dequeue failure is logged and recorded as a FaultDelayed entry holding the
				// priority and queue name. The thread then sleeps cfRetryInterval before moving to
				// the next queue.
				enqueQueExceptionLog(sendQue, "getFromHead", e);

				logger.error("SysException occurred when deque from queue.", e.getRootCause());

				try
				{
					FaultDelayed fd = new FaultDelayed(10002, priority, sendQue.getQueName());

					faultQue.add(fd);

					ThreadUtil.sleep(cfRetryInterval);
				}
				catch (Exception ee)
				{
					logger.error("Exception occurred. ", ee);
				}
			}
			finally
			{
				sendBuf = null;
			}
		}
		
		return iCnt;
	}

	/**
	 * The MMS counterpart of sendSmsMtByPrority. It does no TPM pacing, and it catches any
	 * Exception from the dequeue or the send, not only SysException.
	 */
	private int sendMmsMtByPrority(int priority)
	{
		int iCnt = 0;
		boolean ret = false;

		byte[] sendBuf = null;
		IBQue sendQue = null;

		for (int i = 0; i < cfDbCount; i++)
		{
			switch (priority)
			{
				case 1:
					sendQue = mmsMtSlowQueList.get(i);
					break;
				case 2:
					sendQue = mmsMtFastQueList.get(i);
					break;
				case 3:
					sendQue = mmsMtRealQueList.get(i);
					break;
				default:
					sendQue = mmsMtSlowQueList.get(i);
					break;
			}

			try
			{
				sendBuf = sendQue.getFromHead(0);

				if (sendBuf != null)
				{
					ret = sendMmsPacket(sendBuf, sendQue);
					if (ret)
					{
						iCnt++;
					}

					lastPing = System.currentTimeMillis();

					if(cfUseSessMonitor)
					{
						mmsSessManager.addCnt(1);
					}
				}

				if (cfUseSessMonitor)
				{
					mmsSessManager.setQueSize(getMmsmtQueListSizeByAsync());
					mmsSessManager.update();
				}
			}
			catch (Exception e)
			{
				enqueQueExceptionLog(sendQue, "getFromHead", e);

				logger.error("Exception occurred when deque from queue.", e);

				try
				{
					FaultDelayed fd = new FaultDelayed(10002, priority, sendQue.getQueName());

					faultQue.add(fd);

					ThreadUtil.sleep(cfRetryInterval);
				}
				catch (Exception ee)
				{
					logger.error("Exception occurred. ", ee);
				}
			}
			finally
			{
				sendBuf = null;
			}
		}
		
		return iCnt;
	}

	/**
	 * Sends one queued buffer and waits for the reply. Returns true when the message is finished
	 * with (accepted, or handed to processFail), and false when it was put back in the queue or
	 * the link failed.
	 */
	private boolean sendSmsPacket(byte[] data, IBQue smsmtQue)
	{
		boolean ret = false;
		int iResCode = 0;
		String strRsId = null;
		String strClientMsgKey = null;

		long startTime = 0;
		long endTime = 0;
		long queSize = 0;

		try
		{
			startTime = System.currentTimeMillis();

			ret = netHandler.send(data);
			// A failed send drops the link and returns false before any requeue step.
			if (!ret)
			{
				logger.error("sms queue packet send fail.");
				isConnectedMMG = false;
				netHandler.close();

				return ret;
			}

			netHandler.receive();

			endTime = System.currentTimeMillis();

			pMtSmsRes = netHandler.getPMtSmsRes();
			iResCode = pMtSmsRes.getMtResCode();
			strRsId = pMtSmsRes.getRsId();
			strClientMsgKey = pMtSmsRes.getClientMsgKey();

			// The logged elapsed time covers both the send and the receive.
			queSize = smsmtQue.getSize();
			logger.info("SMT SEND: {}/{}/{}/QS={}/{}ms/{}byte", strClientMsgKey, iResCode, strRsId, queSize, (endTime - startTime), data.length);

			// A failing callback is only logged; the response code is still acted on below.
			try
			{
				if (callbackManager.getUseSmtCallback())
				{
					smtCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
				}
			}
			catch (Exception e)
			{
				logger.error("callback doAfterSend fail {}/Key={}", e, strClientMsgKey);
			}

			switch (iResCode)
			{
				case 1000:
				{
					ret = true;
					break;
				}

				// Code 1001 puts the buffer back at the tail and pauses the whole thread for 30
				// seconds; the message counts as not sent.
				case 1001:
				{
					smsmtQue.putToTail(data, data.length);

					ThreadUtil.sleep(30 * 1000);

					ret = false;
					break;
				}

				case 1005: {
					if (cfExceedFail)
					{
						processFail(data, PduConst.PT_EMMA_MT_SMS_RES, Integer.toString(iResCode), strRsId);
						ret = true;

					}
					else
					{
						smsmtQue.putToTail(data, data.length);

						ThreadUtil.sleep(30 * 1000);

						ret = false;
					}
					break;
				}

				// Any code not listed above goes to processFail and counts as handled.
				default:
				{
					processFail(data, PduConst.PT_EMMA_MT_SMS_RES, Integer.toString(iResCode), strRsId);
					ret = true;
					break;
				}
			}
		}
		catch (NetException e) {
			
			// A network failure marks the link down so run reconnects, then up to three attempts
			// are made to put the buffer back.
			isConnectedMMG = false;
			netHandler.close();

			if (EMMA.isShutdown != true) {
				logger.error("NetException occurred when sending sms packet.{}/Key={}", e.getRootCause(), strClientMsgKey);
				logger.error("queue put again={}, fail buffer[{}]: {}", new Object[] {"send_smsmt", data.length, ByteUtil.byteToHex(data)});
			}
	    	
	    // Requeue loop: each attempt increments retry, and a success breaks out. A SysException on
	    // attempt 1 or 2 sleeps 10 ms and tries again; on attempt 3 it is logged and the loop
	    // ends. For example, two SysExceptions followed by a success means three putToTail calls.
	    if (data != null)
	    {
        int retry = 0;
	    	do
	    	{
	    		retry++;

	        try
	        {
            smsmtQue.putToTail(data, data.length);
            break;
	        }
	        catch (SysException e1)
	        {
	        	enqueQueExceptionLog(smsmtQue, "putToTail", e1);
	        	
	        	if (retry >= 3)
	        	{
	        		logger.error("Can't enque message while smsmtQue.{}/Key={}", e1.getRootCause(), strClientMsgKey);
	        	}
	        	else
	        	{
		        	logger.warn("message enque failed.{}/Key={}", e1, strClientMsgKey);
	        		ThreadUtil.sleepWithInterrupt(10);
	      		}
	        }
	        catch (Exception e2)
	        {
	        	enqueQueExceptionLog(smsmtQue, "putToTail", e2);
	
	        	logger.error("Can't enque message while smsmtQue.{}/Key={}", e2, strClientMsgKey);
	        }
	    	} while (retry < 3);
	    }
	    
			ret = false;
		}
		catch (Exception e)
		{
			// Any other exception leaves the link open but requeues the buffer with the same
			// three-attempt loop.
			enqueQueExceptionLog(smsmtQue, "putToTail", e);

			if (EMMA.isShutdown != true) {
				logger.error("Exception occurred when sending sms packet.{}/Key={}", e, strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}", new Object[] {"send_smsmt", data.length, ByteUtil.byteToHex(data)});
			}
	    
	    if (data != null)
	    {
	    	int retry = 0;
	    	
	    	do
	    	{
	    		retry++;
	    		
        try
        {
            smsmtQue.putToTail(data, data.length);
            break;
        }
        catch (SysException e1)
        {
        	enqueQueExceptionLog(smsmtQue, "putToTail", e1);
        	
        	if (retry >= 3)
        	{
        		logger.error("Can't enque message while smsmtQue.{}/Key={}", e1.getRootCause(), strClientMsgKey);
        	}
        	else
        	{
        		logger.warn("message enque failed.{}/Key={}", e1.getRootCause(), strClientMsgKey);
        		ThreadUtil.sleepWithInterrupt(10);
      		}
        }
        catch (Exception e2)
        {
        	enqueQueExceptionLog(smsmtQue, "putToTail", e2);

        	logger.error("Can't enque message while smsmtQue.{}/Key={}", e2, strClientMsgKey);
        }
	    	} while (retry < 3);
	    }
	    
			ret = false;
		}

		return ret;
	}

	/**
	 * Works like sendSmsPacket, with two extra response codes that start an attachment upload.
	 */
	private boolean sendMmsPacket(byte[] data, IBQue mmsmtQue)
	{
		boolean ret = false;
		int iResCode = 0;
		String strRsId = null;
		String strClientMsgKey = null;

		long startTime = 0;
		long endTime = 0;
		long queSize = 0;

		try
		{
			startTime = System.currentTimeMillis();
			
			ret = netHandler.send(data);
			if (!ret)
			{
				logger.error("mms queue packet send fail.");
				isConnectedMMG = false;
				netHandler.close();
				return ret;
			}
			logger.debug("mms packet send success.");

			netHandler.receive();
			
			endTime = System.currentTimeMillis();
			
			logger.debug("mms packet receive success.");

			// The reply may be an MMS response or a file response. Any other type leaves iResCode
			// at 0 and the key null, so the default branch below handles it.
			int PduType = netHandler.getPduType();
			
			switch(PduType)
			{
				case PduConst.PT_EMMA_MT_MMS_RES:

					pMtMmsRes = netHandler.getPMtMmsRes();
					iResCode = pMtMmsRes.getMtResCode();
					strRsId = pMtMmsRes.getRsId();
					strClientMsgKey = pMtMmsRes.getClientMsgKey();
					break;
					
				case PduConst.PT_EMMA_MT_FILE_RES:

					pMtFileRes = netHandler.getPMtFileRes();
					iResCode = pMtFileRes.getMtResCode();
					strRsId = pMtFileRes.getRsId();
					strClientMsgKey = pMtFileRes.getClientMsgKey();
					break;
			}

			queSize = mmsmtQue.getSize();
			
			logger.info("MMT SEND: {}/{}/{}/QS={}/{}ms/{}byte", new Object[]
			          {strClientMsgKey, iResCode, strRsId, queSize, (endTime - startTime), data.length});
			
			try
			{
				if (callbackManager.getUseMmtCallback())
				{
					mmtCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
				}				
			}
			catch (Exception e)
			{
				logger.error("Exception occurred when processing MMS MT callback doAfterSend() {}/Key={}", e, strClientMsgKey);
			}

			switch (iResCode)
			{
				case 1000:
				{
					ret = true;
					break;
				}

				case 1001:
				{
					mmsmtQue.putToTail(data, data.length);

					ThreadUtil.sleep(30 * 1000);

					ret = false;
					break;
				}

				case 1005: {
					if (cfExceedFail)
					{
						// PduType is passed on, so processFail chooses the request layout from the
						// response that actually arrived.
						processFail(data, PduType, Integer.toString(iResCode), strRsId);
						ret = true;
					}
					else
					{
						mmsmtQue.putToTail(data, data.length);

						ThreadUtil.sleep(30 * 1000);

						ret = false;
					}
					break;
				}

				// Codes 1006 and 1008 both start the attachment upload for this message.
				// sendAttachFile deals with its own failures, so the message always counts as
				// handled here.
				case 1006:
				case 1008:
					sendAttachFile(data, PduConst.PT_EMMA_MT_MMS_RES, strRsId, mmsmtQue);
					ret = true;
					break;

				default:
				{
					processFail(data, PduType, Integer.toString(iResCode), strRsId);
					ret = true;
					break;
				}
			}
		}
		catch (NetException e) {

			isConnectedMMG = false;
			netHandler.close();

			if (EMMA.isShutdown != true) {
				logger.error("NetException occurred when sending mms packet.{}/Key={}", e.getRootCause(), strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}", new Object[] {"send_mmsmt", data.length, ByteUtil.byteToHex(data)});
			}
	    	
		   if (data != null)
		   {
		      int retry = 0;
		    	do
		    	{
		    		retry++;
		    		
	        try
	        {
	            mmsmtQue.putToTail(data, data.length);
	            break;
	        }
	        catch (SysException e1)
	        {
	        	enqueQueExceptionLog(mmsmtQue, "putToTail", e1);
	        	
	        	if (retry >= 3)
	        	{
	        		logger.error("Can't enque message while mmsmtQue.{}/Key={}", e1.getRootCause(), strClientMsgKey);
	        	}
	        	else
	        	{
	        		logger.warn("message enque failed.{}/Key={}", e1.getRootCause(), strClientMsgKey);
	        		ThreadUtil.sleepWithInterrupt(10);
	      		}
	        }
	        catch (Exception e2)
	        {
	        	enqueQueExceptionLog(mmsmtQue, "putToTail", e2);
	        	
	        	logger.error("Can't enque message while mmsmtQue.{}/Key={}", e2, strClientMsgKey);
	        }
		    	} while (retry < 3);
		   }
	    
			ret = false;
		}
		catch (Exception e)
		{
			enqueQueExceptionLog(mmsmtQue, "putToTail", e);
			
			if (EMMA.isShutdown != true) {
				logger.error("Exception occurred when sending mms packet.{}/Key={}", e, strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}", new Object[] {"send_mmsmt", data.length, ByteUtil.byteToHex(data)});
			}

		   if (data != null)
		   {
		      int retry = 0;
		    	do
		    	{
		    		retry++;
		    		
	        try
	        {
	            mmsmtQue.putToTail(data, data.length);
	            break;
	        }
	        catch (SysException e1)
	        {
	        	enqueQueExceptionLog(mmsmtQue, "putToTail", e1);
	        	
	        	if (retry >= 3)
	        	{
	        		logger.error("Can't enque message while mmsmtQue.{}/Key={}", e1.getRootCause(), strClientMsgKey);
	        	}
	        	else
	        	{
	        		logger.warn("message enque failed.{}/Key={}", e1.getRootCause(), strClientMsgKey);
	        		ThreadUtil.sleepWithInterrupt(10);
	      		}
	        }
	        catch (Exception e2)
	        {
	        	enqueQueExceptionLog(mmsmtQue, "putToTail", e2);
	        	
	        	logger.error("Can't enque message while mmsmtQue.{}/Key={}", e2, strClientMsgKey);
	        }
		    	} while (retry < 3);
		   }

			ret = false;
		}

		return ret;
	}

	/**
	 * Loads every file named in the last MMS response's attachment key list and packs them into
	 * one file request tagged with that response's client key. It then sends the request and reads
	 * the file response. Returns false only after a network, PDU or other IB error; a missing or
	 * malformed file returns true after processFail.
	 */
	private boolean sendAttachFile(byte[] data, int pduType, String strRsId, IBQue mmsmtQue)
	{
		boolean ret = true;
		// Failure code used on the PduException path. The file checks set E911 or E912 only on the
		// early-return path, so on the PduException path this is still E999.
		String retCode = "E999";

		byte[] sendBuf = null;
		byte[] content = null;

		String fileKey = null;
		String filePath = null;
		String fileName = null;
		int fileCarrier = -1;
		int idx = -1;
		AttachFileKey afk = null;

		long startTime = 0;
		long endTime = 0;

		try
		{
			Vector<AttachFileKey> attachFileKeyList = pMtMmsRes.getAttachFileKeyList();

			IBPduMtFileReq mtFileReq = new IBPduMtFileReq();

			for (int i = 0; i < attachFileKeyList.size(); i++)
			{
				try
				{
					content = null;
					afk = attachFileKeyList.elementAt(i);

					fileKey = afk.getAttachFileKey();
					fileCarrier = afk.getCarrier();

					// If the part before the first '_' is all digits, the rest is "path@name" with
					// '?' standing for '/'. For example, "12_img?mms?@a.jpg" gives path "img/mms/"
					// and name "a.jpg". A key with no '_' makes substring throw; the catch below
					// then leaves content null, which gives E912.
					idx = fileKey.indexOf('_');
					String strStartWith = fileKey.substring(0, idx);

					if (strStartWith.matches("[0-9]+"))
					{
						String subFileKey = fileKey.substring(idx + 1);

						logger.debug("subFileKey: {}", subFileKey);

						String[] token = StringUtil.split(subFileKey, "@", true);
						filePath = token[0];
						filePath = StringUtil.replace(filePath, "?", "/");
						fileName = token[1];
					}
					else
					{
						// Keys whose prefix is not all digits are parsed by BridgeFileKey instead.
						BridgeFileKey brFileKey = new BridgeFileKey(fileKey);
						filePath = brFileKey.getSubpath();

						fileName = brFileKey.getSavingFileName();
					}

					logger.debug("cfMmsMtFilePath: {}", cfMmsMtFilePath);
					logger.debug("filePath: {}", filePath);
					logger.debug("fileName: {}", fileName);

					// The relative part is checked before any read. A path that leaves the base
					// gets no content, which becomes E912 below.
					if (!staysUnderBase(filePath + fileName)) {
						logger.info("attach file path leaves base path, fileKey={}", fileKey);
					}
					else if (cfMmsMtFileType == 1) {
						// Base path, sub path and file name are joined directly with no separator
						// added, for example "img/mms/" + "a.jpg".
						content = FileUtil.fileToBytes(cfMmsMtFilePath + filePath + fileName);
					}
					else if (cfMmsMtFileType == 2) {
						try
						{
							content = HttpUtil.fileToBytes(cfMmsMtFilePath + filePath + fileName);
						}
						catch (Exception e)
						{
							throw new IBException(e.getMessage(), e);
						}
					}

					if (content != null) {
						logger.trace("file content: {}", content.length);
					}
				}
				catch (Exception e)
				{
					// Read failures are only logged here; the resulting null content is reported
					// by the checks below.
					enqueFILEExceptionLog(cfMmsMtFilePath+filePath+fileName, e);
					
					logger.info("IBException fileKey={}", fileKey);
					logger.info("IBException base_path={}, sub_path={}, file={} ", cfMmsMtFilePath, filePath, fileName);
					logger.error("IBException occurred when getting attach file", e);
				}

				// The first bad file ends the loop, so no file request is sent for the message
				// even if earlier files loaded.
				if (content == null || content.length < 1)
				{
					logger.info("RSLT_ERR_FILE_NOT_EXIST, File information={}", cfMmsMtFilePath + filePath + fileName);
					
					retCode = "E912";
					ret = false;
					break;
				}
				else if (content != null && content.length < 1)
				{ // 실제 content의 길이가 0인경우
					logger.info("RSLT_ERR_FILE_SIZE_ZERO, File information={}", cfMmsMtFilePath + filePath + fileName);
					
					retCode = "E913";
					ret = false;
					break;
				}
				else if ((fileName.lastIndexOf(".") < 0) || ((fileName.length() - fileName.lastIndexOf(".") - 1) == 0))
				{
					// Extension check: "a.jpg" passes, while "a" (no dot) and "a." (dot last: 2 -
					// 1 - 1 = 0) both give E911.
					logger.info("RSLT_ERR_FILE_NO_EXTENSION, File information={}", cfMmsMtFilePath + filePath + fileName);

					retCode = "E911";
					ret = false;
					break;
				}

				int fileSize = content.length;				
				IBPduAttachFileInfo info = new IBPduAttachFileInfo();
				info.setAttachFileCarrier(fileCarrier);
				// Key and name are sent with StringUtil.addNull applied, and the size is the byte
				// length of the content read.
				info.setAttachFileKey(StringUtil.addNull(fileKey));
				info.setAttachFileName(StringUtil.addNull(fileName));
				info.setAttachFileSize(fileSize);
				info.setAttachFileContent(content);

				mtFileReq.addAttachFileInfo(info);
			}

			logger.debug("attach file make ok.");

			// A file error sends the message to failure handling with the chosen code and drops
			// the link. Returning true tells sendMmsPacket the message is finished.
			if (!ret)
			{
				logger.info("attach file send fail, clientMsgkey: {}, code: {}",
						pMtMmsRes.getClientMsgKey(), retCode);

				processFail(data, pduType, retCode, strRsId);

				isConnectedMMG = false;
				netHandler.close();

				return true;
			}

			mtFileReq.setClientMsgKey(StringUtil.addNull(pMtMmsRes.getClientMsgKey()));
			logger.debug("clientMsgkey: {}", pMtMmsRes.getClientMsgKey());

			sendBuf = mtFileReq.encodePacket();

			// 2. attach file 전송
			startTime = System.currentTimeMillis();
			
			netHandler.send(sendBuf, false);
			logger.debug("attach file send ok.");

			netHandler.receive();
			
			endTime = System.currentTimeMillis();
			
			pMtFileRes = netHandler.getPMtFileRes();
			int iResCode = pMtFileRes.getMtResCode();

			logger.info("ATTACH FILE SEND ret={}, ck={}, file_count={}/{}ms", iResCode, mtFileReq.getClientMsgKey()
					.getString(true), mtFileReq.getAttachFileInfoSize(), (endTime - startTime));

			// Code 1008 on the file response requeues the original MMS buffer, so the whole
			// message is tried again later; other codes are only logged.
			if (iResCode == 1008)
			{
				logger.error("ATTACH FILE SAVE FAIL : ck={}, file_count={}", mtFileReq.getClientMsgKey().getString(true),
						mtFileReq.getAttachFileInfoSize());

				requeMmsMtToMaxRetryCount(data, mmsmtQue);
			}
		}
		catch (NetException e) {
			
			// A network error drops the link and requeues the original MMS buffer.
			if (EMMA.isShutdown != true) {
				logger.error("NetException occurred when sending attach file", e.getRootCause());
			}
			
			isConnectedMMG = false;
			netHandler.close();
			
	    requeMmsMtToMaxRetryCount(data, mmsmtQue);

			ret = false;
		}
		catch (PduException e) {

			// A PDU error sends the message to failure handling with code E999 and drops the link.
			// During shutdown only ret changes.
			enquePduExceptionLog(e);
			
			if (EMMA.isShutdown != true) {
				logger.error("PduException occurred when sending attach file", e.getRootCause());	
				logger.error("attach file send fail by PduException, clientMsgkey: {}, code: {}", pMtMmsRes.getClientMsgKey(), retCode);
				
				try {
					processFail(data, pduType, retCode, strRsId);
				}
				catch(IBException e1) {
					logger.error("IBException occurred when processing Failure ", e1.getRootCause());
				}
				
				isConnectedMMG = false;
				netHandler.close();
			}

			ret = false;
		}
		catch (IBException e)
		{
			// Other IB errors, including one thrown by processFail on the file-error path, requeue
			// the MMS buffer without dropping the link.
			if (!EMMA.isShutdown) {
				logger.error("IBException occurred when sending attach file", e.getRootCause());
			}

			requeMmsMtToMaxRetryCount(data, mmsmtQue);

			ret = false;
		}

		return ret;
	}

	/**
	 * Strips leading slashes and backslashes, normalizes the path, and accepts it only if it has
	 * no root and does not start with "..". For example, "/img/a.jpg" becomes "img/a.jpg" and
	 * passes, while "img/../../a.jpg" normalizes to "../a.jpg" and fails.
	 */
	private static boolean staysUnderBase(String relPath)
	{
		String rel = relPath;
		while (rel.startsWith("/") || rel.startsWith("\\")) {
			rel = rel.substring(1);
		}
		Path p = Paths.get(rel).normalize();
		return p.getRoot() == null && !p.startsWith("..");
	}

	/**
	 * The same three-attempt putToTail loop as in the send paths, without message keys in its
	 * logs. A non-SysException is only recorded through enqueQueExceptionLog before the next
	 * attempt.
	 */
	private void requeMmsMtToMaxRetryCount(byte[] data, IBQue mmsmtQue)
	{
		int retry = 0;

		do {
			retry++;
			try
			{
				mmsmtQue.putToTail(data, data.length);
				break;
			}
			catch (SysException e1)
			{
				enqueQueExceptionLog(mmsmtQue, "putToTail", e1);

				if (retry >= 3)
				{
					logger.error("Can't enque message while mmsmtQue.");
				}
				else
				{
					logger.warn("message enque failed.");
					ThreadUtil.sleepWithInterrupt(10);
				}
			}
			catch (Exception e2)
			{
				enqueQueExceptionLog(mmsmtQue, "putToTail", e2);
			}
		} while (retry < 3);
	}

	/**
	 * Rebuilds the original request PDU from the raw queue buffer and passes it to failProcessor
	 * with the response code and server id. Header ints are read at offsets 1 and 5, and the body
	 * runs from offset 9 to the end of the buffer. Returns true whenever it does not throw.
	 */
	private boolean processFail(byte[] data, int pduType, String resCode, String strRsId) throws IBException
	{
		try
		{
			// The response type chooses the request class. SMS and URL responses both decode as
			// IBPduMtSmsReq, with service type "0" and "1" respectively, and MMS responses decode
			// as IBPduMtMmsReq.
			if (pduType == PduConst.PT_EMMA_MT_SMS_RES) {
				pMtSmsReq = new IBPduMtSmsReq();
				pMtSmsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				pMtSmsReq.setBodyBuf(data, 9, data.length - 9);

				// A decode failure is only logged, and the partly decoded request still goes to
				// failProcessor.
				try {
					pMtSmsReq.decodePacket();
				}
				catch(Exception e) {
					logger.error("Exception occurred during pMtSmsReq decodePacket : {}/Key={}", e, pMtSmsReq.getClientMsgKey().getString(true));
				}

				pMtSmsReq.setServiceType("0");
				failProcessor.processFail(pMtSmsReq, resCode, strRsId);
			} else if (pduType == PduConst.PT_EMMA_MT_URL_RES) {
				pMtSmsReq = new IBPduMtSmsReq();
				pMtSmsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				pMtSmsReq.setBodyBuf(data, 9, data.length - 9);

				try {
					pMtSmsReq.decodePacket();
				}
				catch(Exception e) {
					logger.error("Exception occurred during pMtSmsReq decodePacket : {}/Key={}", e, pMtSmsReq.getClientMsgKey().getString(true));
				}

				pMtSmsReq.setServiceType("1");
				failProcessor.processFail(pMtSmsReq, resCode, strRsId);
			} else if (pduType == PduConst.PT_EMMA_MT_MMS_RES) {
				pMtMmsReq = new IBPduMtMmsReq();
				pMtMmsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				pMtMmsReq.setBodyBuf(data, 9, data.length - 9);

				try {
					pMtMmsReq.decodePacket();
				}
				catch(Exception e) {
					logger.error("Exception occurred during pMtMmsReq decodePacket : {}/Key={}", e, pMtMmsReq.getClientMsgKey().getString(true));
				}

				failProcessor.processFail(pMtMmsReq, resCode, strRsId);
			} else if (pduType == PduConst.PT_EMMA_MT_FILE_RES) {
				// A file-response type is rejected with a PduException that is caught just below,
				// so such failures are only logged. A type that matches no branch does nothing.
				throw new PduException("Invalid PDU Type: " + pduType);
			}
		}
		catch (PduException e) {
			logger.error("PduException occurred when processing Failure ", e.getRootCause());
		}
		return true;
	}

	/**
	 * Sums getSizeByAsync over the slow SMS queues only; fast and real queues are left out.
	 */
	private int getSmsmtQueListSizeByAsync() {
		int i, sum = 0;

		for (i = 0; i < smsMtSlowQueList.size(); i++)
		{
			sum += smsMtSlowQueList.get(i).getSizeByAsync();
		}

		return sum;
	}
	/**
	 * Same as the SMS version, over the slow MMS queues only.
	 */
	private int getMmsmtQueListSizeByAsync() {
		int i, sum = 0;

		for (i = 0; i < mmsMtSlowQueList.size(); i++)
		{
			sum += mmsMtSlowQueList.get(i).getSizeByAsync();
		}

		return sum;
	}

	/**
	 * Decodes the queued buffer only to read its recipient count for TPM accounting. Returns 0
	 * when TPM is off, when the type is not recognized, or when decoding throws.
	 */
	private int getRecipientSize(byte[] buf)
	{
		int pduType;
		int pduSize;

		if (!tpmControll.useTPM())
		{
			return 0;
		}

		// Unlike processFail, the body length here comes from the int at offset 5, not from the
		// buffer length.
		pduType = ByteUtil.getInt(buf, 1);
		pduSize = ByteUtil.getInt(buf, 5);

		try
		{
			if (pduType == PduConst.PT_EMMA_MT_SMS_REQ)
			{
				IBPduMtSmsReq pdu = new IBPduMtSmsReq();
				pdu.setHeader(PduConst.PT_EMMA_MT_SMS_REQ, pduSize);
				pdu.setBodyBuf(buf, 9, pduSize);
				pdu.decodePacket();

				return pdu.getRecipientSize();
			}
			else if (pduType == PduConst.PT_EMMA_MT_URL_REQ)
			{
				IBPduMtSmsReq pdu = new IBPduMtSmsReq();
				pdu.setHeader(PduConst.PT_EMMA_MT_URL_REQ, pduSize);
				pdu.setBodyBuf(buf, 9, pduSize);
				pdu.decodePacket();

				return pdu.getRecipientSize();
			}
			else if (pduType == PduConst.PT_EMMA_MT_MMS_REQ)
			{
				IBPduMtMmsReq pdu = new IBPduMtMmsReq();
				pdu.setHeader(PduConst.PT_EMMA_MT_MMS_REQ, pduSize);
				pdu.setBodyBuf(buf, 9, pduSize);
				pdu.decodePacket();

				return pdu.getRecipientSize();
			}
			else
			{
				return 0;
			}
		}
		catch(Exception e)
		{
			logger.error("checkPduType() type: {}, body_len: {}", ByteUtil.intToHex(pduType), pduSize);
			logger.error("checkPduType() buf: {}", ByteUtil.byteToHex(buf));
		}

		return 0;
	}

	/**
	 * Queues an attachment-file error record with the full stack trace, but only when both
	 * cfUseLogDataFault and cfUseLogData are on; otherwise it does nothing.
	 */
	protected void enqueFILEExceptionLog(String filePath, Throwable e) {

		if (cfUseLogDataFault) {
			if (cfUseLogData) {
				String exceptionStack = ExceptionUtils.getStackTrace(e);
				String serviceName = this.getClass().getSimpleName();

				logDataQueHandler.enqueLogData(
						LogDataQueHandler.createAttachFileExceptionLogData(
								cfAuthId, System.currentTimeMillis(), serviceName, threadName, filePath, exceptionStack));
			}
		}
	}

}
