package ib.frame.util;

/**
 * <pre>
 *
 * 쓰레드 관련 유틸리티
 *
 * </pre>
 */
public class ThreadUtil {

	/**
	 * <pre>
	 * 지정한 시간(ms) 동안 대기 (인터럽트는 무시)
	 * </pre>
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * <pre>
	 * 지정한 시간(ms) 동안 대기
	 * 인터럽트되면 즉시 반환하고 인터럽트 상태를 유지한다.
	 * </pre>
	 */
	public static void sleepWithInterrupt(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
