/*
 * Opens a blocking connection to port 7070 on the local host and sends the whole of file.packet
 * over it again and again, printing the bytes first and pausing with ThreadUtil.sleep(10000)
 * between sends. The file is reread on each pass, so edits to it show up in the next send.
 */
package ib.frame.ztest;

import ib.frame.exception.IBException;
import ib.frame.file.FileUtil;
import ib.frame.util.ThreadUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class BufferWrapperClient {

	
	public static void main(String[] args) throws IOException, IBException {
		SocketChannel sc = SocketChannel.open();
		
		sc.configureBlocking(true);

		InetSocketAddress address = new InetSocketAddress("localhost", 7070);
		
		sc.connect(address);
		
		ByteBuffer buf = ByteBuffer.allocate(4096);
		
		@SuppressWarnings("unused")
		BufferedReader io = new BufferedReader(
				new InputStreamReader(System.in));
		
		while(true) {
			// clear resets position to 0 and limit to 4096 so each pass overwrites the previous
			// packet; a file longer than 4096 bytes makes put throw BufferOverflowException.
			buf.clear();
			
			byte[] b = FileUtil.fileToBytes("file.packet");
			buf.put(b).flip();
			
			System.out.println(new String(b));
			
			System.out.println("==================");
			
			
			sc.write(buf);
			ThreadUtil.sleep(10000);
		}
	}
	
}
