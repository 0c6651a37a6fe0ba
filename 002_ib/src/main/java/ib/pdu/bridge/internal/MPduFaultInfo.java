/*
 * Carries one fault record whose body holds two variable-length strings. The layout is a 4-byte
 * length and the bytes of the fault ID, then two 4-byte ints for fault code and fault type, then a
 * 4-byte length and the bytes of the fault source. The setters for ID and source store each
 * string's byte length alongside it, and encode, getLength and encode() all rely on those stored
 * lengths, so both setters must run before encoding. decode reads each length prefix, checks it
 * against the bytes left through checkLength, and then reads that many bytes.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPduFaultInfo extends BridgePdu {
	static final Logger logger = LoggerFactory.getLogger(MPduSessionStatInfo.class);

	// code type
	public static final int FAULT_CODE_CLIENT = 1001;
	/**
	 * Fault codes and fault types are plain ints written as they are; decode does not check
	 * incoming values against these constants.
	 */
	public static final int FAULT_CODE_BRIDGE = 1002;
	public static final int FAULT_CODE_EMMA = 1003;
	public static final int FAULT_CODE_GW = 1004;
	public static final int FAULT_CODE_CREDIT = 1005;

	// fault code type
	public static final int FAULT_TYPE_DBMS = 10001;
	public static final int FAULT_TYPE_FILE = 10002;
	public static final int FAULT_TYPE_NET= 10003;
	public static final int FAULT_TYPE_CREDIT_GROUP_MONTHLY = 10004;
	public static final int FAULT_TYPE_CREDIT_GROUP_DAILY = 10005;
	public static final int FAULT_TYPE_CREDIT_CLIENT_MONTHLY = 10006;
	public static final int FAULT_TYPE_CREDIT_CLIENT_DAILY = 10007;
	public static final int FAULT_TYPE_CLIENT_DISCONNECTED = 20001;
	public static final int FAULT_TYPE_CLIENT_NO_SEND = 20002;
	public static final int FAULT_TYPE_CLIENT_NO_SEND_SVC_CODE = 20003;
	public static final int FAULT_TYPE_CLIENT_NO_SEND_PORT = 20004;
	public static final int FAULT_TYPE_RECOVER = 90001;

	/**
	 * Byte lengths of faultId and faultSource as written in their 4-byte prefixes; -1 means the
	 * string has not been set yet.
	 */
	private int faultIdLen = -1;
	private String faultId = null;

	private int faultCode = -1;
	private int faultType = -1;

	private int faultSourceLen = -1;
	private String faultSource = null;

	public MPduFaultInfo() {
		// Starts from the cleared state, with both lengths at -1, so setFaultId and setFaultSource
		// are needed before getLength or encode give a usable size.
		clear();
	}

	public void reset() {
		this.faultIdLen = -1;
		this.faultId = null;
		this.faultCode = -1;
		this.faultType = -1;
		this.faultSourceLen = -1;
		this.faultSource = null;
	}
	
	public void clear() {
		this.faultIdLen = -1;
		this.faultId = null;
		this.faultCode = -1;
		this.faultType = -1;
		this.faultSourceLen = -1;
		this.faultSource = null;
	}

	public String getFaultId() {
		return faultId;
	}

	public void setFaultId(String faultId) {
		this.faultId = faultId;
		// The length comes from getBytes() in the platform default charset, so a non-ASCII ID may
		// count more bytes than characters. A null argument throws NullPointerException here,
		// because this setter does not pass its input through nvl.
		this.faultIdLen = this.faultId.getBytes().length;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public void setFaultCode(int faultCode) {
		this.faultCode = faultCode;
	}

	public int getFaultType() {
		return faultType;
	}

	public void setFaultType(int faultType) {
		this.faultType = faultType;
	}

	public int getFaultSourceLen() {
		return faultSourceLen;
	}

	public String getFaultSource() {
		return faultSource;
	}

	public void setFaultSource(String faultSource) {
		// nvl is applied before measuring, so faultSourceLen is always computed from the string
		// actually stored.
		this.faultSource = StringUtil.nvl(faultSource);
		this.faultSourceLen = this.faultSource.getBytes().length;

	}

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeLength = 0;
		try {
			// fault id, length-prefixed
			faultIdLen = checkLength(buf.getInt(), buf);
			decodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultIdLen={}] {}/{}", faultIdLen, decodeLength, buf.remaining());
			}

			faultId = NIOAsciiUtil.getString(buf, faultIdLen);
			// decodeLength grows by each decoded prefix, so the returned total equals 16 plus the
			// two string lengths.
			decodeLength += faultIdLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultId={}] {}/{}", faultId, decodeLength, buf.remaining());
			}

			if (logger.isDebugEnabled()) {
				logger.debug("-- DECODE START {}/{}", decodeLength,buf.remaining());
			}

			this.faultCode = buf.getInt();
			decodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultCode={}] {}/{}", this.faultCode, decodeLength, buf.remaining());
			}

			this.faultType = buf.getInt();
			decodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultType={}] {}/{}", this.faultType, decodeLength, buf.remaining());
			}

			this.faultSourceLen = checkLength(buf.getInt(), buf);
			decodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultSourceLen={}] {}/{}", this.faultSourceLen, decodeLength, buf.remaining());
			}

			this.faultSource = NIOAsciiUtil.getString(buf, this.faultSourceLen);
			decodeLength += this.faultSourceLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultSource={}] {}/{}", this.faultSource, decodeLength, buf.remaining());
			}

			logger.debug("-- DECODE END");
		} catch (Exception e) {
			throw new PduException("Exception occurred when decoding session stat info.",e);
		}

		return decodeLength;
	}

	/**
	 * Returns len unchanged when 0 <= len <= buf.remaining(), so a zero length is accepted.
	 */
	private static int checkLength(int len, ByteBuffer buf) {
		if (len < 0 || len > buf.remaining()) {
			throw new IllegalArgumentException("Invalid field length: " + len + ", remaining: " + buf.remaining());
		}
		return len;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeLength = 0;
		try {

			if (logger.isDebugEnabled()) {
				logger.debug("-- ENCODE START {}/{}", encodeLength,buf.remaining());
			}
			// Writes the stored faultIdLen rather than measuring the string here, so the prefix
			// matches the string only when faultId was last set through setFaultId.
			buf.putInt(this.faultIdLen);
			encodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultIdLen={}] {}/{}", this.faultIdLen, encodeLength, buf.remaining());
			}

			NIOAsciiUtil.putString(buf, this.faultId, this.faultIdLen);
			encodeLength += this.faultIdLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultId={}] {}/{}", this.faultId, encodeLength, buf.remaining());
			}

			buf.putInt(this.faultCode);
			encodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultCode={}] {}/{}", this.faultCode, encodeLength, buf.remaining());
			}

			buf.putInt(this.faultType);
			encodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultType={}] {}/{}", this.faultType, encodeLength, buf.remaining());
			}

			buf.putInt(this.faultSourceLen);
			encodeLength += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultSourceLen={}] {}/{}", this.faultSourceLen, encodeLength, buf.remaining());
			}

			NIOAsciiUtil.putString(buf, this.faultSource, this.faultSourceLen);
			encodeLength += this.faultSourceLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[faultSource={}] {}/{}", this.faultSource, encodeLength, buf.remaining());
			}

			logger.debug("-- ENCODE END");
		} catch (Exception e) {
			throw new PduException("Exception occurred when encoding session stat info.",e);
		}

		return encodeLength;
	}

	@Override
	public int getLength() {
		// Four 4-byte ints plus the two stored byte lengths; a 2-byte ID and a 5-byte source give
		// 16 + 2 + 5 = 23.
		return 4 + faultIdLen + 4 + 4 + 4 + this.faultSourceLen;
	}

	@Override
	public ByteBuffer encode() throws PduException {
		int pduLength = getLength();
		// Sized from getLength(), so the buffer is exactly as long as what encode(ByteBuffer)
		// writes when both setters have run; flip() then readies it for reading from position 0.
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();
		encode(pduBuffer);
		pduBuffer.flip();
		return pduBuffer;
	}

}
