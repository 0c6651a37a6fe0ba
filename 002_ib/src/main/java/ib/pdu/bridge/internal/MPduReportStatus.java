/*
 * Converts a report-status record to and from a fixed 83-byte layout: a 1-byte reportType, an
 * 8-byte recipientOrder, a 20-byte bridgeKey, a 40-byte clientMsgKey and a 14-byte dateReportSend,
 * in that order. The LEN_ constants drive decode, encode and getLength alike, so changing one
 * resizes the field in all three and keeps getLength equal to what encode writes. On the wire
 * bridgeKey comes before clientMsgKey, which differs from the order the fields are declared in.
 * init and clear produce the same starting state: -1 for both numbers and null for all three
 * strings.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPduReportStatus extends BridgePdu {
    // SET LOGGER
    static final Logger logger = LoggerFactory.getLogger(MPduReportStatus.class);

    /** 필드 길이  정의  **/
    static final int LEN_BRIDGE_KEY = 20;
    /**
     * Field widths in bytes; their sum, 20 + 40 + 1 + 8 + 14 = 83, is the size of every encoded
     * record and the value getLength returns.
     */
    static final int LEN_CLIENT_MSG_KEY = 40;
    static final int LEN_REPORT_TYPE = 1;
    static final int LEN_RECIPIENT_ORDER = 8;
    static final int LEN_DATE_REPORT_SEND = 14;


	
    /* 리포트 타입
     * 1
     */
    private int reportType = -1;
    
    /** 
     * 수신자 순번
     * 8
     */
    private int recipientOrder = -1;    

    /* 클라이언트 메시지 키
     * 40
     */
    private String clientMsgKey = null;
       
    /*
    * BRIDGE 키
    * 20
    */
    private String bridgeKey = null;

    /*
    * 리포트 전송 일시
    * 14
    */
    private String dateReportSend  = null;

    /**
     * reportType을 리턴한다.
     * 
     * @return reportType
     */
    public int getReportType() {
        return reportType;
    }
    
    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

	/**
	 * recipientOrder를 리턴한다.
	 * 
	 * @return recipientOrder
	 */
	public int getRecipientOrder() {
		return recipientOrder;
	}
	
	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}


    /**
     * bridgeKey를 리턴한다.
     * 
     * @return bridgeKey
     */
    public String getBridgeKey() {
        return bridgeKey;
    }

    /**
     * bridgeKey를 세팅한다.
     * 
     * @param bridgeKey
     */
    public void setBridgeKey(String bridgeKey) {
        this.bridgeKey = bridgeKey;
    }

    /**
     * dateReportSend를 리턴한다.
     * 
     * @return dateReportSend
     */
    public String getDateReportSend() {
        return dateReportSend;
    }
    
    /**
     * dateReportSend를 세팅한다.
     * 
     * @param dateReportSend
     */
    public void setDateReportSend(String dateReportSend) {
        this.dateReportSend = dateReportSend;
    }
    

    public String getClientMsgKey() {
        return clientMsgKey;
    }
    
    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }    
    
    // # CONSTRUCTOR --------------------------------------------------	
    public MPduReportStatus() {
        // The constructor delegates to init, so a fresh instance holds -1 in both numeric fields
        // and null in all strings until decode or the setters fill them.
        init();
    }

    /**
     * pdu데이터를  초기 상태로 재 설정한다.
     */
    public void init() {
        // -1 marks reportType and recipientOrder as not yet set; decode replaces them, and encode
        // passes them to putInt unchanged.
        reportType = -1;
        recipientOrder = -1;
        clientMsgKey = null;
        bridgeKey = null;
        dateReportSend = null;
    }

    /**
     * 필드를 초기값으로 되돌린다.
     */
    public void clear() {
    	// Same reset as init, so either method can be used to reuse an instance between records.
    	reportType = -1;
    	recipientOrder = -1;
        clientMsgKey = null;
        bridgeKey = null;
        dateReportSend = null;
    }
    
    // # ENCODER / DECODER --------------------------------------------------
    public int decode(ByteBuffer buf) throws PduException {
        // Each field is read at its fixed width, and strings are trimmed afterwards, so padding is
        // lost while decodeLength still grows by the full width; a complete read returns 83.
        int decodeLength = 0;
        
        try {
            if (logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());

            /*  int "reportType" length * 1byte */
            reportType = NIOAsciiUtil.getInt(buf, LEN_REPORT_TYPE);
            // reportType takes a single byte and recipientOrder the next 8, both read as integers
            // before any string field.
            decodeLength += LEN_REPORT_TYPE;
            if (logger.isDebugEnabled()) logger.debug("[reportType={}] {}/{}", reportType, decodeLength, buf.remaining());      

            /*  int "recipientOrder" length * 8byte */
            recipientOrder = NIOAsciiUtil.getInt(buf, LEN_RECIPIENT_ORDER);
            decodeLength += LEN_RECIPIENT_ORDER;
            if (logger.isDebugEnabled()) logger.debug("[recipientOrder={}] {}/{}", recipientOrder, decodeLength, buf.remaining());   

            /* String "bridgeKey" length * 20byte */
            bridgeKey = NIOAsciiUtil.getString(buf, LEN_BRIDGE_KEY).trim();
            // bridgeKey precedes clientMsgKey on the wire; swapping these two reads would misplace
            // both keys, because their widths differ (20 and 40 bytes).
            decodeLength += LEN_BRIDGE_KEY;
            if (logger.isDebugEnabled()) logger.debug("[bridgeKey={}] {}/{}", bridgeKey, decodeLength, buf.remaining());

            /* String "clientMsgKey" length * 40byte */
            clientMsgKey = NIOAsciiUtil.getString(buf, LEN_CLIENT_MSG_KEY).trim();
            decodeLength += LEN_CLIENT_MSG_KEY;
            if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeLength, buf.remaining());

            /* String "dateReportSend" length * 14byte */
            dateReportSend = NIOAsciiUtil.getString(buf, LEN_DATE_REPORT_SEND).trim();
            // dateReportSend is the last field, ending at byte 83 of the record.
            decodeLength += LEN_DATE_REPORT_SEND;
            if (logger.isDebugEnabled()) logger.debug("[dateMtReport={}] {}/{}", dateReportSend, decodeLength, buf.remaining());
            
            logger.debug("-- DECODE END");
    	} catch (Exception e) {
    		// Any exception from the reads is wrapped in PduException with the original as cause;
    		// fields assigned before the failure keep their new values.
    		throw new PduException("Exception occurred when decoding pdu.", e);
    	}
        
    	/** return decoded byte size **/
        return decodeLength;
    }

    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        
        try {
            /* int "reportType" length * 1byte */
            NIOAsciiUtil.putInt(buf, reportType, LEN_REPORT_TYPE);    	 
            // encode writes the fields in exactly the order decode reads them, so a record encoded
            // here decodes back into the same field order.
            encodeSize += LEN_REPORT_TYPE;    	            
            if (logger.isDebugEnabled()) logger.debug("[reportType={}] {}/{}", reportType, encodeSize, buf.remaining());

            /*  int "recipientOrder" length * 8byte */
            NIOAsciiUtil.putInt(buf, recipientOrder, LEN_RECIPIENT_ORDER);
            encodeSize += LEN_RECIPIENT_ORDER;
            if (logger.isDebugEnabled()) logger.debug("[recipientOrder={}] {}/{}", recipientOrder, encodeSize, buf.remaining());	 
            
            /* String "bridgeKey" length * 20byte */
            NIOAsciiUtil.putString(buf, (bridgeKey != null)? bridgeKey : "", LEN_BRIDGE_KEY);
            // A null key is replaced by "" before writing, so putString is never handed null for
            // bridgeKey or clientMsgKey.
            encodeSize += LEN_BRIDGE_KEY;
            if (logger.isDebugEnabled()) logger.debug("[bridgeKey={}] {}/{}", bridgeKey, encodeSize, buf.remaining());                        
            
            /* String "clientMsgKey" length * 40byte */
            NIOAsciiUtil.putString(buf, (clientMsgKey != null)? clientMsgKey : "", LEN_CLIENT_MSG_KEY);
            encodeSize += LEN_CLIENT_MSG_KEY;
            if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());             	

            /* String "dateReportSend" length * 14byte */
            NIOAsciiUtil.putString(buf, StringUtil.nvl(dateReportSend), LEN_DATE_REPORT_SEND);
            encodeSize += LEN_DATE_REPORT_SEND;
            if (logger.isDebugEnabled()) logger.debug("[dateMtReport={}] {}/{}", dateReportSend, encodeSize, buf.remaining());        	
    	} catch (Exception e) {
    		// Failures from putInt or putString are wrapped in PduException with the original
    		// exception as cause.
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
    	// Returns the constant 83 whatever the field values are; it equals the count encode
    	// returns and the bytes decode consumes on success.
    	return LEN_REPORT_TYPE + LEN_RECIPIENT_ORDER 
    			+ LEN_BRIDGE_KEY + LEN_CLIENT_MSG_KEY + LEN_DATE_REPORT_SEND;
    }
}
