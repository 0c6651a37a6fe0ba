/*
 * Builds and parses the delivery-report request PDU. Setters fill the fields, and length() checks
 * that every required field was set before it sizes the body. encodePacket() then writes an 8-byte
 * header and the body, and decodePacket() reads the body back from the buffer held by the IBPdu
 * base class. The body starts with required fields in a fixed order. Optional tagged fields follow
 * (emma tag, bridge tag, result count), and decoding accepts these in any order until the body
 * ends. Integer fields use -1 and objects use null to mean unset, and init() and clear() restore
 * these values.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.sql.Timestamp;
import java.util.Date;

/**
 * IB를 통해 DLR Report 건을 전달하기 위한 Protocol
 */
public class IBPduDlrReportReq extends IBPdu{
	/**
	 * -1 is the unset marker that length() checks, so -1 itself can never be sent as a report
	 * type.
	 */
	private int		reportType;			// 전송결과(섭종별)
	/**
	 * Written into a 4-byte slot on encode and read back as exactly 4 bytes on decode.
	 */
	private String	mtReportCodeIB;		// IB的结果代码(字符型,4字节)
	/**
	 * Occupies a fixed 20-byte slot. Decoding cuts the string at its first zero byte, so "rsid"
	 * comes back without any trailing padding.
	 */
	private String	rsId;

	/**
	 * Sent as a tag-length-value field with a 2-byte length.
	 */
	private IBField	clientMsgKey;		// 用户短信内部ID

	private int		recipientOrder;		// 接收者顺序
	/**
	 * Sent as length-value only. The decoder supplies the tag itself because none is on the wire.
	 */
	private IBField recipientNum;		// 信息接收电话

	private int		carrier;			// 运营商
	/**
	 * Decoding multiplies the 4-byte wire value by 1000 before storing it, and printError() passes
	 * the stored value to Timestamp as milliseconds.
	 */
	private long	dateRslt;			// 实际传送时间

	/**
	 * Optional: while null it is neither counted by length() nor written by encodePacket().
	 */
	private IBField emmaTag;
	private IBField bridgeTag;
	/**
	 * Zero means absent. Only a positive count adds its 8 bytes (4-byte tag, 4-byte value) to the
	 * body.
	 */
	private int		mtResCnt;			// mt计数

	public IBPduDlrReportReq() {
		init();
	}

	/**
	 * Resets every field to its unset marker so length() can tell which required fields were never
	 * filled. clear() applies the same values after the base class clear.
	 */
	public void init() {
		super.init();

		reportType			= -1;
		mtReportCodeIB	= null;

		rsId			= null;
		clientMsgKey	= null;

		recipientOrder	= -1;
		recipientNum	= null;

		carrier			= -1;
		dateRslt		= -1;

		emmaTag			= null;
		bridgeTag		= null;
		mtResCnt		= 0;
	}

	public void clear() {
		super.clear();

		reportType			= -1;
		mtReportCodeIB	= null;

		rsId			= null;
		clientMsgKey	= null;

		recipientOrder	= -1;
		recipientNum	= null;

		carrier			= -1;
		dateRslt		= -1;

		emmaTag			= null;
		bridgeTag		= null;
		mtResCnt		= 0;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public int getReportType() {
		return reportType;
	}

	public void setMtReportCodeIB(String mtReportCodeIB){
		this.mtReportCodeIB = mtReportCodeIB;
	}

	public String getMtReportCodeIB(){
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
	 * Sizes the field by the byte count of getBytes(), so a multi-byte character counts as more
	 * than one. A null argument throws NullPointerException.
	 */
	public void setClientMsgKey(String clientMsgKey){
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes());
	}

	public IBField getClientMsgKey() {
		return clientMsgKey;
	}
	
	public void setRecipientOrder(int recipientOrder){
		this.recipientOrder = recipientOrder;
	}

	public int getRecipientOrder(){
		return recipientOrder;
	}

	public void setRecipientNum(IBField recipientNum) {
		this.recipientNum = recipientNum;
	}

	public void setRecipientNum(String recipientNum){
		this.recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, recipientNum.getBytes().length, recipientNum.getBytes());
	}

	public IBField getRecipientNum() {
		return recipientNum;
	}

	public void setCarrier(int carrier){
		this.carrier = carrier;
	}

	public int getCarrier(){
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

	/**
	 * A null argument leaves any earlier emma tag in place instead of clearing it. Otherwise the
	 * string passes through StringUtil.addNull, and StringUtil.getByteLength gives the length
	 * stored in the field.
	 */
	public void setEmmaTag(String strEmmaTag) {
		if (strEmmaTag != null) {
			strEmmaTag = StringUtil.addNull(strEmmaTag);
			this.emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil.getByteLength(strEmmaTag), strEmmaTag.getBytes());
		}
	}

	public IBField getEmmaTag() {
		return emmaTag;
	}

	public void setBridgeTag(IBField bridgeTag) {
		this.bridgeTag = bridgeTag;
	}

	public void setBridgeTag(String strBridgeTag) {
		if (strBridgeTag != null) {
			strBridgeTag = StringUtil.addNull(strBridgeTag);
			this.bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
		}
	}

	public IBField getBridgeTag() {
		return bridgeTag;
	}

	/**
	 * Required fields are checked in declaration order, and the first unset one raises
	 * PduException before anything is sized. The fixed part totals 40 bytes (4+4+20+4+4+4), and
	 * the key and number add their encoded sizes. With mtResCnt at 110, as in main(), another 8
	 * bytes follow. The total is kept in bodyLen as well as returned.
	 */
	public int length() throws PduException {
		if (reportType == -1		) throw new PduException("reportType is not initiated.");
		if (mtReportCodeIB == null)throw new PduException("mtReportCodeIB is not initiated.");

		if (rsId == null			) throw new PduException("rsId is not initiated.");
		if (clientMsgKey == null	) throw new PduException("clientMsgKey is not initiated.");

		if (recipientOrder == -1	) throw new PduException("recipientOrder is not initiated.");
		if (recipientNum == null	) throw new PduException("recipientNum is not initiated.");

		if (carrier == -1			) throw new PduException("carrier is not initiated.");
		if (dateRslt == -1			) throw new PduException("dateRslt is not initiated.");

		bodyLen = 0;
		
		bodyLen += 4;	// reportType	
		bodyLen += 4;	// mtReportCodeIB
		bodyLen += 20;	// rsId		
		bodyLen += clientMsgKey.getTLVLength(2);	// clientMsgKey	(Length:2byte)
		bodyLen += 4;	// recipientOrder
		bodyLen += recipientNum.getLVLength(2);	// recipientNum (Length: 2byte, no Tag)
		bodyLen += 4;	// carrier		
		bodyLen += 4;	// dateRslt		
		
		if(emmaTag != null)	bodyLen += emmaTag.getTLVLength(2);	// emmaTag		(Length:2byte)
		if(bridgeTag != null) bodyLen += bridgeTag.getTLVLength(2);	// bridgeTag	(Length:2byte)

		if(mtResCnt > 0){
			bodyLen += 4;	// Tag
			bodyLen += 4;	// Value
		}

		return bodyLen;
	}

	public byte[] encodePacket() throws PduException {
		// length() runs first, so a missing required field aborts before any buffer is allocated.
		// Each encode call returns the next write position, and the fields go out in the order
		// decodePacket() reads them.
		int curPos = 0;

		// 길이를 계산
		int len = 8 + length();
				
		// A fresh array on each call, so an array returned by an earlier call is not written over.
		sendBuf = new byte[len];
		
		// header를 만든다.
		curPos = encodeHead(sendBuf, 0, PduConst.PT_EMMA_DLR_REPORT_REQ, len - 8);

		// reportType
		curPos = encode(ByteUtil.intToByte(reportType), sendBuf, curPos, 4);

		// mtReportCodeIB
		curPos = encode(mtReportCodeIB.getBytes(), sendBuf, curPos, 4);

		// rsId
		curPos = encode(rsId.getBytes(), sendBuf, curPos, 20);

		// clientMsgKey
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);

		// recipientOrder
		curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);

		// recipientNum
		curPos = encodeLV(recipientNum, sendBuf, curPos, 2);

		// carrier
		curPos = encode(ByteUtil.intToByte(carrier), sendBuf, curPos, 4);

		// dateRslt
		curPos = encode(ByteUtil.intToByte((int)(dateRslt)), sendBuf, curPos, 4);

		// emmaTag
		if (emmaTag != null) {
			// Written as a full TLV. decodePacket() reads the tag in its loop and then takes only
			// the length and value, which keeps both sides aligned.
			curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] encoded emmaTag[{}]: {}", emmaTag.getLen(), emmaTag.getString(true));
		}

		// bridgetag
		if (bridgeTag != null) {
			curPos = encodeTLV(bridgeTag, sendBuf, curPos, 2);
			if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] encoded bridgeTag[{}]: {}", bridgeTag.getLen(), bridgeTag.getString(true));
		}

		// mtResCnt
		if (mtResCnt > 0) {
			// Written as a 4-byte tag and a 4-byte value with no length field, which matches the 8
			// bytes length() adds.
			curPos = encodeTV(PduConst.TC_MT_RES_CNT, ByteUtil.intToByte(mtResCnt), sendBuf, curPos, 4);
			if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] encoded mtResCnt[{}]: {}", 4, mtResCnt);
		}

		return sendBuf;
	}

	/**
	 * Reads from position 0 of bodyBuf, so the header must already be split off and the body set,
	 * as main() does with setHeader and setBodyBuf. After the required block, each loop pass reads
	 * a 4-byte tag and dispatches on it until pos reaches the body's end.
	 */
	public boolean decodePacket() throws PduException {
		int pos = 0, idx = -1, tag = 0;
		
		// reportType
		reportType = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded reportType: {}", pos, reportType);

		// mtReportCodeIB
		mtReportCodeIB = new String(getNext(pos, 4));
		pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded mtReportCodeIB: {}", pos, mtReportCodeIB);
		
		// rsId
		rsId = new String(getNext(pos, 20));
		// indexOf(0) finds the first NUL character. -1 means all 20 bytes were text, and the
		// string is kept whole.
		idx = rsId.indexOf(0);
		rsId = (idx < 0 ? rsId : rsId.substring(0, idx));
		pos += 20;
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded rsId: {}", pos, rsId);

		// clientMsgKey
		clientMsgKey = getNextTLV(pos, 2);
		// Advances by the field's whole encoded size, covering tag, 2-byte length and value.
		pos += clientMsgKey.getTLVLength(2);
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		
		// recipientOrder
		recipientOrder = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded recipientOrder: {}", pos, recipientOrder);

		// recipientNum
		recipientNum = getNextLV(PduConst.TC_RECIPIENT_NUM, pos, 2);
		pos += recipientNum.getLVLength(2);
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded recipientNum: {}", pos, recipientNum.getString(true));

		// carrier
		carrier = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded carrier: {}", pos, carrier);

		// dateRslt
		dateRslt = ByteUtil.getInt(getNext(pos, 4), 0);
		// Example: a wire value of 1700 is stored as 1700000. The int is widened to long before
		// the multiply, so the product cannot overflow int.
		dateRslt *= 1000L;
		pos += 4;
		if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded dateRslt: {}", pos, dateRslt);

		// body buffer의 끝까지 parsing을 계속 한다.
		while (pos < bodyBuf.length) {
			tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			
			switch(tag){
			case PduConst.TC_EMMA_TAG:	// EmmaTag
				this.emmaTag = getNextLV(PduConst.TC_EMMA_TAG, pos, 2);
				pos += emmaTag.getLVLength(2);
				if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded emmaTag: {}", pos, emmaTag.getString(true));
				break;

			case PduConst.TC_BRIDGE_TAG:	// BridgeTag
				this.bridgeTag = getNextLV(PduConst.TC_BRIDGE_TAG, pos, 2);
				pos += bridgeTag.getLVLength(2);
				if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded bridgeTag: {}", pos, bridgeTag.getString(true));
				break;

			case PduConst.TC_MT_RES_CNT:	// mtResCnt
				byte[] bTemp = getNext(pos, 4);
				mtResCnt = ByteUtil.getInt(bTemp, 0);
				pos += 4;
				if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] pos: {}, decoded mtResCnt: {}", pos, mtResCnt);
				break;
				
			// An unknown tag consumes only its own 4 bytes, so parsing resumes by reading the next
			// 4 bytes as another tag.
			default:	// 유효하지 않는 Tag값이므로 넘어간다.
				if (logger.isDebugEnabled()) logger.debug("[DLR_REPORT_REQ] Invalid tag: {}", tag);
			}
		}

		return true;
	}

	/**
	 * Logs every field at error level. Any exception thrown while formatting is caught and logged,
	 * so the call itself never throws. reportType prints null when unset, while recipientOrder and
	 * carrier print their raw -1.
	 */
	public void printError() {
		try {
			logger.error("clientMsgKey       : {}", clientMsgKey.getString(true));
			logger.error("reportType         : {}", (reportType != -1 ? reportType : null));
			logger.error("mtReportCodeIB     : {}", (mtReportCodeIB != null ? mtReportCodeIB : null));

			logger.error("rsId               : {}", (rsId != null ? rsId : null));

			logger.error("recipientOrder     : {}", recipientOrder);
			logger.error("recipientNum       : {}", (recipientNum != null ? recipientNum.getString(false) : null));

			logger.error("carrier            : {}", carrier);
			logger.error("dateRslt           : {}", new Timestamp(dateRslt));
			logger.error("mtResCnt           : {}", mtResCnt);

			logger.error("emmaTag            : {}", (emmaTag != null ? emmaTag.getString(false) : null));
			logger.error("bridgeTag          : {}", (bridgeTag != null ? bridgeTag.getString(false) : null));
		}
		catch (java.lang.Exception e) {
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
	 * @param args
	 * @throws PduException 
	 */
	public static void main(String[] args) throws PduException {
		// Round trip: fill and encode a request, clear it, then rebuild the header and body from
		// the bytes and decode, printing the recovered count.
		IBPduDlrReportReq ibPduMtReportReq = new IBPduDlrReportReq();
		ibPduMtReportReq.setReportType(1);
		ibPduMtReportReq.setMtReportCodeIB("1000");
		ibPduMtReportReq.setRsId("rsid");
		ibPduMtReportReq.setClientMsgKey("cliMsgkey");
		ibPduMtReportReq.setRecipientOrder(1);
		ibPduMtReportReq.setRecipientNum("1111");
		ibPduMtReportReq.setCarrier(10001);
		ibPduMtReportReq.setDateRslt((new Date()).getTime());
		ibPduMtReportReq.setMtResCnt(110);
		
		byte[] encodePacket = ibPduMtReportReq.encodePacket();
		System.out.println("lengh:"+encodePacket.length);
		
		ibPduMtReportReq.clear();
		
		// The first two 4-byte integers of the packet form the header, and the body starts at
		// offset 8.
		ibPduMtReportReq.setHeader(ByteUtil.getInt(encodePacket, 0), ByteUtil.getInt(encodePacket, 4));
		
		ibPduMtReportReq.setBodyBuf(encodePacket, 8, encodePacket.length - 8);
		
		ibPduMtReportReq.decodePacket();
		
		System.out.println("MtResCnt:"+ibPduMtReportReq.getMtResCnt());
	}
}
