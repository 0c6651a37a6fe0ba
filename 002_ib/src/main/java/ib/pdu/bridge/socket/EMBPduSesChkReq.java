/*
 * Session-check request PDU: a common header from EMBPdu followed by a 4-byte session check key.
 * encode sets the body length, validates, then writes the header and key; decode reads the header
 * and key and validates afterwards, so a missing key fails only after the bytes are consumed.
 * Version 101 is set on init and clear and passed by the one-argument encode.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 세션 체크 요청 pdu 클래스
 */
public class EMBPduSesChkReq extends EMBPdu {
	
	// LOGGER //
	final static Logger logger = LoggerFactory.getLogger(EMBPduSesChkReq.class);
	
	// MESSAGE TAG //
	private byte[] sessionCheckKey = null;

	/** EMBPduSesChkReq 클래스의 생성자 */
	public EMBPduSesChkReq() {
		init();
	}

	public byte[] getSessionCheckKey() {
		return sessionCheckKey;
	}

	public void setSessionCheckKey(byte[] sessionCheckKey) {
		this.sessionCheckKey = sessionCheckKey;
	}

	public void init() {
		// init and clear both reapply type and version after the superclass reset, so a reused
		// instance keeps its identity as this PDU.
		super.init();
		setPduType(EMBPConst.PDU_TYPE_SESSION_CHECK_REQ);
		setPduVersion(101);
		this.sessionCheckKey = null;
	}

	public void clear() {
		super.clear();
		setPduType(EMBPConst.PDU_TYPE_SESSION_CHECK_REQ);
		setPduVersion(101);
		this.sessionCheckKey = null;
	}

	/**
	 * buffer를 EMBPduSesChkReq 객체로 만드는 메서드
	 * 
	 * @return int
	 * @param buf
	 *            디코딩할 buffer 값이 있는 ByteBuffer
	 * @throws PduException
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		
		// Header decoding sits outside the try, so its exceptions reach the caller unwrapped; only
		// body errors go through createPduException with the buffer and offset.
		decodeSize += decodeHeader(buf);
		
		try {
			sessionCheckKey = NIOAsciiUtil.getBytes(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[sessionCheckKey={}] {}/{}", sessionCheckKey, decodeSize, buf.remaining());
			}
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		validate();
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		
		return decodeSize;
	}

	/**
	 * EMBPduSesChkReq 객체의 값들을 buffer에 넣는 메서드
	 * 
	 * @return int
	 * @param buf
	 *            인스턴스변수의 값을 넣을 ByteBuffer
	 * @throws PduException
	 */
	public int encode(ByteBuffer buf) throws PduException {
        return encode(buf, 101);
	}

	
	/**
	 * The version argument is ignored; this body has one layout.
	 */
	public int decode(ByteBuffer buf, int version) throws PduException {
		return decode(buf);
	}

	public int encode(ByteBuffer buf, int version) throws PduException {
        int encodeSize = 0;
        
        setBodyLength();
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        // Validation precedes encodeHeader, so an instance without a key throws before any byte is
        // written to buf.
        validate();
        encodeSize += encodeHeader(buf, version);

        try {
        	
        	NIOAsciiUtil.putBytes(buf, sessionCheckKey, 4);
    		encodeSize += 4;
    		if (logger.isDebugEnabled()) {
    			logger.debug("[sessionCheckKey={}] {}/{}", sessionCheckKey, encodeSize, buf.remaining());
    		}
        	
        } catch (Exception e) {
            throw createPduException(e, buf, encodeSize, "encoding");
        }
        
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
        return encodeSize;
	}

	public int getLength() {
        int length = 0;
        // Header size plus the fixed 4-byte key; the version overload below returns the same
        // value.
        length += getHeaderLength();
        length += 4; // sessionCheckKey
		return length;
	}

	public int getLength(int version) {
		return getLength();
	}

	public void validate() throws PduException {
        super.validateHeader();
        
        // Any non-empty key passes here; the wire field is read and written with a width of 4 in
        // both directions.
        if (sessionCheckKey == null || sessionCheckKey.length < 1) {
            throw new PduException("sessionCheckKey is required.");
        }
	}
}
