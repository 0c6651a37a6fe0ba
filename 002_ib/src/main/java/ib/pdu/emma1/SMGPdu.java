/*
 * Abstract base for the text packets. Subclasses supply decode, which fills their fields from
 * received bytes, and makeMessage, which checks required fields and builds the CRLF-separated
 * text. encode and getLength both rebuild that text, so they reflect the fields as they stand at
 * the time of the call.
 */
package ib.pdu.emma1;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SMGPdu extends BridgePdu {
	final static Logger logger = LoggerFactory.getLogger(SMGPdu.class);
	
	protected String pduType = null;
	/**
	 * Subclass constructors call init, which resets this to null, so a new packet has no version
	 * until one is set or decoded.
	 */
	protected String version = "2.0.6";
	protected String charset = null;

	public void init() {
		pduType = null;
		version = null;
	}

	public void clear() {
		pduType = null;
		version = null;
	}

	public String getPduType() {
		return pduType;
	}

	public void setPduType(String pduType) {
		this.pduType = pduType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * ByteBuffer를 입력받아 PDU를 구성하는 각 필드별로 처리한다.
	 * 
	 * @param buf
	 */
	public abstract int decode(ByteBuffer buf) throws PduException;

	/**
	 * PDU를 구성하고 있는 정보를 ByteBuffer에 넣어준다.
	 * 
	 * @param buf
	 */
	public int encode(ByteBuffer buf) throws PduException {
		String msg = makeMessage();
		// String.getBytes() uses the platform default charset, and a buffer without enough room
		// throws BufferOverflowException.
		buf.put(msg.getBytes());

		return msg.getBytes().length;
	}

	/**
	 * PDU의 길이를 리턴한다.
	 */
	public int getLength() {
		String msg = null;
		try {
			msg = makeMessage();
		} catch (PduException e) {
			e.printStackTrace();
			return 0;
		}
		return msg.getBytes().length;
	}

	protected abstract String makeMessage() throws PduException;
}
