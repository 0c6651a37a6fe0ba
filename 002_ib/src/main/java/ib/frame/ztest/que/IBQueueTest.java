/*
 * Drives the queue benchmark. main reserves a series of run sizes, and each run pairs a producer
 * thread and a consumer thread over one queue, with the shared provider and consumer counters
 * reset between runs. When the consumer finishes it calls printResult and then doTest, so runs
 * execute one after another until the reserved sizes are used up. Results go as a tab-separated
 * row to the chosen stream and as a labelled block to standard output.
 */
package ib.frame.ztest.que;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class IBQueueTest {
	public final static boolean SHOW_DEBUG_LOG = false;
	/**
	 * Read by the consumer thread to print queue size about once a second.
	 */
	public final static boolean SHOW_QUE_SIZE = true;

	public static void main(String[] args) throws SysException, FileNotFoundException {
		String name = "IBFlexQue";
		IBQue que = new IBFlexNIOQue("flexQue");
		IBQueueTest tester = new IBQueueTest(name, que);
		File output = new File(name + "TestRslt.txt");

		// Must come before the first printResult, since pw starts null. This call also writes the
		// name and header row.
		tester.setResultPrintStream(new PrintStream(new FileOutputStream(output)));
		// Eight sizes fit the capacity-10 ArrayBlockingQueue; an eleventh reservation would make
		// add throw IllegalStateException.
		tester.reserveTest(100);
		tester.reserveTest(500);
		tester.reserveTest(1000);
		tester.reserveTest(5000);
		tester.reserveTest(10000);
		tester.reserveTest(50000);
		tester.reserveTest(100000);
		tester.reserveTest(500000);

		tester.doTest();
	}

	private String name = null;
	private IBQue que = null;
	private Queue<Integer> testQue = null;
	private DataProvider dp = null;
	private DataConsumer ds = null;
	private EnqueTestThread et = null;
	private DequeTestThread dt = null;
	private PrintStream pw = null;

	public IBQueueTest(String name, IBQue que) {
		this.name = name;
		this.que = que;

		// The fixed capacity of 10 bounds how many runs can be reserved.
		this.testQue = new ArrayBlockingQueue<Integer>(10);
		this.dp = new DataProvider();
		this.ds = new DataConsumer();
	}

	public void reserveTest(int testSize) {
		testQue.add(testSize);
	}

	public void doTest() {
		int testSize = 0;

		// When no sizes remain, no threads are started, which ends the chain of runs.
		if (testQue.isEmpty() == false) {
			testSize = testQue.poll();

			// Counters are reset first so each row reflects only that run; the same provider and
			// consumer objects are reused across runs.
			dp.resetCheck();
			ds.resetCheck();
			et = new EnqueTestThread(this, que, dp);
			dt = new DequeTestThread(this, que, ds);

			// Both threads get the same size. The producer's count includes the last-data item,
			// and the consumer stops after that many non-null items.
			et.start(testSize);
			dt.start(testSize);
		}
	}

	public void setResultPrintStream(PrintStream pw) {
		this.pw = pw;

		this.pw.println(name);
		this.pw.println("cnt\tstart\tend\telapsed\tavg\tcnt\tstart\tend\telapsed\tavg\t");
	}

	public void printResult() {

		// Column order matches the header: provider count, start, end, elapsed and average, then
		// the same five for the consumer.
		pw.println(dp.getProvCnt() + "\t" + dp.getStartTime() + "\t" + dp.getEndTime() + "\t" + dp.getElapsedTime()
				+ "\t" + dp.getAverageTime() + "\t" + ds.getProvCnt() + "\t" + ds.getStartTime() + "\t"
				+ ds.getEndTime() + "\t" + ds.getElapsedTime() + "\t" + ds.getAverageTime() + "\t");

		System.out.println("=====================================");
		System.out.println(" " + name + " Test Result");
		System.out.println("=====================================");
		System.out.println(" - send count        : " + dp.getProvCnt());
		System.out.println(" - send start time   : " + dp.getStartTime());
		System.out.println(" - send end time     : " + dp.getEndTime());
		System.out.println(" - send elapsed time : " + dp.getElapsedTime());
		System.out.printf(" - send average time : %.8f\n", dp.getAverageTime());
		System.out.println("");
		// This second block prints the consumer's figures under the same labels.
		System.out.println(" - send count        : " + ds.getProvCnt());
		System.out.println(" - send start time   : " + ds.getStartTime());
		System.out.println(" - send end time     : " + ds.getEndTime());
		System.out.println(" - send elapsed time : " + ds.getElapsedTime());
		System.out.printf(" - send average time : %.8f\n", ds.getAverageTime());
		System.out.println("=====================================");
	}
}
