/*
 * Puts the four ASCII bytes of 1.00 into a buffer, flips it, and prints what NIOAsciiUtil.getInt
 * makes of those four bytes.
 */
package ib.frame.ztest;

import ib.frame.exception.SysException;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;

public class NIOAsciiUtilTeast {

	public static void main(String[] args) throws SysException {
		ByteBuffer buf = ByteBuffer.allocate(4);
		
		buf.put("1.00".getBytes());
		
		buf.flip();
		int v = NIOAsciiUtil.getInt(buf, 4);
		System.out.println(v);
	}
}
