/*
 * Gets an IBBridgeQueInspector for one queue directory and prints the count it reports and the
 * first two entries of its size array. An IBException is reported on standard error.
 */
package ib.frame.ztest;

import ib.frame.collection.monitor.IBBridgeQueInspector;
import ib.frame.exception.IBException;

public class IBQueInspectorTest {

	
	public static void main(String[] args) {
		try {
			IBBridgeQueInspector queInspector = 
					IBBridgeQueInspector.
						getInstance("/sms/infobank/smsd_noti/");
			
			
			int count = queInspector.getSmsMtDBQueCount();
			Integer[] queSizes = queInspector.getSmsMtDBQueSize();
			
			System.out.println("" + count );
			
			// Indexes 0 and 1 need an array of at least two entries, or
			// ArrayIndexOutOfBoundsException escapes the catch.
			System.out.println("DB QUE SIZE (noti) :" + queSizes[0]);
			System.out.println("DB QUE SIZE (noti2):" + queSizes[1]);
			
			
		} catch (IBException e) {
			System.err.println("IBException occurred. " + e.getMessage());
		}
	}

}
