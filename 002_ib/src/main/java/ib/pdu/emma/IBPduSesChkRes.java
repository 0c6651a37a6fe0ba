package ib.pdu.emma;

import ib.frame.exception.PduException;

/** 
 * 세션 체크 결과 PDU
 */
public class IBPduSesChkRes extends IBPdu
{
    /** 클라이언트 메시지키 */ 
    private IBField clientMsgKey;
    
    /** 생성자 */
    public IBPduSesChkRes()
    {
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
    }
    
    /** 내용을 초기화한다 */
    @Override
    public void clear()
    {
        // 부모 class의 내용 초기화
        super.clear();
        
        // 클라이언트 메시지키
        this.clientMsgKey   = null;
    }
    
    /** 
     * 클라이언트 메시지키를 설정한다.
     *
     * @param clientMsgKey 클라이언트 메시지키
     */
    public void setClientMsgKey(IBField clientMsgKey)
    {
        this.clientMsgKey = clientMsgKey;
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
     * 패킷의 body 필드의 길이를 반환한다.
     *
     * @return 항상 0
     */
    @Override
    public int length()
    {
        // This PDU is only decoded here, so no body length is computed.
        return 0;
    }

    /** 
     * 인코딩하지 않고 현재 송신 버퍼를 그대로 반환한다.
     * 
     * @return 송신 버퍼
     * @throws PduException packet의 본문 인코딩시 error 발생할 경우
     */
    @Override
    public byte[] encodePacket() throws PduException
    {
        // Returns whatever sendBuf already holds; no header or body is written here.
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
        
        // 클라이언트 메시지키를 조사하자. 
        this.clientMsgKey = getNextTLV(pos, 2);
        // Only the client message key is read; any bytes after it are ignored.
        pos += this.clientMsgKey.getTLVLength(2);
        
        return true;
    }
}
