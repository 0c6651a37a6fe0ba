/*
 * Builds and parses the MT report response PDU, whose body is a 4-byte result code, a 20-byte rsId
 * slot and a tagged clientMsgKey field. length() sums those parts, and encodePacket() writes them
 * after the 8-byte header in that order. decodePacket() reads them back in the same order from the
 * body buffer, and init() and clear() reset the fields to -1 and null.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

public class IBPduMtReportRes extends IBPdu {
	
	// **************************************************
	// instance fields.
	// **************************************************
	private int mtResCode;
	private String rsId;
	private IBField clientMsgKey;
	
	
	public IBPduMtReportRes() {
		init();
	}
	
	@Override
	public void init() {
		super.init();
		
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;		
	}
	
	@Override
	public void clear() {
		super.clear();
		
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;		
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
	 * Tags the text as the client message key; a null argument throws NullPointerException.
	 */
	public void setClientMsgKey(String _clientMsgKey) {
		// 25296897: clientMsgKey field tag
		this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, _clientMsgKey.length(), _clientMsgKey.getBytes());
	}
	
	public IBField getClientMsgKey() {
		return clientMsgKey;
	}

	
	@Override
	public int length() {
		
		// The body is 24 fixed bytes plus the tagged key. No unset checks are made here, so
		// clientMsgKey must be set before length() or encodePacket() is called.
		bodyLen = 0;
		bodyLen += 4; 								// mtResCode
		bodyLen += 20; 								// rsId
	
		bodyLen += clientMsgKey.getTLVLength(2); 	// clientMsgKey
		
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// 8 header bytes plus the body size.
		int len = 8 + this.length();
		
		sendBuf = new byte[len];

		// encode header (16908298: MT report response).
		curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_MT_REPORT_RES, len-8);
		
		// encode body.
		curPos = encode(ByteUtil.intToByte(mtResCode), sendBuf, curPos, 4); 				// mtResCode
		// Fills a 20-byte slot that decodePacket() reads back at the same width.
		curPos = encode(rsId.getBytes(), sendBuf, curPos, 20); 					// rsId
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_RES] encoded rsId[{}]: {}", rsId.length(), rsId);
		}
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2); 					// clientMsgKey
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_RES] encoded clientMsgKey[{}]: {}", clientMsgKey.getLen(), clientMsgKey.getString(true));
		}
		
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		
		int pos = 0;
		byte[] bTemp = null;
		
		// read body.
		bTemp = getNext(pos, 4);
		mtResCode = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);
		}
		
		bTemp = getNext(pos, 20);
		// All 20 bytes are kept, including any zero padding, because the text is not cut at a zero
		// character.
		rsId = new String(bTemp);
		pos += 20;
		
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_RES] pos: {}, decoded rsId: {}", pos, rsId);
		}
		
		clientMsgKey = getNextTLV(pos, 2);
		// Advances past the tag, the 2-byte length prefix and the value.
		pos += clientMsgKey.getTLVLength(2);
		
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_REPORT_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey.getString(true));
		}
		
		return true;
	}

}
