/*
 * Holds an ordered list of attached-file records and encodes it as one outer TLV tagged
 * TC_ATTACH_FILE_INFOS. Its value is a 4-byte count followed by each record as its own TLV tagged
 * TC_ATTACH_FILE_INFO with a 4-byte length. Encoding first builds that value in a separate buffer
 * sized from the records' lengths, then writes it into the caller's buffer. decode starts at the
 * count, so the caller must already have consumed the outer tag and length.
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

public class MMGPStructAttachFileInfos extends MMGPStruct {
	static final Logger logger = LoggerFactory.getLogger(MMGPStructAttachFileInfos.class);

	// member variables......................................................
	/*
	 * attachFileInfos (TLV wrapping the whole list) {
	 * attachFileInfosCnt (INT)
	 * attachFileInfo (TLV, repeated attachFileInfosCnt times)
	 * }
	 */

	private List<MMGPStructAttachFileInfo> attachFileInfos = null;

	// constructor and initialization...........................................
	/**
	 * creates a new object and sets all member variables to the defined defaults.
	 */
	public MMGPStructAttachFileInfos() {
		// Called again because field initializers run after the superclass constructor's call to
		// init.
		init();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void init() {
		super.init();
		attachFileInfos = new LinkedList<MMGPStructAttachFileInfo>();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void clear() {
		super.clear();
		attachFileInfos.clear();
	}

	// getters and setters......................................................
	public int getAttachFileCnt() {
		return attachFileInfos.size();
	}

	/**
	 * Despite its name, this appends a whole record; records are encoded in insertion order.
	 */
	public void addAttachFileKey(MMGPStructAttachFileInfo attachFileInfo) {
		attachFileInfos.add(attachFileInfo);
	}

	public List<MMGPStructAttachFileInfo> getAttachFileInfos() {
		return attachFileInfos;
	}

	// enDecoding and length................................................
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;
		try {
			// attachFileInfosCnt.............................................

			int attachFileInfosCnt = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[attachFileInfosCnt={}] {}/{}", attachFileInfosCnt, decodeSize, buf.remaining());

			// attachFileInfos
			for (int i = 0; i < attachFileInfosCnt; i++) {
				// Each record's value is copied out and decoded through putBytes on its own
				// buffer, so a record's decode never reads from the outer buffer.
				byte[] attachFileInfoBytes = NIOUtil.getTLVBytes(buf, MMGPConst.TC_ATTACH_FILE_INFO, 4);
				MMGPStructAttachFileInfo attachFileInfo = new MMGPStructAttachFileInfo();
				attachFileInfo.putBytes(attachFileInfoBytes);
				// Records are appended to the current list, so call clear() before decoding into a
				// reused instance; a count of zero or less adds nothing.
				attachFileInfos.add(attachFileInfo);
				decodeSize += attachFileInfo.getLength();

				if (logger.isDebugEnabled())
					logger.debug("[attachFileInfo({})] {}/{}", i, decodeSize, buf.remaining());
			}

		} catch (Exception e) {
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;
		int attachFileInfosCnt = attachFileInfos.size();
		try {
			// 4 for the count plus, per record, 8 for its tag and length and then its body; for
			// records of 34 and 20 bytes this is 4 + 42 + 28 = 74.
			int size = 4;
			for (int i = 0; i < attachFileInfosCnt; i++) {
				size += 8 + attachFileInfos.get(i).getLength();
			}
			ByteBuffer attachBuffer = ByteBuffer.allocate(size);

			// attachFileInfosCnt.............................................
			NIOUtil.putInt(attachBuffer, attachFileInfosCnt);
			if (logger.isDebugEnabled())
				logger.debug("[attachFileInfosCnt={}] {}/{}", attachFileInfosCnt, encodeSize, attachBuffer.remaining());

			// attachFileInfos[i]...................................
			for (int i = 0; i < attachFileInfosCnt; i++) {
				MMGPStructAttachFileInfo attachFileInfo = attachFileInfos.get(i);
				NIOUtil.putTLVBytes(attachBuffer, MMGPConst.TC_ATTACH_FILE_INFO, 4, attachFileInfo.getBytes());
				encodeSize += 4 + 4 + attachFileInfo.getLength();

				if (logger.isDebugEnabled())
					logger.debug("[AttachFileInfo({})] {}/{}", i, encodeSize, attachBuffer.remaining());
			}

			// the whole list is written as one TLV
			attachBuffer.rewind();
			// array() hands over the whole backing array of exactly size bytes, so the size
			// computed above must match what the loop wrote.
			byte[] byteAttachBuffer = attachBuffer.array();
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_ATTACH_FILE_INFOS, 4, byteAttachBuffer);
			encodeSize += byteAttachBuffer.length;

		} catch (SysException e) {
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	public int getLength() {

		int length = 0;

		// MMGPStruct<MMGPStructAttachFileInfos>............................
		length += 4 + 4;

		// attachFileInfosCnt.............................................
		length += 4;

		for (MMGPStructAttachFileInfo info : attachFileInfos) {
			length += 8 + info.getLength();
		}

		// Adds the outer tag and length (8) to the value size, so the two-record example above
		// gives 8 + 74 = 82.
		return length;
	}
}
