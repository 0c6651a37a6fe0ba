package ib.pdu.emma;

import ib.frame.exception.PduException;

/**
 * 공개키 요청 PDU
 */
public class IBPduPublicKeyReq extends IBPdu {

	/**
	 * PUBLICKEY_REQ 패킷 생성용 생성자
	 */
	public IBPduPublicKeyReq() {
		init();
	}
	
	/**
	 * body 값들을 초기화한다.
	 */
	public void init() {
		super.init();
	}

	/**
	 * body 값, 내부 패킷 버퍼값 초기화
	 */
	public void clear() {
		super.clear();
	}
	
	/**
	 * PUBLIC_KEY_REQ 패킷 길이 반환 (헤더 제외, 최대 길이)
	 * @return 헤더를 제외한 패킷 최대 길이
	 */
	public int length() {
		// The request has no body, so encodePacket() sends only the 8-byte head with a body length
		// of 0.
		bodyLen = 0;
		return bodyLen;
	}
	
	/**
	 * PUBLICKEY_REQ 패킷 생성
	 * @return 패킷 buffer
	 */
	public byte[] encodePacket() throws PduException {
		int len = 8 + length();
		
		sendBuf = new byte[len];

		encodeHead(sendBuf, 0, PduConst.PT_PUBLIC_KEY_REQ, len - 8 );
		return sendBuf;
	}

	/**
	 * PUBLIC_KEY_REQ 패킷은 decode 하지 않으므로 본 클래스에는 구현하지 않음.
	 */
	public boolean decodePacket() throws PduException {
		return true;
	}

}
