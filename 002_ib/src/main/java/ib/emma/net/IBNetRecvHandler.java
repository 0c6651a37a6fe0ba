/*
 * Runs the client side of a socket session that carries report and mobile-originated messages.
 * iping sends a session-check request, which may carry one queued fault, and reads the reply. send
 * writes a packet the caller has already built, wrapping it in a crypto header when a cipher
 * method is set, and receive reads one incoming packet. Both read paths read an 8-byte header
 * (type, then body size), read the body, decrypt it when the type is PT_CRYPTO, and pass the
 * result to checkPduType. checkPduType decodes it into the matching request field and records
 * pduType, which callers then read through the getters.
 */
package ib.emma.net;

import ib.frame.collection.FaultDelayed;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.LogUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBHeader;
import ib.pdu.emma.IBPduDlrReportReq;
import ib.pdu.emma.IBPduDlrReportRes;
import ib.pdu.emma.IBPduMoMmsReq;
import ib.pdu.emma.IBPduMoMmsRes;
import ib.pdu.emma.IBPduMoSmsReq;
import ib.pdu.emma.IBPduMoSmsRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduSesChkRes;
import ib.pdu.emma.PduConst;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

public class IBNetRecvHandler extends IBNetRsHandler {

	/**
	 * Type of the most recently decoded PDU, taken from the inner header when the packet was
	 * encrypted; stays 0 until the first decode.
	 */
	private int pduType = 0;

	/**
	 * checkPduType replaces the request fields on every decode, while in this class the response
	 * fields change only through their setters and are never cleared.
	 */
	private IBPduMtReportReq pMtReportReq = null;
	private IBPduMtReportRes pMtReportRes = null;
	private IBPduMoSmsReq pMoSmsReq = null;
	private IBPduMoSmsRes pMoSmsRes = null;
	private IBPduMoMmsReq pMoMmsReq = null;
	private IBPduMoMmsRes pMoMmsRes = null;
	private IBPduDlrReportReq pDlrReportReq = null;
	private IBPduDlrReportRes pDlrReportRes = null;

	public IBNetRecvHandler() {
		super();
	}

	public IBNetRecvHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
	}

	public int getPduType() {
		return this.pduType;
	}

	public void setPMtReportReq(IBPduMtReportReq pMtReportReq) {
		this.pMtReportReq = pMtReportReq;
	}

	public IBPduMtReportReq getPMtReportReq() {
		return this.pMtReportReq;
	}

	public void setPMtReportRes(IBPduMtReportRes pMtReportRes) {
		this.pMtReportRes = pMtReportRes;
	}

	public IBPduMtReportRes getPMtReportRes() {
		return this.pMtReportRes;
	}

	public void setPMoSmsReq(IBPduMoSmsReq pMoSmsReq) {
		this.pMoSmsReq = pMoSmsReq;
	}

	public IBPduMoSmsReq getPMoSmsReq() {
		return this.pMoSmsReq;
	}

	public void setPMoSmsRes(IBPduMoSmsRes pMoSmsRes) {
		this.pMoSmsRes = pMoSmsRes;
	}

	public IBPduMoSmsRes getPMoSmsRes() {
		return this.pMoSmsRes;
	}

	public void setPMoMmsReq(IBPduMoMmsReq pMoMmsReq) {
		this.pMoMmsReq = pMoMmsReq;
	}

	public IBPduMoMmsReq getPMoMmsReq() {
		return this.pMoMmsReq;
	}

	public void setPMoMmsRes(IBPduMoMmsRes pMoMmsRes) {
		this.pMoMmsRes = pMoMmsRes;
	}

	public IBPduMoMmsRes getPMoMmsRes() {
		return this.pMoMmsRes;
	}

	public void setPDlrReportReq(IBPduDlrReportReq pDlrReportReq) {
		this.pDlrReportReq = pDlrReportReq;
	}

	public IBPduDlrReportReq getPDlrReportReq() {
		return this.pDlrReportReq;
	}

	public void setPDlrReportRes(IBPduDlrReportRes pDlrReportRes) {
		this.pDlrReportRes = pDlrReportRes;
	}

	public IBPduDlrReportRes getPDlrReportRes() {
		return this.pDlrReportRes;
	}

	/**
	 * Returns the type constant of the last reply decoded, or 0 if interrupted while taking a
	 * fault before any reply was decoded.
	 */
	public int iping() throws NetException, SysException {
		int ret = 0;
		int pduType = 0;
		int pduSize = 0;
		byte[] readBuf = null;
		FaultDelayed fd = null;

		// Current time in whole seconds as a decimal string, e.g. 12,345,678 ms gives "12345"; the
		// same key is reused for every ping in the loop below.
		String clientMsgKey = Integer.toString((int)(System.currentTimeMillis() / 1000));

		clientMsgKey = StringUtil.addNull(clientMsgKey);

		try {
			// Repeats while faults remain queued, so each pending fault goes out in its own ping
			// and each ping waits for its reply.
			do {
				// The request object is shared, so it is cleared each pass to keep fault fields
				// from a previous ping out of this one.
				this.pSesChkReq.clear();
				this.pSesChkReq.setClientMsgKey(clientMsgKey);

				// At most one fault is taken per ping; take() can throw InterruptedException,
				// which ends the loop and returns the current ret.
				if ( !faultQue.isEmpty() ) {
					fd = faultQue.take();
					this.pSesChkReq.setFaultType(fd.getFaultCode());
					this.pSesChkReq.setFaultValue(fd.getFaultValue());
					this.pSesChkReq.setFaultSrc(StringUtil.addNull(fd.getFaultSrc()));

					logger.error("FAULT ALARM: {}/{}/{}", new Object[]{fd.getFaultCode(), fd.getFaultValue(), fd.getFaultSrc()});
				}

				byte[] sendBuf = this.pSesChkReq.encodePacket(); 

				// dos is only set once a socket exists, so a handler built with the no-argument
				// constructor fails here until connected.
				if(dos == null) throw new NetException("socket is not initiated.");
				dos.write(sendBuf, 0, sendBuf.length);
				dos.flush();

				if (logger.isTraceEnabled()) {
					logger.trace("iping() ping send buffer[{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
				}

				byte[] headBuf = new byte[8];

				if (!readHead(headBuf)) {
					throw new NetException("Unable to receive iping from the immg server.");
				}

				// Header layout is the type as an int at offset 0 and the body length as an int at
				// offset 4.
				pduType = ByteUtil.getInt(headBuf, 0);
				pduSize = ByteUtil.getInt(headBuf, 4);

				if (logger.isDebugEnabled()) {
					logger.debug("ping recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				}

				// readBuf holds the body only, with the 8-byte header already consumed.
				readBuf = TcpUtil.readPacket(dis, pduSize);

				if (logger.isTraceEnabled()) {
					logger.trace("ping recv buffer[{}]: {}", readBuf.length, ByteUtil.byteToHex(readBuf));
				}

				// encrypted pdu: decrypt and read the inner header
				if (pduType == PduConst.PT_CRYPTO) {
					byte[] decbuf = null;

					// 1001 selects AES and 1002 selects SEED, matching the ciphers keyed in
					// setCryptoInfo.
					if (this.cryptoMethod == 1001) {
						decbuf = cipherAesDec.doFinal(readBuf, 0);
					} else if (this.cryptoMethod == 1002) {
						decbuf = cipherSeedDec.doFinal(readBuf, 0);
					}

					// The decrypted data starts with its own 8-byte header, whose type and size
					// replace the outer PT_CRYPTO values.
					pduType = ByteUtil.getInt(decbuf, 0);
					pduSize = ByteUtil.getInt(decbuf, 4);

					if (logger.isTraceEnabled()) {
						logger.trace("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
						logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
					}

					// Offset 8 skips that inner header, so the body handed on starts right after
					// it.
					ret = checkPduType(pduType, decbuf, 8, pduSize);
				} else {
					ret = checkPduType(pduType, readBuf, 0, pduSize);
				}
			} while ( !faultQue.isEmpty() && !faultQue.isEmpty() );
		} catch(InterruptedException ie) {
			//do nothing
		} catch(IOException e) {
			// Read and stream errors surface as NetException, as do PDU decode errors below, so
			// callers handle one exception type for network trouble.
			throw new NetException("iping() receive fail", e);
		} catch(PduException pe) {
			throw new NetException("iping() pdu fail", pe);
		}
		return ret;
	}

	/**
	 * Sends an already encoded packet, encrypting it first when cryptoMethod is 1001 or 1002;
	 * returns true or throws.
	 */
	public boolean send(byte[] buf) throws NetException, SysException {
		if(buf == null) throw new SysException("send() send buffer is not initiated.");
		if(dos == null) throw new NetException("send() socket is not initiated.");

		try {
			byte[] encBuf = null;
			byte[] header = null;
			byte[] cryptoBuf = null;

			// The whole plain packet, header included, is encrypted and then prefixed with a
			// PT_CRYPTO header whose size is the encrypted length, e.g. 48 encrypted bytes give
			// header.length + 48 bytes on the wire.
			if (this.cryptoMethod == 1001) {
				encBuf = cipherAesEnc.doFinal(buf, 0); 

				header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();

				cryptoBuf = new byte[header.length + encBuf.length];

				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);

				dos.write(cryptoBuf, 0, cryptoBuf.length);
			} else if (this.cryptoMethod == 1002) {
				encBuf = cipherSeedEnc.doFinal(buf, 0); 

				header = new IBHeader(PduConst.PT_CRYPTO, encBuf.length).getHeader();

				cryptoBuf = new byte[header.length + encBuf.length];

				System.arraycopy(header, 0, cryptoBuf, 0, header.length);
				System.arraycopy(encBuf, 0, cryptoBuf, header.length, encBuf.length);

				dos.write(cryptoBuf, 0, cryptoBuf.length);
			} else {
				// Any other method value, including the default 1000, sends the packet as given.
				dos.write(buf, 0, buf.length);
			}

			dos.flush();

			if (logger.isTraceEnabled()) {
				logger.trace("send() plain send buffer[{}]: {}", buf.length - 1, ByteUtil.byteToHex(buf, 1, buf.length - 1));
			}
		}
		catch(IOException se) {
			throw new NetException("socket stream error: " + se.getMessage(), se);
		}
		return true;
	}

	/**
	 * Reads and decodes one incoming PDU; returns false when the read is interrupted, such as by a
	 * socket read timeout, so a caller can poll again.
	 */
	public boolean receive() throws NetException, SysException {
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

			if (logger.isTraceEnabled()) {
				logger.trace("recv buffer[{}]: {}", recvBuf.length, LogUtil.getPacketDumpLog(recvBuf));
			}					

			// encrypted pdu: decrypt and read the inner header
			if (pduType == PduConst.PT_CRYPTO) {
				byte[] decbuf = null;

				if (this.cryptoMethod == 1001) {
					decbuf = cipherAesDec.doFinal(recvBuf, 0);
				} else if (this.cryptoMethod == 1002) {
					decbuf = cipherSeedDec.doFinal(recvBuf, 0);
				}

				pduType = ByteUtil.getInt(decbuf, 0);
				pduSize = ByteUtil.getInt(decbuf, 4);

				if (logger.isTraceEnabled()) {
					logger.trace("receive() crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
					logger.trace("receive() crypto decrypted recv buffer[{}]: {}", decbuf.length, LogUtil.getPacketDumpLog(decbuf));
				}

				// The type returned here is discarded; callers use getPduType and the request
				// getters instead.
				checkPduType(pduType, decbuf, 8, pduSize);
			} else {
				checkPduType(pduType, recvBuf, 0, pduSize);
			}
		}
		catch(InterruptedIOException ie) {
			return false;
		}
		catch(IOException se) {
			throw new NetException("receive() receive fail.", se);
		}
		catch(PduException pe) {
			throw new NetException("receive() pdu fail.", pe);
		}

		return true;
	}

	/**
	 * Decodes a body of bodyLen bytes starting at offset in buf into a new PDU object of the given
	 * type and returns that type, or throws PduException for an unknown type.
	 */
	private int checkPduType(int type, byte[] buf, int offset, int bodyLen) throws PduException {
		int ret = 0;

		this.pduType = type;

		// Clearing these first leaves non-null only the request that matches the PDU just decoded,
		// so a stale message is not mistaken for a new one.
		this.pMoSmsReq = null;
		this.pMoMmsReq = null;
		this.pSesChkRes = null;
		this.pMtReportReq = null;
		this.pDlrReportReq = null;

		switch(type) {
		case PduConst.PT_EMMA_MT_REPORT_REQ:
			pMtReportReq = new IBPduMtReportReq();
			pMtReportReq.setHeader(PduConst.PT_EMMA_MT_REPORT_REQ, bodyLen);
			pMtReportReq.setBodyBuf(buf, offset, bodyLen);
			pMtReportReq.decodePacket();

			ret = PduConst.PT_EMMA_MT_REPORT_REQ;

			if(logger.isDebugEnabled()) {
				logger.debug("type: {}, mt_report_code_ib: {}", ByteUtil.intToHex(type), pMtReportReq.getMtReportCodeIB());
			}
			break;
		case PduConst.PT_EMMA_DLR_REPORT_REQ:
			pDlrReportReq = new IBPduDlrReportReq();
			pDlrReportReq.setHeader(PduConst.PT_EMMA_DLR_REPORT_REQ, bodyLen);
			pDlrReportReq.setBodyBuf(buf, offset, bodyLen);
			pDlrReportReq.decodePacket();

			ret = PduConst.PT_EMMA_DLR_REPORT_REQ;

			if(logger.isDebugEnabled()) {
				logger.debug("type: {}, dlr_report_code_ib: {}", ByteUtil.intToHex(type), pDlrReportReq.getMtReportCodeIB());
			}
			break;
		case PduConst.PT_SESSION_CHECK_RES:
			pSesChkRes = new IBPduSesChkRes();
			pSesChkRes.setHeader(PduConst.PT_SESSION_CHECK_RES, bodyLen);
			pSesChkRes.setBodyBuf(buf, offset, bodyLen);
			pSesChkRes.decodePacket();

			ret = PduConst.PT_SESSION_CHECK_RES;

			if(logger.isDebugEnabled()) {
				logger.debug("type: {}", ByteUtil.intToHex(type));
			}
			break;
		case PduConst.PT_EMMA_MO_SMS_REQ:
			pMoSmsReq = new IBPduMoSmsReq();

			pMoSmsReq.setHeader(PduConst.PT_EMMA_MO_SMS_REQ, bodyLen);
			pMoSmsReq.setBodyBuf(buf, offset, bodyLen);
			// The send buffer gets the whole buf, which for a decrypted packet still begins with
			// the inner header.
			pMoSmsReq.setSendBuf(buf);
			pMoSmsReq.decodePacket();

			ret = PduConst.PT_EMMA_MO_SMS_REQ;

			if(logger.isDebugEnabled()) {
				logger.debug("type: {}", ByteUtil.intToHex(type));
			}
			break;
		case PduConst.PT_EMMA_MO_MMS_REQ:
			pMoMmsReq = new IBPduMoMmsReq();
			pMoMmsReq.setHeader(PduConst.PT_EMMA_MO_MMS_REQ, bodyLen);
			pMoMmsReq.setBodyBuf(buf, offset, bodyLen);
			pMoMmsReq.setSendBuf(buf);
			pMoMmsReq.decodePacket();
			ret = PduConst.PT_EMMA_MO_MMS_REQ;

			if(logger.isDebugEnabled()) {
				logger.debug("type: {}", ByteUtil.intToHex(type));
			}
			break;
		// An unknown type is logged with a dump of the whole buffer before failing; pduType has
		// already been set to it.
		default:
			logger.error("type: {}, body_len: {}", ByteUtil.intToHex(type), bodyLen);
			logger.error("buf: {}", LogUtil.getPacketDumpLog(buf));
			throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(type));
		}

		return ret;
	}
}
