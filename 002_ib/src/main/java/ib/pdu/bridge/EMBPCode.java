package ib.pdu.bridge;

/**
 * EMBP 에 사용하는 Code Value들을 지정한다.
 * 
 */
public class EMBPCode
{
	/**
	 * Constant holder only; the private constructor prevents instances.
	 */
	private EMBPCode(){}
	
	/* 
	 * AuthResPDU.resultCode
	 */

	// 인증 성공
	public static final int AUTH_RES_CODE_SUCCESS = 1000;
	// 아이디 없음 
	public static final int AUTH_RES_CODE_NOID = 1001;
	// 인증서 실패
	public static final int AUTH_RES_CODE_AUTH_FAIL = 1002;
	// 서버 내부 오류
	public static final int AUTH_RES_CODE_SERVER_FAIL = 1003;	
	// 패스워드 실패
	public static final int AUTH_RES_CODE_PWD_FAIL = 1004;	
	// 세션 타입 에러
	public static final int AUTH_RES_CODE_SESSION_NOT_EXIST = 1005;
	
	/* 
	 * MTSmsResPDU.resultCode
	 */

	// 정상 접수
	public static final int MT_RES_CODE_SUCCESS = 1000;
	// 서버 사용량 초과
	public static final int MT_RES_CODE_SERVER_BUSY = 1001;
	// 클라이언트별 사용량 초과
	public static final int MT_RES_CODE_USE_COUNT_EXCEED = 1002;
	// 전송하고자 하는 첨부 파일이 존재하지 않음
	public static final int MT_RES_CODE_ATTATCH_FILE_NOT_EXIST = 1003;
	// 해당 전송 요청에 대한 트랜잭션 Commit 기록이 없음
	public static final int MT_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST = 1004;	
	// 전송할 본문이 없음
	public static final int MT_RES_CODE_NOT_EXIST_CONTENT = 1005;	
	// 회신번호 없음 
	public static final int MT_RES_CODE_NOT_EXIST_CALLBACK = 1006;	
	// 전송할 단말번호 정보 없음
	public static final int MT_RES_CODE_NOT_EXIST_RECIPIENT_INFO = 1007;	
	// 전송할 제목 정보 없음 (MMS/MMS files/URL/URL files)
	public static final int MT_RES_CODE_NOT_EXIST_SUBJECT = 1008;
	// 전송 가능한 로그인 아이디가 아님
	public static final int MT_RES_CODE_SEND_AUTH_NOT_EXIST = 1009;
	// TTL 범위를 벗어남
	public static final int MT_RES_CODE_TTL_LIMIT_EXCEED = 1010;
	// MMS 첨부파일 저장 실패 
	public static final int MT_RES_CODE_ATTACH_FILE_SAVE_FAIL = 1011;
	// 파일명이 없음 
	public static final int MT_RES_CODE_ATTACH_FILE_NAME_NOT_EXIST = 1012;
	// 파일 내용이 없음
	public static final int MT_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST = 1013;
	
	// 트랜잭션 과금 실패 (불량고객)
	public static final int MT_RES_CODE_BILL_BLOCKED_USER = 9000;
	// 트랜잭션 과금 실패 (정상적인)
	public static final int MT_RES_CODE_BILL_INVALID_USER = 9001;
	// 트랜잭션 과금 실패 (비정상적인)
	public static final int MT_RES_CODE_BILL_INVALID_APPROACH = 9002;
	// 트랜잭션 과금 실패 (IBioBridge 내부 오류)
	public static final int MT_RES_CODE_BILL_INTERNAL_ERROR = 9003;
	
	/*
	 * MTFileResPdu 
	 */
	public static final int FILE_RES_CODE_SUCCESS = 1000;
	/**
	 * Codes are scoped per response PDU. 1000 is always success and 1001 always server busy, but
	 * 1013 means "content missing" for MT and "file save failed" for file responses. Decode a code
	 * only against its own response type.
	 */
	public static final int FILE_RES_CODE_SERVER_BUSY = 1001;
	// MMS 첨부파일 저장 실패 
	public static final int FILE_RES_CODE_ATTACH_FILE_SAVE_FAIL = 1013;
	// 파일명이 없음 
	public static final int FILE_RES_CODE_ATTACH_FILE_NAME_NOT_EXIST = 1014;
	// 파일 내용이 없음
	public static final int FILE_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST = 1015;
	
	/*
	 * MTReportResPdu
	 */	
	public static final int REPORT_RES_CODE_SUCCESS = 1000;
	/**
	 * Report responses define only success and busy.
	 */
	public static final int REPORT_RES_CODE_SERVER_BUSY = 1001;
	
	/*
	 * SmsMoResPDU,MMSMoResPDU
	 */
	public static final int MO_RES_CODE_SUCCESS = 1000;
	/**
	 * Shared by SMS and MMS MO responses; only success and busy are defined.
	 */
	public static final int MO_RES_CODE_SERVER_BUSY = 1001;
	
	/**
	 * TransactionResPDU.resultCode
	 */
	// 정상 접수
	public static final int TRAN_RES_CODE_SUCCESS = 1000;
	// 서버 사용량 초과
	public static final int TRAN_RES_CODE_SERVER_BUSY = 1001;
	// 동의가 안된 고객
	public static final int TRAN_RES_CODE_NO_CONSENT = 1002;
	// 한도 초과 / 월이 넘어감 
	public static final int TRAN_RES_CODE_EXCEED_INSUFFICIENT = 1003;
	//트랜잭션 과금시 남은 금액 마이너스
	public static final int TRAN_RES_CODE_EXCEED_NO_AMOUNT = 1004;
	// 동의한 가격과 정산 가격이 다를 경우 
	public static final int TRAN_RES_CODE_AMOUNT_NOT_SAME = 1005;
	// 전송권한이 없음
	public static final int TRAN_RES_CODE_NO_SEND_PERMISSION = 1006;
	// 트랜잭션 과금 실패 (불량고객)
	public static final int TRAN_RES_CODE_BLOCKED_USER = 9000;
	// 트랜잭션 과금 실패 (정상적인)
	public static final int TRAN_RES_CODE_INVALID_USER = 9001;
	// 트랜잭션 과금 실패 (비정상적인)
	public static final int TRAN_RES_CODE_INVALID_APPROACH = 9002;
	// 트랜잭션 과금 실패 (IBioBridge 내부 오류)
	public static final int TRAN_RES_CODE_INTERNAL_ERROR = 9003;
	
}
