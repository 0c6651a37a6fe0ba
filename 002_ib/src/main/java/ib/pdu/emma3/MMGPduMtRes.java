/*
 * Abstract base for mobile-terminated response PDUs: it holds the result code, rsId and client
 * message key, with -1 and null meaning unset, and leaves the wire format to subclasses.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MMGPduMtRes extends MMGPdu {
	static final Logger logger = LoggerFactory.getLogger(MMGPduMtRes.class);

	protected int mtResCode = -1;
	protected String rsId = null;
	protected String clientMsgKey = null;

	/**
	 * No constructor here calls init, so the field initializers supply the same -1 and null
	 * values, and each subclass must set its own PDU type.
	 */
	public void init() {
		super.init();

		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	public void clear() {
		super.clear();

		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	public abstract int decode(ByteBuffer buf) throws PduException;
	public abstract int encode(ByteBuffer buf) throws PduException;
	public abstract int getLength();

	public int getMtResCode() {
		return mtResCode;
	}

	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
}
