/*
 * Requests the server's public key. The message is only the common header with no body fields, and
 * init and clear just set its PDU type.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 본 클래스는 키교환 요청(주로 server쪽에서 사용)하기 위한 PDU 클래스이다.
 * </pre>
 */
public class MMGPduPublicKeyReq extends MMGPdu {


	/* Logger */
	static final Logger logger = LoggerFactory.getLogger(MMGPduPublicKeyReq.class);

	/**
	 * 기본 생성자
	 */
	public MMGPduPublicKeyReq() {
		init();
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_PUBLIC_KEY_REQ);
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void clear() {
		super.clear();
		setPduType(MMGPConst.PT_PUBLIC_KEY_REQ);
	}

	@Override
	public int decode(final ByteBuffer buf) throws PduException {		

		int decodeSize	=	0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		// decode consumes only the header and returns its size; any further bytes in the buffer
		// are left unread.
		decodeSize	+=	decodeHeader(buf);
		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(final ByteBuffer buf) throws PduException {
		int encodeSize 	=	0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		// Body length is set before encodeHeader runs, because the header carries that length.
		setBodyLength();

		encodeSize	+=	encodeHeader(buf);

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int getLength() {
		int length = 0;
		return length;
	}	
}
