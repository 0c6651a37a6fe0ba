/*
 * Builds and parses a client request PDU whose body is 34 fixed-width ASCII bytes after the shared
 * header: a 4-character session type, then a 30-character bridge id. encode validates the header
 * and session type, sets the body length, writes the header with version 101 and then writes both
 * fields. decode reads the header and the two fields back in the same order. getLength reports the
 * header length plus 34, which must match what encode writes.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduClientReq extends EMBPdu {

    static final Logger logger = LoggerFactory.getLogger(EBCPduClientReq.class);

	/**
	 * Starts at -1, which the validator rejects, so encode throws until a supported session type
	 * is set.
	 */
	private int sessionType = -1;// 4
	private String bridgeId = null;// 30
	
	public int getSessionType() { return sessionType; } public void setSessionType(int sessionType) { this.sessionType = sessionType; }

	public String getBridgeId() { return bridgeId; } public void setBridgeId(String bridgeId) { this.bridgeId = bridgeId; }

	@Override
	public void init() {
		super.init();
		
		setPduType(EBCPConst.PT_CLIENT_REQ);
		setPduVersion(101);

	}
	
	@Override
	public void clear() {
		super.clear();
		
		setPduType(EBCPConst.PT_CLIENT_REQ);
		setPduVersion(101);
	}
	
    @Override
    public int decode(ByteBuffer buf) throws PduException {
        // Running byte count: header size, then plus 4, then plus 30; on failure it tells
        // createPduException how far decoding got.
        int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

        decodeSize += decodeHeader(buf);

        try {

        	////////////////////////////////////////////////////////////////////////
        	// 34byte
    		////////////////////////////////////////////////////////////////////////

    		// [4]sessionType
       		this.sessionType = NIOAsciiUtil.getInt(buf, 4);
       		decodeSize = decodeSize + 4;
    		if(logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", this.sessionType, decodeSize, buf.remaining());

    		// [30]bridgeId
    		this.bridgeId = StringUtil.nvl(NIOAsciiUtil.getString(buf, 30));
    		decodeSize = decodeSize + 30;
    		if(logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", this.bridgeId, decodeSize, buf.remaining());

        } catch (Exception e) {
            throw createPduException(e, buf, decodeSize, "decoding");
        }
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        return decodeSize;
    }

    @Override
    public int encode(ByteBuffer buf) throws PduException {
        int encodeSize = 0;
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

        // Validation runs before anything is written, so an unsupported session type throws
        // without touching the buffer.
        validate();

		// Called before encodeHeader, so any body length it records is in place when the header is
		// written.
		setBodyLength();
		
        encodeSize += encodeHeader(buf, 101);

        try {

        	////////////////////////////////////////////////////////////////////////
        	// 34byte
    		////////////////////////////////////////////////////////////////////////

       		// [4]sessionType
    		NIOAsciiUtil.putInt(buf, this.sessionType, 4);
    		encodeSize = encodeSize + 4;
    		if(logger.isDebugEnabled()) logger.debug("[sessionType={}] {}/{}", this.sessionType, encodeSize, buf.remaining());
        	
    		// [30]bridgeId
    		NIOAsciiUtil.putString(buf, StringUtil.nvl(this.bridgeId), 30);
    		encodeSize = encodeSize + 30;
    		if(logger.isDebugEnabled()) logger.debug("[bridgeId={}] {}/{}", this.bridgeId, encodeSize, buf.remaining());


    	} catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }



		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
        return encodeSize;
    }



	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		// The version argument is ignored; every version uses the single 101 layout.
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

        // 34 = 4 bytes of session type + 30 bytes of bridge id.
        length += 34;

        return length;

	}

	@Override
	public int getLength(int version) {
        return getLength();
	}
	
	@Override
	public void validate() throws PduException {

		validateHeader();

		// Only the MT send and MT report codes pass; the -1 default and any other code throw here.
		if(!EBCPValidator.isValdateSessionType(this.sessionType)){
			throw new PduException("sessionType not support.");
		}
	}

}
