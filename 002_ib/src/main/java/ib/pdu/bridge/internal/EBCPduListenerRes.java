/*
 * Carries a listener response: the shared header plus a 4-character ASCII result code. init and
 * clear both reset the code to -1, along with the type and version 101. Both decode and encode
 * call validate, which checks only the header. decode validates after reading the body, and encode
 * validates both before writing and after the body is written.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduListenerRes extends EMBPdu {

    static final Logger logger = LoggerFactory.getLogger(EBCPduListenerRes.class);
    
    private int resCode = -1;// 4
    
	
	@Override
	public void init() {
		super.init();
		
		setPduType(EBCPConst.PT_LISTENER_RES);
		setPduVersion(101);
		
		// -1 marks no code; validate does not reject it.
		this.resCode = -1;
	}
	
	@Override
	public void clear() {
		
		super.clear();
		
		setPduType(EBCPConst.PT_LISTENER_RES);
		setPduVersion(101);
		
		this.resCode = -1;
	}
	
	public int getResCode() { return resCode; }	public void setResCode(int resCode) { this.resCode = resCode; }

    @Override
    public int decode(ByteBuffer buf) throws PduException {

        int decodeSize = 0;

        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        decodeSize += decodeHeader(buf);

        try {

        	////////////////////////////////////////////////////////////////////////
        	// 4 byte
    		////////////////////////////////////////////////////////////////////////

    		// [4]resCode
    		this.resCode = NIOAsciiUtil.getInt(buf, 4);
    		decodeSize += 4;
    		if(logger.isDebugEnabled()) logger.debug("[resCode={}] {}/{}", this.resCode, decodeSize, buf.remaining());

       } catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }
    	// Runs after the body is read, so a header problem surfaces only once the whole PDU has
    	// been consumed, and the byte count is not returned then.
    	validate();

        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        return decodeSize;
    }

    @Override
    public int encode(ByteBuffer buf) throws PduException {

        int encodeSize = 0;

        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        validate();

		setBodyLength();

        encodeSize += encodeHeader(buf, 101);

        try {

        	////////////////////////////////////////////////////////////////////////
        	// 4byte
    		////////////////////////////////////////////////////////////////////////

    		// [4]resCode
    		NIOAsciiUtil.putInt(buf, this.resCode, 4);
    		encodeSize += 4;
    		if(logger.isDebugEnabled()) logger.debug("[resCode={}] {}/{}", this.resCode, encodeSize, buf.remaining());

    	} catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }

		// This second check runs after the bytes are already in the buffer, so a failure here
		// throws with the buffer position advanced.
		validate();

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		
        return encodeSize;
    }

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		return encode(buf);
	}

	@Override
	public int getLength() {

        int length = 0;
        length += getHeaderLength();

        // 4 bytes of result code.
        length += 4;

        return length;
	}

	@Override
	public int getLength(int version) {
        return getLength();
	}
	
	@Override
	public void validate() throws PduException {
		
		validateHeader();

		
	}

   

	
}
