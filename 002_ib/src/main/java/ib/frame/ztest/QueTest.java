/*
 * Holds only an empty main, which does nothing and exits.
 */
package ib.frame.ztest;

public class QueTest {

	public static void main(String[] args) throws Exception {
	}
	
	
}
