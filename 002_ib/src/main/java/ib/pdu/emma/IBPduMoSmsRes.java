package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Response to an MO SMS. The body holds a 4-byte result code, then a fixed 20-byte rsId, then
 * clientMsgKey as a TLV with a 2-byte length field.
 */
public class IBPduMoSmsRes extends IBPdu {
	private int moResCode;
	private String rsId;
	private IBField clientMsgKey;
	
	public IBPduMoSmsRes() {
		init();
	}
	
	public void init() {
		super.init();
		moResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}
	
	public void clear() {
		super.clear();
		moResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}
	
	//set 함수. 
	/**
	 * 전송 결과를 설정한다.
	 * @param mtResCode 전송결과
	 */
	public void setMtResCode(int mtResCode) {
		this.moResCode = mtResCode;
	}
	
	/**
	 * 전송 결과를 리턴한다.
	 * @return int 전송결과
	 */
	public int getMtResCode() {
		return moResCode;
	}

	/**
	 * 예약 IB키를 설정한다.
	 * @param rsId IB키
	 */
	public void setRsId( String rsId ) {
		this.rsId = rsId;
	}

	/**
	 * 예약 IB키를 리턴한다.
	 * @return String IB키
	 */
	public String getRsId() {
		return rsId;
	}

	/**
	 * 메시지 식별자를 설정한다.
	 * @param _clientMsgKey 메시지식별자
	 */
	public void setClientMsgKey(IBField _clientMsgKey) {
		clientMsgKey = _clientMsgKey;
	}
	
	/**
	 * 메시지 식별자를 리턴한다.
	 * @return IBField 메시지식별자
	 */
	public IBField getClientMsgKey() {
		return clientMsgKey;
	}
	
	/*
	 * PDU 레이아웃별로 알맞게 재구현할것. 
	 */ 
	public int length() {
		// This counts only the body. The 8-byte header is added by encodePacket. rsId is always
		// counted as 20 bytes, whatever its string length.
		bodyLen = 0;
		//moResCode 4바이트
		bodyLen += 4;
		//rsId
		bodyLen += 20;
		
		//clientMsgKey
		bodyLen += clientMsgKey.getTLVLength(2);
	
		return bodyLen;
	}
	
	/*
	 * PDU 레이아웃별로 알맞게 재구현할것. 
	 */ 
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// The total size is 8 header bytes plus 4 + 20 + the clientMsgKey TLV length. The header
		// is given len - 8 as the body length.
		int len = 8 + length();
		this.sendBuf = new byte[len];
		
		//PDU HEAD설정
		curPos = this.encodeHead(sendBuf, curPos, PduConst.PT_EMMA_MO_SMS_RES, len - 8);
		curPos = this.encode(ByteUtil.intToByte(moResCode), sendBuf, curPos, 4);
		// rsId and clientMsgKey must both be set before encoding.
		curPos = this.encode(rsId.getBytes(), sendBuf, curPos, 20);
		
		if( logger.isDebugEnabled() ) logger.debug("[MO_SMS_RES] encoded rsId[{}]: {}", rsId.length(), rsId);
		
		curPos = this.encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		if( logger.isDebugEnabled() ) logger.debug("[MO_SMS_RES] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));
		
		return sendBuf;
	}
	
	/*
	 * PDU 레이아웃별로 알맞게 재구현할것. 
	 */ 
	public boolean decodePacket() throws PduException {
		int pos = 0;
		
		//moResCode 알아낸다.
		moResCode = ByteUtil.getInt(this.getNext(pos, 4), 0); 
		pos += 4;

		if( logger.isDebugEnabled() ) logger.debug("[MO_SMS_RES] pos: {}, decoded moResCode: {}", pos, moResCode);

		//rsId
		rsId = new String(this.getNext(pos, 20));
		pos += 20;
		
		if( logger.isDebugEnabled() ) logger.debug("[MO_SMS_RES] pos: {}, decoded rsId: {}", pos, rsId);

		//clientMsgKey
		clientMsgKey = this.getNextTLV(pos, 2);		
		pos += clientMsgKey.getTLVLength(2);
		
		if( logger.isDebugEnabled() ) logger.debug("[MO_SMS_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
	
		return true;
	}
}
