/*
 * Represents a seed request with no body, so encoding, decoding and getLength involve only the
 * header. encode(buf) uses version 101, and the version-taking decode and getLength ignore their
 * argument.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduClientHashSeedReq extends EMBPdu {
	static final Logger logger = LoggerFactory.getLogger(EMBPduClientHashSeedReq.class);
	
	public EMBPduClientHashSeedReq() {
		this.init();
	}
	
	@Override
	public void init() {
		super.init();
		
		setPduType(EMBPConst.PDU_TYPE_CLIENT_HASH_SEED_REQ);
		setPduVersion(101);
	}
	
	public void clear() {
		super.clear();
		
		setPduType(EMBPConst.PDU_TYPE_CLIENT_HASH_SEED_REQ);
		setPduVersion(101);
	}
	
	public void validate() throws PduException {
		validateHeader();
	}
	
	/**
	 * The header size from decodeHeader is the whole result; no body bytes are read before
	 * validate().
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize , buf.remaining());
		
		decodeSize += decodeHeader(buf);

		validate();
		
		logger.debug("-- DECODE END {}/{}", decodeSize , buf.remaining());
		return decodeSize;
	}
	
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}
	
	public int decode(ByteBuffer buf, int version) throws PduException {
		return this.decode(buf);
	}
	
	/**
	 * The version is passed only to encodeHeader; with no body fields the result is just the
	 * header size.
	 */
	public int encode(ByteBuffer buf, int version) throws PduException {
		int encodeSize = 0;
		
		setBodyLength();
		
		logger.debug("-- ENCODE START {}/{}", encodeSize , buf.remaining());
		
		validate();
		
		encodeSize += encodeHeader(buf, version);

		logger.debug("-- ENCODE END {}/{}", encodeSize , buf.remaining());
		return encodeSize;
	}
	
	public int getLength() {
		int length = 0;
		
		length += getHeaderLength();
				
		return length;
	}
	
	public int getLength(int version) {
		return getLength();
	}

}
