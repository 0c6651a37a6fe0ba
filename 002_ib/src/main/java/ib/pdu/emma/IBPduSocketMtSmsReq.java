/*
 * Encodes and decodes the body of a socket request that sends one SMS or MMS message to one or
 * more recipients, using the packet type PduConst.PT_SOCKET_MT_SMS_REQ. Callers fill the fields
 * through the setters and the addRecipientInfo overloads, then call encodePacket, which runs
 * length() to check the required fields and size the buffer before writing the 8-byte head and the
 * body. The body is a fixed part (recipient count, length-prefixed recipient blocks, callback,
 * content, request time, ttl) followed by optional tagged fields. decodePacket reads the same
 * layout back from bodyBuf, checking each received length against the bytes that remain. init and
 * clear reset every field to the same sentinel values, so one instance can be reused.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.util.ArrayList;

/**
 * Socket Emma에서 사용하는 Mobile Terminate SMS 요청 PDU 입니다.
 *
 */
public class IBPduSocketMtSmsReq extends IBPdu {
    /**
     * 1000 수신번호의 개수를 지정합니다.
     */
    protected int recipientCnt;

    /**
     * 1200 수신번호 목록 정보를 가지고 있는 객체를 셋팅합니다.
     */
    protected ArrayList<IBPduSocketRecipientInfo> recipientInfoList = null;

    /**
     * 1001 발신번호를 지정합니다.
     */
    protected String callback;
    /**
     * 1002 전송할 메세지 내용을 지정합니다.
     */
    protected String content;
    /**
     * 1005 예약 메세지의 예약시간을 지정합니다. <br>
     * 0: 즉시전송 <br>
     * 미래시간의 경우: 예약시간
     */
    protected int requestDateTime;
    /**
     * 1007 메세지 유효시간을 지정합니다.
     */
    protected int ttl;
    /**
     * 2000 메세지 일련번호 (로그작업 시 유용하게 사용할 수 있습니다.)
     */
    protected String clientMsgKey;
    /**
     * 2001 사용자 ID를 지정합니다.
     */
    protected String userId;
    /**
     * 2002 결제코드를 지정합니다.
     */
    protected String paymentCode;
    /**
     * 2003 메세지 우선순위를 지정합니다. <br>
     * "01": 높은 우선순위 <br>
     * "02": 일반 우선순위
     */
    protected String priority;
    /**
     * 2004 메세지의 charset을 지정합니다. <br>
     * "ksc5601": ksc5601 한글 <br>
     * "utf-8": utf-8 한글
     */
    protected String charset;
    /**
     * 2006 SMS/MMS 메세지 유형을 지정합니다. <br>
     * 1: SMS <br>
     * 2: MMS
     */
    protected short msgType;
    /**
     * 2500 기타 정보입니다.
     */
    protected String etc1;

    /**
     * 기본 생성자입니다.
     */
    public IBPduSocketMtSmsReq() {
        super();
        // Runs after the parent constructor so that the recipient list exists and the -1 sentinels
        // are in place before any setter or addRecipientInfo call.
        init();
    }

    /**
     * 기본값을 설정합니다.
     */
    @Override
    public void init() {
        super.init();

        recipientCnt = 0;
        // init allocates a fresh list, while clear empties the existing one, so any list reference
        // a caller got from getRecipientInfoList keeps pointing at this object's list after clear.
        recipientInfoList = new ArrayList<IBPduSocketRecipientInfo>();
        callback = null;
        content = null;
        // -1 marks requestDateTime, ttl and msgType as not set; it has to differ from 0, because a
        // requestDateTime of 0 means immediate sending.
        requestDateTime = -1;
        ttl = -1;
        clientMsgKey = null;
        userId = null;
        paymentCode = null;
        priority = null;
        charset = null;
        msgType = -1;
        etc1 = null;
    }

    @Override
    public void clear() {
        super.clear();

        recipientCnt = 0;
        // Empties the list in place instead of replacing it; the constructor has already created
        // it through init.
        recipientInfoList.clear();
        callback = null;
        content = null;
        requestDateTime = -1;
        ttl = -1;
        clientMsgKey = null;
        userId = null;
        paymentCode = null;
        priority = null;
        charset = null;
        msgType = -1;
        etc1 = null;
    }

    /**
     * 1000 수신번호의 개수를 지정합니다.
     *
     * @param recipientCnt
     */
    public void setRecipientCnt(final int recipientCnt) {
        // Overwrites the count kept by addRecipientInfo; encodePacket writes this field as the
        // count, while it loops over the actual list.
        this.recipientCnt = recipientCnt;
    }

    /**
     * 1000 수신번호의 개수를 반환합니다.
     *
     * @return recipientCnt
     */
    public int getRecipientCnt() {
        return this.recipientCnt;
    }

    /**
     * 1200 수신번호 목록 정보를 가지고 있는 객체를 추가합니다.
     *
     * @param recipientIfno
     */
    public void addRecipientInfo(final IBPduSocketRecipientInfo recipientIfno) {
        this.recipientInfoList.add(recipientIfno);
        // Keeps recipientCnt equal to the list size as long as recipients are added only through
        // the addRecipientInfo overloads.
        this.recipientCnt++;
    }

    /**
     * 1200 수신번호, 순번 정보를 이용하여 수신번호 목록 정보를 가지고 있는 객체를 추가합니다.
     *
     * @param recipientOrder
     * @param recipientNum
     */
    public IBPduSocketRecipientInfo addRecipientInfo(final int recipientOrder, final String recipientNum) {
        // Builds the recipient entry from an order and a number, then returns it so the caller can
        // set more of its fields after it has been added.
        IBPduSocketRecipientInfo lInfo = new IBPduSocketRecipientInfo();

        lInfo.setRecipientOrder(recipientOrder);
        lInfo.setRecipientNum(recipientNum);
        this.recipientInfoList.add(lInfo);
        this.recipientCnt++;

        return lInfo;
    }

    /**
     * 1200 수신번호 목록 정보를 가지고 있는 객체를 반환합니다.
     *
     * @return recipientInfoList
     */
    public ArrayList<IBPduSocketRecipientInfo> getRecipientInfoList() {
        // Returns the live list, not a copy; adding to it directly does not increase recipientCnt.
        return recipientInfoList;
    }

    /**
     * 1001 발신번호를 지정합니다.
     *
     * @param callback
     */
    public void setCallback(final String callback) {
        this.callback = callback;
    }

    /**
     * 1001 발신번호를 반환합니다.
     *
     * @return callback
     */
    public String getCallback() {
        return this.callback;
    }

    /**
     * 1002 전송할 메세지 내용을 지정합니다.
     *
     * @param content
     */
    public void setContent(final String content) {
        this.content = content;
    }

    /**
     * 1002 전송할 메세지 내용을 반환합니다.
     *
     * @return content
     */
    public String getContent() {
        return this.content;
    }

    /**
     * 1005 예약 메세지의 예약시간을 지정합니다. <br>
     * 0: 즉시전송 <br>
     * 미래시간의 경우: 예약시간
     *
     * @param requestDateTime
     */
    public void setRequestDateTime(final int requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    /**
     * 1005 예약 메세지의 예약시간을 반환합니다.
     *
     * @return requestDateTime
     */
    public int getRequestDateTime() {
        return this.requestDateTime;
    }

    /**
     * 1007 메세지 유효시간을 지정합니다.
     *
     * @param ttl
     */
    public void setTtl(final int ttl) {
        this.ttl = ttl;
    }

    /**
     * 1007 메세지 유효시간을 반환합니다.
     *
     * @return ttl
     */
    public int getTtl() {
        return this.ttl;
    }

    /**
     * 2000 메세지 일련번호를 지정합니다.
     *
     * @param clientMsgKey
     */
    public void setClientMsgKey(final String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }

    /**
     * 2000 메세지 일련번호를 반환합니다.
     *
     * @return clientMsgKey
     */
    public String getClientMsgKey() {
        return this.clientMsgKey;
    }

    /**
     * 2001 사용자 ID를 지정합니다.
     *
     * @param userId
     */
    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     * 2001 사용자 ID를 반환합니다.
     *
     * @return userId
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * 2002 결제코드를 지정합니다.
     *
     * @param paymentCode
     */
    public void setPaymentCode(final String paymentCode) {
        this.paymentCode = paymentCode;
    }

    /**
     * 2002 결제코드를 반환합니다.
     *
     * @return paymentCode
     */
    public String getPaymentCode() {
        return this.paymentCode;
    }

    /**
     * 2003 메세지 우선순위를 지정합니다. <br>
     * "01": 높은 우선순위 <br>
     * "02": 일반 우선순위
     *
     * @param priority
     */
    public void setPriority(final String priority) {
        this.priority = priority;
    }

    /**
     * 2003 메세지 우선순위를 반환합니다.
     *
     * @return priority
     */
    public String getPriority() {
        return this.priority;
    }

    /**
     * 2004 메세지의 charset을 지정합니다. <br>
     * "ksc5601": ksc5601 한글 <br>
     * "utf-8": utf-8 한글
     *
     * @param charset
     */
    public void setCharset(final String charset) {
        this.charset = charset;
    }

    /**
     * 2004 메세지의 charset을 반환합니다.
     *
     * @return charset
     */
    public String getCharset() {
        return this.charset;
    }

    /**
     * 2006 SMS/MMS 메세지 유형을 지정합니다. <br>
     * 1: SMS <br>
     * 2: MMS
     *
     * @param msgType
     */
    public void setMsgType(final short msgType) {
        this.msgType = msgType;
    }

    /**
     * 2006 SMS/MMS 메세지 유형을 반환합니다.
     *
     * @return msgType
     */
    public short getMsgType() {
        return this.msgType;
    }

    /**
     * 2500 기타 정보를 지정합니다.
     *
     * @param etc1
     */
    public void setEtc1(final String etc1) {
        this.etc1 = etc1;
    }

    /**
     * 2500 기타 정보를 반환합니다.
     *
     * @return etc1
     */
    public String getEtc1() {
        return this.etc1;
    }

    /**
     * Body 영역의 Length만 추출합니다.
     */
    @Override
    public int length() throws PduException {
        // The required fields are checked here, and encodePacket calls length() first, so a
        // missing recipient, request time or ttl fails before any buffer is allocated.
        if (recipientCnt < 1) {
            throw new PduException("E901", "The recipient count is required.");
        }

        if (recipientInfoList.size() < 1) {
            throw new PduException("E901", "The recipient number is required.");
        }

        // Only the -1 sentinel counts as missing; 0 (immediate sending) and any other value pass.
        if (requestDateTime == -1) {
            throw new PduException("E909", "The request datetime is required.");
        }

        if (ttl == -1) {
            throw new PduException("E910", "The ttl is required.");
        }

        // Sets the inherited bodyLen field as a side effect; the first 4 bytes are for the
        // recipient count.
        bodyLen = 0;
        bodyLen += 4;

        for (int i = 0; i < recipientInfoList.size(); ++i) {
            // Each recipient takes a 4-byte length prefix plus whatever its own length() reports.
            bodyLen += 4 + recipientInfoList.get(i).length();
        }

        bodyLen += 4 + callback.length(); // length + callback data의 길이
        // The content is counted in bytes rather than characters, since a multi-byte character
        // takes more than one byte in getBytes().
        bodyLen += 4 + content.getBytes().length;    // length + content data의 길이
        // requestDateTime and then ttl, each a fixed 4-byte int with no prefix.
        bodyLen += 4;
        bodyLen += 4;

        // Each optional variable-length field takes 8 bytes of overhead, a 4-byte tag and a 4-byte
        // length, plus its bytes, and is only counted when it is non-null and non-empty.
        if (clientMsgKey != null && clientMsgKey.length() > 0)
            bodyLen += 8 + clientMsgKey.getBytes().length;

        if (userId != null && userId.length() > 0)
            bodyLen += 8 + userId.getBytes().length;

        if (paymentCode != null && paymentCode.length() > 0)
            bodyLen += 8 + paymentCode.getBytes().length;

        // A 4-byte tag plus a fixed 2-byte value, matching encodeTV with width 2.
        if (priority != null && priority.length() > 0)
            bodyLen += 6;

        // A 4-byte tag plus a fixed 8-byte value, matching encodeTV with width 8.
        if (charset != null && charset.length() > 0)
            bodyLen += 12;

        // A 4-byte tag plus a 2-byte short.
        if (msgType != -1)
            bodyLen += 6;

        if (etc1 != null && etc1.length() > 0)
            bodyLen += 8 + etc1.getBytes().length;

        // Example: one recipient whose length() is 10, a 5-character callback, 20 content bytes
        // and a priority give 4 + 14 + 9 + 24 + 4 + 4 + 6 = 65.
        return bodyLen;
    }

    /**
     * Body 영역을 Byte 배열로 Encoding 합니다.
     */
    @Override
    public byte[] encodePacket() throws PduException {
        int pos = 0;
        int bodyLen = 0;

        // Validates the fields and fixes the body size; the local bodyLen hides the field that
        // length() also sets.
        bodyLen = length();

        // Head 영역은 8 byte
        sendBuf = new byte[bodyLen + 8];

        pos = 0;

        // Writes the 8-byte head with the packet type and the body length, and returns the
        // position where the body starts. Every later encode call returns the advanced position in
        // the same way.
        pos = encodeHead(sendBuf, pos, PduConst.PT_SOCKET_MT_SMS_REQ, bodyLen);

        pos = encode(ByteUtil.intToByte(recipientCnt), sendBuf, pos, 4);
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] encoded recipientCnt[{}]: {}", 4, recipientCnt);

        // Each recipient's length() is read again here, so that its 4-byte prefix and the number
        // of bytes copied from its encodePacket agree with the total that length() used.
        for (int i = 0, recipientInfoLength = 0; i < recipientInfoList.size(); ++i) {
            recipientInfoLength = recipientInfoList.get(i).length();

            pos = encode(ByteUtil.intToByte(recipientInfoLength), sendBuf, pos, 4);
            pos = encode(recipientInfoList.get(i).encodePacket(), sendBuf, pos, recipientInfoLength);
        }

        // The callback prefix holds the character count, and its bytes are copied after it.
        pos = encode(ByteUtil.intToByte(callback.length()), sendBuf, pos, 4);
        pos = encode(callback.getBytes(), sendBuf, pos, callback.getBytes().length);
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] encoded callback[{}]: {}", callback.length(), callback);

        // The content prefix holds the byte count, the same value that length() added.
        pos = encode(ByteUtil.intToByte(content.getBytes().length), sendBuf, pos, 4);
        pos = encode(content.getBytes(), sendBuf, pos, content.getBytes().length);
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] encoded content[{}]: {}", content.getBytes().length, content);

        pos = encode(ByteUtil.intToByte(requestDateTime), sendBuf, pos, 4);
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] encoded requestDateTime[{}]: {}", 4, requestDateTime);

        pos = encode(ByteUtil.intToByte(ttl), sendBuf, pos, 4);
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] encoded ttl[{}]: {}", 4, ttl);

        // The optional fields are written in the same order, and under the same non-empty
        // conditions, as in length(), so pos ends exactly at the end of sendBuf.
        if (clientMsgKey != null && clientMsgKey.length() > 0) {
            pos = encodeTLV(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes(), sendBuf, pos);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded clientMsgKey[{}]: {}", clientMsgKey.length(), clientMsgKey);
        }

        if (userId != null && userId.length() > 0) {
            pos = encodeTLV(PduConst.TC_USER_ID, userId.getBytes(), sendBuf, pos);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded userId[{}]: {}", userId.length(), userId);
        }

        if (paymentCode != null && paymentCode.length() > 0) {
            pos = encodeTLV(PduConst.TC_PAYMENT_CODE, paymentCode.getBytes(), sendBuf, pos);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded paymentCode[{}]: {}", paymentCode.length(), paymentCode);
        }

        if (priority != null && priority.length() > 0) {
            // The priority is written with a fixed value width of 2 and no length field, as
            // length() counted.
            pos = encodeTV(PduConst.TC_PRIORITY, priority.getBytes(), sendBuf, pos, 2);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded priority[{}]: {}", priority.length(), priority);
        }

        if (charset != null && charset.length() > 0) {
            // The charset is written with a fixed value width of 8 and no length field.
            pos = encodeTV(PduConst.TC_CHARSET, charset.getBytes(), sendBuf, pos, 8);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded charset[{}]: {}", charset.length(), charset);
        }

        if (msgType != -1) {
            // msgType is written by hand as a 4-byte tag followed by a 2-byte short, rather than
            // through encodeTV.
            pos = encode(ByteUtil.intToByte(PduConst.TC_MSG_TYPE), sendBuf, pos, 4);
            pos = encode(ByteUtil.shortToByte(msgType), sendBuf, pos, 2);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded msgType[{}]: {}", 2, msgType);
        }

        if (etc1 != null && etc1.length() > 0) {
            pos = encodeTLV(PduConst.TC_SOCK_ETC1, etc1.getBytes(), sendBuf, pos);
            if (logger.isDebugEnabled())
                logger.debug("[SOCKET_MT_SMS_REQ] encoded etc1[{}]: {}", etc1.length(), etc1);
        }

        return sendBuf;
    }

    /**
     * 전달받은 Byte 배열인 Body 영역을 Decoding해서 각각의 필드에 할당합니다.
     */
    @Override
    public boolean decodePacket() throws PduException {
        IBField field = null;
        // All offsets are relative to bodyBuf, so the 8-byte head is not included.
        int pos = 0; // pos는 Body에서의 위치를 나타냅니다.
        int tag = 0;
        byte[] bTemp = null;
        int length = 0;

        recipientCnt = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded recipientCnt: {}", pos, recipientCnt);

        // Every recipient needs at least its 4-byte length prefix, so the count cannot exceed the
        // remaining bytes divided by 4. With a 40-byte body and pos 4, any count above 9 is
        // rejected before the loop runs.
        if (recipientCnt < 0 || recipientCnt > (bodyBuf.length - pos) / 4) {
            throw new PduException("E901", "Invalid recipient count: " + recipientCnt);
        }

        // Each recipient is a 4-byte length followed by that many bytes, which are handed to a new
        // IBPduSocketRecipientInfo for its own decodePacket and appended to the list.
        for (int i = 0; i < recipientCnt; ++i) {
            length = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;

            checkLength(pos, length);
            bTemp = getNext(pos, length);
            IBPduSocketRecipientInfo pInfo = new IBPduSocketRecipientInfo();
            pInfo.setBodyBuf(bTemp);
            pInfo.decodePacket();

            recipientInfoList.add(pInfo);
            pos += length;
        }

        // The callback and the content are each a 4-byte length followed by that many bytes,
        // checked against the remaining body before they are read.
        length = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;

        checkLength(pos, length);
        callback = new String(getNext(pos, length));
        pos += length;
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded callback: {}", pos, callback);

        length = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;

        checkLength(pos, length);
        // new String without a charset argument decodes with the platform default charset.
        content = new String(getNext(pos, length));
        pos += length;
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded content: {}", pos, content);

        // Fixed 4-byte ints with no length prefix, read in the same order in which encodePacket
        // writes them.
        requestDateTime = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded requestDateTime: {}", pos, requestDateTime);

        ttl = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;
        if (logger.isDebugEnabled())
            logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded ttl: {}", pos, ttl);

        // Optional part 추출
        while (true) {
            bTemp = null;
            field = null;

            // The optional part has no count, so tags are read until pos reaches the end of the
            // body.
            if (pos >= bodyBuf.length)
                break;

            // Each optional field starts with a 4-byte tag that decides how many bytes follow.
            tag = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;

            switch (tag) {
                case PduConst.TC_CLIENT_MSG_KEY: // client_msg_key
                    // Length-prefixed fields are read with getNextLV using a 4-byte length width,
                    // and pos advances by the field's getLVLength(4).
                    field = getNextLV(PduConst.TC_CLIENT_MSG_KEY, pos, 4);
                    pos += field.getLVLength(4);
                    clientMsgKey = field.getString(true);
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded client_msg_key: {}", pos, clientMsgKey);
                    break;

                case PduConst.TC_USER_ID: // user_id
                    field = getNextLV(PduConst.TC_USER_ID, pos, 4);
                    pos += field.getLVLength(4);
                    userId = field.getString(true);
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded user_id: {}", pos, userId);
                    break;

                case PduConst.TC_PAYMENT_CODE: // paymentCode
                    field = getNextLV(PduConst.TC_PAYMENT_CODE, pos, 4);
                    pos += field.getLVLength(4);
                    paymentCode = field.getString(true);
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded paymentCode: {}", pos, paymentCode);
                    break;

                case PduConst.TC_PRIORITY: // priority
                    // Priority and charset are fixed-width values of 2 and 8 bytes with no length
                    // field.
                    bTemp = getNext(pos, 2);
                    pos += 2;
                    priority = StringUtil.nvl(new String(bTemp));
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded priority: {}", pos, priority);
                    break;

                case PduConst.TC_CHARSET: // charset
                    bTemp = getNext(pos, 8);
                    pos += 8;
                    charset = StringUtil.nvl(new String(bTemp));
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded charset: {}", pos, charset);
                    break;

                case PduConst.TC_MSG_TYPE: // msgType
                    // msgType is a 2-byte short that follows its tag directly.
                    msgType = ByteUtil.getShort(getNext(pos, 2), 0);
                    pos += 2;
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded msgType: {}", pos, msgType);
                    break;

                case PduConst.TC_SOCK_ETC1: // etc1
                    field = getNextLV(PduConst.TC_SOCK_ETC1, pos, 4);
                    pos += field.getLVLength(4);
                    etc1 = field.getString(true);
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] pos: {}, decoded etc1: {}", pos, etc1);
                    break;

                default:
                    if (logger.isDebugEnabled())
                        logger.debug("[SOCKET_MT_SMS_REQ] Invalid tag: {}", tag);
                    break;
            } // end switch
        }

        return true;
    }

    /**
     * 수신된 길이 값이 Body 영역의 남은 크기 안에 있는지 확인합니다.
     */
    private void checkLength(final int pos, final int length) throws PduException {
        // Rejects negative lengths and lengths longer than what remains. With a 50-byte body and
        // pos 46, a length of 5 exceeds the 4 remaining bytes and throws E901.
        if (length < 0 || pos < 0 || length > bodyBuf.length - pos) {
            throw new PduException("E901", "Invalid field length: " + length);
        }
    }

    /**
     * 각각의 필드별 데이터를 로그에 출력합니다.
     */
    public void printError() {
        // Logs every scalar field at error level, but not the recipient list; any exception raised
        // while logging is caught and logged, so this method never throws.
        try {
            logger.error("recipientCnt  \t: {}", recipientCnt);
            logger.error("callback  \t\t: {}", callback);
            logger.error("content   \t\t: {}", content);
            logger.error("requestDateTime   : {}", requestDateTime);
            logger.error("ttl      \t\t\t: {}", ttl);
            logger.error("clientMsgKey   \t: {}", clientMsgKey);
            logger.error("userId   \t\t\t: {}", userId);
            logger.error("paymentCode   \t: {}", paymentCode);
            logger.error("priority   \t\t: {}", priority);
            logger.error("charset   \t\t: {}", charset);
            logger.error("msgType   \t\t: {}", msgType);
            logger.error("etc1\t\t   \t\t: {}", etc1);
        } catch (Exception ex) {
            logger.error("Exception occurred when printing Error", ex);
        }
    }
}
