/*
 * Accepts heartbeat connections on the primary and gives each one its own new HAServerWorker
 * thread, so reconnects or several clients are served in parallel. The constructor opens the port
 * and ends the process if it cannot. run reopens the port whenever it finds it unbound or closed,
 * waiting 3 seconds after a failed attempt.
 */
package ib.emma.ha;

import ib.frame.util.ThreadUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAServerListener implements Runnable {
	protected static final Logger logger = LoggerFactory.getLogger(HAServerListener.class);

	protected ServerSocket serverSocket = null;
	protected Socket socket = null;
	/**
	 * Holds only the most recently started worker.
	 */
	protected HAServerWorker haServerWorker = null;

	protected int listenPort = HAServerConst.HA_SERVER_PORT;

	public HAServerListener( int iListenPort ) {

		listenPort = iListenPort;
		try {
			serverSocket = new ServerSocket(listenPort);

			logger.info("Server Socket open success. listen port : " + listenPort);

		} catch ( IOException e) {
			logger.error("Listener Constructor IOException,  ",e);
			// Ends the whole JVM with status 0 when the port can't be opened.
			System.exit(0);
		} catch ( Exception e) {
			logger.error("Listener Constructor Exception,  ",e);
			System.exit(0);
		}
	}

	public boolean isAlive(ServerSocket serverSocket) {

		if ((serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed() == true)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run() {

		while (true) {

			if (!isAlive(serverSocket)) {

				try {

					// If the open below fails, the closed socket stays in the field, so accept
					// throws, the error is logged, and the next pass tries again.
					if (serverSocket != null)
						serverSocket.close();

					serverSocket = new ServerSocket(listenPort);

					logger.info("Server Socket open success. host: {}, port: {}",
							serverSocket.getInetAddress(), listenPort);

				} catch ( IOException exp ) {
					logger.error("Server Socket open fail. listen port: " + listenPort, exp );

					// wait for 3 sec
					ThreadUtil.sleep(3000L);
				}
			}

			try {

				logger.info("socket waiting, port: {}", listenPort);

				socket = serverSocket.accept();

				haServerWorker = new HAServerWorker(socket);
				haServerWorker.start();

				logger.info("HA client worker started, port: {}", listenPort);

			} catch (Exception e) {
				logger.error("Exception occurred when running listener.", e);

				// Closes the socket of the last worker started.
				if (haServerWorker != null)
					haServerWorker.shutdown();
			}
		}
	}

}
