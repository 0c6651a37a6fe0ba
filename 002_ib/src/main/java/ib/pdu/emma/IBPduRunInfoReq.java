/*
 * Builds an encrypted run-information request packet for sending. The caller sets the key field,
 * client id, CI_RV_ST and last block, which are all required, plus any optional host details.
 * encodePacket then fills a plaintext buffer sized by length() and AES-encrypts it with the key
 * given to the constructor. It writes a header, then the symmetricalKey field outside the
 * encrypted part, then the ciphertext as one field. length() and encodePacket must visit the
 * fields in the same order with the same widths, because one sizes the buffer and the other fills
 * it.
 */
package ib.pdu.emma;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;

public class IBPduRunInfoReq extends IBPdu {
	
	private IBField symmetricalKey;
	private String clientId;
	private IBField CI_RV_ST;
	private String lastBlock;
	/**
	 * Raw key passed to aesCipher.init in encodePacket; it differs from symmetricalKey, which is
	 * written into the packet outside the encrypted part.
	 */
	private byte[] sk;
	private IBField ipAddress;
	private IBField macAddress;
	private IBField pduVersion;
	private IBField emmaVersion;
	private IBField osInfo;
	private IBField dbInfo;
	private IBField jreInfo;
	private IBField emmaInstallPath;
	
	public IBPduRunInfoReq (byte[] sk) {
		// init must run first because it nulls sk; swapping these two lines would leave the key
		// null and break encryption.
		init ();
		this.sk = sk;
	}
	
	@Override
	public void init () {
		super.init ();
		
		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		lastBlock = null;
		sk = null;
		ipAddress = null;
		macAddress = null;
		pduVersion = null;
		emmaVersion = null;
		osInfo = null;
		dbInfo = null;
		jreInfo = null;
		emmaInstallPath = null;
	}
	
	@Override
	public void clear() {
		super.clear ();

		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		// clear also drops the last built packet held in sendBuf.
		this.sendBuf = null;
		sk = null;
		ipAddress = null;
		macAddress = null;
		pduVersion = null;
		emmaVersion = null;
		osInfo = null;
		dbInfo = null;
		jreInfo = null;
		emmaInstallPath = null;
	}
	
	
	public void setSymmetricalKey (IBField symmetricalKey) {
		this.symmetricalKey = symmetricalKey;
	}
	
	public void setSymmetricalKey (byte[] symmetricalKey) {
		// The field length comes from the array, so a null array throws NullPointerException here.
		this.symmetricalKey = new IBField (PduConst.TC_SYMMETRICAL_KEY, symmetricalKey.length, symmetricalKey);
	}

	public IBField getSymmetricalKey() {
		return symmetricalKey;
	}

	public void setClientId (String clientId) {
		this.clientId = clientId;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setCI_RV_ST (IBField CI_RV_ST) {
		this.CI_RV_ST = CI_RV_ST;
	}
	
	public void setCI_RV_ST (byte[] CI_RV_ST) {
		this.CI_RV_ST = new IBField (PduConst.TC_CI_RV_ST, CI_RV_ST.length, CI_RV_ST);
	}

	public IBField getCI_RV_ST() {
		return CI_RV_ST;
	}

	public void setLastBlock (String lastBlock) {
		this.lastBlock = lastBlock;
	}
	
	public String getLastBlock() {
		return lastBlock;
	}

	/**
	 * @return the ipAddress
	 */
	public IBField getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = new IBField (PduConst.TC_AUTH_IP_ADDR, 24, ipAddress.getBytes());
	}

	/**
	 * @return the macAddress
	 */
	public IBField getMacAddress() {
		return macAddress;
	}

	/**
	 * @param macAddress the macAddress to set
	 */
	public void setMacAddress(String macAddress) {
		// The length is the byte count under the platform default charset, not the character
		// count. The field travels as TLV with a 2-byte length, so the width can vary.
		this.macAddress = new IBField (PduConst.TC_AUTH_MAC_ADDR, macAddress.getBytes().length, macAddress.getBytes());
	}

	
	/**
	 * @return VERSION
	 */
	public IBField getPduVersion() {
		return pduVersion;
	}

	/**
	 * @param pduVersion the pduVersion to set
	 */
	public void setPduVersion(String pduVersion) {
		// Fixed 16-byte width, because TV fields carry no length for the reader to use.
		this.pduVersion = new IBField (PduConst.TC_PDU_VERSION, 16, pduVersion.getBytes());
	}

	/**
	 * @return emmaVersion
	 */
	public IBField getEmmaVersion() {
		return emmaVersion;
	}

	/**
	 * @param emmaVersion
	 */
	public void setEmmaVersion(String emmaVersion) {
		// Same fixed 16-byte TV width as pduVersion.
		this.emmaVersion = new IBField (PduConst.TC_EMMA_VERSION, 16, emmaVersion.getBytes());
	}

	/**
	 * @return the osInfo
	 */
	public IBField getOsInfo() {
		return osInfo;
	}

	/**
	 * @param osInfo the osInfo to set
	 */
	public void setOsInfo(String osInfo) {
		this.osInfo = new IBField (PduConst.TC_AUTH_OS_INFO, osInfo.getBytes().length, osInfo.getBytes());
	}

	/**
	 * @return the dbInfo
	 */
	public IBField getDbInfo() {
		return dbInfo;
	}

	/**
	 * @param dbInfo the dbInfo to set
	 */
	public void setDbInfo(String dbInfo) {
		this.dbInfo = new IBField (PduConst.TC_AUTH_DB_INFO, dbInfo.getBytes().length, dbInfo.getBytes());
	}

	/**
	 * @return the jreInfo
	 */
	public IBField getJreInfo() {
		return jreInfo;
	}

	/**
	 * @param jreInfo the jreInfo to set
	 */
	public void setJreInfo(String jreInfo) {
		this.jreInfo = new IBField (PduConst.TC_AUTH_JRE_INFO, jreInfo.getBytes().length, jreInfo.getBytes());
	}

	/**
	 * @return the emmaInstallPath
	 */
	public IBField getEmmaInstallPath() {
		return emmaInstallPath;
	}

	/**
	 * @param emmaInstallPath the emmaInstallPath to set
	 */
	public void setEmmaInstallPath(String emmaInstallPath) {
		this.emmaInstallPath = new IBField (PduConst.TC_AUTH_INSTALL_PATH, emmaInstallPath.getBytes().length, emmaInstallPath.getBytes());
	}

	/**
	 * Body 길이를 계산한다. 
	 * @throws PduException
	 */
	@Override
	public int length () throws PduException {
		// The four required fields are checked in this order, and only the first missing one is
		// reported.
		if (this.symmetricalKey == null) {
			throw new PduException ("symmetricalKey is not initiated.");
		}
		else if (this.clientId == null) {
			throw new PduException ("clientId is not initiated.");
		}
		else if (this.CI_RV_ST == null) {
			throw new PduException ("CI_RV_ST is not initiated.");
		}
		else if (this.lastBlock == null) {
			throw new PduException ("lastBlock is not initiated.");
		}
		
		// bodyLen is the plaintext size before encryption, not the size of the final packet.
		bodyLen = 0;
		// Fixed 20-byte slot for clientId, matching encode(..., 20) in encodePacket.
		bodyLen += 20;
		// CI_RV_ST uses a 2-byte length prefix, matching encodeTLV(..., 2).
		bodyLen += CI_RV_ST.getTLVLength(2);
		// Fixed 36-byte slot for lastBlock.
		bodyLen += 36;
		
		// Optional fields are counted only when set. TV fields use their fixed declared width, and
		// TLV fields add a 2-byte length prefix.
		if (this.ipAddress != null)		this.bodyLen += this.ipAddress.getTVLength ();
		if (this.macAddress != null)	this.bodyLen += this.macAddress.getTLVLength (2);
		if (this.pduVersion != null)	this.bodyLen += this.pduVersion.getTVLength ();
		if (this.emmaVersion != null)	this.bodyLen += this.emmaVersion.getTVLength ();
		if (this.osInfo != null)		this.bodyLen += this.osInfo.getTLVLength (2);
		if (this.dbInfo != null)		this.bodyLen += this.dbInfo.getTLVLength (2);
		if (this.jreInfo != null)		this.bodyLen += this.jreInfo.getTLVLength (2);
		if (this.emmaInstallPath != null)	this.bodyLen += this.emmaInstallPath.getTLVLength (2);
	
		return bodyLen;
	}
	
	@Override
	public byte[] encodePacket () throws PduException {
		int curPos=0;
		// length() also validates the required fields, so a missing one throws before anything is
		// allocated or encoded.
		int len = length ();

		byte[] plainBuf = new byte[len];
		byte[] cryptoBuf = null;

		// Each encode call returns the next write position, so curPos threads through all the
		// steps in sequence.
		curPos = encode (this.clientId.getBytes(), plainBuf, curPos, 20);
		if (logger.isDebugEnabled ())
			logger.debug ("[RUN_INFO_REQ] encoded clientId[{}]: {}", clientId.length(), clientId);

		curPos = encodeTLV (this.CI_RV_ST, plainBuf, curPos, 2);
		if (logger.isDebugEnabled ())
			logger.debug ("[RUN_INFO_REQ] encoded CI_RV_ST[{}]: {}", CI_RV_ST.getLen(), CI_RV_ST.getHex());

		curPos = encode (this.lastBlock.getBytes(), plainBuf, curPos, 36);
		if (logger.isDebugEnabled ())
			logger.debug ("[RUN_INFO_REQ] encoded lastBlock[{}]: {}", lastBlock.length(), lastBlock);

		// Optional fields must be written in the same order that length() sums them, or the buffer
		// size and the contents disagree.
		if (this.ipAddress != null) {
			curPos = encodeTV (this.ipAddress, plainBuf, curPos);
			if (logger.isDebugEnabled ())
				logger.debug ("[RUN_INFO_REQ] encoded ipAddress[{}]: {}", ipAddress.getLen(), ipAddress.getString(true));
		}
		
		if (this.macAddress != null) {
			curPos = encodeTLV (this.macAddress, plainBuf, curPos, 2);
			if (logger.isDebugEnabled ())
				logger.debug ("[RUN_INFO_REQ] encoded macAddress[{}]: {}", macAddress.getLen(), macAddress.getString(true));
		}

		if (this.pduVersion != null) {
			curPos = encodeTV (this.pduVersion, plainBuf, curPos);
			logger.debug ("[RUN_INFO_REQ] encoded pduVersion[{}]: {}", pduVersion.getLen(), pduVersion.getString(true));
		}
		if (this.emmaVersion != null) {
			curPos = encodeTV (this.emmaVersion, plainBuf, curPos);
			logger.debug ("[RUN_INFO_REQ] encoded emmaVersion[{}]: {}", emmaVersion.getLen(), emmaVersion.getString(true));
		}
		
		if (this.osInfo != null) {
			curPos = encodeTLV (this.osInfo, plainBuf, curPos, 2);
			if (logger.isDebugEnabled ())
				logger.debug ("[RUN_INFO_REQ] encoded osInfo[{}]: {}", osInfo.getLen(), osInfo.getString(true));
		}

		if (this.dbInfo != null) {
			curPos = encodeTLV (this.dbInfo, plainBuf, curPos, 2);
			if (logger.isDebugEnabled ())
				logger.debug ("[RUN_INFO_REQ] encoded dbInfo[{}]: {}", dbInfo.getLen(), dbInfo.getString(true));
		}

		if (this.jreInfo != null) {
			curPos = encodeTLV (this.jreInfo, plainBuf, curPos, 2);
			if (logger.isDebugEnabled ())
				logger.debug ("[RUN_INFO_REQ] encoded jreInfo[{}]: {}", jreInfo.getLen(), jreInfo.getString(true));
		}

		if (this.emmaInstallPath != null) {
			curPos = encodeTLV (this.emmaInstallPath, plainBuf, curPos, 2);
			if (logger.isDebugEnabled ())
				logger.debug ("[RUN_INFO_REQ] encoded emmaInstallPath[{}]: {}", emmaInstallPath.getLen(), emmaInstallPath.getString(true));
		}
				
		try {
			// Encrypts the whole plaintext with sk; if sk is null, the failure depends on
			// aesCipher.
			aesCipher.init(true, sk);
			cryptoBuf = aesCipher.doFinal(plainBuf, 0);
		} catch (IBException e) {
			// Cipher errors are rewrapped as PduException so callers handle a single exception
			// type.
			throw new PduException ("대칭키 암호화 수행중 오류 : "+e.getMessage(), e);
		}
		
		//패킷 정보 생산 및 버퍼 할당
		len=8;
		// The packet is the 8-byte header, the key field with a 2-byte length, 8 bytes of framing
		// for the encrypted field, and the ciphertext. It is sized from cryptoBuf rather than
		// plainBuf, because block cipher output can be longer than its input. For example, a
		// 20-byte key TLV and 48 bytes of ciphertext give 8+20+8+48=84.
		len += symmetricalKey.getTLVLength(2);
		len += 8;
		len += cryptoBuf.length;
		
		// The header length passed as len-8 excludes the header itself, so in the example above it
		// is 76.
		sendBuf = new byte[len];

		// 패킷 헤더 설정
		curPos = encodeHead (sendBuf, 0, PduConst.PT_RUN_INFO_REQ, len-8);
		
		// 대칭키 필드 인코딩
		curPos = encodeTLV (this.symmetricalKey, sendBuf, curPos, 2);
		
		// The encrypted body is wrapped as one field and written with a 4-byte length size, unlike
		// the 2-byte size used elsewhere.
		IBField field = new IBField (PduConst.TC_ENCRYPTED_TLV, cryptoBuf.length, cryptoBuf);
		curPos = encodeTLV (field, sendBuf, curPos, 4);
		
		// The same array stays in sendBuf until clear() is called.
		return sendBuf;
	}
	
	@Override
	public boolean decodePacket() throws PduException {
		return true;
	}
}
