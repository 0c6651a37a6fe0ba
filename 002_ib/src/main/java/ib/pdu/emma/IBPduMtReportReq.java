/*
 * Builds and parses the MT report request PDU: an 8-byte header, then a body of fixed-width
 * integers and strings, length-prefixed or tagged fields, and optional tagged fields at the end.
 * Setters fill the fields. length() checks that every mandatory field is set and sums the body
 * size, and encodePacket() sizes its buffer from that sum and writes the fields in the same order.
 * decodePacket() reads that order back from the body buffer held by IBPdu, then loops over
 * optional tags until the body is used up. Unset fields are marked with -1 or null, and mtResCnt
 * with 0; init() and clear() restore these markers.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.sql.Timestamp;
import java.util.Date;

public class IBPduMtReportReq extends IBPdu {

	// **************************************************
	// instance fields.
	// **************************************************
	private int reportType;
	/**
	 * Written into a 4-byte slot of the body; on decode it is rebuilt from those 4 bytes as they
	 * stand.
	 */
	private String mtReportCodeIB; 			// result code
	/**
	 * Written into a 20-byte slot; on decode it is cut at the first zero character, so padding
	 * does not reach callers.
	 */
	private String rsId;
	/**
	 * Encoded as a tagged field with a 2-byte length prefix, placed between rsId and
	 * recipientOrder.
	 */
	private IBField clientMsgKey;
	private int recipientOrder;
	/**
	 * Encoded with a 2-byte length but no tag, so the decoder supplies its tag itself.
	 */
	private IBField recipientNum;
	private int carrier;
	/**
	 * Read from the wire as a 4-byte int and multiplied by 1000 on decode; -1 means unset.
	 */
	private long dateRslt;
	
	/**
	 * Optional: sent as a tagged field only when non-null, and found on decode by its tag.
	 */
	private IBField emmaTag;
	
	
	/**
	 * Optional in the same way as emmaTag, and written after it.
	 */
	private IBField bridgeTag;
	
	/**
	 * Optional count where 0 means absent: it is then neither counted in length() nor encoded, and
	 * decode leaves it at 0 when its tag does not appear.
	 */
	private int mtResCnt;
	
	public IBPduMtReportReq() {
		// Puts every field into its unset state, so length() can detect what the caller has not
		// set.
		init();
	}
	
	@Override
	public void init() {
		super.init();
		
		reportType = -1; 
		mtReportCodeIB = null;
		rsId = null;
		clientMsgKey = null;
		recipientOrder = -1;
		recipientNum = null;
		carrier = -1;
		dateRslt = -1;	
		emmaTag = null;
		bridgeTag = null;
		mtResCnt = 0;
	}
	
	@Override
	public void clear() {
		// Resets the same markers as init() after the base state, so one object can be reused, as
		// main() does between encoding and decoding.
		super.clear();		
	
		reportType = -1;
		mtReportCodeIB = null;
		rsId = null;
		clientMsgKey = null;
		recipientOrder = -1;
		recipientNum = null;
		carrier = -1;
		dateRslt = -1;	
		emmaTag = null;
		bridgeTag = null;
		mtResCnt = 0;
	}

	// **************************************************
	// Set methods.
	// **************************************************
	public void setReportType(int reportType) {
		this.reportType = reportType;
	}
	public int getReportType() {
		return reportType;
	}	
	
	public void setMtReportCodeIB(String mtReportCodeIB) {
		this.mtReportCodeIB = mtReportCodeIB;
	}
	public String getMtReportCodeIB() {
		return mtReportCodeIB;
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
	/**
	 * Wraps the text in a field tagged as the client message key and sizes it by its byte length;
	 * a null argument throws NullPointerException.
	 */
	public void setClientMsgKey(String clientMsgKey) {
		// 25296897: clientMsgKey field tag
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, 
						clientMsgKey.getBytes().length, clientMsgKey.getBytes());
	}
	public IBField getClientMsgKey() {
		return clientMsgKey;
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}
	public int getRecipientOrder() {
		return recipientOrder;
	}
	
	public void setRecipientNum(IBField recipientNum) {
		this.recipientNum = recipientNum;
	}
	/**
	 * Builds the field with the recipient number tag, although the body carries only its length
	 * and value.
	 */
	public void setRecipientNum(String recipientNum) {
		// 25296905: recipientNum field tag
		this.recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, 
				recipientNum.getBytes().length, recipientNum.getBytes());
	}
	public IBField getRecipientNum() {
		return recipientNum;
	}	

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}
	public int getCarrier() {
		return carrier;
	}
	
	public void setDateRslt(long dateRslt) {
		this.dateRslt = dateRslt;
	}
	public long getDateRslt() {
		return dateRslt;
	}
	
	public void setEmmaTag(IBField emmaTag) {
		this.emmaTag = emmaTag;
	}
	public void setEmmaTag(String strEmmaTag) {	
		// A null argument leaves any field set earlier untouched.
		if(strEmmaTag != null) {
			// The length given to IBField is measured after StringUtil.addNull, so it covers
			// whatever that call appends.
			strEmmaTag = StringUtil.addNull(strEmmaTag);
			// 25296958: emmaTag field tag
			emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil.getByteLength(strEmmaTag), strEmmaTag.getBytes());
		}
	}
	public IBField getEmmaTag() {
		return emmaTag;
	}
	
	
	public void setBridgeTag(IBField bridgeTag) {
		this.bridgeTag = bridgeTag;
	}
	public void setBridgeTag(String strBridgeTag) {	
		// Mirrors setEmmaTag with the bridge tag; null is ignored.
		if(strBridgeTag != null) {
			strBridgeTag = StringUtil.addNull(strBridgeTag);
			// 25296965: bridgeTag field tag
			bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
		}
	}
	public IBField getBridgeTag() {
		return bridgeTag;
	}
	
	@Override
	public int length() throws PduException {

		// -1 and null are the unset markers from init(). Any missing mandatory field stops sizing
		// with a PduException, which also stops encodePacket() before it allocates.
		if(reportType == -1) {
			throw new PduException("reportType is not initiated.");
		}
		if(mtReportCodeIB == null) {
			throw new PduException("mtReportCodeIB is not initiated.");
		}
		if(rsId == null) {
			throw new PduException("rsId is not initiated.");
		}
		if(clientMsgKey == null) {
			throw new PduException("clientMsgKey is not initiated.");
		}
		if(recipientOrder == -1) {
			throw new PduException("recipientOrder is not initiated.");
		}
		if(recipientNum == null) {
			throw new PduException("recipientNum is not initiated.");
		}
		if(carrier == -1) {
			throw new PduException("carrier is not initiated.");
		}
		if(dateRslt == -1) {
			throw new PduException("dateRslt is not initiated.");
		}
		
		// The fixed-width parts total 40 bytes (4+4+20+4+4+4). For example, with mtResCnt 110 and
		// no optional tags, the body is 40 bytes, plus the two variable key fields, plus 8.
		bodyLen = 0;
		bodyLen += 4; 								// reportType
		bodyLen += 4; 								// code
		bodyLen += 20; 								// rsId
		bodyLen += clientMsgKey.getTLVLength(2);  	// clientMsgKey
		bodyLen += 4; 								// recipientOrder
		bodyLen += recipientNum.getLVLength(2);  	// recipientNum
		bodyLen += 4; 								// carrier
		bodyLen += 4; 								// dateRslt
		
		// Optional fields add their size only when present, matching the same checks in
		// encodePacket().
		if(emmaTag != null) {
			bodyLen += emmaTag.getTLVLength(2);			
		}
		
		if(bridgeTag != null) {			
			bodyLen += bridgeTag.getTLVLength(2);		
		}
		
		// mtResCnt: tag + value
		if(mtResCnt > 0) {
			// Covers a 4-byte tag and a 4-byte value, matching the encodeTV call in
			// encodePacket().
			bodyLen += 4;
			bodyLen += 4;
		}
		
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// The header takes 8 bytes, so the buffer holds the header plus the body size returned by
		// length().
		int len = 8 + this.length();
		
		sendBuf = new byte[len];

		// encode header (16908297: MT report request).
		curPos = encodeHead(sendBuf, 0, PduConst.PT_EMMA_MT_REPORT_REQ, len-8);
		
		// encode body.
		curPos = encode(ByteUtil.intToByte(reportType), sendBuf, curPos, 4); 			// reportType
		// Each encode call writes into a slot of the given width and returns the next position;
		// this order must match decodePacket() and the sums in length().
		curPos = encode(mtReportCodeIB.getBytes(), sendBuf, curPos, 4); 		// mtReportCode
		curPos = encode(rsId.getBytes(), sendBuf, curPos, 20); 					// rsId
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2); 					// clientMsgKey
		curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);			// recipientOrder
		curPos = encodeLV(recipientNum, sendBuf, curPos, 2);					// recipientNum
		curPos = encode(ByteUtil.intToByte(carrier), sendBuf, curPos, 4);					// carrier
		// The long is narrowed to int, so only its low 32 bits are written.
		curPos = encode(ByteUtil.intToByte((int)dateRslt), sendBuf, curPos, 4);			// dateRslt
				
		
		// Optional fields are written in a fixed order: emmaTag, bridgeTag, then mtResCnt. Decode
		// accepts them in any order because it dispatches on the tag.
		if(emmaTag != null) {
			curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);				
			
			if(logger.isDebugEnabled()) {
				logger.debug("[MT_REPORT_REQ] encoded emmaTag[{}]: {}", emmaTag.getLen(), emmaTag.getString(true));
			}
		}
		
		if(bridgeTag != null) {
			curPos = encodeTLV(bridgeTag, sendBuf, curPos, 2);			
			
			if(logger.isDebugEnabled()) {
				logger.debug("[MT_REPORT_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
			}
		}
		
		if(mtResCnt > 0) {
			// Written as a 4-byte tag and a 4-byte value with no length prefix; decode relies on
			// that fixed 4-byte width.
			curPos = encodeTV(PduConst.TC_MT_RES_CNT, ByteUtil.intToByte(mtResCnt), sendBuf, curPos, 4);			 // mtResCnt		
			
			if(logger.isDebugEnabled()) {
				logger.debug("[MT_REPORT_REQ] encoded mtResCnt[{}]: {}", 4, mtResCnt);
			}
		}
		
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		
		// Offsets are into the body only; the 8-byte header is not part of this buffer, as main()
		// shows by passing the bytes from offset 8.
		int pos = 0;
		byte[] bTemp = null;
		int idx = -1;
		int tag = 0;
		
		// read body.
		
		bTemp = getNext(pos, 4);
		reportType = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded reportType: {}", pos, reportType);
		}
		
		bTemp = getNext(pos, 4);
		mtReportCodeIB = new String(bTemp);
		pos += 4;	
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded mtReportCodeIB: {}", pos, mtReportCodeIB);
		}
		
		bTemp = getNext(pos, 20);
		rsId = new String(bTemp);		
		// If no zero character is found, all 20 characters are kept.
		idx = rsId.indexOf(0);
		rsId = (idx < 0) ? rsId : rsId.substring(0, idx);
		pos += 20;
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded rsId: {}", pos, rsId);
		}
		
		// The field's total size, including the tag and length prefix, advances pos.
		clientMsgKey = getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);	
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		}
		
		bTemp = getNext(pos, 4);
		recipientOrder = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);
		}

		// No tag is on the wire here, so the recipient number tag is supplied to the reader.
		recipientNum = getNextLV(PduConst.TC_RECIPIENT_NUM, pos, 2);
		pos += recipientNum.getLVLength(2);	
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));
		}

		bTemp = getNext(pos, 4);
		carrier = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded carrier: {}", pos, carrier);
		}

		bTemp = getNext(pos, 4);
		dateRslt = ByteUtil.getInt(bTemp, 0);
		// Scales the 4-byte value by 1000, so 5 becomes 5000; this is the millisecond unit that
		// printError() hands to Timestamp.
		dateRslt = dateRslt * 1000L;
		pos += 4;
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_REQ] pos: {}, decoded dateRslt: {}", pos, dateRslt);
		}

		// optional parameter
		while(pos < bodyBuf.length) {
			// Remaining bytes are optional fields, each opened by a 4-byte tag; the loop ends once
			// pos reaches the body length.
			bTemp = getNext(pos, 4);
			tag = ByteUtil.getInt(bTemp, 0);
			pos += 4;
			
			switch(tag) {
			case PduConst.TC_EMMA_TAG :		// emmaTag
				emmaTag = getNextLV(PduConst.TC_EMMA_TAG, pos, 2);
				pos += emmaTag.getLVLength(2);
				if(logger.isDebugEnabled()) {
					logger.debug("[MT_REPORT_REQ] pos: {}, decoded emmaTag: {}", pos, emmaTag.getString(true));
				}
				break;
			case PduConst.TC_BRIDGE_TAG :		// bridgeTag
				bridgeTag = getNextLV(PduConst.TC_BRIDGE_TAG, pos, 2);
				pos += bridgeTag.getLVLength(2);
				if(logger.isDebugEnabled()) {
					logger.debug("[MT_REPORT_REQ] pos: {}, decoded bridgeTag: {}", pos, bridgeTag.getString(true));
				}
				break;
			case PduConst.TC_MT_RES_CNT :		// mtResCnt
				bTemp = getNext(pos, 4);
				mtResCnt = ByteUtil.getInt(bTemp, 0);
				pos += 4;
				if(logger.isDebugEnabled()) {
					logger.debug("[MT_REPORT_REQ] pos: {}, decoded mtResCnt: {}", pos, mtResCnt);
				}
				break;				
			// For an unknown tag only its 4 tag bytes are consumed, so the next pass reads the
			// following bytes as a new tag.
			default :
				if(logger.isDebugEnabled()) {
					logger.debug("[MT_REPORT_REQ] " + "Invalid tag: {}", tag);
				}
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Logs every field at error level inside one try block. An exception from any line, such as
	 * clientMsgKey still being null, ends the dump there and is logged instead of thrown.
	 */
	public void printError() {
		try {
			logger.error("clientMsgKey       : {}", clientMsgKey.getString(true));
			logger.error("reportType         : {}", reportType != -1 ? reportType : null);
			logger.error("mtReportCodeIB     : {}", (mtReportCodeIB != null) ? mtReportCodeIB : null);
			logger.error("rsId               : {}", (rsId != null) ? rsId : null);
			logger.error("recipientOrder     : {}", recipientOrder);
			logger.error("recipientNum       : {}", (recipientNum != null) ? recipientNum.getString(false) : null);
			logger.error("carrier            : {}", carrier);
			// Timestamp takes milliseconds; the unset marker -1 prints as one millisecond before
			// the epoch.
			logger.error("dateRslt           : {}", new Timestamp(dateRslt));
			logger.error("mtResCnt           : {}", mtResCnt);
			logger.error("emmaTag            : {}", (emmaTag != null) ? emmaTag.getString(false) : null);
			logger.error("bridgeTag          : {}", (bridgeTag != null) ? bridgeTag.getString(false) : null);
		} catch (Exception e) {
			logger.error("Exception occurred when printing Error", e);
		}
	}

	public void setMtResCnt(int mtResCnt) {
		this.mtResCnt = mtResCnt;
	}

	public int getMtResCnt() {
		return mtResCnt;
	}
	
	
	/**
	 * Round-trip check: fills the mandatory fields and mtResCnt, then encodes. It then clears the
	 * object, rebuilds header and body from the encoded bytes, decodes, and prints the recovered
	 * count.
	 */
	public static void main(String[] args) throws PduException {
		byte[] encodePacket;
		IBPduMtReportReq ibPduMtReportReq = new IBPduMtReportReq();
		ibPduMtReportReq.setReportType(1);
		ibPduMtReportReq.setMtReportCodeIB("1000");
		ibPduMtReportReq.setRsId("rsid");
		ibPduMtReportReq.setClientMsgKey("cliMsgkey");		
		ibPduMtReportReq.setRecipientOrder(1);
		ibPduMtReportReq.setRecipientNum("1111");
		ibPduMtReportReq.setCarrier(10001);
		ibPduMtReportReq.setDateRslt(new Date().getTime());
		ibPduMtReportReq.setMtResCnt(110);
		
		encodePacket = ibPduMtReportReq.encodePacket();
		System.out.println("lengh:" + encodePacket.length);
		
		ibPduMtReportReq.clear();
		// The header's two 4-byte ints sit at offsets 0 and 4, and the body starts at offset 8.
		ibPduMtReportReq.setHeader(ByteUtil.getInt(encodePacket, 0), ByteUtil.getInt(encodePacket,4));
		ibPduMtReportReq.setBodyBuf(encodePacket, 8, encodePacket.length-8);
		ibPduMtReportReq.decodePacket();
		System.out.println("MtResCnt:" + ibPduMtReportReq.getMtResCnt());
	}
}
