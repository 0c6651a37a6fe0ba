package ib.pdu;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

/**
 * IBPdu NIO Coding 를 위한 인터페이스이다.
 * 
 */
public interface IBEncodable
{
	/**
	 * PDU 를 ByteBuffer 로 변환하여 반환한다.
	 * @return
	 * @throws PduException
	 */
	ByteBuffer encode() throws PduException;
	
	/**
	 * PDU 를 ByteBuffer 에 인코딩한다.
	 * @param buf
	 * @return
	 * @throws PduException 
	 */
	int encode(ByteBuffer buf) throws PduException;
	
	/**
	 * PDU 를 ByteBuffer 에 디코딩한다. 
	 * @param buf
	 * @return
	 */
	int decode(ByteBuffer buf) throws PduException;

	/**
	 * PDU 의 전체 Byte 사이즈를 반환한다.
	 * @return
	 */
	int getLength();
}
