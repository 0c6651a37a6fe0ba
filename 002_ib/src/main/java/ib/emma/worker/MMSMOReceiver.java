/*
 * Receives MMS mobile-originated messages from a gateway over one socket connection and hands each
 * one to a per-database queue, a bridge queue, or both, acknowledging it back to the gateway. init
 * parses the host:port, creates the handler, builds the queues and registers each database's MO
 * number. run then loops: connectMMG connects and authenticates through requestPublicKey,
 * requestAuthority and checkResult, in that order. After that, receiveMmsMo reads packets and
 * sendPing keeps idle links alive. The pMoMmsReq field is shared state: the save methods set it
 * from the handler, and sendAck reads it, so an ack always answers the message saved just before
 * it.
 */
package ib.emma.worker;

import ib.emma.block.IBMONumFactory;
import ib.emma.block.IBMONumHashMap;
import ib.emma.controller.EmmaController;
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
import ib.pdu.bridge.socket.EMBPduAttachMmoFileInfo;
import ib.pdu.bridge.socket.EMBPduMoMmsReq;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduMoMmsReq;
import ib.pdu.emma.IBPduMoMmsRes;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the connection flag, retry counters, gateway address, callback objects and configuration
 * values that are not declared in this class but are referenced throughout, so they come from
 * IBNetThread.
 */
public class MMSMOReceiver extends IBNetThread {
    
	static final Logger logger = LoggerFactory.getLogger(MMSMOReceiver.class); 
	
	/**
	 * Holds one queue per database, where the list index is the database index. init fills it with
	 * cfDbCount entries, and SaveToEmmaQue picks an entry by the index that moHashMap returns.
	 */
	private ArrayList<IBQue> mmoQueList = new ArrayList<IBQue>();
	/**
	 * Maps a recipient MO number to the database index whose queue receives that number's
	 * messages.
	 */
	private IBMONumHashMap  moHashMap = null;
	private IBPduPublicKeyRes                 pPublicKeyRes   = null;
	private IBPduAuthClientReq                pAuthClientReq  = null;
	private IBPduAuthClientRes                pAuthClientRes  = null;
	private IBPduMoMmsReq                     pMoMmsReq 	  = null;
	private IBPduMoMmsRes                     pMoMmsRes 	  = null;
	private IBNetRecvHandler netHandler = null;
	/**
	 * Holds the session key taken from the digital envelope on each successful requestAuthority
	 * and passed to netHandler. A reconnect replaces it.
	 */
	private byte[]  sk = null;
	/**
	 * Holds the time of the last sent ping or saved message. sendPing measures cfPingInterval from
	 * this value, so incoming traffic postpones pings.
	 */
	private long lastPing = 0;
	private long currPing = 0;
	private SessionManager mmoSessManager = null;
	
	private int cfDbCount = 0;
	/**
	 * Both queue flags are overwritten by readEMMACF during init, so these initial values do not
	 * survive init.
	 */
	private boolean cfUseEmmaQue   = true;
	private boolean cfUseBridgeQue = true;
	
	/**
	 * Stays null unless cfUseBridgeQue is on, and SaveToBridgeQue is only called when that flag is
	 * set.
	 */
	private IBQue ebBridgeQue = null;
	
	public MMSMOReceiver() {
		super();
	}
	
	public MMSMOReceiver(ThreadGroup tg, String name) {
		super(tg, name);
	}

	@Override
	public void init(String ipPort) throws IBException {
		super.init();
		// Must run before the queue setup below, because cfUseBridgeQue decides at the end of init
		// whether the bridge queue is fetched.
		readEMMACF();
		IBConfiguration dbConf  = IBConfiguration.getInstance("db.cf");
		// Falls back to 1 when db.count is absent, giving one MO queue at index 0.
		this.cfDbCount = dbConf.getInt("db.count", 1);
		/******************************************
		 * connection 설정.
		 ******************************************/
	    try {
	        // Splits ipPort as "host:port", for example "gw:7000" gives rsIP "gw" and rsPort 7000.
	        // A missing port or a non-numeric one throws here, and the catch below turns it into a
	        // NetException.
	        String[] div = StringUtil.split(ipPort, ":", true);
	        rsIP = div[0];
	        rsPort = Integer.parseInt(div[1]);
   		
	        // Only builds the handler here, because the socket is opened later by connectMMG.
	        netHandler = new IBNetRecvHandler(rsIP,rsPort);
	    }
	    catch(IOException e){
	    	throw new NetException(threadName+" ip, port fail ip["+rsIP+"], port["+rsPort+"] ");	
	    }
	    catch(Exception e){
	    	throw new NetException(threadName+" ip, port fail ip["+rsIP+"], port["+rsPort+"] ");	
	    }
	    
	    /******************************************
	     * Queue 설정.
	     ******************************************/
	    
	    for(int i=0 ; i< this.cfDbCount ; i++){   	
	    	IBQue mmsMoQue = EmmaQueFactory.getMmsMoQueInstance(i);
	    	mmoQueList.add(mmsMoQue);
	    }
	    this.moHashMap = IBMONumFactory.getInstance();
	    // Registers the number from key "db<i>.monum" for each database. A failure is swallowed,
	    // so that database simply gets no number mapped.
	    for(int i=0; i < this.cfDbCount; i++){
	    	try{
		    	this.moHashMap.addMONum(dbConf.get("db"+i+".monum"), i);
		    }catch(Exception e){
		    	
		    }
	    }
	    
	    /******************************************
	     * 모니터링을 위한 수신 thread 작업 내용
	     * 시작시간 등의 SessionManager 테이블 Insert 
	     ******************************************/
		if(this.cfUseSessMonitor) {
			// Inserts the monitoring row once at init, and later receive and save paths update its
			// queue size and message count.
			mmoSessManager = new SessionManager(cfSessMonitorInterval);
			mmoSessManager.setEmmaId(cfEmmaId);
			mmoSessManager.setServiceType("1");//1 : mmo
			mmoSessManager.setPrcName("mmoreceiver");
			mmoSessManager.setPrcPid(this.threadName);
			mmoSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			mmoSessManager.setConnGwInfo(rsIP+":"+rsPort);
			mmoSessManager.insert();
		}		
		
		if(this.cfUseBridgeQue) {
			// The bridge queue is a single queue shared by all databases, unlike the per-database
			// mmoQueList.
			this.ebBridgeQue = BridgeQueFactory.getMmsMoQueInstance();
		}
		
	}
	
	private void readEMMACF() throws IBException
    {
		try
		{
			// Only the value "1" enables a feature. The EMMA queue defaults to on and the bridge
			// relay defaults to off.
			this.cfUseEmmaQue   = this.emmaConf.get("service.emma.moque.use", "1").equals("1");
	        this.cfUseBridgeQue = this.emmaConf.get("que.use.mmorelay", "0").equals("1");
		}
		catch(Exception e)
		{			
			// Wraps any configuration read failure so that init fails with a SysException.
			throw new SysException(e.getMessage(), e);
		}	
    }
	
    /****************************************************************
     * description  : 공개키를 요청하고 수신
     * 				  (공개키는 Network hand shaking 구간에서만 사용)
     ****************************************************************/
    private boolean requestPublicKey() throws IBException
    {    	
        // Stores the response in pPublicKeyRes, which requestAuthority reads, so this must run
        // first on every connection attempt.
        netHandler.requestPublicKey();
        logger.debug("public key request ok.");
        pPublicKeyRes = netHandler.receivePublicKey();
        logger.debug("public key response ok.");
        
        return true;
    }

    /****************************************************************
     * description  : 수신한 공개키로 전자봉투를 생성한 뒤,
     * 				  CI(Client ID) + immg인증 요청 패킷 전송           
     ****************************************************************/
    private boolean requestAuthority() throws IBException
    {
    	 // Requires pPublicKeyRes from requestPublicKey on the same connection. The random value
    	 // and server time it carries are signed back to the gateway.
    	 byte[]    aoPubKey       = pPublicKeyRes.getPublicKey().getValue();
         int  randomValue = pPublicKeyRes.getRandomValue();
         int  serverTime = pPublicKeyRes.getServerTime();
  
         logger.debug("received random value: {}", randomValue);
         logger.debug("received server time : {}", serverTime);
         logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

         /* authority object 생성 및 공개키 로딩 */
         String strCI_RV_ST = cfAuthId + "_"
                              + Integer.toString(randomValue) + "_"
                              + Integer.toString(serverTime);
         // Builds the auth id, random value and server time joined by underscores. For example, id
         // "A", value 12 and time 34 give "A_12_34", and that string is sealed in the digital
         // envelope.
         logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);
         
         IBCipherWrapper cipherWrapper = new IBCipherWrapper();
         cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);		
         cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
         
         /* 전자서명 생성 및 대칭키 암호화 */
         this.sk = cipherWrapper.getSK();
         // Gives the handler the new session key before sendAuth, so the exchange that follows
         // uses this connection's key and not a key from an earlier connection.
         netHandler.setCryptoInfo(this.sk, EmmaController.auCryptoMethod);
         logger.debug("sk length: {}", sk.length);
         byte[] encSK = cipherWrapper.getEncSK();   
         byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();
         
         /* auth_client_req 패킷 생성 */
         pAuthClientReq = new IBPduAuthClientReq(this.sk);
         pAuthClientReq.setSymmetricalKey(encSK);
         pAuthClientReq.setClientId(cfAuthId);
         pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
         pAuthClientReq.setCryptoMethod((short)EmmaController.auCryptoMethod);
         pAuthClientReq.setCryptoKeySize((short)EmmaController.auCryptoKeySize);
         pAuthClientReq.setSessionType("MMOR");
         pAuthClientReq.setPduVersion("1.49");
         pAuthClientReq.setEmmaVersion("Version 3.7.1");
         pAuthClientReq.setSessionCharset(cfGwCharset);
          
         // The handler sends this stored request. receiveAuth then stores the response that
         // checkResult fetches with getPAuthClientRes.
         netHandler.setPAuthClientReq(pAuthClientReq);
         
         /* auth_client_req send & res_client_rep receive */
         netHandler.sendAuth();
         logger.debug("auth_client_req send ok.");
         netHandler.receiveAuth();
         logger.debug("auth_client_res receive ok.");
         
         return true;
    }
    
    private boolean checkResult() throws IBException
    {
		boolean ret    = false; 
		pAuthClientRes = netHandler.getPAuthClientRes();
		
		// Only code 1000 returns true. Codes 1001–1003 and any other value throw a SysException,
		// which connectMMG counts as one failed attempt.
		int iResCode   = pAuthClientRes.getAuthClientRes();
		
		/* 인증 결과 확인 */   
		switch(iResCode) 
		{                
		case 1000:                                        // 인증성공
			logger.info("immg server[{}][{}] connection is established, code: {}",rsIP,rsPort, iResCode);
			ret = true;
			return ret;
		case 1001:                                        // No Authority ID region
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[no id], code: " + iResCode);
		case 1002:                                        // Auth Fail;
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);
		case 1003:                                        // imgg Network 장애
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[server fail], code: " + iResCode);
		default:
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
		}
    }
    
    /*************************************************************************
     * method  : connectMMG()
     * description  : connectMMG 에서 수행하는 작업.
     *************************************************************************/
    public boolean connectMMG()
    {
    	// Retries until authentication succeeds or rsCurRetryCount reaches cfMmgpMaxRetryCnt. Each
    	// caught failure adds one to the count and sleeps cfRetryInterval. With a maximum of 3,
    	// three failures leave the count at 3, the loop exits and the program is flagged for
    	// shutdown.
    	boolean ret =false;
		
		while(true)
		{
	    	if(rsCurRetryCount < cfMmgpMaxRetryCnt) {
		    	logger.info("immg server connect try count current[{}], max[{}]",(rsCurRetryCount+1), cfMmgpMaxRetryCnt);
	    		try
	    		{
	    			// Returns without retrying once shutdown is flagged. The finally block still
	    			// closes the handler.
	    			if(EMMA.isShutdown) {
	    				return false;
	    			}
	    			// Connects only when the flag is false. After any failed attempt, finally
	    			// clears the flag, so each retry opens a fresh socket before redoing the key
	    			// exchange.
	    			if(!isConnectedMMG)	isConnectedMMG = netHandler.connect(30000);
		    		logger.debug("immg server connect success.");
		    		requestPublicKey(); //공개키 요청
		    		requestAuthority(); //imgg인증 요청
		    		ret = checkResult();//인증결과 확인
		    		if(ret) {
		    			// Resets the count on success, so a later reconnect from run gets the full
		    			// retry budget again.
		    			rsCurRetryCount = 0;
		    			break;
		    		}
		    	}
		    	catch(NetException e)
		    	{
		    		rsCurRetryCount++;
		    		logger.error("NetException occurred when processing connect IB G/W",e.getRootCause());
		    		ThreadUtil.sleep(this.cfRetryInterval);
		    	}
		    	catch(PduException e)
		    	{
		    		rsCurRetryCount++;
		    		logger.error("PduException occurred when processing connect IB G/W",e.getRootCause());
		    		ThreadUtil.sleep(this.cfRetryInterval);
		    	}
		    	catch(SysException e)
		    	{
		    		rsCurRetryCount++;
		    		logger.error("SysException occurred when processing connect IB G/W",e.getRootCause());
		    		ThreadUtil.sleep(this.cfRetryInterval);
		    	}
		    	catch(IBException e)
		    	{
		    		rsCurRetryCount++;
		    		logger.error("IBException occurred when processing connect IB G/W",e.getRootCause());
		    		ThreadUtil.sleep(this.cfRetryInterval);
		    	}
		    	finally
		    	{
		    		// Closes the socket on every failed attempt, including exceptions the catches
		    		// above do not handle, so no half-authenticated connection is reused.
		    		if(ret == false) {
		    			isConnectedMMG = false;
		    			netHandler.close();
		    		}
		    	}
		    }
	    	else {
	    		break;
	    	}
		}
		
		if(ret == false)
		{
            logger.error("connect to the immg server fails, The Emma will be terminated immediately.");
			// Sets the global shutdown flag when retries run out. Every loop here that checks
			// EMMA.isShutdown then stops.
			EMMA.isShutdown = true;
		}
			
    	return ret;
    }

    public void shutdown()
    {
		// Closes only the connection. run stops on its own through EMMA.isShutdown or an
		// interrupt.
		if(netHandler != null)
		{
			netHandler.close();
		}
		
    	logger.info("showdown is ok.");
    }
    
    @Override
    public void run()
    {
    	int iCnt = 0;
    	logger.debug("running normally...");
    	
    	while(!this.isInterrupted()){
    		// Refreshed on every pass of both the outer and the inner loop, including passes spent
    		// idling while doWork is false.
    		this.refresLasthWorkTime();
    		if(EMMA.isShutdown){
    			logger.info("shutdown now...");
    			break;
    		}
    		
    		// Does not close an open connection. The inner loop exits when doWork turns false, and
    		// it resumes on the same connection once doWork is true again.
    		if(!EMMA.doWork){
    			logger.debug("HA not doWorking...");
    			ThreadUtil.sleep(this.cfRetryInterval);
    			continue;
    		}	    				    		
    		
       		//mmg서버 연결 시도
    		if(!this.isConnectedMMG){
    			
	    		// A failed connectMMG ends the thread, because by then it has already flagged the
	    		// program for shutdown.
	    		if(!this.connectMMG()) // 연결시도와 인증 작업을 동시에 
		   		{
	    			logger.info("disconnected NET...");
		   			break;
		   		}
    		}
    		
    		// Resetting here makes the first ping after a (re)connect wait a full cfPingInterval.
    		lastPing = System.currentTimeMillis();
    		
    		/***************************************************
    		 * 수신 패킷 처리
    		 * 1. Recive  
    		 * 2. ack
    		 * 3. EMMA parsing
    		 * 4. EMMA Que (CHECK!!!)
    		 ***************************************************/
    		while(this.isConnectedMMG && EMMA.doWork){
    			this.refresLasthWorkTime();
	    		if(EMMA.isShutdown){
	    			logger.info("shutdown now...");
	    			break;
	    		}		    	
	    		
	    		// receiveMmsMo returns -1 after an error (the connection is already closed and the
	    		// flag cleared), 0 when nothing was saved and 1 after a save. On -1 the outer loop
	    		// reconnects, and on 0 a ping may be due.
	    		iCnt = this.receiveMmsMo();
	    		if(iCnt<0) break;
	    		else if(iCnt == 0) {
	    			// A failed ping drops the connection. The inner loop then ends because
	    			// isConnectedMMG is false, and the outer loop reconnects.
	    			if(!sendPing()) {
	    				this.isConnectedMMG = false;
	    	 			netHandler.close();
	    			}
	    		}
    		}
    	}
    }
    
    private boolean sendPing() {
    	boolean ret = false;
    	int     iret = -1;
    	
    	try{
    		this.currPing = System.currentTimeMillis();
    		// Limits pings to one per interval. With an interval of 30000, lastPing at 1000 and
    		// the current time at 25000, the gap of 24000 is short, so no ping is sent and true is
    		// returned.
    		if(this.currPing - this.lastPing >= cfPingInterval){
    			// Returns the type of the packet read back. An MO request can arrive in place of
    			// the session-check response and is then saved and acknowledged like any received
    			// message. Any other type still counts as success.
    			iret = netHandler.iping();
	    		if(iret == PduConst.PT_SESSION_CHECK_RES){
	    			logger.debug("immg ping alived...");
	    		}
	    		else if(iret == PduConst.PT_EMMA_MO_MMS_REQ) {// ping 대신 MMS MO 요청이 수신된 경우
	    			pMoMmsReq = netHandler.getPMoMmsReq();
	    			if(pMoMmsReq == null) { 
	    	    	    throw new NetException();
	    			}

	    	    	if(this.cfUseEmmaQue)   this.SaveToEmmaQue();
	    	    	if(this.cfUseBridgeQue) this.SaveToBridgeQue();	    			
	    		}
	    		ret = true;
	    		// Advanced only when a ping was actually sent, so the next ping is again a full
	    		// interval away.
	    		lastPing = System.currentTimeMillis();
	    	}else{
	    		ret = true;
	    	}
    	}
    	catch(NetException e){
    		if(!EMMA.isShutdown){
    			logger.error("NetException occurred when processing ping",e.getRootCause());
    		}
    		ret = false;
    	}
    	catch(SysException e){
    		if(!EMMA.isShutdown){
    			logger.error("SysException occurred when processing ping",e.getRootCause());
    		}
    		ret = false;    		
    	}
    	catch(Exception e){
    		if(!EMMA.isShutdown){
    			logger.error("Exception occurred when processing ping",e);
    		}
    		ret = false;
    	}	
		
		return ret;
    }
    
    private int receiveMmsMo() {
    	int iCnt  = 0 ;
    	try{	
    		// Saves only when a packet was read and the handler holds an MO request. Otherwise it
    		// just refreshes the monitoring queue size.
    		boolean ret = netHandler.receive();
    		logger.debug("mms mo receive result: {}",ret);
			if(ret && netHandler.getPMoMmsReq() != null){	
				if(this.cfUseEmmaQue)   iCnt = this.SaveToEmmaQue();
				// With both queues enabled, both saves run. The EMMA save sends the ack, and the
				// bridge save skips it, so the gateway gets exactly one ack.
				if(this.cfUseBridgeQue) iCnt = this.SaveToBridgeQue();
				// Received traffic counts as liveness and postpones the next ping.
				lastPing = System.currentTimeMillis();
    		}
    		else 
    		{
    			if(cfUseSessMonitor) {
    				//모니터링.
    				mmoSessManager.setQueSize(getQueListSizeByAsync());
    				mmoSessManager.update();
    			}
    		}
    	}
    	catch(NetException e){
    		// Every failure closes the connection and returns -1. A SysException, which includes a
    		// failed enqueue, also waits cfRetryInterval before run reconnects.
    		if(!EMMA.isShutdown){
    			logger.error("NetException occurred when receiving MMS MO packet",e.getRootCause());
    		}
    		this.isConnectedMMG = false;
 			netHandler.close();    					
    		iCnt = -1;
    	}
    	catch(SysException e){
    		if(!EMMA.isShutdown){
    			logger.error("SysException occurred when receiving MMS MO packet",e.getRootCause());
    		}
    		this.isConnectedMMG = false;
 			netHandler.close();
 			ThreadUtil.sleep(this.cfRetryInterval);
    		iCnt = -1;    		
    	}
    	catch(Exception e){
    		if(!EMMA.isShutdown){
    			logger.error("Exception occurred when receiving MMS MO packet",e);
    		}
    		this.isConnectedMMG = false;
 			netHandler.close();
    		iCnt = -1;
    	}
    	
    	return iCnt;
    }
    
    /**
     * Enqueues the raw received bytes unchanged on the queue of the database mapped to the
     * recipient number. If the lookup throws, dbIdx stays 0, so such messages go to database 0's
     * queue.
     */
    private int SaveToEmmaQue() throws NetException,SysException{
    	int iCnt  = 0 ;
    	String monum = "";
    	int  dbIdx =0 ;
    	pMoMmsReq = netHandler.getPMoMmsReq();
    	byte [] recvBuf = pMoMmsReq.getSendBuf();
    	IBQue mmoQue = null;
    	monum = pMoMmsReq.getMoRecipient().getString(true);
    	try{
    		dbIdx =this.moHashMap.getDBIndex(monum);
    	}
    	catch(Exception e){
    		logger.debug("monum map is not exist ");
    	}
    	if(recvBuf != null && recvBuf.length > 0) {
    		mmoQue = mmoQueList.get(dbIdx);
   	
    		try {
    			// Enqueues before acking, so a message that fails to enqueue is never
    			// acknowledged. The SysException thrown then makes receiveMmsMo disconnect.
    			mmoQue.putToTail(recvBuf,recvBuf.length);
    		}catch(Exception e){
	    		enqueQueExceptionLog(mmoQue, "putToTail", e);   				
    			throw new SysException(e);
    		}
    		// Logs the originator masked with hidePersonalInfo_r, while the other fields are
    		// logged as received.
    		logger.info("MMS MO: {}/{}/{}/{}/{}/{}"
    				,pMoMmsReq.getRsId()
    				,pMoMmsReq.getClientMsgKey().getString(true)
    				,pMoMmsReq.getMoRecipient().getString(true)
    				,hidePersonalInfo_r(pMoMmsReq.getMoOriginator().getString(true))
    				,pMoMmsReq.getDateMo()
    				,pMoMmsReq.getCarrier()
    				);
    		sendAck();
    		// iCnt is always 1 here, so monitoring adds one message per save.
    		if(++iCnt > 0 && cfUseSessMonitor) mmoSessManager.addCnt(1);
        	if(cfUseSessMonitor) {
    			//모니터링.
        		mmoSessManager.setQueSize(getQueListSizeByAsync());
        		mmoSessManager.update();
    		}
        	return iCnt;
    	} else {
    		// A null or empty buffer is rejected without an ack.
    		throw new PduException("Pdu is null!!!");    		
    	}  
    }
    
    /**
     * Rebuilds the message as a bridge PDU with the fixed bridge id "BR1". It copies the string
     * fields, converts the MO date and copies every attachment, then encodes and enqueues the
     * result on the single bridge queue.
     */
    private int SaveToBridgeQue() throws NetException,SysException{
    	int iCnt  = 0 ;
    	
    	pMoMmsReq = netHandler.getPMoMmsReq();
    	if(pMoMmsReq == null) { 
    	    throw new PduException("Pdu is null!!!");
    	}

    	//날짜 변환
    	String sDateMo = null;
    	try {
    		// Treats dateMo as epoch milliseconds and formats it as yyyyMMddHHmmss. If that fails,
    		// the current time is used, and if that also fails, sDateMo stays null.
    		long lDateMo = pMoMmsReq.getDateMo();
    		sDateMo = DateUtil.convertToString(new Timestamp(lDateMo),"yyyyMMddHHmmss");
    	}catch(Exception e) {
    		try {
    			sDateMo = DateUtil.getCurrentDateString("yyyyMMddHHmmss");
    		}catch(Exception e1) {
    			//처리 불가능
    		}
    	}
    	
    	EMBPduMoMmsReq pMMBMoMmsReq = new EMBPduMoMmsReq();    	
    	pMMBMoMmsReq.setBridgeId("BR1");
    	pMMBMoMmsReq.setRsId(pMoMmsReq.getRsId());
    	pMMBMoMmsReq.setClientMsgKey(pMoMmsReq.getClientMsgKey().getString(true));
    	pMMBMoMmsReq.setMoRecipient(pMoMmsReq.getMoRecipient().getString(true));
    	pMMBMoMmsReq.setMoOriginator(pMoMmsReq.getMoOriginator().getString(true));
    	pMMBMoMmsReq.setMoCallback(pMoMmsReq.getMoCallback().getString(true));
    	pMMBMoMmsReq.setSubject(pMoMmsReq.getSubject().getString(false));     // 한글 포함시 length FALSE 처리
    	pMMBMoMmsReq.setContent(pMoMmsReq.getContent().getString(false));     // 한글 포함시 length FALSE 처리
    	pMMBMoMmsReq.setDateMo(sDateMo);
    	pMMBMoMmsReq.setCarrier(pMoMmsReq.getCarrier());
    	
    	//첨부파일 반복자로 내용 추출 및 Pdu에 적재.
    	Vector<IBPduAttachFileInfo> fileInfoList = pMoMmsReq.getAttachFileInfoList();
    	// Copies each attachment in order: name and key as strings, content as raw bytes.
    	int size = fileInfoList.size();
    	for(int i=0; i < size; i++) {
    		IBPduAttachFileInfo   pFileInfo    = fileInfoList.elementAt(i);
    		EMBPduAttachMmoFileInfo pEMBFileInfo = new EMBPduAttachMmoFileInfo();
    		
    		pEMBFileInfo.setAttachFileName(pFileInfo.getAttachFileName().getString(true));
    		pEMBFileInfo.setAttachFileKey(pFileInfo.getAttachFileKey().getString(true));
    		pEMBFileInfo.setAttachFileContent(pFileInfo.getAttachFileContent().getValue());
    		pMMBMoMmsReq.addAttachFileInfo(pEMBFileInfo);
    		logger.debug("attach file save is ok.");
    	}

        try {
        	// A failed encode or enqueue throws a SysException before any ack is sent by this
        	// method.
        	ebBridgeQue.putToTail(pMMBMoMmsReq.encode());
    	}catch(Exception e) {
    		enqueQueExceptionLog(ebBridgeQue, "putToTail", e);
    		throw new SysException(e);
    	}
   		logger.info("BRDIGE MMS MO: {}/{}/{}/{}/{}/{}"
   				,pMoMmsReq.getRsId()
   				,pMoMmsReq.getClientMsgKey().getString(true)
   				,pMoMmsReq.getMoRecipient().getString(true)
   				,hidePersonalInfo_r(pMoMmsReq.getMoOriginator().getString(true))
   				,pMoMmsReq.getDateMo()
   				,pMoMmsReq.getCarrier()
   				);
   		
   		// When both queues are on, the ack has already gone out before this bridge enqueue, so a
   		// bridge failure here follows an ack.
   		if(!cfUseEmmaQue) sendAck();	// EMMA 큐에 넣을 때 이미 응답했다
   		
   		if(++iCnt > 0 && cfUseSessMonitor) mmoSessManager.addCnt(1);
       	if(cfUseSessMonitor) {
   			//모니터링.
       		mmoSessManager.setQueSize(getQueListSizeByAsync());
       		mmoSessManager.update();
   		}
   		return iCnt;
    }
    
    private int sendAck() throws NetException,SysException{
		// Echoes the rsId and client message key of the current pMoMmsReq with result code 1000,
		// so it must only run after a save method has set that field.
		pMoMmsRes = new IBPduMoMmsRes();
		pMoMmsRes.setMtResCode(1000); 		
		pMoMmsRes.setRsId(pMoMmsReq.getRsId());
		pMoMmsRes.setClientMsgKey(pMoMmsReq.getClientMsgKey());
		byte [] sendBuf = pMoMmsRes.encodePacket();
		netHandler.send(sendBuf);

		try {
			// Calls the optional user callback after the ack has been sent. Callback exceptions
			// are only logged, so a failing callback neither breaks the connection nor undoes the
			// ack.
			if(callbackManager.getUseMmoCallback())
				mmoCallback.doAfterReceive(pMoMmsReq.getRsId()+"_"+pMoMmsReq.getClientMsgKey().getString(true)
						,pMoMmsReq.getMoRecipient().getString(true)
						,pMoMmsReq.getMoOriginator().getString(true)
						,pMoMmsReq.getMoCallback().getString(true)
						,pMoMmsReq.getSubject().getString(true)
						,pMoMmsReq.getContent().getString(true)
						,pMoMmsReq.getCarrier()
						,pMoMmsReq.getDateMo()
						);
		}
		catch(Exception e) {
			logger.error("Exception occurred when processing MMS MO callback doAfterReceive()",e);
		}
		logger.debug("user callback function call ok.");
		
		// Always returns 1, and the callers ignore the value.
		return 1;    	
    }
    
    /**
     * Sums the asynchronous sizes of every per-database queue for monitoring. The bridge queue is
     * not included.
     */
    private int getQueListSizeByAsync(){
    	int sum = 0;
    	for(int i=0; i<this.mmoQueList.size(); i++){
    		sum += this.mmoQueList.get(i).getSizeByAsync();
    	}
    	return sum;
    }
    
}
