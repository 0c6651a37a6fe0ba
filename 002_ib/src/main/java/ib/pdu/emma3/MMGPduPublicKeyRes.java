/*
 * Carries the server's reply to a public key request: after the header come the RSA public key as
 * a tag with a 2-byte length, then a random value and the server time. decode and encode handle
 * these three fields in that fixed order, and getLength adds their sizes to the header length.
 * Defaults are a null key and -1 for both numbers, and init and clear restore them.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 본 클래스는 키요청에 의한 응답을 담당하는 PDU 클래스이다.
 * </pre>
 */
public class MMGPduPublicKeyRes extends MMGPdu {


	/* Logger */
	static final Logger logger = LoggerFactory.getLogger(MMGPduPublicKeyRes.class);

	/**
	 * RSA Public key
	 */
	private byte[] publicKey	= null;

	/**
	 * Server에서 생성한 Random Data
	 */
	private int randomValue	= -1;

	/**
	 * Server의 현재 시간
	 */
	private int serverTime		= -1;

	/**
	 * 서버 공개키 얻기
	 */
	public byte[] 	getPublicKey() 					{ return publicKey; }

	/**
	 * 서버 공개키 저장
	 * @param arg 서버 공개키값
	 */
	public void 	setPublicKey(final byte[] arg ) { publicKey = arg; }

	/**
	 * Random 값 얻기
	 * @return random 값
	 */
	public int 	getRandomValue() 					{ return randomValue; }

	/**
	 * Random 값 저장
	 * @param arg random 값
	 */
	public void 	setRandomValue(final int arg) 	{ randomValue = arg; }

	/**
	 * Server's Time 얻기
	 * @return Server's Time
	 */
	public int 	getServerTime() 					{ return serverTime; }

	/**
	 * Server's Time 저장
	 * @param arg Server's Time
	 */
	public void setServerTime(final int arg ) 	{ serverTime = arg;	}

	/**
	 * 기본 생성자
	 */
	public MMGPduPublicKeyRes() {
		init();
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_PUBLIC_KEY_RES);
		publicKey 	= null;
		randomValue 	= -1;
		serverTime 	= -1;
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void clear() {
		super.clear();
		setPduType(MMGPConst.PT_PUBLIC_KEY_RES);
		publicKey 	= null;
		randomValue 	= -1;
		serverTime 	= -1;
	}

	@Override
	public int decode(final ByteBuffer buf) throws PduException {		

		int decodeSize	=	0;
		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
		decodeSize	+=	decodeHeader(buf);

		try {
			// Fields are read in the order encode writes them: key TLV, random value, server time.
			// The two methods must stay in step.
			publicKey	= NIOUtil.getTLVBytes(buf, MMGPConst.TC_PUBLIC_KEY, 2);
			decodeSize += getTLVLength(2, publicKey);
			if(logger.isDebugEnabled()) { logger.debug("[publicKey={}] {}/{}", decodeSize, buf.remaining()); }
			
			// Each number counts as four bytes toward decodeSize, matching encode and getLength.
			randomValue = NIOUtil.getLong(buf);
			decodeSize += 4;		    	
			if(logger.isDebugEnabled()) { logger.debug("[randomValue={}] {}/{}", randomValue, decodeSize, buf.remaining()); }

			serverTime = NIOUtil.getLong(buf);
			decodeSize += 4;
			if(logger.isDebugEnabled()) { logger.debug("[serverTime={}] {}/{}", serverTime, decodeSize, buf.remaining()); }
		} catch (Exception e) {
			// Any read error, such as a buffer shorter than these fields, is wrapped with the
			// buffer and the bytes decoded so far.
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
		return decodeSize;
	}

	@Override
	public int encode(final ByteBuffer buf) throws PduException {
		int encodeSize 	=	0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		encodeSize += encodeHeader(buf);
		try {
			// The key set by setPublicKey is written first, and the buffer needs room for
			// getLength() bytes from its current position.
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_PUBLIC_KEY, 2, publicKey);
			encodeSize += getTLVLength(2, publicKey);
			if(logger.isDebugEnabled()) { logger.debug("[publicKey] {}/{}", encodeSize, buf.remaining()); }

			NIOUtil.putLong(buf, randomValue);
			encodeSize += 4;
			if(logger.isDebugEnabled()) { logger.debug("[randomValue={}] {}/{}", randomValue, encodeSize, buf.remaining()); }
			
			NIOUtil.putLong(buf, serverTime);
			encodeSize += 4;
			if(logger.isDebugEnabled()) { logger.debug("[serverTime={}] {}/{}", serverTime, encodeSize, buf.remaining()); }
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
		return encodeSize;
	}

	@Override
	public int getLength() {
		int length = 0;

		// Header, key TLV, then 4 + 4 for the random value and server time, the same counts that
		// encode adds.
		length += getHeaderLength();
		length += getTLVLength(2, publicKey);
		length += 4;
		length += 4;

		return length;
	}	
}
