package ib.emma.logdata.worker;

import ib.emma.logdata.helper.QueLogDataHelper;
import ib.emma.logdata.helper.ReportLogDataHelper;
import ib.emma.main.EMMA;
import ib.emma.worker.IBThread;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. role: LogData Queue를 확인 
 * 2. role: 모니터링 리포트 발송 
 * 3. role: 셧다운 
 */
public class LogDataAnalyzer extends IBThread {

	//主要用来记录LOG
	static final Logger logger = LoggerFactory.getLogger(LogDataAnalyzer.class);

	private QueLogDataHelper queLogDataHandler;
	private ReportLogDataHelper reportLogDataHandler;
	
	
	private int cfDbCount;		//DB 건수 표시
	private boolean useSmsMt; 	//이동통신사 사업자 DB별 건수 표시
	private boolean useUrlMt; 	//이동통신사 사업자 DB별 건수 표시
	private boolean useMmsMt; 	//이동통신사 사업자 DB별 건수 표시
	private boolean useSmsMo; 	//이동통신사 사업자 DB별 건수 표시
	private boolean useMmsMo; 	//이동통신사 사업자 DB별 건수 표시
	private boolean cfUseMtRpt; //이동통신사 사업자별 성공률을 표시
	
	public LogDataAnalyzer() {
	}

	public LogDataAnalyzer(ThreadGroup tg, String name) {
		super(tg, name);
	}

	/** 
	 * 메시지 분석기 초기화  
	 * 사전처리 
	 */
	@Override
	public void init() throws IBException {
		super.init(); //공통 초기화  
		
		//LogDataAnalyer 설정값을 emma.cf로 부터 설정  
		this.readEMMACF();
		
		//로데이터 큐 핸들러 생성  
		this.queLogDataHandler = new QueLogDataHelper(
					cfAuthId, //인증ID
					cfDbCount, //큐에 저장된 메시지 카운트 표시
					useSmsMt, //이동통신사 사업자 별 메시지 카운트 표시  
					useUrlMt, //이동통신사 사업자 별 메시지 카운트 표시  
					useMmsMt, //이동통신사 사업자 별 메시지 카운트 표시
					cfUseMtRpt, //이동통신사 사업자의 성공률 표시  
					useSmsMo, //단문 MO 카운트 표시   
					useMmsMo, //멀티미디어 MO 카운트 표시 
					cfUseSmsFast, //고속큐의 SMS 건수 
					cfUseSmsVeryFast, //초고속 SMS 건수 
					cfUseMmsFast, //고속 LMS/MMS 건수 
					cfUseMmsVeryFast); //초고속 LMS/MMS 건수 
		
		//발송리포트 및 MO 로그성능 핸들러 초기화  
		this.reportLogDataHandler = new ReportLogDataHelper(
										cfAuthId,//인증ID
										useSmsMt, //SMS MT 큐에 진입한 메시지 카운트 
										useUrlMt, //URL 메시지 카운트 
										useMmsMt);//MMS 메시지 카운트 
	}

	
	/** 
	 * EMMA config를 읽어들인다. 
	 */
	private void readEMMACF() throws IBException {
		try {
			// A missing que.use.mtrpt defaults to "1". Any read or conversion error is rethrown as
			// ConfigurationException, so init fails.
			String temp = StringUtil.nvl(emmaConf.get("que.use.mtrpt", "1"));
			this.cfUseMtRpt = ConvertUtil.toBoolean(temp);
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}


	public int getCfDbCount() {
		return cfDbCount;
	}
	public void setDbCount(int dbCount) {
		this.cfDbCount = dbCount;
	}
	
	public void setUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public void setUseUrlMt(boolean useUrlMt) {
		this.useUrlMt = useUrlMt;
	}

	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public void setUseMtRpt(boolean useMtRpt) {
		this.cfUseMtRpt = useMtRpt;
	}
	
	public void setUseSmsMo(boolean useSmsMo) {
		this.useSmsMo = useSmsMo;
	}

	public void setUseMmsMo(boolean useMmsMo) {
		this.useMmsMo = useMmsMo;
	}

	
	/** 셧다운 처리 */
	public void shutdown() {
		logger.info("showdown is ok.");
	}

	
	/** 로그데이터 큐 처리 및 발송리포트, MO 로그성능 처리 후 수행 */
	@Override
	public void run() {
		// The loop has no exit, so the thread runs until the process ends.
		while(true) {
			try {
				if(cfUseLogDataQue) {
					this.queLogDataHandler.checkQue(); //로그데이터 큐 확인
				} 

				if(cfUseLogDataRpt) {
					//발송리포트, MO SMS/MMS 처리건수를 전송한다.
					this.reportLogDataHandler.checkReportRate();
				}
				ThreadUtil.sleep(cfLogDataInterval);
			} catch(Exception e) {
				if(!EMMA.isShutdown) {
					logger.error("Exception occurred when running.", e);
				}
				ThreadUtil.sleep(cfRetryInterval);
			}
		}
	}	
}
