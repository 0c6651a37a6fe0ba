/*
 * Carries a listener request whose body is one listener index after the shared header. Unlike the
 * ASCII fields elsewhere in this package, the index is read and written with ByteBuffer getInt and
 * putInt, so it is a 4-byte binary integer in the buffer's byte order. encode validates the header
 * only, sets the body length, writes the header with version 101 and then the index.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.pdu.bridge.EBCPConst;
import ib.pdu.bridge.socket.EMBPdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBCPduListenerReq extends EMBPdu {

    static final Logger logger = LoggerFactory.getLogger(EBCPduListenerReq.class);

    /**
     * Defaults to -1 and is never validated, so the default is encoded as is.
     */
    private int listenrIdx = -1;// 4
    
	@Override
	public void init() {
		super.init();
		
		setPduType(EBCPConst.PT_LISTENER_REQ);
		setPduVersion(101);

	}
	
	@Override
	public void clear() {
		super.clear();
		
		setPduType(EBCPConst.PT_LISTENER_REQ);
		setPduVersion(101);
	}
	
	public int getListenrIdx() { return listenrIdx; }	public void setListenrIdx(int listenrIdx) { this.listenrIdx = listenrIdx; }

	@Override
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;

		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		decodeSize += decodeHeader(buf);

		try {

			////////////////////////////////////////////////////////////////////////
			// 4 byte
			////////////////////////////////////////////////////////////////////////

			// [4]listenrIdx
			this.listenrIdx = buf.getInt();
			decodeSize += 4;
			if(logger.isDebugEnabled()) logger.debug("[listenrIdx={}] {}/{}", this.listenrIdx, decodeSize, buf.remaining());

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

		validate();

		setBodyLength();

		encodeSize += encodeHeader(buf, 101);

		try {

			////////////////////////////////////////////////////////////////////////
			// 4byte
			////////////////////////////////////////////////////////////////////////

			buf.putInt(listenrIdx);
			encodeSize += 4;
			if(logger.isDebugEnabled()) logger.debug("[listenrIdx={}] {}/{}", this.listenrIdx, encodeSize, buf.remaining());

		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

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

		// 4 bytes of binary int.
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
