/*
 * Request PDU that carries one MMS attachment. After the common header it holds a file name and
 * the file content, each preceded by its length in a fixed-width field of 4 and 8 bytes. The
 * setters derive each length from the byte count of the value, so getLength, encode and decode
 * agree on the layout. decode checks each length against the unread bytes before reading. check
 * returns a result code for a missing name or content, while validate checks only the header.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMBPduMmsFileReq extends EMBPdu {

	static final Logger logger = LoggerFactory.getLogger(EMBPduMmsFileReq.class);

    /**
     * Both lengths stay -1 until a setter or decode fills them; init and clear reset them to -1.
     */
    private int attachFileNameLen = -1; // 4
    private String attachFileName = null; // MMS 파일이름 (attachFileNameLen)
  
    private int attachFileContentLen = -1; // 8
    private byte[] attachFileContent = null; // MMS 첨부파일 데이터 (attachFileContentLen)	
    
    public EMBPduMmsFileReq() {
    	init();
    }

	@Override
	public void init() {
		super.init();
	    this.setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_REQ);
	    this.setPduVersion(101);
	    attachFileNameLen = -1;
	    attachFileName = null;
	    
	    attachFileContentLen = -1;
	    attachFileContent = null;
	}

	@Override
	public void clear() {
		super.clear();
	    this.setPduType(EMBPConst.PDU_TYPE_MT_MMS_FILE_REQ);
	    this.setPduVersion(101);
	    attachFileNameLen = -1;
	    attachFileName = null;
	    
	    attachFileContentLen = -1;
	    attachFileContent = null;
	}
    
    public int getAttachFileNameLen() {
		return attachFileNameLen;
	}

    public int getAttachFileContentLen() {
		return attachFileContentLen;
	}

    public String getAttachFileName() {
		return attachFileName;
	}

    /**
     * The name must not be null. Its length is its byte count in the default charset, so a name
     * with multibyte characters has a length above its character count.
     */
    public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
		this.attachFileNameLen = attachFileName.getBytes().length;
	}

    public byte[] getAttachFileContent() {
		return attachFileContent;
	}

    /**
     * The array is kept as given; content must not be null, because its length is read here.
     */
    public void setAttachFileContent(byte[] attachFileContent) {
		this.attachFileContent = attachFileContent;
		this.attachFileContentLen = attachFileContent.length;
	}

	@Override
	public void validate() throws PduException {
		validateHeader();
	}
	
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		
		int decodeSize = 0;
        logger.debug("-- DECODE START {}/{}", decodeSize, buf.remaining());
        validate();
		decodeSize += super.decodeHeader(buf);
        
		try {
			
	        /** 파일 이름 길이 */
			attachFileNameLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, decodeSize, buf.remaining());				
			checkFieldLength("attachFileNameLen", attachFileNameLen, buf);

            /** 파일 이름 */
			attachFileName = NIOAsciiUtil.getString(buf, attachFileNameLen).trim();
			decodeSize += attachFileNameLen;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileName={}] {}/{}", attachFileName, decodeSize, buf.remaining());				

	        /** 파일 내용 길이 */
			attachFileContentLen = NIOAsciiUtil.getInt(buf, 8);
			decodeSize += 8;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileContentLen={}] {}/{}", attachFileContentLen, decodeSize, buf.remaining());				
			// The content length is checked against the bytes left, so a length larger than the
			// buffer fails before any content is read.
			checkFieldLength("attachFileContentLen", attachFileContentLen, buf);

            /** 파일 내용 */
			attachFileContent = NIOAsciiUtil.getBytes(buf, attachFileContentLen);
			decodeSize += attachFileContentLen;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileContent] {}/{}", attachFileContent, decodeSize, buf.remaining());				

		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}
		
		// The header is validated again once the whole body has been read.
		validate();
        logger.debug("-- DECODE END {}/{}", decodeSize, buf.remaining());
        
		return decodeSize;
	}

	/**
	 * Throws IllegalArgumentException for a negative length or one beyond the unread bytes; decode
	 * catches it and rethrows it as a PduException.
	 */
	private static void checkFieldLength(String name, int len, ByteBuffer buf) {
		if (len < 0 || len > buf.remaining()) {
			throw new IllegalArgumentException("invalid " + name + ": " + len + " (remaining " + buf.remaining() + ")");
		}
	}

	@Override
	public int encode(ByteBuffer buf) throws PduException {
		// With no version given, version 101 is used.
		return this.encode(buf, 101);
	}

	@Override
	public int decode(ByteBuffer buf, int version) throws PduException {
		return this.decode(buf);
	}

	@Override
	public int encode(ByteBuffer buf, int version) throws PduException {

		int encodeSize = 0;
	    setBodyLength();
        logger.debug("-- ENCODE START {}/{}", encodeSize, buf.remaining());
        
		encodeSize += super.encodeHeader(buf, version);

		try {
			
	        /** 파일 이름 길이 */
			NIOAsciiUtil.putInt(buf, this.attachFileNameLen, 4);
			encodeSize += 4;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, encodeSize, buf.remaining());				

            /** 파일 이름 */
			NIOAsciiUtil.putString(buf, this.attachFileName, this.attachFileNameLen);
			encodeSize += attachFileNameLen;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileName={}] {}/{}", attachFileName, encodeSize, buf.remaining());				

	        /** 파일 내용 길이 */
			NIOAsciiUtil.putInt(buf, this.attachFileContentLen, 8);
			encodeSize += 8;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileContentLen={}] {}/{}", attachFileContentLen, encodeSize, buf.remaining());				

            /** 파일 내용 */
			NIOAsciiUtil.putBytes(buf, this.attachFileContent, this.attachFileContentLen);
			encodeSize += attachFileContentLen;
	        if (logger.isDebugEnabled()) logger.debug("[attachFileContent] {}/{}", attachFileContent, encodeSize, buf.remaining());				

		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		
		// encode validates only after the body is written, while decode validates both before and
		// after.
		validate();
        logger.debug("-- ENCODE END {}/{}", encodeSize, buf.remaining());
	      
		return encodeSize;

	}

	// 1000: ok, 1014: missing file name, 1015: missing file content
	public int check() {
		if (attachFileName == null || attachFileName.length() < 1 || attachFileNameLen < 1) {
			return 1014;
		}

		if (attachFileContent == null || attachFileContent.length < 1 || attachFileContentLen < 1) {
			return 1015;
		}

		return 1000;
	}
	
	@Override
	public int getLength() {
		// Example: name "a.jpg" (5 bytes) and 1000 content bytes give the header + 4 + 5 + 8 +
		// 1000, that is the header + 1017.
		int length = 0;
		// 헤더길이
		length += super.getHeaderLength();

		/** 파일 이름 길이 */
		length += 4;
		
		/** 파일 이름 */
		length += attachFileNameLen;

		/** 파일 내용 길이 */
		length += 8;
		
		/** 파일 내용 */
		length += attachFileContentLen;
		
		return length;
	}

	@Override
	public int getLength(int version) {
		return this.getLength();
	}
}
