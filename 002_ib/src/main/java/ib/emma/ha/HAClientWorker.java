/*
 * Runs on the standby node as a heartbeat client: it connects to the primary's HA port, sends a
 * 4-byte status request, reads an 8-byte reply and checks its type, then waits PING_INTERVAL
 * before the next round. A valid reply clears EMMA.doWork, while MAX_RETRY_COUNT failed connects
 * in a row set it, so this thread decides whether the standby takes over. It uses the socket and
 * streams inherited from HAThread, and run rebuilds them through connect after every shutdown
 * until it sees EMMA.isShutdown.
 */
package ib.emma.ha;

import ib.emma.main.EMMA;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.ThreadUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class HAClientWorker extends HAThread {
	private String hostIp = "localhost";
	private int hostPort = HAServerConst.HA_SERVER_PORT;
	private int timeout = HAServerConst.HA_SOCK_TIMEOUT;
	private boolean bAlive = false;
	/**
	 * Sized for one response packet: a 4-byte type plus a 4-byte return code.
	 */
	private byte[] responseBuf = new byte[HAServerConst.SIZE_BUF_RESPONSE];
	private int pduType = 0x00;

	private IBPduHAStatus pHaStatus = new IBPduHAStatus();

	/**
	 * Counts consecutive failed connects; only a successful connect resets it.
	 */
	private int retryCount = 0;

	public HAClientWorker(String hostIp, int hostPort) throws IBException {
		super();
		this.hostIp = hostIp;
		this.hostPort = hostPort;
	}

	public boolean connect() {
		try {
			// If this throws, socket keeps its old value, which is null before the first attempt
			// and after shutdown, so the check below reports failure instead of throwing.
			socket = new Socket(hostIp, hostPort);
			// Bounds each read to HA_SOCK_TIMEOUT (60000 ms); a silent primary makes the read
			// throw an IOException, and run then shuts down and reconnects.
			socket.setSoTimeout(timeout);

			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());

		} catch (UnknownHostException e) {
			logger.error("UnknownHostException occurred when connect HAServer, {}", e.getMessage());
		} catch (IOException e) {
			logger.error("IOException occurred when connect HAServer, {}", e.getMessage());
		}

		if (socket == null || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
			bAlive = false;

		} else {
			bAlive = true;
			retryCount = 0;
		}

		logger.debug("bAlive: " + bAlive);

		return bAlive;
	}

	/**
	 * Looks only at local socket state; a primary that went away shows up only when a write or
	 * read in processStatus fails.
	 */
	public boolean isAlived() {

		if (socket == null || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
			bAlive = false;
		} else {
			bAlive = true;
		}

		return bAlive;
	}

	@Override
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
		while (true) {
			if( EMMA.isShutdown ) {
				shutdown();
				return;
			}
			// isAlived is false after every shutdown, so each pass after a broken session
			// reconnects. With MAX_RETRY_COUNT 3 and RETRY_INTERVAL 10000, the first and second
			// failures each sleep 10 s, and the third sets EMMA.doWork.
			if (!isAlived() && !connect()) {
				retryCount++;
				// take over the work after repeated connection failures
				if( retryCount >= HAServerConst.MAX_RETRY_COUNT ) EMMA.doWork = true;
				ThreadUtil.sleep(HAServerConst.RETRY_INTERVAL);
				continue;
			}

			try {
				// processStatus either returns true or throws, so this loop ends through the catch
				// blocks below, and finally then calls shutdown.
				while (bAlive) {

					if (!processStatus()) {
						bAlive = false;
						break;
					}
					ThreadUtil.sleep(HAServerConst.PING_INTERVAL);
				} // end while(bAlive)

				dis.close();
				dos.flush();
				dos.close();

				shutdown();
			} catch (SysException e) {
				logger.error("SysException occurred when running report sender.", e);
			} catch (IOException e) {
				logger.error("IOException occurred when running report sender.", e);
			} catch (Exception e) {
				logger.error("Exception occurred when running report sender.", e);
			} finally {
				shutdown();
			}
		}
	}

	private boolean processStatus() throws SysException, IOException {
		pHaStatus.init();

		// Encode the tranPacket.
		// <int>nType;
		byte[] sendBuf = pHaStatus.encodeRequestPacket();
		dos.write(sendBuf, 0, sendBuf.length );
		dos.flush();

		if (logger.isDebugEnabled())
			logger.debug("sendBuf[{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));

		// Zeroes the buffer before each read; TcpUtil.readPacket then fills it, and its result
		// replaces the field.
		for (int i = 0; i < responseBuf.length; i++)
			responseBuf[i] = 0x00;

		responseBuf = TcpUtil.readPacket( dis, responseBuf, responseBuf.length);

		// Get nType
		pduType = ByteUtil.getInt(responseBuf, 0);

		// Only the type is checked; the return code in bytes 4 to 7 is not read.
		if ( pduType != HAServerConst.PDU_TYPE_HA_RES ) {
			logger.error("headBuf[{}]: {}", responseBuf.length, ByteUtil.byteToHex(responseBuf));

			throw new PduException("unexpected HA response packet. ");
		}

		// A well-formed reply means the primary is up, so the standby stays idle.
		EMMA.doWork = false;
		
		return true;
	}
}
