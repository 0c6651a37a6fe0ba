/*
 * Carries the reply to a delivery report: a result code, a 20-byte rsId and the client message
 * key. encodePacket() sizes the body with length(), then writes the 8-byte header and the three
 * fields in order. decodePacket() reads the fields back in that same order from the body buffer.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Response packet for DLR report
 */
public class IBPduDlrReportRes extends IBPdu{
	private int		mtResCode;			//MT传送结果
	private String	rsId;
	private IBField	clientMsgKey;		//用户短信内部ID

	public IBPduDlrReportRes() {
		init();
	}
	
	public void init() {
		super.init();
		
		// init() and clear() reset the same three fields to the same unset values.
		mtResCode		= -1;
		rsId			= null;
		clientMsgKey	= null;
	}
	
	public void clear() {
		super.clear();
		
		mtResCode		= -1;
		rsId			= null;
		clientMsgKey	= null;
	}
	
	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}
	
	public int getMtResCode() {
		return mtResCode;	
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
	 * The field length is the character count of the string, while the value is its bytes from
	 * getBytes().
	 */
	public void setClientMsgKey(String _clientMsgKey){
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, _clientMsgKey.length(), _clientMsgKey.getBytes());
	}
	
	public IBField getClientMsgKey() {
		return clientMsgKey;
	}
	
	/**
	 * A fixed 24 bytes for the code and rsId, plus the key's TLV size. clientMsgKey must be set
	 * first, or this throws NullPointerException.
	 */
	public int length() {
		bodyLen = 0;
		bodyLen += 4;	// mtResCode	
		bodyLen += 20;	// rsId		
		bodyLen += clientMsgKey.getTLVLength(2);	// clientMsgKey 	(Length:2byte)

		return bodyLen;
	}

	public byte[] encodePacket() throws PduException {
		int curPos = 0;

		// The 8 added bytes are the header, which records len - 8 as the body length.
		int len = 8 + length();

		sendBuf = new byte[len];

		// header를 만든다.
		curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_DLR_REPORT_RES, len - 8);

		// mtResCode
		curPos = encode(ByteUtil.intToByte(mtResCode), sendBuf, curPos, 4);

		// rsId
		curPos = encode(rsId.getBytes(), sendBuf, curPos, 20);
		if(logger.isDebugEnabled())	logger.debug("[DLR_REPORT_RES] encoded rsId[{}]: {}", rsId.length(), rsId);

		// clientMsgKey
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		if(logger.isDebugEnabled())	logger.debug("[DLR_REPORT_RES] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));

		return sendBuf;
	}

	public boolean decodePacket() throws PduException {
		int pos = 0;
		
		// mtResCode
		mtResCode = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if(logger.isDebugEnabled())	logger.debug("[DLR_REPORT_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);
		
		// rsId 
		rsId = new String(getNext(pos, 20));
		pos += 20;
		if(logger.isDebugEnabled())	logger.debug("[DLR_REPORT_RES] pos: {}, decoded rsId: {}", pos, rsId);

		// clientMsgKey
		clientMsgKey = getNextTLV(pos, 2);
		// Steps past the tag, the 2-byte length and the value.
		pos += clientMsgKey.getTLVLength(2);
		if(logger.isDebugEnabled())	logger.debug("[DLR_REPORT_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));

		return true;
	}
}
