package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 메시지 전송 결과 메시지를 나타내는 객체이다.

 * <dl>
 * <dt>Packet Structure (ASCII)</dt>
 * <dd>BRIDGE PROTOCOL HEADER</dd>
 * <dd>MT Result Code (4)</dd>
 * <dd>Bridge ID (20)</dd>
 * <dd>Client Message Key Length (2)</dd>
 * <dd>Client Message Key (Variable)</dd>
 * </dl>
 *
 * @see EMBPdu
 * @see EMBPduMtRes
 * @see EMBPduMtSmsReq
 * @see EMBPduMtUrlRes
 * @see EMBPduMtSmsRes
 */
public final class EMBPduMtUrlRes extends EMBPduMtRes {
	/** log */
	static final Logger logger = LoggerFactory.getLogger(EMBPduMtUrlRes.class);

	/**
	 * Constructor
	 */
	public EMBPduMtUrlRes() {
		super();
		// Re-runs init so the URL result type and version win over the base class defaults.
		init();
	}

	
	/**
	 * Initializes this instance.
	 */
	@Override
	public void init() {
		super.init();
		
		// Set after super.init so they override the base values.
		setPduType(EMBPConst.PDU_TYPE_MT_URL_RES);
		setPduVersion(101);
	}


	/**
	 * Clears all the values.
	 */
	@Override
	public void clear() {
		super.clear();
		
		// Restored after super.clear so a reused instance keeps this PDU type.
		setPduType(EMBPConst.PDU_TYPE_MT_URL_RES);
		setPduVersion(101);
	}


	/**
	 * Validates this PDU.
	 * 
	 *
	 * @exception PduException
	 */
	@Override
	public void validate() throws PduException {
		validateHeader();
	}

	
	/**
	 * Decode this PDU with binary byte data.
	 * 
	 * @param buf	byte buffer which contains data. buffer's position should be set appropriately
	 * 
	 * @return		processed size of buffers to decode a PDU
	 * 
	 * @exception PduException
	 */
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		
		// Header errors surface directly, outside the wrapping below.
		decodeSize += decodeHeader(buf);

		try {
			mtResCode = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[mtResCode={}] {}/{}", mtResCode, decodeSize, buf.remaining());

			// Fixed 20-byte field, and trim strips the padding.
			bridgeId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", bridgeId, decodeSize, buf.remaining());

			// Decoded first because it gives the size of the key read that follows.
			clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize += 2;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeSize, buf.remaining());

			// The read size comes from the length field, not from the key's contents.
			clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
			decodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
		}
		catch (Exception e) {
			// Wraps any failure with the offset already consumed.
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		// Only the header is validated, and body fields are not range-checked.
		validate();
		
		logger.debug("-- DECODE END");
		return decodeSize;
	}
	
	
	/**
	 * Encode this PDU to byte buffer.
	 * 
	 *
	 * @param buf	byte buffer where encoded data is stored. buffer's position should be set appropriately
	 * 
	 * @return		processed size of buffer to encode a PDU
	 * 
	 * @exception PduException
	 */
	@Override
	public int encode(ByteBuffer buf) throws PduException {
		// Uses version 101 to match init.
		return encode(buf, 101);
	}


	/**
	 * Decode this PDU with binary byte data.
	 * 
	 * @param buf	byte buffer which contains data. buffer's position should be set appropriately
	 * @param ver	version of EMB image
	 * 
	 * @return		processed size of buffers to decode a PDU
	 * 
	 * @exception PduException
	 */
	@Override
	public int decode(ByteBuffer buf, int ver) throws PduException {
		// Version is ignored, so every version is decoded the same way.
		return decode(buf);
	}


	/**
	 * Encode this PDU to byte buffer.
	 * 
	 *
	 * @param buf	byte buffer where encoded data is stored. buffer's position should be set appropriately
	 * @param ver	version of EMB image
	 * 
	 * @return		processed size of buffer to encode a PDU
	 * 
	 * @exception PduException
	 */
	@Override
	public int encode(ByteBuffer buf, int ver) throws PduException {
		int encodeSize = 0;
		// Runs first so encodeHeader sees the current field values.
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		
		validate();
		
		encodeSize += encodeHeader(buf, ver);
		
		try {
			NIOAsciiUtil.putInt(buf, mtResCode, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[mtResCode={}] {}/{}", mtResCode, encodeSize, buf.remaining());

			// nvl turns a null bridge ID into a value that still fills 20 bytes.
			NIOAsciiUtil.putString(buf, StringUtil.nvl(bridgeId), 20);
			encodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", bridgeId, encodeSize, buf.remaining());

			NIOAsciiUtil.putInt(buf, clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());

			// Exactly clientMsgKeyLen bytes are written, and getLength depends on the same field.
			NIOAsciiUtil.putString(buf, clientMsgKey, clientMsgKeyLen);
			encodeSize += clientMsgKeyLen;
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
		}
		catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END");
		return encodeSize;
	}


	/**
	 * Returns length of this PDU.
	 * length = (HEADER length) + (MT Result Code) + (Bridge ID) 
	 *          + (Client Message Key Length) + (Client Message Key)
	 * 
	 * @return length of this PDU
	 */
	@Override
	public int getLength() {
		int length = 0;
		
		length += getHeaderLength();
		// 26 = 4 + 20 + 2 fixed bytes. For example, a 5-byte key gives header length + 31.
		length += 26 + clientMsgKeyLen;
		
		return length;
	}


	/**
	 * Returns length of this PDU including header.
	 *  
	 *
	 * @param ver	destination version of EMB image
	 * 
	 * @return length of this PDU
	 */
	@Override
	public int getLength(int ver) {
		return getLength();
	}

}
