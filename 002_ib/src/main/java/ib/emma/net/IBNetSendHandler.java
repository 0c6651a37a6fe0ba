/*
 * Sends request packets over the connection inherited from IBNetRsHandler and decodes the server's
 * replies. Each send variant either writes the bytes as they are or encrypts them with the
 * configured cipher and puts a PT_CRYPTO header in front. receive() reads an 8-byte header and
 * then the body, decrypts PT_CRYPTO packets to reach the inner header, and hands the body to
 * checkPduType. checkPduType records the type and decodes the body into the matching response
 * field. Callers therefore read getPduType() after receive() and then call the getter for that
 * type.
 */
package ib.emma.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBHeader;
import ib.pdu.emma.IBPduLogSndReq;
import ib.pdu.emma.IBPduLogSndRes;
import ib.pdu.emma.IBPduMtFileReq;
import ib.pdu.emma.IBPduMtFileRes;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduMtSmsRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.net.UnknownHostException;

public class IBNetSendHandler extends IBNetRsHandler {
	/**
	 * Type of the last received PDU. For crypto packets it holds the decrypted inner type, and it
	 * is set even when that type is then rejected as unknown.
	 */
	private int pduType = 0;

	/**
	 * Request fields are only stored and returned here. Response fields are replaced by receive(),
	 * and a reply of one type leaves the other response fields with their earlier values.
	 */
	private IBPduMtSmsReq	pMtSmsReq  = null;
	private IBPduMtSmsRes	pMtSmsRes  = null;
	private IBPduMtMmsRes	pMtMmsRes  = null;
	private IBPduMtFileReq	pMtFileReq	= null;
	private IBPduMtFileRes	pMtFileRes	= null;
	private IBPduLogSndReq	pLogSndReq	= null;
	private IBPduLogSndRes	pLogSndRes	= null;

	public IBNetSendHandler() { }

	public IBNetSendHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
	}

	public int getPduType() { return this.pduType; }

	public void setPMtSmsReq(IBPduMtSmsReq pMtSmsReq) {
		this.pMtSmsReq = pMtSmsReq;
	}
	public IBPduMtSmsReq getPMtSmsReq() {
		return this.pMtSmsReq;
	}

	public void setPMtSmsRes(IBPduMtSmsRes pMtSmsRes) {
		this.pMtSmsRes = pMtSmsRes;
	}
	public IBPduMtSmsRes getPMtSmsRes() {
		return this.pMtSmsRes;
	}

	public void setPMtMmsRes(IBPduMtMmsRes pMtMmsRes) {
		this.pMtMmsRes = pMtMmsRes;
	}
	public IBPduMtMmsRes getPMtMmsRes() {
		return this.pMtMmsRes;
	}

	public void setPMtFileReq(IBPduMtFileReq pMtFileReq) {
		this.pMtFileReq = pMtFileReq;
	}
	public IBPduMtFileReq getPMtFileReq() {
		return this.pMtFileReq;
	}

	public void setPMtFileRes(IBPduMtFileRes pMtFileRes) {
		this.pMtFileRes = pMtFileRes;
	}
	public IBPduMtFileRes getPMtFileRes() {
		return this.pMtFileRes;
	}

	public void setPLogSndReq(IBPduLogSndReq pLogSndReq) {
		this.pLogSndReq = pLogSndReq;
	}
	public IBPduLogSndReq getPLogSndReq() {
		return this.pLogSndReq;
	}

	public void setPLogSndRes(IBPduLogSndRes pLogSndRes) {
		this.pLogSndRes = pLogSndRes;
	}
	public IBPduLogSndRes getPLogSndRes() {
		return this.pLogSndRes;
	}

	/**
	 * Sends a buffer whose first byte is a flag, not payload: 'Y' sends the rest encrypted, any
	 * other value sends the rest plain. Null input raises SysException, a missing stream raises
	 * NetException, and any IOException is rethrown as NetException.
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException {

		if (buf == null) { throw new SysException("send() send buffer is not initiated."); }
		if (this.dos == null) { throw new NetException("send() socket is not initiated."); }

		try {
			// first byte flags whether the rest of the buffer is sent encrypted
			char ch = (char) buf[0];
			if (ch == 'Y') {
				byte[] encBuf = null;
				byte[] cryptoBuf = null;
				// cryptoMethod 1001 selects the AES cipher and 1002 the SEED cipher. Both are
				// called with offset 1, the index just past the flag byte.
				if (this.cryptoMethod == 1001) {
					encBuf = this.cipherAesEnc.doFinal(buf, 1);
				} else if (cryptoMethod == 1002) {
					encBuf = this.cipherSeedEnc.doFinal(buf, 1);
				}

				// wrap the encrypted body in a crypto pdu header
				byte[] header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();
				// The frame is the crypto header followed by the ciphertext, written in a single
				// call. For example, a 32-byte ciphertext goes out with 32 as the header's length,
				// so the receiver knows how much to read.
				cryptoBuf = new byte[header.length+encBuf.length];
				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);
				this.dos.write(cryptoBuf, 0, cryptoBuf.length);
				this.dos.flush();

				if (logger.isDebugEnabled()) {
					logger.debug("send() crypto send head buffer length: {}", header.length);
					logger.debug("send() crypto send body buffer length: {}", encBuf.length);
				}
				if (logger.isTraceEnabled()) {
					logger.trace("send() crypto send head buffer: {}", ByteUtil.byteToHex(header));
					logger.trace("send() crypto send body buffer: {}", ByteUtil.byteToHex(encBuf));
				}

			} else {
				// Writing starts at index 1, so an n-byte buffer puts n-1 bytes on the wire and
				// the flag byte is never sent.
				this.dos.write(buf, 1, buf.length-1);
				this.dos.flush();

				if (logger.isTraceEnabled()) {
					logger.trace("send() plain send msg[{}]: {}", buf.length-1, ByteUtil.byteToHex(buf, 1, buf.length-1));
				}
			}

			return true;
		} catch (IOException e) {
			throw new NetException("send() buffer send fail.", e);
		}
	}

	/**
	 * Same framing as send(byte[]), but the caller passes the crypto choice and every byte of buf
	 * is payload, starting at offset 0.
	 */
	public boolean send(byte[] buf, boolean crypto) throws NetException, SysException {

		if (buf == null) { throw new SysException("send() send buffer is not initiated."); }
		if (this.dos == null) { throw new NetException("send() socket is not initiated."); }

		try {
			if (crypto) {	// write encrypted packet
				byte[] encBuf = null;
				byte[] cryptoBuf = null;
				if (this.cryptoMethod == 1001) {
					encBuf = this.cipherAesEnc.doFinal(buf, 0);
				} else if (cryptoMethod == 1002) {
					encBuf = this.cipherSeedEnc.doFinal(buf, 0);
				}

				byte[] header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();
				cryptoBuf = new byte[header.length+encBuf.length];
				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);
				this.dos.write(cryptoBuf, 0, cryptoBuf.length);
				this.dos.flush();

				if (logger.isDebugEnabled()) {
					logger.debug("send() crypto send head buffer[{}]: {}", header.length, ByteUtil.byteToHex(header));
				}
				if (logger.isTraceEnabled()) {
					logger.trace("send() crypto send body buffer[{}]: {}", encBuf.length, ByteUtil.byteToHex(encBuf));
				}

			} else {		// write raw packet
				// The entire buffer is written, including its first byte, unlike the flagged
				// variant.
				this.dos.write(buf, 0, buf.length);
				this.dos.flush();

				if (logger.isTraceEnabled()) {
					logger.trace("send() plain send buffer[{}]: {}", buf.length, ByteUtil.byteToHex(buf, 0, buf.length));
				}
			}

			return true;
		} catch (IOException e) {
			throw new NetException("send() buffer send fail.", e);
		}
	}

	/**
	 * Reads one complete reply and decodes it into a response field. It returns true on success; a
	 * failed header read, an IOException or a PduException all surface as NetException.
	 */
	@Override
	public boolean receive() throws NetException, SysException {

		int pduType = 0;
		int pduSize = 0;

		// The header is two ints: the PDU type at offset 0 and the body length at offset 4.
		byte[] headBuf = new byte[8];
		byte[] recvBuf = null;

		try {
			if (!readHead(headBuf)) {
				throw new NetException("Unable to receive results from the infobank immg server.");
			}

			pduType = ByteUtil.getInt(headBuf, 0);
			pduSize = ByteUtil.getInt(headBuf, 4);

			if (logger.isDebugEnabled()) {
				logger.debug("receive() recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			}

			// The header has already been consumed by readHead, so exactly the body length taken
			// from the header is requested here.
			recvBuf = TcpUtil.readPacket(this.dis, pduSize);

			if (logger.isTraceEnabled()) {
				logger.trace("receive() recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
			}

			// crypto pdu: decrypt, then read the inner header from the decrypted buffer
			if (pduType == PduConst.PT_CRYPTO) {
				byte[] decbuf = null;
				if (this.cryptoMethod == 1001) {
					decbuf = this.cipherAesDec.doFinal(recvBuf, 0);

				} else if (cryptoMethod == 1002) {
					decbuf = this.cipherSeedDec.doFinal(recvBuf, 0);
				}

				// The decrypted buffer starts with its own 8-byte header. That is why the inner
				// type and size are read at offsets 0 and 4 and the body is passed from offset 8.
				pduType = ByteUtil.getInt(decbuf, 0);
				pduSize = ByteUtil.getInt(decbuf, 4);

				if (logger.isDebugEnabled()) {
					logger.debug("receive() crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				}
				if (logger.isTraceEnabled()) {
					logger.trace("receive() crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
				}

				this.checkPduType(pduType, decbuf, 8, pduSize);

			} else {
				// A plain body begins at offset 0 because its header was read separately.
				this.checkPduType(pduType, recvBuf, 0, pduSize);
			}

			return true;

		} catch (IOException e) {
			throw new NetException("receive() receive fail.", e);
		} catch (PduException e) {
			throw new NetException("receive() pdu fail.", e);
		}

	}


	/**
	 * Stores the type, then builds the response object for that type, gives it a header and body,
	 * and decodes it. An unknown type is logged with the full buffer and raises PduException,
	 * which receive() wraps in NetException.
	 */
	private void checkPduType(int type, byte[] buf, int offset, int bodyLen) throws PduException {

		this.pduType = type;

		switch (type) {
			case PduConst.PT_EMMA_MT_SMS_RES:
				this.pMtSmsRes = new IBPduMtSmsRes();
				this.pMtSmsRes.setHeader(PduConst.PT_EMMA_MT_SMS_RES, bodyLen);
				this.pMtSmsRes.setBodyBuf(buf, offset, bodyLen);
				this.pMtSmsRes.decodePacket();
				break;

			// URL replies reuse the SMS response class and field, so only getPduType() tells the
			// two apart.
			case PduConst.PT_EMMA_MT_URL_RES:
				this.pMtSmsRes = new IBPduMtSmsRes();
				this.pMtSmsRes.setHeader(PduConst.PT_EMMA_MT_URL_RES, bodyLen);
				this.pMtSmsRes.setBodyBuf(buf, offset, bodyLen);
				this.pMtSmsRes.decodePacket();
				break;

			case PduConst.PT_EMMA_MT_MMS_RES:
				this.pMtMmsRes = new IBPduMtMmsRes();
				this.pMtMmsRes.setHeader(PduConst.PT_EMMA_MT_MMS_RES, bodyLen);
				this.pMtMmsRes.setBodyBuf(buf, offset, bodyLen);
				this.pMtMmsRes.decodePacket();
				break;

			case PduConst.PT_EMMA_MT_FILE_RES:
				this.pMtFileRes = new IBPduMtFileRes();
				this.pMtFileRes.setHeader(PduConst.PT_EMMA_MT_FILE_RES, bodyLen);
				this.pMtFileRes.setBodyBuf(buf, offset, bodyLen);
				this.pMtFileRes.decodePacket();
				break;

			case PduConst.PT_EMMA_LOG_SND_RES:
				this.pLogSndRes = new IBPduLogSndRes();
				this.pLogSndRes.setHeader(PduConst.PT_EMMA_LOG_SND_RES, bodyLen);
				this.pLogSndRes.setBodyBuf(buf, offset, bodyLen);
				this.pLogSndRes.decodePacket();
				break;

			default:
				logger.error("checkPduType() type: {}, body_len: {}", ByteUtil.intToHex(type), bodyLen);
				logger.error("checkPduType() buf: {}", ByteUtil.byteToHex(buf));
				throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(type));
		}

	}


}
