package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * MT file result. The body holds a 4-byte result code, a fixed 20-byte rsId, then clientMsgKey as
 * a 4-byte tag, 2-byte length and value.
 */
public class IBPduMtFileRes extends IBPdu {
	private int mtResCode;
	private String rsId;
	private String clientMsgKey;
	
	public IBPduMtFileRes() {
		init();
	}
	
	public void init() {
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}
	
	public void clear() {
		super.clear();
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}
	
	/**
	 * 전송 결과를 설정한다.
	 * @param mtResCode 전송결과
	 */
	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}
	
	/**
	 * 전송 결과를 리턴한다.
	 * @return int 전송결과
	 */
	public int getMtResCode() {
		return mtResCode;
	}
	
	/**
	 * 예약 IB키를 설정한다.
	 * @param rsId IB키
	 */
	public void setRsId( String rsId ){
		this.rsId = rsId;
	}
	
	/**
	 * 예약 IB키를 리턴한다.
	 * @return String IB키
	 */
	public String getRsId(){
		return rsId;
	}
	
	/**
	 * 메시지 식별자를 설정한다.
	 * @param _clientMsgKey 메시지식별자
	 */
	public void setClientMsgKey(String _clientMsgKey){
		clientMsgKey = _clientMsgKey;
	}
	
	/**
	 * 메시지 식별자를 리턴한다.
	 * @return String 메시지식별자
	 */
	public String getClientMsgKey(){
		return clientMsgKey;
	}
	
	/*
	 * PDU 레이아웃별로 알맞게 재구현할것. 
	 */ 
	public int length(){
		return -1;
	}
	
	/*
	 * PDU 레이아웃별로 알맞게 재구현할것. 
	 */ 
	public byte[] encodePacket() throws PduException {
		return null;
	}
	
	/*
	 * PDU 레이아웃별로 알맞게 재구현할것. 
	 */ 
	public boolean decodePacket() throws PduException {
		int pos = 0;
		
		//mtResCode 알아낸다.
		mtResCode = ByteUtil.getInt(this.getNext(pos,  4), 0); 
		pos += 4;
		if( logger.isDebugEnabled() ) logger.debug("[MT_FILE_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);

		//rsId 알아낸다.
		rsId = new String(this.getNext(pos, 20));		
		// The string is cut at the first NUL so zero padding in the fixed field does not end up in
		// rsId.
		int idx = rsId.indexOf((byte)0);
		rsId = (idx < 0)? rsId: rsId.substring(0, idx);		
		pos += 20;
		
		if( logger.isDebugEnabled() ) logger.debug("[MT_FILE_RES] pos: {}, decoded rsId: {}", pos, rsId);

		//TAG (값은 사용하지 않음)
		ByteUtil.getInt(this.getNext(pos, 4), 0); 
		pos += 4;
		
		//Length
		short clientMsgKeyLength = ByteUtil.getShort(this.getNext(pos, 2), 0);
		pos += 2;
		// A length that reads as negative, or one that runs past the end of the body, rejects the
		// packet before any value bytes are read.
		if( clientMsgKeyLength < 0 || pos + clientMsgKeyLength > bodyBuf.length ){
			throw new PduException("올바른 패킷이 아닙니다.");
		}
		
		//Value
		clientMsgKey = new String(this.getNext(pos, clientMsgKeyLength));
		// The key is also cut at the first NUL, so a zero-padded value yields only the text before
		// the padding.
		idx = clientMsgKey.indexOf((byte)0);
		clientMsgKey = (idx < 0)? clientMsgKey: clientMsgKey.substring(0, idx);		
		pos += clientMsgKeyLength;
	
		if( logger.isDebugEnabled() ) logger.debug("[MT_FILE_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey);
		
		return true;
	}
}
