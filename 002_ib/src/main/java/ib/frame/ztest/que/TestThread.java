/*
 * Base for the benchmark threads, holding the tester, the queue and the remaining item count.
 * start(int) sets the count before Thread.start, so run sees it.
 */
package ib.frame.ztest.que;

import ib.frame.collection.IBQue;

public class TestThread extends Thread {
	protected IBQueueTest tester = null;
	protected IBQue que = null;
	protected int testSize = 0;
	
	protected TestThread(IBQueueTest tester, IBQue que) {
		this.tester = tester;
		this.que = que;
	}
	
	public void start(int testSize) {
		this.testSize = testSize;
		start();
	}
}
