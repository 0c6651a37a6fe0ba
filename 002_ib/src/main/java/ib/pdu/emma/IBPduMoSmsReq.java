/*
 * Builds and parses the MO SMS request body, laid out like the MMS request but without subject or
 * attachments. The body holds a 20-byte rsId, clientMsgKey as a TLV, and recipient, originator and
 * callback as LV fields, followed by content as a TLV and three 4-byte integers for dateMo,
 * carrier and extraValue. Only rmdf is optional, sent after its tag when it is not 'N'. length()
 * sizes the body, encodePacket() uses it to allocate sendBuf and writes header and fields in
 * order, and decodePacket() reads them back from bodyBuf in that order before scanning for
 * trailing tags. init() and clear() reset every field to identical defaults.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * 단말에서 단말, 단말에서 전송서버, 전송서버에서 SAK 단향 전송서버로 메세지를 전달을 위한 프로토콜 PDU
 */
public class IBPduMoSmsReq extends IBPdu {
    private String rsId; // 양방향 전송서버 ID
    private IBField clientMsgKey; // 단말메세지키
    private IBField moRecipient; // 수신번호
    private IBField moOriginator; // 발신번호 (ASCII 값)
    private IBField moCallback; // 콜백번호
	private IBField content; // 내용
	/**
	 * Kept in milliseconds but sent as 4-byte seconds; the -1 default encodes as 0.
	 */
	private long dateMo; // 전송시간( Unix Time )
    private int carrier; // 통신사
    /**
     * Always present on the wire as the 4 bytes after carrier, 0 by default.
     */
    private int extraValue;
    /**
     * 'N' keeps the rmdf field off the wire; any other value adds 5 bytes.
     */
    private char rmdf; // 디바이스 모델명 ( "Y" or "N" )

    public IBPduMoSmsReq() {
        super();
        init();
    }

    /**
     * Runs from the constructor; clear() sets the same defaults again.
     */
    public void init() {
        super.init();
        this.rsId = null;
        this.clientMsgKey = null;
        this.moRecipient = null;
        this.moOriginator = null;
        this.moCallback = null;
	    this.content = null;
	    this.dateMo = -1;
        this.carrier = -1;
        this.rmdf = 'N';
        this.extraValue = 0;
    }

    public void clear() {
        super.clear();
        this.rsId = null;
        this.clientMsgKey = null;
        this.moRecipient = null;
        this.moOriginator = null;
        this.moCallback = null;
	    this.content = null;
	    this.dateMo = -1;
        this.carrier = -1;
        this.rmdf = 'N';
        this.extraValue = 0;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    public String getRsId() {
        return rsId;
    }

    public void setClientMsgKey(IBField clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }

    public IBField getClientMsgKey() {
        return clientMsgKey;
    }

    public void setMoRecipient(IBField moRecipient) {
        this.moRecipient = moRecipient;
    }

    public IBField getMoRecipient() {
        return moRecipient;
    }

    public void setMoOriginator(IBField moOriginator) {
        this.moOriginator = moOriginator;
    }

    public IBField getMoOriginator() {
        return moOriginator;
    }

    public void setMoCallback(IBField moCallback) {
        this.moCallback = moCallback;
    }

    public IBField getMoCallback() {
        return moCallback;
    }

	public void setContent(IBField content) {
        this.content = content;
    }

	public IBField getContent() {
        return content;
    }

	public void setDateMo(long dateMo) {
        this.dateMo = dateMo;
    }

	public long getDateMo() {
        return dateMo;
    }

    public void setCarrier(int carrier) {
        this.carrier = carrier;
    }

    public int getCarrier() {
        return carrier;
    }

    public void setExtraValue(int extraValue) {
        this.extraValue = extraValue;
    }

    public int getExtraValue() {
        return extraValue;
    }

    public void setRMDF(char rmdf) {
        this.rmdf = rmdf;
    }

    public char getRMDF() {
        return rmdf;
    }

    /**
     * 현재 PDU의 BODY 길이를 리턴
     */
    public int length() {
        // Every IBField must be set before this runs, since a null one throws
        // NullPointerException.
        bodyLen = 0;
        bodyLen += 20;
        bodyLen += clientMsgKey.getTLVLength(2);
        bodyLen += moRecipient.getLVLength(2);
        bodyLen += moOriginator.getLVLength(2);
        bodyLen += moCallback.getLVLength(2);
        bodyLen += content.getTLVLength(4);
        bodyLen += 4; // dateMO
        bodyLen += 4; // carrier

        // extraValue is mandatory, so these 4 bytes are counted whatever its value, unlike rmdf
        // below.
        bodyLen += 4; // extraValue

        // A 4-byte tag plus one value byte, only when rmdf differs from 'N'.
        if (rmdf != 'N') {
            bodyLen += 4;
            bodyLen++;
        }

        return bodyLen;
    }

    /**
     * PDU의 Header+Body를 byte[]로 변환하여 리턴한다.
     *
     * @return 전송할 패킷 byte[]
     * @throws PduException 패킷 생성 중 오류 발생
     */
    public byte[] encodePacket() throws PduException {

        int curPos = 0;

        // 8-byte header plus body, and encodeHead is given len - 8 as the body length, so a
        // 90-byte body yields a 98-byte packet.
        int len = 8 + length();
        sendBuf = new byte[len];

        /** Header 필드를 채운다. */
        curPos = encodeHead(sendBuf, 0, PduConst.PT_EMMA_MO_SMS_REQ, len - 8);
        // Each encode returns the next write position, so this order is the wire layout and must
        // stay in step with length() and decodePacket(); rsId must be non-null.
        curPos = encode(rsId.getBytes(), sendBuf, curPos, 20);
        curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
        curPos = encodeLV(moRecipient, sendBuf, curPos, 2);
        curPos = encodeLV(moOriginator, sendBuf, curPos, 2);
        curPos = encodeLV(moCallback, sendBuf, curPos, 2);
        curPos = encodeTLV(content, sendBuf, curPos, 4);
        // Integer division to seconds: 1700000000999 ms is sent as 1700000000, losing the
        // millisecond part.
        curPos = encode(ByteUtil.intToByte((int) (dateMo / 1000)), sendBuf, curPos, 4);
        curPos = encode(ByteUtil.intToByte(carrier), sendBuf, curPos, 4);
        // extraValue sits after carrier and before any optional tag, matching the fixed read in
        // decodePacket.
        curPos = encode(ByteUtil.intToByte(extraValue), sendBuf, curPos, 4);

        if (rmdf != 'N') {
            curPos = encode(ByteUtil.intToByte(PduConst.TC_RMDF), sendBuf, curPos, 4);
            sendBuf[curPos++] = (byte) rmdf;
        }


        return sendBuf;
    }

    /**
     * 외부에서 패킷을 수신하여 body를 decode하여 멤버 변수에 저장하는 메소드
     *
     * @return 성공여부
     */
    public boolean decodePacket() throws PduException {

        int pos = 0;

        int tag = 0;

        /** body를 decode */
        rsId = new String(getNext(pos, 20));
        // Cuts the 20-byte slot at its first NUL, dropping padding; a slot with no NUL is kept
        // whole.
        int idx = rsId.indexOf('\0');
        rsId = idx < 0 ? rsId : rsId.substring(0, idx);
        pos += 20;
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded rsId: {}", pos, rsId);

        clientMsgKey = getNextTLV(pos, 2);
        pos += clientMsgKey.getTLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));

        // The three number fields carry no tag on the wire, so the expected tag constants are
        // passed in.
        moRecipient = getNextLV(PduConst.TC_MO_RECIPIENT, pos, 2);
        pos += moRecipient.getLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded moRecipient: {}", pos, moRecipient.getString(true));

        moOriginator = getNextLV(PduConst.TC_MO_ORIGINATOR, pos, 2);
        pos += moOriginator.getLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded moOriginator: {}", pos, moOriginator.getString(true));

        moCallback = getNextLV(PduConst.TC_MO_CALLBACK, pos, 2);
        pos += moCallback.getLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded moCallback: {}", pos, moCallback.getString(true));

        content = getNextTLV(pos, 4);
	    pos += content.getTLVLength(4);

        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded content: {}", pos, content.getString(false));

        // Multiplying by 1000L promotes to long, so 1700000000 seconds gives 1700000000000 ms
        // without int overflow.
        dateMo = ByteUtil.getInt(getNext(pos, 4), 0) * 1000L;
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded dateMo: {}", pos, dateMo);
        carrier = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded carrier: {}", pos, carrier);
        // Read as a fixed field, so a sender must always include these 4 bytes before any tag.
        extraValue = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded extraValue: {}", pos, extraValue);

        // 나머지는 선택 필드 (tag 기반)
        while (pos < bodyBuf.length) {
            // Only TC_RMDF is recognized; any other tag is logged and only its 4 tag bytes are
            // consumed.
            tag = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;
            switch (tag) {
                case PduConst.TC_RMDF:
                    // One value byte after the tag, cast straight to char.
                    rmdf = (char) getNextByte(pos);
                    pos++;
                    if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] pos: {}, decoded rmdf: {}", pos, rmdf);
                    break;
                default:
                    if (logger.isDebugEnabled()) logger.debug("[MO_SMS_REQ] Invalid tag: {}", tag);
                    break;
            }
        }

        return true;
    }

    public void printError() {
        try {
            // The key joins rsId directly to the clientMsgKey text; exceptions from fields still
            // unset are caught below and logged.
            logger.error("getKey          : {}", rsId + clientMsgKey.getString(true));
            logger.error("getMoRecipient  : {}", moRecipient.getString(true));
            logger.error("getMoOriginator : {}", moOriginator.getString(true));
            logger.error("getMoCallback   : {}", moCallback.getString(true));
            logger.error("getContent      : {}", content.getString(false));
            logger.error("getCarrier      : {}", carrier);
            logger.error("getDateMo       : {}", dateMo);
            logger.error("getExtraValue   : {}", extraValue);
        } catch (Exception e) {
            logger.error("Exception occurred when printing Error", e);
        }
    }
}
