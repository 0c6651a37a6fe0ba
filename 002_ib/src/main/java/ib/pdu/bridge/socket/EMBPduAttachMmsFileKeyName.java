package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * 글로벌 릴레이에서 MMS 첨부파일 전송을 처리하기 위한 첨부파일 전달용 리스트 클래스
 * 
 * 파일의 형태로 binary 가 아닌 파일 경로, 위치를 전달하기 위한 용도
 * 
 * @see EMBPduAttachMmsFileKeys
 */
public class EMBPduAttachMmsFileKeyName extends EMBPduAttachMmsFileKeys {

	//어태치 파일 원본명 리스트
	private Vector<String> attachFileNames = null;
	
	public EMBPduAttachMmsFileKeyName(){
		// The superclass constructor already calls this overridden init(). Once that constructor
		// returns, the field initializer sets attachFileNames back to null. This second call is
		// what leaves the list usable.
		init();
	}
	
	public void init() {
		super.init();
		attachFileNames = new Vector<String>();
	}

	public void clear() {
		super.clear();
		attachFileNames.clear();
	}
	
	/**
	 * Pdu가 가진 정보의 길이를 계산한다.
	 * @return	pdu가 가진 정보의 길이
	 */
	public int getLength() {
		
		// 부모 클래스의 것을 우선 길이 계산한 후
		int len = super.getLength();
		
		// 추가된 항목에 대해서만 계산 추가
		// INT LEN
		// BUF VALUE
		for (int i = 0; i < attachFileCnt; i++) {
			// Each entry adds a 4-byte name length and the name bytes after its key. Example: one
			// entry with a 10-byte key and a 5-byte name gives 1 + (4+10) + (4+5) = 24.
			len += 4;
			len += attachFileNames.get(i).getBytes().length;
		}
		
		return len;
	}
	
	/**
	 * 첨부파일 이름을 추가한다.
	 * @param attachFileName		첨부파일 이름
	 */
	public void addAttachFileName(String attachFileName) {
		// This does not change attachFileCnt, which follows the keys only. Add one name per key in
		// the same order. getLength and encode read names by the key index and fail if a name is
		// missing.
		attachFileNames.add(attachFileName);
	}

	/**
	 * 첨부파일 이름 목록을 반환한다.
	 * @return	attachFileNames
	 */
	public Vector<String> getAttachFileName() {
		return attachFileNames;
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

			// Replaces the parent decode: key and name alternate within each entry. Results are
			// appended to the existing lists while the count comes from the wire, so call clear()
			// before reusing the object.
			for (int index = 0; index < attachFileCnt; index++) {
				String attachFileKey = null;
				int attachFileKeyLen = -1;
				String attachFileName = null;
				int attachFileNameLen = -1;

				// 첨부파일 키 길이
				attachFileKeyLen = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKeyLen={}] {}/{}", attachFileKeyLen, decodeSize, buf.remaining());
				}

				//첨부파일 키
				attachFileKey = NIOAsciiUtil.getString(buf, attachFileKeyLen);
				decodeSize += attachFileKeyLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileKey={}] {}/{}", attachFileKey, decodeSize, buf.remaining());
				}
				attachFileKeys.add(attachFileKey);

				// 어태치 파일명 길이
				attachFileNameLen = NIOAsciiUtil.getInt(buf, 4);
				decodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, decodeSize, buf.remaining());
				}

				// 어태치 파일명 
				attachFileName = NIOAsciiUtil.getString(buf, attachFileNameLen);
				decodeSize += attachFileNameLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileName={}] {}/{}", attachFileName, decodeSize, buf.remaining());
				}
				attachFileNames.add(attachFileName);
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
				logger.debug("[attachFileCnt={}] {}/{}", this.attachFileCnt, encodeSize, buf.remaining());
			}

			for (int i = 0; i < attachFileCnt; i++) {
				
				String attachFileKey = attachFileKeys.get(i);
				// Lengths come from each string's default-charset bytes, the same way getLength
				// counts them, so both totals agree.
				int attachFileKeyLen = attachFileKeys.get(i).getBytes().length;
				
				String attachFileName = attachFileNames.get(i);
				int attachFileNameLen = attachFileNames.get(i).getBytes().length;

				// 원첨부파일 키 길이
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

				// 원첨부파일 이름 길이
				NIOAsciiUtil.putInt(buf, attachFileNameLen, 4);
				encodeSize += 4;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileNameLen={}] {}/{}", attachFileNameLen, encodeSize, buf.remaining());
				}

				// 원첨부파일 이름
				NIOAsciiUtil.putString(buf, attachFileName, attachFileNameLen);
				encodeSize += attachFileNameLen;
				if (logger.isDebugEnabled()) {
					logger.debug("[attachFileName={}] {}/{}", attachFileName, encodeSize, buf.remaining());
				}
			}

			return encodeSize;
			
		} catch(Exception e){
			throw new PduException("Exception occurred when encoding.", e);
		}
	}
	
}
