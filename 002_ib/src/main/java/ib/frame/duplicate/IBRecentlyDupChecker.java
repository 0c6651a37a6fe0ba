/*
 * Remembers at most size recent keys in arrival order and answers whether a key is among them.
 * put() appends to the list for order and to the map for lookup, and evicts the oldest once the
 * list is over size.
 */
package ib.frame.duplicate;

import ib.frame.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class IBRecentlyDupChecker {
	private int size = -1;
	private Map<Object,Object> recently_keymap = null;
	private LinkedList<Object> recently_list = null;

	public IBRecentlyDupChecker(int size){
		this.size = size;
		this.recently_keymap = new HashMap<Object,Object>();
		this.recently_list = new LinkedList<Object>();
	}
	// 최대 size만큼 Cache에 Data를 보관한다.
	public synchronized void put(Object key){
		recently_keymap.put(key,key);
		recently_list.add(key);
			
		if(recently_list.size() > size){
			Object removed_key  = recently_list.remove();
			
			recently_keymap.remove(removed_key);
		}
	}
	
	public synchronized boolean hasKey(Object key){
		return recently_keymap.containsKey(key);
	}

	public synchronized int getMapSize() {
		return recently_keymap.size();
	}

	public synchronized int getListSize() {
		return recently_list.size();
	}

	


	public static void main(String[] args) {	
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
