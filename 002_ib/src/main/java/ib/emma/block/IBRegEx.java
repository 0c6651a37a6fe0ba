/*
 * Holds compiled patterns in one static list shared by all instances; find reports whether any of
 * them occurs in the input.
 */
package ib.emma.block;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IBRegEx {
	private static ArrayList<Pattern> data = new ArrayList<Pattern>();
	
	/**
	 * @param o
	 * @return
	 */
	public boolean add(String o) {
		// Compiling before adding means an invalid pattern throws here and is never stored.
		Pattern pattern = Pattern.compile(o);
		return data.add(pattern);
	}
	
	public void clear(){
		data.clear();
	}
	
	/**
	 * @param input
	 * @return
	 */
	public boolean find(String input) {
		Iterator<Pattern> it = data.iterator();
		Pattern regex = null;
		
		boolean ret = false;
		
		// Stops at the first pattern found; an empty list returns false.
		while(it.hasNext()) {
			regex = it.next();
			Matcher matcher = regex.matcher(input);
			ret = matcher.find();
			if (ret) break;
		}
		
		return ret;
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		IBRegEx regEx = new IBRegEx();
		regEx.add("성인.*광고");
		regEx.add("신용.*대출");
		
		if(regEx.find("신용관광대출")) System.out.println("asdf");
		
	}

}
