/*
 * Encodes and decodes the transaction response PDU, whose body after the EMBPdu header is a single
 * 4-wide result code. decode reads the header, then the code, then validates the header. encode
 * sets the body length, validates, and writes the header and then the code. getLength returns the
 * header length plus 4, and init and clear both reset the code to -1 with version 101.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduTranRes extends EMBPdu {

	static final Logger logger = LoggerFactory.getLogger(EMBPduTranRes.class);
	
	/**
	 * Stays -1 until it is set or decoded. encode writes whatever value it holds, with no check
	 * that it was set.
	 */
	private int resCode = -1;

	public EMBPduTranRes() { init(); }
	
	@Override
	public void init() {
		super.setPduType(EMBPConst.PDU_TYPE_TRANSACTION_RES);
		super.setPduVersion(101);

		resCode = -1;
	}

	/**
	 * @return the resCode
	 */
	public int getResCode() {
		return resCode;
	}

	/**
	 * @param resCode the resCode to set
	 */
	public void setResCode(int resCode) {
		this.resCode = resCode;
	}
	
	@Override
	public void clear() {
		super.setPduType(EMBPConst.PDU_TYPE_TRANSACTION_RES);
		super.setPduVersion(101);

		resCode = -1;
	}
	
	public int decode(ByteBuffer buf) throws PduException {
		return decode(buf, 101);
	}
	
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}
	
	/**
	 * Reads exactly the header and 4 more bytes; any bytes left in buf after the code stay unread.
	 * The request PDU differs here, because it consumes all remaining input.
	 */
	public int decode(ByteBuffer buf, int version) throws PduException {

		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		decodeSize += decodeHeader(buf);

		try {
			resCode = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;

			if (logger.isDebugEnabled()) {
				logger.debug("[resCode={}] {}/{}", resCode, decodeSize, buf.remaining());
			}
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		validate();

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}
	
	public int encode(ByteBuffer buf, int version) throws PduException {

		int encodeSize = 0;

		// Runs before validate and encodeHeader, so the header is checked and written after its
		// body length is set.
		setBodyLength();

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		validate();

		encodeSize += encodeHeader(buf, version);

		try {
			NIOAsciiUtil.putInt(buf, resCode, 4);
			encodeSize += 4;

			if (logger.isDebugEnabled()) {
				logger.debug("[resCode={}] {}/{}", resCode, encodeSize, buf.remaining());
			}
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	public int getLength() {
		return getLength(101);
	}

	public int getLength(int version) {
		int length = 0;

		length += getHeaderLength();
		length += 4;	// resCode

		return length;
	}

	@Override
	public void validate() throws PduException {
		validateHeader();
	}
}
