/*
 * Runs a thread that binds one listening port (the MMT or SMT port from emma.cf), accepts clients
 * in a loop and hands each socket to a new SockServerService run through a shared service pool. An
 * accept or start failure closes the listening socket and rebinds it after a pause. This continues
 * until shutdown sets the flag and closes the socket to unblock accept.
 */
package ib.emma.sockserver.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.pool.IBServicePool;
import ib.frame.util.ThreadUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Socket Server 의 SMT 또는 MMT 포트에서 클라이언트 접속을 받아 접속마다 SockServerService 를 기동한다.
 * emma.cf: sockserver.smt.port (3200), sockserver.mmt.port (3201), sockserver.link.interval (60 초),
 *          file.path.mmsmt (./attach_file/mmsmt/, MMS 첨부 저장 경로)
 * </pre>
 */
public class SockServerAcceptor extends Thread {

	static final Logger logger = LoggerFactory.getLogger(SockServerAcceptor.class);

	private boolean isMmt = false;
	private int cfListenPort = -1;
	private int cfLinkInterval = -1;
	private String cfMmtFilePath = null;

	private ServerSocket serverSocket = null;
	private IBServicePool<SockServerService> servicePool = new IBServicePool<SockServerService>();
	private volatile boolean isShutdown = false;

	public SockServerAcceptor(boolean isMmt) throws IBException {
		super(isMmt ? "SockServerMMT" : "SockServerSMT");
		this.isMmt = isMmt;

		IBConfiguration emmaConf = IBConfiguration.getInstance("emma.cf");
		cfListenPort = isMmt ? emmaConf.getInt("sockserver.mmt.port", 3201) : emmaConf.getInt("sockserver.smt.port", 3200);
		// Converts seconds to milliseconds: the default 60 becomes 60000, which each service uses
		// to judge link timeouts.
		cfLinkInterval = emmaConf.getInt("sockserver.link.interval", 60) * 1000;
		cfMmtFilePath = emmaConf.getString("file.path.mmsmt", "./attach_file/mmsmt/");
	}

	@Override
	public void run() {
		logger.info("running normally. [port={}]", cfListenPort);

		try {
			while (!isShutdown) {
				try {
					if (serverSocket == null) {
						serverSocket = new ServerSocket();
						// Reuse address lets a restarted acceptor bind the port again soon after
						// the old socket was closed.
						serverSocket.setReuseAddress(true);
						serverSocket.bind(new InetSocketAddress(cfListenPort));
					}

					Socket socket = serverSocket.accept();
					servicePool.executeService(new SockServerService(servicePool, socket, isMmt, cfLinkInterval, cfMmtFilePath));

				} catch (IOException | IBException e) {
					// shutdown closes the socket, which makes the blocked accept throw; the flag
					// turns that into a normal exit instead of an error and a rebind.
					if (isShutdown) {
						break;
					}
					logger.error("Exception occurred when accepting connection. [port={}]", cfListenPort, e);

					try { serverSocket.close(); } catch (Exception e1) { }
					// Setting null makes the next loop pass create and bind a fresh server socket,
					// after the 2000 ms sleep below.
					serverSocket = null;

					ThreadUtil.sleepWithInterrupt(2000);
				}
			}
		} finally {
			try { serverSocket.close(); } catch (Exception e) { }	// 다시 기동될 때 포트를 쓸 수 있게 한다.
		}
	}

	public void shutdown() {
		isShutdown = true;

		try { serverSocket.close(); } catch (Exception e) { }
		servicePool.shutdown();

		logger.info("shutdown is ok. [port={}]", cfListenPort);
	}
}
