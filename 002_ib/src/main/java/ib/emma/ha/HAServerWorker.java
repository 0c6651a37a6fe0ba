/*
 * Answers heartbeats on the primary for one accepted connection. It reads a 4-byte packet type,
 * replies to each status request with an 8-byte response carrying return code 0, and stops at the
 * first other type. An exception from reading or writing also ends the loop, and the finally block
 * then closes the streams and the socket, which came from the HAThread constructor.
 */
package ib.emma.ha;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;

import java.io.IOException;
import java.net.Socket;

public class HAServerWorker extends HAThread {
	
	private byte[] headBuf = new byte[4];
	private int pduType = 0x00;
	
	IBPduHAStatus pHaStatus = new IBPduHAStatus();
	
	public HAServerWorker(Socket socket) throws IBException {
		super(socket);
	}
	
	/**
	 * Runs from the HAThread constructor and loads emma.cf into emmaConf.
	 */
	protected void init() throws IBException {
		emmaConf = IBConfiguration.getInstance("emma.cf");
		readCF();
	}

	private void readCF() throws IBException {
		
	}
	
	public boolean isSocketAlive() {

		// True while the socket exists and is not closed; an accepted socket is always bound.
		if ((socket != null && socket.isBound() && !socket.isClosed() == true)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void shutdown() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
		}

		logger.info("showdown is ok.");
	}
	
	@Override
	public void run() {
		boolean bAlive = false;
		
		bAlive = true;
		
		try {
			while ( bAlive ) {
				if (!readHead()) {
					continue;
				}
				
				// A packet whose first 4 bytes decode to PDU_TYPE_HA_REQ gets one response; any
				// other value, such as 0, ends the session.
				if ( pduType == HAServerConst.PDU_TYPE_HA_REQ ) {

					processStatus();
				} else {
					logger.info("Unknown Tran protocol, pduType: {}", pduType);
					logger.info("headBuf[{}]: {}", headBuf.length, ByteUtil.byteToHex(headBuf));

					bAlive = false;
					break;
				}
				
			}
			
		} catch ( SysException e) {
			logger.error("SysException occurred when running serverworker", e);

		} catch ( IOException e) {
			logger.error("IOException occurred when running serverworker ", e);

		} catch ( Exception e) {
			logger.error("Exception occurred when running serverworker ", e);

		} finally {

			// Each close sits in its own try, so a failure, including a null stream left by a
			// failed constructor, does not skip the rest.
			try {
				dis.close();
			} catch (Exception e) {

			}

			try {
				dos.flush();
			} catch (Exception e) {

			}

			try {
				dos.close();
			} catch (Exception e) {

			}
		
			shutdown();
		}

	}

	private boolean readHead() throws NetException {
		
		boolean bRtn = false;
		
		for (int i = 0; i < headBuf.length; i++) {
			headBuf[i] = 0x00;
		} // for()
		
		// TcpUtil.readPacket is asked for headBuf.length bytes (4), and its result replaces the
		// buffer.
		headBuf = TcpUtil.readPacket(dis, headBuf, headBuf.length);

		if( logger.isDebugEnabled() )
			logger.debug("headBuf[{}]: {}", headBuf.length, ByteUtil.byteToHex(headBuf));

		// Get nType
		pduType = ByteUtil.getInt(headBuf, 0);

		
		// Always true once the read has returned; read failures arrive as NetException instead.
		bRtn = true;
		
		return bRtn;
	}
	
	private void processStatus() throws PduException, IOException {
		
		// The response always carries return code 0, and the client checks only its type.
		byte[] byResponseBuf = pHaStatus.encodeResponsePacket(0);

		if (logger.isDebugEnabled())
			logger.debug("send response :" + ByteUtil.byteToHex(byResponseBuf));

		dos.write(byResponseBuf, 0, byResponseBuf.length);
		dos.flush();
		
		// reset packet values
		pHaStatus.init();
	}
}
