/*
 * Holds the numeric response codes for authentication and for send (MT) requests, and turns a code
 * into a display string of the form code, colon, Korean description. The two groups reuse the same
 * numbers 1000 to 1005, so a number has a meaning only together with the method used to describe
 * it.
 */
package ib.frame.util;

public class CodeStringUtil {
	/** 인증 관련 응답 코드 */
	/** 성공 **/
	public static final int AUTH_RES_CODE_SUCCESS = 1000;
	/** ID 존재하지 않음 **/
	public static final int AUTH_RES_CODE_NOID = 1001;
	/** 인증 오류 **/
	public static final int AUTH_RES_CODE_AUTH_FAIL = 1002;
	/** 서버 내부 오류(DB 접속 실패 등) **/
	public static final int AUTH_RES_CODE_SERVER_FAIL = 1003;
	/** 클라이언트 패스워드 틀림 **/
	public static final int AUTH_RES_CODE_PWD_FAIL = 1004;
	/***  서비스 중인 SESSION TYPE이 아님 ***/
	public static final int AUTH_RES_CODE_SESSION_NOT_EXIST = 1005;
	
	
	/** 발송 관련 응답 코드 **/
	/** 성공 **/
	public static final int MT_RES_CODE_SUCCESS = 1000;
	/** Server Busy (RS 내부 저장 Queue Full) **/
	public static final int MT_RES_CODE_SERVER_BUSY = 1001;
	/** 사용 건수 초과 **/
	public static final int MT_RES_CODE_USE_COUNT_EXCEED = 1002;
	/** 첨부 파일 없음 **/
	public static final int MT_RES_CODE_ATTATCH_FILE_NOT_EXIST = 1003;
	/** CLIENT_MSG_KEY 없음 **/
	public static final int MT_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST = 1004;
	/** CONTENT 없음 **/
	public static final int MT_RES_CODE_NOT_EXIST_CONTENT = 1005;
	/** CALLBACK 없음 **/
	public static final int MT_RES_CODE_NOT_EXIST_CALLBACK = 1006;
	/** RECIPIENT_INFO 없음 **/
	public static final int MT_RES_CODE_NOT_EXIST_RECIPIENT_INFO = 1007;
	/** SUBJECT 없음 **/
	public static final int MT_RES_CODE_NOT_EXIST_SUBJECT = 1008;
	/** 전송 권한 없음 **/
	public static final int MT_RES_CODE_SEND_AUTH_NOT_EXIST = 1009;
	/** 저장시간(DELAY시간) 제한 초과 **/
	public static final int MT_RES_CODE_TTL_LIMIT_EXCEED = 1010;
	/** 첨부파일 저장 실패 **/
	public static final int MT_RES_CODE_ATTACH_FILE_SAVE_FAIL = 1011;
	/** 첨부파일 Name 없음 **/
	public static final int MT_RES_CODE_ATTACH_FILE_NAME_NOT_EXIST = 1012;
	/** 첨부파일 Content 없음 **/
	public static final int MT_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST = 1013;

	public static String getAuthCodeRepresentation(int errCode){
		String rValue = "";
		// Switch case labels must be distinct compile-time constants, and the auth and MT codes
		// overlap. Each group therefore needs its own switch and method; putting them in one
		// switch would not compile.
		switch(errCode){
			// Each case prefixes the numeric code itself, so the caller always sees the raw value,
			// e.g. "1004: 클라이언트 패스워드 틀림".
			case AUTH_RES_CODE_SUCCESS: rValue = errCode + ": 성공"; break;
			case AUTH_RES_CODE_NOID: rValue = errCode + ": ID 존재하지 않음"; break;
			case AUTH_RES_CODE_AUTH_FAIL: rValue = errCode + ": 인증오류"; break;
			case AUTH_RES_CODE_SERVER_FAIL: rValue = errCode + ": 서버 내부 오류(DB 접속 실패 등)"; break;
			case AUTH_RES_CODE_PWD_FAIL: rValue = errCode + ": 클라이언트 패스워드 틀림"; break;
			case AUTH_RES_CODE_SESSION_NOT_EXIST: rValue = errCode + ": 서비스 중인 SESSION TYPE이 아님"; break;
			// Any value outside 1000 to 1005, such as 9999, still gives a readable result, "9999:
			// 알수없는코드", rather than an empty string or an exception.
			default: rValue = errCode + ": 알수없는코드"; break;
		}
		return rValue;
	}

	/**
	 * Applies the same mapping to send responses over 1000 to 1013. Here 1001 yields the
	 * server-busy text, while getAuthCodeRepresentation turns the same 1001 into the missing-ID
	 * text, so callers must pick the method that matches the response type.
	 */
	public static String getResCodeRepresentation(int errCode){
		String rValue = "";
		switch(errCode){
			case MT_RES_CODE_SUCCESS: rValue = errCode + ": 성공"; break;
			case MT_RES_CODE_SERVER_BUSY: rValue = errCode + ": Server Busy (RS 내부 저장 Queue Full)"; break;
			case MT_RES_CODE_USE_COUNT_EXCEED: rValue = errCode + ": 사용 건수 초과"; break;
			case MT_RES_CODE_ATTATCH_FILE_NOT_EXIST: rValue = errCode + ": 첨부 파일 없음"; break;
			case MT_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST: rValue = errCode + ": CLIENT_MSG_KEY 없음"; break;
			case MT_RES_CODE_NOT_EXIST_CONTENT: rValue = errCode + ": CONTENT 없음"; break;
			case MT_RES_CODE_NOT_EXIST_CALLBACK: rValue = errCode + ": CALLBACK 없음"; break;
			case MT_RES_CODE_NOT_EXIST_RECIPIENT_INFO: rValue = errCode + ": RECIPIENT_INFO 없음"; break;
			case MT_RES_CODE_NOT_EXIST_SUBJECT: rValue = errCode + ": SUBJECT 없음"; break;
			case MT_RES_CODE_SEND_AUTH_NOT_EXIST: rValue = errCode + ": 전송 권한 없음"; break;
			case MT_RES_CODE_TTL_LIMIT_EXCEED: rValue = errCode + ": TTL초과"; break;
			case MT_RES_CODE_ATTACH_FILE_SAVE_FAIL: rValue = errCode + ": 첨부 파일 저장 실패"; break;
			case MT_RES_CODE_ATTACH_FILE_NAME_NOT_EXIST: rValue = errCode + ": 첨부 파일 NAME 없음"; break;
			case MT_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST: rValue = errCode + ": 첨부 파일 Content 없음"; break;
			// Unlisted codes, including auth-only meanings passed here by mistake above 1013, fall
			// back to the code plus the unknown-code text.
			default: rValue = errCode + ": 알수없는코드"; break;
		}
		return rValue;
	}
}
