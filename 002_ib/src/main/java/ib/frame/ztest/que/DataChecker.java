/*
 * Timing and counting base for queue benchmark participants. Callers stamp start and end
 * wall-clock milliseconds, and subclasses bump dataCnt. Elapsed time and per-item average are
 * derived from these.
 */
package ib.frame.ztest.que;

public class DataChecker {
	private long startTime = 0;
	private long endTime = 0;
	protected int dataCnt = 0;
	
	public void startCheck() {
		startTime = System.currentTimeMillis();
	}
	
	public void endCheck() {
		endTime = System.currentTimeMillis();
	}
	
	public void resetCheck() {
		startTime = 0;
		endTime = 0;
		dataCnt = 0;
	}
	
	/**
	 * Example: 200 ms over 100 items gives 2.0. With a zero count the double division yields
	 * Infinity or NaN instead of throwing.
	 */
	public double getAverageTime() {
		return (double)getElapsedTime() / getProvCnt();
	}
	
	public long getElapsedTime() {
		return endTime - startTime;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public int getProvCnt() {
		return dataCnt;
	}
}
