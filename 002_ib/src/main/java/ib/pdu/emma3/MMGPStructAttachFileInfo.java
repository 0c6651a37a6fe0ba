/*
 * Holds one attached file (a nested key, a name, a size and the raw content) and converts it to
 * and from bytes in the fixed order key, name, size, content. getLength sums the same field widths
 * that encode writes, and MMGPStruct.encode relies on that sum to size its buffer.
 * setAttachFileContent keeps the size field equal to the content length.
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

public class MMGPStructAttachFileInfo extends MMGPStruct {
	static final Logger logger = LoggerFactory.getLogger(MMGPStructAttachFileInfo.class);

	// member variables......................................................
	/*
	 * attachFileKey (carrier INT + key 2-byte length + value)
	 * attachFileName (2-byte length + value)
	 * attachFileSize (INT)
	 * attachFileContent (4-byte length + value)
	 */

	private MMGPStructAttachFileKey attachFileKey = null;
	private String attachFileName = null;
	private int attachFileSize = -1;
	private byte[] attachFileContent = null;

	// constructor and initialization...........................................
	/**
	 * creates a new object and sets all member variables to the defined defaults.
	 */
	public MMGPStructAttachFileInfo() {
		// init is called again because field initializers such as attachFileKey = null run after
		// the superclass constructor's call to the overridden init, and they reset the fresh key
		// object it created.
		init();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void init() {
		super.init();

		attachFileKey = new MMGPStructAttachFileKey();
		attachFileName = null;
		attachFileSize = -1;
		attachFileContent = null;
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void clear() {
		super.clear();

		// Unlike init, this reuses the existing key object, so a key passed in through
		// setAttachFileKey is cleared in place.
		attachFileKey.clear();
		attachFileName = null;
		attachFileSize = -1;
		attachFileContent = null;
	}

	// getters and setters......................................................
	public MMGPStructAttachFileKey getAttachFileKey() {
		return attachFileKey;
	}

	public void setAttachFileKey(MMGPStructAttachFileKey attachFileKey) {
		this.attachFileKey = attachFileKey;
	}

	public int getAttachFileSize() {
		return attachFileSize;
	}

	public String getAttachFileName() {
		return attachFileName;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public byte[] getAttahFileContent() {
		return attachFileContent;
	}

	public void setAttachFileContent(byte[] attachFileContent) {
		this.attachFileContent = attachFileContent;
		// Reading length here means a null argument throws NullPointerException. Outside init,
		// clear and decode, size changes only through this setter, so it follows the content.
		this.attachFileSize = attachFileContent.length;
	}

	// enDecoding and length................................................
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;
		try {

			// The nested key is decoded straight from the same buffer with no header of its own,
			// and its getLength after decoding gives the bytes it took.
			attachFileKey.decode(buf);
			decodeSize += attachFileKey.getLength();
			if (logger.isDebugEnabled())
				logger.debug("[attachFileKey] {}/{}", decodeSize, buf.remaining());

			attachFileName = NIOUtil.getLVString(buf, 2);
			decodeSize += 2 + StringUtil.getByteLength(attachFileName);
			if (logger.isDebugEnabled())
				logger.debug("[attachFileName={}] {}/{}", attachFileName, decodeSize, buf.remaining());

			attachFileSize = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileSize={}] {}/{}", attachFileSize, decodeSize, buf.remaining());

			attachFileContent = NIOUtil.getLVBytes(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileSize={}] {}/{}", attachFileSize, decodeSize, buf.remaining());

		} catch (Exception e) {
			// Decoding wraps any exception, while encode wraps only SysException; both pass the
			// buffer and the bytes counted so far.
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;
		try {
			// attachFileKey
			NIOUtil.putInt(buf, attachFileKey.getAttachFileCarrier());
			// The key is written field by field here instead of through attachFileKey.encode, so
			// this layout must stay in step with MMGPStructAttachFileKey.
			encodeSize += 4;
			NIOUtil.putLVString(buf, 2, attachFileKey.getAttachFileKey());
			encodeSize += StringUtil.getByteLength(attachFileKey.getAttachFileKey()) + 2;

			// attachFileName....................................................
			NIOUtil.putLVString(buf, 2, attachFileName);
			encodeSize += 2 + StringUtil.getByteLength(attachFileName);

			if (logger.isDebugEnabled())
				logger.debug("[attachFileName={}] {}/{}", attachFileName, encodeSize, buf.remaining());

			// attachFileSize....................................................
			NIOUtil.putInt(buf, attachFileSize);
			encodeSize += 4;

			if (logger.isDebugEnabled())
				logger.debug("[attachFileSize={}] {}/{}", attachFileSize, encodeSize, buf.remaining());

			// attachFileContent....................................................
			NIOUtil.putLVBytes(buf, 4, attachFileContent);
			// attachFileContent must be set by now; after init or clear it is null and .length
			// throws NullPointerException, which the SysException catch does not wrap.
			encodeSize += 4 + attachFileContent.length;

			if (logger.isDebugEnabled())
				logger.debug("[attachFileContent] {}/{}", encodeSize, buf.remaining());

		} catch (SysException e) {
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	public int getLength() {

		int length = 0;

		// attachFileKey
		length += 4 + StringUtil.getByteLength(attachFileKey.getAttachFileKey()) + 2;

		// attachFileName....................................................
		length += 2 + StringUtil.getByteLength(attachFileName);

		// attachFileSize....................................................
		length += 4;

		// attachFileContent....................................................
		length += 4 + attachFileContent.length;

		// Example: key byte length 3, name byte length 5 and 10 content bytes give (4 + 2 + 3) +
		// (2 + 5) + 4 + (4 + 10) = 34.
		return length;
	}

}
