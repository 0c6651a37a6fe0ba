package ib.frame.daemon;

import ib.frame.exception.IBException;

/**
 * <pre>
 *
 * IBDaemonManager 가 실행/종료하는 데몬
 *
 * </pre>
 */
public interface IBDaemon {

	/**
	 * 데몬 시작
	 */
	boolean start() throws IBException;

	/**
	 * 데몬 종료
	 */
	boolean shutdown();
}
