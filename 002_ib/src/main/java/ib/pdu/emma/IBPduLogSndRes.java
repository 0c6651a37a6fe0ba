/*
 * Holds the reply to a log-sending request, which this side only decodes: decodePacket() reads one
 * 4-byte result code from the start of the body into logResCode.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * LOG 发送结果的应答数据报
 *
 */
public class IBPduLogSndRes extends IBPdu{
	private int logResCode;

	public IBPduLogSndRes() {
		init();
	}
	
	public void init() {
		super.init();
		
		// -1 marks the code as not yet decoded, and clear() restores the same value.
		logResCode		= -1;
	}
	
	public void clear() {
		super.clear();
		
		logResCode = -1;
	}
	
	public void setLogResCode(int logResCode) {
		this.logResCode = logResCode;
	}
	
	public int getLogResCode() {
		return logResCode;
	}
	
	public int length() {
		return -1;
	}

	public byte[] encodePacket() throws PduException {
		return null;
	}

	public boolean decodePacket() throws PduException {
		int pos = 0;

		// logResCode
		logResCode = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		if(logger.isDebugEnabled())	logger.debug("[LOG_SND_RES] pos: {}, decoded moResCode: {}", pos, logResCode);

		return true;
	}
}
