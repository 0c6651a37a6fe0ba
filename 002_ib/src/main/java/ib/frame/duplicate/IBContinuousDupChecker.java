/*
 * Rejects an object once it has arrived too many times in a row, judged only against the object
 * passed on the immediately previous call. check() compares with the stored object, updates the
 * shared run counter and answers from it; it is synchronized, so concurrent callers share one run.
 */
package ib.frame.duplicate;

import ib.frame.util.StringUtil;

public class IBContinuousDupChecker {


	private int limit = 10;
	private int count = 0;
	
	private Object obj = null;
	
	public IBContinuousDupChecker() {
		limit = 10;
	}
	
	public IBContinuousDupChecker(int coninuousLimit) {
		limit = coninuousLimit;
	
	}
	
	/**
	 * count is the number of repeats after the first occurrence. With limit 10, the 1st to 10th
	 * equal calls give count 0 to 9 and return true, and the 11th gives 10 and returns false. A
	 * different object resets count to 0. A null obj never matches and is stored, so the next call
	 * also restarts at 0.
	 */
	public synchronized boolean check(Object obj){

		Object before = this.obj;
		Object current = obj;
		
		if(before != null && before.equals(current)){
			this.obj = current;
			count++;
		}
		else{
			this.obj = current;
			count = 0;
		}
		// Prints the object and its run count on every call.
		System.out.println(obj + ":" + count);
		
		if (count < limit) {
			return true;
		}

		return false;
	}

	public static void main(String[] args) {

		final IBContinuousDupChecker checker = new IBContinuousDupChecker(10);
			
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[0]" + checker.check(Integer.toString(1)));
				}
			}
		}.start();
		
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[1]" + checker.check(Integer.toString(1)));
				}					
			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[2]" + checker.check(Integer.toString(1)));
				}					
			}
		}.start();
		
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[3]" + checker.check(Integer.toString(1)));
				}					
			}
		}.start();
		
		StringBuilder sb = new StringBuilder();
		String seq_no = "0000001SM000099";
		String rsrvd_date = "20114";
		String rsrvd_time = "122312";
		String rcv_jumin_no = "8711231";
		
		sb.append(StringUtil.fillChar(seq_no,20,2,' '));
		sb.append(StringUtil.fillChar(rsrvd_date,8,2,' '));
		sb.append(StringUtil.fillChar(rsrvd_time,6,2,' '));
		sb.append(StringUtil.fillChar(rcv_jumin_no,13,2,' '));
		

		String dup_key = sb.toString();
		System.out.println(dup_key);
	}
}
