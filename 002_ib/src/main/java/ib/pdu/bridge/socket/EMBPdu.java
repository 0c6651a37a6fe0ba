/*
 * Base for socket PDUs that have a fixed 20-byte header of type, version and body length, each a
 * fixed-width numeric field read and written through NIOAsciiUtil. Subclasses supply the body and
 * its length. The header's body length is always derived as total length minus header length, so
 * getLength must count the header. The encode(int) helper sizes a buffer from getLength(version)
 * and hands it to the subclass encode.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*============================================================
 * 
 *		pdu_type(4) + pdu_version(4) + pdu_body_length(12)
 * 
 *============================================================
 */

public abstract class EMBPdu extends BridgePdu{
	
	static final Logger logger = LoggerFactory
			.getLogger(EMBPdu.class);
	
	/** pdu_version 101 */
	protected static final int PDU_VERSION_101 = 101;
	
	/**
	 * All three fields start at -1, which marks them as not yet decoded or set; init and clear
	 * restore that value.
	 */
	private int pduType;
	private int pduVersion;
	private int bodyLength;
	
	public EMBPdu(){
		super();
		
		init();
	}
	
	public void init() {
		this.pduType = -1;
		this.pduVersion = -1;
		this.bodyLength = -1;		
	}
	
	public void clear() {
		this.pduType = -1;
		this.pduVersion = -1;
		this.bodyLength = -1;
	}
	
	/**
	 * 
	 * @return EMBP Header length	
	 */
	public int getHeaderLength(){
		// The sum 4 + 4 + 12 from the header layout above.
		return 20;
	}
	
	public int getPduType() {
		return pduType;
	}
	
	protected void setPduType(int pduType){
		this.pduType = pduType;
	}
	
	public int getPduVersion() {
		return pduVersion;
	}
	
	protected void setPduVersion(int pduVersion){
		this.pduVersion = pduVersion;
	}
	
	public int getBodyLength(){
		return bodyLength;
	}
	
	protected void setBodyLength(){
		// Example: a subclass whose getLength returns 120 gets a bodyLength of 100.
		this.bodyLength = this.getLength() - this.getHeaderLength();
	}
	
	protected void setBodyLength(int version){
		this.bodyLength = this.getLength(version) - this.getHeaderLength();
	}
	
	protected int decodeHeader(ByteBuffer buf) throws PduException{
		int decodeSize = 0;
		
		try {
			this.pduType = NIOAsciiUtil.getInt(buf,4);
			decodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[pduType={}] {}/{}", pduType, decodeSize, buf.remaining());
			
			this.pduVersion = NIOAsciiUtil.getInt(buf,4);
			decodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[pduVersion={}] {}/{}", pduVersion, decodeSize, buf.remaining());
				
			// After this read decodeSize reaches 20, which matches getHeaderLength.
			this.bodyLength = NIOAsciiUtil.getInt(buf,12);
			decodeSize += 12;
			if (logger.isDebugEnabled())logger.debug("[bodyLength={}] {}/{}", bodyLength, decodeSize, buf.remaining());
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		return decodeSize;
	}
	
	
	protected int encodeHeader(ByteBuffer buf, int version) throws PduException{
		int encodeSize = 0;
		
		try {
			NIOAsciiUtil.putInt(buf, pduType,4);
			encodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[pduType={}] {}/{}", pduType, encodeSize, buf.remaining());
			
			// Writes the version passed in, not the stored pduVersion. The body length below is
			// computed fresh from getLength(version) instead of being taken from the bodyLength
			// field.
			NIOAsciiUtil.putInt(buf, version,4);
			encodeSize += 4;
			if (logger.isDebugEnabled())logger.debug("[pduVersion={}] {}/{}", version, encodeSize, buf.remaining());
			
			NIOAsciiUtil.putInt(buf, (this.getLength(version) - this.getHeaderLength()),12);
			encodeSize += 12;
			if (logger.isDebugEnabled())logger.debug("[bodyLength={}] {}/{}", bodyLength, encodeSize, buf.remaining());
			
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		return encodeSize;
	}
	
	protected void validateHeader() throws PduException {
		this.setBodyLength();
		// Rejects any type outside the ranges in EMBPCodeValidator before the length is checked.
		if(!EMBPCodeValidator.isValidPduTypeCode(this.pduType)) throw new PduException("validateHeader: not supporting pdu type. pdutype=" + this.pduType);
		if((this.getLength() - this.getHeaderLength()) != this.bodyLength) throw new PduException("validateHeader: bodyLength field not match. bodyLength=" + this.bodyLength 
				+ " actualbodyLength=" + (this.getLength() - this.getHeaderLength()));
	}
	
	public abstract void validate() throws PduException ;
	
	public abstract int decode(ByteBuffer buf) throws PduException;
	public abstract int encode(ByteBuffer buf) throws PduException;
	
	public abstract int decode(ByteBuffer buf, int version) throws PduException;
	public abstract int encode(ByteBuffer buf, int version) throws PduException;
	
	public abstract int getLength();
	public abstract int getLength(int version);
	
	public ByteBuffer encode(int version) throws PduException{
		int pduLength = -1;
		this.setBodyLength();
		pduLength = getLength(version);
		// The buffer holds exactly getLength(version) bytes, so a subclass encode that writes more
		// overflows it and fails; flip then readies the buffer for reading.
		ByteBuffer pduBuffer = ByteBuffer.allocate(pduLength);
		pduBuffer.clear();
		encode(pduBuffer, version);
		pduBuffer.flip();
		
		return pduBuffer;
	}
	
	

}
