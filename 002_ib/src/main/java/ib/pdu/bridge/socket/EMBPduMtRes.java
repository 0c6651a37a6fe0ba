/*
 * Holds the fields of a message-send response PDU: a result code, a bridge id and the client
 * message key with its byte length, where -1 marks an unset code or length. Concrete subclasses
 * supply encoding, decoding, length and validation; init runs from the constructor.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EMBPduMtRes extends EMBPdu
{
	static final Logger logger = LoggerFactory.getLogger(EMBPduMtRes.class);
	protected int       mtResCode              = -1;		// Result Code
	protected String    bridgeId               = null;
	protected int       clientMsgKeyLen        = -1;
	protected String    clientMsgKey           = null;

	public EMBPduMtRes()
	{
		init();
	}

	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}

	public int getMtResCode() {
		return this.mtResCode;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public int getClientMsgKeyLen() {
		return this.clientMsgKeyLen;
	}

	/**
	 * Unlike the request side, the key is not trimmed; the argument must be non-null because its
	 * getBytes() length is taken directly.
	 */
	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
		this.clientMsgKeyLen = clientMsgKey.getBytes().length;
	}

	public String getClientMsgKey() {
		return this.clientMsgKey;
	}

	@Override
	public void init()
	{
		super.init();
		this.mtResCode              = -1;
		this.clientMsgKeyLen        = -1;
		this.bridgeId               = null;
		this.clientMsgKey           = null;
	}

	/**
	 * Sets the same values as init, so an instance can be reused after clear.
	 */
	@Override
	public void clear()
	{
		super.clear();
		this.mtResCode              = -1;
		this.clientMsgKeyLen        = -1;
		this.bridgeId               = null;
		this.clientMsgKey           = null;
	}

	@Override
	public abstract int decode(ByteBuffer buffer) throws PduException;

	@Override
	public abstract int decode(ByteBuffer buffer, int income) throws PduException;

	@Override
	public abstract int encode(ByteBuffer buffer) throws PduException;

	@Override
	public abstract int encode(ByteBuffer buffer, int offset) throws PduException;

	@Override
	public abstract int getLength();

	@Override
	public abstract int getLength(int offset);

	@Override
	public abstract void validate() throws PduException;

}
