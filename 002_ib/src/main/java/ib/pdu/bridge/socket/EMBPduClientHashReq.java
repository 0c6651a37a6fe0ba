/*
 * Builds and parses the client hash request: a header, a 20-byte client id, a length-prefixed
 * password, a session type and a crypto method. Versions above EMBPConst.EMBP_VERSION_100 may also
 * carry tagged optional records for a client group code and a report-receive flag. encode, decode
 * and getLength branch on a version (the PDU's own or the caller's) to a V100 or V101 routine. The
 * password and group code setters also store the lengths that the encoders and length methods
 * read. check() reports the first bad field as a numeric code.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduClientHashReq extends EMBPdu {
	static final Logger logger = LoggerFactory.getLogger(EMBPduClientHashReq.class);

	private String clientId = null;
	/**
	 * Stays -1 until setClientPassword or a decode fills it; it is both the value written on the
	 * wire and the byte count used for the password by the encoders and length methods.
	 */
	private int clientPasswordLen = -1;
	private byte[] clientPassword = null;
	private int sessionType = -1;
	private int cryptoMethod = -1;
	/**
	 * Byte length of clientGroupCode as sent, kept with the string so the wire length and
	 * getLengthV101 agree; -1 means unset, which suppresses the optional record.
	 */
	private int clientGroupCodeLen = -1;
	private String clientGroupCode = null;
	/**
	 * init and clear leave this flag as it is, so a reused instance keeps the last decoded or set
	 * value.
	 */
	private boolean reportRecvYn = false;
	
	public EMBPduClientHashReq() {
		this.init();
	}
	
	/**
	 * Resets the header to type PDU_TYPE_CLIENT_HASH_REQ at version 101 and clears the body
	 * fields.
	 */
	@Override
	public void init() {
		super.init();
		
		setPduType(EMBPConst.PDU_TYPE_CLIENT_HASH_REQ);
		setPduVersion(101);
		
		clientId = null;
		clientPasswordLen = -1;
		clientPassword = null;
		sessionType = -1;
		clientGroupCodeLen = -1;
		clientGroupCode = null;
		cryptoMethod = -1;
	}
	
	/**
	 * Same resets as init, but built on super.clear() so an existing instance can be reused.
	 */
	public void clear() {
		super.clear();
		
		setPduType(EMBPConst.PDU_TYPE_CLIENT_HASH_REQ);
		setPduVersion(101);
		
		clientId = null;
		clientPasswordLen = -1;
		clientPassword = null;
		sessionType = -1;
		clientGroupCodeLen = -1;
		clientGroupCode = null;
		cryptoMethod = -1;
	}
	
	public void validate() throws PduException {
		validateHeader();
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public byte[] getClientPassword() {
		return clientPassword;
	}

	/**
	 * Also records the array length as clientPasswordLen; a null argument throws
	 * NullPointerException when .length is read.
	 */
	public void setClientPassword(byte[] clientPassword) {
		this.clientPassword = clientPassword;
		this.clientPasswordLen = clientPassword.length;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public int getCryptoMethod() {
		return cryptoMethod;
	}

	public void setCryptoMethod(int cryptoMethod) {
		this.cryptoMethod = cryptoMethod;
	}
	
	public String getClientGroupCode() {
		return clientGroupCode;
	}

	/**
	 * The length comes from getBytes() in the platform default charset, so it can exceed length():
	 * two characters that each encode to 3 bytes give 6. A null argument throws
	 * NullPointerException.
	 */
	public void setClientGroupCode(String clientGroupCode) {
		this.clientGroupCode = clientGroupCode;
		this.clientGroupCodeLen = clientGroupCode.getBytes().length;
	}
	
	public int getClientGroupCodeLen() {
		return clientGroupCodeLen;
	}

	public boolean getReportRecvYn() {
		return reportRecvYn;
	}

	public void setReportRecvYn(boolean isReportReceiveYn) {
		this.reportRecvYn = isReportReceiveYn;
	}

	/**
	 * Reads the header, then picks the body layout from getPduVersion(). Any non-PduException from
	 * the body is wrapped by createPduException with the bytes consumed so far. validate() runs
	 * only after the whole body is read, and the result is header plus body bytes.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize , buf.remaining());
		
		decodeSize += decodeHeader(buf);
		
		try {
			if (getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
				decodeSize += decodeBodyV100(buf);
			} else {
				decodeSize += decodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		validate();
		
		logger.debug("-- DECODE END");
		return decodeSize;
	}
	
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		// setBodyLength() runs before validate() and encodeHeader(), and the header is written
		// with the PDU's own version, the same one that selects the body layout below.
		setBodyLength();
		
		logger.debug("-- ENCODE START {}/{}", encodeSize , buf.remaining());
		
		validate();
		
		encodeSize += encodeHeader(buf, getPduVersion());
		
		try {
			if (getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
				encodeSize += encodeBodyV100(buf);
			} else {
				encodeSize += encodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		logger.debug("-- ENCODE END");
		return encodeSize;
	}
	
	/**
	 * Same as decode(ByteBuffer), except that the caller's version, not the one held by the PDU,
	 * chooses the body layout.
	 */
	public int decode(ByteBuffer buf, int version) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize , buf.remaining());
		
		decodeSize += decodeHeader(buf);
		
		try {
			if (version <= EMBPConst.EMBP_VERSION_100) {
				decodeSize += decodeBodyV100(buf);
			} else {
				decodeSize += decodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		validate();
		
		logger.debug("-- DECODE END");
		return decodeSize;
	}
	
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		
		// The caller's version drives setBodyLength, the header and the body layout together.
		setBodyLength(version);
		
		logger.debug("-- ENCODE START {}/{}", encodeSize , buf.remaining());
		
		validate();
		
		encodeSize += encodeHeader(buf, version);
		
		try {
			if (version <= EMBPConst.EMBP_VERSION_100) {
				encodeSize += encodeBodyV100(buf);
			} else {
				encodeSize += encodeBodyV101(buf);
			}
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		logger.debug("-- ENCODE END");
		return encodeSize;
	}
	
	/**
	 * Fixed order: 20-byte client id (trimmed), 4-byte password length, that many password bytes,
	 * 4-byte session type, 4-byte crypto method. With a 32-byte password the body is 20+4+32+4+4 =
	 * 64 bytes.
	 */
	private int decodeBodyV100(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		try {
			clientId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, decodeSize , buf.remaining());
			
			clientPasswordLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, decodeSize , buf.remaining());
			
			clientPassword = NIOAsciiUtil.getBytes(buf, clientPasswordLen);
			decodeSize += clientPasswordLen;
			if (logger.isDebugEnabled()) logger.debug("[clientPassword={}] {}/{}", "****", decodeSize , buf.remaining());
			
			sessionType = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, decodeSize , buf.remaining());
			
			cryptoMethod = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[cryptoMethod={}] {}/{}", cryptoMethod, decodeSize , buf.remaining());
			
			// This layout has no report flag, so a V100 request is treated as wanting reports.
			reportRecvYn = true;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		return decodeSize;
	}
	
	private int encodeBodyV100(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		// V100 has no field for the flag, so it can express only the true value that
		// decodeBodyV100 sets. A false flag is rejected before any byte is written.
		if (reportRecvYn == false) {
			throw new PduException("Cat't encode Pdu. reportRecvYn is false.");
		}
		
		try {
			NIOAsciiUtil.putString(buf, clientId, 20);
			encodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, encodeSize , buf.remaining());
			
			NIOAsciiUtil.putInt(buf, clientPasswordLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, encodeSize , buf.remaining());
			
			// Writes exactly clientPasswordLen bytes, matching the length just written, so a
			// decoder reads the same count back.
			NIOAsciiUtil.putBytes(buf, clientPassword, clientPasswordLen);
			encodeSize += clientPasswordLen;
			if (logger.isDebugEnabled()) logger.debug("[clientPassword={}] {}/{}", "****", encodeSize , buf.remaining());
			
			NIOAsciiUtil.putInt(buf, sessionType, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, encodeSize , buf.remaining());
			
			NIOAsciiUtil.putInt(buf, cryptoMethod, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[cryptoMethod={}] {}/{}", cryptoMethod, encodeSize , buf.remaining());
			
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		return encodeSize;
	}
	
	/**
	 * Same fixed fields as V100, then optional records until the buffer is empty. The loop relies
	 * on buf's limit ending at this PDU; otherwise bytes of a following message would be read as
	 * tags.
	 */
	private int decodeBodyV101(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		int optionalFieldCode = 0;
		
		try {
			clientId = NIOAsciiUtil.getString(buf, 20).trim();
			decodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, decodeSize , buf.remaining());
			
			clientPasswordLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, decodeSize , buf.remaining());
			
			clientPassword = NIOAsciiUtil.getBytes(buf, clientPasswordLen);
			decodeSize += clientPasswordLen;
			if (logger.isDebugEnabled()) logger.debug("[clientPassword={}] {}/{}", "****", decodeSize , buf.remaining());
			
			sessionType = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, decodeSize , buf.remaining());
			
			cryptoMethod = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[cryptoMethod={}] {}/{}", cryptoMethod, decodeSize , buf.remaining());
			
			while(buf.hasRemaining()) {
				optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize , buf.remaining());
				
				switch (optionalFieldCode) {
				case EMBPConst.OPTIONAL_REPORT_RECV_YN_TAG:
					// Any value other than "Y" sets the flag false.
					reportRecvYn = NIOAsciiUtil.getString(buf,1).equals("Y") ;
					decodeSize += 1;
					if (logger.isDebugEnabled()) logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, decodeSize , buf.remaining());
					break;
				// Group code record: tag, then a 4-byte length, then that many characters.
				case EMBPConst.OPTIONAL_CLIENT_GROUP_CODE:
					clientGroupCodeLen = NIOAsciiUtil.getInt(buf, 4);
					decodeSize += 4;
					if (logger.isDebugEnabled()) logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, decodeSize , buf.remaining());
					
					clientGroupCode = NIOAsciiUtil.getString(buf, clientGroupCodeLen);
					decodeSize += clientGroupCodeLen;
					if (logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, decodeSize , buf.remaining());
					break;
				default:
					// An unknown tag stops decoding because its payload size can't be known; the
					// catch below wraps it through createPduException.
					throw new PduException("Unknown optional tag. " + optionalFieldCode);
				}
			}
			
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		return decodeSize;
	}
	
	private int encodeBodyV101(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		
		try {
			NIOAsciiUtil.putString(buf, clientId, 20);
			encodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[clientId={}] {}/{}", clientId, encodeSize , buf.remaining());
			
			NIOAsciiUtil.putInt(buf, clientPasswordLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[clientPasswordLen={}] {}/{}", clientPasswordLen, encodeSize , buf.remaining());
			
			NIOAsciiUtil.putBytes(buf, clientPassword, clientPasswordLen);
			encodeSize += clientPasswordLen;
			if (logger.isDebugEnabled()) logger.debug("[clientPassword={}] {}/{}", "****", encodeSize , buf.remaining());
			
			NIOAsciiUtil.putInt(buf, sessionType, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", sessionType, encodeSize , buf.remaining());
			
			NIOAsciiUtil.putInt(buf, cryptoMethod, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[cryptoMethod={}] {}/{}", cryptoMethod, encodeSize , buf.remaining());
			
			// Emitted only when a non-empty code was set through setClientGroupCode, which also
			// sets a positive clientGroupCodeLen; getLengthV101 tests the same condition.
			if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
				//OptionalCode
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_CLIENT_GROUP_CODE, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_CLIENT_GROUP_CODE={}] {}/{}", 1013, encodeSize , buf.remaining());
				
				//len of clientGroupCode
				NIOAsciiUtil.putInt(buf, clientGroupCodeLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[clientGroupCodeLen={}] {}/{}", clientGroupCodeLen, encodeSize , buf.remaining());
				
				//clientGroupCode
				NIOAsciiUtil.putString(buf, clientGroupCode, clientGroupCodeLen);
				encodeSize += clientGroupCodeLen;
				if (logger.isDebugEnabled()) logger.debug("[clientGroupCode={}] {}/{}", clientGroupCode, encodeSize , buf.remaining());
			}

			// The flag record is written only when true, so strReportRecvYn is always "Y" here and
			// a false flag is sent by leaving the record out. The group code goes first, but the
			// decoder accepts the records in either order.
			if (reportRecvYn == true) {
				//OptionalCode
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_REPORT_RECV_YN_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) logger.debug("[OPTIONAL_REPORT_RECV_YN_TAG={}] {}/{}", 1012, encodeSize , buf.remaining());
				
				//reportRecvYn
				String strReportRecvYn = reportRecvYn ? "Y" : "N";
				NIOAsciiUtil.putString(buf, strReportRecvYn, 1);
				encodeSize += 1;
				if (logger.isDebugEnabled()) logger.debug("[reportRecvYn={}] {}/{}", reportRecvYn, encodeSize , buf.remaining());
			}
			
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		return encodeSize;
	}
	
	/**
	 * Tests in order and returns the code of the first failure: client id, password, then session
	 * type and crypto method, which share one code. It returns 1000 only when all pass, and unlike
	 * validate() it examines the body fields.
	 */
	public int check() {
		if (clientId == null || clientId.length() < 1) {
			return 1001;
		}
		
		if (clientPassword == null || clientPassword.length < 1) {
			return 1004;
		}
		
		if (!EMBPCodeValidator.isValidSessionTypeCode(sessionType)) {
			return 1002;
		}
		
		if (!EMBPCodeValidator.isValidCrytoMethod(cryptoMethod)) {
			return 1002;
		}

		return 1000;
	}

	/**
	 * Total size including the header, for the layout chosen by the PDU's own version.
	 */
	@Override
	public int getLength() {
		if (getPduVersion() <= EMBPConst.EMBP_VERSION_100) {
			return getLengthV100();
		} else {
			return getLengthV101();
		}
	}
	
	public int getLength(int version) {
		if (version <= EMBPConst.EMBP_VERSION_100) {
			return getLengthV100();
		} else {
			return getLengthV101();
		}
	}

	/**
	 * With a 32-byte password this is the header length plus 64.
	 */
	private int getLengthV100() {
		int length = 0;
		
		length += getHeaderLength();
		length += 20 + 4 + clientPasswordLen + 4 + 4; 
				
		return length;
	}
	
	private int getLengthV101() {
		int length = 0;
		
		length += getHeaderLength();
		// The fixed part matches V100; each optional record adds a 4-byte tag plus its payload,
		// under the conditions encodeBodyV101 uses. Group code "ABC" adds 4+4+3 = 11, and a true
		// flag adds 4+1 = 5.
		length += 20 + 4 + clientPasswordLen + 4 + 4; 
		
		if (clientGroupCode != null && clientGroupCode.length() > 0 && clientGroupCodeLen > 0) {
			length += 4 + 4 + clientGroupCodeLen;
		}
		
		if (reportRecvYn == true) {
			length += 4 + 1;
		}

		return length;
	}

}
