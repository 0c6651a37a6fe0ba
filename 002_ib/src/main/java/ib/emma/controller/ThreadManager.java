package ib.emma.controller;

import ib.emma.threadfacade.BridgeThreadFacade;
import ib.emma.threadfacade.HAServerThreadFacade;
import ib.emma.threadfacade.LogDataThreadFacade;
import ib.emma.threadfacade.MOThreadFacade;
import ib.emma.threadfacade.MTThreadFacade;
import ib.emma.threadfacade.SchedulerThreadFacade;
import ib.emma.threadfacade.SockServerThreadFacade;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;

import java.util.ArrayList;

/*
 * Program ID   : ThreadManager.java
 * Description  : Emma Thread 들의 파라미터 설정과 Life-Cycle 및
 * Health Check 를 담당하는 클래스
 */

public class ThreadManager
{

	/**
	 * Flags default to false and counts to zero. Only init() reads them, so every setter must be
	 * called before init(). A setter called later does not reach facades that are already built.
	 */
	private boolean useSmsMt; 
    private boolean useCallback;
    private boolean useMmsMt;
    private boolean useSmsMo;
    private boolean useMmsMo;	

    private short cntSessionMt;
	private short cntSessionSmsMo;
	private short cntSessionMmsMo;
	private short cntSessionReport;	
	
	/**
	 * This stays null unless setAddress is called. init() passes this same reference to both the
	 * MT and MO facades.
	 */
	private ArrayList<String> address = null;
	
    /**
     * Every facade is null until init() runs. shutdown() and all run, check and shutdown methods
     * use them without a null check, so calling any of them first throws NullPointerException.
     */
    private MTThreadFacade mtThreadFacade = null;  		// MT 관련 thread 컨트롤을 전담하는 Facade 클래스
    private MOThreadFacade moThreadFacade = null;		// MO 관련 thread 컨트롤을 전담하는 Facade 클래스
    private SchedulerThreadFacade schedulerThreadFacade = null; // Scheduler thread 컨트롤을 전담하는 Facade 클래스
    private SockServerThreadFacade sockServerThreadFacade	= null; // SocketServer Group 컨트롤을 전담하는 Facade 클래스
    private BridgeThreadFacade bridgeThreadFacade = null;	// BridgeAcceptor Group 컨트롤을 전담하는 Facade 클래스
    private HAServerThreadFacade haServerThreadFacade = null;	// HA Server Group 컨트롤을 전담하는 Facade 클래스
    private LogDataThreadFacade logDataThreadFacade	= null;		// 전송결과 네트워크 처리	
	
    /**
     * 설정값은 setter 로 지정하고, Facade 생성은 init() 에서 수행한다
     *
     */
    public ThreadManager() throws ConfigurationException {
    }
    
	// 발송 기능별 사용여부 설정 ////////////////////////////////////////////////////////////
   
    /**
     * SMSMT Use 설정
     * @param useSmsMt
     */
    public void setUseSmsMt(boolean useSmsMt)
    {
    	this.useSmsMt = useSmsMt;
    }
    
    /**
     * CALLBACK Use 설정
     * @param useCallback
     */
    public void setUseCallback(boolean useCallback)
    {
    	this.useCallback = useCallback;
    }
    
    /**
     * MMSMT Use 설정
     * @param useMmsMt
     */
    public void setUseMmsMt(boolean useMmsMt)
    {
    	this.useMmsMt = useMmsMt;
    }
    
    /**
     * SMSMO Use 설정
     * @param useSmsMo
     */
    public void setUseSmsMo(boolean useSmsMo)
    {
    	this.useSmsMo = useSmsMo;
    }
    
    /**
     * MMSMO Use 설정
     * @param useMmsMo
     */
    public void setUseMmsMo(boolean useMmsMo)
    {
    	this.useMmsMo = useMmsMo;
    }
    
    // 전송 쓰레드 관련 셋팅 ////////////////////////////////////////////////
    
	/**
	 * MT 코드변환 & 전송 쓰레드 갯수를 설정한다
	 * @param cntSessionMt
	 */
	public void setCntSessionMt(short cntSessionMt)
	{
		this.cntSessionMt = cntSessionMt;
	}    
    
	/**
	 * MO 쓰레드 갯수를 설정한다
	 * @param cntSessionSmsMo
	 */
	public void setCntSessionSmsMo(short cntSessionSmsMo)
	{
		this.cntSessionSmsMo = cntSessionSmsMo;
	}
	
	/**
	 * MO-MMS 쓰레드 갯수를 설정한다
	 * @param cntSessionMmsMo
	 */
	public void setCntSessionMmsMo(short cntSessionMmsMo)
	{
		this.cntSessionMmsMo = cntSessionMmsMo;
	}
	    
	/**
	 * MT 리포트 쓰레드 갯수를 설정한다
	 * @param cntSessionReport
	 */
	public void setCntSessionReport(short cntSessionReport)
	{
		this.cntSessionReport = cntSessionReport;
	} 
	
	/**
	 * 소켓을 생성할 서버주소(Address)를 설정한다
	 * @param address
	 */
	public void setAddress(ArrayList<String> address)
	{
		this.address = address;
	}
	
    /**
     * 설정된 값으로 Thread Facade 들을 생성한다
     */
    public void init() throws IBException {
    	
		// The queues must exist before any facade is built, so this call stays first. The instance
		// is not kept; only the work done in the constructor matters.
		new EmmaQueFactory(); // 쓰레드간 통신용 큐를 미리 생성
    	
		/* MT & Report 관련 쓰레드 생성 */
        mtThreadFacade = new MTThreadFacade(useSmsMt, useCallback, useMmsMt);	
        // The constructor receives only the use flags, and the session counts and address are set
        // afterwards. A count that was never set is passed on as zero.
        mtThreadFacade.setCntSessionMt(cntSessionMt); 		// 쓰레드 개수 설정
        mtThreadFacade.setCntSessionReport(cntSessionReport); 	// 쓰레드 개수 설정
        mtThreadFacade.setAddress(address);					// 소켓을 생성할 서버주소(address) 설정 
        
        /* MO 관련 쓰레드 생성 */
        moThreadFacade = new MOThreadFacade(useSmsMo, useMmsMo);
        moThreadFacade.setCntSessionSmsMo(cntSessionSmsMo);
        moThreadFacade.setCntSessionMmsMo(cntSessionMmsMo);        
        moThreadFacade.setAddress(address);					// 소켓을 생성할 서버주소(address) 설정
                
        /* Statistics & Scheduler 관련 쓰레드 생성 */
        schedulerThreadFacade = new SchedulerThreadFacade(useSmsMt, useCallback, useMmsMt, useSmsMo, useMmsMo); 
        
        /* SocketServer 관련 쓰레드 생성 */
        sockServerThreadFacade = new SockServerThreadFacade();
        
        /* BridgeAcceptor 관련 쓰레드 생성 */
        bridgeThreadFacade = new BridgeThreadFacade();
        
        /* HA Server 관련 쓰레드 생성 */
         haServerThreadFacade = new HAServerThreadFacade(); 
         
         /* 전송결과 네트워크 처리 클래스 */
         logDataThreadFacade	= new LogDataThreadFacade(useSmsMt, useCallback, useMmsMt, useSmsMo, useMmsMo); 
    }
    
    /**
     * 활성화된 쓰레드가 있을 경우 모두 종료를 시도 
     */
    public void shutdown()
	{
    	// MT 관련 쓰레드 종료
        mtThreadFacade.shutdownSMSMTCollector(); 	// SMSMTCollector Thread 종료
        // This requires a completed init(). If any facade is null, the NullPointerException stops
        // every later group from being shut down. In the MT group, the collectors stop before the
        // distributor and sender. The MT queue is closed only after all MT thread shutdown calls.
        mtThreadFacade.shutdownMMSMTCollector(); 	// MMSMTCollector Thread 종료
        mtThreadFacade.shutdownMTDistributor(); 	// MTDistributor Thread 종료
        mtThreadFacade.shutdownMTSender();			// MTSender Thread 종료
        mtThreadFacade.shutdownMTRPTReceiver(); 	// MTReportReceiver Thread 종료
        mtThreadFacade.shutdownLogTransfer(); 		// LogTransfer Thread 종료
        mtThreadFacade.shutdownTranDeleter();		// Transaction Deleter Thread 종료
        mtThreadFacade.shutdownSessionMonitor();	// SessionMonitor Thread 종료
        
        // MT 쓰레드와의 통신을 위한 큐 삭제
        mtThreadFacade.closeMtQueue();  
        
		// MO 관련 쓰레드 종료
        moThreadFacade.shutdownMODistributor();  	// MODistributor Thread 종료 
        // The distributor stops before the receivers, and closeMoQueue runs after both receivers.
        moThreadFacade.shutdownSMSMOReceiver(); 	// SMSMOReceiver Thread 종료
        moThreadFacade.shutdownMMSMOReceiver();		// MMSMOReceiver Thread 종료
		
        // MO 쓰레드와의 통신을 위한 큐 삭제  
        moThreadFacade.closeMoQueue();  
        
		// 네트워크 관련 쓰레드 종료  		
        logDataThreadFacade.shutdownLogDataSender();    // stat 전송
        logDataThreadFacade.shutdownLogDataAnalyzer();	// stat 분석
        // The queue is closed only after both the sender and the analyzer have been told to stop.
        logDataThreadFacade.closeLogDataQueue();
        
        // Scheduler 관련 쓰레드 종료
        schedulerThreadFacade.shutdownJobScheduler();			// 주기적으로 block/stop job을 수행하는 쓰레드
        schedulerThreadFacade.shutdownUserScheduler();          // 사용자별 counting 초기화 수행 쓰레드
        schedulerThreadFacade.shutdownBlockFileScheduler();		// 차단 data file을 생성하는 쓰레드
        schedulerThreadFacade.shutdownStatScheduler();			// 주기적으로 통계를 수행하는 쓰레드
        
        // Socket Server 관련 쓰레드 종료
        sockServerThreadFacade.shutdownSockServer();			// socket server 쓰레드 종료
        
        // Bridge 관련 쓰레드 종료
        bridgeThreadFacade.shutdownBridgeAcceptor();			// bridge acceptor 쓰레드 종료
        
        // HA 관련 쓰레드 종료
         haServerThreadFacade.shutdownHAServer(); 				// HA 쓰레드 종료
	}
    
    // 프로그램의 Life-Cycle 관리 /////////////////////////////////////////////////////////////
    
	/**
	 * SMSMT Collector 쓰레드를 생성한다 
	 * @return
	 * @throws IBException
	 */
	public boolean runSMSMTCollector() throws IBException
	{
		// The run methods always ask the facade to create the thread, while the check methods
		// create it only when it is missing. The boolean comes back unchanged, and IBException
		// propagates to the caller.
		return(mtThreadFacade.runSMSMTCollector());
	}
	
	/**
	 * SMSMT Collector 쓰레드가 없을 경우 생성한다 
	 * @return
	 * @throws IBException
	 */    
    public boolean checkSMSMTCollector() throws IBException
    {
    	return(mtThreadFacade.checkSMSMTCollector());
    }
    
	/**
	 * MMSMT Collector 쓰레드를 생성한다  
	 * @return
	 * @throws IBException
	 */
	public boolean runMMSMTCollector() throws IBException
	{
		return(mtThreadFacade.runMMSMTCollector());
	}
	
	/**
	 * MMSMT Collector 쓰레드가 없을 경우 생성한다
	 * @return
	 * @throws IBException
	 */    
    public boolean checkMMSMTCollector() throws IBException
    {
    	return(mtThreadFacade.checkMMSMTCollector());
    }
    
    /**
     * MTDistributor 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runMTDistributor() throws IBException
    {
    	return(mtThreadFacade.runMTDistributor());
    }
    
    /**
     * MTDistributor 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkMTDistributor() throws IBException
    {
    	return(mtThreadFacade.checkMTDistributor());
    }
    
    /**
     * MTSender 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runMTSender() throws IBException
    {
    	return(mtThreadFacade.runMTSender());
    }
    
    /**
     * MTSender 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkMTSender() throws IBException
    {
    	return(mtThreadFacade.checkMTSender());
    }
        
    /**
     * MTRPTReceier 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runMTRPTReceiver() throws IBException
    {
    	return(mtThreadFacade.runMTRPTReceiver());
    }
    
    /**
     * MTRPTReceier 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkMTRPTReceiver() throws IBException
    {
    	return(mtThreadFacade.checkMTRPTReceiver());
    }
    
    /**
     * LogTransfer 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runLogTransfer() throws IBException
    {
    	return(mtThreadFacade.runLogTransfer());
    }
    
    /**
     * LogTransfer 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */
    public boolean checkLogTransfer() throws IBException
    {
    	return(mtThreadFacade.checkLogTransfer());
    }
    
    /**
     * TranDeleter 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runTranDeleter() throws IBException
    {
    	return(mtThreadFacade.runTranDeleter());
    }
    
    /**
     * TranDeleter 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkTranDeleter() throws IBException
    {
    	return(mtThreadFacade.checkTranDeleter());
    }
        
    /** 
     * SessionMonitor 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runSessionMonitor() throws IBException
    {
    	return(mtThreadFacade.runSessionMonitor());
    }
    
    /**
     * SessionMonitor 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkSessionMonitor() throws IBException
    {
    	return(mtThreadFacade.checkSessionMonitor());
    }          
           
    /** 
     * 전송통계 전송 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runLogDataSender() throws IBException
    {
    	// The log data threads belong to logDataThreadFacade, not to the MT facade.
    	return(logDataThreadFacade.runLogDataSender());
    }
    
    /**
     * 전송통계 전송 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkLogDataSender() throws IBException
    {
    	return(logDataThreadFacade.checkLogDataSender());
    }
    
    /** 
     * 전송통계 분석 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runLogDataAnalyzer() throws IBException
    {
    	return(logDataThreadFacade.runLogDataAnalyzer());
    }
    
    /**
     * 전송통계 분석 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkLogDataAnalyzer() throws IBException
    {
    	return(logDataThreadFacade.checkLogDataAnalyzer());
    } 
    
    /** 
     * MODistributor 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runMODistributor() throws IBException
    {
    	return(moThreadFacade.runMODistributor());
    }
    
    /**
     * MODistributor 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */    
    public boolean checkMODistributor() throws IBException
    {
    	return(moThreadFacade.checkMODistributor());
    }    
    
    /**
     * SMSMOReceiver 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runSMSMOReceiver() throws IBException
    {
    	return(moThreadFacade.runSMSMOReceiver());
    }
    
    /**
     * SMSMOReceiver 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */
    public boolean checkSMSMOReceiver() throws IBException
    {
    	return(moThreadFacade.checkSMSMOReceiver());
    }
    
    /**
     * MMSMOReceiver 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runMMSMOReceiver() throws IBException
    {
    	return(moThreadFacade.runMMSMOReceiver());
    }
    
    /**
     * MMSMOReceiver 쓰레드가 없을 경우 생성한다
     * @return
     * @throws IBException
     */
    public boolean checkMMSMOReceiver() throws IBException
    {
    	return(moThreadFacade.checkMMSMOReceiver());
    }                
        
    /**
     * JobScheduler 쓰레드 생성, 주기적으로 block/stop job을 수행
     * @return
     * @throws IBException
     */
    public boolean runJobScheduler() throws IBException {
        // Among the scheduler threads, only BlockFileScheduler has a check method here.
        // JobScheduler, StatScheduler and UserScheduler can be started but not re-checked through
        // this class.
        return(schedulerThreadFacade.runJobScheduler());
    }
    
    /**
     * 주기적으로 통계 테이블 데이터 관련 작업을 수행하는 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runStatScheduler() throws IBException {
        return(schedulerThreadFacade.runStatScheduler());
    }
    
    /**
     * 사용자별 발송 카운트 초기화 수행 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runUserScheduler() throws IBException { 
        return(schedulerThreadFacade.runUserScheduler());
    }    
    
    /**
     * 차단 data file을 생성하는 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
    public boolean runBlockFileScheduler() throws IBException { 
        return(schedulerThreadFacade.runBlockFileScheduler());
    }    
    
    /**
     * BlockFileScheduler 쓰레드 상태를 점검한다
     * @return
     * @throws IBException
     */
    public boolean checkBlockFileScheduler() throws IBException {
        return(schedulerThreadFacade.checkBlockFileScheduler());
    }    
    
	/** 
	* 지정된 Socket서버 쓰레드를 생성한다
	* @param className
	* @return
	* @throws IBException
	*/
    public boolean runSockServer(String className) throws IBException {
        // className chooses the server thread and is passed through unchanged, so the facade
        // decides what happens with a null or unknown name.
        return(sockServerThreadFacade.runSockServer(className));
    }
    
    /**
     * 지정된 Socket서버 쓰레드 상태를 점검한다
     * @param className
     * @return
     * @throws IBException
     */
    public boolean checkSockServer(String className) throws IBException	 {
        return(sockServerThreadFacade.checkSockServer(className));
    }
	
	/** 
	* 지정된 Bridge서버 쓰레드를 생성한다
	* @param className
	* @return
	* @throws IBException
	*/
    public boolean runBridgeAcceptor(String className) throws IBException {
        return(bridgeThreadFacade.runBridgeAcceptor(className));
    }
	
	/** 
	* 지정된 Bridge서버 쓰레드 상태를 점검한다
	* @param className
	* @return
	* @throws IBException
	*/
    public boolean checkBridgeAcceptor(String className) throws IBException {
        return(bridgeThreadFacade.checkBridgeAcceptor(className));
    }
    
    /** 
     * HA check 쓰레드를 생성한다
     * @return
     * @throws IBException
     */
     public boolean runHAServer() throws IBException {
		// There is a single HA check thread with no name argument, unlike the socket and bridge
		// servers.
		return(haServerThreadFacade.runHAServer());
     }
     
     /** 
     * HA check 쓰레드 상태를 점검한다
     * @return
     * @throws IBException
     */
      public boolean checkHAServer() throws IBException {
     	return(haServerThreadFacade.checkHAServer());
      }    
    
      /** 
       * BlockFileScheduler 쓰레드를 종료한다
       */
       public void shutdownBlockFileScheduler() {
          // Single-thread shutdowns exist only for the BlockFile, Job and Stat schedulers;
          // UserScheduler stops only through shutdown(). shutdown() also calls these three, so
          // both paths reach the same facade method.
          schedulerThreadFacade.shutdownBlockFileScheduler();
       }      
        
      /** 
       * JobScheduler 쓰레드를 종료한다
       */
       public void shutdownJobScheduler() {
      	schedulerThreadFacade.shutdownJobScheduler();
       }      
       
      /** 
      * StatScheduler 쓰레드를 종료한다
      */
      public void shutdownStatScheduler() {
     	 schedulerThreadFacade.shutdownStatScheduler();
      }
}
