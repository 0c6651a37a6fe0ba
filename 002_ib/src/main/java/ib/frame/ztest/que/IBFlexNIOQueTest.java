/*
 * JUnit cases against a file-backed queue. Only the inspector case does any work: it reopens the
 * queue file each pass, reads from the head, and stops at the first null or after 100 reads.
 */
package ib.frame.ztest.que;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

import org.junit.Assert;
import org.junit.Test;

public class IBFlexNIOQueTest {
	@Test
	public void testGetFromHeadInt() throws SysException {
	}

	@Test
	public void testGetFromHeadInspector() throws SysException {
		int cnt = 0;
		do {
			// A new queue object is built on the same file path each iteration.
			IBQue queue = new IBFlexNIOQue("que/recv_rslt0.que");
			byte[] readBuf = queue.getFromHeadInspector(0);

			if (readBuf == null) {
				return;
			}

			System.out.println(cnt++);
		} while (cnt < 100);
	}

	@Test
	public void testGetFromHeadSession() {
		Assert.fail("Not yet implemented");
	}
}
