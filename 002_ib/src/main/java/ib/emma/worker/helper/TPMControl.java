/*
 * Paces repeated work to a target count per minute. A caller calls notifyStartTPM before a batch
 * and notifyCommitTPM with the batch size after it; controlTPM then sleeps until the next allowed
 * start. useTPM reports whether a positive rate was configured.
 */
package ib.emma.worker.helper;

public class TPMControl {

	private final long SECOND = 1000L;
	private final long MINUTE = (60 * SECOND);

	private long m_lngProcessStart = 0L;
	private long m_lngNextSleepPoint = 0L;
	private long m_lngTmp;

	public TPMControl(long tpm) {
		this.m_lngTmp = tpm;
	}

	/**
	 * TPM 수준을 확인하고 다음 실행을 지연한다.
	 */
	public void controlTPM() {

		long currentTime = System.currentTimeMillis();
		long sleepTime = m_lngNextSleepPoint - currentTime;

		if (sleepTime > 0) {
			try {
				// An interrupt is swallowed, and the sleep simply ends early.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 실행 시작을 알린다.
	 */
	public void notifyStartTPM() {
		m_lngProcessStart = System.currentTimeMillis();
	}

	/**
	 * 실행이 끝났음을 알린다.
	 */
	public void notifyCommitTPM(int processCount) {
		long processTime = System.currentTimeMillis() - m_lngProcessStart;
		// Example: at 600 per minute, a batch of 100 should take 10000 ms. If it took 4000 ms, the
		// next start is set 6000 ms ahead.
		long expetedProcessTime = (long) (MINUTE * ((double) processCount / m_lngTmp));
		m_lngNextSleepPoint = System.currentTimeMillis()
				+ (expetedProcessTime - processTime);
	}

	public boolean useTPM() {

		if (m_lngTmp > 0) {
			return true;
		}

		return false;
	}

}
