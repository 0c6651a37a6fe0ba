/*
 * Decodes the response to an MMS send request. The body holds a 4-byte result code, a 20-byte
 * rsId, and a client message key TLV whose tag must be TC_CLIENT_MSG_KEY. After that comes a run
 * of further tags, and only the attachment key list among them is parsed. The getters expose the
 * decoded values.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.util.Vector;

public class IBPduMtMmsRes extends IBPdu {
	
	private int mtResCode;
	private String rsId;
	private String clientMsgKey;
	private IBPduAttachFileKeys attachFileKeys;
	
	public IBPduMtMmsRes(){
		init();
	}
	
	public void init(){
		super.init();
		
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
		
		// The list is created here so that add, size and clear can use it before any decode.
		attachFileKeys = new IBPduAttachFileKeys();
	}
	
	public void clear(){
		super.clear();
		
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
		
		attachFileKeys.clear();
	}
	
	public void setMtResCode(int mtResCode){
		this.mtResCode = mtResCode;
	}
	
	public int getMtResCode(){
		return mtResCode;
	}
	
	public void setRsId(String rsId){
		this.rsId = rsId;
	}
	
	public String getRsId(){
		return rsId;
	}
	
	public void setClientMsgKey(String clientMsgKey){
		this.clientMsgKey = clientMsgKey;
	}
	
	public String getClientMsgKey(){
		return clientMsgKey;
	}
	
	public boolean addAttachFileKey(int carrier, String attachFileKey){
		return attachFileKeys.add(carrier, attachFileKey);
	}
	
	public int getAttachFileKeySize(){
		return attachFileKeys.size();
	}
	
	public Vector<AttachFileKey> getAttachFileKeyList(){
		return attachFileKeys.getAttachFileKeyList();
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
    int tag = 0;
    int len = 0;
    
    //mtResCode 알아낸다.
    mtResCode = ByteUtil.getInt(this.getNext(pos,  4), 0); 
    pos += 4;

    IBField field;

    if( logger.isDebugEnabled() ) logger.debug("[MT_MMS_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);

    //rsId 알아낸다.
    rsId = new String(this.getNext(pos, 20));		
    // The byte 0 widens to the char NUL, so NUL padding is cut off. For example, "AB" followed by
    // 18 zero bytes becomes "AB".
    int idx = rsId.indexOf((byte)0);
    rsId = (idx < 0)? rsId: rsId.substring(0, idx);		
    pos += 20;
    
    if( logger.isDebugEnabled() ) logger.debug("[MT_MMS_RES] pos: {}, decoded rsId: {}", pos, rsId);

    tag = ByteUtil.getInt(this.getNext(pos, 4), 0);
    // The key must come directly after rsId. Any other tag there fails the whole decode.
    if( tag != PduConst.TC_CLIENT_MSG_KEY){
    	throw new PduException("올바른 패킷이 아닙니다.");
    }
    
    pos += 4;
    
    byte[] bTemp = this.getNext(pos, 2);
    len = ByteUtil.getShort(bTemp, 0);		//value값의 길이
    pos += 2;
    // The length is read as a signed short. For example, with pos 30, len 10 and a 35-byte body,
    // 40 > 35, so it throws.
    if( len < 0 || pos + len > bodyBuf.length ){
    	throw new PduException("올바른 패킷이 아닙니다.");
    }
    
    clientMsgKey = new String(this.getNext(pos, len));
    idx = clientMsgKey.indexOf((byte)0);
    clientMsgKey = (idx < 0)? clientMsgKey: clientMsgKey.substring(0, idx);		
    pos += len;

    if( logger.isDebugEnabled() ) logger.debug("[MT_MMS_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey);

    //남은 TAG들을 읽어 첨부파일키 목록만 처리하고 나머지는 건너뛴다.
    while(pos < bodyBuf.length){
    	try{
    		tag = ByteUtil.getInt(this.getNext(pos, 4), 0);
    		pos += 4;
    	}catch(Exception e){
    		// If reading a tag throws, for example because fewer than 4 bytes remain, the fields
    		// decoded so far are kept and true is returned.
    		if( logger.isTraceEnabled() ) logger.trace("[MT_MMS_RES] tag: {}", ByteUtil.byteToHex(ByteUtil.intToByte(tag), 0, 4));
    		return true;
    	}
			
    	switch(tag){
	    	case PduConst.TC_ATTACH_FILE_KEYS:
	    		// The tag has already been consumed, so getNextLV reads a 4-byte length and the
	    		// value. pos then moves past both.
	    		field = this.getNextLV(PduConst.TC_ATTACH_FILE_KEYS, pos, 4);
	    		pos += field.getLVLength(4);
	    		
	    		if( logger.isTraceEnabled() ) logger.trace("[MT_MMS_RES] pos: {}, decoded attachFileKeys: {}", pos, field.getHex());
	    		
    			// Each matching tag replaces any earlier list instead of appending to it.
    			attachFileKeys = new IBPduAttachFileKeys();
	    		attachFileKeys.setBodyBuf( field.getValue() );
	    		attachFileKeys.decodePacket();
	    		
	    		break;
	    	// For other tags pos stays just after the tag, so the next pass reads the following 4
	    	// bytes as a tag.
	    	default:
	    		break;
    	}
    }
    
    return true;
	}
}
