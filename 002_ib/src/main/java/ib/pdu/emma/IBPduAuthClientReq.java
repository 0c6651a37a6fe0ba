/*
 * Builds the client authentication request sent to the server. Setters wrap each value in an
 * IBField with its tag and a declared length. length() checks the five required fields and sums
 * the plaintext body size. encodePacket() calls length(), writes the body, and AES-encrypts it
 * with the key given to the constructor. It then frames the header, the symmetric key in clear and
 * the ciphertext into sendBuf. decodePacket() does nothing, since the request is only sent.
 */
package ib.pdu.emma;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

public class IBPduAuthClientReq extends IBPdu {

	/**
	 * Goes into the outer frame in clear, ahead of the ciphertext, not into the encrypted body.
	 */
	private IBField symmetricalKey;
	private String clientId;
	private IBField CI_RV_ST;
	private IBField cryptoMethod;
	private IBField cryptoKeySize;
	private IBField sessionType;
	private IBField pduVersion;
	private IBField emmaVersion;
	private IBField sessionCharset;
	
	/**
	 * AES key used by encodePacket to encrypt the body; it is set only by the constructor.
	 */
	private byte[] sk;
	
	public IBPduAuthClientReq(byte[] sk) {
		// init() runs first because it resets sk to null; assigning sk before it would lose the
		// key.
		init();
		this.sk = sk;
	}
	
	public void init() {
		super.init();
		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		cryptoMethod = null;
		cryptoKeySize = null;
		sessionType = null;
		pduVersion = null;
		emmaVersion = null;
		sessionCharset = null;
		this.sk = null;
	}
	
	public void clear() {
		super.clear();
		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		cryptoMethod = null;
		cryptoKeySize = null;
		sessionType = null;
		pduVersion = null;
		emmaVersion = null;
		sessionCharset = null;
		this.sk = null;
	}
	
	public void setSymmetricalKey(byte[] symmetricalKey) {
		this.symmetricalKey = new IBField(PduConst.TC_SYMMETRICAL_KEY, symmetricalKey.length, symmetricalKey);
	}
	public IBField getSymmetricalKey() { return symmetricalKey; }
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientId() { return clientId; }
	
	public void setCI_RV_ST(byte[] CI_RV_ST) {
		this.CI_RV_ST = new IBField(PduConst.TC_CI_RV_ST, CI_RV_ST.length, CI_RV_ST);
	}
	public IBField getCI_RV_ST() { return CI_RV_ST; }
	
	public void setCryptoMethod(short cryptoMethod) {
		// shortToByte yields the two bytes that the declared length of 2 promises.
		this.cryptoMethod = new IBField(PduConst.TC_CRYPTO_METHOD, 2, ByteUtil.shortToByte(cryptoMethod));
	}
	public IBField getCryptoMethod() { return cryptoMethod; }
	
	public void setCryptoKeySize(short cryptoKeySize) {
		this.cryptoKeySize = new IBField(PduConst.TC_CRYPTO_KEY_SIZE, 2, ByteUtil.shortToByte(cryptoKeySize));
	}
	public IBField getCryptoKeySize() { return cryptoKeySize; }
	
	public void setSessionType(String sessionType) {
		this.sessionType = new IBField(PduConst.TC_SESSION_TYPE, 4, sessionType.getBytes());
	}
	public IBField getSessionType() { return sessionType; }
	
	public void setPduVersion(String pduVersion) {
		// The declared length is fixed at 16 whatever the string's byte count, and the same holds
		// for emmaVersion and sessionCharset.
		this.pduVersion = new IBField(PduConst.TC_PDU_VERSION, 16, pduVersion.getBytes());
	}
	public IBField getPduVersion() { return pduVersion; }
	
	public void setEmmaVersion(String emmaVersion) {
		this.emmaVersion = new IBField(PduConst.TC_EMMA_VERSION, 16, emmaVersion.getBytes());
	}
	public IBField getEmmaVersion() { return emmaVersion; }
	
	public void setSessionCharset(String sessionCharset) {
		// An empty charset leaves the field null, so length() and encodePacket() both skip it.
		if(!sessionCharset.equals("")) {
			this.sessionCharset = new IBField(PduConst.TC_SESSION_CHARSET, 16, sessionCharset.getBytes());
		}
	}
	public IBField getSessionCharset() { return sessionCharset; }
	
	public int length() throws PduException {
		// Only these five fields are required; the four after them are optional and are counted
		// below only when set.
		if(symmetricalKey == null) {
			throw new PduException("symmetricalKey is not initiated.");
		}
		if(clientId == null) {
			throw new PduException("clientId is not initiated.");
		}
		if(CI_RV_ST == null) {
			throw new PduException("CI_RV_ST is not initiated.");
		}
		if(cryptoMethod == null) {
			throw new PduException("cryptoMethod is not initiated.");
		}
		if(cryptoKeySize == null) {
			throw new PduException("cryptoKeySize is not initiated.");
		}

		// clientID
		bodyLen = 0;
		// clientId always takes a fixed 20-byte slot, matching encode(..., 20) in encodePacket.
		bodyLen += 20;
		
		// CI_RV_ST
		bodyLen += CI_RV_ST.getTLVLength(2);
		
		// cryptoMethod
		bodyLen += cryptoMethod.getTVLength();
		
		// cryptoKeySize
		bodyLen += cryptoKeySize.getTVLength();
		
		// sessionType
		if(sessionType != null) {
			bodyLen += sessionType.getTVLength();
		}
		
		// pduVersion
		if(pduVersion != null) {
			bodyLen += pduVersion.getTVLength();
		}
		
		// emmaVersion
		if(emmaVersion != null) {
			bodyLen += emmaVersion.getTVLength();
		}
		
		// sessionCharset
		if(sessionCharset != null) {
			bodyLen += sessionCharset.getTVLength();
		}
		
		// bodyLen is the plaintext size only; the ciphertext length can differ, so encodePacket
		// sizes the frame from the encrypted buffer.
		return bodyLen;
	}

	public byte[] encodePacket() throws PduException {
		int curPos = 0;
		int len = length();
		byte[] encBuf = new byte[len];
		
		// clientId
		curPos = encode(clientId.getBytes(), encBuf, curPos, 20);
		logger.debug("[AUTH_CLIENT_REQ] encoded attachFileKey[{}]: {}", clientId.length(), clientId);
		
		// CI_RV_ST
		curPos = encodeTLV(CI_RV_ST, encBuf, curPos, 2);
		logger.debug("[AUTH_CLIENT_REQ] encoded CI_RV_ST[{}]: {}", CI_RV_ST.getLen(), ByteUtil.byteToHex(CI_RV_ST.getValue()));
		
		// cryptoMethod
		curPos = encodeTV(cryptoMethod, encBuf, curPos);
		logger.debug("[AUTH_CLIENT_REQ] encoded cryptoMethod[{}]: {}", cryptoMethod.getLen(), ByteUtil.getShort(cryptoMethod.getValue(), 0));

		// cryptoKeySize
		curPos = encodeTV(cryptoKeySize, encBuf, curPos);
		logger.debug("[AUTH_CLIENT_REQ] encoded cryptoKeySize[{}]: {}", cryptoKeySize.getLen(), ByteUtil.getShort(cryptoKeySize.getValue(), 0));
		
		// sessionType
		if(sessionType != null) {
			curPos = encodeTV(sessionType, encBuf, curPos);
			logger.debug("[AUTH_CLIENT_REQ] encoded sessionType[{}]: {}", sessionType.getLen(), sessionType.getString(true));
		}
		
		// pduVersion
		if(pduVersion != null) {
			curPos = encodeTV(pduVersion, encBuf, curPos);
			logger.debug("[AUTH_CLIENT_REQ] encoded pduVersion[{}]: {}", pduVersion.getLen(), pduVersion.getString(true));
		}
		
		// emmaVersion
		if(emmaVersion != null) {
			curPos = encodeTV(emmaVersion, encBuf, curPos);
			logger.debug("[AUTH_CLIENT_REQ] encoded emmaVersion[{}]: {}", emmaVersion.getLen(), emmaVersion.getString(true));
		}
		
		// sessionCharset
		if(sessionCharset != null) {
			curPos = encodeTV(sessionCharset, encBuf, curPos);
			logger.debug("[AUTH_CLIENT_REQ] encoded sessionCharset[{}]: {}", sessionCharset.getLen(), sessionCharset.getString(true));
		}
		
		// body 전문 AES 암호화
		try {
			aesCipher.init(true, sk);
			// encBuf is replaced by the ciphertext, and its new length is used below instead of
			// bodyLen.
			encBuf = aesCipher.doFinal(encBuf, 0);
		} catch (IBException e) {
			throw new PduException("AES encryption fail: " + e.getMessage(), e);
		}
		
				
		// 암호화된 전문이 적용된 sendBuff(client -> server)를 생성한다.
		// (헤더 8 바이트 + 대칭키(TLV 구조) 길이 + 암호화된 전문(TLV 구조) + 암호화된 전문 (T(encbuf) L V(str))
		len = 8;
		
		// 대칭키
		len += symmetricalKey.getTLVLength(2);
		logger.debug("[AUTH_CLIENT_REQ] encoded symmetric key[{}]: {}", symmetricalKey.getLen(), ByteUtil.byteToHex(symmetricalKey.getValue()));
		
		// 암호화된 전문
		len += 8;
		// The 8 bytes added above come before the ciphertext value for its TLV header, which
		// encodeTLV writes with a 4-byte length.
		len += encBuf.length;
		
		// Example: a 10-byte key TLV and 32 bytes of ciphertext give len = 8 + 10 + 8 + 32 = 58,
		// and the header then records 50, the frame size without its own 8 bytes.
		sendBuf = new byte[len];

		// 헤더 설정
		curPos = encodeHead(sendBuf, 0, PduConst.PT_AUTH_CLIENT_REQ, len - 8);
		
		// 대칭키를 설정한다.
		curPos = encodeTLV(symmetricalKey, sendBuf, curPos, 2);
		
		// 암호화된 전문을 설정한다.
		IBField field = new IBField(PduConst.TC_ENCRYPTED_TLV, encBuf.length, encBuf);
		// The ciphertext is written with a 4-byte length field, unlike the 2-byte one used for the
		// symmetric key.
		curPos = encodeTLV(field, sendBuf, curPos, 4);
		
		return sendBuf;
	}

	public boolean decodePacket() throws PduException {
		// Request는 decode하지 않는다.
		return true;
	}

}
