/*
 * A mutable holder for one em_smt_tran row whose getters and setters only read and write the
 * matching private field, with no checks or conversions except the narrowing in setMsgType. The
 * numeric columns are boxed Short fields that stay null until their setter runs, so a null from
 * getRecipientNet, getMsgType or getTtl means the column was never filled. Their setters take
 * primitives, so once set, a field cannot be put back to null.
 */
package ib.emma.db;

import java.sql.Timestamp;

/**
 * em_smt_tran 테이블의 한 행을 담는 객체입니다.
 * 각 DB 의 핸들러가 ResultSet 의 컬럼값으로 채우고, MT 전송 PDU 를 만들 때 사용합니다.
 */
public class EmSmtTran {
	/** MT_PR (메시지 일련번호) */
	private String mtPr;
	/** MT_REFKEY (결제코드) */
	private String mtRefkey;
	/** CONTENT (메시지 내용) */
	private String content;
	/** PRIORITY */
	private String priority;
	/** BROADCAST_YN (동보 여부) */
	private String broadcastYn;
	/** CALLBACK (발신번호) */
	private String callback;
	/** RECIPIENT_NUM (수신번호) */
	private String recipientNum;
	/** RECIPIENT_NET (수신자 통신사) */
	private Short recipientNet;
	/** RECIPIENT_NPSEND */
	private String recipientNpsend;
	/** COUNTRY_CODE */
	private String countryCode;
	/** DATE_CLIENT_REQ (발송 요청시각) */
	private Timestamp dateClientReq;
	/** REG_DATE */
	private Timestamp regDate;
	/** CHARSET */
	private String charset;
	/** MSG_TYPE */
	private Short msgType;
	/** CRYPTO_YN */
	private String cryptoYn;
	/** SERVICE_TYPE */
	private String serviceType;
	/** TTL (분) */
	private Short ttl;
	/** CLIENT_SUB_ID */
	private String clientSubId;
	/** BAN_TYPE */
	private String banType;
	/** SEND_YN */
	private String sendYn;
	/** ORIGIN_CID */
	private String originCid;
	/** MT_REPORT_CODE_IB (결과코드) */
	private String mtReportCodeIb;

	public String getMtPr() {
		return mtPr;
	}

	public void setMtPr(String mtPr) {
		this.mtPr = mtPr;
	}

	public String getMtRefkey() {
		return mtRefkey;
	}

	public void setMtRefkey(String mtRefkey) {
		this.mtRefkey = mtRefkey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getBroadcastYn() {
		return broadcastYn;
	}

	public void setBroadcastYn(String broadcastYn) {
		this.broadcastYn = broadcastYn;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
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

	/**
	 * Autoboxes the primitive into the Short field, so after this call getRecipientNet no longer
	 * returns null.
	 */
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

	public Timestamp getDateClientReq() {
		return dateClientReq;
	}

	/**
	 * Keeps the caller's Timestamp object itself, not a copy, so changing that object later also
	 * changes what getDateClientReq returns.
	 */
	public void setDateClientReq(Timestamp dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	public Timestamp getRegDate() {
		return regDate;
	}

	public void setRegDate(Timestamp regDate) {
		this.regDate = regDate;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Short getMsgType() {
		return msgType;
	}

	/**
	 * Takes an int and narrows it with a cast that keeps only the low 16 bits: 3 stays 3, but
	 * 70000 becomes 4464 (70000 minus 65536) and 40000 becomes -25536.
	 */
	public void setMsgType(int msgType) {
		this.msgType = (short) msgType;
	}

	public String getCryptoYn() {
		return cryptoYn;
	}

	public void setCryptoYn(String cryptoYn) {
		this.cryptoYn = cryptoYn;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Returns the stored TTL as it was set; the field comment gives its unit as minutes, and
	 * nothing here converts it.
	 */
	public Short getTtl() {
		return ttl;
	}

	public void setTtl(short ttl) {
		this.ttl = ttl;
	}

	public String getClientSubId() {
		return clientSubId;
	}

	public void setClientSubId(String clientSubId) {
		this.clientSubId = clientSubId;
	}

	public void setBanType(String banType) {
		this.banType = banType;
	}

	/**
	 * Returns whatever string was set; no values are checked, so callers must compare the raw
	 * column text.
	 */
	public String getSendYn() {
		return sendYn;
	}

	public void setSendYn(String sendYn) {
		this.sendYn = sendYn;
	}

	public String getOriginCid() {
		return originCid;
	}

	public void setOriginCid(String originCid) {
		this.originCid = originCid;
	}

	public String getMtReportCodeIb() {
		return mtReportCodeIb;
	}

	/**
	 * Stores the result code as given, overwriting any earlier one; null is accepted.
	 */
	public void setMtReportCodeIb(String mtReportCodeIb) {
		this.mtReportCodeIb = mtReportCodeIb;
	}
}
