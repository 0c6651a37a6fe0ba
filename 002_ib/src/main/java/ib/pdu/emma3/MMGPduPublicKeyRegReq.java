/*
 * Builds and parses the key registration request. A fresh symmetric key travels RSA-encrypted
 * under the server's public key, and the account data travels AES-encrypted under that symmetric
 * key. A sender fills the fields, calls setSymmKey to produce encSymmKey, then calls encode with
 * the same plain key. encode packs client ID, password, encCI_RV_ST and publicKey into an inner
 * block, encrypts it, and writes it after the header and the encrypted key. decode reverses this
 * with the server private key, then reads optional IP and MAC tags that follow the encrypted block
 * in the clear; init and clear reset all seven fields so one instance can be reused.
 */
package ib.pdu.emma3;

import ib.frame.crypto.IBRSACipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.PduException;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 본 클래스는 키교환 요청(Registration)을 위한 PDU 클래스이다.
 * </pre>
 */
public class MMGPduPublicKeyRegReq extends MMGPduCryptoReq {

	/* Logger */
	static final Logger logger = LoggerFactory.getLogger(MMGPduPublicKeyRegReq.class);

	/** 클라이언트에서 생성한 대칭키를 RSA방식으로 암호화한 Key값 */
	private byte[] encSymmKey = null;
	/** Client ID */
	private String clientId = null;
	/** Client Password */
	private String clientPassword = null;
	/** 클라이언트의 프라이빗 키로 암호화된 계정정보 */ 
	private byte[] encCI_RV_ST = null;
	/** public키 */
	private byte[] publicKey = null;
	/** IP address */
	private String ipaddress = null;
	/** MAC address */
	private String macaddress = null;

	public byte[] 	getEncSymmKey() 			{ return encSymmKey; }
	public void 	setEncSymmKey(byte[] encSymmKey) 	{ this.encSymmKey = encSymmKey; }

	/**
	 * RSA방식으로 암호화된 Symmetric key값을 복호화
	 * @param serverPriKey server 개인키
	 * @return Symmetric Key 평문데이터
	 * @throws Exception
	 */
	public byte[] 	getSymmKey(final byte[] serverPriKey) throws Exception {
		//encSymmKey 부분을 RSA Private decryption 처리해야 한다.
		IBRSACipher rsaCipher = new IBRSACipher();
		// Decrypts encSymmKey with the RSA private key passed in, so encSymmKey must already be
		// filled by setEncSymmKey, setSymmKey or decode.
		rsaCipher.init(Cipher.DECRYPT_MODE);
		return rsaCipher.doFinalPrivate(encSymmKey, serverPriKey);
	}

	/**
	 * Symmetric key를 RSA방식으로 암호화하여 encSymmKey에 셋팅.
	 * 
	 * @param symmKey Symmetric Key 평문데이터
	 * @param serverPubKey server 공개키 
	 * @throws Exception
	 */
	public void 	setSymmKey(final byte[] symmKey, final byte[] serverPubKey) throws Exception {
		// Encrypts under the server public key so that only the matching private key, as used by
		// getSymmKey and decode, recovers it. encode writes the result as the first body TLV, so
		// call this before encode.
		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(Cipher.ENCRYPT_MODE);
		encSymmKey = rsaCipher.doFinalPublic(symmKey, serverPubKey);
	}

	public String 	getClientId() 					{ return clientId; }
	public void 	setClientId(final String id) 	{ clientId = id; }

	public String 	getClientPassword() 				{ return clientPassword; }
	public void 	setClientPassword(final String pwd) { clientPassword = pwd; }

	public void		setEncCI_RV_ST(final byte[] arg)	{ encCI_RV_ST = arg; }
	public byte[] 	getEncCI_RV_ST()					{ return encCI_RV_ST; }
	/**
	 * Encrypts the account data with the given private key through doFinalPrivate, the opposite
	 * direction from setSymmKey. The receiver reverses it with the public key carried in the same
	 * request.
	 */
	public void 	setCI_RV_ST(final byte[] plain, final byte[] key) throws Exception
	{
		IBRSACipher	rsaCipher = new IBRSACipher();
		rsaCipher.init(Cipher.ENCRYPT_MODE);
		encCI_RV_ST = rsaCipher.doFinalPrivate(plain, key);
	}
	/**
	 * Decrypts with the publicKey field rather than a parameter, so setPublicKey or decode must
	 * run first.
	 */
	public byte[] 	getCI_RV_ST() throws Exception
	{
		IBRSACipher rsaCipher = new IBRSACipher();
		rsaCipher.init(Cipher.DECRYPT_MODE);
		return rsaCipher.doFinalPublic(encCI_RV_ST, publicKey);
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(final byte[] arg) {
		this.publicKey = arg;
	}

	/**
	 * 기본 생성자
	 */
	public MMGPduPublicKeyRegReq() {
		// The constructor goes through init, so a new object starts in the same state as one reset
		// for reuse.
		init();
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void init() {
		super.init();
		// The PDU type is set after the parent reset, so it holds whatever state that reset
		// leaves.
		setPduType(MMGPConst.PT_PUBLIC_KEY_REG_REQ);
		this.encSymmKey		=	null;
		this.clientId		=	null;
		this.clientPassword	=	null;
		this.encCI_RV_ST 	= 	null;
		this.publicKey 		= 	null;
		this.ipaddress      =   null;
		this.macaddress		=   null;
	}

	/**
	 * 데이터 초기화
	 */
	@Override
	public void clear() {
		// Same reset as init, for an instance reused between messages.
		super.clear();
		setPduType(MMGPConst.PT_PUBLIC_KEY_REG_REQ);
		this.encSymmKey		=	null;
		this.clientId		=	null;
		this.clientPassword	=	null;
		this.encCI_RV_ST 	= 	null;
		this.publicKey 		= 	null;
		this.ipaddress      =   null;
		this.macaddress		=   null;
	}

	@Override
	public int decode(final ByteBuffer buf, final byte[] serverPriKey) throws PduException {
		int decodeSize 	= 	0;
		int	TLVencodeSize =	0;
		byte[]			symmKey = null;
		byte[] 			encTLV 	= 	null;
		byte[] 			plainTLV= null;
		ByteBuffer		bufTLV	=	null;
		
		logger.debug("-- DECODE START");

		// The header is read from the outer buffer first. Everything after it adds to decodeSize,
		// the returned count of bytes consumed.
		decodeSize += decodeHeader(buf);

		try {
			IBSymmAESCipher		aesCipher	=	new IBSymmAESCipher();
			IBRSACipher			rsaCipher	=	new IBRSACipher();
			
			rsaCipher.init(Cipher.DECRYPT_MODE);
			// The outer body holds two TLVs in fixed order: the RSA-encrypted symmetric key with a
			// 2-byte length, then the AES-encrypted inner block with a 4-byte length field.
			encSymmKey	=	NIOUtil.getTLVBytes(buf, MMGPConst.TC_ENCRYPTED_SYMM_KEY, 2);
			decodeSize += getTLVLength(2, encSymmKey);
			if(logger.isDebugEnabled()) { logger.debug("[encSymmKey] {}/{}", decodeSize, buf.remaining()); }

			encTLV	=	NIOUtil.getTLVBytes(buf, MMGPConst.TC_ENCRYPTED_TLV, 4);
			decodeSize += getTLVLength(4, encTLV);
			if(logger.isDebugEnabled()) { logger.debug("[encTLV] {}/{}", decodeSize, buf.remaining()); }
            
			// Both TLVs are read before any decryption, so the outer buffer is already past the
			// encrypted block when the optional tags are parsed below.
			symmKey = rsaCipher.doFinalPrivate(encSymmKey, serverPriKey);
			if(logger.isDebugEnabled()) { logger.debug("[symmKey({})] decryption ok.", symmKey.length); }

			// false selects decryption with the recovered key. The plain result goes into its own
			// buffer, so the inner fields are parsed apart from the outer stream.
			aesCipher.init(false, symmKey);
			plainTLV=	aesCipher.doFinal(encTLV, 0);
			bufTLV	=	ByteBuffer.allocate(plainTLV.length);
			bufTLV.put(plainTLV).flip();
			
			if(logger.isDebugEnabled()) { logger.debug("[encTLV] decryption ok. {}/{}", TLVencodeSize, bufTLV.remaining()); }
			
			//클라이언트 아이디 추출 loginid부분을 복구해서 clientId에 채워주러야 한다.
			clientId = NIOUtil.getString(bufTLV, 20).trim();
			// The client ID fills a fixed 20-byte slot, and trim() above drops spaces or NUL
			// characters padding it. TLVencodeSize only feeds the debug logs and is never
			// returned.
			TLVencodeSize += 20;
			if(logger.isDebugEnabled()) { logger.debug("[clientId={}] clieint ok. {}/{}", clientId, TLVencodeSize, bufTLV.remaining()); }

			//클라이언트 비밀번호 추출 password부분을 복구해서 clientPassword에 채워주러야 한다.
			clientPassword	=	NIOUtil.getLVString(bufTLV, 2);
			TLVencodeSize	+=	getLVLength(2, clientPassword);		
			if(logger.isDebugEnabled()) { logger.debug("[clientPassword={}] clientPassword ok. {}/{}", "******", TLVencodeSize, bufTLV.remaining()); }

			// The inner order must match encode and getPlainTLVLength: ID, password, CI_RV_ST TLV,
			// public key TLV. A change on one side must be made on the others.
			encCI_RV_ST	=	NIOUtil.getTLVBytes(bufTLV, MMGPConst.TC_CI_RV_ST, 2);
			TLVencodeSize += 4 + getLVLength(2, encCI_RV_ST);
			if(logger.isDebugEnabled()) { logger.debug("[encCI_RV_ST] encCI_RV_ST ok. {}/{}", TLVencodeSize, bufTLV.remaining()); }
			
			publicKey	= NIOUtil.getTLVBytes(bufTLV, MMGPConst.TC_PUBLIC_KEY, 2);
			TLVencodeSize += 4 + getLVLength(2, publicKey);
			if(logger.isDebugEnabled()) { logger.debug("[publicKey] publicKey ok. {}/{}", TLVencodeSize, bufTLV.remaining()); }
			       
			// Optional tags follow in the outer, unencrypted buffer until it runs out. Each starts
			// with a 4-byte tag, and IP and MAC addresses are strings with a 2-byte length. A tag
			// matching neither case consumes only its four bytes, and if a tag repeats the last
			// value wins.
			while (buf.hasRemaining()) {
				int fieldTagCode = NIOUtil.getInt(buf);
				decodeSize += 4;
				if(logger.isDebugEnabled()) { logger.debug("[fieldTagCode={}] {}/{}", Integer.toHexString(fieldTagCode), decodeSize, buf.remaining()); }

				switch (fieldTagCode) {
				case MMGPConst.TC_AUTH_IP_ADDR : 
					ipaddress = NIOUtil.getLVString(buf, 2);
					decodeSize += 2 + StringUtil.getByteLength(ipaddress);
					break;		
				case MMGPConst.TC_AUTH_MAC_ADDR :
					macaddress = NIOUtil.getLVString(buf, 2);
					decodeSize += 2 + StringUtil.getByteLength(macaddress);
					break;
				}
			}
		} catch (PduException e) {
			// PduException passes through unchanged. Any other failure, such as a decryption error
			// or a short buffer, is wrapped together with the buffer and the bytes decoded so far.
			throw e;
		} catch (Exception e) {
			throw createPduException(e, buf, decodeSize, "decoding");
		}

		logger.debug("-- DECODE END");
		return decodeSize;
	}
	
	@Override
	public ByteBuffer encode(final byte[] symmKey) throws PduException {
		int encodeSize		=	0;
		byte[] encTLV 		= 	null;
		ByteBuffer buf		=	null;

		logger.debug("-- ENCODE START");

		try {
			int 			plnEncodeSize	=	0;
			// The plain buffer is sized exactly by getPlainTLVLength, so each field put below must
			// also be counted there, or the puts overflow or leave unused trailing bytes.
			ByteBuffer		plnTLV			=	ByteBuffer.allocate(getPlainTLVLength());
			IBSymmAESCipher	aesCipher		=	new IBSymmAESCipher();
			
			// symmKey is the plain key also given to setSymmKey. encode uses it only for AES and
			// takes the RSA-encrypted copy from encSymmKey.
			aesCipher.init(true, symmKey);
			
			NIOUtil.putString(plnTLV, clientId, 20);			
			plnEncodeSize += 20;
			if(logger.isDebugEnabled()) { logger.debug("[clientId={}] plain encode ok. {}/{}", clientId, plnEncodeSize, plnTLV.remaining()); }

			NIOUtil.putLVString(plnTLV, 2, clientPassword);
			plnEncodeSize	+=	getLVLength(2, clientPassword);
			if(logger.isDebugEnabled()) { logger.debug("[clientPassword={}] plain encode ok.", "******", plnEncodeSize, plnTLV.remaining()); }
			
			NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_CI_RV_ST, 2, encCI_RV_ST);
			plnEncodeSize	+=	getTLVLength(2, encCI_RV_ST);
			if(logger.isDebugEnabled()) { logger.debug("[encCI_RV_ST] plain encode ok."); }

			NIOUtil.putTLVBytes(plnTLV, MMGPConst.TC_PUBLIC_KEY, 2, publicKey); 
			plnEncodeSize += getTLVLength(2, publicKey); 
			if(logger.isDebugEnabled()) { logger.debug("[publicKey] plain encode ok."); }

			plnTLV.flip();
			if(logger.isDebugEnabled()) { logger.debug("[plain TLV] plain encode ok."); }

			// array() returns the whole backing array. That equals the written bytes only because
			// the buffer was allocated to the exact length; the flip above does not affect it.
			encTLV = aesCipher.doFinal(plnTLV.array(), 0);
			if(logger.isDebugEnabled()) { logger.debug("[plain TLV] encryption ok."); }

		} catch(Exception ex) {
			// Failures in the plain encoding or the encryption are wrapped without buffer details,
			// since the output buffer is not allocated yet.
			throw new PduException(ex.getMessage(), ex); 
		}

		try {
			int reqLen = 0;

			//1. PduLength = (Header + Bodylength)
			reqLen	+=	getHeaderLength();

			//2. 대칭키 length  
			reqLen	+=	getTLVLength(2, encSymmKey);

			//3. tlv. 
			reqLen	+=	getTLVLength(4, encTLV);

			// The output size is the header plus the two TLVs, and encodeHeader receives that size
			// minus the header as the body length. The IP and MAC fields are not written here;
			// only decode fills them.
			buf	=	ByteBuffer.allocate(reqLen);

			//4. Header부분 인코딩
			encodeSize += encodeHeader(buf, reqLen - getHeaderLength());

			NIOUtil.putTLVBytes(buf, MMGPConst.TC_ENCRYPTED_SYMM_KEY, 2, encSymmKey);
			encodeSize += getTLVLength(2, encSymmKey);
			if(logger.isDebugEnabled()) { logger.debug("[encSymmKey] {}/{}", encodeSize, buf.remaining()); }

			NIOUtil.putTLVBytes(buf, MMGPConst.TC_ENCRYPTED_TLV, 4, encTLV);
			encodeSize += getTLVLength(4, encTLV);
			if(logger.isDebugEnabled()) { logger.debug("[encTLV] {}/{}", encodeSize, buf.remaining()); }
			
			// flip leaves the buffer readable from its start for the caller, unlike the response
			// PDUs, whose encode writes into a buffer the caller supplies.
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
	 * 전체 TLV(인증, 계정관련정보)의 전체 길이
	 */
	private int getPlainTLVLength() 
	{
		// Sums the inner fields in the order encode writes them: 20 bytes for the ID, then the
		// length-prefixed password and the two tagged byte arrays.
		int len	=	0;
		
		// clientID
		len +=  20;
		
		// clientPassword
		len += getLVLength(2, clientPassword);
		
		// CI_RV_ST
		len +=  getTLVLength(2, encCI_RV_ST);
		
		//publicKey
		len +=  getTLVLength(2, publicKey);
		
		return len;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getMacaddress() {
		return macaddress;
	}

	public void setMacaddress(String macaddress) {
		this.macaddress = macaddress;
	}
}
