package ib.emma.constant;

/*
 * Program ID   : EmmaConst.java
 * Description  : Emma 서버의 상수들을 정의하는 클래스 
 */

public class EmmaConst {

	/* 다른 서버에 명령을 보낼 경우 사용할 명령어들 */
	
	public static final String CMD_SMTCOLLECTOR		= "smsmtcollector";
	/**
	 * These values are sent to other servers as commands, so changing one changes what the
	 * receiving side gets. Keep both ends in step.
	 */
	public static final String CMD_MMTCOLLECTOR		= "mmsmtcollector";
	public static final String CMD_MTSENDER			= "mtsender";
	public static final String CMD_MTRECEIVER		= "mtreceiver";
	public static final String CMD_SMORECEIVER		= "smoreceiver";
	public static final String CMD_MMORECEIVER		= "mmoreceiver";
	public static final String CMD_MTDISTRIBUTOR	= "mtdistributor";
	public static final String CMD_MODISTRIBUTOR	= "modistributor";
	public static final String CMD_LOGTRANSFER		= "logtransfer";
	public static final String CMD_JOBSCHEDULER		= "jobscheduler";
	public static final String CMD_SESSIONMONITOR	= "sessionmonitor";
	public static final String CMD_STATSCHEDULER	= "statscheduler";
	public static final String CMD_USERSCHEDULER	= "userscheduler";
	public static final String CMD_SOCKETSERVER		= "socketserver";
	
	/* Thread Factory Name */
	
	public static final String TG_MTSENDER			= "TG_MTSENDER";
	public static final String TG_MTRPTRECEIVER		= "TG_MTRPTRECEIVER";
	public static final String TG_SMORECEIVER		= "TG_SMORECEIVER";
	public static final String TG_MMORECEIVER		= "TG_MMORECEIVER";
	public static final String TG_SMSMTCOLLECTOR	= "TG_SMSMTCOLLECTOR";
	public static final String TG_MMSMTCOLLECTOR	= "TG_MMSMTCOLLECTOR";
	public static final String TG_MTDISTRIBUTOR		= "TG_MTDISTRIBUTOR";
	public static final String TG_MODISTRIBUTOR		= "TG_MODISTRIBUTOR";
	public static final String TG_LOGTRANSFER		= "TG_LOGTRANSFER";
	public static final String TG_TRANDELETER		= "TG_TRANDELETER";
	public static final String TG_JOBSCHEDULER		= "TG_JOBSCHEDULER";
	public static final String TG_USERSCHEDULER		= "TG_USERSCHEDULER";
	public static final String TG_LOGDATATHREAD		= "TG_LOGDATATHREAD";
	
	/* Block Data File Service Name */

	public static final String BLOCK_SERVICE_SMT	= "smt";
	public static final String BLOCK_SERVICE_URL	= "url";
	public static final String BLOCK_SERVICE_MMT	= "mmt";
	public static final String BLOCK_SERVICE_CB		= "cb";
	
	/* Emma Block Data File Delimeter */
		
	public static final String BLOCK_COMMENT		= "#";

	/* Session Thread Create Wait Interval  */
		
	public static final int THREAD_CREATE_INTERVAL		= 300;
	
	/* Hot Standby Server Wait Interval */
	
	public static final int HASERVER_WAIT_INTERVAL		= 30000;
	
	/* Emma Server VERSION & BUILT DATE */
	
	public static final String EMMA_VERSION	= "Version 3.7.1";
	public static final String EMMA_BUILT_DATE	 = "Wed. May 02 17:00:00 KST 2023";
	public static final String EMMA_COPYRIGHT	 = "1995-2023";
	
	/* Emma Server PDU Version */
	
	public static final String PDU_VERSION		= "1.49";	
	
	/* 각 Handler 와 Filter 들을 연결해 주는 Queue 의 Timeout */
	
	public static final int QUEUE_READ_TIMEOUT			= 60000;
	
	/* Sender/Receiver 간 Socket Read Timeout (30 seconds) */
	
	public static final int SOCKET_READ_TIMEOUT			= 30000;
		
	/* 코드 변환 실패를 나타내는 문자열 */
	
	public static final String CODE_STRING_RMDF			= "E";
	
	/* 중복 체크 수행 Key */

	public static final String DUPCHKER_SMT				= "SMT";
	/**
	 * These have the same text as SERVICE_TYPE_STR_SMT and SERVICE_TYPE_STR_MMT below, but they
	 * are separate constants used as duplicate-check keys.
	 */
	public static final String DUPCHKER_MMT				= "MMT";	
	
	/* Statistics Table Update 용 Status Division 상수 */
	
	/* 대기 상태 메시지 */	
	public static final String MSG_STATUS_SEND_WAIT = "1";
	
	/* Result 대기 상태 메시지 */
	public static final String MSG_STATUS_RSLT_WAIT = "2";
	
	/* 전송 완료 메시지 */	
	public static final String MSG_STATUS_SEND_FINAL = "3";

	/* Master 와 Detail 을 구별하기 위한 구분 상수 */
	
	public static final String TABLE_DIVI_MASTER = "M";
	public static final String TABLE_DIVI_DETAIL = "D";
	
	/* Service Type 상수 */
	
	public static final String SERVICE_TYPE_SMSMT = "0";
	/**
	 * Service types are strings, and FILE and REPORT are two characters long. Compare them with
	 * equals, because string ordering puts "10" before "2".
	 */
	public static final String SERVICE_TYPE_URL = "1";
	public static final String SERVICE_TYPE_MMSMT = "2";
	public static final String SERVICE_TYPE_LMS = "3";
	public static final String SERVICE_TYPE_SMSMO = "4";
	public static final String SERVICE_TYPE_MMSMO = "5";
	public static final String SERVICE_TYPE_FILE = "10";	
	public static final String SERVICE_TYPE_REPORT = "11";	
	
	public static final String SERVICE_TYPE_STR_SMT = "SMT";
	public static final String SERVICE_TYPE_STR_URL = "URL";
	public static final String SERVICE_TYPE_STR_MMT = "MMT";
	public static final String SERVICE_TYPE_STR_LMS = "LMS";
	
	/* 발송 제한 Type 상수 */
	
	public static final String BAN_TYPE_RECIPIENT_NUM = "R";
	public static final String BAN_TYPE_CALLBACK = "C";
	public static final String BAN_TYPE_MESSAGE = "T";
	
	/* SOCKET 서버의 발송 우선 순위 */
	
	public static final int PRIORITY_SLOW = 1;	// 지연 발송
	/**
	 * A larger value means faster delivery: SLOW is 1, FAST is 2 and REAL is 3.
	 */
	public static final int PRIORITY_FAST = 2;	// 일반 발송	
	public static final int PRIORITY_REAL = 3;	// 실시간 발송
	
	/* ANSI ERROR Code or SQL STATE ERROR Code (connection failure 판별용) */
	 
	public static final String MSSQL_SQLSTATE_08S01 = "08S01";
	
	/**
	 * MySQL uses the same state as MSSQL, "08S01", so matching this value alone does not tell
	 * which database raised it.
	 */
	public static final String MYSQL_SQLSTATE_08S01 = "08S01";

	/**
	 * This is only the two-character class "08", the SQL standard connection-exception class. It
	 * equals no full five-character state, so it only works as a prefix test; for example, "08S01"
	 * starts with "08".
	 */
	public static final String MARIA_SQLSTATE_08 = "08";

	public static final String SYBASE_SQLSTATE_HY010 = "HY010";

	public static final String SYBASE_SQLSTATE_HYT00 = "HYT00";
	
	public static final String ORALCE_SQLSTATE_72000 = "72000";
	
	public static final String ORALCE_SQLSTATE_08000 = "08000";
	
	public static final String ORALCE_SQLSTATE_08003 = "08003";
	
	public static final String ORALCE_SQLSTATE_08006 = "08006";
	
	/**
	 * DB2 and Tibero share "08003" with ORALCE_SQLSTATE_08003.
	 */
	public static final String DB2_SQLSTATE_08003 = "08003";
    
	public static final String TIBERO_SQLSTATE_08003 = "08003";

	public static final String POSTGRESQL_SQLSTATE_25P03 = "25P03";
}
