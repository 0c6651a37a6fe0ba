/*
 * Runs one putter thread and one getter thread concurrently on a circular multi-queue at
 * ./que/circular.que, which both runnables hold as IBFlexNIOQue. The putter enqueues the loop
 * index followed by a run of spaces. The getter polls the head and prints the trimmed text. Each
 * pauses with ThreadUtil.sleep(1) between steps, and either loop ends after 1,000,000,000
 * iterations or at the first exception, which is printed.
 */
package ib.frame.ztest.que;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBMultiCircularFlexNIOQue;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import java.nio.ByteBuffer;

public class MultiQueTest {
	static class Putter implements Runnable {
		IBFlexNIOQue que = null;

		public Putter(IBFlexNIOQue que) {
			this.que = que;
		}

		public void run() {
			byte[] buf = null;
			// The padding follows the index digits in every item; the getter trims it back off.
			String str = "                                                                                                 ";
			try {
				for (int i = 0; i < 1000000000; i++) {
					String temp = i + str;
					buf = temp.getBytes();
					que.putToTail(buf, buf.length);
					System.out.println("P:" + i);
					ThreadUtil.sleep(1);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	static class Getter implements Runnable {
		IBFlexNIOQue que = null;

		public Getter(IBFlexNIOQue que) {
			this.que = que;
		}

		public void run() {
			try {
				for (int i = 0; i < 1000000000; i++) {
					ByteBuffer fromHead = que.getFromHead();
					if (fromHead != null) {
						// The whole backing array is decoded. trim strips leading and trailing
						// characters at or below space, including zero bytes.
						String str = new String(fromHead.array());
						System.out.println("\t\t\t\tG:" + str.trim());
					}
					ThreadUtil.sleep(1);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * main returns after starting both threads; the JVM stays up while these non-daemon threads
	 * run.
	 */
	public static void main(String[] args) throws SysException {
		IBMultiCircularFlexNIOQue que = new IBMultiCircularFlexNIOQue("./que/circular.que");

		Thread putter, getter;

		putter = new Thread(new Putter(que));
		putter.start();

		getter = new Thread(new Getter(que));
		getter.start();
	}

}
