package ib.frame.daemon;

import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *
 * 데몬 실행/종료 관리
 * 실행중인 데몬은 작업폴더의 종료파일(emma.stop)을 감시하고,
 * 종료 요청(-stop)은 다른 JVM 에서 그 파일을 만들어 전달한다.
 * 데몬은 종료를 마친 뒤 파일을 지우고 끝난다.
 *
 * </pre>
 */
public class IBDaemonManager {
	static final Logger logger = LoggerFactory.getLogger(IBDaemonManager.class);

	/** 종료 요청 파일 */
	private static final File STOP_FILE = new File("./emma.stop");

	/** 종료 요청 감시 주기 (ms) */
	private static final int CHECK_INTERVAL = 1000;

	/** 종료 완료 대기시간 (ms) */
	private static final int STOP_WAIT = 120 * 1000;

	private Class<? extends IBDaemon> daemonClass = null;

	private IBDaemonManager(Class<? extends IBDaemon> daemonClass) {
		this.daemonClass = daemonClass;
	}

	public static IBDaemonManager getInstance(Class<? extends IBDaemon> daemonClass) {
		return new IBDaemonManager(daemonClass);
	}

	/**
	 * <pre>
	 * 데몬을 생성, 시작하고 종료 요청이 올 때까지 프로세스를 유지한다.
	 * </pre>
	 */
	public void startDaemon() throws Exception {
		STOP_FILE.delete();

		IBDaemon daemon = daemonClass.getDeclaredConstructor().newInstance();
		daemon.start();

		while (!STOP_FILE.exists()) {
			ThreadUtil.sleep(CHECK_INTERVAL);
		}

		logger.info("stop request received.");
		daemon.shutdown();
		STOP_FILE.delete();
		System.exit(0);
	}

	/**
	 * <pre>
	 * 실행중인 데몬에 종료를 요청하고 종료될 때까지 기다린다.
	 * </pre>
	 */
	public void shutdownDaemon() throws SysException {
		try {
			STOP_FILE.createNewFile();
		} catch (IOException e) {
			throw new SysException("E900", "can't create stop file : " + STOP_FILE.getAbsolutePath(), e);
		}

		long limit = System.currentTimeMillis() + STOP_WAIT;
		while (STOP_FILE.exists()) {
			if (System.currentTimeMillis() > limit) {
				STOP_FILE.delete();
				throw new SysException("E900", "no running daemon answered the stop request.");
			}
			ThreadUtil.sleep(CHECK_INTERVAL);
		}

		logger.info("daemon stopped.");
	}
}
