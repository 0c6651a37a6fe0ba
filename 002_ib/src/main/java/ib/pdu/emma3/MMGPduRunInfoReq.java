/*
 * Builds and parses the run-information request: a header followed by an RSA-wrapped AES key and
 * an AES-encrypted block of client details (client id, the encrypted CI value, last block,
 * addresses, versions and environment strings). The sender sets the fields, wraps the AES key with
 * setSymmKey, then calls encode with that same key; encode sizes the plain block with
 * getPlainTLVLength, fills it, encrypts it and places it after the header. The receiver calls
 * decode with the server private key, which unwraps the AES key, decrypts the block and fills the
 * fields back in. init and clear reset every field to null so an instance can be reused.
 */
package ib.pdu.emma3;

import ib.frame.crypto.IBRSACipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 실행 정보 요청 PDU
 */
public class MMGPduRunInfoReq extends MMGPduCryptoReq {
	static final Logger logger = LoggerFactory.getLogger(MMGPduPublicKeyReq.class);

	// 1. TLV : 대칭키 By Server Public Key
	private byte[] encSymmKey = null;

	// 2. TLV : 일반
	private String clientId = null;
	/**
	 * Holds the CI value already encrypted with the client private key; inside the AES block it
	 * travels as its own tag with a two-byte length.
	 */
	private byte[] encCI_RV_ST = null;
	/**
	 * Written as a fixed 36-byte string; decode keeps it untrimmed, unlike clientId.
	 */
	private String lastBlock = null;
	/**
	 * Optional fields: each is sent only when non-null, and decode leaves any absent one null.
	 */
	private String ipAddress;
	private String macAddress;
	private String pduVersion;
	private String emmaVersion;
	private String osInfo;
	private String dbInfo;
	private String jreInfo;
	private String emmaInstallPath;

	public byte[] getEncSymmKey() { return encSymmKey; }

	public void setEncSymmKey(byte[] encSymmKey) {
		this.encSymmKey = encSymmKey;
	}

	// 대칭키 복호화
	public byte[] getSymmKey(byte[] serverPriKey) throws Exception {
		// Unwraps encSymmKey with the server private key; the result is the same AES key that
		// decode recovers internally.
		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(2);
		return rsaCipher.doFinalPrivate(encSymmKey, serverPriKey);
	}

	// 대칭키 암호화
	public void setSymmKey(byte[] symmKey, byte[] serverPubKey) throws Exception {
		// Stores only the wrapped key, and encode sends encSymmKey as is. This must run before
		// encode, and the same symmKey must later be passed to encode so the receiver's decode can
		// decrypt the block.
		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(1);
		this.encSymmKey = rsaCipher.doFinalPublic(symmKey, serverPubKey);
	}

	public String getClientId() { return clientId; }

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	// 암호화된 클라이언트 식별값
	public void setEncCI_RV_ST(byte[] encCI_RV_ST) {
		this.encCI_RV_ST = encCI_RV_ST;
	}

	public byte[] getEncCI_RV_ST() { return encCI_RV_ST; }

	public void setCI_RV_ST(byte[] CI_RV_ST, byte[] clientPriKey) throws Exception {
		// Encrypts with the client private key, so getCI_RV_ST recovers the value with the
		// matching client public key.
		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(1);
		this.encCI_RV_ST = rsaCipher.doFinalPrivate(CI_RV_ST, clientPriKey);
	}

	public byte[] getCI_RV_ST(byte[] clientPubKey) throws Exception {
		// Reverses setCI_RV_ST using the client public key; encCI_RV_ST must already be set by a
		// setter or by decode.
		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(2);
		byte[] rslt = rsaCipher.doFinalPublic(encCI_RV_ST, clientPubKey);
		return rslt;
	}

	public String getLastBlock() { return lastBlock; }

	public void setLastBlock(String lastBlock) {
		this.lastBlock = lastBlock;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getPduVersion() {
		return pduVersion;
	}

	public void setPduVersion(String pduVersion) {
		this.pduVersion = pduVersion;
	}

	public String getEmmaVersion() {
		return emmaVersion;
	}

	public void setEmmaVersion(String emmaVersion) {
		this.emmaVersion = emmaVersion;
	}

	public String getOsInfo() {
		return osInfo;
	}

	public void setOsInfo(String osInfo) {
		this.osInfo = osInfo;
	}

	public String getDbInfo() {
		return dbInfo;
	}

	public void setDbInfo(String dbInfo) {
		this.dbInfo = dbInfo;
	}

	public String getJreInfo() {
		return jreInfo;
	}

	public void setJreInfo(String jreInfo) {
		this.jreInfo = jreInfo;
	}

	public String getEmmaInstallPath() {
		return emmaInstallPath;
	}

	public void setEmmaInstallPath(String emmaInstallPath) {
		this.emmaInstallPath = emmaInstallPath;
	}

	public MMGPduRunInfoReq() {
		// Starts with the request type set and every field null.
		init();
	}

	@Override
	public void init() {
		super.init();
		// Set after the superclass call, so whatever the superclass resets is replaced by this
		// request's type.
		setPduType(MMGPConst.PT_RUN_INFO_REQ);

		encSymmKey = null;
		clientId = null;
		encCI_RV_ST = null;
		lastBlock = null;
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
		super.clear();
		// Same reset as init, so a cleared instance can be reused for another encode or decode.
		setPduType(MMGPConst.PT_RUN_INFO_REQ);

		encSymmKey = null;
		clientId = null;
		encCI_RV_ST = null;
		lastBlock = null;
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
	public int decode(ByteBuffer buf, byte[] serverPriKey) throws PduException {
		int decodeSize = 0;
		int TLVencodeSize = 0;

		IBSymmAESCipher aesCipher = null;
		byte[] symmKey = null;
		byte[] encTLV = null;
		byte[] plainTLV = null;
		ByteBuffer bufTLV = null;

		logger.debug("-- DECODE START");

		// The header is consumed first; decodeSize then counts only the header and the two outer
		// TLVs, never the inner plain fields.
		decodeSize += decodeHeader(buf);
		logger.info("decodeSize : " + decodeSize);

		try {
			aesCipher = new IBSymmAESCipher();
			IBRSACipher rsaCipher = new IBRSACipher();
			rsaCipher.init(2);

			// The wrapped key uses a two-byte length and the encrypted block a four-byte length;
			// both are read in this order before any decryption takes place.
			encSymmKey = NIOUtil.getTLVBytes(buf, MMGPConst.TC_ENCRYPTED_SYMM_KEY, 2);
			decodeSize += getTLVLength(2, encSymmKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[encSymmKey] {}/{}", decodeSize, buf.remaining());
			}

			encTLV = NIOUtil.getTLVBytes(buf, MMGPConst.TC_ENCRYPTED_TLV, 4);
			decodeSize += getTLVLength(4, encTLV);
			if(logger.isDebugEnabled()) {
				logger.debug("[encTLV] {}/{}", decodeSize, buf.remaining());
			}

			// 대칭키 복호화
			symmKey = rsaCipher.doFinalPrivate(encSymmKey, serverPriKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[symmKey] decryption ok.");
			}

			// Decrypts the inner block with the key recovered from encSymmKey.
			aesCipher.init(false, symmKey);

			plainTLV = aesCipher.doFinal(encTLV, 0);
			// Copied into a fresh buffer and flipped so reading starts at position zero.
			bufTLV = ByteBuffer.allocate(plainTLV.length);
			bufTLV.put(plainTLV).flip();
			if(logger.isDebugEnabled()) {
				logger.debug("[encTLV] decryption ok. {}/{}", TLVencodeSize, bufTLV.remaining());
			}

			// plain 영역
			//. 필수 1 clientId
			clientId = NIOUtil.getString(bufTLV, 20).trim();
			// Mandatory fields must come in the order encode writes them: the 20-byte clientId,
			// the CI TLV, then the 36-byte lastBlock. TLVencodeSize only tracks the inner position
			// for the debug logs and is not returned.
			TLVencodeSize += 20;
			if(logger.isDebugEnabled()) {
				logger.debug("[clientId={}] clieint ok. {}/{}", clientId, TLVencodeSize, bufTLV.remaining());
			}
			// 필수 2 CI
			encCI_RV_ST = NIOUtil.getTLVBytes(bufTLV, MMGPConst.TC_CI_RV_ST, 2);
			TLVencodeSize += 4 + getLVLength(2, encCI_RV_ST);
			if(logger.isDebugEnabled()) {
				logger.debug("[encCI_RV_ST] encCI_RV_ST ok. {}/{}", TLVencodeSize, bufTLV.remaining());
			}

			//. 필수 3 lastBlock
			lastBlock = NIOUtil.getString(bufTLV, 36);
			TLVencodeSize += 36;
			if(logger.isDebugEnabled()) {
				logger.debug("[lastBlock={}] encCI_RV_ST ok. {}/{}", lastBlock, TLVencodeSize, bufTLV.remaining());
			}
			short length = 0;
			int tag = 0;
			// Optional fields may arrive in any order, each starting with a four-byte tag. The IP
			// address takes 24 bytes and both versions take 16 bytes with no length prefix; the
			// other tags carry a two-byte length first, matching how encode writes them.
			boolean readMore = true;
			// 선택 항목: 태그별로 읽고, 읽기 실패 시 중단한다.
			while (readMore && bufTLV.remaining() > 0) {
				// Any exception here stops the loop, for example too few bytes left for a value,
				// or a short above 32767 read as a negative length so the array allocation fails.
				// Fields read so far are kept and decode still succeeds.
				try {
					tag = bufTLV.getInt();
					switch (tag) {
					case MMGPConst.TC_AUTH_IP_ADDR:
						ipAddress = readBuffer(bufTLV, 24);
						break;
					case MMGPConst.TC_AUTH_MAC_ADDR:
						length = bufTLV.getShort();
						macAddress = readBuffer(bufTLV, length);
						break;
					case MMGPConst.TC_EMMA_VERSION:
						emmaVersion = readBuffer(bufTLV, 16);
						break;
					case MMGPConst.TC_PDU_VERSION:
						pduVersion = readBuffer(bufTLV, 16);
						break;
					case MMGPConst.TC_AUTH_OS_INFO:
						length = bufTLV.getShort();
						osInfo = readBuffer(bufTLV, length);
						break;
					case MMGPConst.TC_AUTH_DB_INFO:
						length = bufTLV.getShort();
						dbInfo = readBuffer(bufTLV, length);
						break;
					case MMGPConst.TC_AUTH_JRE_INFO:
						length = bufTLV.getShort();
						jreInfo = readBuffer(bufTLV, length);
						break;
					case MMGPConst.TC_AUTH_INSTALL_PATH:
						length = bufTLV.getShort();
						emmaInstallPath = readBuffer(bufTLV, length);
						break;
					// An unknown tag consumes only its four tag bytes, and reading continues with
					// the next four.
					default:
					}
				} catch (Exception e) {
					readMore = false;
				}
			}
		} catch (PduException e) {
			// PduException passes through unchanged; anything else is wrapped together with the
			// buffer and the size reached so far.
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END");

		return decodeSize;
	}

	private String readBuffer(ByteBuffer buff, int readSize) {
		// Reads exactly readSize bytes using the platform default charset. trim then drops leading
		// and trailing characters up to space, including any zero-byte padding.
		byte[] output = new byte[readSize];
		buff.get(output);
		String s = new String(output);
		if( s != null )
			s = s.trim();

		return s;
	}
	
	@Override
	public ByteBuffer encode(byte[] symmKey) throws PduException {
		int encodeSize = 0;
		int reqLen = 0;
		byte[] encTLV = null;
		ByteBuffer buf = null;

		logger.debug("-- ENCODE START");

		try {
			// plain TLV
			int plnEncodeSize = 0;
			// The buffer is sized exactly by getPlainTLVLength, and the whole backing array is
			// encrypted below. An overestimate would encrypt trailing zeros, and an underestimate
			// would overflow while writing.
			ByteBuffer plnTLV = ByteBuffer.allocate(getPlainTLVLength());

			// 암호화 준비
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			// symmKey must be the key wrapped into encSymmKey by setSymmKey, since that is the key
			// the receiver unwraps.
			aesCipher.init(true, symmKey);

            //. 필수 1 clientId
            NIOUtil.putString(plnTLV, clientId, 20);
            plnEncodeSize += 20;
			if(logger.isDebugEnabled()) {
				logger.debug("[clientId={}] plain encode ok. {}/{}", clientId, plnEncodeSize, plnTLV.remaining());
			}
			//. 필수 2 CI
			NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_CI_RV_ST, 2, encCI_RV_ST);
			plnEncodeSize += getTLVLength(2, encCI_RV_ST);
			if(logger.isDebugEnabled()) {
				logger.debug("[encCI_RV_ST] plain encode ok.");
			}
			//. 필수 3 lastBlock
			NIOUtil.putString(plnTLV, lastBlock, 36);
			plnEncodeSize += 36;
			if(logger.isDebugEnabled()) {
				logger.debug("[encCI_RV_ST] plain encode ok.");
			}
			//. 선택
			if (ipAddress != null) {
				plnTLV.putInt(MMGPConst.TC_AUTH_IP_ADDR);
				NIOUtil.putString(plnTLV, ipAddress, 24);
				plnEncodeSize += 4 + 24;
				if(logger.isDebugEnabled()) {
					logger.debug("[ipAddress] plain encode ok.");
				}
			}
			if (macAddress != null) {
				NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_AUTH_MAC_ADDR, 2, macAddress.getBytes());
				plnEncodeSize += getTLVLength(2, macAddress);
				if(logger.isDebugEnabled()) {
					logger.debug("[macAddress] plain encode ok.");
				}
			}
			if (pduVersion != null) { 
				plnTLV.putInt(MMGPConst.TC_PDU_VERSION);
				NIOUtil.putString(plnTLV, pduVersion, 16);
				plnEncodeSize += 4 + 16;
				if(logger.isDebugEnabled()) {
					logger.debug("[pduVersion] plain encode ok.");
				}
			}
			if (emmaVersion != null) { 
				plnTLV.putInt(MMGPConst.TC_EMMA_VERSION);
				NIOUtil.putString(plnTLV, emmaVersion, 16);
				plnEncodeSize += 4 + 16;
				if(logger.isDebugEnabled()) {
					logger.debug("[emmaVersion] plain encode ok.");
				}
			}
			if (osInfo != null) {
				NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_AUTH_OS_INFO, 2, osInfo.getBytes());
				plnEncodeSize += getTLVLength(2, osInfo);
				if(logger.isDebugEnabled()) {
					logger.debug("[osInfo] plain encode ok.");
				}
			}
			if (dbInfo != null) { 
				NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_AUTH_DB_INFO, 2, dbInfo.getBytes());
				plnEncodeSize += getTLVLength(2, dbInfo);
				if(logger.isDebugEnabled()) {
					logger.debug("[dbInfo] plain encode ok.");
				}
			}
			if (jreInfo != null) {
				NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_AUTH_JRE_INFO, 2, jreInfo.getBytes());
				plnEncodeSize += getTLVLength(2, jreInfo);
				if(logger.isDebugEnabled()) {
					logger.debug("[jreInfo] plain encode ok.");
				}
			}
			if (emmaInstallPath != null) {
				NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_AUTH_INSTALL_PATH, 2, emmaInstallPath.getBytes());
				plnEncodeSize += getTLVLength(2, emmaInstallPath);
				if(logger.isDebugEnabled()) {
					logger.debug("[emmaInstallPath] plain encode ok.");
				}
			}

			// flip only marks the end of the data; encryption uses array() from offset zero, which
			// covers the whole allocation.
			plnTLV.flip();
			if(logger.isDebugEnabled()) {
				logger.debug("[plain TLV] plain encode ok.");
			}

			// 암호화
			encTLV = aesCipher.doFinal(plnTLV.array(), 0);
			if(logger.isDebugEnabled()) {
				logger.debug("[plain TLV] encryption ok.");
			}
		} catch (Exception e) {
			// Any failure while building or encrypting the block, including a PduException, is
			// rewrapped with its message.
			throw new PduException(e.getMessage(), e);
		}

		try {
			// 전체 길이 구하기
			reqLen += getHeaderLength(); // H
			// Total size is the header, plus the wrapped key with its two-byte length, plus the
			// encrypted block with its four-byte length.
			reqLen += getTLVLength(2, encSymmKey); // 1. TLV : 대칭키 By Server Public Key
			reqLen += getTLVLength(4, encTLV); // 2. TLV : 일반

			// 생성
			buf = ByteBuffer.allocate(reqLen);
			// The header receives the body length, meaning everything after the header.
			encodeSize += encodeHeader(buf, reqLen - getHeaderLength());

			// 1. TLV : 대칭키 By Server Public Key
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_ENCRYPTED_SYMM_KEY, 2, encSymmKey);
			encodeSize += getTLVLength(2, encSymmKey);
			if(logger.isDebugEnabled()) {
				logger.debug("[encSymmKey] {}/{}", encodeSize, buf.remaining());
			}

			// 2. TLV : encTLV
			NIOUtil.putTLVBytes(buf, MMGPConst.TC_ENCRYPTED_TLV, 4, encTLV);
			encodeSize += getTLVLength(4, encTLV);
			if(logger.isDebugEnabled()) {
				logger.debug("[encTLV] {}/{}", encodeSize, buf.remaining());
			}

			// Flipped so the caller reads from the start.
			buf.flip();
		} catch (PduException e) {
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, encodeSize, "encoding");
		}
		logger.debug("-- ENCODE END");

		return buf;
	}

	/**
	 * Must mirror encode field for field. For example, with only ipAddress and pduVersion set, the
	 * fixed parts add 20 + 36 + 28 + 20 = 104 bytes, plus the CI TLV.
	 */
	private int getPlainTLVLength() {
		int len = 0;

		len += 20; //. 필수 1 clientId
		len += getTLVLength(2, encCI_RV_ST); //. 필수 2 CI
		len += 36; //. 필수 3 lastBlock
		//. 선택
		if (ipAddress != null) {
			len += 4 + 24;
		}
		if (macAddress != null) {
			len += getTLVLength(2, macAddress);
		}
		if (pduVersion != null) {
			len += 4 + 16;
		}
		if (emmaVersion != null) {
			len += 4 + 16;
		}
		if (osInfo != null) {
			len += getTLVLength(2, osInfo);
		}
		if (dbInfo != null) {
			len += getTLVLength(2, dbInfo);
		}
		if (jreInfo != null) {
			len += getTLVLength(2, jreInfo);
		}
		if (emmaInstallPath != null) {
			len += getTLVLength(2, emmaInstallPath);
		}

		return len;
	}
}
