/*
 * Models the response to a URL MT request. Its layout matches the SMS response: a header, a 4-byte
 * result code, a 20-byte fixed-width rsId and a client message key carried as a tag-length-value
 * item with a 2-byte length. decode, encode and getLength each go through these fields in the same
 * order and agree on their sizes, so a change to one must be made in all three.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMtUrlRes extends MMGPduMtRes {
	
	final static Logger logger = LoggerFactory.getLogger(MMGPduMtUrlRes.class);
	
	/**
	 * Calls init so a new instance starts with the URL response PDU type already set.
	 */
	public MMGPduMtUrlRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_EMMA_MT_URL_RES);
	}

	@Override
	public void clear() {
		super.clear();
		// Sets the type again after the parent's clear, so a reused object still encodes as a URL
		// response.
		setPduType(MMGPConst.PT_EMMA_MT_URL_RES);
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		// The header is decoded outside the try, so errors from it are not rewrapped by the catch
		// below.
		decodeSize += decodeHeader(buf);
		try {
			
			mtResCode = NIOUtil.getInt(buf);
			decodeSize += 4;
			logger.debug("[mtResCode={}] {}/{}", mtResCode, decodeSize, buf.remaining());
			
			rsId = NIOUtil.getString(buf, 20);
			decodeSize += 20;
			logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());
			
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			decodeSize += getTLVLength(2, clientMsgKey);
			logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
			
		} catch (Exception e) {
			// A failure on any body field is turned into a PduException by createPduException,
			// which is given the number of bytes counted before the failure.
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		encodeSize += encodeHeader(buf);
		try {
			
			NIOUtil.putInt(buf, mtResCode);
			encodeSize += 4;
			logger.debug("[mtResCode={}] {}/{}", mtResCode, encodeSize, buf.remaining());
			
			NIOUtil.putString(buf, rsId, 20);
			encodeSize += 20;
			logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());
			
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int getLength() {
		int length = 0;
		length += getHeaderLength();
		length += 4;	// mtResCode
		length += 20;	// rsId
		length += getTLVLength(2, clientMsgKey);
		return length;
	}

}
