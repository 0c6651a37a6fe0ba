/*
 * Represents a response PDU that carries one authentication result code after the common header
 * inherited from EMBPdu. Encoding writes the header and then the code as a 4-byte field. Decoding
 * reads them back in the same order and then validates the header. getLength reports the header
 * length plus 4.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduClientPlainRes extends EMBPdu {

	static final Logger logger = LoggerFactory.getLogger(EMBPduClientPlainRes.class);

    /**
     * Holds -1 until it is set or decoded; init and clear both restore -1, so a reused instance
     * does not keep an old code.
     */
    private int authResCode = -1; // 4
    

    public EMBPduClientPlainRes() {
    	super();
    	init();
    }

    
    public int getAuthResCode() {
		return authResCode;
	}
    
    public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}

	@Override
	public void init() {
		super.init();
	    this.setPduType(EMBPConst.PDU_TYPE_CLIENT_PLAIN_RES);
	    this.setPduVersion(101);
	    authResCode = -1;
	}

	@Override
	public void clear() {
		super.clear();
	    this.setPduType(EMBPConst.PDU_TYPE_CLIENT_PLAIN_RES);
	    this.setPduVersion(101);
	    authResCode = -1;
	}

	@Override
	public void validate() throws PduException {
		validateHeader();
	}
	
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		
		int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		// The header is consumed first, which leaves the buffer position at the 4-byte code field.
		decodeSize += super.decodeHeader(buf);
        
		try {
			
	        // 인증응답코드
			authResCode = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
	        if (logger.isDebugEnabled()) logger.debug("[authResCode={}] {}/{}", authResCode, decodeSize, buf.remaining());				

		} catch (Exception e) {
			// Any failure while reading the code is rethrown as a PduException built from the
			// buffer, the bytes consumed so far and the phase name.
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		validate();
        
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        
		return decodeSize;
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		// With no version given, version 101 is used, the same value init and clear set.
		return this.encode(buf, 101);
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return this.decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {
		
		int encodeSize = 0;
	    // 몸체부 길이를 계산한다.
	       setBodyLength();
	       logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
			
	    validate();
		encodeSize += super.encodeHeader(buf, version);

		try {
			// 인증응답코드
			NIOAsciiUtil.putInt(buf, this.authResCode, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[authResCode={}] {}/{}", authResCode, encodeSize, buf.remaining());
		 
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
	
        return encodeSize;

	}

	@Override
	public int getLength() {
		// Example: a header of H bytes gives H + 4, because the code field is always 4 bytes.
		int length = 0;
		// 헤더길이
		length += super.getHeaderLength();
		
		// 인증응답코드
		length += 4;

		return length;
	}

	@Override
	public int getLength(int version) {
		return this.getLength();
	}

	public static void main(String ar[]) {
		EMBPduClientPlainRes response = new EMBPduClientPlainRes();
		// Sets code 1000 and prints the packet dump of the response; a PduException only prints
		// its stack trace.
		response.setAuthResCode(1000);
		
        try {
			System.out.println(getPacketDump(response));
		} catch (PduException e) {
			e.printStackTrace();
		}
	}

}
