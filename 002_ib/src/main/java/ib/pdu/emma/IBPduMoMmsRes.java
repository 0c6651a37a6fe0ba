/*
 * Builds and parses the response to an MO MMS request: a 4-byte result code, a 20-byte rsId and
 * clientMsgKey as a TLV with width 2. length() sizes that body, encodePacket() allocates sendBuf
 * as the 8-byte header plus that length and writes the fields in order, and decodePacket() reads
 * them back from bodyBuf in the same order.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * 단말에서 보낸 MMS메시지의 응답을 전달하기 위한 프로토콜 PDU
 */
public class IBPduMoMmsRes extends IBPdu {
    private int moResCode; // 결과코드
    private String rsId; // 양방향 전송서버 ID
    private IBField clientMsgKey; // 단말메세지 key

    public IBPduMoMmsRes() {
        super();
        init();
    }

    public void init() {
        super.init();
        this.moResCode = -1;
        this.rsId = null;
        this.clientMsgKey = null;
    }

    public void clear() {
        super.clear();
        this.moResCode = -1;
        this.rsId = null;
        this.clientMsgKey = null;
    }

    /**
     * Named MtResCode but reads and writes moResCode, the first 4 bytes of the body.
     */
    public void setMtResCode(int moResCode) {
        this.moResCode = moResCode;
    }

    public int getMtResCode() {
        return moResCode;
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

    /**
     * 현재 PDU의 BODY 길이를 리턴
     */
    public int length() {
        // 4 for the result code, 20 for rsId, plus the TLV size of clientMsgKey, which must be set
        // or this throws NullPointerException.
        bodyLen = 0;
        bodyLen += 4;
        bodyLen += 20;
        bodyLen += clientMsgKey.getTLVLength(2);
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

        int len = 8 + length();
        sendBuf = new byte[len];

        /** Header 필드를 채운다. */
        curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_MO_MMS_RES, len - 8);
        curPos = encode(ByteUtil.intToByte(moResCode), sendBuf, curPos, 4);
        // rsId must be non-null; its default-charset bytes go into the fixed 20-byte slot.
        curPos = encode(rsId.getBytes(), sendBuf, curPos, 20);
        if (logger.isDebugEnabled()) logger.debug("[MO_MMS_RES] encoded rsId[{}]: {}", rsId.length(), rsId);
        curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
        if (logger.isDebugEnabled()) logger.debug("[MO_MMS_RES] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));

        return sendBuf;
    }

    /**
     * 외부에서 패킷을 수신하여 body를 decode하여 멤버 변수에 저장하는 메소드
     *
     * @return 성공여부
     */
    public boolean decodePacket() throws PduException {

        int pos = 0;

        moResCode = ByteUtil.getInt(getNext(pos, 4), 0);
        pos += 4;
        if (logger.isDebugEnabled()) logger.debug("[MO_MMS_RES] pos: {}, decoded moResCode: {}", pos, moResCode);

        // All 20 bytes become rsId as they are, so any NUL padding in the slot stays in the
        // string.
        rsId = new String(getNext(pos, 20));
        pos += 20;
        if (logger.isDebugEnabled()) logger.debug("[MO_MMS_RES] pos: {}, decoded rsId: {}", pos, rsId);

        clientMsgKey = getNextTLV(pos, 2);
        pos += clientMsgKey.getTLVLength(2);
        if (logger.isDebugEnabled()) logger.debug("[MO_MMS_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));

        return true;
    }
}
