/*
 * Carries the session-close response: the shared header followed by a 4-character ASCII result
 * code. The constructor runs init, which sets the type, version 101 and resCode -1. encode then
 * refuses to write until a result code other than -1 is set. decode reads the header and the code
 * without validating them.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduClientSessionCloseRes extends EMBPdu{

	static final Logger logger = LoggerFactory.getLogger(EBCPduClientSessionCloseRes.class);

	private static final int LEN_RES_CODE = 4;

	/**
	 * -1 marks the code as unset; validate treats it as invalid.
	 */
	private int resCode = -1; 					//	[0] [4]resCode

	public EBCPduClientSessionCloseRes() {
		init();
	}

	@Override
	public void init() {
		super.init();

		setPduType(EBCPConst.PT_CLIENT_SESSION_CLOSE_RES);
		setPduVersion(101);
		resCode = -1;
	}

	@Override
	public void clear() {
		super.clear();

		setPduType(EBCPConst.PT_CLIENT_SESSION_CLOSE_RES);
		setPduVersion(101);
		// Resetting to -1 means a reused instance must be given a new result code before it can be
		// encoded again.
		resCode = -1;
	}

	public int getResCode() {
		return resCode;
	}

	public void setResCode(int resCode) {
		this.resCode = resCode;
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;

		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		decodeSize += decodeHeader(buf);

		try {

			/* -------------------------------------------
			 * [4]
			 --------------------------------------------*/

			this.resCode = NIOAsciiUtil.getInt(buf, LEN_RES_CODE);
			decodeSize += LEN_RES_CODE;
			logger.debug("[resCode={}] {}/{}", this.resCode, decodeSize, buf.remaining());


		} catch (Exception e) {
			// Too few bytes for the code is wrapped here together with the count decoded so far.
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		validate();

		setBodyLength();

		encodeSize += encodeHeader(buf, 101);

		try {

			/* -------------------------------------------
			 * [4]
			 --------------------------------------------*/

			NIOAsciiUtil.putInt(buf, this.resCode, LEN_RES_CODE);
			encodeSize += LEN_RES_CODE;
			logger.debug("[resCode={}] {}/{}", this.resCode, encodeSize, buf.remaining());



		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		return encode(buf);
	}

	@Override
	public int getLength() {

		int length = 0;

		length += getHeaderLength();

		length += LEN_RES_CODE;

		return length;
	}

	@Override
	public int getLength(int version) {
		return getLength();
	}
	
	@Override
	public void validate() throws PduException {

		validateHeader();

		// Only -1 is rejected; any other value passes, including other negative values.
		if(resCode == -1){
			throw new PduException("invalid resCode="+resCode);
		}
		
	}

}
