/*
 * Receives SMS MO packets from a gateway socket and stores each one in a local file queue, in a
 * bridge queue, or in both. init parses "host:port", builds the network handler, opens one MO
 * queue per configured database, maps recipient numbers to database indexes, and registers a
 * monitoring session. run waits while EMMA.doWork is false, and connects through connectMMG
 * (connect, public key, authentication, result check) whenever isConnectedMMG is false. It then
 * calls receiveSmsMo repeatedly and pings on idle turns. pMoSmsReq, isConnectedMMG and lastPing
 * are shared by these steps, and the handler keeps the last received request that the save methods
 * read back.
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
import ib.pdu.bridge.socket.EMBPduMoSmsReq;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduMoSmsReq;
import ib.pdu.emma.IBPduMoSmsRes;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields such as rsIP, rsPort, emmaConf, callbackManager and the cf* settings not declared here
 * are inherited from IBNetThread.
 */
public class SMSMOReceiver extends IBNetThread {
    final static Logger     logger              = LoggerFactory.getLogger(SMSMOReceiver.class);

    /**
     * One queue per database, and the list position equals the database index; init fills it with
     * cfDbCount entries.
     */
    private ArrayList<IBQue> smoQueList         = new ArrayList<IBQue>();
    /**
     * Resolves a recipient number string to the database index whose queue receives the message.
     */
    private IBMONumHashMap     moHashMap        = null;

    private IBPduPublicKeyRes  pPublicKeyRes    = null;
    private IBPduAuthClientReq pAuthClientReq   = null;
    private IBPduAuthClientRes pAuthClientRes   = null;
    private IBPduMoSmsReq      pMoSmsReq        = null;
    private IBPduMoSmsRes      pMoSmsRes        = null;

    private IBNetRecvHandler   netHandler       = null;
    /**
     * Session key produced during authentication and handed to the network handler along with the
     * crypto method.
     */
    private byte[]           sk               = null;

    /**
     * lastPing is reset on connect, after each stored message and after each ping exchange;
     * sendPing compares currPing against it.
     */
    private long   lastPing             = 0L;
    private long   currPing             = 0L;

    private SessionManager smoSessManager       = null;

    /**
     * Number of databases read from db.cf, default 1; it bounds both the queue list and the monum
     * mapping loop.
     */
    private int  cfDbCount              = 0;
    private boolean cfUseEmmaQue   = true;
    private boolean cfUseBridgeQue = true;
    /**
     * Assigned only when cfUseBridgeQue is true.
     */
    private IBQue ebBridgeQue = null;

    // 큐 파일 최대 크기 (약 1.8G)
    private static final long LIMIT_QUE_SIZE = 1932735283L;
    
    public SMSMOReceiver() {
    }

    public SMSMOReceiver(ThreadGroup tg, String name) {
        super(tg, name);
    }

    /**
     * 수신 초기화
     *
     * @throws IBException
     */
    @Override
    public void init(String ipPort) throws IBException {
        super.init();

        this.readEMMACF();
        IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
        // A missing db.count yields 1, so only queue index 0 is opened.
        cfDbCount = dbConf.getInt("db.count", 1);

        try {
            // 수신 서버 IP, 포트 설정
            String[] div = StringUtil.split(ipPort, ":", true);
            rsIP = div[0];
            rsPort = Integer.parseInt(div[1]);

            // 패킷 응답기 생성
            netHandler = new IBNetRecvHandler(rsIP, rsPort);

        } catch (IOException e) {
            // The original exception is not attached, and rsIP or rsPort may still be unset when
            // the message is built.
            throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
        } catch (Exception e) {
            throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
        }

        // SMS MO 수신 파일 연결
        for (int dbIdx=0; dbIdx < cfDbCount; dbIdx++) {
            IBQue smsMoQue = EmmaQueFactory.getSmsMoQueInstance(dbIdx);
            smoQueList.add(smsMoQue);
        }

        // SMS MO MAP 객체 연결
        moHashMap = IBMONumFactory.getInstance();
        for (int idx=0; idx < cfDbCount; idx++) {
            try {
                // Keys are "db0.monum", "db1.monum" and so on; a failing entry is skipped
                // silently, leaving that number unmapped.
                moHashMap.addMONum(dbConf.get("db" + idx +".monum"), idx);
            } catch (Exception e) {
                ;
            }
        }

        // 세션 모니터링 객체 갱신
        if (cfUseSessMonitor) {
            // The session row is inserted once here; later update calls only refresh the queue
            // size and counters.
            smoSessManager = new SessionManager(cfSessMonitorInterval);
            smoSessManager.setEmmaId(cfEmmaId);
            smoSessManager.setServiceType("0");		// SMS
            smoSessManager.setPrcName("smoreceiver");
            smoSessManager.setPrcPid(threadName);
            smoSessManager.setConnTime(DateUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
            smoSessManager.setConnGwInfo(rsIP + ":" + rsPort);
            smoSessManager.insert();
        }
		
		// static bridge que instance를 얻어냄.
		if (this.cfUseBridgeQue) ebBridgeQue = BridgeQueFactory.getSmsMoQueInstance();
    }

    /**
     * read emma configuration
     *
     * @throws IBException
     */
    private void readEMMACF() throws IBException {
        try {
		    // Any value other than "1" disables the option; the EMMA queue defaults to on and the
		    // bridge queue to off.
		    cfUseEmmaQue   = emmaConf.get("service.emma.moque.use", "1").equals("1"); 
		    cfUseBridgeQue   = emmaConf.get("que.use.smorelay", "0").equals("1"); 
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
    }


	/**
	 * [1] 공개키 요청
	 *
	 * @return
	 * @throws IBException
	 */
	private boolean requestPublicKey() throws IBException {
		
		// 공개키 요청
		netHandler.requestPublicKey();	
		logger.debug("public key request ok.");

		// 공개키 응답 수신
		pPublicKeyRes = netHandler.receivePublicKey();
		// pPublicKeyRes must be set before requestAuthority reads it; failures surface only as
		// exceptions, so the method returns true whenever it completes.
		logger.debug("public key response ok.");
		return true;

	}

	/**
	 * [2] 접속 인증처리
	 *
	 * @return
	 * @throws IBException
	 */
	private boolean requestAuthority() throws IBException  {
		// 공개키 응답 해석 및 정보 추출
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int    randomValue = pPublicKeyRes.getRandomValue();
		int    serverTime = pPublicKeyRes.getServerTime();

        logger.debug("received random value: {}", randomValue);
        logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
		// With auth id "abc", random value 42 and server time 12345 the plain string is
		// "abc_42_12345"; it is signed by the cipher wrapper below.
		String strCI_RV_ST = cfAuthId +"_"+Integer.toString(randomValue)+"_"+Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		// 세션키, 전자봉투, 전자서명 생성
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		// Combines the configured client key with the server's public key to make the session key,
		// its encrypted form and the signature.
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, EmmaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		sk = cipherWrapper.getSK();
		// The plain key goes to the handler before the auth request is built and sent.
		netHandler.setCryptoInfo(sk, EmmaController.auCryptoMethod);
		logger.debug("plain sk[{}]", sk.length);

		// 접속 인증요청 생성 및 응답 수신
		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		pAuthClientReq = new IBPduAuthClientReq(sk);
		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short) EmmaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short) EmmaController.auCryptoKeySize);
		pAuthClientReq.setSessionType("SMOR");
		pAuthClientReq.setPduVersion("1.49");
		pAuthClientReq.setEmmaVersion("Version 3.7.1");
		pAuthClientReq.setSessionCharset(cfGwCharset);

		netHandler.setPAuthClientReq(pAuthClientReq);
		// The response is kept inside the handler and read afterwards by checkResult through
		// getPAuthClientRes.
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");

		// 접속 인증응답 수신
		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");

		return true;
	}


	/**
	 * [3] 수신 결과 확인
	 *
	 * @return
	 * @throws IBException
	 */
	private boolean checkResult() throws IBException {
		boolean ret = false;

		// 접속인증 응답정보 추출
		pAuthClientRes = netHandler.getPAuthClientRes();
		int iResCode = pAuthClientRes.getAuthClientRes();

		// 접속인증 결과해석 및 오류처리(인증성공:1000)
		switch(iResCode) {
		case 1000:
			logger.info("immg server[{}][{}] connection is established, code: {}", rsIP, rsPort, iResCode);
			ret = true;
			break;
		case 1001:
 			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[no id], code: " + iResCode);
		case 1002:
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);
		case 1003:
			// 서버 내부오류가 발생한 경우
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[server fail], code: " + iResCode);
		default:
			// 그 밖의 알 수 없는 오류코드 값 수신시
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
		}

		return ret;
	}


    /**
     * [4] 최종[1]-[3]의 결과값으로 immg접속 수행
     *
     * @return boolean
     */
	public boolean connectMMG() {
	    boolean ret = false;

	    // rsCurRetryCount is reset to 0 on success, so a later reconnect gets the full budget;
	    // with a maximum of 3, attempts run with counts 0, 1 and 2.
	    while (rsCurRetryCount < cfMmgpMaxRetryCnt) {
			logger.info("immg server connect try count current[{}], max[{}]", rsCurRetryCount + 1, cfMmgpMaxRetryCnt);
			try {
				// 서버 접속
				if (!EMMA.isShutdown) {
					// The socket is opened only when not already connected, with a 30000 ms
					// timeout.
					if (!isConnectedMMG) {
						isConnectedMMG = netHandler.connect(30000);
					}
				} else {
					// Returning on shutdown still runs the finally block, which closes the socket
					// because ret is false.
					return false;
				}
				logger.debug("immg server connect success.");

				// 공개키 요청
				requestPublicKey();

				// 접속 인증처리
				requestAuthority();

				// 인증 결과 확인
				if ((ret = checkResult())) {
					rsCurRetryCount = 0;
					break;
				} else {
					rsCurRetryCount++;
				}			
			} catch (NetException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} finally {
				if (!ret) {
					isConnectedMMG = false;
					netHandler.close();
				}
			}
		}

		// Exhausting all retries sets the global shutdown flag, which also ends run's outer loop.
		if (!ret) {
			logger.error("connect to the immg server fails, The Emma will be terminated immediately.");
			EMMA.isShutdown = true;
		}
		return ret;
    }

	 /**
	  * Only closes the socket; the run loop ends through the shutdown flag or an interrupt.
	  */
	 public void shutdown() {
        // 소켓접속 해제
        if (netHandler != null) {
            netHandler.close();
        }

        logger.info("showdown is ok.");
    }

    @Override
    public void run() {
        int iCnt = 0;
		logger.debug("running normally...");
        while (!isInterrupted()) {
        	refresLasthWorkTime();
            // 1. 종료 Signal 수신시 종료
            if (EMMA.isShutdown) {
				logger.info("shutdown now...");
                break;
            }

            // 2. HA구조 ACT환경이 아닌경우 대기
            if (!EMMA.doWork) {
				logger.debug("HA not doWorking...");
                ThreadUtil.sleep(cfRetryInterval);
                continue;
            }

            // 3. None Connection 상태시 접속 시도
            if (!isConnectedMMG && !connectMMG()) {
				logger.info("disconnected NET...");
                break;
			}
            lastPing = System.currentTimeMillis();

            // 4. Message 수신처리
            while(isConnectedMMG) {
                if (!EMMA.doWork) {
                    break;
                }
                refresLasthWorkTime();
                
                if (EMMA.isShutdown) {
					logger.info("shutdown now...");
				    break;
				}

                // Result is the stored count when a message was saved, 0 when nothing was
                // received, and -1 after an exception.
                iCnt = receiveSmsMo();

                if (iCnt < 0) {		//Exception
                    break;
                } else if (iCnt == 0) {		// Empty
                	// ping
                	if (!sendPing()) {
                		isConnectedMMG = false;
                        netHandler.close();
	                }
           		}
            }
        }
    }


    /**
     * 아무 Message 수신이 없을시
     * ping interval 동안 아무 메시지가 없으면 서버에 ping을 전송
     *
     */
    private boolean sendPing() {
    	boolean ret = false;
	    int iret = -1; // ping alive result
    	
    	try {
    		// ping interval 초과시 
    		currPing = System.currentTimeMillis();
	    	// With an interval of 30000, lastPing 100000 and currPing 125000, the gap is 25000, so
	    	// no ping is sent and true is returned.
	    	if ((currPing - lastPing) >= cfPingInterval) {
				// iping returns the packet type that came back; an MO request can arrive instead
				// of the check response, and it is stored rather than dropped.
				iret = netHandler.iping();
	            
	            if (iret == PduConst.PT_SESSION_CHECK_RES) {
	                logger.debug("immg ping alived...");
	            } else if (iret == PduConst.PT_EMMA_MO_SMS_REQ) {
	                pMoSmsReq = netHandler.getPMoSmsReq();
	                if (pMoSmsReq != null) {
	                	if (cfUseEmmaQue) SaveToEmmaQue();			
	                	// When both queues are enabled, SaveToBridgeQue skips the ack because
	                	// SaveToEmmaQue has already sent it.
	                	if (cfUseBridgeQue) SaveToBridgeQue();		
	                }
				}

				ret = true;
	            // The timer restarts only after a ping exchange, not on each idle check.
	            lastPing = System.currentTimeMillis();
	        } else {
	        	ret = true;
	        }
	    } catch(NetException e) {
	        if (!EMMA.isShutdown)
	            logger.error("NetException occurred when processing ping",  e.getRootCause());
	        ret = false;
	    } catch(SysException e) {
	        if (!EMMA.isShutdown)
	            logger.error("SysException occurred when processing ping", e.getRootCause());
	        ret = false;
	    } catch (Exception e) {
	        if (!EMMA.isShutdown)
	        	logger.error("Exception occurred when processing ping", e);
	        ret = false;
	    }
    	
    	return ret;
    }
    
    /**
    *
    * receive SMS MO
    *
    * @return
    */
	private int receiveSmsMo() {
		int iCnt = 0;

		try {
			// 메시지 수신처리
			boolean ret = netHandler.receive();
			logger.debug("mo receive result: {}", ret);

			// 수신된 메시지 확인
			if (ret && netHandler.getPMoSmsReq() != null) {
				if (cfUseEmmaQue) iCnt = SaveToEmmaQue();
				// With both queues enabled, the bridge result overwrites the EMMA result.
				if (cfUseBridgeQue) iCnt = SaveToBridgeQue(); 
				// Each stored message restarts the ping timer, so steady traffic suppresses pings.
				lastPing = System.currentTimeMillis();
			} else {
				// emma session 업데이트
				if (cfUseSessMonitor) {
					smoSessManager.setQueSize(getQueListSizeByAsync());
					smoSessManager.update();		
				}
			}
		} catch(NetException e) {
			if (!EMMA.isShutdown)
				logger.error("NetException occurred when receiving SMS MO packet",  e.getRootCause());
			// A NetException returns immediately, while the other two cases sleep cfRetryInterval
			// before returning -1.
			isConnectedMMG = false;
			netHandler.close();
			iCnt = -1;
		} catch(SysException e) {
			if (!EMMA.isShutdown)
				logger.error("SysException occurred when receiving SMS MO packet", e.getRootCause());
			isConnectedMMG = false;
			netHandler.close();
			ThreadUtil.sleep(cfRetryInterval);
			iCnt = -1;
		} catch (Exception e) {
			if (!EMMA.isShutdown)
				logger.error("Exception occurred when receiving SMS MO packet", e);
			isConnectedMMG = false;
			netHandler.close();
			ThreadUtil.sleep(cfRetryInterval);
			iCnt = -1;
		}

		return iCnt;
	}
	/**
	 * Writes the raw PDU body of the handler's current request to the file queue picked by the
	 * recipient number, then acks and updates monitoring; an empty body throws a PduException and
	 * the message is neither stored nor acked.
	 */
	private int SaveToEmmaQue() throws NetException, SysException{
		
		// pdu body내에 mo_sms를 file에 저장
		int iCnt = 0;
        String monum = "";
        int    dbIdx = 0;
        
        pMoSmsReq = netHandler.getPMoSmsReq();		// 이미 수신된 pMoSmsReq를 사용
        byte[] recvBuf = pMoSmsReq.getSendBuf();	// PDU body
		monum = pMoSmsReq.getMoRecipient().getString(true);
		
        // monum 에 맞는 DB INDEX를 불러옴
        try {
		    // If the lookup throws, dbIdx stays 0 and the message goes to the first queue.
		    dbIdx = moHashMap.getDBIndex(monum);
		} catch (Exception e) {
		    logger.debug("monum map is not exist ");
		}

		if (recvBuf != null && recvBuf.length > 0) {
			IBQue smoQue = smoQueList.get(dbIdx);
			long queSize = smoQue.getFileLength();
			String queName = smoQue.getQueName();

			// LIMIT_QUE_SIZE is 1.8 × 1024³ bytes; a file of 2,000,000,000 bytes exceeds it, so
			// the write and the ack are both skipped. Because the check runs before writing, a
			// file can pass the limit by one record.
			if (queSize > LIMIT_QUE_SIZE) {
				logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
				throw new SysException("queue limit size 1.8G exceeded.");
			}

			try {
				// 수신한 패킷 파일 기록
				smoQue.putToTail(recvBuf, recvBuf.length);
			} catch (Exception e) {
				enqueQueExceptionLog(smoQue, "putToTail", e);
				throw new SysException(e);
			}
			// The originator is logged only through hidePersonalInfo_r.
			logger.info("SMS MO : {}/{}/{}/{}/{}/{}/{}", dbIdx, pMoSmsReq.getRsId(), pMoSmsReq.getClientMsgKey().getString(true), 
					pMoSmsReq.getMoRecipient().getString(true), hidePersonalInfo_r(pMoSmsReq.getMoOriginator().getString(true)), 
					pMoSmsReq.getDateMo(), pMoSmsReq.getCarrier());
			
			//응답 결과 전송
			sendAck();

			// iCnt is always 1 here, so the count depends only on cfUseSessMonitor.
			if (++iCnt > 0 && cfUseSessMonitor) smoSessManager.addCnt(1);

			// emma session 업데이트
			if (cfUseSessMonitor) {
				smoSessManager.setQueSize(getQueListSizeByAsync());
				smoSessManager.update();
			}
		} else {
			throw new PduException("Pdu is null!!!");
		}
		return iCnt;
	}
	/**
	 * Re-encodes the handler's current request as a bridge PDU with decoded string fields and
	 * appends it to the shared bridge queue.
	 */
	private int SaveToBridgeQue() throws NetException, SysException{
		
		int iCnt = 0;

		pMoSmsReq = netHandler.getPMoSmsReq();		// 이미 수신된 pMoSmsReq를 사용
		
		if (pMoSmsReq == null ) throw new PduException("Pdu is null!!!");
		
		String sDateMo = null;
		try {
			// getDateMo is read as epoch milliseconds; if conversion fails the current time is
			// used, and if that also fails sDateMo stays null.
			long lDateMo = pMoSmsReq.getDateMo();
			sDateMo = DateUtil.convertToString(new Timestamp(lDateMo), "yyyyMMddHHmmss");
		} catch (Exception e) {
			try {
				sDateMo = DateUtil.getCurrentDateString("yyyyMMddHHmmss"); 
			} catch (Exception e2) {}
		}
		
		// extra value 수신 메시지 관련 플래그 
		int extraValue = pMoSmsReq.getExtraValue();
		boolean is_ems = false;
		// A zero extraValue gives "N"; otherwise the tenth character of its hex form decides, "1"
		// giving "Y".
		if (extraValue != 0) {
			String extraStr = ByteUtil.intToHex(extraValue);
			is_ems = extraStr.substring(9, 10).equals("1") ? true : false;
		}		
		
		EMBPduMoSmsReq pMMBMoSmsReq = new EMBPduMoSmsReq();
		// Every bridge record carries the fixed id "BR1".
		pMMBMoSmsReq.setBridgeId("BR1");
			
		pMMBMoSmsReq.setRsId(pMoSmsReq.getRsId());
		pMMBMoSmsReq.setClientMsgKey(pMoSmsReq.getClientMsgKey().getString(true));
		pMMBMoSmsReq.setMoRecipient(pMoSmsReq.getMoRecipient().getString(true));
		pMMBMoSmsReq.setMoOriginator(pMoSmsReq.getMoOriginator().getString(true));
		pMMBMoSmsReq.setMoCallback(pMoSmsReq.getMoCallback().getString(true));
		pMMBMoSmsReq.setContent(pMoSmsReq.getContent().getString(false));
		pMMBMoSmsReq.setDateMo(sDateMo);
		pMMBMoSmsReq.setCarrier(pMoSmsReq.getCarrier());
		pMMBMoSmsReq.setEms(is_ems ? "Y" : "N");
		
		ByteBuffer buf = pMMBMoSmsReq.encode();
			
		try {
			// 수신한 패킷 브리지 큐에 기록
			ebBridgeQue.putToTail(buf.array(), buf.array().length);
		} catch (Exception e) {
			// The write error is logged with the queue name and rethrown as a SysException, which
			// receiveSmsMo turns into a disconnect.
			enqueQueExceptionLog(ebBridgeQue, "putToTail", e);
			throw new SysException(e);
		}
			
		logger.info("BRDIGE SMS MO: {}/{}/{}/{}/{}/{}", pMoSmsReq.getRsId(), pMoSmsReq.getClientMsgKey().getString(true), 
				pMoSmsReq.getMoRecipient().getString(true), hidePersonalInfo_r(pMoSmsReq.getMoOriginator().getString(true)), 
				pMoSmsReq.getDateMo(), pMoSmsReq.getCarrier());
			
		//응답 결과 전송
		if (!cfUseEmmaQue) sendAck();	// EMMA 큐에 넣을 때 이미 응답했다
			
		// As in SaveToEmmaQue, this returns 1 after a successful write.
		if (++iCnt > 0 && cfUseSessMonitor) smoSessManager.addCnt(1);

		// emma session 업데이트
		if (cfUseSessMonitor) {
			smoSessManager.setQueSize(getQueListSizeByAsync());
			smoSessManager.update();		
		}
		
		return iCnt;
	}

   /**
    * send ack for mo_sms
    *
    * @return int res_code
    */
    private int sendAck() throws NetException, SysException {

		// The ack always carries result 1000 and echoes rsId and clientMsgKey so the server can
		// match it to its request.
		pMoSmsRes = new IBPduMoSmsRes();

        pMoSmsRes.setMtResCode(1000);
        pMoSmsRes.setRsId(pMoSmsReq.getRsId());
        pMoSmsRes.setClientMsgKey(pMoSmsReq.getClientMsgKey());

        byte[] sendBuf = pMoSmsRes.encodePacket();
        // A send failure throws before the user callback runs.
        netHandler.send(sendBuf);


		// call callback function
		try {
			// Callback exceptions are logged and swallowed, so a failing callback never undoes an
			// ack that was already sent.
			if (callbackManager.getUseSmoCallback()) {
				smoCallback.doAfterReceive(
					pMoSmsReq.getRsId() + "_" + pMoSmsReq.getClientMsgKey().getString(true),
					pMoSmsReq.getMoRecipient().getString(true),
					pMoSmsReq.getMoOriginator().getString(true),
					pMoSmsReq.getMoCallback().getString(true),
					pMoSmsReq.getContent().getString(false),
					pMoSmsReq.getCarrier(),
					pMoSmsReq.getDateMo(),
					pMoSmsReq.getExtraValue()
				);
			}
		} catch (Exception e) {
			logger.error("Exception occurred when processing SMS MO callback doAfterReceive()", e);
		}

		logger.debug("user callback function call ok.");
        
        // Always 1; failures are reported only through exceptions.
        return 1;
    }

    /**
     * que list size.
     * 
     * @return sum of que list size
     */
    private int getQueListSizeByAsync() {
    	// Sums the reported sizes of every per-database queue; the bridge queue is not included.
    	int sum = 0;
    	for (int i=0; i < smoQueList.size(); i++) {
    		sum += smoQueList.get(i).getSizeByAsync();
    	}
    	return sum;
    }
}
