package ib.frame.collection;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 *
 * 세션체크시 전달할 장애정보 (IBDelayQueue 원소)
 * 지연시간 없이 바로 꺼낼 수 있다.
 *
 * </pre>
 */
public class FaultDelayed implements Delayed {

	/** 장애코드 (10001: DB, 10002: 큐) */
	private int faultCode = 0;

	/** 장애값 */
	private int faultValue = 0;

	/** 장애발생원 */
	private String faultSrc = null;

	public FaultDelayed(int faultCode, int faultValue, String faultSrc) {
		this.faultCode = faultCode;
		this.faultValue = faultValue;
		this.faultSrc = faultSrc;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public int getFaultValue() {
		return faultValue;
	}

	public String getFaultSrc() {
		return faultSrc;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return 0;
	}

	@Override
	public int compareTo(Delayed o) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
	}
}
