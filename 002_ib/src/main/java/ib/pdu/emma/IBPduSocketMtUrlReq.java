/*
 * Builds and parses the body of an MT URL request on the socket protocol, adding one url field to
 * the inherited SMS request fields. length adds a 4-byte prefix and the url bytes to the parent's
 * body size, and encodePacket uses that total to size one buffer holding an 8-byte header and the
 * body. The body holds a recipient count, length-prefixed recipient blocks, callback, url,
 * content, two 4-byte ints and then optional tagged fields. decodePacket reads bodyBuf back in
 * that same order, and checkLength guards each length-prefixed read against the end of the buffer.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

/**
 * IB-EMMA 소켓 프로토콜의 MT URL 문자 데이터 (body) 부분
 */
public class IBPduSocketMtUrlReq extends IBPduSocketMtSmsReq {
	/** url */
	private String url;

	/**
	 * Starts from the state init sets up, so url is null until setUrl or decodePacket fills it.
	 */
	public IBPduSocketMtUrlReq() {
		init();
	}

	@Override
	public void init() {
		super.init();
		url = null;
	}

	@Override
	public void clear() {
		super.clear();
		url = null;
	}

	public void setUrl(String p_url) {
		this.url = p_url;
	}

	public String getUrl() {
		return this.url;
	}

	@Override
	public int length() throws PduException {
		// bodyLen is reset before summing so that repeated calls do not add up. url must be set
		// here, because its byte count is taken. For a 10-byte url the result is the parent's
		// length plus 14.
		bodyLen = 0;

		bodyLen += super.length();
		bodyLen += 4 + url.getBytes().length;

		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// The extra 8 bytes are the header, and the header is given len - 8 as the body length, so
		// both values come from a single length() call.
		int len = 8 + length();

		sendBuf = new byte[len];

		// Header
		curPos = encodeHead(sendBuf, curPos, PduConst.PT_SOCKET_MT_URL_REQ, len - 8);

		// Body
		curPos = encode(ByteUtil.intToByte(recipientCnt), sendBuf, curPos, 4);
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded recipientCnt[{}]: {}", 4, recipientCnt);

		// Each recipient block is preceded by a 4-byte length taken from that recipient's
		// length(), which lets decodePacket slice out each block without knowing its inner layout.
		for(int i=0; i<recipientInfoList.size(); i++) {
			int recipientInfoLength = recipientInfoList.get(i).length();
			curPos = encode(ByteUtil.intToByte(recipientInfoLength), sendBuf, curPos, 4);
			curPos = encode(recipientInfoList.get(i).encodePacket(), sendBuf, curPos, recipientInfoLength);
		}

		curPos = encode(ByteUtil.intToByte(callback.length()), sendBuf, curPos, 4);
		curPos = encode(callback.getBytes(), sendBuf, curPos, callback.getBytes().length);
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded callback[{}]: {}", callback.length(), callback);

        // url sits between callback and content, and decodePacket reads it at the same position;
        // moving it on only one side misaligns every later field.
        curPos = encode(ByteUtil.intToByte(url.getBytes().length), sendBuf, curPos, 4);
        curPos = encode(url.getBytes(), sendBuf, curPos, url.getBytes().length);
        if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded url[{}]: {}", url.length(), url);

		curPos = encode(ByteUtil.intToByte(content.getBytes().length), sendBuf, curPos, 4);
		curPos = encode(content.getBytes(), sendBuf, curPos, content.getBytes().length);
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded content[{}]: {}", content.getBytes().length, content);

		curPos = encode(ByteUtil.intToByte(requestDateTime), sendBuf, curPos, 4);
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded requestDateTime[{}]: {}", 4, requestDateTime);

		curPos = encode(ByteUtil.intToByte(ttl), sendBuf, curPos, 4);
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded ttl[{}]: {}", 4, ttl);

		// Each optional field is a tagged entry written only when it is non-null and non-empty.
		// decodePacket reads tags until bodyBuf runs out, so their order here does not matter to
		// it.
		if (clientMsgKey != null && clientMsgKey.length() > 0) {
			curPos = encodeTLV(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes(), sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded clientMsgKey[{}]: {}", clientMsgKey.length(), clientMsgKey);
    	}

    	if (userId != null && userId.length() > 0) {
    		curPos = encodeTLV(PduConst.TC_USER_ID, userId.getBytes(), sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded userId[{}]: {}", userId.length(), userId);
    	}

    	if (paymentCode != null && paymentCode.length() > 0) {
    		curPos = encodeTLV(PduConst.TC_PAYMENT_CODE, paymentCode.getBytes(), sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded paymentCode[{}]: {}", paymentCode.length(), paymentCode);
    	}

    	if (priority != null && priority.length() > 0) {
    		// priority and charset are a tag followed by a fixed-width value with no length
    		// prefix, 2 and 8 bytes, matching the fixed reads in decodePacket.
    		curPos = encodeTV(PduConst.TC_PRIORITY, priority.getBytes(), sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded priority[{}]: {}", priority.length(), priority);
    	}

    	if (charset != null && charset.length() > 0) {
    		curPos = encodeTV(PduConst.TC_CHARSET, charset.getBytes(), sendBuf, curPos, 8);
			if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded charset[{}]: {}", charset.length(), charset);
    	}

    	// msgType
    	if (msgType != -1) {
    		// -1 marks msgType as unset; when it is set, it goes out as a 4-byte tag followed by a
    		// 2-byte short.
    		curPos = encode(ByteUtil.intToByte(PduConst.TC_MSG_TYPE), sendBuf, curPos, 4);
    		curPos = encode(ByteUtil.shortToByte(msgType), sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] encoded msgType[{}]: {}", 2, msgType);
    	}

		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		IBField field = null;
		int pos = 0;
		int tag = 0;
		int length = 0;

		// recipientCnt 부터 시작
    	recipientCnt = ByteUtil.getInt(getNext(pos, 4), 0);	pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded recipientCnt: {}", pos, recipientCnt);
		// Each recipient needs at least its 4-byte length prefix, so the count cannot exceed the
		// remaining bytes divided by 4. For a 40-byte body, at most 9 recipients pass after the
		// first 4 bytes. Negative or oversized counts are rejected before the loop runs.
		if (recipientCnt < 0 || recipientCnt > (bodyBuf.length - pos) / 4) {
			throw new PduException("invalid recipientCnt: " + recipientCnt);
		}

		// recipient 설정
		for(int i=0; i < recipientCnt; i++){
			// checkLength gets pos + 4, the position just past the prefix, so the declared length
			// is tested against the bytes that actually follow it.
			length = checkLength(ByteUtil.getInt(getNext(pos, 4), 0), pos + 4);	pos += 4;

			byte[] bTemp = getNext(pos, length);

			IBPduSocketRecipientInfo pInfo = new IBPduSocketRecipientInfo();
			// The recipient decodes only its own slice, so its tag loop stops at the end of that
			// slice rather than running into callback.
			pInfo.setBodyBuf(bTemp);
			pInfo.decodePacket();

			recipientInfoList.add(pInfo);
			pos+= length;
		}

    	// callback 설정
    	length = checkLength(ByteUtil.getInt(getNext(pos, 4), 0), pos + 4);			pos += 4;
    	callback = new String(getNext(pos, length));			pos += length;
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded callback: {}", pos, callback);

        // url 설정
        length = checkLength(ByteUtil.getInt(getNext(pos, 4), 0), pos + 4);
        pos += 4;
        url = StringUtil.nvl(new String(getNext(pos, length)));
        pos += length;
        if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded url: {}", pos, url);

		// content 설정
		length = checkLength(ByteUtil.getInt(getNext(pos, 4), 0), pos + 4);			pos += 4;
		content = new String(getNext(pos, length));				pos += length;
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded content: {}", pos, content);

    	// requestDateTime 설정
    	requestDateTime = ByteUtil.getInt(getNext(pos, 4), 0);	pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded requestDateTime: {}", pos, requestDateTime);

    	// ttl 설정
    	ttl = ByteUtil.getInt(getNext(pos, 4), 0);	pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded ttl: {}", pos, ttl);

		// TLV 설정
    	while(pos < bodyBuf.length) {
    		// Bytes left after ttl are read as tag-led fields until the end of bodyBuf.
    		tag = ByteUtil.getInt(getNext(pos, 4), 0);
    		pos += 4;

			switch(tag) {
				case PduConst.TC_CLIENT_MSG_KEY:
					// pos advances past this field by the size the field reports, so the next 4
					// bytes read are the following tag.
					field = this.getNextLV(PduConst.TC_CLIENT_MSG_KEY, pos, 4);
					pos += field.getLVLength(4);
					clientMsgKey = field.getString(true);
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded client_msg_key: {}", pos, clientMsgKey);
					break;
				case PduConst.TC_USER_ID:
					field = this.getNextLV(PduConst.TC_USER_ID, pos, 4);
					pos += field.getLVLength(4);
					userId = field.getString(true);
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded user_id: {}", pos, userId);
					break;
				case PduConst.TC_PAYMENT_CODE:
					field = this.getNextLV(PduConst.TC_PAYMENT_CODE, pos, 4);
					pos += field.getLVLength(4);
					paymentCode = field.getString(true);
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded paymentCode: {}", pos, paymentCode);
					break;
				case PduConst.TC_PRIORITY:
					// 2자리 카피
					byte[] bTemp = getNext(pos, 2);	pos += 2;
					priority = StringUtil.nvl(new String(bTemp));
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded priority: {}", pos, priority);
					break;

				case PduConst.TC_CHARSET:
					// 8자리 카피
					bTemp = getNext(pos, 8);	pos += 8;
					charset = StringUtil.nvl(new String(bTemp));
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded charset: {}", pos, charset);
					break;

				// msgType is a 2-byte short read directly after its tag, with no length prefix.
				case PduConst.TC_MSG_TYPE:
					// 2자리 값 읽기
					msgType = ByteUtil.getShort(getNext(pos, 2), 0);	pos += 2;
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] pos: {}, decoded msgType: {}", pos, msgType);
					break;
				// An unknown tag consumes only its own 4 bytes, so the bytes that follow are then
				// read as the next tag.
				default:
					if (logger.isDebugEnabled()) logger.debug("[SOCKET_MT_URL_REQ] Invalid tag: {}", tag);
					break;
			}
    	}

		return true;
	}

	/**
	 * Writing the bound as length > bodyBuf.length - pos avoids adding pos and length, which could
	 * overflow int. Example: with a 30-byte body, pos 10 and length 25, 25 exceeds the 20 bytes
	 * left and a PduException is thrown.
	 */
	private int checkLength(int length, int pos) throws PduException {
		if (length < 0 || pos > bodyBuf.length || length > bodyBuf.length - pos) {
			throw new PduException("invalid length: " + length);
		}
		return length;
	}

	@Override
	public void printError() {
		// A failure while logging the fields is caught and logged rather than passed to the
		// caller.
		try {
			logger.error("recipientCnt  \t: {}", recipientCnt);
			logger.error("callback  \t\t: {}", callback);
			logger.error("URL\t\t  \t\t: {}", url);
			logger.error("content   \t\t: {}", content);
			logger.error("requestDateTime   : {}", requestDateTime);
			logger.error("ttl      \t\t\t: {}", ttl);
			logger.error("clientMsgKey   \t: {}", clientMsgKey);
			logger.error("userId   \t\t\t: {}", userId);
			logger.error("paymentCode   \t: {}", paymentCode);
			logger.error("priority   \t\t: {}", priority);
			logger.error("charset   \t\t: {}", charset);
			logger.error("msgType   \t\t: {}", msgType);
		} catch (Exception ex) {
			logger.error("Exception occurred when printing Error", ex);
		}
	}
}
