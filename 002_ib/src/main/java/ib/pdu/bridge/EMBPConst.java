/*
 * Shared constants of the EMBP protocol: version numbers, header field widths, PDU type codes,
 * optional-field tags, and code values for charsets, message types, session lines, carriers,
 * content types, cipher methods, priorities, and report and transaction types. Codes are plain
 * ints, so separate groups reuse the same numbers, and a value means something only in the field
 * it fills.
 */
package ib.pdu.bridge;

public class EMBPConst {
	
	/**
	 * Protected rather than private, so the class can be subclassed while code in other packages
	 * cannot instantiate it directly.
	 */
	protected EMBPConst(){}
	
	public static final int EMBP_VERSION_100 = 100;
	public static final int EMBP_VERSION_101 = 101;

	/**
	 * Equals the newer of the two listed versions, 101.
	 */
	public static final int EMBP_VERSION_FINAL = 101;

	/**
	 * The header size is the sum of the three field widths below: 4 type + 4 version + 12 body
	 * length = 20 bytes.
	 */
	public static final int EMBP_HEADER_SIZE = 20;
	
	public static final int EMBP_HEADER_PDU_TYPE = 4;
	
	public static final int EMBP_HEADER_PDU_VERSION = 4;
	
	public static final int EMBP_HEADER_BODY_LENGTH = 12;

	
	// embp pdu type 정의
	
	public static final int PDU_TYPE_PUBLIC_KEY_REQ = 1000;
	public static final int PDU_TYPE_PUBLIC_KEY_RES = 1001;
	
	public static final int PDU_TYPE_CLIENT_PLAIN_REQ = 1002;
	public static final int PDU_TYPE_CLIENT_PLAIN_RES = 1003;
	
	public static final int PDU_TYPE_CLIENT_HASH_SEED_REQ = 1004;
	public static final int PDU_TYPE_CLIENT_HASH_SEED_RES = 1005;
	
	public static final int PDU_TYPE_CLIENT_HASH_REQ = 1006;
	public static final int PDU_TYPE_CLIENT_HASH_RES = 1007;
	
	public static final int PDU_TYPE_SESSION_CHECK_REQ = 1008;
	public static final int PDU_TYPE_SESSION_CHECK_RES = 1009;
	
	public static final int PDU_TYPE_TRANSACTION_REQ = 1010;
	public static final int PDU_TYPE_TRANSACTION_RES = 1011;
	
	public static final int PDU_TYPE_MT_SMS_REQ = 2000;
	public static final int PDU_TYPE_MT_SMS_RES = 2001;
	
	public static final int PDU_TYPE_MT_URL_REQ = 2002;
	public static final int PDU_TYPE_MT_URL_RES = 2003;
	
	public static final int PDU_TYPE_MT_MMS_REQ = 2004;
	public static final int PDU_TYPE_MT_MMS_RES = 2005;
	
	public static final int PDU_TYPE_MT_MMS_FILE_REQ = 2006;
	public static final int PDU_TYPE_MT_MMS_FILE_RES = 2007;
	
	public static final int PDU_TYPE_MT_REPORT_REQ = 2008;
	public static final int PDU_TYPE_MT_REPORT_RES = 2009;
	
	public static final int PDU_TYPE_MT_MMS_REUSE_REQ = 2010;
	public static final int PDU_TYPE_MT_MMS_REUSE_RES = 2011;
	
	public static final int PDU_TYPE_MT_MMS_FILE_REUSE_REQ = 2012;
	public static final int PDU_TYPE_MT_MMS_FILE_REUSE_RES = 2013;
	
	public static final int PDU_TYPE_MO_SMS_REQ = 3001;
	public static final int PDU_TYPE_MO_SMS_RES = 3002;
	
	public static final int PDU_TYPE_MO_MMS_REQ = 3003;
	public static final int PDU_TYPE_MO_MMS_RES = 3004;
	
	public static final int PDU_TYPE_CRYTO_REQ = 4000;
	public static final int PDU_TYPE_CRYTO_RES = 4001;
	
	/**
	 * Optional tags run from 1000 to 1024 with 1019 to 1022 unused, INTERNAL tags from 2000 to
	 * 2019 plus 2999, then 7000, 7001 and 7100. All are distinct, but they overlap PDU type
	 * numbers such as 1000, so a tag is read only in the tag position.
	 */
	public static final int OPTIONAL_PRIORITY_TAG = 1000;
	public static final int OPTIONAL_CHARSET_TAG = 1001;
	public static final int OPTIONAL_MSG_TYPE_TAG = 1002;
	public static final int OPTIONAL_PAYMENT_CODE_TAG = 1003;
	public static final int OPTIONAL_USER_FIELD_TAG = 1004;
	public static final int OPTIONAL_EMS_TAG = 1005;

	public static final int OPTIONAL_ATTACH_FILE_KEYS_TAG = 1006;
	public static final int OPTIONAL_ATTACH_FILE_INFOS_TAG = 1007;

	public static final int OPTIONAL_TTL_TAG = 1008;
	public static final int OPTIONAL_DATE_CLIENT_REQ = 1009;
	
	public static final int OPTIONAL_HASH_SEED = 1010;
	
	public static final int OPTIONAL_ATTACH_FILE_INFO_TAG = 1011;
	public static final int OPTIONAL_REPORT_RECV_YN_TAG = 1012;
	public static final int OPTIONAL_CLIENT_GROUP_CODE = 1013;
	
	public static final int OPTIONAL_TRASACTION_SERVICE_CODE = 1014;
	public static final int OPTIONAL_TRASACTION_AMOUNT = 1015;
	
	public static final int OPTIONAL_RESERVED_YN_TAG = 1016;
	public static final int OPTIONAL_CHANGEWORD_TAG = 1017;
	
	public static final int OPTIONAL_BILLING_INFO = 1018;
	
	public static final int OPTIONAL_COUNTRY_CODE_TAG = 1023;
	public static final int OPTIONAL_CLIENT_SUB_ID = 1024;	
	
	public static final int OPTIONAL_INTERNAL_BRIDGE_KEY_TAG = 2000;
	public static final int OPTIONAL_INTERNAL_BRIDGE_RECV_TIME_TAG = 2001;
	public static final int OPTIONAL_INTERNAL_BRIDGE_SEND_TIME_TAG = 2002;
	public static final int OPTIONAL_INTERNAL_CLIENT_CODE_TAG = 2003;
	public static final int OPTIONAL_INTERNAL_REPORT_RECV_YN_TAG = 2004;
	
	public static final int OPTIONAL_INTERNAL_RS_ID_TAG = 2005;
	public static final int OPTIONAL_INTERNAL_BRIDGE_ID_TAG = 2006;
	
	public static final int OPTIONAL_INTERNAL_DIVISIONKEY_TAG	= 2007;
	public static final int OPTIONAL_INTERNAL_RECV_TIME_TAG	= 2008;	
	public static final int OPTIONAL_INTERNAL_CLIENT_GROUP_CODE_TAG	= 2009;
	public static final int OPTIONAL_INTERNAL_ATTACH_FILE_KEY_TAG	= 2010;
	public static final int OPTIONAL_INTERNAL_CREDIT_KEY_TAG	= 2011;	
	public static final int OPTIONAL_INTERNAL_CLIENT_TYPE_TAG	= 2012;	
	public static final int OPTIONAL_INTERNAL_DBQUE_KEY_TAG	= 2013;
	public static final int OPTIONAL_INTERNAL_SPAM_CHECK_YN_TAG	= 2014;
	public static final int OPTIONAL_INTERNAL_DATE_MT_REPORT_TAG	= 2015;
	public static final int OPTIONAL_INTERNAL_MT_REPORT_CODE_TAG	= 2016;
	public static final int OPTIONAL_INTERNAL_USE_TRAN_INFO_TAG = 2017;
	public static final int OPTIONAL_INTERNAL_BILL_STATUS_TAG = 2018;
	/**
	 * 2999 lies outside the 2000 to 2019 run even though it is listed before 2019.
	 */
	public static final int OPTIONAL_INTERNAL_IS_BRAOADCAST		= 2999;
	public static final int OPTIONAL_INTERNAL_TRANDBQUE_KEY_TAG = 2019;
	
	// 멀티통신사 지원을 위한 internal pdu
	public static final int OPTIONAL_INTERNAL_DIST_CLIENT_ID = 7000;
	// 멀티통신사 지원을 위한 분배건인지 여부
	public static final int OPTIONAL_INTERNAL_DIST_CODE = 7001;
	
	// 재전송 회수
	public static final int OPTIONAL_INTERNAL_RETRY_COUNT = 7100; 
	
	public static final String CHARSET_KSC_5601 = "KSC-5601";
	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String CHARSET_UTF16 = "UTF-16";
	
	public static final int MSG_TYPE_NORMAL = 1001;
	public static final int MSG_TYPE_FREE = 1002;
	public static final int MSG_TYPE_CHARGE = 1003;
	public static final int MSG_TYPE_ABROAD = 1004;
	
	/**
	 * Same numbers as EBCPConst CODE_SESSION_TYPE_* 1001 to 1004, in the same order: MT send, MT
	 * report, SMS MO, MMS MO.
	 */
	public static final int SESSION_MT_SEND_LINE = 1001;
	public static final int SESSION_MT_REPORT_LINE = 1002;
	public static final int SESSION_SMS_MO_RECEIVE_LINE = 1003;
	public static final int SESSION_MMS_MO_RECEIVE_LINE = 1004;
	
	/**
	 * CARRIER_ETC 10000 sits just below the three named carriers 10001 to 10003.
	 */
	public static final int CARRIER_ETC	= 10000;
	public static final int CARRIER_SKT	= 10001;
	public static final int CARRIER_KTF	= 10002;
	public static final int CARRIER_LGT	= 10003;
	
	/**
	 * Content and report types start at 0, unlike the 1000-based code groups.
	 */
	public static final int CONTENT_TYPE_NORMAL = 0;
	public static final int CONTENT_TYPE_IBML = 1;
	
	/**
	 * CRYTO_METHOD_NONE 1000 means no cipher; AES and SEED follow at 1001 and 1002.
	 */
	public static final int CRYTO_METHOD_NONE = 1000;
	public static final int CRYTO_METHOD_AES = 1001;
	public static final int CRYTO_METHOD_SEED = 1002;
	
	/**
	 * Priority rises with the number, REAL 3 highest and SLOW 1 lowest, so comparing values orders
	 * them by these names.
	 */
	public static final int PRIORITY_REAL = 3;
	public static final int PRIORITY_FAST = 2;
	public static final int PRIORITY_SLOW = 1;
	
	/**
	 * Report types 0 to 2 share order and values with the first three TRAN_SERVICE_TYPE codes: SMS
	 * 0, URL 1, MMS 2.
	 */
	public static final int REPORT_TYPE_SMS = 0;
	public static final int REPORT_TYPE_URL = 1;
	public static final int REPORT_TYPE_MMS = 2;
	
	/**
	 * Transaction phases: BEGIN 1000, COMMIT 1001 and ROLLBACK 1002.
	 */
	public static final int TRAN_TYPE_BEGIN	= 1000;
	public static final int TRAN_TYPE_COMMIT = 1001;
	public static final int TRAN_TYPE_ROLLBACK = 1002;
	
	/**
	 * Service types 0 to 3 are MT kinds and 4 and 5 are MO kinds. LMS has a service type but no
	 * REPORT_TYPE counterpart.
	 */
	public static final int TRAN_SERVICE_TYPE_MT_SMS = 0;
	public static final int TRAN_SERVICE_TYPE_MT_URL = 1;
	public static final int TRAN_SERVICE_TYPE_MT_MMS = 2;
	public static final int TRAN_SERVICE_TYPE_MT_LMS = 3;
	public static final int TRAN_SERVICE_TYPE_MO_SMS = 4;
	public static final int TRAN_SERVICE_TYPE_MO_MMS = 5;	

	// MT 전송시 없음
	public static final String BILL_STATUS_NO_CHARGE = "0";
	
	// 과금 대기 테이블에 보관
	public static final String BILL_STATUS_WAITING = "1";
	
	// 과금 완료
	public static final String BILL_STATUS_BILLED = "2";
	
	// 환불 완료
	public static final String BILL_STATUS_REFUNDED = "3";


}
