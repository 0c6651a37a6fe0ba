/*
 * Writes 100000 info lines through IBLogger under test, filling the two {} slots with the counter
 * and arg1.
 */
package ib.frame.ztest;

import ib.frame.logger.IBLogger;

public class LoggerTest {

	public static void main(String[] args) {
		
		IBLogger logger = new IBLogger();
		
		for(int i = 0 ; i < 100000 ; ++i) {
			logger.writeInfo("test", "This is log! {}/{}", i, "arg1");
		}
		
	}
}
