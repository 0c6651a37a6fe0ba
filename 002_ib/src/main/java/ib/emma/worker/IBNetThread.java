package ib.emma.worker;

import ib.emma.callback.IBCallbackManager;
import ib.emma.callback.IBMMOCallback;
import ib.emma.callback.IBMMTCallback;
import ib.emma.callback.IBSMOCallback;
import ib.emma.callback.IBSMTCallback;
import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: interface thread
 */

public class IBNetThread extends IBThread {
	protected String rsIP = "127.0.0.1";
	protected int rsPort = 3000;
	protected boolean isConnectedMMG = false;

	protected int cfMmgpMaxRetryCnt = 0;
	// retry
	protected int rsCurRetryCount = 0;

	protected int cfPingInterval = 0; // millisecond
	protected int cfQuePollInterval = 0;

	protected IBDelayQueue<FaultDelayed> faultQue = null;

	protected boolean isWorkingTime = false;
	protected String cfWorkingStartTime = null;
	protected String cfWorkingEndTime = null;

	protected IBCallbackManager callbackManager = null;
	protected IBSMTCallback smtCallback = null;
	protected IBMMTCallback mmtCallback = null;
	protected IBSMOCallback smoCallback = null;
	protected IBMMOCallback mmoCallback = null;

	protected String cfAuthKeyFileName = "";
	protected byte[] cfAuthKeyBuffer = null;

	protected String cfUseHidePersonalInfo = "0";
	
	/**
	 * constructor
	 */
	public IBNetThread() {
	}

	/**
	 * constructor
	 * 
	 * @param tg
	 *            thread group
	 * @param name
	 *            thread name
	 */
	public IBNetThread(ThreadGroup tg, String name) {
		super(tg, name);
	}

	/**
	 * initializer
	 * 
	 * @throws IBException
	 */
	protected void init() throws IBException {
		super.init();

		readEMMACF();

		faultQue = EmmaDelayQueueFactory.getInstance();

		callbackManager = IBCallbackManager.getInstance();
		smtCallback = callbackManager.getSmtCallbackInstance();
		mmtCallback = callbackManager.getMmtCallbackInstance();
		smoCallback = callbackManager.getSmoCallbackInstance();
		mmoCallback = callbackManager.getMmoCallbackInstance();
	}

	/**
	 * initializer
	 * 
	 * @param ipPort
	 *            ip & port
	 * @throws IBException
	 */
	protected void init(String ipPort) throws IBException {

		super.init();
		readEMMACF();

		String[] divIpPort = StringUtil.split(ipPort, ":", true);
		if (divIpPort.length != 2)
			throw new IBException(new StringBuilder("ip, port failure ").append(ipPort).toString());

		rsIP = divIpPort[0];
		rsPort = Integer.parseInt(divIpPort[1]);

		faultQue = EmmaDelayQueueFactory.getInstance();

		callbackManager = IBCallbackManager.getInstance();
		smtCallback = callbackManager.getSmtCallbackInstance();
		mmtCallback = callbackManager.getMmtCallbackInstance();
		smoCallback = callbackManager.getSmoCallbackInstance();
		mmoCallback = callbackManager.getMmoCallbackInstance();
	}

	/**
	 * set ip
	 * 
	 * @param hostIp
	 */
	public void setHostIp(String hostIp) {
		this.rsIP = hostIp;
	}

	/**
	 * get ip
	 * 
	 * @return
	 */
	public String getHostIp() {
		return this.rsIP;
	}

	/**
	 * set port
	 * 
	 * @param hostPort
	 */
	public void setHostPort(int hostPort) {
		this.rsPort = hostPort;
	}

	/**
	 * get port
	 * 
	 * @return
	 */
	public int getHostPort() {
		return this.rsPort;
	}

	/**
	 * get hostIp:port
	 * 
	 * @return
	 */
	public String getIpPort() {
		return new StringBuilder(String.valueOf(this.rsIP)).append(":").append(Integer.toString(this.rsPort)).toString();
	}

	private void readEMMACF() throws IBException {
		try {
			cfMmgpMaxRetryCnt = emmaConf.getInt("retry.mmgp.maxcount", 2880);
			// ping.interval is given in seconds and stored in ms: the default 60 becomes 60000.
			cfPingInterval = emmaConf.getInt("ping.interval", 60) * 1000;
			cfWorkingStartTime = emmaConf.get("runtime.sender.start", "00:00").trim();
			cfWorkingEndTime = emmaConf.get("runtime.sender.end", "24:00").trim();
			cfQuePollInterval = (int) (emmaConf.getFloat("que.pollinginterval", (float) 2.0) * 1000);

			// cfAuthId is inherited from IBThread and must already hold the client id when this
			// runs, because it names the key file.
			cfAuthKeyFileName = new StringBuilder("./cert/").append(cfAuthId).append("_pri.der").toString();
			cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);

			// 0: not hide / 1: all hide / 2: special hide
			switch (emmaConf.getInt("log.use.personalinfo.hide")) {
			case 0:
				cfUseHidePersonalInfo = "0";
				break;

			case 1:
				cfUseHidePersonalInfo = "1";
				break;

			case 2:
				cfUseHidePersonalInfo = "2";
				break;

			default:
			}
		} catch (Exception e) {
			throw new IBException(e.getMessage(), e);
		}
	}

	public String hidePersonalInfo_c(String personalInfo) {
		// all hide
		if (cfUseHidePersonalInfo == "1" || cfUseHidePersonalInfo == "2") {
			personalInfo = "";
		}
		return personalInfo;
	}

	/*
	 * 인수로 넘어온 휴대폰 번호(010-1234-5678)에서 1234를 ***** 으로 리턴하는 처리.
	 */
	public String hidePersonalInfo_r(String personalInfo) {
		// special hide
		if (cfUseHidePersonalInfo == "2") {
			if ((personalInfo == null) || "".equals(personalInfo)) {
				personalInfo = "";
			} else {
				// Matches a phone number at the end of the input, with an optional '-' or '/'
				// between parts; group 3 is the middle block of 3 or 4 digits. For example,
				// "010-1234-5678" gives group 3 "1234".
				String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(personalInfo);

				if (matcher.find()) {
					String replaceTarget = matcher.group(3);
					char[] c = new char[replaceTarget.length()];
					Arrays.fill(c, '*');

					// replace swaps every occurrence of the middle digits, not only the matched
					// one. "010-1234-5678" becomes "010-****-5678", but "1234" appearing earlier
					// in the input would also be masked.
					return personalInfo.replace(replaceTarget, String.valueOf(c));
				} else {
					return personalInfo;
				}
			}
		} else {
			// all hide
			if (cfUseHidePersonalInfo == "1") {
				personalInfo = "";
			}
		}
		return personalInfo;
	}
}
