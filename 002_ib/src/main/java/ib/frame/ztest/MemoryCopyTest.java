/*
 * Times 100000 repetitions of copying a 1024-byte direct buffer into a heap buffer and prints
 * start, end and elapsed milliseconds. The constructor fills the source and ends it with a
 * newline. testOneByteCopy scans byte by byte for that newline before copying, while
 * testMultiByteCopy copies the whole buffer in one put, and main runs only the scanning variant.
 */
package ib.frame.ztest;

import java.nio.ByteBuffer;

public class MemoryCopyTest {

	public static void main(String[] args) {
		MemoryCopyTest test = new MemoryCopyTest();
		
		long start = 0;
		long end = 0;
		
		start = System.currentTimeMillis();

		System.out.println("begin:" + start);
		
		test.testOneByteCopy();

		end = System.currentTimeMillis();
		
		System.out.println("end  :" + end);
		System.out.println("eapse:" + (end - start));
		
	}
	
	private ByteBuffer src = null;
	private ByteBuffer dst = null;
	
	private static final int BUFFER_SIZE = 1024;
	private static final int TEST_COUNT = 100000;
	
	public MemoryCopyTest() {
		
		src = ByteBuffer.allocateDirect(BUFFER_SIZE);
		
		byte[] bytes = new byte[BUFFER_SIZE];
		for(int i = 0 ; i < BUFFER_SIZE ; ++i) {
			// i % 25 + 65 cycles through byte values 65 to 89, e.g. i = 26 gives 66.
			bytes[i] = (byte) (i % 25 + 65);
		}
		bytes[BUFFER_SIZE - 1] = '\n';
		
		src.put(bytes);
		src.flip();
		
		dst = ByteBuffer.allocate(BUFFER_SIZE);
	}
	
	public void testOneByteCopy() {
		int count = TEST_COUNT;
		while(count-- != 0) {
			copyBufferByByte();
		}
	}

	private void copyBufferByByte() {
		int position = src.position();
		int newLine = position;
		int limit = src.limit();
		
		dst.clear();
		byte current = -1;
		while(src.hasRemaining()) {
			current = src.get();
			if(current == '\n') {
				newLine = src.position();
				break;
			}
		}
		
		// Narrowing the limit to just past the newline makes put copy only that line; with the
		// newline at index 1023, newLine is 1024 and all bytes are copied.
		src.position(position);
		src.limit(newLine);
		dst.put(src);
		dst.flip();
		
		src.position(newLine);
		src.limit(limit);
		
		// rewind puts the position back to 0 so the next repetition scans the same bytes.
		src.rewind();

	}

	public void testMultiByteCopy() {
		int count = TEST_COUNT;
		while(count-- != 0) {
			copyBuffer();
		}
	}
	
	private void copyBuffer() {
		
		dst.clear();
		dst.put(src);
		dst.flip();
		
		src.rewind();
	}

}
