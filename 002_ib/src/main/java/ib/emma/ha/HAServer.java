/*
 * Chooses this node's HA role from emma.cf and starts the matching thread. A primary runs an
 * HAServerListener that answers heartbeats, and any other ha.status value starts an HAClientWorker
 * that polls the primary. startHAWorker can be called repeatedly, because it only creates threads
 * that are missing.
 */
package ib.emma.ha;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAServer {
	static final Logger logger = LoggerFactory.getLogger(HAServer.class);

	private String haStatus = null;
	private int listenPort = HAServerConst.HA_SERVER_PORT;
	private String priHost = "localhost";
	private int priPort = HAServerConst.HA_SERVER_PORT;
	

	private Thread haServerThread = null;
	private HAClientWorker haClientThread = null;
	private IBConfiguration emmaConf = null;

	public HAServer() throws IBException {
		// read & apply configuration
		emmaConf = IBConfiguration.getInstance("emma.cf");
		haStatus = emmaConf.get("ha.status", "primary");
		priHost = emmaConf.get("ha.primary.host", "localhost");
		priPort = emmaConf.getInt("ha.primary.port", HAServerConst.HA_SERVER_PORT);
		// The primary listens on ha.primary.port, the same port the standby dials.
		listenPort = priPort;
	}

	public void startHAWorker() {
		// Compared ignoring case, so "Primary" also counts.
		if (haStatus.equalsIgnoreCase("primary")) { // primary: listen for status
													// requests from the standby

			try {
				if (haServerThread == null) {
					HAServerListener haServerListener = new HAServerListener(listenPort);
					haServerThread = new Thread(haServerListener);
					haServerThread.start();
				}
			} catch (Exception e) {
				logger.error("Exception occurred when creating haServerThread", e);
			}

		} else { // standby: poll the primary

			try {
				// The client thread is recreated once its run has returned, while the listener
				// above is started only once.
				if (haClientThread == null || !haClientThread.isAlive()) {
					haClientThread = new HAClientWorker(priHost, priPort);
					haClientThread.start();
				}
			} catch (Exception e) {
				logger.error("Exception occurred when creating haClientThread", e);
			}
		}
	}

	/**
	 * Restarts a dead client worker through startHAWorker, then pauses briefly; the result is
	 * always true.
	 */
	public boolean checkHAWorker() {
		startHAWorker();
		ThreadUtil.sleep(1L);

		return true;
	}

	public void showdownHAWorker() {
	}

}
