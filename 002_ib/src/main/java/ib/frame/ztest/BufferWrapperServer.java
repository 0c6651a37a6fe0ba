/*
 * Runs a single-threaded selector loop that accepts clients on one port and prints
 * newline-delimited data read from them. init binds a non-blocking server channel and registers it
 * for accepts, and must run before start, which needs the selector it opens. doAccept registers
 * each client for reads and stores a BufferedSocketChannelWrapper for it in wrappers. doRead looks
 * up that wrapper to read into a fresh buffer and print the result, and a failing read drops the
 * client from the map and closes its channel.
 */
package ib.frame.ztest;

import ib.frame.net.wrapper.BufferedSocketChannelWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BufferWrapperServer {

	public static void main(String[] args) throws IOException {
		BufferWrapperServer server = new BufferWrapperServer();
		
		server.init(7070);
		server.start();
	}

	private Selector selector = null;
	
	public void init(int port) throws IOException {
		
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.configureBlocking(false);
		
		InetSocketAddress address = new InetSocketAddress(port);
		ssc.socket().bind(address);
		
		
		selector = Selector.open();
		ssc.register(selector, SelectionKey.OP_ACCEPT);
		
	}
	
	public void start() {
		while(true) {
			try {
				// The 10 ms timeout keeps the loop turning, so keys whose wrapper still holds
				// bytes are revisited even when no socket is ready.
				int select = selector.select(10);
				
				if(select == -1) continue;
				
				
				Set<SelectionKey> allKeys = selector.keys();
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				
				// Walks every registered key, not only the selected ones, so the readable branch
				// can serve a client from its wrapper's buffer without new socket data.
				Iterator<SelectionKey> iter = allKeys.iterator();
				SelectionKey key;
				while(iter.hasNext()) {
					key = iter.next();
					
					if(key.isAcceptable() && selectedKeys.contains(key)) {
						doAccept(key);
						continue;
					} else if(key.isReadable()) {
						
						SocketChannel sc = (SocketChannel) key.channel();
						BufferedSocketChannelWrapper wrapper = wrappers.get(sc);
						
						// read when data is still buffered in the wrapper, even if the key was not selected
						if(wrapper.hasBufferRemaining() 
								||selectedKeys.contains(key)) {
							doRead(key);
						} 
					}
				}
				
				// The selector never empties its selected set by itself; without this, a key would
				// still count as selected on every later pass.
				selectedKeys.clear();
				
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void doAccept(SelectionKey key) throws IOException {
		ServerSocketChannel ssc = (ServerSocketChannel) key.channel();

		SocketChannel sc = ssc.accept();
		sc.configureBlocking(false);
		sc.register(selector, SelectionKey.OP_READ);
		sc.finishConnect();
		
		wrappers.put(sc, BufferedSocketChannelWrapper.getWrapper(sc));
	}
	
	/**
	 * One wrapper per accepted channel, so bytes buffered by one doRead call are still there for
	 * the next; an entry is removed only when a read throws.
	 */
	private Map<SocketChannel, BufferedSocketChannelWrapper> wrappers = 
			new HashMap<SocketChannel, BufferedSocketChannelWrapper>();
	
	private void doRead(SelectionKey key) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4096);
		
		
		SocketChannel sc = (SocketChannel) key.channel();
		BufferedSocketChannelWrapper bscw = wrappers.get(sc);
		
		
		try {
			// read up to three newline-terminated chunks
			int cnt = 3;
			// Stops after three calls or as soon as readUntil returns 0, with every chunk appended
			// to the same 4096-byte buffer.
			while(cnt-- != 0 && bscw.readUntil(buf, (byte) '\n') != 0
					) {
			}
			
			buf.flip();
			System.out.println("===== read:" + readString(buf));
		} catch(Exception e) {
			System.out.println("Exception occureed. " + e.getMessage());
			e.printStackTrace();
			wrappers.remove(sc);
			sc.close();
		}
		
	}

	/**
	 * Copies the bytes between position and limit into an array and decodes them with the platform
	 * default charset, leaving the buffer with nothing remaining.
	 */
	private String readString(ByteBuffer buf) {
		
		byte[] bytes = new byte[buf.remaining()];
		int index = 0;
		
		while(buf.hasRemaining()) {
			byte current =  buf.get();
			bytes[index++] = current;
		}
		
		return new String(bytes);
	}
}
