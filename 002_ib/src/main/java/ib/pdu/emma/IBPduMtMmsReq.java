/*
 * Holds the fields of one MMS request PDU and converts them to and from a byte body made of tagged
 * fields. Fields are filled by the setters, by makePacket from a JDBC row or an EmMmtTran record
 * plus a content/callback holder, or by decodePacket from the inherited bodyBuf. length() checks
 * the required fields (client message key, subject, content, callback, at least one recipient),
 * derives the word count from the first recipient and stores bodyLen. encodePacket(int) calls
 * length() first and then writes the fields in the same order and sizes that length() counted.
 * Recipients and attach file keys are nested PDUs encoded into their own buffers, and pduCharset
 * is shared state that the charset setters and makePacket set and recipient encoding reads.
 */
package ib.pdu.emma;

import ib.emma.db.EmMmtTran;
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
 *  설명   : IBX PDU - ib_mt_mms_req<br/>
 */
public class IBPduMtMmsReq extends IBPdu {
    /**
     * Together with the crypto method passed to encodePacket(int), decides whether the leading
     * flag byte of the encoded buffer is 'Y' or 'N'.
     */
    private boolean cryptoYn;
    private IBField clientMsgKey;
    private IBField subject;
    /**
     * Not a tagged field of its own: it is written inside the content-info block, between the
     * block length and the content length.
     */
    private int contentType;
    private IBField content;
    private IBField callback;
    private IBPduRecipients recipients;
    /**
     * Besides the setter and decodePacket, length() overwrites this when the first recipient has
     * replace words, so a value set here can be replaced at encode time.
     */
    private IBField wordCnt;
    private IBField ttl;
    private IBField dateClientReq;
    /**
     * Not part of the wire format: neither length() nor encodePacket uses it, and only the setter
     * and the EmMmtTran makePacket fill it.
     */
    private java.util.Date regDate;
    private IBField priority;
    private IBField charset;
    private IBField carrier;
    private IBField msgClass;
    private IBPduAttachFileKeys attachFileKeys;
    private IBField msgType;
    private IBField paymentCode;
    private IBField emmaTag;
    private IBField bridgeTag;
    private IBField originCid;
    /**
     * Starts as the JVM default charset name. The charset-taking setters and both makePacket
     * variants overwrite it, and encodePacket passes it to recipients.encodePacket.
     */
    private String pduCharset = Charset.defaultCharset().name();

    public IBPduMtMmsReq() {
        // init() runs here so that recipients and attachFileKeys are non-null containers before
        // any add or length call.
        init();
    }

    @Override
    public void init() {
        // init builds new recipient and attach-key containers, while clear() empties the existing
        // ones. A container handed in through setRecipients or setAttachFileKeys is therefore
        // emptied by clear() but dropped by init().
        super.init();

        cryptoYn = false;
        clientMsgKey = null;
        subject = null;
        contentType = 0;
        content = null;
        callback = null;
        recipients = new IBPduRecipients();
        wordCnt = null;
        ttl = null;
        dateClientReq = null;
        regDate = null;
        priority = null;
        charset = null;
        carrier = null;
        msgClass = null;
        attachFileKeys = new IBPduAttachFileKeys();
        msgType = null;
        paymentCode = null;
        emmaTag = null;
        bridgeTag = null;
        originCid = null;
    }

    @Override
    public void clear() {
        super.clear();

        cryptoYn = false;
        clientMsgKey = null;
        subject = null;
        contentType = 0;
        content = null;
        callback = null;
        // Empties the current container in place rather than replacing it, so any other holder of
        // the same IBPduRecipients sees it emptied too.
        recipients.clear();
        wordCnt = null;
        ttl = null;
        dateClientReq = null;
        regDate = null;
        priority = null;
        charset = null;
        carrier = null;
        msgClass = null;
        attachFileKeys.clear();
        msgType = null;
        paymentCode = null;
        emmaTag = null;
        bridgeTag = null;
        originCid = null;
    }

    public void setCryptoYn(boolean _cryptoYn) {
        cryptoYn = _cryptoYn;
    }

    public boolean getCryptoYn() {
        return cryptoYn;
    }

    public void setClientMsgKey(String _clientMsgKey) {
        clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, _clientMsgKey.length(), _clientMsgKey.getBytes());
    }

    public IBField getClientMsgKey() {
        return clientMsgKey;
    }

    public void setSubject(IBField _subject) {
        subject = _subject;
    }

    public void setSubject(String _subject) {
        // The bytes use the platform default charset, and pduCharset is left as it was.
        subject = new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(_subject), _subject.getBytes());
    }

    public void setSubject(String _subject, String charset) {
        try {
            // pduCharset is assigned before the conversion is tried, so it keeps the given name
            // even when getBytes throws and the default-charset fallback below runs.
            pduCharset = charset;
            byte[] bytes = _subject.getBytes(pduCharset);
            subject = new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(_subject, pduCharset), bytes);
        } catch (Exception e) {
            setSubject(_subject);
        }
    }

    public IBField getSubject() {
        return subject;
    }

    public void setContent(int contentType) {
        // Sets only the content type number and leaves the content bytes untouched.
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContent(IBField _content) {
        content = _content;
    }

    public void setContent(String content) {
        this.content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(content), content.getBytes());
    }

    public void setContent(String strContent, String charset) {
        try {
            // As in setSubject, pduCharset takes the new name even when the conversion fails and
            // the default-charset overload is used.
            pduCharset = charset;
            byte[] bytes = strContent.getBytes(pduCharset);
            content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(strContent, pduCharset), bytes);
        } catch (Exception e) {
            setContent(strContent);
        }
    }

    public IBField getContent() {
        return content;
    }

    public void setCallback(IBField _callback) {
        callback = _callback;
    }

    public void setCallback(String callback) {
        this.callback = new IBField(PduConst.TC_CALLBACK, callback.length(), callback.getBytes());
    }

    public IBField getCallback() {
        return callback;
    }

    public void setWordCnt(IBField _wordCnt) {
        wordCnt = _wordCnt;
    }

    public IBField getWordCnt() {
        return wordCnt;
    }

    public void setTtl(IBField ttl) {
        this.ttl = ttl;
    }

    public void setTtl(int ttl) {
        // Stored as a fixed 4-byte value, which matches the 4 bytes decodePacket reads for a TTL
        // tag.
        this.ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte(ttl));
    }

    public IBField getTtl() {
        return ttl;
    }

    /**
     * set dateClientReq
     * 
     * @param IBField
     */
    public void setDateClientReq(IBField dateClientReq) {
        this.dateClientReq = dateClientReq;
    }

    /**
     * set dateClientReq
     * 
     * @param dateClientReq
     */
    public void setDateClientReq(int dateClientReq) {
        // Same fixed 4-byte layout as the TTL, so decodePacket reads exactly 4 bytes back for this
        // tag.
        this.dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte(dateClientReq));
    }

    /**
     * get dateClientReq
     * 
     * @return IBField
     */
    public IBField getDateClientReq() {
        return dateClientReq;
    }

    /**
     * set regDate
     * 
     * @param regDate
     */
    public void setRegDate(java.util.Date regDate) {
        this.regDate = regDate;
    }

    /**
     * get regDate
     * 
     * @return java.util.Date
     */
    public java.util.Date getRegDate() {
        return regDate;
    }

    public void setPriority(IBField priority) {
        this.priority = priority;
    }

    public void setPriority(String _priority) {
        // The declared length is fixed at 2, whatever the string's byte count. decodePacket
        // likewise reads exactly 2 bytes for this tag.
        priority = new IBField(PduConst.TC_PRIORITY, 2, _priority.getBytes());
    }

    public IBField getPriority() {
        return priority;
    }

    public void setCharset(IBField charset) {
        this.charset = charset;
    }

    public IBField getCharset() {
        return charset;
    }

    public void setCarrier(IBField carrier) {
        this.carrier = carrier;
    }

    public IBField getCarrier() {
        return carrier;
    }

    public void setMsgClass(IBField msgClass) {
        this.msgClass = msgClass;
    }

    public IBField getMsgClass() {
        return msgClass;
    }

    public void setMsgType(IBField msgType) {
        this.msgType = msgType;
    }

    public IBField getMsgType() {
        return msgType;
    }

    public void setPaymentCode(IBField paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        // The length is the byte count in the default charset, the same bytes that are stored.
        this.paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, paymentCode.getBytes().length, paymentCode.getBytes());
    }

    public IBField getPaymentCode() {
        return paymentCode;
    }

    public void setEmmaTag(IBField emmaTag) {
        this.emmaTag = emmaTag;
    }

    public void setEmmaTag(String strEmmaTag) {
        // A null argument leaves any existing emmaTag in place. Otherwise the length is measured
        // on the string returned by StringUtil.addNull, not on the raw argument.
        if (strEmmaTag != null) {
            strEmmaTag = StringUtil.addNull(strEmmaTag);
            emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil.getByteLength(strEmmaTag), strEmmaTag.getBytes());
        }
    }

    public IBField getEmmaTag() {
        return emmaTag;
    }

    public void setBridgeTag(IBField bridgeTag) {
        this.bridgeTag = bridgeTag;
    }

    public void setBridgeTag(String strBridgeTag) {
        // Same rule as setEmmaTag: null keeps the current value, and the length and bytes come
        // from the string after StringUtil.addNull.
        if (strBridgeTag != null) {
            strBridgeTag = StringUtil.addNull(strBridgeTag);
            bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
        }
    }

    public IBField getBridgeTag() {
        return bridgeTag;
    }

    /**
     * add recipient
     * 
     * @param IBPduRecipientInfo
     */
    public boolean addRecipient(IBPduRecipientInfo recipientInfo) {
        // The result is whatever IBPduRecipients.add returns. A false result means the recipient
        // was not taken into the packet.
        return recipients.add(recipientInfo);
    }

    /**
     * set recipients
     * 
     * @param IBPduRecipients
     */
    public void setRecipients(IBPduRecipients recipients) {
        // Replaces the container. If null is passed, length(), and through it encodePacket(int),
        // fails with E901.
        this.recipients = recipients;
    }

    /**
     * clear recipient
     */
    public void clearRecipient() {
        recipients.clear();
    }

    /**
     * get recipient size
     * 
     * @return recipient size
     */
    public int getRecipientSize() {
        return recipients.size();
    }

    /**
     * get recipient list
     * 
     * @return Vector <IBPduRecipientInfo>
     */
    public Vector<IBPduRecipientInfo> getRecipientInfoList() {
        // Returns the list obtained from the recipients container.
        return recipients.getRecipientInfoList();
    }

    /**
     * add attachFileKey
     * 
     * @param carrier
     * @param attachFileKey
     * @return
     */
    public boolean addAttachFileKey(int carrier, String attachFileKey) {
        // Delegates to the container. Each key is stored with its carrier number, and the
        // container's encodePacket output is what goes on the wire.
        return attachFileKeys.add(carrier, attachFileKey);
    }

    /**
     * set attachFileKey list
     * 
     * @param IBPduAttachFileKeys
     */
    public void setAttachFileKeys(IBPduAttachFileKeys attachFileKeys) {
        this.attachFileKeys = attachFileKeys;
    }

    /**
     * get attachFileKey size
     * 
     * @return attachFileKey size
     */
    public int getAttachFileKeySize() {
        return attachFileKeys.size();
    }

    /**
     * get attachFileKey list
     * 
     * @return Vector <AttachFileKey>
     */
    public Vector<AttachFileKey> getAttachFileKeyList() {
        return attachFileKeys.getAttachFileKeyList();
    }

    /**
     * set orgin cid
     *
     */
    public void setOrginCid(String strOrginCid) {
        // A null argument leaves originCid unchanged. Otherwise the value passes through
        // StringUtil.addNull and is stored with its default-charset byte count.
        if (strOrginCid != null) {
            strOrginCid = StringUtil.addNull(strOrginCid);
            originCid = new IBField(PduConst.TC_ORIGIN_COMANY_ID, strOrginCid.getBytes().length, strOrginCid.getBytes());
        }
    }

    /**
     * get orgin cid
     *
     */
    public String getOrginCid() {
        // Returns null when no origin cid has been set or decoded.
        return (originCid != null) ? originCid.getString(true) : null;
    }

    @Override
    public int length() throws PduException {

        // The checks run in this order, so when several fields are missing the first one decides
        // the error code. For example, a missing key and a missing subject give E906.
        if (clientMsgKey == null || clientMsgKey.getLen() < 1) {
            throw new PduException("E906", "The clientMsgKey is required.");
        }
        if (subject == null || subject.getLen() < 1) {
            throw new PduException("E903", "The subject is required.");
        }
        if (content == null || content.getLen() < 1) {
            throw new PduException("E904", "The content is required.");
        }
        if (callback == null || callback.getLen() < 1) {
            throw new PduException("E905", "The callback is required.");
        }
        if (recipients == null || recipients.size() < 1) {
            throw new PduException("E901", "The recipient info is required.");
        } else {
            // Only recipient 0 is inspected, so its replace-word count is the one encoded for the
            // whole request.
            int iWordCnt = recipients.getRecipientInfo(0).getReplaceWordsSize();
            // With a count of zero, wordCnt is not reset and keeps whatever a setter or an earlier
            // decode put there.
            if (iWordCnt > 0) {
                wordCnt = new IBField(PduConst.TC_WORD_CNT, 4, ByteUtil.intToByte(iWordCnt));
            }
        }

        // bodyLen excludes the 8-byte head and the leading crypto flag byte; encodePacket(int)
        // adds those when it sizes sendBuf.
        bodyLen = 0;
        bodyLen += clientMsgKey.getTLVLength(2);
        // The subject carries a 4-byte length field, unlike the other string fields, which use 2
        // bytes.
        bodyLen += subject.getTLVLength(4);
        // The content block is four 4-byte ints (tag, block length, content type, content length)
        // plus the content bytes. A 100-byte content therefore adds 116.
        bodyLen += 16 + content.getLen();
        bodyLen += callback.getTLVLength(2);
        // The 8 bytes cover the tag and the 4-byte length around the recipients block.
        // recipients.length() must match the buffer that recipients.encodePacket produces later,
        // because sendBuf is sized from this total.
        bodyLen += 8 + recipients.length();
        if (wordCnt != null) {
            bodyLen += wordCnt.getTVLength();
        }
        if (ttl != null) {
            bodyLen += ttl.getTVLength();
        }
        if (dateClientReq != null) {
            bodyLen += dateClientReq.getTVLength();
        }
        if (priority != null) {
            bodyLen += priority.getTVLength();
        }
        if (charset != null) {
            bodyLen += charset.getTVLength();
        }
        if (carrier != null) {
            bodyLen += carrier.getTVLength();
        }
        if (msgClass != null) {
            bodyLen += msgClass.getTVLength();
        }
        // The attach-key block is counted even when no key was added, because encodePacket(int)
        // writes it unconditionally.
        bodyLen += 8 + attachFileKeys.length();
        if (msgType != null) {
            bodyLen += msgType.getTVLength();
        }
        if (paymentCode != null) {
            // paymentCode, emmaTag, bridgeTag and originCid are counted with 2-byte lengths,
            // matching encodeTLV(..., 2) and the decoder's getNextLV(..., 2).
            bodyLen += paymentCode.getTLVLength(2);
        }
        if (emmaTag != null) {
            bodyLen += emmaTag.getTLVLength(2);
        }
        if (bridgeTag != null) {
            bodyLen += bridgeTag.getTLVLength(2);
        }
        if (originCid != null) {
            bodyLen += originCid.getTLVLength(2);
        }
        return bodyLen;
    }

    @Override
    public byte[] encodePacket() throws PduException {
        // This overload throws on every call, so senders must use encodePacket(int).
        throw new PduException("can't not use in mtmmsreq");
    }

    @SuppressWarnings("static-access")
    public byte[] encodePacket(int cryptoMethod) throws PduException {
        int curPos = 0;
        byte[] buf = null;

        IBField field = null;

        // len is the 8-byte head plus the body, and sendBuf has one extra byte for the flag. For
        // example, a 300-byte body gives len 308 and a 309-byte buffer.
        int len = 8 + length();
        sendBuf = new byte[len + 1];

        // 89 and 78 are ASCII 'Y' and 'N'. A cryptoMethod of 1000 forces 'N' even when cryptoYn is
        // set.
        if (cryptoMethod != 1000 && cryptoYn) {
            sendBuf[0] = 89;
        } else {
            sendBuf[0] = 78;
        }

        // The head starts after the flag byte. encodeHead is given len - 8, which is the bodyLen
        // computed by length().
        curPos++;

        curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_MT_MMS_REQ, len - 8);
        curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));
        }

        curPos = encodeTLV(subject, sendBuf, curPos, 4);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] encoded subject[{}]: {}", subject.getLen(), subject.getString(true));
        }

        // The block length written is 8 + content length, covering the content-type int and the
        // content-length int. For 100 content bytes the block length is 108.
        curPos = encode(ByteUtil.intToByte(PduConst.TC_CONTENT_INFO), sendBuf, curPos, 4);
        curPos = encode(ByteUtil.intToByte(8 + content.getLen()), sendBuf, curPos, 4);
        curPos = encode(ByteUtil.intToByte(contentType), sendBuf, curPos, 4);
        curPos = encode(ByteUtil.intToByte(content.getLen()), sendBuf, curPos, 4);
        // Writes the raw content bytes, which are already encoded in whatever charset the setter
        // or makePacket used.
        curPos = encode(content.getValue(), sendBuf, curPos, content.getLen());

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] encoded content[{}]: {}", content.getLen(), content.getString(true));
        }

        curPos = encodeTLV(callback, sendBuf, curPos, 2);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] encoded callback[{}]: {}", callback.getLen(), callback.getString(true));
        }

        // Recipients are serialized with the current pduCharset and then wrapped as a single TLV
        // with a 4-byte length.
        buf = recipients.encodePacket(pduCharset);
        field = new IBField(PduConst.TC_RECIPIENTS, buf.length, buf);
        curPos = encodeTLV(field, sendBuf, curPos, 4);

        // Each optional field is written only if set, and it takes exactly the bytes length()
        // counted for it, so the buffer fills to its end.
        if (wordCnt != null) {
            curPos = encodeTV(wordCnt, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded wordCnt[{}]: {}", wordCnt.getLen(), wordCnt.getString(true));
            }
        }
        if (ttl != null) {
            curPos = encodeTV(ttl, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded ttl[{}]: {}", ttl.getLen(), ttl.getInt());
            }
        }
        if (dateClientReq != null) {
            curPos = encodeTV(dateClientReq, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded dateClientReq[{}]: {}", dateClientReq.getLen(), dateClientReq.getInt());
            }
        }
        if (priority != null) {
            curPos = encodeTV(priority, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded priority[{}]: {}", priority.getLen(), priority.getString(true));
            }
        }
        if (charset != null) {
            curPos = encodeTV(charset, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded charset[{}]: {}", charset.getLen(), charset.getString(true));
            }
        }
        if (carrier != null) {
            curPos = encodeTV(carrier, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded carrier[{}]: {}", carrier.getLen(), carrier.getString(true));
            }
        }
        if (msgClass != null) {
            curPos = encodeTV(msgClass, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded msgClass[{}]: {}", msgClass.getLen(), msgClass.getShort());
            }
        }

        // Written even when empty, as length() counted it. The nested buffer is wrapped with a
        // 4-byte length like the recipients block.
        buf = attachFileKeys.encodePacket();
        field = new IBField(PduConst.TC_ATTACH_FILE_KEYS, buf.length, buf);
        curPos = encodeTLV(field, sendBuf, curPos, 4);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] encoded attachFileKeys[{}]: {}", field.getLen(), field.getHex());
        }

        if (msgType != null) {
            curPos = encodeTV(msgType, sendBuf, curPos);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded msgType[{}]: {}", msgType.getLen(), msgType.getShort());
            }
        }
        // The four trailing string fields use 2-byte lengths, as counted in length().
        if (paymentCode != null) {
            curPos = encodeTLV(paymentCode, sendBuf, curPos, 2);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded paymentCode[{}]: {}", paymentCode.getLen(), paymentCode.getString(true));
            }
        }
        if (emmaTag != null) {
            curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded emmaTag[{}]: {}", emmaTag.getLen(), emmaTag.getString(true));
            }
        }
        if (bridgeTag != null) {
            curPos = encodeTLV(bridgeTag, sendBuf, curPos, 2);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
            }
        }
        if (originCid != null) {
            curPos = encodeTLV(originCid, sendBuf, curPos, 2);

            if (logger.isDebugEnabled()) {
                logger.debug("[MT_MMS_REQ] encoded originCid[{}]: {}", originCid.getLen(), originCid.getString(true));
            }
        }

        // The same array stays in the sendBuf field of this object.
        return sendBuf;
    }

    @Override
    public boolean decodePacket() throws PduException {

        IBField field = null;
        int pos = 0;
        int tag = 0;
        byte[] bTemp = null;

        // pos is an offset into the body and advances by each field's full encoded size, here a
        // TLV with a 2-byte length.
        clientMsgKey = getNextTLV(pos, 2);
        pos += clientMsgKey.getTLVLength(2);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
        }

        subject = getNextTLV(pos, 4);
        pos += subject.getTLVLength(4);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] pos: {}, decoded subject: {}", pos, subject.getString(true));
        }

        // message data
        pos += 8; // field id and len
        // The content type is read straight after the skipped tag and block length. The block
        // length itself is not checked against the content length that follows.
        contentType = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;

        // The content is read as length-plus-value with a 4-byte length and is given the
        // TC_CONTENT tag locally.
        content = getNextLV(PduConst.TC_CONTENT, pos, 4);
        pos += content.getLVLength(4);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_SMS_REQ] pos: {}, decoded content: {}", pos, content.getString(true));
        }

        callback = getNextTLV(pos, 2);
        pos += callback.getTLVLength(2);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] pos: {}, decoded callback: {}", pos, callback.getString(true));
        }

        // recipients
        field = getNextTLV(pos, 4);
        pos += field.getTLVLength(4);

        if (logger.isDebugEnabled()) {
            logger.debug("[MT_MMS_REQ] pos: {}, decoded recipients: {}", pos, field.getHex());
        }

        // A fresh container replaces the current one, so recipients added before decoding are not
        // kept.
        recipients = new IBPduRecipients();
        recipients.setBodyBuf(field.getValue());
        recipients.decodePacket();

        // Each iteration reads a 4-byte tag and then a value whose size depends on the tag, until
        // pos reaches the end of bodyBuf.
        while (pos < bodyBuf.length) {
            tag = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;

            switch (tag) {
            // Fixed-size values are read here: word count, TTL and client request date take 4
            // bytes; msg class, priority and msg type take 2; charset takes 8.
            case PduConst.TC_WORD_CNT:
                bTemp = getNext(pos, 4);
                wordCnt = new IBField(PduConst.TC_WORD_CNT, 4, bTemp);
                pos += 4;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded wordCnt: {}", pos, wordCnt.getInt());
                }

                break;

            case PduConst.TC_MSG_CLASS:
                bTemp = getNext(pos, 2);
                msgClass = new IBField(PduConst.TC_MSG_CLASS, 2, bTemp);
                pos += 2;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded msgClass: {}", pos, msgClass.getShort());
                }

                break;

            case PduConst.TC_TTL:
                bTemp = getNext(pos, 4);
                ttl = new IBField(PduConst.TC_TTL, 4, bTemp);
                pos += 4;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded ttl: {}", pos, ttl.getInt());
                }

                break;

            case PduConst.TC_PRIORITY:
                bTemp = getNext(pos, 2);
                priority = new IBField(PduConst.TC_PRIORITY, 2, bTemp);
                pos += 2;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded priority: {}", pos, priority.getString(true));
                }

                break;

            case PduConst.TC_CHARSET:
                bTemp = getNext(pos, 8);
                charset = new IBField(PduConst.TC_CHARSET, 8, bTemp);
                pos += 8;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded charset: {}", pos, charset.getString(true));
                }

                break;

            case PduConst.TC_DATE_CLIENT_REQ:
                bTemp = getNext(pos, 4);
                dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, bTemp);
                pos += 4;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded dateClientReq: {}", pos, dateClientReq.getInt());
                }

                break;

            case PduConst.TC_MSG_TYPE:
                bTemp = getNext(pos, 2);
                msgType = new IBField(PduConst.TC_MSG_TYPE, 2, bTemp);
                pos += 2;

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded msgType: {}", pos, msgType.getShort());
                }

                break;

            // Like recipients, the attach keys come as a nested buffer with a 4-byte length,
            // decoded into a new container.
            case PduConst.TC_ATTACH_FILE_KEYS:
                field = getNextLV(PduConst.TC_ATTACH_FILE_KEYS, pos, 4);
                pos += field.getLVLength(4);

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded attachFileKeys: {}", pos, field.getHex());
                }

                attachFileKeys = new IBPduAttachFileKeys();
                attachFileKeys.setBodyBuf(field.getValue());
                attachFileKeys.decodePacket();

                break;

            // The payment code, emma tag, bridge tag and origin cid carry 2-byte lengths.
            case PduConst.TC_PAYMENT_CODE:
                paymentCode = getNextLV(PduConst.TC_PAYMENT_CODE, pos, 2);
                pos += paymentCode.getLVLength(2);

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded paymentCode: {}", pos, paymentCode.getHex());
                }
                break;
            case PduConst.TC_EMMA_TAG:
                emmaTag = getNextLV(PduConst.TC_EMMA_TAG, pos, 2);
                pos += emmaTag.getLVLength(2);

                logger.debug("emmatag: {}", emmaTag);

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded emmaTag: {}", pos, emmaTag.getString(true));
                }
                break;

            case PduConst.TC_BRIDGE_TAG:
                bridgeTag = getNextLV(PduConst.TC_BRIDGE_TAG, pos, 2);
                pos += bridgeTag.getLVLength(2);

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded bridgeTag: {}", pos, bridgeTag.getHex());
                }
                break;
            case PduConst.TC_ORIGIN_COMANY_ID:
                originCid = getNextLV(PduConst.TC_ORIGIN_COMANY_ID, pos, 2);
                pos += originCid.getLVLength(2);

                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] pos: {}, decoded originCid: {}", pos, originCid.getHex());
                }
                break;

            default:
                // For an unknown tag only the tag is logged. pos is not moved past any value, so
                // the bytes that follow are read as the next tag.
                if (logger.isDebugEnabled()) {
                    logger.debug("[MT_MMS_REQ] Invalid tag: {}", tag);
                }
                break;
            }
        }

        // Returns true whenever the loop ends. Errors surface only as exceptions from the read
        // helpers.
        return true;
    }

    /**
     * @param rset
     * @param psObj
     * @param encoding
     * @param iTTL
     * @throws IBException
     * 
     */
    public void makePacket(ResultSet rset, IBRefObject psObj, boolean encoding, int iTTL) throws IBException {
        // Uses the inherited defaultCharset as the PDU charset.
        makePacket(rset, psObj, encoding, iTTL, defaultCharset);
    }

    public void makePacket(ResultSet rset, IBRefObject psObj, boolean encoding, int iTTL, String pduCharset) throws IBException {
        try {
            // Set first so that the subject and content below, and the recipients encoded later,
            // use this charset.
            this.pduCharset = pduCharset;

            // Column mt_pr becomes the client message key. If a bridge_key is present,
            // makeBridgeTag replaces it later.
            String strClientMsgKey = StringUtil.addNull(rset.getString("mt_pr"));
            if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
                throw new PduException("E906", "The clientMsgKey is required.");
            }
            clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

            String strSubject = StringUtil.addNull(rset.getString("subject"));
            if (strSubject == null || strSubject.length() < 1) {
                throw new PduException("E903", "The subject is required.");
            }
            // An unsupported charset name makes getBytes throw, which the last catch turns into a
            // plain IBException.
            subject = new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(strSubject, pduCharset), strSubject.getBytes(pduCharset));

            try {
                contentType = rset.getInt("content_type");
            } catch (Exception e) {
                contentType = 0;
            }

            // Content and callback come from psObj, not from the result set row.
            String strContent = StringUtil.addNull(psObj.getContent());

            if (strContent == null || strContent.length() < 1) {
                throw new PduException("E904", "The content is required.");
            }
            content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(strContent, pduCharset), strContent.getBytes(pduCharset));

            String strCallback = StringUtil.nvl(psObj.getCallback());
            strCallback = StringUtil.addNull(strCallback);
            if (strCallback == null || strCallback.length() < 1) {
                throw new PduException("E905", "The callback is required.");
            }
            // The callback length is the string's character count, and its bytes use the default
            // charset.
            callback = new IBField(PduConst.TC_CALLBACK, strCallback.length(), strCallback.getBytes());

            Timestamp tsDateClientReq = rset.getTimestamp("date_client_req");
            // With no request timestamp, neither ttl nor dateClientReq is set. Otherwise both are
            // stored as epoch seconds truncated to int. For example, 1,700,000,000,123 ms becomes
            // 1,700,000,000.
            if (tsDateClientReq != null) {
                long lDateClientReq = tsDateClientReq.getTime(); // ms
                long lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);
                ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte((int) (lTTL / 1000))); // second
                dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte((int) (lDateClientReq / 1000))); // second
            }

            String strPriority = StringUtil.nvl(rset.getString("priority"));
            // An empty priority leaves the field unset. The stored length is fixed at 2, and
            // decodePacket reads 2 bytes back.
            if (!strPriority.equals("")) {
                priority = new IBField(PduConst.TC_PRIORITY, 2, strPriority.getBytes());
            }

            String strCharset = StringUtil.nvl(rset.getString("charset"));
            if (!strCharset.equals("")) {
                // The declared length is fixed at 8, the size decodePacket reads for the charset
                // tag.
                charset = new IBField(PduConst.TC_CHARSET, 8, strCharset.getBytes());
            }

            short sMsgClass = rset.getShort("msg_class");
            // getShort returns 0 for SQL NULL, so a null or non-positive msg_class leaves the
            // field unset. The same holds for msg_type below.
            if (sMsgClass > 0) {
                msgClass = new IBField(PduConst.TC_MSG_CLASS, 2, ByteUtil.shortToByte(sMsgClass));
            }

            short sMsgType = rset.getShort("msg_type");
            if (sMsgType > 0) {
                msgType = new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.shortToByte(sMsgType));
            }

            String strPaymentCode = StringUtil.nvl(rset.getString("mt_refkey"));
            if (!strPaymentCode.equals("")) {
                // The mt_refkey column becomes the payment code, measured after
                // StringUtil.addNull.
                strPaymentCode = StringUtil.addNull(strPaymentCode);
                paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(strPaymentCode), strPaymentCode.getBytes());
            }

            String sCryptoYn = StringUtil.nvl(rset.getString("crypto_yn"));

            // Only an exact, upper-case "Y" enables crypto. "y" or any other value clears it.
            if (sCryptoYn.equals("Y")) {
                cryptoYn = true;
            } else {
                cryptoYn = false;
            }

            // bridge tag is added only when the row has a bridge_key
            makeBridgeTag(rset);

        } catch (SQLException e) {
            // Each failure becomes an IBException. SQL errors carry the vendor error code as a
            // string, and PDU errors keep their E-code.
            throw new IBException(Integer.toString(e.getErrorCode()), "SQLException: " + e.getMessage(), e);
        } catch (PduException e) {
            throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IBException("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * @param rset
     * @throws SQLException 
     * @throws PduException 
     */
    private void makeBridgeTag(ResultSet rset) throws SQLException, PduException {
        // Builds an ASCII string: 'Y', the rslt_recv_yn value, a 2-byte length, the trimmed
        // client_key, then optional items. Each optional item is a 4-byte code followed, for
        // string values, by a 2-byte length and the value. The result becomes the bridge tag.
        IBAsciiStringBuilder res = new IBAsciiStringBuilder();
        String bridgeKey = null;
        try {
            // A missing bridge_key column is treated like a null value: the method returns and no
            // bridge tag is added.
            bridgeKey = rset.getString("bridge_key");
        } catch (Exception e) {
            bridgeKey = null;
        }

        if (bridgeKey == null)
            return;

        String strClientMsgKey = StringUtil.addNull(bridgeKey);
        if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
            throw new PduException("E906", "The clientMsgKey is required.");
        }
        // Replaces the mt_pr-based client message key with the bridge key.
        clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

        String clientCode = rset.getString("client_code");
        String clientKey = rset.getString("client_key");
        String reportRecvYn = rset.getString("rslt_recv_yn");

        String bridgeId = rset.getString("bridge_id");
        String creditKey = rset.getString("credit_key");
        String useTranInfo = "N";
        int dbQueKey = 0;
        try {
            // A missing, null or non-numeric dbque_key becomes 0, and the item is then left out.
            dbQueKey = Integer.parseInt(rset.getString("dbque_key"));
        } catch (Exception e) {
            dbQueKey = 0;
        }

        try {
            // A missing column gives "N". A SQL NULL gives null, which the case-insensitive check
            // below also treats as not set.
            useTranInfo = rset.getString("use_tran_info");
        } catch (Exception e) {
            useTranInfo = "N";
        }
        res.append('Y');
        res.append(reportRecvYn);

        // clientKey is trimmed with no null check. A null client_key throws a
        // NullPointerException, which makePacket's generic catch turns into an IBException.
        res.append(StringUtil.getByteLength(clientKey.trim()), 2); // must 2byte
        res.append(clientKey.trim()); // clientKey 없으면 오류 남

        // Each optional item is appended only when its value is present and non-empty, so the
        // string's size depends on the row.
        if (bridgeId != null && bridgeId.length() > 0) {
            res.append(2006, 4);
            res.append(StringUtil.getByteLength(bridgeId), 2);
            res.append(bridgeId);
        }

        if (clientCode != null && clientCode.length() > 0) {
            res.append(2003, 4);
            res.append(StringUtil.getByteLength(clientCode), 2);
            res.append(clientCode);
        }
        if ("Y".equalsIgnoreCase(useTranInfo)) {
            res.append(2017, 4);
            // Appends the flag as a single byte, after the 4-byte code and with no length prefix.
            res.append(useTranInfo, 1);
        }

        if (dbQueKey > 0) {
            res.append(2013, 4);
            // The queue key is written in 2 bytes. Only positive values are appended.
            res.append(dbQueKey, 2);
        }

        if (creditKey != null && creditKey.length() > 0) {
            res.append(2011, 4);
            res.append(StringUtil.getByteLength(creditKey), 2);
            res.append(creditKey);
        }

        // setBridgeTag passes the string through StringUtil.addNull and stores it with its
        // default-charset bytes.
        setBridgeTag(res.toString());
    }

    /**
     * @param emMmtTran
     * @param refObj
     * @param encoding
     * @param iTTL
     * @throws IBException
     * @throws SQLException 
     */
    public void makePacket(EmMmtTran emMmtTran, IBRefObject refObj, boolean encoding, int iTTL, String pduCharset) throws IBException,
            SQLException {
        // Mirrors the ResultSet variant but reads an EmMmtTran record. It also sets regDate and
        // never builds a bridge tag.
        try {
            this.pduCharset = pduCharset;

            String strClientMsgKey = StringUtil.addNull(emMmtTran.getMtPr());
            if (strClientMsgKey == null || strClientMsgKey.length() < 1) {
                throw new PduException("E906", "The clientMsgKey is required.");
            }
            clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, strClientMsgKey.getBytes().length, strClientMsgKey.getBytes());

            String strSubject = StringUtil.addNull(emMmtTran.getSubject());
            if (strSubject == null || strSubject.length() < 1) {
                throw new PduException("E903", "The subject is required.");
            }
            subject = new IBField(PduConst.TC_SUBJECT, StringUtil.getByteLength(strSubject, pduCharset), strSubject.getBytes(pduCharset));

            try {
                // A null or failing content type falls back to 0.
                contentType = emMmtTran.getContentType().shortValue();
            } catch (Exception e) {
                contentType = 0;
            }

            String strContent = StringUtil.addNull(refObj.getContent());

            if (strContent == null || strContent.length() < 1) {
                throw new PduException("E904", "The content is required.");
            }
            content = new IBField(PduConst.TC_CONTENT, StringUtil.getByteLength(strContent, pduCharset), strContent.getBytes(pduCharset));

            String strCallback = StringUtil.nvl(refObj.getCallback());
            strCallback = StringUtil.addNull(strCallback);
            if (strCallback == null || strCallback.length() < 1) {
                throw new PduException("E905", "The callback is required.");
            }
            callback = new IBField(PduConst.TC_CALLBACK, strCallback.length(), strCallback.getBytes());

            Timestamp tsDateClientReq = emMmtTran.getDateClientReq() == null ? null
                    : new java.sql.Timestamp(emMmtTran.getDateClientReq().getTime());
            if (tsDateClientReq != null) {
                long lDateClientReq = tsDateClientReq.getTime(); // ms
                long lTTL = DateUtil.addMinutes(tsDateClientReq.getTime(), iTTL);
                ttl = new IBField(PduConst.TC_TTL, 4, ByteUtil.intToByte((int) (lTTL / 1000))); // second
                dateClientReq = new IBField(PduConst.TC_DATE_CLIENT_REQ, 4, ByteUtil.intToByte((int) (lDateClientReq / 1000))); // second
            }

            // Only this variant fills regDate, and encodePacket does not use it.
            regDate = emMmtTran.getRegDate();
            String strPriority = StringUtil.nvl(emMmtTran.getPriority());
            if (!strPriority.equals("")) {
                priority = new IBField(PduConst.TC_PRIORITY, 2, strPriority.getBytes());
            }

            String strCharset = StringUtil.nvl(emMmtTran.getCharset());
            if (!strCharset.equals("")) {
                charset = new IBField(PduConst.TC_CHARSET, 8, strCharset.getBytes());
            }

            // Unlike the ResultSet variant, a null or non-numeric msg class throws here, and the
            // catch below turns it into an IBException that aborts the whole packet.
            short sMsgClass = Short.parseShort(emMmtTran.getMsgClass());
            if (sMsgClass > 0) {
                msgClass = new IBField(PduConst.TC_MSG_CLASS, 2, ByteUtil.shortToByte(sMsgClass));
            }

            // A null msg type also ends in the generic IBException, since shortValue is called on
            // it directly.
            short sMsgType = emMmtTran.getMsgType().shortValue();
            if (sMsgType > 0) {
                msgType = new IBField(PduConst.TC_MSG_TYPE, 2, ByteUtil.shortToByte(sMsgType));
            }

            String strPaymentCode = StringUtil.nvl(emMmtTran.getMtRefkey());
            if (!strPaymentCode.equals("")) {
                strPaymentCode = StringUtil.addNull(strPaymentCode);
                paymentCode = new IBField(PduConst.TC_PAYMENT_CODE, StringUtil.getByteLength(strPaymentCode), strPaymentCode.getBytes());
            }

            String sCryptoYn = StringUtil.nvl(emMmtTran.getCryptoYn());

            // Only an exact "Y" enables crypto, as in the ResultSet variant.
            if (sCryptoYn.equals("Y")) {
                cryptoYn = true;
            } else {
                cryptoYn = false;
            }

        } catch (PduException e) {
            // PDU errors keep their E-code. Any other failure, including charset and parsing
            // errors, becomes a plain IBException.
            throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IBException("Exception: " + e.getMessage(), e);
        }
    }

}
