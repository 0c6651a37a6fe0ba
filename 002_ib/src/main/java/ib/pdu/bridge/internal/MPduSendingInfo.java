/*
 * Holds one sending-statistics record for a bridge queue and converts it to and from a fixed
 * 88-byte layout. Text fields take fixed widths through NIOAsciiUtil, and numeric fields are
 * written as binary long and int values. decode and encode walk the fields in the same order, so a
 * change to one must be matched in the other and in getLength. The no-argument encode sizes its
 * buffer from getLength. Callers can zero only the counters with reset, or every field with clear,
 * before reusing an instance.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sending Statistics Info PDU Class<br>
 *
 */
public class MPduSendingInfo extends BridgePdu {
	static final Logger logger = LoggerFactory.getLogger(MPduSendingInfo.class);

	// processing division
	public static final String PRC_DIVI_INSERT = "I";
	public static final String PRC_DIVI_UPDATE = "U";
	public static final String PRC_DIVI_DELETE = "D";

	/**
	 * Byte widths of each field in wire order. LEN_QUEUE_SIZE and LEN_CNT must stay 8 and 4
	 * because decode and encode use getLong and getInt for those fields. Only the text widths can
	 * change freely, and getLength must follow any change.
	 */
	public static final int LEN_PRC_DIVI = 1;
	public static final int LEN_BRIDGE_ID = 4;
	public static final int LEN_QUEUE_NAME = 40;
	public static final int LEN_QUEUE_SIZE = 8;
	public static final int LEN_CNT = 4;
	public static final int LEN_RELAY_CODE = 4;
	public static final int LEN_RESET = 1;
	public static final int LEN_LAST_SEND = 14;

	private String prcDivi = null;
	private String bridgeId = null;
	private String queueName = null;

	private long queueSize = 0;
	private int cntRecent1 = 0;
	private int cntRecent10 = 0;
	private int cntCurrent = 0;
	private int cntRemained = 0;
	private String relayCode = null;
	private String reset = null;

	private String lastSendTime = null;

	public String getPrcDivi(){
		return this.prcDivi;
	}
	public String getBridgeId(){
		return this.bridgeId;
	}
	public String getQueueName(){
		return this.queueName;
	}
	public long getQueueSize(){
		return this.queueSize;
	}
	public int getCntRecent1(){
		return this.cntRecent1;
	}
	public int getCntRecent10(){
		return this.cntRecent10;
	}
	public int getCntCurrent(){
		return this.cntCurrent;
	}	
	public int getCntRemained(){
		return this.cntRemained;
	}	
	public String getRelayCode(){
		return this.relayCode;
	}
	public String getReset(){
		return this.reset;
	}
	public String getLastSendTime(){
		return this.lastSendTime;
	}

	public void setPrcDivi(String prcDivi){
		this.prcDivi = prcDivi;
	}
	public void setBridgeId(String bridgeId){
		this.bridgeId = bridgeId;
	}
	public void setQueueName(String queueName){
		this.queueName = queueName;
	}
	public void setQueueSize(long queueSize){
		this.queueSize = queueSize;
	}
	public void setCntRecent1(int cntRecent1){
		this.cntRecent1 = cntRecent1;
	}
	public void setCntRecent10(int cntRecent10){
		this.cntRecent10 = cntRecent10;
	}
	public void setCntCurrent(int cntCurrent){
		this.cntCurrent = cntCurrent;
	}
	public void setCntRemained(int cntRemained){
		this.cntRemained = cntRemained;
	}
	public void setRelayCode(String relayCode){
		this.relayCode = relayCode;
	}
	public void setReset(String reset){
		this.reset = reset;
	}
	public void setLastSendTime(String lastSendTime){
		this.lastSendTime = lastSendTime;
	}

	/**
	 * Adds only to cntCurrent, with no bounds check. A negative argument lowers it, and Java int
	 * arithmetic wraps silently past Integer.MAX_VALUE.
	 */
	public void addCnt(int iCnt){
		cntCurrent += iCnt;
	}
	
	/**
	 * Starts with every string null and every number zero.
	 */
	public MPduSendingInfo(){
		clear();
	}

	// resets only the statistics, keeping the identifying fields
	public void reset(){
		// relayCode, the reset field and lastSendTime also survive this call, so a following
		// encode still writes them.
		queueSize = 0;
		cntRecent1 = 0;
		cntRecent10 = 0;
		cntCurrent = 0;
		cntRemained = 0;
	}

	/**
	 * Returns every field to the constructor state. The strings stay null until they are set again
	 * before encode.
	 */
	public void clear(){
		prcDivi = null;
		bridgeId = null;
		queueName = null;
		queueSize = 0;
		cntRecent1 = 0;
		cntRecent10 = 0;
		cntCurrent = 0;
		cntRemained = 0;
		relayCode = null;
		reset = null;
		lastSendTime = null;
	}
	
	/**
	 * Reads from the buffer's current position in the same field order encode writes. decodeLength
	 * is summed from the width constants, so it is 88 whenever every read succeeds. Text fields
	 * are trimmed, which drops surrounding whitespace from the padded widths. Numbers follow the
	 * byte order of the buffer passed in.
	 */
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeLength = 0;

		try{
			if (logger.isDebugEnabled())
				logger.debug("-- DECODE START {}/{}", decodeLength, buf.remaining());
			
			this.prcDivi = NIOAsciiUtil.getString(buf, LEN_PRC_DIVI).trim();
			decodeLength += LEN_PRC_DIVI;
			if (logger.isDebugEnabled())
				logger.debug("[prcDivi={}] {}/{}", this.prcDivi, decodeLength, buf.remaining());
			
			this.bridgeId = NIOAsciiUtil.getString(buf, LEN_BRIDGE_ID).trim();
			decodeLength += LEN_BRIDGE_ID;			
			if (logger.isDebugEnabled())
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, decodeLength, buf.remaining());

			this.queueName = NIOAsciiUtil.getString(buf, LEN_QUEUE_NAME).trim();
			decodeLength += LEN_QUEUE_NAME;						
			if (logger.isDebugEnabled())
				logger.debug("[queueName={}] {}/{}", this.queueName, decodeLength, buf.remaining());

			// getLong and getInt throw BufferUnderflowException when too few bytes remain. The
			// exception is caught below, but fields assigned earlier in this call keep their new
			// values.
			this.queueSize = buf.getLong();
			decodeLength += LEN_QUEUE_SIZE;						
			if (logger.isDebugEnabled())
				logger.debug("[queueSize={}] {}/{}", this.queueSize, decodeLength, buf.remaining());

			this.cntRecent1 = buf.getInt();
			decodeLength += LEN_CNT;						
			if (logger.isDebugEnabled())
				logger.debug("[cntRecent1={}] {}/{}", this.cntRecent1, decodeLength, buf.remaining());

			this.cntRecent10 = buf.getInt();
			decodeLength += LEN_CNT;						
			if (logger.isDebugEnabled())
				logger.debug("[cntRecent10={}] {}/{}", this.cntRecent10, decodeLength, buf.remaining());

			this.cntCurrent = buf.getInt();
			decodeLength += LEN_CNT;						
			if (logger.isDebugEnabled())
				logger.debug("[cntCurrent={}] {}/{}", this.cntCurrent, decodeLength, buf.remaining());

			this.cntRemained = buf.getInt();
			decodeLength += LEN_CNT;						
			if (logger.isDebugEnabled())
				logger.debug("[cntRemained={}] {}/{}", this.cntRemained, decodeLength, buf.remaining());

			this.relayCode = NIOAsciiUtil.getString(buf, LEN_RELAY_CODE).trim();
			decodeLength += LEN_RELAY_CODE;						
			if (logger.isDebugEnabled())
				logger.debug("[relayCode={}] {}/{}", this.relayCode, decodeLength, buf.remaining());

			this.reset = NIOAsciiUtil.getString(buf, LEN_RESET).trim();
			decodeLength += LEN_RESET;						
			if (logger.isDebugEnabled())
				logger.debug("[reset={}] {}/{}", this.reset, decodeLength, buf.remaining());


			this.lastSendTime = NIOAsciiUtil.getString(buf, LEN_LAST_SEND).trim();
			decodeLength += LEN_LAST_SEND;								
			if (logger.isDebugEnabled())
				logger.debug("[lastSendTime={}] {}/{}", this.lastSendTime, decodeLength, buf.remaining());
	
			logger.debug("-- DECODE END");
		}catch(Exception e){
			// Every failure, including underflow from the fixed-width reads, is rethrown as
			// PduException with the cause attached. No length is returned on this path.
			throw new PduException("Exception occurred when decoding session stat info.", e);
		}
		return decodeLength;
	}

	/**
	 * Writes at the buffer's current position and needs 88 bytes remaining. putLong and putInt
	 * throw BufferOverflowException when space runs out, and that exception is wrapped as
	 * PduException below. The returned count is the constant sum, not a measured position change.
	 */
	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeLength = 0;
				
		try{
			if (logger.isDebugEnabled())
				logger.debug("-- ENCODE START {}/{}", encodeLength, buf.remaining());		
			
			NIOAsciiUtil.putString(buf, this.prcDivi, LEN_PRC_DIVI);
			encodeLength += LEN_PRC_DIVI;
			if (logger.isDebugEnabled())
				logger.debug("[prcDivi={}] {}/{}", this.prcDivi, encodeLength, buf.remaining());
			
			NIOAsciiUtil.putString(buf, this.bridgeId, LEN_BRIDGE_ID);
			encodeLength += LEN_BRIDGE_ID;									
			if (logger.isDebugEnabled())
				logger.debug("[bridgeId={}] {}/{}", this.bridgeId, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.queueName, LEN_QUEUE_NAME);
			encodeLength += LEN_QUEUE_NAME;									
			if (logger.isDebugEnabled())
				logger.debug("[queueName={}] {}/{}", this.queueName, encodeLength, buf.remaining());

			// The counters are written in the same order decode reads them: queueSize, then
			// cntRecent1, cntRecent10, cntCurrent and cntRemained.
			buf.putLong(this.queueSize);
			encodeLength += LEN_QUEUE_SIZE;									
			if (logger.isDebugEnabled())
				logger.debug("[queueSize={}] {}/{}", this.queueSize, encodeLength, buf.remaining());

			buf.putInt(this.cntRecent1);
			encodeLength += LEN_CNT;									
			if (logger.isDebugEnabled())
				logger.debug("[cntRecent1={}] {}/{}", this.cntRecent1, encodeLength, buf.remaining());

			buf.putInt(this.cntRecent10);
			encodeLength += LEN_CNT;									
			if (logger.isDebugEnabled())
				logger.debug("[cntRecent10={}] {}/{}", this.cntRecent10, encodeLength, buf.remaining());

			buf.putInt(this.cntCurrent);
			encodeLength += LEN_CNT;									
			if (logger.isDebugEnabled())
				logger.debug("[cntCurrent={}] {}/{}", this.cntCurrent, encodeLength, buf.remaining());

			buf.putInt(this.cntRemained);
			encodeLength += LEN_CNT;									
			if (logger.isDebugEnabled())
				logger.debug("[cntRemained={}] {}/{}", this.cntRemained, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.relayCode, LEN_RELAY_CODE);
			encodeLength += LEN_RELAY_CODE;									
			if (logger.isDebugEnabled())
				logger.debug("[relayCode={}] {}/{}", this.relayCode, encodeLength, buf.remaining());

			NIOAsciiUtil.putString(buf, this.reset, LEN_RESET);
			encodeLength += LEN_RESET;									
			if (logger.isDebugEnabled())
				logger.debug("[reset={}] {}/{}", this.reset, encodeLength, buf.remaining());

			// Of the text fields, only lastSendTime goes through StringUtil.nvl before putString.
			// The others are passed exactly as stored.
			NIOAsciiUtil.putString(buf, StringUtil.nvl(this.lastSendTime), LEN_LAST_SEND);
			encodeLength += LEN_LAST_SEND;									
			if (logger.isDebugEnabled())
				logger.debug("[lastSendTime={}] {}/{}", this.lastSendTime, encodeLength, buf.remaining());

			logger.debug("-- ENCODE END");
		}catch(Exception e){
			throw new PduException("Exception occurred when encoding session stat info.", e);
		}

		return encodeLength;
	}

	/**
	 * The fixed record size: 1 + 4 + 40 + 8 + 4×4 + 4 + 1 + 14 = 88 bytes.
	 */
	@Override
	public int getLength() {
		return    LEN_PRC_DIVI
				+ LEN_BRIDGE_ID
				+ LEN_QUEUE_NAME
				+ LEN_QUEUE_SIZE
				+ LEN_CNT
				+ LEN_CNT
				+ LEN_CNT
				+ LEN_CNT
				+ LEN_RELAY_CODE
				+ LEN_RESET
				+ LEN_LAST_SEND;
	}

	/**
	 * Allocates exactly getLength bytes, so encode(buf) fills the buffer completely.
	 * ByteBuffer.allocate gives big-endian order, so the numeric fields come out big-endian here.
	 */
	@Override
	public ByteBuffer encode() throws PduException {
		int pduLength = this.getLength();
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();
		this.encode(pduBuffer);
		// flip sets the limit to the 88 bytes written and the position to zero, so the returned
		// buffer can be read or written out from its start.
		pduBuffer.flip();
		
		return pduBuffer;
	}
}
