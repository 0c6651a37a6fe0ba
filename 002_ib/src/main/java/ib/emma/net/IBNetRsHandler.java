/*
 * Adds symmetric encryption and the client authentication exchange on top of IBNetHandler for the
 * handlers that talk to the server. The constructors pick AES and SEED cipher objects by
 * EmmaController.auCryptoKeySize. setCryptoInfo keys them and stores the method that subclasses
 * check in send and receive. sendAuth writes the auth request without encryption, and receiveAuth
 * reads a reply that is either plain or AES-encrypted, so the AES key must be set before an
 * encrypted reply can be read.
 */
package ib.emma.net;

import ib.emma.controller.EmmaController;
import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEED256Cipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This class manages the socket communications with the server.
 *
 */

public abstract class IBNetRsHandler extends IBNetHandler {

	/**
	 * Session key shared by the encrypting and decrypting ciphers; null until setCryptoInfo.
	 */
	protected byte[] sk = null;
	/**
	 * 1000 is the starting value; subclasses treat any value other than 1001 and 1002 as no
	 * encryption.
	 */
	protected int cryptoMethod = 1000;

	protected IBSymmAESCipher cipherAesEnc = null;
	protected IBSymmAESCipher cipherAesDec = null;

	protected IBSymmSEEDCipher cipherSeedEnc = null;
	protected IBSymmSEEDCipher cipherSeedDec = null;

	protected IBPduAuthClientReq pAuthClientReq = null;
	protected IBPduAuthClientRes pAuthClientRes = null;

	public IBNetRsHandler() {
		super();
		_createCipher();
	}

	public IBNetRsHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
		_createCipher();
	}
	
	/**
	 * A key size of exactly 32 picks the 256-bit classes for both algorithms; any other size picks
	 * the base classes.
	 */
	private void _createCipher() {
		// 32-byte keys use the 256-bit cipher variants
		if(EmmaController.auCryptoKeySize == 32) {
			cipherAesEnc = new IBSymmAES256Cipher();
			cipherAesDec = new IBSymmAES256Cipher();

			cipherSeedEnc = new IBSymmSEED256Cipher();
			cipherSeedDec = new IBSymmSEED256Cipher();
		} else {
			cipherAesEnc = new IBSymmAESCipher();
			cipherAesDec = new IBSymmAESCipher();

			cipherSeedEnc = new IBSymmSEEDCipher();
			cipherSeedDec = new IBSymmSEEDCipher();
		}
	}

	/**
	 * The AES pair is always keyed, but the SEED pair only when the method is 1002, so switching
	 * to SEED later needs another call here.
	 */
	public void setCryptoInfo(byte[] sk, int cryptoMethod) throws SysException {
		this.sk = sk;
		cipherAesEnc.init(true, this.sk);
		cipherAesDec.init(false, this.sk);

		this.cryptoMethod = cryptoMethod;

		if (this.cryptoMethod == 1002) {
			cipherSeedEnc.init(true, this.sk);
			cipherSeedDec.init(false, this.sk);
		}
	}

	/**
	 * The padding name reaches the AES ciphers only when they are the 256-bit variant; otherwise
	 * it is ignored.
	 */
	public void setCryptoInfo(byte[] sk, int cryptoMethod, String paddingMethodForAES256) throws SysException {
		this.sk = sk;

		if(cipherAesEnc instanceof IBSymmAES256Cipher) {
			cipherAesEnc.init(true, this.sk, paddingMethodForAES256);
			cipherAesDec.init(false, this.sk, paddingMethodForAES256);	
		} else {
			cipherAesEnc.init(true, this.sk);
			cipherAesDec.init(false, this.sk);
		}

		this.cryptoMethod = cryptoMethod;

		if (this.cryptoMethod == 1002) {
			cipherSeedEnc.init(true, this.sk);
			cipherSeedDec.init(false, this.sk);
		}
	}

	public void setPAuthClientReq(IBPduAuthClientReq pAuthClientReq) {
		this.pAuthClientReq = pAuthClientReq;
	}

	public IBPduAuthClientReq getPAuthClientReq() {
		return this.pAuthClientReq;
	}

	public void setPAuthClientRes(IBPduAuthClientRes pAuthClientRes) {
		this.pAuthClientRes = pAuthClientRes;
	}

	public IBPduAuthClientRes getPAuthClientRes() {
		return this.pAuthClientRes;
	}

	/**
	 * Requires pAuthClientReq to be set beforehand, and sends it unencrypted whatever cryptoMethod
	 * is.
	 */
	public boolean sendAuth() throws NetException, SysException  {
		if(pAuthClientReq == null) throw new SysException("send buffer is not initiated.");

		byte[] sendBuf = pAuthClientReq.encodePacket();

		try {
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();

			if (logger.isTraceEnabled()) {
				logger.trace("send buffer auth_client_req[{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
			}
		}
		catch(IOException e) {
			throw new NetException("auth_client_req send fail.", e);
		}

		return true;
	}

	/**
	 * Reads one auth reply into pAuthClientRes; any type other than the plain or crypto auth reply
	 * throws SysException, which is not wrapped.
	 */
	public boolean receiveAuth() throws NetException, SysException {
		int pduType = 0;
		int pduSize = 0;

		byte[] headBuf = new byte[8];
		byte[] recvBuf = null;

		try {
			if (!readHead(headBuf)) {
				throw new NetException("Unable to receive results from the examplecorp immg server.");
			}
			pduType = ByteUtil.getInt(headBuf, 0);
			pduSize = ByteUtil.getInt(headBuf, 4);

			if (logger.isDebugEnabled()) {
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			}

			recvBuf = TcpUtil.readPacket(dis, pduSize);

			if (logger.isDebugEnabled()) {
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			}					

			if (pduType == PduConst.PT_AUTH_CLIENT_RES) {
				pAuthClientRes = new IBPduAuthClientRes();
				pAuthClientRes.setHeader(pduType, pduSize);
				pAuthClientRes.setBodyBuf(recvBuf);
				pAuthClientRes.decodePacket();

				logger.debug("auth_client_res: {}", pAuthClientRes.getAuthClientRes());
			} else if (pduType == PduConst.PT_CRYPTO) {

				// Always uses the AES decryptor here, even when cryptoMethod is 1002.
				byte[] decbuf = cipherAesDec.doFinal(recvBuf, 0);

				pduType = ByteUtil.getInt(decbuf, 0);
				pduSize = ByteUtil.getInt(decbuf, 4);

				if (logger.isDebugEnabled()) {
					logger.debug("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				}

				if (logger.isTraceEnabled()) {
					logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
				}

				pAuthClientRes = new IBPduAuthClientRes();
				pAuthClientRes.setHeader(pduType, pduSize);
				// The body is everything after the 8-byte inner header, measured from the
				// decrypted length rather than the inner size field.
				pAuthClientRes.setBodyBuf(decbuf, 8, decbuf.length - 8);
				pAuthClientRes.decodePacket();

				if (logger.isDebugEnabled()) {
					logger.debug("auth_client_res: {}", pAuthClientRes.getAuthClientRes());
				}
			} else {
				throw new SysException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));
			}
		}
		catch(IOException e) {
			throw new NetException("auth_client_res receive fail.", e);
		}

		return true;
	}

	/**
	 * Subclasses define how packets are framed, encrypted and decoded after authentication.
	 */
	abstract public boolean send(byte[] buf) throws NetException, SysException;
	abstract public boolean receive() throws NetException, SysException;
}
