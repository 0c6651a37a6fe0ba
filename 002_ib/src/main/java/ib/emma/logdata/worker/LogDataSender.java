package ib.emma.logdata.worker;

import ib.emma.logdata.data.LogData;
import ib.emma.logdata.handler.LogDataQueHandler;
import ib.emma.main.EMMA;
import ib.emma.worker.MTSender;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduLogSndRes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. role: Log 연동 
 */
public class LogDataSender extends MTSender {

	static final Logger logger = LoggerFactory.getLogger(LogDataSender.class);	
	
	private IBQue logQue = null;
	
	private String cfLogHost = null;
	private int cfLogPort = 0;
	private IBPduLogSndRes pLogSndRes;
	
	public LogDataSender() {
	}

	public LogDataSender(ThreadGroup tg, String name) {
		super(tg, name);
	}

	/**
	 * 공통처리 후 발송 작업을 위한 설정값 초기화 추가 처리 
	 */
	@Override
	public void init() throws IBException {
		// readEMMACF must run before createNetSendHandler, which uses cfLogHost and cfLogPort.
		super.init();
		this.readEMMACF(); //발송모듈에 필요한 설정값을 가져온다.
		this.sessionType = "LDS";
		this.createNetSendHandler(cfLogHost, cfLogPort);
		
		//로그 데이터 큐를 가져온다.
		this.logQue = EmmaQueFactory.getLogQueInstance();
	}
	
	
	/** 
	 * EMMA config를 읽어들인다.  
	 */
	private void readEMMACF() throws IBException {
		// Any exception while reading log.host or log.port is rethrown as ConfigurationException,
		// failing init.
		try {
			this.cfLogHost = emmaConf.get("log.host").trim();
			this.cfLogPort = emmaConf.getInt("log.port");
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}	

	@Override
	protected void checkSendRestrict() {
		//최대지연, 큐 크기, 보안, MT처리, 전송가능 시간의 조건에 따라 소켓전송의 가능여부를 체크한다.
		//Log 전송처리의 경우 조건없이 수행  
		this.isWorkingTime = true;
	}
		
	/** 셧다운 처리 */
	@Override
	public void shutdown() {
	}


	
	/** 
	 * 1. 처음으로 기동할 때는 서비스 시작 로그 데이터를 생성하여 수용처리하게 한다. 
	 * 2. 로그 시간의 조건에 따라 수행한다.
	 * 3. 로그 데이터 큐의 발송  
	 */
	@Override
	public void run() {
		// After super.run returns, the stop signal is sent first, because doLastRun closes
		// netHandler only after sending it.
		super.run();
		
		//쓰레드 종료시 종료에 대한 로그를 발송하여야 한다.
		this.doLastRun();
	}


	@Override
	protected int doProcess() {
		//로그 데이터 항목의 큐 내용 소켓전송 처리  
		return sendLogData();
	}
	
	
	/** 서비스 기동 초기화 처리  */
    @Override
    protected void doFirstRun() {
    	// 인증아이디, 초기화 시간, 장애신호 송출 모드, 쿼리수행 결과리턴 모드, 로데이터 큐 수용상품 처리 모드, 모니터링 처리 모드, 
    	// 로데이터 객체를 생성한다.
    	LogData logData = LogDataQueHandler.createServiceStartSignalLogData(
    			cfAuthId, //인증ID 
    			System.currentTimeMillis(),//현재 운영체제의 시간
    			cfUseLogDataFault, //장애신호 송출 여부 
    			cfUseLogDataDbRslt, //데이터 베이스 호출 결과 로그 수집 여부  
    			cfUseLogDataQue, //로그 데이터 큐 문제 처리 여부  
    			cfUseLogDataRpt, //LOG나 MO의 위반/처리리포트의 건들에 대한 모니터링 처리 여부
    			cfLogDataInterval / 1000,  //log data 인터벌 
    			cfLogDataHangup / 1000); //log data 큐 문제 처리 멈춤시간 
    	this.sendLogDataPacket(logDataQueHandler.makePacket(logData), logQue); //로그를 위한 패킷 송신 처리 
    	logger.info("Send Service Start LogData: {}", logData.getLogMessage());
	}
	
	
	/** 서비스가 종료되었을 때 이를 모니터링 서버에 알린다. */
	private void doLastRun() {
		// 로그 데이터 중 서비스가 종료되었음을 알리는 패킷을 만들어 보낸다.
		LogData logData = LogDataQueHandler.createServiceStopSignalLogData(
				cfAuthId,//인증ID
				System.currentTimeMillis());//현재 시간 
		this.sendLogDataPacket(logDataQueHandler.makePacket(logData), logQue);//로그 데이터를 전송처리한다.
		logger.info("Send Service Shutdown LogData: {}", logData.getLogMessage());//서비스의 종료됨을 알리는 로그  

		if(netHandler != null) {
			netHandler.close();
		}		

		logger.info("showdown is ok.");
	}		
	
	
	/** 
	 * 발송 처리. 큐에서 로그데이터를 가져와서 보낸다. 
	 * @return 로그 데이터의 처리 건수 
	 */
	public int sendLogData() {
		int iCnt = 0;
		boolean ret = false;
		//업체로 발송할 버퍼
		byte[] sendBuf = null;
		
		try {
			
			// A null result means nothing was queued and 0 is returned. Otherwise the count is 1
			// only if the server accepted the packet.
			sendBuf = logQue.getFromHead(0); //로그 데이터를 큐로부터 가져오기 
			
			if(sendBuf != null) { //가져온 패킷 데이터의 전송처리  
				ret = this.sendLogDataPacket(sendBuf, logQue);
				if(ret) {
					iCnt++;
				}
				// lastPing is updated after every dequeued packet, whether or not the send
				// succeeded.
				lastPing = System.currentTimeMillis();
			}
			
		} catch(SysException e) {
			logger.error("SysException occurred when deque from queue.", e);
		} finally {
			sendBuf = null;
		}

		return iCnt;
	}
	
	
	/** 
	 * 로그 데이터 패킷에 대한 전송  
	 * @param data
	 * @param logQue : 큐 로그객체 
	 */
	private boolean sendLogDataPacket(byte[] data, IBQue logQue) {
		boolean ret = false;
		
		int iResCode = 0;
		
		if(data == null) { // 패킷 생성 실패 (gw.charset)
			return false;
		}
						
		try {
            // 로그 서버로 전송 
			ret = netHandler.send(data);
			
			// A failed send closes the link and requeues at the tail, so the packet goes behind
			// anything queued after it.
			if(!ret) { //전송에 실패했음에 대한 처리
				logger.error("log queue packet send fail.");
				this.isConnectedMMG = false;//연결 종료
				netHandler.close();
				logQue.putToTail(data, data.length);
				return false;
			}
				
			//결과를 수신한다.
			netHandler.receive();
			 
			pLogSndRes = netHandler.getPLogSndRes();					
			iResCode = pLogSndRes.getLogResCode();//결과 코드 가져오기  
			logger.info("LOG SEND: {}", iResCode);
			
			// 1000 counts as delivered. 1001 puts the packet back at the tail and blocks this
			// thread for 30 seconds before the next send. Any other code returns false without
			// requeuing, so that packet is not sent again.
			switch(iResCode) {
			case 1000: //수신 성공
				ret = true;
				break;
			case 1001: //수신측에서 수용하지 못함
				logQue.putToTail(data, data.length); //로그를 수용하지 못하게 했을 경우 처리
				ThreadUtil.sleep(30000L);
				ret = false;
				break;
			default:
				ret = false;
				break;
			}
		} catch(NetException e) {
			//소켓연결을 종료
			this.isConnectedMMG = false;
			netHandler.close();
			if(!EMMA.isShutdown) {
				logger.error("NetException occurred when sending logdata packet", e);
				logger.error("queue put again={}, fail buffer[{}]: {}", 
								new Object[]{"send_log", data.length, ByteUtil.byteToHex(data)});
			}
			if(data != null) {
				// The requeue is tried at most 3 times, with 10 ms pauses. After the third
				// SysException the packet is dropped.
				int retry = 0;
				while(true) {
					retry++;
					try {
						logQue.putToTail(data, data.length);
						// try 블록에서 에러가 발생하지 않으면 정상 - 루프 종료
						break;
					} catch(SysException e2) {
						if(retry >= 3) {
							logger.error("Can't enque message while logQue.");
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10);
						}
					}
					
					if(retry >= 3) break;
				}
			}
			ret = false;
		} catch(Exception e) {
			if(!EMMA.isShutdown) {
				logger.error("Exception occurred when sending logdata packet", e);
				logger.error("queue put again {}, fail buffer[{}]: {}",
						new Object[]{"send_log", data.length, ByteUtil.byteToHex(data)});
			}
			if(data != null) {
				int retry = 0;
				while(true) {
					retry++;
					try {
						logQue.putToTail(data, data.length);
						// try 블록에서 에러가 발생하지 않으면 정상 - 루프 종료
						break;
					} catch(SysException e2) {
						if(retry >= 3) {
							logger.error("Can't enque message while logQue.");
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10);
						}
					}
					
					if(retry >= 3) break;
				}
			}
			ret = false;
		} 
		
		return ret;
	}	
}
