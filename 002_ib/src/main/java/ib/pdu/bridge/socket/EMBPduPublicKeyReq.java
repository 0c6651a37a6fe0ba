package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 암호화 통신을 위한 공개키전송을 요청시 전송되는 메시지를 나타내는 객체이다.
 * 
 * <dl>
 * <dt>Packet Structure</dt>
 * <dd>BRIDGE PROTOCOL HEADER</dd>
 * </dl>
 * 
 * @see EMBPdu
 * @see EMBPduPublicKeyReq
 * @see EMBPduPublicKeyRes
 */
public class EMBPduPublicKeyReq extends EMBPdu {
	/** log */
	static final Logger logger = LoggerFactory.getLogger(EMBPduPublicKeyReq.class);
	
	
	/**
	 * Calls init after super() so the type and version below are the final values.
	 */
	public EMBPduPublicKeyReq() {
		super();
		init();
	}

	
	/**
	 * Initializes this instance.
	 */
	@Override
	public void init() {
		super.init();
		
		// Set after super.init so they replace the base defaults.
		setPduType(2005);
		setPduVersion(101);
	}

	
	/**
	 * Clears all the values.
	 */
	@Override
	public void clear() {
		super.clear();
		
		// Restored after super.clear so a cleared instance stays this PDU type.
		setPduType(2005);
		setPduVersion(101);
	}

	
	/**
	 * Validates this PDU.
	 * 
	 * @exception PduException
	 */
	@Override
	public void validate() throws PduException {
		validateHeader();
	}

	
	/**
	 * Decodes this PDU with binary byte data.
	 * 
	 * 
	 * @param buf	byte buffer which contains data.  buffer's position should be set appropriately
	 * 
	 * @return		processed size of buffers to decode a PDU
	 * @exception PduException
	 */
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		
		// Checks the header values held before decoding. The call below checks the decoded ones.
		validate();
		
		// This message has no body, so the decoded size is the header size.
		decodeSize += decodeHeader(buf);
		
		validate();
		
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	
	/**
	 * Encodes this PDU to byte buffer.
	 * 
	 * 
	 * @param buf	byte buffer where encoded data is stored. buffer's position should be set appropriately
	 * 
	 * @return		processed size of buffer to encode a PDU
	 * 
	 * @exception PduException
	 */
	@Override
	public int encode(ByteBuffer buf) throws PduException {
		return encode(buf, 101);
	}

	
	/**
	 * Decodes this PDU with binary byte data.
	 * 
	 * 
	 * @param buf	byte buffer which contains data.  buffer's position should be set appropriately
	 * @param ver	version of EMB image
	 * 
	 * @return		processed size of buffers to decode a PDU
	 * @exception PduException
	 */
	@Override
	public int decode(ByteBuffer buf, int ver) throws PduException {
		return decode(buf);
	}

	
	/**
	 * Encodes this PDU to byte buffer.
	 * 
	 * 
	 * @param buf	byte buffer where encoded data is stored. buffer's position should be set appropriately
	 * @param ver	version of EMB image
	 * 
	 * @return		processed size of buffer to encode a PDU
	 * 
	 * @exception PduException
	 */
	@Override
	public int encode(ByteBuffer buf, int ver) throws PduException {
		int encodeSize = 0;
		setBodyLength();
		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
		// Only a header is written, and no body fields follow.
		encodeSize += encodeHeader(buf, ver);

		// Runs after the header is already written to buf.
		validate();
		
		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	
	/**
	 * Returns length of this PDU.
	 * length = (HEADER length)
	 * 
	 * @return length of this PDU
	 */
	@Override
	public int getLength() {
		int length = 0;
		
		// Header only, with no body fields added.
		length += getHeaderLength();
		
		return length;
	}

	
	/**
	 * Returns length of this PDU including header.
	 * 
	 * 
	 * @param ver	destination version of EMB image
	 * 
	 * @return length of this PDU
	 */
	@Override
	public int getLength(int ver) {
		// Length does not depend on version.
		return getLength();
	}

}
