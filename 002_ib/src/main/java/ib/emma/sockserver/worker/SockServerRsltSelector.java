package ib.emma.sockserver.worker;

import ib.emma.db.SSDBHandler;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * db.pollinginterval 마다 Socket Server 로 받은 메시지 중 결과가 난 것을 조회하여
 * 클라이언트별 결과 큐(smt_/mmt_&lt;client id&gt;_rslt.que)에 넣는다. (DB index 0)
 * </pre>
 */
public class SockServerRsltSelector extends Thread {

	static final Logger logger = LoggerFactory.getLogger(SockServerRsltSelector.class);

	private SSDBHandler dbHandler = null;
	private volatile boolean isShutdown = false;

	public SockServerRsltSelector() {
		super("SockServerRslt");
	}

	@Override
	public void run() {
		logger.info("running normally.");

		long interval = 2000;

		while (!isShutdown) {
			try {
				if (dbHandler == null) {
					dbHandler = SSDBHandler.getDBHander(0);
					interval = dbHandler.getDbPollingInterval();
				}
				if (!dbHandler.isConnected()) {
					dbHandler.connect();
				}

				int cnt = dbHandler.execSockSmtRsltSelect();
				cnt += dbHandler.execSockMmtRsltSelect();
				if (cnt > 0) {
					logger.debug("socket results enqueued: {}", cnt);
				}
			} catch (IBException e) {
				if (!isShutdown) {
					logger.error("IBException occurred when selecting socket results.", e);
				}
				if (dbHandler != null) {
					dbHandler.close();
				}
			}

			ThreadUtil.sleepWithInterrupt(interval);
		}

		if (dbHandler != null) {
			dbHandler.close();
		}
	}

	public void shutdown() {
		isShutdown = true;	// 큐 파일 작업 중 interrupt 하지 않는다.
	}
}
