/*
 * A readable channel that reports bytes buffered ahead of its underlying channel.
 */
package ib.frame.net.wrapper;

import java.nio.channels.ReadableByteChannel;

public interface BufferedChannel extends ReadableByteChannel{
	public boolean hasBufferRemaining();
	public ReadableByteChannel getChannel();
	public int bufferRemaining();
}
