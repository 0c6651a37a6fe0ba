/*
 * Models an MT URL request. Both decode and encode handle a fixed front section in this order:
 * header, client message key, content info, callback and recipient list. After it come optional
 * tagged fields. encode writes each optional field only when it is set, in a fixed order; numeric
 * fields count as unset at -1 and strings at null or empty. decode accepts these fields in any
 * order and stops only when the buffer is empty. getLength repeats encode's size rules, so its
 * result matches what encode counts.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMtUrlReq extends MMGPduMtReq {

	final static Logger logger = LoggerFactory.getLogger(MMGPduMtUrlReq.class);

	@Override
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_EMMA_MT_URL_REQ);
	}

	@Override
	public void clear() {
		super.clear();
		// Restores the URL request type after the parent's clear.
		setPduType(MMGPConst.PT_EMMA_MT_URL_REQ);
	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		decodeSize += decodeHeader(buf);
		try {
			
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			decodeSize += getTLVLength(2, clientMsgKey);
			logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());
			
			// The content info tag is read but not checked against a constant. It goes to
			// decodeTag along with the value bytes, which were read behind a 4-byte length prefix.
			// The 4 added for the tag plus whatever decodeTag returns make up this item's share of
			// decodeSize.
			int contentTag = NIOUtil.getInt(buf);
			byte[] value = NIOUtil.getLVBytes(buf, 4);
			contentInfo = new MMGPStructContentInfo();
			decodeSize += 4;
			decodeSize += contentInfo.decodeTag(contentTag, value);
			logger.debug("[contentInfo] {}/{}", decodeSize, buf.remaining());
			
			callback = NIOUtil.getTLVString(buf, MMGPConst.TC_CALLBACK, 2);
			decodeSize += getTLVLength(2, callback);
			logger.debug("[callback={}] {}/{}", callback, decodeSize, buf.remaining());
			
			// Recipients are counted as 4 tag bytes, 4 length bytes and the struct's own length.
			// That length comes from the struct after it has parsed the bytes.
			byte[] bArrRecipient = NIOUtil.getTLVBytes(buf, MMGPConst.TC_RECIPIENTS, 4);
			recipients = new MMGPStructRecipients();
			recipients.putBytes(bArrRecipient);
			decodeSize += 4;
			decodeSize += 4;
			decodeSize += recipients.getLength();
			logger.debug("[recipients] {}/{}", decodeSize, buf.remaining());
			
			// Optional fields are read until the buffer is empty, so the buffer's limit must end
			// at this PDU. Any bytes after it would be read as more tags, and an unrecognised tag
			// aborts the whole decode.
			while (buf.hasRemaining()) {
				int fieldTagCode = NIOUtil.getInt(buf);
				decodeSize += 4;
				logger.debug("[fieldTagCode={}] {}/{}", Integer.toHexString(fieldTagCode), decodeSize, buf.remaining());
				switch (fieldTagCode) {
				// Each case reads only the value; the 4-byte tag was already counted just above
				// the switch.
				case MMGPConst.TC_WORD_CNT:
					wordCnt = NIOUtil.getInt(buf);
					decodeSize += 4;
					logger.debug("[wordCnt={}] {}/{}", wordCnt, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_TTL:
					ttl = NIOUtil.getLong(buf);
					decodeSize += 8;
					logger.debug("[ttl={}] {}/{}", ttl, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_PRIORITY:
					priority = NIOUtil.getString(buf, 2);
					decodeSize += 4;
					logger.debug("[priority={}] {}/{}", priority, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_CHARSET:
					charset = NIOUtil.getString(buf, 8);
					decodeSize += 10;
					logger.debug("[charset={}] {}/{}", charset, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_DATE_CLIENT_REQ:
					dateClientReq = NIOUtil.getLong(buf);
					decodeSize += 8;
					logger.debug("[dateClientReq={}] {}/{}", dateClientReq, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_MSG_TYPE:
					msgType = NIOUtil.getShort(buf);
					decodeSize += 2;
					logger.debug("[msgType={}] {}/{}", msgType, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_PAYMENT_CODE:
					// A length-prefixed string counts 2 length bytes plus the string's byte
					// length. For example, a 3-byte code adds 5 here, on top of the 4 for its tag.
					paymentCode = NIOUtil.getLVString(buf, 2);
					decodeSize += 2 + StringUtil.getByteLength(paymentCode);
					logger.debug("[paymentCode={}] {}/{}", paymentCode, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_EMMA_TAG:
					emmaTag = NIOUtil.getLVString(buf, 2);
					decodeSize += 2 + StringUtil.getByteLength(emmaTag);
					logger.debug("[emmaTag={}] {}/{}", emmaTag, decodeSize, buf.remaining());
					break;
				case MMGPConst.TC_BRIDGE_TAG:
					bridgeTag = NIOUtil.getLVString(buf, 2);
					decodeSize += 2 + StringUtil.getByteLength(bridgeTag);
					logger.debug("[bridgeTag={}] {}/{}", bridgeTag, decodeSize , buf.remaining());
					break;
				default:
					// Thrown inside the try, so it reaches the caller wrapped by
					// createPduException along with the count so far.
					throw new PduException("Unknown field tag code. " + Integer.toHexString(fieldTagCode));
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
		encodeSize += encodeHeader(buf);
		try {
			
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			
			// contentInfo and recipients must be set before encode. If either is null, the failure
			// happens inside the try and surfaces as a PduException.
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_CONTENT_INFO, 4, contentInfo.getBytes());
			encodeSize += 4;
			encodeSize += 4;
			encodeSize += contentInfo.getLength();
			logger.debug("[contentInfo] {}/{}", encodeSize, buf.remaining());
			
			NIOUtil.putTLVString(buf, MMGPConst.TC_CALLBACK, 2, callback);
			encodeSize += getTLVLength(2, callback);
			logger.debug("[callback={}] {}/{}", callback, encodeSize, buf.remaining());
			
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_RECIPIENTS, 4, recipients.getBytes());
			encodeSize += 4;
			encodeSize += 4;
			encodeSize += recipients.getLength();
			logger.debug("[recipients] {}/{}", encodeSize, buf.remaining());
			
			// Optional numeric fields use -1 to mean absent and are then skipped. wordCnt goes out
			// as a 4-byte tag plus a 4-byte int, which gives 8.
			if (wordCnt != -1) {
				NIOUtil.putTVInt(buf, MMGPConst.TC_WORD_CNT, wordCnt);
				encodeSize += 8;
				logger.debug("[wordCnt={}] {}/{}", wordCnt, encodeSize, buf.remaining());
			}
			
			if (ttl != -1) {
				NIOUtil.putTVLong(buf, MMGPConst.TC_TTL, ttl);
				encodeSize += 8;
				logger.debug("[ttl={}] {}/{}", ttl, encodeSize, buf.remaining());
			}
			
			if (dateClientReq != -1) {
				NIOUtil.putTVLong(buf, MMGPConst.TC_DATE_CLIENT_REQ, dateClientReq);
				encodeSize += 8;
				logger.debug("[dateClientReq={}] {}/{}", dateClientReq, encodeSize, buf.remaining());
			}
			
			// Optional string fields are skipped when null or empty. priority goes out as a 4-byte
			// tag plus a 2-byte fixed-width value, 6 bytes in total. charset is a tag plus 8
			// bytes, 12 in total.
			if (priority != null && priority.length() > 0) {
				NIOUtil.putTVString(buf, MMGPConst.TC_PRIORITY, priority, 2);
				encodeSize += 6;
				logger.debug("[priority={}] {}/{}", priority, encodeSize, buf.remaining());
			}
			
			if (charset != null && charset.length() > 0) {
				NIOUtil.putTVString(buf, MMGPConst.TC_CHARSET, charset, 8);
				encodeSize += 12;
				logger.debug("[charset={}] {}/{}", charset, encodeSize, buf.remaining());
			}
			
			if (msgType != -1) {
				NIOUtil.putTVShort(buf, MMGPConst.TC_MSG_TYPE, msgType);
				encodeSize += 6;
				logger.debug("[msgType={}] {}/{}", msgType, encodeSize, buf.remaining());
			}
			
			// These three are tagged strings with a 2-byte length, sized by the same getTLVLength
			// rule used for the mandatory strings.
			if (paymentCode != null && paymentCode.length() > 0) {
				NIOUtil.putTLVString(buf, MMGPConst.TC_PAYMENT_CODE, 2, paymentCode);
				encodeSize += getTLVLength(2, paymentCode);
				logger.debug("[paymentCode={}] {}/{}", paymentCode, encodeSize, buf.remaining());
			}
			
			if (emmaTag != null && emmaTag.length() > 0) {
				NIOUtil.putTLVString(buf, MMGPConst.TC_EMMA_TAG, 2, emmaTag);
				encodeSize += getTLVLength(2, emmaTag);
				logger.debug("[emmaTag={}] {}/{}", emmaTag, encodeSize, buf.remaining());
			}
			
			if (bridgeTag != null && bridgeTag.length() > 0) {
				NIOUtil.putTLVString(buf, MMGPConst.TC_BRIDGE_TAG, 2, bridgeTag);
				encodeSize += getTLVLength(2, bridgeTag);
				logger.debug("[bridgeTag={}] {}/{}", bridgeTag, encodeSize, buf.remaining());
			}
			
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	/**
	 * Mirrors encode's size rules field by field. Unlike encode it catches nothing, so a null
	 * contentInfo or recipients throws NullPointerException here.
	 */
	@Override
	public int getLength() {
		int length = 0;
		length += getHeaderLength();
		length += getTLVLength(2, clientMsgKey);
		length += 4;	// tag type
		length += 4;	// length
		length += contentInfo.getLength();
		length += getTLVLength(2, callback);
		length += 4;	// tag type
		length += 4;	// length
		length += recipients.getLength();
		// Example: if the only optional fields set are wordCnt = 5 and priority = "1", the
		// optional part adds 8 + 6 = 14 bytes to the fixed part.
		if ( wordCnt != -1 ) {
			length += 8;
		}
		if ( ttl != -1 ) {
			length += 8;
		}
		if ( dateClientReq != -1 ) {
			length += 8;
		}
		if ( priority != null && priority.length() > 0 ) {
			length += 2 + 4;	// value + type
		}
		if ( charset != null && charset.length() > 0 ) {
			length += 8 + 4;	// value + type
		}
		if ( msgType != -1 ) {
			length += 2 + 4;	// value + type
		}
		if ( paymentCode != null && paymentCode.length() > 0 ) {
			length += getTLVLength(2,paymentCode);
		}
		if ( emmaTag != null && emmaTag.length() > 0 ) {
			length += getTLVLength(2, emmaTag);
		}
		if ( bridgeTag != null && bridgeTag.length() > 0 ) {
			length += getTLVLength(2, bridgeTag);
		}
		return length;
	}

}
