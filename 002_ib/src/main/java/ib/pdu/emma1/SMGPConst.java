/*
 * Holds the shared text constants of a line-based packet format. Each packet starts with one of
 * the BEGIN header lines, carries NAME:value field lines and ends with an END line, and every line
 * is closed by CRLF. The SMGPdu subclasses build packets by appending these prefixes and values.
 * They parse packets by matching a line with startsWith on a prefix and taking the substring after
 * it. Result codes and messages are plain strings meant to be carried as field values, and the two
 * charset names are the only values the connect packet keeps.
 */
package ib.pdu.emma1;

public class SMGPConst {
	public static final int SESSION_MT_SEND_LINE			= 1001;
	public static final int SESSION_MT_REPORT_LINE			= 1002;
	public static final int SESSION_SMS_MO_RECEIVE_LINE		= 1003;

	public static final String SESSION_TYPE_AUTH	= "BEGIN AUTH";
	public static final String SESSION_TYPE_CONNECT	= "BEGIN CONNECT";
	public static final String SESSION_TYPE_SMS	= "BEGIN SEND";
	public static final String SESSION_TYPE_URL	= "BEGIN URL";
	public static final String SESSION_TYPE_REPORT	= "BEGIN REPORT";
	public static final String SESSION_TYPE_ACK	= "BEGIN ACK";
	public static final String SESSION_TYPE_PING	= "BEGIN PING";
	public static final String SESSION_TYPE_PONG	= "BEGIN PONG";
	public static final String SESSION_TYPE_MO		= "BEGIN MO";
	public static final String SESSION_TYPE_MMSMO	= "BEGIN MMSMO";
	/**
	 * Decoders test this with startsWith after the field prefixes, so any unmatched line beginning
	 * with END ends the parse and later lines are ignored.
	 */
	public static final String SESSION_END			= "END";
	
	/**
	 * Appended after every header, field and END line when packets are built;
	 * BufferedReader.readLine strips it again when they are parsed.
	 */
	public static final String NEWLINE = "\r\n";

	/**
	 * Field prefixes include the colon, so the value is the substring from the prefix length on;
	 * for example ID:abc gives abc, with no trimming unless a decoder trims it itself.
	 */
	public static final String DATA_ID = "ID:";
	public static final String DATA_PASSWORD = "PASSWORD:";
	public static final String DATA_REPORTLINE = "REPORTLINE:";
	public static final String DATA_CHARSET = "CHARSET:";
	public static final String DATA_VERSION = "VERSION:";
	public static final String DATA_AGENT    = "AGENT:";
	public static final String DATA_RECEIVERNUM = "RECEIVERNUM:";
	public static final String DATA_DATA = "DATA:";
	public static final String DATA_CALLBACK = "CALLBACK:";
	public static final String DATA_KEY = "KEY:";
	public static final String DATA_CODE = "CODE:";
	public static final String DATA_DATE = "DATE:";
	public static final String DATA_NET 	= "NET:";
	
	// 결과코드
	public static final String RSLT_SUCCESS = "100";				// 결과성공
	/**
	 * Codes are three-digit strings rather than ints, so they are compared with equals and written
	 * into fields as they are.
	 */
	public static final String RSLT_FAIL = "200";
	public static final String RSLT_FAIL_SEND = "300";				// 전송실패
	public static final String RSLT_FAIL_TIMEOUT = "400";			// 전송기간초과
	public static final String RSLT_FAIL_HANDSET_BUSY = "401";
	public static final String RSLT_FAIL_HANDSET_SHADE = "402";
	public static final String RSLT_FAIL_HANDSET_OFF = "403";		// 단말기 전원꺼짐
	public static final String RSLT_FAIL_HANDSET_FULL = "404";		// 단말기 메모리 부족
	public static final String RSLT_FAIL_INVALID = "410";			// 유효하지 않은 요청
	public static final String RSLT_FAIL_HANDSET_INVALID = "411";	// 단말기 번호 비정상
	public static final String RSLT_FAIL_HANDSET_ERROR = "412";
	public static final String RSLT_FAIL_HANDSET_REFUSE = "413";	// 메시지 전송 거절
	public static final String RSLT_FAIL_UNKNOWN_ERROR = "414";		// 알 수 없는
	public static final String RSLT_FAIL_SMC_ERROR = "415";			// SMC 전달문제
	public static final String RSLT_FAIL_SMTS_FORMAT_ERROR = "416";	//sMTS 과금포멧 오류
	public static final String RSLT_FAIL_HANDSET_NO_SERVICE = "417";
	public static final String RSLT_FAIL_HANDSET_DENIED = "418";
	public static final String RSLT_FAIL_SMC_USER_DELETE = "419";
	public static final String RSLT_FAIL_VERSION_ERROR = "500";		// 처리안된 알수없는 version
	public static final String RSLT_FAIL_PACKET_ERROR = "501";		// 처리안된 요청 패킷
	
	// 결과메시지
	public static final String MSG_RSLT_CONNECT_SUCCESS = "Success Connect";		// 결과성공
	public static final String MSG_RSLT_CONNECT_FAIL = "Not Authenticate";

	public static final String MSG_RSLT_SEND_SUCCESS = "Success";					//성공
	public static final String MSG_RSLT_SEND_FAIL_INVALID_PHONE = "Invalid Phone Number";		//잘못된 번호
	public static final String MSG_RSLT_SEND_FAIL_SPAM_CHECKED = "Spam checked";
	public static final String MSG_RSLT_SEND_FAIL_SERVER_BUSY = "Server busy";
	public static final String MSG_RSLT_SEND_FAIL_NO_EXTRA_CREDIT = "No Extra Credit";
	public static final String MSG_RSLT_SEND_FAIL_NOT_SUPPORTED_URL = "Not Support URL";	//URL 지원불가
	public static final String MSG_RSLT_SEND_FAIL_INVALID_FIELD = "Invalid Field Value";		//field value 정의 오류
	public static final String MSG_RSLT_SEND_FAIL_NO_AUTHORITY = "No Authority";			//권한이 없음
	
	public static final String MSG_RSLT_REPORT_SUCCESS = "Success";					
	public static final String MSG_RSLT_REPORT_FAIL = "Failure";			
	public static final String MSG_RSLT_REPORT_FATAL = "Permanent error";		
	public static final String MSG_RSLT_REPORT_PROCESSING = "In processing";	
	
	
	public static final String MSG_RSLT_COMMON_NOT_SUPPORTED_PDU = "Not Supported Packet";					//지원하지 않는 패킷 타입
	
	/**
	 * SMGPduConnect keeps a requested charset only if, after trim and upper-casing, it equals one
	 * of these two names, and falls back to EUC-KR otherwise.
	 */
	public static final String CHARSET_UTF_8 = "UTF-8";
	public static final String CHARSET_KSC_5601 = "EUC-KR";
}
