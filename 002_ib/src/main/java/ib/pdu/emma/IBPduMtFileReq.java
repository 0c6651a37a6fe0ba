/*
 * Builds and parses a request PDU that carries a client message key and a list of attachment file
 * descriptions. length() checks the fields and sizes the body. encodePacket writes the head, the
 * key as a TLV with a 2-byte length, and the encoded attachment list wrapped in a TLV with a
 * 4-byte length. decodePacket reads the same two TLVs in that order.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.util.Vector;

public class IBPduMtFileReq extends IBPdu {

	private IBField clientMsgKey;
	
	private IBPduAttachFileInfos attachFileInfos;
	
	public IBPduMtFileReq(){
		init();
	}
	
	public void init(){
		super.init();
		
		clientMsgKey = null;
		
		// The list is created here so that add, size and clear can use it without a null check.
		attachFileInfos = new IBPduAttachFileInfos();
	}
	
	public void clear(){
		super.clear();
		
		clientMsgKey = null;
		
		attachFileInfos.clear();
	}
		
	/**
	 * 메시지 식별자를 설정한다.
	 * @param clientMsgKey 메시지식별자
	 */
	public void setClientMsgKey(String clientMsgKey){
		// A null argument throws NullPointerException here.
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.length(), clientMsgKey.getBytes());
	}
	
	/**
	 * 메시지 식별자를 리턴한다.
	 * @return IBField 메시지식별자
	 */
	public IBField getClientMsgKey(){
		return clientMsgKey;
	}
	
	/*
	 * 첨부 파일 추가
	 * @return boolean 
	 */ 
	public boolean addAttachFileInfo( IBPduAttachFileInfo attachFileInfo ){
		return attachFileInfos.add( attachFileInfo );
	}
	
	/*
	 * 첨부파일 목록 설정.
	 */
	public void setAttachFileInfos(IBPduAttachFileInfos attachFileInfos){
		// Passing null makes a later length() or encodePacket() throw PduException.
		this.attachFileInfos = attachFileInfos; 
	}
	
	/*
	 * 첨부파일 개수 리턴.
	 * @return int 
	 */
	public int getAttachFileInfoSize(){
		return attachFileInfos.size();
	}
	
	/*
	 * 첨부파일 목록 벡터 리턴
	 */
	public Vector<IBPduAttachFileInfo> getAttachFileInfoList(){
		return attachFileInfos.getAttachFileInfoList();
	}
	
	public int length() throws PduException {
		if( clientMsgKey == null ){
			throw new PduException( "clientMsgKey is not initiated.");
		}
		
		// length() guards encodePacket: with no key, or with an empty or null list, no buffer is
		// allocated.
		if( attachFileInfos == null || attachFileInfos.size() < 1 ){
			throw new PduException( "E912", "The attach file info is required.");
		}
		
		bodyLen = 0;
		bodyLen += clientMsgKey.getTLVLength(2);
		
		// The 8 extra bytes cover the tag and the 4-byte length of the TLV that wraps the list in
		// encodePacket.
		bodyLen += 8 + attachFileInfos.length();
		
		return bodyLen;
	}
	
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		byte[] buf = null;
		IBField field = null;
			
		// The buffer holds the 8-byte head plus the body, but the head records only the body
		// length (len - 8).
		int len = 8 + length();
		this.sendBuf = new byte[len];
		
		//PDU HEAD설정
		curPos = this.encodeHead(sendBuf, 0, PduConst.PT_EMMA_MT_FILE_REQ, len - 8);
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		
		if( logger.isDebugEnabled() ) logger.debug("[MT_FILE_REQ] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));
		
		buf = attachFileInfos.encodePacket();
		
		field = new IBField(PduConst.TC_ATTACH_FILE_INFOS, buf.length, buf);
		curPos = encodeTLV(field, sendBuf, curPos, 4);
		
		if( logger.isDebugEnabled() ) logger.debug("[MT_FILE_REQ] encoded attachFileInfos[{}]", field.getLen());
		
		return sendBuf;
	}

	public boolean decodePacket() throws PduException {
		IBField field = null;
		int pos = 0;
		
		clientMsgKey = getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);
		
		if( logger.isTraceEnabled() ) logger.trace("[MT_FILE_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		
		// The length widths must match encodePacket: 2 bytes for the key and 4 for the attachment
		// list.
		field = getNextTLV(pos, 4);
		pos += field.getTLVLength(4);
		
		if( logger.isTraceEnabled() ) logger.trace("[MT_FILE_REQ] pos: {}, decoded attachFileInfos: {}", pos, field.getHex());
		
		// A new object replaces the list from init or a setter, so no earlier entries carry over.
		attachFileInfos = new IBPduAttachFileInfos();
		attachFileInfos.setBodyBuf(field.getValue());
		attachFileInfos.decodePacket();
		
		return true;
	}
}
