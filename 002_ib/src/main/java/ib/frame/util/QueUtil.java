/*
 * Drains src from its head into dst's tail in the same order and returns how many items moved.
 * Each item is passed as its buffer's whole backing array.
 */
package ib.frame.util;

import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

import java.nio.ByteBuffer;

public class QueUtil {
	
	private QueUtil() {
		
	}
	
	public static int moveItemToTail(IBQue dst, IBQue src)
    throws SysException {
		
		int cnt = 0;				
		ByteBuffer buf = null;
		
		
		while ((buf = src.getFromHead()) != null) {
		    dst.putToTail(buf.array(), buf.array().length);
			cnt++;
		}

		return cnt;
	}
}
