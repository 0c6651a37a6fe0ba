package ib.frame.constant;

/**
 * 설정파일 관련 상수 정의
 */
public class ConfigConst {
  
  public static final int SECONDS = 1000;
  /**
   * Both units are milliseconds, since SECONDS is 1000. Multiplying a minute count by MINUTES
   * gives a timer value: 30 * MINUTES = 1,800,000, the tardiness defaults below, and 20 * MINUTES
   * = 1,200,000, the ban-list collect interval. The product is int arithmetic, so 35,791 minutes
   * is the most that fits. Anything above that overflows; 1440 * MINUTES = 86,400,000 is well
   * inside the range.
   */
  public static final int MINUTES = 1000 * 60;
  
  /** 설정 파일 경로 설정 */
  public static final String CF_PATH                          = "conf/";  
  /**
   * File names are relative to CF_PATH, which ends in "/", so plain concatenation gives the path.
   * For example, CF_PATH + CF_FILENAME_EMMA = "conf/emma.cf".
   */
  public static final String CF_FILENAME_EMMA                 = "emma.cf";  
  public static final String CF_FILENAME_QUEUE                = "queue.cf";
  public static final String CF_FILENAME_BRIDGE               = "bridge.cf";
  public static final String CF_FILENAME_DBMS                 = "db.cf";
  public static final String CF_FILENAME_WEB                  = "web.cf";
  public static final String CF_FILENAME_FTP                  = "ftp.cf";
  public static final String CF_FILENAME_LOGBACK_PROPERTY     = "logback.xml";
  
  /** 사용 여부 */
  public static final String USE_NO                           = "0";  // 사용 안함.
  /**
   * Flags are compared as the strings "0", "1" and "2", not as ints or booleans. USE_MASKING adds
   * a third state, so a flag that may hold it cannot be read as "equals 1 or not" without losing
   * the masking case.
   */
  public static final String USE_YES                          = "1";  // 사용함.
  public static final String USE_MASKING                      = "2";  // HIDE
  
  /** EMMA 기본 값 설정 */
  public static final String DEFAULT_EMMA_ID                  = " ";  // EMMA ID는 반드시 필수 이다.
  public static final int    DEFAULT_SESSION_CNT_MTSENDER     = 2;    // 세션 갯수
  public static final int    DEFAULT_SESSION_CNT_MTRECEIVER   = 2;    // 세션 갯수
  public static final int    DEFAULT_SESSION_CNT_SMORECEIVER  = 2;    // 세션 갯수
  public static final int    DEFAULT_SESSION_CNT_MMORECEIVER  = 2;    // 세션 갯수
    
  public static final String DEFAULT_RUNTIME_COLLECTOR_START      = "00:00"; // 실행 순간
  /**
   * Using "24:00" rather than "23:59" closes the window at the very end of the day, so the default
   * 00:00 to 24:00 pairs cover all 24 hours. Whatever parses these strings has to accept hour 24.
   */
  public static final String DEFAULT_RUNTIME_COLLECTOR_END        = "24:00"; // 종료 시간
  public static final String DEFAULT_RUNTIME_SENDER_START         = "00:00"; // 실행 순간
  public static final String DEFAULT_RUNTIME_SENDER_END           = "24:00"; // 종료 시간
  public static final String DEFAULT_RUNTIME_LOGTRANSFER_START    = "00:00"; // 실행 순간
  public static final String DEFAULT_RUNTIME_LOGTRANSFER_END      = "24:00"; // 종료 시간
  public static final String DEFAULT_RUNTIME_TRANDELETER_START    = "00:00"; // 실행 순간
  public static final String DEFAULT_RUNTIME_TRANDELETER_END      = "24:00"; // 종료 시간
  /**
   * The JOB and STAT schedulers start at 04:00 and the USER scheduler at 02:00. Their intervals
   * further down are each 1440 minutes, which is 24 hours.
   */
  public static final String DEFAULT_RUNTIME_JOBSCHEDULER_START   = "04:00"; // 실행 순간 API
  public static final String DEFAULT_RUNTIME_STATSCHEDULER_START  = "04:00"; // 실행 순간 USER_SCHEDULER
  public static final String DEFAULT_RUNTIME_USERSCHEDULER_START  = "02:00"; // 실행 순간 RESV_SCHEDULER
  public static final String DEFAULT_RUNTIME_TPSC_START           = "00:00"; // 실행 순간 HSTS
  public static final String DEFAULT_RUNTIME_TPSC_END             = "24:00"; // 종료 시간 HSTS  

  /** PRIORITY 관련 기본 값 설정 */
  public static final String DEFAULT_PRIORITY_USE_VERYFAST    = "0";   // VERY_FAST PRIORITY 사용 여부
  public static final String DEFAULT_PRIORITY_USE_FAST        = "0";   // FAST PRIORITY 사용 여부
  public static final int    DEFAULT_PRIORITY_CNT_VERYFAST    = 10;    // VERY_FAST 송신보장 횟수
  public static final int    DEFAULT_PRIORITY_CNT_FAST        = 1;     // FAST 송신보장 횟수
  public static final int    DEFAULT_PRIORITY_CNT_NORMAL      = 1;     // Normal 송신보장 횟수
  public static final int    PRIORITY_CNT_REALTIME            = 999999;   // Realtime 송신보장 횟수.
   
  /** QUE 관련 기본 값 설정 */
  public static final String DEFAULT_QUE_USE_SMSMT            = "1";   // SMS 메시지 발송 사용 여부
  public static final String DEFAULT_QUE_USE_MMSMT            = "1";   // MMS 메시지 발송 사용 여부  
  public static final String DEFAULT_QUE_USE_MTRPT            = "1";   // 결과 수신 리포트 사용 여부  
  public static final String DEFAULT_QUE_USE_SMSMO            = "1";   // SMS 메시지 수신 사용 여부  
  public static final String DEFAULT_QUE_USE_MMSMO            = "1";   // MMS 메시지 수신 사용 여부  
  public static final String DEFAULT_QUE_USE_MMORELAY         = "0";   // MMSRELAY_MO 사용 여부  
  public static final String DEFAULT_QUE_USE_SMORELAY         = "0";   // SMSRELAY_MO 사용 여부  
  public static final String DEFAULT_DIST_USE                 = "0";   // Distributor 사용 여부  
  public static final int    DEFAULT_QUE_CNT_SMSMO            = 1;     // SMS 수신 큐 개수
  public static final int    DEFAULT_QUE_CNT_MMSMO            = 1;     // MMS 수신 큐 개수
  /**
   * Declared float, so the int literal 2 is stored as 2.0f, and the type leaves room for
   * fractional intervals.
   */
  public static final float  DEFAULT_QUE_POLLINGINTERVAL      = 2;      // Que Poll 간격
  
  
  /** FILE 관련 경로 설정 */
  public static final String DEFAULT_FILE_PATH_MMSMT          = "./attach_file/mmsmt/";
  /**
   * The directory defaults here end in "/" so a file name can be appended directly. A value
   * configured without the trailing slash would run the last directory and the file name together.
   */
  public static final String DEFAULT_FILE_PATH_MMSMO          = "./attach_file/mmsmo/";
  public static final String DEFAULT_FILE_PATH_AUTH_BAN       = "./ban/auth/";
  public static final String DEFAULT_FILE_PATH_CERT_KEY       = "./cert/";
  
  
  /** SQL 관련 경로 설정 */
  public static final String DEFAULT_SQLDIR                   = "sql/";
  
  /**
   * 2880 is also the default for CFP_DEFV_EMMA_ACCEPTOR_CONN_RETRY, CFP_DEFV_BRIDGE_MAXRETRYCNT
   * and DEFAULT_BRIDGE_MAXRETRYCOUNT. These are separate constants, so changing one leaves the
   * others at 2880.
   */
  public static final int    DEFAULT_RETRY_AUTH_MAXCOUNT      = 2880;   // 인증 실패시 최대 시도 횟수
  public static final int    DEFAULT_RETRY_MMGP_MAXCOUNT      = 2880;   // MMGP CONFIG 접속 실패시 최대 시도 횟수
  
  /** PING 관련 기본 값 설정 */  
  public static final int    DEFAULT_PING_INTERVAL            = 60;    // E3PING 수행 간격. 분단위.
  /**
   * This interval is in minutes, like DEFAULT_PING_INTERVAL above. The bridge has its own
   * 10-minute retry defaults (CFP_DEFV_BRIDGE_RETRY_INTERVAL, DEFAULT_BRIDGE_RETRY_INTERVAL,
   * DEFAULT_BIDGE_RETRY_INTERVAL) that do not follow this one.
   */
  public static final int    DEFAULT_RETRY_INTERVAL           = 10;     // 재시도 간격 10분
  
  /** LOG 관련 기본 값 설정 */  
  public static final int    DEFAULT_LOG_MOVE_INTERVAL        = 60;     // 로그 이동 간격 60분

  /** TRAN_DELETER 관련 기본값 설정 */  
  public static final int    DEFAULT_TRAN_DELETER_INTERVAL    = 60;     // 로그 삭제 이동 간격 60분
  
  /** SampleMonitoringTask 기본값 설정 */  
  public static final int    DEFAULT_MONITOR_INTERVAL         = 60;     // 모니터링 수행 간격 60분

  /** BatchAuthBanCollector 기본값 설정 */  
  public static final int    DEFAULT_AUTHBAN_INTERVAL         = 60;     // 어드민 인증 대기 간격 시간. 60분
      
  /** JOB_SCHEDULER 기본값 설정 */  
  public static final int    DEFAULT_JOBSCHDULER_INTERVAL     = 1440;   // 실행 주기   
  
  /** STAT_SCHEDULER 기본값 설정 */  
  public static final int    DEFAULT_STATSCHDULER_INTERVAL    = 1440;   // 실행 주기   
    
  /** USER_SCHEDULER 기본값 설정 */  
  public static final int    DEFAULT_USERSCHDULER_INTERVAL    = 1440;   // 실행 주기   
  
  /** 건수 초과 처리 INTERVAL 기본값 설정 */  
  public static final int    DEFAULT_COUNT_EXCEED_INTERVAL    = 30000;   // 실행 주기   
  
  /** GATEWAY CHARSET 기본 값 설정 */  
  public static final String DEFAULT_GW_CHARSET               = "";  
  
  /** Callback 관련 기본값 설정 */
  public static final String DEFAULT_CALLBACK_USE_SMT         = "0";   // SMSMT Callback 사용 여부 
  public static final String DEFAULT_CALLBACK_USE_MMT         = "0";   // MMSMT Callback 사용 여부 
  public static final String DEFAULT_CALLBACK_USE_SMO         = "0";   // SMSMO Callback 사용 여부 
  public static final String DEFAULT_CALLBACK_USE_MMO         = "0";   // MMSMO Callback 사용 여부 
  public static final String DEFAULT_CALLBACK_USE_MTT         = "0";   // MTT Callback 사용 여부 
  public static final String DEFAULT_CALLBACK_USE_MOT         = "0";   // MOT Callback 사용 여부   
  public static final String DEFAULT_CALLBACK_USE_USC         = "0";   // USC Callback 사용 여부
  /**
   * Callback classes are given as fully qualified name strings. The compiler does not check them,
   * so renaming or moving one of these classes needs its string changed by hand. Every callback
   * flag above defaults to "0".
   */
  public static final String DEFAULT_CALLBACK_CLASS_SMT       = "ib.emma.callback.SampleSMTCallback"; // SMSMT CALL BACK CLASS 명
  public static final String DEFAULT_CALLBACK_CLASS_MMT       = "ib.emma.callback.SampleMMTCallback"; // MMSMT CALL BACK CLASS 명
  public static final String DEFAULT_CALLBACK_CLASS_SMO       = "ib.emma.callback.SampleSMOCallback"; // SMSMO CALL BACK CLASS 명
  public static final String DEFAULT_CALLBACK_CLASS_MMO       = "ib.emma.callback.SampleMMOCallback"; // MMSMO CALL BACK CLASS 명
  public static final String DEFAULT_CALLBACK_CLASS_MTT       = "ib.emma.callback.SampleMTTCallback"; // MTT CALL BACK CLASS 명
  public static final String DEFAULT_CALLBACK_CLASS_MOT       = "ib.emma.callback.SampleMOTCallback"; // MOT CALL BACK CLASS 명 
  public static final String DEFAULT_CALLBACK_CLASS_USC       = "ib.emma.callback.SampleUSCCallback"; // USER SCHEDULER CALL BACK CLASS 명   
  
  /** DBMS 관련 기본 값 설정 */
  public static final String DEFAULT_DB_CHARSET               = "EUC-KR"; // 적용 CHARSET
  public static final String DEFAULT_DB_SPPREFIX              = "";  // SP 이름 PREFIX
  public static final int    DEFAULT_TTL                      = 1440;  // 메시지 유효시간
  public static final int    DEFAULT_DB_POLLINGINTERVAL       = 2;     // DB폴링 간격
  
  public static final String DEFAULT_DB_CHECKPRIVILEGE        = "1";  // 권한 체크
  /**
   * Despite the true/false wording, the value is a string flag. "1" selects the shared
   * authentication DB and "0", the default, selects a separate one.
   */
  public static final String DEFAULT_DB_SHARE                 = "0";  // 인증 DB 방식. true - 통합, false - 분리
  public static final String DEFAULT_DB_KEEPALIVE             = "1";  // KEEPALIVE 사용
  public static final String DEFAULT_DB_BANCHECK              = "1";   // 금지단어 체크 유무
  public static final String DEFAULT_DB_QUERYTIMEOUTCHECK     = "0";  // QUERYTIMEOUT 체크
  /**
   * The timeout and the validation interval below are strings like the flags around them, so they
   * must be parsed to an int before being used as numbers.
   */
  public static final String DEFAULT_DB_QUERYTIMEOUT          = "10";   // QUERYTIMEOUT 설정값
  public static final String DEFAULT_DB_VALIDATIONCHECK       = "0";  // VALIDATIONCHECK 체크
  public static final String DEFAULT_DB_VALIDATIONQUERYINTERVAL= "60";   // VALIDATIONQUERYINTERVAL 설정값
  
  public static final int    DEFAULT_DB_COUNT                 = 1;  // 사용 DB 수
  /**
   * The index is zero-based: with DEFAULT_DB_COUNT of 1, the only valid index is 0.
   */
  public static final int    DEFAULT_DB_INDEX                 = 0;  // DB별 설정 INDEX
  /**
   * This is an absolute path, unlike the relative "./" defaults elsewhere in this class. Like the
   * other directory values, it ends in "/".
   */
  public static final String DEFAULT_DB_DBGUARD               = "/edusys/tmax/signgate/dbguard/";   // DBGUARD 경로
  
  public static final String DEFAULT_MMSMO_TAGSTRIP           = "0";  // MMSMO 태그 제거
  public static final String DEFAULT_DB_ENCRYPTED             = "0";  // 인증 및 메시지 데이터 암호화 수목 여부.
  public static final String DEFAULT_AUTH_ENCRYPTED           = "0";  // 인증 정보 암호화 수신 여부.
  
  /** PACKAGE 기본 값 설정 : MYSQL 전용 Package 이름*/  
  public static final String DEFAULT_PKGNAME_COM            = "emma_pkg_com";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  public static final String DEFAULT_PKGNAME_SMT            = "emma_pkg_smt";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  public static final String DEFAULT_PKGNAME_MMT            = "emma_pkg_mmt";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  public static final String DEFAULT_PKGNAME_SMO            = "emma_pkg_smo";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  public static final String DEFAULT_PKGNAME_MMO            = "emma_pkg_mmo";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  public static final String DEFAULT_PKGNAME_MON            = "emma_pkg_mon";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  public static final String DEFAULT_PKGNAME_SJS            = "emma_pkg_sjs";    // DEFAULT_SPNAME_XXX 값의 PACKAGE 이름
  
  
  /** SP 기본 값 설정(Common) */
  public static final String DEFAULT_SPNAME_COMMON_CREATE               = "sp_em_common_create";    // 테이블 생성
  public static final String DEFAULT_SPNAME_COMMON_BANLIST              = "sp_em_common_banlist";    // 금지단어 조회   
  public static final String DEFAULT_SPNAME_COMMON_CHECKPRIVILEGE       = "sp_em_common_checkprivilege"; // 권한체크   
    
  /** SP 기본 값 설정(SMT) */
  public static final String DEFAULT_SPNAME_SMT_CREATE                  = "sp_em_smt_create";    // SMT 테이블 생성
  public static final String DEFAULT_SPNAME_SMT_LOG_CREATE              = "sp_em_smt_log_create";    // LOG 테이블 생성  
  public static final String DEFAULT_SPNAME_SMT_TRAN_SELECT             = "sp_em_smt_tran_select";    // SMT 조회
  public static final String DEFAULT_SPNAME_SMT_CLIENT_SELECT           = "sp_em_smt_client_select";    // CLIENT 조회
  public static final String DEFAULT_SPNAME_SMT_UPDATE                  = "sp_em_smt_update";    // 발송 UPDATE
  public static final String DEFAULT_SPNAME_SMT_TRAN_RSLT_UPDATE        = "sp_em_smt_tran_rslt_update";    // SMT 결과 UPDATE
  public static final String DEFAULT_SPNAME_SMT_TRAN_DLR_RSLT_UPDATE    = "sp_em_smt_tran_dlr_rslt_update";    // SMT 결과 UPDATE(SPNAME_SMT_TRAN_DLR_RSLT_UPDATE)
  public static final String DEFAULT_SPNAME_SMT_CLIENT_RSLT_UPDATE      = "sp_em_smt_client_rslt_update";    // SMT 결과 UPDATE
  /**
   * The procedure name ends in "_upd", shorter than the constant's name suggests. The database
   * object has to match this exact spelling, not the constant name.
   */
  public static final String DEFAULT_SPNAME_SMT_CLIENT_DLR_RSLT_UPDATE  = "sp_em_smt_client_dlr_rslt_upd";    // SMT 결과 UPDATE(DEFAULT_SPNAME_SMT_CLIENT_DLR_RSLT_UPDATE)
  public static final String DEFAULT_SPNAME_SMT_TRAN_LOG_MOVE           = "sp_em_smt_tran_log_move";    // LOG MOVE
  public static final String DEFAULT_SPNAME_SMT_CLIENT_LOG_MOVE         = "sp_em_smt_client_log_move";    // LOG MOVE
  public static final String DEFAULT_SPNAME_SMT_TRAN_LOG_MOVE_FAST      = "sp_em_smt_tran_log_move_fast";    // LOG MOVE FAST
  public static final String DEFAULT_SPNAME_SMT_CLIENT_LOG_MOVE_FAST    = "sp_em_smt_client_log_move_fast";    // LOG MOVE FAST
  public static final String DEFAULT_SPNAME_SMT_TRAN_LOG_MOVE_PAST      = "sp_em_smt_tran_log_move_past";    // LOG MOVE PAST
  public static final String DEFAULT_SPNAME_SMT_CLIENT_LOG_MOVE_PAST    = "sp_em_smt_client_log_move_past";    // LOG MOVE PAST
  public static final String DEFAULT_SPNAME_SMT_TRAN_RSLT_DELETE        = "sp_em_smt_tran_rslt_delete";    // RSLT DELETE
  
  /** SP 기본 값 설정(MMT) */
  public static final String DEFAULT_SPNAME_MMT_CREATE                  = "sp_em_mmt_create";    // MMT 테이블 생성
  public static final String DEFAULT_SPNAME_MMT_LOG_CREATE              = "sp_em_mmt_log_create";    // LOG 테이블 생성  
  public static final String DEFAULT_SPNAME_MMT_TRAN_SELECT             = "sp_em_mmt_tran_select";    // MMT 조회
  public static final String DEFAULT_SPNAME_MMT_CLIENT_SELECT           = "sp_em_mmt_client_select";    // CLIENT 조회
  public static final String DEFAULT_SPNAME_MMT_FILE_SELECT              = "sp_em_mmt_file_select";    // FILE 조회
  public static final String DEFAULT_SPNAME_MMT_FILE_UPDATE              = "sp_em_mmt_file_update";    // FILE UPDATE
  public static final String DEFAULT_SPNAME_MMT_UPDATE                  = "sp_em_mmt_update";    // 발송 UPDATE
  public static final String DEFAULT_SPNAME_MMT_TRAN_RSLT_UPDATE        = "sp_em_mmt_tran_rslt_update";    // MMT 결과 UPDATE
  public static final String DEFAULT_SPNAME_MMT_CLIENT_RSLT_UPDATE      = "sp_em_mmt_client_rslt_update";    // MMT 결과 UPDATE
  public static final String DEFAULT_SPNAME_MMT_TRAN_LOG_MOVE           = "sp_em_mmt_tran_log_move";    // LOG MOVE
  public static final String DEFAULT_SPNAME_MMT_CLIENT_LOG_MOVE         = "sp_em_mmt_client_log_move";    // LOG MOVE
  public static final String DEFAULT_SPNAME_MMT_TRAN_LOG_MOVE_FAST      = "sp_em_mmt_tran_log_move_fast";    // LOG MOVE FAST
  public static final String DEFAULT_SPNAME_MMT_CLIENT_LOG_MOVE_FAST    = "sp_em_mmt_client_log_move_fast";    // LOG MOVE FAST
  public static final String DEFAULT_SPNAME_MMT_TRAN_LOG_MOVE_PAST      = "sp_em_mmt_tran_log_move_past";    // LOG MOVE PAST
  public static final String DEFAULT_SPNAME_MMT_CLIENT_LOG_MOVE_PAST    = "sp_em_mmt_client_log_move_past";    // LOG MOVE PAST
  public static final String DEFAULT_SPNAME_MMT_TRAN_RSLT_DELETE        = "sp_em_mmt_tran_rslt_delete";    // MMT 결과 DELETE

    
  /** SP 기본 값 설정(SMO) */
  public static final String DEFAULT_SPNAME_SMO_CREATE              = "sp_em_smo_create";    // 테이블 생성
  public static final String DEFAULT_SPNAME_SMO_LOG_CREATE          = "sp_em_smo_log_create";    // 테이블 생성
  public static final String DEFAULT_SPNAME_SMO_TRAN_INSERT         = "sp_em_smo_tran_insert";    // 메시지 저장
    
  /** SP 기본 값 설정(MMO)  */
  public static final String DEFAULT_SPNAME_MMO_CREATE              = "sp_em_mmo_create";    // 테이블 생성
  public static final String DEFAULT_SPNAME_MMO_LOG_CREATE          = "sp_em_mmo_log_create";    // 테이블 생성
  public static final String DEFAULT_SPNAME_MMO_TRAN_INSERT         = "sp_em_mmo_tran_insert";    // 메시지 저장  
  public static final String DEFAULT_SPNAME_MMO_FILE_INSERT         = "sp_em_mmo_file_insert";    // 파일 메시지 저장
  
  /** SP 기본 값 설정(MON) */  
  public static final String DEFAULT_SPNAME_MON_CREATE               = "sp_em_mon_create";    // MON 테이블 생성
  public static final String DEFAULT_SPNAME_MON_STATUS_INSERT        = "sp_em_mon_status_insert";    // 모니터링 정보 INSERT(sp_em_mon_status_insert)
  public static final String DEFAULT_SPNAME_MON_STATUS_UPDATE        = "sp_em_mon_status_update";    // 모니터링 정보 UPDATE
  public static final String DEFAULT_SPNAME_MON_STATUS_DELETE_ALL    = "sp_em_mon_status_delete_all";// 모니터링 정보 DELETE
  public static final String DEFAULT_SPNAME_MON_STATUS_DELETE        = "sp_em_mon_status_delete";    // 모니터링 정보 DELETE
  
  
  /** SP 기본 값 설정(통계)  */
  public static final String DEFAULT_SPNAME_STAT_CREATE              = "sp_em_stat_create";    // 테이블 생성
  public static final String DEFAULT_SPNAME_STAT_EXECUTE             = "sp_em_stat_execute";    // 일별 월별 통계 생성 
   
  /** SP 기본 값 설정(SOCKET)  */
  public static final String DEFAULT_SPNAME_SOCK_SMT_INSERT               = "sp_em_sock_smt_insert";    // 단문 저장 
  public static final String DEFAULT_SPNAME_SOCK_SMT_RSLT_SELECT          = "sp_em_sock_smt_rslt_select";    // 단문 결과 SELECT
  public static final String DEFAULT_SPNAME_SOCK_SMT_RSLT_UPDATE          = "sp_em_sock_smt_rslt_update";    // 단문 결과 UPDATE  
  public static final String DEFAULT_SPNAME_SOCK_MMT_INSERT               = "sp_em_sock_mmt_insert";    // 장문 저장 
  public static final String DEFAULT_SPNAME_SOCK_MMT_RSLT_SELECT          = "sp_em_sock_mmt_rslt_select";    // 장문 결과 SELECT
  public static final String DEFAULT_SPNAME_SOCK_MMT_RSLT_UPDATE          = "sp_em_sock_mmt_rslt_update";    // 장문 결과 UPDATE
  
  
  //########## spname setting
  public static final String SPNAME_EB_INTERNAL_BILLING_TABLE_CREATE        = "spname.sp_eb_internal_billing_create";         // 빌링 테이블 생성

  /**
   * Each of these keys is "spname." followed by the matching default procedure name. For example,
   * "spname.sp_eb_internal_billing_create" pairs with DEFAULT_SPNAME_EB_INTERNAL_BILLING_CREATE =
   * "sp_eb_internal_billing_create". Renaming a procedure means changing both constants of the
   * pair.
   */
  public static final String SPNAME_EB_INTERNAL_BILLING_CLIENT_SELECT       = "spname.sp_eb_internal_billing_client_select";  // 개별 빌링 정보 조회

  public static final String SPNAME_EB_INTERNAL_BILLING_GROUP_SELECT        = "spname.sp_eb_internal_billing_group_select";   // 그룹 빌링 정보 조회

  public static final String SPNAME_EB_INTERNAL_BILLING_UPDATE              = "spname.sp_eb_internal_billing_update";         // 개별 정산 정보 업데이트

  public static final String SPNAME_EB_INTERNAL_BILLING_REFUND              = "spname.sp_eb_internal_billing_update_refund";  // 개별 정산 UPDATE REFUND

  public static final String SPNAME_EB_INTERNAL_BILLING_EXTRA_SELECT        = "spname.sp_eb_internal_billing_extra_amount_select"; // 빌링 추가 정보 조회

  //########### EB_INTERNAL_BILLING
  public static final String DEFAULT_SPNAME_EB_INTERNAL_BILLING_CREATE        = "sp_eb_internal_billing_create";          // 빌링 테이블 생성

  public static final String DEFAULT_SPNAME_EB_INTERNAL_BILLING_CLIENT_SELECT = "sp_eb_internal_billing_client_select";   // 개별 빌링 정보 조회

  public static final String DEFAULT_SPNAME_EB_INTERNAL_BILLING_GROUP_SELECT  = "sp_eb_internal_billing_group_select";    // 그룹 빌링 정보 조회

  public static final String DEFAULT_SPNAME_EB_INTERNAL_BILLING_UPDATE        = "sp_eb_internal_billing_update";          // 개별 정산 정보 업데이트

  public static final String DEFAULT_SPNAME_EB_INTERNAL_BILLING_REFUND        = "sp_eb_internal_billing_update_refund";   // 개별 정산 UPDATE REFUND

  public static final String DEFAULT_SPNAME_EB_INTERNAL_BILLING_EXTRA_SELECT  = "sp_eb_internal_billing_extra_amount_select"; // 빌링 추가 정보 조회
  
  //########## EB_ALERT
  public static final String SPNAME_EB_ALERT_TABLE_CREATE                     = "spname.sp_eb_alert_create";                      // 알람 테이블 생성

  /**
   * The alert keys follow the same pairing as the billing keys: "spname." followed by the matching
   * DEFAULT_SPNAME_EB_ALERT_* value.
   */
  public static final String SPNAME_EB_ALERT_LIST_SELECT                      = "spname.sp_eb_alert_alertlist_select";            // 알람 조회

  public static final String SPNAME_EB_ALERT_MONITOR_SELECT                   = "spname.sp_eb_alert_monitor_select";              // 알람 조회
  
  
  //########### EB_ALERT
  public static final String DEFAULT_SPNAME_EB_ALERT_TABLE_CREATE             = "sp_eb_alert_create";                   // 알람 테이블 생성

  public static final String DEFAULT_SPNAME_EB_ALERT_LIST_SELECT              = "sp_eb_alert_alertlist_select";         // 알람 조회

  public static final String DEFAULT_SPNAME_EB_ALERT_MONITOR_SELECT           = "sp_eb_alert_monitor_select";           // 알람 조회
     
  
  /** 로그 관련 설정 */
  public static final String DEFAULT_FAST_LOG_MOVE                  = "0"; // FAST 방식 이동 사용
 
  
  /** 중복 처리 관련 설정 */
  public static final String DEFAULT_DUPCHECK_SMSMT                           = "0";
  public static final String DEFAULT_DUPCHECK_MMSMT                           = "0";
  
  public static final int    DEFAULT_DUPCHECK_SMSMT_CACHEINTERVAL             = 60;     // 60분 
  public static final int    DEFAULT_DUPCHECK_MMSMT_CACHEINTERVAL             = 60;     // 60분
  public static final int    DEFAULT_DUPCHECK_REMOVEINTERVAL                  = 10000;
  
  /** 로그 관련 설정 */
  public static final String DEFAULT_LOG_FILE_PATH          = "./log/";
  public static final String DEFAULT_LOG_USE_PERSONALINFO_HIDE = "0";
  

  /** SOCKET SERVER 기본 값 설정 */
  public static final String DEFAULT_USE_SOCKSERVER                            = "0";
  /**
   * The socket server class is named by a string, so the compiler does not check it.
   * DEFAULT_BRIDGE_ACCEPTOR_NAME below names the same class.
   */
  public static final String DEFAULT_SOCKSERVER_NAME                           = "ib.emma.sockserver.worker.IBSockServer"; 
  
  public static final String DEFAULT_USE_BRIDGE_ACCEPTOR                       = "0";
  public static final String DEFAULT_BRIDGE_ACCEPTOR_NAME                      = "ib.emma.sockserver.worker.IBSockServer";
  
  /** JOB SCHEDULER 기본 값 설정 */
  public static final int    DEFAULT_MAX_TARDINESS_JOBSCHEDULER               = 1800000;     // 허용 지연시간 30분
  
  /** USER_SCHEDULER 관련 설정 */
  public static final int    DEFAULT_MAX_TARDINESS_USERSCHEDULER              = 1800000;     // 허용 지연시간 30분
  
  /** FILE TYPE 설정 */
  public static final String DEFAULT_FILE_TYPE_MMSMT                           = "local";
  
  
  /** 건수초과시 처리 상태 설정 */
  public static final String DEFAULT_EXCEED_FAIL                               = "1";      
  
  /** FILE TYPE 설정값  */
  public static final String FILE_TYPE_MMSMT_SLOCAL                            = "local";    
  /**
   * The string and int forms are paired: "local" with 1 and "http" with 2. DEFAULT_FILE_TYPE_MMSMT
   * is the string "local", matching FILE_TYPE_MMSMT_SLOCAL.
   */
  public static final String FILE_TYPE_MMSMT_SHTTP                             = "http";
  public static final int    FILE_TYPE_MMSMT_ILOCAL                            = 1;
  public static final int    FILE_TYPE_MMSMT_IHTTP                             = 2;
  
  /** HA 모드 값  */
  public static final String HA_MODE_NONE                                      = "none";      // HA 사용안함. 단독서버 운영
  /**
   * HA modes are matched as exact strings, hyphen included.
   */
  public static final String HA_MODE_ACTIVE                                    = "active-active";  // HA 사용. 이중화 서버 운영 - Active Active
  public static final String HA_MODE_STANDBY                                   = "active-standby";    // HA 사용. 이중화 서버 운영 - Active Standby

  /** HA 서비스 구동 상태 값 */
  public static final String HA_STATUS_PRIMARY                                 = "primary";      // Primary 구동
  public static final String HA_STATUS_SECONDARY                               = "secondary";    // Secondary 구동
  
  public static final String DEFAULT_HA_SERVER_HOST                            = "locahost";  
  public static final int    DEFAULT_HA_SERVER_PORT                            = 4000;
   
  /* ============================================================================================================== */
  /* ========== IBBRIDGE ========== */
  /* ============================================================================================================== */
  /** Common values */
  public static final String BRIDGE_DEFAULT_STRING_VALUE_ENABLE                   = "1";
  /**
   * The bridge keeps both a string and an int form of enable and disable. Compare a setting
   * against the constant of its own type, since the string "1" never equals the int 1.
   */
  public static final String BRIDGE_DEFAULT_STRING_VALUE_DISABLE                  = "0";
  public static final int BRIDGE_DEFAULT_INTEGER_VALUE_ENABLE                     = 1;
  public static final int BRIDGE_DEFAULT_INTEGER_VALUE_DISABLE                    = 0;
  
  /** IBBRIDGE 동작 ID 설정 */
  public static final String CFP_NAME_BRIDGE_ID                                   = "bridge.id";
  public static final String CFP_DEFV_BRIDGE_ID                                   = "BR1";

  /** IBBRIDGE MMS 첨부파일(MT) 디렉토리 설정 */
  public static final String CFP_NAME_BRIDGE_FILE_PATH_MMSMT                      = "bridge.file.path.mmsmt";
  public static final String CFP_DEFV_BRIDGE_FILE_PATH_MMSMT                      = "./attach_file/mmsmt/";

  /** IBBRIDGE  LISTENER 포트 설정: bridge.listener.x.port */
  public static final String CFP_NAME_BRIDGE_LISTENER_X_PORT_PRE                  = "bridge.listener";
  /**
   * The listener port key is built from PRE, a listener index and SUF, in the shape
   * "bridge.listener.x.port". PRE has no trailing dot and SUF starts with one, so the separator
   * between PRE and the index is in neither constant.
   */
  public static final String CFP_NAME_BRIDGE_LISTENER_X_PORT_SUF                  = ".port";
  public static final int    CFP_DEFV_BRIDGE_LISTENER_X_PORT                      = 3100;
 
  /** IBBRIDGE SESSION MONITORING 사용 여부 */
  public static final String CFP_NAME_BRIDGE_LISTENER_SESSIONMONITOR              = "";
  public static final String CFP_DEFV_BRIDGE_LISTENER_SESSIONMONITOR              = "";

  /** IBBRIDGE SESSION MONITORING 간격: bridge.listener.sessionmonitor.interval */
  public static final String CFP_NAME_BRIDGE_LISTENER_SESSIONMONITOR_INTERVAL     = "bridge.listener.sessionmonitor.interval";
  public static final int    CFP_DEFV_BRIDGE_LISTENER_SESSIONMONITOR_INTERVAL     = 10;

  /** IBBRIDGE 인증 실패시 Retry 카운트: bridge.listener.auth.count */
  public static final String CFP_NAME_BRIDGE_LISTENER_AUTH_COUNT                  = "bridge.listener.auth.count";
  public static final int    CFP_DEFV_BRIDGE_LISTENER_AUTH_COUNT                  = 10;

  /** IBBRIDGE 동작 Listener 개수 설정: bridge.listener.count */
  public static final String CFP_NAME_BRIDGE_LISTENER_COUNT                       = "bridge.listener.count";
  public static final int    CFP_DEFV_BRIDGE_LISTENER_COUNT                       = 1;

  /** IBBRIDGE 접속차단 설정: 개수 */
  public static final String CFP_NAME_BRIDGE_BLOCK_COUNT                          = "bridge.block.count";
  /**
   * There are zero block entries by default.
   */
  public static final int    CFP_DEFV_BRIDGE_BLOCK_COUNT                          = 0;

  /** IBBRIDGE 접속차단 설정: IP */
  public static final String CFP_NAME_BRIDGE_BLOCK_IP_PRE                         = "bridge.block";
  /**
   * IP, port and count keys all sit under the "bridge.block" prefix. The per-entry keys differ
   * only by the ".ip" or ".port" suffix after the index.
   */
  public static final String CFP_NAME_BRIDGE_BLOCK_IP_SUF                         = ".ip";

  /** IBBRIDGE 접속차단 설정: Port */
  public static final String CFP_NAME_BRIDGE_BLOCK_PORT_PRE                       = "bridge.block";
  public static final String CFP_NAME_BRIDGE_BLOCK_PORT_SUF                       = ".port";
  /**
   * -1 lies outside the TCP port range 0 to 65535, so it can never equal a real configured port.
   */
  public static final int    CFP_DEFV_BRIDGE_BLOCK_PORT                           = -1;

  /** IBBRIDGE 사용서비스 설정: 단문발송 */
  public static final String CFP_NAME_BRIDGE_USE_SMSMT                            = "bridge.use.smsmt";
  
  /** IBBRIDGE 사용서비스 설정: URL발송 */
  public static final String CFP_NAME_BRIDGE_USE_URLMT                            = "bridge.use.urlmt";

  /** IBBRIDGE 사용서비스 설정: 장문발송 */
  public static final String CFP_NAME_BRIDGE_USE_MMSMT                            = "bridge.use.mmsmt";

  /** IBBRIDGE 사용서비스 설정: 단문수신 */
  public static final String CFP_NAME_BRIDGE_USE_SMSMO                            = "bridge.use.smsmo";

  /** IBBRIDGE 사용서비스 설정: 장문수신 */
  public static final String CFP_NAME_BRIDGE_USE_MMSMO                            = "bridge.use.mmsmo";

  /** IBBRIDGE DB Logger 사용 */
  public static final String CFP_NAME_BRIDGE_USE_DBLOGGER                         = "bridge.use.dblogger"; //DB Logger Service를 Database 사용

  /** IBBRIDGE Monitoring 사용 */
  public static final String CFP_NAME_BRIDGE_USE_MONITOR                          = "bridge.use.monitor"; //Monitoring Server를 Database 사용

  /** IBBRIDGE Statistics 사용 */
  public static final String CFP_NAME_BRIDGE_USE_STATISTICS                       = "bridge.use.statistics";  

  /** IBBRIDGE 재시도간격: 분단위(기본: 10분) */
  public static final String CFP_NAME_BRIDGE_RETRY_INTERVAL                       = "bridge.retry.interval";
  public static final int    CFP_DEFV_BRIDGE_RETRY_INTERVAL                       = 10;

  /** IBBRIDGE Distributor 타입 설정: 1:QUEUE, 2:SOCKET */
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_TYPE                     = "bridge.distributor.type";
  /**
   * The MT, MO and report distributor types take the same codes as the general key: 1 for QUEUE
   * and 2 for SOCKET, the two constants below.
   */
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_MT_TYPE                  = "bridge.distributor.mt.type";
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_MO_TYPE                  = "bridge.distributor.mo.type";
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_RPT_TYPE                 = "bridge.distributor.rpt.type";
  public static final int    CFP_DEFV_BRIDGE_DISTRIBUTOR_TYPE_QUEUE               = 1;
  public static final int    CFP_DEFV_BRIDGE_DISTRIBUTOR_TYPE_SOCKET              = 2;

  /** IBBRIDGE Distributor 세션 개수 설정 */
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_SMTSENDER_COUNT          = "bridge.distributor.smtsender.count";
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_MMTSENDER_COUNT          = "bridge.distributor.mmtsender.count";
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_MTRECEIVER_COUNT         = "bridge.distributor.mtreceiver.count";
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_SMORECEIVER_COUNT        = "bridge.distributor.smoreceiver.count";
  public static final String CFP_NAME_BRIDGE_DISTRIBUTOR_MMORECEIVER_COUNT        = "bridge.distributor.mmoreceiver.count";
  public static final int    CFP_NAME_BRIDGE_DISTRIBUTOR_SESSION_COUNT            = 2;

  /** IBBRIDGE Monitor 포트 설정 */
  public static final String CFP_NAME_BRIDGE_MONITOR_PORT                         = "bridge.monitor.port";
  /**
   * Each port appears twice under separate names. 3300 is also DEFAULT_BRIDGE_MONITOR_PORT, 3100
   * is also DEFAULT_LISTEN_PORT and CFP_DEFV_BRIDGE_LISTENER_X_PORT, and 3200 is also
   * DEFAULT_EMMA_ACCEPTOR_PORT. Changing one constant leaves its twin unchanged.
   */
  public static final int    CFP_DEFV_BRIDGE_MONITOR_PORT                         = 3300;

  /** IBBRIDGE Monitor 간격 설정 */
  public static final String CFP_NAME_BRIDGE_MONITOR_INTERVAL                     = "bridge.monitor.interval";
  public static final int    CFP_DEFV_BRIDGE_MONITOR_INTERVAL                     = 60;

  /** EMMA-A 접속 IP */
  public static final String CFP_NAME_EMMA_ACCEPTOR_IP_PRE                        = "emma.acceptor";
  public static final String CFP_NAME_EMMA_ACCEPTOR_IP_SUF                        = ".ip";
  public static final String CFP_DEFV_EMMA_ACCEPTOR_IP                            = "127.0.0.1";

  /** EMMA-A 접속포트 */
  public static final String CFP_NAME_EMMA_ACCEPTOR_PORT_PRE                      = "emma.acceptor";
  public static final String CFP_NAME_EMMA_ACCEPTOR_PORT_SUF                      = ".port";
  public static final int    CFP_DEFV_EMMA_ACCEPTOR_PORT                          = 3200;

  /** EMMA-A 접속재시도: 횟수(기본: 2880) */
  public static final String CFP_NAME_EMMA_ACCEPTOR_CONN_RETRY                    = "bridge.maxretrycnt"; // 접속재시도
  public static final int    CFP_DEFV_EMMA_ACCEPTOR_CONN_RETRY                    = 2880;

  /**
   * This key is the same string, "bridge.maxretrycnt", as CFP_NAME_EMMA_ACCEPTOR_CONN_RETRY, and
   * both defaults are 2880, so the two constants read one setting. Changing the key or the default
   * on only one of them makes the two readers disagree.
   */
  public static final String CFP_NAME_BRIDGE_MAXRETRYCNT                          = "bridge.maxretrycnt"; // 재시도
  public static final int    CFP_DEFV_BRIDGE_MAXRETRYCNT                          = 2880;

  /** IBBRIDGE ALERT 모니터 사용 */
  public static final String CFP_NAME_BRIDGE_ALERT_MONITOR_USE                    = "bridge.alert.monitor.use";         //ALERT 모니터 사용
  public static final String CFP_DEFV_BRIDGE_ALERT_MONITOR_USE                    = "1"; 

  /** IBBRIDGE ALERT 모니터 접속정보 갱신 간격 */
  public static final String CFP_NAME_BRIDGE_ALERT_MONITOR_INFO_REFRESH           = "bridge.alert.monitor.info.refresh"; //접속 정보 갱신 간격
  public static final int    CFP_DEFV_BRIDGE_ALERT_MONITOR_INFO_REFRESH           = 10;   //10분

  /** IBBRIDGE ALERT 모니터 큐정보 갱신 간격 */
  public static final String CFP_NAME_BRIDGE_ALERT_MONITOR_QUE_REFRESH            = "bridge.alert.monitor.que.refresh";  //큐 정보 갱신 간격
  public static final int    CFP_DEFV_BRIDGE_ALERT_MONITOR_QUE_REFRESH            = 10;   //10분

  /** IBBRIDGE ALERT 모니터 DB처리정보 갱신 간격 */
  public static final String CFP_NAME_BRIDGE_ALERT_MONITOR_DB_REFRESH             = "bridge.alert.monitor.db.refresh";   //DB처리 정보 갱신 간격
  /**
   * The DB refresh runs every minute, ten times as often as the 10-minute connection and queue
   * refreshes above.
   */
  public static final int    CFP_DEFV_BRIDGE_ALERT_MONITOR_DB_REFRESH             = 1;   //1분
  
  
  /** IBBRIDGE Scheduler 사용할 Job 설정 */
  public static final String CFP_NAME_BRIDGE_SCHEDULER_STATISTICS_DAILY_DELAYED    = "bridge.scheduler.statistics.daily.delayed";    // 일 통계 Scheduler Delayed 시간
  public static final String CFP_NAME_BRIDGE_SCHEDULER_STATISTICS_DAILY_INTERVAL   = "bridge.scheduler.statistics.daily.interval";     // 일 통계 Scheduler Delayed 시간
  /**
   * 1440 minutes is 24 hours. The daily job's default start is 04:00.
   */
  public static final int    CFP_DEFV_BRIDGE_SCHEDULER_STATISTICS_DAILY_INTERVAL   = 1440;                                             // 1440분
  public static final String CFP_NAME_BRIDGE_SCHEDULER_STATISTICS_DAILY_START      = "bridge.scheduler.statistics.daily.start";      // 일 통계 Scheduler Delayed 시작 시간    
  public static final String CFP_DEFV_BRIDGE_SCHEDULER_STATISTICS_DAILY_START      = "04:00";                                        // 시작 시간   
  
  public static final String CFP_NAME_BRIDGE_SCHEDULER_STATISTICS_MONTHLY_DELAYED     = "bridge.scheduler.statistics.monthly.delayed";   // 월 통계 Scheduler Delayed 시간
  public static final String CFP_NAME_BRIDGE_SCHEDULER_STATISTICS_MONTHLY_INTERVAL    = "bridge.scheduler.statistics.monthly.interval";  // 월 통계 Scheduler Delayed 시간
  /**
   * The monthly job has the same 1440-minute interval and the same 04:00 start as the daily job.
   */
  public static final int    CFP_DEFV_BRIDGE_SCHEDULER_STATISTICS_MONTHLY_INTERVAL    = 1440;                                          // 1440분
  public static final String CFP_NAME_BRIDGE_SCHEDULER_STATISTICS_MONTHLY_START       = "bridge.scheduler.statistics.monthly.start";   // 월 통계 Scheduler Delayed 시작 시간    
  public static final String CFP_DEFV_BRIDGE_SCHEDULER_STATISTICS_MONTHLY_START       = "04:00";                                       // 시작 시간   

 
  
  /** IBBRIDGE DBLogger 개수 설정 */
  public static final int    CFP_DEFV_BRIDGE_DBLOGGER_COUNT                       = 1;
  public static final String CFP_NAME_BRIDGE_DBLOGGER_SMSMT_COUNT                 = "bridge.dblogger.smsmt.count";
  public static final String CFP_NAME_BRIDGE_DBLOGGER_URLMT_COUNT                 = "bridge.dblogger.urlmt.count";
  public static final String CFP_NAME_BRIDGE_DBLOGGER_MMSMT_COUNT                 = "bridge.dblogger.mmsmt.count";
  public static final String CFP_NAME_BRIDGE_DBLOGGER_SMSMO_COUNT                 = "bridge.dblogger.smsmo.count";
  public static final String CFP_NAME_BRIDGE_DBLOGGER_MMSMO_COUNT                 = "bridge.dblogger.mmsmo.count";
  public static final String CFP_NAME_BRIDGE_DBLOGGER_TRAN_COUNT                  = "bridge.dblogger.tran.count";
    //EMBP 사용시 사용 해당 TPS 가 높으면 증가 시키면 됨
  
  /** IBBRIDGE SPAM FILTER */
  public static final String CFP_NAME_BRIDGE_SPAMFILTER_USE                       = "bridge.spamfilter.use";                    //SPAMFILTER 사용여부
  public static final String CFP_DEFV_BRIDGE_SPAMFILTER_USE                       = "0";
  public static final String CFP_NAME_BRIDGE_SPAMFILTER_REFRESH_INTERVAL          = "bridge.spamfilter.refresh.interval";        //SPAMFILTER설정정보 새로고침 간격
  public static final int    CFP_DEFV_BRIDGE_SPAMFILTER_REFRESH_INTERVAL          = 10;                                         //SPAMFILTER설정정보 새로고침 간격(10분)
   
  /** IBBRIDGE 운영 DB TYPE 설정 */
  public static final String CFP_NAME_BRIDGE_DB_TYPE                              = "bridge.db.type";
  /**
   * The codes are 1 for MSSQL, 2 for ORACLE and 3 for MYSQL. The default 3 matches the MySQL-only
   * package names above, and the setup DB type below uses the same codes.
   */
  public static final int    CFP_DEFV_BRIDGE_DB_TYPE                              = 3;               // 1:MSSQL, 2:ORACLE, 3 MYSQL

  /** IBBRIDGE SETUP DB 사용여부 설정 - 최초 설정시 DB 내용확인 후 적용 */
  public static final String CFP_NAME_BRIDGE_SETUPDB_USE                          = "bridge.setupdb.use";
  public static final String CFP_DEFV_BRIDGE_SETUPDB_USE                          = "0";

  /** IBBRIDGE SETUP DB TYPE 설정 - 최초 설정시 DB 내용확인 후 적용 */
  public static final String CFP_NAME_BRIDGE_SETUPDB_TYPE                         = "bridge.setupdb.type";
  public static final int    CFP_DEFV_BRIDGE_SETUPDB_TYPE                         = 3;               // 1:MSSQL, 2:ORACLE, 3 MYSQL
  
  
  /** Queue보고받을 포트 설정 */
  public static final int    DEFAULT_LISTEN_PORT                                  = 3100;
  public static final String DEFAULT_CONTAINER_TYPE                               = "SOCKET";                                // SOCKET TYPE
  /**
   * The bridge socket server class names are strings as well, so the compiler does not check them
   * either.
   */
  public static final String DEFAULT_CLASSNAME_SOCKET_SMGP                        = "ib.bridge.server.SMGPSocketBridge";     // SMGP 소켓서버 클래스 이름
  public static final String DEFAULT_CLASSNAME_SOCKET_MMGP                        = "ib.bridge.server.MMGPSocketBridge";     // MMGP 소켓서버 클래스 이름
  public static final String DEFAULT_CLASSNAME_SOCKET_IMDS                        = "ib.bridge.server.IMDSSocketBridge";     // IMDS 소켓서버 클래스 이름
  public static final String DEFAULT_CLASSNAME_SOCKET_EMBP                        = "ib.bridge.server.EMBPSocketBridge";     //EMBP 소켓서버 클래스 이름

  /** 새션 모니터링 사용 설정 */
  public static final int    DEFAULT_SESSION_MONITOR_USE                          = 1;

  /** IBBRIDGE 타임아웃 사용 */
  public static final int    DEFAULT_SESSION_TIMEOUT_USE                          = 1;

  /** IBBRIDGE MTReceiver(MTRPT) Dispatcher 사용 */
  public static final int    DEFAULT_MTRDISPATCHER_USE                            = 1;

  /** IBBRIDGE MTSender(MT) Dispatcher 사용 */
  public static final int    DEFAULT_MTSDISPATCHER_USE                            = 1;

  /** IBBRIDGE SMOReceiver(SMSMO) Dispatcher 사용 */
  public static final int    DEFAULT_SMODISPATCHER_USE                            = 1;

  /** IBBRIDGE MMOReceiver(MMSMO) Dispatcher 사용 */
  public static final int    DEFAULT_MMODISPATCHER_USE                            = 1;

  /** Socket 서버의 디스패쳐들의 풀의 사이즈 설정 */
  public static final int    DEFAULT_SOCKET_DISPATCHER_POOL_MTS_SIZE              = 50;
  public static final int    DEFAULT_SOCKET_DISPATCHER_POOL_MTR_SIZE              = 20;
  public static final int    DEFAULT_SOCKET_DISPATCHER_POOL_SMO_SIZE              = 20;
  public static final int    DEFAULT_SOCKET_DISPATCHER_POOL_MMO_SIZE              = 20;

  /** Socket Worker 설정 */
  public static final int    DEFAULT_SOCKET_WORKER_ACCEPT_CORE_SIZE               = 20;
  /**
   * In every worker group the core and maximum sizes are the same number, and the alive time is in
   * minutes.
   */
  public static final int    DEFAULT_SOCKET_WORKER_ACCEPT_MAXIMUM_SIZE            = 20;
  public static final int    DEFAULT_SOCKET_WORKER_ACCEPT_ALIVE_MINUTE            = 5;

  /** MTS WORKER 설정 (MTSender) */
  public static final int    DEFAULT_SOCKET_WORKER_MTS_CORE_SIZE                  = 50;
  /**
   * The MTS worker count, 50, matches the MTS dispatcher pool size of 50. The MTR, SMO and MMO
   * groups use 25 workers against pools of 20.
   */
  public static final int    DEFAULT_SOCKET_WORKER_MTS_MAXIMUM_SIZE               = 50;
  public static final int    DEFAULT_SOCKET_WORKER_MTS_ALIVE_MINUTE               = 5;

  /** MTR WORKER 설정 (MT Reports Receiver) */
  public static final int    DEFAULT_SOCKET_WORKER_MTR_CORE_SIZE                  = 25;
  public static final int    DEFAULT_SOCKET_WORKER_MTR_MAXIMUM_SIZE               = 25;
  public static final int    DEFAULT_SOCKET_WORKER_MTR_ALIVE_MINUTE               = 5;

  /** SMO WORKER 설정 (SMS MO Receiver) */
  public static final int    DEFAULT_SOCKET_WORKER_SMO_CORE_SIZE                  = 25;
  public static final int    DEFAULT_SOCKET_WORKER_SMO_MAXIMUM_SIZE               = 25;
  public static final int    DEFAULT_SOCKET_WORKER_SMO_ALIVE_MINUTE               = 5;

  /** MMO WORKER 설정 (MMS MO Receiver) */
  public static final int    DEFAULT_SOCKET_WORKER_MMO_CORE_SIZE                  = 25;
  public static final int    DEFAULT_SOCKET_WORKER_MMO_MAXIMUM_SIZE               = 25;
  public static final int    DEFAULT_SOCKET_WORKER_MMO_ALIVE_MINUTE               = 5;

  /** SessionMonitoring 설정 */
  public static final int    DEFAULT_SESSION_MONITORING_INTERVAL                  = 60; // 세션모니터링 간격
  /**
   * Only the codes 1 (TimerTask) and 2 (sleeping thread) are defined for the monitoring type.
   */
  public static final int    DEFAULT_SESSION_MONITORING_TYPE                      = 1; // 세션모니터링 타입 : 1:TimerTask, 2:ThreadSleep

  /** MTSender Type 설정 */
  public static final int    DEFAULT_MTSENDER_TYPE                                = 1; // MTSender Type : 1:Normal, 2:Query Monitoring

  /** IBBRIDGE MT Sender 운영 쿼리명칭 설정 */
  public static final String DEFAULT_SPNAME_EB_SMT_TRAN_INSERT                    = "sp_eb_smt_tran_insert";               // 단문 발송
  public static final String DEFAULT_SPNAME_EB_SMT_CLIENT_INSERT                  = "sp_eb_smt_client_insert";             // 단문 결과
  public static final String DEFAULT_SPNAME_EB_SMT_TRAN_RSLT_UPDATE               = "sp_eb_smt_tran_rslt_update";          // 단문 결과발송 승인
  public static final String DEFAULT_SPNAME_EB_SMT_TRAN_RSLT_SENDUPDATE           = "sp_eb_smt_tran_rslt_sendupdate";      // 단문 결과발송 승인
  public static final String DEFAULT_SPNAME_EB_MMT_TRAN_INSERT                    = "sp_eb_mmt_tran_insert";               // 장문 발송
  public static final String DEFAULT_SPNAME_EB_MMT_CLIENT_INSERT                  = "sp_eb_mmt_client_insert";             // 장문 결과
  public static final String DEFAULT_SPNAME_EB_MMT_FILE_INSERT                    = "sp_eb_mmt_file_insert";
  public static final String DEFAULT_SPNAME_EB_MMT_TRAN_RSLT_UPDATE               = "sp_eb_mmt_tran_rslt_update";          // 장문 결과발송 승인
  public static final String DEFAULT_SPNAME_EB_MMT_TRAN_RSLT_SENDUPDATE           = "sp_eb_mmt_tran_rslt_sendupdate";      // 장문 결과발송 승인
  public static final String DEFAULT_SPNAME_EB_MON_CREATE                         = "sp_eb_mon_create";                    // 모니터링 테이블 생성
  public static final String DEFAULT_SPNAME_EB_MON_SESS_UPDATE                    = "spname.eb_mon_session_update";
  public static final String DEFAULT_SPNAME_EB_MON_SEND_UPDATE                    = "spname.eb_mon_sending_update";
  public static final String DEFAULT_SPNAME_EB_STAT_DAILY_CREATE                  = "sp_eb_stat_daily_create";             // 일통계 생성
  public static final String DEFAULT_SPNAME_EB_STAT_DAILY_EXECUTE                 = "sp_eb_stat_daily_execute";            // 일통계 집계
  public static final String DEFAULT_SPNAME_EB_STAT_MONTHLY_CREATE                = "sp_eb_stat_monthly_create";           // 월통계 생성
  public static final String DEFAULT_SPNAME_EB_STAT_MONTHLY_EXECUTE               = "sp_eb_stat_monthly_execute";          // 월통계 집계
  public static final String DEFAULT_SPNAME_EB_SMO_LOG_INSERT                     = "sp_eb_smo_log_insert";                // 단문 MO 로그 생성
  public static final String DEFAULT_SPNAME_EB_SMO_LOG_SENDUPDATE                 = "sp_eb_smo_log_sendupdate";            // 단문 MO 로그 전송완료
  public static final String DEFAULT_SPNAME_EB_MMO_LOG_INSERT                     = "sp_eb_mmo_log_insert";                // 장문 MO 로그 생성
  public static final String DEFAULT_SPNAME_EB_MMO_LOG_SENDUPDATE                 = "sp_eb_mmo_log_sendupdate";            // 장문 MO 로그 전송완료
  public static final String DEFAULT_SPNAME_EB_MMO_FILE_INSERT                    = "sp_eb_mmo_file_insert";               // 장문 MO 파일 생성
  
  public static final String DEFAULT_SPNAME_EB_BILL_STATUS_CREATE                 = "sp_eb_billing_create";                // 발송중 빌링 처리
  public static final String DEFAULT_SPNAME_EB_BILL_STATUS_SELECT                 = "sp_eb_billing_select";                // 발송전 빌링 처리
  public static final String DEFAULT_SPNAME_EB_BILL_STATUS_UPDATE                 = "sp_eb_billing_update";                // 발송중 빌링 처리
  public static final String DEFAULT_SPNAME_EB_BILL_STATUS_COMMIT                 = "sp_eb_billing_commit";                // 발송 결과 빌링 처리
  public static final String DEFAULT_SPNAME_EB_BILL_STATUS_ROLLBACK               = "sp_eb_billing_rollback";              // 발송 후 결과 빌링 처리
  
  public static final String DEFAULT_SPNAME_EB_TRAN_CREATE                        = "sp_eb_tran_info_create";             // 발송 통계
  public static final String DEFAULT_SPNAME_EB_TRAN_INSERT                        = "sp_eb_tran_info_insert";             // 결과 처리 통계
  public static final String DEFAULT_SPNAME_EB_TRAN_UPDATE                        = "sp_eb_tran_info_update";             // 결과 처리 통계
  
  /** IBBRIDGE 금지단어관련 */
  public static final String DEFAULT_SPNAME_EB_COMMON_BANLIST_SELECT              = "sp_eb_com_banlist_select";             // 금지단어 주기적 수집 관련
  public static final String DEFAULT_SPNAME_EB_COMMON_BANLIST_INIT_SELECT         = "sp_eb_com_banlist_init_select";        // 금지단어 초기수집 관련
  
  /** IBBRIDGE 인증관련*/
  public static final String DEFAULT_E3COM_CLIENTAUTH_SELECT                      = "sp_eb_e3com_clientauth_select";        // 클라이언트 인증 정보 조회 관련
  public static final String DEFAULT_E3COM_PUBKEY_REG                             = "sp_eb_e3com_pubkey_reg";               // IB클라이언트 사용자 공개키등록
  public static final String DEFAULT_E3COM_RUNINFO_SELECT                         = "sp_eb_e3com_runinfo_select";           // 시스템 운영정보 조회
  public static final String DEFAULT_E3COM_RSADDRESS_SELECT                       = "sp_eb_e3com_rsaddress_select";         // 치환정보조회
  public static final String DEFAULT_E3COM_BLOCKINFO_SELECT                       = "sp_eb_e3com_blockinfo_select";         // 차단번호정보조회
  public static final String DEFAULT_E3COM_MOINFO_SELECT                          = "sp_eb_e3com_moinfo_select";            // 수신번호정보조회

    
  /** IBBRIDGE 로그 설정 */
  public static final int    DEFAULT_BRIDGE_MONITOR_PORT                          = 3300;
  /**
   * A count of 0 turns off the socket-server listener ports per its comment.
   * CFP_DEFV_BRIDGE_LISTENER_COUNT defaults to 1 instead; the two constants are separate and do
   * not share a value.
   */
  public static final int    DEFAULT_BRIDGE_LISTENER_COUNT                        = 0;     // 소켓서버 수신포트 개수 (0개면 사용안함)
  public static final int    DEFAULT_BRIDGE_RETRY_INTERVAL                        = 10;    // 재시도 간격 10분
  public static final float  DEFAULT_BRIDGE_QUE_POLLINGINTERVAL                   = 2;     // Que Poll 간격
  public static final String DEFAULT_BRIDGE_PRIORITY_USE_VERYFAST                 = "1";   // VERY_FAST PRIORITY 사용 여부
  public static final String DEFAULT_BRIDGE_PRIORITY_USE_FAST                     = "1";   // FAST PRIORITY 사용 여부
  /**
   * The bridge send-guarantee counts are 400, 200 and 100, a 4:2:1 ratio across VERY_FAST, FAST
   * and NORMAL, with both faster priorities on. The EMMA defaults above use 10, 1 and 1 with both
   * faster priorities off.
   */
  public static final int    DEFAULT_BRIDGE_PRIORITY_CNT_VERYFAST                 = 400;   // VERY_FAST 송신보장 횟수
  public static final int    DEFAULT_BRIDGE_PRIORITY_CNT_FAST                     = 200;   // FAST 송신보장 횟수
  public static final int    DEFAULT_BRIDGE_PRIORITY_CNT_NORMAL                   = 100;   // Normal 송신보장 횟수
  public static final String DEFAULT_EMMA_ACCEPTOR_IP                             = "127.0.0.1";
  public static final int    DEFAULT_EMMA_ACCEPTOR_PORT                           = 3200;  // EMMA-A 접속 포트
  public static final int    DEFAULT_BRIDGE_MAXRETRYCOUNT                         = 2880;  // EMMA-A 접속재시도: 횟수
  public static final int    DEFAULT_BIDGE_RETRY_INTERVAL                         = 10;    // EMMA-A 접속재시도: 시간
  /**
   * This value is 30 seconds per its comment, while CFP_DEFV_BRIDGE_MONITOR_INTERVAL is 60. The
   * bridge section mixes second, minute and millisecond units, so check the unit before reusing a
   * value.
   */
  public static final int    DEFAULT_BRIDGE_MONITOR_INTERVAL                      = 30;    // 큐처리정보 갱신주기: 시간 30초
  /**
   * This 60 is in seconds per its comment, while DEFAULT_PING_INTERVAL is also 60 but in minutes.
   * The same number therefore stands for periods that differ by a factor of 60.
   */
  public static final int    DEFAULT_BRIDGE_PING_INTERVAL                         = 60;    // EMMA-A E3PING 호출주기 설정 60초
  public static final int    DEFAULT_ACCEPTOR_MONITOR_INTERVAL                    = 60;    //60초 
  public static final int    DEFAULT_BRIDGE_ALERTER_SESSION_CHECK_INTERVAL        = 60;    //60초
  /**
   * Declared long with 60L, unlike the int intervals around it, so multiplying it by 1000 stays in
   * long arithmetic.
   */
  public static final long   DEFAULT_BRUDGE_ALERTER_REFRESH_INTERVAL              = 60L;    //60초
  public static final int    DEFAULT_BRIDGE_LISTENER_RETRY_COUNT                  = 3;     //리스너 접속재시도 횟수
  /**
   * This retry wait is in milliseconds per its comment, unlike the minute-based retry intervals
   * elsewhere. Three retries at 5 ms come to about 15 ms of waiting in total.
   */
  public static final int    DEFAULT_BRIDGE_LISTENER_RETRY_INTERVAL               = 5;     //리스너 접속재시도 대기 간격(ms)
  public static final int    DEFAULT_BRIDGE_LISTENER_REBUILD_INTERVAL             = 10;    //리스너 재구성 간격(초): 모든 session 체크해서 dead session이 있으면 bridge rebuild 요청 

  /** IB BRIDGE MMS 첨부파일(MT) 디렉토리 설정 */
  public static final String DEFAULT_FILE_PATH_MMT                                = "./attach_file/mmsmt/";
  
  /** IB DB Queue 수 */
  public static final int    DEFAULT_DB_QUE_COUNT                                 = 1;
  
  
  /** HTTP USE */
  public static final String DEFAULT_HTTP_MESSAGE_CONTEXT                         = "/";                   // MESSAGE CONTEXT  
  public static final String DEFAULT_HTTP_MNEXCEL_CONTEXT                         = "/mnexcel";            // MNEXCEL CONTEXT
  public static final String DEFAULT_HTTP_MNEXCEL_RESOURCEBASE                    = "./web/app/mnexcel";   // MNEXCEL RESOURCEBASE
  public static final String DEFAULT_HTTP_MONITOR_CONTEXT                         = "/monitor";            // MONITOR CONTEXT
  public static final String DEFAULT_HTTP_MONITOR_RESOURCEBASE                    = "./web/app/monitor";   // MONITOR RESOURCEBASE
  
  /** BanListCollector interval */
  public static final int    DEFAULT_BANLIST_COLLECT_INTERVAL                     = 1200000;//20분
  /**
   * The start delay is 1 minute per its comment, while the interval above is 1,200,000, which is
   * 20 * MINUTES in milliseconds. The two values are not in the same unit.
   */
  public static final int    DEFAULT_BANLIST_COLLECT_START                        = 1;//1분
  
  /** TPS COUNTER 설정. */
  public static final int    DEFAULT_TPM_COUNT                                    = 0;     // TPS COUNTER 분당 갯수. 설정시에만 동작한다. 
  
  public static final String DEFAULT_LOGDATA_USE_QUE                              = "1";
  public static final String DEFAULT_LOGDATA_USE_RPT                              = "1";
  public static final String DEFAULT_LOGDATA_USE_FAULT                            = "1";  
  public static final String DEFAULT_LOGDATA_USE_DBRSLT                           = "1";
  
  /**
   * 60 seconds, one analysis log per minute per its comment. The hang-up value below, 180, equals
   * three of these intervals.
   */
  public static final int    DEFAULT_LOGDATA_INTERVAL                             = 60;//1분 주기로 분석 데이터 로그를 찍자.
    //Emma가 down되었는지의 여부를 판단하기 위한 주기.
  public static final int    DEFAULT_LOGDATA_HANGUP                               = 180;//3분 주기로 
  
}
