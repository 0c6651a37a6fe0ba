/*
 * Abstract base for mobile-terminated request PDUs: it holds the fields such requests share and
 * leaves the wire layout to subclasses through decode, encode and getLength. Each field starts
 * unset, as -1 for numbers and null for references, and init and clear return every field to that
 * state after the parent class resets its own. MMGPduMtSmsReq treats a field still at its sentinel
 * as absent when encoding. The constructor calls init, which runs a subclass override where one
 * exists, so a subclass can set its PDU type there.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MMGPduMtReq extends MMGPdu {
	static final Logger logger = LoggerFactory.getLogger(MMGPduMtReq.class);

	protected String clientMsgKey = null;
	/**
	 * Like recipients, this is mandatory for the SMS subclass, whose encode and getLength
	 * dereference it, so it must be set before either is called.
	 */
	protected MMGPStructContentInfo contentInfo = null;
	protected String callback = null;
	protected MMGPStructRecipients recipients = null;
	/**
	 * -1 here, as in ttl, dateClientReq and msgType, marks the optional field as unset, so a real
	 * value of -1 cannot be sent.
	 */
	protected int wordCnt = -1;
	protected int ttl = -1;
	protected int dateClientReq = -1;
	/**
	 * For priority, charset, paymentCode, emmaTag and bridgeTag, both null and the empty string
	 * count as unset when the SMS subclass encodes.
	 */
	protected String priority = null;
	protected String charset = null;
	protected short msgType = (short) -1;
	protected String paymentCode = null;
	protected String emmaTag = null;
	protected String bridgeTag = null;

	/**
	 * init is dispatched virtually, so a subclass override runs here before the subclass
	 * constructor body.
	 */
	public MMGPduMtReq() {
		init();
	}

	public void init() {
		super.init();

		clientMsgKey = null;
		contentInfo = null;
		callback = null;
		recipients = null;
		wordCnt = -1;
		ttl = -1;
		dateClientReq = -1;
		priority = null;
		charset = null;
		msgType = (short) -1;
		paymentCode = null;
		emmaTag = null;
		bridgeTag = null;
	}

	/**
	 * Resets the same fields as init, but chains to the parent's clear instead of its init.
	 */
	public void clear() {
		super.clear();

		clientMsgKey = null;
		contentInfo = null;
		callback = null;
		recipients = null;
		wordCnt = -1;
		ttl = -1;
		dateClientReq = -1;
		priority = null;
		charset = null;
		msgType = (short) -1;
		paymentCode = null;
		emmaTag = null;
		bridgeTag = null;
	}

	/**
	 * decode returns the bytes consumed from buf and encode the bytes written, so a caller can
	 * advance past one PDU.
	 */
	public abstract int decode(ByteBuffer buf) throws PduException;
	public abstract int encode(ByteBuffer buf) throws PduException;
	public abstract int getLength();

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public MMGPStructContentInfo getContentInfo() {
		return contentInfo;
	}

	public void setContentInfo(MMGPStructContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}

	public void setRecipients(MMGPStructRecipients recipients) {
		this.recipients = recipients;
	}

	public MMGPStructRecipients getRecipients() {
		return recipients;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public int getWordCnt() {
		return wordCnt;
	}

	public void setWordCnt(int wordCnt) {
		this.wordCnt = wordCnt;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public int getDateClientReq() {
		return dateClientReq;
	}

	public void setDateClientReq(int dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public short getMsgType() {
		return msgType;
	}

	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}

	public String getEmmaTag() {
		return emmaTag;
	}

	public void setEmmaTag(String emmaTag) {
		this.emmaTag = emmaTag;
	}

	public String getBridgeTag() {
		return bridgeTag;
	}

	public void setBridgeTag(String bridgeTag) {
		this.bridgeTag = bridgeTag;
	}
}
