/*
 * Owns the SMT acceptor, the MMT acceptor and one result selector thread shared by both. Starting
 * either server also starts the selector if it is not running, and checkSockServer restarts
 * whatever has stopped.
 */
package ib.emma.sockserver.worker;

import ib.emma.sockserver.ISockServer;
import ib.frame.exception.IBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Socket Server (emma.cf sockserver.use=1, sockserver.class)
 * 고객 응용프로그램이 소켓으로 보낸 SMS/URL/MMS 를 DB(index 0)에 저장하고 발송 큐에 넣으며,
 * 결과는 그 클라이언트에게 돌려준다.
 * - SMT 포트 / MMT 포트 : SockServerAcceptor, 접속마다 SockServerService
 * - 결과 조회 : SockServerRsltSelector
 * </pre>
 */
public class IBSockServer implements ISockServer {

	static final Logger logger = LoggerFactory.getLogger(IBSockServer.class);

	private SockServerAcceptor smtAcceptor = null;
	private SockServerAcceptor mmtAcceptor = null;
	private SockServerRsltSelector rsltSelector = null;

	@Override
	public void startSmtServer() {
		// startAcceptor returns null when construction or start fails, which checkSockServer later
		// treats as not alive and retries.
		smtAcceptor = startAcceptor(false);
		startRsltSelector();
	}

	@Override
	public void startMmtServer() {
		mmtAcceptor = startAcceptor(true);
		startRsltSelector();
	}

	private SockServerAcceptor startAcceptor(boolean isMmt) {
		try {
			SockServerAcceptor acceptor = new SockServerAcceptor(isMmt);
			acceptor.start();
			return acceptor;
		} catch (IBException e) {
			logger.error("IBException occurred when starting the socket server.", e);
			return null;
		}
	}

	private void startRsltSelector() {
		// Only one selector runs at a time; a new one is created only when none exists or the
		// previous thread has ended.
		if (rsltSelector == null || !rsltSelector.isAlive()) {
			rsltSelector = new SockServerRsltSelector();
			rsltSelector.start();
		}
	}

	/**
	 * 죽은 쓰레드는 다시 기동한다.
	 */
	@Override
	public boolean checkSockServer() {
		// The result is true only if both acceptors and the selector were alive before the
		// restarts below, so a single dead thread makes it false.
		boolean alive = (smtAcceptor != null && smtAcceptor.isAlive()) && (mmtAcceptor != null && mmtAcceptor.isAlive())
				&& rsltSelector.isAlive();

		if (smtAcceptor == null || !smtAcceptor.isAlive()) startSmtServer();
		if (mmtAcceptor == null || !mmtAcceptor.isAlive()) startMmtServer();
		startRsltSelector();

		return alive;
	}

	@Override
	public void shutdownSockServer() {
		if (smtAcceptor != null) smtAcceptor.shutdown();
		if (mmtAcceptor != null) mmtAcceptor.shutdown();
		if (rsltSelector != null) rsltSelector.shutdown();

		logger.info("shutdown is ok.");
	}
}
