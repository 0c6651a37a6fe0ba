/*
 * Carries a client message key plus a set of attachment file entries, and can both encode and
 * decode itself. init() creates the attachment struct, and clear() empties that same instance.
 * getAttachFileInfos() therefore hands out a live object that later clears and decodes modify.
 * encode() writes the header, the tagged key and, only when at least one entry exists, a tagged
 * block of attachment bytes. decode() reads the header and key, then loops over tagged fields
 * until the buffer is exhausted.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMtFileReq extends MMGPdu {

	static final Logger logger = LoggerFactory.getLogger(MMGPduMtFileReq.class);

	private String clientMsgKey = null; // [TL2]
	private MMGPStructAttachFileInfos attachFileInfos = null;

	public MMGPduMtFileReq() {
		this.init();
	}

	@Override
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_EMMA_MT_FILE_REQ);

		clientMsgKey = null;
		// Created only here; clear() reuses this instance instead of replacing it.
		attachFileInfos = new MMGPStructAttachFileInfos();
	}

	@Override
	public void clear() {
		super.clear();
		setPduType(MMGPConst.PT_EMMA_MT_FILE_REQ);

		clientMsgKey = null;
		attachFileInfos.clear();
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public MMGPStructAttachFileInfos getAttachFileInfos() {
		return attachFileInfos;
	}

	public void addAttachFileInfos(MMGPStructAttachFileInfo attachFileInfo) {
		// Delegates to the struct; entries accumulate until clear() empties it.
		attachFileInfos.addAttachFileKey(attachFileInfo);
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;

		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		// 공통 헤더 디코딩
		decodeSize += decodeHeader(buf);

		// The header was read outside this try, so only body errors are wrapped below.
		try {

			// [TL2][1~64] Client Msg Key
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			decodeSize += getTLVLength(2, clientMsgKey);

			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
			}

			// body loop
			while (buf.hasRemaining()) {
				// [T] Field Tag Code
				int fieldTagCode = NIOUtil.getInt(buf);
				// Each field starts with a 4-byte int tag.
				decodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[fieldTagCode={}] {}/{}", fieldTagCode, decodeSize, buf.remaining());
				}

				// Only the attachment tag is accepted; any other tag throws. That exception is
				// raised inside the try, so createPduException rewraps it. Because the loop runs
				// until the buffer is empty, the buffer limit must end at this PDU. A repeated
				// attachment tag feeds another block into the same struct.
				switch (fieldTagCode) {
				case MMGPConst.TC_ATTACH_FILE_INFOS: {
					// [L4] Attach File Keys
					byte[] bArrayAttachFileKeys = NIOUtil.getLVBytes(buf, 4);
					// Counts the 4-byte length prefix plus the bytes read.
					decodeSize += getLVLength(4, bArrayAttachFileKeys);
					attachFileInfos.putBytes(bArrayAttachFileKeys);
					if (logger.isDebugEnabled()) {
						logger.debug("[attachFileInfos] {}/{}", decodeSize, buf.remaining());
					}
				}
					break;
				default:
					throw new PduException("Unknown field tag code. " + fieldTagCode);
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		// 공통 헤더 인코딩
		encodeSize += encodeHeader(buf);

		try {
			// [TL2][1~64] Client Msg Key
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			if (logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			}

			// [TL] Attach File Keys
			if (attachFileInfos.getAttachFileCnt() > 0) {
				// When there are no entries, the whole attachment block, tag included, is omitted.
				byte[] bArrAttahFileKeys = attachFileInfos.getBytes();
				NIOUtil.putTLVBytes(buf, MMGPConst.TC_ATTACH_FILE_INFOS, 4, bArrAttahFileKeys);
				encodeSize += getTLVLength(4, bArrAttahFileKeys);
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileInfos] {}/{}", encodeSize, buf.remaining());
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int getLength() {
		int length = 0;

		// 공통 헤더 길이
		length += getHeaderLength();
		length += getTLVLength(2, clientMsgKey);
		// The 8 covers the 4-byte tag and the 4-byte length prefix around the attachment bytes.
		length += (8 + attachFileInfos.getLength());

		return length;
	}
}
