/*
 * Builds, sizes, encodes and decodes a mobile-terminated SMS request PDU whose parts are held as
 * IBField tag/length/value objects. Fields are filled through setters or by makePacket from a
 * ResultSet row or an EmSmtTran entity, with content and callback read from an IBRefObject;
 * recipients are added separately through addRecipient or setRecipients. length() checks the
 * required fields and totals the body size, and encodePacket(int) calls it before writing a crypto
 * flag byte, the header, the required fields in a fixed order and then each optional field that is
 * set. decodePacket reads the same layout back from bodyBuf, taking optional fields in any order
 * by their tags. pduCharset is shared state: it is set by setContent(String,String) or makePacket
 * and later used to encode the recipient block.
 */
package ib.pdu.emma;

import ib.emma.db.EmSmtTran;
import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.IBAsciiStringBuilder;
import ib.frame.util.StringUtil;

import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

/**
 * Only encodePacket(int) produces bytes; the no-argument encodePacket always throws.
 */
public class IBPduMtSmsReq extends IBPdu {

	/**
	 * "0"이면 AS(전송 완료) 통보 발생식
	 */
	private String serviceType;
	
	/**
	 * encodePacket writes 'Y' as its first byte only when this is true and the cryptoMethod
	 * argument is not 1000; makePacket sets it true only for an exact "Y" in crypto_yn.
	 */
	private boolean cryptoYn;

	/**
	 * 필수
	 */
	private IBField clientMsgKey;

	/**
	 * Written as a 4-byte int inside the content-info block ahead of the content bytes; init and
	 * clear reset it to 0.
	 */
	private int contentType;

	/**
	 * 필수
	 */
	private IBField content;

	/**
	 * 필수
	 */
	private IBField callback;

	/**
	 * 필수
	 */
	private IBPduRecipients recipients;

	/**
	 * 선택
	 */
	private IBField wordCnt;

	/**
	 * 선택
	 */
	private IBField ttl;

	/**
	 * 선택
	 */
	private IBField dateClientReq;

	/**
	 * Filled only by the EmSmtTran makePacket; length, encodePacket and decodePacket never touch
	 * it.
	 */
	private Date regDate;

	/**
	 * 선택
	 */
	private IBField priority;

	/**
	 * 선택
	 */
	private IBField charset;

	/**
	 * Optional tag-value field with no length prefix; only its setter assigns it.
	 */
	private IBField carrier;

	/**
	 * Two-byte short value; both makePacket variants set it only when the stored type is above
	 * zero.
	 */
	private IBField msgType;

	/**
	 * 선택
	 */
	private IBField paymentCode;

	/**
	 * 선택
	 */
	private IBField emmaTag;

	/**
	 * 선택
	 */
	private IBField bridgeTag;
	
	/**
	 * Optional TLV with a 2-byte length, built by setOrginCid and read back as a string by
	 * getOrginCid.
	 */
	private IBField originCid;

	/**
	 * Starts as the JVM default charset name and is replaced by setContent(String,String) and
	 * makePacket; encodePacket passes it to recipients.encodePacket, so recipient data uses the
	 * same charset as the content.
	 */
	private String pduCharset= Charset.defaultCharset().name();

	// -------------------------------------------------------------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------------------------------------------------------------
	public IBPduMtSmsReq() {
		// Calling init here creates the recipients holder, so addRecipient works on a fresh
		// instance.
		init();
	}

	@Override
	public void init() {
		// serviceType and pduCharset are not reset here and keep any earlier value.
		super.init();
		this.cryptoYn = false;
		this.clientMsgKey = null;
		this.contentType = 0;
		this.content = null;
		this.callback = null;
		// A new IBPduRecipients instance is created here, whereas clear empties the existing one
		// instead.
		this.recipients = new IBPduRecipients();
		this.wordCnt = null;
		this.ttl = null;
		this.dateClientReq = null;
		this.regDate = null;
		this.priority = null;
		this.charset = null;
		this.carrier = null;
		this.msgType = null;
		this.paymentCode = null;
		this.emmaTag = null;
		this.bridgeTag = null;
		this.originCid = null;
	}

	/**
	 * Unlike init, keeps the same recipients object and only empties it, so any outside holder of
	 * that object sees it emptied too.
	 */
	@Override
	public void clear() {
		super.clear();
		this.cryptoYn = false;
		this.clientMsgKey = null;
		this.contentType = 0;
		this.content = null;
		this.callback = null;
		this.recipients.clear();
		this.wordCnt = null;
		this.ttl = null;
		this.dateClientReq = null;
		this.regDate = null;
		this.priority = null;
		this.charset = null;
		this.carrier = null;
		this.msgType = null;
		this.paymentCode = null;
		this.emmaTag = null;
		this.bridgeTag = null;
		this.originCid = null;
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	// Setter & Getter
	// -------------------------------------------------------------------------------------------------------------------------------
	public void setCryptoYn(boolean cryptoYn) {
		this.cryptoYn = cryptoYn;
	}

	public boolean getCryptoYn() {
		return cryptoYn;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setClientMsgKey(IBField clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		// The length is the byte count of the platform-default encoding, and the string is used
		// without StringUtil.addNull, unlike the makePacket path.
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY,  clientMsgKey.getBytes().length, clientMsgKey.getBytes());
	}

	public IBField getClientMsgKey() {
		return clientMsgKey;
	}

	/**
	 * Despite the name, this overload sets only contentType and leaves the content field
	 * unchanged.
	 */
	public void setContent(int contentType) {
		this.contentType = contentType;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContent(IBField content) {
		this.content = content;
	}

	public void setContent(String content) {
		// The declared length comes from StringUtil.getByteLength while the value bytes come from
		// the platform default charset.
		this.content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content), content.getBytes());
	}

	public void setContent(String strContent,String charset) {
		try {
			// pduCharset is assigned before conversion, so it keeps the given name even when the
			// catch falls back to setContent(String).
			pduCharset = charset;
			byte[] bytes = strContent.getBytes(pduCharset);				
			this.content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(strContent,pduCharset), bytes);
		} catch (Exception e) {
			// Any failure in the charset conversion, such as an unknown charset name, falls back
			// to the default-charset overload.
			setContent(strContent);
		}
	}

	public IBField getContent() {
		return content;
	}

	public void setCallback(IBField callback) {
		this.callback = callback;
	}

	public void setCallback(String callback) {
		// The length is the character count, not the byte count; the two agree only for
		// single-byte characters such as ASCII digits.
		this.callback = new IBField(PduConst.TC_CALLBACK, callback.length(), callback.getBytes());
	}

	public IBField getCallback() {
		return callback;
	}

	public void setWordCnt(IBField wordCnt) {
		this.wordCnt = wordCnt;
	}

	public void setWordCnt(int wordCnt) {
		// Stored as a 4-byte int, which matches the fixed 4-byte read for this tag in
		// decodePacket.
		this.wordCnt = new IBField(PduConst.TC_WORD_CNT, 4, ByteUtil.intToByte(wordCnt)); 
	}

	public IBField getWordCnt() {
		return wordCnt;
	}

	public void setTtl(IBField ttl) {
		this.ttl = ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl)); 
	}

	public IBField getTtl() {
		return ttl;
	}

	public void setDateClientReq(IBField dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	public void setDateClientReq(int dateClientReq) {
		// makePacket fills this with the request time in epoch seconds, truncated to an int.
		this.dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte(dateClientReq));
	}

	public IBField getDateClientReq() {
		return dateClientReq;
	}
	
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public Date getRegDate() {
		return regDate;
	}

	public void setPriority(IBField priority) {
		this.priority = priority;
	}

	public void setPriority(String _priority) {
		// The declared length is always 2, whatever the string's byte length; decodePacket
		// likewise reads exactly 2 bytes.
		this.priority = new IBField(PduConst.TC_PRIORITY, 2, _priority.getBytes()); 
	}

	public IBField getPriority() {
		return priority;
	}

	public void setCharset(IBField charset) {
		this.charset = charset;
	}

	public IBField getCharset() {
		return this.charset;
	}

	public void setCarrier(IBField carrier) {
		this.carrier = carrier;
	}

	public IBField getCarrier() {
		return this.carrier;
	}

	public void setMsgType(IBField msgType) {
		this.msgType = msgType;
	}

	public IBField getMsgType() {
		return this.msgType;
	}

	public void setPaymentCode(IBField paymentCode) {
		this.paymentCode = paymentCode;
	}

	public void setPaymentCode(String paymentCode) {
		// The string is used without StringUtil.addNull here, while makePacket applies it to the
		// mt_refkey value.
		this.paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, paymentCode.getBytes().length, paymentCode.getBytes());
	}

	public IBField getPaymentCode() {
		return this.paymentCode;
	}
	
	public void setEmmaTag(IBField emmaTag) {
		this.emmaTag = emmaTag;
	}

	public void setEmmaTag(String strEmmaTag) {
		// A null argument leaves any existing emmaTag unchanged instead of clearing it.
		if (strEmmaTag != null){
			strEmmaTag = StringUtil.addNull(strEmmaTag);
			this.emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil.getByteLength(strEmmaTag), strEmmaTag.getBytes());
		}
	}

	/**
	 * MT_BridgeTag Setter(TLV composite field).<p>
	 * [Format] ieif_indicate(1),use_report(1),length(2),client_key,ieif_info<p>
	 */
	public void setBridgeTag(IBField bridgeTag) {
		this.bridgeTag = bridgeTag;
	}

	public void setBridgeTag(String strBridgeTag) {
		if (strBridgeTag != null) {
			strBridgeTag = StringUtil.addNull(strBridgeTag);
			// makeBridgeTag builds the composite string passed in here; a null argument keeps the
			// previous value.
			this.bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
		}
	}

	public IBField getEmmaTag () {
		return this.emmaTag;
	}
 
	public IBField getBridgeTag () {
		return this.bridgeTag;
	}
 
	public boolean addRecipient(IBPduRecipientInfo recipientInfo) {
		// Returns whatever IBPduRecipients.add reports; at least one recipient must be present
		// before length or encodePacket will succeed.
		return recipients.add(recipientInfo);
	}

	public void setRecipients(IBPduRecipients recipients) {
		// Replaces the holder outright; a null holder makes length() throw E901.
		this.recipients = recipients;
	}

	public void clearRecipient() {
		recipients.clear();
	}

	public int getRecipientSize() {
		return recipients.size();
	}

	public Vector<IBPduRecipientInfo> getRecipientInfoList() {
		return recipients.getRecipientInfoList();
	}

	public void setOrginCid(String strOrginCid) {
		if (strOrginCid != null) {
			strOrginCid = StringUtil.addNull(strOrginCid);
			this.originCid = new IBField(PduConst.TC_ORIGIN_COMANY_ID, strOrginCid.getBytes().length, strOrginCid.getBytes());
		}
	}

	public String getOrginCid() {
		// Returns null when no origin company id was set, otherwise the field's string form via
		// getString(true).
		return originCid!=null ? originCid.getString(true) : null;
	}

	/**
	 * Pdu body 길이를 구한다.
	 */
	@Override
	public int length() throws PduException {

		// Validates the required fields, derives wordCnt and totals the body size; encodePacket
		// depends on both the checks and the wordCnt side effect.
		int iWordCnt = 0;

		// 필수 Parameter 체크
		if (clientMsgKey == null || clientMsgKey.getLen() < 1)
			throw new PduException("E905", "The clientMsgKey is required.");
		else if (content == null || content.getLen() < 1)
			throw new PduException("E904", "The content is required.");
		else if (callback == null || callback.getLen() < 1)
			throw new PduException("E905", "The callback is required.");
		else if (recipients == null || recipients.size() < 1)
			throw new PduException("E901", "The recipient info is required.");

		 // The word count comes from the first recipient only; when it is above zero it overwrites
		 // any wordCnt set earlier, and a zero count leaves the earlier value in place.
		 iWordCnt =  recipients.getRecipientInfo(0).getReplaceWordsSize() ;
		 if( iWordCnt > 0 )
			 wordCnt = new IBField(PduConst.TC_WORD_CNT,4,ByteUtil.intToByte(iWordCnt) );
		

		// bodyLen is an inherited field that is reset here and accumulated below, so each call
		// recomputes it from scratch.
		bodyLen = 0;

		// Required TLV fields use a 2-byte length prefix, matching encodeTLV(..., 2) in
		// encodePacket.
		bodyLen += clientMsgKey.getTLVLength(2);

		// content: tag(4) + length(4) + contentType(4) + content length(4) + content
		bodyLen += 8 + 8 + content.getLen();

		// The callback is sized the same way it is written, as a TLV with a 2-byte length.
		bodyLen += callback.getTLVLength(2);

		// recipients: tag(4) + length(4) + recipients
		bodyLen += 8 + recipients.length();

		// Each optional field is counted only when set, and encodePacket writes the same set in
		// the same order, so the header length matches the bytes written.
		if (wordCnt != null)
			bodyLen += wordCnt.getTVLength();

		if (ttl != null)
			bodyLen += ttl.getTVLength();

		if (dateClientReq != null)
			bodyLen += dateClientReq.getTVLength();

		if (priority != null)
			bodyLen += priority.getTVLength();

		if (charset != null)
			bodyLen += charset.getTVLength();

		if (carrier != null)
			bodyLen += carrier.getTVLength();

		if (msgType != null)
			bodyLen += msgType.getTVLength();

		// The variable-length optional fields use TLV sizing with a 2-byte length, while the
		// fixed-size ones above use tag-value sizing with no length.
		if (paymentCode != null)
			bodyLen += paymentCode.getTLVLength(2);

		if (emmaTag != null)
			bodyLen += emmaTag.getTLVLength(2);

		if (bridgeTag != null)
			bodyLen += bridgeTag.getTLVLength(2);
		
		if (originCid != null)
			bodyLen += originCid.getTLVLength(2);

		// For example, a 10-byte content contributes 8 + 8 + 10 = 26 bytes: tag(4), block
		// length(4), contentType(4), content length(4) and the 10 bytes.
		return bodyLen;
	}

	/**
	 * 사용되면 안됨!!!
	 */
	@Override
	public byte[] encodePacket() throws PduException {
		// Always throws; callers must use encodePacket(int) so the crypto flag byte can be
		// decided.
		throw new PduException("can't not use in mtsmsreq");
		
	}

	/**
	 * 패킷을 만들어 반환한다. <br>
	 * @return 전송 가능한 패킷
	 */
	public byte[] encodePacket(int cryptoMethod) throws PduException {

		// Writes into the inherited sendBuf and returns it, so each call replaces the previous
		// buffer.
		byte[]	buf = null;
		IBField	field = null;
		int curPos = 0;

		// packet 길이 설정 (header 8 bytes + body)
		int len = 8 + length();

		// One extra byte at index 0 holds the crypto flag and is not counted in the header; a
		// 100-byte body gives len 108, a 109-byte buffer and 100 as the header length.
		sendBuf = new byte[len + 1];

		// 암호화 설정
		if ((cryptoMethod != 1000) && cryptoYn) sendBuf[0] = (byte)'Y';
		else sendBuf[0] = (byte)'N';
		// The header starts at index 1, right after the crypto flag.
		curPos ++;

		// header 부분 encoding
		if( serviceType.equals("0") ) {
			// A serviceType of exactly "0" selects the SMS request type; any other value selects
			// the URL request type, with the same body layout.
			curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_MT_SMS_REQ, len - 8);
		}else{
			curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_MT_URL_REQ, len - 8);
		}

		//여기부터 부터 필수항목
		// client message key encoding
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		// The required fields follow in the fixed order that decodePacket expects: client key,
		// content block, callback, recipients.
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));

		// content encoding
		curPos = encode(ByteUtil.intToByte(PduConst.TC_CONTENT_INFO), sendBuf, curPos, 4);	     
		// The block length covers contentType(4) and content length(4) plus the content, hence 8 +
		// content length.
		curPos = encode(ByteUtil.intToByte(8 + content.getLen()), sendBuf, curPos, 4);
		curPos = encode(ByteUtil.intToByte(contentType), sendBuf, curPos, 4);
		// content
		curPos = encode(ByteUtil.intToByte(content.getLen()), sendBuf, curPos, 4);
		// Copies exactly getLen() bytes of the value, so the declared length and the byte array
		// must agree.
		curPos = encode(content.getValue(),	sendBuf, curPos, content.getLen());

		// callback encoding
		curPos = encodeTLV(callback, sendBuf, curPos, 2);
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded callback[{}]: {}", callback.getLen(), callback.getString(true));

		// recipients encoding
		buf = recipients.encodePacket(pduCharset);
		// The recipient block is framed with a 4-byte length, unlike the 2-byte lengths of the
		// other TLVs; decodePacket reads it back with getNextTLV(pos, 4).
		field = new IBField(PduConst.TC_RECIPIENTS, buf.length, buf);
		curPos = encodeTLV(field, sendBuf, curPos, 4);
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded recipients count[{}], length[{}]", recipients.size(), field.getLen());

		// wordCnt may have been set by length() from the first recipient's replace words just
		// above.
		if (wordCnt != null) {
			curPos = encodeTV(wordCnt, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded wordCnt[{}]: {}", wordCnt.getLen(), wordCnt.getString(true));
		}

		if (ttl != null) {
			curPos = encodeTV(ttl, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded ttl[{}]: {}", ttl.getLen(), ttl.getInt());
		}

		if (dateClientReq != null) {
			curPos = encodeTV(dateClientReq, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded dateClientReq[{}]: {}", dateClientReq.getLen(), dateClientReq.getInt());
		}

		if (priority != null) {
			curPos = encodeTV(priority, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded priority[{}]: {}", priority.getLen(), priority.getString(true));
		}

		if (charset != null) {
			curPos = encodeTV(charset, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded charset[{}]: {}", charset.getLen(), charset.getString(true));
		}


		// The optional fields are written in the same order in which length() counted them.
		if (carrier != null) {
			curPos = encodeTV(carrier, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded carrier[{}]: {}", carrier.getLen(), carrier.getString(true));
		}

		if (msgType != null) {
			curPos = encodeTV(msgType, sendBuf, curPos);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded msgType[{}]: {}", msgType.getLen(), msgType.getShort());
		}

		if (paymentCode != null) {
			curPos = encodeTLV(paymentCode, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded paymentCode[{}]: {}", paymentCode.getLen(), paymentCode.getString(true));
		}

		if (emmaTag != null) {
			curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded emmaTag[{}]: {}", emmaTag.getLen(), emmaTag.getString(true));
		}
		
		if (bridgeTag != null) {
			curPos = encodeTLV(bridgeTag, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
		}
		
		if (originCid != null) {
			curPos = encodeTLV(originCid, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] encoded originCid[{}]: {}", originCid.getLen(), originCid.getString(true));
		}

		// The returned array is the same object kept in sendBuf.
		return sendBuf;
	}

	/**
	 * Parses the body in bodyBuf with pos counted from the start of the body, following the order
	 * encodePacket writes.
	 */
	@Override
	public boolean decodePacket() throws PduException {

		byte[]	bTemp = null;
		IBField	field = null;
		int	pos = 0;
		int tag = 0;

		// The client key is the first TLV, with a 2-byte length.
		clientMsgKey = getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));

		// Skips the content-info tag and block length; contentType and the inner length-prefixed
		// content are read directly after.
		pos += 8;
		contentType = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		// The content length prefix is 4 bytes, matching encodePacket.
		content = getNextLV(PduConst.TC_CONTENT, pos, 4);
		pos += content.getLVLength(4);
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded content: {}", pos, content.getString(true));

		callback = getNextTLV(pos, 2);
		pos += callback.getTLVLength(2);
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded callback: {}", pos, callback.getString(true));

		field = getNextTLV(pos, 4);
		pos += field.getTLVLength(4);
		if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded recipients: {}", pos, field.getHex());

		// A fresh recipients holder replaces the old one, so earlier recipients are dropped before
		// the nested block is decoded.
		recipients = new IBPduRecipients();
		recipients.setBodyBuf(field.getValue());
		recipients.decodePacket();

		// Reads optional fields until pos reaches the end of the body; each starts with a 4-byte
		// tag and may come in any order.
		while (true)
		{
			if (pos >= this.bodyBuf.length)
				break;

			tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;

			switch(tag)
			{
			case PduConst.TC_WORD_CNT: // wordCnt
				// Fixed-size fields have no length prefix: 4 bytes for wordCnt, ttl and
				// dateClientReq, 2 for priority and msgType, and 8 for charset.
				bTemp = getNext(pos, 4);
				wordCnt = new IBField(PduConst.TC_WORD_CNT, 4, bTemp);
				pos += 4;
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded wordCnt: {}", pos, wordCnt.getInt());
				break;

			case PduConst.TC_TTL: // ttl
				bTemp = getNext(pos, 4);
				ttl = new IBField(PduConst.TC_TTL, 4, bTemp);
				pos += 4;
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded ttl: {}", pos, ttl.getInt());
				break;

			case PduConst.TC_PRIORITY: // priority
				bTemp = getNext(pos, 2);
				priority = new IBField(PduConst.TC_PRIORITY, 2, bTemp);
				pos += 2;
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded priority: {}", pos, priority.getString(true));
				break;

			case PduConst.TC_CHARSET: // charset
				bTemp = getNext(pos, 8);
				charset = new IBField(PduConst.TC_CHARSET, 8, bTemp);
				pos += 8;
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded charset: {}", pos, charset.getString(true));
				break;

			case PduConst.TC_DATE_CLIENT_REQ: // dateClientReq
				bTemp = getNext(pos, 4);
				dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, bTemp);
				pos += 4;
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded dateClientReq: {}", pos, dateClientReq.getInt());
				break;

			case PduConst.TC_MSG_TYPE: // msgType
				bTemp = getNext(pos, 2);
				msgType = new IBField(PduConst.TC_MSG_TYPE, 2, bTemp);
				pos += 2;
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded msgType: {}", pos, msgType.getShort());
				break;

			case PduConst.TC_PAYMENT_CODE: // paymentCode
				// Variable-size optional fields carry a 2-byte length, which getLVLength(2) adds
				// back to pos.
				paymentCode = getNextLV(PduConst.TC_PAYMENT_CODE, pos, 2);
				pos += paymentCode.getLVLength(2);
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded paymentCode: {}", pos, paymentCode.getString(true));
				break;

			case PduConst.TC_EMMA_TAG: // emmaTag
				emmaTag = getNextLV(PduConst.TC_EMMA_TAG, pos, 2);
				pos += emmaTag.getLVLength(2);
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded emmaTag: {}", pos, emmaTag.getHex());
				break;

			case PduConst.TC_BRIDGE_TAG: // bridgeTag
				bridgeTag = getNextLV(PduConst.TC_BRIDGE_TAG, pos, 2);
				pos += bridgeTag.getLVLength(2);
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded bridgeTag: {}", pos, bridgeTag.getHex());
				break;
			case PduConst.TC_ORIGIN_COMANY_ID: // originCid
				originCid = getNextLV(PduConst.TC_ORIGIN_COMANY_ID, pos, 2);
				pos += originCid.getLVLength(2);
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] pos: {}, decoded originCid: {}", pos, originCid.getHex());
				break;

			default:
				// An unknown tag is only logged; pos has already moved past the 4 tag bytes, so
				// the loop reads the next 4 bytes as a tag.
				if (logger.isDebugEnabled()) logger.debug("[MT_SMS_REQ] Invalid tag: {}", tag);
			}
		}
		// The only return value is true.
		return true;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	// 전송 패킷 생성을 위한 메소드
	// -------------------------------------------------------------------------------------------------------------------------------
	public void makePacket(ResultSet rset, IBRefObject refObj, boolean encoding, int iTTL) throws IBException {
		// Delegates with the inherited defaultCharset as the PDU charset.
		makePacket(rset, refObj, encoding, iTTL, defaultCharset);
	}
	
	/**
	 * Fills the PDU from one result-set row plus the IBRefObject's content and callback;
	 * recipients are not touched and must be added separately.
	 */
	public void makePacket(ResultSet rset, IBRefObject refObj, boolean encoding, int iTTL, String pduCharset) throws IBException {
		String strClientMsgKey;
		String strPaymentCode;
		String strContent;
		String strCallback;
		String strPriority;
		String strCharset;
		String sCryptoYn;

		Timestamp tsDateClientReq;
			
		try {
			this.pduCharset = pduCharset;
			// serviceType later picks the packet type in encodePacket.
			serviceType = StringUtil.nvl(rset.getString("service_type"));

			// clientMsgKey
			strClientMsgKey = StringUtil.addNull(rset.getString("mt_pr"));;
			// The key comes from mt_pr, is passed through StringUtil.addNull and must be
			// non-empty, or E906 is raised.
			if (strClientMsgKey == null || strClientMsgKey.length() < 1)
				throw new PduException("E906", "The clientMsgKey is required.");
			this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

			// content
			strContent = StringUtil.addNull(refObj.getContent());
			if (strContent == null || strContent.length() < 1)
				throw new PduException("E904", "The content is required.");
 
			// Content bytes use pduCharset; an unknown charset name throws from getBytes and is
			// wrapped by the generic catch below.
			this.content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(strContent,pduCharset), strContent.getBytes(pduCharset));

			// callback
			strCallback = StringUtil.nvl(refObj.getCallback());
			strCallback = StringUtil.addNull(strCallback);	
			 
			if (strCallback == null || strCallback.length() < 1)
				throw new PduException("E905", "The callback is required.");
			
			// The callback length is a character count, as in setCallback(String).
			this.callback = new IBField(PduConst.TC_CALLBACK, strCallback.length(), strCallback.getBytes());

			// When date_client_req is NULL, both ttl and dateClientReq keep their previous values.
			tsDateClientReq = rset.getTimestamp("date_client_req");
			if (tsDateClientReq != null){
				// MSG_EXPIRETIME지정(요청시점 + iTTL(분))
				long lDateClientReq = tsDateClientReq.getTime(); 
				// For example, iTTL = 1440 and a request at epoch T ms give a ttl of (T +
				// 86,400,000) / 1000, an absolute expiry in seconds rather than a duration.
				long lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);
	
				// ttl : 단위 초
				this.ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte((int)(lTTL / 1000)));
				// dateClientReq
				this.dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte((int)(lDateClientReq / 1000)));
			}

			// An empty priority is skipped; otherwise the declared length is fixed at 2 bytes.
			strPriority = StringUtil.nvl(rset.getString("priority"));
			if (!strPriority.equals("")){
				this.priority = new IBField(PduConst.TC_PRIORITY, 2, strPriority.getBytes());
			}
			
			strCharset = StringUtil.nvl(rset.getString("charset"));
			if (!strCharset.equals("")){
				// The declared length is fixed at 8 bytes, matching the 8-byte read in
				// decodePacket.
				this.charset = new IBField(PduConst.TC_CHARSET, 8, strCharset.getBytes());
			}
			
			// msgType
			short sMsgType = rset.getShort("msg_type");
			// JDBC getShort returns 0 for SQL NULL, so NULL and zero both leave msgType unset.
			if (sMsgType > 0)
				this.msgType = new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.shortToByte(sMsgType));

			// paymentCode
			strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
			// mt_refkey is sent as the payment code, passed through StringUtil.addNull only when
			// non-empty.
			if (!strPaymentCode.equals("")){
				strPaymentCode = StringUtil.addNull(strPaymentCode);
				this.paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(strPaymentCode), strPaymentCode.getBytes());
			}
			
			// cryptoYn
			sCryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));
			if (sCryptoYn.equals("Y"))
				this.cryptoYn = true;
			else
				this.cryptoYn = false;
			
			// Runs last because a non-null bridge_key replaces the clientMsgKey built from mt_pr
			// above.
			makeBridgeTag(rset); 

		} catch (SQLException e) {
			// The SQL vendor error code becomes the IBException code; a PduException keeps its own
			// code.
			throw new IBException(Integer.toString(e.getErrorCode()), "SQLException: " + e.getMessage(), e);
		} catch (PduException e) {
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IBException("Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the bridge-tag string from the bridge columns and, when bridge_key is present, also
	 * swaps in bridge_key as the client message key.
	 */
	private void makeBridgeTag(ResultSet rset) throws SQLException, PduException {
		
		IBAsciiStringBuilder  res = new IBAsciiStringBuilder();
		String  bridgeKey = null;
		int  dbQueKey;
		try{
			// Read inside a try so that a result set without this column, which makes getString
			// throw, is treated like a null key.
			bridgeKey = rset.getString("bridge_key");
		}catch(Exception e){
			bridgeKey =null;
		}
		
		if(bridgeKey==null){
			// No bridge_key means neither clientMsgKey nor bridgeTag is changed.
			return;
		}
		 
		// clientMsgKey
		String strClientMsgKey = StringUtil.addNull(bridgeKey);
		if (strClientMsgKey == null || strClientMsgKey.length() < 1)
			throw new PduException("E906", "The clientMsgKey is required.");
		
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

		// These four columns are read without a guard, so they must exist in the result set
		// whenever bridge_key is non-null.
		String clientCode = rset.getString("client_code");    // IEIF_CLIENT
		String clientKey = rset.getString("client_key");      // IEIF_CCD
		String reportRecvYn = rset.getString("rslt_recv_yn"); // Y or N
		String bridgeId = rset.getString("bridge_id");		  // IEIF_BRIDGE_ID
		String creditKey = rset.getString("credit_key");      // IEIF_CREDIT_KEY
		String useTranInfo = "N";
		dbQueKey=0;
		
		try{
			// A missing, NULL or non-numeric dbque_key becomes 0, which leaves out the dbque
			// sub-field below.
			dbQueKey = Integer.parseInt(rset.getString("dbque_key"));
		}catch(Exception  e){
			dbQueKey=0;
		}
		
		try{
			// A missing column falls back to "N", which leaves out the use_tran_info sub-field.
			useTranInfo = rset.getString("use_tran_info");
		}catch(Exception  e){
			useTranInfo = "N";
		}
		 
		// The fixed part is 'Y', the report flag, the trimmed client key's byte length with width
		// 2, and then the key itself.
		res.append('Y');            // ieif_indicate
		res.append(reportRecvYn);   // reportRecvYn  
		res.append(StringUtil.getByteLength(clientKey.trim()),2);
		res.append(clientKey.trim());               // client_key
		
		// Each optional sub-field is a numeric tag with width 4 followed by a width-2 length and
		// its value, and is added only when non-empty.
		if ( bridgeId !=null && bridgeId.length() > 0 ){
			res.append(2006,4);         // IEIF_BRIDGE_ID tag
			res.append(StringUtil.getByteLength(bridgeId),2);
			res.append(bridgeId);             // bridge_id
		}
		
		if ( clientCode !=null && clientCode.length() > 0 ){
			res.append(2003,4);         // IEIF_CLIENT tag
			res.append(StringUtil.getByteLength(clientCode),2);
			res.append(clientCode);             // client_code
		}
		
		// The use_tran_info and dbque_key sub-fields differ: a tag followed directly by a width-1
		// or width-2 value, with no length.
		if ( "Y".equalsIgnoreCase(useTranInfo)  ){
			res.append(2017,4);         // use_tran_info tag
			res.append(useTranInfo,1);  
		}
		if ( dbQueKey > 0  ){
			res.append(2013,4);         // dbque_key tag
			res.append(dbQueKey,2);
		}
		 
		if ( creditKey !=null && creditKey.length() > 0 ){
			res.append(2011,4);         // IEIF_CREDIT_KEY tag
			res.append(StringUtil.getByteLength(creditKey),2);
			res.append(creditKey);          // credit_key
		}
		 
		// setBridgeTag applies StringUtil.addNull and wraps the string as a TC_BRIDGE_TAG field.
		this.setBridgeTag(res.toString());
	}
	
	public void printError() {
	    
	}
	
	/**
	 * Follows the same steps as the ResultSet variant but reads from EmSmtTran getters, also
	 * records regDate, and builds no bridge tag.
	 */
	public void makePacket(EmSmtTran	emSmtTran, IBRefObject refObj, boolean encoding, int iTTL, String pduCharset) throws IBException, SQLException{
		String strClientMsgKey;
		String strPaymentCode;
		String strContent;
		String strCallback;
		String strPriority;
		String strCharset;
		String sCryptoYn;

		Timestamp tsDateClientReq;
			
		try {
			this.pduCharset = pduCharset;
			// As in the ResultSet variant, serviceType decides the packet type that encodePacket
			// writes.
			serviceType = StringUtil.nvl(emSmtTran.getServiceType());

			// clientMsgKey
			strClientMsgKey = StringUtil.addNull(emSmtTran.getMtPr());;
			if (strClientMsgKey == null || strClientMsgKey.length() < 1)
				throw new PduException("E906", "The clientMsgKey is required.");
			this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

			// content
			strContent = StringUtil.addNull(refObj.getContent());
			if (strContent == null || strContent.length() < 1)
				throw new PduException("E904", "The content is required.");
 
			// As in the ResultSet variant, an unsupported pduCharset name throws from getBytes and
			// is wrapped by the generic catch.
			this.content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(strContent,pduCharset), strContent.getBytes(pduCharset));

			// callback
			strCallback = StringUtil.nvl(refObj.getCallback());
			strCallback = StringUtil.addNull(strCallback);	
			 
			if (strCallback == null || strCallback.length() < 1)
				throw new PduException("E905", "The callback is required.");
			
			this.callback = new IBField(PduConst.TC_CALLBACK, strCallback.length(), strCallback.getBytes());

			// The entity's Date is copied into a Timestamp so the expiry arithmetic matches the
			// ResultSet variant.
			tsDateClientReq = emSmtTran.getDateClientReq() != null ? new Timestamp(emSmtTran.getDateClientReq().getTime()) : null;
			if (tsDateClientReq != null){
				// MSG_EXPIRETIME지정(요청시점 + iTTL(분))
				long lDateClientReq = tsDateClientReq.getTime();
				long lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);
	
				// ttl : 단위 초
				this.ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte((int)(lTTL / 1000)));
				// dateClientReq
				this.dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte((int)(lDateClientReq / 1000)));
			}
			
			// Kept only on this object; it is never encoded.
			regDate = emSmtTran.getRegDate();

			strPriority = StringUtil.nvl(emSmtTran.getPriority());
			if (!strPriority.equals("")){
				this.priority = new IBField(PduConst.TC_PRIORITY, 2, strPriority.getBytes());
			}
			strCharset = StringUtil.nvl(emSmtTran.getCharset());
			if (!strCharset.equals("")){
				this.charset = new IBField(PduConst.TC_CHARSET, 8, strCharset.getBytes());
			}
			
			// msgType
			short sMsgType = emSmtTran.getMsgType().shortValue();
			// Zero or negative types leave msgType unset, as in the ResultSet variant.
			if (sMsgType > 0)
				this.msgType = new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.shortToByte(sMsgType));

			// paymentCode
			strPaymentCode = StringUtil.nvl(emSmtTran.getMtRefkey());
			if (!strPaymentCode.equals("")){
				strPaymentCode = StringUtil.addNull(strPaymentCode);
				this.paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(strPaymentCode), strPaymentCode.getBytes());
			}
			
			// cryptoYn
			sCryptoYn = StringUtil.nvl(emSmtTran.getCryptoYn());
			// Only an exact "Y" enables crypto; any other value, including lowercase "y", disables
			// it.
			if (sCryptoYn.equals("Y"))
				this.cryptoYn = true;
			else
				this.cryptoYn = false;

		}catch (PduException e) {
			throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IBException("Exception: " + e.getMessage(), e);
		}
	}
		
}
