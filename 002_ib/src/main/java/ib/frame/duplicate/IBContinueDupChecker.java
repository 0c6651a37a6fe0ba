/*
 * Decides whether an object may pass, looking it up in a shared recent-object set only after a run
 * of unchecked calls. check() counts calls, and once the count passes DEFAULT_CHECK_INTERVAL it
 * consults rescentSet. If the object is found it returns false and keeps looking up on the next
 * call; if not, it returns true and restarts the count. It records the object after each lookup.
 * check() is synchronized, so concurrent callers update the counter and set one at a time.
 */
package ib.frame.duplicate;

import ib.frame.collection.IBRecentSet;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

public class IBContinueDupChecker {

	private static final int DEFAULT_CHECK_INTERVAL = 100;

	private IBRecentSet rescentSet = null;
	private int checkCnt = 0;

	public IBContinueDupChecker() {
		rescentSet = new IBRecentSet();
		checkCnt = 0;
	}

	public IBContinueDupChecker(int coninuousLimit) {
		rescentSet = new IBRecentSet(coninuousLimit);
		checkCnt = 0;
	}

	/**
	 * Calls 1 to 100 return true without a lookup. On call 101, if obj is found, checkCnt drops to
	 * 100 so call 102 looks up again. If obj is not found, checkCnt drops to 0 and calls 102 to
	 * 201 pass unchecked.
	 */
	public synchronized  boolean check(Object obj){
		boolean ret = true;
		checkCnt++;
		if (checkCnt > DEFAULT_CHECK_INTERVAL) {
			if (rescentSet.contains(obj)) {
				checkCnt = DEFAULT_CHECK_INTERVAL;
				ret = false;
			}else {
				checkCnt = 0;
				ret = true;
			}
			// Runs after either branch, so an object seen on this lookup is present for the next
			// one.
			rescentSet.add(obj);
		}
		return ret;
	}

	/**
	 * Demo in which four threads check the same key once a second, then one padded key string is
	 * built and printed.
	 */
	public static void main(String[] args) {

		final IBContinueDupChecker checker = new IBContinueDupChecker(10);
			
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[0]" + checker.check(Integer.toString(1)));
					ThreadUtil.sleep(1000L);
				}
			}
		}.start();
		
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[1]" + checker.check(Integer.toString(1)));
					ThreadUtil.sleep(1000L);
				}
			}
		}.start();
		
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[2]" + checker.check(Integer.toString(1)));
					ThreadUtil.sleep(1000L);
				}
			}
		}.start();
		
		new Thread() {
			@Override
			public void run() {
				for(int i = 0; i< 100000; i++){
					System.out.println("[3]" + checker.check(Integer.toString(1)));
					ThreadUtil.sleep(1000L);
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
