package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 글로벌 릴레이에서 MMS 첨부파일 전송을 처리하기 위한 첨부파일 전달용 리스트 클래스
 * 
 * 파일의 형태로 binary 가 아닌 key값의 형태로 전달하기 위한 용도
 */
public class EMBPduAttachMmsFileKeys {

	static final Logger logger = LoggerFactory.getLogger(EMBPduAttachMmsFileKeys.class);

	//어태치 파일 개수
	protected int attachFileCnt = 0;
	
	//어태치 파일 키
	protected Vector<String> attachFileKeys = null;
	
	public EMBPduAttachMmsFileKeys(){
		// init() is overridable and runs here during construction, before any subclass field
		// initializers.
		init();
	}
	
	public void init() {
		attachFileKeys = new Vector<String>();
		attachFileCnt = attachFileKeys.size();
	}

	public void clear() {
		attachFileKeys.clear();
		attachFileCnt = attachFileKeys.size();
	}
	
	/**
	 * Pdu가 가진 정보의 길이를 계산한다.
	 * @return	pdu가 가진 정보의 길이
	 */
	public int getLength() {
		
		int len = 0;
		
		// 첨부파일 개수
		len += 1;

		// Wire layout: a 1-byte count, then a 4-byte length and the key bytes for each entry.
		// Example: keys "ab" and "xyz" give 1 + (4+2) + (4+3) = 14.
		for (int i = 0; i < attachFileCnt; i++) {
			// INT LEN
			len += 4;
			// BUF LEN 
			len += attachFileKeys.get(i).getBytes().length;
		}
		return len;
	}
	
	/**
	 * 첨부파일 개수를 반환한다.
	 * @return	attachFileCnt
	 */
	public int getAttachFileCnt() {
		return attachFileCnt;
	}
	
	/**
	 * 첨부파일 key값을 추가한다.
	 * @param attachFileKey		첨부파일 key값
	 */
	public void addAttachFileKey(String attachFileKey) {
		attachFileKeys.add(attachFileKey);
		// Keeps the count in step with the list. getLength and encode loop on attachFileCnt.
		attachFileCnt = attachFileKeys.size();
	}

	/**
	 * 첨부파일 key값을 반환한다.
	 * @return attachFileKeys
	 */
	public Vector<String> getAttachFileKey() {
		// Returns the live list. Adding to it directly leaves attachFileCnt unchanged, so the
		// extra keys are neither counted nor encoded.
		return attachFileKeys;
	}
	
	public Iterator<String> iterator(){
		return attachFileKeys.iterator();
	}
	
	/**
	 * ByteBuffer 로부터 디코딩하는 공통메소드
	 * 
	 * @param buf
	 *            패킷데이터가 있는 ByteBuffer
	 * @return int 디코딩 된 바이트수
	 */
	public int decode(ByteBuffer buf) throws PduException{
		int decodeSize = 0;
		try{
			// 첨부파일 개수
			attachFileCnt = NIOAsciiUtil.getInt(buf, 1);
			decodeSize += 1;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileCnt={}] {}/{}", attachFileCnt, decodeSize, buf.remaining());
			}

			// Keys are appended to the existing list while the count comes from the wire. A reused
			// object needs clear() first, or the two disagree.
			for (int index = 0; index < attachFileCnt; index++) {
				String attachFileKey = null;
				int attachFileKeyLen = -1;

				// 첨부파일 키 길이
				attachFileKeyLen = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, decodeSize, buf.remaining());
				}

				// 임의의 길이(attachFileKeyLen)만큼 첨부파일 키를 읽어서 String 형식으로 얻는다.
				attachFileKey = NIOAsciiUtil.getString(buf, attachFileKeyLen);
				decodeSize += attachFileKeyLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKey={}] {}/{}", attachFileKey, decodeSize, buf.remaining());
				}

				attachFileKeys.add(attachFileKey);
			}
			
			return decodeSize;
			
		} catch(Exception e){
			throw new PduException("Exception occurred when decoding.", e);
		}
	}

	/**
	 * ByteBuffer 에 인코딩
	 * 
	 * @param buf
	 *            대상 ByteBuffer
	 * @return 처리된 바이트 길이
	 */
	public int encode(ByteBuffer buf) throws PduException{
		int encodeSize = 0;
		try{
			
			// 첨부파일 개수
			NIOAsciiUtil.putInt(buf, attachFileCnt, 1);
			encodeSize += 1;
			if (logger.isDebugEnabled()) {
				logger.debug("[attachFileCnt={}] {}/{}", attachFileCnt, encodeSize, buf.remaining());
			}

			for (int i = 0; i < attachFileCnt; i++) {
				String attachFileKey = attachFileKeys.get(i);
				// A null key throws here and surfaces as a PduException. Bytes already written
				// stay in the buffer.
				int attachFileKeyLen = attachFileKeys.get(i).getBytes().length;

				// 첨부파일 키 길이
				NIOAsciiUtil.putInt(buf, attachFileKeyLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, encodeSize, buf.remaining());
				}

				// 실제로 buffer에 데이터를 작성한다.(임의의 길이만큼 첨부파일 키 작성)
				NIOAsciiUtil.putString(buf, attachFileKey, attachFileKeyLen);
				encodeSize += attachFileKeyLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKey={}] {}/{}", attachFileKey, encodeSize, buf.remaining());
				}
			}
			return encodeSize;
			
		} catch(Exception e){
			throw new PduException("Exception occurred when encoding.", e);
		}
	}
}
