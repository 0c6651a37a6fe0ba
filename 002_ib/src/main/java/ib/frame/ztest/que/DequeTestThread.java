/*
 * Consumer side of the queue benchmark. It takes one item at a time from the head, hands it to the
 * shared DataConsumer for validation and counts testSize down to zero. It then stamps the end
 * time, has the tester print results and starts the next reserved run, so runs chain from this
 * thread.
 */
package ib.frame.ztest.que;

import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

public class DequeTestThread extends TestThread {
	protected DataConsumer dc = null;
	private boolean isFirst = true;

	public DequeTestThread(IBQueueTest tester, IBQue que, DataConsumer dc) {
		super(tester, que);
		this.dc = dc;
	}

	@Override
	public void run() {
		byte[] peekBuf = null;
		byte[] sendBuf = null;

		long threadRunStarted = System.currentTimeMillis();
		long currentMiliSeconde = System.currentTimeMillis();
		long lastQueSizePrinted = 0;

		while (true) {
			currentMiliSeconde = System.currentTimeMillis();
			if (isFirst) {
				dc.startCheck();
				isFirst = false;
			}

			try {
				// peekBuf is the same array as sendBuf, so the peek-versus-data comparison in
				// checkData always matches here.
				sendBuf = que.getFromHead(0);
				peekBuf = sendBuf;
			} catch (SysException e) {
				sendBuf = null;
				System.err.println("[QueReciever] Exception occurred when deque from queue : " + currentMiliSeconde);
				System.err.println(e.getRootCause().getMessage());
				e.printStackTrace();
				System.exit(-1);
			}

			// A null result leaves testSize unchanged, and the loop retries immediately without
			// waiting.
			if (sendBuf != null) {
				dc.checkData(peekBuf, sendBuf);
				testSize--;
			}

			if (IBQueueTest.SHOW_QUE_SIZE) {
				// Prints run time and queue size about once a second. lastQueSizePrinted starts at
				// 0, so the first pass prints at once.
				if (currentMiliSeconde - lastQueSizePrinted > 1000) {
					System.out.println((currentMiliSeconde - threadRunStarted) + "\t" + que.getSizeByAsync());
					lastQueSizePrinted = currentMiliSeconde;
				}
			}

			if (testSize <= 0) {
				break;
			}

			peekBuf = null;
			sendBuf = null;
		}

		dc.endCheck();
		tester.printResult();
		// doTest runs on this thread and starts new threads for the next reserved size, if any.
		tester.doTest();
	}
}
