package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class MMGPStructContentInfo represents EMMA3 Struct ContentInfo
 * 
 */
public class MMGPStructContentInfo extends MMGPStruct {
	static final Logger logger = LoggerFactory.getLogger(MMGPStructContentInfo.class);

	// member variables......................................................
	/*
	 * contentType (INT)
	 * content (4-byte length + string value)
	 */
	private int contentType = -1;
	private String content = null;

	/**
	 * creates a new object and sets all member variables to the defined defaults.
	 */
	public MMGPStructContentInfo() {
		init();
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void init() {
		super.init();
		contentType = -1;
		content = null;
	}

	/**
	 * sets all member variables to the defined defaults.
	 */
	public void clear() {
		super.clear();
		contentType = -1;
		content = null;
	}

	// getters and setters......................................................
	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// enDecoding and length................................................
	/**
	 * MMGPStructContentInfo에 속해 있는 TLV의 Tag Code 확인한 후 그에 따른 데이터를 추출한다.
	 * 
	 * @param tagCode
	 *            TLV에 대한 TagCode
	 * @param value
	 *            추출한 데이터
	 * 
	 * @return 디코딩한 크기
	 * @exception PduException
	 *                PDU 검증결과 데이터 구조가 알맞지 않을 경우 발생한다.
	 */
	public int decodeTag(int tagCode, byte[] value) throws PduException {

		int decodeSize = 0;

		// A TC_CONTENT value is the bare content text with no type field, so contentType is set to
		// 0 and the string is built with the platform default charset. Any other tag's value is
		// decoded as a full struct: type, then content with a 4-byte length.
		if (tagCode == MMGPConst.TC_CONTENT) {
			// contentType.............................................................
			contentType = 0;
			if (logger.isDebugEnabled())
				logger.debug("[contentType={}] {}/{}", contentType, decodeSize);

			// content.............................................................
			content = new String(value);
			decodeSize += 4 + StringUtil.getByteLength(content);
			if (logger.isDebugEnabled())
				logger.debug("[content={}] {}/{}", content, decodeSize);

		} else {
			// put Bytes.................................................
			decodeSize += putBytes(value);
		}

		return decodeSize;
	}

	/**
	 * MMGPStructContentInfo의 ByteBuffer(NIO) 데이터를 추출한다.
	 * 
	 * @param buf
	 *            ByteBufferNIO 객체
	 * 
	 * @return 디코딩한 크기
	 * @exception PduException
	 *                PDU 검증결과 데이터 구조가 알맞지 않을 경우 발생한다.
	 */
	public int decode(ByteBuffer buf) throws PduException {

		int decodeSize = 0;
		try {
            // contentType.............................................................
			contentType = NIOUtil.getInt(buf);
			decodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[contentType={}] {}/{}", contentType, decodeSize, buf.remaining());

			// content.............................................................
			content = NIOUtil.getLVString(buf, 4);
			// Content uses a 4-byte length prefix, unlike the 2-byte strings in the attachment
			// structs. Content "hello" gives 4 + 4 + 5 = 13 bytes in all.
			decodeSize += 4 + StringUtil.getByteLength(content);
			if (logger.isDebugEnabled())
				logger.debug("[content={}] {}/{}", content, decodeSize, buf.remaining());

		} catch (Exception e) {
			// Any failure, including a short buffer, becomes a PduException carrying the offset
			// reached.
			throw BridgePdu.createPduException(e, buf, decodeSize, "decoding");
		}

		return decodeSize;
	}

	/**
	 * MMGPStructContentInfo의 데이터를 ByteBuffer(NIO)에 기록한다.
	 * 
	 * @param buf
	 *            ByteBufferNIO 객체
	 * 
	 * @return 인코딩한 크기
	 * @exception PduException
	 *                인코딩 중 오류가 발생할 경우 발생한다.
	 */
	public int encode(ByteBuffer buf) throws PduException {

		int encodeSize = 0;
		try {
			// contentType.............................................................
			NIOUtil.putInt(buf, contentType);
			encodeSize += 4;
			if (logger.isDebugEnabled())
				logger.debug("[contentType={}] {}/{}", contentType, encodeSize, buf.remaining());

			// content.............................................................
			NIOUtil.putLVString(buf, 4, content);
			encodeSize += 4 + StringUtil.getByteLength(content);
			if (logger.isDebugEnabled())
				logger.debug("[content={}] {}/{}", content, encodeSize, buf.remaining());

		} catch (SysException e) {
			// Only SysException is wrapped here. Runtime exceptions from encoding propagate as
			// they are.
			throw BridgePdu.createPduException(e, buf, encodeSize, "encoding");
		}

		return encodeSize;
	}

	/**
	 * MMGPStructContentInfo의 크기를 계산한다.
	 * 
	 * @return 데이터 크기
	 */
	public int getLength() {

		// The length is the type INT, the 4-byte length and the content bytes. It must stay equal
		// to what encode() writes, because encode() allocates its buffer from this value.
		int length = 0;

		// contentType..........................................
		length += 4;

		// content..........................................
		length += 4 + StringUtil.getByteLength(content);

		return length;
	}

}
