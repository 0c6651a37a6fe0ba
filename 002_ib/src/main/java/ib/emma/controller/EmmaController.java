/*
 * Starts and supervises the EMMA daemon. init reads emma.cf into fields and the shared
 * IBCallbackManager, collects host, JRE, OS and database details, then verifyAuth authenticates
 * with the authentication server and createProcess starts the enabled worker threads through a
 * ThreadManager. Authentication is a two-step exchange: the public key response (key, random
 * value, server time) feeds a signed Run Info request carrying a session key, and the Run Info
 * response caps session counts and supplies gateway addresses and block file data. run() then
 * wakes every retry interval and asks ThreadManager to check each enabled thread until
 * EMMA.isShutdown is set; init must finish before start(), since run uses fields set there.
 */
package ib.emma.controller;

import ib.emma.block.IBBlockAuth;
import ib.emma.callback.IBCallbackManager;
import ib.emma.db.GDBConnector;
import ib.emma.main.EMMA;
import ib.emma.main.NetworkInfo;
import ib.emma.net.IBNetAuthHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Controller that runs the EMMA daemon.<br>
 * 
 * init() reads emma.cf, authenticates against the authentication server
 * and starts the configured threads; run() keeps checking those threads
 * until shutdown.
 * 
 * @see	ThreadManager
 */
public class EmmaController extends Thread {
	static final Logger logger = LoggerFactory.getLogger(EmmaController.class);
	
	/**
	 * Process-wide values; within this class only auCryptoMethod and auCryptoKeySize are assigned,
	 * in createProcess, from the Run Info response.
	 */
	public static boolean   auUseSmsMt 		 	  		= false;
	public static boolean   auUseCallback 		  		= false;
	public static boolean   auUseMmsMt 		 	  		= false;
	public static boolean   auUseSmsMo 		 	  		= false;
	public static boolean   auUseMmsMo 		 	  		= false;
	public static int   	auCryptoMethod 				= 1000;
	/**
	 * Passed to IBCipherWrapper.init in requestRunInfo; on the first authentication it is still 0,
	 * because createProcess overwrites it only after authentication has succeeded.
	 */
	public static int		auCryptoKeySize				= 0;
	
	/**
	 * Each cf* flag is true only when its emma.cf key is "1"; createProcess starts the matching
	 * thread and run checks it. The run loop checks neither the job, stat or user scheduler nor
	 * the bridge acceptor.
	 */
	private boolean  		cfUseMTSender 				= false;
	private boolean  		cfUseMTReceiver 			= false;
	private boolean  		cfUseSMOReceiver 			= false;
	private boolean  		cfUseMMOReceiver 			= false;
	private boolean  		cfUseSMTCollector 			= false;
	private boolean  		cfUseMMTCollector 			= false;
	private boolean  		cfUseMtDistributor 			= false;
	private boolean  		cfUseMoDistributor 			= false;
	private boolean  		cfUseLogTransfer 			= false;
	private boolean  		cfUseTranDeleter 			= false;
	private boolean  		cfUseJobScheduler 			= false;
	private boolean  		cfUseStatScheduler 			= false;
	private boolean  		cfUseSessionMonitor 		= false;
	private boolean  		cfUseUserScheduler 			= false;
	private boolean  		cfUseSocketServer 			= false;
	private String   		cfSocketServerName			= null;
	private boolean  		cfUseBridgeAcceptor 		= false;
	private String   		cfBridgeAcceptorName		= null;
	private boolean  		cfUseLogData 				= false;
	
	private String   		cfHAMode      				= null;			// HA mode (none, active-active, active-standby)
	/**
	 * Together with cfHAMode, decides EMMA.doWork in readEMMACF and how long createProcess waits
	 * in active-standby mode.
	 */
	private String   		cfHAStatus 	  				= null;
	
	private IBConfiguration emmaConf 					= null;
	private IBNetAuthHandler netHandler 				= null;
	private String          cfAuthHost      			= null;
	private int             cfAuthPort      			= 0;
	private String          cfAuthId        			= null;
	/**
	 * Upper bound on attempts in requestAuth; with the defaults (2880 attempts, 10 s interval)
	 * retryable failures keep retrying for about 8 hours of sleeps.
	 */
	private int             cfRetryAuthMaxCnt 			= 0;
	/**
	 * Counts failed attempts; reset to 0 only on success, so it carries over between calls to
	 * requestAuth.
	 */
	private int				curRetryCount				= 0;
	/**
	 * Session counts from emma.cf; createProcess lowers each to the server's limit before handing
	 * it to ThreadManager.
	 */
	private int 			cfMTSenderCnt, cfMTReceiverCnt, cfSMOReceiverCnt, cfMMOReceiverCnt;
	/**
	 * Held in milliseconds (emma.cf gives seconds); serves both as the wait between authentication
	 * attempts and as the period of the monitor loop in run.
	 */
	private int             cfRetryInterval 			= 0;	
	
	private IBPduPublicKeyRes pPublicKeyRes 			= null;
	private IBPduRunInfoReq pRunInfoReq 				= null;
	private IBPduRunInfoRes pRunInfoRes 				= null;
	/**
	 * Session key produced by IBCipherWrapper in requestRunInfo; also handed to netHandler and to
	 * the Run Info request.
	 */
	private byte[]          sk             				= null;
	/**
	 * Block file name sent in the Run Info request; createProcess deletes this file before saving
	 * a newly delivered one.
	 */
	private String      	lastBlock 					= null;
	private IBBlockAuth  	blockAuth 					= new IBBlockAuth();
	private ThreadManager 	threadManager 				= null;
	/**
	 * Reset to false in requestAuth's finally block, so every attempt opens a new connection.
	 */
	private boolean 		isConnectedAS 				= false; 	// whether connected to the authentication server
	/**
	 * Used as a plain string prefix for file names, so it must end with a separator, as the
	 * default does.
	 */
	private String 			cfAuthBanFilePath 			= "";
	private String 			cfAuthKeyFileName 			= "";
	/**
	 * Key bytes loaded from ./cert/<auth id>_pri.der; passed with the server public key to
	 * IBCipherWrapper.init.
	 */
	private byte[] 			cfAuthKeyBuffer 			= null;
	
	private IBCallbackManager callbackManager			= null;
	
	// system information sent with the authentication request
	private String        auth_ip_addr    = null;
	private String        auth_mac_addr   = null;
	private String        osInfo          = "";
	private String        dbInfo          = "";
	private String        jreInfo         = "";
	private String        emmaInstallPath   = "";
	private int			  cfDbCount 		= 0;
	/**
	 * Overwritten for each configured database in getSystemInfo; after the loop only the last
	 * connection and metadata remain.
	 */
	private Connection conn 				= null;
	private DatabaseMetaData dbmd 			= null;

	// emma.cf
	private boolean authCipher = false;
	
	/**
	 * Runtime windows as "HH:mm" strings (defaults span 00:00 to 24:00); in this class they are
	 * only read and logged by readEMMACF.
	 */
	protected boolean cfRuntimeCheck = false;
	protected String cfCollectorRuntimeStart = null;
	protected String cfCollectorRuntimeEnd = null;
	protected String cfSenderRuntimeStart = null;
	protected String cfSenderRuntimeEnd = null;
	
	protected String cfLogTransferRuntimeStart = null;
	protected String cfLogTransferRuntimeEnd = null;
	protected String cfJobschedulerRuntime = null;
	protected String cfUserschedulerRuntime = null;

	/**
	 * Reads the configuration, authenticates and starts the child threads.
	 *
	 * @param	pArgs			command line arguments
	 * @throws	IBException	etc Exception
	 */
	
	public void init(String[] pArgs) throws IBException {
		// Banner and usage go to stdout before any configuration is read, so they appear even if
		// emma.cf cannot be loaded.
		welcome();
		usage();

		// readEMMACF fills both emmaConf-derived fields and the callback manager, so both
		// instances must exist before it runs.
		emmaConf = IBConfiguration.getInstance("emma.cf");
		callbackManager = IBCallbackManager.getInstance();
		readEMMACF();

		// Needs cfAuthHost and cfAuthPort, which readEMMACF has just set.
		netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		threadManager = new ThreadManager();
		
		// Must precede verifyAuth: requestRunInfo sends the IP, MAC, OS, DB, JRE and path values
		// gathered here.
		this.getSystemInfo();	
		logger.info("EMMA is initiated.");	
		// verifyAuth either returns or calls System.exit(1), so init returns only after
		// authentication succeeded and the threads were started.
		this.verifyAuth();

	}

	/** Collects and logs the system information.
	 */
	private void getSystemInfo() {
		Properties properties;

		try {
			// Any exception stops collection at that point: fields set earlier keep their values
			// and later ones keep defaults ("" or null), e.g. a failing database connection leaves
			// dbInfo as "" while IP, MAC, JRE and OS are already filled.
			InetAddress addr = InetAddress.getLocalHost();
			auth_ip_addr = addr.getHostAddress();
			auth_mac_addr = NetworkInfo.getMacAddress(); 

			properties = System.getProperties();
			jreInfo = properties.getProperty("java.version");
			osInfo = properties.getProperty("os.name") + " "
			+ properties.getProperty("os.version");

			// Absolute form of ".", i.e. the working directory with a trailing "." component.
			emmaInstallPath = new File(".").getAbsolutePath();

			IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
			// Defaults to one database when db.count is absent.
			cfDbCount = dbConf.getInt("db.count", 1);

			StringBuffer sb = new StringBuffer();
				// One "product version;" entry per database index 0..cfDbCount-1, so two databases
				// yield two entries, each followed by a semicolon.
				for (int i=0; i<cfDbCount; i++) {
					conn = GDBConnector.getConnection(i);
					dbmd = conn.getMetaData();
	
					sb.append(dbmd.getDatabaseProductName() + " " + dbmd.getDatabaseProductVersion() );
					sb.append(";");
				}

			dbInfo = sb.toString();

			logger.info("auth_ip_addr : " + auth_ip_addr);
			logger.info("auth_mac_addr : " + auth_mac_addr);
			logger.info("jreInfo : " + jreInfo);
			logger.info("osInfo : " + osInfo);
			logger.info("itaInstallPath : " + emmaInstallPath);
			logger.info("dbInfo : " + dbInfo);
		} catch (Exception e){
			logger.error("Fail get systemInfo : ", e);
		}
	}

	/** Welcome Message
	 */
	private void welcome() {
		System.out.println("");
		System.out.println("*****************************************************************");
		System.out.println("");
		System.out.println("  EMMA Version 3.7.1 (built Wed. May 02 17:00:00 KST 2023) ");
		System.out.println("  Copyright(c) 1995-2023 Sample Messaging Corp.  All rights reserved. ");
		System.out.println("");
		System.out.println("  Starting EMMA Client deamon, " + new Date());
		System.out.println("");
		System.out.println("*****************************************************************");
		System.out.println("");
 	}

	/** Prints the usage. */ 
	public static void usage() {
		System.out.println("=================================================================");
		System.out.println("usage: ./emma [-option]");
		System.out.println("\tUnix/Linux \uacc4\uc5f4 : ./emma [-option]" );
		System.out.println("\tWindows \uacc4\uc5f4 : emma.exe [-option]");
		System.out.println("");
		System.out.println("where options include: ");
		System.out.println("    -version           view  emma version");		
		System.out.println("=================================================================");
		System.out.println("");
		System.out.println("");
	}
	/**
	 * Reads the emma.cf file.
	 *
	 * @throws	IBException	if reading the configuration fails
	 */

	private void readEMMACF() throws IBException {
		String temp = "";

		cfAuthHost = emmaConf.get("auth.host").trim();
		cfAuthPort = emmaConf.getInt("auth.port");
		cfAuthId   = emmaConf.get("auth.id").trim();

		// When auth.encrypted is "1", auth.id holds Base64 text of AES-encrypted bytes; it is
		// Base64-decoded and then run through the cipher to recover the plain id.
		authCipher = emmaConf.get("auth.encrypted", "0").trim().equals("1");
		if (authCipher) {
			// auth.id is stored Base64 encoded and AES encrypted
			String sk = "CHANGE_ME";
			// The key string is padded to 32 characters with '0' by StringUtil.fillChar before its
			// bytes become the AES key.
			sk = StringUtil.fillChar(sk, 32, 0, '0');
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			aesCipher.init(false, sk.getBytes());

			byte[] unbase64AuthId = Base64.decode(cfAuthId);

			// On SysException only a message is printed and cfAuthId keeps the Base64 text, which
			// then names the key file and is sent as the client id.
			try{
				byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
				cfAuthId = new String(byteAuthId).trim();

			} catch (SysException e) {
				System.out.println("Exception occurred when encryping emma.cf, " + e.getMessage());
			}
		}

		// Key file path derives from the final id, e.g. id "abc" gives ./cert/abc_pri.der.
		cfAuthKeyFileName = "./cert/" + cfAuthId + "_pri.der";
		cfAuthKeyBuffer= KeyUtil.loadKeyFromDer(cfAuthKeyFileName);

		cfRetryAuthMaxCnt = emmaConf.getInt("retry.auth.maxcount", 2880);
		cfMTSenderCnt     = emmaConf.getInt("session.cnt.mtsender", 2);
		cfMTReceiverCnt   = emmaConf.getInt("session.cnt.mtreceiver", 2);
		cfSMOReceiverCnt  = emmaConf.getInt("session.cnt.smoreceiver", 2);
		cfMMOReceiverCnt  = emmaConf.getInt("session.cnt.mmoreceiver", 2);
		// Seconds to milliseconds: the default 10 becomes 10000.
		cfRetryInterval   = emmaConf.getInt("retry.interval", 10) * 1000;

		// Each switch is on only when the trimmed value is exactly "1"; any other text, including
		// "true", leaves it off.
		cfUseMTSender     = emmaConf.get("process.use.mtsender", "0").trim().equals("1");
		cfUseMTReceiver   = emmaConf.get("process.use.mtreceiver", "0").trim().equals("1");
		cfUseSMOReceiver  = emmaConf.get("process.use.smoreceiver", "0").trim().equals("1");
		cfUseMMOReceiver  = emmaConf.get("process.use.mmoreceiver", "0").trim().equals("1");
		cfUseSMTCollector = emmaConf.get("process.use.smtcollector", "0").trim().equals("1");
		cfUseMMTCollector = emmaConf.get("process.use.mmtcollector", "0").trim().equals("1");
		cfUseMtDistributor= emmaConf.get("process.use.mtdistributor", "0").trim().equals("1");
		cfUseMoDistributor= emmaConf.get("process.use.modistributor", "0").trim().equals("1");
		cfUseLogTransfer  = emmaConf.get("process.use.logtransfer", "0").trim().equals("1");
		cfUseTranDeleter  = emmaConf.get("process.use.trandeleter", "0").trim().equals("1");
		cfUseJobScheduler = emmaConf.get("process.use.jobscheduler", "0").trim().equals("1");
		cfUseStatScheduler= emmaConf.get("process.use.statscheduler", "0").trim().equals("1");
		cfUseSessionMonitor = emmaConf.get("process.use.sessionmonitor", "0").trim().equals("1");
		// Reads callback.use.userscheduler, the same key that enables the user-scheduler callback
		// below, so one setting controls both.
		cfUseUserScheduler  = emmaConf.get("callback.use.userscheduler", "0").trim().equals("1");
		cfUseSocketServer   = emmaConf.get("sockserver.use", "0").trim().equals("1");
		cfSocketServerName  = emmaConf.get("sockserver.class", "ib.emma.sockserver.worker.IBSockServer").trim();
		cfUseBridgeAcceptor = emmaConf.get("bridge.acceptor.use", "0").trim().equals("1");
		cfBridgeAcceptorName= emmaConf.get("bridge.acceptor.class", "ib.emma.bridge.worker.BridgeAcceptor").trim();
		cfUseLogData   		= emmaConf.get("logdata.use", "0").trim().equals("1");
		cfAuthBanFilePath   = emmaConf.get("file.path.auth.ban", "./ban/auth/").trim();
		cfHAMode =  emmaConf.get("ha.mode", "none").trim();
		cfHAStatus = StringUtil.nvl(emmaConf.get("ha.status", "primary").trim());


		// HA: in any other mode only the primary does the work
		if (cfHAMode.equalsIgnoreCase("none") || cfHAMode.equalsIgnoreCase("active-active")) {
			EMMA.doWork = true;
		} else {
			// In any other mode only a primary works, e.g. ha.mode=active-standby with
			// ha.status=standby gives doWork=false; an unrecognised mode value also takes this
			// branch.
			EMMA.doWork = cfHAStatus.equalsIgnoreCase("primary");
		}

		// callback classes
		temp = StringUtil.nvl(emmaConf.get("callback.use.smt", "0").trim());
		callbackManager.setUseSmtCallback(temp.equals("1"));
		callbackManager.setSmtCallbackClass(emmaConf.get("callback.class.smt", "ib.emma.callback.SampleSMTCallback").trim());

		temp = StringUtil.nvl(emmaConf.get("callback.use.mmt", "0").trim());
		callbackManager.setUseMmtCallback(temp.equals("1"));
		callbackManager.setMmtCallbackClass(emmaConf.get("callback.class.mmt", "ib.emma.callback.SampleMMTCallback").trim());

		temp = StringUtil.nvl(emmaConf.get("callback.use.smo", "0").trim());
		callbackManager.setUseSmoCallback(temp.equals("1"));
		callbackManager.setSmoCallbackClass(emmaConf.get("callback.class.smo", "ib.emma.callback.SampleSMOCallback").trim());

		temp = StringUtil.nvl(emmaConf.get("callback.use.mmo", "0").trim());
		callbackManager.setUseMmoCallback(temp.equals("1"));
		callbackManager.setMmoCallbackClass(emmaConf.get("callback.class.mmo", "ib.emma.callback.SampleMMOCallback").trim());

		temp = StringUtil.nvl(emmaConf.get("callback.use.mtt", "0").trim());
		callbackManager.setUseMttCallback(temp.equals("1"));
		callbackManager.setMttCallbackClass(emmaConf.get("callback.class.mtt", "ib.emma.callback.SampleMTTCallback").trim());

		temp = StringUtil.nvl(emmaConf.get("callback.use.mot", "0").trim());
		callbackManager.setUseMotCallback(temp.equals("1"));
		callbackManager.setMotCallbackClass(emmaConf.get("callback.class.mot", "ib.emma.callback.SampleMOTCallback").trim());

		// user scheduler, runs at a user-defined time
		temp = StringUtil.nvl(emmaConf.get("callback.use.userscheduler", "0").trim());
		callbackManager.setUseUscCallback(temp.equals("1"));
		callbackManager.setUscCallbackClass(emmaConf.get("callback.class.userscheduler", "ib.emma.callback.SampleUSCCallback").trim());

		temp = StringUtil.nvl(emmaConf.get("callback.use.dbs", "0").trim());
		callbackManager.setUseDbsCallback(temp.equals("1"));
		callbackManager.setDbsCallbackClass(emmaConf.get("callback.class.dbs", "ib.emma.callback.SampleDBSCallback").trim());

		// run times per function
		// collector
		cfCollectorRuntimeStart = StringUtil.nvl(emmaConf.get("runtime.collector.start", "00:00"));
		cfCollectorRuntimeEnd = StringUtil.nvl(emmaConf.get("runtime.collector.end", "24:00"));
		
		// sender
		cfSenderRuntimeStart = emmaConf.get("runtime.sender.start", "00:00").trim();
		cfSenderRuntimeEnd = emmaConf.get("runtime.sender.end", "24:00").trim();
		
		// log transfer
		cfLogTransferRuntimeStart = emmaConf.get("runtime.logtransfer.start", "00:00").trim();
		cfLogTransferRuntimeEnd = emmaConf.get("runtime.logtransfer.end", "24:00").trim();
		
		// job scheduler
		cfJobschedulerRuntime = emmaConf.get("runtime.jobscheduler.start", "04:00").trim();
		
		// user scheduler
		cfUserschedulerRuntime = emmaConf.get("runtime.userscheduler.start", "02:00").trim();

		logger.info("Collector RunTime : [{} - {}]",cfCollectorRuntimeStart, cfCollectorRuntimeEnd);
		logger.info("Sender RunTime : [{} - {}]",cfSenderRuntimeStart, cfSenderRuntimeEnd);
		logger.info("LogTransfer RunTime : [{} - {}]",cfLogTransferRuntimeStart, cfLogTransferRuntimeEnd);
		logger.info("Jobscheduler RunTime : [{}]", cfJobschedulerRuntime);
		logger.info("Userscheduler RunTime : [{}]", cfUserschedulerRuntime);

	}


    /**
     * Run Session Server Authentication
     * @return	boolean	true; the process exits on failure
     */
    private boolean verifyAuth() {
    	// Both a false result (retries exhausted, shutdown or rejection) and any exception from
    	// requestAuth or createProcess end the process with status 1, so the return is reached
    	// only on success.
    	try{
    		if(!this.requestAuth()) System.exit(1);
    	}catch(Exception e){
    		logger.error("fail to connect authentication server, {}", e);
    		System.exit(1);
    	}

    	try{
    		this.createProcess();
    	}catch(IBException e){
    		logger.error("IBException fail to create child thread, {}", e);
    		System.exit(1);
    	}catch(Exception e){
    		logger.error("Exception fail to create child thread, {}", e);
    		System.exit(1);
    	}

    	return true;
    }

	/**
	 * Requests the public key.
	 *
	 * @return	always true
	 * @throws	IBException	if the public key request fails
	 */
	
	private boolean requestPublicKey() throws IBException {
		// Request and response use the same connection; the response is kept in pPublicKeyRes,
		// which requestRunInfo reads, so this must run first.
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");

		return true;
	}

	/**
	 * Sends the Run Info Request.
	 *
	 * @return	true or false
	 * @throws	IBException	if the Run Info request fails
	 */
	
	private boolean requestRunInfo() throws IBException {

		// Server public key, random value and server time from the public key response, used to
		// build the signed challenge.
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		// client id, random value and server time to be signed
		String strCI_RV_ST = cfAuthId+"_"+Integer.toString(randomValue)+"_"+Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		IBCipherWrapper cipherWrapper=null;
		cipherWrapper = new IBCipherWrapper();
		// Combines the client key bytes, the server public key and auCryptoKeySize; the getters
		// below read what makeDigitalEnv produces, so they must follow it.
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		logger.debug("client pri file name: {}", cfAuthKeyFileName);

		// session key
		sk = cipherWrapper.getSK();
		
		// The session key reaches netHandler before the request is sent and the response received.
		netHandler.setSK(sk);

		logger.debug("plain sk length: {}", sk.length);

		// client verification fields
		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		pRunInfoReq = new IBPduRunInfoReq(sk );
		pRunInfoReq.setSymmetricalKey(encSK);
		pRunInfoReq.setClientId(cfAuthId);
		pRunInfoReq.setCI_RV_ST(signedCI_RV_ST);

		// Uses the file FileUtil.getSortedFile picks from the ban directory; when none is found a
		// name of the form <id>.block.<yyyyMMdd> for today is sent instead.
		lastBlock = FileUtil.getSortedFile(cfAuthBanFilePath);
		if(lastBlock.equals(""))
			lastBlock = cfAuthId+".block."+ DateUtil.getCurrentDateString("yyyyMMdd");
		pRunInfoReq.setLastBlock(lastBlock);

		// IP and MAC are set only when getSystemInfo collected them; every string field passes
		// through StringUtil.addNull.
		if(auth_ip_addr!=null){
			pRunInfoReq.setIpAddress(StringUtil.addNull(auth_ip_addr));
		}
		if(auth_mac_addr!=null){
			pRunInfoReq.setMacAddress(StringUtil.addNull(auth_mac_addr));
		}
		pRunInfoReq.setPduVersion(StringUtil.addNull("1.49"));
		pRunInfoReq.setEmmaVersion(StringUtil.addNull("Version 3.7.1"));
		pRunInfoReq.setOsInfo(StringUtil.addNull(osInfo));
		pRunInfoReq.setDbInfo(StringUtil.addNull(dbInfo));
		pRunInfoReq.setJreInfo(StringUtil.addNull(jreInfo));
		pRunInfoReq.setEmmaInstallPath(StringUtil.addNull(emmaInstallPath));

		netHandler.sendAuth(pRunInfoReq);
		logger.debug("run_info_req send ok.");

		pRunInfoRes = netHandler.receiveAuth();

		// A null response becomes a PduException, which requestAuth treats as a retryable failure.
		if(pRunInfoRes == null) {
			throw new PduException("Pdu Decode Error");
		}

		logger.debug("run_info_req receive ok.");

		// Applied on every successful Run Info response, before requestAuth inspects the result
		// code.
		this._checkUseBypassModule();

		return true;

	}

	// replaces the gateway address list with the configured bypass addresses
	private void _checkUseBypassModule(){
		// Reads bypass.address0, bypass.address1, ... and stops at the first missing index, e.g.
		// address0 and address1 set with address2 absent yields two entries and ignores address3;
		// with bypass.use=1 and no address0 the server's list is replaced by an empty one.
		Properties prop = emmaConf.getProperties();
		String bypassUse = prop.getProperty("bypass.use", "0").trim();

		if("1".equals(bypassUse)){
			if (logger.isInfoEnabled()) logger.info("Change IB Gateway info for bypass module.");

			ArrayList<String> bypassAddrList = new ArrayList<String>();

			String bypassAddr = null;
			int i=0;			
			while ( (bypassAddr = prop.getProperty("bypass.address" + i)) != null) {
				bypassAddrList.add(bypassAddr.trim());
				i++;
			}
			
			pRunInfoRes.setRsAddressList(bypassAddrList);

			if (logger.isInfoEnabled()) logger.info("Bypass module ip list : " + bypassAddrList);
		}
	}

	/**
	 * Requests authentication.
	 *
	 * @return	true or false
	 */
	
	public boolean requestAuth() {
		boolean ret = false;
		
		// Each pass connects, fetches the public key and sends Run Info; EMMA.isShutdown is
		// checked before each attempt. If cfRetryAuthMaxCnt is 0 or less no attempt is made and
		// false is returned.
		while (curRetryCount < cfRetryAuthMaxCnt) {
			logger.info("authentication server connect try count current[{}], max[{}]", (curRetryCount + 1), cfRetryAuthMaxCnt);

			if (EMMA.isShutdown)
				return false;
			try {
				if (!isConnectedAS) {
					isConnectedAS = netHandler.connect();
				}
				logger.debug("authentication server connect success.");

				this.requestPublicKey();
				
				this.requestRunInfo();

				int authResCode = pRunInfoRes.getAuthResCode();
				// 1000 is the only success code; every other code is thrown as SysException, which
				// ends retrying.
				if(authResCode == 1000) {
					logger.info("authentication success, code: {}", authResCode);
					curRetryCount = 0;
					ret = true;
					return ret;
				}else{
					if(authResCode == 1001) {
						throw new SysException("authentication fail[no id], code: " + authResCode);
					}else if(authResCode == 1002) {
						throw new SysException("authentication fail[auth fail], code: " + authResCode);
					}else if(authResCode == 1003) {
						throw new SysException("authentication fail[server fail], code: " + authResCode);
					}else if(authResCode == 1004) {
						throw new SysException("authentication fail[password not match], code: " + authResCode);
					}else if(authResCode == 1005) {
						throw new SysException("authentication fail[The key is already registered], code: " + authResCode);
					}else if(authResCode == 1006) {
						throw new SysException("authentication fail[publickey is duplication], code: " + authResCode);
					}else if(authResCode == 1007) {
						throw new SysException("authentication fail[ip address], code: " + authResCode);
					}else if(authResCode == 1008) {
						throw new SysException("authentication fail[mac address], code: " + authResCode);
					}else if(authResCode == 1009) {
						throw new SysException("authentication fail[service rejection], code: " + authResCode);
					}else{
						throw new SysException("authentication fail[etc], code: " + authResCode);
					}
				}
			} catch (NetException e) {
				// Network, PDU and other IBException failures count one attempt, wait
				// cfRetryInterval and loop again.
				curRetryCount++;
				logger.error("NetException ", e);
				// retry after the configured interval
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException e) {
				curRetryCount++;
				logger.error("PduException ", e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException e) {
				// A rejection sets the interrupt flag of the calling thread and EMMA.isShutdown,
				// and returns false, which makes verifyAuth exit.
				curRetryCount++;
				logger.error("SysException ", e);
				// authentication was rejected: shut EMMA down
				currentThread().interrupt();
				EMMA.isShutdown = true;
				return ret;
			} catch (IBException e) {
				curRetryCount++;
				logger.error("IBException ", e);
				ThreadUtil.sleep(cfRetryInterval);
			}finally {
				// always disconnect after each attempt
				netHandler.close();
				isConnectedAS = false;
			}
		}
		// Reached only when curRetryCount has reached cfRetryAuthMaxCnt, returning false.
		return ret;

	}

	/**
	 * Limits the session counts from emma.cf to those sent in the Run Info response and starts the configured threads.
	 *
	 * @throws	IBException	Process Creation Error
	 */
	
	public void createProcess() throws IBException {
		
		// createProcess depends on a stored Run Info response, so it is only meaningful after
		// requestAuth succeeded.
		if(pRunInfoRes == null) {
			throw new IBException("No response from the authentication server");
		}

		// never start more sessions than the server allows
		try{
			// Only lowers a count, e.g. emma.cf 4 with a server limit of 2 gives 2, while emma.cf
			// 1 with limit 2 stays 1; an exception from a getter leaves the emma.cf value.
			if(cfMTSenderCnt > pRunInfoRes.getCntSessionMt())
				cfMTSenderCnt = pRunInfoRes.getCntSessionMt();
		}catch(Exception e){

		}
		try{
			if(cfMTReceiverCnt > pRunInfoRes.getCntSessionReport())
				cfMTReceiverCnt = pRunInfoRes.getCntSessionReport();
		}catch(Exception e){

		}
		try{
			if(cfSMOReceiverCnt > pRunInfoRes.getCntSessionSmsMo())
				cfSMOReceiverCnt = pRunInfoRes.getCntSessionSmsMo();
		}catch(Exception e){

		}
		try{
			if(cfMMOReceiverCnt > pRunInfoRes.getCntSessionMmsMo())
				cfMMOReceiverCnt = pRunInfoRes.getCntSessionMmsMo();
		}catch(Exception e){

		}

		// Counts are cast to short, which keeps only the low 16 bits of larger values.
		threadManager.setCntSessionMt((short)cfMTSenderCnt);
		threadManager.setCntSessionReport((short)cfMTReceiverCnt);
		threadManager.setCntSessionSmsMo((short)cfSMOReceiverCnt);
		threadManager.setCntSessionMmsMo((short)cfMMOReceiverCnt);

		// Either the server's gateway list or the bypass list installed by _checkUseBypassModule.
		threadManager.setAddress(pRunInfoRes.getRsAddressList());
		threadManager.setUseSmsMt(pRunInfoRes.getUseSmsMt());
		threadManager.setUseCallback(pRunInfoRes.getUseCallback());

		threadManager.setUseMmsMt(pRunInfoRes.getUseMmsMt());
		threadManager.setUseSmsMo(pRunInfoRes.getUseSmsMo());
		threadManager.setUseMmsMo(pRunInfoRes.getUseMmsMo());

		// Called after all setters so ThreadManager starts with counts, addresses and service
		// flags in place.
		threadManager.init();

		// Stored after authentication, so they affect only later use such as the next
		// requestRunInfo.
		auCryptoMethod = pRunInfoRes.getCryptoMethod();
		auCryptoKeySize = pRunInfoRes.getCryptoKeySize();

		// save the block data file
		if(pRunInfoRes.getChangeBlockInfo()){
			// A name resolving outside the ban directory throws IBException, which verifyAuth
			// turns into exit(1). A failed save is only logged, and blockAuth is still initialised
			// from the received content.
			if(!isInBanPath(pRunInfoRes.getBlockFileName())) {
				throw new IBException("Invalid block file name: " + pRunInfoRes.getBlockFileName());
			}
			FileUtil.deleteFile(cfAuthBanFilePath, lastBlock);
			try {
				FileUtil.saveFile(cfAuthBanFilePath, pRunInfoRes.getBlockFileName(), pRunInfoRes.getBlockContent());
			} catch (Exception e) {
				logger.error("Exception occurred when saving BanFile. ", e);
			}
			blockAuth.init(cfAuthBanFilePath+pRunInfoRes.getBlockFileName(), pRunInfoRes.getBlockContent());
			blockAuth.generate();
		}
		else {
			// Without a change the file picked by getSortedFile is reloaded from disk; when none
			// is found blockAuth is left uninitialised.
			String blockFile = FileUtil.getSortedFile(cfAuthBanFilePath);
			if(blockFile!=""){
				byte[] content = FileUtil.fileToBytes(cfAuthBanFilePath+blockFile);
				blockAuth.init(cfAuthBanFilePath+blockFile, content);
				blockAuth.generate();
			}
		}

		// Started regardless of any emma.cf switch.
		threadManager.runBlockFileScheduler();


		// In active-standby mode the HA server starts before any worker; a primary then waits 30
		// s, any other status 0.3 s.
		if (cfHAMode.equalsIgnoreCase("active-standby")) {
			// start the HA server thread first
			threadManager.runHAServer();
			
			if (cfHAStatus.equalsIgnoreCase("primary")) {
				// give the standby server time to become idle
				logger.info("please wait[30000], EMMA Standby server will be status idle.."); 
				ThreadUtil.sleep(30000L);
			} else {
				ThreadUtil.sleep(300L);
			}			

		}

		// Threads start in this fixed order, with 300 ms pauses after the session monitor, user
		// scheduler, socket server and bridge acceptor.
		if(cfUseSMTCollector){
			threadManager.runSMSMTCollector();
		}

		if(cfUseMMTCollector){
			threadManager.runMMSMTCollector();
		}

		if(cfUseMtDistributor){
			threadManager.runMTDistributor();
		}

		if(cfUseMoDistributor){
			threadManager.runMODistributor();
		}
		
		if(cfUseLogTransfer){
			threadManager.runLogTransfer();
		}

		if(cfUseTranDeleter){
			threadManager.runTranDeleter();
		}

		if(cfUseSessionMonitor) {
			threadManager.runSessionMonitor();
			ThreadUtil.sleep(300L);
		}

		if(cfUseMTSender){
			threadManager.runMTSender();
		}

		if(cfUseMTReceiver){
			threadManager.runMTRPTReceiver();
		}

		if(cfUseSMOReceiver){
			threadManager.runSMSMOReceiver();
		}

		if(cfUseMMOReceiver){
			threadManager.runMMSMOReceiver();
		}

		if(cfUseJobScheduler){
			threadManager.runJobScheduler();
		}

		if(cfUseStatScheduler){
			threadManager.runStatScheduler();
		}

		if(cfUseUserScheduler){
			threadManager.runUserScheduler();
			ThreadUtil.sleep(300L);
		}

		// The single logdata.use switch starts both the log data sender and the analyzer.
		if(cfUseLogData){
			threadManager.runLogDataSender();
		}
		
		if(cfUseLogData){
			threadManager.runLogDataAnalyzer();
		}
		
		// Socket server and bridge acceptor are started from the class names read from emma.cf.
		if(cfUseSocketServer){
			threadManager.runSockServer(cfSocketServerName);
			ThreadUtil.sleep(300L);
		}

		if(cfUseBridgeAcceptor){
			threadManager.runBridgeAcceptor(cfBridgeAcceptorName);
			ThreadUtil.sleep(300L);
		}

	}

	// whether the given file name resolves to a file inside the ban directory
	private boolean isInBanPath(String fileName) {
		// Null or empty names are rejected before any path work.
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		try {
			// Canonical forms resolve "." and ".." segments, so "../x" lands outside the base and
			// "." equals the base; both give false.
			File base = new File(cfAuthBanFilePath).getAbsoluteFile().getCanonicalFile();
			File target = new File(cfAuthBanFilePath + fileName).getAbsoluteFile().getCanonicalFile();
			// Path.startsWith compares whole name components, so a sibling such as auth2 does not
			// match base auth.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			// Any failure to resolve either path is treated as outside the directory.
			return false;
		}
	}

	/**
	 * Tells the child threads to stop.
	 */
	public void shutdown() {
		// Only forwards to ThreadManager; EMMA.isShutdown, which ends run, is not set here.
		threadManager.shutdown();
	}

	/**
	 * Monitors the child threads until shutdown.
	 */
	@Override
	public void run() {
		logger.info("EMMA is normally started.");

		// The flag is checked once per pass, so shutdown is noticed up to one cfRetryInterval
		// after it is set; on exit only the block file, job and stat schedulers are shut down
		// here.
		while(true) {
			if(EMMA.isShutdown){
				threadManager.shutdownBlockFileScheduler();
				threadManager.shutdownJobScheduler();
				threadManager.shutdownStatScheduler();

				break;
			}

			try {
				// Sleeps first, so the first health check happens one interval after start.
				ThreadUtil.sleep(cfRetryInterval);

				threadManager.checkBlockFileScheduler();

				if(cfUseSMTCollector){
					threadManager.checkSMSMTCollector();
				}

				if(cfUseMMTCollector){
					threadManager.checkMMSMTCollector();
				}

				if(cfUseMtDistributor){
					threadManager.checkMTDistributor();
				}

				if(cfUseMoDistributor){
					threadManager.checkMODistributor();
				}
				
				if(cfUseLogTransfer){
					threadManager.checkLogTransfer();
				}

				if(cfUseTranDeleter){
					threadManager.checkTranDeleter();
				}

				if(cfUseSessionMonitor) {
					threadManager.checkSessionMonitor();
				}

				if(cfUseMTSender){
					threadManager.checkMTSender();
				}

				if(cfUseMTReceiver){
					threadManager.checkMTRPTReceiver();
				}

				if(cfUseSMOReceiver){
					threadManager.checkSMSMOReceiver();
				}

				if(cfUseMMOReceiver){
					threadManager.checkMMSMOReceiver();
				}

				if(cfUseLogData){
					threadManager.checkLogDataSender();
				}
				
				if(cfUseLogData){
					threadManager.checkLogDataAnalyzer();
				}
				
				if(cfUseSocketServer){
					threadManager.checkSockServer(cfSocketServerName);
				}

				// The HA server is checked only in active-standby mode, matching where
				// createProcess started it.
				if (cfHAMode.equalsIgnoreCase("active-standby")) {
					threadManager.checkHAServer();
				}

			} catch(IBException e) { 
				// Errors are logged only while running; either way the loop continues to the next
				// pass.
				if(!EMMA.isShutdown) {
					logger.error("IBException ", e);
				}
			}
		}

	}

}
