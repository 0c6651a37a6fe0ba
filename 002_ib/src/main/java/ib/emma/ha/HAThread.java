/*
 * Base for both heartbeat threads: it holds the socket, its data streams and the emma.cf
 * configuration used by HAClientWorker and HAServerWorker. The no-argument constructor leaves the
 * socket for the subclass to open. The socket constructor wraps the streams first and then calls
 * the overridable init. Subclasses supply shutdown.
 */
package ib.emma.ha;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HAThread extends Thread {
	protected static final Logger logger = LoggerFactory.getLogger(HAThread.class);
	
	protected boolean bConnected = false;

	protected IBConfiguration emmaConf = null;

	protected Socket socket;

	protected DataInputStream dis = null;
	protected DataOutputStream dos = null;
	
	public static final int DEFAULT_SENDRATIO_MAXCOUNT = 3000;
	protected int m_cfSendRatio = DEFAULT_SENDRATIO_MAXCOUNT;
	
	
	
	public HAThread() {
		try {
			init();
		} catch (IBException e) {

		}
	}

	public HAThread(Socket socket) {
		
		try {
			this.socket = socket;
			
			this.dis = new DataInputStream(socket.getInputStream());
			this.dos = new DataOutputStream(socket.getOutputStream());

			// Errors here are ignored, which leaves dis or dos null if the streams could not be
			// opened.
			init();
		} catch (IBException | IOException e) {
			
		}
	}
	
	protected void init() throws IBException {
		emmaConf = IBConfiguration.getInstance("emma.cf");

		readCF();
	}
	
	private void readCF() throws IBException {
		
	}
	
	public boolean isSocketAlive() {

		if ( (socket != null && socket.isBound() && !socket.isClosed() == true)) {
			return true;
		} else {
			return false;
		}
	}

	public abstract void shutdown();
}
