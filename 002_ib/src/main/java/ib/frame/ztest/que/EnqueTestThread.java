/*
 * Producer side of the benchmark. It puts formatted arrays from the DataProvider onto the queue
 * tail, counting testSize down, and when one slot remains it puts the provider's last-data array
 * instead. Put failures are printed and still counted.
 */
package ib.frame.ztest.que;

import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

public class EnqueTestThread extends TestThread {
	private DataProvider dp = null;
	private boolean isFirst = true;

	public EnqueTestThread(IBQueueTest tester, IBQue que, DataProvider dp) {
		super(tester, que);
		this.dp = dp;
	}

	@Override
	public void run() {
		byte[] barray;

		// Example: testSize 3 gives two formatted puts, then a last-data put at 1, ending at 0.
		// With testSize 1 there is one formatted put and no last-data item.
		while (testSize > 0) {
			if (isFirst) {
				dp.startCheck();
				isFirst = false;
			}
			barray = dp.provideFormatedData();
			try {
				que.putToTail(barray, barray.length);
			} catch (SysException e) {
				e.printStackTrace();
			}

			barray = null;
			testSize--;

			// the last slot carries the end-of-data marker
			if (testSize == 1) {
				barray = dp.provideLastData();
				try {
					que.putToTail(barray, barray.length);
				} catch (SysException e) {
					e.printStackTrace();
				}

				barray = null;
				testSize--;
			}
		}

		dp.endCheck();
	}
}
