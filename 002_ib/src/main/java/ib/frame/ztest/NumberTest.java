/*
 * Fills a 12-byte buffer with the digits 9008 followed by eight spaces and prints its backing
 * array as hex. It then prints what NIOAsciiUtil.getInt parses from all 12 bytes.
 */
package ib.frame.ztest;

import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.NIOAsciiUtil;

import java.nio.ByteBuffer;

public class NumberTest {

	public static void main(String[] args) throws SysException {
		ByteBuffer buf = ByteBuffer.allocate(12);
		
		buf.clear();
		
		buf.put((byte) '9');
		buf.put((byte) '0');
		buf.put((byte) '0');
		buf.put((byte) '8');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		buf.put((byte) ' ');
		
		System.out.println(ByteUtil.byteToHex(buf.array()));
		
		// Twelve puts fill the buffer, so flip gives position 0 and limit 12 and getInt sees the
		// trailing spaces too.
		buf.flip();
		
		
		
		int b = NIOAsciiUtil.getInt(buf, 12);


		
		System.out.println(b);
	}

}
