package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

/**
 * <pre>
 * 암호화 요청 PDU 의 상위 클래스 (RUN_INFO, AUTH_CLIENT, PUBLIC_KEY_REG)
 * 본문이 대칭키로 암호화되어 있으므로 키를 받는 decode/encode 만 사용한다.
 * </pre>
 */
public abstract class MMGPduCryptoReq extends MMGPdu {

	/**
	 * <pre>
	 * 서버 개인키로 대칭키를 복원하여 디코딩한다.
	 * </pre>
	 */
	public abstract int decode(ByteBuffer buf, byte[] serverPriKey) throws PduException;

	/**
	 * <pre>
	 * 대칭키로 본문을 암호화하여 인코딩한다.
	 * </pre>
	 */
	public abstract ByteBuffer encode(byte[] symmKey) throws PduException;

	@Override
	public int decode(ByteBuffer buf) throws PduException {
		throw new PduException("server private key is required: use decode(buf, serverPriKey)");
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		throw new PduException("symmetric key is required: use encode(symmKey)");
	}

	/**
	 * <pre>
	 * 마지막으로 인코딩/디코딩한 헤더 기준 전체 길이
	 * </pre>
	 */
	@Override
	public int getLength() {
		return getHeaderLength() + Math.max(bodyLength, 0);
	}
}
