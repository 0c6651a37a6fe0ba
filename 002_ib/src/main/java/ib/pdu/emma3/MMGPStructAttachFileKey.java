/*
 * Holds a file key made of a carrier number and a key string, written as a 4-byte int and then the
 * string with a 2-byte length prefix. decode, encode and getLength walk the two fields in the same
 * order, so each yields 6 plus the key string's byte length. The list and record classes in this
 * package depend on that size to step through their buffers.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPStructAttachFileKey extends MMGPStruct {
	static final Logger logger = LoggerFactory.getLogger(MMGPduPublicKeyReq.class);

	// member variables......................................................
	/*
	 * attachFileCarrier (INT)
	 * attachFileKey (2-byte length + value)
	 */

	private int attachFileCarrier = -1;
	private String attachFileKey = null;

	// constructor and initialization...........................................
	/**
	 * creates a new object and sets all member variables to the defined defaults.
	 */
	public MMGPStructAttachFileKey() {
		// Called again because the field initializers run after the superclass constructor's call
		// to the overridden init.
		init();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void init() {
		super.init();
		attachFileCarrier = -1;
		attachFileKey = null;
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void clear() {
		super.clear();
		attachFileCarrier = -1;
		attachFileKey = null;
	}

	// getters and setters......................................................
	public int getAttachFileCarrier() {
		return attachFileCarrier;
	}

	public void setAttachFileCarrier(int attachFileCarrier) {
		this.attachFileCarrier = attachFileCarrier;
	}

	public String getAttachFileKey() {
		return attachFileKey;
	}

	public void setAttachFileKey(String attachFileKey) {
		this.attachFileKey = attachFileKey;
	}

	// enDecoding and length................................................
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;
		try {

			// attachFileCarrier......................................................
			attachFileCarrier = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileCarrier={}] {}/{}", attachFileCarrier, decodeSize, buf.remaining());

			// attachFileKey......................................................
			attachFileKey = NIOUtil.getLVString(buf, 2);
			// This sum equals what getLength reports for the decoded key, which
			// MMGPStructAttachFileKeys relies on to track its progress.
			decodeSize += 2 + StringUtil.getByteLength(attachFileKey);
			if (logger.isDebugEnabled())
				logger.debug("[attachFileKey={}] {}/{}", attachFileKey, decodeSize, buf.remaining());

		} catch (Exception e) {
			// Any exception is rethrown as PduException here, while encode wraps only
			// SysException.
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;
		try {
			// attachFileCarrier.....................................................
			NIOUtil.putInt(buf, attachFileCarrier);
			// The carrier is written first; MMGPStructAttachFileInfo.encode repeats this order
			// inline, so a change here must be mirrored there.
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileCarrier={}] {}/{}", attachFileCarrier, encodeSize, buf.remaining());

			// attachFileKey.....................................................
			NIOUtil.putLVString(buf, 2, attachFileKey);
			encodeSize += 2 + StringUtil.getByteLength(attachFileKey);

			if (logger.isDebugEnabled())
				logger.debug("[attachFileKey={}] {}/{}", attachFileKey, encodeSize, buf.remaining());

		} catch (SysException e) {
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	public int getLength() {

		int length = 0;

		// attachFileCarrier..........................................
		length += 4;

		// attachFileKey..........................................
		length += 2 + StringUtil.getByteLength(attachFileKey);

		// Example: a key string of byte length 3 gives 4 + 2 + 3 = 9.
		return length;
	}

}
