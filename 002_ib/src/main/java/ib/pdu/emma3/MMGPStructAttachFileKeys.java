/*
 * Holds a list of file keys and encodes them as a 4-byte count followed by each key's bytes back
 * to back, with no per-key tag or length. Because nothing separates the entries, decode relies on
 * each key's own layout to find where the next one begins. The count written always comes from the
 * list size, so it matches the number of entries written.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPStructAttachFileKeys extends MMGPStruct {
	static final Logger logger = LoggerFactory.getLogger(MMGPStructAttachFileKeys.class);

	// member variables......................................................
	/*
	 * attachFileKeysCnt (INT)
	 * attachFileKey (repeated attachFileKeysCnt times, without TLV header)
	 */

	private List<MMGPStructAttachFileKey> attachFileKeys = null;

	// constructor and initialization...........................................
	/**
	 * creates a new object and sets all member variables to the defined defaults.
	 */
	public MMGPStructAttachFileKeys() {
		// Called again because field initializers run after the superclass constructor's call to
		// init.
		init();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void init() {
		super.init();
		attachFileKeys = new LinkedList<MMGPStructAttachFileKey>();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void clear() {
		super.clear();
		attachFileKeys.clear();
	}

	// getters and setters......................................................
	public int getAttachFileCnt() {
		return attachFileKeys.size();
	}

	public void addAttachFileKey(MMGPStructAttachFileKey attachFileKey) {
		attachFileKeys.add(attachFileKey);
	}

	public List<MMGPStructAttachFileKey> getAttachFileKeyList() {
		return attachFileKeys;
	}

	// enDecoding and length................................................
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;
		try {
			// attachFileKeysCnt.............................................
			int attachFileKeysCnt = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileKeysCnt={}] {}/{}", attachFileKeysCnt, decodeSize, buf.remaining());

			// attachFileKeys[]
			for (int i = 0; i < attachFileKeysCnt; i++) {
				MMGPStructAttachFileKey attachFileKey = new MMGPStructAttachFileKey();
				attachFileKey.decode(buf);
				// Keys are appended to whatever the list already holds, so call clear() before
				// decoding into a reused instance; a count of zero or less reads only the count.
				attachFileKeys.add(attachFileKey);
				// For a key, getLength after decode equals the bytes decode took from buf, which
				// keeps decodeSize in step with the buffer.
				decodeSize += attachFileKey.getLength();

				if (logger.isDebugEnabled())
					logger.debug("[attachFileKey({})] {}/{}", i, decodeSize, buf.remaining());
			}

		} catch (Exception e) {
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;
		int attachFileKeysCnt = attachFileKeys.size();
		try {
			// attachFileKeysCnt.................................................
			NIOUtil.putInt(buf, attachFileKeysCnt);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileKeysCnt={}] {}/{}", attachFileKeysCnt, encodeSize, buf.remaining());

			// attachFileKeys[i]...................................
			for (int i = 0; i < attachFileKeysCnt; i++) {
				MMGPStructAttachFileKey attachFileKey = attachFileKeys.get(i);

				// BytesBlock with skipped TLV
				int length = attachFileKey.getLength();
				// getBytes encodes the key into its own array sized by getLength, and that array
				// is copied into buf with no header, passing getLength as the count.
				byte value[] = attachFileKey.getBytes();
				NIOUtil.putBytes(buf, value, length);
				encodeSize += length;

				if (logger.isDebugEnabled())
					logger.debug("[AttachFileKey({})] {}/{}", i, encodeSize, buf.remaining());
			}

		} catch (SysException e) {
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	public int getLength() {

		int length = 0;

		// attachFileKeysCnt..........................................
		length += 4;

		for (MMGPStructAttachFileKey key : attachFileKeys) {
			length += key.getLength();
		}
		// Example: two keys whose key strings have byte lengths 3 and 5 give 4 + 9 + 11 = 24.
		return length;
	}
}
