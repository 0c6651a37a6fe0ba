package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * 공개키 응답 PDU
 */
public class IBPduPublicKeyRes extends IBPdu {
	
	private IBField publicKey;
	/**
	 * randomValue and serverTime stay -1 until decodePacket() runs.
	 */
	private int randomValue;
	private int serverTime;
	
	/**
	 * 공개키 응답 생성자
	 */
	public IBPduPublicKeyRes() {
		init();
	}
	
	/**
	 * 초기화
	 */
	public void init() {
		super.init();
		publicKey = null;
		randomValue = -1;
		serverTime = -1;
	}
	
	/**
	 * clear
	 */
	public void clear() {
		super.clear();
		publicKey = null;
		randomValue = -1;
		serverTime = -1;
	}

	/**
	 * 공개키를 설정(필드형태)
	 * @param publicKey 공개키
	 */
	public void setPublicKey(IBField publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * 공개키 필드 반환
	 * @return 공개키 
	 */
	public IBField getPublicKey() {
		return publicKey;
	}

	/**
	 * 난수값을 설정
	 * @param randomValue 난수값
	 */
	public void setRandomValue(int randomValue) {
		this.randomValue = randomValue;
	}

	/**
	 * 난수값을 반환
	 * @return 난수값
	 */
	public int getRandomValue() {
		return randomValue;
	}

	/**
	 * 서버 타임스템프를 설정
	 * @param serverTime 서버 타임스템프
	 */
	public void setServerTime(int serverTime) {
		this.serverTime = serverTime;
	}

	/**
	 * 서버 타임스템프를 반환
	 * @return 서버 타임스템프
	 */
	public int getServerTime() {
		return serverTime;
	}

	/**
	 * PUBLIC_KEY_RES 패킷 길이 반환 (헤더 제외, 현재 설정된 최대 길이)
	 * @return 헤더를 제외한 패킷 최대 길이
	 */
	public int length() {
		// nothing to implement in Client
		return 0;
	}
	
	/**
	 * PUBLIC_KEY_RES 패킷 생성
	 * @return 패킷 buffer
	 */
	public byte[] encodePacket() throws PduException {
		// nothing to implement in Client
		return null;
	}
	
	/**
	 * 수신받은 PUBLIC_KEY_RES 패킷을 분석하여 필드값 해석
	 */
	public boolean decodePacket() throws PduException {
		int pos = 0;
		
		// decode publicKey field
		publicKey = getNextTLV( pos, 2 );
		// Step past the whole TLV, not just the key bytes, so the next read starts right after the
		// key.
		pos += publicKey.getTLVLength(2);
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_RES] pos: {}, decoded publicKey: {}", pos, publicKey.getHex() );
		}

		// decode random value
		randomValue = ByteUtil.getInt(getNext( pos, 4 ), 0);
		pos += 4;
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_RES] pos: {}, decoded randomValue: {}", pos, randomValue );
		}
		
		// decode server time
		serverTime = ByteUtil.getInt(getNext( pos, 4 ), 0);
		pos += 4;
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_RES] pos: {}, decoded serverTime: {}", pos, serverTime );
		}
		
		return true;
	}
}
