/*
 * Encodes the two heartbeat packets: a 4-byte request holding only PDU_TYPE_HA_REQ, and an 8-byte
 * response holding PDU_TYPE_HA_RES followed by a return code. Each int is converted by
 * ByteUtil.intToByte.
 */
package ib.emma.ha;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBPduHAStatus {
	static final Logger logger = LoggerFactory.getLogger(IBPduHAStatus.class);

	private int rtCode;

	public void setRtCode(int rtCode) {
		this.rtCode = rtCode;
	}

	public int getRtCode() {
		return rtCode;
	}

	public IBPduHAStatus() {
		init();
	}

	/**
	 * Resets rtCode to 0; neither encoder reads this field.
	 */
	public void init() {
		rtCode = 0;
	}

	public byte[] encodeRequestPacket() throws PduException {

		byte[] reqBuf;

		int iOffset = 0;
		int reqLen = 4;
		reqBuf = new byte[reqLen];

		// nType
		System.arraycopy(ByteUtil.intToByte(HAServerConst.PDU_TYPE_HA_REQ), 0, reqBuf, iOffset, 4);
		iOffset += 4;

		if (logger.isDebugEnabled())
			logger.debug("[IBPduHAStatus] encodeRequestPacket head[{}]: {}", reqLen, HAServerConst.PDU_TYPE_HA_REQ);

		return reqBuf;
	}

	/**
	 * The rtCode parameter, not the field, goes into bytes 4 to 7; HAServerWorker passes 0, so the
	 * packet is the response type followed by 0.
	 */
	public byte[] encodeResponsePacket(int rtCode) throws PduException {
		byte[] resBuf;

		int iOffset = 0;
		int resLen = 8;
		resBuf = new byte[resLen];

		// nType
		System.arraycopy(ByteUtil.intToByte(HAServerConst.PDU_TYPE_HA_RES), 0, resBuf, iOffset, 4);
		iOffset += 4;

		// rtCode
		System.arraycopy(ByteUtil.intToByte(rtCode), 0, resBuf, iOffset, 4);
		iOffset += 4;

		return resBuf;
	}

}
