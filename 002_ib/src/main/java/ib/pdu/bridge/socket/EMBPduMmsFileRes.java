/*
 * Models an MMS file response message: a header, then a 4-byte result code, a 20-byte bridge id, a
 * 4-byte key length and an attach file key of that many bytes. decode and encode walk these fields
 * in the same order and keep a running byte count, which they return. getLength adds the same
 * widths to the header length. The key length field is set only by setAttachFileKey or by decode,
 * so set the key before calling encode or getLength.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMmsFileRes extends EMBPdu {

	final static Logger logger = LoggerFactory.getLogger(EMBPduMmsFileRes.class);
	/**
	 * The -1 defaults mark fields that are not yet set. init and clear both restore them.
	 */
	private int fileResCode = -1;
	private String bridgeId = null;
	private int attachFileKeyLen = -1;
	private String attachFileKey = null;

	public EMBPduMmsFileRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_RES);
		setPduVersion(PDU_VERSION_101);
		this.fileResCode = -1;
		this.bridgeId = null;
		this.attachFileKeyLen = -1;
		this.attachFileKey = null;
	}

	@Override
	public void clear() {
		super.clear();
		setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_RES);
		setPduVersion(PDU_VERSION_101);
		this.fileResCode = -1;
		this.bridgeId = null;
		this.attachFileKeyLen = -1;
		this.attachFileKey = null;
	}

	public int getFileResCode() {
		return this.fileResCode;
	}

	public void setFileResCode(int fileResCode) {
		this.fileResCode = fileResCode;
	}

	public String getBridgeId() {
		return this.bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getAttachFileKey() {
		return this.attachFileKey;
	}

	public void setAttachFileKey(String attachFileKey) {
		this.attachFileKey = attachFileKey;
		// The length counts bytes in the platform default charset, not characters, so a key with
		// multi-byte characters is longer on the wire than its length(). A null key throws here.
		this.attachFileKeyLen = attachFileKey.getBytes().length;
	}

	@Override
	public void validate() throws PduException {
		super.validateHeader();
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		// validate runs both before and after the body is read, so both the header state left by
		// init and the decoded header are checked.
		validate();
		decodeSize += decodeHeader(buf);
		try {
			this.fileResCode = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[fileResCode={}] {}/{}", this.fileResCode, decodeSize, buf.remaining());
			}
			// The 20-byte field is trimmed, so trailing padding is not kept in bridgeId.
			this.bridgeId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled()) {
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, decodeSize, buf.remaining());
			}
			this.attachFileKeyLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileKeyLen={}] {}/{}", this.attachFileKeyLen, decodeSize, buf.remaining());
			}
			// The key's width comes from the length field just read. Unlike bridgeId, the key is
			// not trimmed.
			this.attachFileKey = NIOAsciiUtil.getString(buf, this.attachFileKeyLen);
			decodeSize += this.attachFileKeyLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileContent] {}/{}", this.attachFileKey, decodeSize, buf.remaining());
			}
		}
		catch (Exception e) {
			// Any failure, such as a short buffer, is wrapped with the byte offset reached so far.
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		validate();
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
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
		// The body length is set before encodeHeader, so the header is written after the body
		// length is known.
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		encodeSize += encodeHeader(buf, version);
		try {
			NIOAsciiUtil.putInt(buf, this.fileResCode, 4);
			encodeSize += 4;

			if (logger.isDebugEnabled()) {
				logger.debug("[fileResCode={}] {}/{}", this.fileResCode, encodeSize, buf.remaining());
			}
			NIOAsciiUtil.putString(buf, this.bridgeId, 20);
			encodeSize += 20;

			if (logger.isDebugEnabled()) {
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, encodeSize, buf.remaining());
			}
			NIOAsciiUtil.putInt(buf, this.attachFileKeyLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileKeyLen={}] {}/{}", this.attachFileKeyLen, encodeSize, buf.remaining());
			}
			// The key is written with the stored byte length, so encode's total stays equal to
			// getLength's.
			NIOAsciiUtil.putString(buf, this.attachFileKey, this.attachFileKeyLen);
			encodeSize += this.attachFileKeyLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileContent] {}/{}", this.attachFileKey, encodeSize, buf.remaining());
			}
		}
		catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		validate();
		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int getLength() {
		// Example: with the key "abc", attachFileKeyLen is 3, so the length is the header length
		// plus 28 + 3 = 31.
		int length = 0;
		length += getHeaderLength();
		// fileResCode(4) + bridgeId(20) + attachFileKeyLen(4) + attachFileKey
		length += (28 + this.attachFileKeyLen);
		return length;
	}

	@Override
	public int getLength(int version) {
		return this.getLength();
	}

}
