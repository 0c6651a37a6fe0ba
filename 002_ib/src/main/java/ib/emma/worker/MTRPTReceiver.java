/*
 * Keeps an authenticated session to a report gateway and receives MT and DLR report packets on it.
 * Each raw packet goes to a per-database report queue; when bridge reporting is on, a
 * bridge-tagged MT report is re-encoded into a bridge report queue instead. init must run first:
 * it reads configuration, builds the receive handler from a host:port string, creates one queue
 * per configured database and, when session monitoring is on, registers SMT and/or MMT session
 * records. run then alternates connectMMG (connect, public key, authentication, result check, with
 * retries) with an inner loop of receiveReport and, when idle, sendPing. A report is acknowledged
 * to the gateway only after it has been queued.
 */
package ib.emma.worker;

import ib.emma.controller.EmmaController;
import ib.emma.db.EmmaTag;
import ib.emma.main.EMMA;
import ib.emma.net.IBNetRecvHandler;
import ib.emma.session.SessionManager;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduDlrReportReq;
import ib.pdu.emma.IBPduDlrReportRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on connection state and settings it does not declare (rsIP, rsPort, isConnectedMMG,
 * rsCurRetryCount, threadName and the cf* values), which this class both reads and assigns.
 */
public class MTRPTReceiver extends IBNetThread {
	
	static final Logger logger = LoggerFactory.getLogger(MTRPTReceiver.class);
	
	/**
	 * Index i holds EmmaQueFactory.getMtRptQueInstance(i), and the db index extracted from a
	 * report selects the entry. An index outside the list makes the save throw.
	 */
	private ArrayList<IBQue> reportQueList;
	
	/**
	 * These flags are set through the setters before init, and they decide which session monitor
	 * records init creates.
	 */
	private boolean useSmsMt;
	private boolean useCallback;
	private boolean useMmsMt;
	
	/**
	 * Number of database report queues, read in init from db.cf key db.count with a default of 1.
	 */
	private int cfDbCount;
	
	/**
	 * Filled by requestPublicKey and read by requestAuthority, so the two must run in that order.
	 */
	private IBPduPublicKeyRes pPublicKeyRes;
	
	private IBPduAuthClientReq pAuthClientReq;
	private IBPduAuthClientRes pAuthClientRes;
	
	private IBNetRecvHandler netHandler;
	
	/**
	 * Session key from the cipher wrapper, handed to netHandler as its crypto key for the rest of
	 * the session.
	 */
	private byte[] sk;
	
	/**
	 * Also reset whenever a report arrives, so a ping goes out only after cfPingInterval ms
	 * without traffic.
	 */
	private long lastPing; 				// 이전 ping 전송 시간
	private long currPing; 				// 현재 ping 전송 시간
	/**
	 * SMT record (service type "0") covers SMS and callback reports, and the MMT record (service
	 * type "1") covers MMS. Each stays null unless init created it.
	 */
	private SessionManager rptSMTSessManager;
	private SessionManager rptMMTSessManager;
	
	/**
	 * True only when emma configuration key bridge.acceptor.use equals "1".
	 */
	private boolean cfUseEbReport;
	
	/**
	 * Holds the last bridge queue that was looked up; saveToBridgeReportQue replaces it for every
	 * bridged report.
	 */
	IBQue ebReportQue;
	
	/**
	 * Leaves every field empty, false or zero; init must be called before run to create the
	 * handler and queues.
	 */
	public MTRPTReceiver () {
		super();
		this.reportQueList = new ArrayList<IBQue>();
		this.useSmsMt = false;
		this.useCallback = false;
		this.useMmsMt = false;
		
		this.cfDbCount = 0;
		
		this.pPublicKeyRes = null;
		
		this.pAuthClientReq = null;
		this.pAuthClientRes = null;
		
		this.netHandler = null;
		
		this.sk = null;
		
		this.lastPing = 0;
		this.currPing = 0;
		this.rptSMTSessManager = null;
		this.rptMMTSessManager = null;
		
		this.cfUseEbReport = false;
	}
	
	/**
	 * Sets the same defaults as the no-argument constructor, but places the thread in the given
	 * group under the given name.
	 */
	public MTRPTReceiver (ThreadGroup tg, String name) {
		super(tg, name);
		this.reportQueList = new ArrayList<IBQue>();
		this.useSmsMt = false;
		this.useCallback = false;
		this.useMmsMt = false;
		
		this.cfDbCount = 0;
		
		this.pPublicKeyRes = null;
		
		this.pAuthClientReq = null;
		this.pAuthClientRes = null;
		
		this.netHandler = null;
		
		this.sk = null;
		
		this.lastPing = 0;
		this.currPing = 0;
		this.rptSMTSessManager = null;
		this.rptMMTSessManager = null;
		
		this.cfUseEbReport = false;
	}
	
	public void setUseSmsMt (boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}
	
	public void setUseCallback (boolean useCallback) {
		this.useCallback = useCallback;
	}
	
	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}
	
	public void init (String ipPort) throws IBException {
		super.init();
		// readEMMACF has to run before the cfUseEbReport test further down, or bridge queues would
		// never be looked up.
		this.readEMMACF();
		
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		this.cfDbCount = dbConf.getInt("db.count", 1);
		
		try {
			// Splits a "host:port" string; a non-numeric port throws inside this try and is
			// rethrown as NetException naming the ip and port.
			String[] div = StringUtil.split(ipPort, ":", true);
			this.rsIP = div[0];
			this.rsPort = Integer.parseInt(div[1]);
			this.netHandler = new IBNetRecvHandler(this.rsIP, this.rsPort);
		} catch (IOException ie) {
			throw new NetException(this.threadName + " ip, port fail ip[" + this.rsIP + "], port[" + this.rsPort + "] ");
		} catch (Exception e) {
			throw new NetException(this.threadName + " ip, port fail ip[" + this.rsIP + "], port[" + this.rsPort + "] ");
		}
		
		// With db.count 3 this fills indices 0, 1 and 2, so a report tagged with db index 3 is
		// later rejected as invalid.
		for ( int i = 0; i < this.cfDbCount; i++ ) {
			IBQue reportQue = EmmaQueFactory.getMtRptQueInstance(i);
			reportQueList.add(reportQue);
		}
		
		// Bridge report queues BR1 and BR2 are looked up only when bridge reporting is enabled.
		if (this.cfUseEbReport) {
			this.ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR1");
			this.ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR2");
		}
		
		// SMS and callback reports share one SMT record. insert is called only here; after this,
		// receive and save steps only call addCnt, setQueSize and update on it.
		if (( this.useSmsMt || this.useCallback ) && this.cfUseSessMonitor) {
			this.rptSMTSessManager = new SessionManager(this.cfSessMonitorInterval);
			this.rptSMTSessManager.setEmmaId(this.cfEmmaId);
			this.rptSMTSessManager.setServiceType("0");
			this.rptSMTSessManager.setPrcName("mtreceiver");
			this.rptSMTSessManager.setPrcPid(this.threadName);
			this.rptSMTSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			this.rptSMTSessManager.setConnGwInfo(this.rsIP + ":" + this.rsPort);
			this.rptSMTSessManager.insert();
		}
		
		// Creates the MMS record with the same process name, pid, connect time and gateway address
		// as the SMT one.
		if(this.useMmsMt && this.cfUseSessMonitor) {
			this.rptMMTSessManager = new SessionManager(cfSessMonitorInterval);
			this.rptMMTSessManager.setEmmaId(this.cfEmmaId);
			this.rptMMTSessManager.setServiceType("1");
			this.rptMMTSessManager.setPrcName("mtreceiver");
			this.rptMMTSessManager.setPrcPid(this.threadName);
			this.rptMMTSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			this.rptMMTSessManager.setConnGwInfo(this.rsIP + ":" + this.rsPort);
			this.rptMMTSessManager.insert();
		}
		
	}
	
	private void readEMMACF() throws IBException {
		try {
			// Any value other than "1", including the default "0", leaves bridge reporting off; a
			// lookup failure is wrapped in SysException.
			this.cfUseEbReport = emmaConf.get("bridge.acceptor.use", "0").equals("1")?true:false;
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}
	
	/**
	 * Sends the key request and then reads the response. It returns true on every normal path, and
	 * failures arrive as exceptions.
	 */
	private boolean requestPublicKey () throws IBException {
		
		this.netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		this.pPublicKeyRes = this.netHandler.receivePublicKey();
		logger.debug("public key response ok.");
		
		return true;
	}
	
	/**
	 * Needs pPublicKeyRes from requestPublicKey. The response to the auth request is kept inside
	 * netHandler and read later by checkResult.
	 */
	private boolean requestAuthority () throws IBException {
		byte [] aoPubKey = this.pPublicKeyRes.getPublicKey().getValue();
		
		int randomValue = this.pPublicKeyRes.getRandomValue();
		int serverTime  = this.pPublicKeyRes.getServerTime();
		
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
		
		// Builds authId_random_serverTime as plain text; for example, auth id A, random 42 and
		// server time 1700 give "A_42_1700", which is then put into a digital envelope and signed.
		String strCI_RV_ST = new StringBuilder()
		.append(this.cfAuthId)
		.append("_")
		.append(Integer.toString(randomValue))
		.append("_")
		.append(Integer.toString(serverTime))
		.toString();
		
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);
		
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		
		cipherWrapper.init(this.cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		
		// The session key is installed on netHandler before the auth request is sent, and it is
		// also passed to the request's constructor.
		this.sk = cipherWrapper.getSK();
		
		this.netHandler.setCryptoInfo(this.sk, EmmaController.auCryptoMethod, "NoPadding");
		
		logger.debug("plain sk[{}]", this.sk.length);
		
		byte [] encSK = cipherWrapper.getEncSK();
		byte [] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();
		
		this.pAuthClientReq = new IBPduAuthClientReq(this.sk);
		
		// The request carries the encrypted session key and the signed CI_RV_ST rather than the
		// plain text built above.
		this.pAuthClientReq.setSymmetricalKey(encSK);
		this.pAuthClientReq.setClientId(cfAuthId);
		this.pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		this.pAuthClientReq.setCryptoMethod((short) EmmaController.auCryptoMethod);
		this.pAuthClientReq.setCryptoKeySize((short) EmmaController.auCryptoKeySize);
		// Fixed session type MTR and version strings identify this receiver session to the
		// gateway.
		this.pAuthClientReq.setSessionType("MTR");
		this.pAuthClientReq.setPduVersion("1.49");
		this.pAuthClientReq.setEmmaVersion("Version 3.7.1");
		this.pAuthClientReq.setSessionCharset(cfGwCharset);
		
		this.netHandler.setPAuthClientReq(this.pAuthClientReq);
		this.netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");
		
		this.netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");

		return true;
	}
	
	/**
	 * Returns true only for code 1000. Codes 1001, 1002, 1003 and all others throw SysException,
	 * so a false result never comes back.
	 */
	private boolean checkResult () throws IBException {
		boolean ret = false;
		
		this.pAuthClientRes = this.netHandler.getPAuthClientRes();
		int iResCode = this.pAuthClientRes.getAuthClientRes();
		
		switch (iResCode) {
		case 1000:
			logger.info("immg server[{}][{}] connection is established, code: {}", new Object[] { this.rsIP, this.rsPort, iResCode } );
			ret = true;
			break;
		case 1001:
			throw new SysException("immg server[" + this.rsIP + "][" + this.rsPort + "] connection is fail[no id], code: " + iResCode);
		case 1002:
			throw new SysException("immg server[" + this.rsIP + "][" + this.rsPort + "] connection is fail[auth fail], code: " + iResCode);
		case 1003:
			throw new SysException("immg server[" + this.rsIP + "][" + this.rsPort + "] connection is fail[server fail], code: " + iResCode);
		default:
			throw new SysException("immg server[" + this.rsIP + "][" + this.rsPort + "] connection is fail[etc fail], code: " + iResCode);
		}
		
		return ret;
	}
	
	/**
	 * Tries until rsCurRetryCount reaches cfMmgpMaxRetryCnt. The counter is not reset on entry,
	 * only after a success, so failures carried over from an earlier call count against the limit.
	 */
	public boolean connectMMG () {
		boolean ret = false;
		
		while (rsCurRetryCount < cfMmgpMaxRetryCnt) {
			
			logger.info("immg server connect try count current[{}], max[{}]", rsCurRetryCount + 1, cfMmgpMaxRetryCnt);
			
			try {
				// On shutdown it returns at once, and the finally block still closes the handler
				// because ret is false.
				if (EMMA.isShutdown) {
					return false;
				}
				
				// An open socket is reused only if the flag is still true; every failed attempt
				// clears it in the finally block, so each retry reconnects with a 30000 ms
				// timeout.
				if (!this.isConnectedMMG) {
					this.isConnectedMMG = this.netHandler.connect(30000);	// timeout 30초
				}
			    logger.debug("immg server connect success.");
				
				requestPublicKey();
				requestAuthority();
				
				// A success resets the counter, so a later reconnect gets the full number of
				// attempts.
				if ((ret = checkResult()) == true) {
					rsCurRetryCount = 0;
					break;
				} else {
					rsCurRetryCount++;
				}
			} catch (NetException ne) {
				rsCurRetryCount++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W", ne.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException pe) {
				rsCurRetryCount++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W", pe.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException se) {
				rsCurRetryCount++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W", se.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException ie) {
				rsCurRetryCount++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W", ie.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} finally {
				// Runs after every attempt, including the early shutdown return, so a half-open
				// session is never left behind.
				if (!ret) {
					this.isConnectedMMG = false;
					this.netHandler.close();
				}
			}
		} //while
		
		// When the retries run out, the global shutdown flag is set, which also ends run and any
		// other loop that checks EMMA.isShutdown.
		if (!ret) {
			logger.error("connect to the immg server fails, The Emma will be terminated immediately.");
			EMMA.isShutdown = true;
		}
		
		return ret;
	}
	
	/**
	 * The null check covers a thread whose init never created the handler.
	 */
	public void shutdown() {
		if (this.netHandler != null) {
			this.netHandler.close();
		}
		logger.info("showdown is ok.");
	}

	/**
	 * The outer loop handles shutdown, HA standby and reconnects, and the inner loop processes
	 * reports while connected.
	 */
	public void run () {
		int iCnt = 0;
		logger.debug("running normally...");
		while(!isInterrupted()) {
			this.refresLasthWorkTime();
			if (EMMA.isShutdown) {
				logger.info("shutdown now...");
				break;
			} else if (!EMMA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			} else {
				if (!this.isConnectedMMG) {
					// A failed connect ends the thread; by then connectMMG has already set the
					// shutdown flag.
					if (!this.connectMMG()) {
						logger.info("disconnected NET...");
						break;
					}
				}
				// Starting the ping timer at connect time delays the first ping by a full
				// cfPingInterval.
				this.lastPing = System.currentTimeMillis();
				
				// Leaving this loop because of a dropped connection or doWork turning false sends
				// control back to the outer loop, which reconnects or idles.
				while (this.isConnectedMMG && EMMA.doWork) {
					this.refresLasthWorkTime();
					
					if (EMMA.isShutdown) {
						logger.info("shutdown now...");
						break;
					}
					
					// A negative count ends this loop. After a NetException the flag is already
					// cleared, so the outer loop reconnects; after other errors the flag stays
					// true and this loop is simply entered again.
					iCnt = this.receiveReport();
					if (iCnt < 0) {
						break;
					} else if (iCnt == 0) {
						// Zero means no report arrived, so this is when a ping is due. A failed
						// ping closes the socket and clears the flag, which ends this loop.
						if (!this.sendPing()) {
							this.isConnectedMMG = false;
							this.netHandler.close();
						}
					}
				} //while
			}
		} //while
	}
	
	/**
	 * Returns true both when the interval has not yet passed and when a ping exchange finished. It
	 * returns false only when an exception was caught.
	 */
	private boolean sendPing() {
		boolean ret = false;
		
		int iret = -1;
		
		try {
			currPing = System.currentTimeMillis();
			// Example: with cfPingInterval 30000 and the last activity at t=0, any call before
			// t=30000 sends nothing and returns true.
			if (currPing - lastPing >= cfPingInterval) {
				
				iret = this.netHandler.iping();
				
				if ( iret == PduConst.PT_SESSION_CHECK_RES ) {			// ping response
					logger.debug("immg ping alived...");
				} else if ( iret == PduConst.PT_EMMA_MT_REPORT_REQ ) {	// MT report arrived instead of the ping response
					IBPduMtReportReq pMtReportReq = this.netHandler.getPMtReportReq();
					if (pMtReportReq != null) {
						this.saveToEmmaMtReportQue(pMtReportReq);
					}
				} else if ( iret == PduConst.PT_EMMA_DLR_REPORT_REQ ) {	// DLR report arrived instead of the ping response
					IBPduDlrReportReq pDlrReportReq = this.netHandler.getPDlrReportReq();
					if (pDlrReportReq != null) {
						this.saveToEmmaDlrReportQue(pDlrReportReq);
					}
				}
				
				// Any other packet code is ignored but still counts as a good ping, and the timer
				// restarts.
				ret = true;
				lastPing = System.currentTimeMillis();
			} else {
				ret = true;
			}
		} catch (NetException e) {
			// Errors are logged only while shutdown is not in progress. Closing the connection on
			// false is left to the caller.
			if (!EMMA.isShutdown) {
				logger.error("NetException occurred when processing ping", e.getRootCause());
			}
			ret = false;
		} catch (SysException e) {
			if (!EMMA.isShutdown) {
				logger.error("SysException occurred when processing ping", e.getRootCause());
			}
			ret = false;
		} catch (Exception e) {
			if (!EMMA.isShutdown) {
				logger.error("Exception occurred when processing ping", e);
			}
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Returns 1 when a report was queued and acknowledged, 0 when nothing usable arrived, and -1
	 * on any exception.
	 */
	private int receiveReport () {
		int iCnt = 0;
		// Kept outside the try so error logs can show which report failed. It stays empty if the
		// failure came before the key was read.
		String clientMsgKey = "";
		
		try {
			boolean ret = this.netHandler.receive();
			logger.debug("report receive result: {}", ret);
			
			// When nothing usable arrived, the monitored queue sizes are still refreshed, so the
			// session records stay current while idle.
			if (!ret || (this.netHandler.getPMtReportReq() == null && this.netHandler.getPDlrReportReq() == null)) {
				if (this.cfUseSessMonitor) {
					if (this.useSmsMt || this.useCallback) {
						rptSMTSessManager.setQueSize(getQueListSizeByAsync());
						rptSMTSessManager.update();
					}
					if(this.useMmsMt) {
						rptMMTSessManager.setQueSize(getQueListSizeByAsync());
						rptMMTSessManager.update();
						return 0;
					}
				}
				return 0;
			}
			
			// If the handler holds both kinds of report, only the MT report is processed in this
			// call.
			if (this.netHandler.getPMtReportReq() != null) {
				IBPduMtReportReq pMtReportReq = this.netHandler.getPMtReportReq();
				clientMsgKey = pMtReportReq.getClientMsgKey().getString(true);
				iCnt = this.saveToEmmaMtReportQue(pMtReportReq);
				
			} else if (this.netHandler.getPDlrReportReq() != null) {
				IBPduDlrReportReq pDlrReportReq = this.netHandler.getPDlrReportReq();
				clientMsgKey = pDlrReportReq.getClientMsgKey().getString(true);
				iCnt = this.saveToEmmaDlrReportQue(pDlrReportReq);	
			}
			
			// Any processed report counts as activity and postpones the next ping.
			this.lastPing = System.currentTimeMillis();
		} catch (NetException e) {
			if (!EMMA.isShutdown) {
				logger.error("NetException occurred when receiving MT report packet {}/Key={}", e.getRootCause(), clientMsgKey);
			}
			
			// Only a NetException drops the connection here.
			this.isConnectedMMG = false;
			this.netHandler.close();
			
			iCnt = -1;
		} catch (SysException e) {
			if (!EMMA.isShutdown) {
				logger.error("SysException occurred when receiving MT report packet {}/Key={}", e.getRootCause(), clientMsgKey);
			}
			iCnt = -1;
		} catch (Exception e) {
			if (!EMMA.isShutdown) {
				logger.error("Exception occurred when receiving MT report packet {}/Key={}", e, clientMsgKey);
			}
			iCnt = -1;
		}
		
		return iCnt;
	}
	
	/**
	 * Checks the type, stores the raw packet, logs a masked summary, sends the ack and updates
	 * session counts. It returns 1 on success and throws otherwise.
	 */
	private int saveToEmmaMtReportQue(IBPduMtReportReq pMtReportReq) throws NetException, SysException, IBException {
		int iCnt = 0;
		
		int reportType = -1;
		String logHead = "";
		String strClientMsgKey = "";
		String strRsId = "";
		int dbIndex = -1;
		
		byte [] recvBuf = pMtReportReq.getSendBuf();
		
		reportType = pMtReportReq.getReportType();
		strClientMsgKey = StringUtil.addNull(pMtReportReq.getClientMsgKey().getString(true));
		strRsId = pMtReportReq.getRsId();
		// A report without an EMMA tag goes to queue 0.
		dbIndex = pMtReportReq.getEmmaTag() != null ? extractDbIndex(pMtReportReq.getEmmaTag().getString(true)) : 0;
		
		// Types 1001, 1002 and 1003 are labelled SMT, URL and MMT in the log. Any other type
		// throws PduException before anything is queued or acknowledged.
		switch (reportType) {
		case 1001:
			logHead = "SMT";
			break;
		case 1002:
			logHead = "URL";
			break;
		case 1003:
			logHead = "MMT";
			break;
		default:
			throw new PduException(threadName + " invalid report type: " + reportType);
		}
		
		if ( recvBuf != null && recvBuf.length > 0 ) {
			logger.debug("dbIndex: {}", dbIndex);
			// With bridge reporting on, a bridge-tagged report skips the database queues and its
			// db index is never checked.
			if (this.cfUseEbReport && pMtReportReq.getBridgeTag() != null) {
				this.saveToBridgeReportQue(pMtReportReq);
			} else if (dbIndex >= 0 && dbIndex < this.reportQueList.size() && this.reportQueList.get(dbIndex) != null) {
				IBQue rptQue = this.reportQueList.get(dbIndex);
				try {
					rptQue.putToTail( recvBuf, recvBuf.length );
				} catch (Exception e) {
					// The queue failure is logged with the queue's details before being wrapped,
					// so the caller sees a SysException.
					enqueQueExceptionLog(rptQue, "putToTail", e);
					throw new SysException(e);
				}
			} else {
				throw new SysException("Invalid DB Index: " + dbIndex);
			}
			
			// The recipient number passes through hidePersonalInfo_r before logging, and any db
			// index below 1 is logged as 0.
			logger.info("{} RSLT: {}/{}/{}/{}/{}/{}/{}/ETAG={}/BTAG={}/{}", new Object [] {logHead, pMtReportReq.getClientMsgKey().getString(true), 
																							 pMtReportReq.getRecipientOrder(), pMtReportReq.getMtReportCodeIB(), 
																							 hidePersonalInfo_r(pMtReportReq.getRecipientNum().getString(true)), pMtReportReq.getCarrier(), new Timestamp(pMtReportReq.getDateRslt()),
																							 pMtReportReq.getRsId(), 
																							 pMtReportReq.getEmmaTag() != null ? pMtReportReq.getEmmaTag().getString(false) : "", pMtReportReq.getBridgeTag() != null ? pMtReportReq.getBridgeTag().getString(false) : "", dbIndex > 0 ? dbIndex : 0});
		} else {
			throw new PduException(threadName + " Pdu is null!!!");
		}
		
		// The ack is sent only after the packet is stored, so a failed store leaves the report
		// unacknowledged.
		this.sendAck(pMtReportReq);
		
		iCnt++;
		
		// iCnt is always 1 here, which adds one to the record for this report type.
		this.updateSessionStatus(iCnt, reportType);
		
		return iCnt;
	}
	
	/**
	 * Bridge 가 보낸 MT 의 결과를 그 Bridge 의 결과 큐(eb_recv_rslt_bridgeId)에 넣는다.
	 * MTFailProcessor 와 같은 방식으로 EMBPduMtReportReq 로 바꾼다.
	 */
	private void saveToBridgeReportQue(IBPduMtReportReq pMtReportReq) throws IBException {
		EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();
		pMMBMtReportReq.setReportType(pMtReportReq.getReportType() - 1001);	// 1001/1002/1003 -> 0(SMS)/1(URL)/2(MMS)
		pMMBMtReportReq.setMtReportcode(pMtReportReq.getMtReportCodeIB());
		pMMBMtReportReq.setRecipientOrder(pMtReportReq.getRecipientOrder());
		pMMBMtReportReq.setRecipientNum(pMtReportReq.getRecipientNum().getString(true));
		pMMBMtReportReq.setCarrier(pMtReportReq.getCarrier());
		// DateSent is stamped with the time of conversion, while DateRslt comes from the report;
		// both use yyyyMMddHHmmss.
		pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
		pMMBMtReportReq.setDateRslt(DateUtil.convertToString(new Timestamp(pMtReportReq.getDateRslt()), "yyyyMMddHHmmss"));
		pMMBMtReportReq.setDateMtReport("");
		pMMBMtReportReq.setBridgeKey(pMtReportReq.getClientMsgKey().getString(true));
		// The caller checked getBridgeTag() for null before choosing this path.
		pMMBMtReportReq.setBridgeTag(pMtReportReq.getBridgeTag().getString(true));
		ByteBuffer buf = pMMBMtReportReq.encode();
		// The target queue comes from getBridgeId of the new PDU after encode, so each bridge has
		// its own result queue.
		this.ebReportQue = BridgeQueFactory.getBridgeReportQueInstance(pMMBMtReportReq.getBridgeId());
		this.ebReportQue.putToTail(buf.array(), buf.array().length);
	}
	
	/**
	 * First reads dbIndex from the tag parsed as JSON. If that fails, it parses the whole tag as a
	 * number, and if that fails too it returns 0. For example, a bare tag "2" gives 2, and
	 * unreadable text goes to queue 0.
	 */
	private int extractDbIndex(String emmaTag) {
		int dbIndex = 0;
		
		try{
			EmmaTag tag= EmmaTag.getEmmaTagFromJson(emmaTag);
			dbIndex = Integer.parseInt(tag.getDbIndex());
		} catch (Exception e) {
			try{
				dbIndex = Integer.parseInt(emmaTag);
			} catch (Exception e2) {
				dbIndex = 0;
			}			
		}
		
		return dbIndex;
	}
	
	/**
	 * Sends result code 1000 with the report's rsId and client key, then runs the configured
	 * callback. Callback errors are only logged, so they never undo the ack or fail the report.
	 */
	private boolean sendAck ( IBPduMtReportReq pMtReportReq ) throws NetException, SysException, IBException {
		int reportType = -1;
		String strClientMsgKey;
		String strRsId;
		reportType = pMtReportReq.getReportType();
		strClientMsgKey = StringUtil.addNull(pMtReportReq.getClientMsgKey().getString(true));
		strRsId = pMtReportReq.getRsId();
		
		IBPduMtReportRes pMtReportRes = new IBPduMtReportRes();
		pMtReportRes.setMtResCode(1000);
		pMtReportRes.setRsId(strRsId);
		pMtReportRes.setClientMsgKey(strClientMsgKey);
		
		byte [] sendBuf = pMtReportRes.encodePacket();
		
		this.netHandler.send(sendBuf);
		
		logger.debug("send report ack success");
		
		try {
			// Types 1001 and 1002 both use the SMT callback, and 1003 uses the MMT callback; other
			// types reach no callback.
			if(reportType == 1001){
				if(callbackManager.getUseSmtCallback()){
					smtCallback.doAfterReceive(pMtReportReq.getClientMsgKey().getString(true), 
											   pMtReportReq.getRecipientOrder(), 
											   pMtReportReq.getRecipientNum().getString(true), 
											   pMtReportReq.getMtReportCodeIB(), 
											   pMtReportReq.getCarrier(), 
											   pMtReportReq.getDateRslt());
				}
			
			} else if (reportType == 1002) {
				if(callbackManager.getUseSmtCallback()){
					smtCallback.doAfterReceive(pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());
				}
			} else if(reportType == 1003) {
				if(callbackManager.getUseMmtCallback()){
					mmtCallback.doAfterReceive(pMtReportReq.getClientMsgKey().getString(true), 
											   pMtReportReq.getRecipientOrder(), 
											   pMtReportReq.getRecipientNum().getString(true), 
											   pMtReportReq.getMtReportCodeIB(), 
											   pMtReportReq.getCarrier(), 
											   pMtReportReq.getDateRslt());
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred when processing MT Report callback doAfterReceive() {}/Key={}", e, strClientMsgKey);
		}
		logger.debug("MT Report callback doAfterReceive() success.");
		
		return true;
	}
	
	/**
	 * Counts go to the record that matches the report type. Both records then get the same
	 * queue-size total, summed over all database queues.
	 */
	private void updateSessionStatus(int iCnt, int reportType) {
		if (iCnt > 0) {
			if (this.cfUseSessMonitor) {
				if (reportType == 1001 ||
					reportType == 1002) {
					this.rptSMTSessManager.addCnt(iCnt);
				} else if (reportType == 1003) {
					this.rptMMTSessManager.addCnt(iCnt);
				}
			}
		}
		
		if (this.cfUseSessMonitor) {
			if (this.useSmsMt || this.useCallback) {
				this.rptSMTSessManager.setQueSize(getQueListSizeByAsync());
				this.rptSMTSessManager.update();
			}
			if(this.useMmsMt) {
				this.rptMMTSessManager.setQueSize(getQueListSizeByAsync());
				this.rptMMTSessManager.update();
			}
		}
		
	}
	
	/**
	 * Sums getSizeByAsync over the database queues only; bridge queues are not included.
	 */
	private int getQueListSizeByAsync () {
		int sum = 0;
		
		for(int i = 0; i< this.reportQueList.size(); i++) {
			sum += this.reportQueList.get(i).getSizeByAsync();
		}
		
		return sum;
	}
	
	/**
	 * Uses the same storage and ack order as MT reports, but with no type check, no bridge routing
	 * and no session count update. It returns 1 on success.
	 */
	private int saveToEmmaDlrReportQue(IBPduDlrReportReq pDlrReportReq) throws NetException, SysException, IBException {
		int iCnt = 0;
		int dbIndex = -1;
		
		byte [] recvBuf = pDlrReportReq.getSendBuf();
		dbIndex = pDlrReportReq.getEmmaTag() != null ? extractDbIndex(pDlrReportReq.getEmmaTag().getString(true)) : 0;
		
		if ( recvBuf != null && recvBuf.length > 0 ) {
			logger.debug("dbIndex: {}", dbIndex);
			if (dbIndex >= 0 && dbIndex < this.reportQueList.size() && this.reportQueList.get(dbIndex) != null) {
				IBQue rptQue = this.reportQueList.get(dbIndex);
				try {
					rptQue.putToTail( recvBuf, recvBuf.length );
				} catch (Exception e) {
					this.enqueQueExceptionLog(rptQue, "putToTail", e);
					throw new SysException (e);
				}
			} else {
				throw new SysException("Invalid DB Index: " + dbIndex);
			}
			
			logger.info("{} RSLT: {}/{}/{}/{}/{}/{}/{}/ETAG={}/BTAG={}/{}", new Object [] {"DLR", pDlrReportReq.getClientMsgKey().getString(true), 
																							 pDlrReportReq.getRecipientOrder(), pDlrReportReq.getMtReportCodeIB(), 
																							 hidePersonalInfo_r(pDlrReportReq.getRecipientNum().getString(true)), pDlrReportReq.getCarrier(), new Timestamp(pDlrReportReq.getDateRslt()),
																							 pDlrReportReq.getRsId(), 
																							 pDlrReportReq.getEmmaTag() != null ? pDlrReportReq.getEmmaTag().getString(false) : "", pDlrReportReq.getBridgeTag() != null ? pDlrReportReq.getBridgeTag().getString(false) : "", dbIndex > 0 ? dbIndex : 0});
		} else {
			throw new PduException(threadName + " Pdu is null!!!");
		}
		
		// Java picks the DLR overload from the parameter's static type, so a DLR response PDU is
		// sent.
		this.sendAck(pDlrReportReq);
		
		iCnt++;
		
		return iCnt;
	}
	
	/**
	 * Same as the MT ack with code 1000, rsId and client key, but it runs no callbacks.
	 */
	private boolean sendAck ( IBPduDlrReportReq pDlrReportReq ) throws NetException, SysException, IBException {
		String strClientMsgKey;
		String strRsId;
		strClientMsgKey = StringUtil.addNull(pDlrReportReq.getClientMsgKey().getString(true));
		strRsId = pDlrReportReq.getRsId();
		
		IBPduDlrReportRes pDlrReportRes = new IBPduDlrReportRes();
		pDlrReportRes.setMtResCode(1000);
		pDlrReportRes.setRsId(strRsId);
		pDlrReportRes.setClientMsgKey(strClientMsgKey);
		
		byte [] sendBuf = pDlrReportRes.encodePacket();
		
		this.netHandler.send(sendBuf);
		
		logger.debug("send dlr report ack success");
		
		return true;
	}
	
}
