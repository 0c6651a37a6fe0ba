package ib.frame.constant;

public class IBConst {
	/** communication part/tcp */
	public final static int MAX_RETRY = 3;
	public final static long RETRY_SLEEP = 10;

	/** constants for database */
	// DBMS Type ID
	public final static int DBMS_ORACLE 	= 1;
	public final static int DBMS_MSSQL 	    = 2;
	public final static int DBMS_MYSQL 		= 3;
	public final static int DBMS_CUBRID_NEIS	= 4;
	public final static int DBMS_POSTGRESQL = 5;
	public final static int DBMS_DB2 		= 6;
	public final static int DBMS_TIBERO		= 7;
	public final static int DBMS_MARIADB	= 8;
	public final static int DBMS_SYBASE		= 9;
	public final static int DBMS_INFORMIX	= 0;

	/** constants for Yes or No etc. */
	// for character
	public final static char CHAR_CODE_YES = 'Y';
	public final static char CHAR_CODE_NO = 'N';
	// for String
	public final static String STR_CODE_YES = "Y";
	public final static String STR_CODE_NO = "N";

	/** constant delimeter */
	public final static String DELIM_COLON		=":";
	public final static String DELIM_AT 		="@";
	public final static String DELIM_UNDERBAR 	="_";
	public final static String DELIM_FILEPATH 	="/";
	public final static String DELIM_PIPE 		= "|";
	public final static String DELIM_QUESTION 	= "?";
	
	public final static char DELIM_NULL			= '\u0000';

	/** constant for system character set */
	//system character set
	public final static String CHARSET_EUC_HYPHEN_KR = "EUC-KR";
	public final static String CHARSET_EUC_UNDERBAR_KR = "EUC_KR";
	public final static String CHARSET_UTF8 = "UTF-8";
	
	//constants for file
	public final static int FILENAME_MAX_LENGTH = 256-1;
	
	public final static String AIRMEDIA_NUMBER_PREFIX = "013";
	
	//constants for queue
	public final static String QUEUE_DIR = "que/";
	public final static String QUEUE_EXT_NAME = ".que";	


	//smt queue
	public final static String EM_SMT_SLOW_QUENAME 		= "send_smsmt";
	public final static String EM_SMT_FAST_QUENAME		= "send_smsmt_fast";
	public final static String EM_SMT_REAL_QUENAME		= "send_smsmt_real";
	//mmt queue
	public final static String EM_MMT_SLOW_QUENAME		= "send_mmsmt";
	public final static String EM_MMT_FAST_QUENAME		= "send_mmsmt_fast";
	public final static String EM_MMT_REAL_QUENAME		= "send_mmsmt_real";
	//msg queue
	public final static String EM_MSG_SLOW_QUENAME		= "send_msgmt";
	public final static String EM_MSG_FAST_QUENAME		= "send_msgmt_fast";
	public final static String EM_MSG_REAL_QUENAME		= "send_msgmt_real";
	
	/**
	 * QUES FOR EMMA -> EMMA_
	 */
	// emma smt queue
	public final static String EMMA_DIST_SMS_QUENAME 	= "dist_que_smsmt";
	// emma mmt queue
	public final static String EMMA_DIST_MMS_QUENAME 	= "dist_que_mmsmt";
	// emma result queue
	public final static String EMMA_MTRPT_QUENAME		= "recv_rslt";
	public final static String EMMA_SMSMO_QUENAME		= "recv_smsmo";
	public final static String EMMA_MMSMO_QUENAME		= "recv_mmsmo";
	// emma session queue
	public final static String EMMA_SESS_QUENAME		= "sess_info.que";
	// emma log queue
	public final static String EMMA_LOG_QUENAME 		= "send_log";
	// emma mo relay queue
	public final static String EMMA_SMSMO_RELAY_QUENAME = "smsmo_relay";
	public final static String EMMA_MMSMO_RELAY_QUENAME = "mmsmo_relay";
	
	/**
	 *  QUES FOR ISP  -> EB_LT_
	 */
	// LT smt queue
	public final static String EB_LT_SMT_SLOW_QUEUENAME = "eb_lt_send_smsmt_slow.que";
	public final static String EB_LT_SMT_FAST_QUEUENAME = "eb_lt_send_smsmt_fast.que";
	public final static String EB_LT_SMT_REAL_QUEUENAME = "eb_lt_send_smsmt_real.que";
    // LT url queue
	public final static String EB_LT_URL_SLOW_QUEUENAME = "eb_lt_send_urlmt_slow.que";
	public final static String EB_LT_URL_FAST_QUEUENAME = "eb_lt_send_urlmt_fast.que";
	public final static String EB_LT_URL_REAL_QUEUENAME = "eb_lt_send_urlmt_real.que";
	// LT mmt queue
	public final static String EB_LT_MMT_SLOW_QUEUENAME = "eb_lt_send_mmsmt_slow.que";
	public final static String EB_LT_MMT_FAST_QUEUENAME = "eb_lt_send_mmsmt_fast.que";
	public final static String EB_LT_MMT_REAL_QUEUENAME = "eb_lt_send_mmsmt_real.que";
	
	// eb smt queue
	public final static String EB_SMT_SLOW_QUENAME 		= "eb_send_smsmt_slow.que";
	public final static String EB_SMT_FAST_QUENAME		= "eb_send_smsmt_fast.que";
	public final static String EB_SMT_REAL_QUENAME		= "eb_send_smsmt_real.que";
	
	// eb url queue
	public final static String EB_URL_SLOW_QUENAME 		= "eb_send_urlmt_slow.que";
	public final static String EB_URL_FAST_QUENAME		= "eb_send_urlmt_fast.que";
	public final static String EB_URL_REAL_QUENAME		= "eb_send_urlmt_real.que";
	
	// eb mmt queue
	public final static String EB_MMT_SLOW_QUENAME		= "eb_send_mmsmt_slow.que";
	public final static String EB_MMT_FAST_QUENAME		= "eb_send_mmsmt_fast.que";
	public final static String EB_MMT_REAL_QUENAME		= "eb_send_mmsmt_real.que";

	// eb smt/url/mmt fail queue
	public final static String EB_FAIL_SMT_QUENAME		= "eb_fail_send_smsmt.que";
	public final static String EB_FAIL_URL_QUENAME		= "eb_fail_send_urlmt.que";
	public final static String EB_FAIL_MMT_QUENAME		= "eb_fail_send_mmsmt.que";
	
	// eb db log queue
	public final static String EB_SMT_DBLOG_QUENAME		= "eb_send_smsmt_db";
	public final static String EB_URL_DBLOG_QUENAME		= "eb_send_urlmt_db";
	public final static String EB_MMT_DBLOG_QUENAME		= "eb_send_mmsmt_db";
	public final static String EB_SMO_DBLOG_QUENAME		= "eb_recv_smsmo_db";
	public final static String EB_MMO_DBLOG_QUENAME		= "eb_recv_mmsmo_db";
	public final static String EB_FAIL_SMT_DBLOG_QUENAME		= "eb_fail_send_smsmt_db";
	public final static String EB_FAIL_URL_DBLOG_QUENAME		= "eb_fail_send_urlmt_db";
	public final static String EB_FAIL_MMT_DBLOG_QUENAME		= "eb_fail_send_mmsmt_db";
	public final static String EB_FAIL_SMO_DBLOG_QUENAME		= "eb_fail_recv_smsmo_db";
	public final static String EB_FAIL_MMO_DBLOG_QUENAME		= "eb_fail_recv_mmsmo_db";
	
	// eb report queue
	public final static String EB_REPORT_QUENAME	    = "eb_recv_rslt_"; // REPORT
	                                              
	// eb mo queue                           
	public final static String EB_SMO_QUENAME			= "eb_recv_smsmo.que";     // SMSMO
	public final static String EB_MMO_QUENAME			= "eb_recv_mmsmo.que";     // MMSMO
	public final static String EB_FAIL_SMO_QUENAME	    = "eb_fail_recv_smsmo.que"; // SMSMO
	public final static String EB_FAIL_MMO_QUENAME	    = "eb_fail_recv_mmsmo.que"; // MMSMO
	// eb mo 요청 큐
	public final static String EB_SMO_CLIENT_QUENAME	= "eb_recv_smsmo_";		   // SMSMO, mo queue to client
	public final static String EB_MMO_CLIENT_QUENAME	= "eb_recv_mmsmo_";    	   // MMSMO, mo queue to client
	
	// eb tran queue
	public final static String EB_TRAN_DBLOG_QUEUE		= "eb_tran_db";
	public final static String EB_FAIL_TRAN_DBLOG_QUEUE	= "eb_fail_tran_db";
	
	// eb monitoring/alert queue
	public final static String EB_MON_SESS_QUENAME		= "eb_mon_sess.que";                /** monitoring user, session info */
    public final static String EB_MON_SEND_QUENAME		= "eb_mon_send.que";                /** monitoring sent info */
    public final static String EB_FAULT_QUENAME		    = "eb_fault.que";                   /** monitoring fault information */
    public final static String EB_ALERT_QUENAME		    = "eb_alert.que";                   /** send alert infomation to admin, fault information */
    public final static String EB_ALERT_SYSTEM_QUEANAME	= "eb_alert_system.que";            /** send alert system information to admin, system management information */
	
    // socket queue info
	public final static String SOCK_SMSMT_QUENAME = "sock_smsmt.que";
	public final static String SOCK_MMSMT_QUENAME = "sock_mmsmt.que";
	public final static String SOCK_OLDMT_QUENAME = "sock_oldmt.que";
	
	// MQQueue Type
	public final static String MQQUEUE_TYPE_MULTI = "Multi";
	public final static String MQQUEUE_TYPE_PRODUCER = "Producer";
	public final static String MQQUEUE_TYPE_CONSUMER = "Consumer";
}
