package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report response body, after the header: a 4-byte mtResCode, then a 20-byte fixed rsId, then a
 * clientMsgKey TLV with a 2-byte length. decode, encode and getLength must all follow this same
 * order and these sizes.
 */
public class MMGPduMtReportRes extends MMGPdu {
	static final Logger logger = LoggerFactory.getLogger(MMGPduMtReportRes.class);

	private int mtResCode = -1;
	private String rsId = null;
	private String clientMsgKey = null;

	public MMGPduMtReportRes() {
		init();
	}

	/**
	 * -1 and null mark a field as unset. The PDU type is set after super.init(), so this class's
	 * type is the one the object carries afterwards.
	 */
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_EMMA_MT_REPORT_RES);

		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	public void clear() {
		super.clear();
		// Same reset as init(); the PDU type is set again after super.clear() so the instance
		// keeps this class's type.
		setPduType(MMGPConst.PT_EMMA_MT_REPORT_RES);

		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	public int getMtResCode() {
		return mtResCode;
	}

	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	/**
	 * 본 메소드는 버퍼(ByteBuffer)로 부터 메시지(PDU)를 디코드하기 위해 사용된다. PDU 클래스
	 * 개발자는 본 메소드를 상속받아 PDU의 멤버 변수 값을 디코드하여야 한다. 본 메소드는 메소드 수행 결과
	 * 해당 PDU를 디코드하는데 소비한 버퍼 바이트 크기를 반환하여야 한다.
	 * 
	 * 만약 해당 PDU에 정의된 변수대로 디코드를 진행하던 중 부족한 상황이 발생할 경우, PduException
	 * 예외를 발생하도록 구현하여야 한다.
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;

		logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());

		// PDU 헤더 디코드한다.
		decodeSize += decodeHeader(buf);

		// Header decoding sits before the try, so only body failures are wrapped by
		// createPduException together with the bytes consumed so far.
		try {
			// mtResCode를 디코드한다.
			mtResCode = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[mtResCode={}] {}/{}",
					mtResCode, decodeSize, buf.remaining());

			// rsId를 디코드한다.
			rsId = NIOUtil.getString(buf, 20);
			// rsId always takes 20 bytes on the wire, whatever the string's length.
			decodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[rsId={}] {}/{}",
					rsId, decodeSize, buf.remaining());

			// clientMsgKey를 디코드한다.
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			// The count comes from the decoded string, so it must match the bytes getTLVString
			// actually consumed.
			decodeSize += getTLVLength(2, clientMsgKey);
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}",
					clientMsgKey, decodeSize, buf.remaining());

		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());

		return decodeSize;
	}

	/**
	 * 본 메소드는 메시지(PDU)를 버퍼(ByteBuffer)에 인코드하기 위해 사용된다. 본 메소드는 메소드 수행 결과
	 * 해당 PDU를 인코드하는데 사용한 버퍼 바이트 크기를 반환한다.
	 * 
	 * 인코드를 진행하던 중 오류가 발생할 경우, PduException 예외를 발생한다.
	 */
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;

		logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());

		// PDU 헤더 인코드한다.
		encodeSize += encodeHeader(buf);

		try {
			// mtResCode를 인코드한다.
			NIOUtil.putInt(buf, mtResCode);
			encodeSize += 4;
			if (logger.isDebugEnabled()) logger.debug("[mtResCode={}] {}/{}",
					mtResCode, encodeSize, buf.remaining());

			// rsId를 인코드한다.
			NIOUtil.putString(buf, rsId, 20);
			encodeSize += 20;
			if (logger.isDebugEnabled()) logger.debug("[rsId={}] {}/{}",
					rsId, encodeSize, buf.remaining());

			// clientMsgKey를 인코드한다.
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			if (logger.isDebugEnabled()) logger.debug("[clientMsgKey={}] {}/{}",
					clientMsgKey, encodeSize, buf.remaining());
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}

		logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());

		return encodeSize;
	}

	/**
	 * 본 메소드는 PDU 인스턴스를 인코드했을 때, 그 인스턴스를 인코드하는데 소비하는 버퍼 바이트 크기를
	 * 반환하는데 사용된다. 반환하는 크기는, encode 메소드가 반환하는 바이트 크기와 반드시 일치하여야
	 * 한다.
	 */
	public int getLength() {
		int length = 0;

		length += getHeaderLength();
		// Worked: after the header, the fixed body is 4 + 20 = 24 bytes, plus the clientMsgKey
		// TLV.
		length += 4;
		length += 20;
		length += getTLVLength(2, clientMsgKey);

		return length;
	}
}
