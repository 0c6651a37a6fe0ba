package ib.pdu.emma;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;

/**
 * 대칭키 등록요청 PDU
 */
public class IBPduPublicKeyRegReq extends IBPdu {
	
	/**
	 * Body layout, in the order length() counts it and encodePacket() writes it: clientId,
	 * clientPwd (LV), CI_RV_ST and publicKey (TLV), then optional ipAddress (TV) and macAddress
	 * (TLV). symmetricalKey is sent outside the encrypted body.
	 */
	private IBField symmetricalKey;			// 대칭키
	private String	clientId;				// 클라이언트 아이디(20)
	private IBField clientPwd;				// 클라이언트 패스워드
	private IBField CI_RV_ST;				// CI 랜덤값
	private IBField publicKey;				// 공개키
	private byte[] sk;						// 대칭키
	private IBField ipAddress;				// 클라이언트의 ip address(tunnel용)
	private IBField macAddress;				// 클라이언트의 macAddress(tunnel용)

	/**
	 * init() also clears sk, so the key must be stored after init(). Swapping these lines would
	 * leave sk null when encrypting.
	 */
	public IBPduPublicKeyRegReq( byte[] sk ) {
		init();
		this.sk = sk;
	}
	
	public void init() {
		super.init();
		symmetricalKey = null;
		clientId = null;
		clientPwd = null;
		CI_RV_ST = null;
		publicKey = null;
		sk = null;
		ipAddress = null;
		macAddress = null;
	}
	
	public void clear() {
		super.clear();
		symmetricalKey = null;
		clientId = null;
		clientPwd = null;
		CI_RV_ST = null;
		publicKey = null;
		sendBuf = null;
		// sk has no setter, so after clear() only a new instance carries a key for encodePacket().
		sk = null;
		ipAddress = null;
		macAddress = null;
	}
	
	/**
	 * ipAddress 반환
	 * @return ip address field
	 */
	public IBField getIpAddress() {
		return ipAddress;
	}

	/**
	 * ip address를 설정
	 * @param ipAddress ip address
	 */
	public void setIpAddress(String ipAddress) {
		// The declared length is fixed at 24 rather than taken from the string, because ipAddress
		// is written as type+value with no length prefix (getTVLength, encodeTV).
		this.ipAddress = new IBField(PduConst.TC_AUTH_IP_ADDR, 24, ipAddress.getBytes());
	}
	
	/**
	 * macAddress 반환
	 * @return macAddress field
	 */
	public IBField getMacAddress() {
		return macAddress;
	}

	/**
	 * mac address를 설정
	 * @param macAddress mac address
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = new IBField(PduConst.TC_AUTH_MAC_ADDR, macAddress.getBytes().length, macAddress.getBytes());
	}

	/**
	 * 대칭키를 설정
	 * @param symmetricalKey 대칭키
	 */
	public void setSymmetricalKey(IBField symmetricalKey) {
		this.symmetricalKey = symmetricalKey;
	}

	public void setSymmetricalKey( byte[] symmetricalKey ) {
		this.symmetricalKey = new IBField(PduConst.TC_SYMMETRICAL_KEY, symmetricalKey.length, symmetricalKey );
	}

	/**
	 * 대칭키를 반환
	 * @return 대칭키
	 */
	public IBField getSymmetricalKey() {
		return symmetricalKey;
	}

	/**
	 * client id를 설정
	 * @param clientId 클라이언트 아이디
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * client id를 반환
	 * @return 클라이언트 아이디
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * client password를 설정
	 * @param clientPwd client password
	 */
	public void setClientPwd(String clientPwd) {
		this.clientPwd = new IBField(PduConst.TC_CLIENT_PASSWORD, clientPwd.length(),clientPwd.getBytes() );
	}

	/**
	 * client password field를 반환
	 * @return 클라이언트 필드
	 */
	public IBField getClientPwd() {
		return clientPwd;
	}

	/**
	 * certification random value를 설정
	 * @param CI_RV_ST certificate random value
	 */
	public void setCI_RV_ST(IBField CI_RV_ST) {
		this.CI_RV_ST = CI_RV_ST;
	}

	public void setCI_RV_ST( byte[] CI_RV_ST ) {
		this.CI_RV_ST = new IBField(PduConst.TC_CI_RV_ST, CI_RV_ST.length, CI_RV_ST );
	}

	/**
	 * certificate random value field를 반환
	 * @return certificate random value field
	 */
	public IBField getCI_RV_ST() {
		return CI_RV_ST;
	}

	/**
	 * 고객 공개키
	 * @param publicKey
	 */
	public void setPublicKey(IBField publicKey) {
		this.publicKey = publicKey;
	}

	public void setPublicKey( byte[] publicKey ) {
		this.publicKey = new IBField( PduConst.TC_PUBLIC_KEY, publicKey.length, publicKey );
	}

	/**
	 * publicKey field를 반환
	 * @return publicKey 필드
	 */
	public IBField getPublicKey() {
		return publicKey;
	}
	
	/**
	 * PUBLIC_KEY_REG_REQ 패킷 길이 반환 (헤더 제외, 최대 길이)
	 * @return 헤더를 제외한 패킷 최대 길이
	 */
	public int length() throws PduException {
		if ( symmetricalKey == null ) {
			throw new PduException ("symmetricalKey is not initiated." );
		}
		if ( clientId == null ) {
			throw new PduException("clientId is not initiated.");
		}
		if ( clientPwd == null ) {
			throw new PduException("clientPwd is not initiated.");
		}
		if ( CI_RV_ST == null ) {
			throw new PduException ("CI_RV_ST is not initiated." );
		}
		if ( publicKey == null ) {
			throw new PduException("publicKey is not initiated.");
		}
		
		// Counts only the part that gets encrypted. symmetricalKey is left out because
		// encodePacket() writes it in clear, ahead of the ciphertext.
		bodyLen = 0;
		// clientId takes a fixed 20 bytes with no tag or length, matching encode(..., 20).
		bodyLen += 20;
		bodyLen += clientPwd.getLVLength(2);
		bodyLen += CI_RV_ST.getTLVLength(2);
		bodyLen += publicKey.getTLVLength(2);
		// optional
		if ( ipAddress != null ) {
			bodyLen += ipAddress.getTVLength();
		}
		if ( macAddress != null ) {
			bodyLen += macAddress.getTLVLength(2);
		}
		return bodyLen;
	}
	
	/**
	 * PUBLIC_KEY_REG_REQ 패킷 생성
	 * @return 패킷 buffer
	 */
	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		// plainBuf is sized exactly by length(), so each encode step below must match a term there
		// in size and order.
		int len = length();
		byte[] plainBuf = new byte[len];
		byte[] cryptoBuf = null;
		
		// encode the body with not encrypted 'clientId', 'clientPwd', 'CI_RV_ST', 'publicKey'
		// encode clientId
		curPos = encode(clientId.getBytes(), plainBuf,
				curPos, 20 );
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_REG_REQ] encoded clientId[{}]: {}", clientId.length(), clientId);
		}
		// encode clientPwd
		curPos = encodeLV(clientPwd, plainBuf,
				curPos, 2);
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_REG_REQ] encoded clientPwd[{}]", clientPwd.getLen());
		}
		// encode CI_RV_ST value
		curPos = encodeTLV(CI_RV_ST, plainBuf,
				curPos, 2);
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_REG_REQ] encoded CI_RV_ST[{}]: {}", CI_RV_ST.getLen(),
					CI_RV_ST.getHex());
		}
		// encode the publicKey field
		curPos = encodeTLV(publicKey, plainBuf,
				curPos, 2);
		if ( logger.isDebugEnabled() ) {
			logger.debug("[PUBLIC_KEY_REG_REQ] encoded publicKey[{}]: {}", publicKey.getLen(),
					publicKey.getHex() );
		}
		// optional
		if (ipAddress != null) {
			curPos = encodeTV(ipAddress, plainBuf, curPos);
			if ( logger.isDebugEnabled() ) {
				logger.debug("[RUN_INFO_REQ] encoded ipAddress[{}]: {}", ipAddress.getLen(),
						ipAddress.getString(true));
			}
		}
		// optional
		if ( macAddress != null ) {
			curPos = encodeTLV(macAddress, plainBuf, curPos, 2);
			if ( logger.isDebugEnabled() ) {
				logger.debug("[RUN_INFO_REQ] encoded macAddress[{}]: {}", macAddress.getLen(),
						macAddress.getString(true));
			}
		}
		// encrypt the plainBuf with the symmetrical key(sk)
		try {
			// Encrypts with sk from the constructor, not with the symmetricalKey field.
			aesCipher.init(true, sk);
			cryptoBuf = aesCipher.doFinal(plainBuf, 0);
			
		} catch ( IBException e ) {
			throw new PduException("대칭키 암호화 수행중 오류 : " + e.getMessage(), e);
		}
		
		// calculate the total length of this packet(head 8, body)
		len = 8;
		len += symmetricalKey.getTLVLength(2);
		len += 8;
		len += cryptoBuf.length;
		
		sendBuf = new byte[len];
		// encode the head
		curPos = encodeHead(sendBuf, 0,
				PduConst.PT_PUBLIC_KEY_REG_REQ,
				len - 8 );//body 길이

		// symmetricalKey goes first, unencrypted, with a 2-byte length. The encrypted block
		// follows with a 4-byte length. The head above carries len - 8, which is the body without
		// the head.
		curPos = encodeTLV(symmetricalKey, sendBuf, curPos, 2);
		
		IBField field = new IBField(PduConst.TC_ENCRYPTED_TLV, cryptoBuf.length, cryptoBuf);
		curPos = encodeTLV(field, sendBuf, curPos, 4);
		
		return sendBuf;
	}
	
	/**
	 * PUBLIC_KEY_REG_REQ 패킷은 decode 하지 않으므로 본 클래스에는 구현하지 않음.
	 */
	public boolean decodePacket() throws PduException {
		return true;
	}
}
