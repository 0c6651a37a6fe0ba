/*
 * Writes thirteen letters into a 50-byte buffer, flips it, and prints the first bcount bytes read
 * from the current position.
 */
package ib.frame.ztest;

import java.nio.ByteBuffer;

public class ByteBufferGetTest {

	public static void main(String[] args) {
		ByteBuffer byteBuf = ByteBuffer.allocate(50);
		
		byteBuf.put((byte)'A');
		byteBuf.put((byte)'B');
		byteBuf.put((byte)'C');
		byteBuf.put((byte)'D');
		byteBuf.put((byte)'E');
		byteBuf.put((byte)'F');
		byteBuf.put((byte)'H');
		byteBuf.put((byte)'I');
		byteBuf.put((byte)'J');
		byteBuf.put((byte)'K');
		byteBuf.put((byte)'L');
		byteBuf.put((byte)'M');
		byteBuf.put((byte)'O');
		
		
		byteBuf.flip();
		
		int position = 5;
		
		int bcount = 3;
		
		/*
		 * 현재 위치부터 bcount만큼 읽어옴
		 */
		
		byte[] array = new byte[bcount];
		// After flip the position is 0 and the limit is 13, so three bytes come from the start;
		// asking for more than 13 throws BufferUnderflowException.
		byteBuf.get(array, 0, bcount);
		
		
		System.out.println(new String(array));
		
	}
}
