/*
 * Carries an MO send-status record of six string values and converts it to and from one byte
 * layout, always read and written in the same order: a 2-byte length and that many bytes of
 * clientMsgKey, 14 bytes of dateMo, 14 bytes of dateMoSend, a 2-byte length and that many bytes of
 * rsId, 20 bytes of bridgeID and 8 bytes of clientCode. decode fills the fields from a buffer and
 * reports how many bytes it took. encode writes the same sequence back. getLength predicts the
 * size encode produces. The three methods therefore have to change together whenever a field is
 * added, removed, reordered or resized.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  MO값이 전화기로 정상적으로 전달되었는지에 대한 결과값 저장
 * 
 *
 */
public class MPduMoSendStatus extends BridgePdu {
    // SET LOGGER
    static final Logger logger = LoggerFactory.getLogger(MPduMoSendStatus.class);

    /*  
     * 클라이언트 메시지 키값 (2byte 길이 + 가변 길이)
     */
    private String clientMsgKey = null;
    
    /*
     * 요청일시 (14byte)
     */
    private String dateMo  = null;

    /*
     * MO 전송일시 (14byte)
     */
    private String dateMoSend = null;
    
    /*
     * rsId (2byte 길이 + 가변 길이)
     */
    private String rsId = null;
    
    /** FEP에서 사용 필수 필드 
     * 
     * 20
     */
    private String bridgeID = null;
    
    /** FEP에서 사용 필수 필드 
     * 
     * 8
     */
    private String clientCode = null; 

    public String getClientMsgKey() {
        return clientMsgKey;
    }
    
    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }    
    
    /**
     * Reads dateMoSend, the second 14-byte date in the layout; no accessor is named after that
     * field itself.
     */
    public String getDateReportSend() {
        return dateMoSend;
    }
    
    /**
     * Writes dateMoSend, the value encode puts in the second 14-byte date slot and decode
     * overwrites.
     */
    public void setDateReportSend(String dateReportSend) {
        this.dateMoSend = dateReportSend;
    }
    

    public String getDateMo() {
        return dateMo;
    }

    public void setDateMo(String dateMo) {
        this.dateMo = dateMo;
    }

    public String getRsId() {
        return rsId;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }
    
    
    // # CONSTRUCTOR --------------------------------------------------	
    public MPduMoSendStatus() {
        // The constructor relies on init, so a new instance starts with the four per-message
        // fields null and encode cannot be called until clientMsgKey and rsId are set.
        init();
    }

    /**
     * pdu데이터를  초기 상태로 재 설정한다.
     */
    public void init() {
        // Resets only the four per-message fields; bridgeID and clientCode are left as they are
        // here and in clear, so a reused instance keeps them until the next decode or setter call
        // replaces them.
        clientMsgKey = null;
        dateMoSend = null;
        dateMo = null;
        rsId = null;
    }

    public void clear() {
        // Same reset as init, with the same four fields; either method can be used before reusing
        // the instance.
        clientMsgKey = null;
        dateMoSend = null;
        dateMo = null;
        rsId = null;
    }
    
    // # ENCODER / DECODER --------------------------------------------------
    public int decode(ByteBuffer buf) throws PduException {
        // decodeLength adds the declared width of each field, not the trimmed string length, so a
        // key read as "AB  " under a length prefix of 4 still adds 4 bytes.
        int decodeLength = 0;
        try {
            if (logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());
            
            /* int "clientMsgKey" length * 2byte */
            int clientMsgKeyLen = NIOAsciiUtil.getInt(buf, 2);
            // The length prefix just read decides how many bytes the next read takes, so the
            // prefix read and the key read must stay in this order or every later field shifts.
            decodeLength += 2;
            if (logger.isDebugEnabled()) logger.debug("[clientMsgKeyLen={}] {}/{}", clientMsgKeyLen, decodeLength, buf.remaining());
            
            /* String "clientMsgKey" * clientMsgKeyLen byte */
            clientMsgKey = NIOAsciiUtil.getString(buf, clientMsgKeyLen).trim();
            decodeLength += clientMsgKeyLen;
            if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeLength, buf.remaining());
           
            /* String "dateMo" length * 14byte */
            dateMo = NIOAsciiUtil.getString(buf, 14).trim();
            decodeLength += 14;
            if (logger.isDebugEnabled()) logger.debug("[dateMo={}] {}/{}", dateMo, decodeLength, buf.remaining());

            /* String " dateMoSend" length * 14byte */
            dateMoSend = NIOAsciiUtil.getString(buf, 14).trim();
            decodeLength += 14;
            if (logger.isDebugEnabled()) logger.debug("[dateMtReport={}] {}/{}", dateMoSend, decodeLength, buf.remaining());

            /* int "rsId" length * 2byte */
            int rsIdLen = NIOAsciiUtil.getInt(buf, 2);
            // rsId follows the same prefix-then-value pattern as clientMsgKey, and its prefix
            // decides how far the following fixed-width fields start.
            decodeLength += 2;
            if (logger.isDebugEnabled()) logger.debug("[rsIdLen={}] {}/{}", rsIdLen, decodeLength, buf.remaining());
            
            /* String "rsId" * rsIdLen byte */
            rsId = NIOAsciiUtil.getString(buf, rsIdLen).trim();
            decodeLength += rsIdLen;
            if (logger.isDebugEnabled()) logger.debug("[rsId={}] {}/{}", rsId, decodeLength, buf.remaining());
            
            /* String "bridgeID" */
            bridgeID = NIOAsciiUtil.getString(buf, 20).trim();
            // bridgeID and clientCode have fixed widths of 20 and 8 bytes and are trimmed after
            // reading, so padding inside those widths is dropped.
            decodeLength += 20;
            if (logger.isDebugEnabled()) logger.debug("[bridgeID={}] {}/{}", bridgeID, decodeLength, buf.remaining());

            /* String "clientCode" */
            clientCode = NIOAsciiUtil.getString(buf, 8).trim();
            decodeLength += 8;
            if (logger.isDebugEnabled()) logger.debug("[clientCode={}] {}/{}", clientCode, decodeLength, buf.remaining());
            
            logger.debug("-- DECODE END");
    	} catch (Exception e) {
    		// Any exception during the reads is wrapped in PduException with the original as
    		// cause, and fields assigned before the failure keep their new values.
    		throw new PduException("Exception occurred when decoding pdu.", e);
    	}
        
    	/** return decoded byte size **/
        return decodeLength;
    }

    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        try {
            /* int "clientMsgKey" length * 2byte */
            int clientMsgKeyLen = clientMsgKey.getBytes().length;
            // clientMsgKey must be non-null, because getBytes on null throws and the catch turns
            // that into PduException; the prefix holds the byte count under the platform default
            // charset, so "AB12" writes 4 followed by 4 key bytes.
            NIOAsciiUtil.putInt(buf, clientMsgKeyLen, 2);    	 
            encodeSize += 2;    	            
            if (logger.isDebugEnabled()) logger.debug("[reportType={}] {}/{}", clientMsgKeyLen, encodeSize, buf.remaining());
            
            /* String "clientMsgKey" * clientMsgKeyLen byte */
            NIOAsciiUtil.putString(buf, clientMsgKey, clientMsgKeyLen);
            encodeSize += clientMsgKeyLen;
            if (logger.isDebugEnabled()) logger.debug("[bridgeKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());                        

            /* String "dateMo" length * 14byte */
            NIOAsciiUtil.putString(buf, StringUtil.nvl(dateMo), 14);
            // encodeSize counts each date as exactly 14 bytes, matching the 14 bytes decode
            // consumes for each of them.
            encodeSize += 14;
            if (logger.isDebugEnabled()) logger.debug("[dateMo={}] {}/{}", dateMo, encodeSize, buf.remaining());
            
            /* String "dateMoSend" length * 14byte */
            NIOAsciiUtil.putString(buf, StringUtil.nvl(dateMoSend), 14);
            encodeSize += 14;
            if (logger.isDebugEnabled()) logger.debug("[dateMtReport={}] {}/{}", dateMoSend, encodeSize, buf.remaining());
            
            /* int "rsId" length * 2byte */
            int rsIdLen = rsId.getBytes().length;
            // rsId must be non-null, since its byte length is taken directly from the field before
            // anything is written for it.
            NIOAsciiUtil.putInt(buf, rsIdLen, 2);           
            encodeSize += 2;                    
            if (logger.isDebugEnabled()) logger.debug("[rsIdLen={}] {}/{}", rsIdLen, encodeSize, buf.remaining());

            /* String "rsId" * rsIdLen byte */
            NIOAsciiUtil.putString(buf, StringUtil.nvl(rsId), rsIdLen);
            encodeSize += rsIdLen;
            if (logger.isDebugEnabled()) logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());

            
            /* String "bridgeID" */
            NIOAsciiUtil.putString(buf, StringUtil.nvl(bridgeID), 20);
            // bridgeID and clientCode close the record at 20 and 8 bytes, the same widths decode
            // reads them with.
            encodeSize += 20;
            if (logger.isDebugEnabled()) logger.debug("[bridgeID={}] {}/{}", bridgeID, encodeSize, buf.remaining());
            
            /* String "clientCode" */
            NIOAsciiUtil.putString(buf, StringUtil.nvl(clientCode), 8);
            encodeSize += 8;
            if (logger.isDebugEnabled()) logger.debug("[clientCode={}] {}/{}", clientCode, encodeSize, buf.remaining());
            
    	} catch (Exception e) {
    		// Any failure while writing is wrapped in PduException with the original exception as
    		// its cause.
    		throw new PduException("Exception occurred when encoding pdu.", e);
    	}
    	
        /** return encoded byte size **/
        return encodeSize;
    }
    
    /**
     * pdu 필드의 전체 길이를 계산한다.<br>
     *  
     * @return pdu 길이 
     */
    public int getLength() {
        /* "rsId" byte length */
        int rsIdLen = rsId.getBytes().length;
        
        /* "clientMsgKey" byte length */
        int clientMsgKeyLen = clientMsgKey.getBytes().length;
        
        // The fixed parts total 60 bytes (two 2-byte prefixes, two 14-byte dates, 20 and 8), plus
        // both variable fields: a 4-byte clientMsgKey and a 3-byte rsId give 67, the same count
        // encode returns. Both values must be non-null here, and this method has no catch.
        return 2 + clientMsgKeyLen + 14 + 14 + 2 +  rsIdLen + 20 + 8;
    }

	// # GET METHOD --------------------------------------------------   
    public String getBridgeID() {
        return bridgeID;
    }

    // # SET METHOD --------------------------------------------------   
    public void setBridgeID(String bridgeID) {
        // Setting this before encode fills the 20-byte bridgeID slot; a later decode replaces it
        // with the trimmed value read from the buffer.
        this.bridgeID = bridgeID;
    }    

    public String getClientCode() {
        return clientCode;
    }    

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }    
}
