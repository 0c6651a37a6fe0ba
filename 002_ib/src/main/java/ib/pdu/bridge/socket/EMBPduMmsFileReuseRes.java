/*
 * Models the response to a file-reuse request, reusing the result code, bridge id and client
 * message key fields inherited from EMBPduMtRes. The body is a 4-byte result code, a 20-byte
 * bridge id, a 2-byte key length and the key bytes. Both decode and encode walk these in that
 * order and return the byte count. This class validates only after decoding and only before
 * encoding, unlike its request counterpart.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMmsFileReuseRes extends EMBPduMtRes {

	final static Logger logger = LoggerFactory.getLogger(EMBPduMmsFileReuseRes.class);

	public EMBPduMmsFileReuseRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_REUSE_RES);
		setPduVersion(PDU_VERSION_101);
	}

	@Override
	public void clear() {
		super.clear();
		setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_REUSE_RES);
		setPduVersion(PDU_VERSION_101);
	}

	@Override
	public void validate() throws PduException {
		super.validateHeader();
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		// No validate runs before the header is read, so only the decoded header is checked, at
		// the end.
		decodeSize += decodeHeader(buf);
		try {
			this.mtResCode = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[mtResCode={}] {}/{}", this.mtResCode, decodeSize, buf.remaining());
			}
			// The bridge id is trimmed of its fixed-width padding. Its length is not stored,
			// because the field is always 20 bytes.
			this.bridgeId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled()) {
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, decodeSize, buf.remaining());
			}

			this.clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
			decodeSize += 2;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKeyLen={}] {}/{}", this.clientMsgKeyLen, decodeSize, buf.remaining());
			}
			// The key is trimmed, but decodeSize advances by the declared length, so the count
			// stays in step with the buffer.
			this.clientMsgKey = NIOAsciiUtil.getString(buf, this.clientMsgKeyLen).trim();
			decodeSize += this.clientMsgKeyLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", this.clientMsgKey, decodeSize, buf.remaining());
			}
		}
		catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		validate();
		logger.debug("-- DECODE END");
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		return this.encode(buf, PDU_VERSION_101);
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		// Validation happens before any bytes are written, so a bad header leaves the buffer
		// untouched.
		validate();
		encodeSize += encodeHeader(buf, version);
		try {
			NIOAsciiUtil.putInt(buf, this.mtResCode, 4);
			encodeSize += 4;

			if (logger.isDebugEnabled()) {
				logger.debug("[mtResCode={}] {}/{}", this.mtResCode, encodeSize, buf.remaining());
			}
			// bridgeId goes through StringUtil.nvl before being written. clientMsgKey is passed
			// unchanged, with its stored byte length.
			NIOAsciiUtil.putString(buf, StringUtil.nvl(this.bridgeId), 20);
			encodeSize += 20;

			if (logger.isDebugEnabled()) {
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, encodeSize, buf.remaining());
			}
			NIOAsciiUtil.putInt(buf, this.clientMsgKeyLen, 2);
			encodeSize += 2;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKeyLen={}] {}/{}", this.clientMsgKeyLen, encodeSize, buf.remaining());
			}
			NIOAsciiUtil.putString(buf, this.clientMsgKey, this.clientMsgKeyLen);
			encodeSize += this.clientMsgKeyLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", this.clientMsgKey, encodeSize, buf.remaining());
			}
		}
		catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		logger.debug("-- ENCODE END");
		return encodeSize;
	}

	@Override
	public int getLength() {
		// Example: a 10-byte key gives the header length plus 26 + 10 = 36.
		int length = 0;
		length += getHeaderLength();
		// mtResCode(4) + bridgeId(20) + clientMsgKeyLen(2) + clientMsgKey
		length += (26 + this.clientMsgKeyLen);
		return length;
	}

	@Override
	public int getLength(int version) {
		return this.getLength();
	}

}
