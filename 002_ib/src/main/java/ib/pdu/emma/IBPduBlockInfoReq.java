/*
 * Builds the request that asks the server for block information. The plaintext body is a 20-byte
 * clientId slot, the CI_RV_ST TLV and a 36-byte lastBlock slot. encodePacket() encrypts it with
 * the constructor's AES key. It then frames the header, the symmetric key in clear and the
 * ciphertext into sendBuf, sized from the ciphertext length. All four fields must be set, or
 * length() throws before anything is encoded.
 */
package ib.pdu.emma;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;

public class IBPduBlockInfoReq extends IBPdu {

	private IBField symmetricalKey;
	private String clientId;
	private IBField CI_RV_ST;
	private String lastBlock;
	
	private byte[] sk;
	
	public IBPduBlockInfoReq(byte[] sk) {
		// init() nulls sk, so it has to run before the key is stored.
		init();
		this.sk = sk;
	}
	
	public void init() {
		super.init();
		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		lastBlock = null;
		this.sk = null;
	}
	
	/**
	 * Unlike init(), clear() leaves lastBlock as it was and also drops sendBuf.
	 */
	public void clear() {
		super.clear();
		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		this.sendBuf = null;
		this.sk = null;
	}
	
	/**
	 * Stores the field as passed, keeping whatever tag it carries; the byte[] overload below tags
	 * it TC_SYMMETRICAL_KEY instead.
	 */
	public void setSymmetricalKey(IBField symmetricalKey) {
		this.symmetricalKey = symmetricalKey;
	}
	public void setSymmetricalKey(byte[] symmetricalKey) {
		this.symmetricalKey = new IBField(PduConst.TC_SYMMETRICAL_KEY, symmetricalKey.length, symmetricalKey);
	}
	public IBField getSymmetricalKey() { return symmetricalKey; }
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientId() { return clientId; }

	/**
	 * Same split as the key setters: the IBField overload keeps the caller's field, and the byte[]
	 * overload wraps it with the TC_CI_RV_ST tag.
	 */
	public void setCI_RV_ST(IBField CI_RV_ST) { this.CI_RV_ST = CI_RV_ST; }
	public void setCI_RV_ST(byte[] CI_RV_ST) { this.CI_RV_ST = new IBField(PduConst.TC_CI_RV_ST, CI_RV_ST.length, CI_RV_ST); }
	public IBField getCI_RV_ST() { return CI_RV_ST; }
	
	public void setLastBlock(String lastBlock) { this.lastBlock = lastBlock; }
	public String getLastBlock() { return lastBlock; }
	
	public int length() throws PduException {
		if(symmetricalKey == null) { // 대칭키
			throw new PduException("symmetricalKey is not initiated.");
		}
		if(clientId == null) { // clientID
			throw new PduException("clientId is not initiated.");
		}
		if(CI_RV_ST == null) { // CI_RV_ST
			throw new PduException("CI_RV_ST is not initiated.");
		}
		if(lastBlock == null) {	
			throw new PduException("lastBlock is not initiated.");
		}

		// Example: a 10-byte CI_RV_ST TLV gives 20 + 10 + 36 = 66 plaintext bytes before
		// encryption.
		bodyLen = 0;
		
		// clientID
		bodyLen += 20;
		
		// CI_RV_ST
		bodyLen += CI_RV_ST.getTLVLength(2);
		
		// lastBlock
		bodyLen += 36;
		
		return bodyLen;
	}

	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		int len = length();
		// plainBuf is kept apart from cryptoBuf, and the size of cryptoBuf after AES is what sets
		// the frame length.
		byte[] plainBuf = new byte[len];
		byte[] cryptoBuf = null;
		
		// clientId
		curPos = encode(clientId.getBytes(), plainBuf, curPos, 20);
		logger.debug("[BLOCK_INFO_REQ] encoded clientId[" + clientId.length() + "]: " + clientId);

		// CI_RV_ST
		curPos = encodeTLV(CI_RV_ST, plainBuf, curPos, 2);
		if(logger.isDebugEnabled()) logger.debug("[BLOCK_INFO_REQ] encoded CI_RV_ST[{}]: {}", CI_RV_ST.getLen(), CI_RV_ST.getHex());
		
		// lastBlock
		curPos = encode(lastBlock.getBytes(), plainBuf, curPos, 36);
		logger.debug("[BLOCK_INFO_REQ] encoded lastBlock[{}]: {}", lastBlock.length(), lastBlock);
		
		// body 전문 AES 암호화
		try {
			aesCipher.init(true, sk);
			cryptoBuf = aesCipher.doFinal(plainBuf, 0);
		} catch (IBException e) {
			throw new PduException("대칭키 암호화 수행중 오류 : " + e.getMessage(), e);
		}
				
		// 암호화된 전문이 적용된 sendBuff(client -> server)를 생성한다.
		//   (헤더 8 바이트 + 대칭키(TLV 구조) 길이 + 암호화된 전문(TLV 구조) + 암호화된 전문 (T(encbuf) L V(str))
		len = 8;
		
		// 대칭키
		len += symmetricalKey.getTLVLength(2);
		
		// 암호화된 전문
		len += 8;
		len += cryptoBuf.length;
		
		// The header receives len - 8, the frame size without its own 8 header bytes.
		sendBuf = new byte[len];

		// 헤더 설정
		curPos = encodeHead(sendBuf, 0, PduConst.PT_BLOCK_INFO_REQ, len - 8);
		
		// 대칭키를 설정한다.
		curPos = encodeTLV(symmetricalKey, sendBuf, curPos, 2);
		
		// 암호화된 전문을 설정한다.
		IBField field = new IBField(PduConst.TC_ENCRYPTED_TLV, cryptoBuf.length, cryptoBuf);
		curPos = encodeTLV(field, sendBuf, curPos, 4);
		
		return sendBuf;
	}

	public boolean decodePacket() throws PduException {
		// Request는 decode하지 않는다.
		return true;
	}

}
