package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * 공개키 등록응답 PDU
 */
public class IBPduPublicKeyRegRes extends IBPdu {
	
	/**
	 * -1 marks a result code that has not been decoded yet. init() and clear() both restore it.
	 */
	private int authRescode;
	private boolean changeBlockInfo;
	private String blockFileName;
	private byte[] blockContent;

	/**
	 * 공개키 등록 응답 생성자
	 */
	public IBPduPublicKeyRegRes() {
		init();
	}

	/**
	 * 초기화
	 */
	public void init() {
		super.init();
		authRescode = -1;
		changeBlockInfo = false;
		blockFileName = null;
		blockContent = null;
	}

	/**
	 * clear
	 */
	public void clear() {
		super.clear();
		authRescode = -1;
		changeBlockInfo = false;
		blockFileName = null;
		blockContent = null;
	}

	/**
	 * 인증 결과 코드 설정
	 * @param authRescode 인증 결과 코드
	 */
	public void setAuthResCode(int authRescode) {
		this.authRescode = authRescode;
	}

	/**
	 * AuthResCode 값을 반환
	 * @return AuthResCode
	 */
	public int getAuthResCode() {
		return authRescode;
	}
	
	public void setChangeBlockInfo(boolean changeBlockInfo){
		this.changeBlockInfo = changeBlockInfo;
	}
	
	public boolean getChangeBlockInfo(){
		return changeBlockInfo; 
	}
	
	public void setBlockFileName(String blockFileName){
		this.blockFileName = blockFileName;
	}
	
	public String getBlockFileName(){
		return blockFileName;
	}
	
	public void setBlockContent(byte[] blockContent){
		this.blockContent = blockContent;
	}
	
	public byte[] getBlockContent(){
		return blockContent;
	}

	/**
	 * PUBLIC_KEY_REG_RES 패킷 길이 반환 (헤더 제외, 현재 설정된 최대 길이)
	 * @return 헤더를 제외한 패킷 최대 길이
	 */
	public int length() throws PduException {
		// nothing to implement in Client
		return -1;
	}
	
	/**
	 * PUBLIC_KEY_REG_RES 패킷 생성
	 * @return 패킷 buffer
	 */
	public byte[] encodePacket() throws PduException {
		// nothing to implement in Client
		return null;
	}
	
	/**
	 * 수신받은 PUBLIC_KEY_REG_RES 패킷을 분석하여 필드값 해석
	 */
	public boolean decodePacket() throws PduException {
		int pos = 0;
		
		if ( logger.isTraceEnabled() ) {
			logger.trace("[PUBLIC_KEY_REG_RES] decoded body buffer[{}]: {}",
					bodyBuf.length, ByteUtil.byteToHex( bodyBuf ) );
		}
		
		// Only the leading 4-byte result code is read from the body. changeBlockInfo,
		// blockFileName and blockContent are filled only through their setters, and the client
		// builds no packet of this type.
		authRescode = ByteUtil.getInt(getNext( pos, 4 ), 0);
		pos += 4;
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_REG_RES] decoded authRescode[4]: {}",
					authRescode);
		}
		
		return true;
	}
}
