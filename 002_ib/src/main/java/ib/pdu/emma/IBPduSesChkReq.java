package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/** 
 * 세션 체크 요청 PDU
 */
public class IBPduSesChkReq extends IBPdu
{
    /** 클라이언트 메시지키 */ 
    private IBField clientMsgKey;
    /** 상태 타입 */ 
    private int faultType;
    /** 상태 값 */ 
    private int faultValue;
    /** 상태 요인 */ 
    private String faultSrc;
    
    /** 생성자 */
    public IBPduSesChkReq()
    {
        // init sets faultType to -1, which means no fault block is sent or was received.
        init();
    }
    
    /** 패킷을 초기화한다 */
    @Override
    public void init()
    {
        // 부모 class의 내용 초기화
        super.init();
        
        // 클라이언트 메시지키
        this.clientMsgKey   = null;
        // 상태 타입
        this.faultType  = -1;
        // 상태 값 
        this.faultValue = -1;
        // 상태 요인
        this.faultSrc   = null;
    }
    
    /** 내용을 초기화한다 */
    @Override
    public void clear()
    {
        // 부모 class의 내용 초기화
        super.clear();
        
        // 클라이언트 메시지키
        this.clientMsgKey   = null;
        // 상태 타입
        this.faultType  = -1;
        // 상태 값 
        this.faultValue = -1;
        // 상태 요인 
        this.faultSrc   = null;
    }
    
    /** 
     * 클라이언트 메시지키를 설정한다.
     *
     * @param clientMsgKey 클라이언트 메시지키
     */
    public void setClientMsgKey(String clientMsgKey)
    {
        // 클라이언트 메시지키
        this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.length(), clientMsgKey.getBytes());
    }
    
    /** 
     * 클라이언트 메시지키를 반환한다.
     *
     * @return 클라이언트 메시지키를 반환한다.
     */
    public IBField getClientMsgKey()
    {
        return this.clientMsgKey;
    }
    
    /** 
     * 상태 타입을 설정한다.
     *
     * @param faultType 상태 타입
     */
    public void setFaultType(int faultType)
    {
        this.faultType = faultType;
    }
    
    /** 
     * 상태 타입을 반환한다.
     *
     * @return 상태 타입을 반환한다.
     */
    public int getFaultType()
    {
        return this.faultType;
    }
    
    /** 
     * 상태 값을 설정한다.
     *
     * @param faultValue 상태 값
     */
    public void setFaultValue(int faultValue)
    {
        this.faultValue = faultValue;
    }
    
    /** 
     * 상태 값을 반환한다.
     *
     * @return 상태 값을 반환한다.
     */
    public int getFaultValue()
    {
        return this.faultValue;
    }
    
    /** 
     * 상태 요인을 설정한다.
     *
     * @param faultSrc 상태 요인 
     */
    public void setFaultSrc(String faultSrc)
    {
        this.faultSrc = faultSrc;
    }
    
    /** 
     * 상태 요인을 반환한다.
     *
     * @return 상태 요인을 반환한다.
     */
    public String getFaultSrc()
    {
        return this.faultSrc;
    }
    
    /** 
     * 상태를 설정한다.
     *
     * @param faultType 상태의 타입
     * @param faultValue 상태의 값
     * @param faultSrc 상태의 요인
     */
    public void setFault(int faultType, int faultValue, String faultSrc)
    {
        // Sets all three fields together. Once faultType is not -1, length() and encodePacket()
        // need a non-null faultSrc.
        this.faultType  = faultType;
        this.faultValue = faultValue;
        this.faultSrc   = faultSrc;
    }
    
    /** 
     * 패킷의 body 필드의 길이를 계산한다.
     *
     * @return body 필드길이
     */
    @Override
    public int length()
    {
        // The body is the client message key TLV with a 2-byte length field. Only when faultType
        // is not -1 is it followed by a fault block: tag 4 + type 4 + value 4 + length 2 +
        // faultSrc bytes. A 4-byte faultSrc adds 18. The send buffer is sized from this result, so
        // it must match encodePacket byte for byte.
        bodyLen = 0;
        bodyLen += this.clientMsgKey.getTLVLength(2);
        if (this.faultType != -1)
        {
            bodyLen += 4; // tag
            bodyLen += 4; // 상태 타입
            bodyLen += 4; // 상태 값
            bodyLen += 2; // 상태 요인 길이
            // This counts bytes in the default charset, not characters; it must match the
            // getBytes() calls in encodePacket.
            bodyLen += this.faultSrc.getBytes().length;
        }
        return bodyLen;
    }

    /** 
     * 객체를 주어진 버퍼에 하나의 패킷으로 인코딩한다.
     * 
     * @return 인코딩한 버퍼
     * @throws PduException packet의 본문 인코딩시 error 발생할 경우
     */
    @Override
    public byte[] encodePacket() throws PduException
    {
        int curPos = 0;
        // 8 header bytes come before the body; encodeHead is given only the body length, len - 8.
        int len = 8 + length();
        this.sendBuf = new byte[len];
        
        // 헤더를 인코딩한다
        curPos = encodeHead(this.sendBuf, 0, PduConst.PT_SESSION_CHECK_REQ, len - 8); 
        
        //----------------------------------------------------------------------
        // 세션 체크 요청의 본문을 추가한다.
        //----------------------------------------------------------------------
        // 클라이언트 메시지키
        curPos = encodeTLV(this.clientMsgKey, this.sendBuf, curPos, 2);
        
        // -1 is the "no fault" marker, so a fault type of -1 is never sent.
        if (this.faultType != -1)
        {
            // 상태 tag
            curPos = encode(ByteUtil.intToByte(PduConst.TC_FAULT_INFO), this.sendBuf, curPos, 4);
            
            // 상태 타입
            curPos = encode(ByteUtil.intToByte(this.faultType), this.sendBuf, curPos, 4);
            
            // 상태 값
            curPos = encode(ByteUtil.intToByte(this.faultValue), this.sendBuf, curPos, 4);
            
            // 상태 요인 (길이 + 내용)
            curPos = encode(ByteUtil.shortToByte((short)this.faultSrc.getBytes().length), this.sendBuf, curPos, 2);
            // The length went out as 2 bytes, and the (short) cast keeps only the low 16 bits.
            // Decoding rejects a negative length, so faultSrc must stay under 32768 bytes.
            curPos = encode(this.faultSrc.getBytes(), this.sendBuf, curPos, this.faultSrc.getBytes().length);
        }
        
        return this.sendBuf;
    }

    /** 
     * 주어진 버퍼를 하나의 객체로 디코딩한다.
     * 
     * @return 디코딩 성공 여부
     * @throws PduException packet의 본문 디코딩시 error 발생할 경우
     */
    @Override
    public boolean decodePacket() throws PduException
    {
        int pos = 0;
        int tag = 0;
        short len = 0;
        
        // 클라이언트 메시지키를 조사하자. 
        this.clientMsgKey = getNextTLV(pos, 2);
        // This moves past the whole key TLV; everything after it is optional tagged blocks.
        pos += this.clientMsgKey.getTLVLength(2);
        
        while (pos < this.bodyBuf.length)
        {
            // tag를 구하자
            tag = ByteUtil.getInt(getNext(pos, 4), 0);
            pos += 4;
            
            switch (tag)
            {
                case PduConst.TC_FAULT_INFO: // 상태 정보
                {
                    byte[] bTemp = getNext(pos, 4);
                    this.faultType = ByteUtil.getInt(bTemp, 0);
                    pos += 4; // 길이 = 4 
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[SES_CHK_REQ] pos: {}, decoded faultType: {}", pos, this.faultType);
                        
                    bTemp = getNext(pos, 4);
                    this.faultValue = ByteUtil.getInt(bTemp, 0);
                    pos += 4; // 길이 = 4 
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[SES_CHK_REQ] pos: {}, decoded faultValue: {}", pos, this.faultValue);
                    
                    bTemp = getNext(pos, 2);
                    len = ByteUtil.getShort(bTemp, 0);
                    pos += 2;
                    
                    // The fault source length must fit in the remaining body. With a 50-byte body
                    // and pos 40, at most 10 is accepted. Otherwise pos jumps to the end to stop
                    // the loop, and faultSrc stays null.
                    if (len < 0 || len > this.bodyBuf.length - pos)
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("[SES_CHK_REQ] pos: {}, invalid faultSrc length: {}", pos, len);
                        
                        pos = this.bodyBuf.length;
                        break;
                    }
                    
                    bTemp = getNext(pos, len);
                    this.faultSrc = new String(bTemp);
                    pos += len;
                    
                    if (logger.isDebugEnabled())
                        logger.debug("[SES_CHK_REQ] pos: {}, decoded faultSrc: {}", pos, this.faultSrc);
                    break;
                }
                default: // 잘못된 tag
                {
                    if (logger.isDebugEnabled())
                        logger.debug("[SES_CHK_REQ] Invalid tag: {}", tag);
                    
                    break;
                }
            }
        }
        
        // Without a fault block, faultType and faultValue stay -1 and faultSrc stays null.
        return true;
    }
}
