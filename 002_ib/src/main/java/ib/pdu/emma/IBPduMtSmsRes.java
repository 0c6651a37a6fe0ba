/*
 * Parses the MT SMS response PDU into a result code, an rsId and a client message key held as
 * plain text. Only decodePacket() does work: length() returns -1 and encodePacket() returns null.
 * The body is read in order as a 4-byte code, a 20-byte rsId slot, and a key field laid out as a
 * 4-byte tag, a 2-byte length and the value.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

public class IBPduMtSmsRes extends IBPdu {
	
	// **************************************************
	// instance fields.
	// **************************************************
	private int mtResCode;
	private String rsId;
	private String clientMsgKey;
	
	
	public IBPduMtSmsRes() {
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
	
	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
	public String getClientMsgKey() {
		return clientMsgKey;
	}

	
	@Override
	public int length() {
		return -1;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		return null;
	}

	@Override
	public boolean decodePacket() throws PduException {
		
		int pos = 0;
		byte[] bTemp = null;
		int tag = 0;
		int len = 0;
		
		// read body.
		bTemp = getNext(pos, 4);
		mtResCode = ByteUtil.getInt(bTemp, 0);
		pos += 4;
		
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_SMS_RES] pos: {}, decoded mtResCode: {}", pos, mtResCode);
		}
		
		bTemp = getNext(pos, 20);
		rsId = new String(bTemp);
		// Cut at the first zero character, dropping zero padding from the 20-byte slot.
		int idx = rsId.indexOf(0);
		rsId = (idx < 0) ? rsId : rsId.substring(0, idx);
		pos += 20;
		
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_SMS_RES] pos: {}, decoded rsId: {}", pos, rsId);
		}
		
		// 25296897: clientMsgKey field tag
		tag = ByteUtil.getInt(getNext(pos, 4), 0);
		// Any other tag at this position stops decoding with a PduException that carries the tag
		// in hex.
		if(tag != PduConst.TC_CLIENT_MSG_KEY) {
			throw new PduException(new StringBuilder("expected 0x02020001, but pdu tag code: %s")
					.append(ByteUtil.intToHex(tag)).toString());
		}
		pos += 4;
		
		bTemp = getNext(pos, 2);
		// The length prefix decides how many value bytes are read. For example, a prefix of 9
		// reads 9 bytes and moves pos from 30 to 39.
		len = ByteUtil.getShort(bTemp, 0);
		pos += 2;
		
		bTemp = getNext(pos, len);
		clientMsgKey = new String(bTemp);
		// Cut at the first zero character, as rsId is.
		idx = clientMsgKey.indexOf(0);
		clientMsgKey = (idx < 0) ? clientMsgKey : clientMsgKey.substring(0, idx);
		pos += len;
		
		if(logger.isDebugEnabled()) {
			logger.debug("[MT_SMS_RES] pos: {}, decoded clientMsgKey: {}", pos, clientMsgKey);
		}
		
		return true;
	}

}
