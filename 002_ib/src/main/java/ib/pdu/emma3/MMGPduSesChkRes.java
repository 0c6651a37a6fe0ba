package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session check response PDU. The body holds only the client message key, with no fault info.
 */
public class MMGPduSesChkRes extends MMGPdu {

	final static Logger logger = LoggerFactory.getLogger(MMGPduSesChkRes.class);

	private String clientMsgKey;

	/**
	 * 생성자
	 * 
	 */
	public MMGPduSesChkRes() {
		clientMsgKey = null;
		init();
	}

	/**
	 * PDU 내부 내용 초기화
	 * 
	 */
	public void init() {
		super.init();
		// The type is set after the parent reset, so this object always reports the session check
		// response type.
		setPduType(MMGPConst.PT_SESSION_CHECK_RES);
		clientMsgKey = null;
	}
	
	/**
	 * clear 기존 값들 초기화,
	 */
	@Override
	public void clear() {
		super.clear();
		setPduType(MMGPConst.PT_SESSION_CHECK_RES);
		clientMsgKey = null;
	}

	/**
	 * getClientMsgKey 메시지 키를 반환
	 * 
	 * @return 메시지 키
	 */
	public String getClientMsgKey() {
		return clientMsgKey;
	}

	/**
	 * setClientMsgKey 메시지 키를 설정
	 * 
	 * @param msgKey
	 *            메시지 키
	 */
	public void setClientMsgKey(String msgKey) {
		clientMsgKey = msgKey;
	}

	/**
	 * decode ByteBuffer로 부터 현재 PDU 내부 변수를 초기화 한다.
	 * 변수 초기화 후 PDU 생성자를 이용해 Raw data 의 PDU 를 클래스 내부 변수에 초기화.
	 * 
	 * @param buf
	 *            데이터 Buffer
	 * @return 읽어드린 byte size
	 * 
	 * @throws PduException
	 *             디코딩 오류 발생시
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int size = 0;

		logger.debug("-- DECODE START {}/{}", size, buf.remaining());

		// The header is decoded outside the try block, so header errors are not wrapped by
		// createPduException.
		size += decodeHeader(buf);

		try {
			// The key is the only body field. Bytes left after it are neither read nor counted in
			// the returned size.
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			size += getTLVLength(2, clientMsgKey);
			logger.debug("[clientMsgKey={}] {}/{}", new Object[] { clientMsgKey, size, buf.remaining() });
		} catch (Exception e) {
			throw createPduException(e, buf, size, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", size, buf.remaining());

		return size;
	}

	/**
	 * encode ByteBuffer를 이용해 Raw byte data를 생성한다.
	 * 
	 * @param buf
	 *            작성할 Raw data가 저장될 버퍼
	 * @return 작성된 버퍼 사이즈
	 * 
	 * @throws PduException
	 *             인코딩 오류 발생시
	 */
	public int encode(ByteBuffer buf) throws PduException {
		int size = 0;

		logger.debug("-- ENCODE START {}/{}", size, buf.remaining());

		size += encodeHeader(buf);

		try {
			// The key is written as a TLV with a 2-byte length field, matching the 2 passed to
			// getTLVLength.
			NIOUtil.putTLVString(buf, 25231396, 2, clientMsgKey);
			size += getTLVLength(2, clientMsgKey);

			logger.debug("[clientMsgKey={}] {}/{}", new Object[] { clientMsgKey, size, buf.remaining() });
		} catch (Exception e) {
			throw createPduException(e, buf, size, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", size, buf.remaining());

		return size;
	}

	/**
	 * getLength 현재 PDU의 바이너리 길이 반환한다.
	 * 
	 * @return byte binary length
	 */
	public int getLength() {
		// The length is the header plus the key TLV, since the response has no optional fields.
		int size = 0;

		size += getHeaderLength();
		size += getTLVLength(2, clientMsgKey);

		return size;
	}
}
