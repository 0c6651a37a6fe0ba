/*
 * Carries the reply to a client hash request: the header plus one 4-byte authResCode. The body has
 * a single layout. encode(buf) delegates with version 101, the version reaches only the header,
 * and the version-taking decode and getLength ignore their argument.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduClientHashRes extends EMBPdu {
	static final Logger logger = LoggerFactory.getLogger(EMBPduClientHashRes.class);
	
	/**
	 * Stays -1 until set or decoded.
	 */
	private int authResCode = -1;

	public EMBPduClientHashRes() {
		this.init();
	}
	
	public int getAuthResCode() {
		return authResCode;
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}

	public void init() {
		super.init();
		
		setPduType(EMBPConst.PDU_TYPE_CLIENT_HASH_RES);
		setPduVersion(101);
		
		authResCode = -1;
	}
	
	public void clear() {
		super.clear();

		setPduType(EMBPConst.PDU_TYPE_CLIENT_HASH_RES);
		setPduVersion(101);
		
		authResCode = -1;
	}

	public void validate() throws PduException {
		validateHeader();
	}
	
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize , buf.remaining());
		
		decodeSize += decodeHeader(buf);

		try {
			authResCode = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[authResCode={}] {}/{}", authResCode, decodeSize , buf.remaining());
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		validate();
		logger.debug("-- DECODE END {}/{}", decodeSize , buf.remaining());
		return decodeSize;
	}
	
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}
	
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}
	
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;

		// setBodyLength() takes no version because the body is always 4 bytes; the given version
		// is passed only to encodeHeader. Encoding failures are wrapped in a new PduException
		// rather than through createPduException.
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize , buf.remaining());
		
		validate();
		
		encodeSize += encodeHeader(buf, version);

		try {
			NIOAsciiUtil.putInt(buf, authResCode, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[authResCode={}] {}/{}", authResCode, encodeSize , buf.remaining());
		} catch (Exception e) {
			throw new PduException("Exception occurred when encoding pdu", e);
		}
		
		logger.debug("-- ENCODE END {}/{}", encodeSize , buf.remaining());
		return encodeSize;
	}
	
	/**
	 * Header length plus 4 bytes for authResCode.
	 */
	public int getLength() {
		int length = 0;
		
		length += getHeaderLength();
		length += 4;
				
		return length;
	}
	
	public int getLength(int version) {
		return getLength();
	}

}
