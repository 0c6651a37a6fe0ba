/*
 * Carries the server's answer to a key registration request: after the common header it holds a
 * single int result code. authResCode starts at -1 and init and clear set it back to -1, so -1
 * means no code has been set or decoded. decode and encode handle the code right after the header
 * and return a byte count, and getLength gives header plus code size.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 본 클래스는 키교환 요청(Registration)에 의한 응답을 담당하는 PDU 클래스이다.
 * </pre>
 */
public class MMGPduPublicKeyRegRes extends MMGPdu {


	/* Logger */
	static final Logger logger = LoggerFactory.getLogger(MMGPduPublicKeyRegRes.class);


	/**
	 * 인증 결과 코드
	 */
	private int 		authResCode = -1;


	/**
	 * 인증정보 오류 코드 얻기
	 * @return 인증정보 오류 코드값
	 */
	public int 	getAuthResCode() 				{ return authResCode; }

	/**
	 * 인증정보 오류 코드 저장
	 * @param arg 인증정보 오류코드값
	 */
	public void setAuthResCode(final int arg) 	{ authResCode = arg; }

	/**
	 * 기본 생성자
	 */
	public MMGPduPublicKeyRegRes() {
		init();
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void init() {
		super.init();
		// The type is set again after the parent reset so the object stays tagged as a
		// registration response.
		setPduType(MMGPConst.PT_PUBLIC_KEY_REG_RES);
		authResCode = -1;
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void clear() {
		super.clear();
		setPduType(MMGPConst.PT_PUBLIC_KEY_REG_RES);
		authResCode = -1;
	}

	@Override
	public int decode(final ByteBuffer buf) throws PduException {		

		int decodeSize	=	0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		decodeSize	+=	decodeHeader(buf);

		try {
			// The code is read as an int right after the header, and nothing beyond it is
			// consumed.
			authResCode = NIOUtil.getInt(buf);
			decodeSize += 8;
			if(logger.isDebugEnabled()) { logger.debug("[authResCode={}] {}/{}", authResCode, decodeSize, buf.remaining()); }
		} catch (Exception e) {
			// Read errors are wrapped with the buffer and the bytes decoded so far.
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(final ByteBuffer buf) throws PduException {
		int encodeSize 	=	0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		encodeSize	+=	encodeHeader(buf);

		try {
			// The buffer must have room past the header for the code; a failed write is reported
			// through createPduException.
			NIOUtil.putInt(buf, authResCode);
			encodeSize += 8;
			if(logger.isDebugEnabled()) { logger.debug("[authResCode={}] {}/{}", authResCode, encodeSize, buf.remaining()); }
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int getLength() {
		int length = 0;

		// Header plus four bytes for the int result code.
		length += getHeaderLength();
		length += 4;

		return length;
	}	
}
