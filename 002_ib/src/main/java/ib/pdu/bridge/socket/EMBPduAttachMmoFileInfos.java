/*
 * Holds a list of EMBPduAttachMmoFileInfo entries and converts it to and from a ByteBuffer. The
 * wire layout is a 1-byte count, then for each entry an 8-byte length prefix followed by that
 * entry's own encoding. attachFileCnt follows the list size: add, decode and encode each reset it
 * from the list. getLength predicts the encoded byte count. decode appends to the current list, so
 * call clear or init before decoding into a reused instance.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 어태치파일 정보요청 메시지 클래스
 */
public class EMBPduAttachMmoFileInfos {
	static final Logger logger = LoggerFactory.getLogger(EMBPduAttachMmoFileInfos.class);

	// 어태치파일 갯수
	private int attachFileCnt = 0;

	// 어태치 파일 정보
	private List<EMBPduAttachMmoFileInfo> attachFileInfos = null;

	/**
	 * init must run here, because addAttachFileInfos and decode add to the list that init creates.
	 */
	public EMBPduAttachMmoFileInfos(){
		init();
	}

	/**
	 * 어태치파일 갯수 조회
	 * 
	 * @return 어태치 파일 갯수
	 */
	public int getAttachFileCnt() {
		return attachFileCnt;
	}

	/**
	 * 어태치파일 정보 조회
	 * 
	 * @return 어태치 파일 정보
	 */
	public List<EMBPduAttachMmoFileInfo> getAttachFileInfos() {
		return attachFileInfos;
	}

	/**
	 * 어태치 파일 정보 설정
	 * 
	 * @param attachFileInfo
	 *            어태치 파일 정보
	 */
	public void addAttachFileInfos(EMBPduAttachMmoFileInfo attachFileInfo) {
		attachFileInfos.add(attachFileInfo);
		// Taking the count from the list keeps the two in step, even when the same entry is added
		// twice.
		attachFileCnt = attachFileInfos.size();
	}
	
	public void init() {
		attachFileCnt = 0;
		attachFileInfos = new ArrayList<>();
	}
	
	/**
	 * This empties the same list instance, so a list obtained earlier from getAttachFileInfos is
	 * emptied too; init instead replaces the list.
	 */
	public void clear(){
	    this.attachFileCnt = 0;
	    this.attachFileInfos.clear();
	}
	
	/**
	 * Adds 8 for each entry's prefix plus the entry's own length; for example, entries of lengths
	 * 30 and 50 give 1 + 38 + 58 = 97.
	 */
	public int getLength() {
	    int length = 0;
	    
	    length += 1;    // 첨부파일 개수 (1byte)
	    
	    EMBPduAttachMmoFileInfo info = null;
	    for(int i=0; i < attachFileCnt; i++) {
	        info = attachFileInfos.get(i);
	        length += 8 + info.getLength();
	    }
	    
	    return length;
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
			// 첨부파일 전체 갯수
			attachFileCnt = NIOAsciiUtil.getInt(buf, 1);
			decodeSize += 1;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileCnt={}] {}/{}", attachFileCnt, decodeSize, buf.remaining());
			}
			
			for (int i = 0; i < attachFileCnt; i++) {
				EMBPduAttachMmoFileInfo fileInfo = new EMBPduAttachMmoFileInfo();
				
				int attachFileInfoLen = NIOAsciiUtil.getInt(buf, 8);
				decodeSize += 8;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileInfoLen={}] {}/{}", attachFileInfoLen, decodeSize, buf.remaining());
				}
				
				// The entry's decode decides how many bytes it consumes after the prefix.
				decodeSize += fileInfo.decode(buf);
				
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileCnt={}] {}/{}", attachFileCnt, decodeSize, buf.remaining());
				}
				
				attachFileInfos.add(fileInfo);
			}
			
			// Entries left from an earlier decode stay in the list and are included in this count.
			attachFileCnt = attachFileInfos.size();
			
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
			
			// The count is taken from the list, so the count written matches the number of entries
			// that follow.
			attachFileCnt = attachFileInfos.size();
			
			// 첨부파일 전체 갯수
			NIOAsciiUtil.putInt(buf, attachFileCnt, 1);
			encodeSize += 1;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileCnt={}] {}/{}", attachFileCnt, encodeSize, buf.remaining());
			}
			
			
			for (int i = 0; i < attachFileCnt; i++) {
				EMBPduAttachMmoFileInfo fileInfo = attachFileInfos.get(i);
				
				
				// The prefix is the entry's getLength, which has to match what its encode writes.
				int attachFileInfoLen = fileInfo.getLength();
				// 첨부파일 데이터 길이
				NIOAsciiUtil.putInt(buf, attachFileInfoLen, 8);
				encodeSize += 8;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileInfoLen={}] {}/{}", attachFileInfoLen, encodeSize, buf.remaining());
				}
				
				encodeSize += fileInfo.encode(buf);
				
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileCnt={}] {}/{}", attachFileCnt, encodeSize, buf.remaining());
				}
			}

			return encodeSize;
			
		}catch(Exception e){
			// Any failure, including buffer overflow, is wrapped in PduException.
			throw new PduException("Exception occurred when encoding.", e);
		}
	}
}
