/*
 * Carries the response to an MMS send: after the common header come a 4-byte result code, a fixed
 * 20-byte result id, the client message key as a tag-length-value string with a 2-byte length, and
 * optionally the attachment file key list. encode, decode and getLength walk these fields in the
 * same order, so any change to one field has to be made in all three. mtResCode, rsId and
 * clientMsgKey come from the parent response class; only the attachment list is held here.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Class Name   : MMGPduMtMmsRes
 * Description  : MMS 전송 응답 정보 클래스
 * </pre>
 *
 */
public class MMGPduMtMmsRes extends MMGPduMtRes {
	static final Logger logger = LoggerFactory.getLogger(MMGPduMtMmsRes.class);
	
	// MMS 사용 PDU 필드  
	private MMGPStructAttachFileKeys attachFileKeys = null;
	
	//=============================================================
	// 생성자
	//=============================================================
	public MMGPduMtMmsRes() {
		init();
	}
	
	//=============================================================
	// 공통 함수
	//=============================================================
	@Override
	public void init() {
		super.init();
		setPduType(MMGPConst.PT_EMMA_MT_MMS_RES);
		// A fresh list, so a reference taken from getAttachFileKeys before init no longer affects
		// this PDU.
		attachFileKeys = new MMGPStructAttachFileKeys();
	}
	
	@Override
	public void clear() {
		super.clear();
		// Re-stamps the type after super.clear() so a reused object still encodes as an MMS send
		// response.
		setPduType(MMGPConst.PT_EMMA_MT_MMS_RES);
		// Empties the existing list rather than replacing it, so a reference held from
		// getAttachFileKeys sees the cleared state.
		attachFileKeys.clear();
	}

	//=============================================================
	// getter/setter 함수
	//=============================================================
	public MMGPStructAttachFileKeys getAttachFileKeys() {
		// Returns the live list, so keys added through it change what encode writes and what
		// getLength counts.
		return attachFileKeys;
	}
	
	public void addAttachFileKey(MMGPStructAttachFileKey key) {
		attachFileKeys.addAttachFileKey(key);
	}

	public void setAttachFileKeys(MMGPStructAttachFileKeys key) {
		this.attachFileKeys = key;
	}

	//=============================================================
	// 인코딩/디코딩 함수
	//=============================================================
	@Override
	public int decode(ByteBuffer buf) throws PduException {
		int decodeSize    = 0;
		int fieldTagCode  = 0;
		byte bArrayAttachFileKeys[] = null;
		
		logger.debug("-- DECODE START {}/{}" , decodeSize, buf.remaining());
	   
		// Decoded outside the try block, so a header failure reaches the caller unwrapped by
		// createPduException.
		decodeSize += decodeHeader(buf);
		
		try {    			
			// 전송 응답 코드 디코딩
			mtResCode = NIOUtil.getInt(buf);
			decodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[mtResCode={}] {}/{}", mtResCode, decodeSize, buf.remaining());			
			}
									
			// 결과 아이디 디코딩 
			rsId = NIOUtil.getString(buf, 20);
			decodeSize += 20;
			if(logger.isDebugEnabled()) {
				logger.debug("[rsId={}] {}/{}", rsId, decodeSize, buf.remaining());			
			}
			
			// 클라이언트 메시지 키 디코딩 
			clientMsgKey = NIOUtil.getTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2);
			decodeSize += getTLVLength(2, clientMsgKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, decodeSize, buf.remaining());	
			}
			
			// Everything after the client message key is an optional tagged field, read until the
			// buffer is empty, so buf must end exactly where this PDU ends or trailing bytes are
			// read as a tag.
			while(buf.hasRemaining()) {
				fieldTagCode = NIOUtil.getInt(buf);
				decodeSize += 4;
	    		 
				if(logger.isDebugEnabled()) {
					logger.debug("[fieldTagCode={}] {}/{}", 
							fieldTagCode, 
							decodeSize,
							buf.remaining());
				}
	    		 
				switch (fieldTagCode) {
					// 첨부 파일 키 목록
					case MMGPConst.TC_ATTACH_FILE_KEYS:
						// The 4-byte tag was consumed above, so only the 4-byte length and the
						// data bytes are read here.
						bArrayAttachFileKeys = NIOUtil.getLVBytes(buf, 4);
						decodeSize += getLVLength(4, bArrayAttachFileKeys);
						attachFileKeys.putBytes(bArrayAttachFileKeys);
						if(logger.isDebugEnabled()) {
							logger.debug("[attachFileKeys] {}/{}", decodeSize, buf.remaining());			
						}					
						break;
							
					default :	 
						// Thrown inside the try, so it is caught below and rewrapped with the
						// buffer state and the decoded size.
						throw new PduException("Unknown field tag code. " + fieldTagCode);
				}
			}	        
		} catch (Exception e) {
			// Any failure in the body, including running out of bytes mid-field, becomes one
			// PduException carrying how far decoding got.
			throw createPduException(e, buf, decodeSize, "decoding");
		} 
         
		logger.debug("-- DECODE END {}/{}" , decodeSize, buf.remaining());
         
		return decodeSize;
	}
	 
	@Override
	public int encode(ByteBuffer buf) throws PduException {
		int encodeSize = 0;
		byte bArrAttahFileKeys[] = null;
		 
		logger.debug("-- ENCODE START {}/{}" , encodeSize, buf.remaining());
	   
		encodeSize += encodeHeader(buf);
		
		try {	    
			// 전송 응답 코드 인코딩 
			NIOUtil.putInt(buf, mtResCode);
			encodeSize += 4;
			if(logger.isDebugEnabled()) {
				logger.debug("[mtResCode={}] {}/{}", mtResCode, encodeSize, buf.remaining());			
			}
	    	 	
			// 결과 아이디 인코딩 
			NIOUtil.putString(buf, rsId, 20);
			encodeSize += 20;
			if(logger.isDebugEnabled()) {
				logger.debug("[rsId={}] {}/{}", rsId, encodeSize, buf.remaining());			
			}
			 
			// 클라이언트 메시지 키 인코딩 
			NIOUtil.putTLVString(buf, MMGPConst.TC_CLIENT_MSG_KEY, 2, clientMsgKey);
			encodeSize += getTLVLength(2, clientMsgKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[clientMsgKey={}] {}/{}", clientMsgKey, encodeSize, buf.remaining());
			}
		 
			// 첨부 파일 인코딩 
			if(attachFileKeys != null && attachFileKeys.getAttachFileCnt() > 0) {
				bArrAttahFileKeys = attachFileKeys.getBytes();
				NIOUtil.putTLVBytes(buf, MMGPConst.TC_ATTACH_FILE_KEYS, 4, bArrAttahFileKeys);
				encodeSize += getTLVLength(4, bArrAttahFileKeys);
				if(logger.isDebugEnabled()) {
					logger.debug("[attachFileKeys] {}/{}", encodeSize, buf.remaining());			
				}
			}
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		} 
		 
		logger.debug("-- ENCODE END {}/{}" , encodeSize, buf.remaining());
		 
		return encodeSize;
	}
	 
	@Override
	public int getLength() {
		int length = 0;
		         
		// 헤더 길이 계산
		length += getHeaderLength();
		 
		// 전송 응답 코드 길이 계산 
		length += 4;
		 
		// 결과 아이디 필드 길이 계산 
		length += 20;
		 
		// TLV 문자열 필드 길이 계산 
		length += getTLVLength(2, clientMsgKey);
		 
		// 첨부파일 필드 길이 계산 (태그 + 길이 필드 8바이트 포함)
		if(attachFileKeys != null && attachFileKeys.getAttachFileCnt() > 0) {
			// 8 is the 4-byte tag plus the 4-byte length prefix; a list whose getLength is 30 adds
			// 38 bytes, and this must agree with getTLVLength(4, …) used in encode.
			length += 8 +  attachFileKeys.getLength();
		}
	    return length;
	}
}
