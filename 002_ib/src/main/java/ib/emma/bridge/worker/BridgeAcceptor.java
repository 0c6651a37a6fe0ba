/*
 * Runs one listening thread that binds a TCP server socket on the configured port, accepts bridge
 * connections one at a time and reads one handshake PDU from each. It then hands the socket to a
 * receive or report worker pool, chosen by the requested session type. startAcceptor must be
 * called first: it reads configuration, creates the pools and the PDU builder, then starts the
 * thread. shutwdownAcceptor shuts the pools, sets the shutdown flag and interrupts the thread,
 * which makes both loops in run exit.
 */
package ib.emma.bridge.worker;

import ib.emma.bridge.IBridgeAcceptor;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.pool.IBServicePool;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.EBCPduClientReq;
import ib.pdu.bridge.internal.EBCPduClientRes;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.util.EMBPduBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeAcceptor extends Thread implements IBridgeAcceptor {

	static final Logger logger = LoggerFactory.getLogger(BridgeAcceptor.class);

	// configurations
	private IBConfiguration emmaConf = null;
	/**
	 * True only while ssc is bound; clearing it makes run leave the accept loop and bind again.
	 */
	private boolean isOpen = false;
	private int cfListenPort = -1;
	/**
	 * The three intervals hold milliseconds once initConfiguration has run, and -1 before that.
	 */
	private int cfQueuePollingInterval = -1;
	private int cfMonitorInterval = -1;
	private int cfPingInterval = -1;
	private String cfMmtFileBasePath = null;

	private ServerSocketChannel ssc = null;

	private EMBPduBuilder pduBuilder = null;

	// services
	private boolean isShutdown = false;

	private IBServicePool<BridgeAcceptorService> recievePool = null;
	private IBServicePool<BridgeAcceptorService> reportPool = null;
	private IBServicePool<BridgeAcceptorService> monitorPool = null;

	public BridgeAcceptor() {

	}

	/**
	 * start acceptor and initialize.
	 */
	@Override
	public boolean startAcceptor() throws IBException {
		// Cleared before the thread starts so that the loops in run are entered.
		this.isShutdown = false;

		initConfiguration();

		initAcceptor();

		// Must come last, because run uses the port, pools and builder set by the two init calls.
		start(); // Thread start.

		return true;
	}

	private void initAcceptor() throws IBException {

		recievePool = new IBServicePool<BridgeAcceptorService>();
		reportPool = new IBServicePool<BridgeAcceptorService>();
		monitorPool = new IBServicePool<BridgeAcceptorService>();

		pduBuilder = new EMBPduBuilder();
	}

	// SOCKET BIND.
	private boolean bind() {
		try {
			// Each call opens a fresh channel; on failure it is closed and set to null so the next
			// attempt starts from nothing.
			ssc = ServerSocketChannel.open();
			// A port-only address binds the wildcard address, so every local interface is served.
			InetSocketAddress address = new InetSocketAddress(cfListenPort);
			ssc.socket().bind(address);

			isOpen = true;

			return true;
		} catch (IOException e) {
			logger.error("IOException occurred when socket bind.", e);

			isOpen = false;

			if (ssc != null) {
				// socket bind fail handling.
				try {
					ssc.close();
				} catch (Exception ex) {
					// ignore
				}
				ssc = null;
			}

			return false;
		}
	}

	private void initConfiguration() throws IBException {
		emmaConf = IBConfiguration.getInstance("emma.cf");
		cfListenPort = emmaConf.getInt("bridge.acceptor.port", 3100);
		// The setting is in seconds and may be fractional: the default 2 gives 2000 ms and 0.5
		// gives 500; the int cast drops any fraction of a millisecond.
		cfQueuePollingInterval = (int) (emmaConf.getFloat("que.pollinginterval", 2) * 1000);
		cfMonitorInterval = emmaConf.getInt("bridge.acceptor.monitor.interval", 60) * 1000;
		cfPingInterval = emmaConf.getInt("bridge.acceptor.ping.interval", 60) * 1000;
		cfMmtFileBasePath = emmaConf.getString("bridge.file.path.mmsmt", "./attach_file/mmsmt/");
	}

	/**
	 * Acceptor Thread do not have RUNNING state attribute.
	 * "isOpen" state is RUNNING state and open socket. 
	 */
	public void run() {
		logger.info("running nomally.");

		SocketChannel sc = null;
		EBCPduClientReq ebcpClientReq = null;
		EBCPduClientRes ebcpClientRes = new EBCPduClientRes();

		while (!this.isInterrupted() && !this.isShutdown) {
			if (!bind()) {
				// Waits 2 s before the next bind attempt, so a busy port does not cause a tight
				// retry loop.
				ThreadUtil.sleepWithInterrupt(2000);
				continue;
			}

			while (isOpen && !this.isInterrupted()) {
				try {
					if (isShutdown) {
						break;
					}

					// variables' initialization for socket accept.
					// These will initialize per loop.
					int pduVersion = -1;
					int sessionType = -1;
					int resCode = -1;
					String sessionTypeStr = null;
					String bridgeId = null;

					// accept
					sc = ssc.accept();

					BridgePdu tempPdu = pduBuilder.decodePdu(sc);
					logger.debug("EBCP CLIENT REQ RECV.");

					// A PDU of another type is thrown here, and the handler that catches it closes
					// the client socket and pauses 2 s while the server socket stays open.
					if (!(tempPdu instanceof EBCPduClientReq)) {
						throw new PduException("Not supporting Pdu. class=" + tempPdu.getClass().getName()
								+ EMBPdu.getPacketDump(tempPdu));
					}

					ebcpClientReq = (EBCPduClientReq) tempPdu;
					pduVersion = ebcpClientReq.getPduVersion();
					sessionType = ebcpClientReq.getSessionType();
					bridgeId = ebcpClientReq.getBridgeId();

					// For example, type 1001 goes to a receive worker and type 1002 to a report
					// worker, and both reply 1000; any other type replies 1002 and the socket is
					// closed below.
					switch (sessionType) {
					case 1001:
						// MT's Send.
						createNewReceiveWorker(sc, bridgeId, pduVersion);
						resCode = 1000;
						sessionTypeStr = "MTS";
						break;
					case 1002:
						// MT's Receive.
						createNewReportWorker(sc, bridgeId, pduVersion);
						resCode = 1000;
						sessionTypeStr = "MTR";
						break;
					default:
						resCode = 1002;
						break;
					}

					// reply to client.
					ebcpClientRes.clear();
					ebcpClientRes.setResCode(resCode);
					sc.write(ebcpClientRes.encode());

					logger.debug("EBCP CLIENT RES SEND. [ResCode={}]", resCode);

					String ipAddr = sc.socket().getInetAddress().getHostAddress();
					int ipPort = sc.socket().getPort();
					// log printing.
					if (resCode == 1000) {
						logger.info(
								"Connection from bridge sucessfully accepted. [bridgeId={}/serviceType={}/version={}/ip={}/port={}]",
								new Object[] { bridgeId, sessionTypeStr, pduVersion, ipAddr, ipPort });
					} else {
						logger.info(
								"Connection from bridge accept fail. [bridgeId={}/serviceType={}/version={}/ip={}/port={}]",
								new Object[] { bridgeId, sessionTypeStr, pduVersion, ipAddr, ipPort });

						// Only rejected sockets are closed here; an accepted socket now belongs to
						// its worker.
						try {
							sc.close();
						} catch (Exception ex) {
							// ignore
						}
					}

				} catch (IOException e) {
					// During shutdown, failures caused by the interrupt are expected, so they are
					// not logged.
					if (!isShutdown) {
						logger.error("IOException occured when accepting connection.", e);
					}

					if (sc != null) {
						try {
							sc.close();
						} catch (IOException e1) {
						}
					}

					// An IOException is treated as a server socket failure: the channel is closed,
					// and clearing isOpen sends run back to bind.
					if (ssc != null && ssc.isOpen()) {
						try {
							ssc.close();
						} catch (IOException e1) {
						}
					}

					isOpen = false;
					sc = null;

				} catch (IBException e) {

					if (!isShutdown) {
						logger.error("IBException occured when accepting connection.", e);
					}

					if (sc != null) {
						try {
							sc.close();
						} catch (IOException e1) {
						}
					}

					ThreadUtil.sleepWithInterrupt(2000);
					sc = null;
				} catch (Exception e) {

					if (!isShutdown) {
						logger.error("Exception occured when accepting connection.", e);
					}

					if (sc != null) {
						try {
							sc.close();
						} catch (IOException e1) {
						}
					}

					ThreadUtil.sleepWithInterrupt(2000);
					sc = null;
				} finally {
					// Cleared on every pass, so a later failure cannot close a socket already
					// handed to a worker.
					sc = null;
				}
			}
		}
	}

	/**
	 * create recieve service Threads.
	 * 
	 * @param sc
	 * @param bridgeId
	 * @param pduVersion
	 */
	public void createNewReceiveWorker(SocketChannel sc, String bridgeId, int pduVersion) throws IBException {

		// The receive worker gets the file base path and ping interval; it is registered with the
		// pool that runs it.
		BridgeAcceptorService service = new BridgeAcceptorRecieveService(recievePool, sc, bridgeId, pduVersion,
				cfMmtFileBasePath, cfPingInterval);
		recievePool.executeService(service);

	}

	/**
	 * create report service Threads.
	 * 
	 * @param sc
	 * @param bridgeId
	 * @param pduVersion
	 */
	public void createNewReportWorker(SocketChannel sc, String bridgeId, int pduVersion) throws IBException {

		// The report worker gets the queue polling interval instead of a file path.
		BridgeAcceptorService service = new BridgeAcceptorReportService(reportPool, sc, bridgeId, pduVersion,
				cfQueuePollingInterval, cfPingInterval);
		reportPool.executeService(service);
	}

	@Override
	public boolean checkAcceptor() {
		// Reports only whether the thread is alive, not whether the socket is bound.
		return this.isAlive();
	}

	@Override
	public boolean shutwdownAcceptor() throws IBException {
		this.recievePool.shutdown();
		this.reportPool.shutdown();
		this.monitorPool.shutdown();

		isShutdown = true;
		// An accept blocked on an NIO channel is interrupted by closing that channel, which raises
		// ClosedByInterruptException and lands in the IOException branch with isShutdown already
		// true.
		this.interrupt();

		logger.info("showdown is ok.");

		return true;
	}
}
