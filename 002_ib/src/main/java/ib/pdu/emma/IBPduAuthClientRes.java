/*
 * Holds the server's reply to the client authentication request. decodePacket() reads the first
 * four body bytes as an int result code. Until then authClientRes stays -1, and the reply is never
 * encoded locally.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

public class IBPduAuthClientRes extends IBPdu {

	private int authClientRes;
	
	public IBPduAuthClientRes() {
		init();
	}
	
	public void init() {
		super.init();
		
		authClientRes = -1;
	}
	
	public void clear() {
		super.clear();
		
		authClientRes = -1;
	}
	
	public void setAuthClientRes(int authClientRes) {
		this.authClientRes = authClientRes;
	}
	public int getAuthClientRes() { return authClientRes; }
	
	public int length() {
		return bodyLen;
	}

	public byte[] encodePacket() throws PduException {
		return sendBuf;
	}

	public boolean decodePacket() throws PduException {
		authClientRes = ByteUtil.getInt(getNext(0, 4), 0);
		
		return true;
	}

}
