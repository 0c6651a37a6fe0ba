/*
 * Remembers the most recently added objects up to a size limit. A HashSet answers membership,
 * while a LinkedList keeps the adding order so the oldest entry can be evicted.
 */
package ib.frame.collection;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class IBRecentSet {
	private static final int DEFAULT_SIZE = 10;
	
	private int size = -1;
	private Set<Object> objSet = null;
	private Queue<Object> objQueue = null;
	
	public IBRecentSet() {
		size = DEFAULT_SIZE;
		objSet = new HashSet<Object>();
		objQueue = new LinkedList<Object>();
	}
	
	public IBRecentSet(int size) {
		this.size = size;
		objSet = new HashSet<Object>();
		objQueue = new LinkedList<Object>();
	}
	
	/**
	 * Re-adding an object moves it to the newest end; once the count passes size, the oldest entry
	 * is evicted, so with size 10, adding "1" to "11" drops "1".
	 */
	synchronized public void add(Object obj) {
		if(objSet.contains(obj)) {
			objQueue.remove(obj);
			objSet.remove(obj);
		}
		
		objQueue.offer(obj);
		objSet.add(obj);
		
		int itemCnt = objSet.size();
		if(itemCnt > size) {
			remove();
		}
	}
	
	synchronized public boolean contains(Object obj) {
		return objSet.contains(obj);
	}
	
	/**
	 * Evicts the oldest entry and does nothing when the set is empty.
	 */
	synchronized public void remove() {
		Object obj = null;
		if((obj = objQueue.poll()) != null) {
			objSet.remove(obj);
		}
	}

	public static void main(String[] args){
		IBRecentSet set = new IBRecentSet(10);
		set.add("1");
		System.out.println(set.contains("1234"));
		
		set.add("2");
		System.out.println(set.contains("12345"));
		
		set.add("3");
		System.out.println(set.contains("1234"));
		
		set.add("4"); set.add("5"); set.add("6");set.add("7"); set.add("8"); set.add("9"); set.add("10");
		// Expected results: "1" is present after "1" to "10", gone after "11" is added, and "2"
		// stays until "12" is added.
		System.out.println(set.contains("1"));
		
		set.add("11");
		System.out.println(set.contains("1"));
		
		System.out.println(set.contains("2"));
		
		set.add("12");
		System.out.println(set.contains("2"));
		
	}
}
