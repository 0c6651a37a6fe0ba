/*
 * Wraps a SocketChannel with a 1024-byte direct read-ahead buffer so callers can read up to a
 * delimiter byte or read a requested amount. Between calls the buffer stays in read mode: position
 * marks the next unread byte and limit marks the end of buffered data. loadBuffer compacts the
 * buffer, reads from the socket and flips it back. fillBuffer copies as much as dst can take.
 * findBytePosition scans without consuming anything. The delimiter readers cap the buffer's limit
 * just past the found byte, so dst receives bytes up to and including it.
 */
package ib.frame.net.wrapper;

import ib.frame.exception.NetEOFException;
import ib.frame.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class BufferedSocketChannelWrapper implements BufferedChannel {
	private static final int DEFAULT_BUF_SIZE = 1024;
	private SocketChannel sc = null;
	private ByteBuffer buf = null;
	
	private BufferedSocketChannelWrapper(SocketChannel sc){
		this.sc = sc;
		// Flipping the fresh buffer sets its limit to 0, so it starts with nothing unread.
		buf = ByteBuffer.allocateDirect(DEFAULT_BUF_SIZE).flip();
	}

	public static BufferedSocketChannelWrapper getWrapper(SocketChannel sc){
		return new BufferedSocketChannelWrapper(sc);
	}

	public SocketChannel getChannel(){
		return sc;
	}
	
	public boolean hasBufferRemaining(){
		return buf.hasRemaining();
	}
	
	public int bufferRemaining(){
		return buf.remaining();
	}
	
	/**
	 * Copies bytes into dst up to and including the first b, loading from the socket once if b is
	 * not yet buffered. It returns -1 on EOF, 1 when b was not reached, and 0 when it was.
	 */
	public int readUntil(ByteBuffer dst, byte b) throws IOException{
		int byteLimit = buf.position();
		boolean eof = false;
		
		byteLimit = findBytePosition(b);

		if(byteLimit == -1){
			eof = loadBuffer(dst.remaining()) == -1;
			byteLimit = findBytePosition(b);
		} 

		if(byteLimit != -1){
			int bufferLimit = buf.limit();
			// Temporarily end the readable data just after b so fillBuffer stops there; the
			// restored limit keeps the later bytes buffered.
			buf.limit(byteLimit);
			
			fillBuffer(dst, buf);
			buf.limit(bufferLimit);
		} else {
			fillBuffer(dst, buf);
		}
		
		boolean haveToReadMore = byteLimit == -1;
		
		return eof ? -1 : (haveToReadMore? 1 : 0);
	}
	
	/**
	 * Returns 1 when b was copied and 0 when it was not. If a load reads nothing, it returns that
	 * read's result (-1 or 0) without copying, but only when nothing is buffered.
	 */
	public int readUtil2(ByteBuffer dst, byte b) throws IOException{
		int byteLimite = buf.position();
		int eof = -1;
		
		byteLimite = findBytePosition(b);
		if(byteLimite == -1){
			eof = loadBuffer(dst.remaining());
			if(eof != -1) {
				byteLimite = findBytePosition(b);
			}
		}
		
		if(eof == -1 && buf.hasRemaining()){
			byteLimite = findBytePosition(b);
		} else if(eof == -1 && !buf.hasRemaining()){
			return eof;
		} else if(eof == 0 && !buf.hasRemaining()){
			return eof;
		} 
		
		
		if(byteLimite != -1){
			int bufferLimit = buf.limit();
			buf.limit(byteLimite);
			
			fillBuffer(dst, buf);
			buf.limit(bufferLimit);
		} else {
			fillBuffer(dst, buf);
		}
		
		return byteLimite == -1? 0 : 1;
	}
	
	/**
	 * Returns true once b has been copied into dst. On EOF it moves any buffered bytes into dst
	 * and throws NetEOFException carrying the byte count.
	 */
	public boolean readUtil3(ByteBuffer dst, byte b) throws IOException, NetEOFException{
		int byteLimit = buf.position();
		int size = -1;
		
		byteLimit = findBytePosition(b);
		
		if(byteLimit == -1){
			size = loadBuffer(dst.remaining());
			if(size != -1) {
				byteLimit = findBytePosition(b);
			} else if(size == -1) {
				// Move what is left in the buffer to dst so that it shows up in the dump
				if(buf.hasRemaining()){
					fillBuffer(dst, buf);
				}
				
				dst.flip();
				String errorMessage = new StringBuilder("SocketChannel has returned an unexpected EOF. (readCnt:")
										.append(dst.remaining()).append(")")
								.toString();
				if(dst.hasRemaining()) errorMessage += LogUtil.getPacketDumpLog(dst.array());
				
				throw new NetEOFException(errorMessage);
			}
		}
		
		if(byteLimit != -1){
			int bufferLimit = buf.limit();
			buf.limit(byteLimit);
			
			fillBuffer(dst, buf);
			buf.limit(bufferLimit);
		} else {
			fillBuffer(dst, buf);
		}
		
		return byteLimit != -1? true : false;
	}
	
	/**
	 * Consumes leading zero bytes, reloading while the buffer holds only zeros, and stops at the
	 * first nonzero byte.
	 */
	public void clearGarbage(){
		while(buf.hasRemaining() && clearSocketBuf()){
			try {
				loadBuffer(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean clearSocketBuf(){
		while(true){
			if(!buf.hasRemaining()) break;
			
			if(buf.get() != 0) {
				// Step back so the nonzero byte stays unread.
				buf.position(buf.position()-1);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the index just past the first b, or -1 if none; restoring the position means nothing
	 * is consumed.
	 */
	private int findBytePosition(byte b){
		int res = -1;
		int initPosition = buf.position();
		
		while(buf.hasRemaining()){
			if(buf.get() == b){
				res = buf.position();//NOTE: Position after b value.
				break;
			}
		}
		
		buf.position(initPosition);
		return res;
	}
	
	/**
	 * If enough bytes are buffered, dst is served from the buffer. If dst fits within capacity,
	 * the buffer is loaded first. Otherwise, with dst needing 2000 bytes against 1024 capacity,
	 * the buffer is drained and the socket reads the rest directly into dst.
	 */
	public int read(ByteBuffer dst) throws IOException{
		boolean recvEOF = false;
		int initialPosition = dst.position();
		int finalPosition = initialPosition;
		
		int bufferNeeds = dst.remaining();
		boolean isDstNeedsMoreThanRemaining = bufferNeeds > buf.remaining();
		boolean isBufferNeesMoreThanBufferCapacity = bufferNeeds > buf.capacity();
		
		if(! isDstNeedsMoreThanRemaining){
			fillBuffer(dst, buf);
		} else if(! isBufferNeesMoreThanBufferCapacity){
			recvEOF = loadBuffer(dst.remaining()) == -1;
			fillBuffer(dst, buf);
		} else if(isBufferNeesMoreThanBufferCapacity){
			fillBuffer(dst, buf);
			recvEOF = sc.read(dst) == -1;
		}
		
		finalPosition = dst.position();
		
		return recvEOF? -1: finalPosition - initialPosition;
	}
	
	public void close() throws IOException {
		sc.close();
	}

	public boolean isOpen() {
		return sc.isOpen();
	}

	/**
	 * Compacting moves unread bytes to the front. With blocking I/O the limit caps the read at
	 * prefer more bytes: a position of 100 and prefer of 50 give a limit of 150. Returns the
	 * socket's read count.
	 */
	private int loadBuffer(int prefer) throws IOException{
		int res = -1;
				
		buf.compact();
		if(sc.isBlocking()){
			int newLimit = buf.position() + prefer;
			int capacity = buf.capacity();
			buf.limit(newLimit > capacity ? capacity : newLimit);
		} else {
			buf.limit(buf.capacity());
		}
		
		res = sc.read(buf);

		buf.flip();
			
		return res;
	}
	
	/**
	 * Copies min(dst remaining, src remaining) bytes and reports whether any were copied.
	 */
	private boolean fillBuffer(ByteBuffer dst, ByteBuffer src){
		int position = dst.position();
		if(dst.remaining() < src.remaining()){
			int realLimit = src.limit();
			int tempLimit = src.position() + dst.remaining();
			src.limit(tempLimit);//Position of src will be increased by dst.put(src)
			dst.put(src);
			src.limit(realLimit);//restore real limit value
		} else {
			dst.put(src);
		}
		
		if(dst.position() > position){
			return true;
		}
		
		return false;
	}
}
