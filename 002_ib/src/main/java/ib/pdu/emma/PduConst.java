/*
 * Holds the shared constants of a binary message protocol: packet type codes (PT_), tag codes for
 * fields inside a packet (TC_), field length limits (ML_), byte widths of the header words and
 * value types (SIZE_), and the result, carrier, service, report, fault, priority, log and
 * delimiter codes carried in those fields. Every member is a public static final constant, and
 * there are no methods and no mutable state. Several groups reuse the same numbers, such as 1000
 * as success in three groups, so a value only means something together with the field or group it
 * belongs to.
 */
package ib.pdu.emma;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that uses it
 * when that class is compiled. After changing a value here, recompile every class that reads it,
 * or those classes keep the old number.
 */
public class PduConst {
	/**
	 * Packet type codes split into a group in the high 16 bits (0x0101 here, then 0x0102, 0x0103,
	 * 0x0104, 0x0105 and 0x0109 further down) and a counter in the low 16 bits. For this pair, as
	 * for most pairs below, the response is the request plus one: 0x01010001 + 1 = 0x01010002.
	 */
	public static final int PT_PUBLIC_KEY_REQ = 0x01010001;
	public static final int PT_PUBLIC_KEY_RES = 0x01010002;
	public static final int PT_RUN_INFO_REQ = 0x01010003;
	public static final int PT_RUN_INFO_RES = 0x01010004;
	public static final int PT_AUTH_CLIENT_REQ = 0x01010005;
	public static final int PT_AUTH_CLIENT_RES = 0x01010006;
	public static final int PT_AUTH_RS_REQ = 0x01010007;
	public static final int PT_AUTH_RS_RES = 0x01010008;
	/**
	 * This pair sits in group 0x0109, not 0x0101 like its neighbours, so a test on the high word
	 * 0x0101 does not match it; it shares 0x0109 with the PT_EMMA_LOG_SND pair, which continues at
	 * low word 0x0003.
	 */
	public static final int PT_AUTH_LOG_REQ = 0x01090001;
	public static final int PT_AUTH_LOG_RES = 0x01090002;
	public static final int PT_BLOCK_INFO_REQ = 0x01010009;
	public static final int PT_BLOCK_INFO_RES = 0x0101000A;
	public static final int PT_PUBLIC_KEY_REG_REQ = 0x0101000B;
	public static final int PT_PUBLIC_KEY_REG_RES = 0x0101000C;
	// EMMA CLIENT
	public static final int PT_EMMA_MT_SMS_REQ = 0x01020001;
	public static final int PT_EMMA_MT_SMS_RES = 0x01020002;
	public static final int PT_EMMA_MT_URL_REQ = 0x01020003;
	public static final int PT_EMMA_MT_URL_RES = 0x01020004;
	public static final int PT_EMMA_MT_MMS_REQ = 0x01020005;
	public static final int PT_EMMA_MT_MMS_RES = 0x01020006;
	public static final int PT_EMMA_MT_FILE_REQ = 0x01020007;
	public static final int PT_EMMA_MT_FILE_RES = 0x01020008;
	public static final int PT_EMMA_MT_REPORT_REQ = 0x01020009;
	public static final int PT_EMMA_MT_REPORT_RES = 0x0102000A;
	public static final int PT_EMMA_MO_SMS_REQ = 0x0202000B;
	public static final int PT_EMMA_MO_SMS_RES = 0x0102000C;
	public static final int PT_EMMA_MO_MMS_REQ = 0x0102000D;
	public static final int PT_EMMA_MO_MMS_RES = 0x0102000E;
	public static final int PT_EMMA_LOG_SND_REQ = 0x01090003;
	public static final int PT_EMMA_LOG_SND_RES = 0x01090004;
	/**
	 * The session check pair closes the client block of group 0x0102 at low words 0x000F and
	 * 0x0010.
	 */
	public static final int PT_SESSION_CHECK_REQ = 0x0102000F;
	public static final int PT_SESSION_CHECK_RES = 0x01020010;
	// GW -> CI
	public static final int PT_GW_MT_SMS_REQ = 0x01020011;
	/**
	 * The GW codes share group 0x0102 with the client codes above and take low words 0x0011 to
	 * 0x001E. A new code in this group needs an unused low word: two constants with the same value
	 * used as case labels in one switch fail to compile as duplicate labels.
	 */
	public static final int PT_GW_MT_SMS_RES = 0x01020012;
	public static final int PT_GW_MT_URL_REQ = 0x01020013;
	public static final int PT_GW_MT_URL_RES = 0x01020014;
	public static final int PT_GW_MT_MMS_REQ = 0x01020015;
	public static final int PT_GW_MT_MMS_RES = 0x01020016;
	public static final int PT_GW_MT_FILE_REQ = 0x01020017;
	public static final int PT_GW_MT_FILE_RES = 0x01020018;
	public static final int PT_GW_MT_REPORT_REQ = 0x01020019;
	public static final int PT_GW_MT_REPORT_RES = 0x0102001A;
	public static final int PT_GW_MO_SMS_REQ = 0x0102001B;
	public static final int PT_GW_MO_SMS_RES = 0x0102001C;
	public static final int PT_GW_MO_MMS_REQ = 0x0102001D;
	public static final int PT_GW_MO_MMS_RES = 0x0102001E;

	public static final int PT_EMMA_DLR_REPORT_REQ = 0x01020029;
	public static final int PT_EMMA_DLR_REPORT_RES = 0x01020030;

	// TS -> RS
	public static final int PT_TS_STATUS_REQ = 0x01030001;
	/**
	 * Group 0x0103 holds three request/response pairs at low words 0x0001 to 0x0006.
	 */
	public static final int PT_TS_STATUS_RES = 0x01030002;
	public static final int PT_RS_LIST_REQ = 0x01030003;
	public static final int PT_RS_LIST_RES = 0x01030004;
	public static final int PT_MO_ID_INFO_REQ = 0x01030005;
	public static final int PT_MO_ID_INFO_RES = 0x01030006;

	/**
	 * Group 0x0104 is used only by these two codes.
	 */
	public static final int PT_CRYPTO = 0x01040001;
	public static final int PT_CRYPTO_RES = 0x01040002;
	
	// EMMA SOCKET CLIENT
	public static final int PT_SOCKET_MT_SMS_REQ = 0x01050001;
	/**
	 * Group 0x0105 holds the socket client codes, numbered from low word 0x0001 up to 0x000C.
	 */
	public static final int PT_SOCKET_MT_URL_REQ = 0x01050003;
	public static final int PT_SOCKET_MT_MMS_REQ = 0x01050005;
	public static final int PT_SOCKET_MT_MMS_RES = 0x01050006;
	public static final int PT_SOCKET_MT_REPORT_REQ = 0x01050007;
	public static final int PT_SOCKET_MT_REPORT_RES = 0x01050008;
	public static final int PT_SOCKET_MT_CONNECT_REQ = 0x01050009;
	public static final int PT_SOCKET_MT_CONNECT_RES = 0x0105000A;
	public static final int PT_SOCKET_MT_LINK_REQ = 0x0105000B;
	public static final int PT_SOCKET_MT_LINK_RES = 0x0105000C;
	

	/**
	 * Tag codes use second bytes 0x81 to 0x89, while every packet type here uses 0x01 to 0x09. A
	 * tag group is therefore the matching packet group with bit 0x00800000 set (0x0101 becomes
	 * 0x0181, 0x0109 becomes 0x0189), and no TC value equals a PT value.
	 */
	public static final int TC_CLIENT_ID = 0x01810001;
	public static final int TC_SYMMETRICAL_KEY = 0x01810002;
	public static final int TC_CI_RV_ST = 0x01810003;
	public static final int TC_LAST_BLOCK = 0x01810004;
	public static final int TC_SESSION_TYPE = 0x01810005;
	public static final int TC_PDU_VERSION = 0x01810006;
	public static final int TC_EMMA_VERSION = 0x01810007;
	public static final int TC_SESSION_CHARSET = 0x01810008;
	public static final int TC_RS_ID = 0x01810009;
	public static final int TC_RS_ADDRESS = 0x0181000A;
	public static final int TC_USE_SMSMT = 0x0181000B;
	public static final int TC_USE_CALLBACKURL = 0x0181000C;
	public static final int TC_USE_MMSMT = 0x0181000D;
	public static final int TC_USE_SMSMO = 0x0181000E;
	public static final int TC_USE_MMSMO = 0x0181000F;
	public static final int TC_CNT_SESSION_MT = 0x01810010;
	public static final int TC_CNT_SESSION_SMSMO = 0x01810011;
	public static final int TC_CNT_SESSION_MMSMO = 0x01810012;
	public static final int TC_CNT_SESSION_REPORT = 0x01810013;
	public static final int TC_CHANGE_BLOCKINFO = 0x01810014;
	public static final int TC_BLOCK_FILENAME = 0x01810015;
	public static final int TC_BLOCK_CONTENT = 0x01810016;
	public static final int TC_CLIENT_SPAM_CHECK = 0x01810017;
	public static final int TC_CLIENT_READ_REPLY = 0x01810018;
	public static final int TC_CREDIT_CLIENT_CHECK = 0x01810019;
	public static final int TC_CREDIT_CLIENT_RESET = 0x0181001A;
	public static final int TC_CREDIT_CLIENT_CNT_GIVING = 0x0181001B;
	public static final int TC_CREDIT_CLIENT_CNT_EXTRA = 0x0181001C;
	public static final int TC_CREDIT_GROUP_CHECK = 0x0181001D;
	public static final int TC_CREDIT_GROUP_RESET = 0x0181001E;
	public static final int TC_CREDIT_GROUP_CNT_GIVING = 0x0181001F;
	public static final int TC_CREDIT_GROUP_CNT_EXTRA = 0x01810020;
	public static final int TC_CRYPTO_METHOD = 0x01810021;
	public static final int TC_CRYPTO_KEY_SIZE = 0x01810022;
	public static final int TC_RI_RV = 0x01810023;
	public static final int TC_PUBLIC_KEY = 0x01810024;
	public static final int TC_RANDOM_VALUE = 0x01810025;
	public static final int TC_CREDIT_TYPE = 0x01810026;
	public static final int TC_CREDIT_INFO = 0x01810027;
	public static final int TC_SERVER_TIME = 0x01810028;
	public static final int TC_PRIVATE_KEY = 0x01810029;

	/**
	 * The 0x0181 counter continues at 0x002A and 0x002B after TC_PRIVATE_KEY at 0x0029. Then it
	 * jumps to 0x0033 and 0x0039, so low words 0x002C to 0x0032 and 0x0034 to 0x0038 are unused in
	 * this group.
	 */
	public static final int TC_ENCRYPTED_SYMM_KEY = 0x0181002A;
	public static final int TC_ENCRYPTED_DATA = 0x0181002B;
	
	public static final int TC_CLIENT_PASSWORD = 0x01810033;
	
	public static final int TC_AUTH_IP_ADDR  = 0x01810039;
	public static final int TC_AUTH_MAC_ADDR = 0x0181003A;
	public static final int TC_AUTH_OS_INFO  = 0x0181003B;
	public static final int TC_AUTH_DB_INFO  = 0x0181003C;
	public static final int TC_AUTH_JRE_INFO = 0x0181003D;
	public static final int TC_AUTH_INSTALL_PATH = 0x0181003E;
	/**
	 * Result-code tags in groups 0x0181, 0x0182 and 0x0183 start at low word 0x1001, well above
	 * the field tags, which count up from 0x0001.
	 */
	public static final int TC_AUTH_RES_CODE = 0x01811001;

	/**
	 * Group 0x0182 holds the message field tags, numbered without gaps from low word 0x0001
	 * through 0x0045.
	 */
	public static final int TC_CLIENT_MSG_KEY = 0x01820001;
	public static final int TC_SUBJECT = 0x01820002;
	public static final int TC_CONTENT = 0x01820003;
	public static final int TC_RECIPIENT_CNT = 0x01820004;
	public static final int TC_RECIPIENT_ORDER = 0x01820005;
	public static final int TC_RECIPIENT_NET = 0x01820006;
	public static final int TC_RECIPIENT_NPSEND = 0x01820007;
	public static final int TC_COUNTRY_CODE = 0x01820008;
	public static final int TC_RECIPIENT_NUM = 0x01820009;
	public static final int TC_CHANGE_WORD = 0x0182000A;
	public static final int TC_WORD_CNT = 0x0182000B;
	public static final int TC_RECIPIENT_INFO = 0x0182000C;
	public static final int TC_MSG_CLASS = 0x0182000D;
	public static final int TC_CALLBACK = 0x0182000E;
	public static final int TC_TTL = 0x0182000F;
	public static final int TC_PRIORITY = 0x01820010;
	public static final int TC_CHARSET = 0x01820011;
	public static final int TC_ATTACH_FILE_KEY = 0x01820012;
	public static final int TC_ATTACH_FILE_NAME = 0x01820013;
	public static final int TC_ATTACH_FILE_SIZE = 0x01820014;
	public static final int TC_ATTACH_FILE_CONTENT = 0x01820015;
	public static final int TC_CARRIER = 0x01820016;
	public static final int TC_MO_RECIPIENT = 0x01820017;
	public static final int TC_MO_ORIGINATOR = 0x01820018;
	public static final int TC_MO_CALLBACK = 0x01820019;
	public static final int TC_DATE_CLIENT_REQ = 0x0182001A;
	public static final int TC_DATE_TSRECV = 0x0182001B;
	public static final int TC_DATE_TSSENT = 0x0182001C;
	public static final int TC_DATE_TSRSLTRECV = 0x0182001D;
	public static final int TC_DATE_RSLT = 0x0182001E;
	public static final int TC_DATE_TSRSLTSENT = 0x0182001F;
	public static final int TC_DATE_MO = 0x01820020;
	public static final int TC_DATE_MO_TSRECV = 0x01820021;
	public static final int TC_DATE_MO_TSSENT = 0x01820022;
	public static final int TC_DATE_MO_RSRECV = 0x01820023;
	public static final int TC_DATE_MO_RSSENT = 0x01820024;
	public static final int TC_RS_MSG_KEY = 0x01820025;
	public static final int TC_CLIENT_CODE = 0x01820026;
	public static final int TC_ROUTE_GROUP = 0x01820027;
	public static final int TC_NUMBER_PORTED = 0x01820028;
	public static final int TC_TSCODE = 0x01820029;
	public static final int TC_NP_RESULT = 0x0182002A;
	public static final int TC_CARRIER_KEY = 0x0182002B;
	public static final int TC_MSG_TYPE = 0x0182002C;
	public static final int TC_ATTACH_FILE_INFO = 0x0182002D;
	public static final int TC_CLIENT_GRP_CODE = 0x0182002E;
	public static final int TC_REPORT_TYPE = 0x0182002F;
	public static final int TC_PDU_TYPE = 0x01820030;
	public static final int TC_RECIPIENTS = 0x01820031;
	public static final int TC_REPLACE_WORDS = 0x01820032;
	public static final int TC_ATTACH_FILE_INFOS = 0x01820033;
	public static final int TC_ATTACH_FILE_KEYS = 0x01820034;
	public static final int TC_ATTACH_FILE_CNT = 0x01820035;
	public static final int TC_FAULT_INFO = 0x01820036;
	public static final int TC_FAULT_TYPE = 0x01820037;
	public static final int TC_FAULT_VALUE = 0x01820038;
	public static final int TC_FAULT_SRC = 0x01820039;
	public static final int TC_RMDF = 0x0182003A;
	public static final int TC_MO_RECIPIENT_CNT = 0x0182003B;
	public static final int TC_ATTACH_FILE_CARRIER = 0x0182003C;
	public static final int TC_PAYMENT_CODE = 0x0182003D;
	public static final int TC_EMMA_TAG = 0x0182003E;
	public static final int TC_ALERT_ID = 0x0182003F;
	public static final int TC_ALERT_CODE = 0x01820040;
	public static final int TC_CLIENT_CODE_CNT = 0x01820041;
	public static final int TC_EMS_TYPE = 0x01820042;
	public static final int TC_CONTENT_INFO = 0x01820043;
	public static final int TC_CONTENT_TYPE = 0x01820044;
	public static final int TC_BRIDGE_TAG = 0x01820045;
	/**
	 * This tag jumps to low word 0x0051, leaving 0x0046 to 0x0050 unused in group 0x0182. The name
	 * is spelled as it stands, so any reference must use the same spelling.
	 */
	public static final int TC_ORIGIN_COMANY_ID = 0x01820051;
	
	/**
	 * These five result tags take low words 0x1001 to 0x1005 in group 0x0182.
	 */
	public static final int TC_MT_RES_CODE = 0x01821001;
	public static final int TC_MT_REPORT_CODE_IB = 0x01821002;
	public static final int TC_MT_REPORT_CODE_NET = 0x01821003;
	public static final int TC_MO_RES_CODE = 0x01821004;
	public static final int TC_MT_RES_CNT = 0x01821005;
	
	/**
	 * Group 0x0183 numbers its field tags 0x0001 to 0x000A and its single result tag
	 * TC_INFO_RES_CODE at 0x1001.
	 */
	public static final int TC_TSINFO_RECV_ADDRESS = 0x01830001;
	public static final int TC_CLIENT_MO_INFO = 0x01830002;
	public static final int TC_VIDEO_FORMAT = 0x01830003;
	public static final int TC_RS_MO_RECV_ADDRESS = 0x01830004;
	public static final int TC_TS_STATUS_INFO = 0x01830005;
	public static final int TC_CARRIER_CONNECTED = 0x01830006;
	public static final int TC_AVERAGE_SENT_CNT = 0x01830007;
	public static final int TC_STANDBY_CNT = 0x01830008;
	public static final int TC_DELAYED_TIME  = 0x01830009;
	public static final int TC_RS_ADDR_TYPE  = 0x0183000A;
	
	public static final int TC_INFO_RES_CODE = 0x01831001;

	/**
	 * Group 0x0184 holds only this one tag.
	 */
	public static final int TC_ENCRYPTED_TLV = 0x01840001;
	
	public static final int TC_USER_ID = 0x01850001;
	public static final int TC_SOCK_ETC1 = 0x01850002;	
	
	/**
	 * Group 0x0189 numbers its tags 0x0001 to 0x0004, and its result tag TC_LOG_RES_CODE uses low
	 * word 0x000A rather than the 0x1001 form of the other groups. A test for result tags by low
	 * word >= 0x1000 would not match it.
	 */
	public static final int TC_SERVERITY_LEVEL = 0x01890001;
	public static final int TC_LOG_DATA_FORMAT = 0x01890002;
	public static final int TC_LOG_DATA = 0x01890003;
	public static final int TC_LOG_DATA_TYPE = 0x01890004;
	public static final int TC_LOG_RES_CODE = 0x0189000A;
	
	

	/* 길이정의 */
	public static final int ML_CLIENT_ID = 20;
	/**
	 * ML_LAST_BLOCK and ML_BLOCK_FILENAME are both 36, so a value held in one fits the other's
	 * limit.
	 */
	public static final int ML_LAST_BLOCK = 36;
	/**
	 * This has the same width as ML_IP_ADDRESS (24). 24 characters hold the longest dotted IPv4
	 * text, 15 characters, but not a full 39-character IPv6 address.
	 */
	public static final int ML_RS_ADDRESS = 24;
	public static final int ML_BLOCK_FILENAME = 36;
	public static final int ML_RS_ID = 20;
	/**
	 * The four-character session types "SMOR" and "MMOR" fill this limit exactly, while "MTS",
	 * "MTR" and "LDS" leave one position spare.
	 */
	public static final int ML_SESSION_TYPE = 4;
	public static final int ML_PDU_VERSION = 16;
	public static final int ML_EMMA_VERSION = 16;
	public static final int ML_SESSION_CHARSET = 16;
	public static final int ML_COUNTRY_CODE = 8;
	/**
	 * The longest priority string, "VF", is 2 characters and fills this limit exactly.
	 */
	public static final int ML_PRIORITY = 2;
	public static final int ML_CHARSET = 8;
	public static final int ML_CARRIER = 4;
	/**
	 * Each RSLT_ code string below, numeric or E-prefixed, is exactly 4 characters, matching this
	 * width.
	 */
	public static final int ML_MT_REPORT_CODE_IB = 4;
	public static final int ML_RMDF = 1;
	/**
	 * Same limit as ML_CLIENT_ID and ML_RS_ID, 20.
	 */
	public static final int ML_FAULT_SRC = 20;

	/** IP 주소 길이 */
	public static final int ML_IP_ADDRESS = 24;

	public static final int SIZE_TAG = 4;	// PT, TC : Uint Type 4 bytes
	public static final int SIZE_LEN = 4;	// L : Uint Type 4 bytes
	public static final int SIZE_UINT16 = 2;
	public static final int SIZE_UINT32 = 4;
	/**
	 * Java has no unsigned types, so an unsigned value read into a signed Java type turns negative
	 * past its top bit. For example, 0x80000000 read as a 32-bit int is -2147483648. Every PT and
	 * TC code here is below 0x80000000, so each fits a positive int.
	 */
	public static final int SIZE_UINT64 = 8;
	public static final int SIZE_BYTE = 1;
	/**
	 * A protocol char takes one byte, half the two bytes of a Java char, so text has to be encoded
	 * to bytes before it is counted against these widths.
	 */
	public static final int SIZE_CHAR = 1;
	public static final int SIZE_HEAD = 8;	// PT + Data Length 길이

	/** 로그 응답 Code */
	public static final int LOG_RES_CODE_SUCCESS = 1000;
	/**
	 * LOG_RES_CODE_SUCCESS, AUTH_RES_CODE_SUCCESS and MT_RES_CODE_SUCCESS are all 1000, so an int
	 * result code can only be checked against the group that matches the tag it came from.
	 */
	public static final int LOG_RES_CODE_FAIL    = 1001;
	
	/** Auth inc1 인증 Response Code */
	public static final int AUTH_RES_CODE_SUCCESS = 1000;
	/**
	 * Authentication results run from 1000 to 1009, and 1001 to 1006 reuse numbers that mean
	 * different failures in the MT_RES_CODE_ group.
	 */
	public static final int AUTH_RES_CODE_NOID    = 1001;
	public static final int AUTH_RES_CODE_AUTH_FAIL = 1002;
	public static final int AUTH_RES_CODE_SERVER_FAIL = 1003;
	public static final int AUTH_RES_CODE_PWD_FAIL = 1004;
	public static final int AUTH_RES_CODE_KEY_ALREADY_REG_FAIL = 1005;
	public static final int AUTH_RES_CODE_PUBLICKEY_DUPLICATION_FAIL = 1006;
	// 추가 inc1 인증
	public static final int AUTH_RES_CODE_IPADDR_FAIL      = 1007;
	public static final int AUTH_RES_CODE_MACADDR_FAIL     = 1008;
	public static final int AUTH_RES_CODE_REJECTION_FAIL   = 1009;
	

	/** 암호화 방식 */
	public static final int CRYPTO_METHOD_NONE = 1000;
	/**
	 * CRYPTO_METHOD_NONE is 1000, AES 1001 and SEED 1002. These numbers collide with the success
	 * and failure codes, so a method value must only be compared with other CRYPTO_METHOD_
	 * constants.
	 */
	public static final int CRYPTO_METHOD_AES = 1001;
	public static final int CRYPTO_METHOD_SEED = 1002;

	/** PDU 코드 성공 코드 */
	public static final int MT_RES_CODE_SUCCESS = 1000;

	/* PDU 실패 코드 */
	/** 서버 장애 및 부하 초과로 실패 */
	public static final int MT_RES_CODE_SERVER_BUSY = 1001;
	/** 수신자 번호오류 */
	public static final int MT_RES_CODE_RECIPIENT_NUM_FAIL = 1002;
	/** 콜백 번호 오류 */
	public static final int MT_RES_CODE_CALLBACK_NUM_FAIL = 1003;
	/** 스팸 필터에 의한 전송 차단 */
	public static final int MT_RES_CODE_SPAM = 1004;
	/** 사용 개수 초과로 메시지 등록 실패 */
	public static final int MT_RES_CODE_USE_COUNT_EXCEED = 1005;
	/** 첨부 파일 없음 */
	public static final int MT_RES_CODE_ATTATCH_FILE_NOT_EXIST = 1006;
	/** 첨부 파일 중복 존재 */
	public static final int MT_RES_CODE_ATTATCH_FILE_EXIST = 1007;
	/** 첨부 파일을 저장하는데 실패 */
	public static final int MT_RES_CODE_ATTATCH_FILE_SAVE_FAIL = 1008;
	/** 클라이언트 메시지 키가 없음 */
	public static final int MT_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST = 1009;
	/** 본문정보가 없음 */
	public static final int MT_RES_CODE_NOT_EXIST_CONTENT = 1010;
	/** 콜백번호가 없음 */
	public static final int MT_RES_CODE_NOT_EXIST_CALLBACK = 1011;
	/** 메시지 수신자 정보가 없음 */
	public static final int MT_RES_CODE_NOT_EXIST_RECIPIENT_INFO = 1012;
	/** 제목 정보가 없음 */
	public static final int MT_RES_CODE_NOT_EXIST_SUBJECT = 1013;
	/** 첨부파일이 있는데 ATTACH FILE KEY가 없음 */
	public static final int MT_RES_CODE_ATTATCH_FILE_KEY_NOT_EXIST = 1014;
	/** 첨부 파일에 존재하는데 이름이 없음 */
	public static final int MT_RES_CODE_ATTATCH_FILE_NAME_NOT_EXIST = 1015;
	/** 첨부 파일에 존재하는데 크기가 없음 */
	public static final int MT_RES_CODE_ATTATCH_FILE_SIZE_NOT_EXIST = 1016;
	/** 첨부 파일 정보는 있는데 첨부파일이 없음 */
	public static final int MT_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST = 1017;
	/** 전송 인증 정보가 없음 */
	public static final int MT_RES_CODE_SEND_AUTH_NOT_EXIST = 1018;
	/** TTL 초과 오류 */
	public static final int MT_RES_CODE_TTL_OUT = 1019;
	/** 문자셋이 맞지 않음 */
	public static final int MT_RES_CODE_CHARSET_CONVERSION_ERROR = 1020;

	/** 첨부 파일 CARRIER 정보 구분 */
	public static final int IB_FILE_CARRIER_ALL = -1;
	/**
	 * The specific carriers are single bits, 1, 2 and 4, so they can be OR-ed together, for
	 * example 1 | 4 = 5. IB_FILE_CARRIER_ALL is -1, which in two's complement has every bit set,
	 * so a bitwise AND of it with any of these flags is nonzero.
	 */
	public static final int IB_FILE_CARRIER_SKT = 1;
	public static final int IB_FILE_CARRIER_KTF = 2;
	public static final int IB_FILE_CARRIER_LGT = 4;

	/** CARRIER 정보 구분 */
	public static final int CARRIER_ETC = 10000;
	/**
	 * This numbering is separate from the IB_FILE_CARRIER_ flags: CARRIER_SKT is 10001 where the
	 * file flag is 1. The value 10001 also equals FAULT_TYPE_DB, so a carrier value cannot be told
	 * apart by number alone.
	 */
	public static final int CARRIER_SKT = 10001;
	public static final int CARRIER_KTF = 10002;
	public static final int CARRIER_LGT = 10003;

	/** 세션 타입 구분 */
	public static final String SESSION_TYPE_MTS  = "MTS";	// SMSMT
	/**
	 * Session types are Strings, so compare them with equals rather than ==. Their lengths (3 or
	 * 4) stay within ML_SESSION_TYPE.
	 */
	public static final String SESSION_TYPE_MTR  = "MTR";	// Report
	public static final String SESSION_TYPE_SMOR = "SMOR";
	public static final String SESSION_TYPE_MMOR = "MMOR";
	public static final String SESSION_TYPE_LDS  = "LDS";	// Load SMSMT

	/** 응답 코드 Y/N 정보 */
	public static final char CODE_YES = 'Y';
	/**
	 * These are single chars, not Strings, so they are compared with == and take SIZE_CHAR, one
	 * byte, on the wire.
	 */
	public static final char CODE_NO = 'N';

	/** 서비스 타입 정보 */
	public static final String SERVICE_TYPE_SMSMT = "0";
	/**
	 * Service types are numeric text compared as Strings. In lexical order "10" and "11" sort
	 * before "2", so sorting or range tests on these values need Integer.parseInt first.
	 */
	public static final String SERVICE_TYPE_URL = "1";
	public static final String SERVICE_TYPE_MMSMT = "2";
	public static final String SERVICE_TYPE_LMS  = "3";
	public static final String SERVICE_TYPE_SMSMO = "4";
	public static final String SERVICE_TYPE_MMSMO = "5";
	public static final String SERVICE_TYPE_FILE =  "10";
	public static final String SERVICE_TYPE_REPORT =  "11";

	/** REPORT TYPE 정보 */
	public static final int REPORT_TYPE_SMT = 1001;
	/**
	 * These report types are the ints 1001 to 1003, which are also MT_RES_CODE_ failure values, so
	 * they are only meaningful in a report-type field.
	 */
	public static final int REPORT_TYPE_URL = 1002;
	public static final int REPORT_TYPE_MMT = 1003;

	/** Fault Type 정보 */
	public static final int FAULT_TYPE_DB = 10001;
	/**
	 * These fault types run from 10001 to 10005, and 10001 to 10003 coincide with the CARRIER_
	 * codes.
	 */
	public static final int FAULT_TYPE_FILE = 10002;
	public static final int FAULT_TYPE_CONNECTION = 10003;
	public static final int FAULT_TYPE_MONTHLY_CREDIT_EXCEED = 10004;
	public static final int FAULT_TYPE_DAILY_CREDIT_EXCEED = 10005;
	
	/** 우선순위 구분 */
	public static final String PRIORITY_VF = "VF";
	/**
	 * Priority codes are one or two characters long and fit ML_PRIORITY (2).
	 */
	public static final String PRIORITY_F = "F";
	public static final String PRIORITY_S = "S";
	
	/**
	 * 이통사의 단말기전송결과, 이동통신망 전송결과, EMMA의 전송결과를 포함한다.
	 * #. EMMA는 E코드로 시작한다.
	 */
	/** 전송 성공코드 */
	public static final String RSLT_SUCCESS = "1000";
	/** 시간 초과 */
	public static final String RSLT_TIMEOUT = "2000";
	/** 이통망 서비스 제한 or 실패 */
	public static final String RSLT_CARRIER_NET = "2001";
	/** 이통사 서비스 제한 or 실패 */
	public static final String RSLT_CARRIER_TERM = "2002";
	/** 단말 전원 꺼진 상태 */
	public static final String RSLT_TERM_OFF = "2003";
	/** 단말기 메시지 초과 Memory Full */
	public static final String RSLT_TERM_FULL = "2004";
	/** 단말기 일시적인 Radio Shade */
	public static final String RSLT_TERM_SHADE = "2005";
	/** 도착 전에 메시지가 이동통신망에서 삭제된 경우 */
	public static final String RSLT_MSG_DELETED = "2006";
	/** 단말기 이외의 SMSC 오류 */
	public static final String RSLT_TERM_TEMP_ERROR = "2007";
	/** 도달할 수 없는 메시지 처리 실패 */
	public static final String RSLT_UNDELIVERABLE = "3000";
	/** 단말기 도달 불가 */
	public static final String RSLT_NO_DESTINATION = "3001";
	/** 단말기 성인 인증 실패 */
	public static final String RSLT_ADULT_AUTH_FAIL = "3002";
	/** 단말기 수신 가능 메시지 형식 오류 */
	public static final String RSLT_RECP_FORM_ERROR = "3003";
	/** 단말기 일시 휴지 상태 */
	public static final String RSLT_TERM_TEMP_SUSPEND = "3004";
	/** 단말기 수신 불가 */
	public static final String RSLT_TERM_CALLING = "3005";
	/** 단말기 수신 Reject */
	public static final String RSLT_TERM_REFUSE = "3006";
	/** Class1 메시지 지원되지 않아 전송 실패 */
	public static final String RSLT_NOT_SUPPORT_CBU = "3007";
	/** 단말기 기타 오류 */
	public static final String RSLT_TERM_ETC_ERROR = "3008";
	/** 단말기 도착 메시지 형식 오류 */
	public static final String RSLT_MSG_FORM_ERROR = "3009";
	/** 단말 MMS 서비스 지원되지 않음 */
	public static final String RSLT_NOT_SUPPORT_MMS = "3010";
	/** 전송 서버 오류 */
	public static final String RSLT_SERVER_ERROR = "3011";
	/** 스팸 필터 차단*/
	public static final String RSLT_SPAM = "3012";
	/** 서비스 사용 불가능*/
	public static final String RSLT_SERVICE_DENIED = "3013";
	/** 기타 */
	public static final String RSLT_ETC = "3014";
	/** 발송 경로 없음*/
	public static final String RSLT_NO_ROUTE = "3015";
	/** 첨부 파일 크기 오류*/
	public static final String RSLT_ATTACH_FILE_SIZE_ERR = "3016";
	/** NP 조회 오류 */
	public static final String RSLT_NP = "4000";
	/** NP SKT 조회 오류 */
	public static final String RSLT_NP_SKT = "4001";
	/** NP KTF 조회 오류 */
	public static final String RSLT_NP_KTF = "4002";
	/** NP LGT 조회 오류 */
	public static final String RSLT_NP_LGT = "4003";
	/** 사업자 개통 정보 조회 실패 NPDB 장애*/
	public static final String RSLT_QUERY_FAIL_NPDB = "4004";
	/** RSLT_SMS_RESEND_REQUIRE*/
	public static final String RSLT_RESEND_REQUEST = "5000";
	/** RSLT_TEMP_SERVICE_DISABLED*/
	public static final String RSLT_TEMP_SVC_DISABLE = "5001";
	/** RSLT_TOO_MANY_MDN_FOR_UR*/
	public static final String RSLT_TOO_MANY_MDN = "5002";
	/** RSLT_TOO_FAST_REQUEST*/
	public static final String RSLT_TOOFAST = "5003";
	/** RSLT_MDN_DUPLICATE*/
	public static final String RSLT_MDN_DUPLICATE = "5004";
	/** RSLT_EMMA_PARSE_ERROR */
	public static final String RSLT_PARSE_ERROR = "9001";
	/**
	 * EMMA 실패 코드
	 */
	public static final String RSLT_ERR_MANDATORY_MT_PR = "E900";	
	/**
	 * The EMMA failure codes start with the letter E, so Integer.parseInt on them throws
	 * NumberFormatException. Code that turns result strings into numbers has to test for this
	 * prefix before parsing.
	 */
	public static final String RSLT_ERR_MSG_RECIPIENT = "E901";	
	public static final String RSLT_ERR_MANDATORY_RECIPIENT_ORDER = "E902";	
	public static final String RSLT_ERR_MANDATORY_SUBJECT = "E903";	
	public static final String RSLT_ERR_MANDATORY_CONTENT = "E904";	
	public static final String RSLT_ERR_MANDATORY_CALLBACK = "E905";	
	public static final String RSLT_ERR_MANDATORY_CLIENTMSGKEY = "E906";	
	public static final String RSLT_ERR_MANDATORY_BROADCASTYN = "E907";	
	public static final String RSLT_ERR_MANDATORY_SERVICE_TYPE = "E908";	
	public static final String RSLT_ERR_MANDATORY_REQUEST_DATETIME = "E909";	
	public static final String RSLT_ERR_MANDATORY_TTL = "E910";	
	public static final String RSLT_ERR_FILE_NO_EXTENSION = "E911";
	public static final String RSLT_ERR_FILE_NOT_EXIST = "E912";
	public static final String RSLT_ERR_FILE_SIZE_ZERO = "E913";
	public static final String RSLT_ERR_FILE_DB_NOT_EXIST = "E914";
	public static final String RSLT_ERR_DUPLICATED_MSG = "E915";
	public static final String RSLT_EMMA_SPAM_AUTH = "E916";
	public static final String RSLT_EMMA_SPAM_DB = "E917";
	public static final String RSLT_EMMA_ERR_MTT_CALLBACK = "E918";
	public static final String RSLT_EMMA_BLOCK_RUNTIME = "E919";
	public static final String RSLT_EMMA_LMS_FILE_EXIST = "E920";
	public static final String RSLT_EMMA_MMS_FILE_NOT_EXIST = "E921";
	public static final String RSLT_EMMA_CHANGEWORD_RESERVED_WORD = "E922";
	public static final String RSLT_EMMA_QUEUE_FAULT = "E923";
	/**
	 * E999 is the catch-all after the numbered E codes, which run without gaps from E900 to E923.
	 */
	public static final String RSLT_EMMA_ETC = "E999";	// 기타	

	/**
	 * This is the character with value 0, the same as '\0'.
	 */
	public static final char DELIM_NULL = 0x00;	

	/** 로그 데이터 형식 */
	public static final int LOG_DATA_FORMAT_JSON = 0;
	
	/**
	 * Severity numbers rise from 0 for EMERGENCY to 7 for DEBUG. A threshold test such as level <=
	 * LOG_SEVERITY_LEVEL_WARNING (4) keeps EMERGENCY through WARNING and drops NOTICE,
	 * INFORMATIONAL and DEBUG.
	 */
	public static final int LOG_SEVERITY_LEVEL_EMERGENCY     = 0;
	public static final int LOG_SEVERITY_LEVEL_ALERT         = 1;
	public static final int LOG_SEVERITY_LEVEL_CRITICAL      = 2;
	public static final int LOG_SEVERITY_LEVEL_ERROR         = 3;
	public static final int LOG_SEVERITY_LEVEL_WARNING       = 4;
	public static final int LOG_SEVERITY_LEVEL_NOTICE        = 5;
	public static final int LOG_SEVERITY_LEVEL_INFORMATIONAL = 6;
	public static final int LOG_SEVERITY_LEVEL_DEBUG         = 7;

	// 로그 데이터 타입
	public static final String LOG_DATA_TYPE_SERVICE_SIGNAL_START      = "Start";
	/**
	 * These log data types are plain text and some contain spaces, such as "Report receive rate".
	 * Code that splits on whitespace would break these values apart.
	 */
	public static final String LOG_DATA_TYPE_SERVICE_SIGNAL_SHUTDOWN   = "Shutdown";
	public static final String LOG_DATA_TYPE_REPORT_RECEIVE_RATE       = "Report receive rate";
	public static final String LOG_DATA_TYPE_REPORT_SUCCESS_RATE       = "Report success rate";	
	public static final String LOG_DATA_TYPE_QUE_COUNT                 = "Queue count";
	public static final String LOG_DATA_TYPE_QUE_SIZE                  = "Queue size";
	public static final String LOG_DATA_TYPE_REPORT_WARN               = "Report update";	
	public static final String LOG_DATA_TYPE_DB_EXCEPTION              = "DB";	
	public static final String LOG_DATA_TYPE_QUE_EXCEPTION             = "Queue";	
	public static final String LOG_DATA_TYPE_PDU_EXCEPTION 			  = "PDU";	
	public static final String LOG_DATA_TYPE_FILE_EXCEPTION            = "Attach file";	
	public static final String LOG_DATA_TYPE_SERVICE_HANGUP 	     = "Service";
	
	public static final String DELIM_COLON = ":";
	public static final String DELIM_AT = "@";
	public static final String DELIM_UNDERBAR = "_";
	public static final String DELIM_FILEPATH = "/";	
	/**
	 * String.split treats its argument as a regular expression, and "|" there means an empty
	 * alternative. split(DELIM_PIPE) therefore breaks the text between every character; use
	 * Pattern.quote(DELIM_PIPE) or "\\|" instead.
	 */
	public static final String DELIM_PIPE = "|";
	/**
	 * As a regular expression "?" has nothing to repeat, so split(DELIM_QUESTION) throws
	 * PatternSyntaxException; quote it with Pattern.quote before splitting.
	 */
	public static final String DELIM_QUESTION = "?";
}
