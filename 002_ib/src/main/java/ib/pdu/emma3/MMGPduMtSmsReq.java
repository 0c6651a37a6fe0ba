/*
 * Encodes and decodes the SMS form of the mobile-terminated request, using the fields inherited
 * from MMGPduMtReq. After the header, four mandatory fields follow in fixed order: client message
 * key, content info, callback and recipients. After them come optional parameters, each prefixed
 * by a 4-byte tag code. encode writes an optional parameter only when its field differs from the
 * unset sentinel, and getLength applies the same tests, so the two must change together. decode
 * reads optional tags until the buffer is empty and accepts them in any order.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMGPduMtSmsReq extends MMGPduMtReq {
	static final Logger logger = LoggerFactory.getLogger(MMGPduMtSmsReq.class);

	/**
	 * This also runs from the inherited constructor, so every new instance already carries the SMS
	 * request PDU type.
	 */
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_EMMA_MT_SMS_REQ);
	}

	public void clear() {
		super.clear();
		setPduType(MMGPConst.PT_EMMA_MT_SMS_REQ);
	}

	/**
	 * 본 메소드는 버퍼(ByteBuffer)로 부터 메시지(PDU)를 디코드하기 위해 사용된다. PDU 클래스
	 * 개발자는 본 메소드를 상속받아 PDU의 멤버 변수 값을 디코드하여야 한다. 본 메소드는 메소드 수행 결과
	 * 해당 PDU를 디코드하는데 소비한 버퍼 바이트 크기를 반환하여야 한다.
	 * 
	 * 만약 해당 PDU에 정의된 변수대로 디코드를 진행하던 중 부족한 상황이 발생할 경우, PduException
	 * 예외를 발생하도록 구현하여야 한다.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		// Running count of consumed bytes; it is returned to the caller and passed to
		// createPduException, so a failure reports how far decoding got.
		int decodeSize = 0;

		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		// PDU 헤더 디코드한다.
		decodeSize += decodeHeader(buf);

		// Any exception thrown from here on, including the PduException for an unknown tag, is
		// wrapped by createPduException along with the current offset.
		try {
			// clientMsgKey를 디코드한다.
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY,
					2);
			decodeSize += getTLVLength(2, clientMsgKey);
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}",
					clientMsgKey, decodeSize, buf.remaining());

			// contentInfo를 디코드한다.
			int contentTag = NIOUtil.getInt(buf);
			// The content tag is read as a plain int and not matched against a constant, then the
			// value with a 4-byte length prefix; the added 4 covers that tag, and the rest is
			// whatever decodeTag returns.
			byte[] value = NIOUtil.getLVBytes(buf, 4);
			contentInfo = new MMGPStructContentInfo();
			decodeSize += (4 + contentInfo.decodeTag(contentTag, value));
			if (logger.isDebugEnabled()) logger.debug("[contentInfo] {}/{}",
					decodeSize, buf.remaining());

			// callback을 디코드한다.
			callback = NIOUtil.getTLVString(buf, MMGPConst.TC_CALLBACK, 2);
			decodeSize += getTLVLength(2, callback);
			if (logger.isDebugEnabled()) logger.debug("[callback={}] {}/{}",
					callback, decodeSize, buf.remaining());

			// recipients를 디코드한다.
			byte[] bArrRecipient = NIOUtil.getTLVBytes(buf, MMGPConst.TC_RECIPIENTS, 4);
			recipients = new MMGPStructRecipients();
			recipients.putBytes(bArrRecipient);
			// The 8 covers the tag and the 4-byte length read by getTLVBytes, so a 30-byte
			// recipients body advances decodeSize by 38.
			decodeSize += (8 + recipients.getLength());
			if (logger.isDebugEnabled()) logger.debug("[recipients] {}/{}",
					decodeSize, buf.remaining());

			// TLV 타입으로 옵션 파라메터를 디코드한다.
			int fieldTagCode;
			// Optional parameters run to the end of buf, so buf must hold only this PDU, or
			// trailing bytes are read as further tags. Tags absent from the input leave their
			// fields untouched, so a reused instance should be cleared first, and a repeated tag
			// overwrites the earlier value.
			while (buf.hasRemaining()) {
				// fieldTagCode를 취득한다.
				fieldTagCode = NIOUtil.getInt(buf);
				decodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[fieldTagCode={}] {}/{}",
						Integer.toHexString(fieldTagCode), decodeSize, buf.remaining());

				// 옵션 파라메터를 디코드한다.
				switch (fieldTagCode) {
				// wordCnt를 디코드한다.
				case MMGPConst.TC_WORD_CNT:
					// A fixed-size value follows its tag directly with no length field, so the tag
					// alone decides how many bytes to read.
					wordCnt = NIOUtil.getInt(buf);
					decodeSize += 4;
					if (logger.isDebugEnabled()) logger.debug("[wordCnt={}] {}/{}",
							wordCnt, decodeSize, buf.remaining());
					break;

				// ttl을 디코드한다.
				case MMGPConst.TC_TTL:
					ttl = NIOUtil.getLong(buf);
					decodeSize += 8;
					if (logger.isDebugEnabled()) logger.debug("[ttl={}] {}/{}",
							ttl, decodeSize, buf.remaining());
					break;

				// priority를 디코드한다.
				case MMGPConst.TC_PRIORITY:
					priority = NIOUtil.getString(buf, 2);
					decodeSize += 2 + 2;
					if (logger.isDebugEnabled()) logger.debug("[priority={}] {}/{}",
							priority, decodeSize, buf.remaining());
					break;

				// charset를 디코드한다.
				case MMGPConst.TC_CHARSET:
					charset = NIOUtil.getString(buf, 8);
					decodeSize += 8 + 2;
					if (logger.isDebugEnabled()) logger.debug("[charset={}] {}/{}",
							charset, decodeSize, buf.remaining());
					break;

				// dateClientReq를 디코드한다.
				case MMGPConst.TC_DATE_CLIENT_REQ:
					dateClientReq = NIOUtil.getLong(buf);
					decodeSize += 8;
					if (logger.isDebugEnabled()) logger.debug("[dateClientReq={}] {}/{}",
							dateClientReq, decodeSize, buf.remaining());
					break;

				// messageType를 디코드한다.
				case MMGPConst.TC_MSG_TYPE:
					msgType = NIOUtil.getShort(buf);
					decodeSize += 2;
					if (logger.isDebugEnabled()) logger.debug("[msgType={}] {}/{}",
							msgType, decodeSize, buf.remaining());
					break;

				// paymentCode를 디코드한다.
				case MMGPConst.TC_PAYMENT_CODE:
					// Variable-length tags carry a 2-byte length before the string; the count adds
					// those 2 bytes plus the string's byte length as StringUtil measures it, which
					// can differ from its char count.
					paymentCode = NIOUtil.getLVString(buf, 2);
					decodeSize += (2 + StringUtil.getByteLength(paymentCode));
					if (logger.isDebugEnabled()) logger.debug("[paymentCode={}] {}/{}",
							paymentCode, decodeSize, buf.remaining());
					break;

				// emmaTag를 디코드한다.
				case MMGPConst.TC_EMMA_TAG:
					emmaTag = NIOUtil.getLVString(buf, 2);
					decodeSize += (2 + StringUtil.getByteLength(emmaTag));
					if (logger.isDebugEnabled()) logger.debug("[emmaTag={}] {}/{}",
							emmaTag, decodeSize, buf.remaining());
					break;

				// bridgeTag를 디코드한다.
				case MMGPConst.TC_BRIDGE_TAG:
					bridgeTag = NIOUtil.getLVString(buf, 2);
					decodeSize += (2 + StringUtil.getByteLength(bridgeTag));
					if (logger.isDebugEnabled()) logger.debug("[bridgeTag={}] {}/{}",
							bridgeTag, decodeSize, buf.remaining());
					break;

				// An unrecognised tag stops decoding, since its value size is unknown and the rest
				// of the buffer could not be parsed.
				default:
					throw new PduException("Unknown field tag code. "
							+ Integer.toHexString(fieldTagCode));
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());

		return decodeSize;
	}

	/**
	 * 본 메소드는 메시지(PDU)를 버퍼(ByteBuffer)에 인코드하기 위해 사용된다. 본 메소드는 메소드 수행 결과
	 * 해당 PDU를 인코드하는데 사용한 버퍼 바이트 크기를 반환한다.
	 * 
	 * 인코드를 진행하던 중 오류가 발생할 경우, PduException 예외를 발생한다.
	 */
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		// PDU 헤더 인코드한다.
		encodeSize += encodeHeader(buf);

		try {
			// clientMsgKey를 인코드한다.
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY,
					2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}",
					clientMsgKey, encodeSize, buf.remaining());

			// contentInfo를 인코드한다.
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_CONTENT_INFO, 4, contentInfo.getBytes());
			// The 8 counts the tag and 4-byte length written ahead of contentInfo's bytes; a null
			// contentInfo throws here, and the catch below wraps it as an encoding failure.
			encodeSize += (8 + contentInfo.getLength());
			if (logger.isDebugEnabled()) logger.debug("[contentInfo] {}/{}",
					encodeSize, buf.remaining());

			// callback을 인코드한다.
			NIOUtil.putTLVString(buf, MMGPConst.TC_CALLBACK, 2, callback);
			encodeSize += getTLVLength(2, callback);
			if (logger.isDebugEnabled()) logger.debug("[callback={}] {}/{}",
					callback, encodeSize, buf.remaining());

			// recipients를 인코드한다.
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_RECIPIENTS, 4, recipients.getBytes());
			encodeSize += (8 + recipients.getLength());
			if (logger.isDebugEnabled()) logger.debug("[recipients] {}/{}",
					encodeSize, buf.remaining());

			// From here, optional parameters are written in a fixed order, which decode does not
			// require. For example, wordCnt 10 and priority "1" with the rest unset add 8 + 6 = 14
			// bytes.
			if (wordCnt != -1) {
				// wordCnt를 인코드한다.
				NIOUtil.putTVInt(buf, MMGPConst.TC_WORD_CNT, wordCnt);
				// 4-byte tag plus 4-byte int.
				encodeSize += 8;
				if (logger.isDebugEnabled()) logger.debug("[wordCnt={}] {}/{}",
						wordCnt, encodeSize, buf.remaining());
			}

			if (ttl != -1) {
				// ttl을 인코드한다.
				NIOUtil.putTVLong(buf, MMGPConst.TC_TTL, ttl);
				encodeSize += 8;
				if (logger.isDebugEnabled()) logger.debug("[ttl={}] {}/{}",
						ttl, encodeSize, buf.remaining());
			}

			if (dateClientReq != -1) {
				// dateClientReq를 인코드한다.
				NIOUtil.putTVLong(buf, MMGPConst.TC_DATE_CLIENT_REQ, dateClientReq);
				encodeSize += 8;
				if (logger.isDebugEnabled()) logger.debug("[dateClientReq={}] {}/{}",
						dateClientReq, encodeSize, buf.remaining());
			}

			if (priority != null && priority.length() > 0) {
				// priority를 인코드한다.
				NIOUtil.putTVString(buf, MMGPConst.TC_PRIORITY, priority, 2);
				// 4-byte tag plus the 2-byte fixed width passed to putTVString.
				encodeSize += 6;
				if (logger.isDebugEnabled()) logger.debug("[priority={}] {}/{}",
						priority, encodeSize, buf.remaining());
			}

			if (charset != null && charset.length() > 0) {
				// charset를 인코드한다.
				NIOUtil.putTVString(buf, MMGPConst.TC_CHARSET, charset, 8);
				// 4-byte tag plus the 8-byte fixed width passed to putTVString.
				encodeSize += 12;
				if (logger.isDebugEnabled()) logger.debug("[charset={}] {}/{}",
						charset, encodeSize, buf.remaining());
			}

			if (msgType != -1) {
				// messageType를 인코드한다.
				NIOUtil.putTVShort(buf, MMGPConst.TC_MSG_TYPE, msgType);
				// 4-byte tag plus 2-byte short.
				encodeSize += 6;
				if (logger.isDebugEnabled()) logger.debug("[msgType={}] {}/{}",
						msgType, encodeSize, buf.remaining());
			}

			// Empty strings are skipped just like null, so an empty paymentCode, emmaTag or
			// bridgeTag is never sent.
			if (paymentCode != null && paymentCode.length() > 0) {
				// paymentCode를 인코드한다.
				NIOUtil.putTLVString(buf, MMGPConst.TC_PAYMENT_CODE,
						2, paymentCode);
				encodeSize += getTLVLength(2, paymentCode);
				if (logger.isDebugEnabled()) logger.debug("[paymentCode={}] {}/{}",
						paymentCode, encodeSize, buf.remaining());
			}

			if (emmaTag != null && emmaTag.length() > 0) {
				// emmaTag를 인코드한다.
				NIOUtil.putTLVString(buf, MMGPConst.TC_EMMA_TAG,
						2, emmaTag);
				encodeSize += getTLVLength(2, emmaTag);
				if (logger.isDebugEnabled()) logger.debug("[emmaTag={}] {}/{}",
						emmaTag, encodeSize, buf.remaining());
			}

			if (bridgeTag != null && bridgeTag.length() > 0) {
				// bridgeTag를 인코드한다.
				NIOUtil.putTLVString(buf, MMGPConst.TC_BRIDGE_TAG,
						2, bridgeTag);
				encodeSize += getTLVLength(2, bridgeTag);
				if (logger.isDebugEnabled()) logger.debug("[bridgeTag={}] {}/{}",
						bridgeTag, encodeSize, buf.remaining());
			}
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());

		return encodeSize;
	}

	/**
	 * 본 메소드는 PDU 인스턴스를 인코드했을 때, 그 인스턴스를 인코드하는데 소비하는 버퍼 바이트 크기를
	 * 반환하는데 사용된다. 반환하는 크기는, encode 메소드가 반환하는 바이트 크기와 반드시 일치하여야
	 * 한다.
	 */
	public int getLength() {
		// contentInfo and recipients are dereferenced outside any try block, so a null in either
		// reaches the caller as a NullPointerException and not a PduException.
		int length = 0;

		length += getHeaderLength();
		length += getTLVLength(2, clientMsgKey);
		length += (8 + contentInfo.getLength());
		length += getTLVLength(2, callback);
		length += (8 + recipients.getLength());

		// Each condition below must match the one in encode, or the predicted size will differ
		// from the bytes written; the unset sentinels are the same -1 and null or empty checks.
		if (wordCnt != -1) {
			length += 8;
		}

		if (ttl != -1) {
			length += 8;
		}

		if (dateClientReq != -1) {
			length += 8;
		}

		if (priority != null && priority.length() > 0) {
			length += 6;
		}

		if (charset != null && charset.length() > 0) {
			length += 12;
		}

		if (msgType != -1) {
			length += 6;
		}

		if (paymentCode != null && paymentCode.length() > 0) {
			length += getTLVLength(2, paymentCode);
		}

		if (emmaTag != null && emmaTag.length() > 0) {
			length += getTLVLength(2, emmaTag);
		}

		if (bridgeTag != null && bridgeTag.length() > 0) {
			length += getTLVLength(2, bridgeTag);
		}

		return length;
	}
}
