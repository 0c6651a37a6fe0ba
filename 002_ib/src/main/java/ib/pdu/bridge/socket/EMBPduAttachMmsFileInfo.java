package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.EMBPConst;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 첨부파일 데이터 클래스
 */
public class EMBPduAttachMmsFileInfo {
	/**
	 * Wire layout: 4-byte name length, name, 8-byte content length, content, then optional tagged
	 * fields. Only tag 2010 is understood: a 4-byte tag, a 4-byte key length, then the key.
	 */
	static final Logger logger = LoggerFactory.getLogger(EMBPduAttachMmsFileInfo.class);

	// 첨부파일 이름 길이
	private int attachFileNameLen = -1;

	//첨부파일 이름
	private String attachFileName = null;

	// 첨부파일 데이터 길이
	private int attachFileContentLen = -1;
	
	// 첨부파일 데이터
	private byte[] attachFileContent = null;
	
	//첨부파일 키 길이
	private int attachFileKeyLen = -1;
	
	//첨부파일 키
	private String attachFileKey = null;

	public EMBPduAttachMmsFileInfo() {
		init();
	}
	
	public void init() {
		// A value of -1 marks a length that has not been set or decoded yet.
		attachFileNameLen = -1;
		attachFileName = null;
		attachFileContentLen = -1;
		attachFileContent = null;
		attachFileKeyLen = -1;
		attachFileKey = null;
	}

	public void clear() {
		attachFileNameLen = -1;
		attachFileName = null;
		attachFileContentLen = -1;
		attachFileContent = null;
		attachFileKeyLen = -1;
		attachFileKey = null;
	}
	
	/**
	 * 첨부파일 이름 길이 리턴
	 * 
	 * @return int : 첨부파일 이름 길이
	 */
	public int getAttachFileNameLen() {
		return attachFileNameLen;
	}

	/**
	 * 첨부파일 데이터 길이 리턴
	 * 
	 * @return int : 첨부파일 데이터 길이
	 */
	public int getAttachFileContentLen() {
		return attachFileContentLen;
	}

	/**
	 * 첨부파일 이름 리턴
	 * 
	 * @return String : 첨부파일 이름
	 */
	public String getAttachFileName() {
		return attachFileName;
	}

	/**
	 * 첨부파일 데이터를 리턴
	 * 
	 * @return byte[] : 첨부파일 데이터
	 */
	public byte[] getAttachFileContent() {
		return attachFileContent;
	}

	/**
	 * 첨부파일 이름과 길이 설정
	 * 
	 * @param attachFileName
	 *            첨부파일 이름
	 */
	public void setAttachFileNameString(String attachFileName) {
		this.attachFileName = attachFileName;
		// The length is counted in default-charset bytes, not characters, and encode writes
		// exactly this many bytes for the name. A null name throws here.
		this.attachFileNameLen = attachFileName.getBytes().length;
	}

	/**
	 * 첨부파일 데이터와 길이 설정
	 * 
	 * @param attachFileContent
	 *            첨부파일 데이터
	 */
	public void SetAttachFileContent(byte[] attachFileContent) {
		this.attachFileContent = attachFileContent;
		// A null array throws here. The stored length always comes from the array itself.
		this.attachFileContentLen = attachFileContent.length;
	}
	
	/**
	 * 첨부파일 키 리턴
	 * 
	 * @return String : 첨부파일 키
	 */
	public String getAttachFileKey() {
		return attachFileKey;
	}

	/**
	 * 첨부파일 키와 길이 설정
	 * 
	 * @param attachFileKey
	 *            첨부파일 키
	 */
	public void setAttachFileKey(String attachFileKey) {
		this.attachFileKey = attachFileKey;
		this.attachFileKeyLen = StringUtil.getByteLength(attachFileKey);
	}

	/**
	 * 첨부파일 키 데이터 길이 리턴
	 * 
	 * @return int : 첨부파일 키 데이터 길이
	 */
	public int getAttachFileKeyLen() {
		return attachFileKeyLen;
	}
	
	/**
	 * ByteBuffer 로부터 디코딩
	 * 
	 * @param buf
	 *            대상 ByteBuffer
	 * @return int 처리된 바이트 길이
	 */
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize = 0;
		try{
			// 첨부파일 이름 길이
			attachFileNameLen = NIOAsciiUtil.getInt(buf, 4);
			decodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, decodeSize, buf.remaining());
			}
			
			// 첨부파일 이름
			attachFileName = NIOAsciiUtil.getString(buf, attachFileNameLen);
			decodeSize += attachFileNameLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileName={}] {}/{}", attachFileName, decodeSize, buf.remaining());
			}
			
			// 첨부파일 데이터 길이
			attachFileContentLen = NIOAsciiUtil.getInt(buf, 8);
			decodeSize += 8;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileContentLen={}] {}/{}", attachFileContentLen, decodeSize, buf.remaining());
			}
			
			// 첨부파일 데이터
			attachFileContent = NIOAsciiUtil.getBytes(buf, attachFileContentLen);
			decodeSize += attachFileContentLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileContent] {}/{}", attachFileContent, decodeSize, buf.remaining());
			}
			
			
			// Optional fields are read until the buffer is empty, so an entry at the end of the
			// buffer needs no trailing tag. A repeated 2010 tag overwrites the earlier key.
			while(buf.hasRemaining()){
				// 어태치 파일 키의 필드구분 tag
				int optionalFieldCode = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				logger.debug("[OptionalCode={}] {}/{}", optionalFieldCode, decodeSize, buf.remaining());
				
				if(optionalFieldCode == 2010){
					// 어태치 파일 키의 길이
					attachFileKeyLen = NIOAsciiUtil.getInt(buf, 4);
					decodeSize += 4;
					if (logger.isDebugEnabled()) {
						logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, decodeSize, buf.remaining());
					}
					
					// 첨부파일 키
					attachFileKey = NIOAsciiUtil.getString(buf, attachFileKeyLen);
					decodeSize += attachFileKeyLen;
					if (logger.isDebugEnabled()) {
						logger.debug("[attachFileKey={}] {}/{}", attachFileKey, decodeSize, buf.remaining());
					}
				}else{
					// This is not a key tag. Step back over the 4 tag bytes so the caller reads
					// them as the start of the next field.
					buf.position(buf.position()-4);
					break;
				}
			}
			
			return decodeSize;
			
		}catch(Exception e){
			throw new PduException("Exception occurred when decoding.", e);
		}
	}

	/**
	 * ByteBuffer 에 인코딩
	 * 
	 * @param buf
	 *            대상 ByteBuffer
	 * @return int 처리된 바이트 길이
	 */
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		try{
			// 첨부파일 이름의 길이
			NIOAsciiUtil.putInt(buf, attachFileNameLen, 4);
			encodeSize += 4;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, encodeSize, buf.remaining());
			}
			
			// 첨부파일 이름
			NIOAsciiUtil.putString(buf, attachFileName, attachFileNameLen);
			encodeSize += attachFileNameLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileName={}] {}/{}", attachFileName, encodeSize, buf.remaining());
			}
			
			// 첨부파일 데이터 길이
			NIOAsciiUtil.putInt(buf, attachFileContentLen, 8);
			encodeSize += 8;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileContentLen={}] {}/{}", attachFileContentLen, encodeSize, buf.remaining());
			}
			
			// 첨부파일 데이터
			NIOAsciiUtil.putBytes(buf, attachFileContent, attachFileContentLen);
			encodeSize += attachFileContentLen;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileContent] {}/{}", encodeSize, buf.remaining());
			}
			
			//첨부파일 키
			if (attachFileKey != null && attachFileKey.length() > 0 && attachFileKeyLen > 0) {
				// 어태치 파일 키의 필드구분 tag
				NIOAsciiUtil.putInt(buf, EMBPConst.OPTIONAL_INTERNAL_ATTACH_FILE_KEY_TAG, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[OPTIONAL_INTERNAL_ATTACH_FILE_KEY_TAG={}] {}/{}", 
							2010, encodeSize, buf.remaining());
				}
				
				// 어태치 파일 키의 길이
				NIOAsciiUtil.putInt(buf, attachFileKeyLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, encodeSize, buf.remaining());
				}
				
				// 첨부파일 키
				NIOAsciiUtil.putString(buf, attachFileKey, attachFileKeyLen);
				encodeSize += attachFileKeyLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKey={}] {}/{}", attachFileKey, encodeSize, buf.remaining());
				}
			}
		
			return encodeSize;
			
		}catch(Exception e){
			throw new PduException("Exception occurred when encoding.", e);
		}
	}
	
	/**
	 * Pdu가 가진 정보의 길이를 계산한다.
	 * @return	pdu가 가진 정보의 길이
	 */
	public int getLength() {
		
	    int len = 0;
	    
	    // Example: a 5-byte name, 100-byte content and 10-byte key give 4+5+8+100+8+10 = 135.
	    len += 4;
	    len += attachFileNameLen;
	    len += 8;
	    len += attachFileContentLen;
		
		//첨부파일 키
		if (attachFileKey != null && attachFileKey.length() > 0 && attachFileKeyLen > 0) {
			// These are the tag and key length fields, 4 bytes each. The condition mirrors encode,
			// so the result equals the bytes actually written.
			len += 8;
			len += attachFileKeyLen;
		}
		
		return len;
	}
	
	/**
	 * PDU 속성 값에 오류가 있는지 체크한다.
	 * 
	 * @return int : 속성 에러 코드
	 */
	public int check() {
		
		// Returns 1012 when the name is missing or its length is under 1, 1013 when the content is
		// missing or empty, and 1000 otherwise.
		if (attachFileName == null || attachFileName.length() < 0 || attachFileNameLen < 1) {
		    return 1012;
		}
		if (attachFileContent == null || attachFileContent.length < 1 || attachFileContentLen < 1) {
		    return 1013;
		}
		return 1000;
	}
}
