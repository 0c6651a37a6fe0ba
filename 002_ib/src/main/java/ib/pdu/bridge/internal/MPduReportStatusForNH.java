/*
 * Converts an NH report-status record to and from a fixed 33-byte layout: a 1-byte reportType, an
 * 8-byte recipientOrder, a 10-byte bridgeKey and a 14-byte dateReportSend. Compared with
 * MPduReportStatus, the bridge key is 10 bytes instead of 20, and clientMsgKey is not part of the
 * layout: init and clear reset it, but decode and encode never touch it. The widths are written as
 * literals in decode, encode and getLength, so a resize must be repeated in all three places to
 * keep them in agreement.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPduReportStatusForNH extends BridgePdu {
    // SET LOGGER
    static final Logger logger = LoggerFactory.getLogger(MPduReportStatusForNH.class);

    /* 리포트 타입
     * 1
     */
    private int reportType = -1;
    
    /** 
     * 수신자 순번
     * 8
     */
    private int recipientOrder = -1;    

    /* 클라이언트 메시지 키 (인코딩/디코딩 대상 아님)
     */
    private String clientMsgKey = null;
       
    /*
    * BRIDGE 키
    * 10
    */
    private String bridgeKey = null;

    /*
    * 리포트 전송 일시
    * 14
    */
    private String dateReportSend  = null;

    /**
     * reportType getter method
     * 
     * @return reportType
     */
    public int getReportType() {
        return reportType;
    }
    
    /**
     * reportType setter method
     * 
     * @param reportType
     */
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
    
    // # CONSTRUCTOR --------------------------------------------------	
    /**
     * pdu데이터를  초기 상태로 재 설정한다.
     */
    public MPduReportStatusForNH() {
        // The constructor delegates to init, so numbers start at -1 and strings at null until
        // decode or the setters replace them.
        init();
    }

    /**
     * pdu데이터를  초기 상태로 재 설정한다.
     */
    public void init() {
        // -1 marks both numeric fields as unset; clientMsgKey is reset too, even though it never
        // reaches the wire.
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
    	// Same reset as init, so either method can be used to reuse the instance for another
    	// record.
    	reportType = -1;
    	recipientOrder = -1;
        clientMsgKey = null;
        bridgeKey = null;
        dateReportSend = null;
    }
    
    // # ENCODER / DECODER --------------------------------------------------
    public int decode(ByteBuffer buf) throws PduException {
        int decodeLength = 0;
        // fieldLength is reassigned before each field, so the read and the decodeLength increment
        // always use the same width; a complete read returns 1 + 8 + 10 + 14 = 33.
        int fieldLength = 0;
        
        try {            
            if (logger.isDebugEnabled()) logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());
            
            /*  int "reportType" length * 1byte */
            fieldLength = 1;
            reportType = NIOAsciiUtil.getInt(buf, fieldLength);
            decodeLength += fieldLength;
            if (logger.isDebugEnabled()) logger.debug("[reportType={}] {}/{}", reportType, decodeLength, buf.remaining());      

            /*  int "recipientOrder" length * 8byte */
            fieldLength = 8;
            recipientOrder = NIOAsciiUtil.getInt(buf, fieldLength);
            decodeLength += fieldLength;
            if (logger.isDebugEnabled()) logger.debug("[recipientOrder={}] {}/{}", recipientOrder, decodeLength, buf.remaining());   

            /* String "bridgeKey" length * 10byte */
            fieldLength = 10;
            // bridgeKey is read as 10 bytes here, not the 20 used by MPduReportStatus, so each
            // class can only decode its own layout.
            bridgeKey = NIOAsciiUtil.getString(buf, fieldLength).trim();
            decodeLength += fieldLength;
            if (logger.isDebugEnabled()) logger.debug("[bridgeKey={}] {}/{}", bridgeKey, decodeLength, buf.remaining());

            /* String "dateReportSend" length * 14byte */
            fieldLength = 14;
            // dateReportSend is trimmed after reading, so padding within its 14 bytes is dropped
            // while decodeLength still adds the full 14.
            dateReportSend = NIOAsciiUtil.getString(buf, fieldLength).trim();
            decodeLength += fieldLength;
            if (logger.isDebugEnabled()) logger.debug("[dateMtReport={}] {}/{}", dateReportSend, decodeLength, buf.remaining());

            logger.debug("-- DECODE END");
    	} catch (Exception e) {
    		// Any exception during the reads is wrapped in PduException with the original as
    		// cause; fields read before it keep their new values.
    		throw new PduException("Exception occurred when decoding pdu.", e);
    	}
        
    	/** return decoded byte size **/
        return decodeLength;
    }

    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        // encode mirrors decode field by field, reusing fieldLength so each put and its encodeSize
        // increment use the same width.
        int fieldLength = 0;
        try {
            /* int "reportType" length * 1byte */
            fieldLength = 1;
            NIOAsciiUtil.putInt(buf, reportType, fieldLength);    	 
            encodeSize += fieldLength;    	            
            if (logger.isDebugEnabled()) logger.debug("[reportType={}] {}/{}", reportType, encodeSize, buf.remaining());

            /*  int "recipientOrder" length * 8byte */
            fieldLength = 8;
            NIOAsciiUtil.putInt(buf, recipientOrder, fieldLength);
            encodeSize += fieldLength;
            if (logger.isDebugEnabled()) logger.debug("[recipientOrder={}] {}/{}", recipientOrder, encodeSize, buf.remaining());	 
            
            /* String "bridgeKey" length * 10byte */
            fieldLength = 10;
            // The 10-byte width here has to match the 10 bytes decode reads and the 10 counted in
            // getLength.
            NIOAsciiUtil.putString(buf, bridgeKey, fieldLength);
            encodeSize += fieldLength;
            if (logger.isDebugEnabled()) logger.debug("[bridgeKey={}] {}/{}", bridgeKey, encodeSize, buf.remaining());                        
            
            /* String "dateReportSend" length * 14byte */
            fieldLength = 14;
            NIOAsciiUtil.putString(buf, StringUtil.nvl(dateReportSend), fieldLength);
            encodeSize += fieldLength;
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
      // 1 + 8 + 10 + 14 = 33, the count encode returns; clientMsgKey adds nothing because it is
      // not written.
      return 1  + 8 + 10 + 14;
    }
}
