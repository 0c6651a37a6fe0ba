/*
 * Entry point whose main body is empty, so running it exits at once.
 */
package ib.frame.ztest.net;

public class BufferWrapperTest {
	public static void main(String[] args) {
	}
}
