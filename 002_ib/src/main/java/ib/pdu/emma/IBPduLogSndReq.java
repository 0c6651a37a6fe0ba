/*
 * Builds the log-sending request PDU from four fields. Two 2-byte values go out as tag-value, and
 * two byte arrays go out as tag-length-value with a 2-byte length. Encoding must go through
 * encodePacket(int), which puts a one-byte encryption flag ahead of the 8-byte header; the
 * no-argument form always throws. decodePacket() skips that flag byte and reads the four fields in
 * the same order.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * IB를 통해 LOG를 전송하기 위한 Protocol
 */
public class IBPduLogSndReq extends IBPdu{
	private IBField severityLevel;
	private IBField logDataFormat;
	private IBField logDataType;
	private IBField logData;

	public void setSeverityLevel(short severityLevel) {
		// Built with length 2 from the short, so length() accepts it and it is sent as a tag plus
		// 2 value bytes.
		this.severityLevel = new IBField(PduConst.TC_SERVERITY_LEVEL, 2, ByteUtil.shortToByte(severityLevel));
	}
	
	public IBField getSeverityLevel() {
		return severityLevel;
	}
	
	public void setLogDataFormat(short logDataFormat) {
		this.logDataFormat = new IBField(PduConst.TC_LOG_DATA_FORMAT, 2, ByteUtil.shortToByte(logDataFormat));
	}
	
	public IBField getLogDataFormat() {
		return logDataFormat;
	}
	
	public void setLogDataType(byte[] logDataType) {
		// The array is wrapped with its own length. An empty array is accepted here but rejected
		// later by length(), and null throws NullPointerException.
		this.logDataType = new IBField(PduConst.TC_LOG_DATA_TYPE, logDataType.length, logDataType);
	}
	
	public IBField getLogDataType() {
		return logDataType;
	}
	
	public void setLogData(byte[] logData) {
		this.logData = new IBField(PduConst.TC_LOG_DATA, logData.length, logData);
	}
	
	public IBField getLogData() {
		return logData;
	}
	
	/**
	 * Each field must be present with a length of at least 1, checked in encoding order, before
	 * the sizes are summed. The result excludes both the header and the flag byte.
	 */
	public int length() throws PduException {
		if(severityLevel == null || severityLevel.getLen() < 1)throw new PduException("The severityLevel is required.");
		if(logDataFormat == null || logDataFormat.getLen() < 1)throw new PduException("The logDataFormat is required.");
		if(logDataType == null || logDataType.getLen() < 1)	throw new PduException("The logDataType is required.");
		if(logData == null || logData.getLen() < 1)	throw new PduException("The logData is required.");
		
		bodyLen = 0;

		// Tag, Value
		bodyLen += severityLevel.getTVLength();
		bodyLen += logDataFormat.getTVLength();
		
		// Tag, Length, Value
		bodyLen += logDataType.getTLVLength(2);
		bodyLen += logData.getTLVLength(2);

		return bodyLen;
	}

	public byte[] encodePacket() throws PduException {
		throw new PduException("can't not use in logsndreq");
	}

	/**
	 * The buffer is one byte longer than header plus body to hold the flag. encodeHead starts at
	 * offset 1 but still records only the body length, len - 8.
	 */
	public byte[] encodePacket(int cryptoMethod) throws PduException {
		int curPos = 0;

		int len = length() + 8;

		sendBuf = new byte[len + 1];
		
		// Every value other than 1000 marks the data as encrypted, and only 1000 yields 'N'. This
		// method only writes the flag and does not encrypt the fields.
		if(cryptoMethod != 1000){
			sendBuf[0] = 89;	// 데이터가 암호화되었음을 표시하는 값('Y')
		}else{
			sendBuf[0] = 78;	// 데이터가 암호화되지 않았음을 표시하는 값('N')
		}
		
		curPos += 1;

		// header를 만든다.
		curPos = encodeHead(sendBuf, curPos, PduConst.PT_EMMA_LOG_SND_REQ, len - 8);

		// severityLevel
		curPos = encodeTV(severityLevel, sendBuf, curPos);
		logger.debug("[LOG_SND_REQ] encoded severityLevel[{}]: {}", severityLevel.getLen(), ByteUtil.getShort(severityLevel.getValue(), 0));

		// logDataFormat
		curPos = encodeTV(logDataFormat, sendBuf, curPos);
		logger.debug("[LOG_SND_REQ] encoded logDataFormat[{}]: {}", logDataFormat.getLen(), ByteUtil.getShort(logDataFormat.getValue(), 0));

		// logDataType
		curPos = encodeTLV(logDataType, sendBuf, curPos, 2);
		logger.debug("[LOG_SND_REQ] encoded logDataType[{}]: {}", logDataType.getLen(), ByteUtil.byteToHex(logDataType.getValue()));

		// logData
		curPos = encodeTLV(logData, sendBuf, curPos, 2);
		logger.debug("[LOG_SND_REQ] encoded logData[{}]: {}", logData.getLen(), ByteUtil.byteToHex(logData.getValue()));

		return sendBuf;
	}

	/**
	 * The body buffer must begin with the flag byte, whose value is skipped without being checked.
	 */
	public boolean decodePacket() throws PduException {
		int pos = 0;

		// 암호화 여부 byte를 건너뛴다.
		pos += 1;
	
		// severityLevel
		this.severityLevel = getNextTV(pos, 2);
		// 2 is the value width given to getNextTV, and getTVLength then yields the tag plus that
		// width to advance by.
		pos += this.severityLevel.getTVLength();
		if(logger.isDebugEnabled())	logger.debug("[LOG_SND_REQ] pos: {}, decoded severityLevel: {}", pos, severityLevel.getString(true));

		// logDataFormat
		this.logDataFormat = getNextTV(pos, 2);
		pos += this.logDataFormat.getTVLength();
		if(logger.isDebugEnabled())	logger.debug("[LOG_SND_REQ] pos: {}, decoded logDataFormat: {}", pos, logDataFormat.getString(true));

		// logDataType
		this.logDataType = getNextTLV(pos, 2);
		pos += this.logDataType.getTLVLength(2);
		if(logger.isDebugEnabled())	logger.debug("[LOG_SND_REQ] pos: {}, decoded logDataType: {}", pos, logDataType.getString(true));

		// logData
		this.logData = getNextTLV(pos, 2);
		pos += this.logData.getTLVLength(2);
		if(logger.isDebugEnabled())	logger.debug("[LOG_SND_REQ] pos: {}, decoded logData: {}", pos, logData.getString(true));
		
		return true;
	}
}
