package ib.emma.db;

/**
 * em_mmt_client 테이블의 한 행을 담는 객체입니다.
 * 각 DB 의 핸들러가 ResultSet 의 컬럼값으로 채우고, MT 전송 PDU 를 만들 때 사용합니다.
 */
public class EmMmtClient {
	/** MT_PR (메시지 일련번호) */
	private String mtPr;
	/** MT_SEQ (수신자 순번) */
	private int mtSeq;
	/** RECIPIENT_NUM (수신번호) */
	private String recipientNum;
	/** RECIPIENT_NET (수신자 통신사) */
	private Short recipientNet;
	/** RECIPIENT_NPSEND */
	private String recipientNpsend;
	/** COUNTRY_CODE */
	private String countryCode;
	/** CHANGE_WORD1 (치환 문자열) */
	private String changeWord1;
	/** CHANGE_WORD2 (치환 문자열) */
	private String changeWord2;
	/** CHANGE_WORD3 (치환 문자열) */
	private String changeWord3;
	/** CHANGE_WORD4 (치환 문자열) */
	private String changeWord4;
	/** CHANGE_WORD5 (치환 문자열) */
	private String changeWord5;
	/** BAN_TYPE */
	private String banType;
	/** SEND_YN */
	private String sendYn;
	/** MT_REPORT_CODE_IB (결과코드) */
	private String mtReportCodeIb;

	public String getMtPr() {
		return mtPr;
	}

	public void setMtPr(String mtPr) {
		this.mtPr = mtPr;
	}

	public int getMtSeq() {
		return mtSeq;
	}

	public void setMtSeq(int mtSeq) {
		this.mtSeq = mtSeq;
	}

	public String getRecipientNum() {
		return recipientNum;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public Short getRecipientNet() {
		return recipientNet;
	}

	public void setRecipientNet(short recipientNet) {
		this.recipientNet = recipientNet;
	}

	public String getRecipientNpsend() {
		return recipientNpsend;
	}

	public void setRecipientNpsend(String recipientNpsend) {
		this.recipientNpsend = recipientNpsend;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getChangeWord1() {
		return changeWord1;
	}

	public void setChangeWord1(String changeWord1) {
		this.changeWord1 = changeWord1;
	}

	public String getChangeWord2() {
		return changeWord2;
	}

	public void setChangeWord2(String changeWord2) {
		this.changeWord2 = changeWord2;
	}

	public String getChangeWord3() {
		return changeWord3;
	}

	public void setChangeWord3(String changeWord3) {
		this.changeWord3 = changeWord3;
	}

	public String getChangeWord4() {
		return changeWord4;
	}

	public void setChangeWord4(String changeWord4) {
		this.changeWord4 = changeWord4;
	}

	public String getChangeWord5() {
		return changeWord5;
	}

	public void setChangeWord5(String changeWord5) {
		this.changeWord5 = changeWord5;
	}

	public void setBanType(String banType) {
		this.banType = banType;
	}

	public String getSendYn() {
		return sendYn;
	}

	public void setSendYn(String sendYn) {
		this.sendYn = sendYn;
	}

	public String getMtReportCodeIb() {
		return mtReportCodeIb;
	}

	public void setMtReportCodeIb(String mtReportCodeIb) {
		this.mtReportCodeIb = mtReportCodeIb;
	}
}
