/*
 * Validates each item taken from the queue. An all-zero array marks end of data; any other array
 * must match the peeked copy byte by byte and hold the value i at index i. Any mismatch dumps both
 * arrays to stderr and exits the process with status 1. Each accepted item increments dataCnt.
 */
package ib.frame.ztest.que;

public class DataConsumer extends DataChecker {
	public void checkData(byte[] peekdata, byte[] data) {
		if (isEndOfData(data)) {
			if (!isEndOfData(peekdata)) {
				System.err.println("PEEK DATA AND DATA IS NOT SAME!");
				System.out.println("peek data:");
				printPacket(peekdata);
				System.out.println("data:");
				printPacket(data);
				System.exit(1);
			}
			dataCnt++;
			return;
		}
		
		// peekdata is read at every index of data, so it must be at least as long.
		for (int i = 0; i < data.length; i++) {
			if (peekdata[i] != data[i]) {
				System.err.println("PEEK DATA AND DATA IS NOT SAME!");
				System.out.println("peek data:");
				printPacket(peekdata);
				System.out.println("data:");
				printPacket(data);
				System.exit(1);
			}
			
			// (byte)i wraps past 127, so index 128 must hold -128.
			if (data[i] != (byte)i) {
				System.err.println("NOT FORMATTED DATA " + dataCnt + ", " + i);
				printPacket(data);
				System.exit(1);
			}
		}
		
		dataCnt++;
	}
	
	/**
	 * An empty array also counts as end of data, since the loop has nothing to reject.
	 */
	public boolean isEndOfData(byte[] data) {
		for (byte b : data) {
			if (b != 0)
				return false;
		}
		
		return true;
	}
	
	private void printPacket(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			System.err.print(data[i] + " ");
			// A line break follows indexes 0, 5, 10 and so on, so the first row holds one value
			// and later rows five.
			if (i % 5 == 0)
				System.err.println();
		}
	}
}
