/*
 * Reports wall-clock milliseconds since construction; start is set only once, so each getEllapsed
 * call counts from then.
 */
package ib.frame.util;

/**
 * 경과 시간을 측정하는 구현체입니다.
 *
 */

public final class StopWatch {

	long start = 0;
	
	public StopWatch() {
		super();
		reset();
	}
	
	private void reset() {		
		this.start = System.currentTimeMillis();
	}
	
	public long getEllapsed() {		
		long now = System.currentTimeMillis();
		return now - start;		
	}
}
